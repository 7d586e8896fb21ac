package de.dorrevia.mtext.workbench.datamapping.editors.splitting;

import de.dorrevia.mtext.datasplitting.DataSplittingLoader;
import de.dorrevia.mtext.datasplitting.DataSplittingModel;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.CommonEditorPart;
import de.dorrevia.mtext.workbench.common.views.actions.RefreshAction;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.editors.IDataMappingEditor;
import de.dorrevia.mtext.workbench.datamapping.property.DataSplittingProperties;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.operations.IWorkbenchOperationSupport;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IDocumentProviderExtension;
import org.eclipse.ui.texteditor.IDocumentProviderExtension3;
import org.eclipse.ui.texteditor.IDocumentProviderExtension5;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.xml.sax.SAXException;

/**
 * Defines the data splitting editor 
 */
public class DataSplittingEditor extends CommonEditorPart implements
		IDataMappingEditor
{
    public final static String ID = "de.dorrevia.mtext.workbench.datamapping.editors.DataSplittingEditor";
    public final static String EXTENSION = "splitting";
    public final static String DATA_MODEL_CONTENT_TYPE = 
        "de.dorrevia.mtext.workbench.datamapping.dataSplittingContentType";

    // references to UI-Elements
    private DataSplittingEditorPage mSplittingPage;
    /** The toolkit of the page, disposed with the editor. */
    private FormToolkit mFormToolkit;

	// dirty state of this editor
    private boolean mDirty;
    
    // the undo/redo history for this editor
    private IOperationHistory mHistory;
    private IUndoContext context;
	// Encapsulation of the current properties of the split-file.
	private DataSplittingProperties mDataSplittingProperties;
	ActivationListener mActivationListener;

	private long mModificationStamp;

	private boolean mHasBeenActivated = false;

	private int mErrorCorrectionOnSave;
    
    /**
     * Creates the UI part of the Editor in the given Composite parent. 
     * 
     * @see org.eclipse.ui.part.EditorPart#createPartControl(org.eclipse.swt.widgets.Composite)
     */
    public void createPartControl(Composite parent)
    {
        // Must run before the page is built, so that mHistory is set by the time the adapter
        // handed to the page is asked for it.
        createUndoRedoActionsSupport();

        FormToolkit formToolkit = getFormToolkit();
        mFormToolkit = formToolkit;
		// The page receives mDataSplittingProperties in its constructor, so the properties are
		// loaded first. A load failure is only logged, and the page still gets the object.
		loadDataSplittingProperties();
		DataSplittingEditorAdapter dataMappingEditorAdapter = new DataSplittingEditorAdapter();
		
		mSplittingPage = new DataSplittingEditorPage(parent, formToolkit, dataMappingEditorAdapter, mDataSplittingProperties);
		mSplittingPage.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		mSplittingPage.layout();

		// This needs the page to exist because it calls setInput. A read or parse failure surfaces
		// here as a RuntimeException.
		loadEditorInput();

		// Clears any dirty flag set while the page was being filled, so a freshly opened editor
		// starts clean.
		setDirtyState(false);
    }

	/**
	 * Saves the data-model to the file specified as editor-input.
	 * 
	 * @param monitor
	 *            a progress monitor to provide feedback to the user
	 */
	public void doSave(final IProgressMonitor monitor) {
		// if the state is read-only, saving is not possible
		FileEditorInput input = (FileEditorInput) getEditorInput();
		IFile inputFile = input.getFile();

		// Read-only or otherwise non-editable files cancel the caller's monitor. Nothing is
		// written and the dirty flag stays set.
		IStatus canSave = CommonPlugin.validateEdit(inputFile);
		if (!canSave.isOK()) {
			monitor.setCanceled(true);
			return;
		}


		DataSplittingModel dataSplittingModel= mSplittingPage.getInput();
		SubProgressMonitor mainSubProgressMonitor = new SubProgressMonitor(
				monitor, 3);
		mainSubProgressMonitor.beginTask(Messages
				.getString("DataSplittingEditor.PROGRESS_SAVE"), 3);

		try {
			// serialise the data splitting model

			ByteArrayInputOutputStream stream = new ByteArrayInputOutputStream();
			// The model is serialised into memory before the file is touched. The same buffer is
			// passed to setContents a second time on the forced retry.
			DataSplittingLoader.saveDataSplittingModel(dataSplittingModel, stream);

			// write the data to the file (synchronisation is assumed)
			try {
				// Without FORCE, setContents fails with a CoreException when the resource is out
				// of sync with the file system. That failure leads to the overwrite question
				// below.
				inputFile.setContents(stream.toInputStream(), IResource.KEEP_HISTORY,
						monitor);

			} catch (CoreException e) {
				// A true result means the user agreed to overwrite, so the retry forces the write
				// and still keeps local history.
				if (handleExceptionOnSave(e, monitor)) {
					try {
						inputFile.setContents(stream.toInputStream(), true,
								true, monitor);
					} catch (CoreException ex) {
						// A failure of the forced write leaves the properties unsaved and the
						// editor dirty.
						monitor.setCanceled(true);
						return;
					}

				} else {
					monitor.setCanceled(true);
					return;
				}
			}
			mainSubProgressMonitor.worked(1);

			// persist the properties as well
			mainSubProgressMonitor.worked(2);
			SubProgressMonitor savePropertiesMonitor = new SubProgressMonitor(
					mainSubProgressMonitor, 1);
			// The properties are stored only after the model file. A failure there cancels the
			// caller's monitor and keeps the editor dirty.
			doSaveProperties(savePropertiesMonitor);
			if(savePropertiesMonitor.isCanceled()) {
				monitor.setCanceled(true);
				return;
			}

			// top off progress monitor, mark document clean
			mainSubProgressMonitor.worked(3);
            // Reached only when neither cancellation branch above has returned.
            setDirtyState(false);
		} finally {
			// Runs in finally so the sub-monitor is closed on every early return as well.
			mainSubProgressMonitor.done();
		}
	}

	private void doSaveProperties(IProgressMonitor monitor) {
		try {
			mDataSplittingProperties.store(monitor);
		} catch (CoreException e) {
			String title = Messages.getString("Common.ERROR_MESSAGE_TITLE");
			String msg = Messages.format(
					"DataMappingEditor.DOCUMENT_SAVE_ERROR",
					mDataSplittingProperties.getPropertyFile().getFullPath()
							.toOSString());
			ErrorDialog.openError(getSite().getShell(), title, msg, e
					.getStatus());
			// The cancellation is the only signal doSave gets that storing the properties failed.
			// done() is skipped on this path.
			monitor.setCanceled(true);
			return;
		}

		monitor.done();
	}

	/**
	 * no support for "save as" at this level
	 */
	public void doSaveAs() {
	}

    /**
     * Initialises the editor and registers the activation listener.
     * 
     * @see org.eclipse.ui.part.EditorPart#init(org.eclipse.ui.IEditorSite,
     *      org.eclipse.ui.IEditorInput)
     */
    public void init(IEditorSite site, IEditorInput input)
            throws PartInitException
    {
        super.init(site, input);
		mDirty = false;
		// getTitle depends on the editor input, which super.init has just set.
		firePropertyChange(PROP_TITLE);

		// The listener registers itself with the part service and the workbench. dispose removes
		// both.
		mActivationListener = new ActivationListener(site.getWorkbenchWindow()
				.getPartService());
    }

    /**
     * Returns the dirty state of the editor. Changes are flagged by setting the
     * mDirty-flag.
     * 
     * @see org.eclipse.ui.part.EditorPart#isDirty()
     * @see markDirty
     */
    public boolean isDirty()
    {
        return mDirty;
    }

    /**
     * Calling this method notifies the Editor about the need for a "save"
     * operation and calls some initialisations to adjust the dirty-flag-state.
     */
    public void markDirty()
    {
        setDirtyState(true);
    }

	/**
	 * Sets the dirty state of the editor-object.
	 * 
	 * @param dirty
	 *            new dirty state
	 */
	public void setDirtyState(boolean dirty) {
		mDirty = dirty;
		firePropertyChange(PROP_DIRTY);
	}
    
    public boolean isSaveAsAllowed()
    {
        return false;
    }

	/**
	 * Loads the input of the editor into the splitting page.
	 */
    private void loadEditorInput()
    {
		// read the data splitting
		FileEditorInput input = (FileEditorInput) getEditorInput();
		IFile inputFile = input.getFile();

		DataSplittingModel dataMappingModel = loadDataSplittingModel(inputFile);

		mSplittingPage.setInput(dataMappingModel);
    }

    /**
     * Loads the data model from the given file.
     */
	private static DataSplittingModel loadDataSplittingModel(IFile file) {
		InputStream contents;

		try {

			// getContents fails on an out-of-sync file, so the file is refreshed from the file
			// system first, but only when needed.
			boolean isSynced = file.isSynchronized(IResource.DEPTH_ONE);
			if (!isSynced) {
				// the file might not be in sync with local filesystem
				file.refreshLocal(IResource.DEPTH_ZERO, null);
			}

			contents = file.getContents();
		} catch (CoreException ex) {
			// Checked failures are wrapped unchecked, so both createPartControl and the refresh
			// action see them as RuntimeException.
			throw new RuntimeException(ex);
		}

		try {
			DataSplittingModel dataSplittingModel = DataSplittingLoader
					.loadDataSplittingModel(contents);
			return dataSplittingModel;
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} catch (SAXException ex) {
			throw new RuntimeException(ex);
		}
	}

	private void loadDataSplittingProperties() {
		FileEditorInput input = (FileEditorInput) getEditorInput();
		IFile inputFile = input.getFile();

		mDataSplittingProperties = new DataSplittingProperties(inputFile);
		try {
			mDataSplittingProperties.load(null);
		} catch (CoreException e) {
			CommonPlugin.logError(getClass(), "loadEditorInput failed", e);
		} catch (IOException e) {
			CommonPlugin.logError(getClass(), "loadEditorInput failed", e);
		}
	}

	public void setFocus() {
        mSplittingPage.setFocus();
    }

    /**
     * Establish the necessary infrastructure for undo and redo operations.
     */
    private void createUndoRedoActionsSupport()
    {
        // get the context for undo and redo and the workbench operation history
        context = getUndoContext();
        // Always true, because getUndoContext never returns null, so mHistory is always set here.
        if (context != null)
        {
            IWorkbenchOperationSupport support = PlatformUI.getWorkbench()
                    .getOperationSupport();
            IOperationHistory history = support.getOperationHistory();
            mHistory = history;
        }
    }

    /**
     * Returns a new undo context for this editor.
     *
     * @return the undo context one for this editor
     */
    public IUndoContext getUndoContext()
    {
        // Each call creates a new context object. It is never null, and every instance wraps this
        // editor.
        return new ObjectUndoContext(this, "Model tree undo context"); //$NON-NLS-1$
    }

    /**
     * Returns the undo and redo history of operations specific to this editor
     * using as key the context returned by getUndoContext().
     * 
     * @return an operation history or null if there is no specified context.
     */
    public IOperationHistory getOperationHistory()
    {
        return mHistory;
    }
    
    /**
     * Instances of this class are passed to the DataSplittingEditorPage.
     */
	private class DataSplittingEditorAdapter implements IDataSplittingEditor {
		public IOperationHistory getOperationHistory() {
			return DataSplittingEditor.this.getOperationHistory();
		}

		public IUndoContext getUndoContext() {
			return DataSplittingEditor.this.getUndoContext();
		}

		public void nodeChanged(NodeChangeType type) {
			// ERROR_STATE changes only refresh the page. Every other change type also marks the
			// editor dirty.
			if (type != NodeChangeType.ERROR_STATE) {
				DataSplittingEditor.this.markDirty();
			}

			mSplittingPage.refresh();
		}
	}

    private FormToolkit getFormToolkit()
    {
        // Display.getCurrent returns null off the UI thread, so this must be called from the UI
        // thread. Each call builds a new toolkit.
        final FormToolkit formToolkit = new FormToolkit(Display.getCurrent());
        formToolkit.setBorderStyle(SWT.BORDER);

        return formToolkit;
    }

	/**
	 * determines the title of the editor, is simply the name of the
	 * file containing the model
	 * 
	 * @return editor title
	 */
	public String getTitle() {
		String result = super.getTitle();

		IEditorInput editorInput = getEditorInput();
		// Falls back to the inherited title while no input is set.
		if (editorInput != null) {
			result = editorInput.getName();
		}

		return result;
	}

    // tidy up
    public void dispose()
    {
		// The part and window listeners are removed here. The page is disposed afterwards.
		if (mActivationListener != null) {
			mActivationListener.dispose();
		}

		if (mSplittingPage != null) {
			mSplittingPage.dispose();
			mSplittingPage = null;
		}
		if (mFormToolkit != null) {
			mFormToolkit.dispose();
			mFormToolkit = null;
		}

		super.dispose();
    }

	class ActivationListener implements IPartListener, IWindowListener {
		private IPartService mPartService;

		private IWorkbenchPart mActivePart;

		private boolean mIsHandlingActivation = false;

		public ActivationListener(IPartService partService) {
			mPartService = partService;
			mPartService.addPartListener(this);
			PlatformUI.getWorkbench().addWindowListener(this);
		}

		public void dispose() {
			mPartService.removePartListener(this);
			PlatformUI.getWorkbench().removeWindowListener(this);
			mPartService = null;
		}

		public void partActivated(IWorkbenchPart part) {
			mActivePart = part;
			handleActivation();
		}

		public void partBroughtToTop(IWorkbenchPart part) {
		}

		public void partClosed(IWorkbenchPart part) {
		}

		public void partDeactivated(IWorkbenchPart part) {
			// A later window activation only triggers a check while this editor is still the
			// active part.
			mActivePart = null;
		}

		public void partOpened(IWorkbenchPart part) {
		}

		private void handleActivation() {
			// sanityCheckState can open dialogs, which activate parts again. This guard stops
			// those activations from re-entering the check.
			if (mIsHandlingActivation) {
				return;
			}

			if (DataSplittingEditor.this.equals(mActivePart)) {
				mIsHandlingActivation = true;
				try {
					sanityCheckState();
				} finally {
					mIsHandlingActivation = false;
					// Set only after the first check has finished, so during that first check the
					// out-of-sync question is suppressed.
					mHasBeenActivated = true;
				}
			}
		}

		public void windowActivated(IWorkbenchWindow window) {
			if (window == getEditorSite().getWorkbenchWindow()) {
				// Deferred until the window activation has been processed. handleActivation then
				// acts only if this editor is the active part.
				window.getShell().getDisplay().asyncExec(new Runnable() {
					public void run() {
						handleActivation();
					}
				});
			}
		}

		public void windowDeactivated(IWorkbenchWindow window) {
		}

		public void windowClosed(IWorkbenchWindow window) {
		}

		public void windowOpened(IWorkbenchWindow window) {
		}
	}

	/*
	 * Checks whether the editor input has been changed outside of the editor.
	 */
	protected void sanityCheckState() {
		IEditorInput input = getEditorInput();
		// Without a document provider no external change can be detected.
		if (mDocumentProvider == null) {
			return;
		}
		if (mDocumentProvider instanceof IDocumentProviderExtension3) {
			IDocumentProviderExtension3 provider3 = (IDocumentProviderExtension3) mDocumentProvider;
			long stamp = mDocumentProvider.getModificationStamp(input);
			if (stamp != mModificationStamp) {
				// The new stamp is stored before prompting, so another activation with the same
				// stamp does not ask again.
				mModificationStamp = stamp;
				// A changed stamp alone is not enough. The user is asked only when the provider
				// reports the input as not synchronized.
				if (!provider3.isSynchronized(input)) {
					handleEditorInputChanged();
				}
			}
		} else {
			if (mModificationStamp == -1) {
				mModificationStamp = mDocumentProvider
						.getSynchronizationStamp(input);
			}

			long stamp = mDocumentProvider.getModificationStamp(input);
			if (stamp != mModificationStamp) {
				mModificationStamp = stamp;
				// A changed stamp that still equals the synchronization stamp means the change
				// came through the provider itself.
				if (stamp != mDocumentProvider.getSynchronizationStamp(input)) {
					handleEditorInputChanged();
				}
			}
		}
	}
	
	/*
	 * Creates an action to refresh the model content from the workspace resource persistence store 
	 */
	protected void installRefreshAction() {
		IAction action= new RefreshAction() {
			public void run() {
				// Reloading replaces the page input but does not change the dirty flag.
				loadEditorInput();
			}
		};
		getEditorSite().getActionBars().setGlobalActionHandler(ITextEditorActionConstants.REFRESH, action);
	}


	/*
	 * Asks the user how to proceed after the editor input was deleted or changed.
	 */
	protected void handleEditorInputChanged() {
		Shell shell= getSite().getShell();
		
		IDocumentProvider provider= mDocumentProvider;
		// Without a provider the editor is closed without saving.
		if (provider == null) {
			close(false);
			return;
		}

		IEditorInput input = getEditorInput();
		String inputName = input.getToolTipText();
		if (provider.isDeleted(input)) {

			// isSaveAsAllowed always returns false, so a deleted input always leads to the close
			// confirmation below.
			if (isSaveAsAllowed()) {

				String title=de.dorrevia.mtext.workbench.common.Messages.getString("Editor_error_activated_deleted_save_title"); //$NON-NLS-1$
				String msg= de.dorrevia.mtext.workbench.common.Messages.format("Editor_error_activated_deleted_save_message", new Object[] { inputName }); //$NON-NLS-1$
				String[] buttons= {
					de.dorrevia.mtext.workbench.common.Messages.getString("Editor_error_activated_deleted_save_button_save"), //$NON-NLS-1$
					de.dorrevia.mtext.workbench.common.Messages.getString("Editor_error_activated_deleted_save_button_close") //$NON-NLS-1$
				};
				MessageDialog dialog= new MessageDialog(shell, title, null, msg, MessageDialog.QUESTION, buttons, 0);
				if (dialog.open() == 0) {
					IProgressMonitor pm= new NullProgressMonitor();
					doSave(pm);
					if (pm.isCanceled())
						handleEditorInputChanged();
				} else {
					close(false);
				}

			} else {
				String title= de.dorrevia.mtext.workbench.common.Messages.getString("Editor_error_activated_deleted_close_title");//$NON-NLS-1$
				String msg= de.dorrevia.mtext.workbench.common.Messages.format("Editor_error_activated_deleted_close_message", new Object[] { inputName }); //$NON-NLS-1$
				if (MessageDialog.openConfirm(shell, title, msg))
					close(false);
			}

		} else {
			String title= de.dorrevia.mtext.workbench.common.Messages.getString("Editor_error_activated_outofsync_title"); //$NON-NLS-1$
			String msg= de.dorrevia.mtext.workbench.common.Messages.format("Editor_error_activated_outofsync_message", new Object[] { inputName }); //$NON-NLS-1$
			// mHasBeenActivated is tested first, so no out-of-sync question appears before the
			// first activation check has completed.
			if (mHasBeenActivated && MessageDialog.openQuestion(shell, title, msg)) {
				try {
					if (provider instanceof IDocumentProviderExtension) {
						IDocumentProviderExtension extension= (IDocumentProviderExtension) provider;
						extension.synchronize(input);
					} else {
						setInput(input);
					}
				} catch (CoreException x) {
					IStatus status= x.getStatus();
					// A cancelled refresh is silent. A missing status is treated as an error.
					if (status == null || status.getSeverity() != IStatus.CANCEL) {
						title= de.dorrevia.mtext.workbench.common.Messages.getString("Editor_error_refresh_outofsync_title"); //$NON-NLS-1$
						msg= de.dorrevia.mtext.workbench.common.Messages.format("Editor_error_refresh_outofsync_message", new Object[] { inputName }); //$NON-NLS-1$					
						ErrorDialog.openError(shell, title, msg, x.getStatus());
					}
				}
			}
		}
	}

	public void setActivated(boolean activated) {
		mHasBeenActivated = activated;
	}

	/**
	 * Handles the failure of a save operation. Asks the user what to do, and
	 * preforms the appropriate operation.
	 * 
	 * @param exception
	 *            Exception that occured
	 * @param progressMonitor
	 *            a progress monitor
	 * @return true if the user agreed to overwrite the file
	 */
	protected boolean handleExceptionOnSave(CoreException exception,
			IProgressMonitor progressMonitor) {
		try {
			// The counter tracks nesting and is decremented in finally. Only the outermost call,
			// where it equals 1, may offer to overwrite.
			mErrorCorrectionOnSave++;
	
			boolean isSynchronized= false;
			IDocumentProvider provider= mDocumentProvider;
			// Without IDocumentProviderExtension3 the input counts as synchronized when the
			// modification and synchronization stamps are equal.
			if (provider instanceof IDocumentProviderExtension3) {
				IDocumentProviderExtension3 extension3= (IDocumentProviderExtension3) provider;
				isSynchronized= extension3.isSynchronized(getEditorInput());					
			} else {
				long modifiedStamp= provider.getModificationStamp(getEditorInput());
				long synchStamp= provider.getSynchronizationStamp(getEditorInput());
				isSynchronized= (modifiedStamp == synchStamp);
			}
				
			// Overwrite is offered only for an out-of-sync failure at nesting depth 1 while the
			// input is not synchronized. Every other case shows the error and cancels the monitor.
			if (isNotSynchronizedException(exception) && mErrorCorrectionOnSave == 1 && !isSynchronized) {
				// handle an out-of-sync failure the first time by asking whether to overwrite
				String title= Messages.getString("Common.ERROR_MESSAGE_TITLE"); //$NON-NLS-1$
				String msg= Messages.format("DataMappingEditor.CONFIRM_OVERWRITE", getEditorInput().getToolTipText()); //$NON-NLS-1$
				return MessageDialog.openQuestion(getSite().getShell(), title, msg);
	
			} else {
				String title= Messages.getString("Common.ERROR_MESSAGE_TITLE"); //$NON-NLS-1$
				String msg= Messages.format("DataMappingEditor.DOCUMENT_SAVE_ERROR", getEditorInput().getToolTipText()); //$NON-NLS-1$
				ErrorDialog.openError(getSite().getShell(), title, msg, exception.getStatus());
				
				if (progressMonitor != null){
					progressMonitor.setCanceled(true);
				}
	
			}
		} finally {
			mErrorCorrectionOnSave--;
		}
		// The error path always returns false, so no overwrite follows it.
		return false;
	}

	private boolean isNotSynchronizedException(CoreException ex) {
		if (mDocumentProvider instanceof IDocumentProviderExtension5) {
			return ((IDocumentProviderExtension5) mDocumentProvider).isNotSynchronizedException(getEditorInput(), ex);
		}
		// Without IDocumentProviderExtension5 no exception counts as out-of-sync, so overwrite is
		// never offered.
		return false;
	}

	/**
	 * Performs the save and handles errors approprietly.
	 * 
	 * @param overwrite
	 *            indicates whether or not overwriting is allowed
	 * @param progressMonitor
	 *            the monitor in which to run the operation
	 */
	protected void performSave(boolean overwrite, IProgressMonitor progressMonitor) {
	
		if (mDocumentProvider == null) {
			return;
		}
			
		try {
	
			// aboutToChange is paired with changed in the finally block, so the provider is
			// notified even when the save fails.
			mDocumentProvider.aboutToChange(getEditorInput());
			IEditorInput input = getEditorInput();
			mDocumentProvider.saveDocument(progressMonitor, input, mDocumentProvider.getDocument(input), overwrite);

		} catch (CoreException x) {
			IStatus status= x.getStatus();
			// A cancelled save is not reported to the user.
			if (status == null || status.getSeverity() != IStatus.CANCEL) {
				handleExceptionOnSave(x, progressMonitor);
			}
		} finally {
			mDocumentProvider.changed(getEditorInput());
		}
	}

}
