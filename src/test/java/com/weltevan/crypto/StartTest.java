/*
 * Checks that the GUI set up by PdsTest starts with the product title and creates the files
 * folder, the keys folder and pdsState.serObj. It then saves default settings and checks that a
 * fresh StateObject reads them back.
 */
package com.weltevan.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class StartTest extends PdsTest {

    @Test
    public void firstRunWelcomesCreatesFoldersAndSavesSettings() throws Exception {
        assertTrue(gui.mainFrame.getTitle().startsWith("Professional Data Security (PDS) - "));
        assertTrue(myFiles().isDirectory());
        assertTrue(myKeys().isDirectory());
        assertTrue(new File(home, "pdsState.serObj").isFile());

        gui.stateObject.setDefaultKeyStore("/keys/ks.JCEKS");
        gui.stateObject.setDefaultKeyAlias("mine");
        gui.stateObject.setHaveDefaults(true);
        assertTrue(gui.stateObject.saveState());

        // runTimePath is static, so it is cleared before the new StateObject is built.
        StateObject.runTimePath = null;
        StateObject again = new StateObject();
        // False shows the saved state was found, not treated as a first run.
        assertFalse(again.getInitialInit());
        assertEquals("/keys/ks.JCEKS", again.getDefaultKeyStore());
        assertEquals("mine", again.getDefaultKeyAlias());
        // Default folders come back with a trailing slash.
        assertEquals(myFiles().getPath() + "/", again.getDefaultEncryptedFilePath());
        assertEquals(myKeys().getPath() + "/", again.getDefaultKeyStoreDir());
    }
}
