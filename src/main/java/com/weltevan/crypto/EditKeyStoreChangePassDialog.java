/*
 * Shows a modal Swing dialog that changes the passphrase protecting a KeyStore file. The
 * constructor first asks the user to confirm a backup, then builds the form and blocks until the
 * dialog closes. The file button fills the name field through a file chooser. The Modify button,
 * or Enter in the second new-passphrase field, validates the input. It then loads the KeyStore
 * with the current passphrase and saves it under the new one through CryptoKeyStore. The
 * passphrase arrays are overwritten and the dialog is disposed whether or not saving succeeds.
 */
package com.weltevan.crypto;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.security.KeyStore;
import java.util.Arrays;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * All of its work starts from the constructor; the listeners it installs call back into the two
 * private handlers below.
 */
class EditKeyStoreChangePassDialog {

    /**
     * Supplies the owner frame, the saved default KeyStore directory, the runtime path and the
     * shared icon and Enter-key helpers.
     */
    private final Gui mGui;
    /**
     * Stays disabled and empty until a file is chosen, so an untouched field reaches the
     * empty-name check in the modify handler.
     */
    final JTextField keyStoreNameField = new JTextField("", 20);
    final JPasswordField oldpw = new JPasswordField(15);
    final JPasswordField newpw1 = new JPasswordField(15);
    final JPasswordField newpw2 = new JPasswordField(15);
    /**
     * Both handlers and the Cancel button close and dispose this dialog.
     */
    JDialog editKeyStorePass;
    String newline = System.getProperty("line.separator");

    public EditKeyStoreChangePassDialog(Gui gui) {

        this.mGui = gui;
        // Because the dialog is modal, the setVisible(true) call at the end of the constructor
        // does not return until the dialog is hidden.
        editKeyStorePass = new JDialog(mGui.mainFrame, "Modify a KeyStore Passphrase", true);

        // Option 0 is "Yes" and the default is "No". Closing the prompt without choosing returns a
        // value other than 0, which also aborts.
        int backupOpt = JOptionPane.showOptionDialog(frame,
                "IMPORTANT NOTICE:"+newline
                +newline
                +"Changing a KeyStore passphrase is a VERY risky operation."+newline
                +"Before proceeding you SHOULD make a backup copy of this KeyStore."+newline
                +newline
                +"OTHERWISE, YOU RUN THE RISK OF LOSING ALL YOUR ENCRYPTED DATA."+newline
                +newline
                +"If you have not made a backup of this KeyStore, please "+newline
                +"select NO and make a backup copy."+newline
                +newline
                +"Are you ready to continue?"+newline
                +newline,
                "Please backup this KeyStore !",
                JOptionPane.YES_NO_OPTION, 
                JOptionPane.WARNING_MESSAGE, 
                null, 
                new String[]{"Yes", "No"}, "No");
        // On abort the dialog has been created but is never shown, so the constructor returns
        // right away.
        if (backupOpt != 0) {
            return;
        }
        
        JPanel p = new JPanel();
        GroupLayout layout = new GroupLayout(p);
        p.setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        editKeyStorePass.add(p);

        FlowLayout topLevelFlowLayout = new FlowLayout();
        topLevelFlowLayout.setAlignment(FlowLayout.LEFT);

        JPanel titleP = new JPanel();
        JPanel oldKSP = new JPanel(topLevelFlowLayout);
        JPanel passP = new JPanel(topLevelFlowLayout);
        JPanel newP = new JPanel(new GridLayout(0, 1));
        JPanel buttonP = new JPanel();

        // Stacks the five section panels top to bottom, left-aligned in one column; the horizontal
        // and vertical groups must list the same components.
        layout.setHorizontalGroup(
                layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(titleP)
                        .addComponent(oldKSP)
                        .addComponent(passP)
                        .addComponent(newP)
                        .addComponent(buttonP)));
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                .addComponent(titleP)
                .addComponent(oldKSP)
                .addComponent(passP)
                .addComponent(newP)
                .addComponent(buttonP));

        JLabel title = new JLabel("Modify a KeyStore Passphrase");
        titleP.add(title);

        //Begin KeyStore Name
        JPanel oldKSGroup = new JPanel(topLevelFlowLayout);
        oldKSP.add(oldKSGroup);
        oldKSP.setBorder(new TitledBorder("KeyStore Name"));

        oldKSGroup.add(new JLabel("KeyStore to modify: "));
        oldKSGroup.add(this.keyStoreNameField);
        keyStoreNameField.setEnabled(false);

        // Uses a file chooser rather than typing, because the name field is disabled until a
        // selection enables it.
        JButton selectFileButton = new JButton(Gui.createImageIcon("images/open.gif"));
        Gui.enterPressesWhenFocused(selectFileButton);
        selectFileButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openMenuItemActionPerformed(evt);
            }
        });
        selectFileButton.setToolTipText("Open");
        oldKSGroup.add(selectFileButton);
        //End KeyStore Name


        //Begin Old Keys Password Field
        JPanel passGroup = new JPanel(new GridLayout(1, 2));
        passP.add(passGroup);
        passP.setBorder(new TitledBorder("Current Passphrase"));
        // GridLayout ignores the BorderLayout constraints; cells fill left to right in the order
        // they are added, giving label then field.
        passGroup.add(new JLabel("Passphrase: "), BorderLayout.WEST);
        passGroup.add(oldpw, BorderLayout.WEST);
        //End Old Keys Password Field


        //Begin New Keys Password Fields
        //  new 1 and new 2
        JPanel newPassOuterFlowPanel = new JPanel(topLevelFlowLayout);
        newP.add(newPassOuterFlowPanel);
        JPanel newPassGridPanel = new JPanel(new GridLayout(2, 2));
        newPassOuterFlowPanel.add(newPassGridPanel);
        newP.setBorder(new TitledBorder("New Passphrase"));
        newPassGridPanel.add(new JLabel("Passphrase: "), BorderLayout.WEST);
        newPassGridPanel.add(newpw1, BorderLayout.WEST);
        newPassGridPanel.add(new JLabel("Passphrase (again): "), BorderLayout.WEST);
        // Pressing Enter in the confirmation field submits the form, but only when that field
        // holds at least one character.
        newpw2.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (newpw2.getPassword().length > 0) {
                    modifyKeyStoreActionPerformed(e);
                }
            }

        });
        newPassGridPanel.add(newpw2, BorderLayout.WEST);
        //End New Keys Password Fields


        //Begin Render Buttons
        JButton modifyB = new JButton("Modify");
        modifyB.setMnemonic(KeyEvent.VK_M);
        Gui.enterPressesWhenFocused(modifyB);
        modifyB.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                modifyKeyStoreActionPerformed(e);
            }
        });
        buttonP.add(modifyB);
        JButton cancelB = new JButton("Cancel");
        cancelB.setMnemonic(KeyEvent.VK_C);
        Gui.enterPressesWhenFocused(cancelB);
        cancelB.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel discards the input without touching the KeyStore file.
                editKeyStorePass.setVisible(false);
                editKeyStorePass.dispose();
            }
        });
        buttonP.add(cancelB);
        //End Render Buttons


        editKeyStorePass.setTitle("Professional Data Security (PDS) - Edit KeyStore Passphrase");
        // The dialog must be packed to size before it is centred on screen and shown.
        editKeyStorePass.pack();
        editKeyStorePass.setLocationRelativeTo(null);
        editKeyStorePass.setVisible(true);

    }
    /**
     * These fields are initialised before the constructor body runs, so the backup prompt can
     * already use frame as its parent.
     */
    JFrame chooserFrame = new JFrame();
    JFrame frame = new JFrame();
    String ksName;

    /**
     * Starts in the saved default KeyStore directory when one is set, and in the runtime path
     * otherwise.
     */
    private void openMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser chooser;
        if (mGui.stateObject.getDefaultKeyStoreDir() != null) {
            chooser = new JFileChooser(mGui.stateObject.getDefaultKeyStoreDir());
        } else {
            chooser = new JFileChooser(mGui.runTimePath);
        }

        chooser.setApproveButtonText("Select");
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Professional Data Security Files (PDS)", "PDS");
        FileNameExtensionFilter filterJKStore = new FileNameExtensionFilter("Java Cryptographic Extension (JCE) KeyStores (JCEKS)", "JCEKS");
        FileNameExtensionFilter filterJKSnStore = new FileNameExtensionFilter("Java KeyStores (JKS)", "JKS");
        FileNameExtensionFilter filterBothKStore = new FileNameExtensionFilter("Java KeyStores (JCEKS, JKS)", "JCEKS", "JKS");
        chooser.addChoosableFileFilter(filterJKSnStore);
        chooser.addChoosableFileFilter(filterJKStore);
        chooser.addChoosableFileFilter(filter);
        chooser.addChoosableFileFilter(filterBothKStore);
        // Blocks until the user selects or cancels. Only an approved selection changes the name
        // field; cancel leaves it as it was.
        int result = chooser.showOpenDialog(chooserFrame);
        switch (result) {
            case JFileChooser.APPROVE_OPTION:
                ksName = chooser.getSelectedFile().getPath();
                keyStoreNameField.setText(ksName);
                // Enabling the field shows the chosen path as active; the user may also edit it
                // before pressing Modify.
                keyStoreNameField.setEnabled(true);
                keyStoreNameField.repaint();
                break;
            case JFileChooser.CANCEL_OPTION:
                break;
            default:
                // Any other result, such as a chooser error, is only printed; the field keeps its
                // earlier value.
                System.out.print("Error: " + result + newline);
        }
    }

    /**
     * Checks run in order and the first failure shows a warning and returns with the dialog still
     * open: a non-blank name, a new passphrase length of at least 8, a strength check, and then a
     * match with the confirmation.
     */
    private void modifyKeyStoreActionPerformed(ActionEvent e) {
        // Reads the field rather than the ksName field, so a path edited by hand after selection
        // is the one used.
        String ksName = keyStoreNameField.getText();
        
        //perform security checks
        //1. filename must not be blank
        if (ksName.length() == 0) {
            JOptionPane.showMessageDialog(frame, "KeyStore name cannot be empty.",
                    "KeyStore Name", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // getPassword returns char arrays rather than Strings, so the finally block can overwrite
        // them after use.
        char[] kspass = oldpw.getPassword();
        
        char[] new1ks = newpw1.getPassword();
        char[] new2ks = newpw2.getPassword();

        //2. new1ks must be at least 8 characters
        if (new1ks.length < 8) {
            // Only the first new passphrase is measured here and in the strength test; a
            // mismatched confirmation is caught by the later check.
            JOptionPane.showMessageDialog(frame, "Key passphrase must be at least 8 characters, "+newline+
        		"containing both upper case and lower case characters "+newline+
        		"as well as some other character.",
                    "Passphrase empty", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        //3. Password is Strong?
        // one upper case
        // one lower case
        // one regular character:
        // at least one character that is not an ASCII letter
        
        //First, is there at least 1 upper case?
        boolean upperCaseFound = false;
        // Each flag is set by its own pass over the array. The upper- and lower-case passes stop
        // at the first hit by pushing both loop indexes past their bounds.
        boolean lowerCaseFound = false;
        boolean regularCharFound = false;
        
        // Compares each character with every code from 'A' to 'Z' in turn.
        for (int x = 0; x < new1ks.length; x++) {
            for (int y = 65; y <= 90; y++) {
                if (new1ks[x] == (char)y) {
                    upperCaseFound = true;
                    y = 91;
                    x = new1ks.length;
                }
            }
        }
        for (int x = 0; x < new1ks.length; x++) {
            for (int y = 97; y <= 122; y++) {
                if (new1ks[x] == (char)y) {
                    lowerCaseFound = true;
                    y = 123;
                    x = new1ks.length;
                }
            }
        }
        
        // Finds a character that is neither an ASCII upper- nor lower-case letter. Digits,
        // punctuation, spaces and accented letters such as 'é' all count.
        for (int x = 0; x < new1ks.length; x++) {
            
            //assume the current character is not a letter until proven otherwise
            boolean currentCharRegularChar = false;
            
            //check to see if this is an upper case character; if so, set currentCharRegularChar=true
            // since this is a letter
            for (int y = 65; y <= 90; y++) {
                if (new1ks[x] == (char)y) {
                    currentCharRegularChar = true;
                    y = 91;
                }
            }
            //if it is not an upper case character, check if it is a lower case char
            // if so, currentCharRegularChar = true, otherwise, keep value
            if (currentCharRegularChar == false) {
                for (int y = 97; y <= 122; y++) {
                    if (new1ks[x] == (char)y) {
                        currentCharRegularChar = true;
                        y = 123;
                    }
                }
            }
            
            //if character is still NOT an upper or lower case character
            //  then this IS a regular character
            if (currentCharRegularChar == false) {
                // The first non-letter found ends the scan by moving x past the end.
                regularCharFound = true;
                x = new1ks.length;
            }
            
        }
        
        // Example: "Passw0rd!" has length 9, 'P', 'a' and '0', so it passes; "password1" has no
        // upper-case letter and is rejected.
        if ((upperCaseFound == false) || (lowerCaseFound == false) || (regularCharFound == false)) {
            JOptionPane.showMessageDialog(frame, "KeyStore passphrase must be at least 8 characters, "+newline+
        		"containing both upper case and lower case characters "+newline+
        		"as well as some other character.",
                    "Passphrase empty", JOptionPane.WARNING_MESSAGE);
            return;
        }

        //4. new1ks and new2ks must match
        if (!Arrays.equals(new1ks, new2ks)) {
            // Reaching this point means the new passphrase has already passed the length and
            // strength checks.
            JOptionPane.showMessageDialog(frame, "Passphrases did not match.",
                    "Passphrase mismatch", JOptionPane.WARNING_MESSAGE);
            return;
        }

        //perform operation
        try {
            KeyStore mainKS;
            // Loading with the current passphrase is what proves it is correct. A wrong value
            // throws, and the catch below reports it without saving.
            mainKS = CryptoKeyStore.loadKeyStore(ksName, kspass);
            // The success message appears only when saveKeyStore returns true; a false return
            // closes the dialog with no message.
            if (CryptoKeyStore.saveKeyStore(mainKS, new1ks, ksName)) {
                JOptionPane.showMessageDialog(frame, "KeyStore passphrase changed successfully.",
                        "Success",
                        JOptionPane.INFORMATION_MESSAGE,
                        Gui.createImageIcon("images/PDS_Logo-32.png"));
            }
        } catch (Exception ksError) {
            // Any failure from either the load or the save is printed and shown to the user. The
            // finally block still runs, so the dialog closes.
            System.out.println("Error Creating KeyStore: " + ksError);
            JOptionPane.showMessageDialog(frame, "Error changing KeyStore passphrase: " + ksError,
                    "KeyStore Error",
                    JOptionPane.ERROR_MESSAGE);
        } finally {
            //wipe out our copies of the passwords
            for (int i = 0; i < kspass.length; i++) {
                // Replaces every character with a fixed value so the passphrases do not stay in
                // these arrays after the attempt.
                kspass[i] = (char) 48;
            }
            for (int i = 0; i < new1ks.length; i++) {
                new1ks[i] = (char) 48;
            }
            for (int i = 0; i < new2ks.length; i++) {
                new2ks[i] = (char) 48;
            }

            // Runs after success or failure, ending the modal wait in the constructor.
            editKeyStorePass.setVisible(false);
            editKeyStorePass.dispose();
        }
    }
}
