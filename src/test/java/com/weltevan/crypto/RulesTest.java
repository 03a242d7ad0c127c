package com.weltevan.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class RulesTest extends PdsTest {

    @Test
    public void pathsAreStoredWithSlashesAndShownForTheSystem() {
        assertEquals("/C:/pds/keys/", StateObject.pathToState("C:\\pds\\keys"));
        assertEquals("/home/u/keys/", StateObject.pathToState("/home/u/keys"));
        assertEquals("/home/u/ks.JCEKS", StateObject.pathToState("/home/u/ks.JCEKS", false));
        assertNull(StateObject.pathToState(null));
        assertEquals("/home/u/", StateObject.pathToDisplay("/home/u"));
        assertEquals("/home/u/ks.JCEKS", StateObject.pathToDisplay("/home/u/ks.JCEKS", false));
        try {
            StateObject.dosWindows = true;
            assertEquals("C:\\pds\\keys\\", StateObject.pathToDisplay("/C:/pds/keys/"));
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
        File ks = keyStore("aes:AES:128", "aes2:AES:128", "des:DES:56", "3des:DESede:168");
        for (String alias : new String[] {"aes", "des", "3des"}) {
            File f = nativeFile(ks, alias, alias + ".PDS", "text for " + alias);
            assertEquals("text for " + alias, decrypt(f, ks, alias));
        }
        File f = nativeFile(ks, "aes", "wrong.PDS", "only for aes");
        CryptoFileNative other = cryptoFile(f, ks, "aes2");
        boolean done = new CryptoEngine().decrypt(other);
        assertFalse(done && "only for aes".equals(other.getDocument().getText(0, other.getDocument().getLength())));
    }

    @Test
    public void textHeaderGivesTheKeyStoreAndAlias() throws Exception {
        File f = write(new File(myFiles(), "dos.PDS"),
                "// header\nKeyStore#/C:/keys/ks.JCEKS\nAlias#my#alias\nCryptoFile#NATIVE\n\nAAAA\n");
        CryptoFileNative n = new CryptoFileNative();
        n.setFullyPathedFileName(f.getPath());
        CompletableFuture<Boolean> found = CompletableFuture.supplyAsync(() -> new VerifyKeyStore(gui).verifyLocation(n, 0));
        assertTrue(ok("KeyStore not found").contains("C:\\keys\\ks.JCEKS"));
        cancelChooser();
        assertFalse(found.get());
        assertEquals("my#alias", n.getKeyAlias());
        assertEquals("C:\\keys\\ks.JCEKS", n.getKsName());
    }

    @Test
    public void serializedHeaderRefusesAnUnexpectedClass() throws Exception {
        File ks = keyStore("aes:AES:128");
        File f = new File(myFiles(), "odd.PDS");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
            out.writeObject("PDS");
            out.writeObject(new File("/etc"));
        }
        CryptoFileExternal e = new CryptoFileExternal();
        e.setFullyPathedFileName(f.getPath());
        e.setDecFilePath(new File(myFiles(), "odd").getPath());
        e.setKsName(ks.getPath());
        e.setKeyAlias("aes");
        e.setKsPass(PASS.toCharArray());
        e.setKeyPass(PASS.toCharArray());
        assertFalse(new VerifyKeyStore(gui).verifyLocation(e, 0));
        CompletableFuture<Boolean> done = CompletableFuture.supplyAsync(() -> new CryptoEngine().decrypt(e));
        ok("Encryption / Decryption Error.");
        assertFalse(done.get());
    }
}
