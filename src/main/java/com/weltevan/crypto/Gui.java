/*
 * Builds and runs the main desktop window: a menu bar, a toolbar and a desktop pane that holds one
 * internal editor frame per native PDS file opened for editing. Menu and toolbar handlers open
 * dialogs for creating files, keys and key stores. They check a chosen file's header for the
 * CryptoFile#NATIVE marker, verify its key store, and decrypt it for viewing or editing. Edits are
 * saved by copying the editor text into the file object and passing it to CryptoEngine.encrypt.
 * One undo action and one redo action serve every edit frame; each finds the current editor
 * through StateObject's editor-in-focus value and that editor's "undo" client property.
 */
package com.weltevan.crypto;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * Widgets are kept as fields so the handlers, and the dialogs that receive this instance, can
 * reach them. The package-private ones (mainFrame, saveMenuItem, iconSave, desktopPane,
 * stateObject, the undo and redo actions) are visible to those other classes.
 */
public class Gui implements Serializable {
	/**
	 * Created when the object is constructed, before initComponents runs, and used as the parent
	 * of most dialogs. It is final, so every dialog and handler shares the same window.
	 */
	final JFrame mainFrame = new JFrame();
	private JMenuBar menuBar;
	private JToolBar toolBar;
	private JMenu fileMenu, newMenuItem, viewMenuItem, editMenuItem, externalFileMenuItem;
	private JMenu editMenuItemKeyStore, keyStoreMenuItem, helpMenu, editMenu;
	private JMenuItem newMenuItemFile, newMenuItemKey, newMenuItemKeyStore, viewMenuItemFile, viewMenuItemKeyStore;
	private JMenuItem editMenuItemFile, editMenuItemKey, editMenuItemKeyStoreChangePass;
	JMenuItem saveMenuItem, saveAsMenuItem, closeMenuItem;
	private JMenuItem printMenuItem, deleteMenuItem, exitMenuItem;
	private JMenuItem externalFileMenuItemEncrypt, externalFileMenuItemDecrypt;
	private JMenuItem externalFileMenuItemEncryptDir, externalFileMenuItemDecryptDir;

	/**
	 * A single undo action and a single redo action are shared by the Edit menu and the listeners
	 * of every editor frame. Each one works on whichever editor StateObject reports as focused.
	 */
	UndoAction undoAction = new UndoAction();
	RedoAction redoAction = new RedoAction();
	private CutAction cutAction = new CutAction();
	private CopyAction copyAction = new CopyAction();
	private PasteAction pasteAction = new PasteAction();

	private JMenu toolsMenu;
	private JMenuItem keyStoreMenuItemTransferKeys, optionsMenuItem;
	private JMenuItem contentsMenuItem, aboutMenuItem;
	private JButton iconNew, iconOpen;
	JButton iconSave;
	private JButton iconPrint, iconHelp;
	JDesktopPane desktopPane;
	/**
	 * The platform line separator, used to break lines in every message box built here.
	 */
	String newline = System.getProperty("line.separator");
	String fileSeparator = File.separator;
	/**
	 * Used as the file chooser's start directory whenever the stored default encrypted-file path
	 * is not a String. This class only reads the value.
	 */
	String runTimePath;
	/**
	 * Stays null until initComponents runs. The welcome check, the file choosers and the focus
	 * listeners all read it, so it must be set before any of them.
	 */
	StateObject stateObject;

	/**
	 * Entry point: passing 1 is what makes the constructor schedule the window build.
	 */
	public static void main(String args[]) {
		new Gui(1);
	}

	/**
	 * Only x == 1 builds the interface. Any other value gives an object whose field initializers
	 * have run but whose menus, toolbar and desktop pane stay null. The build is queued with
	 * invokeLater, so it runs on the Swing event thread and the constructor returns before any
	 * widget exists.
	 */
	Gui(int x) {
		if (x == 1) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					initComponents();
				}
			});
		}
	}

	/** Returns an ImageIcon, or null if the path was invalid. */
	static ImageIcon createImageIcon(String imgName) {
		// Resolves the name against the classpath under the package folder; for example,
		// "images/new.gif" is looked up as "com/weltevan/crypto/images/new.gif". When nothing is
		// found it returns null, and callers still build the button or dialog; a JOptionPane given
		// a null icon falls back to the default icon for its message type.
		URL imgURL = Gui.class.getClassLoader().getResource("com/weltevan/crypto/" + imgName);
		if (imgURL != null) {
			return new ImageIcon(imgURL);
		} else {
			System.err.println("Couldn't find file: " + imgName);
			return null;
		}
	}

	/**
	 * Registers Enter as a copy of the button's Space bindings, for use only while the button has
	 * keyboard focus.
	 */
	static void enterPressesWhenFocused(JButton button) {
		// Make Enter press and release the focused button the same way Space does.
		button.registerKeyboardAction(button.getActionForKeyStroke(KeyStroke
				.getKeyStroke(KeyEvent.VK_SPACE, 0, false)), KeyStroke
				.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
				JComponent.WHEN_FOCUSED);
		// The release binding is needed as well as the press binding: Space pressed only arms the
		// button and the release fires it, so binding the press alone would arm the button without
		// ever clicking it.
		button.registerKeyboardAction(button.getActionForKeyStroke(KeyStroke
				.getKeyStroke(KeyEvent.VK_SPACE, 0, true)), KeyStroke
				.getKeyStroke(KeyEvent.VK_ENTER, 0, true),
				JComponent.WHEN_FOCUSED);
	}

	/**
	 * Closes the edit frames one at a time, starting from the last index, and stops as soon as one
	 * close is refused. The frames array is captured once, but the index is recomputed from the
	 * live count on each pass. With three frames the passes use indexes 2, 1 and then 0, and each
	 * disposal lowers the count by one.
	 */
	private void closeApp() {
		boolean continueExit = true;
		if (desktopPane.getAllFrames().length > 0) {
			JInternalFrame[] jframes = desktopPane.getAllFrames();
			while ((desktopPane.getAllFrames().length > 0) && (continueExit)) {
				if (jframes[desktopPane.getAllFrames().length - 1] instanceof MyInternalFrame) {
					MyInternalFrame qFrame = (MyInternalFrame) jframes[desktopPane.getAllFrames().length - 1];
					qFrame.toFront();
					continueExit = closeInternalFrame(qFrame);
				}
			}
		}
		// System.exit ends the whole JVM. When continueExit is false the window stays open,
		// because the frame's default close operation does nothing on its own.
		if (continueExit) {
			System.exit(0);
		} // else — abandon this close
	}

	/**
	 * Collects the default editing actions of a throwaway JTextArea, keyed by their Action.NAME.
	 * Only select-all is looked up later. Because these are text actions that work on the focused
	 * text component, one instance serves every editor frame. The field initializer runs before
	 * the constructor body, so the table exists before initComponents runs.
	 */
	HashMap<Object, Action> actions = createActionTable(new JTextArea());

	private HashMap<Object, Action> createActionTable(JTextComponent textComponent) {
		HashMap<Object, Action> actions = new HashMap<Object, Action>();
		Action[] actionsArray = textComponent.getActions();
		for (int i = 0; i < actionsArray.length; i++) {
			Action a = actionsArray[i];
			// If two actions share a name, HashMap.put replaces the earlier one, so the last
			// action in the array wins.
			actions.put(a.getValue(Action.NAME), a);
		}
		return actions;
	}

	private Action getActionByName(String name) {
		return actions.get(name);
	}

	/**
	 * Closes one edit frame, asking to save only when the editor text differs from the file's
	 * document. Returns false, keeping the frame, when the save prompt is closed without an answer
	 * or the save fails; every other path disposes the frame and returns true, and closeApp uses
	 * that result to decide whether to keep closing.
	 */
	boolean closeInternalFrame(MyInternalFrame qFrame) {
		// The casts depend on the layout built in editEncryptedFileActionPerformed. Child 0 of the
		// content pane must be the JScrollPane, child 0 of that pane its viewport, and child 0 of
		// the viewport the JEditorPane. Adding another component first would make these casts
		// throw.
		CryptoFileNative cryptoFile = (CryptoFileNative) qFrame.getCryptoFile();
		JScrollPane jscrollpane = (JScrollPane) qFrame.getContentPane().getComponent(0);
		JViewport jviewport = (JViewport) jscrollpane.getComponent(0);
		JEditorPane jeditor = (JEditorPane) jviewport.getComponent(0);
		try {
			// The full editor text is compared with the text of the file object's document. When
			// they are equal, no prompt is shown and the code falls straight through to dispose
			// the frame.
			String editorText = jeditor.getDocument().getText(0, jeditor.getDocument().getLength());
			String docText = cryptoFile.getDocument().getText(0, cryptoFile.getDocument().getLength());
			if (!(editorText.equals(docText))) {
				Object[] options = { "Yes", "No" };
				// showOptionDialog returns the index of the chosen button, or -1 when the dialog
				// is closed. "Yes" is index 0 and "No" is index 1, which line up with YES_OPTION
				// (0) and NO_OPTION (1), and -1 lines up with CLOSED_OPTION.
				int n = JOptionPane.showOptionDialog(mainFrame, "Do you want to save the changes made to " 
						+ cryptoFile.getFileName() + " ?", "Unsaved Changes Pending", JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE, null, options, "YES");
				if (n == JOptionPane.CANCEL_OPTION || n == JOptionPane.CLOSED_OPTION) {
					return false;
				}
				else if (n == JOptionPane.NO_OPTION) {
					qFrame.setVisible(false);
					qFrame.dispose();
				}
				if (n == JOptionPane.YES_OPTION) {
					try {
						mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						String docToSave = jeditor.getDocument().getText(0, jeditor.getDocument().getLength());
						// Copies the current editor text into the file object first, so that
						// encrypt writes what the user sees rather than the text that was loaded.
						cryptoFile.setDocumentText(docToSave);
					} catch (Exception ex) {
						System.out.println("Exception setting Document from text : " + ex);
					} finally {
						mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
					// The finally block above has already reset the cursor, so the wait cursor is
					// set again for the encryption step.
					mainFrame.setCursor(Cursor.getPredefinedCursor(
							Cursor.WAIT_CURSOR));
					CryptoEngine newEncryptor = new CryptoEngine();
					// encrypt reports success as a boolean. The file is written using the path and
					// name already held by the file object.
					boolean saved = newEncryptor.encrypt(cryptoFile);
					if (saved) {
						mainFrame.setCursor(
								Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						qFrame.setVisible(false);
						qFrame.dispose();
						JOptionPane.showMessageDialog(mainFrame, "File saved successfully:" +
							newline + cryptoFile.getFullyPathedFileName() +
							newline, "File saved successfully",
								JOptionPane.INFORMATION_MESSAGE, 
								createImageIcon("images/PDS_Logo-32.png"));
					}
					else {
							mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							JOptionPane.showMessageDialog(
									mainFrame, 
									"Error saving the file:" + newline + cryptoFile.getFullyPathedFileName() +
										newline + newline +
										"Please check the console for additional information.",
									"Error Saving File", JOptionPane.ERROR_MESSAGE);
							// On a failed save the frame stays open so the user can retry.
							// Returning false also makes closeApp stop closing the other frames
							// and cancel the exit.
							return false;
					}
				}
			}
			// This runs on every path that did not return, including after a successful save, so
			// the frame is gone whichever answer was given.
			qFrame.setVisible(false);
			qFrame.dispose();
		} catch (Exception ex) {
			System.out.println("Got an exception: " + ex);
		}
		// The count is read after the dispose above. Only when no frame remains are the file
		// actions that need an open editor switched off.
		if (desktopPane.getAllFrames().length < 1) {
			saveMenuItem.setEnabled(false);
			saveAsMenuItem.setEnabled(false);
			closeMenuItem.setEnabled(false);
			printMenuItem.setEnabled(false);
			iconSave.setEnabled(false);
			iconPrint.setEnabled(false);
		}
		return true;
	}

	/**
	 * Builds the whole window and must run on the Swing event thread. It runs in this order:
	 * state, look and feel, the first-run message, tooltip timing, menus, toolbar, desktop pane,
	 * status bar, title, close handling, and finally showing the frame.
	 */
	private void initComponents() {

		// A named local listener; only iconSave uses it, and it calls the same save handler as the
		// Save menu item.
		class saveActionListener implements ActionListener {
			public void actionPerformed(ActionEvent evt) {
				saveEncryptedFileActionPerformed(evt);
			}
		}

		// Created first because the first-run check and its message read paths from it.
		stateObject = new StateObject();

		try {
			// The look and feel is set before any widget is created so every component picks it
			// up. If setting it fails, the empty catch leaves the default look and feel in place.
			UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
			UIManager.put("swing.boldMetal", Boolean.FALSE);
			UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
		} catch (Exception e) {
		}

		// The first-run flag is cleared and saved before the welcome message is shown.
		if (stateObject.getInitialInit()) {
			stateObject.setInitialInit(false);
			stateObject.saveState();
			JOptionPane.showMessageDialog(mainFrame,
					newline + "Professional Data Security (PDS)" + newline
							+ "Version 1.0" + newline
							+ newline + "Copyright (C) 2009-2011, Alex Morgan"
							+ newline + "All rights reserved."
							+ newline + newline + "Thank you for trying PDS !!!" + newline
							+ "Details on the operation and functionality can be found at:" + newline
							+ "http://pds.example" + newline + "An overview of PDS is available via Help->Introduction (F1)" + newline
							+ newline + "PDS supports the following JCE ciphers:"
							+ newline + "Strong:  DES, 3DES & AES-128"
							+ newline + "Unlimited:  DES, 3DES & AES-128/192/256"
							+ newline + newline + "Your default directories are currently ..."
							+ newline + "Encrypted files:" + newline + stateObject.getDefaultEncryptedFilePath()
							+ newline + "Encryption keys:" + newline + stateObject.getDefaultKeyStoreDir()
							+ newline + newline, "Welcome to PDS", JOptionPane.INFORMATION_MESSAGE, createImageIcon("images/PDS_Logo-32.png"));
		}

		// The shared tooltip manager is tuned in milliseconds: tips appear after 1 second, stay
		// for 3 seconds, and show again at once when the pointer moves to another component.
		ToolTipManager tipManager = ToolTipManager.sharedInstance();
		tipManager.setInitialDelay(1000);
		tipManager.setDismissDelay(3000);
		tipManager.setReshowDelay(0);

		menuBar = new JMenuBar();
		fileMenu = new JMenu();
		fileMenu.setText("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		fileMenu.setToolTipText("Options for Files, Keys and KeyStores.");

		newMenuItem = new JMenu();
		newMenuItem.setText("New");
		newMenuItem.setMnemonic(KeyEvent.VK_N);
		newMenuItemFile = new JMenuItem("PDS File...");
		newMenuItemFile.setMnemonic(KeyEvent.VK_P);
		// Function keys act as global shortcuts: F2 new file, F3 view, F4 edit, F5 save, F7 close,
		// F8 options, F1 introduction and F9 about.
		newMenuItemFile.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_F2, 0));
		newMenuItemFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				createFileActionPerformed(evt);
			}
		});
		newMenuItem.add(newMenuItemFile);
		newMenuItemKey = new JMenuItem("Key...");
		newMenuItemKey.setMnemonic(KeyEvent.VK_K);
		newMenuItemKey.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				createKeyActionPerformed(evt);
			}
		});
		newMenuItem.add(newMenuItemKey);
		newMenuItemKeyStore = new JMenuItem("KeyStore...");
		newMenuItemKeyStore.setMnemonic(KeyEvent.VK_S);
		newMenuItemKeyStore.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				createKeyStoreActionPerformed(evt);
			}
		});
		newMenuItem.add(newMenuItemKeyStore);
		fileMenu.add(newMenuItem);

		viewMenuItem = new JMenu();
		viewMenuItem.setText("View");
		viewMenuItem.setMnemonic(KeyEvent.VK_V);
		viewMenuItemFile = new JMenuItem("PDS File...");
		viewMenuItemFile.setMnemonic(KeyEvent.VK_P);
		viewMenuItemFile.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_F3, 0));
		viewMenuItemFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				viewEncryptedFileActionPerformed(evt);
			}
		});
		viewMenuItem.add(viewMenuItemFile);
		viewMenuItemKeyStore = new JMenuItem("KeyStore...");
		viewMenuItemKeyStore.setMnemonic(KeyEvent.VK_S);
		viewMenuItemKeyStore.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				notImplementedActionPerformed(evt);
			}
		});
		viewMenuItem.add(viewMenuItemKeyStore);
		// The key-store view item is built but disabled; it shares the "not implemented" handler
		// with Print and key transfer.
		viewMenuItemKeyStore.setEnabled(false);
		fileMenu.add(viewMenuItem);

		editMenuItem = new JMenu();
		editMenuItem.setText("Edit");
		editMenuItem.setMnemonic(KeyEvent.VK_E);
		editMenuItemFile = new JMenuItem("PDS File...");
		editMenuItemFile.setMnemonic(KeyEvent.VK_P);
		editMenuItemFile.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_F4, 0));
		editMenuItemFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				editEncryptedFileActionPerformed(evt);
			}
		});
		editMenuItem.add(editMenuItemFile);
		editMenuItemKey = new JMenuItem("Key...");
		editMenuItemKey.setMnemonic(KeyEvent.VK_K);
		editMenuItemKey.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				editMenuItemKeyActionPerformed(evt);
			}
		});
		editMenuItem.add(editMenuItemKey);
		// A nested menu, so Change Passphrase sits two levels below the Edit entry of the File
		// menu.
		editMenuItemKeyStore = new JMenu();
		editMenuItemKeyStore.setMnemonic(KeyEvent.VK_S);
		editMenuItemKeyStore.setText("KeyStore");
		editMenuItemKeyStoreChangePass = new JMenuItem("Change Passphrase...");
		editMenuItemKeyStoreChangePass.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				editMenuItemKeyStoreChangePassActionPerformed(evt);
			}
		});
		editMenuItemKeyStore.add(editMenuItemKeyStoreChangePass);
		editMenuItem.add(editMenuItemKeyStore);
		fileMenu.add(editMenuItem);

		// The four entries differ only in how they set up a CryptoFileExternal before opening a
		// dialog. The file entries use the binary format or the file request type, and the
		// directory entries use the zip format or the directory request type.
		externalFileMenuItem = new JMenu();
		externalFileMenuItem.setText("Encrypt / Decrypt");
		externalFileMenuItem.setMnemonic(KeyEvent.VK_R);
		externalFileMenuItemEncrypt = new JMenuItem("Encrypt a File...");
		externalFileMenuItemEncrypt.setMnemonic(KeyEvent.VK_E);
		externalFileMenuItemEncrypt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				encryptExternalFileActionPerformed(evt);
			}
		});
		externalFileMenuItem.add(externalFileMenuItemEncrypt);
		externalFileMenuItemDecrypt = new JMenuItem("Decrypt a PDS File...");
		externalFileMenuItemDecrypt.setMnemonic(KeyEvent.VK_D);
		externalFileMenuItemDecrypt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				decryptExternalFileActionPerformed(evt);
			}
		});
		externalFileMenuItem.add(externalFileMenuItemDecrypt);
		externalFileMenuItem.addSeparator();
		externalFileMenuItemEncryptDir = new JMenuItem("Encrypt a Directory...");
		externalFileMenuItemEncryptDir.setMnemonic(KeyEvent.VK_N);
		externalFileMenuItemEncryptDir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				encryptExternalDirActionPerformed(evt);
			}
		});
		externalFileMenuItem.add(externalFileMenuItemEncryptDir);
		externalFileMenuItemDecryptDir = new JMenuItem(
				"Decrypt a PDS Directory...");
		externalFileMenuItemDecryptDir.setMnemonic(KeyEvent.VK_C);
		externalFileMenuItemDecryptDir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				decryptExternalDirActionPerformed(evt);
			}
		});
		externalFileMenuItem.add(externalFileMenuItemDecryptDir);
		fileMenu.add(externalFileMenuItem);

		fileMenu.addSeparator();

		saveMenuItem = new JMenuItem();
		saveMenuItem.setText("Save");
		saveMenuItem.setMnemonic(KeyEvent.VK_S);
		saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
		saveMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				saveEncryptedFileActionPerformed(evt);
			}
		});
		// Save, Save As, Close and Print start disabled. editEncryptedFileActionPerformed enables
		// the save and close items, and closeInternalFrame disables them again when no frame is
		// left.
		saveMenuItem.setEnabled(false);
		fileMenu.add(saveMenuItem);

		saveAsMenuItem = new JMenuItem();
		saveAsMenuItem.setText("Save As...");
		saveAsMenuItem.setMnemonic(KeyEvent.VK_A);
		saveAsMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				saveAsEncryptedFileActionPerformed(evt);
			}
		});
		saveAsMenuItem.setEnabled(false);
		fileMenu.add(saveAsMenuItem);

		fileMenu.addSeparator();

		printMenuItem = new JMenuItem();
		printMenuItem.setText("Print...");
		printMenuItem.setMnemonic(KeyEvent.VK_P);
		printMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				notImplementedActionPerformed(evt);
			}
		});
		printMenuItem.setEnabled(false);
		fileMenu.add(printMenuItem);

		fileMenu.addSeparator();

		deleteMenuItem = new JMenuItem();
		deleteMenuItem.setText("Delete...");
		deleteMenuItem.setMnemonic(KeyEvent.VK_D);
		deleteMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				deleteFileActionPerformed(evt);
			}
		});
		// Delete stays enabled at all times because it works through its own file chooser, not an
		// open frame.
		fileMenu.add(deleteMenuItem);

		fileMenu.addSeparator();

		closeMenuItem = new JMenuItem();
		closeMenuItem.setText("Close");
		closeMenuItem.setMnemonic(KeyEvent.VK_C);
		closeMenuItem.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_F7, 0));
		closeMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				closeEncryptedFileActionPerformed(evt);
			}
		});
		closeMenuItem.setEnabled(false);
		fileMenu.add(closeMenuItem);

		exitMenuItem = new JMenuItem("Exit");
		exitMenuItem.setMnemonic(KeyEvent.VK_X);
		exitMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				exitMenuItemActionPerformed(evt);
			}
		});
		fileMenu.add(exitMenuItem);

		menuBar.add(fileMenu);

		editMenu = new JMenu("Edit");
		editMenu.setMnemonic(KeyEvent.VK_E);
		editMenu.setToolTipText("Useful editing shortcuts when editing PDS files.");
		// JMenu.add(Action) builds a menu item that tracks the action. When updateUndoState or
		// updateRedoState changes the enabled flag or the name, the menu text and state follow.
		editMenu.add(undoAction);
		editMenu.add(redoAction);
		editMenu.addSeparator();
		editMenu.add(cutAction);
		editMenu.add(copyAction);
		editMenu.add(pasteAction);
		editMenu.addSeparator();
		// The DefaultEditorKit select-all action taken from the table built from the JTextArea; it
		// selects all text in whichever text component has focus.
		editMenu.add(getActionByName(DefaultEditorKit.selectAllAction));
		menuBar.add(editMenu);

		toolsMenu = new JMenu();
		toolsMenu.setText("Tools");
		toolsMenu.setMnemonic(KeyEvent.VK_T);
		toolsMenu.setToolTipText("Utilities and application settings.");
		keyStoreMenuItem = new JMenu();
		keyStoreMenuItem.setText("KeyStore");
		keyStoreMenuItem.setMnemonic(KeyEvent.VK_K);
		keyStoreMenuItemTransferKeys = new JMenuItem(
				"Transfer Keys between KeyStores...");
		keyStoreMenuItemTransferKeys.setMnemonic(KeyEvent.VK_T);
		keyStoreMenuItemTransferKeys.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				notImplementedActionPerformed(evt);
			}

		});
		keyStoreMenuItemTransferKeys.setEnabled(false);
		keyStoreMenuItem.add(keyStoreMenuItemTransferKeys);
		toolsMenu.add(keyStoreMenuItem);

		toolsMenu.addSeparator();

		optionsMenuItem = new JMenuItem();
		optionsMenuItem.setText("Options...");
		optionsMenuItem.setMnemonic(KeyEvent.VK_O);
		optionsMenuItem.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_F8, 0));
		optionsMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				optionsMenuItemActionPerformed(evt);
			}
		});
		optionsMenuItem.setEnabled(true);
		toolsMenu.add(optionsMenuItem);

		menuBar.add(toolsMenu);

		helpMenu = new JMenu();
		helpMenu.setText("Help");
		helpMenu.setMnemonic(KeyEvent.VK_H);
		helpMenu.setToolTipText("Documentation about this application.");
		contentsMenuItem = new JMenuItem();
		contentsMenuItem.setText("Introduction");
		contentsMenuItem.setMnemonic(KeyEvent.VK_H);
		contentsMenuItem.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_F1, 0));
		contentsMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				introductionMenuItemActionPerformed(evt);
			}
		});
		helpMenu.add(contentsMenuItem);

		helpMenu.addSeparator();

		aboutMenuItem = new JMenuItem();
		aboutMenuItem.setText("About");
		aboutMenuItem.setMnemonic(KeyEvent.VK_A);
		aboutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
		aboutMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				helpAboutMenuItemActionPerformed(evt);
			}
		});
		helpMenu.add(aboutMenuItem);
		menuBar.add(helpMenu);

		// Every toolbar button is stripped of border, margin, text and fill so that only its icon
		// shows.
		toolBar = new JToolBar();
		iconNew = new JButton(createImageIcon("images/new.gif"));
		iconNew.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				createFileActionPerformed(evt);
			}
		});
		iconNew.setToolTipText("Create a new PDS file");
		iconNew.setMargin(new Insets(0, 0, 0, 0));
		iconNew.setBorderPainted(false);
		iconNew.setBorder(null);
		iconNew.setText(null);
		iconNew.setIconTextGap(0);
		iconNew.setContentAreaFilled(false);
		toolBar.add(iconNew);

		iconOpen = new JButton(createImageIcon("images/open.gif"));
		iconOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				viewEncryptedFileActionPerformed(evt);
			}
		});
		iconOpen.setToolTipText("View a PDS file");
		iconOpen.setMargin(new Insets(0, 0, 0, 0));
		iconOpen.setBorderPainted(false);
		iconOpen.setBorder(null);
		iconOpen.setText(null);
		iconOpen.setIconTextGap(0);
		iconOpen.setContentAreaFilled(false);
		toolBar.add(iconOpen);

		iconSave = new JButton(createImageIcon("images/save.gif"));
		// The save button starts disabled, the same as the Save menu item, and the same handlers
		// turn both on and off together.
		iconSave.addActionListener(new saveActionListener());
		iconSave.setToolTipText("Save a PDS file");
		iconSave.setMargin(new Insets(0, 0, 0, 0));
		iconSave.setBorderPainted(false);
		iconSave.setBorder(null);
		iconSave.setText(null);
		iconSave.setIconTextGap(0);
		iconSave.setContentAreaFilled(false);
		iconSave.setEnabled(false);
		toolBar.add(iconSave);

		iconPrint = new JButton(createImageIcon("images/print.gif"));
		iconPrint.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				notImplementedActionPerformed(evt);
			}
		});
		iconPrint.setToolTipText("Print a PDS file");
		iconPrint.setMargin(new Insets(0, 0, 0, 0));
		iconPrint.setBorderPainted(false);
		iconPrint.setBorder(null);
		iconPrint.setText(null);
		iconPrint.setIconTextGap(0);
		iconPrint.setContentAreaFilled(false);
		iconPrint.setEnabled(false);
		toolBar.add(iconPrint);

		iconHelp = new JButton(createImageIcon("images/help.gif"));
		iconHelp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				introductionMenuItemActionPerformed(evt);
			}
		});
		iconHelp.setToolTipText("Help");
		iconHelp.setMargin(new Insets(0, 0, 0, 0));
		iconHelp.setBorderPainted(false);
		iconHelp.setBorder(null);
		iconHelp.setText(null);
		iconHelp.setIconTextGap(0);
		iconHelp.setContentAreaFilled(false);
		toolBar.add(iconHelp);

		// The logo button has no action listener. It sits in a transparent right-aligned
		// FlowLayout panel so that it is pushed to the right edge of the toolbar.
		JButton iconRight = new JButton(createImageIcon("images/PDS_Logo-32.png"));
		iconRight.setToolTipText("Sample Labs, Inc.");
		iconRight.setMargin(new Insets(0, 0, 0, 0));
		iconRight.setBorderPainted(false);
		iconRight.setBorder(null);
		iconRight.setText(null);
		iconRight.setIconTextGap(0);
		iconRight.setContentAreaFilled(false);
		iconRight.setHorizontalAlignment(SwingConstants.RIGHT);
		iconRight.setVerticalAlignment(SwingConstants.BOTTOM);
		FlowLayout toolBarLayout = new FlowLayout();
		toolBarLayout.setAlignment(FlowLayout.RIGHT);
		JPanel toolBarPane = new JPanel(toolBarLayout); 
		toolBarPane.setOpaque(false);
		toolBarPane.setBackground(null);
		toolBarPane.setBorder(null);
		toolBarPane.add(iconRight);
		toolBar.add(toolBarPane);

		// The toolbar is placed inside the menu bar, so the icons share one row with the menus
		// instead of taking a separate band.
		menuBar.add(toolBar);

		mainFrame.setJMenuBar(menuBar);

		desktopPane = new JDesktopPane();

		mainFrame.getContentPane().add(desktopPane);
		
		// Preferred size is 550x300, limited to the screen size

		Dimension mainSize = Toolkit.getDefaultToolkit().getScreenSize();

		// Each side is the smaller of the target and the screen. A 1920x1080 screen gives 550x300,
		// while a screen only 500 pixels wide gives 500x300.
		desktopPane.setPreferredSize(
				new Dimension(
						(int)Math.min(550, mainSize.getWidth()), 
						(int)Math.min(300, mainSize.getHeight())
				)
		);

		// Outline drag only paints a frame outline while the user drags, and moves the frame once
		// when the drag ends.
		desktopPane.setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);

		JLabel statusBar = new JLabel(
				"Data Encryption - Security you can Trust", SwingConstants.CENTER);

		mainFrame.add(statusBar, BorderLayout.PAGE_END);

		// The AES key-length limit reflects the installed JCE policy. An unlimited policy reports
		// Integer.MAX_VALUE, which is above 128 and selects the "Unlimited" title, while a
		// restricted policy reports 128. An exception leaves the value at 0, which also selects
		// "Strong".
		int maxJceKeySize = 0;
		try {
			maxJceKeySize = Cipher.getMaxAllowedKeyLength("AES");
		} catch (Exception e) {}
		String JceInfo;
		if (maxJceKeySize > 128) {
			JceInfo = " - \"Unlimited Strength\" Cryptography Installed";
		}
		else {
			JceInfo = " - \"Strong\" Cryptography Installed";
		}
		mainFrame.setTitle("Professional Data Security (PDS)" + JceInfo);
		// Closing the window does nothing by itself, so the window listener and closeApp decide
		// whether the application ends.
		mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		mainFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeApp();
			}});

		// pack sizes the frame from the desktop pane's preferred size plus the menu bar and status
		// bar, and passing null centers the frame on the screen.
		mainFrame.pack();
		mainFrame.setLocationRelativeTo(null);
		mainFrame.setVisible(true);
	}

	private void notImplementedActionPerformed(ActionEvent evt) {
		JOptionPane.showMessageDialog(mainFrame,
				"This functionality has not been implemented.",
				"Under Construction", JOptionPane.INFORMATION_MESSAGE, createImageIcon("images/PDS_Logo-32.png"));
	}

	private void createFileActionPerformed(ActionEvent evt) {
		// A new, empty native file object is passed to the dialog, which fills it in.
		CryptoFileNative cfn = new CryptoFileNative();
		new CreateFileDialog(this, cfn); 			// passes down the CryptoFile created
	}
	
	private void createKeyActionPerformed(ActionEvent evt) {
		new CreateKeyDialog(this);
	}

	private void createKeyStoreActionPerformed(ActionEvent evt) {
		new CreateKeyStoreDialog(this);
	}

	@SuppressWarnings("unused")
	private void viewEncryptedFileActionPerformed(ActionEvent evt) {
		CryptoFileNative cfn = new CryptoFileNative();
		JFileChooser fc;
		// instanceof is false for a null path as well as for a non-String value, and both cases
		// fall back to runTimePath.
		if (stateObject.getDefaultEncryptedFilePath() instanceof String) {
			fc = new JFileChooser(stateObject.getDefaultEncryptedFilePath());
		}
		else {
			fc = new JFileChooser(runTimePath);
		}
		fc.setApproveButtonText("Select");
		FileNameExtensionFilter filter1 = new FileNameExtensionFilter(
				"Professional Data Security Files (PDS)", "PDS");
		FileNameExtensionFilter filter2 = new FileNameExtensionFilter(
				"Java Cryptographic Extension (JCE) KeyStores (JCEKS)",
				"JCEKS");
		FileNameExtensionFilter filter3 = new FileNameExtensionFilter(
				"Java KeyStores (JKS)",
				"JKS");
		FileNameExtensionFilter filter4 = new FileNameExtensionFilter(
				"Java KeyStores (JCEKS, JKS)",
				"JCEKS", "JKS");

		// Four extension filters are added, covering PDS files and the two key-store formats. The
		// same set is built again in the edit, save-as and delete handlers.
		fc.addChoosableFileFilter(filter3);
		fc.addChoosableFileFilter(filter2);
		fc.addChoosableFileFilter(filter4);
		fc.addChoosableFileFilter(filter1);

		int returnVal = fc.showOpenDialog(mainFrame);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			cfn.setFullyPathedFileName(fc.getSelectedFile().getPath());
			cfn.setFileName(fc.getSelectedFile().getName());

			int confirmed = 0;
			BufferedReader reader = null;
			String inputLine = null;
			try {
				reader = new BufferedReader(new FileReader(
						cfn.getFullyPathedFileName()));
				// The lazy first group splits each header line at its first '#'.
				// "CryptoFile#NATIVE" gives key "CryptoFile" and value "NATIVE", while "a#b#c"
				// gives "a" and "b#c". A line with no '#' does not match and is skipped.
				String regexPattern = "(.*?)#(.*)";
				Pattern pattern;
				Matcher matcher;
				pattern = Pattern.compile(regexPattern);
				try {
					while ((inputLine = reader.readLine()) != null) {
						// The header ends at the first empty line. Only lines above it are checked
						// for the marker, so the encrypted body is never scanned.
						if (inputLine.getBytes().length == 0) break;				// exits for start of encrypted file
						matcher = pattern.matcher(inputLine);
						if (matcher.matches()) {
							String key = matcher.group(1);
							String value = matcher.group(2);
							if (key.equals("CryptoFile")) {
								if (value.equals("NATIVE")) {
									confirmed = 1;
								}
							}
						}
					}
					// The reader is closed here and again in finally; closing a BufferedReader a
					// second time has no effect.
					reader.close();
				} catch (Exception e) {
					System.out.println("Exception: " + e);
				} finally {
					try {
						if (reader != null) reader.close();
					} catch (Exception e) {
						System.out.println("Exception: " + e);
					}
				}
			} catch (Exception f) {
				System.out.println("Exception: " + f);
			}
			// Any file without a CryptoFile#NATIVE line above the first blank line is refused
			// before any key-store work begins.
			if (confirmed == 0) {
				JOptionPane.showMessageDialog(new JFrame(),
						"Unable to view this file:" + newline + cfn.getFileName() + newline 
						+ "It is not recognized as a native PDS file."	+ newline + newline 
						+ "If this file should be Viewable, please backup the" + newline 
						+ "PDS file and add the following text to the"	+ newline 
						+ "metadata section at the top of the original file:" + newline + newline
						+ "CryptoFile#NATIVE" + newline + newline 
						+ "Note that all native PDS files have a text header and" + newline 
						+ "the data is encoded Base64.  For additional details," + newline 
						+ "please see the Release Notes for Release 1.0 alpha 5." + newline + newline,
						"Unable to View File", JOptionPane.WARNING_MESSAGE);
				return;
			}
			mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// The key store is verified before decryption is tried. An empty success branch means
			// success just continues to the view step.
			VerifyKeyStore newKeyStore = new VerifyKeyStore(this);					
			if (newKeyStore.verifyLocation(cfn, 0)) {
			}
			else {
				mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				// The static cancel flag marks a failure caused by the user cancelling a chooser.
				// It is cleared so the next call starts false, and no error box is shown for that
				// case.
				if (StateObject.getFileChooserCancel()) {
					StateObject.setFileChooserCancel(false);
				}
				else {
					JOptionPane.showMessageDialog(
							new JFrame(), 
							"Unable to proceed without a valid KeyStore." + newline +
							"Check the console for additional information.",
							"Unable to Verify the KeyStore", JOptionPane.WARNING_MESSAGE);
				}
				return;
			}
			mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// A separate CryptoFileNative does the viewing; the selected file's details travel in
			// cfn.
			CryptoFileNative newFile = new CryptoFileNative();
			if (newFile.viewFile(cfn)) {
			}
			else {
				mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));	
				JOptionPane.showMessageDialog(new JFrame(),
						"Error getting the file." + newline 
								+ "Retry using different credentials or" + newline 
								+ "check the console for additional information.",
						"Error Viewing File", JOptionPane.ERROR_MESSAGE);
				return;
			}
			mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	@SuppressWarnings("unused")
	private void editEncryptedFileActionPerformed(ActionEvent evt) { 
		CryptoFileNative cfn = new CryptoFileNative();
		JFileChooser fc;
		if (stateObject.getDefaultEncryptedFilePath() instanceof String) {
			fc = new JFileChooser(stateObject.getDefaultEncryptedFilePath());
		}
		else {
			fc = new JFileChooser(runTimePath);
		}
		fc.setApproveButtonText("Select");
		FileNameExtensionFilter filter1 = new FileNameExtensionFilter(
				"Professional Data Security Files (PDS)", "PDS");
		FileNameExtensionFilter filter2 = new FileNameExtensionFilter(
				"Java Cryptographic Extension (JCE) KeyStores (JCEKS)",
				"JCEKS");
		FileNameExtensionFilter filter3 = new FileNameExtensionFilter(
				"Java KeyStores (JKS)",
				"JKS");
		FileNameExtensionFilter filter4 = new FileNameExtensionFilter(
				"Java KeyStores (JCEKS, JKS)",
				"JCEKS", "JKS");

		fc.addChoosableFileFilter(filter3);
		fc.addChoosableFileFilter(filter2);
		fc.addChoosableFileFilter(filter4);
		fc.addChoosableFileFilter(filter1);

		int returnVal = fc.showOpenDialog(mainFrame);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			cfn.setFullyPathedFileName(fc.getSelectedFile().getPath());
			cfn.setFileName(fc.getSelectedFile().getName());
			
			int confirmed = 0;
			BufferedReader reader = null;
			String inputLine = null;
			try {
				reader = new BufferedReader(new FileReader(
						cfn.getFullyPathedFileName()));
				String regexPattern = "(.*?)#(.*)";
				Pattern pattern;
				Matcher matcher;
				pattern = Pattern.compile(regexPattern);
				try {
					while ((inputLine = reader.readLine()) != null) {
						if (inputLine.getBytes().length == 0) break;				// exits for start of encrypted file
						matcher = pattern.matcher(inputLine);
						if (matcher.matches()) {
							String key = matcher.group(1);
							String value = matcher.group(2);
							if (key.equals("CryptoFile")) {
								if (value.equals("NATIVE")) {
									confirmed = 1;
								}
							}
						}
					}
					reader.close();
				} catch (Exception e) {
					System.out.println("Exception: " + e);
				} finally {
					try {
						if (reader != null) reader.close();
					} catch (Exception e) {
						System.out.println("Exception: " + e);
					}
				}
			} catch (Exception f) {
				System.out.println("Exception: " + f);
			}
			if (confirmed == 0) {
				JOptionPane.showMessageDialog(new JFrame(),
						"Unable to edit this file:" + newline 
						+ cfn.getFileName() + newline + "It is not recognized as a native PDS file."	
						+ newline + newline + "If this file should be Editable, please backup the"
						+ newline + "PDS file and add the following text to the"	+ newline
						+ "metadata section at the top of the original file:" + newline + newline
						+ "CryptoFile#NATIVE" + newline + newline
						+ "Note that all native PDS files have a text header and" + newline 
						+ "the data is encoded Base64.  For additional details," + newline 
						+ "please see the Release Notes for Release 1.0 alpha 5." + newline + newline,
						"Unable to Edit File", JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			VerifyKeyStore newKeyStore = new VerifyKeyStore(this);				
			// Unlike the view handler, this step does not check the cancel flag; any verification
			// failure shows the error. The flag is checked after editFile instead.
			if (newKeyStore.verifyLocation(cfn, 0)) {
			} 
			else {
				mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				JOptionPane.showMessageDialog(
						new JFrame(), 
								"Error Verifying the KeyStore." + newline +
								"Check the console for additional information.",
						"Error Verifying the KeyStore", JOptionPane.ERROR_MESSAGE);
				return;
			}
			mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			CryptoFileNative newFile = new CryptoFileNative();
			if (newFile.editFile(cfn)) {
			} 
			else {
				mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				if (StateObject.getFileChooserCancel()) {
					StateObject.setFileChooserCancel(false);
					return;
				}
				else {
					JOptionPane.showMessageDialog(new JFrame(),
							"Error getting the file." + newline
									+ "Retry using different credentials or"	+ newline 
									+ "check the console for additional information.",
							"Error Editing File", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			// The frame is given the file object itself, which is what closeInternalFrame and the
			// save handlers later read back with getCryptoFile.
			JInternalFrame iFrame2 = new MyInternalFrame(this, cfn);
			// With DO_NOTHING_ON_CLOSE, Swing neither hides nor disposes the frame.
			// doDefaultCloseAction then only fires the closing event to the frame's listeners.
			iFrame2.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			iFrame2.setSize(450, 250);
			// Offsets are computed before the frame is added, so the count covers only existing
			// frames. The first frame lands at (0,0), the second at (20,30) and the third at
			// (40,60).
			iFrame2.setLocation(
					20*desktopPane.getAllFrames().length,
					30*desktopPane.getAllFrames().length
			);
			desktopPane.add(iFrame2);

			final JEditorPane editorPane = new JEditorPane();
			// Stores the editor under the "editor" client property, pointing to itself.
			editorPane.putClientProperty("editor",editorPane);
			editorPane.setPreferredSize(new Dimension(450,250));
			editorPane.setEditable(true);

			// Each editor gets its own UndoManager. It is stored as the "undo" client property
			// below so the shared undo and redo actions can find it.
			final UndoManager undo = new UndoManager();

			String editorText;
			try {
				editorText = cfn.getDocument().getText(
						0, cfn.getDocument().getLength());
				editorPane.setText(editorText);
				editorPane.setCaretPosition(0);

				// Each edit is recorded in this editor's manager. Both actions are then refreshed,
				// but they read whichever editor StateObject holds as focused.
				final class MyUndoableEditListener				// Carefully tie this to the Undo and Redo Actions 
				implements UndoableEditListener {
					public void undoableEditHappened(
							UndoableEditEvent e) {
						undo.addEdit(e.getEdit());
						undoAction.updateUndoState();
						redoAction.updateRedoState();
					}
				}
				// The listener is attached after setText, so loading the decrypted text is not
				// recorded as an edit that undo could remove.
				editorPane.getDocument().addUndoableEditListener(
						new MyUndoableEditListener());

				@SuppressWarnings("serial")
				final class CaretListenerLabel extends JLabel
				implements CaretListener {
					public CaretListenerLabel(String labelText) {
						super(labelText);
					}

					public void caretUpdate(CaretEvent e) {}
				}
				// The label is never added to a container, and its caretUpdate does nothing.
				editorPane.addCaretListener(new CaretListenerLabel(""));

				final class MyDocumentListener
				implements DocumentListener {
					public void insertUpdate(DocumentEvent e) {
					}
					public void removeUpdate(DocumentEvent e) {
					}
					public void changedUpdate(DocumentEvent e) {}
					private void displayEditInfo(DocumentEvent e) {
					}
				}
				editorPane.getDocument().addDocumentListener(
						new MyDocumentListener());

				editorPane.putClientProperty("undo", undo);

				// On focus, the editor becomes the one the undo and redo actions read. Both
				// actions are then refreshed so their menu state matches this editor's history.
				editorPane.addFocusListener(new FocusListener() {
					public void focusGained(FocusEvent e) {
						stateObject.setEditorInFocus(editorPane);			// Used for undo / redo operations
						undoAction.updateUndoState();
						redoAction.updateRedoState();
					}
					public void focusLost(FocusEvent e) {
					}
				});
			} catch (Exception f) {
				System.out.println("Exception getting text from Document: " + f);
			}

			// The scroll pane must stay the first child of the content pane, since
			// closeInternalFrame and the save handlers read getComponent(0).
			JScrollPane scrollPane = new JScrollPane(editorPane);
			editorPane.addNotify();
			scrollPane.addNotify();
			
			iFrame2.getContentPane().add(scrollPane,BorderLayout.CENTER);
			iFrame2.toFront();
			iFrame2.setVisible(true);

			// With a frame now open, save and close become available. Print stays disabled.
			saveMenuItem.setEnabled(true);
			saveAsMenuItem.setEnabled(true);
			closeMenuItem.setEnabled(true);
			iconSave.setEnabled(true);
			iconSave.repaint();
		}
	}

	private void editMenuItemKeyActionPerformed(ActionEvent evt) {
		new EditKeyDialog(this);
	}

	private void editMenuItemKeyStoreChangePassActionPerformed(ActionEvent evt) {
		new EditKeyStoreChangePassDialog(this);
	}

	/**
	 * Acts only when the selected frame is a MyInternalFrame; otherwise nothing happens. It writes
	 * to the path already stored in the file object and leaves the frame open.
	 */
	private void saveEncryptedFileActionPerformed(ActionEvent evt) {
		if (desktopPane.getSelectedFrame() instanceof MyInternalFrame) {
			MyInternalFrame qFrame = (MyInternalFrame) desktopPane
					.getSelectedFrame();
			CryptoFileNative cryptoFile = (CryptoFileNative) qFrame.getCryptoFile();
			JScrollPane jscrollpane = (JScrollPane) qFrame.getContentPane().getComponent(0);
			JViewport jviewport = (JViewport) jscrollpane.getComponent(0);
			JEditorPane jeditor = (JEditorPane) jviewport.getComponent(0);

			try {
				String docToSave = jeditor.getDocument().getText(0, jeditor.getDocument().getLength());
				// If reading the editor text throws, the catch only logs it. Encryption still runs
				// with whatever text the file object already held.
				cryptoFile.setDocumentText(docToSave);
			} catch (Exception f) {
				System.out.println("Exception setting Document from text : " + f);
			}

			mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			CryptoEngine newEncryptor = new CryptoEngine();
			boolean saved = newEncryptor.encrypt(cryptoFile);
			if (saved) {
				mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				JOptionPane.showMessageDialog(mainFrame,
						"File saved successfully." + newline 
							+ cryptoFile.getFullyPathedFileName() + newline,
						"File saved successfully", JOptionPane.INFORMATION_MESSAGE, createImageIcon("images/PDS_Logo-32.png"));
			} 
			else {
				mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				JOptionPane.showMessageDialog(
						mainFrame, "Error saving the file:" + newline 
								+ cryptoFile.getFullyPathedFileName() + newline 
								+ newline + "Please check the console for additional information.",
						"Error Saving File", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	private void saveAsEncryptedFileActionPerformed(ActionEvent evt) {
		if (desktopPane.getSelectedFrame() instanceof MyInternalFrame) {
			MyInternalFrame qFrame = (MyInternalFrame) desktopPane
					.getSelectedFrame();
			CryptoFileNative cryptoFile = (CryptoFileNative) qFrame.getCryptoFile();
			
			JScrollPane jscrollpane = (JScrollPane) qFrame.getContentPane().getComponent(0);
			JViewport jviewport = (JViewport) jscrollpane.getComponent(0);
			JEditorPane jeditor = (JEditorPane) jviewport.getComponent(0);
			
			// The start directory comes straight from the stored default path, with no fallback to
			// runTimePath.
			JFileChooser fc = new JFileChooser(
					stateObject.getDefaultEncryptedFilePath());
			fc.setApproveButtonText("Save");
			FileNameExtensionFilter filter1 = new FileNameExtensionFilter(
					"Professional Data Security Files (PDS)", "PDS");
			FileNameExtensionFilter filter2 = new FileNameExtensionFilter(
					"Java Cryptographic Extension (JCE) KeyStores (JCEKS)",
					"JCEKS");
			FileNameExtensionFilter filter3 = new FileNameExtensionFilter(
					"Java KeyStores (JKS)",
					"JKS");
			FileNameExtensionFilter filter4 = new FileNameExtensionFilter(
					"Java KeyStores (JCEKS, JKS)",
					"JCEKS", "JKS");

			fc.addChoosableFileFilter(filter3);
			fc.addChoosableFileFilter(filter2);
			fc.addChoosableFileFilter(filter4);
			fc.addChoosableFileFilter(filter1);

			// An open dialog is used with its approve button relabelled "Save". Cancelling leaves
			// the file object unchanged and returns.
			int returnVal = fc.showOpenDialog(mainFrame);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				// The new path is written into the same file object the frame holds, so later Save
				// and close-time saves go to the new location.
				cryptoFile.setFullyPathedFileName(fc.getSelectedFile().getPath());
				cryptoFile.setFileName(fc.getSelectedFile().getName());
			}
			else {
				return;
			}
			
			// The case-insensitive match requires the whole path to end in ".PDS". "notes.pds" is
			// kept as it is; "notes" becomes "notes.PDS"; and "notes.pds.bak" becomes
			// "notes.pds.bak.PDS".
			Pattern p = Pattern.compile("(.*)\\.PDS", Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(cryptoFile.getFullyPathedFileName());
			boolean hasExtension = m.matches();
			if (!hasExtension) {
				cryptoFile.setFullyPathedFileName(cryptoFile.getFullyPathedFileName() + ".PDS");
				// The name is rebuilt from the chooser's selection, so the stored name and the
				// stored path gain the same suffix.
				cryptoFile.setFileName(fc.getSelectedFile().getName() + ".PDS");
			}

			try {
				String docToSave = jeditor.getDocument().getText(0, jeditor.getDocument().getLength());
				cryptoFile.setDocumentText(docToSave);
			} catch (Exception f) {
				System.out.println("Exception setting Document from text : " + f);
			}

			mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			CryptoEngine newEncryptor = new CryptoEngine();
			boolean saved = newEncryptor.encrypt(cryptoFile);
			if (saved) {
				mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				JOptionPane.showMessageDialog(mainFrame,
						"File saved successfully." + newline 
								+ cryptoFile.getFullyPathedFileName() + newline,
						"File saved successfully", JOptionPane.INFORMATION_MESSAGE, createImageIcon("images/PDS_Logo-32.png"));
			} 
			else {
				mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				JOptionPane.showMessageDialog(
						mainFrame, "Error saving the file:" + newline 
								+ cryptoFile.getFullyPathedFileName() + newline 
								+ newline + "Please check the console for additional information.",
						"Error Saving File", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Deletes any one file picked in the chooser after a Yes/No confirmation. Nothing is decrypted
	 * or checked first, and the open frames are not consulted.
	 */
	private void deleteFileActionPerformed(ActionEvent evt) {
		JFileChooser fc;
		if (stateObject.getDefaultEncryptedFilePath() instanceof String) {
			fc = new JFileChooser(stateObject.getDefaultEncryptedFilePath());
		}
		else {
			fc = new JFileChooser(runTimePath);
		}
		fc.setDialogTitle("Delete Files Only");
		fc.setApproveButtonText("Delete");
		FileNameExtensionFilter filter1 = new FileNameExtensionFilter(
				"Professional Data Security Files (PDS)", "PDS");
		FileNameExtensionFilter filter2 = new FileNameExtensionFilter(
				"Java Cryptographic Extension (JCE) KeyStores (JCEKS)",
				"JCEKS");
		FileNameExtensionFilter filter3 = new FileNameExtensionFilter(
				"Java KeyStores (JKS)",
				"JKS");
		FileNameExtensionFilter filter4 = new FileNameExtensionFilter(
				"Java KeyStores (JCEKS, JKS)",
				"JCEKS", "JKS");

		fc.addChoosableFileFilter(filter3);
		fc.addChoosableFileFilter(filter2);
		fc.addChoosableFileFilter(filter4);
		fc.addChoosableFileFilter(filter1);

		int returnVal = fc.showOpenDialog(mainFrame);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String fileToBeDeleted = fc.getSelectedFile().getPath();
			Object[] options = { "Yes", "No" };
			// "No" is passed as the initial value, so it is the focused button and Enter does not
			// confirm the delete by default.
			int n = JOptionPane.showOptionDialog(new JFrame(),
					"About to delete this file: " + newline + 
						fileToBeDeleted	+ newline + newline + "Continue?",
					"Delete File", JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE, null, options, "No");
			// Only index 0 (Yes) goes on. "No" returns 1 and closing the dialog returns -1, and
			// both leave the file alone.
			if (n != JOptionPane.YES_OPTION) {
				return;
			}

			try {
				File file = new File(fileToBeDeleted);
				// Files.delete throws instead of returning false. A missing file raises
				// NoSuchFileException and a non-empty directory raises DirectoryNotEmptyException,
				// and either one lands in the catch below.
				java.nio.file.Files.delete(file.toPath());
				JOptionPane.showMessageDialog(mainFrame,
						"File sucessfully deleted:" + newline + 
						fileToBeDeleted + newline,
						"File deleted.", JOptionPane.INFORMATION_MESSAGE, createImageIcon("images/PDS_Logo-32.png"));
			}
			catch (Exception f) {
				System.out.println("Unable to delete the file: " + fileToBeDeleted);
				System.out.println("Exception: " + f);
				JOptionPane.showMessageDialog(mainFrame,
						"Unable to delete the file:" + newline + fileToBeDeleted + newline 
							+ newline + "Please check the console for additional information." + newline,
						"Error deleting file", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Fires the selected frame's default close action. Because that frame uses
	 * DO_NOTHING_ON_CLOSE, the frame's own listeners decide what closing does.
	 */
	private void closeEncryptedFileActionPerformed(ActionEvent evt) {
		if (desktopPane.getSelectedFrame() instanceof MyInternalFrame) {
			MyInternalFrame qFrame = (MyInternalFrame) desktopPane.getSelectedFrame();
			qFrame.doDefaultCloseAction();
		}
	}

	/**
	 * Exit goes through the same path as the window's close button, so unsaved frames are offered
	 * for saving first.
	 */
	private void exitMenuItemActionPerformed(ActionEvent evt) {
		closeApp();
	}

	public void encryptExternalFileActionPerformed(ActionEvent evt) {
		// Each request starts from a new external-file object, so settings from an earlier run are
		// never carried over.
		CryptoFileExternal externalFile = new CryptoFileExternal();
		// Output format kBINARY is used by the single-file entry and kZIP by the directory entry. Both open
		// the same CreateFileDialog.
		externalFile.setEncryptedOutputFormat(CryptoFileExternal.kBINARY);
		externalFile.setDeviceType(CryptoFileExternal.kDEVICE_FILE);				// No Encryption device
		new CreateFileDialog(this, externalFile);
	}

	private void decryptExternalFileActionPerformed(ActionEvent evt) {
		CryptoFileExternal externalFile = new CryptoFileExternal();
		// Decryption type kREQUESTED_FILE is used by the single-file entry and kREQUESTED_DIR by the directory entry, and the
		// same value is passed as the dialog's third argument.
		externalFile.setDecryptionTypeRequested(CryptoFileExternal.kREQUESTED_FILE);
		externalFile.setDeviceType(CryptoFileExternal.kDEVICE_FILE);				// No "Encryption device"
		new DecryptExternalFileDialog(this, externalFile, CryptoFileExternal.kREQUESTED_FILE);
	}

	private void encryptExternalDirActionPerformed(ActionEvent evt) {
		CryptoFileExternal externalFile = new CryptoFileExternal();
		externalFile.setEncryptedOutputFormat(CryptoFileExternal.kZIP);
		externalFile.setDeviceType(CryptoFileExternal.kDEVICE_FILE);				// No Encryption device
		new CreateFileDialog(this, externalFile);
	}

	private void decryptExternalDirActionPerformed(ActionEvent evt) {
		CryptoFileExternal externalFile = new CryptoFileExternal();
		externalFile.setDecryptionTypeRequested(CryptoFileExternal.kREQUESTED_DIR);
		externalFile.setDeviceType(CryptoFileExternal.kDEVICE_FILE);				// No "Encryption device"
		new DecryptExternalFileDialog(this, externalFile, CryptoFileExternal.kREQUESTED_DIR);
	}

	/**
	 * Options, Introduction and the key dialogs are opened just by constructing them; the dialogs
	 * take over from there.
	 */
	private void optionsMenuItemActionPerformed(ActionEvent evt) {
		new OptionsDialog(this);
	}

	private void introductionMenuItemActionPerformed(ActionEvent evt) {
		new IntroductionDialog();
	}

	private void helpAboutMenuItemActionPerformed(ActionEvent evt) {
		// Uses the same AES key-length test and the same threshold of 128 as the window title, so
		// the About text and the title always agree.
		int maxJceKeySize = 0;
		try {
			 maxJceKeySize = Cipher.getMaxAllowedKeyLength("AES");
		} catch (Exception e) {}
		String JceInfo;
		if (maxJceKeySize > 128) {
			JceInfo = "The JCE on this system is **Unlimited**";
		}
		else {
			JceInfo = "The JCE on this system is **Strong**";
		}
		
		JOptionPane.showMessageDialog(mainFrame,
				newline + "Professional Data Security (PDS)" + newline
						+ "Version 1.0" + newline
						+ newline + "Copyright (C) 2009-2011, Alex Morgan"
						+ newline + "All rights reserved." 
						+ newline + newline
						+ "Details on the operation and functionality can be found at:" + newline
						+ "http://pds.example" + newline + "An overview of PDS is available via Help->Introduction (or F1)" + newline
						+ newline + "Questions emailed to pds@pds.example *will* be" + newline + "answered on a best effort basis." + newline
						+ newline + "Contributors to PDS include:" + newline + "Sam Carter (sam@mail.example):  Expert Advice ++" + newline
						+ "Jordan Blake (jordan@design.example):  PDS logos" + newline
						+ newline + "PDS supports the following JCE ciphers:"
						+ newline + "Strong:  DES, 3DES & AES-128"
						+ newline + "Unlimited:  DES, 3DES & AES-128/192/256"
						+ newline + newline + JceInfo
						+ newline + newline, "About",
						JOptionPane.INFORMATION_MESSAGE, createImageIcon("images/PDS_Logo-32.png"));
	}

	/**
	 * An inner class rather than a static one, so it can reach the enclosing redoAction. Its
	 * private constructor means only Gui creates it, and it starts disabled until an edit is
	 * recorded.
	 */
	@SuppressWarnings("serial")
	class UndoAction extends AbstractAction {					// This class is a nested class within Gui
		UndoManager undo;

		private UndoAction() {
			super("Undo");									// inner class
			setEnabled(false);
			// The mnemonic is U and the accelerator is Ctrl+U.
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_U));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(
					KeyEvent.VK_U, KeyEvent.CTRL_MASK));
		}

		public void actionPerformed(ActionEvent e) {
			JEditorPane editorPane = StateObject.getEditorInFocus();
			// instanceof is false when the property is missing or null. In that case nothing is
			// undone and only a console line is printed.
			if (editorPane.getClientProperty("undo") instanceof UndoManager) {
				undo = (UndoManager)editorPane.getClientProperty("undo");
				try {
					undo.undo();
				} catch (CannotUndoException ex) {
					System.out.println("Unable to undo: " + ex);
				}
				// Undoing one step can make redo possible, so both actions are refreshed.
				updateUndoState();
				redoAction.updateRedoState();
			} 
			else System.out.println("No UndoManager - Undo");
		}

		void updateUndoState() {
			JEditorPane editorPane = StateObject.getEditorInFocus();
			if (editorPane.getClientProperty("undo") instanceof UndoManager) {
				undo = (UndoManager)editorPane.getClientProperty("undo");
				if (undo.canUndo()) {
					setEnabled(true);
					// The menu text takes the manager's presentation name for the next step, such
					// as "Undo addition". When nothing can be undone, it goes back to plain
					// "Undo".
					putValue(Action.NAME, undo.getUndoPresentationName());
				} 
				else {
					setEnabled(false);
					putValue(Action.NAME, "Undo");
				}
			}
			else System.out.println("No UndoManager - Undo");
		}
	}

	@SuppressWarnings("serial")
	class RedoAction extends AbstractAction {
		UndoManager undo;

		private RedoAction() {
			super("Redo");
			setEnabled(false);
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(
					KeyEvent.VK_R, KeyEvent.CTRL_MASK));
		}

		public void actionPerformed(ActionEvent e) {
			JEditorPane editorPane = StateObject.getEditorInFocus();
			if (editorPane.getClientProperty("undo") instanceof UndoManager) {
				undo = (UndoManager)editorPane.getClientProperty("undo");
				try {
					undo.redo();
				} catch (CannotRedoException ex) {
					System.out.println("Unable to redo: " + ex);
				}
				updateRedoState();
				// A redo makes that step undoable again, so the undo action's text and enabled
				// state are updated too.
				undoAction.updateUndoState();
			} 
			else System.out.println("No UndoManager - Redo");
		}

		void updateRedoState() {
			JEditorPane editorPane = StateObject.getEditorInFocus();
			if (editorPane.getClientProperty("undo") instanceof UndoManager) {
				undo = (UndoManager)editorPane.getClientProperty("undo");
				if (undo.canRedo()) {
					setEnabled(true);
					// Shows the manager's redo presentation name for the next step, or resets to
					// plain "Redo" when there is nothing to redo.
					putValue(Action.NAME, undo.getRedoPresentationName());
				} 
				else {
					setEnabled(false);
					putValue(Action.NAME, "Redo");
				}
			} 
			else System.out.println("No UndoManager - Redo");
		}
	}

	/**
	 * The cut behaviour is inherited from DefaultEditorKit's cut action, which works on the
	 * focused text component. This subclass only adds menu text, a tooltip, mnemonic T and Ctrl+X.
	 */
	@SuppressWarnings("serial")
	private class CutAction extends DefaultEditorKit.CutAction {
		public CutAction() {
			putValue(Action.NAME, "Cut");
			// The tooltip is set to the same text as the menu label.
			putValue(Action.SHORT_DESCRIPTION, getValue(Action.NAME));
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_T));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
					KeyEvent.VK_X, KeyEvent.CTRL_MASK));
		}
	}

	@SuppressWarnings("serial")
	private class CopyAction extends DefaultEditorKit.CopyAction {
		/**
		 * The copy behaviour is inherited from DefaultEditorKit's copy action and works on the
		 * focused text component. Only the label, the tooltip, mnemonic C and Ctrl+C are added
		 * here.
		 */
		public CopyAction() {
			putValue(Action.NAME, "Copy");
			putValue(Action.SHORT_DESCRIPTION, getValue(Action.NAME));
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_C));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
					KeyEvent.VK_C, KeyEvent.CTRL_MASK));
		}
	}

	@SuppressWarnings("serial")
	private class PasteAction extends DefaultEditorKit.PasteAction {
		/**
		 * The paste behaviour is inherited from DefaultEditorKit's paste action and inserts into
		 * the focused text component. Only the label, the tooltip, mnemonic P and Ctrl+V are added
		 * here.
		 */
		public PasteAction() {
			putValue(Action.NAME, "Paste");
			putValue(Action.SHORT_DESCRIPTION, getValue(Action.NAME));
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_P));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
					KeyEvent.VK_V, KeyEvent.CTRL_MASK));
		}
	}
}
