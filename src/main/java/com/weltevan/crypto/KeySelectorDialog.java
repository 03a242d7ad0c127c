package com.weltevan.crypto;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Lists the key entries of one KeyStore. The chosen alias is written into both the CryptoFile and
 * the alias field of the calling CreateFileDialog.
 */
class KeySelectorDialog extends JDialog {

	private final CreateFileDialog createFileDialog;

	final JButton jButtonSelect = new JButton("Select");

	/**
	 * When pModal is true, the constructor does not return until the dialog closes, because
	 * setVisible(true) blocks.
	 */
	public KeySelectorDialog(CreateFileDialog pParent, JFrame pOwner, boolean pModal, CryptoFile pCryptoFile) {

		//NOTE: The owner property allows the JDialog to be on top of other open windows
		//and keeps the JDialog from becoming invisible behind other windows or the main Gui.
		//The calling Class must send the JFrame (javax.swing.JFrame) that instantiated this JDialog.
		super(pOwner, pModal);

		createFileDialog = pParent;

		// If the KeyStore yields no entries, the dialog is never packed or shown. The caller
		// learns this from the cancel flag in StateObject.
		if(initComponents(pCryptoFile)){
			// Pack before centring, because setLocationRelativeTo needs the final size.
			pack();

			//Center the dialog over the parent GUI.
			setLocationRelativeTo(pOwner);

			setTitle("Professional Data Security (PDS) - Select Key from KeyStore");
			setVisible(true);
		}
	}

	boolean initComponents(final CryptoFile pCryptoFile) {

		//Key entries recovered from the KeyStore.
		String[][] keyStoreData = null;

		//Create and set up the primary (content) panel.
		JPanel selectKeyPanel = new JPanel();

		//Create the group layout manager.
		GroupLayout selectKeyPanelLayout = new GroupLayout(selectKeyPanel);

		//Set the layout object for the primary panel.
		selectKeyPanel.setLayout(selectKeyPanelLayout);

		//Turn on automatically adding gaps between components.
		selectKeyPanelLayout.setAutoCreateGaps(true);

		//Turn on automatically creating gaps between components that touch
		//the edge of the container and the container.
		selectKeyPanelLayout.setAutoCreateContainerGaps(true);

		//Add the primary panel to the dialog.
		add(selectKeyPanel);

		//Flow Layout Managers used as a filler to keep items on the left
		//even if the screen/window is resized and ends up larger than the default.
		final FlowLayout theFlow  = new FlowLayout();
		theFlow.setAlignment(FlowLayout.LEFT);

		//Sub-panels for separating the vertical sections of the GUI.
		final JPanel titlePanel = new JPanel();
		final JPanel keySelectPanel = new JPanel(theFlow);
		final JPanel actionButtonPanel = new JPanel();

		//Add the sub-panels to the main panel.  This specifies the
		//horizontal relationship (parallel) and defines the horizontal
		//layout for the primary panel.
		selectKeyPanelLayout.setHorizontalGroup(selectKeyPanelLayout.createSequentialGroup().addGroup(selectKeyPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(titlePanel)
				.addComponent(keySelectPanel)
				.addComponent(actionButtonPanel)
				)
		);
		//Add the sub-panels to the main panel.  This specifies the
		//vertical relationship (sequential) and defines the vertical
		//layout for the primary panel.
		selectKeyPanelLayout.setVerticalGroup(selectKeyPanelLayout.createSequentialGroup()
				.addComponent(titlePanel)
				.addComponent(keySelectPanel)
				.addComponent(actionButtonPanel)
		);

		//Create a Title label and add it to the panel.
		final JLabel pageTitle = new JLabel("Select Key from KeyStore");
		titlePanel.add(pageTitle);

		//Create a panel inside keySelectPanel to hold the table.
		final JPanel mainKeyPanel = new JPanel(new FlowLayout());
		keySelectPanel.add(mainKeyPanel);
		keySelectPanel.setBorder(new TitledBorder("Select a Key"));

		//Retrieve the key entries from the KeyStore.
		try {
			CryptoKeyStore theCks = new CryptoKeyStore();

			// Any exception while reading the KeyStore is swallowed and leaves keyStoreData null,
			// which the check below reports.
			keyStoreData = theCks.getKeyStore(pCryptoFile.getKsName(), pCryptoFile.getKsPass());

		} catch (Exception ex) { }

		//Check if we were able to recover any Keys before continuing.
		if(keyStoreData == null){
			// The caller sees this failure the same way as a Cancel press.
			StateObject.setFileChooserCancel(true);
			JOptionPane.showMessageDialog(createFileDialog.mGui.mainFrame, "Unable to recover any Keys from this KeyStore." + createFileDialog.mGui.newline + createFileDialog.mGui.newline + "Try again with different credentials or" + createFileDialog.mGui.newline + "select a different KeyStore.", "No Keys Recovered", JOptionPane.WARNING_MESSAGE);
			return(false);
		}

		// On selection, column 1 is read back as the key alias, so rows from getKeyStore must hold
		// the alias in their second position.
		final String[] columnNames = {"Created",
				"Key Alias"};

		//Add rows to the table.
		final DefaultTableModel tableModel = new DefaultTableModel(keyStoreData, columnNames);
		
		//Create the table.
		final JTable table = new JTable(tableModel){
			// Read-only cells stop a double-click from starting an edit, so the double-click can
			// act as Select.
			public boolean isCellEditable(int row, int column){  
				return false;  
			}
			public Dimension getPreferredScrollableViewportSize(){
				Dimension superDimension = super.getPreferredScrollableViewportSize();
				// Caps the visible height at 110 pixels. Shorter tables shrink to fit and longer
				// ones scroll.
				return new Dimension(superDimension.width, Math.min(getPreferredSize().height, 110));
			}
			// Overrides JTable's own selection handling, so super must still run. Select is
			// enabled while a row is selected.
			public void valueChanged(ListSelectionEvent e) {
				super.valueChanged(e);
				jButtonSelect.setEnabled(getSelectedRow() >= 0);
			}
		};

		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setRowSelectionAllowed(true);
		table.setAutoCreateRowSorter(true);
		table.setUpdateSelectionOnSort(true);
		// Replaces the sorter created by setAutoCreateRowSorter so that a comparator can be set on
		// it.
		final TableRowSorter<TableModel> sorter  = new TableRowSorter<TableModel>(table.getModel());
		table.setRowSorter(sorter);
		sorter.setComparator(0, new Comparator<String>(){
			public int compare( String o1, String o2 ){
				try{
					// Column 0 holds dates as strings. A value that Date(String) cannot parse
					// makes the pair compare as equal.
					return (new Date(o1)).compareTo(new Date(o2));
				} catch (Exception ex){
					System.out.println("Error comparing dates in JTable");
					return(0);
				}
			}
		} );

		List <RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
		sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
		sorter.setSortKeys(sortKeys);
		sorter.sort();

		//Ask to be notified of selection changes.
		ListSelectionModel rowSelectionModel = table.getSelectionModel();
		rowSelectionModel.addListSelectionListener(new ListSelectionListener() {
			class SharedListSelectionHandler implements ListSelectionListener {
				public void valueChanged(ListSelectionEvent e) { 
					ListSelectionModel lsm = (ListSelectionModel)e.getSource();
				}
			}

			public void valueChanged(ListSelectionEvent e) {
			}
		});

		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					// getSelectedRow gives a view index and JTable.getValueAt takes view
					// coordinates, so the alias matches the clicked row even after sorting.
					int selectedRow = table.getSelectedRow();            	
					pCryptoFile.setKeyAlias(table.getValueAt(selectedRow, 1).toString());
					createFileDialog.keyAliasNameField.setText(pCryptoFile.getKeyAlias());
					createFileDialog.keyAliasNameField.repaint();
					
					setVisible(false);
					dispose();
				}
			}
		});

		//Add the scroll pane. Default policies and sizes.
		mainKeyPanel.add(new JScrollPane(table));

		jButtonSelect.setMnemonic(KeyEvent.VK_S);
		Gui.enterPressesWhenFocused(jButtonSelect);
		// Stays disabled until a row is selected, so the handler below never gets -1 from
		// getSelectedRow().
		jButtonSelect.setEnabled(false);
		jButtonSelect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {

				//Get the row selected.
				int selectedRow = table.getSelectedRow();            	

				//Get the keyAlias using the selectedRow index.
				pCryptoFile.setKeyAlias(table.getValueAt(selectedRow, 1).toString());
				createFileDialog.keyAliasNameField.setText(pCryptoFile.getKeyAlias());
				createFileDialog.keyAliasNameField.repaint();

				setVisible(false);
				dispose();
			}
		});
		actionButtonPanel.add(jButtonSelect);

		final JButton jButtonCancel = new JButton("Cancel");
		jButtonCancel.setMnemonic(KeyEvent.VK_C);
		Gui.enterPressesWhenFocused(jButtonCancel);
		jButtonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Sets the same flag as the no-keys path.
				StateObject.setFileChooserCancel(true);
				setVisible(false);
				dispose();
			}
		});
		actionButtonPanel.add(jButtonCancel);		
		
		return(true);
	}
}
