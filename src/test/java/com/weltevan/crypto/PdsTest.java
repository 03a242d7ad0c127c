/*
 * Base class for the GUI tests: each test gets a fresh temporary home, a new main window from Gui,
 * and helpers that find showing windows and components by title, text or type and act on them.
 * Actions that may open a modal dialog go through later (invokeLater), so the test thread stays
 * free to wait for and answer that dialog, while reads and field edits go through edt
 * (invokeAndWait). Window, button and chooser lookups poll through await with a 15 second limit
 * and report the showing windows on timeout. Fixtures such as key stores and native files are
 * built directly with the crypto classes instead of through the dialogs.
 */
package com.weltevan.crypto;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the real main window in a fresh home folder and drives its windows from the test thread.
 */
public abstract class PdsTest {
    /**
     * The passphrase used for every store, key and file fixture, and typed by auth wherever a test
     * passes it.
     */
    static final String PASS = "Secret#123";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File home;
    Gui gui;

    @Before
    public void startGui() throws Exception {
        home = tmp.newFolder("home");
        // user.home points into the temporary folder so the pdsData folders start empty;
        // runTimePath and the chooser-cancel flag are static, so they are reset before each new
        // Gui.
        System.setProperty("user.home", home.getPath());
        StateObject.runTimePath = null;
        StateObject.setFileChooserCancel(false);
        gui = new Gui(1);
        // The welcome message must be dismissed before the main frame is awaited.
        ok("Welcome to PDS");
        await(() -> gui.mainFrame.isShowing());
    }

    @After
    public void closeWindows() throws Exception {
        // Disposes every window, main frame included, on the event thread so none is left showing
        // for the next test's lookups.
        for (Window w : Window.getWindows()) {
            edt(w::dispose);
        }
    }

    File myFiles() { return new File(home, "pdsData/myfiles"); }

    File myKeys() { return new File(home, "pdsData/mykeys"); }

    /** A JCEKS KeyStore in the default folder, with a key per alias:algorithm:bits, under PASS. */
    File keyStore(String... keys) throws Exception {
        // The store is always ks.JCEKS, one per test. Each spec is split on colons, so aes:AES:128
        // gives alias aes, algorithm AES and 128 bits, with PASS as both store and key passphrase.
        File ks = new File(myKeys(), "ks.JCEKS");
        new CryptoKeyStore().createKeyStore("JCEKS", PASS.toCharArray(), ks.getPath());
        for (String k : keys) {
            String[] p = k.split(":");
            new CryptoKey().createKey(ks.getPath(), PASS.toCharArray(), p[1], Integer.valueOf(p[2]), PASS.toCharArray(), p[0]);
        }
        return ks;
    }

    void defaultKey(File ks, String alias) {
        // Sets the defaults straight on the live state object, without going through any dialog.
        gui.stateObject.setDefaultKeyStore(ks.getPath());
        gui.stateObject.setDefaultKeyAlias(alias);
        gui.stateObject.setHaveDefaults(true);
    }

    /** A native PDS file's state, with PASS for both passphrases. */
    static CryptoFileNative cryptoFile(File f, File ks, String alias) {
        CryptoFileNative n = new CryptoFileNative();
        n.setFullyPathedFileName(f.getPath());
        n.setFileName(f.getName());
        n.setKsName(ks.getPath());
        n.setKeyAlias(alias);
        n.setKsPass(PASS.toCharArray());
        n.setKeyPass(PASS.toCharArray());
        return n;
    }

    /** A native PDS file written by the engine. */
    File nativeFile(File ks, String alias, String name, String text) {
        CryptoFileNative f = cryptoFile(new File(myFiles(), name), ks, alias);
        f.setDocumentText(text);
        // encrypt must report success, and the returned path is the full path the file object
        // holds afterwards.
        assertTrue(new CryptoEngine().encrypt(f));
        return new File(f.getFullyPathedFileName());
    }

    /** Decrypts a native file through the engine and returns its text. */
    static String decrypt(File f, File ks, String alias) throws Exception {
        CryptoFileNative n = cryptoFile(f, ks, alias);
        assertTrue(new CryptoEngine().decrypt(n));
        // The decrypted text is read from the Swing document held by the file object.
        return n.getDocument().getText(0, n.getDocument().getLength());
    }

    static File write(File f, String text) throws Exception {
        // mkdirs creates any missing parent folders; the text is written in the platform's default
        // charset.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    static void later(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    static void await(BooleanSupplier condition) throws Exception {
        // Polls every 50 ms for up to 15000 ms. After success, an empty invokeAndWait lets events
        // already queued run first, so the caller sees a settled UI.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out; showing: " + showing());
            Thread.sleep(50);
        }
        SwingUtilities.invokeAndWait(() -> { });
    }

    static String title(Window w) {
        // Windows that are neither dialogs nor frames, such as a JWindow, give an empty title.
        return w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : "";
    }

    static String showing() {
        StringBuilder sb = new StringBuilder();
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) sb.append('[').append(title(w)).append("] ").append(text(w)).append(' ');
        }
        return sb.toString();
    }

    /** Waits for a showing window whose title contains the text and that holds the component. */
    static Window window(String title, String holding) throws Exception {
        // A one-element array lets the lambda hand back the match; the first showing window whose
        // title contains the text, and that holds the button if one is named, wins.
        Window[] found = new Window[1];
        await(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && title(w) != null && title(w).contains(title)
                        && (holding == null || find(w, holding) != null)) {
                    found[0] = w;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static Window window(String title) throws Exception {
        return window(title, null);
    }

    static void gone(Window w) throws Exception {
        await(() -> !w.isShowing());
    }

    static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> list = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            // Recurses into every container, so nested panels and scroll panes are covered; only
            // showing components are collected, in depth-first order.
            if (type.isInstance(child) && child.isShowing()) list.add(type.cast(child));
            if (child instanceof Container) list.addAll(all((Container) child, type));
        }
        return list;
    }

    /** A showing button whose text or tooltip is the given one. */
    static AbstractButton find(Container c, String textOrTip) {
        for (AbstractButton b : all(c, AbstractButton.class)) {
            // Needs an exact match on the text or the tooltip; the first button in depth-first
            // order wins, and null means none is showing.
            if (textOrTip.equals(b.getText()) || textOrTip.equals(b.getToolTipText())) return b;
        }
        return null;
    }

    static void click(Window w, String textOrTip) throws Exception {
        // Waits until the button exists and is enabled, then queues the click with later so a
        // modal dialog it opens does not block the test thread.
        await(() -> find(w, textOrTip) != null && find(w, textOrTip).isEnabled());
        AbstractButton b = find(w, textOrTip);
        later(b::doClick);
    }

    /** Sets the n-th plain text field (or, with secret, the n-th passphrase field). */
    static void type(Window w, int n, String text, boolean secret) throws Exception {
        List<JTextField> fields = new ArrayList<JTextField>();
        for (JTextField f : all(w, JTextField.class)) {
            // Password fields are JTextFields too, so n counts only plain fields or only password
            // fields, depending on secret; type(d, 1, x, true) sets the second password field.
            if ((f instanceof JPasswordField) == secret) fields.add(f);
        }
        edt(() -> fields.get(n).setText(text));
    }

    static void type(Window w, int n, String text) throws Exception {
        type(w, n, text, false);
    }

    static String text(Window w) {
        StringBuilder sb = new StringBuilder();
        // Gathers option pane messages and the content of every text component, for returning what
        // a dialog said and for timeout reports.
        for (JOptionPane p : all(w, JOptionPane.class)) sb.append(p.getMessage());
        for (JComponent c : all(w, JComponent.class)) {
            if (c instanceof javax.swing.text.JTextComponent) sb.append(((javax.swing.text.JTextComponent) c).getText());
        }
        return sb.toString();
    }

    /** Answers the message or option dialog with the title by its button; returns its text. */
    static String answer(String title, String button) throws Exception {
        // The window must also hold the button, so a window with a matching title but no such
        // button is passed over.
        Window d = window(title, button);
        String text = text(d);
        click(d, button);
        gone(d);
        return text;
    }

    static String ok(String title) throws Exception {
        return answer(title, "OK");
    }

    static JFileChooser chooser() throws Exception {
        List<JFileChooser> found = new ArrayList<JFileChooser>();
        await(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && !all(w, JFileChooser.class).isEmpty()) {
                    // Takes the first chooser of the first showing window that has one.
                    found.add(all(w, JFileChooser.class).get(0));
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    static void choose(File f) throws Exception {
        JFileChooser fc = chooser();
        // The file is set on the event thread, then approval is queued because it closes a modal
        // chooser and may lead to further dialogs.
        edt(() -> fc.setSelectedFile(f));
        later(fc::approveSelection);
        await(() -> !fc.isShowing());
    }

    static void cancelChooser() throws Exception {
        JFileChooser fc = chooser();
        later(fc::cancelSelection);
        await(() -> !fc.isShowing());
    }

    static void auth(String pass) throws Exception {
        Window a = window("Authorization");
        // Only the first password field is filled, so with separate passphrases the caller fills
        // the rest itself.
        type(a, 0, pass, true);
        click(a, "Accept");
        gone(a);
    }

    static void select(Window w, String cell) throws Exception {
        JTable t = all(w, JTable.class).get(0);
        edt(() -> {
            for (int r = 0; r < t.getRowCount(); r++) {
                for (int c = 0; c < t.getColumnCount(); c++) {
                    // Every matching cell selects its row, so with several matches the last one
                    // found stays selected, and no match leaves the selection unchanged.
                    if (cell.equals(t.getValueAt(r, c))) t.setRowSelectionInterval(r, r);
                }
            }
        });
    }

    /** Clicks the item of the main window's menu bar found by its path, e.g. File, New, Key.... */
    void menu(String... path) throws Exception {
        // Walks from the menu bar: each name is looked up among the current level's items, the
        // last match wins, and a JMenu's children become the next level.
        Component[] items = gui.mainFrame.getJMenuBar().getComponents();
        JMenuItem item = null;
        for (String name : path) {
            item = null;
            for (Component c : items) {
                if (c instanceof JMenuItem && name.equals(((JMenuItem) c).getText())) item = (JMenuItem) c;
            }
            if (item == null) fail("No menu item " + name);
            if (item instanceof JMenu) items = ((JMenu) item).getMenuComponents();
        }
        final JMenuItem target = item;
        // Waits until the item is enabled, then clicks it with later because most items open modal
        // dialogs.
        await(target::isEnabled);
        later(target::doClick);
    }
}
