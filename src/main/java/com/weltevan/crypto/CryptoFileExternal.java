/*
 * Extends the per-file request with output paths, formats, compression and device settings for
 * files encrypted or decrypted on disk, and starts that work on a background thread. encryptFile
 * and decryptFile act on the object passed in: they set its action code and hand it to a new
 * CryptoEngine running on its own thread. decryptFile first shows an AuthDialog and checks the
 * shared StateObject cancel flag.
 */
package com.weltevan.crypto;

import javax.swing.JFrame;

public class CryptoFileExternal extends CryptoFile {
    String encFilePath;
    String decFileName;

    String decFilePath;

    int compressionLevel;

    int deviceType;
    /**
     * Each group of constants names the values for the int field declared just before it.
     */
    public static final int kDEVICE_FILE = 0;
    public static final int kDEVICE_RAW = 1;

    int encryptedOutputFormat;
    public static final int kBASE64 = 0;
    public static final int kBINARY = 1;
    public static final int kZIP = 2;

    int decryptedOutputFormat;
    public static final int kDECRYPT_EXTRACT = 0;
    public static final int kDECRYPT_TOZIP = 1;

    int decryptionTypeRequested;
    public static final int kREQUESTED_FILE = 0;
    public static final int kREQUESTED_DIR = 1;

    // Constructor
    public CryptoFileExternal() {
        // The CryptoFile field initializer has already drawn an id, and this draws a second random
        // value that replaces it.
        this.cryptoFileId = StateObject.random.nextInt();
    }

    void setEncFilePath(String encFilePath) { this.encFilePath = encFilePath; }
    String getEncFilePath() { return this.encFilePath; }

    void setDecFilePath (String decFilePath ) { this.decFilePath = decFilePath; }
    String getDecFilePath() { return this.decFilePath; }

    void setEncryptedOutputFormat(int encryptedOutputFormat){ this.encryptedOutputFormat = encryptedOutputFormat; }
    int getEncryptedOutputFormat() { return encryptedOutputFormat; }

    void setDecryptedOutputFormat(int decryptedOutputFormat){ this.decryptedOutputFormat = decryptedOutputFormat; }
    int getDecryptedOutputFormat() { return decryptedOutputFormat; }

    void setCompressionLevel(int compressionLevel) {this.compressionLevel = compressionLevel;}
    int getCompressionLevel() { return this.compressionLevel; }

    void setDecryptionTypeRequested(int decryptionTypeRequested) {this.decryptionTypeRequested = decryptionTypeRequested;}
    int getDecryptionTypeRequested() { return this.decryptionTypeRequested;}

    void setDeviceType(int deviceType) {this.deviceType = deviceType; }
    int getDeviceType() {return this.deviceType; }


    // Methods
    boolean encryptFile(CryptoFileExternal f) {
        // Set the action to be taken on the file.  Encrypt.
        f.setAction(0);

        // Kick off the encryption engine.
        CryptoEngine ce = new CryptoEngine(f);
        (new Thread(ce)).start();

        // true means only that the thread was started; the encryption outcome is not reported back
        // here.
        return true;
    }

    boolean decryptFile(CryptoFileExternal f) {
        // Get the KeyStore name, KeyStore pass, Key   name, Key   pass.
        final JFrame frame = new JFrame();
        new AuthDialog(frame,
                true,
                6,
                f);
        frame.dispose();
        // A cancel recorded in StateObject makes this return false before the action code is set
        // or any thread starts. The flag is left as it is.
        if (StateObject.getFileChooserCancel() == true) {
            return false;
        }
        // Set the action to be taken on the file.  Decrypt.
        f.setAction(1);

        // Kick off the decryption engine.
        CryptoEngine ce = new CryptoEngine(f);
        (new Thread(ce)).start();
        return true;

    }
}
