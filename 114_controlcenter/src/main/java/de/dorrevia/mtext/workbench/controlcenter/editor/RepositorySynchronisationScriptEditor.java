/*
 * Edits a repository synchronisation script as a structured text document and, on save, sends the
 * saved file to the activation server given through setMTextActivationServer. An embedded helper
 * listens to the plugin's descriptor registry from construction until dispose. When a state change
 * is requested for the descriptor whose server is this editor's server, the helper offers to save
 * and closes the editor, or vetoes the change if the user cancels. dispose removes an input marked
 * through markInputForDeletion from the local file system.
 */
package de.dorrevia.mtext.workbench.controlcenter.editor;

import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.wst.sse.ui.StructuredTextEditor;

/**
 * Editor for repository synchronizing scripts.
 */
public class RepositorySynchronisationScriptEditor extends
		StructuredTextEditor {

	/**
	 * id of this editor
	 */
	public static final String SERVER_REPOSITORY_SYNCHRONISATION_SCRIPT_EDITOR = "de.dorrevia.mtext.workbench.controlcenter.RepositorySynchronisationScriptEditor";

	/**
	 * helper for activation server
	 */
	final AbstractActiveServerEditorHelper mServerEditorHelper = new AbstractActiveServerEditorHelper() {

		// Switching or updating descriptors needs no reaction here; only allowDescriptorChange
		// affects this editor.
		@Override
		protected void activeDescriptorChangedInternal(
				IServerDescriptor activeServerDescriptor) {
			// intentionally empty
		}

		@Override
		protected void activeDescriptorUpdatedInternal(
				IServerDescriptor activeServerDescriptor) {
			// intentionally empty
		}

		// Returns false only when the user cancels the save prompt. Every other path allows the
		// change, first closing the editor if it edits a script of the affected server.
		@Override
		public boolean allowDescriptorChange(
				IServerDescriptor activeServerDescriptor, boolean stateChange) {

			if (stateChange) {
				// This reads the editor's own server field, because the helper's private field of
				// the same name is not visible in this subclass. With no server set, the editor is
				// not tied to any descriptor. Otherwise servers are compared by identity.
				if (mMTextActivationServer == null) {
					return true;
				}

				// current server is the server
				if (activeServerDescriptor.getMText() == mMTextActivationServer) {

					// check if something has to be saved (0 yes, 1 no, 2 cancel)
					int res = 1;
					// A clean editor skips the prompt and keeps res at 1, so it closes without
					// saving.
					if (isDirty()) {
						res = promptToSaveOnClose(true);
						// user cancels process, editor remains open
						if (res == 2) {
							// Cancel (2) vetoes the descriptor change and leaves the editor open.
							return false;
						}
					}

					// close the editor
					close(res == 0);
				}
			}

			// Reached after closing, which saves only when the answer was 0 (yes), or when no
			// state change is involved.
			return true;
		}
	};

	/**
	 * MTextActivationServer instance
	 **/
	private MTextActivationServer mMTextActivationServer;

	/**
	 * Set by markInputForDeletion; dispose deletes the file behind this input.
	 */
	private FileStoreEditorInput mInputForDeletion;

	// ----------------------------------------------------------------------------------
	// methods
	// ----------------------------------------------------------------------------------

	/**
	 * Dispose the editor.
	 * 
	 * @see org.eclipse.ui.IWorkbenchPart#dispose()
	 */
	@Override
	public void dispose() {
		// The file is deleted before super.dispose. A failed delete is only reported, so disposal
		// still completes.
		if (mInputForDeletion != null) {
			URI uri = mInputForDeletion.getURI();
			IFileStore store = EFS.getLocalFileSystem().getStore(uri);
			try {
				store.delete(EFS.NONE, null);
			} catch (CoreException e) {
				Debug.reportException(e.getLocalizedMessage(), e);
			}
		}

		// Unregisters the helper, which registered itself on construction, so the registry stops
		// calling into a disposed editor.
		mServerEditorHelper.stopListening();

		super.dispose();
	}

	/**
	 * Prompts to save the changes of the editor.
	 * 
	 * @param cancelEnable
	 *            when the cancel should be enabled.
	 * @return the state of the interface 0 yes, 1 no, 2 cancel
	 */
	public int promptToSaveOnClose(boolean cancelEnable) {

		// check if something has to be saved
		Boolean res = null;

		// With cancelEnable the question offers yes, no and cancel; otherwise it offers only yes
		// and no.
		if (cancelEnable)
			res = CommonPlugin
					.questionYesNoCancelMessage(
							NLS.bind(
									WorkbenchMessages.Save_Resource, null),
									NLS.bind(
											WorkbenchMessages.EditorManager_saveChangesQuestion,
											getTitle()));
		else
			res = CommonPlugin
					.questionYesNoMessage(
							NLS.bind(
									WorkbenchMessages.Save_Resource, null),
									NLS.bind(
											WorkbenchMessages.EditorManager_saveChangesQuestion,
											getTitle()));

		// A null answer counts as cancel (2). true maps to 0 (yes) and false to 1 (no), so
		// choosing no returns 1.
		if (res == null)
			return 2;

		return res ? 0 : 1;
	}

	/**
	 * Implement method doSave.
	 * 
	 * @see org.eclipse.ui.ISaveablePart#doSave(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void doSave(IProgressMonitor progressMonitor) {

		// The local file is written first, so the stream below reads the freshly saved content.
		performSave(true, progressMonitor);
		// write the saved script to the connected activation server
		IEditorInput editorInput = getEditorInput();
		if (editorInput instanceof FileStoreEditorInput) {

			// With no server, or a closed one, the save stays local only.
			if (mMTextActivationServer != null
					&& !mMTextActivationServer.isClosed()) {
				URI uri = ((FileStoreEditorInput) editorInput).getURI();
				IFileStore store = EFS.getLocalFileSystem().getStore(uri);

				try {
					InputStream inputStream = store.openInputStream(EFS.NONE,
							progressMonitor);
					try {
						mMTextActivationServer
								.writeRepositorySynchronisationScript(inputStream);
					} finally {
						// Closing in finally releases the file even when the server write throws.
						inputStream.close();
					}
				} catch (MTextException e) {
					ControlCenterPlugin.logError(getClass(), e.getMessage(), e);
					CommonPlugin
							.errorMessage(
									getClass(),
									"Error by storing repositorySynchronisation script.", e.getLocalizedMessage()); //$NON-NLS-1$
				} catch (IOException e) {
					ControlCenterPlugin.logError(getClass(), e.getMessage(), e);
					CommonPlugin
							.errorMessage(
									getClass(),
									"Error by storing repositorySynchronisation script.", e.getLocalizedMessage()); //$NON-NLS-1$
				} catch (CoreException e) {
					// Failures while opening the saved file go through the editor's standard
					// save-error handling instead of the plugin's dialogs.
					handleExceptionOnSave(e, progressMonitor);
				}
			}
		}
	}

	/**
	 * set the given activation server
	 * 
	 * @param server
	 *            to set
	 */
	public void setMTextActivationServer(MTextActivationServer server) {
		mMTextActivationServer = server;
	}

	public void markDirty() {
		IDocumentProvider documentProvider = getDocumentProvider();
		IDocument document = documentProvider.getDocument(getEditorInput());
		// Setting the document to its own text counts as a modification, so the document provider
		// registers a change although the content is identical.
		document.set(document.get());

		// Tells listeners such as the workbench to re-read the dirty state.
		firePropertyChange(IEditorPart.PROP_DIRTY);

	}

	public void markInputForDeletion() {
		// The cast requires a FileStoreEditorInput; any other input type throws ClassCastException
		// here.
		mInputForDeletion = (FileStoreEditorInput) getEditorInput();
	}
}
