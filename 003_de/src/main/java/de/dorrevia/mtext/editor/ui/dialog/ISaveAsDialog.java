/*
 * Adds overwrite-confirmation state and an isForAll flag to the document chooser dialog.
 */
package de.dorrevia.mtext.editor.ui.dialog;

public interface ISaveAsDialog extends IDocumentChoserDialog {
	
	public boolean isOverwriteConfirmed();
	
	public void setOverwriteConfirmed(boolean confirm);
	
	public boolean isForAll();
}
