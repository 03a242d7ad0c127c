/*
 * Holds what one encrypt, decrypt, view or edit request needs: file paths and name, KeyStore name
 * and passphrase, key alias and passphrase, an action code and a random id. All of it sits behind
 * plain getters and setters.
 */
package com.weltevan.crypto;

public class CryptoFile {
    String fullyPathedFileName;
    String fileName;
    String ksName;
    /**
     * The setters keep the caller's char array itself, so clearing that array elsewhere also
     * clears the passphrase held here.
     */
    char[] ksPass;
    String keyAlias;
    char[] keyPass;
    /**
     * Subclasses set 0 before encrypting and 1 before decrypting.
     */
    int action;
    int cryptoFileId = StateObject.random.nextInt();

    String getFullyPathedFileName() { return this.fullyPathedFileName; }
    void setFullyPathedFileName(String fullyPathedFileName) { this.fullyPathedFileName = fullyPathedFileName; }
    String getFileName() { return this.fileName; }
    void setFileName(String fileName) { this.fileName = fileName; }
    String getKsName() { return this.ksName; }
    void setKsName(String ksName) { this.ksName = ksName; }
    char[] getKsPass() { return this.ksPass; }
    void setKsPass(char[] ksPass) { this.ksPass = ksPass; }
    String getKeyAlias() { return this.keyAlias; }
    void setKeyAlias(String keyAlias) { this.keyAlias = keyAlias; }
    char[] getKeyPass() { return this.keyPass; }
    void setKeyPass(char[] keyPass) { this.keyPass = keyPass; }
    int getAction() { return this.action; }
    void setAction(int action) { this.action = action; }

    int getCryptoFileId() { return this.cryptoFileId; }
    void setCryptoFileId(int cryptoFileId) { this.cryptoFileId = cryptoFileId; }
}
