/*
 * JUnit checks of path conversion between stored and shown forms, cipher round trips, reading a
 * text header, per-file IVs that still accept files made with the fixed IV, and refusal of an
 * unexpected serialized header. Key stores, files, the GUI and dialog helpers come from PdsTest.
 * Where a call opens a dialog, it runs through CompletableFuture.supplyAsync so the test thread
 * can answer the dialog with ok or cancelChooser before calling get on the result.
 */
package com.weltevan.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import net.iharder.Base64;

import org.junit.Test;

public class RulesTest extends PdsTest {

    @Test
    public void pathsAreStoredWithSlashesAndShownForTheSystem() {
        // Stored form uses forward slashes with a leading slash, and ends folders with a slash.
        assertEquals("/C:/pds/keys/", StateObject.pathToState("C:\\pds\\keys"));
        assertEquals("/home/u/keys/", StateObject.pathToState("/home/u/keys"));
        // Passing false marks a file name, so no trailing slash is added.
        assertEquals("/home/u/ks.JCEKS", StateObject.pathToState("/home/u/ks.JCEKS", false));
        assertNull(StateObject.pathToState(null));
        assertEquals("/home/u/", StateObject.pathToDisplay("/home/u"));
        assertEquals("/home/u/ks.JCEKS", StateObject.pathToDisplay("/home/u/ks.JCEKS", false));
        // dosWindows is static and shared, so it is reset in finally or later tests would see
        // Windows display form.
        try {
            StateObject.dosWindows = true;
            assertEquals("C:\\pds\\keys\\", StateObject.pathToDisplay("/C:/pds/keys/"));
            // A path with no drive letter still turns into backslashes.
            assertEquals("\\share\\keys\\", StateObject.pathToDisplay("/share/keys"));
        } finally {
            StateObject.dosWindows = false;
        }
        DataHeader header = new DataHeader();
        header.setKsPathAndName("/home/u/ks.JCEKS");
        assertEquals("/home/u/ks.JCEKS", header.getKsPathAndName());
    }

    @Test
    public void eachCipherRoundTripsAndAWrongKeyDoesNot() throws Exception {
        // Two AES keys are made so that aes2 can serve as the wrong key below.
        File ks = keyStore("aes:AES:128", "aes2:AES:128", "des:DES:56", "3des:DESede:168");
        for (String alias : new String[] {"aes", "des", "3des"}) {
            File f = nativeFile(ks, alias, alias + ".PDS", "text for " + alias);
            assertEquals("text for " + alias, decrypt(f, ks, alias));
        }
        // 1 + 1500 × 2 = 3001 characters, none of the later ones ASCII, to check that multibyte
        // text survives.
        String wide = "x" + String.join("", java.util.Collections.nCopies(1500, "\u00e9\u20ac"));
        assertEquals(wide, decrypt(nativeFile(ks, "aes", "wide.PDS", wide), ks, "aes"));
        File f = nativeFile(ks, "aes", "wrong.PDS", "only for aes");
        CryptoFileNative other = cryptoFile(f, ks, "aes2");
        boolean done = new CryptoEngine().decrypt(other);
        // A wrong key may either fail or yield other text, so only recovering the original text
        // fails the test.
        assertFalse(done && "only for aes".equals(other.getDocument().getText(0, other.getDocument().getLength())));
    }

    @Test
    public void textHeaderGivesTheKeyStoreAndAlias() throws Exception {
        File f = write(new File(myFiles(), "dos.PDS"),
                "// header\nKeyStore#/C:/keys/ks.JCEKS\nAlias#my#alias\nCryptoFile#NATIVE\n\nAAAA\n");
        CryptoFileNative n = new CryptoFileNative();
        n.setFullyPathedFileName(f.getPath());
        // The key store under C: is absent here, so a not-found dialog and then a chooser appear;
        // cancelling makes the call return false.
        CompletableFuture<Boolean> found = CompletableFuture.supplyAsync(() -> new VerifyKeyStore(gui).verifyLocation(n, 0));
        assertTrue(ok("KeyStore not found").contains("C:\\keys\\ks.JCEKS"));
        cancelChooser();
        assertFalse(found.get());
        // The alias keeps its second '#', so only the first '#' splits name from value.
        assertEquals("my#alias", n.getKeyAlias());
        assertEquals("C:\\keys\\ks.JCEKS", n.getKsName());
    }

    /**
     * Builds an external-file request for alias aes with PASS as both store and key password,
     * writing the decrypted output to out.
     */
    static CryptoFileExternal external(File f, File ks, File out) {
        CryptoFileExternal e = new CryptoFileExternal();
        e.setFullyPathedFileName(f.getPath());
        e.setDecFilePath(out.getPath());
        e.setKsName(ks.getPath());
        e.setKeyAlias("aes");
        e.setKsPass(PASS.toCharArray());
        e.setKeyPass(PASS.toCharArray());
        return e;
    }

    @Test
    public void eachEncryptionHasItsOwnIvAndFilesWithTheFormerFixedIvStillDecrypt() throws Exception {
        File ks = keyStore("aes:AES:128");
        File one = nativeFile(ks, "aes", "one.PDS", "same text");
        File two = nativeFile(ks, "aes", "two.PDS", "same text");
        // Equal text under one key gives different files, so the IV is not fixed.
        assertNotEquals(read(one), read(two));
        assertEquals("same text", decrypt(two, ks, "aes"));

        // Encrypting with the engine's ivBytesAES reproduces the format that used the fixed IV.
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new CryptoKey().getKey(cryptoFile(one, ks, "aes")),
                new IvParameterSpec(new CryptoEngine().ivBytesAES));
        // Header taken up to the blank line with its IV# line removed, so the reader has no stored
        // IV.
        String header = read(one).substring(0, read(one).indexOf("\n\n") + 2).replaceAll("IV#.*\n", "");
        File old = write(new File(myFiles(), "old.PDS"), header + Base64.encodeBytes(c.doFinal("old text".getBytes())));
        assertEquals("old text", decrypt(old, ks, "aes"));

        File oldBinary = new File(myFiles(), "old.bin.PDS");
        try (FileOutputStream out = new FileOutputStream(oldBinary)) {
            ObjectOutputStream o = new ObjectOutputStream(out);
            o.writeObject("PDS");
            o.writeObject(new FileHeader());
            o.writeObject(new DataHeader());
            // Flush before the raw write, or buffered object data would land after the ciphertext.
            o.flush();
            out.write(c.doFinal("old bytes".getBytes()));
        }
        CryptoFileExternal e = external(oldBinary, ks, new File(myFiles(), "old.bin"));
        CompletableFuture<Boolean> done = CompletableFuture.supplyAsync(() -> new CryptoEngine().decrypt(e));
        // Dismisses the success dialog so decrypt can return.
        ok("Success");
        assertTrue(done.get());
        assertEquals("old bytes", read(new File(myFiles(), "old.bin")));
    }

    @Test
    public void serializedHeaderRefusesAnUnexpectedClass() throws Exception {
        File ks = keyStore("aes:AES:128");
        File f = new File(myFiles(), "odd.PDS");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
            out.writeObject("PDS");
            // A File where a FileHeader is expected, which both the location check and decrypt
            // must reject.
            out.writeObject(new File("/etc"));
        }
        CryptoFileExternal e = external(f, ks, new File(myFiles(), "odd"));
        assertFalse(new VerifyKeyStore(gui).verifyLocation(e, 0));
        CompletableFuture<Boolean> done = CompletableFuture.supplyAsync(() -> new CryptoEngine().decrypt(e));
        ok("Encryption / Decryption Error.");
        assertFalse(done.get());
    }
}
