/*
 * Builds a Swing dialog that asks for a KeyStore passphrase, a key passphrase or both, and writes
 * the answers into a CryptoFile. The constructor clears the shared cancel flag in StateObject,
 * lays out only the sections that whatsRequired asks for, and shows the dialog. Accept, or Enter
 * in a passphrase field, runs process. process stores the entries, copies the KeyStore passphrase
 * into the key passphrase when the shared Yes choice applies, and closes the dialog only if each
 * required value is non-empty. Cancel instead nulls the KeyStore passphrase, sets the cancel flag
 * and closes, so the flag tells a cancel apart from an accept once the dialog returns.
 */
package com.weltevan.crypto;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * Authentication Dialog Box
 * Shows the keystore and key passphrase fields as needed.
 */
class AuthDialog extends JDialog {

    /**
     * The target for the entered passphrases, written by process and by the Cancel handler.
     */
    CryptoFile cryptoFile;
    /**
     * Both fields are built with the dialog, 15 columns wide, so process can read them whether or
     * not their section is shown.
     */
    final JPasswordField ksPassField = new JPasswordField(15);
    final JPasswordField keyPassField = new JPasswordField(15);
    /**
     * Starts selected, so when both passphrases are required the key passphrase defaults to the
     * KeyStore one. It stays selected even when its row is never shown, which is why process also
     * checks whatsRequired before honouring it.
     */
    final JRadioButton yesButton = new JRadioButton("Yes", true);

    /**
     * whatsRequired selects the prompts: divisible by 2 asks for the KeyStore passphrase,
     * divisible by 3 for the key passphrase. So 2 is KeyStore only, 3 is key only and 6 is both.
     * When modal, setVisible(true) blocks until the dialog is disposed, so cryptoFile holds the
     * entries once the constructor returns. Each prompt starts with the cancel flag cleared, so a
     * flag left by an earlier cancel is not read as a cancel of this prompt.
     */
    public AuthDialog(JFrame dialog, boolean modal, int whatsRequired, CryptoFile cryptoFile) {
        super(dialog, modal);
        this.cryptoFile = cryptoFile;
        StateObject.setFileChooserCancel(false);
        initComponents(whatsRequired);
        pack();
        // Runs after pack so the dialog's final size is known when it is centred over the owner
        // frame.
        setLocationRelativeTo(dialog);
        setTitle("Professional Data Security (PDS) - Authorization");
        setVisible(true);
    }

    void initComponents(final int whatsRequired) {

        JRadioButton noButton = new JRadioButton("No", false);
        ButtonGroup buttonGroup = new ButtonGroup();
        ksPassField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                process(whatsRequired);
            }
        });
        keyPassField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                process(whatsRequired);
            }
        });
        JPanel mainPanel = new JPanel();
        GroupLayout groupLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(groupLayout);
        groupLayout.setAutoCreateGaps(true);
        groupLayout.setAutoCreateContainerGaps(true);
        // JDialog.add puts the panel in the content pane, so it fills the dialog.
        add(mainPanel);
        FlowLayout flow = new FlowLayout();
        flow.setAlignment(FlowLayout.LEFT);

        JPanel labelPanel = new JPanel();
        JPanel ksPanel = new JPanel(flow);
        JPanel keyPanel = new JPanel(flow);
        JPanel buttonPanel = new JPanel();

        // All four panels sit in one left-aligned parallel group, so they share a single column
        // and line up at the left edge.
        groupLayout.setHorizontalGroup(groupLayout.createSequentialGroup()
                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(labelPanel)
                    .addComponent(ksPanel)
                    .addComponent(keyPanel)
                    .addComponent(buttonPanel)
                )
        );

        // Stacks the panels top to bottom in a fixed order. A panel whose prompt is not required
        // stays empty but keeps its place.
        groupLayout.setVerticalGroup(groupLayout.createSequentialGroup()
                    .addComponent(labelPanel)
                    .addComponent(ksPanel)
                    .addComponent(keyPanel)
                    .addComponent(buttonPanel)
        );

        labelPanel.add(new JLabel("Authentication Required"));

        /*************************
         KeyStore password prompt
         ************************/
        if (whatsRequired % 2 == 0) {
            JPanel ksInputPanel = new JPanel(new FlowLayout());
            ksPanel.add(ksInputPanel);
            ksPanel.setBorder(new TitledBorder("KeyStore"));
            ksInputPanel.add(new JLabel("Enter the KeyStore Passphrase: "));
            ksPassField.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (ksPassField.getPassword().length > 0) {
                        process(whatsRequired);
                    }
                }
            });
            ksInputPanel.add(ksPassField);
        }

        /*************************
         Key password prompt
         ************************/
        if (whatsRequired % 3 == 0) {
            keyPanel.setBorder(new TitledBorder("Key"));
            // One column with as many rows as are added, so the shared-passphrase row, when shown,
            // sits directly above the key input row.
            JPanel keyGridPanel = new JPanel(new GridLayout(0, 1));
            keyPanel.add(keyGridPanel);

            keyPassField.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (keyPassField.getPassword().length > 0) {
                        process(whatsRequired);
                    }
                }
            });
            // Enabled unless the shared-passphrase choice below applies
            keyPassField.setEnabled(true); 

            /*************************
             Yes / No -- KeyStore / Key passwords same
             ************************/
            if (whatsRequired % 2 == 0) { // Do we need to ask?
                // Uses the shared left-aligned FlowLayout, so the label, Yes and No sit left to
                // right in the order they are added.
                JPanel sharedPanel = new JPanel(flow);
                keyGridPanel.add(sharedPanel);
                sharedPanel.add(new JLabel("KeyStore / Key share the same passphrase: "), BorderLayout.WEST);
                sharedPanel.add(yesButton, BorderLayout.WEST);
                sharedPanel.add(noButton, BorderLayout.WEST);
                buttonGroup.add(yesButton);
                buttonGroup.add(noButton);
                // If Yes is selected, ghost out keypassfield
                noButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        keyPassField.setEnabled(true);
                    }
                });
                yesButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        keyPassField.setEnabled(false);
                    }
                });
                // Yes starts selected, so the key field starts disabled to match it. With
                // whatsRequired 3 this block is skipped and the field stays enabled.
                keyPassField.setEnabled(false); // Only if ks is needed do we disable.
            }

            /*************************
             Key Password
             ************************/
            JPanel keyInputPanel = new JPanel(flow);
            // Added after the shared row, so it takes the grid's next row.
            keyGridPanel.add(keyInputPanel);
            keyInputPanel.add(new JLabel("Enter the Key Passphrase: "), BorderLayout.WEST);
            keyPassField.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (keyPassField.getPassword().length > 0) {
                        process(whatsRequired);
                    }
                }
            });
            keyInputPanel.add(keyPassField, BorderLayout.WEST);
        }

        /*************************
         Accept / Cancel buttons
         ************************/
        JButton acceptButton = new JButton("Accept");
        acceptButton.setMnemonic(KeyEvent.VK_A);
        Gui.enterPressesWhenFocused(acceptButton);
        // Accept goes through the same process call as Enter in a field, so both paths validate
        // the same way.
        acceptButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                process(whatsRequired);
            }
        });
        buttonPanel.add(acceptButton);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setMnemonic(KeyEvent.VK_C);
        Gui.enterPressesWhenFocused(cancelButton);
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the KeyStore passphrase is nulled here. The flag that the constructor
                // cleared is set, so the result after the modal wait shows the prompt was
                // cancelled.
                cryptoFile.setKsPass(null);
                StateObject.setFileChooserCancel(true);
                // Hiding and disposing ends the modal wait, which lets the constructor's
                // setVisible(true) return.
                AuthDialog.this.setVisible(false);
                AuthDialog.this.dispose();
            }
        });
        buttonPanel.add(cancelButton);
    }

    /**
     * Stores the entered passphrases and closes the dialog unless a required one is empty.
     */
    void process(int whatsRequired) {
        // Values are stored before validation. A rejected attempt therefore leaves its entries in
        // cryptoFile until the next call overwrites them.
        if (whatsRequired % 2 == 0) {
            cryptoFile.setKsPass(ksPassField.getPassword());
        }
        if (whatsRequired % 3 == 0) {
            cryptoFile.setKeyPass(keyPassField.getPassword());
            // Example with whatsRequired 6, Yes selected, KeyStore field abc and the disabled key
            // field empty: the key passphrase is first set to the empty array, then replaced by
            // getKsPass, so it becomes abc.
            if (yesButton.isSelected() && whatsRequired != 3) {
                // With only the key required (3) the shared-passphrase choice is not shown.
                cryptoFile.setKeyPass(cryptoFile.getKsPass()); // use ks pass for key
            }
        }
        boolean valid = true; // No issues
        // The key field is checked unless Yes makes the KeyStore passphrase the key one.
        if (whatsRequired % 2 == 0) {
            if (ksPassField.getPassword().length == 0) { // Blank
                valid = false;
                JOptionPane.showMessageDialog(this, "KeyStore passphrase cannot be empty.", "KeyStore Passphrase", JOptionPane.WARNING_MESSAGE);
            }
        }
        // This check runs only if the KeyStore check passed, so one call shows at most one
        // warning. It is skipped when the key value was copied from the KeyStore field, because
        // that field was just checked.
        if (valid && whatsRequired % 3 == 0 && !(yesButton.isSelected() && whatsRequired != 3)) {
            if (keyPassField.getPassword().length == 0) { // Blank
                valid = false;
                JOptionPane.showMessageDialog(this, "Key passphrase cannot be empty.", "Key Passphrase", JOptionPane.WARNING_MESSAGE);
            }
        }
        // On failure the dialog stays open with the fields as entered, so the user can correct
        // them and submit again.
        if (valid) {
            AuthDialog.this.setVisible(false);
            AuthDialog.this.dispose();
        }
    }
}
