/*
 * Encrypts or decrypts one editor document, file or directory with a key obtained from CryptoKey,
 * using CBC mode with PKCS5 padding. The path it takes depends on whether the CryptoFile is native
 * or external and on its output format. Encryption creates a random IV for each run and stores it
 * in one of two ways: a text header followed by Base64 ciphertext, or a serialized String,
 * FileHeader and DataHeader preamble followed by raw ciphertext of a file or of a ZIP of a
 * directory. Decryption first tries that serialized preamble through a stream limited to those
 * three classes, and otherwise falls back to the text header. A stored IV replaces the fixed
 * default IV. A user cancel in a progress dialog surfaces as InterruptedIOException, which usually
 * deletes partial output and returns true; other errors return false.
 */
package com.weltevan.crypto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitorInputStream;

import net.iharder.Base64;

/**
 * CryptoEngine is a runnable thread to encrypt or decrypt the data
 * in the supplied CryptoFile instance using the supplied or default
 * algorithm.
 * 
 * If there are any errors, the routines in the CryptoEngine class
 * are responsible for showing error dialogs or re-throwing
 * exceptions.
 *
 */
class CryptoEngine implements Runnable {
    /**
     * The job that run() hands to encrypt or decrypt; it is set only by the one-argument
     * constructor, so an instance built with the default constructor must be driven by calling
     * encrypt or decrypt with an argument.
     */
    CryptoFile cryptoFile;
    /**
     * Separator used for every header line and every dialog text; the text header ends at an empty
     * line, which ivFromHeader finds by two line feeds with carriage returns ignored, so both "\n"
     * and "\r\n" separators work.
     */
    String newline = System.getProperty("line.separator");
    String fileSeparator = java.io.File.separator;
    // Files written before each encryption got its own IV, stored in the header, used these.
    byte[] ivBytesDES = { 0, 1, 0, 1, 1, 0, 0, 1 };
    /**
     * The AES array is 16 bytes, one AES block, and the DES array is 8 bytes, one DES block;
     * decrypt starts every cipher from one of these and switches to a stored IV only when the file
     * carries one.
     */
    byte[] ivBytesAES = { 0, 1, 0, 1, 1, 0, 0, 1, 0, 1, 0, 1, 1, 0, 0, 1 };
    /**
     * IV of the current job, shared between steps of encrypt: the cipher setup fills it with
     * random bytes, and the later header writing stores it Base64-encoded, so the setup must run
     * before any header is written; decrypt points it at one of the fixed arrays.
     */
    byte[] ivBytes;

    /**
     * CryptoEngine Constructor
     * 
     * Default Constructor
     * 
     */
    public CryptoEngine() {
    }

    /**
     * CryptoEngine Constructor
     * 
     * Create a reference to the supplied CryptoFile param so that it may
     * be used later in the run() method.
     * 
     * @param cryptoFile, An instance of the CryptoFile object to be used.
     */
    public CryptoEngine(CryptoFile cryptoFile) {
        // Only keeps the reference; nothing is opened or validated until run() calls encrypt or
        // decrypt.
        this.cryptoFile = cryptoFile;
    }

    /**
     * Used to create a thread to encrypt or decrypt the Cryptofile.
     * 
     * Depending on the value of the action parameter in the CryptoFile 
     * object, encrypt or decrypt is invoked.
     * 
     */
    @Override
    public void run() {
        // Action 0 encrypts and action 1 decrypts; the boolean results are dropped here, so the
        // user learns the outcome only from dialogs and console output inside those methods.
        if (cryptoFile.getAction() == 0) { encrypt(cryptoFile);
        } else if (cryptoFile.getAction() == 1) { decrypt(cryptoFile);
        } else { System.out.println("Unknown encryption action in CryptoEngine.run()"); }
    }
    /**
     * Works in three stages: build a cipher with a fresh IV; for native documents and Base64
     * external output, write a text header plus Base64 ciphertext; and for binary or ZIP external
     * output, write a serialized preamble plus raw ciphertext. It returns true on success and also
     * after a user cancel, and false on failure. Native documents get no success dialog, and a key
     * lookup failure on them only logs to the console.
     */
    boolean encrypt(CryptoFile cryptoFile) {
        Key key;
        try {
            key = new CryptoKey().getKey(cryptoFile);
        } catch (Exception exception) {
            System.out.println("Got an Exception getting the Key: " + exception.getMessage());
            if (cryptoFile instanceof CryptoFileExternal) showError("encrypting");
            return false;
        }
        Cipher cipher;
        BufferedInputStream bufferedInputStream = null;
        BufferedWriter bufferedWriter = null;
        CipherOutputStream cipherOutputStream = null;
        ProgressMonitorInputStream progressMonitorInputStream = null;
        try {
            // The cipher algorithm comes from the key itself, so an AES key yields
            // "AES/CBC/PKCS5Padding" and a DES key yields "DES/CBC/PKCS5Padding".
            String algorithm = key.getAlgorithm();
            byte[] encodedKey = key.getEncoded();
            SecretKeySpec keyspec = new SecretKeySpec(encodedKey, algorithm);
            // The IV length must equal the cipher block size: 16 bytes for AES, and 8 bytes for
            // any other algorithm, which fits 8-byte-block ciphers such as DES.
            if (algorithm.equals("AES")) { ivBytes = new byte[16];
            } else { ivBytes = new byte[8]; }
            // A new random IV per run makes two encryptions of the same plaintext differ, which is
            // why the IV has to travel in the file header for decrypt to use.
            new SecureRandom().nextBytes(ivBytes);
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            // PKCS5 padding lets any input length encrypt; for example, 1000 bytes of plaintext
            // under AES become 1008 bytes of ciphertext, the next multiple of 16, and an exact
            // multiple such as 1024 grows by a full block to 1040.
            cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, iv);
        } catch (InvalidKeyException exception) {
            System.out.println("Unable to create the cipher.");
            System.out.println("Need Unlimited Strength Policy?");
            JOptionPane.showMessageDialog(new JFrame(), "Unable to create the cipher."
                    + newline +newline + "Are you attempting to encrypt using an "
                    + "Unlimited Strength Key" + newline + "on a system that does "
                    + "not have the Unlimited Strength Policy?", 
                    "Unable to create the cipher", JOptionPane.WARNING_MESSAGE);
            return false;
        } catch (Exception exception) {
            System.out.println("Error encrypting: " + exception);
            showError("encrypting"); return false;
        }
        try {
            // Native documents and Base64 external output share the text-header format; binary and
            // ZIP external output leave this false, skip the rest of this block and are written
            // after it.
            boolean writeBasicHeader = false;
            if (cryptoFile instanceof CryptoFileNative) {
                writeBasicHeader = true; 
                // FileWriter truncates the document's own file, so the header replaces the old
                // plaintext; the ciphertext is appended to the same path further down.
                bufferedWriter = new BufferedWriter(new FileWriter(
                        cryptoFile.getFullyPathedFileName()));
            } else if (cryptoFile instanceof CryptoFileExternal) {
                CryptoFileExternal cryptoFileExternal = (CryptoFileExternal) cryptoFile;
                if (cryptoFileExternal.getEncryptedOutputFormat() == CryptoFileExternal.kBASE64) {
                    writeBasicHeader = true;
                    bufferedWriter = new BufferedWriter(new FileWriter(
                            cryptoFileExternal.getEncFilePath()));
                }
            } else {
                System.out.println("Unknown type of CryptoFile...");
                return false;
            }
            if (writeBasicHeader) {
                bufferedWriter.write("//" + newline);
                bufferedWriter.write("// Professional Data Security (PDS) ----------------------------------------" + newline);
                bufferedWriter.write("// Copyright (C) 2009-2011, Alex Sample ------------------------------------" + newline);
                bufferedWriter.write("// All rights reserved -----------------------------------------------------" + newline);
                bufferedWriter.write("// http://crypto.pds-vendor.example ----------------------------------------" + newline);
                bufferedWriter.write("//" + newline);
                bufferedWriter.write("//" + newline);
                bufferedWriter.write("// BEGIN METADATA ----------------------------------------------------------" + newline);
                // A Windows drive path such as C:\keys\store.jks matches and is written as
                // /C:/keys/store.jks, with backslashes turned into slashes; the match is
                // case-insensitive, so c:\ also counts, and any other name is written unchanged.
                Pattern p2 = Pattern.compile("[A-Z]:\\\\(.*)", Pattern.CASE_INSENSITIVE);
                Matcher m2 = p2.matcher(cryptoFile.getKsName());
                if (m2.matches()) {
                    bufferedWriter.write("KeyStore#/" + cryptoFile.getKsName().replaceAll("\\\\", "/") + newline); 
                } else {
                    bufferedWriter.write("KeyStore#" + cryptoFile.getKsName() + newline); 
                }
                // Alias and IV are stored in the header so decrypt can locate the key and IV; the
                // IV is Base64 so it fits in one text line, which ivFromHeader finds by a pattern
                // anchored at the start of a line.
                bufferedWriter.write("Alias#" + cryptoFile.getKeyAlias() + newline);
                bufferedWriter.write("IV#" + Base64.encodeBytes(ivBytes) + newline);
                // The NATIVE marker line appears only in headers of editor documents, not in
                // Base64 output of external files.
                if (cryptoFile instanceof CryptoFileNative) bufferedWriter.write("CryptoFile#NATIVE" + newline);
                bufferedWriter.write("// END METADATA ------------------------------------------------------------" + newline);
                bufferedWriter.write("//" + newline);
                bufferedWriter.write("//" + newline);
                bufferedWriter.write("// ENCODED DATA FOLLOWS: ---------------------------------------------------" + newline);
                // This empty line is the end-of-header mark: ivFromHeader stops at the first two
                // line feeds in a row, and no earlier header line is empty because each spacer
                // line holds "//".
                bufferedWriter.write(newline);
                bufferedWriter.flush();
                // The writer must be flushed and closed before the append stream opens, so the
                // header bytes are on disk ahead of the ciphertext.
                if (bufferedWriter != null) bufferedWriter.close();
                if (cryptoFile instanceof CryptoFileNative) {
                    CryptoFileNative cryptoFileNative = (CryptoFileNative) cryptoFile;
                    // Data path for native documents: the cipher encrypts, Base64.OutputStream
                    // encodes the ciphertext as text, and the true flag opens the file in append
                    // mode so the text lands after the header.
                    cipherOutputStream = new CipherOutputStream(
                            new BufferedOutputStream(new Base64.OutputStream(
                                    new BufferedOutputStream(new FileOutputStream(
                                            cryptoFileNative.getFullyPathedFileName(), true)))), cipher);
                    // getBytes uses the platform default charset; decrypt reads the text back
                    // through an InputStreamReader with the same default, so text round-trips when
                    // both runs share that default.
                    cipherOutputStream.write(cryptoFileNative.getDocument().getText(0, 
                            cryptoFileNative.getDocument().getLength()).getBytes());
                    cipherOutputStream.flush();
                    // Closing the cipher stream runs the final padded block through the cipher and
                    // finishes the Base64 output; without close the file would lack its last
                    // block.
                    cipherOutputStream.close();
                } else if (cryptoFile instanceof CryptoFileExternal) {
                    CryptoFileExternal cryptoFileExternal = (CryptoFileExternal) cryptoFile;
                    bufferedInputStream = 
                            new BufferedInputStream(new FileInputStream(
                                    cryptoFileExternal.getFullyPathedFileName()));
                    if (bufferedInputStream.available() > Integer.MAX_VALUE) {
                        System.out.println("Error:  File is to large for this system...");
                        showError("encrypting");
                        return false;
                    }
                    // ProgressMonitorInputStream shows a cancellable progress dialog; after a
                    // cancel, its next read throws InterruptedIOException, which the first catch
                    // below turns into cleanup and a true result.
                    progressMonitorInputStream = new ProgressMonitorInputStream(
                            null, "Encrypting: " + newline + cryptoFileExternal.getFullyPathedFileName() 
                            + newline + "To: " + newline + cryptoFileExternal.getEncFilePath(), 
                            bufferedInputStream);
                    cipherOutputStream = new CipherOutputStream(
                            new BufferedOutputStream(new Base64.OutputStream(
                                    new BufferedOutputStream(new FileOutputStream(
                                            cryptoFileExternal.getEncFilePath(), true)))), cipher);
                    // The file is copied in 1024-byte chunks; a 2500-byte file gives reads of
                    // 1024, 1024 and 452 bytes, and then -1 ends the loop.
                    byte[] buffer = new byte[1024];
                    int numRead=0;
                    while ((numRead = progressMonitorInputStream.read(buffer)) != -1) {
                        cipherOutputStream.write(buffer, 0, numRead);
                    }
                    bufferedInputStream.close();
                    progressMonitorInputStream.close();
                    cipherOutputStream.flush();
                    cipherOutputStream.close();
                }
            }
        } catch (InterruptedIOException interruptedIOException) {
            // Cancel cleanup closes the streams, deletes the partly written external output, and
            // returns true because a cancel is treated as a normal end, not an error.
            try {
                bufferedInputStream.close();
                progressMonitorInputStream.close();
                cipherOutputStream.close();
            } catch (Exception ignored) {
                System.out.println("Error closing file handle."); }
            // Handle the case where the job was canceled
            if (cryptoFile instanceof CryptoFileExternal) {
                CryptoFileExternal cryptoFileExternal = (CryptoFileExternal) cryptoFile;
                if (new File(cryptoFileExternal.getEncFilePath()).delete() == false) {
                    System.out.println("Cancelled job - Unable to delete : "
                        + cryptoFileExternal.getEncFilePath());
                }
            }
            return true;
        } catch (Exception exception) {
            // Any other failure logs the stack trace, closes whatever was opened, deletes external
            // output and returns false; a native document's file is not deleted.
            System.out.println("Error encrypting: " + exception.getMessage());
            exception.printStackTrace();
            if (cryptoFile instanceof CryptoFileExternal) showError("encrypting");
            // Close open files
            try {
                if (bufferedWriter != null) bufferedWriter.close();
                if (bufferedInputStream != null) bufferedInputStream.close();
                if (progressMonitorInputStream != null) progressMonitorInputStream.close();
                cipherOutputStream.close();
            } catch (Exception ignored) {
                System.out.println("Error closing file handle."); }
            // Delete the output file
            if (cryptoFile instanceof CryptoFileExternal) {
                CryptoFileExternal cryptoFileExternal = (CryptoFileExternal) cryptoFile;
                if (new File(cryptoFileExternal.getEncFilePath()).delete() == false) {
                    System.out.println("Unable to delete : "
                        + cryptoFileExternal.getEncFilePath());
                }
            }
            return false;
        }
        // Native documents finish here without a dialog; everything after applies to external
        // files only.
        if (cryptoFile instanceof CryptoFileNative) return true;
        CryptoFileExternal cryptoFileExternal = (CryptoFileExternal) cryptoFile;
        // Base64 output was already written in the try block above, so it only needs its success
        // dialog; binary and ZIP output are produced in the else branch.
        if (cryptoFileExternal.getEncryptedOutputFormat() == CryptoFileExternal.kBASE64) {
            JOptionPane.showMessageDialog(new JFrame(), 
                    "Success encrypting:" + newline + cryptoFile.getFullyPathedFileName()
                    + newline + "To: " + newline + cryptoFileExternal.getEncFilePath(), 
                    "Success", JOptionPane.INFORMATION_MESSAGE);
        } else {
            // The binary and ZIP layout is a serialized preamble, made of the string "PDS", a
            // FileHeader and a DataHeader with key store, alias and Base64 IV, followed directly
            // by raw ciphertext with no Base64 step.
            FileHeader fileHeader = new FileHeader();
            DataHeader dataHeader = new DataHeader();
            ObjectOutputStream objectOutputStream = null;
            ZipOutputStream zipOutputStream = null;
            BufferedOutputStream bufferedOutputStream = null;
            try {
                // Raw device targets get a 2 MiB buffer (2097152 = 2 × 1024 × 1024 bytes) so
                // writes reach the device in large blocks; the false flag truncates any existing
                // output instead of appending.
                if (cryptoFileExternal.getDeviceType() == CryptoFileExternal.kDEVICE_RAW) {
                    bufferedOutputStream = 
                        new BufferedOutputStream(new FileOutputStream(
                                cryptoFileExternal.getEncFilePath(), false),
                                2097152);
                } else {
                    bufferedOutputStream = 
                        new BufferedOutputStream(new FileOutputStream(
                                cryptoFileExternal.getEncFilePath(), false));
                }
                if (cryptoFileExternal.getEncryptedOutputFormat() == CryptoFileExternal.kBINARY) {
                    bufferedInputStream = 
                            new BufferedInputStream(new FileInputStream(
                                    cryptoFileExternal.getFullyPathedFileName()));
                    if (bufferedInputStream.available() > Integer.MAX_VALUE) {
                        System.out.println("Error:  File is to large for this system...");
                        showError("encrypting");
                        return false;
                    }
                    progressMonitorInputStream = new ProgressMonitorInputStream(
                            null, "Encrypting: " + newline + cryptoFileExternal.getFullyPathedFileName() 
                            + newline + "To: " + newline + cryptoFileExternal.getEncFilePath(), 
                            bufferedInputStream);
                    // The object stream and, after its flush, the cipher stream both write into
                    // the same bufferedOutputStream, so the preamble is stored in clear ahead of
                    // the ciphertext; decrypt reads it back in the same order.
                    objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
                    fileHeader.setVersion(1);
                    dataHeader.setVersion(1);
                    // kBINARY marks single-file content; decrypt uses this value to reject a file
                    // chosen for directory decryption and to pick the write path.
                    dataHeader.setDataFormat(DataHeader.kBINARY);
                    dataHeader.setKsPathAndName(cryptoFile.getKsName());
                    dataHeader.setKeyAlias(cryptoFile.getKeyAlias());
                    dataHeader.setIv(Base64.encodeBytes(ivBytes));
                    // The marker string is the first object in the stream; decrypt compares it to
                    // decide whether the file has a serialized preamble at all.
                    objectOutputStream.writeObject(new String("PDS"));
                    objectOutputStream.writeObject(fileHeader);
                    objectOutputStream.writeObject(dataHeader);
                    // Flushing before the cipher stream is created keeps every preamble byte ahead
                    // of the first ciphertext byte in the shared buffer.
                    objectOutputStream.flush();
                    cipherOutputStream = new CipherOutputStream(bufferedOutputStream, cipher);
                    byte[] buffer = new byte[1024];
                    int numRead=0;
                    while ((numRead = progressMonitorInputStream.read(buffer)) != -1) {
                        cipherOutputStream.write(buffer, 0, numRead);
                    }
                    bufferedInputStream.close();
                    progressMonitorInputStream.close();
                    cipherOutputStream.flush();
                    // Closing the cipher stream writes the final padded block; the object stream
                    // must not write after this point, or clear bytes would follow the ciphertext.
                    cipherOutputStream.close();
                    objectOutputStream.close();
                    bufferedOutputStream.close();
                } else if (cryptoFileExternal.getEncryptedOutputFormat() == CryptoFileExternal.kZIP) {
                    // Directory mode writes the same preamble with kDIRECTORY and then a ZIP
                    // archive through the cipher, so the whole archive, entry names included, is
                    // encrypted.
                    objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
                    fileHeader.setVersion(1);
                    dataHeader.setVersion(1);
                    dataHeader.setDataFormat(DataHeader.kDIRECTORY);
                    dataHeader.setKsPathAndName(cryptoFile.getKsName());
                    dataHeader.setKeyAlias(cryptoFile.getKeyAlias());
                    dataHeader.setIv(Base64.encodeBytes(ivBytes));
                    objectOutputStream.writeObject(new String("PDS"));
                    objectOutputStream.writeObject(fileHeader);
                    objectOutputStream.writeObject(dataHeader);
                    objectOutputStream.flush();
                    // For raw devices, a 2 MiB buffer sits between the ZIP writer and the cipher,
                    // so the cipher receives large chunks rather than small ZIP writes.
                    if (cryptoFileExternal.getDeviceType() == CryptoFileExternal.kDEVICE_RAW) {
                        zipOutputStream = new ZipOutputStream(
                                new BufferedOutputStream(
                                        new CipherOutputStream(bufferedOutputStream, cipher),
                                        2097152));
                    } else {
                        zipOutputStream = new ZipOutputStream(
                                new BufferedOutputStream(
                                        new CipherOutputStream(bufferedOutputStream, cipher)));
                    }
                    // setLevel accepts 0 to 9 or -1 for the default and throws
                    // IllegalArgumentException otherwise, which the general handler below reports
                    // as an encryption error.
                    zipOutputStream.setLevel(cryptoFileExternal.getCompressionLevel());
                    zipOutputStream.setMethod(ZipOutputStream.DEFLATED);
                    File dir = new File(cryptoFileExternal.getFullyPathedFileName());
                    // Entry names are relative to the chosen directory's own name; for example,
                    // /data/Docs yields Docs/, Docs/a.txt and Docs/sub/, and decrypt's extract
                    // mode relies on the trailing slash to tell directories from files.
                    zipOutputStream.putNextEntry(new ZipEntry(dir.getName() + "/"));
                    // addDirectory returns false both on error and on cancel; the shared
                    // StateObject flag tells them apart, and clearing it here keeps a later job
                    // from seeing a stale cancel.
                    if (addDirectory(zipOutputStream, dir, 
                        dir.getName() + "/", cryptoFileExternal) == false) {
                        objectOutputStream.close();
                        zipOutputStream.close();
                        new File(cryptoFileExternal.getEncFilePath()).delete();
                        if (StateObject.getFileChooserCancel() == true) {
                            StateObject.setFileChooserCancel(false);
                            return true;
                        }
                        return false;
                    }
                    // Closing the ZIP writer writes the central directory and, through the chained
                    // cipher stream, the final padded block; the output is not a readable archive
                    // until this close completes.
                    zipOutputStream.flush();
                    zipOutputStream.close();
                    objectOutputStream.close();
                    bufferedOutputStream.close();
                } else {
                    System.out.println("Unknown output file format: " +
                            cryptoFileExternal.getEncryptedOutputFormat());
                    return false;
                }
            } catch (InterruptedIOException interruptedIOException) {
                // Cancel cleanup for binary and ZIP output; a failing close in the chain skips the
                // remaining closes, because they share one try.
                try {
                    bufferedInputStream.close();
                    progressMonitorInputStream.close();
                    objectOutputStream.flush();
                    cipherOutputStream.close();
                    zipOutputStream.close();
                } catch (Exception ignored) {
                    System.out.println("Error closing file handle.");
                    ignored.printStackTrace(); }
                // Handle the case where the job was canceled
                if (cryptoFileExternal.getDeviceType() != CryptoFileExternal.kDEVICE_RAW) {
                    if (new File(cryptoFileExternal.getEncFilePath()).delete() == false)
                        System.out.println("Cancelled job - Unable to delete : " + cryptoFileExternal.getEncFilePath());
                }
                return true;
            } catch (Exception exception) {
                // Failure path for binary and ZIP output: it shows the error dialog, closes the
                // cipher chain and then the base file stream separately, so the file handle is
                // released even when a chain close fails.
                System.out.println("Error encrypting: " + exception.getMessage());
                exception.printStackTrace();
                showError("encrypting");
                // Close open files
                try {
                    bufferedInputStream.close();
                    progressMonitorInputStream.close();
                    objectOutputStream.flush();
                    cipherOutputStream.close();
                    zipOutputStream.close();
                } catch (Exception ignored) {
                    System.out.println("Error closing file handle."); }
                try {
                    if (bufferedOutputStream != null) bufferedOutputStream.close();
                } catch (Exception ignored) {
                    System.out.println("Error closing file handle."); }
                // Delete the output file
                if (cryptoFileExternal.getDeviceType() == CryptoFileExternal.kDEVICE_RAW) {
                    // Nothing to delete
                } else {
                    if (new File(cryptoFileExternal.getEncFilePath()).delete() == false)
                        System.out.println("Unable to delete : " + cryptoFileExternal.getEncFilePath());
                }
                return false;
            }
            // A success dialog, with the logo icon, is shown only after every stream above closed
            // without an exception.
            JOptionPane.showMessageDialog(new JFrame(), 
                    "Success encrypting:" + newline + cryptoFile.getFullyPathedFileName()
                    + newline + "To: " + newline + cryptoFileExternal.getEncFilePath(),
                    "Success", JOptionPane.INFORMATION_MESSAGE, 
                    Gui.createImageIcon("images/PDS_Logo-32.png"));
        }
        return true;
    }
    /**
     * Recursively writes every entry under dir into out, naming each entry as sourceDirectory plus
     * its own name, with a trailing slash for directories. File contents are streamed through a
     * progress dialog per file. It returns false on the first error or cancel; on cancel it also
     * closes out and sets the StateObject cancel flag for encrypt to read.
     */
    private static boolean addDirectory(ZipOutputStream out, File dir, 
            String sourceDirectory, CryptoFileExternal cryptoFileExternal) {
        // listFiles gives no guaranteed order, so entry order in the archive can vary between runs
        // even for identical directories.
        File[] files = dir.listFiles();
        byte[] buf;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                try {
                    // The directory entry is written before its contents, so at extraction the
                    // folder is created before any file inside it is written.
                    out.putNextEntry(new ZipEntry(sourceDirectory + files[i].getName() + "/"));
                } catch (IOException e) {
                    System.out.println("IOException :" + e);
                    return false;
                }
                // A false result from a subdirectory stops the whole walk at once, so no further
                // entries are added after a failure or cancel.
                if (addDirectory(out, files[i], sourceDirectory + files[i].getName() + "/",
                        cryptoFileExternal) == false) return false;
            } else {
                BufferedInputStream bufferedInputStream = null;
                ProgressMonitorInputStream progressMonitorInputStream = null;
                try {
                    int len;
                    buf = new byte[1024];
                    bufferedInputStream =
                            new BufferedInputStream(new FileInputStream(files[i]));
                    progressMonitorInputStream = new ProgressMonitorInputStream(
                            null, "Encrypting: " +
                            System.getProperty("line.separator") +
                            sourceDirectory + files[i].getName(),
                            bufferedInputStream);
                    // Each file becomes one entry, and closeEntry finishes its compressed data
                    // before the next putNextEntry starts another entry.
                    out.putNextEntry(new ZipEntry(sourceDirectory +
                            files[i].getName()));
                    while ((len = progressMonitorInputStream.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.closeEntry();
                    bufferedInputStream.close();
                    progressMonitorInputStream.close();
                } catch (InterruptedIOException interruptedIOException) {
                    try {
                        bufferedInputStream.close();
                        progressMonitorInputStream.close();
                        out.close();
                    } catch (Exception ignored) { 
                        System.out.println("Exception :" + ignored);
                        interruptedIOException.printStackTrace();
                        }
                    // This flag is the only signal that tells encrypt the false result came from a
                    // cancel rather than an error.
                    StateObject.setFileChooserCancel(true);
                    return false;
                } catch (Exception exception) {
                    System.out.println("Exception :" + exception);
                    exception.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Builds a decrypting cipher from the key with the fixed IV. For native documents it reads the
     * text header and decodes Base64 ciphertext into the editor. For external files it tries the
     * serialized preamble, writing a decrypted file, an extracted directory or a ZIP. When the
     * file has no preamble it falls back to the text header and Base64 ciphertext. It returns true
     * on success or cancel and false on failure.
     */
    boolean decrypt(CryptoFile cryptoFile) {
        Key key;
        try {
            key = new CryptoKey().getKey(cryptoFile);
        } catch (Exception exception) {
            System.out.println("Got an Exception getting the Key: " + exception.getMessage());
            if (cryptoFile instanceof CryptoFileExternal) showError("decrypting");
            return false;
        }
        Cipher cipher;
        BufferedInputStream bufferedInputStream = null;
        ObjectInputStream objectInputStream = null;
        ProgressMonitorInputStream progressMonitorInputStream = null;
        CipherInputStream cipherInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        boolean isPDSFile = false;
        try {
            String algorithm = key.getAlgorithm();
            byte[] encodedKey = key.getEncoded();
            SecretKeySpec keyspec = new SecretKeySpec(encodedKey, algorithm);
            // Starting from the fixed IV decrypts files whose header carries no IV; useStoredIv
            // later re-initialises the cipher when an IV is found.
            if (algorithm.equals("AES")) { ivBytes = ivBytesAES;
            } else { ivBytes = ivBytesDES; }
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyspec, iv);
        } catch (InvalidKeyException exception) {
            System.out.println("Unable to create the cipher.");
            System.out.println("Need Unlimited Strength Policy?");
            JOptionPane.showMessageDialog(new JFrame(), "Unable to create the cipher."
                + newline + newline + "Are you attempting to decrypt using an "
                + "Unlimited Strength Key" + newline + "on a system that does "
                + "not have the Unlimited Strength Policy?",
                "Unable to create the cipher", JOptionPane.WARNING_MESSAGE);
            return false;
        } catch (Exception exception) {
            // A setup failure for decryption still logs "Error encrypting" but shows the
            // decrypting variant of the error dialog.
            System.out.println("Error encrypting: " + exception);
            showError("decrypting"); return false;
        }
        try {
            if (cryptoFile instanceof CryptoFileNative) {
                CryptoFileNative cryptoFileNative = (CryptoFileNative) cryptoFile;
                // A native document's file begins with the text header; ivFromHeader consumes it
                // byte by byte from this buffered stream, leaving the stream at the first Base64
                // character.
                bufferedInputStream = 
                        new BufferedInputStream(new FileInputStream(
                                cryptoFileNative.getFullyPathedFileName()));
                // Read past the header block, keeping its IV line...
                useStoredIv(cipher, key, ivFromHeader(bufferedInputStream));
                progressMonitorInputStream = new ProgressMonitorInputStream(
                        null, "Decrypting: " + newline + cryptoFileNative.getFullyPathedFileName(),
                        bufferedInputStream);
                // Option 0 makes Base64.InputStream decode, turning the Base64 text back into
                // ciphertext, which the cipher stream then decrypts.
                cipherInputStream = new CipherInputStream(
                            new Base64.InputStream(progressMonitorInputStream, 0), 
                            cipher);
                int numRead = 0; boolean first = true;
                char[] buffer = new char[1024];
                // The reader decodes bytes with the platform default charset, matching the
                // getBytes call used when the document was encrypted.
                InputStreamReader reader = new InputStreamReader(cipherInputStream);
                while ((numRead = reader.read(buffer)) != -1) {
                    try {
                        // Each chunk is appended to the editor document; a very large file can
                        // exhaust the heap here, and the catch turns that into a dialog and a
                        // false result.
                        cryptoFileNative.appendDocumentText(new String(buffer, 0, numRead));
                    } catch (java.lang.OutOfMemoryError outOfMemoryError) {
                        // If not out of memory already, display a dialog
                        if (first) {
                            // The dialog is shown on the first OutOfMemoryError, after which the
                            // streams are closed and decryption stops.
                            first = false;
                            JOptionPane.showMessageDialog(new JFrame(), 
                                "Sorry.  The amount of memory that the JVM could allocate " + newline
                                +"was not enough to perform this task.  This application " + newline
                                +"provides a simple editor, but isn't really set up for large " + newline
                                +"files; for that you should use another editor.  If you really " + newline
                                +"want to edit large files with this application, you can increase " + newline
                                +"the amount of memory that this JVM can allocate.  Please see " + newline
                                +"the release notes for details.",
                                "Out of Memory.", JOptionPane.ERROR_MESSAGE);
                            cipherInputStream.close();
                            progressMonitorInputStream.close();
                            bufferedInputStream.close();
                            return false;
                        }
                    }
                }
                cipherInputStream.close();
                progressMonitorInputStream.close();
                bufferedInputStream.close();
            } else if (cryptoFile instanceof CryptoFileExternal) {
                CryptoFileExternal cryptoFileExternal;
                cryptoFileExternal = (CryptoFileExternal) cryptoFile;
                // Reads the external file through a 2 MiB buffer (2097152 bytes), shared first by
                // the header object stream and then by the cipher stream.
                bufferedInputStream =
                        new BufferedInputStream(new FileInputStream(
                                cryptoFileExternal.getFullyPathedFileName()), 2097152);
                try {
                    // Constructing the object stream reads the serialization stream header at
                    // once; a file that starts with the text header makes this throw
                    // StreamCorruptedException, which is caught below to switch to the text path.
                    objectInputStream = headerInputStream(bufferedInputStream);
                    Object fileId = objectInputStream.readObject();
                    // A valid serialization stream whose first object is not the string "PDS"
                    // leaves isPDSFile false and also falls back to the text path.
                    if ((fileId instanceof String) && ((String)fileId).equals("PDS")) {
                        isPDSFile = true;
                        Object headerObject = objectInputStream.readObject();
                        if ((headerObject instanceof FileHeader) == false) {
                            System.out.println("Unknown Magic in file.");
                            return false;
                        }
                        Object dataHeaderObject =  objectInputStream.readObject();
                        if ((dataHeaderObject instanceof DataHeader) == false) {
                            System.out.println("Unknown File Header format");
                            return false;
                        } else {
                            DataHeader dataHeader = (DataHeader) dataHeaderObject;
                            // The IV comes from the DataHeader; a null IV keeps the cipher on the
                            // fixed IV it was initialised with.
                            useStoredIv(cipher, key, dataHeader.getIv());
                            // The data format written at encryption must match what the user asked
                            // for: a single-file payload is refused when directory decryption was
                            // requested, and the reverse check follows.
                            if (dataHeader.getDataFormat() == DataHeader.kBINARY) {
                                if (cryptoFileExternal.getDecryptionTypeRequested() == CryptoFileExternal.kREQUESTED_DIR) {
                                    JOptionPane.showMessageDialog(new JFrame(), "Incorrect type of PDS file selected."
                                            + newline + newline + "You selected the option to decrypt a " +
                                                "encrypted directory," + newline + "but you did not select " +
                                                "an encrypted directory.", 
                                            "Incorrect type of PDS file selected", 
                                            JOptionPane.WARNING_MESSAGE);
                                    bufferedInputStream.close();
                                    objectInputStream.close();
                                    return false;
                                }
                                progressMonitorInputStream = new ProgressMonitorInputStream(null, 
                                        "Decrypting: " + newline + cryptoFileExternal.getFullyPathedFileName(), 
                                        bufferedInputStream);
                                // The cipher stream wraps the progress stream over the same
                                // buffered input the preamble was read from, so the ciphertext is
                                // read after the three header objects.
                                cipherInputStream = new CipherInputStream(progressMonitorInputStream, cipher);
                                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(
                                        cryptoFileExternal.getDecFilePath()));
                                byte[] buffer = new byte[1024];
                                int numRead = 0;
                                while ((numRead = cipherInputStream.read(buffer)) != -1) {
                                    bufferedOutputStream.write(buffer, 0, numRead);
                                }
                                bufferedInputStream.close();
                                objectInputStream.close();
                                progressMonitorInputStream.close();
                                cipherInputStream.close();
                                bufferedOutputStream.flush();
                                bufferedOutputStream.close();
                            } else if (dataHeader.getDataFormat() == DataHeader.kDIRECTORY) {
                                if (cryptoFileExternal.getDecryptionTypeRequested() == CryptoFileExternal.kREQUESTED_FILE) {
                                    JOptionPane.showMessageDialog(new JFrame(), 
                                            "Incorrect type of PDS file selected."
                                            + newline + newline + "You selected the option to decrypt an " +
                                                "encrypted file," + newline + "but you selected " +
                                                "an encrypted directory.",
                                            "Incorrect type of PDS file selected", 
                                            JOptionPane.WARNING_MESSAGE);
                                    bufferedInputStream.close();
                                    objectInputStream.close();
                                    return false;
                                }
                                // When the output path ends with the archive's own name, extract into its parent
                                if (cryptoFileExternal.getDecryptedOutputFormat() == CryptoFileExternal.kDECRYPT_EXTRACT) {
                                    Pattern p = Pattern.compile("(.*)" + 
                                        Pattern.quote(cryptoFileExternal.getFileName()), 
                                        Pattern.CASE_INSENSITIVE);
                                    Matcher m = p.matcher(cryptoFileExternal.getDecFilePath() + ".PDS");
                                    if (m.matches()) {
                                        cryptoFileExternal.setDecFilePath(m.group(1));
                                    }
                                }
                                progressMonitorInputStream = new ProgressMonitorInputStream(
                                    null, "Decrypting: " + newline 
                                        + cryptoFileExternal.getFullyPathedFileName() +
                                        newline + "To: " + newline + 
                                        cryptoFileExternal.getDecFilePath(),
                                        bufferedInputStream);
                                cipherInputStream = new CipherInputStream(progressMonitorInputStream, cipher);
                                byte[] buffer = new byte[1024];
                                // Extract mode unpacks each ZIP entry under parentDir; the other
                                // mode, kDECRYPT_TOZIP, writes the decrypted archive bytes to one
                                // file.
                                if (cryptoFileExternal.getDecryptedOutputFormat() == CryptoFileExternal.kDECRYPT_EXTRACT) {
                                    ZipInputStream in = new ZipInputStream(cipherInputStream);
                                    ZipEntry entry = null;
                                    
                                    // parentDir is joined to entry names by plain concatenation,
                                    // so it must end with a separator, as the prefix cut from the
                                    // path above does.
                                    String parentDir = cryptoFileExternal.getDecFilePath();
                                    // Matches names ending in / or \, that is, directory entries;
                                    // group 1 is the name without the trailing separator, so
                                    // Docs/sub/ gives Docs/sub.
                                    Pattern p = Pattern.compile("(.*)[/\\\\]");
                                    Matcher m = null;
                                    while ((entry = in.getNextEntry()) != null) {
                                        // Each entry's canonical path must lie under the canonical
                                        // parentDir; a name such as ../x resolves outside it and
                                        // raises an IOException, which ends extraction through the
                                        // general error handler.
                                        if (!new File(parentDir + entry.getName()).getCanonicalFile().toPath()
                                                .startsWith(new File(parentDir).getCanonicalFile().toPath())) {
                                            throw new IOException("Entry outside the extraction directory: " + entry.getName());
                                        }
                                        // Directory entries create folders and file entries get
                                        // their bytes written; because encrypt writes each
                                        // directory entry before its contents, folders exist
                                        // before files are written into them.
                                        m = p.matcher(entry.getName());
                                        if (m.matches()) {
                                            if (new File(parentDir + m.group(1)).exists()) {
                                                // The directory already exists
                                                if (new File(parentDir + m.group(1)).isDirectory()) {
                                                    JOptionPane.showMessageDialog(new JFrame(), 
                                                        "Unable to continue." + newline + newline
                                                        + "Attempting to extract \"" + m.group(1) + "\"" + newline
                                                        + "To: \"" + parentDir + "\"" + newline + newline
                                                        + "A directory named \"" + m.group(1) + "\""
                                                        + " already exists at:" + newline + parentDir,
                                                        "Unable to continue", JOptionPane.WARNING_MESSAGE);
                                                    in.close();
                                                    return false;
                                                }
                                                JFrame frame = new JFrame();
                                                Object[] options = { "Yes", "No" };
                                                int n = JOptionPane.YES_OPTION;
                                                // Only a plain file stands in the way at this point;
                                                // the dialog defaults to No (options[1]), and only
                                                // an explicit Yes deletes the file.
                                                n = JOptionPane.showOptionDialog(frame, 
                                                    "The file \"" + m.group(1) + "\" exists in:"
                                                    + newline + cryptoFileExternal.getDecFilePath()
                                                    + newline + "OK to remove the file and "
                                                    + "extract the" + newline + "\"" + entry.getName()
                                                    + "\" directory?" + newline, 
                                                    "Overwrite existing file?", 
                                                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                                                    null, options, options[1]);
                                                if (n != JOptionPane.YES_OPTION) { in.close(); return false; }
                                                if (new File(parentDir + m.group(1)).delete() == false) {
                                                    JOptionPane.showMessageDialog(frame, 
                                                            "Unable to remove the file:" + newline 
                                                            + parentDir + m.group(1)
                                                            + newline + newline + 
                                                            "Please verify that you have permission to overwrite "
                                                            + newline + "this file and try again.", 
                                                            "Unable to Extract the Directory", JOptionPane.ERROR_MESSAGE);
                                                    in.close();
                                                    return false;
                                                }
                                            }
                                            // mkdirs also creates missing parent folders; a false
                                            // result here means creation failed, since an existing
                                            // directory was already refused above.
                                            if (new File(parentDir + m.group(1)).mkdirs() == false) {
                                                System.out.println("Unable to create \"" 
                                                    + parentDir + m.group(1) + "\"");
                                                JOptionPane.showMessageDialog(new JFrame(), 
                                                    "Unable to extract the directory:"
                                                    + newline + m.group(1) + newline
                                                    + "To:" + newline + parentDir + newline
                                                    + "Please verify that you have permission create" + newline
                                                    + "this directory and try again.", 
                                                    "Unable to Extract the Directory", JOptionPane.ERROR_MESSAGE);
                                                in.close();
                                                return false;
                                            }
                                        } else {
                                            FileOutputStream out = null;
                                            try {
                                                int len = 0;
                                                // A file entry overwrites any existing file at that
                                                // path without asking; only directory entries get
                                                // the existence checks above.
                                                out = new FileOutputStream(parentDir + entry.getName());
                                                // ZipInputStream.read returns -1 at the end of the
                                                // current entry, so this loop copies exactly one
                                                // entry's bytes.
                                                while ((len = in.read(buffer)) > 0) {
                                                    out.write(buffer, 0, len);
                                                }
                                            } finally {
                                                 // The finally block closes the output even when a
                                                 // read or write fails, then the exception continues
                                                 // to the general handler.
                                                 if (out != null) { out.flush(); out.close(); }
                                            }
                                        }
                                    }
                                    bufferedInputStream.close();
                                    objectInputStream.close();
                                    progressMonitorInputStream.close();
                                    cipherInputStream.close();
                                    in.close();
                                } else if (cryptoFileExternal.getDecryptedOutputFormat() == CryptoFileExternal.kDECRYPT_TOZIP) {
                                    // The decrypted ZIP archive is written as it is, with no
                                    // unpacking, to the output path.
                                    bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(
                                            cryptoFileExternal.getDecFilePath()));
                                    int numRead = 0;
                                    while ((numRead = cipherInputStream.read(buffer)) != -1) {
                                        bufferedOutputStream.write(buffer, 0, numRead);
                                    }
                                    bufferedInputStream.close();
                                    objectInputStream.close();
                                    progressMonitorInputStream.close();
                                    cipherInputStream.close();
                                    bufferedOutputStream.flush();
                                    bufferedOutputStream.close();
                                } else {
                                    System.out.println("Unknown output format - Extract or Create Zip File");
                                    return false;
                                }
                            } else {
                                System.out.println("Unknown Data Header format");
                                return false;
                            }
                        }
                    }
                } catch (java.io.StreamCorruptedException streamCorruptedException) {
                    // Handle the case where this file is not PDS Format
                }
                // The object stream has already consumed bytes, so the file is reopened from the
                // start before the text header is read.
                if (isPDSFile == false) {
                    bufferedInputStream.close();
                    bufferedInputStream =
                            new BufferedInputStream(new FileInputStream(
                                    cryptoFileExternal.getFullyPathedFileName()));
                    // Read past the header block, keeping its IV line...
                    useStoredIv(cipher, key, ivFromHeader(bufferedInputStream));
                    progressMonitorInputStream = new ProgressMonitorInputStream(
                        null, "Decrypting: " + newline + cryptoFileExternal.getFullyPathedFileName() +
                        newline + "To: " + newline + cryptoFileExternal.getDecFilePath(),
                        bufferedInputStream);
                    // The output chain decodes and decrypts: raw bytes written here pass through
                    // Base64 decoding (option 0), then the cipher, into the decrypted file;
                    // closing the outer stream finishes the Base64 and the cipher's final block.
                    bufferedOutputStream = new BufferedOutputStream(
                            new Base64.OutputStream(new BufferedOutputStream(
                                    new CipherOutputStream(new BufferedOutputStream(
                                            new FileOutputStream(
                                                    cryptoFileExternal.getDecFilePath())), cipher)),
                                            0));
                    byte[] buffer = new byte[1024];
                    int numRead=0;
                    while ((numRead = progressMonitorInputStream.read(buffer)) != -1) {
                        bufferedOutputStream.write(buffer, 0, numRead);
                    }
                    bufferedInputStream.close();
                    progressMonitorInputStream.close();
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                }
            } else {
                System.out.println("Unknown file type in decrypt...");
                return false;
            }
        } catch (InterruptedIOException interruptedIOException) {
            // Cancel cleanup: the object stream is closed only when a preamble was read, and the
            // partly written external output is deleted before returning true.
            try {
                bufferedInputStream.close();
                if (isPDSFile) objectInputStream.close();
                progressMonitorInputStream.close();
                cipherInputStream.close();
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
            } catch (Exception ignored) { 
                System.out.println("Error closing file handle.");
                ignored.printStackTrace();
                }
            if (cryptoFile instanceof CryptoFileExternal) {
                CryptoFileExternal cryptoFileExternal = (CryptoFileExternal) cryptoFile;
                // Handle the case where the job was canceled
                if (new File(cryptoFileExternal.getDecFilePath()).delete() == false)
                        System.out.println("Unable to delete : " + cryptoFileExternal.getDecFilePath());
            }
            return true;
        } catch (Exception exception) {
            // Any other failure closes streams in one try, so the first failing close skips the
            // rest, then shows the error dialog and deletes the external output file.
            System.out.println("Error decrypting: " + exception);
            exception.printStackTrace();
            try {
                bufferedInputStream.close();
                if (isPDSFile) objectInputStream.close();
                progressMonitorInputStream.close();
                cipherInputStream.close();
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
            } catch (Exception ignored) { 
                System.out.println("Error closing file handle.");
                ignored.printStackTrace();
            }
            if (cryptoFile instanceof CryptoFileExternal) {
                showError("decrypting");
                CryptoFileExternal cryptoFileExternal = (CryptoFileExternal) cryptoFile;
                if (new File(cryptoFileExternal.getDecFilePath()).delete() == false)
                        System.out.println("Unable to delete : " + cryptoFileExternal.getDecFilePath());
            }
            return false;
        }
        // The success dialog appears only for external files; a native document shows its result
        // in the editor.
        if (cryptoFile instanceof CryptoFileExternal)
                JOptionPane.showMessageDialog(new JFrame(), 
                        "Success decrypting:" + newline + cryptoFile.getFullyPathedFileName()
                                + newline + "To: " + newline + ((CryptoFileExternal) cryptoFile).getDecFilePath(),
                    "Success", JOptionPane.INFORMATION_MESSAGE,
                    Gui.createImageIcon("images/PDS_Logo-32.png"));
        return true;
    }
    /** Decrypts with the IV stored in the file; a file without one was written with the fixed IV. */
    private static void useStoredIv(Cipher cipher, Key key, String iv) throws Exception {
        // Re-initialising a Cipher replaces its earlier IV, so the fixed IV set at the start no
        // longer applies once a stored IV is found; a null IV leaves the cipher as it was.
        if (iv != null) cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Base64.decode(iv)));
    }
    /** Reads past the text header block, up to its blank line, and returns the IV it names or null. */
    private static String ivFromHeader(InputStream in) throws IOException {
        // Consumes the stream up to and including the empty line that ends the header, keeping the
        // stream positioned at the data. For the tail "FOLLOWS\r\n\r\n", the bytes 13, 10, 13, 10
        // leave prevByte at 10 after the first line feed, skip the carriage return, and stop on
        // the second line feed.
        int prevByte = 0; int byteRead;
        StringBuilder header = new StringBuilder();
        while (true) {
            byteRead = in.read();
            header.append((char) byteRead);
            if (byteRead == 10 && prevByte == 10) break;
            // Exclude carriage return
            if (byteRead != 13) prevByte = byteRead;
            if (byteRead == -1) break;
        }
        // MULTILINE lets ^ match at each line start, so only a line beginning with IV# counts, and
        // its Base64 value stops at the first character outside the Base64 alphabet, such as the
        // line break.
        Matcher m = Pattern.compile("^IV#([A-Za-z0-9+/=]+)", Pattern.MULTILINE).matcher(header);
        return m.find() ? m.group(1) : null;
    }
    /**
     * An object stream that resolves only String, FileHeader and DataHeader; any other class named
     * in the stream, such as a field's class inside the headers, fails with InvalidClassException
     * before any object of that class is built.
     */
    private static ObjectInputStream headerInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                // The check uses only the class name from the stream; primitive fields never reach
                // resolveClass, and arrays of any kind are refused because their names differ from
                // the three allowed ones.
                String name = desc.getName();
                if (!name.equals(String.class.getName())
                        && !name.equals(FileHeader.class.getName())
                        && !name.equals(DataHeader.class.getName())) {
                    throw new InvalidClassException(name, "Unexpected class in file header");
                }
                return super.resolveClass(desc);
            }
        };
    }
    /**
     * Shows one generic error dialog; oper is placed into the sentence, so callers pass
     * "encrypting" or "decrypting", and the details are written to the console.
     */
    void showError(String oper) {
        JOptionPane.showMessageDialog(new JFrame(), 
                "Received an error while " + oper + "." + newline 
                + "Please retry using different credentials or " + newline 
                + "check the console for additional details.",
                "Encryption / Decryption Error.", JOptionPane.ERROR_MESSAGE);
    }
}
