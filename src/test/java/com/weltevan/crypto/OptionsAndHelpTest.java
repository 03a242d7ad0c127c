/*
 * Exercises the Options dialog and the Help menu. One test changes the default file folder and
 * adds a key store search folder, then reads both back through a new StateObject. The other checks
 * that the Introduction window opens and that the About text reports an Unlimited JCE.
 */
package com.weltevan.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;

import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.Test;

public class OptionsAndHelpTest extends PdsTest {

    @Test
    public void optionsSaveANewDefaultFolderAndASearchPathFolder() throws Exception {
        File files = new File(home, "newfiles");
        menu("Tools", "Options...");
        Window d = window("Options");
        JTextField fileFolder = all(d, JTextField.class).get(0);
        edt(() -> {
            fileFolder.setText(files.getPath());
            // postActionEvent fires the field's action as if Enter were pressed, so the dialog
            // takes up the new path before Ok.
            fileFolder.postActionEvent();
        });
        click(d, "Ok");
        // The folder does not exist yet; answering Yes has it created, which isDirectory then
        // confirms.
        answer("Directory does not exist", "Yes");
        gone(d);
        assertTrue(files.isDirectory());

        File searched = tmp.newFolder("searched");
        menu("Tools", "Options...");
        Window again = window("Options");
        JTabbedPane tabs = all(again, JTabbedPane.class).get(0);
        // The second tab holds the key store search path list.
        later(() -> tabs.setSelectedIndex(1));
        click(again, "Add New Directory");
        choose(searched);
        click(again, "Ok");
        gone(again);

        StateObject.runTimePath = null;
        StateObject saved = new StateObject();
        // Saved folders end with a slash, and the default keys folder stays on the search path
        // beside the added one.
        assertEquals(files.getPath() + "/", saved.getDefaultEncryptedFilePath());
        assertTrue(saved.getKeyStoreSearchPath().contains(searched.getPath() + "/"));
        assertTrue(saved.getKeyStoreSearchPath().contains(myKeys().getPath() + "/"));
    }

    @Test
    public void helpOpensTheIntroductionAndAboutReportsThePolicy() throws Exception {
        menu("Help", "Introduction");
        window("Professional Data Security (PDS) - Introduction");
        menu("Help", "About");
        assertTrue(ok("About").contains("The JCE on this system is **Unlimited**"));
    }
}
