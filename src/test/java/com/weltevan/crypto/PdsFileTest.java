/*
 * Drives editing and viewing of native PDS files: creating one with a default or picked key,
 * saving, Save As, undo and clipboard actions, read-only viewing, and the prompts for unsaved
 * changes. Results are checked with the engine-based decrypt helper. Files are made with
 * nativeFile outside the dialogs, opened through File > Edit or File > View, and each passphrase
 * prompt is answered with PASS unless a test types something else. Editor frames live in
 * gui.desktopPane, and frame() takes the first of them, so callers first wait for the frame count
 * they expect.
 */
package com.weltevan.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JTextArea;

import org.junit.Test;

public class PdsFileTest extends PdsTest {

    JEditorPane editor() throws Exception {
        // Waits until some JEditorPane shows anywhere in the main frame, then returns the first
        // one found in depth-first order.
        await(() -> !all(gui.mainFrame, JEditorPane.class).isEmpty());
        return all(gui.mainFrame, JEditorPane.class).get(0);
    }

    /** Types the text into the new editor frame and saves it with File > Save. */
    void typeAndSave(String text) throws Exception {
        JEditorPane editor = editor();
        edt(() -> editor.setText(text));
        menu("File", "Save");
        ok("File saved successfully");
    }

    /** File > Edit > PDS File... on the file, with PASS for both passphrases. */
    void edit(File f) throws Exception {
        menu("File", "Edit", "PDS File...");
        choose(f);
        auth(PASS);
    }

    MyInternalFrame frame() {
        // Assumes at least one internal frame is open; with none, indexing the empty array throws.
        return (MyInternalFrame) gui.desktopPane.getAllFrames()[0];
    }

    @Test
    public void newFileWithDefaultKeyIsSavedEncrypted() throws Exception {
        File ks = keyStore("aes:AES:128");
        defaultKey(ks, "aes");
        menu("File", "New", "PDS File...");
        Window d = window("Create New File");
        type(d, 0, "notes");
        click(d, "Create");
        auth(PASS);
        gone(d);
        typeAndSave("top secret text");

        File saved = new File(myFiles(), "notes.PDS");
        String content = read(saved);
        // The saved text carries lines naming the store, the alias and the NATIVE type, while the
        // body must not contain the plain words.
        assertTrue(content.contains("KeyStore#" + ks.getPath()));
        assertTrue(content.contains("Alias#aes"));
        assertTrue(content.contains("CryptoFile#NATIVE"));
        assertFalse(content.contains("top secret"));
        assertEquals("top secret text", decrypt(saved, ks, "aes"));
    }

    @Test
    public void newFileWithKeyPickedFromKeyStore() throws Exception {
        File ks = keyStore("aes:AES:128", "des:DES:56");
        defaultKey(ks, "aes");
        menu("File", "New", "PDS File...");
        Window d = window("Create New File");
        // A default key is set, so the first check box is toggled before a key is picked from the
        // store.
        JCheckBox useDefault = all(d, JCheckBox.class).get(0);
        later(useDefault::doClick);
        click(d, "Locate Encryption Key");
        choose(ks);
        auth(PASS);
        Window picker = window("Select Key from KeyStore");
        select(picker, "des");
        click(picker, "Select");
        // Three prompts are answered in all: opening the store, taking the key from the picker,
        // and creating the file.
        auth(PASS);
        // A name already ending in .pds keeps that ending, while notes in the test above became
        // notes.PDS.
        type(d, 0, "picked.pds");
        click(d, "Create");
        auth(PASS);
        gone(d);
        typeAndSave("des text");

        File saved = new File(myFiles(), "picked.pds");
        assertTrue(read(saved).contains("Alias#des"));
        assertEquals("des text", decrypt(saved, ks, "des"));
    }

    @Test
    public void editShowsTextSavesAsAndAsksBeforeClosing() throws Exception {
        File ks = keyStore("aes:AES:128");
        File f = nativeFile(ks, "aes", "doc.PDS", "hello world");
        edit(f);
        JEditorPane editor = editor();
        assertEquals("hello world", editor.getText());

        menu("File", "Save As...");
        choose(new File(myFiles(), "copy"));
        ok("File saved successfully");
        assertEquals("hello world", decrypt(new File(myFiles(), "copy.PDS"), ks, "aes"));
        // After Save As, the frame's file becomes copy.PDS, so later saves go there.
        assertEquals("copy.PDS", frame().getCryptoFile().getFileName());

        // Undo, Copy and Paste act on the editor that has the focus.
        java.awt.Point at = editor.getLocationOnScreen();
        java.awt.Robot robot = new java.awt.Robot();
        // A real click 20 pixels inside the editor's top-left corner gives it keyboard focus;
        // Robot needs a display to run.
        robot.mouseMove(at.x + 20, at.y + 20);
        robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        await(editor::isFocusOwner);
        edt(() -> editor.setCaretPosition(0));
        // With the caret at 0, replaceSelection inserts the ! as an undoable addition.
        edt(() -> editor.replaceSelection("!"));
        assertEquals("!hello world", editor.getText());
        menu("Edit", "Undo addition");
        await(() -> editor.getText().equals("hello world"));
        edt(() -> editor.select(0, 5));
        menu("Edit", "Copy");
        edt(() -> editor.setCaretPosition(editor.getDocument().getLength()));
        menu("Edit", "Paste");
        // Copy took hello (offsets 0 to 5), and pasting it at the end gives hello worldhello.
        await(() -> editor.getText().equals("hello worldhello"));

        // Closing the prompt's window keeps the frame and its edits.
        menu("File", "Close");
        Window prompt = window("Unsaved Changes Pending", "No");
        // The prompt, found by its No button, is closed through a window-closing event instead of
        // any of its buttons.
        edt(() -> prompt.dispatchEvent(new java.awt.event.WindowEvent(prompt, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        gone(prompt);
        assertEquals(1, gui.desktopPane.getAllFrames().length);

        // A snapshot taken so the No answer can be shown to leave copy.PDS unchanged on disk; with
        // no frame left, Save must be disabled.
        byte[] before = java.nio.file.Files.readAllBytes(new File(myFiles(), "copy.PDS").toPath());
        menu("File", "Close");
        answer("Unsaved Changes Pending", "No");
        await(() -> gui.desktopPane.getAllFrames().length == 0);
        assertTrue(java.util.Arrays.equals(before, java.nio.file.Files.readAllBytes(new File(myFiles(), "copy.PDS").toPath())));
        assertFalse(gui.saveMenuItem.isEnabled());
    }

    @Test
    public void viewShowsTextReportsWrongPassphraseAndRefusesOtherFiles() throws Exception {
        File ks = keyStore("aes:AES:128");
        File f = nativeFile(ks, "aes", "view.PDS", "read only text");
        menu("File", "View", "PDS File...");
        choose(f);
        auth(PASS);
        Window viewer = window("view.PDS - (Read Only)");
        assertEquals("read only text", all(viewer, JTextArea.class).get(0).getText());

        // With separate passphrases, the key passphrase may not be empty either.
        menu("File", "View", "PDS File...");
        choose(f);
        Window a = window("Authorization");
        type(a, 0, PASS, true);
        click(a, "No");
        click(a, "Accept");
        ok("Key Passphrase");
        // Filling the second password field then lets Accept close the prompt.
        type(a, 1, PASS, true);
        click(a, "Accept");
        gone(a);

        menu("File", "View", "PDS File...");
        choose(f);
        auth("Wrong#Pass1");
        // With the wrong passphrase the view fails and the Error Viewing File message shows.
        ok("Error Viewing File");

        menu("File", "View", "PDS File...");
        choose(write(new File(myFiles(), "plain.PDS"), "just text\n"));
        // A plain text file with a .PDS name is refused with a message saying it is not native.
        assertTrue(ok("Unable to View File").contains("not recognized as a native PDS file"));
    }

    @Test
    public void exitPromptSavesTheUnsavedFrame() throws Exception {
        File ks = keyStore("aes:AES:128");
        File f = nativeFile(ks, "aes", "exit.PDS", "old");
        edit(f);
        JEditorPane editor = editor();
        edt(() -> editor.setText("new"));
        MyInternalFrame frame = frame();
        later(() -> gui.closeInternalFrame(frame));
        answer("Unsaved Changes Pending", "Yes");
        ok("File saved successfully");
        // Answering Yes saved new into exit.PDS.
        assertEquals("new", decrypt(f, ks, "aes"));

        // A save that fails keeps the frame open.
        edit(f);
        // Waits for the reopened frame, since edit returns as soon as the prompt closes.
        await(() -> gui.desktopPane.getAllFrames().length == 1);
        MyInternalFrame again = frame();
        edt(() -> all(again, JEditorPane.class).get(0).setText("newer"));
        // Replacing the file with a directory of the same name makes the save fail.
        assertTrue(f.delete() && f.mkdir());
        // Queued with later because the close brings up a modal prompt that the test thread must
        // answer.
        later(() -> gui.closeInternalFrame(again));
        answer("Unsaved Changes Pending", "Yes");
        ok("Error Saving File");
        assertEquals(1, gui.desktopPane.getAllFrames().length);
    }

    @Test
    public void closingAFrameThatIsNotSelectedAsksForThatFrame() throws Exception {
        File ks = keyStore("aes:AES:128");
        for (String name : new String[] {"a.PDS", "b.PDS"}) {
            edit(nativeFile(ks, "aes", name, name));
        }
        await(() -> gui.desktopPane.getAllFrames().length == 2);
        // Frames are matched by title prefix, so the test does not rely on the order of
        // getAllFrames.
        MyInternalFrame first = (MyInternalFrame) java.util.Arrays.stream(gui.desktopPane.getAllFrames())
                .filter(f -> f.getTitle().startsWith("a.PDS")).findFirst().get();
        edt(() -> all(first, JEditorPane.class).get(0).setText("changed"));
        // b.PDS was opened last, yet the close is started on a.PDS; the prompt text must name
        // a.PDS, and only b.PDS stays open.
        later(first::doDefaultCloseAction);
        assertTrue(answer("Unsaved Changes Pending", "No").contains("a.PDS"));
        await(() -> gui.desktopPane.getAllFrames().length == 1);
        assertTrue(gui.desktopPane.getAllFrames()[0].getTitle().startsWith("b.PDS"));
    }

    @Test
    public void keyStoreIsFoundInTheSearchPathOrBrowsedTo() throws Exception {
        File ks = keyStore("aes:AES:128");
        File f = nativeFile(ks, "aes", "moved.PDS", "found it");
        File other = tmp.newFolder("other");
        File moved = new File(other, ks.getName());
        assertTrue(ks.renameTo(moved));
        // The store is moved into a folder added to the search path, so viewing offers that folder
        // in a Select a KeyStore list whose rows end with a slash.
        gui.stateObject.addPathToKeyStoreSearchPath(other.getPath());

        menu("File", "View", "PDS File...");
        choose(f);
        Window pick = window("Select a KeyStore");
        select(pick, other.getPath() + "/");
        click(pick, "Ok");
        auth(PASS);
        assertEquals("found it", all(window("moved.PDS - (Read Only)"), JTextArea.class).get(0).getText());

        File hidden = new File(tmp.newFolder("hidden"), ks.getName());
        // Moved again, this time outside the search path, so the application reports KeyStore not
        // found and then lets a chooser browse to the store.
        assertTrue(moved.renameTo(hidden));
        menu("File", "View", "PDS File...");
        choose(f);
        ok("KeyStore not found");
        choose(hidden);
        auth(PASS);
        await(() -> {
            int viewers = 0;
            // Two viewers are expected, since the viewer from the search-path case is still open.
            for (Window w : Window.getWindows()) if (w.isShowing() && title(w).startsWith("moved.PDS")) viewers++;
            return viewers == 2;
        });
    }

    @Test
    public void cancelledPromptDoesNotStopTheNextView() throws Exception {
        File ks = keyStore("aes:AES:128");
        defaultKey(ks, "aes");
        File f = nativeFile(ks, "aes", "kept.PDS", "still here");
        menu("File", "New", "PDS File...");
        Window d = window("Create New File");
        type(d, 0, "other");
        click(d, "Create");
        // A create cancelled at its passphrase prompt must leave nothing that stops the later
        // view.
        click(window("Authorization"), "Cancel");
        click(d, "Cancel");
        gone(d);

        menu("File", "View", "PDS File...");
        choose(f);
        auth(PASS);
        assertEquals("still here", all(window("kept.PDS - (Read Only)"), JTextArea.class).get(0).getText());

        menu("File", "View", "PDS File...");
        choose(f);
        Window prompt = window("Authorization");
        click(prompt, "Cancel");
        gone(prompt);
        // The fixed pause gives any viewer opened after Cancel time to show; only the main window
        // and the first viewer may then be showing.
        Thread.sleep(500);
        int showing = 0;
        for (Window w : Window.getWindows()) if (w.isShowing()) showing++;
        assertEquals("main window and one viewer only: " + showing(), 2, showing);
    }
}
