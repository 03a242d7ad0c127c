/*
 * Builds and runs a modal Swing dialog that gathers the name of a new PDS file, or of an existing
 * file or directory to encrypt, along with a destination, an output format or compression level,
 * and a key store with an alias. The constructor lays out the panels according to the runtime
 * subtype of the CryptoFile and wires the listeners, then shows the dialog, so the constructor
 * returns only after the dialog is hidden. createFile reads the widgets back, fills in the
 * CryptoFile, verifies the key store and asks for passwords. It then hands a native file to
 * createNewFileActionPerformed and an external file to CryptoFileExternal.encryptFile. The steps
 * share the widget fields, the single CryptoFile passed through every call, and a static cancel
 * flag on StateObject that each modal step reads and resets.
 */
package com.weltevan.crypto;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.undo.UndoManager;

/**
 * The widgets are fields rather than constructor locals because createFile reads their state after
 * the user acts, long after the constructor has laid them out.
 */
class CreateFileDialog {
	Gui				mGui;
	/**
	 * Modal dialog owned by the main frame. Cancel hides and disposes it, as do the later steps of
	 * createFile and a failed directory creation.
	 */
	JDialog			createFileDialog;
	
	/**
	 * Create starts enabled. It is disabled when no defaults exist, and enabled again once the key
	 * store chain completes or the default-key box is ticked.
	 */
	JButton jButtonCreate = new JButton("Create");
	
	/**
	 * For native files this holds the new file name. For external files it holds the source path.
	 * createFile treats text containing / or \ as a full path and any other text as a name inside
	 * the default encrypted-files directory.
	 */
	final  JTextField		cryptoFileNameField		= new JTextField("", 25);
	final  JTextField		keyStoreNameField		= new JTextField("", 20);
	final  JTextField		keyAliasNameField		= new JTextField(20);
	final  JTextField		encryptToRawDeviceField	= new JTextField("", 35);
	final  JTextField		encryptToSelectedDirField	= new JTextField("", 35);
	/**
	 * The four destination boxes act as a radio group through their listeners. The constructor
	 * re-sets their selection only for external files, leaving default-directory ticked and the
	 * rest cleared.
	 */
	JCheckBox			encryptToDefaultDir	= new JCheckBox("Create in the encrypted files default directory", true);
	JCheckBox			encryptToSameDir	= new JCheckBox("Create in the same directory as the source", true);
	JCheckBox			encryptToRawDevice	= new JCheckBox("Create on a tape drive or other raw device", true);
	JCheckBox			encryptToSelectedDir	= new JCheckBox("Select a directory", true);
	/**
	 * For external files the constructor leaves Binary ticked and clears Base64. createFile
	 * rejects the case where neither is ticked for a file source.
	 */
	JCheckBox			encryptBinary				= new JCheckBox("Binary", true);
	JCheckBox			encryptBase64				= new JCheckBox("Base64", true);
	/**
	 * When ticked, createFile copies the default key store and alias from the state object into
	 * the CryptoFile, overriding anything chosen with the key store button.
	 */
	JCheckBox useDefaultKeyCheckBox		= new JCheckBox("", true);
	
	/**
	 * createFile parses the selected entry with Integer.parseInt, so every entry must stay a
	 * decimal integer string. Picking "6", for example, yields setCompressionLevel(6).
	 */
	String[] zipLevel = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
	JComboBox compressionLevel = new JComboBox(zipLevel);
	
	String			newline						= System.getProperty("line.separator");
	
	
	/**
	 * Constructor for the Create New File Dialog
	 */
	public CreateFileDialog(Gui gui, final CryptoFile cryptoFile)
	{
		// The anonymous listeners below capture cryptoFile, which is why the parameter is final.
		// Every listener therefore acts on the same object the caller passed in.
		mGui = gui;
		
		/*
		 * Create the Create New File Dialog and Set the Layout
		 */
		createFileDialog = new JDialog(mGui.mainFrame, "Create a New File", true);
		// All six section panels live in this content pane. For native files the destination and
		// format panels are still laid out, but left empty.
		JPanel contentPane = new JPanel();
		createFileDialog.getContentPane().add(contentPane);
		
		GroupLayout gl_contentPane = new GroupLayout(contentPane);
		contentPane.setLayout(gl_contentPane);
		gl_contentPane.setAutoCreateGaps(true);
		gl_contentPane.setAutoCreateContainerGaps(true);
		
		FlowLayout flowLayoutLeft = new FlowLayout();
		flowLayoutLeft.setAlignment(FlowLayout.LEFT);
		FlowLayout flowLayoutRight= new FlowLayout();
		flowLayoutRight.setAlignment(FlowLayout.RIGHT);
		
		/*
		 * Create the Panels to Contain the Items of the Create New File Dialog
		 */
		JPanel titlePanel = new JPanel();
		JPanel namePanel = new JPanel(flowLayoutLeft);
		JPanel destinationPanel = new JPanel(new GridLayout(3, 1, 0, 0));
		JPanel formatPanel = new JPanel(new GridLayout(1, 2, 0, 0));
		JPanel keyPanel = new JPanel(new GridLayout(3, 3, 0, 0));
		JPanel buttonPanel = new JPanel();
		
		// GroupLayout needs every component in both a horizontal and a vertical group. The panels
		// appear once in each, in the same order, forming one left-aligned column stacked top to
		// bottom.
		gl_contentPane.setHorizontalGroup( 
				gl_contentPane.createSequentialGroup() 
						.addGroup(gl_contentPane.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(titlePanel)
								.addComponent(namePanel)
												.addComponent(destinationPanel)
												.addComponent(formatPanel)
								.addComponent(keyPanel)
								.addComponent(buttonPanel)));
		
		gl_contentPane.setVerticalGroup(gl_contentPane.createSequentialGroup()
				.addComponent(titlePanel)
				.addComponent(namePanel)
								.addComponent(destinationPanel)
								.addComponent(formatPanel)
				.addComponent(keyPanel)
				.addComponent(buttonPanel));
		
		/*
		 * Add the Text to the Titled Panel
		 */
		JLabel titleLabel = null;
		
		// The title depends on the subtype and, for external files, on the output format the
		// caller set before opening the dialog.
		if(cryptoFile instanceof CryptoFileNative)
		{
			titleLabel = new JLabel("Create a New PDS File");
			createFileDialog.setTitle("Professional Data Security (PDS) - Create New File");
		}
		else if(cryptoFile instanceof CryptoFileExternal)
		{
			// Before createFile runs, kBINARY marks a single file to encrypt and any other value a
			// directory.
			if(((CryptoFileExternal)cryptoFile).getEncryptedOutputFormat() == CryptoFileExternal.kBINARY)
			{
				titleLabel = new JLabel("Encrypt an Existing File");
				createFileDialog.setTitle("Professional Data Security (PDS) - Encrypt Existing File");
			}
			else
			{
				titleLabel = new JLabel("Encrypt an Existing Directory");
				createFileDialog.setTitle("Professional Data Security (PDS) - Encrypt Existing Directory");
			}
		}
		
		titlePanel.add(titleLabel);
		
		/*
		 * Panel to Display and Locate of the Cryptographic File
		 */
		namePanel.setBorder(new TitledBorder("Filename"));
		
		// Only kZIP relabels the border as Directory, matching the directory-only chooser mode
		// selected further down.
		if(cryptoFile instanceof CryptoFileExternal)
			if(((CryptoFileExternal)cryptoFile).getEncryptedOutputFormat() == CryptoFileExternal.kZIP)
				namePanel.setBorder(new TitledBorder("Directory"));
			
		JPanel nameChoicePanel = new JPanel(flowLayoutLeft);
		namePanel.add(nameChoicePanel);

		
		JLabel nameLabel = null;
		
		if(cryptoFile instanceof CryptoFileNative)
		{
			nameLabel = new JLabel("Name of new file: ");
		}
		else if(cryptoFile instanceof CryptoFileExternal)
		{
			if(((CryptoFileExternal)cryptoFile).getEncryptedOutputFormat() == CryptoFileExternal.kBINARY)
				nameLabel = new JLabel("File to encrypt: ");
			else
				nameLabel = new JLabel("Directory to encrypt: ");
		}

		nameChoicePanel.add(nameLabel);
		
		/*
		 * Text Field to Display the Cryptographic File Name
		 */ 
		nameChoicePanel.add(cryptoFileNameField);

		/*
		 * Locate of new or existing cryptographic file 
		 */
		JButton newCryptoFileButton = new JButton(Gui.createImageIcon("images/open.gif"));
		Gui.enterPressesWhenFocused(newCryptoFileButton);
		
		// The mode code tells newCryptoFileActionPerformed which chooser to build. 0 adds key
		// store and PDS filters for native files. 1 uses the default file mode for an external
		// file. 2 switches to directories only for an external directory.
		if(cryptoFile instanceof CryptoFileNative)
		{
			newCryptoFileButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					newCryptoFileActionPerformed(e, 0, cryptoFile);
				}
			});
		}
		else if(cryptoFile instanceof CryptoFileExternal)
		{
			if(((CryptoFileExternal)cryptoFile).getEncryptedOutputFormat() == CryptoFileExternal.kBINARY)
			{
				newCryptoFileButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						newCryptoFileActionPerformed(e, 1, cryptoFile);
					}
				});
			}
			else
			{
				newCryptoFileButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						newCryptoFileActionPerformed(e, 2, cryptoFile);
					}
				});
			}

		}
		
		newCryptoFileButton.setToolTipText("Create New File");
		
		nameChoicePanel.add(newCryptoFileButton);
		
		/*
		 * Panel to Select the Destination for the Encrypted Data
		 */
		if(cryptoFile instanceof CryptoFileExternal)
		{
			final CryptoFileExternal cryptoFileExternal = (CryptoFileExternal)cryptoFile;
			
			destinationPanel.setBorder(new TitledBorder("Destination for the Encrypted Data"));

			final JButton selectOutputDirectory = new JButton(Gui.createImageIcon("images/open.gif"));
			final JButton selectOutputDevice = new JButton(Gui.createImageIcon("images/open.gif"));
			
			// Each destination listener clears the other three boxes and enables only its own text
			// field and chooser button. Unticking default-directory or same-directory leaves no
			// box ticked, and createFile rejects that with a prompt.
			JPanel encryptToDefaultDirPanel = new JPanel(new GridLayout(2, 1, 0, 0));
			
			encryptToDefaultDir.setSelected(true);
			encryptToDefaultDir.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if(encryptToDefaultDir.isSelected())
					{
						// Encrypt to Source Directory or Specific Directory is Not Used
						encryptToSameDir.setSelected(false);
						encryptToSelectedDir.setSelected(false);
						encryptToSelectedDirField.setEditable(false);
						selectOutputDirectory.setEnabled(false);
						
						// Raw Device is Not Used
						encryptToRawDevice.setSelected(false);
						encryptToRawDeviceField.setEditable(false);
						selectOutputDevice.setEnabled(false);					
					}
				}
			});
			encryptToDefaultDirPanel.add(encryptToDefaultDir);
			
			encryptToSameDir.setSelected(false);
			encryptToSameDir.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if(encryptToSameDir.isSelected())
					{
						// Default Dir or Specific Directory is Not Used
						encryptToDefaultDir.setSelected(false);
						encryptToSelectedDir.setSelected(false);
						encryptToSelectedDirField.setEditable(false);
						selectOutputDirectory.setEnabled(false);
						
						// Raw Device is Not Used
						encryptToRawDevice.setSelected(false);
						encryptToRawDeviceField.setEditable(false);
						selectOutputDevice.setEnabled(false);					
					}
				}
			});
			encryptToDefaultDirPanel.add(encryptToSameDir);
			
			destinationPanel.add(encryptToDefaultDirPanel);
			
			
			// A directory source cannot use the same-directory destination, so that box is
			// disabled for kZIP.
			if(cryptoFile instanceof CryptoFileExternal)
				if(((CryptoFileExternal)cryptoFile).getEncryptedOutputFormat() == CryptoFileExternal.kZIP)
					encryptToSameDir.setEnabled(false);
			
			
			JPanel encryptToSelectedDirPanel = new JPanel(new GridLayout(2, 1, 0, 0));

			JPanel selectedOutputDirectory = new JPanel(flowLayoutRight);
			
			encryptToSelectedDir.setSelected(false);
			encryptToSelectedDir.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if(encryptToSelectedDir.isSelected())
					{
						// Default Dir or Same Source Dir is Not Used
						encryptToDefaultDir.setSelected(false);
						encryptToSameDir.setSelected(false);
						encryptToSelectedDirField.setEditable(true);
						selectOutputDirectory.setEnabled(true);
						
						// Raw Device is Not Used
						encryptToRawDevice.setSelected(false);
						encryptToRawDeviceField.setEditable(false);
						selectOutputDevice.setEnabled(false);					
					}
					else
					{
						encryptToSelectedDirField.setEditable(false);
						selectOutputDirectory.setEnabled(false);
					}
				}
			});
			encryptToSelectedDirPanel.add(encryptToSelectedDir);
			
			// The selected-directory field starts read-only. Only ticking its box makes it
			// editable.
			encryptToSelectedDirField.setEditable(false);
			selectedOutputDirectory.add(encryptToSelectedDirField);
			
			Gui.enterPressesWhenFocused(selectOutputDirectory);
			selectOutputDirectory.setEnabled(false);
			// This chooser opens at the default encrypted-files path and allows directories only.
			selectOutputDirectory.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Choose the Output Directory
					JFrame parent = new JFrame();
					JFileChooser fc = new JFileChooser(mGui.stateObject.getDefaultEncryptedFilePath());
					fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					fc.setApproveButtonText("Select");
					
					int returnVal = fc.showOpenDialog(parent);
	
					// Display the Selected Directory
					if(returnVal == JFileChooser.APPROVE_OPTION)
					{
						// The separator is appended because createFile later builds the
						// destination by appending the file name straight onto getEncFilePath. For
						// example, "/out" becomes "/out/", and then "/out/a.txt.PDS".
						String selectedDirectory = fc.getSelectedFile().getPath() + mGui.fileSeparator;
						cryptoFileExternal.setEncFilePath(selectedDirectory);
						
						encryptToSelectedDirField.setText(cryptoFileExternal.getEncFilePath());
						encryptToSelectedDirField.setCaretPosition(0);
					}
				}
			});
			selectedOutputDirectory.add(selectOutputDirectory);
			
			encryptToSelectedDirPanel.add(selectedOutputDirectory);
			
			destinationPanel.add(encryptToSelectedDirPanel);
			
			JPanel encryptToRawDevicePanel = new JPanel(new GridLayout(2, 1, 0, 0));

			JPanel selectedOutputDevice = new JPanel(flowLayoutRight);
			
			encryptToRawDevice.setSelected(false);
			// Ticking raw device clears the three directory boxes and unlocks only the device
			// field and its button. Unticking it locks them again.
			encryptToRawDevice.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if(encryptToRawDevice.isSelected())
					{
						// Default Dir or Same Source Dir or Selected Dir is Not Used
						encryptToDefaultDir.setSelected(false);
						encryptToSameDir.setSelected(false);
						encryptToSelectedDir.setSelected(false);
						encryptToSelectedDirField.setEditable(false);
						selectOutputDirectory.setEnabled(false);
						
						// Raw Device is Used
						encryptToRawDeviceField.setEditable(true);
						selectOutputDevice.setEnabled(true);					
					}
					else
					{
						encryptToRawDeviceField.setEditable(false);
						selectOutputDevice.setEnabled(false);
					}
				}
			});
			encryptToRawDevicePanel.add(encryptToRawDevice);
			
			encryptToRawDeviceField.setEditable(false);
			selectedOutputDevice.add(encryptToRawDeviceField);
			
			Gui.enterPressesWhenFocused(selectOutputDevice);
			selectOutputDevice.setEnabled(false);
			// Unlike the directory chooser, this one selects files and appends no separator,
			// because a device path is used verbatim as the destination.
			selectOutputDevice.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Choose the Output Device
					JFrame parent = new JFrame();
					JFileChooser fc = new JFileChooser(mGui.stateObject.getDefaultEncryptedFilePath());
					fc.setApproveButtonText("Select");
					
					int returnVal = fc.showOpenDialog(parent);
	
					// Display the Selected Device
					if(returnVal == JFileChooser.APPROVE_OPTION)
					{
						String selectedDevice = fc.getSelectedFile().getPath();
						cryptoFileExternal.setEncFilePath(selectedDevice);
						
						encryptToRawDeviceField.setText(cryptoFileExternal.getEncFilePath());
						encryptToRawDeviceField.setCaretPosition(0);
					}
				}
			});
			selectedOutputDevice.add(selectOutputDevice);
			
			encryptToRawDevicePanel.add(selectedOutputDevice);
			
			destinationPanel.add(encryptToRawDevicePanel);
			
			
			
			
			/*
			 * Panel to Set the Type of Output for the Encrypted File
			 */
			formatPanel.setBorder(new TitledBorder("Output Format"));
			
			if(cryptoFile instanceof CryptoFileExternal)
				if(((CryptoFileExternal)cryptoFile).getEncryptedOutputFormat() == CryptoFileExternal.kZIP)
					formatPanel.setBorder(new TitledBorder("Compression Level"));
			
			// The label and combo box are shown only for kZIP sources, where they replace the
			// Binary/Base64 pair.
			final JLabel compressionLevelLabel = new JLabel("Select the Level of Compression (0=none)   ");
			
			JPanel encryptFileFormatPanel = new JPanel(new GridLayout(2, 1, 0, 0));
			
			encryptBinary.setSelected(true);
			// Binary and Base64 exclude each other through these listeners. Either one can be
			// unticked so that neither is selected, which createFile rejects for file sources.
			encryptBinary.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if(encryptBinary.isSelected())
					{
						encryptBase64.setSelected(false);
						compressionLevelLabel.setEnabled(false);
						compressionLevel.setEnabled(false);						
					}
				}
			});

			encryptBase64.setSelected(false);
			encryptBase64.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if(encryptBase64.isSelected())
					{
						encryptBinary.setSelected(false);
						compressionLevelLabel.setEnabled(false);
						compressionLevel.setEnabled(false);						
					}
				}
			});

			// The compression panel starts at index 0, the first entry, and is enabled.
			JPanel zipLevelPanel = new JPanel(flowLayoutLeft);
			zipLevelPanel.add(compressionLevelLabel);
			compressionLevelLabel.setEnabled(true);
			compressionLevel.setSelectedIndex(0);
			compressionLevel.setEnabled(true);
			zipLevelPanel.add(compressionLevel);
			
			// A kZIP source shows only the compression level. Any other format shows the
			// Binary/Base64 choice.
			if(cryptoFile instanceof CryptoFileExternal)
			{
				if(((CryptoFileExternal)cryptoFile).getEncryptedOutputFormat() == CryptoFileExternal.kZIP)
					formatPanel.add(zipLevelPanel);
				else
				{
					encryptFileFormatPanel.add(encryptBinary);
					encryptFileFormatPanel.add(encryptBase64);
					formatPanel.add(encryptFileFormatPanel);
				}
			}
			else
			{
				encryptFileFormatPanel.add(encryptBinary);
				encryptFileFormatPanel.add(encryptBase64);
				formatPanel.add(encryptFileFormatPanel);
			}
		}
		
		/*
		 * Panel to Display and Locate the Associated Keystore and Alias
		 */
		keyPanel.setBorder(new TitledBorder("Associate with this Encryption Key"));

		JPanel useDefaultKeyStorePanel = new JPanel(flowLayoutLeft);
		keyPanel.add(useDefaultKeyStorePanel);
				
		useDefaultKeyStorePanel.add(new JLabel("Use My Default Key"));
		
		// When defaults exist, pressing Enter in the name field hides the dialog and runs
		// createFile, but only when the field holds some text.
		if(mGui.stateObject.getHaveDefaults())
		{
			cryptoFileNameField.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if(!cryptoFileNameField.getText().equals(""))
					{
						createFileDialog.setVisible(false);
						
						createFile(e, cryptoFile);
					}
				}
			});
		}
		else
		{	
			// Without defaults there is no default key to use, so Create stays disabled until the
			// key store chain below finishes.
			useDefaultKeyCheckBox.setEnabled(false);
			useDefaultKeyCheckBox.setSelected(false);
			jButtonCreate.setEnabled(false);
		}
			
		useDefaultKeyStorePanel.add(useDefaultKeyCheckBox);

		JPanel associateKeyStorePanel = new JPanel(flowLayoutLeft);
		keyPanel.add(associateKeyStorePanel);
		
		associateKeyStorePanel.add(new JLabel("KeyStore that contains the Key: "));
		
		// Text Field to Display the Associated KeyStore Name
		associateKeyStorePanel.add(keyStoreNameField);
		keyStoreNameField.setEditable(false);
		
		// Locate the Associated KeyStore
		final JButton selectKeyStoreButton = new JButton(Gui.createImageIcon("images/open.gif"));
		Gui.enterPressesWhenFocused(selectKeyStoreButton);
		
		// With defaults, the default-key box starts ticked, so the manual key store button starts
		// disabled.
		if(mGui.stateObject.getHaveDefaults())
			selectKeyStoreButton.setEnabled(false);
		
		// Ticking the box enables Create at once. Unticking it enables Create only if the
		// CryptoFile already holds a key alias, for example one set by an earlier pass through the
		// key store chain.
		useDefaultKeyCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(useDefaultKeyCheckBox.isSelected())
				{
					selectKeyStoreButton.setEnabled(false);
					jButtonCreate.setEnabled(true);
				}
				else if(!useDefaultKeyCheckBox.isSelected())
				{
					selectKeyStoreButton.setEnabled(true);
					
					if(cryptoFile.getKeyAlias() != null)
						jButtonCreate.setEnabled(true);
					else
						jButtonCreate.setEnabled(false);
				}
			}
		});
		
		// The chain runs in a fixed order: choose the key store file, then a modal AuthDialog,
		// then the KeySelectorDialog, then a second AuthDialog. After each modal step the static
		// cancel flag is read and reset, so a cancel ends the chain without leaking into later
		// checks. Create is enabled only when all steps finish.
		selectKeyStoreButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JFrame parent = new JFrame();
				
				// The chain stops unless the chooser returned APPROVE_OPTION.
				// associateKeyStoreActionPerformed has already stored the key store path by then.
				if(associateKeyStoreActionPerformed(e, cryptoFile) != JFileChooser.APPROVE_OPTION )
					return;
				
				/*
				 * Get the Associated KeyStore Password for this Crypto File
				 */
				new AuthDialog(parent, true, 2, cryptoFile);
				if(StateObject.getFileChooserCancel())																// Cancel was Pressed
				{
					StateObject.setFileChooserCancel(false);
					return;
				}

				/*
				 * Show the Key Selector Dialog
				 */
				new KeySelectorDialog(CreateFileDialog.this, parent, true, cryptoFile);
				if(StateObject.getFileChooserCancel())
				{
					StateObject.setFileChooserCancel(false);
					return;
				}

				/*
				 * Get the Key Password for the Key Selected
				 */
				new AuthDialog(parent, true, 3, cryptoFile);
				if(StateObject.getFileChooserCancel())
				{
					StateObject.setFileChooserCancel(false);
					return;
				}
				jButtonCreate.setEnabled(true);
			}
		});
		
		selectKeyStoreButton.setToolTipText("Locate Encryption Key");
		associateKeyStorePanel.add(selectKeyStoreButton);
		

		JPanel associateKeyPanel = new JPanel(flowLayoutLeft);
		keyPanel.add(associateKeyPanel);
		
		associateKeyPanel.add(new JLabel("Key Alias in the KeyStore: "));
	
		// Text Field to Display the Associated Key Alias
		associateKeyPanel.add(keyAliasNameField, BorderLayout.WEST);
		// The alias field is read-only. Its action, like the Create button's, runs createFile
		// directly.
		keyAliasNameField.setEditable(false);

		keyAliasNameField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				createFile(e, cryptoFile);
			}
		});

		
		/*
		 * Create Button
		 */
		jButtonCreate.setMnemonic(KeyEvent.VK_R);
		Gui.enterPressesWhenFocused(jButtonCreate);
		jButtonCreate.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{	
				createFile(e, cryptoFile);
			}
		});
		
		buttonPanel.add(jButtonCreate);
		
		/*
		 * Cancel Button
		 */
		JButton cancelCreateDialogButton = new JButton("Cancel");
		cancelCreateDialogButton.setMnemonic(KeyEvent.VK_C);
		Gui.enterPressesWhenFocused(cancelCreateDialogButton);
		// Cancel only closes the dialog. Paths, key store names or aliases already stored on
		// cryptoFile by the choosers stay set on it.
		cancelCreateDialogButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				createFileDialog.setVisible(false);
				createFileDialog.dispose();
			}
		});
		
		buttonPanel.add(cancelCreateDialogButton);
		
		/*
		 * Display the Dialog
		 */
		createFileDialog.pack();
		createFileDialog.setLocationRelativeTo(null);
		createFileDialog.setVisible(true);
	}
	
	/**
	 * Checks run in a fixed order, and the method returns at the first problem: name, source
	 * existence, path split and parent directory, destination, format, then the key. Up to the
	 * password step the dialog stays open for a retry, except when creating a directory fails.
	 * After the password step the dialog is disposed and the work branches by subtype.
	 */
	void createFile(ActionEvent e, CryptoFile cryptoFile)
	{
		// A name is missing only if the CryptoFile has none and the field is empty. A chooser
		// selection sets both.
		if(cryptoFile.getFileName() == null && cryptoFileNameField.getText().equals(""))
		{
			JOptionPane.showMessageDialog(new JFrame(), "Please provide a filename." + newline, "File name not provided", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if(cryptoFile instanceof CryptoFileExternal)
		{
			// The field text must name an existing source. Text without a separator is resolved by
			// File against the working directory.
			File source = new File(cryptoFileNameField.getText());							// Create the File Object
			if(!source.exists())
			{
				if(((CryptoFileExternal)cryptoFile).getEncryptedOutputFormat() == CryptoFileExternal.kBINARY)
					JOptionPane.showMessageDialog(new JFrame(), "This file to be encrypted does not exist." + newline, "File does not exist", JOptionPane.WARNING_MESSAGE);
				else
					JOptionPane.showMessageDialog(new JFrame(), "The directory to be encrypted does not exist." + newline, "Directory does not exist", JOptionPane.WARNING_MESSAGE);
				
				return;
			}
		}
		
		/*
		 * Check the Filename to See if it is Fully Pathed
		 */
		Pattern p = Pattern.compile("(.*)[/\\\\](.*)");
		Matcher m = p.matcher(cryptoFileNameField.getText());
		
		/*
		 *  Use the Full Path Portion of the File Name or the Default Directory
		 */
		if(m.matches())
		{
			cryptoFile.setFullyPathedFileName(cryptoFileNameField.getText());
			cryptoFile.setFileName(m.group(2));
			
			/*
			 * Check if the Necessary Directories Exist
			 */
			Pattern pattern = Pattern.compile("(.*)" + Pattern.quote(cryptoFile.getFileName()));
			Matcher match = pattern.matcher(cryptoFileNameField.getText());
			if(match.matches())
			{
				try
				{
					if(!new File(match.group(1)).exists())
					{
						JFrame parent = new JFrame();
						
						// The option index 0 is Yes. No, closing the window (-1) and anything else
						// end the method with nothing created.
						if(JOptionPane.showOptionDialog(parent, 
								"The directory provided does not exist." + newline + newline + match.group(1) + newline + newline + 
								"Would you like to create it?" + newline + newline, 
								"Directory does not exist", 
								JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, new String[] { "Yes","No",}, "No") != 0)
							return;
						
						/* 
						 * Create the Directory
						 */
						if(!new File(match.group(1)).mkdirs())
						{
							JOptionPane.showMessageDialog(parent,
								"Unable to Create the Directory:" + newline + match.group(1) + newline + newline + 
								"Please check the permissions or the path" + newline + "and try again.", 
								"Unable to Create the Directory",
								JOptionPane.ERROR_MESSAGE);
							
							createFileDialog.setVisible(false);
							createFileDialog.dispose();
							
							return;
						}
					}
				}
				catch(Exception ex)
				{
					System.out.println("Unable to get fully pathed filename: " + ex);
					return;
				}
			}
		}
		else	// Use the Default Directory
		{
			// The default path and the name are joined by plain concatenation, so "/enc/" plus
			// "report" gives "/enc/report". The default path must end with a separator for the
			// result to land inside it.
			cryptoFile.setFullyPathedFileName(mGui.stateObject.getDefaultEncryptedFilePath() + cryptoFileNameField.getText());
			cryptoFile.setFileName(cryptoFileNameField.getText());
		}
		
		/*
		 * For Files to Encrypt, Set the Destination, Type, and Format of the Encrypted Output
		 */
		if(cryptoFile instanceof CryptoFileExternal)
		{
			CryptoFileExternal cryptoFileExternal = (CryptoFileExternal)cryptoFile;
			
			/*
			 * Set the Destination for the Encrypted Data
			 */
			if(!encryptToDefaultDir.isSelected() && !encryptToSameDir.isSelected() && !encryptToSelectedDir.isSelected() && !encryptToRawDevice.isSelected())
			{
				JOptionPane.showMessageDialog(new JFrame(), "Please select a destination directory." + newline, "Destination directory not selected", JOptionPane.WARNING_MESSAGE);
				return;
			}

			// A selected-directory destination needs text in its field. A directory that does not
			// exist yet is offered for creation, with the same Yes/No handling as the source
			// directory.
			if(encryptToSelectedDir.isSelected() && encryptToSelectedDirField.getText().equals(""))
			{
				JOptionPane.showMessageDialog(new JFrame(), "Please select an output directory." + newline, "Output directory not selected", JOptionPane.WARNING_MESSAGE);
				return;				
			}
			else if(encryptToSelectedDir.isSelected())
			{
				try
				{
					File file = new File(encryptToSelectedDirField.getText());					
					if(!file.exists())
					{
						JFrame parent = new JFrame();
						
						if(JOptionPane.showOptionDialog(parent, 
								"The directory provided does not exist." + newline + newline + encryptToSelectedDirField.getText() + newline + newline + 
								"Would you like to create it?" + newline + newline, 
								"Directory does not exist", 
								JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, new String[] { "Yes","No",}, "No") != 0)
							return;
						
						/* 
						 * Create the Directory
						 */
						File storeFile = new File(encryptToSelectedDirField.getText());
						if(!storeFile.mkdirs())
						{
							JOptionPane.showMessageDialog(parent,
								"Unable to Create the Directory:" + newline + encryptToSelectedDirField.getText() + newline + newline + 
								"Please check the permissions or the path" + newline + "and try again.", 
								"Unable to Create the Directory",
								JOptionPane.ERROR_MESSAGE);
							
							createFileDialog.setVisible(false);
							createFileDialog.dispose();
							
							return;
						}
					}
				}
				catch(Exception ex)
				{
					System.out.println("Unable to get fully pathed filename: " + ex);
					return;
				}
				
				// The field text, run through StateObject.pathToDisplay, replaces whatever the
				// directory chooser stored. The destination step below appends the file name to
				// this value.
				cryptoFileExternal.setEncFilePath(StateObject.pathToDisplay(encryptToSelectedDirField.getText(), true));
			}
			
			// The device is rejected only when no path was stored and the field is empty. Any
			// non-empty field must then name an existing path.
			if(encryptToRawDevice.isSelected() && (cryptoFileExternal.getEncFilePath() == null) && encryptToRawDeviceField.getText().equals(""))
			{
				JOptionPane.showMessageDialog(new JFrame(), "Please select an output device." + newline, "Output device not selected", JOptionPane.WARNING_MESSAGE);
				return;				
			}
			else if(encryptToRawDevice.isSelected())
			{
				File file = new File(encryptToRawDeviceField.getText());					
				if(!file.exists())
				{
					JOptionPane.showMessageDialog(new JFrame(), "The output device does not exist." + newline, "Output device does not exist", JOptionPane.WARNING_MESSAGE);
					return;				
				}	
				
				// kDEVICE_RAW makes the later overwrite check skip this destination.
				cryptoFileExternal.setDeviceType(CryptoFileExternal.kDEVICE_RAW);
			}
			
			/*
			 * Set the Type of Encrypted Output
			 */
			if(cryptoFileExternal.getEncryptedOutputFormat() == CryptoFileExternal.kBINARY)
			{	
				if(!encryptBase64.isSelected() && !encryptBinary.isSelected())
				{
					JOptionPane.showMessageDialog(new JFrame(), "Please select an output format." + newline, "Output format not selected", JOptionPane.WARNING_MESSAGE);
					return;
				}
			}
			else if(cryptoFileExternal.getEncryptedOutputFormat() == CryptoFileExternal.kZIP)
				cryptoFileExternal.setCompressionLevel(Integer.parseInt(compressionLevel.getSelectedItem().toString()));
			else
			{
				System.out.println("Unknown CryptoFileExternal Output Format");
				return;
			}
		}
		
		/*
		 * To Use the Default KeyStore, Set the Alias and KeyStore for the Crypto File
		 * Authorizing Passwords will still need to be entered in following dialogs
		 */
		if(useDefaultKeyCheckBox.isSelected())
		{
			cryptoFile.setKsName(mGui.stateObject.getDefaultKeyStore());
			cryptoFile.setKeyAlias(mGui.stateObject.getDefaultKeyAlias());
		}
		
		
		// A native file goes through key store verification and the password dialog. Only then is
		// this dialog disposed and the file actually created.
		if(cryptoFile instanceof CryptoFileNative)
		{
			/* 
			 * Verify the Key Store Exists
			 */
			VerifyKeyStore verifier = new VerifyKeyStore(mGui);
			// A failed verification with the cancel flag set is a user cancel: the flag is reset
			// silently. Any other failure shows a warning.
			if(!verifier.verifyLocation(cryptoFile, 1))
			{
				if(StateObject.getFileChooserCancel())																// Cancel was Pressed
					StateObject.setFileChooserCancel(false);
				else
				{
					JOptionPane.showMessageDialog(new JFrame(), 
						"Unable to proceed without a valid KeyStore." + mGui.newline + "Check the console for additional information.", 
						"Unable to Verify the KeyStore", 
						JOptionPane.WARNING_MESSAGE);
				}

				return;
			}
					
			JFrame parent = new JFrame();
			
			/*
			 * Get the Password for this Crypto File
			 */
			new AuthDialog(parent, true, 6, cryptoFile);
			if(cryptoFile.getKsPass() == null)																					// Cancel was Pressed
				return;
			else if(cryptoFile.getKeyPass() == null)																		// Cancel was Pressed
				return;
		
			/*
			 * Create the Crypto File and Open a New Internal Frame
			 */
			createFileDialog.setVisible(false);
			createFileDialog.dispose();
			
			// The .PDS suffix is tested against the field text, case-insensitively, with at least
			// one character before it. "notes.pds" keeps its name, while "notes" becomes
			// "notes.PDS" in both the full path and the file name.
			if(!(Pattern.compile("(.+)\\.PDS", Pattern.CASE_INSENSITIVE)).matcher(cryptoFileNameField.getText()).matches())
			{
				cryptoFile.setFullyPathedFileName(cryptoFile.getFullyPathedFileName() +  ".PDS");
				cryptoFile.setFileName(cryptoFile.getFileName() + ".PDS");
			}
			
			// The save, save-as and close menu items and the save icon are enabled only when the
			// file was actually created.
			if(createNewFileActionPerformed(e, cryptoFile))
			{
				mGui.saveMenuItem.setEnabled(true);
				mGui.saveAsMenuItem.setEnabled(true);
				mGui.closeMenuItem.setEnabled(true);
				
				mGui.iconSave.setEnabled(true);
				mGui.iconSave.repaint();
			}
		}
		else if(cryptoFile instanceof CryptoFileExternal)
		{
			CryptoFileExternal cryptoFileExternal = (CryptoFileExternal)cryptoFile;
			
			/*
			 * Set the Encrypted Data Destination
			 */
			if(encryptToDefaultDir.isSelected())
				cryptoFileExternal.setEncFilePath(mGui.stateObject.getDefaultEncryptedFilePath() + cryptoFileExternal.getFileName() + ".PDS");
			else if(encryptToSameDir.isSelected())
				cryptoFileExternal.setEncFilePath(cryptoFileExternal.getFullyPathedFileName() + ".PDS");
			else if(encryptToSelectedDir.isSelected())
				cryptoFileExternal.setEncFilePath(cryptoFileExternal.getEncFilePath() + cryptoFileExternal.getFileName() + ".PDS");
			else if(encryptToRawDevice.isSelected())
				cryptoFileExternal.setEncFilePath(encryptToRawDeviceField.getText());
			else
			{
				System.out.println("Unknown destination directory: " + cryptoFileExternal.getEncFilePath());
				return;
			}
			
			
			/* 
			 * Determine the Type of File to Write
			 */
			if(cryptoFileExternal.getEncryptedOutputFormat() != CryptoFileExternal.kZIP)	// Directories Keep Their Type
			{
				// For files this replaces the value that meant "file" (kBINARY) with the encoding: kBASE64 for
				// Base64, kBINARY for Binary. Base64 is tested first, so it wins if both boxes are
				// ticked.
				if(encryptBase64.isSelected())
					cryptoFileExternal.setEncryptedOutputFormat(CryptoFileExternal.kBASE64);			
				else if(encryptBinary.isSelected())
					cryptoFileExternal.setEncryptedOutputFormat(CryptoFileExternal.kBINARY);			
				else
				{
					System.out.println("Unknown output file format: " + cryptoFileExternal.getEncryptedOutputFormat());
					return;
				}
			}
			
			// Raw devices were marked kDEVICE_RAW above, so only ordinary file destinations get the
			// overwrite prompt.
			if(cryptoFileExternal.getDeviceType() == CryptoFileExternal.kDEVICE_FILE)
			{
				try
				{
					// Only the final destination path is checked. Declining the prompt, option
					// index not 0, returns with the dialog still open.
					File file = new File(cryptoFileExternal.getEncFilePath());					
					if(file.exists())
					{
						int overwrite = JOptionPane.showOptionDialog(
							new JFrame(), 
							newline + "About to encrypt:" + newline + cryptoFile.getFullyPathedFileName() + newline + "to:" + newline + cryptoFileExternal.getEncFilePath() + newline + newline + 
							"A file with this name currently exists. If you continue," + newline + 
							"this file will be overwritten and any data in the file will be lost." + newline + newline + 
							"Continue?", 
							"File exists", 
							JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, new String[] { "Yes","No",}, "No");
						if(overwrite != 0)
							return;
					}
				}
				catch(Exception ex)
				{
					System.out.println("Unable to get fully pathed filename: " + ex);
					return;
				}
			}

			/* 
			 * Verify the Key Store Exists
			 */
			VerifyKeyStore verifier = new VerifyKeyStore(mGui);
			if(!verifier.verifyLocation(cryptoFile, 1))
			{
				if(StateObject.getFileChooserCancel())																// Cancel was Pressed
					StateObject.setFileChooserCancel(false);
				else
				{
					JOptionPane.showMessageDialog(new JFrame(), 
						"Unable to proceed without a valid KeyStore." + mGui.newline + "Check the console for additional information.", 
						"Unable to Verify the KeyStore", 
						JOptionPane.WARNING_MESSAGE);
				}

				return;
			}
			
			JFrame parent = new JFrame();
			
			/*
			 * Get the Password for this Crypto File
			 */
			new AuthDialog(parent, true, 6, cryptoFile);
			if(cryptoFile.getKsPass() == null)																					// Cancel was Pressed
				return;
			else if(cryptoFile.getKeyPass() == null)																		// Cancel was Pressed
				return;
			
			/*
			 * Close the Dialog
			 */
			createFileDialog.setVisible(false);
			createFileDialog.dispose();
			
			/* 
			 * Call to Encrypt
			 */
			mGui.mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// A separate CryptoFileExternal instance performs the encryption and receives the
			// configured object as its argument.
			CryptoFileExternal cryptoFileFIO = new CryptoFileExternal();
			if(!cryptoFileFIO.encryptFile(cryptoFileExternal))
			{
				mGui.mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				
				JOptionPane.showMessageDialog(parent,
					"Error requesting encryption." + newline + "Check the console for additional information or try again.", 
					"Error requesting encryption.",
					JOptionPane.ERROR_MESSAGE);
			}
			
			// The cursor is reset after both success and failure, because the failure branch falls
			// through to this line.
			mGui.mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	// Locate of new or existing cryptographic file
	@SuppressWarnings("serial")
	private void newCryptoFileActionPerformed(ActionEvent e, int type, CryptoFile cryptoFile)
	{
		// Get the Directory of the Existing Cryptographic File
		JFileChooser fc;
		
		// The instanceof test is false for null, so a missing default path makes the chooser open
		// at the runtime path instead.
		if(mGui.stateObject.getDefaultEncryptedFilePath() instanceof String)
			fc = new JFileChooser(mGui.stateObject.getDefaultEncryptedFilePath());
		else
			fc = new JFileChooser(mGui.runTimePath);

		fc.setApproveButtonText("OK");
		fc.setDialogTitle("Location of the New File");
		
		// Only native files get the PDS and key store filters. External file and directory
		// choosers show every file.
		if(type == 0)
		{
			// PDS File Filter
			FileNameExtensionFilter pdsFilter = new FileNameExtensionFilter("Professional Data Security Files (PDS)", "PDS");
			
			// JCEKS Filter
			FileNameExtensionFilter jceksFilter = new FileNameExtensionFilter("Java Cryptographic Extension (JCE) KeyStores (JCEKS)", "JCEKS");
			
			// JKS Filter
			FileNameExtensionFilter jksFilter = new FileNameExtensionFilter("Java KeyStores (JKS)", "JKS");
			
			// Both Filter
			FileNameExtensionFilter bothFilter = new FileNameExtensionFilter("Java KeyStores (JCEKS, JKS)", "JCEKS", "JKS");
			
			fc.addChoosableFileFilter(jksFilter);
			fc.addChoosableFileFilter(jceksFilter);
			fc.addChoosableFileFilter(bothFilter);
			fc.addChoosableFileFilter(pdsFilter);
		}
		
		// Mode 2 is passed for external directory sources, so only directories can be selected.
		if(type == 2)
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
		int returnVal = fc.showOpenDialog(createFileDialog);
		if(returnVal == JFileChooser.APPROVE_OPTION)
		{	
			// The full path and the bare name are stored on the CryptoFile before they appear in
			// the field.
			cryptoFile.setFullyPathedFileName(fc.getSelectedFile().getPath());
			cryptoFile.setFileName(fc.getSelectedFile().getName());
			
			if(cryptoFile instanceof CryptoFileNative)
			{
				// Native files get .PDS appended unless the path already ends in it, in any case.
				// "/x/new" becomes "/x/new.PDS", with the name "new.PDS".
				if(!(Pattern.compile("(.*)\\.PDS", Pattern.CASE_INSENSITIVE)).matcher(cryptoFile.getFullyPathedFileName()).matches())
				{
					cryptoFile.setFullyPathedFileName(cryptoFile.getFullyPathedFileName() +  ".PDS");
					cryptoFile.setFileName			 (fc.getSelectedFile().getName() + ".PDS");
				}
			}

			cryptoFileNameField.setEnabled(true);
			cryptoFileNameField.requestFocus();
			// The field receives the full path, so createFile later finds a separator and takes
			// its full-path branch.
			cryptoFileNameField.setText(cryptoFile.getFullyPathedFileName());
			cryptoFileNameField.setEnabled(true);
			cryptoFileNameField.repaint();
		}
		else if(returnVal != JFileChooser.CANCEL_OPTION)
			System.out.print("Error: " + returnVal + newline);
	}

	// Locate the KeyStore to associate with the cryptographic file
	@SuppressWarnings("serial")
	private int associateKeyStoreActionPerformed(ActionEvent e, CryptoFile cryptoFile)
	{
		final JFileChooser fc;
		
		// The chooser starts in the default key store directory when one is set, and in the
		// runtime path otherwise.
		if(mGui.stateObject.getDefaultKeyStoreDir() != null)
		{
			fc = new JFileChooser(mGui.stateObject.getDefaultKeyStoreDir());						// Go to the Default KeyStore Directory
		}
		else
			fc = new JFileChooser(mGui.runTimePath);
		
		fc.setApproveButtonText("Select");
		
		// PDS File Filter
		FileNameExtensionFilter pdsFilter = new FileNameExtensionFilter("Professional Data Security Files (PDS)", "PDS");
		
		// JCEKS Filter
		FileNameExtensionFilter jceksFilter = new FileNameExtensionFilter("Java Cryptographic Extension (JCE) KeyStores (JCEKS)", "JCEKS");
		
		// JKS Filter
		FileNameExtensionFilter jksFilter = new FileNameExtensionFilter("Java KeyStores (JKS)", "JKS");
		
		// Both Filter
		FileNameExtensionFilter bothFilter = new FileNameExtensionFilter("Java KeyStores (JCEKS, JKS)", "JCEKS", "JKS");
		
		fc.addChoosableFileFilter(jksFilter);
		fc.addChoosableFileFilter(jceksFilter);
		fc.addChoosableFileFilter(pdsFilter);
		fc.addChoosableFileFilter(bothFilter);
		
		int returnVal = fc.showOpenDialog(createFileDialog);
		
		if(returnVal == JFileChooser.APPROVE_OPTION)
		{	
			// The key store path is stored on the CryptoFile and shown in the read-only field. The
			// raw chooser result is returned so the caller can stop its chain.
			cryptoFile.setKsName(fc.getSelectedFile().getPath());										// Set the KeyStore Name
			keyStoreNameField.setText(cryptoFile.getKsName());												// Display KeyStore Name

			keyStoreNameField.repaint();
		}
		else if(returnVal != JFileChooser.CANCEL_OPTION)
			System.out.print("Error: " + returnVal + newline);
		
		return returnVal;
	}
	
	/**
	 * Returns true only after CryptoEngine.encrypt succeeds. Every earlier check shows a message
	 * and returns false. For native files, success also opens a new internal frame holding an
	 * empty editor.
	 */
	private boolean createNewFileActionPerformed(ActionEvent e, CryptoFile cryptoFile)
	{	
		JFrame parent = new JFrame();
		
		/*
		 * Verify All the Necessary Information is Present
		 */
		if(cryptoFile.getFullyPathedFileName() == null)
		{
			JOptionPane.showMessageDialog(parent, "File name cannot be empty.", "File Name", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		
		if(cryptoFile.getKsName() == null)
		{
			JOptionPane.showMessageDialog(parent, "KeyStore cannot be empty.", "KeyStore Name", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		
		if(cryptoFile.getKeyAlias() == null)
		{
			JOptionPane.showMessageDialog(parent, "Key alias cannot be empty.", "Key Alias", JOptionPane.WARNING_MESSAGE);
			return false;
		}

		/*
		 * Check if the File to Create Already Exists
		 */
		File encryptedFile = new File(cryptoFile.getFullyPathedFileName());					// Create the File Object
		if(encryptedFile.exists())
		{
			int overwrite = JOptionPane.showOptionDialog(
				parent, 
				"A file with this name currently exits." + newline + "If you continue, the existing file will be overwritten." + newline + "Any data in the file will be lost." + newline + "Continue?", 
				"File exists", 
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, new String[] { "Yes","No",}, "No");
			if(overwrite != 0)
				return false;
		}
		
		/*
		 * Make Sure the Parent Directory Exists
		 */
		Pattern p = Pattern.compile("(.*)[/\\\\](.*)");
		Matcher m = p.matcher(cryptoFile.getFullyPathedFileName());
		if(m.matches())
		{
			File directory = new File(m.group(1));							// Create the File Object
			if(!directory.exists())
			{
				JOptionPane.showMessageDialog(parent, 
					"The directory to contain the new file:" + newline + newline + m.group(1) + newline + newline + 
					"does not exist." + newline + newline + "Please select a different directory for this file." + newline + newline, 
					"Key Alias", 
					JOptionPane.WARNING_MESSAGE);
				
				return false;
			}
		}
		
		/*
		 * Create the Crypto File
		 */
		mGui.mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// The wait cursor is restored on both the failure and the success path around encrypt.
		CryptoEngine cryptoEngine = new CryptoEngine();
		if(!cryptoEngine.encrypt(cryptoFile))
		{
			mGui.mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			JOptionPane.showMessageDialog(parent, 
				"Error creating the new file." + newline + "Retry using different credentials or" + newline + "check the console for additional information.", 
				"Error Creating File",
				JOptionPane.ERROR_MESSAGE);
			
			return false;
		}
		mGui.mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		
		if(cryptoFile instanceof CryptoFileNative)
		{
			/*
			 * Create the New Internal Frame
			 */
			JInternalFrame jInternalFrame = new MyInternalFrame(mGui, cryptoFile);
			// With DO_NOTHING_ON_CLOSE, the close button does nothing by itself unless a listener
			// acts on the close request.
			jInternalFrame.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
			jInternalFrame.setSize(450, 250);
			// The frame count is taken before adding, so with two frames open the new one goes to
			// (40, 60), cascading down and to the right.
			jInternalFrame.setLocation(20 * mGui.desktopPane.getAllFrames().length, 30 * mGui.desktopPane.getAllFrames().length);
			mGui.desktopPane.add(jInternalFrame);
			
			// The UndoManager and the editor are stored as client properties "undo" and "editor",
			// so other code can reach them through the pane. The undo listener adds each edit and
			// refreshes the shared undo and redo actions.
			final UndoManager undo = new UndoManager();
			JEditorPane editorPane = new JEditorPane();
			final JEditorPane editor = editorPane;
			editorPane.putClientProperty("editor", editorPane);
			editorPane.setPreferredSize(new Dimension(450, 250));
		
			/*
			 * Start with an Empty Document
			 */
			editorPane.setText("");
			editorPane.setEditable(true);
			editorPane.setCaretPosition(0);						// Scroll Pane to the Top
    	
			/*
			 * Editor Event Listeners
			 */
			final class MyUndoableEditListener implements UndoableEditListener
			{
				public void undoableEditHappened(UndoableEditEvent e)
				{
					//Remember the edit and update the menus
					undo.addEdit(e.getEdit());
					
					mGui.undoAction.updateUndoState();
					mGui.redoAction.updateRedoState();
				}		    	    
			}
		
			/* Editor Event Listeners */
			editorPane.getDocument().addUndoableEditListener(new MyUndoableEditListener());

			final class CaretListenerLabel extends JLabel implements CaretListener
			{
				public CaretListenerLabel(String label)
				{
					super(label);
				}
			
				public void caretUpdate(CaretEvent e)
				{
				}
			}
			editorPane.addCaretListener(new CaretListenerLabel(""));

			final class MyDocumentListener implements DocumentListener
			{
				public void insertUpdate(DocumentEvent e)
				{
				}
				public void removeUpdate(DocumentEvent e)
				{
				}
				public void changedUpdate(DocumentEvent e)
				{
				}
			    
				private void displayEditInfo(DocumentEvent e)
				{
				}	    	
			}

			editorPane.getDocument().addDocumentListener(new MyDocumentListener());

			editorPane.putClientProperty("undo", undo);

			editorPane.addFocusListener(new FocusListener()
			{
				public void  focusGained(FocusEvent e)
				{
					// On focus this editor becomes the one StateObject reports as in focus, and
					// the undo and redo actions are refreshed from its history.
					StateObject.setEditorInFocus(editor);
					
					mGui.undoAction.updateUndoState();
					mGui.redoAction.updateRedoState();
				}
				public void  focusLost(FocusEvent e)
				{
				}
			});

			JScrollPane editorScrollPane = new JScrollPane(editorPane);
			editorPane.addNotify();			// Used to Get A Handle On The Editor
			editorScrollPane.addNotify();		// Used to Get A Handle On The Scroller
			// The scroll pane fills the frame's centre, and the frame is brought to the front and
			// shown only after all the listeners are attached.
			jInternalFrame.getContentPane().add(editorScrollPane, BorderLayout.CENTER);
			jInternalFrame.toFront();
			jInternalFrame.setVisible(true);
		}
		
		return true;
	}

}	// End of class
