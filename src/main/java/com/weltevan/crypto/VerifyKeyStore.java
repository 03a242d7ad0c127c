/*
 * Finds the KeyStore that an encrypted file names and checks that it exists on disk, asking the
 * user when it does not. verifyLocation with code 0 reads the KeyStore path and key alias from the
 * file, either as a serialized header led by the string "PDS" or as text lines of name#value
 * pairs, then calls itself with code 1. Code 1 accepts the stored path if that file exists, else
 * looks for the same file name in each KeyStore search path directory and offers a modal table of
 * hits, or falls back to a file chooser. The chosen path is written back into the CryptoFile; the
 * table dialog reports its outcome through static StateObject flags.
 */
package com.weltevan.crypto;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

class VerifyKeyStore  {

    /**
     * Source of the main frame (for the wait cursor), the newline string, the run-time path and
     * the StateObject holding the search path and default KeyStore directory.
     */
    private final Gui mGui;

    /**
     * Each recursive step builds a new instance from this same Gui, so every instance shares it.
     */
    VerifyKeyStore(Gui passGui){
        mGui = passGui;
    }

    /**
     * Wraps the stream so deserialization resolves only classes from java.lang, java.util, this
     * class's own package or its subpackages; any other class stops the read with
     * InvalidClassException before the class is loaded.
     */
    private static ObjectInputStream openHeaderStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Array descriptors carry one '[' per dimension; for object arrays the element
                // class is checked. For "[[Lcom.weltevan.crypto.FileHeader;" dims is 2 and the
                // substring drops "[[L" and the trailing ';', leaving
                // "com.weltevan.crypto.FileHeader".
                String name = desc.getName();
                int dims = 0;
                while (dims < name.length() && name.charAt(dims) == '[') dims++;
                if (dims > 0) {
                    // A primitive array such as "[B" has no 'L' after the brackets and is resolved
                    // without the package check.
                    if (dims >= name.length() || name.charAt(dims) != 'L') return super.resolveClass(desc);
                    name = name.substring(dims + 1, name.length() - 1);
                }
                String ownName = VerifyKeyStore.class.getName();
                // Math.max turns the -1 for a class in the default package into an empty package.
                // Here "com.weltevan.crypto.VerifyKeyStore" gives "com.weltevan.crypto".
                String ownPkg = ownName.substring(0, Math.max(ownName.lastIndexOf('.'), 0));
                // A class with no dot gets the empty package, which passes only when this class
                // also sits in the default package.
                int dot = name.lastIndexOf('.');
                String pkg = dot < 0 ? "" : name.substring(0, dot);
                // The startsWith test adds the dot so a package like "com.weltevan.cryptox" is not
                // taken as a subpackage of "com.weltevan.crypto".
                if (!pkg.equals("java.lang") && !pkg.equals("java.util")
                        && !pkg.equals(ownPkg) && !pkg.startsWith(ownPkg + ".")) {
                    throw new InvalidClassException(name, "Class not permitted in file header");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     *
     * @param passCryptoFile the crypto file whose KeyStore name and key alias are read and verified
     * @param passCode 0 reads the KeyStore entry from the file and then verifies it
     *                 1 is verify the location of keystore
     * @return true if the KeyStore was found or a KeyStore was selected
     */
    public boolean verifyLocation(CryptoFile passCryptoFile, int passCode){

        // Code 0 fills in the KeyStore name and alias, then verifies them; code 1 only verifies;
        // any other code falls through to return false.
        if (passCode == 0) {
            // Set once the "PDS" marker is read, so the text parser below is skipped even when the
            // headers that follow turn out invalid; the method then ends at the final return
            // false.
            boolean notStdKeyFormat = false;
            ObjectInputStream magicNumberStream = null;
            InputStream headerFile = null;
            try
                {
                    // Only a CryptoFileExternal opens a stream here; for any other type, or any
                    // read failure, the exception lands in the catch below and the text parser
                    // runs.
                    if (passCryptoFile instanceof CryptoFileExternal) {
                        if (((CryptoFileExternal) passCryptoFile).getDeviceType() == CryptoFileExternal.kDEVICE_RAW) {
                            // kDEVICE_RAW reads through a 2 MB buffer (2 * 1024 * 1024 =
                            // 2,097,152 bytes). Other types use the default buffer size.
                            magicNumberStream = openHeaderStream(
                                    new BufferedInputStream(headerFile =
                                            new FileInputStream(((CryptoFileExternal) passCryptoFile).getFullyPathedFileName()), 2 * 1024 * 1024));
                        } else {
                            magicNumberStream = openHeaderStream(
                                    new BufferedInputStream(headerFile =
                                            new FileInputStream(((CryptoFileExternal) passCryptoFile).getFullyPathedFileName())));
                        }
                    }
                    // The expected layout is three objects in order: the String "PDS", a
                    // FileHeader, then a DataHeader holding the KeyStore path and key alias.
                    Object obj = magicNumberStream.readObject();
                    if (obj instanceof String) {
                        if (obj.equals("PDS")) {
                            notStdKeyFormat = true;
                            // Read in the next object which should be the file header
                            obj = magicNumberStream.readObject();
                            if (obj instanceof FileHeader) {
                                // Read in the next object which should be the data header
                                Object obj2 = magicNumberStream.readObject();
                                if (obj2 instanceof DataHeader) {
                                    DataHeader dataHeaderObj = (DataHeader)obj2;
                                    passCryptoFile.setKsName(dataHeaderObj.getKsPathAndName());
                                    passCryptoFile.setKeyAlias(dataHeaderObj.getKeyAlias());
                                    magicNumberStream.close();
                                    // The stream is closed before recursing; the finally block
                                    // still runs afterwards and its close errors are swallowed.
                                    return (new VerifyKeyStore(mGui).verifyLocation(passCryptoFile, 1));
                                } else {
                                    System.out.println("Verify KeyStore - Error - Invalid data header");
                                }
                            } else {
                                System.out.println("Verify KeyStore - Error - Invalid file header");
                            }
                        }
                    }
                    magicNumberStream.close();
                }
            catch(Exception e)
            {
              // Ignore we may not be a PDS file right now!
              try {
                        magicNumberStream.close();
                    } catch (Exception magNumErr) {
              }
            } finally {
                // headerFile is kept apart from the wrapping streams so the underlying file is
                // closed even when the ObjectInputStream was never built.
                try {
                        if (headerFile != null) headerFile.close();
                        magicNumberStream.close();
                    } catch (Exception magNumErr) {
              }
            }
            // Text form: lines of name#value up to the first empty line or end of file.
            if (!notStdKeyFormat) {
                // Assume it is not a PDS file
                BufferedReader inStream = null;
                try {
                        // The wait cursor is put back to the default in the finally block whether
                        // parsing succeeds or fails.
                        mGui.mainFrame
                                .setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                         inStream = new BufferedReader(
                                             new FileReader(passCryptoFile.getFullyPathedFileName()));
                            String aLine;
                            // First we read the header describing the key
                            // Group 1 = entry name, Group 2 = entry value
                            while( (aLine = inStream.readLine()) != null && aLine.getBytes().length != 0){
                                     // The lazy first group splits at the first '#':
                                     // "KeyStore#/C:/dir/ks.jceks" gives group 1 "KeyStore" and
                                     // group 2 "/C:/dir/ks.jceks".
                                     Matcher subMatcher = Pattern.compile("(.*?)#(.*)").matcher(aLine);
                                     if (subMatcher.matches()) {
                                         if (subMatcher.group(1).equals("KeyStore")) {
                                             // Convert a path like /C:/dir/ks into the Windows form C:\dir\ks
                                             String possibleFullyPathedKS = subMatcher.group(2);
                                             Matcher pathRemoveMatcher = Pattern.compile("/[A-Z]:/(.*)", Pattern.CASE_INSENSITIVE).matcher(possibleFullyPathedKS);
                                             // For "/C:/dir/ks.jceks" replaceFirst drops the
                                             // leading slash to give "C:/dir/ks.jceks" and
                                             // replaceAll turns the rest into "C:\dir\ks.jceks";
                                             // other paths are stored unchanged.
                                             if (pathRemoveMatcher.matches())
                                                 passCryptoFile.setKsName(possibleFullyPathedKS.replaceFirst("/","").replaceAll("/","\\\\"));
                                             else
                                                 passCryptoFile.setKsName(possibleFullyPathedKS);
                                         } else if (subMatcher.group(1).equals("Alias")) {
                                             // A later Alias or KeyStore line overwrites an
                                             // earlier one, so the last occurrence wins.
                                             passCryptoFile.setKeyAlias(subMatcher.group(2));
                                         } else if (subMatcher.group(1).equals("CryptoFile") || subMatcher.group(1).equals("IV")) {
                                             // Skip
                                         } else {
                                            // Unknown names are only logged; parsing carries on
                                            // with the next line.
                                            System.out.println("Error parsing Key Alias: " + subMatcher.group(1));
                                         }

                                    }
                            }
                } catch (FileNotFoundException e) {
                        System.out.println("Error - Encrypted File Not Found: " + e.getMessage());
                        return false;
                } catch (IOException e) {
                        System.out.println("Error - I/O: " + e.getMessage());
                        return false;
                } finally {
                        mGui.mainFrame
                                .setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        try {
                        inStream.close();
                    } catch (Exception e) {
                        System.out.println("Error - I/O: " + e.getMessage());
                        return false;
                    }
                }
                // Now with the passCryptoFile info.  Recurse a level and perform verification (that the key is found)
                return (new VerifyKeyStore(mGui).verifyLocation(passCryptoFile, 1));
            }
        } else if (passCode == 1) {
            // Neither parser found a KeyStore line or DataHeader, so there is nothing to look for.
            if (passCryptoFile.getKsName() == null) {
                System.out.println("Invalid file format: KeyStore entry was not found.");
                JOptionPane.showMessageDialog(new JFrame(), "Invalid File Format." + mGui.newline + "KeyStore entry was not found in file.", "Error Decrypting File", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            try {
                // An existing file at the stored path is accepted at once with no dialog and no
                // change to the CryptoFile.
                if (new File(passCryptoFile.getKsName())
                    .exists()) {
                    return (true);
                }
            } catch (Exception e) {
                System.out.println("Exception checking for fully pathed KeyStore.");
                return (false);
            }
            // Greedy group 1 runs to the last '/' or '\', leaving group 2 as the bare file name:
            // "C:\dir\ks.jceks" gives group 2 "ks.jceks". A name with neither separator does not
            // match and goes straight to the chooser in the else branch.
            Matcher searchPatternMatcher = Pattern.compile("^(.*[/\\\\])(.*)$").matcher(passCryptoFile.getKsName());
            if (searchPatternMatcher.matches()) {
                // Make a poor search by checking the KS search path and afterwards asking the user to find the key store
                Vector<String> searchPath = mGui.stateObject.getKeyStoreSearchPath();
                Vector<String> searchResultKSPaths = new Vector<String>();
                // Each entry is joined to the file name with no separator added, so an entry only
                // matches when it already ends in one, as in "D:\keys\" + "ks.jceks".
                for (String tmpSearchPath : searchPath) {
                    if (new File(tmpSearchPath + searchPatternMatcher.group(2))
                        .exists()) {
                        // Add the key store's search path!
                        searchResultKSPaths.add(tmpSearchPath);
                    }
                }
                // The matching directories, not full paths, are handed to the dialog, which
                // appends the file name once the user picks a row.
                if (searchResultKSPaths.size() > 0) {
                    // Found the KeyStore in one or more directories of the search path, let the user pick one
                    JFrame ksSearchWindow = new JFrame();
                    // The dialog is modal, so this constructor does not return until the dialog is
                    // disposed; only then is the flag below read.
                    new createKeySearchPathPanel(ksSearchWindow, true, passCryptoFile, searchResultKSPaths, searchPatternMatcher.group(2));
                    // The flag is reset after a true read so a later search does not see a stale
                    // success.
                    if (StateObject.getReturnFromKSP()){
                        StateObject.setReturnFromKSP(false);
                        return(true);
                    } else {
                        return(false);
                    }
                } else {
                    JOptionPane.showMessageDialog(new JFrame(),
                            mGui.newline + "The KeyStore \"" + searchPatternMatcher.group(2) + "\" was not found at the expected location:" + mGui.newline + mGui.newline +
                                    passCryptoFile.getKsName() + mGui.newline + mGui.newline + mGui.newline + "It was also not found in the KeyStore Search Path." +
                                    mGui.newline + mGui.newline + "Please browse to the KeyStore and select the KeyStore to use." + mGui.newline + mGui.newline,
                            "KeyStore not found", JOptionPane.WARNING_MESSAGE);
                    // A fresh JDialog serves only as the owner of the chooser.
                    JDialog parentFrame = new JDialog();
                    JFileChooser fc;
                    // The chooser opens in the default KeyStore directory when one is set, else in
                    // the program's run-time path.
                    if (mGui.stateObject.getDefaultKeyStoreDir() != null)
                        fc = new JFileChooser(mGui.stateObject.getDefaultKeyStoreDir());
                    else
                        fc = new JFileChooser(mGui.runTimePath);
                    fc.setApproveButtonText("Select");
                    FileNameExtensionFilter pdsFilter = new FileNameExtensionFilter("Professional Data Security Files (PDS)", "PDS");
                    FileNameExtensionFilter jceksFilter = new FileNameExtensionFilter("Java Cryptographic Extension (JCE) KeyStores (JCEKS)", "JCEKS");
                    FileNameExtensionFilter jksFilter = new FileNameExtensionFilter("Java KeyStores (JKS)", "JKS");
                    FileNameExtensionFilter jceksJksFilter = new FileNameExtensionFilter("Java KeyStores (JCEKS, JKS)", "JCEKS", "JKS");
                    // The filters are only choices offered to the user; the selected file's
                    // extension is not checked afterwards.
                    fc.addChoosableFileFilter(jksFilter);
                    fc.addChoosableFileFilter(jceksFilter);
                    fc.addChoosableFileFilter(pdsFilter);
                    fc.addChoosableFileFilter(jceksJksFilter);
                    int fileChooserResponse = fc.showOpenDialog(parentFrame);
                    // Anything other than APPROVE_OPTION and CANCEL_OPTION is ERROR_OPTION and
                    // is only logged. The chosen path replaces the stored KeyStore name.
                    if (fileChooserResponse == JFileChooser.APPROVE_OPTION) {
                        // The chosen file replaces the stored KeyStore name and is accepted
                        // without further checks.
                        passCryptoFile.setKsName(fc.getSelectedFile().getPath());
                        return(true);
                    } else if (fileChooserResponse == JFileChooser.CANCEL_OPTION) {
                        // User selected cancel
                        StateObject.setFileChooserCancel(true);
                        return(false);
                    } else {
                        System.out.print("Error: " + fileChooserResponse + mGui.newline);
                        return(false);
                    }
                }

            } else {
                // Reached when the stored name has no '/' or '\', so there is no file name to try
                // against the search path.
                JOptionPane.showMessageDialog(new JFrame(),
                        "KeyStore not found." + mGui.newline + mGui.newline +
                                "The KeyStore that was listed in the PDS file was not found:" + mGui.newline + "KeyStore: " + passCryptoFile.getKsName() + mGui.newline + mGui.newline +
                                "Location:" + mGui.newline + passCryptoFile.getKsName() + mGui.newline + mGui.newline + "Please browse to the KeyStore and select the KeyStore to use.",
                        "KeyStore not found", JOptionPane.WARNING_MESSAGE);
                JDialog parentFrame = new JDialog();
                JFileChooser fc;
                if (mGui.stateObject.getDefaultKeyStoreDir() != null)
                    fc = new JFileChooser(mGui.stateObject.getDefaultKeyStoreDir());
                else
                    fc = new JFileChooser(mGui.runTimePath);
                fc.setDialogTitle("Browse to KeyStore Location");
                fc.setApproveButtonText("Select");
                FileNameExtensionFilter pdsFilter = new FileNameExtensionFilter("Professional Data Security Files (PDS)", "PDS");
                FileNameExtensionFilter jceksFilter = new FileNameExtensionFilter("Java Cryptographic Extension (JCE) KeyStores (JCEKS)", "JCEKS");
                FileNameExtensionFilter jksFilter = new FileNameExtensionFilter("Java KeyStores (JKS)", "JKS");
                FileNameExtensionFilter jceksJksFilter = new FileNameExtensionFilter("Java KeyStores (JCEKS, JKS)", "JCEKS", "JKS");
                fc.addChoosableFileFilter(jksFilter);
                fc.addChoosableFileFilter(jceksFilter);
                fc.addChoosableFileFilter(pdsFilter);
                fc.addChoosableFileFilter(jceksJksFilter);
                int fileChooserResponse = fc.showOpenDialog(parentFrame);
                if (fileChooserResponse == JFileChooser.APPROVE_OPTION) {
                    passCryptoFile.setKsName(fc.getSelectedFile().getPath());
                    return(true);
                } else if (fileChooserResponse == JFileChooser.CANCEL_OPTION) {
                    // User selected cancel
                    return(false);
                } else {
                    System.out.print("Error: " + fileChooserResponse + mGui.newline);
                    return(false);
                }
            }
        }
        return false;
    }



    /**
     * Modal dialog listing search-path directories that hold a KeyStore of the wanted name. Ok or
     * a double-click sets the CryptoFile's KeyStore name to the selected directory plus the name
     * and sets StateObject's return flag; Cancel sets the file-chooser cancel flag instead.
     */
    class createKeySearchPathPanel extends JDialog {
        public createKeySearchPathPanel(JFrame parent, boolean modal, CryptoFile passCryptoFile, Vector<String> paths, String passKSName) {
                // Because modal is true, setVisible(true) below blocks the caller until dispose()
                // runs in one of the handlers.
                super(parent, modal);
                initComponents(passCryptoFile, paths, passKSName);
                this.pack();
                this.setLocationRelativeTo(parent);
                this.setTitle("Select a KeyStore");
                this.setVisible(true);
        }

        void initComponents(CryptoFile passCryptoFile, Vector<String> paths, String passKSName) {

                JPanel panel = new JPanel();
                this.add(panel);

                // Final copies let the anonymous listeners below read these values.
                final CryptoFile cryptoFile = passCryptoFile;
                final String keyStoreName = passKSName;
                // Created before the table so the table's selection override can enable it; it
                // starts disabled so Ok cannot run with no row selected.
                final JButton jButtonOk = new JButton("Ok");

                GroupLayout layout = new GroupLayout(panel);
                panel.setLayout(layout);
                layout.setAutoCreateGaps(true);
                layout.setAutoCreateContainerGaps(true);
                FlowLayout flowLayout = new FlowLayout();
                flowLayout.setAlignment(FlowLayout.LEFT);
                JPanel labelPanel = new JPanel();
                JPanel areaPanelLeft2 = new JPanel(flowLayout);

                JPanel pathsPanel = new JPanel();
                JPanel buttonPanel = new JPanel();

                // Create a parallel group for the horizontal axis
                layout.setHorizontalGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(labelPanel)
                                .addComponent(areaPanelLeft2)
                                .addComponent(pathsPanel)
                                .addComponent(buttonPanel)
                        )
                );



                // Create a sequential group for the vertical axis.
                layout.setVerticalGroup(layout.createSequentialGroup()
                        .addComponent(labelPanel)
                        .addComponent(areaPanelLeft2)
                        .addComponent(pathsPanel)
                        .addComponent(buttonPanel));


        JLabel label = new JLabel("KeyStore Search");
        labelPanel.add(label);
        JTextArea area = new JTextArea();
        area.setEditable(false); // set textArea non-editable
        area.setOpaque(false);
        area.append("The KeyStore \"" + keyStoreName + "\" was not found at the expected location." + mGui.newline);
        area.append(mGui.newline);
        area.append("The list below contains directories in the KeyStore Search Path" + mGui.newline);
        area.append("that contain a KeyStore with the same name." + mGui.newline);
        area.append(mGui.newline);
        area.append("Select one of these paths to try that KeyStore." + mGui.newline);
        areaPanelLeft2.add(area);

        JPanel tablePanel = new JPanel(new FlowLayout());
        pathsPanel.add(tablePanel);
        pathsPanel.setBorder(new TitledBorder("Paths that may hold the key:"));
        final DefaultTableModel tableModel = new DefaultTableModel();
        // The Vector becomes the column's data, one row per matching directory.
        tableModel.addColumn("Paths containing a KeyStore named \"" + keyStoreName + "\"", paths);
        // Cells are read-only and the visible height is capped at 110 pixels, so a long list
        // scrolls instead of growing the dialog.
        final JTable table = new JTable(tableModel){
               public boolean isCellEditable(int rowIndex, int vColIndex) {
                   return false;
               }
               public Dimension getPreferredScrollableViewportSize() {
                   Dimension size
                   = super.getPreferredScrollableViewportSize();
                   return new Dimension(size.width,
                            Math.min(getPreferredSize().height, 110));
               }
               // JTable listens to its own selection model; overriding this hook enables Ok on the
               // first selection change.
               public void valueChanged(ListSelectionEvent e) {
                super.valueChanged(e);
                jButtonOk.setEnabled(true);
               }
              }
        ;
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowSelectionAllowed(true);

        ListSelectionModel rowSelectionModel = table.getSelectionModel();
        rowSelectionModel.addListSelectionListener(new ListSelectionListener() {
          public void valueChanged(ListSelectionEvent e) {
          }
          class SharedListSelectionHandler implements ListSelectionListener {
            public void valueChanged(ListSelectionEvent e) {
                ListSelectionModel lsm = (ListSelectionModel)e.getSource();
            }
          }
        });

        // A double-click does the same as Ok; getSelectedRow and getValueAt both use view indexes,
        // so the sorted order picks the right path.
        table.addMouseListener(new MouseAdapter() {
          public void mouseClicked(MouseEvent evt) {
              if (evt.getClickCount() == 2){
                    int selectedRow = table.getSelectedRow();
                    // The directory from the table is joined to the KeyStore name with no
                    // separator added, matching how the search built it.
                    cryptoFile.setKsName(table.getValueAt(selectedRow, 0) + keyStoreName);
                    StateObject.setReturnFromKSP(true);
                    dispose();
              }
          }
        });
        // The explicit sorter set just below replaces the auto-created one; updateSelectionOnSort
        // keeps the selected row on the same path when the order changes.
        table.setAutoCreateRowSorter(true);
        table.setUpdateSelectionOnSort(true);

        TableRowSorter<TableModel> sorter
        = new TableRowSorter<TableModel>(table.getModel());
        table.setRowSorter(sorter);
        List<RowSorter.SortKey> sortKeys
            = new ArrayList<RowSorter.SortKey>();
        // Rows start sorted ascending by path, so "C:\a\" is listed before "D:\keys\".
        sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
        sorter.setSortKeys(sortKeys);
        sorter.sort();

        JScrollPane scrollPane = new JScrollPane(table);

        // Every column gets the tooltip renderer; with a single column that means the path column.
        TableColumnModel tcm = table.getColumnModel();
        for(int z = 0; z < tcm.getColumnCount(); z++)
            tcm.getColumn(z).setCellRenderer(new RowRenderer());

        tablePanel.add(scrollPane);

        // Alt+O triggers Ok through the mnemonic.
        jButtonOk.setMnemonic(KeyEvent.VK_O);
        Gui.enterPressesWhenFocused(jButtonOk);
        jButtonOk.setEnabled(false);
        jButtonOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int selectedRow = table.getSelectedRow();
                cryptoFile.setKsName(table.getValueAt(selectedRow, 0) + keyStoreName);
                // Setting the return flag before dispose() matters: dispose unblocks
                // verifyLocation, which reads the flag right away.
                StateObject.setReturnFromKSP(true);
                dispose();
            }
        });
        buttonPanel.add(jButtonOk);
        JButton jButtonCancel = new JButton("Cancel");
        jButtonCancel.setMnemonic(KeyEvent.VK_C);
        Gui.enterPressesWhenFocused(jButtonCancel);
        // Cancel does not touch the return flag, so verifyLocation sees whatever value that flag
        // held before the dialog opened.
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Set cancel so that the outer window knows the user canceled
                StateObject.setFileChooserCancel(true);
                dispose();
            }
        });
        buttonPanel.add(jButtonCancel);

        }
    }

    /**
     * Shows each row's path as a tooltip, so a path cut off by the column width can still be read
     * in full.
     */
    class RowRenderer extends DefaultTableCellRenderer {
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Reads column 0 with the view row, so the tooltip matches the sorted row; the cast holds
        // because the column is filled from a Vector<String>.
        String path = (String) table.getValueAt(row, 0);
        // Show the full path of the row as its tooltip
        ((JLabel) cell).setToolTipText(path);
        return cell;
    }
    }

}
