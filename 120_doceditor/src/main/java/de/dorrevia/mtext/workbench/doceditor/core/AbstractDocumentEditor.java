/*
 * Hosts a Swing document editor inside an Eclipse editor part through an Albireo SwingControl. It
 * loads content through a subclass-supplied DocumentSource and saves it back either through an
 * Eclipse document provider or straight into the file for compound content. init wires listeners
 * and the context, and createPartControl builds the close panel and the Swing editor, then starts
 * reloadFromSource, which prepares the source on the calling thread and opens it later on the SWT
 * thread. Changes to referenced documents schedule delayed reloads, workspace deltas refresh
 * insertion points and follow renames, and format errors are mirrored as workspace markers. An
 * inplace mode swaps in a model test document supplied by an extension.
 */
package de.dorrevia.mtext.workbench.doceditor.core;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IDisposableResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProviderFactory;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.editor.device.swing.SwingDateFieldComponent;
import de.dorrevia.mtext.editor.model.CommandSet;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentModifiedListener;
import de.dorrevia.mtext.editor.model.DocumentTreeWalker;
import de.dorrevia.mtext.editor.model.Drift;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.LocalVariableValue;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.editor.model.ModelEndMark;
import de.dorrevia.mtext.editor.model.ModelMarkInfo;
import de.dorrevia.mtext.editor.model.ModelStartMark;
import de.dorrevia.mtext.editor.model.ParagraphStyle;
import de.dorrevia.mtext.editor.model.PositionInfo;
import de.dorrevia.mtext.editor.model.PositionsMap;
import de.dorrevia.mtext.editor.model.ResourceLocation;
import de.dorrevia.mtext.editor.ui.CheckOpenInTimeDebugger;
import de.dorrevia.mtext.editor.ui.DocumentSource;
import de.dorrevia.mtext.editor.ui.EditorAction;
import de.dorrevia.mtext.editor.ui.EditorActionOpenData;
import de.dorrevia.mtext.editor.ui.EditorExplainResult;
import de.dorrevia.mtext.editor.ui.LocatePosition;
import de.dorrevia.mtext.editor.ui.SwingEditor;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.editor.view.CaretExtension;
import de.dorrevia.mtext.editor.view.HyphenationEngine;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StreamUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.DelayedExecuteScheduler;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.editor.IAbstractDocumentEditor;
import de.dorrevia.mtext.workbench.common.editor.IRefreshableEditor;
import de.dorrevia.mtext.workbench.common.editor.LoadingSourceContentEditorInput;
import de.dorrevia.mtext.workbench.common.editor.MTextDesignerEditor;
import de.dorrevia.mtext.workbench.common.provider.DefaultResourceProvider;
import de.dorrevia.mtext.workbench.common.provider.DocumentResourceProvider;
import de.dorrevia.mtext.workbench.common.provider.IReferencedDocumentChangeListener;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.MemoryBasedEditorInput;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.common.wizard.NewMTextProjectWizard;
import de.dorrevia.mtext.workbench.doceditor.Messages;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.eclipse.albireo.core.AwtEnvironment;
import org.eclipse.albireo.core.SwingControl;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.services.IDisposable;
import org.eclipse.ui.texteditor.DocumentProviderRegistry;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IDocumentProviderExtension;
import org.eclipse.ui.texteditor.IDocumentProviderExtension3;
import org.eclipse.ui.texteditor.IDocumentProviderExtension5;
import org.eclipse.ui.texteditor.IElementStateListener;
import org.eclipse.ui.texteditor.MarkerUtilities;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.IPropertySourceProvider;

/**
 * Abstract Eclipse editor part around one SwingEditor. Subclasses supply how a DocumentSource is
 * built from the input, the marker type for format errors and whether a save is needed before
 * inplace editing. The shared state that ties the methods together is mEditor, mDocumentProvider,
 * mInplaceEditor, the reopen caret position and the auto-update flag.
 */
@SuppressWarnings({ "deprecation" })
public abstract class AbstractDocumentEditor extends EditorPart
    implements IAbstractDocumentEditor, IRefreshableEditor, IPropertySourceProvider
{
    // Installed on the UI singleton in createPartControl. Each call hands back whatever
    // CommonPlugin.getWorkbenchResourceProvider returns, so editors created through UI resolve
    // resources against the workbench provider.
    private static class DocumentEditorResourceProviderFactory implements IResourceProviderFactory
    {
        public IResourceProvider newResourceProvider()
        {
            return CommonPlugin.getWorkbenchResourceProvider();
        }
    }

    // Context id activated in init through activateContext and released in dispose through
    // deactivateContext. Because the activation is requested from this part's site service,
    // bindings scoped to it follow this editor's activation.
    private static final String EDITOR_CONTEXT = "de.dorrevia.mtext.workbench.doceditor.context"; //$NON-NLS-1$

    // SWT display of the site shell. It is set in createPartControl, or lazily in execute when
    // code off the UI thread needs to post work before the part control exists.
    private Display mDisplay;

    /**
     * Editor of this viewer.
     */
    private SwingEditor mEditor;

    // True between the Swing editor's beforeShowMleMode and afterShowMleMode callbacks. While it
    // is set, isDirty reports false, document-modified events are not forwarded, the close button
    // sends CLOSE_MLE, and forceFocus is not refused during explaining.
    private boolean mMleMode;
    
    // Albireo bridge that embeds the Swing component in the SWT panel. It stays null if
    // createSwingEditor failed.
    private SwingControl mEditorComposite;

    // Passing -1 tells doReload to keep the editor's configured maximum reload time instead of
    // overriding it for this refresh.
    @Override
    public void refresh()
    {
        doReload(-1);
    }

    // Markers created by the previous updateErrorMarkers call. The list is replaced as a whole on
    // each update, so markers for errors that no longer occur are deleted.
    private ArrayList<IMarker> mErrorMarkers = new ArrayList<IMarker>();
    private AbstractDocumentEditorActionBarContributor mActionContributor;
    private IResourceChangeListener mListener;
    private final IElementStateListener mElementStateListener = new ElementStateListener();

    // Lazily created by getDocumentModifiedListener. The same instance must be removed from the
    // old document and added to the new one in openDocumentSource.
    protected DocumentModifiedListener mDocumentModifiedListener;
    // Nesting depth of handleExceptionOnSave. The overwrite question is only offered at depth 1,
    // so a forced re-save that fails again shows the plain error dialog instead of asking a second
    // time.
    private int mErrorCorrectionOnSave;
    // Start and duration of the last doReload refresh in milliseconds. The duration feeds the
    // delay computed in createDocumentChangeListener.
    private long mLastReloadAt;
    private long mLastReloadTimeTaken;
   
    // Created in init and disposed in dispose. dispose therefore relies on init having run.
    private ActivationListener mActivationListener;

    // Set once handleActivation has run for this editor. handleEditorInputChanged only asks the
    // out-of-sync question after that.
    private boolean mHasBeenActivated = false;
    // Last provider modification stamp seen by sanityCheckState. Remembering it means one external
    // change is reported once, not on every later activation.
    private long mModificationStamp;

    // Raised by InputDeltaVisitor when a model, search tree, metadata, project or insertion-point
    // file changes. It is consumed and cleared by checkResetBausteinSearchDialog, which then
    // forces the model search dialog to be rebuilt.
    private boolean mNeedModelSearchReset;

    // When set, paragraph style changes made in the Swing editor are handed to it through
    // applyChanges2Style.
    private IStylesEditingSupport mStylesEditingSupport;

    // When false, createPartControl builds the editor but loads nothing, and the caller has to
    // trigger loading itself.
    private boolean mAutoLoadContent = true;

    // Dirty state for which PROP_DIRTY was last fired. It filters repeated notifications and is
    // reset to false after every reload.
    private boolean mModified = false;

    private static final Integer SEVERITY = IMarker.SEVERITY_ERROR;

    // Document provider connected to the current editor input. It is swapped in setInput and
    // setInputWithNotify and is null after disposeDocumentProvider. Saving and sync checks return
    // early or skip work when it is null.
    private IDocumentProvider mDocumentProvider;

    public AbstractDocumentEditor()
    {
        // Extensions are read at construction, so isInplaceEditorSupported can answer before the
        // part control exists.
        readExtensions();
    }

    // Tracks the active part and this editor's window. It runs sanityCheckState when this editor
    // becomes active and owns the date-field refocus callback while this editor is active.
    class ActivationListener implements IPartListener, IWindowListener
    {
        private IWorkbenchPart mActivePart;
        private boolean mIsHandlingActivation = false;
        private IPartService mPartService;

        public ActivationListener(IPartService partService)
        {
            mPartService = partService;
            // Registers with both the part service and the workbench window listeners right away.
            // dispose must undo both registrations.
            mPartService.addPartListener(this);

            PlatformUI.getWorkbench().addWindowListener(this);
        }

        public void dispose()
        {
            mPartService.removePartListener(this);
            PlatformUI.getWorkbench().removeWindowListener(this);

            mPartService = null;
            mActivePart = null;
        }

        public void partActivated(IWorkbenchPart part)
        {
            // The refocus callback is a static shared by all editors. The editor activated last
            // installs its own, and partDeactivated removes it only when that same editor is
            // deactivated.
            mActivePart = part;
            if (part == getEditorSite().getPart())
            {
                SwingDateFieldComponent.REFOCUS_CALLBACK = this::callForceFocus;
            }
            handleActivation();
        }

        /**
         * Gives the focus back to the editor and then runs the given callback.
         */
        private void callForceFocus(Runnable runnable) {
            // Both steps run later on the SWT UI thread and in this order, so the callback sees
            // the editor control already focused.
            Display.getDefault().asyncExec(() -> {
            	forceFocus();
            	runnable.run();
            });
        }

        public void partBroughtToTop(IWorkbenchPart part)
        {
            // Ignore.
        }

        public void partClosed(IWorkbenchPart part)
        {
            // Ignore.
        }

        public void partDeactivated(IWorkbenchPart part)
        {
            // Clears the active part for every deactivation, so a later window activation finds no
            // active part and does nothing.
            mActivePart = null;
            if (part == getEditorSite().getPart())
            {
                SwingDateFieldComponent.REFOCUS_CALLBACK = null;
            }
        }

        public void partOpened(IWorkbenchPart part)
        {
            // Ignore.
        }

        /**
         * The flag keeps a nested activation from re-entering the check while sanityCheckState
         * runs.
         */
        private void handleActivation()
        {
            if (mIsHandlingActivation)
            {
                return;
            }

            // Only acts when this editor is the active part. Activating another part in the same
            // window leaves the state check alone.
            if (AbstractDocumentEditor.this.equals(mActivePart))
            {
                mIsHandlingActivation = true;
                try
                {
                    sanityCheckState();
                }
                finally
                {
                    mIsHandlingActivation = false;
                    // Set in finally, so the editor counts as activated even if the check throws,
                    // which enables later out-of-sync prompts.
                    setActivated(true);
                }
            }
        }

        public void windowActivated(IWorkbenchWindow window)
        {
            // Only this editor's own window counts. The check is posted to run later on that
            // window's display and still requires this editor to be the active part at that point.
            if (window == getEditorSite().getWorkbenchWindow())
            {
                window.getShell().getDisplay().asyncExec(new Runnable()
                {
                    public void run()
                    {
                        handleActivation();
                    }
                });
            }
        }

        public void windowDeactivated(IWorkbenchWindow window)
        {
            // Ignore.
        }

        public void windowClosed(IWorkbenchWindow window)
        {
            // Ignore.
        }

        public void windowOpened(IWorkbenchWindow window)
        {
            // Ignore.
        }
    }

    // Posted to the AWT event queue from dispose so the Swing editor is disposed on the AWT
    // thread. It holds its own references because dispose nulls the editor fields right after
    // posting. Failures from SwingEditor.dispose are swallowed.
    static class DisposeSwingComponent implements Runnable
    {
        private final SwingEditor mEditor;

        final SwingControl mEditorComposite;

        private Object mSynchronizationObject;

        public DisposeSwingComponent(SwingEditor editor, SwingControl control, Object synchronizationObject)
        {
            mEditor = editor;
            mEditorComposite = control;
            mSynchronizationObject = synchronizationObject;
        }

        public void run()
        {
            // A null synchronization object means no action contributor was set; disposal then
            // runs without taking a lock.
            if (mSynchronizationObject == null)
            {
                doDispose();
            }
            else
            {
                // With a lock object, disposal is serialized with any other code that synchronizes
                // on the same object.
                synchronized (mSynchronizationObject)
                {
                    doDispose();
                }
            }
        }

        private void doDispose()
        {
            if (mEditor != null)
            {
                try
                {
                    mEditor.dispose();
                }
                catch (OperationFailedException ignore)
                {
                    // Ignore.
                }
            }

            if (mEditorComposite != null)
            {
                Runnable r = new Runnable()
                {
                    public void run()
                    {
                    }
                };
                CommonPlugin.asyncExec(r);
            }
            
        }
    }
    
	// Inplace mode is marked only by mInplaceEditor being non-null. It is set in
	// openInplaceModelEditor and cleared in performCloseSpecialMode.
	public boolean isInplaceEditing() {
		if (mInplaceEditor != null) {
			return true;
		}
		return false;
	}

    /**
	 * Gibt true zurück, wenn der aktuelle Dokumentinhalt aus einer MTxm Datei stammt, andernfalls false.
	 * 
	 */
	protected boolean isModelEditor() {
		
		
		return false;
	}

    // Close-button action. In MLE mode it asks the Swing editor to close MLE; in inplace mode it
    // leaves the model test document and reloads the document it was opened on. The close panel is
    // hidden only on the inplace path.
    protected void performCloseSpecialMode() {
    	if (mMleMode) {
	        try {
				mEditor.performAction(EditorAction.CLOSE_MLE, null);
			} catch (OperationFailedException e) {
				// nothing
			}
    	} else {
            if (isInplaceEditing()) {
                if (isDirty()) {
                    // A null answer means cancel: the editor stays in inplace mode and the panel
                    // stays visible. TRUE saves first, which performSave routes to the inplace
                    // support.
                    Boolean result = mInplaceEditor.confirmSaveChanges();
                    if (result == null) {
                        return;
                    }
                    if (Boolean.TRUE.equals(result)) {
                        doSave(new NullProgressMonitor());
                    }
                }
				// The test content must be taken before mInplaceEditor is cleared, and the field
				// must be null before reloadFromSource, which returns early while inplace editing.
				InputStream content = mInplaceEditor.getTestDocumentContent();
				mInplaceEditor = null;
				// The caret offset captured when inplace mode was entered is reused, so
				// locateEditablePosition puts the caret back there instead of searching for an
				// editable position.
				mUseReopenPosition = true;
				reloadFromSource(content, null);
	        }
	        setClosePanelVisible(false);
    	}
    }

    public void dispose()
    {
        // Teardown order matters: handlers and context go first, the resource provider is detached
        // before the Swing editor is disposed asynchronously, and the part fields are only nulled
        // after the dispose runnable has captured them.
        deactivateHandlers();
        deactivateContext();
        if (mListener != null)
        {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(mListener);
        }
        // Only disposable providers are cleared and detached here. Other providers stay attached
        // to the editor until it is disposed.
        if (mEditor != null && mEditor.getResourceProvider() instanceof IDisposableResourceProvider)
        {
            DocumentResourceProvider.clear(mEditor.getResourceProvider());
            mEditor.setResourceProvider(null);
        }
        if (mEditor != null || mEditorComposite != null)
        {
            // The action contributor doubles as the lock object of DisposeSwingComponent. When it
            // is null, disposal runs unlocked.
            EventQueue.invokeLater(new DisposeSwingComponent(mEditor, mEditorComposite, mActionContributor));
        }
        if (mEditor != null)
        {
            // Pairs with ui.registerWindow in createSwingEditor.
            mEditor.getUI().unregisterWindow(mEditor);
            mEditor = null;
            if (mActionContributor != null)
            {
                mActionContributor.deactivate(this);
            }
        }
        if (mEditorComposite != null)
        {
            mEditorComposite = null;
        }
        if (mListener != null)
        {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(mListener);
        }
        // Removes error markers from every file that ever received one, not only from the files in
        // the latest marker list.
        deleteErrorMarkers();

        disposeDocumentProvider();
        
        disposeEditorInput();
        
        if (mCloseButtonImage != null)
        {
            mCloseButtonImage.dispose();
            mCloseButtonImage = null;
        }

        mActivationListener.dispose();

        // Hands the current auto-update state to setAutoUpdateInitialState. That method is a no-op
        // here and can be overridden to keep the state.
        setAutoUpdateInitialState(mAutoUpdateActive);

        super.dispose();
    }

    private void activateContext()
    {
        // Releasing any earlier activation first means repeated calls never leave two activations
        // of the context.
        deactivateContext();
        IContextService contextService = (IContextService) getSite().getService(IContextService.class);
        mEditorContext = contextService.activateContext(EDITOR_CONTEXT);
    }

    private void deactivateContext()
    {
        if (mEditorContext != null)
        {
            mEditorContext.getContextService().deactivateContext(mEditorContext);
            mEditorContext = null;
        }
    }

    private void disposeEditorInput()
    {
        // Inputs that implement IDisposable are disposed together with the editor. Other inputs
        // are left alone.
        IEditorInput ei = getEditorInput();
        if (ei instanceof IDisposable)
        {
            ((IDisposable) ei).dispose();
        }
    }

    public AbstractDocumentEditorActionBarContributor getActionContributor()
    {
        // Falls back to the site's contributor when none was set explicitly. The fallback is not
        // stored, so it is looked up on every call.
        AbstractDocumentEditorActionBarContributor result; 
        result = mActionContributor;
        if (result == null)
        {
	        IEditorActionBarContributor actionBarContributor;
			actionBarContributor = getEditorSite().getActionBarContributor();
			if (actionBarContributor instanceof AbstractDocumentEditorActionBarContributor)
			{
	            result = (AbstractDocumentEditorActionBarContributor) actionBarContributor;
	        }
        }
        return result;
    }

    public void setActionContributor(AbstractDocumentEditorActionBarContributor actionContributor)
    {
        mActionContributor = actionContributor;
    }

    /*
     * (non-Javadoc) Method declared on IEditorPart
     */
    public void init(IEditorSite site, IEditorInput input) throws PartInitException
    {
        // setInput must run after setSite because it connects the document provider and sets the
        // part name.
        setSite(site);
        setInput(input);
        // Stub selection provider: listeners and setSelection are ignored, and the selection
        // always holds just the provider object itself.
        site.setSelectionProvider(new ISelectionProvider()
        {
            public void setSelection(ISelection selection)
            {
            }

            public void removeSelectionChangedListener(ISelectionChangedListener listener)
            {
            }

            public ISelection getSelection()
            {
                return new StructuredSelection(this);
            }

            public void addSelectionChangedListener(ISelectionChangedListener listener)
            {
            }
        });

        // Only inputs that adapt to IFile get a workspace listener. Any earlier listener is
        // removed first, so calling init again never registers twice.
        IFile fileInput = (IFile) input.getAdapter(IFile.class);
        if (mListener != null)
        {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(mListener);
        }
        if (fileInput != null)
        {
            mListener = new InputChangeListener(fileInput);
            ResourcesPlugin.getWorkspace().addResourceChangeListener(mListener);
        }

        IPartService partService = site.getWorkbenchWindow().getPartService();
        // The activation listener watches the part service of the window this site belongs to.
        mActivationListener = new ActivationListener(partService);

        activateContext();
    }

    // Runs the work at once on the SWT UI thread; from any other thread it is posted with
    // asyncExec. Callers off the UI thread therefore cannot rely on it having run when the call
    // returns.
    protected void execute(Runnable runnable)
    {
        if (Display.getCurrent() == null)
        {
            if (mDisplay == null)
            {
                mDisplay = getSite().getShell().getDisplay();
            }
            mDisplay.asyncExec(runnable);
        }
        else
        {
            runnable.run();
        }
    }

    // Routes notifications through execute, so dirty changes reported from Swing callbacks reach
    // Eclipse property listeners on the SWT thread.
    protected void firePropertyChange(final int propertyId)
    {
        final int propId = propertyId;
        execute(new Runnable()
        {
            public void run()
            {
                AbstractDocumentEditor.super.firePropertyChange(propId);
            }
        });
    }

    // Reconciles workspace markers with a list of format errors. A null list leaves markers as
    // they are, and an empty list deletes them all. Example: previous markers A and B, errors A
    // and C. A is reused and taken out of the old list, C is created, and B is the leftover, so it
    // is deleted.
    protected void updateErrorMarkers(List<MTextFormatException> errors)
    {
        IEditorInput editorInput = getEditorInput();
        if ((editorInput instanceof IFileEditorInput) && (errors != null))
        {
            IFile file = ((IFileEditorInput) editorInput).getFile();
            try
            {
                ArrayList<IMarker> current = new ArrayList<IMarker>();
                Iterator<MTextFormatException> iterator = errors.iterator();
                while (iterator.hasNext())
                {
                    MTextFormatException error = iterator.next();
                    // createErrorMarker removes each reused marker from mErrorMarkers, so what is
                    // left afterwards are only stale markers.
                    createErrorMarker(file, error, mErrorMarkers, current);
                }

	            for (IMarker marker : mErrorMarkers)
	            {
	                marker.delete();
	            }
	            mErrorMarkers = current;
            }
            catch (CoreException e)
            {
                CommonPlugin.logError(getClass(), e.getMessage(), e);
            }
        }
    }

    // Resolves a resource name from an error stack relative to the project of the given file. The
    // first type derived from the name wins; with none, a leading '#' selects MODEL and anything
    // else DOCUMENT. Provider or folder-name failures return null.
    private DocumentName resolveResourceName(IFile document, String modelName)
    {
        try
        {
            FolderName base = FolderName.fromProjectName(document.getProject().getName(), true);
            DocumentName documentName = DocumentName.fromPath(modelName);
            ResourceType[] resTypes = ResourceType.fromDocumentName(documentName);
            ResourceType resourceType;
            if (resTypes != null && resTypes.length > 0)
            {
                resourceType = resTypes[0];
            }
            else
            {
                resourceType = documentName.getName().startsWith("#") ? ResourceType.MODEL : ResourceType.DOCUMENT; //$NON-NLS-1$
            }
            return UI.getInstance().getResourceProvider().resolveResourceName(base, documentName, resourceType);
        }
        catch (ProviderException e)
        {
            return null;
        }
        catch (InvalidFolderNameException e)
        {
            return null;
        }
    }

    // Appends the extension only when it is missing, case-sensitively. Example: "a/Head" with
    // ".mtx" becomes "a/Head.mtx", while "a/Head.mtx" is returned unchanged.
    private String addExtension(String resourceName, String ext)
    {
        return resourceName.endsWith(ext) ? resourceName : resourceName + ext;
    }

    // Compares one marker attribute with the expected value through string forms. Both null gives
    // 0, and a missing actual value sorts first. A CoreException while reading counts as a missing
    // value. find only tests for 0.
    private static int compareAttribute(String name, IMarker marker, Map attributes)
    {
        Object actual;
        try
        {
            actual = marker.getAttribute(name);
        }
        catch (CoreException e)
        {
            actual = null;
        }
        Object expected = attributes.get(name);
        if (actual == null)
        {
            return (expected == null) ? 0 : -1;
        }
        else
        {
            return (expected == null) ? 1 : actual.toString().compareTo(expected.toString());
        }
    }

    // Returns the first marker on the same file whose message and line number both match. Severity
    // is not compared, and null means no match.
    private IMarker find(List<IMarker> markers, IFile file, Map attributes)
    {
        Iterator iterator = markers.iterator();
        while (iterator.hasNext())
        {
            IMarker marker = (IMarker) iterator.next();
            if (marker.getResource().equals(file)
                && compareAttribute(IMarker.MESSAGE, marker, attributes) == 0
                && compareAttribute(IMarker.LINE_NUMBER, marker, attributes) == 0)
            {
                return marker;
            }
        }
        return null;
    }

    // Builds the attributes of a marker and places it. The message is "<input path>: <localized
    // text>". With a document stack, the line comes from the last frame on the input file, unless
    // the first frame's resource resolves to a workspace file; then the marker moves there and
    // takes the first frame's line. Markers are only made for files that exist.
    @SuppressWarnings("unchecked")
    protected void createErrorMarker(IFile file, MTextFormatException ex, List<IMarker> previous,
        List<IMarker> current) throws CoreException
    {
        IFile newFile;
        Map attributes = new HashMap();
        MarkerUtilities.setMessage(attributes, MessageFormat.format("{0}: {1}", new Object[]{ //$NON-NLS-1$
            file.getFullPath(), ex.getLocalizedMessage()
        }));

        newFile = file;
        ResourceLocation[] stack = ex.getDocumentStackTrace();
        int lineNumber;
        if (stack != null && stack.length > 0)
        {
            // Default line before resolution: the last stack frame, which belongs to the input
            // file itself.
            lineNumber = stack[stack.length - 1].getLineNumber();
            DocumentName resolved = resolveResourceName(file, stack[0].getResourceName());
            if (resolved != null)
            {
                String resourceName = resolved.getFullName();
                // Model names always get the model extension. Other names get ".mtx" only when
                // their path carries no extension at all.
                if (resolved.isModelName())
                {
                    resourceName = addExtension(resourceName, ".mtxm"); //$NON-NLS-1$
                }
                else
                {
                    IPath path = new Path(resolved.getFullName());
                    if (path.getFileExtension() == null)
                    {
                        resourceName = addExtension(resourceName, ".mtx"); //$NON-NLS-1$
                    }
                }
                if (resourceName.startsWith("\\library")) //$NON-NLS-1$
                {
                    // Strips the leading "\library" prefix, which is 8 characters long. Example:
                    // "\library\Foo.mtx" becomes "\Foo.mtx".
                    resourceName = resourceName.substring("\\library".length()); //$NON-NLS-1$
                }
                try
                {
                    // The workspace root rejects paths with fewer than two segments by throwing
                    // IllegalArgumentException. Because the throw happens before the assignment,
                    // the marker then stays on the input file with the last frame's line.
                    newFile = (IFile) ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(resourceName));
                    lineNumber = stack[0].getLineNumber();
                }
                catch (IllegalArgumentException e)
                {
                    // ignore
                }
            }
            MarkerUtilities.setLineNumber(attributes, lineNumber);
        }

        attributes.put(IMarker.SEVERITY, SEVERITY);
        if (newFile.exists())
        {
            // Reusing an equal marker keeps its identity across refreshes. Only errors not seen
            // before get a new marker of the subclass marker type.
            IMarker marker = find(previous, newFile, attributes);
            if (marker != null)
            {
                previous.remove(marker);
            }
            else
            {
                marker = newFile.createMarker(getErrorMarkerId());
                marker.setAttributes(attributes);
            }
            current.add(marker);
            // Every file that received a marker is remembered, so dispose can clean it up.
            mErrorFiles.add(newFile);
        }
    }

    // Maps a resource name to a workspace file in the same way as createErrorMarker, except that
    // ".mtx" is appended to every non-model name that does not already end with it. Precondition:
    // the editor input is an IFileEditorInput. Null means the name did not resolve.
    protected IFile findResource(String resourceName)
    {
        IFile file = (IFile) ((IFileEditorInput) getEditorInput()).getFile();
        DocumentName resolved = resolveResourceName(file, resourceName);
	        if (resolved != null)
	        {
	            String resourceFullName = resolved.getFullName();
	            if (resolved.isModelName())
	            {
	                resourceFullName = addExtension(resourceFullName, ".mtxm"); //$NON-NLS-1$
	            }
	            else
	            {
	                resourceFullName = addExtension(resourceFullName, ".mtx"); //$NON-NLS-1$
	            }
	            if (resourceFullName.startsWith("\\library")) //$NON-NLS-1$
	            {
	                resourceFullName = resourceFullName.substring("\\library".length()); //$NON-NLS-1$
	            }
	            file = (IFile) ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(resourceFullName));
	            return file;
	        }
	
	        return null;
    }

    // Files that received error markers, sorted and deduplicated by full path string, so two IFile
    // handles for one path count once. Entries are only ever added; the set is read by
    // deleteErrorMarkers.
    private final SortedSet<IFile> mErrorFiles;

    {
        mErrorFiles = new TreeSet<IFile>(new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                IFile f1 = (IFile) o1;
                IFile f2 = (IFile) o2;
                IPath path1 = f1.getFullPath();
                IPath path2 = f2.getFullPath();
                int result = path1.toString().compareTo(path2.toString());
                return result;
            }
        });
    }

    private void deleteErrorMarkers()
    {
        // Deletes markers of the fixed format-error type, including subtypes, at depth zero on
        // each recorded file. Files that no longer exist are skipped, and failures are logged per
        // file so the rest still get cleaned.
        Iterator<IFile> iterator = mErrorFiles.iterator();
        while (iterator.hasNext())
        {
            IFile file = iterator.next();
            try
            {
                if (file.exists())
                {
                    file.deleteMarkers("de.dorrevia.mtext.workbench.doceditor.MTextFormatError", true, //$NON-NLS-1$
                        IResource.DEPTH_ZERO);
                }
            }
            catch (CoreException e)
            {
                CommonPlugin.logError(getClass(), e.getMessage(), e);
            }
        }
    }

    // Marker type used by createErrorMarker for new markers.
    protected abstract String getErrorMarkerId();

    // Serializes the current Swing document into an in-memory character buffer and returns a
    // reader over that snapshot. Edits made after the call are not included.
    protected Reader readContentFromEditor() throws OperationFailedException
    {
        CharArrayReaderWriter output = new CharArrayReaderWriter();
        mEditor.saveDocument(output);
        return output.toReader();
    }

    // Byte form of the snapshot. Compound format embeds referenced objects in the output and is
    // used for ".mtxz" files; the charset is passed through to the serializer.
    protected InputStream readContentFromEditor(String charSet, boolean compoundFormat) throws OperationFailedException
    {
        ByteArrayInputOutputStream output = new ByteArrayInputOutputStream();
        if (compoundFormat)
        {
            mEditor.saveDocumentWithEmbeddedObjects(output, charSet);
        }
        else
        {
            mEditor.saveDocument(output, charSet);
        }
        return output.toInputStream();
    }

    protected void setEditedContentModified(boolean modified)
    {
        // Changes the document's own flag; the document-modified listener then fires PROP_DIRTY if
        // the state really changed.
        mEditor.getDocument().setModified(modified);
    }

	/*
	 * (non-Javadoc) Method declared on ISaveablePart
	 */
	public boolean isDirty() {
		// A document in MLE mode is always reported clean, so Save is not offered while MLE is
		// open. With no editor or no document the result is false as well.
		if (mMleMode) {
			return false;
		}
		if (mEditor != null) {
			Document document = mEditor.getDocument();
			if (document != null) {
				boolean result = document.isModified(false);
				return result;
			}
		}
		return false;
	}

	/*
	 * (non-Javadoc) Method declared on ISaveablePart2
	 */
	public boolean isSaveAsAllowed() {
		// Always true; handleEditorInputChanged relies on it to offer saving a file that was
		// deleted outside the editor.
		return true;
	}

	private DocumentModifiedListener getDocumentModifiedListener() {
		// Created once, so openDocumentSource can detach this exact instance from the old
		// document.
		if (mDocumentModifiedListener == null) {
			mDocumentModifiedListener = new DocumentModifiedListener() {
				@Override
				public void documentModified(Document document, boolean modified) {
					// Events during MLE mode are dropped without touching mModified.
					if (!mMleMode) {
						/*
						 * Fire only, if the property did change!!!
						 */
						if (mModified != modified) {
							firePropertyChange(IEditorPart.PROP_DIRTY);
							mModified = modified;
						}
					}
				}
			};
		}

		return mDocumentModifiedListener;
	}

    // Builds a protected placeholder document with a localized error heading, a paragraph break
    // and the message, marked unmodified so it never shows as dirty. The return value of
    // insertString at 0 is used as the next position: if it returns 20, the break goes at 20, pos
    // becomes 20 plus the break count, and the message follows there.
    private Document createEmptyDocument(DocumentName documentName, FolderName base, String errorMessage)
    {
        UI ui = UI.getInstance();
        FontData font = ui.getFontManager().getFont(ui.getDefaultFont());
        Document document = new Document(getDocumentUser(), documentName, font,
            ui.getGlobalSettings(), ui.getConfiguration().getEncoding());
        document.insertInitialContent(false);
        int pos = document.insertString(0, Messages.getString("AbstractDocumentEditor.OPEN_ERROR_TEXT"), //$NON-NLS-1$
            font, false);
        pos += document.insertParagraphBreak(pos, false);
        document.insertString(pos, errorMessage, font, false);
        document.setModified(false);
        document.setBase(base);
        document.setLocale(ui.getLocale());
        document.setProtected(true);
        return document;
    }

    /**
     * This is a callback that will allow us to create the viewer and initialize it.
     */
    @Override
    public void createPartControl(Composite parent)
    {
        /*
         * Setup Look and Feel. Only for Swing components.
         */
        try
        {
            // Swing parts get the system look and feel. A failure is only reported, and the editor
            // is still built with the current one.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception exc)
        {
            Debug.reportException("Error loading L&F.", exc); //$NON-NLS-1$
        }

        // The display is captured first because AwtEnvironment is bound to it and the Swing bridge
        // depends on that environment.
        mDisplay = getSite().getShell().getDisplay();

        AwtEnvironment.getInstance(mDisplay);

        UI ui = UI.getInstance();
        ui.setResourceProviderFactory(null, new DocumentEditorResourceProviderFactory());

        // One positions map per part, handed to the Swing editor. setPositionsMap later copies
        // into this instance instead of replacing it, so the editor keeps the same object.
        mPositionsMap = new PositionsMap();

        // Single-column grid: the close panel row sits above the editor row. The close panel is
        // hidden again once the editor composite exists.
        Composite panel = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        panel.setLayout(layout);
        
        createClosePanel(panel);

        try
        {
            // If the Swing editor cannot be built, a text with the stack trace takes the editor's
            // place and the method returns. mEditorComposite is never created, and reload methods
            // return early while mEditor is null.
            createSwingEditor(ui);
        }
        catch (IOException e)
        {
            CommonPlugin.logError(getClass(), e.getMessage(), e);
            createErrorLabel(panel, e.getLocalizedMessage(), e);
            return;
        }
        catch (ConfigurationException e)
        {
            CommonPlugin.logError(getClass(), e.getMessage(), e);
            createErrorLabel(panel, e.getLocalizedMessage(), e);
            return;
        }
        
        createEditorComposite(panel);

        // The auto-update state is read before the first load because connectResourceProvider
        // returns null when auto-update is off.
        mAutoUpdateActive = getAutoUpdateInitialState();
        
        if (isAutoLoadContent())
        {
            // Editor-Input kann von außen gesetzt werden
            if (getEditorInput() instanceof LoadingSourceContentEditorInput)
            {
                // Inputs that load source content are opened through their own resource provider
                // without clearing content first. The state is read again afterwards because
                // setAutoUpdate has just forced it to true.
                setAutoUpdate(true, false);
                mAutoUpdateActive = getAutoUpdateInitialState();
            }
            else
            {
                // Every other input is loaded through the default provider chain.
                reloadFromSource();
            }
        }
    }

    private void createErrorLabel(Composite parent, String message, Exception e)
    {
        setClosePanelVisible(false);

        // Read-only wrapped text filling the panel, holding the message, a line separator and the
        // full stack trace.
        Text text = new Text(parent, SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
        text.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        CharArrayReaderWriter stackTrace = new CharArrayReaderWriter();
        PrintWriter w = new PrintWriter(stackTrace);
        e.printStackTrace(w);
        w.flush();
        
        text.setText(message + Constants.getSystemLineSeparator() + stackTrace.toString());
    }

	public void createEditorComposite(final Composite parent)
	{
		// Albireo asks createSwingComponent for the Swing component, which is the editor's
		// component or null without an editor. Once the component exists, focus is requested on
		// both the SWT and the Swing side.
		mEditorComposite = new SwingControl(parent, SWT.NONE)
        {
            protected JComponent createSwingComponent()
            {
                return mEditor == null ? null : (JComponent) mEditor.getComponent();
            }

            public Composite getLayoutAncestor()
            {
                // Reports the editor panel as the composite Albireo uses for layout.
                return parent;
            }

            protected void afterComponentCreatedAWTThread()
            {
                if (mEditor != null)
                {
                    asyncRequestSWTFocus();
                    mEditor.requestFocus();
                }
            }
            
            /*
             * @see org.eclipse.albireo.core.SwingControl#forceFocus()
             */
            @Override
            public boolean forceFocus()
            {
                // While the editor is explaining and not in MLE mode, focus is refused and false
                // is returned. setExplaining requests focus again when explaining ends.
                if (mEditor != null && (mEditor.isExplaining() && !mMleMode))
                {
                    return false;
                }
                
                return super.forceFocus();
            }
        };
        mEditorComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        // The close panel is hidden until MLE or inplace mode shows it.
        setClosePanelVisible(false);
	}
    
    private Composite mClosePanel;
    private Label mClosePanelLabel;
    
    public void createClosePanel(Composite parent)
    {
    	// Two-column row holding a close button and a label that shows the path of the model being
    	// edited.
    	mClosePanel = new Composite(parent, SWT.NONE);
    	GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		mClosePanel.setLayoutData(layoutData);
    	GridLayout layout = new GridLayout(2, false);
    	layout.marginHeight = 0;
    	layout.marginWidth = 0;
		mClosePanel.setLayout(layout);
    	
    	Button closeButton = new Button(mClosePanel, SWT.NONE);
    	closeButton.setText(Messages.getString("AbstractDocumentEditor.CLOSE_BUTTON_CAPTION")); //$NON-NLS-1$

    	ImageDescriptor closeImage = Messages.getImageDescriptor("icons/close.gif");
    	if (closeImage != null)
    	{
    		// The image is kept in a field because SWT images hold OS resources; dispose frees it.
    		mCloseButtonImage = closeImage.createImage();
    		closeButton.setImage(mCloseButtonImage);
    	}
    	
    	// Both normal and default selection run the same close action.
    	closeButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				performCloseSpecialMode();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				performCloseSpecialMode();
			}
    		
    	});
    	
    	mClosePanelLabel = new Label(mClosePanel, SWT.NONE);
    }
    
    protected void setClosePanelVisible(boolean value) {
    	// Precondition: the panel's layout data is GridData and its parent uses GridLayout; both
    	// casts rely on that.
    	GridData gd = (GridData)mClosePanel.getLayoutData();
    	Composite parent = mClosePanel.getParent();
    	GridLayout parentLayout = (GridLayout)parent.getLayout();
    	if (value) {
        	// SWT.DEFAULT lets the panel take its natural height. 0 with zero
        	// margins and spacing makes the hidden panel take no space at all.
        	gd.heightHint = SWT.DEFAULT;
        	parentLayout.marginHeight = 3;
        	parentLayout.marginWidth = 3;
        	parentLayout.verticalSpacing = 3;
    	} else {
        	gd.heightHint = 0;
        	parentLayout.marginHeight = 0;
        	parentLayout.marginWidth = 0;
        	parentLayout.verticalSpacing = 0;
    	}
    	mClosePanel.setVisible(value);
    	// The parent is laid out again at once, so the editor row grows or shrinks without waiting
    	// for a resize.
    	parent.layout();
    }
    
    protected void setClosePanelText(String text)
    {
    	mClosePanelLabel.setText(text);
    	// The panel is laid out again so the label resizes to fit the new text.
    	mClosePanel.layout();
    }
    
    protected boolean isClosePanelVisible() {
    	return mClosePanel.isVisible();
    }

    public void createSwingEditor(UI ui)
        throws ConfigurationException, IOException
    {
        // Anonymous subclass that hooks the Swing editor into the workbench: it mirrors errors as
        // markers, tracks MLE mode, defers model and inplace requests to the SWT thread, and keeps
        // user-dependent dialogs current.
        mEditor = new SwingEditor(ui, getDocumentUser(), mPositionsMap, null)
        {
            /**
             * The user roles the last time the model search dialog was used.
             */
            private String[] mLastModelDialogUserRoles;

            /**
             * The user language the last time the model search dialog was used.
             */
            private String mLastModelDialogUserLanguage;
            
            @Override
            public Object performAction(EditorAction action, Object data) throws OperationFailedException
            {
                // After the action runs, REFRESH results are treated as a list of format errors,
                // and explain actions return an EditorExplainResult whose errors update markers
                // only when isResult is true.
                Object result = super.performAction(action, data);
                if (EditorAction.REFRESH.equals(action))
                {
                    updateErrorMarkers((List<MTextFormatException>) result);
                }
                if (EditorAction.EXPLAIN.equals(action) ||
                    EditorAction.EXPLAIN_IN_DOCUMENT_STRUCTURE.equals(action) ||
                    EditorAction.EXPLAIN_BY_INDEX.equals(action) ||
                    EditorAction.EXPLAIN_CURRENT.equals(action) ||
                    EditorAction.EXPLAIN_INSERTION_POINT.equals(action))
                {
	                if (result != null)
	                {
	                    if ( ( (EditorExplainResult) result).isResult())
	                    {
                            updateErrorMarkers( ( (EditorExplainResult) result).getErrors());
	                    }
	                }
                }

                return result;
            }

            protected boolean isWorkbenchMode()
            {
                return true;
            }

            protected boolean isFileEmbeddingAllowed()
            {
                // Embedding files is allowed unless isModelEditor says otherwise; the base version
                // returns false, so embedding is allowed.
                return !AbstractDocumentEditor.this.isModelEditor();
            }

            @Override
            public void beforeShowMleMode()
            {
                super.beforeShowMleMode();
                // The flag is set before firing PROP_DIRTY so the re-read isDirty already reports
                // false. Showing the panel and focusing are posted to the SWT thread.
                AbstractDocumentEditor.this.mMleMode = true;
                AbstractDocumentEditor.this.firePropertyChange(IEditorPart.PROP_DIRTY);
                CommonPlugin.asyncExec(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    	AbstractDocumentEditor.this.setClosePanelVisible(true);
                        asyncRequestSWTFocus();
                        mEditor.requestFocus();
                    }
                });
            }

            @Override
            public void afterShowMleMode()
            {
                super.afterShowMleMode();
                // Clearing the flag and firing again restores the real dirty state. The panel
                // stays visible only if inplace editing is still active.
                AbstractDocumentEditor.this.mMleMode = false;
                AbstractDocumentEditor.this.firePropertyChange(IEditorPart.PROP_DIRTY);
                CommonPlugin.asyncExec(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setClosePanelVisible(AbstractDocumentEditor.this.isInplaceEditing());
                    }
                });
            }

            @Override
            protected void openModelSource(final PositionInfo info, final MTextModelType modelType)
            {
                // Deferred with asyncExec; the workbench work happens in performOpenModelSource.
                CommonPlugin.asyncExec(new Runnable()
                {
                    public void run()
                    {
                        performOpenModelSource(info, modelType);
                    }
                });
            }

            @Override
            protected void openInplaceEditor(final PositionInfo info, final MTextModelType modelType)
            {
                // Deferred with asyncExec; performOpenInplaceEditor picks the extension and
                // switches modes.
                CommonPlugin.asyncExec(new Runnable()
                {
                    public void run()
                    {
                        performOpenInplaceEditor(info, modelType);
                    }
                });
            }

            @Override
            protected boolean createModelFromSelection(final Content content)
            {
                // syncExec is used so the caller gets the boolean from the extensions. The
                // runnable reports false when an error dialog was shown.
                CreateModelRunnable r = new CreateModelRunnable(content);
                CommonPlugin.syncExec(r);
                return r.isResult();
            }

            @Override
            protected boolean isInplaceEditingSupported()
            {
                return AbstractDocumentEditor.this.isInplaceEditorSupported();
            }

            @Override
            protected boolean isInplaceEditingSupported(MTextModelType modelType)
            {
                return AbstractDocumentEditor.this.isInplaceEditorSupported(modelType);
            }

			@Override
			protected boolean applyChanges2Style(ParagraphStyle paragraphStyle) {
				// Returns true only when a styles support is attached; otherwise the change is not
				// applied here.
				if (mStylesEditingSupport != null) {
					mStylesEditingSupport.applyChanges2Style(paragraphStyle);
					return true;
				}
				return false;
			}

			@Override
			protected boolean isApplyChanges2StyleSupported() {
				// Reported as supported regardless of whether a styles support is attached;
				// applyChanges2Style reports whether it was actually applied.
				return true;
			}

            @Override
            protected boolean isHandlePlainMarkers()
            {
                // Plain markers are handled only while inplace editing.
                return AbstractDocumentEditor.this.isHandlePlainMarkers();
            }

            /**
             * Checks whether the given language and user roles equal those used the last time the model search
             * dialog was created.
             * 
             * @return <code>true</code> if language and user roles are unchanged or <code>false</code> if not.
             */
            private boolean checkEqualLocaleAndRoles(String language, String[] roles)
            {
                boolean result = true;

                // equal language?
                if (mLastModelDialogUserLanguage == null)
                {
                    if (language != null)
                    {
                        result = false;
                    }
                }
                else
                {
                    if (!mLastModelDialogUserLanguage.equals(language))
                    {
                        result = false;
                    }
                }
                // equal roles?
                if (!Arrays.equals(mLastModelDialogUserRoles, roles))
                {
                    result = false;
                }
                
                return result;
            }

            /**
             * Returns the test user locale as the initial locale.
             * 
             * @param ui
             *            The UI.
             * @return The initial locale.
             */
            protected Locale getInitEditorViewLocale(UI ui)
            {
                // The workbench always starts the view in the test user's locale, whatever the UI
                // passed in.
                return CommonPlugin.getInstance().getTestUserLocale();
            }


            /**
             * Returns the locale of the current user. In workbench mode the locale is always the test user
             * locale. It's possible to select the user locale via menu.
             * 
             * @return Locale of user.
             */
            protected Locale getCurrentUserLocale()
            {
                return CommonPlugin.getInstance().getTestUserLocale();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            protected boolean checkResetBausteinSearchDialog(String[] searchTreeRoot)
            {
                // Resets when the user's language or roles differ from those at dialog creation,
                // or when a workspace change raised the flag. The flag is cleared, so a single
                // change forces a single reset.
                ExtendedDocumentUserInformation currentUser = CommonPlugin.getInstance().getDocumentUserInformationProvider()
                    .getCurrent();
                String[] roles = currentUser.getUserRoles();
	            String language = currentUser.getLanguage();
	            if (!checkEqualLocaleAndRoles(language, roles) || mNeedModelSearchReset)
	            {
	                mNeedModelSearchReset = false;
	                return true;
	            }
	            
	            return super.checkResetBausteinSearchDialog(searchTreeRoot);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            protected void modelSearchDialogCreated()
            {
                /*
                 * Remember current user roles and language.
                 */
                ExtendedDocumentUserInformation currentUser = CommonPlugin.getInstance().getDocumentUserInformationProvider()
                    .getCurrent();
                // The state at creation time is stored for checkEqualLocaleAndRoles.
                mLastModelDialogUserRoles = currentUser.getUserRoles();
                mLastModelDialogUserLanguage = currentUser.getLanguage();
            }

            @Override
            public boolean yesNoConfirm(String message, String helpId, int defaultButton)
            {
                // The help id and the default button are ignored; a plain question dialog opens on
                // this part's shell.
                return CommonPlugin.questionMessage(AbstractDocumentEditor.this.getSite().getShell(),
                    Messages.getString("AbstractDocumentEditor.ConfirmationTitle"), message); //$NON-NLS-1$
            }

            @Override
            protected CheckOpenInTimeDebugger createCheckOpenInTimeDebugger(HyphenationEngine hyphenationEngine,
                int maxReloadDocumentTime)
            {
                // Abort confirmation during slow opens is delegated to doConfirmAbort.
                return new CheckOpenInTimeDebugger(this, hyphenationEngine, maxReloadDocumentTime)
                {
                    protected void confirmAbort()
                    {
                        doConfirmAbort();
                    }
                };
            }

            @Override
            protected void createAutoSaveThread(long interval)
            {
                // nicht starten
            }

            @Override
            protected void setExplaining(boolean explaining)
            {
                super.setExplaining(explaining);
                // When explaining ends, SWT focus is requested again because forceFocus refused it
                // while explaining.
                if (!explaining)
                {
                    asyncRequestSWTFocus();
                }
            }

            @Override
            protected void showDoneModelsUI(List<ResourceInfo> doneModels)
            {
            }
            
        };
	    mEditor.installCaretListener(null, null, null);
	    // The caret extension reports inplace state from this part; text frame editing is never
	    // reported.
	    mEditor.getCaret().setCaretExtension(new CaretExtension()
	    {

            @Override
            public boolean isInplaceEditing()
            {
                return AbstractDocumentEditor.this.isInplaceEditing();
            }

            @Override
            public boolean isTextFrameEditing()
            {
                return false;
            }
	    });

        mEditor.getComponent().setFocusable(true);
        IPreferenceStore preferenceStore = CommonPlugin.getInstance().getPreferenceStore();
        // An unset integer preference reads as 0 from the preference store, and 0 maps to null.
        // Example: 500 becomes Integer 500.
        final int maxIterationCount = preferenceStore.getInt("maxIterationCount");
        mEditor.setMaxIterationCount(maxIterationCount == 0 ? null : Integer.valueOf(maxIterationCount));
        
        // Pairs with unregisterWindow in dispose.
        ui.registerWindow(mEditor);
    }

    public void reloadFromSource()
    {
        // Null content lets the subclass read from the editor input; a null provider makes a fresh
        // default chain when auto-update is on.
        reloadFromSource(null, (IResourceProvider)null);
    }
    
    // Prepares on the calling thread and opens later on the SWT thread. It does nothing without an
    // editor or while inplace editing, and both conditions are checked again inside the runnable
    // because they may change before it runs.
    public void reloadFromSource(InputStream content, final IResourceProvider providedResourceProvider)
    {
        if (mEditor == null || isInplaceEditing())
        {
            return;
        }
        // Null when auto-update is off; the editor's current provider is then left as it is.
        final IResourceProvider resourceProvider = connectResourceProvider(getReloadRunnable(), mEditor.getResourceProvider(), providedResourceProvider);
        DocumentSource ds = null;
        String error = null;
        try
        {
            ds = createDocumentSource(getDocumentUser(), content);
        }
        catch (CoreException e)
        {
            // The cause's message is preferred, since it usually names the underlying problem
            // rather than the wrapper.
            Throwable cause = e.getCause();
            error = cause == null ? e.getLocalizedMessage() : cause.getLocalizedMessage();
        }
        final DocumentSource documentSource = ds;
        final String errorMessage = error;
        
        CommonPlugin.asyncExec(new Runnable()
        {
            public void run()
            {
                if (mEditor == null || isInplaceEditing()) {
                	return;
                }
                try
                {
                    if (errorMessage != null)
                    {
                        showError(false, errorMessage);
                    }
                    else
                    {
                        // The caret is remembered so locateEditablePosition can restore it, unless
                        // a reopen position was already requested. -1 means there was no document.
                        if (!mUseReopenPosition || mReopenPosition < 0)
                        {
                            mUseReopenPosition = true;
                            mReopenPosition = mEditor.getDocument() == null ? -1 : mEditor.getCaret().getActivePosition();
                        }
                        if (documentSource != null) {
                        	openDocumentSource(documentSource);
                        }
                        
                        // The connected provider is wrapped by the newly opened document and
                        // installed on the editor.
                        if (resourceProvider != null)
                        {
                            Document document = mEditor.getDocument();
                            mEditor.setResourceProvider(document.wrapResourceProvider(resourceProvider));
                        }
                        locateEditablePosition();
                    }
                }
                catch (OperationFailedException e)
                {
                    showError(e.isShowError(), e.getLocalizedMessage());
                }
                // Markers are updated from the errors the source collected, even when opening
                // failed.
                if (documentSource != null)
                {
	                List<MTextFormatException> errors = documentSource.getOpenErrors();
	                updateErrorMarkers(errors);
                }
                
                // The state is reset and PROP_DIRTY fired unconditionally, so the part shows the
                // freshly loaded content as clean.
                mModified = false;
                firePropertyChange(IEditorPart.PROP_DIRTY);
            }
            
            private void showError(boolean showDialog, String message)
            {
            	// The dialog is optional; the placeholder document is always shown, with no access
            	// rights, so it cannot be edited.
            	if (showDialog) {
            		CommonPlugin.errorMessage(AbstractDocumentEditor.this.getClass(), "Error opening document", message);
            	}
                Document emptyDocument = createEmptyDocument(new DocumentName("FAILURE"),
                    FolderName.fromProjectName("Demo"), message);
                try
                {
                    mEditor.setDocument(emptyDocument, AccessRights.NO_RIGHTS, false);
                }
                catch (OperationFailedException ignore)
                {
                    // Ignore
                }
            }
        });

        mEditor.setupPopupMenusAndShortcuts();
        setPartName(getEditorInput().getName());
    }
    
    // Installs the resource provider used while auto-update is on. A provided decorator whose
    // decorated provider is a DocumentResourceProvider is reused with a new change listener;
    // otherwise a chain is built with document tracking first and the cached default provider
    // second, in FIRST_NONRESOLVING mode. The provider is installed and returned so the caller can
    // wrap it by document.
    private IResourceProvider connectResourceProvider(final Runnable reloadRunable, IResourceProvider oldResourceProvider, IResourceProvider providedResourceProvider)
    {
        if (!mAutoUpdateActive)
        {
            return null;
        }
        
        if (oldResourceProvider instanceof IDisposableResourceProvider)
        {
            // The old disposable provider is cleared before a new one replaces it.
            DocumentResourceProvider.clear(oldResourceProvider);
        }
        
        IResourceProvider resourceProvider = null;
        if (providedResourceProvider instanceof ResourceProviderDecorator)
        {
            IResourceProvider decorated = ((ResourceProviderDecorator)providedResourceProvider).getDecorated();
            if (decorated instanceof DocumentResourceProvider)
            {
                ((DocumentResourceProvider)decorated).setDocumentChangeListener(createDocumentChangeListener(reloadRunable));
                resourceProvider = providedResourceProvider;
            }
        }
        if (resourceProvider == null)
        {
            resourceProvider = ResourceProviderDecorator.decorate(
                    new DocumentResourceProvider(createDocumentChangeListener(reloadRunable)),
                    new DefaultResourceProvider(CommonPlugin.getInstance().getResourceCaches()),
                    ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING);
        }
        mEditor.setResourceProvider(resourceProvider);
        
        return resourceProvider;
    }

    // Turns automatic reloads on referenced-document changes on or off. Turning it off clears and
    // detaches the editor's provider so no further change notifications arrive.
    public void setAutoUpdate(boolean active, boolean clearContent)
    {
        if (mEditor == null)
        {
            return;
        }
        
        IResourceProvider resourceProvider = null;
        mAutoUpdateActive = active;
        if (active)
        {
            IEditorInput input = getEditorInput();
            if (input instanceof LoadingSourceContentEditorInput)
            {
                LoadingSourceContentEditorInput lsInput = (LoadingSourceContentEditorInput) input;
                if (clearContent)
                {
                    // clearContent drops the input's loaded content before reloading.
                    lsInput.clearContent();
                }
                reloadFromSource(null, lsInput.getResourceProvider());
            }
            else
            {
                Runnable r = getReloadRunnable();
                connectResourceProvider(r, mEditor.getResourceProvider(), null);
                try
                {
                    // Runs the reload synchronously on the AWT thread and blocks the caller.
                    // SwingUtilities.invokeAndWait throws an Error when called from the AWT event
                    // thread itself.
                    SwingUtilities.invokeAndWait(r);
                }
                catch (InterruptedException e)
                {
                    CommonPlugin.logError(getClass(), "Error reloading document.", e);
                }
                catch (InvocationTargetException e)
                {
                    CommonPlugin.logError(getClass(), "Error reloading document.", e);
                }
            }
        }
        else
        {
            resourceProvider = mEditor.getResourceProvider();
            DocumentResourceProvider.clear(resourceProvider);
            mEditor.setResourceProvider(null);
        }
    }

    // Loading inputs are read again from scratch. Other inputs run REFRESH with an optional
    // temporary time limit, restored in finally, and store the elapsed time. Example: a refresh
    // taking 2000 ms gives a later change delay of min(6000, 15000) = 6000 ms.
    public void doReload(int maxReloadTime)
    {
        if (mEditor == null)
        {
            return;
        }

        IEditorInput input = getEditorInput();
        if (input instanceof LoadingSourceContentEditorInput)
        {
            LoadingSourceContentEditorInput lsInput = (LoadingSourceContentEditorInput) input;
            lsInput.clearContent();
            reloadFromSource(null, lsInput.getResourceProvider());
        }
        else
        {
            mLastReloadAt = System.currentTimeMillis();
            int reloadTime = mEditor.getMaxReloadDocumentTime();
            try
            {
                if (maxReloadTime > -1)
                {
                    mEditor.setMaxReloadDocumentTime(maxReloadTime);
                }
                mEditor.performAction(EditorAction.REFRESH, Boolean.FALSE);
            }
            catch (OperationFailedException ignore)
            {
                // Ignore.
            }
            finally {
                // Restored even when REFRESH fails, so the temporary limit never outlives this
                // reload.
                mEditor.setMaxReloadDocumentTime(reloadTime);
            }

            mLastReloadTimeTaken = System.currentTimeMillis() - mLastReloadAt;
        }
    }

    private Runnable mReloadRunnable;

    private Runnable getReloadRunnable()
    {
        // A single instance, so the scheduler always receives the same runnable. It only reloads,
        // with a 3000 ms limit, if auto-update is still on when it runs.
        if (mReloadRunnable == null)
        {
            mReloadRunnable = new Runnable()
                {
                    public void run()
                    {
                        if (mAutoUpdateActive)
                        {
                            doReload(3000);
                        }
                    }
                };
        }
        return mReloadRunnable;
    }

    // Upper bound in milliseconds for the delay between a referenced-document change and the
    // reload.
    private static final int MAX_REFRESH_DELAY = 15000;

    private IReferencedDocumentChangeListener createDocumentChangeListener(final Runnable r)
    {
        IReferencedDocumentChangeListener listener = new IReferencedDocumentChangeListener()
        {

            public void resourceChanged(DocumentName name)
            {
                // The delay is three times the last reload duration, clamped to the range 300 to
                // 15000 ms. Examples: 50 ms gives 150, raised to 300; 2000 gives 6000; 8000 gives
                // 24000, capped at 15000.
                long delay = Math.min(3 * mLastReloadTimeTaken, MAX_REFRESH_DELAY);
                delay = Math.max(delay, 300);
                DelayedExecuteScheduler.getInstance().add(this, r, delay, false);
            }
        };
        return listener;
    }

    // Swaps documents so the modified listener moves with them. The new document is set unmodified
    // before the listener is attached, so opening never fires dirty. The source content is closed
    // on success and on failure.
    protected void openDocumentSource(DocumentSource documentSource) throws OperationFailedException
    {
        try {
    		Document document = mEditor.getDocument();
            if (document != null)
            {
                document.removeDocumentModifiedListener(getDocumentModifiedListener());
            }
		    mEditor.openDocument(documentSource);
		    document = mEditor.getDocument();
		    document.setModified(false);
		    document.addDocumentModifiedListener(getDocumentModifiedListener());
    	}
    	catch (Throwable e) {
            // On failure the original throwable is rethrown after closing; Java's precise rethrow
            // lets this compile under the declared exception. An IOException while closing is
            // wrapped in a RuntimeException and replaces the original error.
            try {
    			EditorActionOpenData documentData = documentSource.getDocumentData();
    			if (documentData != null) {
    				SourceContent content = documentData.getContent();
    				if (content != null) {
    					content.close();
    				}
    			}
		    } catch (IOException e1) {
		    	throw new RuntimeException(e1);
		    }
    		throw e;
    	}
    	try {
			EditorActionOpenData documentData = documentSource.getDocumentData();
			if (documentData != null) {
				SourceContent content = documentData.getContent();
				if (content != null) {
					content.close();
				}
			}
	    } catch (IOException e1) {
	    	throw new RuntimeException(e1);
	    }
    }

    protected abstract DocumentSource createDocumentSource(DocumentUserInformationProvider documentUser,
        InputStream content) throws CoreException;

    // Does nothing; focus is moved by forceFocus and asyncRequestSWTFocus and by the SwingControl
    // callbacks.
    @Override
    public void setFocus()
    {
    }
    
    public void forceFocus()
    {
        if (mEditorComposite != null)
        {
            mEditorComposite.setFocus();
        }
    }

    public SwingEditor getEditor()
    {
        return mEditor;
    }

    // A change to any file of these types raises mNeedModelSearchReset.
    private static HashSet<WorkbenchResourceType> MODEL_SEARCH_DIALOG_SENSITIVE_FILES = new HashSet<WorkbenchResourceType>();

    static
    {
        MODEL_SEARCH_DIALOG_SENSITIVE_FILES.add(WorkbenchResourceType.MODEL);
        MODEL_SEARCH_DIALOG_SENSITIVE_FILES.add(WorkbenchResourceType.MODEL_SEARCH_TREE_FILE);
        MODEL_SEARCH_DIALOG_SENSITIVE_FILES.add(WorkbenchResourceType.METADATA_CONTAINER);
        MODEL_SEARCH_DIALOG_SENSITIVE_FILES.add(WorkbenchResourceType.PROJECT);
    }

    // A change to any file of these types reloads the insertion points of the open document and
    // also raises mNeedModelSearchReset.
    private static HashSet<WorkbenchResourceType> INSERTION_POINT_SENSITIVE_FILES = new HashSet<WorkbenchResourceType>();

    static
    {
        INSERTION_POINT_SENSITIVE_FILES.add(WorkbenchResourceType.METADATA_CONTAINER);
        INSERTION_POINT_SENSITIVE_FILES.add(WorkbenchResourceType.PROJECT);
        INSERTION_POINT_SENSITIVE_FILES.add(WorkbenchResourceType.INSERTION_POINT_RULES);
    }

    // Visits every node of a workspace delta; returning true lets children be visited. Type checks
    // apply to any changed file in the workspace. Only an ADDED delta moved from the tracked
    // input's path counts as a rename. Other kinds are ignored here, and deletion reaches the
    // editor through ElementStateListener.
    private class InputDeltaVisitor implements IResourceDeltaVisitor
    {
        private IFile mInput;

        public InputDeltaVisitor(IFile inputFile)
        {
            mInput = inputFile;
        }

        public boolean visit(IResourceDelta delta) throws CoreException
        {
            IResource resource = delta.getResource();
            if (resource instanceof IFile)
            {
                IFile file = (IFile) resource;
                WorkbenchResourceType type = WorkbenchResourceType.getResourceType(file);
                
                if (INSERTION_POINT_SENSITIVE_FILES.contains(type))
                {
                    if (mEditor != null)
                    {
                        Document document = mEditor.getDocument();
                        // Insertion points are only reloaded when a document is open.
                        if (document != null)
                        {
                            document.reloadInsertionPoints();
                            mNeedModelSearchReset = true;
                        }
                    }
                }
                if (!mNeedModelSearchReset && MODEL_SEARCH_DIALOG_SENSITIVE_FILES.contains(type))
                {
                    mNeedModelSearchReset = true;
                }
                if (mInput != null)
                {
                    int flags = delta.getFlags();
                    int kind = delta.getKind();

                    boolean renamed = false;
                    switch (kind)
                    {
                        case IResourceDelta.ADDED:
                            if ( ( (IResourceDelta.MOVED_FROM & flags) > 0))
                            {
                                IPath prevPath = delta.getMovedFromPath();
                                IPath fullPath = mInput.getFullPath();
                                renamed = prevPath.equals(fullPath);
                            }
                            break;
                        case IResourceDelta.REMOVED:
                        case IResourceDelta.CHANGED:
                        default:
                            break;
                    }
                    if (renamed)
                    {
                        // Follows the moved file: the tracked file, the input and the part name
                        // change, then the document reloads from the new location.
                        mInput = file;
                        setInputWithNotify(new FileEditorInput(mInput));
                        setPartName(""); //$NON-NLS-1$
                        setPartName(mInput.getName());
                        reloadFromSource();
                    }
                }
            }
            return true;
        }
    }

    // Workspace listener for the input file. Events with no delta are ignored, and visitor
    // failures are only logged.
    private class InputChangeListener implements IResourceChangeListener
    {
        private InputDeltaVisitor mVisitor;

        public InputChangeListener(IFile input)
        {
            mVisitor = new InputDeltaVisitor(input);
        }

        public void resourceChanged(IResourceChangeEvent event)
        {
            IResourceDelta delta = event.getDelta();
            if (delta != null)
            {
                try
                {
                    delta.accept(mVisitor);
                }
                catch (CoreException e)
                {
                    CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
                }
            }
        }
    }
    
    public DocumentUserInformationProvider getDocumentUser()
    {
        return CommonPlugin.getInstance().getDocumentUserInformationProvider();
    }
    
    @Override
    protected void setInput(IEditorInput input)
    {
        // The provider is disconnected from the old input before the input changes, because
        // disconnect reads the current input. updateDocumentProvider then connects a provider for
        // the new input.
        IEditorInput previous = getEditorInput();
        if (previous != null) {
            disposeDocumentProvider();
        }
        super.setInput(input);
        updateDocumentProvider(previous, input);
        setPartName(getEditorInput().getName());
    }

    @Override
    protected void setInputWithNotify(IEditorInput input)
    {
        IEditorInput previous = getEditorInput();
        // Same switch as setInput, but the base class also notifies input-change listeners.
        disposeDocumentProvider();
        super.setInputWithNotify(input);
        updateDocumentProvider(previous, input);
        setPartName(getEditorInput().getName());
    }

    // Looks up the registry provider for the new input and connects it. A connect failure is shown
    // in an error dialog, but the state listener is still added. Without a registered provider the
    // field stays null and saves return early.
    protected void updateDocumentProvider(IEditorInput previousInput, IEditorInput input)
    {
        if (mDocumentProvider != null)
        {
            mDocumentProvider.removeElementStateListener(mElementStateListener);
            if (previousInput != null)
            {
                mDocumentProvider.disconnect(previousInput);
            }
            mDocumentProvider = null;
        }

        mDocumentProvider = DocumentProviderRegistry.getDefault()
            .getDocumentProvider(input);
        if (mDocumentProvider != null)
        {
            try
            {
                mDocumentProvider.connect(input);
            }
            catch (CoreException e)
            {
                CommonPlugin.errorMessage(getClass(), Messages.getString("AbstractDocumentEditor.ERROR_TITLE"), //$NON-NLS-1$
                    e.getLocalizedMessage());
            }
            mDocumentProvider.addElementStateListener(mElementStateListener);
        }
    }

    public IDocumentProvider getDocumentProvider()
    {
        return mDocumentProvider;
    }

    // Detaches from the current input, so it must run before the input is replaced.
    protected void disposeDocumentProvider()
    {
        IDocumentProvider provider = getDocumentProvider();
	    if (provider != null)
	    {
            provider.removeElementStateListener(mElementStateListener);
	        IEditorInput input = getEditorInput();
	        if (input != null)
	        {
	            provider.disconnect(input);
	        }
	    }
        mDocumentProvider = null;
    }

    public void close(final boolean save) {
        // Posted with asyncExec and skipped when the editor is already disposed, so closing from a
        // callback never re-enters disposal.
        CommonPlugin.asyncExec(new Runnable() {
            @Override
            public void run() {
                if (mEditor != null)
                {
                    getSite().getPage().closeEditor(AbstractDocumentEditor.this, save);
                }
            }
        });
    }

    // Reacts only to events for the current input: deletion closes without saving, dirty-state
    // changes are copied into the document's modified flag, and a move switches the input
    // asynchronously.
    private class ElementStateListener implements IElementStateListener
    {
        public void elementContentAboutToBeReplaced(Object element)
        {
        }

        public void elementContentReplaced(Object element)
        {
        }

        public void elementDeleted(Object element)
        {
            if (element != null && element.equals(getEditorInput()))
            {
                close(false);
            }
        }

        public void elementDirtyStateChanged(Object element, boolean isDirty)
        {
            if (element != null && element.equals(getEditorInput())
                && mEditor != null)
            {
	            Document document = mEditor.getDocument();
	            if (document != null)
	            {
	                document.setModified(isDirty);
	            }
            }
        }

        public void elementMoved(final Object originalElement, final Object movedElement)
        {
            if (originalElement != null && originalElement.equals(getEditorInput()))
            {
                Runnable r = new Runnable()
                {
                    public void run()
                    {
                        setInput((IEditorInput) movedElement);
                    }
                };
                CommonPlugin.asyncExec(r);
            }
        }
    }

    protected IStatusLineManager getStatusLineManager()
    {
        return getEditorSite().getActionBars().getStatusLineManager();
    }

    // Never returns null; a NullProgressMonitor stands in when the status line offers none.
    protected IProgressMonitor getProgressMonitor()
    {
        IProgressMonitor pm = null;
        IStatusLineManager manager = getStatusLineManager();
        if (manager != null)
        {
            pm = manager.getProgressMonitor();
        }
        return pm != null ? pm : new NullProgressMonitor();
    }

    public void doSaveAs()
    {
        performSaveAs(getProgressMonitor());
    }

    // Asks for a target, then writes the serialized content straight into the chosen file,
    // creating it or replacing its contents. Cancel or an empty result marks the monitor canceled.
    // provider.changed always runs, and on success the input switches to the new file, which
    // reconnects the provider.
    protected void performSaveAs(IProgressMonitor progressMonitor)
    {
        Shell shell = getSite().getShell();
        IEditorInput input = getEditorInput();
        IDocumentProvider provider = getDocumentProvider();
        SaveAsDialog dialog = new SaveAsDialog(shell);
        IFile original = (input instanceof IFileEditorInput) ? ( (IFileEditorInput) input).getFile() : null;
        if (original != null)
        {
            dialog.setOriginalFile(original);
        }
        else
        {
            dialog.setOriginalName(input.getName());
        }

        dialog.create();
        // A warning replaces any error message when the current file was deleted outside the
        // editor.
        if (provider.isDeleted(input) && original != null)
        {
            String message = Messages.formatString("AbstractDocumentEditor.DOCUMENT_FILE_DELETED", original.getName()); //$NON-NLS-1$
            dialog.setErrorMessage(null);
            dialog.setMessage(message, IMessageProvider.WARNING);
        }
        if (dialog.open() == Window.CANCEL)
        {
            if (progressMonitor != null)
            {
                progressMonitor.setCanceled(true);
            }
            return;
        }

        IPath filePath = dialog.getResult();
        if (filePath == null)
        {
            if (progressMonitor != null)
            {
                progressMonitor.setCanceled(true);
            }
            return;
        }

        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IFile file = workspace.getRoot().getFile(filePath);
        final IEditorInput newInput = new FileEditorInput(file);
        provider = getDocumentProvider();
        if (provider == null)
        {
            // editor has programmatically been closed before it could be saved
            return;
        }
        boolean success = false;
        try
        {
            IFile newInputFile = (IFile) newInput.getAdapter(IFile.class);
            // Uses the target file's charset, and compound format when its name ends in ".mtxz"
            // ignoring case.
            InputStream contents = readContentFromEditor(newInputFile.getCharset(),
                newInputFile.getName().toLowerCase().endsWith(".mtxz"));
            if (!newInputFile.exists())
            {
                file.create(contents, true, progressMonitor);
            }
            else
            {
                newInputFile.setContents(contents, true, true, progressMonitor);
            }
            setEditedContentModified(false);
            success = true;
        }
        catch (CoreException x)
        {
            IStatus status = x.getStatus();
            // Canceled operations stay silent; any other failure opens an error dialog.
            if (status == null || status.getSeverity() != IStatus.CANCEL)
            {
                String title = Messages.getString("AbstractDocumentEditor.ERROR_DIALOG_TITLE"); //$NON-NLS-1$
                String msg = Messages.formatString("AbstractDocumentEditor.SAVE_ERROR", //$NON-NLS-1$
                    x.getMessage());
                MessageDialog.openError(shell, title, msg);
            }
        }
        catch (OperationFailedException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            provider.changed(newInput);
            if (success)
            {
                setInput(newInput);
            }
        }

        if (progressMonitor != null)
        {
            progressMonitor.setCanceled(!success);
        }
        firePropertyChange(IEditorPart.PROP_DIRTY);
    }

    @SuppressWarnings("rawtypes")
    public Object getAdapter(Class adapter)
    {
        // IProject is derived from the project name of the open document's base folder. Without a
        // document or base, the request falls through to the superclass.
        if (IEditorInput.class.equals(adapter))
        {
            return getEditorInput();
        }
        if (Document.class.equals(adapter))
        {
            return getDocument();
        }
        if (IProject.class.equals(adapter))
        {
            if (mEditor != null && mEditor.getDocument() != null)
            {
	            FolderName base = mEditor.getDocument().getBase();
	            if (base != null)
	            {
	                return ResourcesPlugin.getWorkspace().getRoot().getProject(base.getProjectName());
	            }
            }
            return super.getAdapter(adapter);
        }
        return super.getAdapter(adapter);
    }

    // Uses the reopen position once and then resets both fields. Otherwise it asks the editor for
    // an editable position. Either way the caret is scrolled into view.
    protected void locateEditablePosition() throws OperationFailedException
    {
        if (mReopenPosition > -1 && mUseReopenPosition)
        {
            mEditor.getCaret().setDocumentPosition(mReopenPosition, Drift.BOTTOM);
            mReopenPosition = -1;
            mUseReopenPosition = false;
        }
        else
        {
            mEditor.performAction(EditorAction.LOCATE_POSITION, LocatePosition.EDITABLE_POSITION);
        }
        scrollToView();
    }

    protected void scrollToView()
    {
        mEditor.getCaret().scrollToView(true);
    }

    public String getLastSelectedDestination()
    {
        // Always null; setLastSelectedDestination keeps nothing.
        return null;
    }

    public boolean getAutoUpdateInitialState()
    {
    	/*
    	 * Standardmäßig (also auch ohne Preference) ist die Synchronisation eingeschaltet.
    	 */
        return true;
    }

    // No-op; dispose passes the current auto-update state here.
    public void setAutoUpdateInitialState(boolean value)
    {
        
    }

    public void setLastSelectedDestination(String destination)
    {
        
    }
    
	// The position's resource name goes through findResource; when it does not resolve, nothing
	// opens.
	public void performOpenInplaceEditor(PositionInfo info, final MTextModelType modelType)
	{
	    String modelName = info.getResourceName();
	    IFile file = findResource(modelName);
	    if (file != null)
	    {
	        performOpenInplaceEditor(file, modelType);
	    }
	}

	// Extensions are asked in registration order, and the first non-null inplace support wins.
	// Later extensions are not asked.
	public void performOpenInplaceEditor(IFile file, final MTextModelType modelType)
	{
	    if (file != null)
	    {
		    for (int i = 0; i < mEditorExtensions.size(); i++)
		    {
		        InplaceEditingSupport inplace = mEditorExtensions.get(i).getInplaceEditing(file,
		            modelType);
		        if (inplace != null)
		        {
		            try {
		            	// The current content is handed over as a UTF-8 compound snapshot; while an
		            	// inplace editor is open, the test document it was opened on. If reading
		            	// fails, the inplace editor still opens without it.
		            	InputStream contents = isInplaceEditing() ? mInplaceEditor.getTestDocumentContent()
		            		: readContentFromEditor("UTF-8", true); //$NON-NLS-1$
						inplace.setTestDocumentContent(contents);
					} catch (OperationFailedException e)
					{
						// Ignored on purpose: the inplace editor opens without a test document
						// when reading fails.
						;
					}
		            // The dirty check applies here; a cancel in the save question aborts the
		            // switch.
		            openInplaceModelEditor(inplace, true);
		            return;
		        }
		    }
	    }
	}

    protected abstract boolean isSaveBeforeInplaceEditNeeded();

    // True as soon as any extension is registered, whatever the model type.
    public boolean isInplaceEditorSupported()
    {
        /*
         * Check, if inplace editing is supported by any plugin
         */
        if (mEditorExtensions.size() > 0)
        {
            return true;
        }
        return false;
    }

    // True when at least one extension supports the given model type.
    protected boolean isInplaceEditorSupported(MTextModelType modelType)
    {
        /*
         * Check, if inplace editing is supported by any plugin
         */
        for (int i = 0; i < mEditorExtensions.size(); i++)
        {
            if (mEditorExtensions.get(i).isInplaceEditingSupported(modelType))
            {
                return true;
            }
        }
        return false;
    }
    
    public boolean isHandlePlainMarkers()
    {
        // Plain markers are handled exactly while inplace editing.
        return isInplaceEditing();
    }

    public void performOpenModelSource(PositionInfo info, MTextModelType modelType)
    {
        String modelName = info.getResourceName();
        IFile file = findResource(modelName);
        if (file != null)
        {
            WorkspaceResourceUtils.openFileInDefaultEditor(file);
            IWorkbenchWindow window = Workbench.getInstance().getActiveWorkbenchWindow();
            IWorkbenchPage page = window.getActivePage();
            IEditorPart part1 = page.getActiveEditor();
            if (part1 != null && part1 instanceof MTextDesignerEditor)
            {
                int lineNumber = info.getLineNumber();
                if (lineNumber > -1)
                {
                    ((MTextDesignerEditor) part1).openSourcePageAtPosition(lineNumber - 1, true);
                }
                else
                {
                    ((MTextDesignerEditor) part1).openSourcePageAtPosition(0, false);
                }
            }
        }
    }

    protected SwingControl getEditorControl()
    {
        return mEditorComposite;
    }

    protected IFile getInputFile()
    {
        // Null for inputs that do not adapt to IFile.
        IFile file = (IFile) getEditorInput().getAdapter(IFile.class);
        return file;
    }

    // the registered document editor extensions
    private final List<DocumentEditorExtension> mEditorExtensions = new ArrayList<DocumentEditorExtension>();

    // Non-null marks inplace mode; see isInplaceEditing.
    private InplaceEditingSupport mInplaceEditor;

    /**
     * Read extensions defined in the plugin.xml of doceditor plugin.
     */
    protected void readExtensions()
    {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint point = registry.getExtensionPoint("de.dorrevia.mtext.workbench.doceditor.documentEditorExtension"); //$NON-NLS-1$
        IExtension[] extensions = point.getExtensions();
        for (int i = 0; i < extensions.length; i++)
        {
            IConfigurationElement[] elements = extensions[i].getConfigurationElements();
            for (int j = 0; j < elements.length; j++)
            {
                try
                {
                    // Each element's "class" attribute is instantiated. A failure is logged and
                    // skipped, and the remaining extensions still load.
                    DocumentEditorExtension contributor = (DocumentEditorExtension) elements[j].createExecutableExtension("class"); //$NON-NLS-1$
                    mEditorExtensions.add(contributor);
                }
                catch (CoreException e)
                {
                    String contributorName = elements[j].getContributor().getName();
                    CommonPlugin.logError(NewMTextProjectWizard.class,
                        "Failed to create editor extension contributor for " + contributorName, e); //$NON-NLS-1$
                }
            }
        }
    }

    private Image mCloseButtonImage;
    // When true and mReopenPosition is at least 0, locateEditablePosition moves the caret there
    // once and resets both fields.
    private boolean mUseReopenPosition;
    private int mReopenPosition;
    // Read by the reload runnable and connectResourceProvider; changed only through
    // createPartControl and setAutoUpdate.
    protected boolean mAutoUpdateActive;

    /**
     * Opens the given inplace editing support in the editor.
     * 
     * @param inplace
     *            the inplace editing support to open
     * @param checkDirtyFlag
     *            whether to ask for saving unsaved changes first
     */
    private void openInplaceModelEditor(InplaceEditingSupport inplace, boolean checkDirtyFlag)
    {
        // Do we have to ask before switching to the model?
        if (checkDirtyFlag && isDirty() && inplace.getTestDocumentContent() == null)
        {
            // Asked only when dirty and the extension brought no test content. Null cancels; TRUE
            // saves first.
            Boolean confirmation = CommonPlugin.questionYesNoCancelMessage(
                Messages.getString("DocumentEditor.QUESTION_DIALOG_TITLE"), //$NON-NLS-1$
                Messages.formatString("DocumentEditor.SAVE_CHANGES_CONFIRMATION", getTitle())); //$NON-NLS-1$

            if (confirmation == null)
            {
                return;
            }
            if (confirmation)
            {
                doSave(new NullProgressMonitor());
            }
        }
        
        Caret caret = mEditor.getCaret();
        // Records the caret so the document can be reopened at the same place later.
        mReopenPosition = caret.getActivePosition();
        int diff = -1;
        Document prevDocument = mEditor.getDocument();
        IFile searchModelFile = inplace.getModelFile();
        // If the caret lies inside a model instance whose resolved name equals the edited model
        // file, diff becomes the caret's offset from the model start minus the model marks and
        // local variable values passed on the way. Example: 10 past the start with 2 such elements
        // gives 8.
        if (prevDocument != null)
        {
            ModelMarkInfo model = prevDocument.getModelInfoAt(mReopenPosition);
            String searchModel = searchModelFile == null ? null : PathUtil.toDocumentName(searchModelFile.getProjectRelativePath()).getName();
            if (model != null && searchModel != null &&
            	model.getModelStart().getResolvedModelName().equals(searchModel))
            {
                diff = mReopenPosition - model.getStartOffset();
                DocumentTreeWalker walker = new DocumentTreeWalker(prevDocument);
	            // The empty loop advances the walker to the first element at or past the model
	            // start.
	            while (walker.next() && walker.getDocumentPosition() < model.getStartOffset())
	            {
	            	;
	            }
	            int loop = diff;
	            for (int i = 0; i < loop && walker.next(); i++)
	            {
	            	Element e = walker.getCurrentChild();
	            	if (e instanceof ModelStartMark || e instanceof ModelEndMark || e instanceof LocalVariableValue)
	            	{
	            		diff--;
	            	}
	            }
            }
        }

        // Set before opening, so isInplaceEditing is already true while the test document opens
        // and reloadFromSource stays away.
        mInplaceEditor = inplace;
        try
        {
            
            DocumentSource documentSource =
                createDocumentSource(getDocumentUser(), inplace.getTestDocumentContent());

            // Lets the extension adjust the document name and content before the document opens.
            inplace.decorateContent(documentSource.getDocumentData().getDocName(), documentSource.getDocumentData().getContent());

            openDocumentSource(documentSource);
            locateEditablePosition();
            // Maps the offset into the inplace document: every mark, local value or command set
            // met within diff steps of the located position adds one. Example: diff 8 with one
            // CommandSet met becomes 9, and the caret moves 9 forward.
            if (diff > -1) {
	            Document document = mEditor.getDocument();
	            DocumentTreeWalker walker = new DocumentTreeWalker(document);
	            int pos = caret.getActivePosition();
	            while (walker.next() && walker.getDocumentPosition() < pos)
	            {
	            	;
	            }
	            int loop = diff;
	            for (int i = 0; i < loop && walker.next(); i++)
	            {
	            	Element e = walker.getCurrentChild();
	            	if (e instanceof ModelStartMark || e instanceof ModelEndMark || e instanceof LocalVariableValue || e instanceof CommandSet)
	            	{
	            		diff++;
	            	}
	            }
	            caret.setDocumentPosition(caret.getActivePosition() + diff, Drift.BOTTOM);
	            caret.scrollToView(true);
            }

            // The close panel shows the model file's full path, or empty text when the support has
            // no model file.
            setClosePanelVisible(true);
            if (searchModelFile != null) {
                setClosePanelText(searchModelFile.getFullPath().toString());
            } else {
                setClosePanelText("");
            }
        }
        catch (IOException e)
        {
            CommonPlugin.confirmMessage(
                Messages.getString("DocumentEditor.ERROR_DIALOG_TITLE"), e.getLocalizedMessage()); //$NON-NLS-1$
        }
        catch (CoreException e)
        {
            CommonPlugin.confirmMessage(
                Messages.getString("DocumentEditor.ERROR_DIALOG_TITLE"), e.getLocalizedMessage()); //$NON-NLS-1$
        }
        catch (OperationFailedException e)
        {
            CommonPlugin.confirmMessage(
                Messages.getString("DocumentEditor.ERROR_DIALOG_TITLE"), e.getLocalizedMessage()); //$NON-NLS-1$
        }
        
    }
    
    // Runs on the UI thread via syncExec. Exceptions are shown as error dialogs and leave the
    // result false.
    private final class CreateModelRunnable implements Runnable
    {
        private final Content mContent;
        private boolean mResult;

        private CreateModelRunnable(Content content)
        {
            mContent = content;
        }

        public void run()
        {
            try
            {
                mResult = createModelFromSelection(mContent);
            }
            catch (CoreException e)
            {
                CommonPlugin.errorMessage(AbstractDocumentEditor.class, Messages
                    .getString("AbstractDocumentEditor.ERROR_MESSAGE_TITLE"), e.getLocalizedMessage());
            }
            catch (IOException e)
            {
                CommonPlugin.errorMessage(AbstractDocumentEditor.class, Messages
                    .getString("AbstractDocumentEditor.ERROR_MESSAGE_TITLE"), e.getLocalizedMessage());
            }
        }
        
        public boolean isResult() {
            return mResult;
        }
    }
    
    // Asks each extension in turn to build a model from the selected content. The input file is
    // resolved by adapter, then by a memory-based input's save-as file, then by a file input. The
    // first support returned opens without a dirty check; with none, the result is false.
    protected boolean createModelFromSelection(final Content content) throws CoreException, IOException
    {
        for (int i = 0; i < mEditorExtensions.size(); i++)
        {
            IFile inputFile = getInputFile();
            if (inputFile == null)
            {
                IEditorInput editorInput = getEditorInput();
                if (editorInput instanceof MemoryBasedEditorInput)
                {
                    inputFile = ((MemoryBasedEditorInput) editorInput).getSaveAsFile();
                }
                else if (editorInput instanceof IFileEditorInput)
                {
                    inputFile = ((IFileEditorInput) editorInput).getFile();
                }
            }
	        InplaceEditingSupport inplace = mEditorExtensions.get(i).createModelFromSelection(inputFile, content);
	        if (inplace != null)
	        {
	            openInplaceModelEditor(inplace, false);
	            return true;
	        }
        }
        return false;
    }
    
    private void doSaveInplaceEditor(IProgressMonitor monitor) throws OperationFailedException, IOException, CoreException
    {
        // The inplace result is handed over as characters, not bytes, through the support's
        // saveResult.
        CharArrayReaderWriter contents = new CharArrayReaderWriter();
        getEditor().saveDocument(contents);
        mInplaceEditor.saveResult(contents.toReader(), monitor, null);
    }
    
    /**
     * Save InplaceEditor, if inplace editing is activated
     * 
     * @return <code>true</code> if the inplace editor has been saved
     */
    protected boolean saveInplaceEditor(IProgressMonitor monitor) throws OperationFailedException, IOException,
        CoreException
    {
        if (isInplaceEditing()) {
            doSaveInplaceEditor(monitor);
            // A successful save leaves the test document marked clean.
            setEditedContentModified(false);
	        return true;
	    }
	    return false;
    }

    private boolean isNotSynchronizedException(CoreException ex)
    {
        // Only providers implementing IDocumentProviderExtension5 can tell; all others count as
        // synchronized-agnostic and give false.
        IDocumentProvider provider = getDocumentProvider();
        if (provider instanceof IDocumentProviderExtension5)
            return ( (IDocumentProviderExtension5) provider).isNotSynchronizedException(getEditorInput(), ex);
        return false;
    }

    // Identity hook applied to the serialized text before it is written through the provider.
    protected Reader processResult(Reader content) throws IOException
    {
        return content;
    }
    
    protected boolean isBinaryContent()
    {
    	// Binary when the input file name ends in ".mtxz", ignoring case; inputs without a file
    	// are never binary.
    	IFile file = (IFile) getEditorInput().getAdapter(IFile.class);
    	if (file == null)
    	{
    		return false;
    	}
    	return file.getName().toLowerCase().endsWith(".mtxz");
    }

    public void doSave(IProgressMonitor monitor)
    {
        performSave(false, monitor);
    }

    // Saving order: the inplace editor first, and that ends the save; memory-based inputs go to
    // Save As; then edit validation. Binary content is written straight to the file, and a missing
    // file goes to Save As. Text content goes through the provider's document with the overwrite
    // flag. aboutToChange and changed bracket the provider work.
    protected void performSave(boolean overwrite, IProgressMonitor progressMonitor)
    {
        try {
            if (saveInplaceEditor(progressMonitor)) {
                setEditedContentModified(false);
                return;
            }
        } catch (CoreException e) {
            IStatus status = e.getStatus();
            if (status == null || status.getSeverity() != IStatus.CANCEL) {
                handleExceptionOnSave(e, progressMonitor);
            }
            return;
        } catch (OperationFailedException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        
        // The provider is read only after the inplace path, since inplace saves do not use it.
        IDocumentProvider provider = getDocumentProvider();
        if (provider == null)
        {
            // editor has programmatically been closed before it could be saved
            return;
        }

        try
        {
            provider.aboutToChange(getEditorInput());
            IEditorInput input = getEditorInput();
            if (input instanceof MemoryBasedEditorInput) {
                // save as
                doSaveAs();
                return;
            }

            IFile file = (IFile) getEditorInput().getAdapter(IFile.class);
            IStatus validation = Status.OK_STATUS;
            if (file != null)
            {
                validation = CommonPlugin.validateEdit(file);
            }
            if (validation.isOK())
            {
                // Binary files bypass the text document and write compound bytes with the file's
                // charset.
                if (file != null && isBinaryContent())
                {
                    if (!file.exists())
                    {
                        doSaveAs();
                        return;
                    }
                    InputStream contents = readContentFromEditor(file.getCharset(), true);
                    file.setContents(contents, overwrite, true, progressMonitor);
                }
                else
                {
                    Reader content = readContentFromEditor();
                    Reader result = processResult(content);
                    IDocument document = provider.getDocument(input);
                    // The whole serialized text replaces the provider's document before the
                    // provider saves it.
                    String string = StreamUtilities.toString(result);
                    document.set(string);
                    provider.saveDocument(progressMonitor, input, document, overwrite);
                }
                setEditedContentModified(false);
                firePropertyChange(IEditorPart.PROP_DIRTY);

            } else
            {
                // A failed validation only cancels the monitor; nothing is written.
                progressMonitor.setCanceled(true);
            }
        }
        catch (CoreException e)
        {
            IStatus status = e.getStatus();
            // Canceled operations end silently; other failures go to handleExceptionOnSave.
            if (status != null && status.getSeverity() == IStatus.CANCEL) {
                return;
            }            
            
            handleExceptionOnSave(e, progressMonitor);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        catch (OperationFailedException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            provider.changed(getEditorInput());
        }
    }

    // Decides between an overwrite question and a plain error. The overwrite question needs a
    // not-synchronized exception, first-level depth and an out-of-sync provider. Example: a first
    // failure asks; answering yes calls performSave(true), and if that fails too the depth is 2,
    // so the error dialog shows instead of asking again.
    protected void handleExceptionOnSave(CoreException exception, IProgressMonitor progressMonitor)
    {
        try
        {
            ++mErrorCorrectionOnSave;
            boolean isSynchronized = false;
            IDocumentProvider p = getDocumentProvider();
            if (p instanceof IDocumentProviderExtension3)
            {
                IDocumentProviderExtension3 p3 = (IDocumentProviderExtension3) p;
                // Synchronization comes from IDocumentProviderExtension3 when available; otherwise
                // it means the modification and synchronization stamps are equal.
                isSynchronized = p3.isSynchronized(getEditorInput());
            }
            else
            {
                long modifiedStamp = p.getModificationStamp(getEditorInput());
                long synchStamp = p.getSynchronizationStamp(getEditorInput());
                isSynchronized = (modifiedStamp == synchStamp);

            }
            if (isNotSynchronizedException(exception) && mErrorCorrectionOnSave == 1
                && !isSynchronized)
            {
                String title = Messages.getString("AbstractDocumentEditor.ERROR_MESSAGE_TITLE");
                String msg = Messages.formatString("AbstractDocumentEditor.CONFIRM_OVERWRITE", getEditorInput()
                    .getToolTipText());
                if (MessageDialog.openQuestion(getSite().getShell(), title, msg))
                {
                    performSave(true, progressMonitor);
                }
                else if (progressMonitor != null)
                {
                    progressMonitor.setCanceled(true);
                }
            }
            else
            {
                String title = Messages.getString("AbstractDocumentEditor.ERROR_MESSAGE_TITLE");
                String msg = Messages.getString("AbstractDocumentEditor.DOCUMENT_SAVE_ERROR");
                ErrorDialog.openError(getSite().getShell(), title, msg, exception.getStatus());
                if (progressMonitor != null)
                {
                    progressMonitor.setCanceled(true);
                }
            }
        }
        finally
        {
            // Decremented in finally, so the depth returns to its previous value even if a dialog
            // throws.
            --mErrorCorrectionOnSave;
        }
    }

    public boolean isAutoLoadContent()
    {
        return mAutoLoadContent;
    }

    public void setAutoLoadContent(boolean autoLoadContent)
    {
        mAutoLoadContent = autoLoadContent;
    }

    public IAction getAction(String actionId)
    {
        // Only an explicitly set contributor is asked; the site fallback of getActionContributor
        // is not used here.
        if (mActionContributor != null)
        {
            return mActionContributor.getAction(actionId);
        }
        return null;
    }

	// Checks on activation whether the input changed outside the editor. A changed stamp that is
	// also out of sync posts handleEditorInputChanged. Example: stored 100, provider 105,
	// synchronization 100 means changed and 105 is stored; at the next activation 105 equals 105,
	// so no prompt.
	protected void sanityCheckState()
	{
		IEditorInput input = getEditorInput();
		if (mDocumentProvider == null)
		{
			return;
		}

		boolean inputChanged = false;
		if (mDocumentProvider instanceof IDocumentProviderExtension3)
		{
			IDocumentProviderExtension3 p3 = (IDocumentProviderExtension3) mDocumentProvider;
			long stamp = mDocumentProvider.getModificationStamp(input);
			if (stamp != mModificationStamp)
			{
				mModificationStamp = stamp;
				if (!p3.isSynchronized(input))
				{
					inputChanged = true;
				}
			}
		}
		else
		{
			// Seeds the stored stamp from the synchronization stamp when it holds -1, so a first
			// check does not report a change.
			if (mModificationStamp == -1)
			{
				mModificationStamp = mDocumentProvider.getSynchronizationStamp(input);
			}
			long stamp = mDocumentProvider.getModificationStamp(input);
			if (stamp != mModificationStamp)
			{
				mModificationStamp = stamp;
				if (stamp != mDocumentProvider.getSynchronizationStamp(input))
				{
					inputChanged = true;
				}
			}
		}

		if (inputChanged)
		{
			Runnable r = new Runnable()
			{
				public void run()
				{
					handleEditorInputChanged();
				}
			};

			// Handled later on the UI thread, after the activation has finished.
			CommonPlugin.asyncExec(r);

		}
	}

	// Deleted input: offer a forced save, asking again if that save is canceled, or close. A
	// delete dialog without Save As only confirms the close. Changed input: after the first
	// activation, ask to reload, then synchronize and reload, or refresh the file locally and
	// reload.
	protected void handleEditorInputChanged()
	{
		Shell shell = getSite().getShell();
		IDocumentProvider provider = mDocumentProvider;
		if (provider == null)
		{
			// editor has programmatically been closed while being activated 
			close(false);
			return; 
		}
		IEditorInput input = getEditorInput();

		String inputName = input.getToolTipText();
		if (provider.isDeleted(input))
		{
			if (isSaveAsAllowed())
			{
				String title = de.dorrevia.mtext.workbench.common.Messages.getString("Editor_error_activated_deleted_save_title");
				String msg = de.dorrevia.mtext.workbench.common.Messages.format("Editor_error_activated_deleted_save_message",
						new Object[] { inputName });
				String[] buttons = { de.dorrevia.mtext.workbench.common.Messages.getString("Editor_error_activated_deleted_save_button_save"),
						de.dorrevia.mtext.workbench.common.Messages.getString("Editor_error_activated_deleted_save_button_close") };
				MessageDialog dialog = new MessageDialog(shell, title, null, msg, MessageDialog.QUESTION, buttons, 0);

				if (dialog.open() == 0)
				{
					IProgressMonitor pm = new NullProgressMonitor();
					performSave(true, pm);
					// A canceled save asks again, so the user ends with either a saved file or a
					// closed editor.
					if (pm.isCanceled())
					{
						handleEditorInputChanged();
					}
				}
				else
				{
					close(false);
				}
			} else {
				String title = de.dorrevia.mtext.workbench.common.Messages.getString("Editor_error_activated_deleted_close_title");
				String msg = de.dorrevia.mtext.workbench.common.Messages.format("Editor_error_activated_deleted_close_message",
						new Object[] { inputName });
				if (MessageDialog.openConfirm(shell, title, msg)) {
					close(false);
				}
			}
		}
		else
		{
			String title = de.dorrevia.mtext.workbench.common.Messages.getString("Editor_error_activated_outofsync_title");
			String msg = de.dorrevia.mtext.workbench.common.Messages.format("Editor_error_activated_outofsync_message",
					new Object[] { inputName });
			if (mHasBeenActivated && MessageDialog.openQuestion(shell, title, msg))
			{
				try
				{
					if (provider instanceof IDocumentProviderExtension)
					{
						IDocumentProviderExtension extension = (IDocumentProviderExtension) provider;
						extension.synchronize(input);

						// The provider is brought back in sync before the document is read again.
						reloadFromSource();
					}
					else
					{
						doCompleteRefresh();
					}
				}
				catch (CoreException x)
				{
					IStatus status = x.getStatus();
					if (status == null || status.getSeverity() != IStatus.CANCEL)
					{
						title = de.dorrevia.mtext.workbench.common.Messages.getString("Editor_error_refresh_outofsync_title");
						msg = de.dorrevia.mtext.workbench.common.Messages.format("Editor_error_refresh_outofsync_message",
								new Object[] { inputName });
						ErrorDialog.openError(shell, title, msg, x.getStatus());
					}
				}
			}
		}
	}

    private void setActivated(boolean activated)
    {
        mHasBeenActivated = activated;
    }

    // Refreshes the input file from disk at depth zero, then reloads; failures show an error
    // dialog. Precondition: the input adapts to IFile.
    private void doCompleteRefresh()
    {
        IEditorInput input = getEditorInput();

        try
        {
            IFile file = (IFile) input.getAdapter(IFile.class);
            file.refreshLocal(IResource.DEPTH_ZERO, null);
            reloadFromSource();
        }
        catch (CoreException e)
        {
            CommonPlugin.errorMessage(AbstractDocumentEditor.class, de.dorrevia.mtext.workbench.common.Messages.getString("Editor_refresh_error"), e.getLocalizedMessage());
        }

    }

    public boolean isAutoUpdateActive()
    {
        return mAutoUpdateActive;
    }

    private PositionsMap mPositionsMap;

	private List<ActionHandler> mHandlers = new ArrayList<ActionHandler>();

	private List<IHandlerActivation> mHandlerActivations = new ArrayList<IHandlerActivation>();

	private IContextActivation mEditorContext;

    public void setPositionsMap(PositionsMap positionsMap)
    {
        // Null is ignored; otherwise the entries are copied into the map the Swing editor already
        // holds.
        if (positionsMap != null)
        {
            mPositionsMap.assign(positionsMap);
        }
    }

    public void unregisterActionHandler(ActionHandler actionHandler)
    {
        mHandlers.remove(actionHandler);
    }

    // A handler registered after activateHandlers has run takes effect only after a deactivate and
    // a new activate.
    public void registerActionHandler(ActionHandler actionHandler)
    {
        mHandlers.add(actionHandler);
    }

    public void activateHandlers()
    {
        // Skipped while activations exist, so a second call never activates handlers twice.
        if (mHandlerActivations.isEmpty())
        {
            IHandlerService handlerService = (IHandlerService) getSite().getService(IHandlerService.class);
            for (ActionHandler handler : mHandlers)
            {
                mHandlerActivations.add(handlerService.activateHandler(
                    handler.getAction().getActionDefinitionId(), handler));
            }
        }
    }

    public void deactivateHandlers()
    {
        IHandlerService handlerService = (IHandlerService) getSite().getService(IHandlerService.class);
        for (IHandlerActivation handlerActivation : mHandlerActivations)
        {
            handlerService.deactivateHandler(handlerActivation);
        }
        // The list is cleared, so the next activateHandlers call activates every handler again.
        mHandlerActivations.clear();
    }

    private void asyncRequestSWTFocus()
    {
        // Posted to the SWT thread; the null check covers the editor being disposed before the
        // runnable runs.
        CommonPlugin.asyncExec(new Runnable()
        {
            @Override
            public void run()
            {
                if (mEditorComposite != null)
                {
                    mEditorComposite.forceFocus();
                }
            }
        });
    }
    
    public Document getDocument()
    {
        // Null without an editor or before a document is opened.
        return mEditor == null ? null : mEditor.getDocument();
    }

	@Override
	public IPropertySource getPropertySource(Object object) {
		// Always null, so no properties are offered for any object.
		return null;
	}

	public IStylesEditingSupport getStylesEditingSupport() {
		return mStylesEditingSupport;
	}

	public void setStylesEditingSupport(IStylesEditingSupport stylesEditingSupport) {
		// Attaching a support makes paragraph style changes from the Swing editor go through it.
		mStylesEditingSupport = stylesEditingSupport;
	}


}
