/*
 * Builds and shows a modal options window with two tabs: one edits the default directories for
 * encrypted files and keystores, the other edits the list of directories searched for keystores.
 * Both tabs read and write the Gui's shared StateObject. Its four pending-change flags (directory
 * added, directory removed, new default file path, new default keystore path) drive the warnings
 * on tab switches, and Ok, Cancel and Apply clear them. Directory pickers go through
 * openMenuItemActionPerformed, whose selection code picks which field or table it fills.
 * OkAndApply validates the two default paths, creates missing directories on request and saves.
 */
package com.weltevan.crypto;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

class OptionsDialog {
	/**
	 * The owning Gui: its mainFrame parents the dialog, and its stateObject holds every setting
	 * read or written here.
	 */
	private final Gui mGui;

	final JPanel optionsPanel= new JPanel();
	JDialog optionsDialog;

	/**
	 * table and model are assigned only in MyPanel.go, which the constructor runs before the
	 * dialog is shown, so they exist by the time any listener fires.
	 */
	JTable table;
	/**
	 * Created in createDefaultSaveLocationPanel and read by stateChanged, OkAndApply and the
	 * directory chooser.
	 */
	JTextField defaultFileLocation;
	JTextField defaultKeyStoreLocation;

	DefaultTableModel model;
	/**
	 * Set by OkAndApply from the keystore field, normalized through pathToDisplay, then reused for
	 * the search path and the table row.
	 */
	String keyStoreDirPath;

	public OptionsDialog(Gui gui) {
		mGui = gui;
		// Modal and owned by the main frame, so the setVisible call below does not return until
		// the dialog is disposed or closed.
		optionsDialog = new JDialog(mGui.mainFrame, "Options", true);
		optionsDialog.getContentPane().add(optionsPanel);

		// Tab order matters: index 0 is the default-locations panel and index 1 the search-path
		// panel, and stateChanged's index tests rely on that.
		JTabbedPane tabbedPane = new MyTabbedPane();
		tabbedPane.setBorder(BorderFactory.createEtchedBorder());
		optionsPanel.add(tabbedPane);
		// Building this tab creates both path fields before MyPanel creates table and model, so
		// all of them exist before the dialog is shown.
		tabbedPane.addTab("Default File Locations", createDefaultSaveLocationPanel());
        tabbedPane.addTab("KeyStore Search Path", new MyPanel());
		// pack sizes the window to the preferred sizes of both tabs before it is centred over the
		// main frame.
		optionsDialog.pack();
		optionsDialog.setLocationRelativeTo(mGui.mainFrame);
		optionsDialog.setVisible(true);
	}

	/**
	 * Tab pane that listens to its own selection changes and asks for confirmation when leaving a
	 * tab with unsaved edits, switching back if the user declines.
	 */
	public class MyTabbedPane extends JTabbedPane implements ChangeListener {
		public MyTabbedPane() {
			super();
			this.addChangeListener(this);
		}

		/**
		 * getSelectedIndex already returns the tab being moved to, so index 0 means the
		 * search-path tab was just left and index 1 means the default-locations tab was. Choosing
		 * No calls setSelectedIndex, which re-enters this listener for the other index and runs
		 * that tab's check.
		 */
		public void stateChanged(ChangeEvent e) {
            StateObject stateObject;
            int selectedIndex = this.getSelectedIndex();

			//Moving OFF Key Stores Tab
			if (selectedIndex == 0) {
				// The Add and Remove buttons set these flags, and the Ok, Apply and Cancel
				// handlers clear them, so the prompt appears only for table edits not yet applied.
				if (mGui.stateObject.getKeyStoreDirAdded() || mGui.stateObject.getKeyStoreDirRemoved()) {
					int choice = JOptionPane.showOptionDialog(frame,
						"There are changes pending.  Continue?"+mGui.newline+mGui.newline,
						"Changes Pending",
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
						null, new String[]{"Yes","No",},"Yes");
					// Yes keeps the new tab; No, or closing the prompt (which returns
					// CLOSED_OPTION), sends the user back to tab 1.
					if (choice == JOptionPane.YES_OPTION) {
						//* The 'Yes' button was pushed
						selectedIndex = selectedIndex;
					} else {
						//* The 'No' button was pushed
						this.setSelectedIndex(1);
					}
				}
			}

			//Moving OFF Default Save Tab
			if (selectedIndex == 1) {
				stateObject = mGui.stateObject;
				// The typed text is normalized through pathToDisplay before comparing, so only a
				// real difference counts. It is recomputed on every switch, so the flag follows
				// the current text even if Enter was never pressed.
				if (!stateObject.pathToDisplay(defaultFileLocation.getText()).equals(mGui.stateObject.getDefaultEncryptedFilePath())) {
					mGui.stateObject.setNewDefaultFilePath(true);
				} else {
					mGui.stateObject.setNewDefaultFilePath(false);
				}

				stateObject = mGui.stateObject;
				if (!stateObject.pathToDisplay(defaultKeyStoreLocation.getText()).equals(mGui.stateObject.getDefaultKeyStoreDir())) {
					mGui.stateObject.setNewDefaultKeyStorePath(true);
				} else {
					mGui.stateObject.setNewDefaultKeyStorePath(false);
				}

 				// A difference in either field prompts; No or closing the prompt returns to tab 0.
 				if (mGui.stateObject.getNewDefaultFilePath() || mGui.stateObject.getNewDefaultKeyStorePath()) {
					int choice = JOptionPane.showOptionDialog(frame,
						"There are changes pending.  Continue?"+mGui.newline+mGui.newline,
						"Changes Pending",
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
						null, new String[]{"Yes","No",},"Yes");
					if (choice == JOptionPane.YES_OPTION) {
						//* The 'Yes' button was pushed
						selectedIndex = selectedIndex;
					} else {
						//* The 'No' button was pushed
						this.setSelectedIndex(0);
					}
				}
			}
		}
	}

	/**
	 * Builds the default-locations tab: two path fields, each with a directory chooser button,
	 * plus Ok, Cancel and Apply. Ok and Apply start disabled and are enabled by a field edit
	 * confirmed with Enter or by a chooser button. Buttons are final locals so the anonymous
	 * listeners can reach them.
	 */
	public JPanel createDefaultSaveLocationPanel() {
		JPanel mainPanel = new JPanel();

		// Sequential vertical and parallel leading horizontal groups stack the four rows in one
		// left-aligned column.
		GroupLayout layout = new GroupLayout(mainPanel);
		mainPanel.setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);

		final JButton jButtonOk = new JButton("Ok");
		final JButton jButtonApply = new JButton(("Apply"));
		jButtonOk.setEnabled(false);
		jButtonApply.setEnabled(false);
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		final JPanel topPanel = new JPanel();
		final JPanel panel1 = new JPanel(flowLayout);
		final JPanel panel2 = new JPanel(flowLayout);
		final JPanel buttonPanel = new JPanel(flowLayout);

		layout.setHorizontalGroup(layout.createSequentialGroup()
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(topPanel)
				.addComponent(panel1)
				.addComponent(panel2)
				.addComponent(buttonPanel)));

		layout.setVerticalGroup(layout.createSequentialGroup()
			.addComponent(topPanel)
			.addComponent(panel1)
			.addComponent(panel2)
			.addComponent(buttonPanel));

		topPanel.add(new JLabel("Default Directories"));

		JPanel wrapPanel = new JPanel(flowLayout);
		panel1.add(wrapPanel);

		// GridLayout ignores the BorderLayout constraints passed to add and fills cells in order.
		// With two components and 2 rows it computes (2 + 2 - 1) / 2 = 1 column, so the label sits
		// above the field.
		JPanel panel = new JPanel(new GridLayout(2,2));
		wrapPanel.add(panel);
		panel1.setBorder(new TitledBorder("PDS Files"));

		panel.add(new JLabel("Default Directory for Encrypted Files: "), BorderLayout.WEST);

		defaultFileLocation = new JTextField(40);
		defaultFileLocation.setText(mGui.stateObject.getDefaultEncryptedFilePath());
		// Caret at 0 keeps the start of a long path visible.
		defaultFileLocation.setCaretPosition(0);
		// Enter rewrites the text through pathToDisplay and enables Ok and Apply; typing without
		// Enter leaves both buttons disabled.
		defaultFileLocation.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				StateObject stateObject;
				stateObject = mGui.stateObject;
				defaultFileLocation.setText(stateObject.pathToDisplay(defaultFileLocation.getText()));
				defaultFileLocation.repaint();
				jButtonOk.setEnabled(true);
				jButtonApply.setEnabled(true);
			}
		});
		panel.add(defaultFileLocation, BorderLayout.WEST);

		// The chooser button sits to the right of the grid in wrapPanel's flow, which also ignores
		// the EAST constraint.
		JButton openMenuItem = new JButton(Gui.createImageIcon("images/open.gif"));
		Gui.enterPressesWhenFocused(openMenuItem);
		openMenuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Selection 1 opens the chooser in the current default encrypted-file directory
				// and writes the choice into defaultFileLocation. The return value is not checked,
				// so Ok and Apply are enabled even after a cancel.
				openMenuItemActionPerformed(e, 1);
				jButtonOk.setEnabled(true);
				jButtonApply.setEnabled(true);
				defaultFileLocation.setCaretPosition(0);
			}
		});
		openMenuItem.setToolTipText("Open");
		wrapPanel.add(openMenuItem, BorderLayout.EAST);

		wrapPanel = new JPanel(flowLayout);
		panel2.add(wrapPanel);

		panel = new JPanel(new GridLayout(2,2));
		wrapPanel.add(panel);
		panel2.setBorder(new TitledBorder("KeyStore Files"));

		panel.add(new JLabel("Default Directory for KeyStores: "), BorderLayout.WEST);

		defaultKeyStoreLocation = new JTextField(40);
		defaultKeyStoreLocation.setText(mGui.stateObject.getDefaultKeyStoreDir());
		defaultKeyStoreLocation.setCaretPosition(0);
		// Same normalization and button enabling as the encrypted-file field.
		defaultKeyStoreLocation.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				StateObject stateObject;
				stateObject = mGui.stateObject;
				defaultKeyStoreLocation.setText(stateObject.pathToDisplay(defaultKeyStoreLocation.getText()));
				defaultKeyStoreLocation.repaint();
				jButtonOk.setEnabled(true);
				jButtonApply.setEnabled(true);
			}
		});
		panel.add(defaultKeyStoreLocation, BorderLayout.WEST);

		openMenuItem = new JButton(Gui.createImageIcon("images/open.gif"));
		Gui.enterPressesWhenFocused(openMenuItem);
		openMenuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Selection 2 opens the chooser in the default keystore directory and fills
				// defaultKeyStoreLocation.
				openMenuItemActionPerformed(e, 2);
                jButtonOk.setEnabled(true);
                jButtonApply.setEnabled(true);
			    defaultKeyStoreLocation.setCaretPosition(0);
			}
		});
		openMenuItem.setToolTipText("Open");
		wrapPanel.add(openMenuItem, BorderLayout.EAST);

		jButtonOk.setMnemonic(KeyEvent.VK_O);
		Gui.enterPressesWhenFocused(jButtonOk);
		jButtonOk.addActionListener(new ActionListener(){
			 public void actionPerformed(ActionEvent e) {
				 // Runs the validate-and-save sequence without touching the table. The dialog is
				 // then disposed whatever OkAndApply did, because an early return inside it only
				 // skips the remaining saves.
				 new OkAndApply(false);
				 mGui.stateObject.setKeyStoreDirRemoved(false);
				 mGui.stateObject.setKeyStoreDirAdded(false);
			 	 optionsDialog.dispose();
			 }
         });
        buttonPanel.add(jButtonOk);

		JButton jButtonCancel = new JButton("Cancel");
		jButtonCancel.setMnemonic(KeyEvent.VK_C);
		Gui.enterPressesWhenFocused(jButtonCancel);
		jButtonCancel.addActionListener(new ActionListener(){
			 public void actionPerformed(ActionEvent e) {
				 // Cancel clears all four flags so nothing counts as pending. Text edits live only
				 // in these widgets and are dropped with the dialog.
				 mGui.stateObject.setNewDefaultFilePath(false);
				 mGui.stateObject.setNewDefaultKeyStorePath(false);
				 mGui.stateObject.setKeyStoreDirRemoved(false);
				 mGui.stateObject.setKeyStoreDirAdded(false);
			 	 optionsDialog.dispose();
			 }
		});
		buttonPanel.add(jButtonCancel);

		Gui.enterPressesWhenFocused(jButtonApply);
		jButtonApply.addActionListener(new ActionListener(){
			 public void actionPerformed(ActionEvent e) {
				 // true also adds the keystore directory to the search-path table; only Apply
				 // disables itself, and Ok stays enabled.
				 new OkAndApply(true);
				 jButtonApply.setEnabled(false);
			 }
		});
		buttonPanel.add(jButtonApply);

		return mainPanel;
	}

	/**
	 * All work runs in the constructor and the instance is discarded. It checks or creates the
	 * encrypted-file directory and stores it, then does the same for the keystore directory and
	 * appends it to the search path. Finally it clears the default-path flags, saves, and on Apply
	 * adds a table row.
	 */
	class OkAndApply {
   		public OkAndApply(boolean ApplyCalled) {
            StateObject stateObject = mGui.stateObject;
		    String defaultFilePath = stateObject.pathToDisplay(defaultFileLocation.getText());

			// A runtime error from the File checks, such as a SecurityException, is printed and
			// aborts before anything else is stored.
			try {
				// If the directory is missing the user is asked to create it; No or a failed
				// mkdirs returns before either path is stored. mkdirs also creates missing parent
				// directories.
				if (!new File(defaultFilePath).exists()) {
					JDialog frame = optionsDialog;
					int choice = JOptionPane.showOptionDialog(frame,
							"The Encrypted Files directory does not exist."+mGui.newline+mGui.newline+
							defaultFilePath+mGui.newline+mGui.newline+ "Would you like to create it?" +mGui.newline+mGui.newline,
							"Directory does not exist",
							JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
							null, new String[]{"Yes","No",},"Yes");
					if (choice == JOptionPane.YES_OPTION) {
						//	* The 'Yes' button was pushed
						if (!new File(defaultFilePath).mkdirs()) {
							JOptionPane.showMessageDialog(frame,
								"Unable to Create the Directory:" +mGui.newline+
								defaultFilePath+mGui.newline+mGui.newline+
								"Please check the permissions or the path" +mGui.newline+
								"and try again.",
								"Unable to Create the Directory",
								JOptionPane.ERROR_MESSAGE); 
									return;
						} else {
							mGui.stateObject.setDefaultEncryptedFilePath(defaultFilePath);
						}
					} else {
						//NO
						return;
					}
				}
			} catch (Exception ex) {
				System.out.println("Unable to get fully pathed filename: " + ex);
				return;
			}
			stateObject = mGui.stateObject;
			// Stored here from the field text, which also covers a directory that already existed.
			mGui.stateObject.setDefaultEncryptedFilePath(stateObject.pathToDisplay(defaultFileLocation.getText()));
            stateObject = mGui.stateObject;
            keyStoreDirPath = stateObject.pathToDisplay(defaultKeyStoreLocation.getText());

			try {
				// A failure in this second check leaves the new encrypted-file default set in
				// StateObject but not written by saveState, which comes later.
				if (!new File(keyStoreDirPath).exists()) {
				JDialog frame = optionsDialog;
				int choice = JOptionPane.showOptionDialog(frame,
				        "The KeyStore directory does not exist."+mGui.newline+mGui.newline+
				        keyStoreDirPath+mGui.newline+mGui.newline+ "Would you like to create it?" +mGui.newline+mGui.newline,
				        "Directory does not exist",
				        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
				        null, new String[]{"Yes","No",},"Yes");
				if (choice == JOptionPane.YES_OPTION) {
				    //	* The 'Yes' button was pushed
				    if (!new File(keyStoreDirPath).mkdirs()) {
						JOptionPane.showMessageDialog(frame,
								"Unable to Create the Directory:" +mGui.newline+
								keyStoreDirPath+mGui.newline+mGui.newline+
								"Please check the permissions or the path" +mGui.newline+
								"and try again.",
								"Unable to Create the Directory",
								JOptionPane.ERROR_MESSAGE); 
							return;
				    }
				} else {
				    //NO
				    return;
				    }
				}
			} catch (Exception ex) {
	    			System.out.println("Unable to get fully pathed filename: " + ex);
	    			return;
			}
				mGui.stateObject.setDefaultKeyStoreDir(stateObject.pathToDisplay(defaultKeyStoreLocation.getText()));
				// Adding to the search path here means Ok on this tab also extends the search
				// list, not only Apply.
				mGui.stateObject.addPathToKeyStoreSearchPath(keyStoreDirPath);
		
				mGui.stateObject.setNewDefaultFilePath(false);
				mGui.stateObject.setNewDefaultKeyStorePath(false);
				// Persists both defaults and the extended search path together.
				mGui.stateObject.saveState();
				if (ApplyCalled) {
				    // The lookup compares strings exactly, so the path must be in the same
				    // normalized form as the table cells.
				    keyStoreDirPath = stateObject.pathToDisplay(keyStoreDirPath);
				    boolean entryExists = false;
				    // Scans from the last row to the first with no break; only whether a match
				    // exists matters. Rows [A, B] with keystore B set entryExists, and nothing is
				    // inserted.
				    for (int i=model.getRowCount(); i> 0;) {
						i--;
						if (keyStoreDirPath.equals(model.getValueAt(i,0))) {
					   		entryExists= true;
						}
	    			}
					if (!entryExists) {
			    		// Appended at the end of the model; the row sorter still shows it in
			    		// ascending position.
			    		model.insertRow(model.getRowCount(), new Object[]{stateObject.pathToDisplay(keyStoreDirPath)});
					}
			 	}
 			}
	}

     	/**
     	 * Search-path tab with a table of directories, Add and Remove buttons, and Ok, Cancel and
     	 * Apply. Edits change only the table model until Ok or Apply copies the model into
     	 * StateObject through modelToStringVector.
     	 */
     	public class MyPanel extends JPanel {
		 public MyPanel() {
			 go();
		 }

		 /**
		  * Called after each add or remove so the table and dialog pick up the new row count,
		  * resizing the dialog to its new preferred size.
		  */
		 public void redrawPanel() {
			 table.setModel(model);
			 table.revalidate();
			 table.setFillsViewportHeight(true);
			 Dimension dimension = table.getPreferredScrollableViewportSize();
			 table.repaint();
			 this.revalidate();
			 this.repaint();
			 optionsDialog.setSize(optionsDialog.getPreferredSize());
			 optionsDialog.repaint();
		 }

		 public void go() {
			 final JButton jButtonOk = new JButton("Ok");
			 final JButton jButtonApply = new JButton(("Apply"));
			 final JButton jButtonRemove = new JButton("Remove Directory");
			 GroupLayout layout = new GroupLayout(this);
			 this.setLayout(layout);
			 layout.setAutoCreateGaps(true);
			 layout.setAutoCreateContainerGaps(true);
			 FlowLayout flowLayout = new FlowLayout();
			 flowLayout.setAlignment(FlowLayout.LEFT);
			 final JPanel topPanel = new JPanel();
			 final JPanel panel1 = new JPanel(flowLayout);
			 final JPanel panel2 = new JPanel();
			 final JPanel panel3= new JPanel();
			 final JPanel panel4 = new JPanel();

			 layout.setHorizontalGroup(layout.createSequentialGroup()
				 .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					 .addComponent(topPanel)
					 .addComponent(panel1)
					 .addComponent(panel2)
					 .addComponent(panel3)
						 .addComponent(panel4)));

			 layout.setVerticalGroup(layout.createSequentialGroup()
				 .addComponent(topPanel)
				 .addComponent(panel1)
				 .addComponent(panel2)
				 .addComponent(panel3)
					 .addComponent(panel4));

			 topPanel.add(new JLabel("KeyStore Search Path"));

			 JTextArea textArea = new JTextArea();
			 textArea.setEditable(false);
			 textArea.setOpaque(false);
			 textArea.append("Each encrypted file contains the path to the KeyStore that was last used."+mGui.newline);
			 textArea.append("When decrypting file, if the KeyStore specified in the file is found, it will be used."+mGui.newline);
			 textArea.append("If that KeyStore is not found, a search for the KeyStore will be made in the directories below.");
			 panel1.add(textArea);

			 JPanel newpanel2 = new JPanel(new FlowLayout());
			 panel2.add(newpanel2);
			 panel2.setBorder(new TitledBorder("Directories PDS will search for KeyStores"));

			 // One row per entry of the stored search path, under a single column titled by the
			 // string argument.
			 Vector<String> tableHeading = mGui.stateObject.getKeyStoreSearchPath();
			 model = new DefaultTableModel();
			 model.addColumn("Directories to be Searched", tableHeading);

			 // Cells cannot be edited, the viewport height is capped, and any selection event
			 // enables Remove.
			 table = new JTable(model) {
				 public boolean isCellEditable(int rowIndex, int colIndex) {
					 return false;
				 }
				 public Dimension getPreferredScrollableViewportSize() {
					 Dimension size = super.getPreferredScrollableViewportSize();
					 // At the default 16-pixel row height, 3 rows give 48 pixels, but 10 rows give
					 // 160, capped to 110 with a scroll bar.
					 return new Dimension(size.width, Math.min(getPreferredSize().height, 110));
				 }
				 public void valueChanged(ListSelectionEvent e) {
					 super.valueChanged(e);
					 jButtonRemove.setEnabled(true);
				 }
			 };
			 table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
			 table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			 table.setRowSelectionAllowed(true);
			 // The auto-created sorter is replaced by an explicit one on the same model, sorted
			 // ascending by path. The view order can therefore differ from model order, which
			 // stays in insertion order.
			 table.setAutoCreateRowSorter(true);
			 table.setUpdateSelectionOnSort(true);
			 TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(table.getModel());
			 table.setRowSorter(sorter);
			 List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();

			 //Sort ascending by column 0
			 int columnIndexToSort = 0;
			 sortKeys.add(new RowSorter.SortKey(columnIndexToSort, SortOrder.ASCENDING));
			 sorter.setSortKeys(sortKeys);
			 sorter.sort();
			 JScrollPane scrollpane = new JScrollPane(table);

			 TableColumnModel columnModel = table.getColumnModel();
			 for (int i = 0; i < columnModel.getColumnCount(); i++) {
				// The loop covers every column, though this model has only one.
				columnModel.getColumn(i).setCellRenderer(new RowRenderer());
			 }

			 newpanel2.add(scrollpane);

			 JButton jButtonNew = new JButton("Add New Directory");
			 jButtonNew.setMnemonic(KeyEvent.VK_N);
			 Gui.enterPressesWhenFocused(jButtonNew);
			 jButtonNew.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// Selection 3 picks a directory, may offer to create it, and appends it if it
					// is not already listed. The chooser returns true on cancel too, so a
					// cancelled pick still sets the added flag and enables Ok and Apply.
					if (!openMenuItemActionPerformed(e, 3)) {
						System.out.println("Unable to add entry");
					} else {
						mGui.stateObject.setKeyStoreDirAdded(true);
						jButtonOk.setEnabled(true);
						jButtonApply.setEnabled(true);
						redrawPanel();
					}
                }
			});
             panel3.add(jButtonNew);

			 jButtonRemove.setMnemonic(KeyEvent.VK_R);
			 Gui.enterPressesWhenFocused(jButtonRemove);
			 jButtonRemove.setEnabled(false);
			 jButtonRemove.addActionListener(new ActionListener(){
				 public void actionPerformed(ActionEvent e) {
					  // getSelectedRow is a view index, and table.getValueAt converts it, so
					  // pathToDelete is the displayed path even when sorting reorders rows. Remove
					  // is enabled only after a selection.
					  int selectedRow = table.getSelectedRow();
					  String pathToDelete = (String) table.getValueAt(selectedRow, 0);

							int removeMe = -1;
                            // Searches the model by value because model indices differ from view
                            // indices. With no break, the lowest matching index wins: rows [A, B,
                            // A], deleting A, remove index 0.
                            for (int i=model.getRowCount(); i> 0;) {
							  i--;
							  if (pathToDelete.equals(model.getValueAt(i,0))) {
								  removeMe = i;
							  }
					  }
					  if (removeMe >= 0) {
						  model.removeRow(removeMe);
					  } else {
						  System.out.println("Error: Path to delete not found in model: " + pathToDelete);
					  }
					  // The flag is set even when no row matched.
					  mGui.stateObject.setKeyStoreDirRemoved(true);
					  // Disabled after removeRow, because the selection change that removal causes
					  // would re-enable it through valueChanged.
					  jButtonRemove.setEnabled(false);
						jButtonOk.setEnabled(true);
						jButtonApply.setEnabled(true);
					  redrawPanel();
				 }
			 });
			 panel3.add(jButtonRemove);

			 jButtonOk.setMnemonic(KeyEvent.VK_O);
			 Gui.enterPressesWhenFocused(jButtonOk);
			 jButtonOk.setEnabled(false);
			 jButtonOk.addActionListener(new ActionListener(){
				 public void actionPerformed(ActionEvent e) {
			 		// Only the table is saved here; the path fields on the other tab are not read,
			 		// though all four flags are cleared.
			 		mGui.stateObject.setKeyStoreSearchPath(modelToStringVector(model));
					mGui.stateObject.setKeyStoreDirAdded(false);
					mGui.stateObject.setKeyStoreDirRemoved(false);
					mGui.stateObject.setNewDefaultFilePath(false);
					mGui.stateObject.setNewDefaultKeyStorePath(false);
					mGui.stateObject.saveState();
					optionsDialog.dispose();
				 }
			 });
			 panel4.add(jButtonOk);

			 JButton jButtonCancel = new JButton("Cancel");
			 jButtonCancel.setMnemonic(KeyEvent.VK_C);
			 Gui.enterPressesWhenFocused(jButtonCancel);
			 jButtonCancel.addActionListener(new ActionListener(){
				 public void actionPerformed(ActionEvent e) {
					// The stored search path is untouched because setKeyStoreSearchPath is not
					// called, so unapplied table edits are dropped.
					mGui.stateObject.setKeyStoreDirAdded(false);
					mGui.stateObject.setKeyStoreDirRemoved(false);
					mGui.stateObject.setNewDefaultFilePath(false);
					mGui.stateObject.setNewDefaultKeyStorePath(false);
					optionsDialog.dispose();
				 }
			 });
			 panel4.add(jButtonCancel);

			 Gui.enterPressesWhenFocused(jButtonApply);
			 jButtonApply.setMnemonic(KeyEvent.VK_A);
			 jButtonApply.setEnabled(false);
			 jButtonApply.addActionListener(new ActionListener(){
				 public void actionPerformed(ActionEvent e) {
					// Unlike Ok, this leaves the two default-path flags as they are and keeps the
					// dialog open.
					mGui.stateObject.setKeyStoreSearchPath(modelToStringVector(model));
					mGui.stateObject.setKeyStoreDirAdded(false);
					mGui.stateObject.setKeyStoreDirRemoved(false);
					mGui.stateObject.saveState();
					jButtonApply.setEnabled(false);
				 }
			 });
			 panel4.add(jButtonApply);
		 }
	}

	/**
	 * This walks rows in model order, the order the stored search path was loaded in. For example,
	 * rows [A, B, C] give [A, B, C].
	 */
	Vector<String> modelToStringVector(DefaultTableModel model) {
		// Each cell is cast to String; rows come from the stored vector or from inserted path
		// strings.
		Vector<String> vector = new Vector<String>();
		for(int i = 0; i < model.getRowCount(); i++) {
			vector.add((String)model.getValueAt(i, 0));	    		}
		return vector;
	}

	/**
	 * Shows each cell's full path as its tooltip, useful when the column is narrower than the
	 * path.
	 */
	class RowRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column) {
			// The superclass sets the text and selection colours on this same renderer, which is
			// then returned.
			super.getTableCellRendererComponent(
				table,
				value,
				isSelected,
				hasFocus,
				row,
				column);
			// row is a view index, and table.getValueAt takes a view index, so the tooltip matches
			// the displayed row.
			setToolTipText((String)table.getValueAt(row,0));
			return this;
		}
	}

	/**
	 * chooserFrame parents every directory chooser and frame parents the tab-switch prompts;
	 * neither is shown.
	 */
	JFrame chooserFrame = new JFrame();
	JFrame frame = new JFrame();

	/**
	 * Shows a directory-only chooser and applies the choice by selection code: 1 fills the
	 * encrypted-file field, 2 the keystore field, 3 the search-path table. It returns true on
	 * success, on cancel, and when creating a missing directory is declined for 3. It returns
	 * false on a chooser error, a failed mkdirs, an exception or an unknown code.
	 */
	private boolean openMenuItemActionPerformed(ActionEvent evt, int selection) {
		// The chooser starts in the encrypted-file default for 1 and in the keystore default for
		// any other code.
		JFileChooser chooser = new JFileChooser(mGui.stateObject.getDefaultEncryptedFilePath());
		if (selection != 1) {
			chooser = new JFileChooser(mGui.stateObject.getDefaultKeyStoreDir());
		}

	chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	chooser.setDialogTitle("Directory to Add");
	chooser.setApproveButtonText("Select");

    int returnVal = chooser.showOpenDialog(chooserFrame);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
			if (selection == 1) {
				// A trailing separator is appended, so /x/keys is stored as /x/keys/. The
				// duplicate scans compare exactly, so these two forms would be separate rows.
				String selectedFile = (chooser.getSelectedFile()).getPath()+File.separator;
				selectedFile = mGui.stateObject.pathToDisplay(selectedFile);
				defaultFileLocation.setText(selectedFile);
		   		defaultFileLocation.setEnabled(true);
		   		defaultFileLocation.repaint();
		   		return true;
			} else if (selection == 2) {
	    		String selectedFile = (chooser.getSelectedFile()).getPath()+File.separator;
				selectedFile = mGui.stateObject.pathToDisplay(selectedFile);
		   		defaultKeyStoreLocation.setText(selectedFile);
		   		defaultKeyStoreLocation.setEnabled(true);
		   		defaultKeyStoreLocation.repaint();
		   		return true;
			} else if (selection == 3) {
	    		String selectedFile = (chooser.getSelectedFile()).getPath()+File.separator;
				selectedFile = mGui.stateObject.pathToDisplay(selectedFile);
				// The duplicate check runs before the existence check, so a listed directory can
				// still be offered for creation.
				boolean entryExists = false;
			for (int i=model.getRowCount(); i> 0;) {
					i--;
					if (selectedFile.equals(model.getValueAt(i,0))) {
						entryExists= true;
					}
	    	}
			try {
				// A chooser can return a typed name that does not exist yet, so the user is
				// offered to create it.
				if (!new File(selectedFile).exists()) {
		 			JFrame frame = new JFrame();
				int choice = JOptionPane.showOptionDialog(frame,
					"The KeyStore directory does not exist."+mGui.newline+mGui.newline+
					selectedFile+mGui.newline+mGui.newline+ "Would you like to create it?" +mGui.newline+mGui.newline,
					"Directory does not exist",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
					null, new String[]{"Yes","No",},"Yes");
					// No returns true without inserting, so the caller still sets the added flag.
					if (choice == JOptionPane.YES_OPTION) {
						//	* The 'Yes' button was pushed
						if (!new File(selectedFile).mkdirs()) {
							JOptionPane.showMessageDialog(frame,
								"Unable to Create the Directory:" +mGui.newline+
								selectedFile+mGui.newline+mGui.newline+
								"Please check the permissions or the path" +mGui.newline+
								"and try again.",
								"Unable to Create the Directory",
								JOptionPane.ERROR_MESSAGE); 
									return false;
						}
					} else {
						//NO
						return true;
					}
				}
			} catch (Exception ex) {
					System.out.println("Unable to get fully pathed filename: " + ex);
					return false;
			}
			// A duplicate is skipped silently, but the method still returns true.
			if (!entryExists) {
		    	model.insertRow(model.getRowCount(), new Object[]{selectedFile});
			}
			table.setModel(model);
			table.revalidate();
			table.setFillsViewportHeight(true);
			Dimension dimension = table.getPreferredScrollableViewportSize();
			table.repaint();
			return true;
			} else {
				System.out.print("Unknown action requested: " + selection +mGui.newline);
                return false;
			}
		} else if (returnVal == JFileChooser.CANCEL_OPTION) {
			// Cancel counts as success, so the callers proceed as if a choice was made.
			return true;
		} else {
		    // Any other chooser result, such as ERROR_OPTION, is printed and reported as failure.
		    System.out.print("Error: " + returnVal +mGui.newline);
			return false;
		}
	}
}
