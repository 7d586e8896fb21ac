/*
 * Adapts an editor window as the target of procedure execution, forwarding actions, document
 * queries, data providers, status messages, import and export to the wrapped Editor. The
 * constructor registers this object as editor and closing listener on that editor, and
 * windowClosed removes both registrations again. The folder of the last opened document is kept so
 * that getFolderName can still answer when no document is loaded. If the wrapped editor has been
 * disposed, getEditorWindow obtains a replacement from the superclass and rebinds to it, so later
 * calls go to the new editor.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.ModelLine;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.scripting.IEditorProcedureContext;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.IResourceInfoList;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;

class EditorProcedureTarget extends AbstractProcedureTarget implements IProcedureTargetWindow, IEditorListener,
		IClosingListener, IEditorProcedureContext {

	private Editor mEditor;
	/**
	 * Folder of the document present at construction or of the last one opened; returned by
	 * getFolderName only while no document is loaded, and null if none was ever seen.
	 */
	private FolderName mInitialFolder;

	EditorProcedureTarget(UI ui, Editor editor, MTextClient client) {
		super(ui, editor, client);
		mEditor = editor;
		final Document document = editor.getDocument();
		mInitialFolder = document == null ? null : document.getFolderName();
		// Being registered lets documentOpened keep mInitialFolder current and lets windowClosed
		// undo both registrations.
		editor.addEditorListener(this);
		editor.addClosingListener(this);
	}

	@Override
	public Object performAction(ProcedureAction action, Object data, boolean force) throws OperationFailedException {
		final EditorAction editorAction = EditorAction.fromProcedureAction(action);
		// The enabled check only chooses which debug message is written; the action is handed to
		// the editor in every case, with force passed on so the editor decides whether a disabled
		// action actually runs.
		if (!mEditor.isActionEnabled(editorAction, data)) {
			if (force) {
				Debug.message("Procedure execution: Enforcing execution of a disabled action. " + action, 3);
			} else {
				Debug.message("Procedure execution: A disabled action will be ignored. " + action, 3);
			}
		}
		return mEditor.performAction(editorAction, data, false, force);
	}

	@Override
	public Document getDocument() {
		return mEditor.getDocument();
	}

	public WindowType getWindowType() {
		return WindowType.EDITOR;
	}

	public de.dorrevia.mtext.api.scripting.WindowType getWindowContextType() {
		return de.dorrevia.mtext.api.scripting.WindowType.EDITOR;
	}

	/**
	 * Only the negative codes -1 to -4 move the caret, for example -2 jumps to the document end;
	 * every other value, including any non-negative position, is ignored.
	 */
	public void scrollTo(int position) {
		switch (position) {
		case -1: // document start
			mEditor.getEditorInput().moveDocumentStart(false);
			break;
		case -2: // document end
			mEditor.getEditorInput().moveDocumentEnd(false);
			break;
		case -3: // editable position
			mEditor.getEditorInput().moveToEditablePosition(false);
			break;
		case -4: // blank line position
			mEditor.getEditorInput().moveToBlankLinePosition(false);
			break;
		default:
			// ignore
		}
	}

	public DocumentName getDocumentName() {
		final Document document = getDocument();
		return document == null ? null : document.getName();
	}

	public FolderName getFolderName() {
		final Document document = getDocument();
		// With a document loaded the folder is taken from its name, not from mInitialFolder.
		return document == null ? mInitialFolder : document.getName().getFolderName();
	}

	/**
	 * A disposed editor is replaced by the one the superclass supplies, which is stored both here
	 * and as target window; on that path the save-changes check is not run, it only runs on a
	 * still-living editor when requested.
	 */
	public Editor getEditorWindow(boolean checkSaveChanges) throws OperationFailedException {
		if (mEditor.isDisposed()) {
			mEditor = super.getEditorWindow(checkSaveChanges);
			setTargetWindow(mEditor);
		} else if (checkSaveChanges) {
			mEditor.performCheckSaveChanges();
		}
		return mEditor;
	}

	public void refresh() throws OperationFailedException {
		mEditor.performAction(EditorAction.REFRESH, null, false);
	}

	public boolean isExternalFrame() {
		return mEditor.isExternalFrame();
	}

	/**
	 * Has no effect; the folder is always derived from the document or from mInitialFolder.
	 */
	public void setFolderName(FolderName folder) {
	}

	public IResourceInfoList showModelSearchDialog(FolderName base, Locale locale, String initialFilter,
			String[] searchTreeRoot) throws OperationFailedException {
		return mEditor.showModelSearchDialog(base, locale, initialFilter, searchTreeRoot);
	}

	public ProcedureExecutionEnvironment getExecutionEnvironment() {
		return mEditor.getExecutionEnvironment();
	}

	/**
	 * Temporary messages only set the current status text, permanent ones are additionally stored
	 * as the permanent message.
	 */
	public void setStatusBarMessage(String value, boolean temporary) {
		mEditor.setStatusMessage(value);
		if (!temporary) {
			mEditor.setPermanentStatusMessage(value);
		}
	}

	/**
	 * Unregisters from the editor currently held in mEditor.
	 */
	public void windowClosed(IEditorWindow window) {
		mEditor.removeClosingListener(this);
		mEditor.removeEditorListener(this);
	}

	public void documentOpened(Editor editor, Document document) {
		// Remembering the folder here lets getFolderName still report it after this document is
		// closed.
		mInitialFolder = document.getFolderName();
	}

	public void documentClosed(Editor editor, Document document) throws OperationFailedException {
		// nothing to do
	}

	public void updateActions() {
		mEditor.updateActions();
	}

	public Content importFile(File file, ExportFileFormat fmt) throws IOException, OperationFailedException {
		return mEditor.importFile(file, fmt);
	}

	@Override
	void exportDocument(ExportFileFormat format, OutputStream result) throws IOException, OperationFailedException {
		try {
			mEditor.performExport(new ExportFileInformation(result, format, null), false);
		} catch (OperationFailedException e) {
			// An IOException wrapped inside the failure is rethrown as itself so callers see the
			// I/O error directly; any other cause leaves the OperationFailedException unchanged.
			final Throwable reason = e.getCause();
			if (reason instanceof IOException) {
				throw (IOException) reason;
			} else {
				throw e;
			}
		}
	}

	@Override
	public DataProvider getDataProvider(String name) {
		return mEditor.getEditorContext().getDataProvider(name);
	}

	@Override
	public Iterator<String> getDataProviderNames() {
		return mEditor.getEditorContext().getDataProviderNames();
	}

	@Override
	public Configuration getConfiguration() {
		return mEditor.getApiConfiguration();
	}

	/**
	 * This and the two methods below read the current document without a null check, so a document
	 * must be open when they are called.
	 */
	public boolean isModified() {
		return mEditor.getDocument().isModified();
	}

	public boolean isReadOnly() {
		// Read-only is reported from the document's protected flag.
		return mEditor.getDocument().isProtected();
	}

	public Iterator<KeyValuePair> getKeys() {
		return mEditor.getDocument().getKeys();
	}

	public Iterator<ModelLine> getModelLines() {
		return mEditor.getEditorContext().getModelLines();
	}
}
