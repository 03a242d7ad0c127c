/*
 * Checks creating, editing and re-keying JCEKS key stores and keys through the main window's
 * dialogs, then reopens the store from disk with load to confirm what was written. Fixtures come
 * from PdsTest's keyStore helper under PASS. Persisted defaults are checked on a new StateObject
 * built after runTimePath is cleared.
 */
package com.weltevan.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class KeyStoreAndKeyTest extends PdsTest {

    /**
     * Opens a JCEKS store under the given passphrase; KeyStore.load throws when the passphrase
     * fails the store's integrity check, so a successful load also proves the passphrase.
     */
    static KeyStore load(File ks, String pass) throws Exception {
        KeyStore k = KeyStore.getInstance("JCEKS");
        try (FileInputStream in = new FileInputStream(ks)) {
            k.load(in, pass.toCharArray());
        }
        return k;
    }

    @Test
    public void newKeyStoreRefusesWeakPassphrasesAndCreatesJceks() throws Exception {
        menu("File", "New", "KeyStore...");
        Window d = window("Create New KeyStore");
        type(d, 0, "ks");
        // Too short, no capital, no lower case, no other character.
        for (String weak : new String[] {"Se#1", "secret#123", "SECRET#123", "SecretPass"}) {
            // The same weak value goes into both passphrase fields, so only its strength can cause
            // a refusal, and each one must bring up the Passphrase empty message.
            type(d, 0, weak, true);
            type(d, 1, weak, true);
            click(d, "Create");
            ok("Passphrase empty");
        }
        type(d, 0, PASS, true);
        type(d, 1, PASS, true);
        click(d, "Create");
        ok("Success");
        gone(d);
        // A newly created store holds no entries, so its size is 0.
        assertEquals(0, load(new File(myKeys(), "ks.JCEKS"), PASS).size());
    }

    @Test
    public void newKeyNeedsAnAliasAndStoresEachCipher() throws Exception {
        File ks = keyStore();
        menu("File", "New", "Key...");
        Window d = window("Create New Key");
        click(d, "Create");
        ok("Key Alias");
        // A key that is not created does not become the default.
        type(d, 0, "aes");
        type(d, 0, "Key#aesPass", true);
        type(d, 1, "Key#aesPass", true);
        click(d, "Open");
        choose(ks);
        // The wrong store passphrase makes Create fail even with the default box ticked, which the
        // getHaveDefaults check then confirms.
        type(d, 2, "Wrong#Pass1", true);
        javax.swing.JCheckBox tick = all(d, javax.swing.JCheckBox.class).get(0);
        edt(() -> tick.setSelected(true));
        click(d, "Create");
        ok("Error Creating Key");
        assertFalse(gui.stateObject.getHaveDefaults());
        // Each pair is an alias and the text of the key-size button that is clicked for it.
        String[][] keys = {{"aes", "128"}, {"des", "56"}, {"3des", "168"}};
        for (String[] k : keys) {
            // d is set to null after each successful create because the dialog closes, so each
            // later round reopens it from the menu.
            if (d == null) {
                menu("File", "New", "Key...");
                d = window("Create New Key");
            }
            type(d, 0, k[0]);
            click(d, k[1]);
            type(d, 0, "Key#" + k[0] + "Pass", true);
            type(d, 1, "Key#" + k[0] + "Pass", true);
            click(d, "Open");
            choose(ks);
            type(d, 2, PASS, true);
            javax.swing.JCheckBox makeDefault = all(d, javax.swing.JCheckBox.class).get(0);
            // Only aes ticks the default box; des and 3des untick it, so the saved default must
            // still be aes afterwards.
            boolean first = k[0].equals("aes");
            edt(() -> makeDefault.setSelected(first));
            click(d, "Create");
            ok("Success");
            gone(d);
            d = null;
        }
        KeyStore store = load(ks, PASS);
        // Each key is read back under its own passphrase; the 3des alias must yield the JCE name
        // DESede.
        assertEquals("AES", store.getKey("aes", "Key#aesPass".toCharArray()).getAlgorithm());
        assertEquals("DES", store.getKey("des", "Key#desPass".toCharArray()).getAlgorithm());
        assertEquals("DESede", store.getKey("3des", "Key#3desPass".toCharArray()).getAlgorithm());
        // runTimePath is static, so it is cleared before building a new StateObject; the checks
        // then run on that fresh instance instead of gui.stateObject.
        StateObject.runTimePath = null;
        StateObject saved = new StateObject();
        assertEquals("aes", saved.getDefaultKeyAlias());
        assertEquals(ks.getPath(), saved.getDefaultKeyStore());
    }

    @Test
    public void editKeySetsDefaultChangesPassphraseAndDeletes() throws Exception {
        File ks = keyStore("aes:AES:128", "des:DES:56", "3des:DESede:168");
        // getKeyStore on a missing file runs on another thread so the test thread stays free to
        // dismiss the message; afterwards its result must be null.
        CompletableFuture<String[][]> missing = CompletableFuture.supplyAsync(() -> {
            try {
                return new CryptoKeyStore().getKeyStore(new File(myKeys(), "none.JCEKS").getPath(), PASS.toCharArray());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        ok("KeyStore not found");
        assertNull(missing.get());

        menu("File", "Edit", "Key...");
        Window d = window("Edit Key(s)");
        click(d, "Locate Encryption Key");
        choose(ks);
        auth(PASS);
        // The locate step and the key list share this title, so the key list is told apart by
        // holding a Set as Default Key button.
        Window work = window("Edit Key(s)", "Set as Default Key");

        select(work, "des");
        click(work, "Set as Default Key");
        ok("Success");
        assertEquals("des", gui.stateObject.getDefaultKeyAlias());
        assertEquals(ks.getPath(), gui.stateObject.getDefaultKeyStore());

        select(work, "aes");
        click(work, "Change Passphrase");
        answer("Please backup your current KeyStore !", "Yes");
        Window change = window("Modify a Key Passphrase");
        // The current passphrase goes into the first field, then the new one twice.
        type(change, 0, PASS, true);
        type(change, 1, "New#Pass9", true);
        type(change, 2, "New#Pass9", true);
        click(change, "Modify");
        ok("Success");

        select(work, "3des");
        click(work, "Delete");
        answer("Delete a Key ?", "Yes");
        ok("Success");
        click(work, "Close");
        gone(d);

        // The store still opens with PASS, aes now opens with New#Pass9, 3des is gone and des
        // remains.
        KeyStore store = load(ks, PASS);
        assertEquals("AES", store.getKey("aes", "New#Pass9".toCharArray()).getAlgorithm());
        assertFalse(store.containsAlias("3des"));
        assertTrue(store.containsAlias("des"));
    }

    @Test
    public void keyStoreChangePassphraseRefusesMismatch() throws Exception {
        File ks = keyStore("aes:AES:128");
        menu("File", "Edit", "KeyStore", "Change Passphrase...");
        answer("Please backup this KeyStore !", "Yes");
        Window d = window("Edit KeyStore Passphrase");
        click(d, "Open");
        choose(ks);
        type(d, 0, PASS, true);
        type(d, 1, "New#Pass9", true);
        // The new and confirm fields differ, so Modify is refused; correcting only the confirm
        // field then lets it succeed.
        type(d, 2, "New#Pass8", true);
        click(d, "Modify");
        ok("Passphrase mismatch");
        type(d, 2, "New#Pass9", true);
        click(d, "Modify");
        ok("Success");
        gone(d);
        // Loading under the new passphrase proves the store file itself was rewritten.
        assertTrue(load(ks, "New#Pass9").containsAlias("aes"));
    }
}
