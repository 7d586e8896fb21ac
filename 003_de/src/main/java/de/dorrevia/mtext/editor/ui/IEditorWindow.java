package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.scripting.IProcedureContext;
import de.dorrevia.mtext.editor.device.CursorShape;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.IResourceInfoList;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.FolderName;

import java.util.Locale;

/**
 * Every editor window is also an IErrorDialogProvider. It therefore supplies error and confirm
 * dialogs, the dialog factory, and the IWindow that holds the selection.
 */
public interface IEditorWindow extends IErrorDialogProvider
{
	/**
	 * Get the name under which this editor window can be referenced by other windows.
	 * @return The name of this window, or null if this window cannot be referenced by other windows
	 * (to perform cross-window actions).
	 */
	String getWindowName();

	/**
	 * Set the focus to this editor window.
	 */
	public void setFocus();	
	
	/**
	 * Close the window. If {@code force} is set to {@code true}, the window
	 * must be forced to close, i.e. without asking the user whether unsaved
	 * changes should be saved. If {@code force} is set to {@code false} and the
	 * editor has a document currently opened, a confirmation dialog must be
	 * displayed if the document has unsaved changes.
	 * 
	 * @param force {@code true} if the window must be closed without saving
	 *        unsaved changes, else a confirmation dialog must be displayed if
	 *        any unsaved changes are present and the window editor has a
	 *        document opened.
	 * @throws OperationFailedException If an error occurred during closing the
	 *         window.
	 */
	public void close(boolean force) throws OperationFailedException;

	/**
	 * Get the cursor shape of this window.
	 * @return The current cursor shape.
	 */
	CursorShape getCursor();

	/**
	 * Set the cursor shape of this window.
	 * @param shape The desired cursor shape.
	 */
	void setCursor(CursorShape shape);

	/**
	 * Get current editor UI.
	 */
	UI getUI();

	/**
	 * Get access to the user information of this editor window
	 */
	DocumentUserInformationProvider getUserInformation();

	/**
	 * Get the location of this window on the screen.
	 */
	Point getLocation();

	/**
	 * Get the current size of this window.
	 */
	Point getSize();

	/**
	 * Get the procedure target window for performing actions of type
	 * {@link ProcedureAction}.
	 */
	IProcedureTargetWindow getProcedureTarget();

	/**
	 * Get the execution context for scripting.
	 */
	IProcedureContext getProcedureContext();

	/**
	 * Displays a constrained document search dialog and returns the selected set of models as result.
	 * 
	 * @param folderName The name of the folder in which the provided read-only constraint documents are located, i.e. if not <code>null</code>, only documents in this folder can be selected from the result list.
	 *            If the folder name is <code>null</code>, it is ignored, i.e. this means that an unconstrained search capability is provided.
	 * @param language The language to be used for displaying features,
	 * @param initialFilter The initial filter text for searching the models to be listed. This filter text
	 *            is overwritten by the content of stored properties if available.
	 * @param allowedModelTypes The common model types for models to be displayed in the result list.
	 *          Only models of these types will be displayed for selection.
	 * @return the list of models information for all selected models or an empty list if no model was selected (i.e. it is guaranteed that result is not <code>null</code>),
	 * @throws OperationFailedException if an error occurs while selecting models.
	 */
	IResourceInfoList showModelSearchDialog(FolderName folderName, Locale language, String initialFilter, String[] allowedModelTypes) throws OperationFailedException;

	/**
	 * Returns <code>true</code>, if the current frame is external.
	 */
	boolean isExternalFrame();

	/**
	 * Returns the client object this window works with.
	 */
	MTextClient getMTextClient();
}
