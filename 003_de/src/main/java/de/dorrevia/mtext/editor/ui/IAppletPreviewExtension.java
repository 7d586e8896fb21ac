package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;

/**
 * Applet variant of IPreviewExtension; false from closePreview keeps the preview open.
 */
public interface IAppletPreviewExtension extends IPreviewExtension {
	/**
	 * @param previewWindow
	 * @return false if closing is not possible
	 */
	boolean closePreview(PreviewWindow previewWindow) throws OperationFailedException;

	boolean printDocument(PreviewWindow previewWindow) throws OperationFailedException;
	
	/**
	 * Installs preview actions specific to applets.
	 */
	void installActions(PreviewWindow previewWindow);
}
