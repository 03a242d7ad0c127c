/*
 * Drives the encrypt, decrypt and delete menus of the running main window against a 5000-byte
 * random source file and a small directory tree, then checks the bytes and names the application
 * writes. Each test starts with the key store and default key that keyAndSource sets up. The
 * encrypt, decrypt and encryptDirectory helpers open a dialog from the menu, fill it, answer the
 * Authorization prompt with PASS and wait for the dialog to close. Only encrypt and
 * encryptDirectory also dismiss the Success message, so callers of decrypt must dismiss the result
 * message themselves. Output lands in myFiles() unless a destination option is clicked.
 */
package com.weltevan.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JComboBox;

import org.junit.Before;
import org.junit.Test;

public class ExternalFileTest extends PdsTest {
    File ks;
    File src;
    /**
     * Filled from a Random seeded with 7 in keyAndSource, so every run writes the same bytes and
     * decrypted output can be compared with assertArrayEquals.
     */
    byte[] data = new byte[5000];

    @Before
    public void keyAndSource() throws Exception {
        // JUnit 4 runs the superclass's @Before first, so gui already exists when defaultKey
        // writes to its state object.
        ks = keyStore("aes:AES:128");
        defaultKey(ks, "aes");
        new java.util.Random(7).nextBytes(data);
        src = new File(tmp.newFolder("src"), "data.bin");
        Files.write(src.toPath(), data);
    }

    /** File > Encrypt / Decrypt > Encrypt a File..., with the destination box and format given. */
    void encrypt(String destination, String format, Runnable pick) throws Exception {
        menu("File", "Encrypt / Decrypt", "Encrypt a File...");
        Window d = window("Encrypt Existing File");
        type(d, 0, src.getPath());
        // The order is destination, then pick's extra input, then format, so pick can fill
        // whatever the chosen destination brings up; a null argument skips its step and leaves the
        // dialog's current choice.
        if (destination != null) click(d, destination);
        if (pick != null) pick.run();
        if (format != null) click(d, format);
        click(d, "Create");
        // auth answers the passphrase prompt with PASS, and gone waits for the dialog to close
        // before the Success message is looked for.
        auth(PASS);
        gone(d);
        ok("Success");
    }

    /** File > Encrypt / Decrypt > Decrypt a PDS File... (or Directory...) into the default folder. */
    void decrypt(String item, File encrypted, String option) throws Exception {
        menu("File", "Encrypt / Decrypt", item);
        // The dialog title is the menu text without its dots, e.g. Decrypt a PDS File... gives
        // Decrypt a PDS File.
        Window d = window(item.replace("...", ""));
        if (option != null) click(d, option);
        // With the raw-device option the path goes into the second plain text field (index 1);
        // otherwise it goes into the first.
        type(d, "Tape or Raw Device:".equals(option) ? 1 : 0, encrypted.getPath());
        click(d, "Decrypt");
        auth(PASS);
        gone(d);
    }

    /**
     * Builds tree/a.txt holding alpha and tree/sub/b.txt holding beta, and write creates sub on
     * the way; TemporaryFolder.newFolder throws if tree already exists, so this can run only once
     * per test.
     */
    File tree() throws Exception {
        File dir = tmp.newFolder("tree");
        write(new File(dir, "a.txt"), "alpha");
        write(new File(dir, "sub/b.txt"), "beta");
        return dir;
    }

    void encryptDirectory(File dir, int level) throws Exception {
        menu("File", "Encrypt / Decrypt", "Encrypt a Directory...");
        Window d = window("Encrypt Existing Directory");
        type(d, 0, dir.getPath());
        // level is an index into the first showing combo box, set on the event thread; the tests
        // pass 0 and 9.
        JComboBox<?> levels = all(d, JComboBox.class).get(0);
        edt(() -> levels.setSelectedIndex(level));
        click(d, "Create");
        auth(PASS);
        gone(d);
        ok("Success");
    }

    @Test
    public void encryptAFileInBothFormatsToEachDestination() throws Exception {
        // With all defaults the output goes to myFiles() in the binary format, whose first two
        // bytes are checked below.
        encrypt(null, null, null);
        File binary = new File(myFiles(), "data.bin.PDS");
        byte[] head = Files.readAllBytes(binary.toPath());
        assertEquals((byte) 0xAC, head[0]);
        assertEquals((byte) 0xED, head[1]);

        // Base64 output is text, written beside the source, and is expected to begin with // and
        // to name the alias as Alias#aes.
        encrypt("Create in the same directory as the source", "Base64", null);
        File base64 = new File(src.getParentFile(), "data.bin.PDS");
        assertTrue(read(base64).startsWith("//"));
        assertTrue(read(base64).contains("Alias#aes"));

        File out = tmp.newFolder("out");
        encrypt("Select a directory", null, () -> {
            try {
                Window d = window("Encrypt Existing File");
                // The folder button beside the field is the first icon button without a tooltip.
                javax.swing.JButton browse = all(d, javax.swing.JButton.class).stream()
                        .filter(b -> b.getIcon() != null && b.getToolTipText() == null).findFirst().get();
                // later is used rather than edt because the click opens a modal chooser, which
                // would block invokeAndWait until choose closed it.
                later(browse::doClick);
                choose(out);
            } catch (Exception e) {
                // Runnable.run cannot throw checked exceptions, so they are wrapped.
                throw new RuntimeException(e);
            }
        });
        assertTrue(new File(out, "data.bin.PDS").isFile());

        File device = write(new File(tmp.getRoot(), "tape0"), "");
        encrypt("Create on a tape drive or other raw device", null, () -> {
            try {
                // The device path goes into the third plain text field, and the written bytes must
                // start like the binary format.
                type(window("Encrypt Existing File"), 2, device.getPath());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals((byte) 0xAC, Files.readAllBytes(device.toPath())[0]);
    }

    @Test
    public void decryptBothFormatsAndARawDeviceAndRefuseADirectory() throws Exception {
        encrypt(null, null, null);
        File binary = new File(myFiles(), "data.bin.PDS");
        File device = new File(tmp.getRoot(), "tape0");
        // The copy taken here becomes the raw-device input for the later decryption; the Base64
        // run writes beside the source, so it does not touch binary.
        Files.copy(binary.toPath(), device.toPath());
        encrypt("Create in the same directory as the source", "Base64", null);

        decrypt("Decrypt a PDS File...", binary, null);
        ok("Success");
        File plain = new File(myFiles(), "data.bin");
        assertArrayEquals(data, Files.readAllBytes(plain.toPath()));

        // Deleted so that the second decryption, which writes the same myFiles()/data.bin, is
        // checked on a fresh file.
        assertTrue(plain.delete());
        decrypt("Decrypt a PDS File...", new File(src.getParentFile(), "data.bin.PDS"), null);
        ok("Success");
        assertArrayEquals(data, Files.readAllBytes(plain.toPath()));

        decrypt("Decrypt a PDS File...", device, "Tape or Raw Device:");
        ok("Success");
        // A raw-device decryption is named after the device with _Restored appended, so tape0
        // gives tape0_Restored.
        assertArrayEquals(data, Files.readAllBytes(new File(myFiles(), "tape0_Restored").toPath()));

        encryptDirectory(tree(), 0);
        decrypt("Decrypt a PDS File...", new File(myFiles(), "tree.PDS"), null);
        // An archive made from a directory is refused by the single-file decrypt.
        ok("Incorrect type of PDS file selected");
    }

    @Test
    public void encryptADirectoryThenExtractItOrZipIt() throws Exception {
        encryptDirectory(tree(), 9);
        File archive = new File(myFiles(), "tree.PDS");
        assertEquals((byte) 0xAC, Files.readAllBytes(archive.toPath())[0]);

        decrypt("Decrypt a PDS Directory...", archive, null);
        ok("Success");
        assertEquals("alpha", read(new File(myFiles(), "tree/a.txt")));
        assertEquals("beta", read(new File(myFiles(), "tree/sub/b.txt")));

        decrypt("Decrypt a PDS Directory...", archive, "Create a Zip File");
        ok("Success");
        List<String> names = new ArrayList<String>();
        try (ZipFile zip = new ZipFile(new File(myFiles(), "tree.ZIP"))) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) names.add(e.getName());
        }
        // names.toString() is the failure message, listing what the zip held; directory entries
        // end with a slash.
        assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("tree/", "tree/sub/", "tree/a.txt", "tree/sub/b.txt")));

        // A directory name that holds regex characters.
        File braces = write(new File(tmp.newFolder("{old}"), "c.txt"), "gamma").getParentFile();
        encryptDirectory(braces, 0);
        // The braces must survive the round trip: {old} encrypts to {old}.PDS and restores to a
        // folder with the same name.
        decrypt("Decrypt a PDS Directory...", new File(myFiles(), "{old}.PDS"), null);
        ok("Success");
        assertEquals("gamma", read(new File(myFiles(), "{old}/c.txt")));
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        // Three rounds follow: No leaves the file, Yes deletes it, and Yes on the now missing file
        // reports an error.
        File f = write(new File(myFiles(), "gone.PDS"), "x");
        menu("File", "Delete...");
        choose(f);
        answer("Delete File", "No");
        assertTrue(f.exists());
        menu("File", "Delete...");
        choose(f);
        answer("Delete File", "Yes");
        ok("File deleted.");
        assertFalse(f.exists());
        menu("File", "Delete...");
        choose(f);
        answer("Delete File", "Yes");
        ok("Error deleting file");
    }
}
