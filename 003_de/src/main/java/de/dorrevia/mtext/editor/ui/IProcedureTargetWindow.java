package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.scripting.IProcedureContext;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.io.File;
import java.io.IOException;

/**
 * This is the window that procedure scripts act on. It joins IEditorWindow and IProcedureContext.
 * The CUA and status bar methods are redeclared here to attach Javadoc.
 */
public interface IProcedureTargetWindow extends IEditorWindow, IProcedureContext {
	
	/*
	 * Special scroll positions for the position parameter of scrollTo.
	 */    
	static final int SCROLL_TOP = -1;
	/**
	 * The special scroll values count down from -1. A new special position would take the next
	 * unused value, -5.
	 */
	static final int SCROLL_BOTTOM = -2;
	static final int SCROLL_EDITABLE_POSITION = -3;
	static final int SCROLL_BLANK_LINE_POSITION = -4;	    

	/**
	 * Performs the desired action.
	 * 
	 * @param action The desired action to be performed.
	 * @param parameter The additional action parameter or <code>null</code>.
	 * @param wait Whether this method should wait for performing the action.
	 * @return The result of the action or <code>null</code>. Results are only available (<code>!=null</code>) if the action supports returning a result AND the {@code wait} parameter has been 
	 * <code>true</code> for requesting that this method should wait. In this case, the current thread
	 * is waiting for the command queue to be cleared and the action executed.
	 * @throws OperationFailedException if an error occured performing the action.
	 */
	Object performAction(ProcedureAction action, Object parameter, boolean wait) throws OperationFailedException;
	
	/**
	 * @see IProcedureContext#resetCua()
	 */
	@Override
	void resetCua();
	
	/**
	 * @see IProcedureContext#showCuaItem(String, boolean)
	 */
	@Override
	void showCuaItem(String itemID, boolean visible);
	
	/**
	 * @see IProcedureContext#setCuaProperty(String, String, Object)
	 */
	@Override
	void setCuaProperty(String itemID, String propertyID, Object propertyValue);

	/**
	 * Gets the window type of this procedure target window.
	 */
	WindowType getWindowType();
	
	/**
	 * The document and document name of what this window currently shows.
	 */
	Document getDocument();
	
	DocumentName getDocumentName();
	
	/**
	 * Scrolls this window to the given position of the document.
	 * @param position The position to scroll to, or one of the special
	 * SCROLL_xxx positions.
	 */
	void scrollTo(int position);

	/**
	 * Gets the current folder of this window
	 * @return The currently opened folder
	 */
	FolderName getFolderName();
	
	/**
	 * Notify this window that its folder name has changed
	 */
	void setFolderName(FolderName folderName) throws OperationFailedException;
	
	/**
	 * Server-side operations and resource lookup for scripts run in this window.
	 */
	IServerSideProvider getServerSideProvider();
	
	IResourceProvider getResourceProvider();
	
	/**
	 * Get an active editor window, creating it if it is not yet available.
	 * 
	 * @throws OperationFailedException
	 */
	Editor getEditorWindow(boolean allowCreate) throws OperationFailedException;
	
	/**
	 * Refresh the tree on the left side.
	 * @throws OperationFailedException if the refresh operation fails for whatever reason.
	 */
	public void refresh() throws OperationFailedException;
	
	/**
	 * Gets the execution environment of this procedure target window.
	 * @return the execution environment of this window.
	 * @see #getProcedureContext()
	 */
	public ProcedureExecutionEnvironment getExecutionEnvironment();

	/**
	 * Displays a (non-modal) message to the user in the document's status line.
	 * 
	 * @param message The message text to be displayed.
	 * @param error Whether this is an error message or a status message.
	 */
	@Override
	void setStatusBarMessage(String message, boolean error);
	
	/**
	 * Return the target editor window.
	 */
	IEditorWindow getTargetWindow();
	
	/*
	 * Update the actions state to fit the current document
	 */
	public void updateActions();
	
	/**
	 * Imports the file with the desired name into an in-memory document and returns its content.
	 * 
	 * @param fileName The file to be loaded into an in-memory document and its content to be returned by this method.
	 * @param format The format representing the file to be loaded.
	 * @return The content of the import document.
	 * @throws IOException If an I/O error occurs while reading the file.
	 * @throws OperationFailedException If the import document could not be loaded or its contents could not be read.
	 */
	public Content importFile(File fileName, ExportFileFormat format) throws IOException, OperationFailedException;
}
