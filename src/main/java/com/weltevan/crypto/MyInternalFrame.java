/*
 * Wraps one open CryptoFile in a resizable, closable, maximizable and iconifiable internal frame,
 * titled with the file name and full path, that listens to its own frame events. Only closing does
 * anything: it passes the frame to the main Gui's closeInternalFrame, while the other listener
 * methods have empty bodies.
 */
package com.weltevan.crypto;

import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

//Define a subclass of JInternalFrame.
class MyInternalFrame extends JInternalFrame
  implements InternalFrameListener{
	
	private final Gui mGui;  //the main Gui.
	
	CryptoFile cryptoFile;

	public MyInternalFrame(Gui pParent, final CryptoFile pCryptoFile){
		super(pCryptoFile.getFullyPathedFileName(), true, //resizable
				true, //closable
				true, //maximizable
				true);//iconifiable
		this.mGui = pParent;
		cryptoFile = pCryptoFile;
		addInternalFrameListener(this);
		// Replaces the title passed to super; for a file named notes at /d/notes the title becomes
		// "notes - /d/notes".
		this.setTitle(cryptoFile.getFileName() + " - " + pCryptoFile.getFullyPathedFileName());
	}
	
	CryptoFile getCryptoFile(){
		return(cryptoFile);
	}

	public void internalFrameActivated(InternalFrameEvent e) {
	}
	
	public void internalFrameClosed(InternalFrameEvent e) {
	}
	
	/**
	 * Hands the frame that is closing, selected or not, to Gui for closing.
	 */
	public void internalFrameClosing(InternalFrameEvent e) {
		if(e.getInternalFrame() instanceof MyInternalFrame){
			final MyInternalFrame focusFrame = (MyInternalFrame)e.getInternalFrame();
			mGui.closeInternalFrame(focusFrame);
		}
	}
	
	public void internalFrameDeactivated(InternalFrameEvent e) {
	}
	
	public void internalFrameDeiconified(InternalFrameEvent e) {
	}
	
	public void internalFrameIconified(InternalFrameEvent e) {
	}
	
	public void internalFrameOpened(InternalFrameEvent e) {
	}
}
