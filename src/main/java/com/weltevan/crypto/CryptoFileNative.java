/*
 * Represents an encrypted text file whose decrypted contents live in a Swing Document, and offers
 * editing and read-only viewing of it. editFile and viewFile both ask for credentials through an
 * AuthDialog, read the StateObject cancel flag, set the decrypt action code and call
 * CryptoEngine.decrypt on the calling thread. viewFile then copies the Document text into a
 * scrolling read-only window.
 */
package com.weltevan.crypto;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.Document;

public class CryptoFileNative extends CryptoFile {
    String newline = System.getProperty("line.separator");
    /**
     * Starts as the empty Document of a throwaway JTextArea, so getDocument returns null only
     * after setDocument is given null.
     */
    Document document = new JTextArea().getDocument();

    // Constructor
    public CryptoFileNative() {
        this.cryptoFileId = StateObject.random.nextInt();
    }

    Document getDocument() { return this.document; }
    void setDocument(Document document) { this.document = document; }
    /**
     * Replaces the whole content by removing from 0 to the current length and then inserting at 0.
     * Any failure is only printed.
     */
    void setDocumentText(String content) {
        try {
            document.remove(0, document.getLength());
            document.insertString(0, content, null);
        } catch (Exception e) {
            System.out.println("Error setting document text: " + e);
        }
    }
    void appendDocumentText(String content) {
        try {
            document.insertString(document.getLength(), content, null);
        } catch (Exception e) {
            System.out.println("Error appending to the document: " + e);
        }
    }

    // Methods
    boolean editFile(CryptoFileNative f){

        final JFrame frame = new JFrame();
        new AuthDialog(frame,
                true,
                6,
                f);
        frame.dispose();
        // Unlike viewFile, a cancel here returns false and leaves the StateObject flag set.
        if (StateObject.getFileChooserCancel() == true) {
            return false;
        }

        // Set the action to be taken on the file.  Decrypt.
        f.setAction(1);

        // Decrypt the file into the Document held by this file.
        try {
            CryptoEngine ce = new CryptoEngine();
            // A false result or any exception from decrypt makes editFile return false; true means
            // decrypt reported success.
            if (ce.decrypt(f) == false) {
                return false;
            }
        } catch (Exception e) {
            System.out.println("Error caught in CryptoFileNative().editFile().");
            System.out.println("Error decrypting: " + e);
            return false;
        }

        return true;

    }

    boolean viewFile(CryptoFileNative f){

        // Get the KeyStore name, KeyStore pass, Key alias and Key pass.
        final JFrame frame = new JFrame();
        new AuthDialog(frame,
                true,
                6,
                f);
        frame.dispose();
        // Cancelling counts as success here: the shared flag is reset and true is returned without
        // decrypting.
        if (StateObject.getFileChooserCancel() == true) {
            StateObject.setFileChooserCancel(false);
            return true;
        }

        // Set the action to be taken on the file.  Decrypt.
        f.setAction(1);

        JTextArea textArea = new JTextArea();
        // Decrypt the file into the Document held by this file.
        try {
            CryptoEngine ce = new CryptoEngine();
            if (ce.decrypt(f) == false) {
                return false;
            }
        } catch (Exception e) {
            System.out.println("Error caught in CryptoFileNative().viewFile()...");
            System.out.println("Error decrypting: " + e);
            return false;
        }

        try {
            // An empty Document after decryption is treated as a failure, and false is returned
            // before any window is built.
            if (f.getDocument().getLength() != 0) {
                textArea.setText(f.getDocument().getText(0, f.getDocument().getLength()));
            } else {
                textArea.setText("Error retrieving data.  Perhaps the file was empty?" + newline + "Please check the error log.");
                return false;
            }
        } catch(Exception e) {
            System.out.println("Exception getting text from Document: " + e);
            return false;
        }

        textArea.setMargin(new Insets(10,10,10,10));
        textArea.setEditable(false);
        textArea.setOpaque(true);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        // Setting the caret to 0 makes the viewer open scrolled to the start of the text.
        textArea.setCaretPosition(0);

        JScrollPane jsp = new JScrollPane(textArea);
        jsp.setPreferredSize(new Dimension(450,250));

        // Each successful view opens its own new frame, titled with the file name and the full
        // path.
        final JFrame fileViewer = new JFrame();
        fileViewer.add(jsp);
        fileViewer.pack();
        fileViewer.setTitle(f.getFileName() + " - (Read Only) - " + f.getFullyPathedFileName());
        fileViewer.setLocationRelativeTo(null);
        fileViewer.setVisible(true);
        return true;

    }
}
