/*
 * Builds a modal Swing dialog that collects a KeyStore file name, a KeyStore type and a passphrase
 * typed twice, then creates the KeyStore through CryptoKeyStore. The constructor lays out the
 * panels and shows the dialog, so it blocks until the dialog is hidden. The folder button runs
 * openMenuItemActionPerformed, which only copies a chosen path into the name field. The Create
 * button, and Enter in the second passphrase field, run createKeyStoreActionPerformed, which reads
 * that field, the radio buttons and both passphrase fields. Name, overwrite and passphrase checks
 * return with the dialog still open; declining or failing to create the directory closes it, and
 * so does every attempt that reaches CryptoKeyStore.
 */
package com.weltevan.crypto;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

class CreateKeyStoreDialog {
    /**
     * Supplies the owner frame, the runtime path and the state object that holds the default
     * KeyStore directory.
     */
    private Gui mGui;
    JDialog createKeyStoreDialog;
    final JTextField keyStoreNameField = new JTextField("", 20);
    final JRadioButton jksButton = new JRadioButton("JKS", false);
    /**
     * JCEKS starts selected and the constructor disables the JKS button, so the user can only
     * leave JCEKS chosen.
     */
    final JRadioButton jceksButton = new JRadioButton("JCEKS", true);
    final ButtonGroup keyStoreType = new ButtonGroup();
    final JPasswordField pw1 = new JPasswordField(15);
    final JPasswordField pw2 = new JPasswordField(15);
    /**
     * Platform line separator, used in console output and in the multi-line message texts.
     */
    String newline = System.getProperty( "line.separator" );

    public CreateKeyStoreDialog (Gui mGui) {
        this.mGui = mGui;
        // The dialog is modal and owned by the main frame, so the setVisible(true) call at the end
        // of this constructor does not return until the dialog is hidden or disposed.
        createKeyStoreDialog = new JDialog(this.mGui.mainFrame,
                "Create a New KeyStore", true);
        JPanel mainPanel = new JPanel();
        GroupLayout groupLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(groupLayout);
        groupLayout.setAutoCreateGaps(true);
        groupLayout.setAutoCreateContainerGaps(true);

        createKeyStoreDialog.add(mainPanel);

        FlowLayout flowLayout = new FlowLayout();
        flowLayout.setAlignment(FlowLayout.LEFT);

        final JPanel titlePanel = new JPanel();
        final JPanel nameSectionPanel = new JPanel(flowLayout);
        final JPanel typeSectionPanel = new JPanel(flowLayout);
        final JPanel passphraseSectionPanel = new JPanel(new GridLayout(0, 1));
        final JPanel buttonPanel = new JPanel();

        // GroupLayout needs every component placed in both a horizontal and a vertical group.
        // Horizontally the five section panels share one left-aligned column; vertically they
        // stack in the same order.
        groupLayout.setHorizontalGroup(
                groupLayout.createSequentialGroup()
                        .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(titlePanel)
                                .addComponent(nameSectionPanel)
                                .addComponent(typeSectionPanel)
                                .addComponent(passphraseSectionPanel)
                                .addComponent(buttonPanel)));
        groupLayout.setVerticalGroup(
                groupLayout.createSequentialGroup()
                        .addComponent(titlePanel)
                        .addComponent(nameSectionPanel)
                        .addComponent(typeSectionPanel)
                        .addComponent(passphraseSectionPanel)
                        .addComponent(buttonPanel));


        // The title panel.
        JLabel titleLabel = new JLabel("Create a New KeyStore");
        titlePanel.add(titleLabel);

        // The KeyStore name section panel.
        JPanel namePanel = new JPanel(new FlowLayout());
        nameSectionPanel.add(namePanel);

        nameSectionPanel.setBorder(new TitledBorder("KeyStore Name"));
        JLabel name = new JLabel("What should we name this KeyStore: ");
        namePanel.add(name);
        namePanel.add(keyStoreNameField);
        keyStoreNameField.setEnabled(true);

        JButton openButton = new JButton(Gui.createImageIcon("images/open.gif"));
        Gui.enterPressesWhenFocused(openButton);
        openButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                openMenuItemActionPerformed(event);
            }
        });
        openButton.setToolTipText("Open");
        namePanel.add(openButton);


        // The KeyStore type section panel.
        typeSectionPanel.setBorder(new TitledBorder("KeyStore Type"));
        // FlowLayout ignores the "West" constraint, so the label and the two radio buttons appear
        // left to right in the order they are added.
        typeSectionPanel.add(new JLabel("Select the type of KeyStore to create: "),
                "West");
        jksButton.setEnabled(false);

        // Putting both buttons in one ButtonGroup makes the choice exclusive, so
        // createKeyStoreActionPerformed tests only jceksButton and takes JKS whenever it is not
        // selected.
        keyStoreType.add(jceksButton);
        keyStoreType.add(jksButton);

        typeSectionPanel.add(jksButton, "West");
        typeSectionPanel.add(jceksButton, "West");


        // The KeyStore passphrase panel.
        JPanel passphraseWrapPanel = new JPanel(flowLayout);
        passphraseSectionPanel.add(passphraseWrapPanel);

        // A 2 by 2 grid fills row by row, so the adds below give one row of "Passphrase" with pw1
        // and one of "Passphrase (again)" with pw2. The "West" strings play no part in the
        // placement.
        JPanel passphraseFieldsPanel = new JPanel(new GridLayout(2, 2));
        passphraseWrapPanel.add(passphraseFieldsPanel);

        passphraseSectionPanel.setBorder(new TitledBorder("KeyStore Passphrase"));
        passphraseFieldsPanel.add(new JLabel("Passphrase: "),
                "West");
        passphraseFieldsPanel.add(pw1, "West");

        passphraseFieldsPanel.add(new JLabel("Passphrase (again): "),
                "West");
        pw2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Enter in the second field starts creation only when that field holds something,
                // so Enter on an empty field does nothing.
                if (pw2.getPassword().length > 0) {
                    createKeyStoreActionPerformed(event);
                }
            }
        });
        passphraseFieldsPanel.add(pw2, "West");


        // The button panel.
        JButton createButton = new JButton("Create");
        // Mnemonics: Alt+R activates Create and Alt+C activates Cancel below.
        createButton.setMnemonic(KeyEvent.VK_R);
        Gui.enterPressesWhenFocused(createButton);
        createButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                createKeyStoreActionPerformed(event);
            }
        });
        buttonPanel.add(createButton);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.setMnemonic(KeyEvent.VK_C);
        Gui.enterPressesWhenFocused(cancelButton);
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Cancel closes the dialog without touching any file, and disposing also ends the
                // modal wait in the constructor.
                createKeyStoreDialog.setVisible(false);
                createKeyStoreDialog.dispose();
            }
        });
        buttonPanel.add(cancelButton);


        createKeyStoreDialog.setTitle("Professional Data Security (PDS) - Create New KeyStore");
        createKeyStoreDialog.pack();

        // A null reference centres the dialog on the screen rather than on the main frame.
        createKeyStoreDialog.setLocationRelativeTo(null);
        createKeyStoreDialog.setVisible(true);
    }

    /**
     * These are invisible parent frames: chooserFrame for the file chooser and frame for the
     * message boxes in createKeyStoreActionPerformed.
     */
    JFrame chooserFrame = new JFrame();

    JFrame frame = new JFrame();
    /**
     * Holds the last path chosen in the file chooser. It is copied into the name field and not
     * read back anywhere in this class.
     */
    String ksName;
    /**
     * Lets the user browse for the KeyStore location and name. An approved selection replaces the
     * name field's text with the file's full path, which createKeyStoreActionPerformed later
     * strips of its extension and splits.
     */
    private void openMenuItemActionPerformed(ActionEvent e) {
        JFileChooser fc;
        // Start in the default KeyStore directory if one is set
        if (mGui.stateObject.getDefaultKeyStoreDir() != null) {
            fc = new JFileChooser(mGui.stateObject.getDefaultKeyStoreDir());
        } else {
            fc = new JFileChooser(mGui.runTimePath);
        }

        fc.setApproveButtonText("OK");
        fc.setDialogTitle("Location of the New KeyStore");
        FileNameExtensionFilter pdsFilter = new
                FileNameExtensionFilter("Professional Data Security Files (PDS)",
                "PDS");
        FileNameExtensionFilter jceksFilter = new
                FileNameExtensionFilter("Java Cryptographic Extension (JCE) KeyStores (JCEKS)",
                "JCEKS");
        FileNameExtensionFilter jksFilter = new
                FileNameExtensionFilter("Java KeyStores (JKS)",
                "JKS");
        FileNameExtensionFilter bothFilter = new
                FileNameExtensionFilter("Java KeyStores (JCEKS, JKS)",
                "JCEKS", "JKS");
        // The filters only narrow what the chooser lists. The resulting name is still free-form,
        // and any .JKS or .JCEKS suffix is removed when the KeyStore is created.
        fc.addChoosableFileFilter(jksFilter);
        fc.addChoosableFileFilter(jceksFilter);
        fc.addChoosableFileFilter(pdsFilter);
        fc.addChoosableFileFilter(bothFilter);

        int result = fc.showOpenDialog(chooserFrame);
        switch (result) {
            case JFileChooser.APPROVE_OPTION:
                ksName = fc.getSelectedFile().getPath();
                keyStoreNameField.setText(ksName);
                keyStoreNameField.setEnabled(true);
                keyStoreNameField.repaint();
                break;
            case JFileChooser.CANCEL_OPTION:
                break;
            // Any other result, such as JFileChooser.ERROR_OPTION, is only printed to the console
            // and leaves the field unchanged.
            default:
                System.out.print("Error: " + result + newline);
        }
    }

    /**
     * Checks the form in a fixed order: name, type, extension and path handling, target directory,
     * overwrite, passphrase strength, then passphrase match. Only then does it ask CryptoKeyStore
     * to write the file. Because of this order, the directory may already exist on disk when a
     * later passphrase check fails.
     */
    private void createKeyStoreActionPerformed (ActionEvent event) {

        // Get the name that was entered.
        String keyStoreName = keyStoreNameField.getText();

        // If keyStoreName was left blank, get out.
        if (keyStoreName.length() == 0) {
            JOptionPane.showMessageDialog(frame,
                    "KeyStore name cannot be empty.",
                    "KeyStore Name",
                    JOptionPane.WARNING_MESSAGE);
            // The dialog stays open so the user can enter a name.
            return;
        }

        // Determine the KeyStore type.
        String ksType;
        if (jceksButton.isSelected()) {
            ksType = "JCEKS";
        } else {
            ksType = "JKS";
        }

        // Strip any KeyStore extension from the name.
        Pattern p1 = Pattern.compile("(.+)\\.JCEKS", Pattern.CASE_INSENSITIVE);
        Matcher m1 = p1.matcher(keyStoreName);
        if (m1.matches()) {
            keyStoreName = m1.group(1);
        }

        p1 = Pattern.compile("(.+)\\.JKS", Pattern.CASE_INSENSITIVE);
        m1 = p1.matcher(keyStoreName);
        if (m1.matches()) {
            keyStoreName = m1.group(1);
        }

        // Split the name into its path and file parts.
        String ksPathPart = null;
        String ksFilePart = null;
        // The greedy first group runs up to the last '/' or '\'. For '/home/u/keys/work' it gives
        // path '/home/u/keys' and file 'work'. A name with no separator goes to the else branch as
        // a bare file name with a null path.
        p1 = Pattern.compile("(.*)[/\\\\](.*)");
        m1 = p1.matcher(keyStoreName);
        if (m1.matches()) {
            ksPathPart = m1.group(1);
            ksFilePart = m1.group(2);

            // Path part including the trailing separator.
            p1 = Pattern.compile("(.*)" + Pattern.quote(ksFilePart));
            m1 = p1.matcher(keyStoreName);

            if (m1.matches()) {
                ksPathPart = m1.group(1);
            } else {
                System.out.println("Unknown error in CreateKeyStoreDialog.");
                System.out.println("Should have a match on path.  Returning...");
                return;
            }


        } else {
            ksFilePart = keyStoreName;
        }

        // Determine if an absolute path has been provided.  If not, the
        // path is taken relative to the default KeyStore directory.
        Boolean isBogusPath = false;
        Boolean isWindows = false;
        if (ksPathPart != null) {
            p1 = Pattern.compile("[A-Z]:\\\\(.*)", Pattern.CASE_INSENSITIVE);
            m1 = p1.matcher(ksPathPart);
            if (m1.matches()) {
                isBogusPath = true;
                isWindows = true;
            }
            if (isWindows == false) {
                p1 = Pattern.compile("/(.*)", Pattern.CASE_INSENSITIVE);
                m1 = p1.matcher(ksPathPart);
                if (m1.matches()) {
                    isBogusPath = true;
                    isWindows = true;
                }
            }
            // A relative path is appended straight onto the default directory string with no
            // separator added, so 'sub/work' gives the default directory followed by 'sub/'. This
            // relies on that directory string ending with a separator.
            if (isBogusPath == false) {
                ksPathPart = mGui.stateObject.getDefaultKeyStoreDir() + ksPathPart;
            }
        } else {
            // With no separator in the name, the KeyStore goes straight into the default
            // directory, whose string must then end with a separator for the full name built
            // below.
            ksPathPart = mGui.stateObject.getDefaultKeyStoreDir();
        }

        // Determine if the KeyStore directory exists.  If not, create it.
        try {
            // If ksPathPart is null here, which happens only when the default directory is null,
            // the File constructor throws a NullPointerException. The catch below prints it and
            // returns with the dialog still open.
            File dir = new File(ksPathPart);
            if (!dir.exists()) {
                // This local frame hides the field of the same name for both prompts in this
                // block.
                final JFrame frame = new JFrame();
                String prompt =
                        "The KeyStore directory does not exist." + newline + newline +
                                ksPathPart + newline + newline +
                                "Would you like to create it?" + newline + newline;
                Object[] options = {"Yes", "No"};
                // The default button is "No", so pressing Enter declines. Declining, or closing
                // the prompt, ends the whole dialog rather than returning to the form.
                int n = JOptionPane.showOptionDialog(frame,
                        prompt,
                        "Directory does not exist",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,
                        options,
                        options[1]);
                if (n != JOptionPane.YES_OPTION) {
                    createKeyStoreDialog.setVisible(false);
                    createKeyStoreDialog.dispose();
                    return;
                }
                // mkdirs also creates any missing parent folders. A false result shows the error
                // and closes the dialog.
                if (dir.mkdirs() == false) {
                    JOptionPane.showMessageDialog(frame,
                            "Unable to Create the Directory:" + newline +
                                    ksPathPart + newline + newline +
                                    "Please check the permissions or the path" + newline +
                                    "and try again.",
                            "Unable to Create the Directory",
                            JOptionPane.ERROR_MESSAGE);
                    createKeyStoreDialog.setVisible(false);
                    createKeyStoreDialog.dispose();
                    return;
                }
            }
        } catch (Exception e) {
            System.out.println("Unable to get fully pathed filename: " + e);
            return;
        }

        // Form the fully pathed KeyStore name.
        String fullPathKsName = ksPathPart + ksFilePart + "." + ksType;

        // Check if a keyStore with this name already exists.
        File keyStoreFile = new File(fullPathKsName);
        // Answering No returns with the dialog open so another name can be entered. Yes only lets
        // the passphrase checks and the creation step run.
        if (keyStoreFile.exists()) {
            String prompt =
                    "A KeyStore with this name currently exists:" + newline +
                            fullPathKsName + newline + newline +
                            "If you continue, this KeyStore and all the keys in it will be destroyed." + newline +
                            "Any data files that have been encrypted by these keys will be lost." + newline + newline +
                            "Continue?";
            Object[] options = {"Yes", "No"};
            int n = JOptionPane.showOptionDialog(frame,
                    prompt,
                    "KeyStore exists",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    options,
                    options[1]);
            if (n != JOptionPane.YES_OPTION) {
                return;
            }
        }

        // Determine if passphrases have been properly entered
        char[] pw1Str = pw1.getPassword();
        char[] pw2Str = pw2.getPassword();

        // Ensure KeyStore passphrase is at least 8 characters.  Try to force
        // a bit of security / strength into the KeyStore passphrase.
        if (pw1Str.length < 8) {
            JOptionPane.showMessageDialog(frame,
                    "The KeyStore passphrase must be at least 8 characters, " + newline +
                            "containing both upper and lower case A-Z characters " + newline +
                            "as well as one other character.",
                    "Passphrase empty",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The three scans below each set one flag and test only ASCII codes: 65 to 90 are 'A' to
        // 'Z', and 97 to 122 are 'a' to 'z'. Pushing j past its range ends the inner loop, and
        // setting i to the length ends the outer loop at the first hit. For 'Password1', 'P' sets
        // isCapital, 'a' sets isLower and '1' sets isOther.
        boolean isCapital = false;
        boolean isLower = false;
        boolean isOther = false;
        for (int i = 0; i < pw1Str.length; i++) {
            for (int j = 65; j <= 90; j++) {
                if (pw1Str[i] == j) {
                    isCapital = true;
                    j = 91;
                    i = pw1Str.length;
                }
            }
        }

        for (int i = 0; i < pw1Str.length; i++) {
            for (int j = 97; j <= 122; j++) {
                if (pw1Str[i] == j) {
                    isLower = true;
                    j = 123;
                    i = pw1Str.length;
                }
            }
        }

        // A character counts as other when it is neither upper nor lower case ASCII, so digits,
        // punctuation, spaces and non-ASCII letters such as 'é' all qualify. skip2 is tested only
        // when skip is false.
        for (int i = 0; i < pw1Str.length; i++) {
            boolean skip = false;
            boolean skip2 = false;
            for (int j = 65; j <= 90; j++) {
                if (pw1Str[i] == j) {
                    skip = true;
                    j = 91;
                }
            }
            if (skip == false) {
                for (int j = 97; j <= 122; j++) {
                    if (pw1Str[i] == j) {
                        skip2 = true;
                        j = 123;
                    }
                }
            }
            if (skip == skip2 && skip2 == false) {
                isOther = true;
                i = pw1Str.length;
            }
        }

        // If any of the above checks fail, present an error.
        if ((isCapital && isLower && isOther) == false) {
            JOptionPane.showMessageDialog(frame,
                    "KeyStore passphrase must be at least 8 characters, " + newline +
                            "containing both upper case and lower case characters " + newline +
                            "as well as some other character.",
                    "Passphrase empty",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // See if the passphrase entries match.
        if (!Arrays.equals(pw1Str, pw2Str)) {
            JOptionPane.showMessageDialog(frame,
                    "Passphrases did not match.",
                    "Passphrase mismatch",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        try {
            CryptoKeyStore ks1 = new CryptoKeyStore();
            // A false return closes the dialog through the finally block without any message; only
            // true shows the success box.
            if (ks1.createKeyStore(ksType, pw1Str, fullPathKsName)) {
                JOptionPane.showMessageDialog(frame,
                        "KeyStore successfully created:" + newline +
                                fullPathKsName + newline,
                        "Success",
                        JOptionPane.INFORMATION_MESSAGE,
                        Gui.createImageIcon("images/PDS_Logo-32.png"));
            }
        } catch (Exception e) {
            System.out.println("Error Creating KeyStore: " + e);
            JOptionPane.showMessageDialog(frame,
                    "Error Creating KeyStore: " + e,
                    "Error Creating KeyStore",
                    JOptionPane.ERROR_MESSAGE);
        } finally {
            // Once the creation attempt ends, whatever its outcome, both passphrase arrays read
            // from the fields are overwritten with '0' characters and the dialog is closed.
            for (int i = 0; i < pw1Str.length; i++) {
                pw1Str[i] = 0x30;
            }
            for (int i = 0; i < pw2Str.length; i++) {
                pw2Str[i] = 0x30;
            }

            createKeyStoreDialog.setVisible(false);
            createKeyStoreDialog.dispose();
        }
    }
}
