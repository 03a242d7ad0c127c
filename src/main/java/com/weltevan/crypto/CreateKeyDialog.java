/*
 * Shows a modal Swing dialog that collects what is needed to create a symmetric encryption key: an
 * alias, a cipher and strength, a key passphrase entered twice, a target KeyStore file and its
 * passphrase. It then hands them to CryptoKey to create the key. The constructor builds and shows
 * the dialog, and because the dialog is modal it does not return until the dialog closes. The
 * browse button stores the chosen path in ksName. The Create button, or Enter in the KeyStore
 * passphrase field, runs createKeyInstanceActionPerformed, which validates the inputs in order,
 * asks before overwriting an existing alias, creates the key, can record it as the default in the
 * Gui state object, and then clears the password arrays. The AES 192 and 256 options are enabled
 * only when the runtime allows AES keys longer than 128 bits.
 */
package com.weltevan.crypto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

class CreateKeyDialog {
	/**
	 * Owning Gui, used for the parent frame, the stateObject that holds the default key and
	 * directory settings, and the runTimePath used as a fallback folder for the file chooser.
	 */
	private Gui mGui;
        /**
         * Starts checked, so a new key becomes the default unless the user unticks it.
         */
        JCheckBox setDefaultKeyCheckBox = new JCheckBox("", true);
        final JTextField keyAliasField = new JTextField(20);
        /**
         * Shows the chosen KeyStore path only; it is disabled until a file is picked, and the path
         * itself is read from ksName, not from this field.
         */
        final JTextField keyStoreNameField = new JTextField("", 20);

        /**
         * The label of each radio button is its bit count; createKeyInstanceActionPerformed maps
         * whichever one is selected to a cipher name and a number of bits.
         */
        final JRadioButton buttonDES56 = new JRadioButton("56", false); // 56
        final JRadioButton button3DES112 = new JRadioButton("112",false);
        final JRadioButton button3DES168 = new JRadioButton("168",false);
        /**
         * AES 128 is selected at start, so the group always begins with one choice.
         */
        final JRadioButton buttonAES128 = new JRadioButton("128",true);
        final JRadioButton buttonAES192 = new JRadioButton("192",false);
        final JRadioButton buttonAES256 = new JRadioButton("256",false);
        /**
         * Joins the six strength buttons so that selecting one deselects the others.
         */
        final ButtonGroup cipherStrength = new ButtonGroup();

        /**
         * The first passphrase field is the one tested for length and mix of characters and passed
         * to key creation; the second only has to equal it.
         */
        final JPasswordField keyPassword1Field = new JPasswordField(15);
        final JPasswordField keyPassword2Field = new JPasswordField(15);
        /**
         * Pressing Enter in this field starts key creation, but only when something has been
         * typed.
         */
        final JPasswordField keyStorePasswordField = new JPasswordField(15);

        /**
         * Platform line separator, used to break the lines of every message dialog text.
         */
        String newline = System.getProperty("line.separator");

    public CreateKeyDialog (Gui gui) {
        // Constructor
        mGui = gui;
        // Modal dialog, so the setVisible(true) call at the end of the constructor blocks until
        // the dialog is hidden by Cancel or by a successful create.
        createKeyDialog = new JDialog(mGui.mainFrame, "Create a New Key", true);

        JPanel mainPanel = new JPanel();
        // GroupLayout needs every child placed in both a horizontal and a vertical group; the
        // seven section panels below are stacked top to bottom and left aligned.
        GroupLayout mainLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainLayout);
        mainLayout.setAutoCreateGaps(true);
        mainLayout.setAutoCreateContainerGaps(true);
        createKeyDialog.add(mainPanel);

        // One left-aligned FlowLayout instance is shared by several panels below.
        FlowLayout flowLayoutLeftSide = new FlowLayout();
        flowLayoutLeftSide.setAlignment(FlowLayout.LEFT);

        JPanel titlePanel = new JPanel();

        JPanel aliasPanel = new JPanel(flowLayoutLeftSide);

        JPanel keyPanel = new JPanel();

        // Zero rows means the grid grows one row per added child, in a single column.
        JPanel passphrasePanel = new JPanel(new GridLayout(0,1));

        JPanel keyStorePanel = new JPanel(new GridLayout(2,1));

        JPanel defaultKeyPanel = new JPanel(new GridLayout(1,1));

        JPanel buttonPanel = new JPanel();

        // Horizontally, all sections share one leading-aligned column.
        mainLayout.setHorizontalGroup(
            mainLayout.createSequentialGroup()
                .addGroup(
                    mainLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(titlePanel)
                        .addComponent(aliasPanel)
                        .addComponent(keyPanel)
                        .addComponent(passphrasePanel)
                        .addComponent(keyStorePanel)
                        .addComponent(defaultKeyPanel)
                        .addComponent(buttonPanel)
                )
        );
        // Vertically, the sections follow in the order listed, which is the order seen on screen.
        mainLayout.setVerticalGroup(
            mainLayout.createSequentialGroup()
                .addComponent(titlePanel)
                .addComponent(aliasPanel)
                .addComponent(keyPanel)
                .addComponent(passphrasePanel)
                .addComponent(keyStorePanel)
                .addComponent(defaultKeyPanel)
                .addComponent(buttonPanel)
        );

        titlePanel.add(new JLabel("Create a New Encryption Key"));

        aliasPanel.setBorder(new TitledBorder("Key Alias"));

        JPanel aliasFieldPanel = new JPanel(new FlowLayout());
        aliasPanel.add(aliasFieldPanel);
        aliasFieldPanel.add(new JLabel("Alias that will refer to this key: "));
        aliasFieldPanel.add(keyAliasField);

        keyPanel.setBorder(new TitledBorder("Encryption Key"));

        // Two by two grid: each notice label sits to the left of its link-style button.
        JPanel strengthNoticePanel = new JPanel(new GridLayout(2,2));
        JPanel cipherPanel = new JPanel(flowLayoutLeftSide);

        // Set some padding around the panel
        strengthNoticePanel.setBorder(new EmptyBorder(5,5,5,5));

        cipherPanel.setBorder(new TitledBorder("Cipher / Strength"));
        GroupLayout keyLayout = new GroupLayout(keyPanel);
        keyPanel.setLayout(keyLayout);
        keyLayout.setAutoCreateGaps(true);
        // Container gaps are off here, so the inner panels line up with the edges of the titled
        // border.
        keyLayout.setAutoCreateContainerGaps(false);
        keyLayout.setHorizontalGroup(
            keyLayout.createSequentialGroup()
                .addGroup(
                    keyLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(strengthNoticePanel)
                        .addComponent(cipherPanel)
                )
        );
        keyLayout.setVerticalGroup(
            keyLayout.createSequentialGroup()
                .addComponent(strengthNoticePanel)
                .addComponent(cipherPanel)
        );

        strengthNoticePanel.add(new JLabel("Risks using AES 192/256."));

        // No border, no fill and blue text make this button look like a hyperlink.
        JButton riskButton = new JButton("* Click Here *");
        riskButton.setBorderPainted(false);
        riskButton.setOpaque(false);
        riskButton.setContentAreaFilled(false);
        riskButton.setForeground(Color.BLUE); // link-colored text
        Gui.enterPressesWhenFocused(riskButton);
        riskButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Stays 0 if the query throws, which then reads as the weaker policy below.
                int maxKeyLength=0;
                try {
                    // The limit is read at click time, so the dialog reports the policy of the
                    // running JVM.
                    maxKeyLength = Cipher.getMaxAllowedKeyLength("AES");
                } catch (Exception e2) {}

                String javaCryptoPolicy;
                // Any limit above 128 is labelled unlimited; 128 or less, including 0 after a
                // failure, is labelled strong.
                if (maxKeyLength > 128) { javaCryptoPolicy = "\"Unlimited Strength\""; }
                else { javaCryptoPolicy = "\"Strong\""; }

                // Information box only; it changes no state, and the computed limit and policy
                // label are inserted into the text.
                JOptionPane.showMessageDialog(new JFrame(),
                    newline +
                    "Cryptography developed in the US is regulated by the Government." + newline +
                    "Implications of this are many, including limitations on the amount of" + newline +
                    "cryptographic functionality that can be delivered with the Java runtime (JRE)." + newline + newline +
                    "As an example, Sun's JRE is delivered with a default level of functionality " + newline + 
                    "known as \"Strong\" encryption.  In this mode the JRE can create cryptographic keys" + newline + 
                    "of any size, however ciphers (the things that encrypt and decrypt) are limited to " + newline + 
                    "using only the \"Strong\" keys." + newline + newline + 
                    "For the symmetric algorithms used in this application, \"Strong\" cryptography supports:" + newline + 
                    "DES  - 56 bits" + newline + 
                    "3DES - 112 and 168 bits" + newline + 
                    "AES  - 128 bits" + newline + newline + 
                    "In order to use the higher strength keys with the AES algorithm, policy files that enable" + newline +
                    "\"Unlimited Strength\" need to be installed.  Having made a quick check of this system, it" + newline +
                    "appears that AES encryption up to " + maxKeyLength + " bytes is supported, indicating that the " + newline +
                    javaCryptoPolicy +
                    " JCE policy is installed (also seen on the title bar of main window)." + newline + newline + 
                    "If you choose to use AES cryptography with key sizes greater than 128 bits, then you will" + newline + 
                    "only be able to use these keys to encrypt and decrypt on systems with Unlimited Cryptography." + newline + newline + 
                    "In practice, an AES key with 128 bits provides great protection.  Heck, even a 56-bit DES" + newline + 
                    "key protected by a strong passphrase will provide good-enough protection to suit the needs" + newline + 
                    "of many applications." + newline + newline + newline,
                    "Risks using AES 192/256", JOptionPane.INFORMATION_MESSAGE, Gui.createImageIcon("images/PDS_Logo-32.png"));
            }
        });
        strengthNoticePanel.add(riskButton);
        strengthNoticePanel.add(new JLabel("Some key strengths disabled?"));

        JButton jreButton = new JButton("* Click Here *");
        jreButton.setBorderPainted(false);
        jreButton.setOpaque(false);
        jreButton.setContentAreaFilled(false);
        jreButton.setForeground(Color.BLUE); // link-colored text
        Gui.enterPressesWhenFocused(jreButton);
        // Same policy check as the risk button, but the text explains why the AES 192 and 256
        // buttons may be greyed out.
        jreButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {

                int maxKeyLength=0;
                try {
                    maxKeyLength = Cipher.getMaxAllowedKeyLength("AES");
                } catch (Exception e2) {}

                String javaCryptoPolicy;
                if (maxKeyLength > 128) { javaCryptoPolicy = "\"Unlimited Strength\""; }
                else { javaCryptoPolicy = "\"Strong\""; }

            JOptionPane.showMessageDialog(new JFrame(),
                    newline +
                    "As described in the \"Risk using AES 192/256\" section, Sun's JRE can be providing" + newline +
                    "support for either \"Strong\" or \"Unlimited\" cryptography.  A check of this system" + newline +
                    "indicates that that AES encryption up to " + maxKeyLength + " bytes is supported, thus" + newline +
                    "the " + javaCryptoPolicy + " JCE policy is installed (also seen on the title bar of main window)." + newline + newline +
                    "If the AES 192/256 ciphers are not supported by the JVM, the application does not allow" + newline + 
                    "you to create and then attempt to use them as this would result in failure.  Should you" + newline + 
                    "want to create keys and use the higher strength ciphers, simply install the \"Unlimited\"" + newline + 
                    "policy files and restart this application." + newline + newline + newline,
                    "JRE Key Availability", JOptionPane.INFORMATION_MESSAGE, Gui.createImageIcon("images/PDS_Logo-32.png"));
          }
        });
        strengthNoticePanel.add(jreButton);

        cipherPanel.add(new JLabel("Select the cipher and strength: "), BorderLayout.WEST);

        // The grid layout given here is replaced by the GroupLayout set at 247.
        JPanel cipherGridPanel = new JPanel(new GridLayout(2,3));
        cipherPanel.add(cipherGridPanel);
        JLabel aesLabel = new JLabel("AES: ");
        JLabel desedeLabel = new JLabel("3DES: ");
        JLabel desLabel = new JLabel("DES: ");

        // Disable AES Heavy Crypto (Unlimited Strength JCE Policy must be enabled)
        int maxKeyLength=0;
        try {
            maxKeyLength = Cipher.getMaxAllowedKeyLength("AES");
        } catch (Exception e2) {}
        // With a limit of 128, or 0 after a failed query, both higher AES options are disabled;
        // AES 128 stays selected as the default.
        if (maxKeyLength <= 128) {
            buttonAES192.setEnabled(false);
            buttonAES256.setEnabled(false);
        }

        cipherStrength.add(buttonDES56);
        cipherStrength.add(button3DES112);
        cipherStrength.add(button3DES168);
        cipherStrength.add(buttonAES128);
        cipherStrength.add(buttonAES192);
        cipherStrength.add(buttonAES256);

        GroupLayout cipherLayout = new GroupLayout(cipherGridPanel);
        cipherGridPanel.setLayout(cipherLayout);
        cipherLayout.setAutoCreateGaps(true);
        cipherLayout.setAutoCreateContainerGaps(true);

        // Four columns: labels, then the first, second and third strength per cipher, so the 3DES
        // row puts 112 in column two and 168 in column three, and only AES fills column four.
        cipherLayout.setHorizontalGroup(
            cipherLayout.createSequentialGroup()
                .addGroup(
                    cipherLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(desLabel)
                        .addComponent(desedeLabel)
                        .addComponent(aesLabel)
                )
                .addGroup(
                    cipherLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(buttonDES56)
                        .addComponent(button3DES112)
                        .addComponent(buttonAES128)
                )
                .addGroup(
                    cipherLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(button3DES168)
                        .addComponent(buttonAES192)
                )
                .addGroup(
                    cipherLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(buttonAES256)
                )
        );
        // Three rows, DES, 3DES and AES, each aligned on the text baseline so labels and buttons
        // line up.
        cipherLayout.setVerticalGroup(
            cipherLayout.createSequentialGroup()
                .addGroup(
                    cipherLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(desLabel)
                        .addComponent(buttonDES56)
                )
                .addGroup(
                    cipherLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(desedeLabel)
                        .addComponent(button3DES112)
                        .addComponent(button3DES168)
                )
                .addGroup(
                    cipherLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(aesLabel)
                        .addComponent(buttonAES128)
                        .addComponent(buttonAES192)
                        .addComponent(buttonAES256)
                )
        );


        passphrasePanel.setBorder(new TitledBorder("Key Passphrase"));

        JPanel passphraseWrapPanel = new JPanel(flowLayoutLeftSide);
        passphrasePanel.add(passphraseWrapPanel);

        // Two by two grid that pairs each passphrase label with its field.
        JPanel passphraseGridPanel = new JPanel(new GridLayout(2,2));
        passphraseWrapPanel.add(passphraseGridPanel);

        keyPassword2Field.setEnabled(true);
        passphraseGridPanel.add(new JLabel("Passphrase: "), BorderLayout.WEST);
        passphraseGridPanel.add(keyPassword1Field, BorderLayout.WEST);
        passphraseGridPanel.add(new JLabel("Passphrase (again): "), BorderLayout.WEST);
        passphraseGridPanel.add(keyPassword2Field, BorderLayout.WEST);

        keyStorePanel.setBorder(new TitledBorder("KeyStore Association"));

        JPanel keyStoreNamePanel = new JPanel(flowLayoutLeftSide);
        keyStorePanel.add(keyStoreNamePanel);
        keyStoreNamePanel.add(new JLabel("KeyStore that will hold this key: "));
        keyStoreNamePanel.add(keyStoreNameField);
        // Disabled so the path cannot be typed; browseToKeyStoreActionPerformed enables it once a
        // file is chosen.
        keyStoreNameField.setEnabled(false);

        JButton browseButton = new JButton(Gui.createImageIcon("images/open.gif"));
        Gui.enterPressesWhenFocused(browseButton);
        // Picking a file here is the only place ksName gets set, and creation refuses to proceed
        // while it is null.
        browseButton.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent evt) {
                browseToKeyStoreActionPerformed(evt);
            }
        });
        browseButton.setToolTipText("Open");
        keyStoreNamePanel.add(browseButton);

        JPanel keyStorePasswordPanel = new JPanel(flowLayoutLeftSide);
        keyStorePanel.add(keyStorePasswordPanel);
        keyStorePasswordPanel.add(new JLabel("KeyStore Passphrase: "), BorderLayout.WEST);
        keyStorePasswordField.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
                // An empty KeyStore passphrase does nothing on Enter, where the Create button
                // would instead show a warning.
                if (keyStorePasswordField.getPassword().length > 0 ) {
                    createKeyInstanceActionPerformed(evt);
                }
          }
        });
        keyStorePasswordPanel.add(keyStorePasswordField, BorderLayout.WEST);

        defaultKeyPanel.setBorder(new TitledBorder("Default Key"));

        JPanel defaultCheckPanel = new JPanel(flowLayoutLeftSide);
        defaultKeyPanel.add(defaultCheckPanel);
        defaultCheckPanel.add(new JLabel("Make this key my default key"));
        defaultCheckPanel.add(setDefaultKeyCheckBox);

        JButton createButton = new JButton("Create");
        createButton.setMnemonic(KeyEvent.VK_R);
        Gui.enterPressesWhenFocused(createButton);
        // Runs the same validation and creation path as Enter in the KeyStore passphrase field.
        createButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                createKeyInstanceActionPerformed(evt);
            }
        });
        buttonPanel.add(createButton);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.setMnemonic(KeyEvent.VK_C);
        Gui.enterPressesWhenFocused(cancelButton);
        // Closes without creating anything; the password fields are left as they are.
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                createKeyDialog.setVisible(false);
                createKeyDialog.dispose();
            }
        });

        buttonPanel.add(cancelButton);

        createKeyDialog.setTitle("Professional Data Security (PDS) - Create New Key");
        // Sizes the dialog to its content before it is centred on screen and shown.
        createKeyDialog.pack();
        createKeyDialog.setLocationRelativeTo(null);
        createKeyDialog.setVisible(true);

    }
    
    /**
     * Checks run in a fixed order and stop at the first failure with a warning box: alias,
     * passphrase length, passphrase character mix, matching passphrases, KeyStore chosen, KeyStore
     * passphrase. Only after all of these does it check whether the alias already exists and then
     * create the key. The dialog stays open on any failure, so the user can correct the input and
     * try again.
     */
    public void createKeyInstanceActionPerformed (ActionEvent evt) {
        // A new frame serves as the parent of every message box shown by this method.
        JFrame frame = new JFrame();

        String alias = keyAliasField.getText();
        // Only an empty alias is rejected; spaces or a duplicate name pass this check.
        if (alias.length() == 0) {
            JOptionPane.showMessageDialog(frame,
                "Key Alias cannot be empty.",
                "Key Alias",
                JOptionPane.WARNING_MESSAGE);
            return;
        }

        String keyCipher = "unknown";
        String keyBitsText = "unknown";
        // Maps the selected button to a cipher name and key size; both 3DES choices map to DESede
        // and differ only in the bit count, e.g. 168 gives DESede with 168 bits.
        if (buttonDES56.isSelected()) {
            keyBitsText = "56";
            keyCipher = "DES";
        }
        else if (button3DES112.isSelected()) {
            keyBitsText = "112";
            keyCipher = "DESede";
        }
        else if (button3DES168.isSelected()) {
            keyBitsText = "168";
            keyCipher = "DESede";
        }
        else if (buttonAES128.isSelected()) {
            keyBitsText = "128";
            keyCipher = "AES";
        }
        else if (buttonAES192.isSelected()) {
            keyBitsText = "192";
            keyCipher = "AES";
        }
        else if (buttonAES256.isSelected()) {
            keyBitsText = "256";
            keyCipher = "AES";
        }
        else {
            // Reached only when no button is selected, in which case both values stay "unknown".
            System.out.println("Unable to get cipher type / strength:");
            System.out.println("Key Cipher : " + keyCipher);
            System.out.println("Key Bits: " + keyBitsText);
        }
        
        // Kept at 56 when the text cannot be parsed, for example "unknown" from the branch above;
        // the cipher name then stays "unknown".
        int keyBits = 56;  // Default DES 56 bit strength
        try {
            // Parses the bit text, e.g. "192" becomes 192.
            keyBits = new Integer(keyBitsText).intValue();
        } catch (NumberFormatException e) {
            System.out.println("Error creating Integer: " + e);
        }

        char[] passphrase1 = keyPassword1Field.getPassword();
        char[] passphrase2 = keyPassword2Field.getPassword();

        // Check for:  >=8 key passphrase chars.   At least one Upper, one Lower and one other character.
        if (passphrase1.length < 8) {
            JOptionPane.showMessageDialog(frame,
                "Key passphrase must be at least 8 characters, " + newline + "containing" +
                " both upper case and lower case characters " + newline + "as well as some " +
                "other character.",
                "Passphrase empty",
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        int foundUpper = 0;
        int foundLower = 0;
        int foundOther = 0;
        // Scans for any character from A to Z; on a hit it sets the flag and pushes both loop
        // counters past their limits so the scan stops early.
        for (int i=0; i < passphrase1.length; i++ ) {
            for (int j=65; j <= 90; j++ ) {
                // uppercase character codes 65-90 (of 256)
                if (passphrase1[i] == j) {
                    foundUpper = 1;
                    j = 91;
                    i = passphrase1.length;
                }
            }
        }
        // The same early-exit scan for any character from a to z.
        for (int i=0; i < passphrase1.length; i++ ) {
            for (int j=97; j <= 122; j++ ) {
                // lowercase character codes 97-122 (of 256)
                if (passphrase1[i] == j) {
                    foundLower = 1;
                    j = 123;
                    i = passphrase1.length;
                }
            }
        }
        // Looks for a character outside both letter ranges, such as a digit, a symbol or a space.
        // For each character it tests both ranges and stops at the first one that matches neither.
        for (int i=0; i < passphrase1.length; i++ ) {
            int foundCharacter = 0;
            for (int j=65; j <= 90; j++ ) {
                // uppercase character codes 65-90 (of 256)
                if (passphrase1[i] == j) {
                    foundCharacter = 1;
                    j = 91;
                }
            }
            for (int j=97; j <= 122; j++ ) {
                // lowercase character codes 97-122 (of 256)
                if (passphrase1[i] == j) {
                    foundCharacter = 1;
                    j = 123;
                }
            }
            if (foundCharacter == 0) {
                foundOther = 1;
                i = passphrase1.length;
            }
        }
        // All three kinds are needed: "Password" fails for lack of an other character, while
        // "Passw0rd" passes because of the '0'.
        if (foundUpper == 0 || foundLower == 0 || foundOther == 0) {
            JOptionPane.showMessageDialog(frame,
                "Key passphrase must be at least 8 characters, " + newline + "containing" +
                " both upper case and lower case characters " + newline + "as well as some " +
                "other character.",
                "Passphrase empty",
                JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Check if passphrases match
        if (!Arrays.equals(passphrase1, passphrase2)) {
            JOptionPane.showMessageDialog(frame,
                "Key passphrases did not match.",
                "Passphrase mismatch",
                JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Check if KeyStore has been chosen
        if (ksName == null) {
            JOptionPane.showMessageDialog(frame,
                "KeyStore name cannot be empty.",
                "KeyStore name",
                JOptionPane.WARNING_MESSAGE);
            return;
        }

        // get keyStore passphrase, and verify it is not empty
        char[] keyStorePassword = keyStorePasswordField.getPassword();
        if (keyStorePassword.length == 0) {
            JOptionPane.showMessageDialog(frame,
                "KeyStore passphrase cannot be empty.",
                "Passphrase empty",
                JOptionPane.WARNING_MESSAGE);
            return;
        }

	// Check to see if this key exists
    boolean success = true;
    // The existence check gets its own try; if it throws, the exception is discarded and the flow
    // continues to creation as though the key were absent.
    try {
        CryptoKey tmpCryptoKey = new CryptoKey();
        // A return value of 0 means the alias is already in the KeyStore and leads to the
        // overwrite prompt; any other value goes straight on to creation.
        if (tmpCryptoKey.checkKeyExists(ksName, keyStorePassword, alias) != 0 ) {
            // Key does not exist
        } else {
            //Custom button text
            Object[] options = {"Yes", "No"};
            // "No" is the default choice, so pressing Enter does not overwrite the existing key.
            int n = JOptionPane.showOptionDialog(frame,
                "A key with this name currently exits." + newline +
                "If you continue, the existing Key will be destroyed." + newline +
                "Any data files that have been encrypted by this key will be lost." + newline +
                "Continue?",
                "Key exists",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[1]);

        // Closing the prompt also counts as not yes and aborts.
        if (n != JOptionPane.YES_OPTION) {
            // Answer is 'No', clear passwords and return.
            for (int i=0; i < keyStorePassword.length; i++ ) { keyStorePassword[i] = '0'; }
            // This return leaves before the finally block further down, so only the KeyStore
            // passphrase array is overwritten on this path.
            return;

        }
        // proceed with the save, overwriting old file
        }
    } catch (Exception e) {}
    // Create the new key
    try {
        CryptoKey cryptoKey = new CryptoKey();
        // Hands over the chosen KeyStore path, its passphrase, the cipher name, the bit count, the
        // key passphrase and the alias; on a fresh key or a confirmed overwrite this is the one
        // place a key is made.
        cryptoKey.createKey(ksName, keyStorePassword, keyCipher, keyBits, passphrase1, alias);
        // Save this Key as the default, once it exists
        if ( setDefaultKeyCheckBox.isSelected() == true ) {
            // Default settings are written only after createKey returns without throwing, so they
            // never point at a key that failed to be created.
            mGui.stateObject.setDefaultKeyStore(ksName);
            mGui.stateObject.setDefaultKeyAlias(alias);
            mGui.stateObject.setHaveDefaults(true);

            // A failed state save is only printed; the key itself stays created and the success
            // box still appears.
            if (!mGui.stateObject.saveState()) {
                // state failed to save
                System.out.println("Error saving current state.");
            }
        }
        JOptionPane.showMessageDialog(frame,
            "Key with alias \"" + alias + "\" successfully created in:" + newline + ksName + newline,
            "Success",
            JOptionPane.INFORMATION_MESSAGE, Gui.createImageIcon("images/PDS_Logo-32.png"));

    } catch (Exception e) {
        // Clearing success keeps the dialog open in the finally block so the user can retry with
        // other credentials or another KeyStore.
        success = false;
        System.out.println("Error creating Key: " + e);
        JOptionPane.showMessageDialog(frame, "Error Creating the new Key: " + newline + e + newline + newline
            + "Retry again using different credentials, or select a different KeyStore.",
            "Error Creating Key", JOptionPane.ERROR_MESSAGE);

    } finally {
        // overwrite the passphrases held in memory
        for (int i=0; i < passphrase1.length; i++ ) { passphrase1[i] = '0'; }
        // Password arrays are overwritten with '0' whether creation succeeded or failed, so the
        // plain characters do not stay in these arrays.
        for (int i=0; i < passphrase2.length; i++ ) { passphrase2[i] = '0'; }
        for (int i=0; i < keyStorePassword.length; i++ ) { keyStorePassword[i] = '0'; }
        // The dialog is closed only on success, which also releases the blocked constructor call.
        if (success) {
	        createKeyDialog.setVisible(false);
	        createKeyDialog.dispose();
	    }
	}
    }

    /**
     * Parent window passed to the file chooser.
     */
    JFrame chooserFrame = new JFrame();
    /**
     * Full path of the chosen KeyStore file; it stays null until a file is approved in the
     * chooser.
     */
    String ksName;

    /**
     * Opens a file chooser and, when a file is approved, stores its path in ksName and shows it in
     * the KeyStore name field.
     */
    private void browseToKeyStoreActionPerformed (ActionEvent evt) {

        JFileChooser chooser;
        // Starts in the saved default KeyStore folder when there is one, and otherwise in the
        // runtime path of the Gui.
        if ( mGui.stateObject.getDefaultKeyStoreDir() != null ) {
		        chooser = new JFileChooser(mGui.stateObject.getDefaultKeyStoreDir());
		    } else {
		        chooser = new JFileChooser(mGui.runTimePath);
        }
        chooser.setApproveButtonText("OK");
        chooser.setDialogTitle("Select the KeyStore");
        // Four extension filters are added next to the chooser's own all-files filter, so any file
        // can still be picked.
        FileNameExtensionFilter pdsFilter = new FileNameExtensionFilter("Professional Data Security Files (PDS)", "PDS");
        FileNameExtensionFilter jceksFilter = new FileNameExtensionFilter("Java Cryptographic Extension (JCE) KeyStores (JCEKS)", "JCEKS");
        FileNameExtensionFilter jksFilter = new FileNameExtensionFilter("Java KeyStores (JKS)", "JKS");
        FileNameExtensionFilter jceksJksFilter = new FileNameExtensionFilter("Java KeyStores (JCEKS, JKS)", "JCEKS", "JKS");
        chooser.addChoosableFileFilter(jksFilter);
        chooser.addChoosableFileFilter(jceksFilter);
        chooser.addChoosableFileFilter(pdsFilter);
        chooser.addChoosableFileFilter(jceksJksFilter);

        int returnVal = chooser.showOpenDialog(chooserFrame);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            // The selected file may not exist yet; no check is made here, and the path is simply
            // passed on to createKey later.
            ksName = chooser.getSelectedFile().getPath();
            keyStoreNameField.setText(ksName);
            keyStoreNameField.setEnabled(true);
            keyStoreNameField.repaint();
        } else if(returnVal != JFileChooser.CANCEL_OPTION) {
            System.out.print("Error: " + returnVal + newline);
        }
    }
        
        /**
         * Assigned in the constructor and used by the Cancel handler and the finally block of
         * createKeyInstanceActionPerformed to hide and dispose the dialog.
         */
        JDialog createKeyDialog;
 
}
