/*
 * Builds and shows a modal Swing dialog for decrypting a PDS file or directory: the user picks a
 * source (a regular file or a tape/raw device path), a destination and, for directory requests, an
 * output format. The constructor stacks five panels with GroupLayout and wires checkbox listeners
 * so each option group acts much like a radio group. It also wires chooser buttons that write
 * chosen paths into the text fields and into the shared cryptoFile. The Decrypt button calls
 * decryptFile, which validates the choices and derives the source name, file name and output path
 * on that same cryptoFile. It then asks before overwriting, checks with VerifyKeyStore, closes the
 * dialog and runs decryption on a new CryptoFileExternal while the main frame shows a wait cursor.
 */
package com.weltevan.crypto;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

class DecryptExternalFileDialog {
    
   /**
    * Supplies mainFrame as dialog owner, stateObject for the default encrypted-file path,
    * runTimePath as chooser fallback and fileSeparator for chosen directories.
    */
   private Gui mGui;    
   /**
    * Built and shown in the constructor; disposed by Cancel, by a failed directory creation, or
    * just before decryption starts.
    */
   JDialog decryptExternalFileDialog;
   /**
    * The two source boxes act as a radio pair through their listeners, except that unchecking one
    * leaves neither selected, which decryptFile rejects first.
    */
   JCheckBox decryptFromFile = new JCheckBox("File:", true);
   JCheckBox decryptFromRaw = new JCheckBox("Tape or Raw Device:", false);
   /**
    * Selecting any destination box clears the other two; unchecking one leaves none selected,
    * which decryptFile also rejects.
    */
   JCheckBox decryptToDefaultDir = new JCheckBox("Create in the encrypted files default directory", true);
   JCheckBox decryptToSameDir = new JCheckBox("Create in the same directory as the source", false);
   JCheckBox decryptToSelectedDir = new JCheckBox("Select a directory", false);
   /**
    * The starting states of both format boxes are overwritten in the constructor according to the
    * request type.
    */
   JCheckBox decryptDirAndExtract = new JCheckBox("Extract All Files", true);
   JCheckBox decryptDirToZip = new JCheckBox("Create a Zip File", true);
   JButton jButtonDecrypt = new JButton("Decrypt");
   /**
    * Editable, so a typed path works without the chooser; decryptFile reads this text, not the
    * value the chooser stored in cryptoFile.
    */
   final JTextField cryptoFileNameField = new JTextField("", 31);
   /**
    * Read-only until the raw box is checked.
    */
   final JTextField cryptoRawNameField = new JTextField("", 22);
   /**
    * Read-only and filled only by the directory chooser, so empty text means no directory was
    * picked.
    */
   final JTextField decryptToSelectedDirField = new JTextField("", 35);
   /**
    * Breaks lines inside the message dialogs.
    */
   String newline = System.getProperty("line.separator");
   
   /**
    * Because the dialog is modal, setVisible at the end blocks and the constructor returns only
    * after the dialog is hidden; cryptoFile is captured by the listeners, and
    * decryptionTypeRequested picks titles, borders and whether the format panel appears.
    */
   public DecryptExternalFileDialog(Gui mGui, CryptoFileExternal cryptoFile, int decryptionTypeRequested ) {
      
      this.mGui = mGui;
      
      // Modal with the main frame as owner, so the main window takes no input while this dialog is
      // open.
      decryptExternalFileDialog = new JDialog(this.mGui.mainFrame, "Decrypt a PDS File", true);

      JPanel contentPane = new JPanel();
      decryptExternalFileDialog.getContentPane().add(contentPane);
      
      GroupLayout groupLayout = new GroupLayout(contentPane);
      contentPane.setLayout(groupLayout);
      groupLayout.setAutoCreateGaps(true);
      groupLayout.setAutoCreateContainerGaps(true);

      // FlowLayout lays out whichever container it is given, so one instance of each alignment
      // serves several panels.
      java.awt.FlowLayout FlowLayoutLeft = new java.awt.FlowLayout();
      FlowLayoutLeft.setAlignment(java.awt.FlowLayout.LEFT);
      java.awt.FlowLayout FlowLayoutRight = new java.awt.FlowLayout();
      FlowLayoutRight.setAlignment(java.awt.FlowLayout.RIGHT);
      
      JPanel p1Title = new JPanel();
      JPanel p2FileSelection = new JPanel(FlowLayoutLeft);
      JPanel p3Destination = new JPanel(new GridLayout(2,1,0,0));
      JPanel p4Format = new JPanel(FlowLayoutLeft);
      JPanel p5Buttons = new JPanel();
      
      // One parallel column horizontally and one sequence vertically stack the five panels top to
      // bottom, left-aligned.
      groupLayout.setHorizontalGroup(groupLayout.createSequentialGroup()
         .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(p1Title)
            .addComponent(p2FileSelection)
            .addComponent(p3Destination)
            .addComponent(p4Format)
            .addComponent(p5Buttons)
            )
         );

      groupLayout.setVerticalGroup(
         groupLayout.createSequentialGroup()
            .addComponent(p1Title)
            .addComponent(p2FileSelection)
            .addComponent(p3Destination)
            .addComponent(p4Format)
            .addComponent(p5Buttons)
         );

      JLabel mainTitle = null;
      // kREQUESTED_FILE requests a single file and kREQUESTED_DIR a directory. The same value chooses the border text and
      // whether the output format panel is shown.
      if( decryptionTypeRequested == CryptoFileExternal.kREQUESTED_FILE ) {
         mainTitle = new JLabel("Decrypt a PDS File");
         decryptExternalFileDialog.setTitle("Professional Data Security (PDS) - Decrypt a PDS File");
      } else if( decryptionTypeRequested == CryptoFileExternal.kREQUESTED_DIR ) {
         decryptExternalFileDialog.setTitle("Decrypt a PDS Directory");
         mainTitle = new JLabel("Decrypt a PDS Directory");
         decryptExternalFileDialog.setTitle("Professional Data Security (PDS) - Decrypt a PDS Directory");
      }
      
      p1Title.add(mainTitle);

      // Any value other than kREQUESTED_FILE gets the directory border.
      if( decryptionTypeRequested == CryptoFileExternal.kREQUESTED_FILE ) {
         p2FileSelection.setBorder(new TitledBorder("Filename"));
      } else {
         p2FileSelection.setBorder(new TitledBorder("Location of the Encrypted Directory"));
      }

      // Two rows: the file row on top, the device row below.
      JPanel p2Left =  new JPanel(new GridLayout(2,1,0,0));
      JPanel p2LeftTop = new JPanel(FlowLayoutLeft);
      JPanel p2LeftBottom = new JPanel(FlowLayoutLeft);
      
      final JButton iconOpenp2File = new JButton(Gui.createImageIcon("images/open.gif"));
      final JButton iconOpenp2Raw = new JButton(Gui.createImageIcon("images/open.gif"));
      
      p2Left.add(p2LeftTop);
      p2Left.add(p2LeftBottom);
      
      decryptFromFile.setSelected(true);
      // Checking File activates its field and chooser, switches off the raw side and re-enables
      // the same-directory option that the raw choice disables; unchecking only deactivates its
      // own controls.
      decryptFromFile.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
              if( decryptFromFile.isSelected() ) {
                  cryptoFileNameField.setEditable(true);
                  iconOpenp2File.setEnabled(true);
                  decryptFromRaw.setSelected(false);
                  iconOpenp2Raw.setEnabled(false);
                  cryptoRawNameField.setEditable(false);
                  decryptToSameDir.setEnabled(true);
              } else {
                  cryptoFileNameField.setEditable(false);
                  iconOpenp2File.setEnabled(false);
              }
          }
      });
      p2LeftTop.add(decryptFromFile);
      p2LeftTop.add(cryptoFileNameField);

      decryptFromRaw.setSelected(false);
      // Checking raw also clears and disables the same-directory destination; if that was the only
      // destination chosen, none remains and decryptFile asks for one. Unchecking re-enables the
      // option without reselecting it.
      decryptFromRaw.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
              if( decryptFromRaw.isSelected() ) {
                  cryptoRawNameField.setEditable(true);
                  iconOpenp2Raw.setEnabled(true);
                  decryptFromFile.setSelected(false);
                  iconOpenp2File.setEnabled(false);
                  cryptoFileNameField.setEditable(false);
                  decryptToSameDir.setSelected(false);
                  decryptToSameDir.setEnabled(false);
              } else {
                  cryptoRawNameField.setEditable(false);
                  iconOpenp2Raw.setEnabled(false);
                  decryptToSameDir.setEnabled(true);
              }
          }
      });
      p2LeftBottom.add(decryptFromRaw);
      // Starts read-only to match the unchecked raw box.
      cryptoRawNameField.setEditable(false);
      p2LeftBottom.add(cryptoRawNameField);
      p2FileSelection.add(p2Left);
      
      Gui.enterPressesWhenFocused(iconOpenp2File);
      iconOpenp2File.addActionListener( new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {

            JFileChooser fc;
            
            // The instanceof test is true only for a non-null path; otherwise the chooser opens at
            // the runtime path.
            if (mGui.stateObject.getDefaultEncryptedFilePath() instanceof String) {
                fc = new JFileChooser(mGui.stateObject.getDefaultEncryptedFilePath());
            } else {
                fc = new JFileChooser(mGui.runTimePath );
            }
            fc.setApproveButtonText("Select");
            // The chooser's accept-all filter stays alongside these four, so any file can still be
            // picked.
            FileNameExtensionFilter filterPDS = new FileNameExtensionFilter("Professional Data Security Files (PDS)", "PDS");
            FileNameExtensionFilter filterJCEKS = new FileNameExtensionFilter("Java Cryptographic Extension (JCE) KeyStores (JCEKS)", "JCEKS");
            FileNameExtensionFilter filterJKS = new FileNameExtensionFilter("Java KeyStores (JKS)", "JKS");
            FileNameExtensionFilter filterJAVAKS = new FileNameExtensionFilter("Java KeyStores (JCEKS, JKS)", "JCEKS", "JKS");
            fc.addChoosableFileFilter(filterJKS);
            fc.addChoosableFileFilter(filterJCEKS);
            fc.addChoosableFileFilter(filterJAVAKS);
            fc.addChoosableFileFilter(filterPDS);
            int returnVal = fc.showOpenDialog(mGui.mainFrame);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
               // The chosen path goes into cryptoFile and the field, but decryptFile re-derives
               // both from the field text, so later edits in the field win.
               cryptoFile.setFullyPathedFileName(fc.getSelectedFile().getPath());
               cryptoFile.setFileName(fc.getSelectedFile().getName());
               cryptoFileNameField.setText(cryptoFile.getFullyPathedFileName());
            }
            }
      });
      iconOpenp2File.setToolTipText("Select File");
      p2LeftTop.add(iconOpenp2File);

      Gui.enterPressesWhenFocused(iconOpenp2Raw);
      iconOpenp2Raw.addActionListener( new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {

            JFileChooser fc;
            
            // Same starting-directory rule as the file chooser, but with no extension filters.
            if (mGui.stateObject.getDefaultEncryptedFilePath() instanceof String) {
                fc = new JFileChooser(mGui.stateObject.getDefaultEncryptedFilePath());
            } else {
                fc = new JFileChooser(mGui.runTimePath );
            }
            fc.setApproveButtonText("Select");
            int returnVal = fc.showOpenDialog(mGui.mainFrame);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
               cryptoFile.setFullyPathedFileName(fc.getSelectedFile().getPath());
               cryptoFile.setFileName(fc.getSelectedFile().getName());
               cryptoRawNameField.setText(cryptoFile.getFullyPathedFileName());
            }
            }
      });
      iconOpenp2Raw.setToolTipText("Select Tape or Raw device");
      // Disabled to match the unchecked raw box; the raw listener toggles it.
      iconOpenp2Raw.setEnabled(false);
      p2LeftBottom.add(iconOpenp2Raw);
      
      p3Destination.setBorder(new TitledBorder("Destination for the Decrypted Data"));
      final JButton p3iconOpen = new JButton( Gui.createImageIcon("images/open.gif"));
      // Three rows, one per destination option.
      JPanel p3Radios = new JPanel(new GridLayout(3,1,0,0));

      decryptToDefaultDir.setSelected(true);
      // Selecting the default directory clears the other two options and disables the directory
      // chooser button.
      decryptToDefaultDir.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if( decryptToDefaultDir.isSelected() ) {
               decryptToSameDir.setSelected(false);
               decryptToSelectedDir.setSelected(false);
               p3iconOpen.setEnabled(false);
            }
         }
      });
      
      p3Radios.add(decryptToDefaultDir);

      decryptToSameDir.setSelected(false);
      decryptToSameDir.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if( decryptToSameDir.isSelected() ) {
               decryptToDefaultDir.setSelected(false);
               decryptToSelectedDir.setSelected(false);
               p3iconOpen.setEnabled(false);
            }
         }
      });
      
      p3Radios.add(decryptToSameDir);

      decryptToSelectedDir.setSelected(false);
      // Only this option enables the chooser button; unchecking disables it, but the field keeps
      // any earlier text.
      decryptToSelectedDir.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if( decryptToSelectedDir.isSelected() ) {
               decryptToDefaultDir.setSelected(false);
               decryptToSameDir.setSelected(false);
               p3iconOpen.setEnabled(true);
            } else {
               p3iconOpen.setEnabled(false);
            }
         }
      });
      
      p3Radios.add(decryptToSelectedDir);

      p3Destination.add(p3Radios);

      JPanel p3FileSelection = new JPanel(FlowLayoutRight);

      // Read-only, so its path comes only from the chooser below.
      decryptToSelectedDirField.setEditable(false);
      p3FileSelection.add(decryptToSelectedDirField);
      
      Gui.enterPressesWhenFocused(p3iconOpen);
      p3iconOpen.setEnabled(false);
      p3iconOpen.addActionListener( new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            JFrame frame = new JFrame();
            // Opens at the default encrypted path with no null fallback; a JFileChooser given a
            // null path opens the user's default directory.
            JFileChooser fc = new JFileChooser(mGui.stateObject.getDefaultEncryptedFilePath());
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setApproveButtonText("Select");
            int returnVal = fc.showOpenDialog(frame);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
               // The trailing separator lets the name be appended directly later, e.g. "/data/out"
               // becomes "/data/out/", then "/data/out/data.PDS".
               String destDir = fc.getSelectedFile().getPath() + mGui.fileSeparator;
               // Also stored in cryptoFile, though decryptFile later sets the decryption path
               // again from the field text.
               cryptoFile.setDecFilePath(destDir);
               decryptToSelectedDirField.setText(cryptoFile.getDecFilePath());
               decryptToSelectedDirField.setCaretPosition(0);
            }
         }
      });
      p3FileSelection.add(p3iconOpen);
      p3Destination.add(p3FileSelection);

      JPanel p4Output = new JPanel(new GridLayout(2,1,0,0));

      // Extract is preselected for directory requests and cleared for file requests, so for files
      // both format boxes end unchecked and decryptFile sets no output format.
      if( decryptionTypeRequested == CryptoFileExternal.kREQUESTED_FILE ) {
         decryptDirAndExtract.setSelected(false);
      } else if( decryptionTypeRequested == CryptoFileExternal.kREQUESTED_DIR ) {
         decryptDirAndExtract.setSelected(true);
      }
      // Checking extract clears zip.
      decryptDirAndExtract.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
              if( decryptDirAndExtract.isSelected() ) {
                  decryptDirToZip.setSelected(false);
              }
          }
      });
      p4Output.add(decryptDirAndExtract);

      decryptDirToZip.setSelected(false);
      // Any click on the zip box clears extract, whether zip ends checked or not, so both can end
      // unchecked and then no output format is set.
      decryptDirToZip.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
              if( decryptDirAndExtract.isSelected() ) {
                  decryptDirAndExtract.setSelected(false);
              }
          }
      });

      p4Output.add(decryptDirToZip);

      // The format panel gets content only for directory requests; for files it stays empty.
      if( decryptionTypeRequested == CryptoFileExternal.kREQUESTED_DIR ) {
         p4Format.setBorder(new TitledBorder("Output Format"));
         p4Format.add(p4Output);
      }
      
      jButtonDecrypt.setMnemonic(KeyEvent.VK_D);
      Gui.enterPressesWhenFocused(jButtonDecrypt);
      // All validation happens in decryptFile; the dialog stays open when a check fails so the
      // user can correct the input.
      jButtonDecrypt.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            decryptFile(e, cryptoFile);
          }
      });
      p5Buttons.add(jButtonDecrypt);

      JButton jButtonCancel = new JButton("Cancel");
      jButtonCancel.setMnemonic(KeyEvent.VK_C);
      Gui.enterPressesWhenFocused(jButtonCancel);
      jButtonCancel.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
              // Hiding then disposing ends the modal wait, so the constructor returns.
              decryptExternalFileDialog.setVisible(false);
              decryptExternalFileDialog.dispose();
          }
      });
      p5Buttons.add(jButtonCancel);
      
      decryptExternalFileDialog.pack();
      // A null reference centers the dialog on the screen.
      decryptExternalFileDialog.setLocationRelativeTo(null);
      decryptExternalFileDialog.setVisible(true);
   }
   
   /**
    * Writes device type, fully pathed name, file name, decryption path and output format into
    * cryptoFile in that order, since later steps build on earlier values. Each failed check warns
    * and returns with the dialog open, except a failed directory creation, which also closes it.
    * After the overwrite prompts and VerifyKeyStore pass, the dialog is disposed and decryption
    * runs.
    */
   void decryptFile(ActionEvent e, CryptoFileExternal cryptoFile) {

      // These group checks come first because the listeners allow a group to end with nothing
      // selected.
      if( !decryptFromFile.isSelected() && !decryptFromRaw.isSelected() ) {
         JOptionPane.showMessageDialog(new JFrame(), "Please select a source for decryption."+newline, "Decryption source not selected", JOptionPane.WARNING_MESSAGE);
         return;
      }
      if( !decryptToDefaultDir.isSelected() && !decryptToSameDir.isSelected() && !decryptToSelectedDir.isSelected() ) {
         JOptionPane.showMessageDialog(new JFrame(), "Please select a destination directory."+newline, "Destination directory not selected", JOptionPane.WARNING_MESSAGE);
         return;
      }
      
      if( decryptFromFile.isSelected() ) {
         // The device type is recorded even if a later check returns.
         cryptoFile.setDeviceType(CryptoFileExternal.kDEVICE_FILE);
         if( cryptoFileNameField.getText().equals("") ) {
            JOptionPane.showMessageDialog(new JFrame(), "Please select the data file to be decrypted.", "Encryted data not provided", JOptionPane.WARNING_MESSAGE);
            return;
         }
         // Text holding a slash or backslash counts as a full path; the greedy first group leaves
         // group 2 after the last separator, e.g. "C:\enc\data.PDS" gives the name "data.PDS".
         if( Pattern.compile("(.*)[/\\\\](.*)").matcher(cryptoFileNameField.getText()).matches() ) {
            cryptoFile.setFullyPathedFileName(cryptoFileNameField.getText());
            Pattern pattern = Pattern.compile("(.*)[/\\\\](.*)");
            Matcher matcher = pattern.matcher(cryptoFileNameField.getText());
            if( matcher.matches() ) {
               cryptoFile.setFileName(matcher.group(2));
            }
         } else {
            // A bare name is joined to the default encrypted path, e.g. "data.PDS" becomes that
            // path followed by "data.PDS".
            cryptoFile.setFullyPathedFileName(mGui.stateObject.getDefaultEncryptedFilePath() + cryptoFileNameField.getText());
            cryptoFile.setFileName(cryptoFileNameField.getText());
         }
         // Checked after resolving, so a bare name not found in the default directory is rejected.
         if( !new File(cryptoFile.getFullyPathedFileName()).exists() ) {
            JOptionPane.showMessageDialog(new JFrame(), "The file selected for decryption cannot be found:"+newline+cryptoFile.getFullyPathedFileName(), "File does not exist", JOptionPane.WARNING_MESSAGE);
            return;
         }
      } else if( decryptFromRaw.isSelected() ) {
         cryptoFile.setDeviceType(CryptoFileExternal.kDEVICE_RAW);
         if( cryptoRawNameField.getText().equals("") ) {
             JOptionPane.showMessageDialog(new JFrame(), "Please provide the absolute path to the device"+ newline + "that contains the encrypted directory", "File name not provided", JOptionPane.WARNING_MESSAGE);
             return;
         }
         if( !new File(cryptoRawNameField.getText()).exists() ) {
             JOptionPane.showMessageDialog(new JFrame(), "The device selected for decryption cannot be found:"+ newline + cryptoRawNameField.getText() + newline + "Please provide the absolute path to the device"+ newline + "that contains the encrypted directory", "Device cannot be found", JOptionPane.WARNING_MESSAGE);
             return;
         }
         // The device path is used unchanged as the fully pathed name.
         cryptoFile.setFullyPathedFileName(cryptoRawNameField.getText());
         // The output name is the last path segment plus "_Restored", e.g. "/dev/st0" gives
         // "st0_Restored"; without a separator the name is not set here.
         Pattern pattern = Pattern.compile("(.*)[/\\\\](.*)");
         Matcher matcher = pattern.matcher(cryptoRawNameField.getText());
         if( matcher.matches() ) {
            cryptoFile.setFileName(matcher.group(2) + "_Restored");
         }
      } else {
         System.out.println("Unknown encryption type in DecryptExternalFileDialog.");
         return;
      }

      // The three destination tests are separate ifs, and the listeners keep at most one box
      // checked. For files the default path gets the name appended, e.g. "/home/u/enc/" and
      // "data.PDS" give "/home/u/enc/data.PDS", which the .PDS step below cuts to
      // "/home/u/enc/data".
      if( decryptToDefaultDir.isSelected() ) {
         if( cryptoFile.getDecryptionTypeRequested() == CryptoFileExternal.kREQUESTED_FILE ) {
            cryptoFile.setDecFilePath(mGui.stateObject.getDefaultEncryptedFilePath() + cryptoFile.getFileName());
         } else if( cryptoFile.getDecryptionTypeRequested() == CryptoFileExternal.kREQUESTED_DIR ) {
            cryptoFile.setDecFilePath(mGui.stateObject.getDefaultEncryptedFilePath());
         }
      }
      if( decryptToSameDir.isSelected() ) {
         // The full source path is stored here; the step below reduces it, stripping .PDS for
         // files or cutting to the parent directory for directories.
         cryptoFile.setDecFilePath(cryptoFile.getFullyPathedFileName());
      } 
      if( decryptToSelectedDir.isSelected() ) {
         // Empty text means the chooser was never used.
         if( decryptToSelectedDirField.getText().equals("") ) {
            JOptionPane.showMessageDialog(new JFrame(), "Please select an output directory."+newline, "Output directory not selected", JOptionPane.WARNING_MESSAGE);
            return;
         }
         // Any exception from these file checks is printed to the console and the method returns
         // with the dialog open.
         try {
            if( !(new File(decryptToSelectedDirField.getText()).exists()) ) {
               JFrame frame = new JFrame();
               int n = JOptionPane.showOptionDialog(frame,
                  "The directory provided does not exist."+newline+newline+decryptToSelectedDirField.getText()+newline+newline+
                  "Would you like to create it?"+newline+newline,
                  "Directory does not exist",
                  JOptionPane.YES_NO_OPTION,
                  JOptionPane.WARNING_MESSAGE,
                  null,
                  (new String[] {
                     "Yes",
                     "No"}),
                  "No");
               // YES_OPTION is the index of "Yes". Closing the prompt returns CLOSED_OPTION and counts as "No".
               if( n != JOptionPane.YES_OPTION ) {
                  return;
               }
               // mkdirs also creates missing parent directories; its failure is the only
               // validation path that closes the dialog.
               if( !(new File(decryptToSelectedDirField.getText()).mkdirs()) ) {
                  JOptionPane.showMessageDialog(frame,
                        "Unable to Create the Directory:"+newline+
                        decryptToSelectedDirField.getText()+newline+newline+
                        "Please check the permissions or the path"+newline+
                        "and try again.",
                        "Unable to Create the Directory",
                        JOptionPane.ERROR_MESSAGE);
                     decryptExternalFileDialog.setVisible(false);
                     decryptExternalFileDialog.dispose();
                     return;
               } 
            }
         } catch( Exception ex ) {
            System.out.println("Unable to get fully pathed filename: " + ex);
            return;
         }
         if( cryptoFile.getDecryptionTypeRequested() == CryptoFileExternal.kREQUESTED_FILE ) {
            // The chooser's text ends in a separator, so the name is appended directly.
            cryptoFile.setDecFilePath(decryptToSelectedDirField.getText() + cryptoFile.getFileName());
         } else if( cryptoFile.getDecryptionTypeRequested() == CryptoFileExternal.kREQUESTED_DIR ) {
            cryptoFile.setDecFilePath(decryptToSelectedDirField.getText());
         }
      }
      if( cryptoFile.getDecryptionTypeRequested() == CryptoFileExternal.kREQUESTED_FILE ) {
         // Case-insensitive, and the dot before PDS matches any character: "/home/u/enc/data.pds"
         // becomes "/home/u/enc/data"; a path that does not match stays unchanged.
         Pattern pattern = Pattern.compile("(.*).PDS",Pattern.CASE_INSENSITIVE);
         Matcher matcher=pattern.matcher(cryptoFile.getDecFilePath());
         if( matcher.matches() ) {
            cryptoFile.setDecFilePath(matcher.group(1));
         }
      } else {
         // For a directory written beside its source, "/enc/backup.PDS" becomes "/enc" plus
         // File.separator; the other destinations already hold a directory.
         if( decryptToSameDir.isSelected() ) {
            Pattern pattern = Pattern.compile("(.*)[/\\\\](.*)");
            Matcher matcher = pattern.matcher(cryptoFile.getDecFilePath());
            if( matcher.matches() ) {
               cryptoFile.setDecFilePath(matcher.group(1)+File.separator);
            }
         }
      }
      
      // The format boxes are shown only for directories but are read for every request.
      if( decryptDirAndExtract.isSelected() ) {
         cryptoFile.setDecryptedOutputFormat(CryptoFileExternal.kDECRYPT_EXTRACT);
      } else if( decryptDirToZip.isSelected() ) {
         cryptoFile.setDecryptedOutputFormat(CryptoFileExternal.kDECRYPT_TOZIP);
         // Strips .PDS from directory plus name: "/enc/" and "backup.PDS" give "/enc/backup",
         // which becomes "/enc/backup.ZIP" below.
         Pattern pattern = Pattern.compile("(.*).PDS",Pattern.CASE_INSENSITIVE);
         Matcher matcher = pattern.matcher( cryptoFile.getDecFilePath() + cryptoFile.getFileName());
         if( matcher.matches() ) {
            cryptoFile.setDecFilePath(matcher.group(1));
         }
         if( cryptoFile.getDeviceType() == CryptoFileExternal.kDEVICE_FILE ) {
            cryptoFile.setDecFilePath( cryptoFile.getDecFilePath() + ".ZIP");
         } else if( cryptoFile.getDeviceType() == CryptoFileExternal.kDEVICE_RAW ) {
            // For a device the combined path ends in "_Restored" and does not match, so the path
            // stays a directory and the name is added, e.g. "/home/u/enc/st0_Restored.ZIP".
            cryptoFile.setDecFilePath( cryptoFile.getDecFilePath() + cryptoFile.getFileName() +".ZIP");
         }
      }
      
      try {
         // Existing targets are confirmed only for file requests and for zip output of
         // directories; extract output is not checked. Answering No returns with the dialog open.
         if( cryptoFile.getDecryptionTypeRequested() == CryptoFileExternal.kREQUESTED_FILE ) {
            if( (new File(cryptoFile.getDecFilePath()).exists()) ) {
               int n = JOptionPane.showOptionDialog(new JFrame(),
                        newline+"About to decrypt:"+newline+
                        cryptoFile.getFullyPathedFileName()+newline+
                        "to:"+newline+
                        cryptoFile.getDecFilePath()+newline+newline+
                        "A file with this name currently exists. If you continue,"+newline+
                        "this file will be overwritten and any data in the file will be lost."+newline+newline+
                        "Continue?",
                        "File exists",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,
                        (new String[] { "Yes", "No"}),
                        "No");
               if( n != JOptionPane.YES_OPTION ) {
                  return;
               }
            }
         } else if( cryptoFile.getDecryptionTypeRequested() == CryptoFileExternal.kREQUESTED_DIR && cryptoFile.getDecryptedOutputFormat() == CryptoFileExternal.kDECRYPT_TOZIP ) {
            if( (new File(cryptoFile.getDecFilePath())).exists() ) {
               int n = JOptionPane.showOptionDialog(new JFrame(),
                     "The Zip file already exists: "+newline+cryptoFile.getDecFilePath()+newline+"Overwrite the existing file?"+newline,
                     "Overwrite existing file?",
                     JOptionPane.YES_NO_OPTION,
                     JOptionPane.WARNING_MESSAGE,
                     null,
                     (new String[] {   
                        "Yes",
                        "No"}),
                        "No");
               if( n != JOptionPane.YES_OPTION ) {
                  return;
               }
            }
         }
      } catch( Exception ex ) {
         System.out.println("Unable to get fully pathed filename: " + ex);
         return;
      }

      // verifyLocation must return true to go on; on false the dialog stays open.
      if( !new VerifyKeyStore(mGui).verifyLocation(cryptoFile, 0) ) {
         return;
      }
      // The dialog closes before decryption starts, so only the main frame's wait cursor shows
      // progress.
      decryptExternalFileDialog.setVisible(false);
      decryptExternalFileDialog.dispose();
      mGui.mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      if( !new CryptoFileExternal().decryptFile(cryptoFile) ) {
         // A false result with the static cancel flag set counts as a cancellation: the flag is
         // reset for the next run and no error is shown.
         if( StateObject.getFileChooserCancel() ) {
            StateObject.setFileChooserCancel(false);
            mGui.mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return;
         }
         mGui.mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         JOptionPane.showMessageDialog(new JFrame(),
            "Error requesting decryption."+newline+ 
            "Check the console for additional information or try again.", "Error requesting encryption.", 
            JOptionPane.ERROR_MESSAGE);
      }
      // Reached after success or after the error dialog, restoring the cursor in both cases.
      mGui.mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
   }   
}
