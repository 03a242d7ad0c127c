/*
 * Keeps the program's persisted settings: default file and KeyStore directories, the KeyStore
 * search path, the default KeyStore and alias, plus program-wide flags such as the runtime path
 * and the last active editor. The constructor finds the runtime directory, moves a state file from
 * older locations if one is there, and restores fields from it. It then fills in missing defaults,
 * creates the default directories and writes the state back at once. Paths are stored in a slash
 * form by pathToState and handed out by getters in the OS form from pathToDisplay, so a getter's
 * value can be passed straight back to its setter.
 */
package com.weltevan.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Non-transient instance fields are what saveState writes to pdsState.serObj; transient and static
 * fields are rebuilt each run.
 */
class StateObject implements Serializable {

	String newline = System.getProperty("line.separator");
	String fileSeparator = File.separator;
	static transient java.util.Random random = new java.util.Random();

	/**
	 * Matches only a leading forward slash, so a path that starts with a backslash still gets "/"
	 * put in front of it.
	 */
	static Pattern beginsWithSeparator = Pattern.compile("([/])(.*)$");
	static Pattern endsInSeparator = Pattern.compile("(.*)([/\\\\])+$");
	/**
	 * A slash, a drive letter and a colon at the start, as pathToState makes of a Windows absolute
	 * path.
	 */
	static Pattern pdsDosPattern = Pattern.compile("/[A-Z]:(.*)", Pattern.CASE_INSENSITIVE); //Find /C:/... etc.

	String defaultKeyStore;
	String defaultKeyAlias;
	String defaultEncryptedFilePath;
	String defaultKeyStoreDir;	// Directory to store user-defined Keystores
	Vector<String> keyStoreSearchPath;  // User defined search path. Goes beyond standard keyStoreDir

	/**
	 * True only when no state file was found in any known location; only then do directory or save
	 * failures end the program.
	 */
	boolean initialInit = false;
	/**
	 * The restore step copies the default KeyStore and alias only when the saved object has this
	 * set.
	 */
	boolean defaultKeyDefined = false;

	/**
	 * These transient flags start false on each run and are never written to the state file.
	 */
	transient boolean newDefaultFilePath = false;
	transient boolean newDefaultKeyStorePath = false;
	transient boolean keyStoreDirAdded = false;
	transient boolean keyStoreDirRemoved = false;

	/**
	 * Static fields are shared by every instance and by the static path helpers, and serialization
	 * doesn't store them.
	 */
	static transient String runTimePath = null;
	static transient boolean dosWindows = false;
	static transient boolean fileChooserCancel = false;
	static transient boolean authenticationCancel = false;
	static transient boolean returnFromKSP = false;
	static transient JEditorPane editorInFocus;

	/**
	 * On an object produced by readObject this is null, because field initializers don't run
	 * during deserialization.
	 */
	transient Vector<Vector<CryptoState>> cryptoState = new Vector<Vector<CryptoState>>();

	// Used to save and restore state between runs
	private static final long serialVersionUID = 1L;

	/*
	 * =========================================================
	 * pathToState Notes: Changes paths to State version: /[path]/ and replaces
	 * all "\" with "/". */
	static String pathToState(String tempPath) {
		// Defaults to adding a trailing separator, the form used for directories.
		return (pathToState(tempPath, true));
	}

	static String pathToState(String tempPath, Boolean slashAtEnd) {
		// Null passes through, which lets getters and setters handle unset paths.
		if (tempPath == null){return tempPath;}
		Matcher beginsWithSlash = beginsWithSeparator.matcher(tempPath); // Files don't begin with /
		// Only a forward slash counts, so "C:\x" becomes "/C:\x" here.
		if (!beginsWithSlash.matches()) {
			tempPath = "/" + tempPath;
		}
		if (slashAtEnd) {
			Matcher endsWithSlash = endsInSeparator.matcher(tempPath); // Folders end with /
			if (!endsWithSlash.matches()) {
				// The separator is added before the backslash replacement below, so the "\" added
				// on Windows is turned into "/" as well.
				tempPath = tempPath + File.separator;
			}
		}
		// Example on Windows: "C:\data\keys" becomes "/C:\data\keys\" and then "/C:/data/keys/".
		tempPath = tempPath.replaceAll("\\\\", "/");		// Remove DOS \, replace with /.
		return (tempPath);
	}

	// pathToDisplay() returns a path for display on the current OS.
	// Appends the file separator if the path doesn't end in one.
	// On DOS/Windows, replaces "/" with "\".
	static String pathToDisplay(String tempPath) {
		return (pathToDisplay(tempPath, true));
	}

	/**
	 * Passing false leaves a file name without a trailing separator.
	 */
	static String pathToDisplay(String tempPath, Boolean trailFS) {
		if (tempPath == null){return tempPath;}
		// Same expression as the static field of that name, compiled again on each call.
		Pattern endsInSeparator = Pattern.compile("(.*)([/\\\\])+$"); // Files don't end with / nor \.
		Matcher endsWithSlash = endsInSeparator.matcher(tempPath); // Folders end with /
		if (!endsWithSlash.matches() && trailFS) {
			tempPath = tempPath + File.separator;
		}
		if (dosWindows) {
			Matcher getPDSDosPath = pdsDosPattern.matcher(tempPath);
			/* 	Must process differently. When dealing with absolute paths in 
			 * 	DOS/Windows, pds uses root "/" indicator. Unfortunately
			 *	it collides with the existing use of "/c:/". So that 
			 *	the real path can be determined later, "/" needs to get
			 *	stripped off.
			 */
			if (getPDSDosPath.matches()) {
				// Example: "/C:/data/keys/" becomes "C:\data\keys\".
				tempPath = tempPath.replaceFirst("/", "").replaceAll("/", "\\\\");
			} else {
				// Example: "/mydata/" becomes "\mydata\".
				tempPath = tempPath.replaceAll("/", "\\\\");
			}
		}
		return (tempPath);
	}

	static boolean getDosWindows() {
		return (dosWindows);
	}

	/**
	 * Sets the static flag, so it changes path conversion for all instances and for the static
	 * helpers.
	 */
	void setDosWindows(boolean tempOpSys) {
		dosWindows = tempOpSys;
	}

	boolean getInitialInit() {
		return (initialInit);
	}

	void setInitialInit(boolean tempInitialInit) {
		initialInit = tempInitialInit;
	}

	boolean getHaveDefaults() {
		return (defaultKeyDefined);
	}

	void setHaveDefaults(boolean tempHaveDefaults) {
		defaultKeyDefined = tempHaveDefaults;
	}

	String getDefaultKeyStore() {
		return (defaultKeyStore);
	}

	void setDefaultKeyStore(String tempDefaultKeyStore) {
		defaultKeyStore = tempDefaultKeyStore;
	}

	String getDefaultKeyAlias() {
		return (defaultKeyAlias);
	}

	void setDefaultKeyAlias(String tempDefaultKeyAlias) {
		defaultKeyAlias = tempDefaultKeyAlias;
	}

	String getDefaultEncryptedFilePath() {
		// Stored in state form but returned in display form; the setter converts back, so
		// set(get()) gives the same stored value.
		return (pathToDisplay(defaultEncryptedFilePath));
	}

	void setDefaultEncryptedFilePath(String tempEncryptedFilePath) {
		defaultEncryptedFilePath = pathToState(tempEncryptedFilePath);
	}

	String getDefaultKeyStoreDir() {
		return (pathToDisplay(defaultKeyStoreDir));
	}

	void setDefaultKeyStoreDir(String tempKeyStoreDir) {
		// Stored in state form with a trailing slash.
		tempKeyStoreDir = pathToState(tempKeyStoreDir);
		defaultKeyStoreDir = tempKeyStoreDir.replaceAll("/^", "");
	}

	Vector<String> getKeyStoreSearchPath() {
		// The list is created lazily, so this getter never returns null, though its seed entry is
		// null if no default KeyStore directory is set yet.
		if (keyStoreSearchPath == null) {
			keyStoreSearchPath = new Vector<String>();
			// When the list is null, it is created and filled with the state form of the default
			// KeyStore directory, then returned as below.
			keyStoreSearchPath.add(defaultKeyStoreDir);
			// The second call takes the else branch, since the field is no longer null.
			return (getKeyStoreSearchPath());
		} else {
			if (!dosWindows)  {
				// Returns the stored Vector itself, so changes a caller makes to it go straight
				// into the state.
				return (keyStoreSearchPath);
			} else {
			// Change pathType for display on different OS
				Iterator<String> ksspIterator = keyStoreSearchPath.iterator();
				// On Windows the caller gets a new Vector of display paths, so changes to it don't
				// reach the stored list.
				Vector<String> keyStoreSearchPathCopy = new Vector<String>();
				while (ksspIterator.hasNext()) {
					String tempKeyStoreSearchPath = ksspIterator.next();
					tempKeyStoreSearchPath = pathToDisplay(tempKeyStoreSearchPath);
					keyStoreSearchPathCopy.add(tempKeyStoreSearchPath);
				}
				return(keyStoreSearchPathCopy);
			}
		}
	}

	void setKeyStoreSearchPath(Vector<String> tempKeyStoreSearchPath) {
		Vector<String> keyStoreSearchPathCopy = new Vector<String>();
		// A null argument throws NullPointerException; entries are converted but duplicates are
		// kept.
		Iterator<String> ksspIterator = tempKeyStoreSearchPath.iterator();
		while (ksspIterator.hasNext()) {
			String tempValue = pathToState(ksspIterator.next());
			keyStoreSearchPathCopy.add(tempValue);
		}
		keyStoreSearchPath = keyStoreSearchPathCopy;
	}

	void addPathToKeyStoreSearchPath(String keyStorePath) {
		keyStorePath = pathToState(keyStorePath);
		boolean pathFound = false;
		// Uses the field directly without the getter's lazy creation, so it must already be set or
		// this throws NullPointerException.
		Iterator<String> ksspIterator = keyStoreSearchPath.iterator();
		while (ksspIterator.hasNext()) {
			// Both sides are in state form, so "C:\a" matches a stored "/C:/a/", but the compare
			// is case-sensitive.
			if (ksspIterator.next().equals(keyStorePath)) {
				pathFound = true;
			}
		}
		if (!pathFound) {keyStoreSearchPath.add(keyStorePath);}
	}

	/**
	 * The cancel and return flags are static, one value for the whole program.
	 */
	static void setFileChooserCancel(boolean tempFileChooserCancel) {
		fileChooserCancel = tempFileChooserCancel;
	}

	static boolean getFileChooserCancel() {
		return (fileChooserCancel);
	}

	static void setAuthenticationCancel(boolean tempAuthenticationCancel) {
		authenticationCancel = tempAuthenticationCancel;
	}

	static boolean getAuthenticationCancel() {
		return (authenticationCancel);
	}

	static void setReturnFromKSP(boolean tempKSPState) {
		returnFromKSP = tempKSPState;
	}

	static boolean getReturnFromKSP() {
		return (returnFromKSP);
	}
	/**
	 * setEditorInFocus
	 *
	 * @param tempEditor
	 * @return none
	 *
	 * Notes: setEditorInFocus records the last active editor.
	 */
	static void setEditorInFocus(JEditorPane tempEditor) {
		editorInFocus = tempEditor;
	}

	/**
	 * getEditorInFocus
	 *
	 * @param none
	 * @return JEditorPane
	 *
	 * Notes: getEditorInFocus returns the last active editor.
	 */
	static JEditorPane getEditorInFocus() {
		return (editorInFocus);
	}

	/**
	 * setRunTimePath
	 *
	 * @param tempRunTimePath
	 * @return none
	 *
	 * Notes: setRunTimePath updates the runTimePath variable.
	 */
	static void setRunTimePath(String tempRunTimePath) {
		runTimePath = tempRunTimePath;
	}

	/**
	 * getRunTimePath
	 *
	 * @param none
	 * @return String
	 *
	 * Notes: getRunTimePath returns the runTimePath variable.
	 */
	static String getRunTimePath() {
		return (runTimePath);
	}

	void setNewDefaultFilePath(boolean tempValue) {newDefaultFilePath = tempValue;}

	boolean getNewDefaultFilePath() {return (newDefaultFilePath);}

	void setNewDefaultKeyStorePath(boolean tempValue) {newDefaultKeyStorePath = tempValue;}

	boolean getNewDefaultKeyStorePath() {return (newDefaultKeyStorePath);}

	void setKeyStoreDirAdded(boolean tempValue) {keyStoreDirAdded = tempValue;}

	boolean getKeyStoreDirAdded() {return (keyStoreDirAdded);}

	void setKeyStoreDirRemoved(boolean tempValue) {keyStoreDirRemoved = tempValue;}
	boolean getKeyStoreDirRemoved() {return (keyStoreDirRemoved);}

	boolean saveState() {
		int saveStateFailed = 0;
		boolean saveResult = false;
		ObjectOutputStream aState = null;
		try {
			// The file sits directly in runTimePath, which already ends in a separator.
			aState = new ObjectOutputStream(new FileOutputStream(runTimePath + "pdsState" + ".serObj"));
			// Writes only the non-transient instance fields; statics and transients are left out.
			aState.writeObject(this);
		} catch (Exception exc) {
			saveStateFailed = 1;
			System.out.println("Error - Unable to save the current state. " + exc);
			if (saveStateFailed == 1) {
				System.out.println("Error saving to persistent storage.");
				JOptionPane.showMessageDialog(new JFrame(), "Unable to save state to persistent storage.", "Error", JOptionPane.ERROR_MESSAGE);
			}
		} finally {
			try {
				// If the stream was never opened, aState is null and the NullPointerException here
				// is caught below, so the result is false.
				aState.flush();
				aState.close();
				// True only when both the write and the close succeeded.
				if (saveStateFailed == 0) {
					saveResult = true;
				}
			} catch (Exception exc) {
				saveResult = false;
			}
		}
		return (saveResult);
	}

	/*
	 * Loads the saved state or sets up the defaults, creates the default
	 * directories and saves the state.
	 */
	public StateObject() {
		// Alias for this object, used to tell it apart from the deserialized copy below.
		StateObject stateObject = this;

		// Detect DOS/Windows
		File dosWindowsPath = new File("C:\\\\");
		// Windows is assumed when a path on the C: drive exists; this must be set before any
		// pathToDisplay call.
		if (dosWindowsPath.exists()) {
			stateObject.setDosWindows(true);
		}

		// Get runtime path
		String providerPath = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();

		// Example: "/opt/app/pds.jar" gives "/opt/app", which becomes "/opt/app/" below.
		Pattern getRunTimePathPattern = Pattern.compile("(.*)/pds.jar", Pattern.CASE_INSENSITIVE);
		Matcher getRunTimePath = getRunTimePathPattern.matcher(providerPath);
		if (getRunTimePath.matches()) {
			StateObject.setRunTimePath(getRunTimePath.group(1));
			// Only "%20" is decoded; other escapes stay as they are.
			StateObject.setRunTimePath(getRunTimePath().replaceAll("%20", " "));
		}
		// When not run from pds.jar, or when the match is empty, the user's home directory is
		// used.
		if (runTimePath == null || runTimePath.length() == 0) {
			StateObject.setRunTimePath(System.getProperty("user.home"));
		}
		// Every later path is joined straight onto runTimePath, so it must end in a separator.
		StateObject.setRunTimePath(getRunTimePath() + fileSeparator);

		// Look for the state file; if missing, move it from an older location.
		File runTimePathDir = new File(runTimePath + "pdsState.serObj");
		// Checks the state file, not a directory, despite the variable's name.
		if (runTimePathDir.exists()) {
			stateObject.setInitialInit(false);
		} else {
			// The checks run in order and each hit overwrites fileMoveSource, so the last existing
			// location in this list is the one that gets moved.
			File desktopDir = new File(runTimePath + "Desktop/mydata/pdsState.serObj");
			File mydataDir1 = new File("/mydata/pdsState.serObj");
			File mydataDir2 = new File("/C:/mydata/pdsState.serObj");
			File mydataDir3 = new File(runTimePath + "/mydata/pdsState.serObj");
			String fileMoveSource = null;
			boolean moveStateObj = false;
			if (desktopDir.exists()) {
				moveStateObj = true;
				fileMoveSource = runTimePath + "Desktop/mydata/pdsState.serObj";
			}
			if (mydataDir1.exists()) {
				moveStateObj = true;
				fileMoveSource = "/mydata/pdsState.serObj";
			}
			if (mydataDir2.exists()) {
				moveStateObj = true;
				fileMoveSource = "/C:/mydata/pdsState.serObj";
			}
			if (mydataDir3.exists()) {
				moveStateObj = true;
				fileMoveSource = runTimePath + "/mydata/pdsState.serObj";
			}
			if (moveStateObj) {
				stateObject.setInitialInit(false);
				// Copies in 1024-byte chunks, then deletes the source; if the copy fails,
				// initialInit stays false even though nothing was moved.
				try (InputStream in = new FileInputStream(fileMoveSource);
						OutputStream out = new FileOutputStream(runTimePath + "pdsState.serObj")) {
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
					File obsoleteFile = new File(fileMoveSource);
					obsoleteFile.delete();
				} catch (Exception ex) {
					System.out.println("Error moving pdsState.serObj to " + runTimePath + newline + ex);
				}
			} else {
				stateObject.setInitialInit(true);
			}
		}

		// Checks the disk again, so a file just copied above is loaded here.
		if (runTimePathDir.exists()) {
			// Restore previous state from state file.
			try (FileInputStream stateFile = new FileInputStream(runTimePath + "pdsState" + ".serObj");
					ObjectInputStream saveRestoreInputStream = new ObjectInputStream(stateFile)) {
				// Read the current state from its last termination.
				Object tempSerObj = saveRestoreInputStream.readObject();
				saveRestoreInputStream.close();
				if (tempSerObj instanceof StateObject) {
					StateObject tempStateObj = (StateObject) tempSerObj;
					// The copy's getters return display form (dosWindows is static and already
					// set), and pathToState turns that back into state form.
					if (tempStateObj.getDefaultEncryptedFilePath() instanceof String) {
						stateObject.setDefaultEncryptedFilePath(pathToState(tempStateObj.getDefaultEncryptedFilePath()));
					}
					if (tempStateObj.getDefaultKeyStoreDir() instanceof String) {
						stateObject.setDefaultKeyStoreDir(pathToState(tempStateObj.getDefaultKeyStoreDir()));
					}
					if (tempStateObj.getHaveDefaults()) {
						stateObject.setDefaultKeyStore(tempStateObj.getDefaultKeyStore());
						stateObject.setDefaultKeyAlias(tempStateObj.getDefaultKeyAlias());
						stateObject.setHaveDefaults(tempStateObj.getHaveDefaults());
					}
					if (tempStateObj.getKeyStoreSearchPath() instanceof Vector) {
						stateObject.setKeyStoreSearchPath(tempStateObj.getKeyStoreSearchPath());
					}
				}
			} catch (Exception exc) {

				// Any read or cast failure leaves the fields unset, and the defaults below fill
				// them in.
				System.out.println("Error loading previous state: " + exc);

			}
		}

		// Update defaults
		if (!(stateObject.getDefaultEncryptedFilePath() instanceof String)) {
			// Example: runtime "/opt/app/" gives "/opt/app/pdsData/myfiles/".
			stateObject.setDefaultEncryptedFilePath(runTimePath + "pdsData" + fileSeparator + "myfiles" + fileSeparator);
		}
		if (!(stateObject.getDefaultKeyStoreDir() instanceof String)) {
			// Set before the search-path check, so the getter's lazy seeding uses this directory.
			stateObject.setDefaultKeyStoreDir(runTimePath + "pdsData" + fileSeparator + "mykeys" + fileSeparator);
		}
		if (!(stateObject.getKeyStoreSearchPath() instanceof Vector)) {
			Vector<String> tempSearchPath = new Vector<String>();
			tempSearchPath.add(runTimePath + "pdsData" + fileSeparator + "mykeys" + fileSeparator);
			stateObject.setKeyStoreSearchPath(tempSearchPath);
		}

		/*
		 * Create the default file and KeyStore directories. On the first run,
		 * exit if they can't be created.
		 */
		if (!new File(stateObject.getDefaultEncryptedFilePath()).mkdirs()) {
			if (!new File(stateObject.getDefaultEncryptedFilePath()).isDirectory()) {
				// Only a first run exits; later runs continue and leave the problem to later file
				// operations.
				if (stateObject.getInitialInit()) {
					System.out.println("Cannot create default file directory:" + newline + stateObject.getDefaultEncryptedFilePath() + newline + "Exiting.");
					JOptionPane.showMessageDialog(new JFrame(),
							"Unable to create the default file directory:"
							+ newline + newline
							+ stateObject.getDefaultEncryptedFilePath()
							+ newline + newline + "Exiting.", "Error", JOptionPane.ERROR_MESSAGE);
					System.exit(1);
				}
			}
		}
		if (!new File(stateObject.getDefaultKeyStoreDir()).mkdirs()) {
			if (!new File(stateObject.getDefaultKeyStoreDir()).isDirectory()) {
				if (stateObject.getInitialInit()) {
					System.out.println("Cannot create default KeyStore directory:" + newline + stateObject.getDefaultKeyStoreDir() + newline + "Exiting.");
					JOptionPane.showMessageDialog(new JFrame(),
							"Unable to create the default KeyStore directory." + newline + newline
							+ stateObject.getDefaultKeyStoreDir()
							+ newline + newline + "Exiting.", "Error", JOptionPane.ERROR_MESSAGE);
					System.exit(1);
				}
			}
		}

		// The merged and defaulted state is written right away, so a first run leaves a state file
		// behind.
		if (!stateObject.saveState()) {
			System.out.println("Error saving current state to persistent storage:");
			System.out.println(runTimePath);
			JOptionPane.showMessageDialog(new JFrame(),
					"Unable to save the application state." + newline + newline
						+ runTimePath + "pdsState.serObj" + newline + newline
						+ "If this message persists, try moving the file above." + newline + newline
						+ "Please report this error and provide console output." + newline + newline,
					"Error", JOptionPane.ERROR_MESSAGE);
			// As with the directories, only a first run exits on failure.
			if (stateObject.getInitialInit()) {
				System.exit(1);
			}
		}
	}
}
