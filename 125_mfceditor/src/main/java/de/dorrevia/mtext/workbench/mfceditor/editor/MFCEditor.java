/*
 * Hosts an MFC file in an Eclipse editor. init works out the file path from either a workspace or
 * a file-system input and loads it into an MFCModel. createPartControl builds an MFCView on that
 * model, and the save methods write the model back through MFCFileManipulator and clear its dirty
 * flag. The workbench's dirty indicator reads the model, and updateDirty has to be called for it
 * to check again. The editor also owns an undo context for undo/redo actions, and it listens for
 * workspace changes so it closes when its project closes.
 */
package de.dorrevia.mtext.workbench.mfceditor.editor;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.workbench.mfceditor.Messages;
import de.dorrevia.mtext.workbench.mfceditor.files.MFCFileManipulator;
import de.dorrevia.mtext.workbench.mfceditor.gui.MFCView;
import de.dorrevia.mtext.workbench.mfceditor.model.MFCModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;

public class MFCEditor extends EditorPart implements IResourceChangeListener
{
	private static final Log mLog = LogFactory.getLog(MFCEditor.class);

	/**
	 * Registered as soon as the editor is constructed and removed again only in dispose.
	 */
	public MFCEditor()
	{
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
	}

	public ObjectUndoContext getUndoContext()
	{
		return mObjectUndoContext;
	}

	@Override
	public void doSave(IProgressMonitor monitor)
	{
		// mPath is set in init, and only for the two input kinds it recognises.
		if (mPath != null)
		{
			try
			{
				saveFile(mPath.toString());
			}
			catch (Exception ex)
			{
				// Marking the monitor as canceled tells the workbench the save did not complete.
				if (monitor != null) monitor.setCanceled(true);
				showErrorDialog(Messages.getString("MFCEditorPlugin_FileWasNotSaved") + ex.getMessage()); //$NON-NLS-1$
			}
		}
		else
		{
			// No path known, so ask the user for a destination.
			doSaveAs();
		}
	}

	@Override
	public void doSaveAs()
	{
		if (getEditorInput() instanceof FileEditorInput)
		{
			// File was opened from workspace

			SaveAsDialog saveAsDialog = new SaveAsDialog(getSite().getShell());
			int result = saveAsDialog.open();

			// Cancelling the dialog leaves the path, the input and the dirty state untouched.
			if (result == Window.CANCEL) return;

			IPath destinationPath = saveAsDialog.getResult();

			if (destinationPath != null)
			{
				IFile newFile = ResourcesPlugin.getWorkspace().getRoot().getFile(destinationPath);
				if (newFile != null)
				{
					try
					{
						// The file is written first. The path, input and title switch to the new
						// file only after the write succeeds, so a failed save leaves the editor
						// on the old file.
						saveFile(newFile.getLocation().toOSString());
						mPath = Path.of(newFile.getLocation().toOSString());
						setInput(new FileEditorInput(newFile));
						setPartName(newFile.getName());
					}
					catch (Exception ex)
					{
						showErrorDialog(Messages.getString("MFCEditorPlugin_FileWasNotSaved") + ex.getMessage()); //$NON-NLS-1$
					}
				}
			}
		}
		else
		{
			// File was opened directly from file system, not from workspace

			FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
			fd.setFilterNames(new String[] { Messages.getString("MFCEditorPlugin_MFCFiles"), Messages.getString("MFCEditorPlugin_AllFiles") }); //$NON-NLS-1$ //$NON-NLS-2$
			fd.setFilterExtensions(new String[] { "*.mfc", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
			// Pre-fills the dialog with the full current path as the suggested name.
			fd.setFileName(mPath.toString());
			// Returns null when the user cancels, enters a blank name or refuses to overwrite, and
			// in each of those cases nothing is saved.
			File destinationFile = showFileDialogIncludingOverwrite(getSite().getShell(), fd);

			if (destinationFile != null)
			{
				try
				{
					saveFile(destinationFile.getPath());

					// If the user selected the same file, the MFC file is updated in saveFile() above
					if (destinationFile.getAbsolutePath().equals(mPath.toString()))
					{
						mModel.setDirty(false);
					}
					else // Some other file was selected -> open the new file in new Editor
					{
						// Saving to a different file opens that file in a new editor and then
						// closes this one.
						IFileStore fileStore = EFS.getLocalFileSystem().getStore(destinationFile.toURI());
						IDE.openEditorOnFileStore(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), fileStore);

						// Automatically close this editor without asking
						IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
						IWorkbenchPage page = window.getActivePage();
						page.activate(this);
						// false closes the editor without a save prompt. The content has already
						// been written to the chosen file.
						page.closeEditor(this, false);
					}
				}
				catch (Exception ex)
				{
					showErrorDialog(Messages.getString("MFCEditorPlugin_FileWasNotSaved") + ex.getMessage()); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Asks for confirmation only when the chosen file already exists. For example, a name made
	 * only of spaces counts as blank and returns null before any file check.
	 */
	public static File showFileDialogIncludingOverwrite(Shell shell, FileDialog fileDialog)
	{
		String destinationPath = fileDialog.open();

		if (destinationPath == null || destinationPath.trim().isEmpty())
		{
			return null;
		}

		File destinationFile = new File(destinationPath);

		if (destinationFile.exists())
		{
			if (!MessageDialog.openConfirm(shell, Messages.getString("MFCEditorPlugin_OverwriteTitle"),
					Messages.getString("MFCEditorPlugin_OverwriteMessage") + destinationFile.getName() + "?")) //$NON-NLS-1$
			{
				return null;
			}
		}

		return destinationFile;
	}

	private void saveFile(String fileName) throws Exception
	{
		Path savePath = mPath;
		// A null name falls back to the current path.
		if (fileName != null) savePath = Path.of(fileName);

		MFCFileManipulator.saveFile(savePath, mModel);
		// The dirty flag is cleared only after the write returns. If the write throws, the flag
		// stays set and the exception goes to the caller.
		mModel.setDirty(false);
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		setSite(site);
		// The site and input are set before loading, so they exist even if loading fails.
		setInput(input);

		if (input instanceof FileEditorInput fileInput)
		{
			mPath = Path.of(fileInput.getFile().getLocation().toOSString());
		}

		// When a file is not opened from the workspace, but directly from the file system,
		// the input is not a FileEditorInput but instead a FileStoreEditorInput.
		if (input instanceof FileStoreEditorInput fileInput)
		{
			// A file-system input carries a URI, which is turned straight into a Path.
			mPath = Path.of(fileInput.getURI());
		}

		try
		{
			loadFile(mPath);
		}
		catch (IOException ex)
		{
			// If loading fails, mModel stays null. createPartControl then builds no view, and
			// isDirty reports false.
			showErrorDialog(ex.getMessage());
		}
	}

	@Override
	public boolean isDirty()
	{
		return mModel != null ? mModel.isDirty() : false;
	}

	@Override
	public boolean isSaveAsAllowed()
	{
		return true;
	}

	@Override
	public void createPartControl(Composite parent)
	{
		try
		{
			// Stops any earlier view before a new one is built over the current model.
			if (mView != null)
			{
				mView.stop();
			}

			if (mModel != null)
			{
				mView = new MFCView(this, mModel);

				Composite myMfcEditorComposite = new Composite(parent, SWT.NONE);
				mView.start(myMfcEditorComposite);

				mLog.debug("MFCView opened " + mPath.getFileName().toString()); //$NON-NLS-1$
				// The tab title becomes the file name alone, without its folders.
				setPartName(mPath.getFileName().toString());
			}
		}
		catch (Exception ex)
		{
			showErrorDialog(ex.getMessage());
		}
	}

	private void loadFile(Path path) throws IOException
	{
		mModel = MFCFileManipulator.loadFile(path);
	}

	@Override
	public void setFocus()
	{
		if (mView != null)
		{
			mView.setFocus();
		}
	}

	@Override
	public void dispose()
	{
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		super.dispose();
	}

	// When the project containing the MFC file is about to be closed, close this editor.
	@Override
	public void resourceChanged(IResourceChangeEvent event)
	{
		// Reacts only to PRE_CLOSE. For that event, the resource is the project that is about to
		// close.
		if (event.getType() != IResourceChangeEvent.PRE_CLOSE) return;

		// The close is deferred to the UI thread with asyncExec, because workbench parts must be
		// closed from that thread.
		Display.getDefault().asyncExec(() -> {
			IWorkbenchPage[] pages = getSite().getWorkbenchWindow().getPages();
			for (int i = 0; i < pages.length; i++)
			{
				if (getEditorInput() instanceof FileEditorInput fileInput
						&& fileInput.getFile().getProject().equals(event.getResource()))
				{
					IEditorPart editorPart = pages[i].findEditor(getEditorInput());
					// true asks the user whether to save unsaved changes before the editor closes.
					pages[i].closeEditor(editorPart, true);
				}
			}
		});
	}

	private void showErrorDialog(String message)
	{
		// The dialog opens later on the UI thread, so it may appear after the caller has already
		// returned.
		Display.getDefault().asyncExec(() -> {
			MessageDialog.openError(getSite().getShell(), "Error", message); //$NON-NLS-1$
		});
	}

	/**
	 * Called after model changes so the workbench checks isDirty again and updates the dirty
	 * marker.
	 */
	public void updateDirty()
	{
		firePropertyChange(IEditorPart.PROP_DIRTY);
	}

	private MFCView mView;
	private MFCModel mModel;
	private Path mPath;
	/**
	 * The context is keyed on this editor instance, so each open editor keeps its own undo and
	 * redo stack in the shared history.
	 */
	private ObjectUndoContext mObjectUndoContext = new ObjectUndoContext(this);
}
