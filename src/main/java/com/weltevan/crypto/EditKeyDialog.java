/*
 * Lets the user pick a keystore file, unlock it, and then manage the keys inside it in a sortable
 * table. From there a key can be made the default, given a new passphrase or deleted. The select
 * button's handler runs the flow in order: a file chooser sets the path, AuthDialog is expected to
 * fill in the keystore passphrase, and EditKeyDoWorkDialog lists the keys. From that list,
 * ChangeKeyPassDialog and ChangeKeyPassActionPerformed re-protect one key. A single CryptoFile
 * carries the path, keystore passphrase, alias and key passphrase across these steps. The dialogs
 * built here are modal, so each constructor returns only after its dialog is disposed, and the
 * code after it relies on that.
 */
package com.weltevan.crypto;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Building an instance shows the modal keystore picker at once. The constructor returns only after
 * the dialog is disposed, and every path through the select-button handler disposes it, so each
 * instance is used for one selection.
 */
class EditKeyDialog {
    /**
     * The one CryptoFile shared by the chooser, AuthDialog, the work dialog and the passphrase
     * change. Each step reads values that earlier steps stored on it, so it must stay the same
     * object for the whole flow.
     */
    CryptoFile cryptoFile = new CryptoFile();
    private final Gui mGui;

    /**
     * Shows the chosen keystore path. It starts disabled and is enabled only after the chooser
     * approves a file, so the path can come only from the chooser and never from typing.
     */
    final JTextField keyStoreNameField = new JTextField("", 20);
    final JTextField keyAliasNameField = new JTextField(20);

    //  Main Container for Edit Key Dialog
    //  --------------------------------------------------------------------------------------------
    JDialog editKeyDialog;
    /**
     * Platform line separator. The messages below mix it with mGui.newline.
     */
    String newline = System.getProperty("line.separator");

    public EditKeyDialog(Gui gui) {
        mGui = gui;
        // Owned by the main frame and modal. Because of this, the setVisible(true) at the end of
        // the constructor blocks until a handler disposes the dialog.
        editKeyDialog = new JDialog(mGui.mainFrame, "Edit Key(s)", true);
        JPanel panel = new JPanel();
        editKeyDialog.getContentPane().add(panel);
        GroupLayout grpLayout = new GroupLayout(panel);
        panel.setLayout(grpLayout);
        grpLayout.setAutoCreateGaps(true);  //These two must be set true or components show up on top of one another.
        grpLayout.setAutoCreateContainerGaps(true);  //Otherwise there'll be no gap between a panel and the dialog frame
        FlowLayout flo = new FlowLayout();
        flo.setAlignment(FlowLayout.LEFT);
        //  Define Panels
        //  ----------------------------------------------------------------------------------------
        JPanel panelEK1 = new JPanel();                        //   Label
        JPanel panelEK2 = new JPanel(new GridLayout(1,3));     //   KeyStore Name
        JPanel panelEK3 = new JPanel();
        //  ----------------------------------------------------------------------------------------
        grpLayout.setHorizontalGroup(
            grpLayout.createSequentialGroup()
              .addGroup(grpLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(panelEK1 )
                .addComponent(panelEK2)
                .addComponent(panelEK3)
              )
        );
        // The vertical sequential group stacks the three panels top to bottom, while the
        // horizontal parallel group left-aligns them. GroupLayout needs each component in both
        // groups, so a panel added here must also be added above.
        grpLayout.setVerticalGroup(
            grpLayout.createSequentialGroup()
                .addComponent(panelEK1)
                .addComponent(panelEK2)
                .addComponent(panelEK3)
        );
        editKeyDialog.setTitle("Professional Data Security (PDS) - Edit Key(s) within a KeyStore");
        final JLabel editKeyLabel = null;

        // - - - - - - - - - - - - - - - - -
        //  Create Controls on Panel 1
        // - - - - - - - - - - - - - - - - -
        panelEK1.add(new JLabel("Select the KeyStore"));


        // - - - - - - - - - - - - - - - - -
        //  Associate With a KeyStore
        // - - - - - - - - - - - - - - - - -
        panelEK2.setBorder(new TitledBorder("KeyStore Containing the Encryption Key"));
        JPanel p2SubPanel = new JPanel(flo);
        panelEK2.add(p2SubPanel);
        p2SubPanel.add(new JLabel("Path to KeyStore : "));
        p2SubPanel.add(keyStoreNameField);
        // Disabled until a file is approved in associateKeyStoreActionPerformed, which re-enables
        // it so the path is readable.
        keyStoreNameField.setEnabled(false);
        JButton jButtonSelectKeyStore = new JButton(Gui.createImageIcon("images/open.gif"));
        Gui.enterPressesWhenFocused(jButtonSelectKeyStore);
        // Drives the whole flow: chooser, then keystore passphrase, then the key-work dialog.
        // Abandoning any step closes this dialog, and finishing closes it too.
        jButtonSelectKeyStore.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // A new frame, never made visible here, used as owner for the passphrase and work
                // dialogs.
                JFrame frame = new JFrame();
                // Any result other than APPROVE_OPTION ends the flow. That covers both cancel and
                // the chooser's error result.
                int rc = associateKeyStoreActionPerformed(evt, cryptoFile);
                if (rc != JFileChooser.APPROVE_OPTION) {
                    editKeyDialog.setVisible(false);
                    editKeyDialog.dispose();
                    return;
                }
                //--------------------------------------------------------------------------------
                //  GET KEYSTORE PASSWORD
                //--------------------------------------------------------------------------------
                new AuthDialog(frame, true, 2,  cryptoFile);
                // A null passphrase means nothing was entered, so the work dialog, which loads the
                // keystore with that passphrase, is never built.
                if (cryptoFile.getKsPass() == null) {
                    editKeyDialog.setVisible(false);
                    editKeyDialog.dispose();
                    return;
                }

                //--------------------------------------------------------------------------------
                //  INITIALIZE DIALOG FOR PERFORMING WORK ON KEYS IN A KEYSTORE
                //--------------------------------------------------------------------------------
                @SuppressWarnings("unused")
                EditKeyDoWorkDialog editKeyDoWorkDialog = new EditKeyDoWorkDialog(frame, true);
                // Within this class the alias is set by the Change Passphrase handler, before its
                // confirmation prompt. Both this branch and the lines after it close the dialog,
                // so the check only changes where the handler returns.
                if (cryptoFile.getKeyAlias() == null) {
                    editKeyDialog.setVisible(false);
                    editKeyDialog.dispose();
                    return;
                }
                editKeyDialog.setVisible(false);
                editKeyDialog.dispose();
            }
        });
        jButtonSelectKeyStore.setToolTipText("Locate Encryption Key");
        p2SubPanel.add(jButtonSelectKeyStore);


        // - - - - - - - - - - - - - - - - -
        //  Display Finished Panel
        // - - - - - - - - - - - - - - - - -
        editKeyDialog.pack();
        // A null argument centres the dialog on the screen.
        editKeyDialog.setLocationRelativeTo(null);
        // Blocks here, because the dialog is modal, until the select handler disposes it.
        editKeyDialog.setVisible(true);
    }

    //  ****************************************************************************************************************************
    //  ASSOCIATE WITH A KEYSTORE  (Load an EXISTING KeyStore)
    //  ****************************************************************************************************************************
    private int associateKeyStoreActionPerformed(ActionEvent evt, CryptoFile cryptoFile) {
        // Popup FileDialog to Select KeyStore
        JFileChooser fc;
        // The chooser opens in the saved default keystore directory when one is set, and otherwise
        // in the program's runtime path.
        if (mGui.stateObject.getDefaultKeyStoreDir() != null) {
            fc = new JFileChooser(mGui.stateObject.getDefaultKeyStoreDir());
        } else {
            fc = new JFileChooser(mGui.runTimePath);
        }
        fc.setApproveButtonText("Select");

        //  Define the Filters
        //  ~~~~~~~~~~~~~
        FileNameExtensionFilter filterPDS = new FileNameExtensionFilter(
                "Professional Data Security Files (PDS)",                //  Description
                "PDS");                                                  //  File extension(s)

        FileNameExtensionFilter filterJCE = new FileNameExtensionFilter(
                "Java Cryptographic Extension (JCE) KeyStores (JCEKS)",  //  Description
                "JCEKS");                                                //  File extension(s)

        FileNameExtensionFilter filterJKS = new FileNameExtensionFilter(
                "Java KeyStores (JKS)",                                  //  Description
                "JKS");                                                  //  File extension(s)

        // Matches files ending in either extension. FileNameExtensionFilter compares extensions
        // without regard to case and always accepts directories so the user can navigate.
        FileNameExtensionFilter filterJCEKSandJKS = new FileNameExtensionFilter(
                "Java KeyStores (JCEKS, JKS)",                           //  Description
                "JCEKS", "JKS");                                         //  File extension(s)

        //  Apply Filters
        fc.addChoosableFileFilter(filterJKS);
        // These four filters are added next to the chooser's built-in accept-all filter, so any
        // file can still be selected.
        fc.addChoosableFileFilter(filterJCE);
        fc.addChoosableFileFilter(filterPDS);
        fc.addChoosableFileFilter(filterJCEKSandJKS);

        // Display the File Chooser & Get User's Selection
        int returnVal = fc.showOpenDialog(editKeyDialog);

        // APPROVE_OPTION stores and shows the path. CANCEL_OPTION is silent. Anything else, such
        // as ERROR_OPTION (-1), prints a line like "Error: -1". The caller receives the raw value
        // in every case.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            //   OK - User selected a KeyStore file
            //   ---------------------------------
            //   Display KeyStore Name in GUI
            cryptoFile.setKsName((fc.getSelectedFile().getPath()) );
            keyStoreNameField.setText(cryptoFile.getKsName());
            // Enabled so the path shows in normal rather than greyed text.
            keyStoreNameField.setEnabled(true);
            keyStoreNameField.repaint();

        } else if (returnVal != JFileChooser.CANCEL_OPTION) {
            System.out.print("Error: " + returnVal + mGui.newline);
        }

        //  Return Code
        //  -----------
        return returnVal;
    }




    //  ***********************************************************************************************************************************************
    //  Class to Initialize Dialog for Performing Work on Keys in a KeyStore
    //  ***********************************************************************************************************************************************
    class EditKeyDoWorkDialog extends javax.swing.JDialog {

        /**
         * These buttons are fields so the table's selection listener, every button handler and the
         * nested passphrase dialog can all switch them. They start disabled and are disabled again
         * whenever the selection is cleared.
         */
        final JButton jButtonSetDefault = new JButton("Set as Default Key");
        final JButton jButtonChangePass = new JButton("Change Passphrase");
        final JButton jButtonDelete = new JButton("Delete");
        //  ----------------------------------------------------------------------------------------
        final JPasswordField oldpw = new JPasswordField(15);
        final JPasswordField newpw1 = new JPasswordField(15);
        final JPasswordField newpw2 = new JPasswordField(15);
        //  ----------------------------------------------------------------------------------------

        //  CONSTRUCTOR
        public EditKeyDoWorkDialog(JFrame parent, boolean modal) {
            // Passes the owner and modality to JDialog before any content is built.
            super(parent, modal);
            // False means no key list could be read. The constructor then returns without pack or
            // show, so the modal dialog never blocks and the caller continues at once.
            boolean rc = initComponents();
            if (!rc) {
                return;
            }
            pack();
            setLocationRelativeTo(parent); // Center on Parent
            setTitle("Professional Data Security (PDS) - Edit Key(s) within a KeyStore");
            // rc is always true at this point. Showing a modal dialog blocks until the Close
            // handler disposes it.
            setVisible(rc);
        }

        //  METHOD
        //    ( List the keys of the KeyStore and offer the actions on them. )
        boolean initComponents() {
            // Builds the panel layout, reads the key rows from the keystore, fills a sorted
            // read-only table and wires the four buttons. The only false return is the failed key
            // read. Every other path ends with all controls built and true returned.
            GroupLayout grpLayout;
            final JButton jButtonCancel;
            final JScrollPane scrollPane;
            DefaultTableModel model;
            // Stays null unless getKeyStore returns a value, and the check below uses that to
            // detect a failed read.
            String[][] keys = null;
            String[] columnNames;

            JPanel panel = new JPanel();
            grpLayout = new GroupLayout(panel);
            panel.setLayout(grpLayout);
            grpLayout.setAutoCreateGaps(true);  //These two must be set true or components show up on top of one another.
            grpLayout.setAutoCreateContainerGaps(true);  //Otherwise there'll be no gap between a panel and the dialog frame
            add(panel);  //Needed when not using the editKeyDialog.getContentPane()

            FlowLayout flo = new FlowLayout();
            flo.setAlignment(FlowLayout.LEFT);
            //  Define Panels
            //  ----------------------------------------------------------------------------------------
            JPanel panelEK1 = new JPanel();                        //   Label
            // Left-aligned flow layout for the key-list area.
            JPanel panelEK2 = new JPanel(flo);                     //   List of Keys in the chosen KeyStore
            JPanel panelEK3 = new JPanel();                        //   Set Default, Change Passphrase, Delete, Close buttons
            //  ----------------------------------------------------------------------------------------
            grpLayout.setHorizontalGroup(
                grpLayout.createSequentialGroup()
                  .addGroup(grpLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(panelEK1 )
                    .addComponent(panelEK2)
                    .addComponent(panelEK3)
                  )
            );
            grpLayout.setVerticalGroup(
                grpLayout.createSequentialGroup()
                    .addComponent(panelEK1)
                    .addComponent(panelEK2)
                    .addComponent(panelEK3)
            );
            // - - - - - - - - - - - - - - - - -
            //  Create Controls on Panel 1
            // - - - - - - - - - - - - - - - - -
            panelEK1.add(new JLabel("Keys in the selected KeyStore"));


            // - - - - - - - - - - - - - - - - -
            //  List of Keys in the KeyStore
            // - - - - - - - - - - - - - - - - -
            JPanel p2SubPanel = new JPanel(new FlowLayout());
            panelEK2.add(p2SubPanel);
            panelEK2.setBorder(new TitledBorder("Select a Key to Modify or Delete"));

            //==========================================================
            //  Get the Key(s) from the KeyStore
            //==========================================================
            try {
                // Reads the keystore at the chosen path with the keystore passphrase collected
                // earlier. The code below treats column 0 of each row as a creation-date string
                // and column 1 as the key alias.
                CryptoKeyStore cks = new CryptoKeyStore();
                keys = cks.getKeyStore(cryptoFile.getKsName(), cryptoFile.getKsPass());
            }
            catch(Exception e) {
            }
            // A null here covers both a thrown exception, which is swallowed above, and a null
            // return. An empty array is not null, so a keystore with no keys shows an empty table
            // instead of this warning.
            if (keys == null) {
                StateObject.setFileChooserCancel(true);
                JOptionPane.showMessageDialog(
                    mGui.mainFrame,
                    "Unable to recover any Keys from this KeyStore." + newline + mGui.newline + 
                    "Try again with different credentials or" + mGui.newline + 
                    "select a different KeyStore.", 
                    "No Keys Recovered", 
                    JOptionPane.WARNING_MESSAGE);
                // User can then select a different KeyStore or try again.
                return false;
            }


            //==========================================================
            //  DISPLAY THE KEY(s) in a Table (Java Swing)
            //==========================================================
            columnNames = new String[] { "Created", "Key Alias" };
            // Column 0 "Created" feeds the date comparator, and column 1 "Key Alias" is what every
            // handler reads by index 1.
            model = new DefaultTableModel(keys, columnNames);

            // Table Definition
            final JTable table = new JTable(model) {

                private static final long serialVersionUID = 1;

                // Read-only cells keep a double-click from starting an edit that would change the
                // alias text the handlers read.
                public boolean isCellEditable(int row, int column){
                    return false;   //No cells of the current table are editable.
                }

                //Length of tables will vary; limit the visible height.
                public Dimension getPreferredScrollableViewportSize() {
                    // Caps the visible height at 110 pixels and lets the scroll pane handle the
                    // rest. With the default 16-pixel rows, 20 keys want 320 pixels and get 110,
                    // while 3 keys want 48 and get 48.
                    Dimension d = super.getPreferredScrollableViewportSize();
                    return new Dimension(
                            d.width, Math.min(getPreferredSize().height, 110));
                }

                //  Override valueChanged to enable the button(s) while a row is selected
                public void valueChanged(ListSelectionEvent e) {
                    // JTable itself listens to its selection model. Calling super keeps its own
                    // repaint handling, and the three buttons follow the selection: enabled when a
                    // row is selected, disabled after clearSelection.
                    super.valueChanged(e);
                    jButtonSetDefault.setEnabled(getSelectedRow() >= 0);
                    jButtonChangePass.setEnabled(getSelectedRow() >= 0);
                    jButtonDelete.setEnabled(getSelectedRow() >= 0);
                }
            };


            //  CONFIGURE TABLE
            table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
            // Single selection, so getSelectedRow always names exactly one key.
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.setRowSelectionAllowed(true);
            // The auto-created sorter is replaced two lines later by an explicit TableRowSorter so
            // a comparator can be set on column 0. setUpdateSelectionOnSort keeps a selected key
            // selected when the rows are re-sorted.
            table.setAutoCreateRowSorter(true);
            table.setUpdateSelectionOnSort(true);
            TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(table.getModel());
            table.setRowSorter(sorter);

            //  Sort By Date Entered
            sorter.setComparator(0, new Comparator<String>() {
              @Override
              public int compare(final String s1, final String s2) {
                int rc;
                try {
                  rc = new Date(s1).compareTo(new Date(s2));
                } catch(Exception e) {
                    System.out.println("Error comparing dates in JTable");
                    rc = 0;
                }
                return rc;
              }
            });
            java.util.List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
            // Ascending on column 0 puts the oldest key first.
            sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
            sorter.setSortKeys(sortKeys);
            // Sorts now so the first view is already ordered without a header click.
            sorter.sort();

            //  Place table inside a scroll pane
            scrollPane = new JScrollPane(table);

            //  Fill the Panel
            p2SubPanel.add(scrollPane);


            // - - - - - - - - - - - - - - - - -
            //  Buttons / Controls
            // - - - - - - - - - - - - - - - - -
            jButtonSetDefault.setMnemonic(KeyEvent.VK_S);
            // Lets the Enter key fire the button while it has focus.
            Gui.enterPressesWhenFocused(jButtonSetDefault);
            jButtonSetDefault.setEnabled(false); //false to start with.
            jButtonSetDefault.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    //  Get The Key Alias Name
                    int row = table.getSelectedRow();
                    String newDefaultKeyAlias = table.getValueAt(row, 1).toString();
                    // Clearing the selection also fires valueChanged. The explicit disables make
                    // the button state plain in this handler.
                    table.clearSelection();
                    jButtonSetDefault.setEnabled(false);
                    jButtonChangePass.setEnabled(false);
                    jButtonDelete.setEnabled(false);

                    //  Set as Defaults
                    mGui.stateObject.setDefaultKeyStore(cryptoFile.getKsName());
                    mGui.stateObject.setDefaultKeyAlias(newDefaultKeyAlias);
                    mGui.stateObject.setHaveDefaults(true);

                    // Owner for the message dialogs, so they appear over the work dialog.
                    JDialog frame = EditKeyDoWorkDialog.this;
                    // Store Default Values
                    boolean rc = mGui.stateObject.saveState();
                    if (rc == true ) {
                        // Inform the user.
                        JOptionPane.showMessageDialog(
                            frame,
                            "Key set to the Default Key.",
                            "Success",
                            JOptionPane.INFORMATION_MESSAGE,
                            Gui.createImageIcon("images/PDS_Logo-32.png")
                        );
                    } else {
                        System.out.println("Error saving current state.");
                        JOptionPane.showMessageDialog(
                            frame, 
                            "Unable to update persistent storage.",
                            "Error", 
                            JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            panelEK3.add(jButtonSetDefault);

            jButtonChangePass.setMnemonic(KeyEvent.VK_P);
            Gui.enterPressesWhenFocused(jButtonChangePass);  //Button can be fired while traversing with Enter key.
            jButtonChangePass.setEnabled(false); //false to start with.
            jButtonChangePass.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    //  Get The Key Alias Name
                    int row = table.getSelectedRow();
                    // The alias is stored on cryptoFile before the warning, so it stays set even
                    // if the user answers No. This also makes getKeyAlias non-null once the work
                    // dialog returns to EditKeyDialog.
                    String aliasName = table.getValueAt(row, 1).toString();
                    cryptoFile.setKeyAlias(aliasName);

                    //  Warn User about the Risks of Changing a Key Password
                    int reply = JOptionPane.showOptionDialog(EditKeyDoWorkDialog.this,
                            "IMPORTANT NOTICE:" + mGui.newline +
                            mGui.newline + 
                            "Changing a Key passphrase is a VERY risky operation." + mGui.newline +
                            "Before proceeding you SHOULD make a backup copy of the current KeyStore." + mGui.newline +
                            mGui.newline + 
                            "OTHERWISE, YOU RUN THE RISK OF LOSING ALL YOUR ENCRYPTED DATA." + mGui.newline +
                            mGui.newline + "If you have not made a backup of the current KeyStore, please " + mGui.newline +
                            "select NO and make a backup copy." + mGui.newline +
                            mGui.newline + "Are you ready to continue?" + mGui.newline +
                            mGui.newline +
                            mGui.newline,
                            "Please backup your current KeyStore !",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE,
                            null, // icon
                            new String[] { "Yes", "No" }, // button titles
                            "No"); // default button title
                    // ChangeKeyPassDialog is modal, so its constructor returns only after it
                    // closes. Both branches then reset the selection and buttons the same way.
                    if (reply == JOptionPane.YES_OPTION) {
                        new ChangeKeyPassDialog();
                        table.clearSelection();
                        jButtonSetDefault.setEnabled(false);
                        jButtonChangePass.setEnabled(false);
                        jButtonDelete.setEnabled(false);
                    } else {
                        table.clearSelection();
                        jButtonSetDefault.setEnabled(false);
                        jButtonChangePass.setEnabled(false);
                        jButtonDelete.setEnabled(false);
                    }
                }
            });
            panelEK3.add(jButtonChangePass);


            jButtonDelete.setMnemonic(KeyEvent.VK_D);
            Gui.enterPressesWhenFocused(jButtonDelete);
            jButtonDelete.setEnabled(false); //false to start with.
            jButtonDelete.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    //  Get The Key Alias Name
                    int row = table.getSelectedRow();
                    // A view-row lookup, as in the Set Default handler, so it is correct after
                    // sorting.
                    String keyAliasName = table.getValueAt(row, 1).toString();

                    //  Warn User about the Risks of Deleting a Key
                    JDialog frame = EditKeyDoWorkDialog.this;
                    // Starts at 0, the YES_OPTION value, but every branch below overwrites it
                    // before the check.
                    int reply = 0;
                    // getDefaultKeyAlias and getDefaultKeyStore are read only when defaults exist.
                    // The stronger warning appears only when both the alias and the keystore path
                    // match the default, so the same alias in another keystore gets the plain
                    // warning.
                    if (mGui.stateObject.getHaveDefaults()) {
                        if (mGui.stateObject.getDefaultKeyAlias().equals(keyAliasName) && mGui.stateObject.getDefaultKeyStore().equals(cryptoFile.getKsName())) {
                            reply = JOptionPane.showOptionDialog(frame,
                                    "IMPORTANT NOTICE:" + mGui.newline +
                                    mGui.newline + 
                                    "You are about to delete the *DEFAULT* Encryption Key." + mGui.newline +
                                    mGui.newline + "Key Alias: " + keyAliasName + 
                                    mGui.newline +
                                    mGui.newline + "Any data that is encrypted by this key will be LOST." + mGui.newline +
                                    mGui.newline + "Continue?",
                                    "Delete a Key ?",
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.WARNING_MESSAGE,
                                    null, // icon
                                    new String[] { "Yes", "No" }, // button titles
                                    "No"); // default button title
                        } else {
                            reply = JOptionPane.showOptionDialog(frame,
                                    "IMPORTANT NOTICE:" + mGui.newline +
                                    mGui.newline + 
                                    "You are about to delete an Encryption Key." + mGui.newline +
                                    mGui.newline + "Key Alias: " + keyAliasName + 
                                    mGui.newline +
                                    mGui.newline + "Any data that is encrypted by this key will be LOST." + mGui.newline +
                                    mGui.newline + "Continue?",
                                    "Delete a Key ?",
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.WARNING_MESSAGE,
                                    null, // icon
                                    new String[] { "Yes", "No" }, // button titles
                                    "No"); // default button title
                        }
                    } else {
                        reply = JOptionPane.showOptionDialog(frame,
                                "IMPORTANT NOTICE:" + mGui.newline +
                                mGui.newline + 
                                "You are about to delete an Encryption Key." + mGui.newline +
                                mGui.newline + "Key Alias: " + keyAliasName + 
                                mGui.newline +
                                mGui.newline + "Any data that is encrypted by this key will be LOST." + mGui.newline +
                                mGui.newline + "Continue?",
                                "Delete a Key ?",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE,
                                null, // icon
                                new String[] { "Yes", "No" }, // button titles
                                "No"); // default button title
                    }
                    // Any reply other than Yes (No is 1, closed is -1) cancels with the selection
                    // cleared.
                    if (reply != JOptionPane.YES_OPTION) {
                        table.clearSelection();
                        jButtonSetDefault.setEnabled(false);
                        jButtonChangePass.setEnabled(false);
                        jButtonDelete.setEnabled(false);
                        return;
                    }

                    // * DELETE THE KEY NOW *
                    try {
                        // Reloads the keystore from disk with the keystore passphrase. deleteEntry
                        // changes only this loaded copy, and saveKeyStore writes it back to the
                        // same path.
                        KeyStore ks = CryptoKeyStore.loadKeyStore(cryptoFile.getKsName(), cryptoFile.getKsPass());
                        ks.deleteEntry(keyAliasName);  //Persistent until saved
                        //  Store the Keys in the KeyStore
                        boolean rc = CryptoKeyStore.saveKeyStore(ks, cryptoFile.getKsPass(), cryptoFile.getKsName());
                        if (rc == true ) {
                            // Runs only after a successful save. It uses the same alias-and-path
                            // match as the warning, and clears the defaults if the deleted key was
                            // the default.
                            if (mGui.stateObject.getHaveDefaults()) {
                                if (mGui.stateObject.getDefaultKeyAlias().equals(keyAliasName) && mGui.stateObject.getDefaultKeyStore().equals(cryptoFile.getKsName())) {
                                    // The default key was deleted, no Defaults Exist
                                    mGui.stateObject.setDefaultKeyAlias(null);
                                    mGui.stateObject.setDefaultKeyStore(null);
                                    mGui.stateObject.setHaveDefaults(false);
                                }
                            }
                            // Inform the user.
                            JOptionPane.showMessageDialog(
                                frame,
                                "Key successfully deleted.",
                                "Success",
                                JOptionPane.INFORMATION_MESSAGE,
                                Gui.createImageIcon("images/PDS_Logo-32.png")
                            );
                        } else {
                            // Sends the failure to the catch below, which shows "Error Deleting
                            // Key: java.lang.Exception: the KeyStore could not be saved". The
                            // table row is left in place, because the removal below is never
                            // reached.
                            throw new Exception("the KeyStore could not be saved");
                        }
                        // *** FIND ROW BY KEY ALIAS IN TABLE ***
                        int i = model.getRowCount();
                        int index = -1;
                        while (i > 0) {
                            i--;
                            if (keyAliasName.equals(model.getValueAt(i,  1))) {
                                index = i;
                            }
                        }
                        // A missing alias is only logged, and the table keeps its rows.
                        if (index >= 0) {
                            model.removeRow(index);
                        } else {
                            System.out.println("Key Alias not found in model: " + keyAliasName);
                        }

                        //  TABLE VIEW REFRESH
                        // - - - - - - - - - -
                        table.setModel(model);
                        table.revalidate();
                        table.clearSelection();
                        table.setFillsViewportHeight(true);
                        table.getPreferredScrollableViewportSize();
                        table.repaint();

                        jButtonSetDefault.setEnabled(false); // key was deleted
                        jButtonChangePass.setEnabled(false);
                        jButtonDelete.setEnabled(false);

                        p2SubPanel.revalidate();
                        p2SubPanel.repaint();

                        panelEK2.revalidate();
                        panelEK2.repaint();

                        panel.revalidate();
                        panel.repaint();
                    } catch(Exception e) {
                        // Catches failures from loading, deleting or saving, and shows the
                        // exception text to the user.
                        System.out.println("Error : " + e);
                        JOptionPane.showMessageDialog(frame, "Error Deleting Key: " + e, "Error Deleting Key", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            panelEK3.add(jButtonDelete);



            // Close disposes only the work dialog. The EditKeyDialog select handler then resumes
            // after its blocking constructor call.
            jButtonCancel = new JButton("Close");
            Gui.enterPressesWhenFocused(jButtonCancel);
            jButtonCancel.setMnemonic(KeyEvent.VK_C);
            jButtonCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    //  Close Dialog
                    EditKeyDoWorkDialog.this.setVisible(false);
                    // Disposing ends the modal setVisible call in the constructor.
                    EditKeyDoWorkDialog.this.dispose();
                }
            });
            panelEK3.add(jButtonCancel);

            // True tells the constructor to pack, centre and show the dialog.
            return true;
        } //initComponents



        // ****************************************************************************************************************************
        //  Dialog Helps User When Modifying a KEY PASSWORD
        // ****************************************************************************************************************************
        class ChangeKeyPassDialog {

            /**
             * Builds and shows the modal passphrase dialog. The constructor blocks until Modify,
             * Enter in the confirm field, or Cancel disposes it.
             */
            public ChangeKeyPassDialog() {

                // - - - - - - - - - - - - - - - - - - - - - -
                // Dialog Container and Group Layout Manager
                // - - - - - - - - - - - - - - - - - - - - - -
                JDialog changeKeyPassDialog = new JDialog(mGui.mainFrame, "Modify a Key Passphrase", true);
                JPanel panel = new JPanel();
                GroupLayout grpLayout = new GroupLayout(panel);
                panel.setLayout(grpLayout);
                grpLayout.setAutoCreateGaps(true);  //These two must be set true or components show up on top of one another.
                grpLayout.setAutoCreateContainerGaps(true);  //Otherwise there'll be no gap between a panel and the dialog frame
                changeKeyPassDialog.getContentPane().add(panel);
                FlowLayout flo = new FlowLayout();
                flo.setAlignment(FlowLayout.LEFT);
                //  Define Panels
                //  ----------------------------------------------------------------------------------------
                JPanel panelCK1 = new JPanel();                     //   Label
                JPanel panelCK2 = new JPanel(flo);                  //   Current Password data input
                // GridLayout(0,1) gives one column with as many rows as children.
                JPanel panelCK3 = new JPanel(new GridLayout(0,1));  //   New Password data input
                JPanel panelCK4 = new JPanel();                     //   Buttons
                //  ----------------------------------------------------------------------------------------
                grpLayout.setHorizontalGroup(
                    grpLayout.createSequentialGroup()
                      .addGroup(grpLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(panelCK1 )
                        .addComponent(panelCK2)
                        .addComponent(panelCK3)
                        .addComponent(panelCK4)
                      )
                );
                grpLayout.setVerticalGroup(
                    grpLayout.createSequentialGroup()
                        .addComponent(panelCK1)
                        .addComponent(panelCK2)
                        .addComponent(panelCK3)
                        .addComponent(panelCK4)
                );

                // - - - - - - - - - - - - - - - - -
                //  Create Controls on Panel 1
                // - - - - - - - - - - - - - - - - -
                panelCK1.add(new JLabel("Modify a Key Passphrase"));


                // - - - - - - - - - - - - - - - - -
                //  Old Password
                // - - - - - - - - - - - - - - - - -
                JPanel p2SubPanel = new JPanel(new GridLayout(1,2));
                panelCK2.add(p2SubPanel);
                panelCK2.setBorder(new TitledBorder("Current Passphrase"));
                // GridLayout ignores the BorderLayout constraint, so the label and field simply
                // fill the two cells in the order they are added.
                p2SubPanel.add(new JLabel("Passphrase: "), BorderLayout.WEST);
                p2SubPanel.add(oldpw, BorderLayout.WEST);


                // - - - - - - - - - - - - - - - - -
                //  New Passphrase
                // - - - - - - - - - - - - - - - - -
                p2SubPanel = new JPanel(flo);
                panelCK3.add(p2SubPanel);
                JPanel p3SubPanel = new JPanel(new GridLayout(2,2));
                p2SubPanel.add(p3SubPanel);
                panelCK3.setBorder(new TitledBorder("New Passphrase"));
                // The 2x2 grid fills row by row: label and field for the new passphrase, then
                // label and field for the confirmation.
                p3SubPanel.add(new JLabel("Passphrase: "), BorderLayout.WEST);
                p3SubPanel.add(newpw1, BorderLayout.WEST);
                p3SubPanel.add(new JLabel("Passphrase (again): "), BorderLayout.WEST);
                // Enter in the confirm field acts only when it holds text, and an empty Enter
                // leaves the dialog open. Otherwise the change is attempted and the dialog closes,
                // whatever the outcome.
                newpw2.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        // Must contain some passphrase text.
                        if (newpw2.getPassword().length > 0) {
                            // Constructing ChangeKeyPassActionPerformed performs the whole
                            // check-and-change and shows its own messages.
                            new ChangeKeyPassActionPerformed();
                            changeKeyPassDialog.setVisible(false);
                            changeKeyPassDialog.dispose();
                            return;
                        }
                    }
                });
                p3SubPanel.add(newpw2, BorderLayout.WEST);

                JButton jButtonModify = new JButton("Modify");
                jButtonModify.setMnemonic(KeyEvent.VK_M);
                Gui.enterPressesWhenFocused(jButtonModify);
                jButtonModify.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        // Modify does not check the fields itself. ChangeKeyPassActionPerformed
                        // validates them and warns on bad input, and then the dialog is disposed.
                        new ChangeKeyPassActionPerformed();
                        changeKeyPassDialog.setVisible(false);
                        changeKeyPassDialog.dispose();
                    }
                });
                panelCK4.add(jButtonModify);

                JButton jButtonCancel = new JButton("Cancel");
                jButtonCancel.setMnemonic(KeyEvent.VK_C);
                Gui.enterPressesWhenFocused(jButtonCancel);
                jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        //  Cancel out, clear the fields and do no more on this
                        //  -----------------------------------------------------
                        jButtonSetDefault.setEnabled(false);
                        jButtonChangePass.setEnabled(false);
                        jButtonDelete.setEnabled(false);
                        oldpw.setText("");
                        newpw1.setText("");  // clear out
                        newpw2.setText("");  // clear out
                        changeKeyPassDialog.setVisible(false);
                        changeKeyPassDialog.dispose();
                    }
                });
                panelCK4.add(jButtonCancel);

                //  Display Finished Panel
                // - - - - - - - - - - - - - - - - -
                changeKeyPassDialog.pack();
                // A null argument centres the dialog on the screen.
                changeKeyPassDialog.setLocationRelativeTo(null);
                changeKeyPassDialog.setVisible(true);
            }


            // ************************************************************************************************************************
            //                                  MODIFY KEY PASSWORD
            // ************************************************************************************************************************
            class ChangeKeyPassActionPerformed {
                /**
                 * Does all the work in the constructor: it reads the three fields and checks
                 * length, character classes and confirmation. Then it reloads the keystore,
                 * fetches the key using the old passphrase and stores it again under the new one.
                 * Each failed check warns and returns before any keystore access.
                 */
                public ChangeKeyPassActionPerformed() {

                    //  Retrieve User Input
                    //  ------------------
                    char[] oldPassword = oldpw.getPassword();
                    char[] newPassword = newpw1.getPassword();
                    char[] confirmPassword = newpw2.getPassword();

                    //  1    Check Password Entered & Compare Entered Passwords
                    //  ------   ---------------------------------------------
                    JDialog frame = EditKeyDoWorkDialog.this;

                    //  1a   If the new password is shorter than 8 characters bail
                    // ------   ---------------------------------------------------
                    if (newPassword.length < 8) {
                        JOptionPane.showMessageDialog(
                            frame, 
                            "Key passphrase must be at least 8 characters, " + mGui.newline +
                            "containing both upper case and lower case characters " + mGui.newline +
                            "as well as some other character.", 
                            "Passphrase empty", 
                            JOptionPane.WARNING_MESSAGE);
                        return; // Return to continue work.
                    }

                    //  1a.ii   Verify at least one character from each of the three categories was entered
                    // ---------   -------------------------------------------------------------------
                    // Upper Case Existence
                    // --------------------
                    boolean bHasUpper = false;
                    // 65 to 90 are the ASCII codes for 'A' to 'Z'. Setting a to 91 and i to the
                    // length ends both loops at the first uppercase hit.
                    for ( int i=0; i<newPassword.length; i++) {
                        for ( int a=65; a<=90; a++) {
                            if ((newPassword[i] == a)) {
                                bHasUpper = true;a = 91;i = newPassword.length;
                            }
                        }
                    }
                    // Lower Case Existence
                    // --------------------
                    boolean bHasLower = false;
                    // 97 to 122 are 'a' to 'z', and the same loop-ending trick stops at the first
                    // lowercase hit.
                    for ( int i=0; i<newPassword.length; i++) {
                        for ( int b=97; b<=122; b++) {
                            if ((newPassword[i] == b)) {
                                bHasLower = true;b = 123;i = newPassword.length;
                            }
                        }
                    }
                    // Others Existence
                    // ----------------
                    boolean bHasOthers = false;
                    // "Other" means any character that is neither ASCII upper nor ASCII lower: a
                    // digit, punctuation, a space or a non-ASCII letter. The lowercase scan is
                    // skipped once a character proves uppercase.
                    for ( int i=0; i<newPassword.length; i++) {
                        boolean bIsUpper = false;boolean bIsLower = false;
                        for ( int a=65; a<=90; a++) {
                            if ((newPassword[i] == a)) {
                                bIsUpper = true;a = 91;
                            }
                        }
                        if (!bIsUpper) {
                            for ( int b=97; b<=122; b++) {
                                if ((newPassword[i] == b)) {
                                    bIsLower = true;b = 123;
                                }
                            }
                        }
                        if (!bIsUpper && !bIsLower) {
                            bHasOthers = true;i = newPassword.length;
                        }
                    }

                    // Do we have at least one of each ?
                    // ---------------------------------
                    if (!bHasUpper || !bHasLower || !bHasOthers) {
                        JOptionPane.showMessageDialog(
                            frame, 
                            "KeyStore passphrase must be at least 8 characters, " + mGui.newline +
                            "containing both upper case and lower case characters " + mGui.newline +
                            "as well as some other character.", 
                            "Passphrase empty", 
                            JOptionPane.WARNING_MESSAGE);
                        return; // Return to continue work.
                    }

                    // Compares length and each character. "Abcdefg1" against "Abcdefg2" is a
                    // mismatch.
                    if (!Arrays.equals(newPassword, confirmPassword)) {
                        JOptionPane.showMessageDialog(
                            frame, 
                            "Passphrases did not match.", 
                            "Passphrase mismatch", 
                            JOptionPane.WARNING_MESSAGE);
                        return; // Return to continue work.
                    }

                    try {
                        // Add Key Password We Just Collected
                        cryptoFile.setKeyPass(oldPassword);
                        // A fresh copy from disk, opened with the keystore passphrase collected at
                        // the start.
                        KeyStore ks = CryptoKeyStore.loadKeyStore(cryptoFile.getKsName(), cryptoFile.getKsPass());
                        CryptoKey ck = new CryptoKey();
                        Key key = ck.getKey(cryptoFile);
                        // Replaces the entry under the same alias with the same key, now protected
                        // by the new passphrase. A null chain is passed.
                        ks.setKeyEntry(cryptoFile.getKeyAlias(), key, newPassword, null);
                        //  Store the Keys in the KeyStore
                        if (!CryptoKeyStore.saveKeyStore(ks, cryptoFile.getKsPass(), cryptoFile.getKsName())) {
                            throw new Exception("the KeyStore could not be saved");
                        }
                        JOptionPane.showMessageDialog(
                            frame, 
                            "Key passphrase successfully changed.",
                            "Success",
                            JOptionPane.INFORMATION_MESSAGE, 
                            Gui.createImageIcon("images/PDS_Logo-32.png")
                        );
                    } catch(Exception e) {
                        // Catches any failure from loading, key retrieval, setKeyEntry or saving.
                        // Only a generic message reaches the user, and the exception is printed to
                        // standard output.
                        System.out.println("Error : " + e);
                        JOptionPane.showMessageDialog(frame, "Unable to change the passphrase.", "Error", JOptionPane.ERROR_MESSAGE);
                    } finally {

                        // Blank Out Passwords
                        for (int i = 0; i < oldPassword.length; i++) {
                            oldPassword[i] = '0';
                        }
                        for (int i = 0; i < newPassword.length; i++) {
                            newPassword[i] = '0';
                        }
                        for (int i = 0; i < confirmPassword.length; i++) {
                            confirmPassword[i] = '0';
                        }
                        // Empties the shared fields for the next use and disables the action
                        // buttons. The Change Passphrase handler clears the table selection once
                        // this dialog has closed.
                        oldpw.setText("");
                        newpw1.setText("");  // clear out
                        newpw2.setText("");  // clear out
                        jButtonSetDefault.setEnabled(false);
                        jButtonChangePass.setEnabled(false);
                        jButtonDelete.setEnabled(false);
                    }
                } //method
            }
            // **********************************************************************************************************************
            //                   END MODIFY KEY PASSWORD
            // **********************************************************************************************************************

        }
        // ################################################################################################################################################
        //                               END ChangeKeyPassDialog
        // ################################################################################################################################################

    }
    // ************************************************************************************************************************************************
    //
    //                               END EditKeyDoWorkDialog
    //
    // ***********************************************************************************************************************************************

}
