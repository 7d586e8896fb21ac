package de.dorrevia.mtext.workbench.common;

/**
 * This interface for a server connect dialog is used to make the CommonPlugin independent from the product-specific dialog implementation
 */
public interface IServerConnectDialog {
	/**
	 * Opens the server connect dialog
	 * 
	 * @return <code>IDialogConstants.OK_ID</code> if the dialog was successful exited, otherwise <code>IDialogConstants.CANCEL_ID</code>.
	 */
	public int open();
}
