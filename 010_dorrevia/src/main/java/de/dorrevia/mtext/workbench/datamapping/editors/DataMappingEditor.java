/*
 * Edits a data mapping file in a multi-page workbench editor. The model is read from the workspace
 * file once, in createPages, and shared by four pages: a mapping form, a parameters page, a
 * read-only stylesheet generated from the model, and a temporary result tree. Page edits report
 * back through an inner adapter that marks the editor dirty. Saving writes the model into the file
 * and then stores the mapping properties. A document provider, reconnected on every input change,
 * reports deletion and moves, and an activation listener checks on activation whether the file
 * changed outside the editor.
 */
package de.dorrevia.mtext.workbench.datamapping.editors;

import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.format.datamapping.DataMappingModel;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.datamapping.StyleSheetConverter;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.misc.XmlPrintWriter;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.InvalidEditorInputException;
import de.dorrevia.mtext.workbench.common.property.ResourceProperties;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.DataMappingWorkbenchLoader;
import de.dorrevia.mtext.workbench.common.util.StringEditorInput;
import de.dorrevia.mtext.workbench.common.views.actions.RefreshAction;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.script.NodeScriptEditor;
import de.dorrevia.mtext.workbench.datamapping.property.DataMappingProperties;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.operations.IWorkbenchOperationSupport;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.texteditor.DocumentProviderRegistry;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IDocumentProviderExtension;
import org.eclipse.ui.texteditor.IDocumentProviderExtension3;
import org.eclipse.ui.texteditor.IDocumentProviderExtension5;
import org.eclipse.ui.texteditor.IElementStateListener;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.eclipse.wst.sse.ui.internal.StructuredTextViewer;
import org.xml.sax.SAXException;

/**
 * Markers are not resolved here; gotoMarker hands them to the result page.
 */
public class DataMappingEditor extends MultiPageEditorPart implements IDataMappingEditor, IGotoMarker
{

    /** The unique id of this editor */
    public static final String ID = "de.dorrevia.mtext.workbench.datamapping.editors.DataMappingEditor";

    /** The file extension for mapping file */
    public static final String EXTENSION = "mapping";

    /**
     * The unique name of the content type used by context
     */
    public static final String DATA_MODEL_CONTENT_TYPE =
            "de.dorrevia.mtext.workbench.datamapping.dataMappingContentType";

    /** The page index for the mapping page */
    private int mIndexMappingPage = -1;

    /** The page index for the parameter page */
    private int mIndexParametersPage = -1;

    /** The page index for the stylesheet page */
    private int mIndexStylesheetPage = -1;

    /** The page index for the result page */
    private int mIndexResultPage = -1;

    /** The data mapping model bound to this editor */
    private DataMappingModel mDataMappingModel;

    /** The mapping page */
    private DataMappingEditorPage mMappingPage;

    /** The temporary mapping result viewer */
    private MappingResult mTemporaryDataMappingResultViewer;

    /** The dirty state of this editor */
    private boolean mDirty;

    /** The operation history */
    private IOperationHistory mHistory;

    /** The undo context */
    private IUndoContext context;

    /** The data mapping properties */
    private DataMappingProperties mDataMappingProperties;

    /** The element state listener */
    private IElementStateListener mElementStateListener;

    /** The document provider */
    private IDocumentProvider mDocumentProvider;

    /** The stylesheet editor */
    private StructuredTextEditor mStylesheetEditor;

    /** The parameters page */
    private MappingParametersComposite mParametersPage;

    /**
     * The activation listener that listens when the document editor is activated after a file
     * change has occurred
     */
    ActivationListener mActivationListener;

    /** The time of the last result of the document provider */
    private long mModificationStamp;

    /** Flag indicating that we already have been activated */
    private boolean mHasBeenActivated = false;

    /** The number of errors when overwriting */
    private int mErrorCorrectionOnSave;

    /** The form toolkit shared by the pages */
    private FormToolkit mFormToolkit;

    /**
     * Create the form containing the mapping
     */
    @Override
    protected void createPages()
    {
        // Runs before any page is built, so mHistory is already set when a page reaches it through
        // the adapter.
        createUndoRedoActionsSupport();
        // getFormToolkit makes a new toolkit on each call, so the single instance is kept in
        // mFormToolkit and released in dispose.
        FormToolkit formToolkit = getFormToolkit();
        mFormToolkit = formToolkit;
        // Properties are loaded before the pages are built because the mapping and result pages
        // receive mDataMappingProperties in their constructors. A failed load is only logged, and
        // the same object is still passed on.
        loadDataMappingProperties();
        DataMappingEditorAdapter dataMappingEditorAdapter = new DataMappingEditorAdapter();
        // Must precede page construction, because refreshInput and setInput below read
        // mDataMappingModel. A read failure throws RuntimeException and no page is created.
        loadEditorInput();

        // The mapping page gets the adapter, not the editor. Its edits come back through
        // nodeChanged and end in markDirty.
        mMappingPage =
                new DataMappingEditorPage(getContainer(), dataMappingEditorAdapter, formToolkit,
                        mDataMappingProperties);
        mMappingPage.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        mMappingPage.layout();
        mMappingPage.refreshInput();
        // addPage returns the tab index. pageChange compares against it to decide which page to
        // refresh.
        mIndexMappingPage = addPage(mMappingPage);
        setPageText(mIndexMappingPage, Messages.getString("DataMappingEditor.MAPPING_PAGE"));
        // The parameters page receives the editor itself rather than the adapter.
        mParametersPage = new MappingParametersComposite(getContainer(), this, formToolkit);
        mParametersPage.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        mParametersPage.layout();
        mIndexParametersPage = addPage(mParametersPage);
        setPageText(mIndexParametersPage, Messages.getString("DataMappingEditor.PARAMTERS_PAGE"));
        mParametersPage.setInput(getDataMappingModel());
        mStylesheetEditor = new StructuredTextEditor() {
            @Override
            public boolean isEditable()
            {
                return false;
            }
        };
        // Links the nested text editor to this multi-page part.
        mStylesheetEditor.setEditorPart(this);
        IEditorInput stylesheetInput = getStylesheetInput();
        try
        {
            // If the nested editor cannot be initialised, the error is logged and
            // mIndexStylesheetPage keeps its initial -1.
            mIndexStylesheetPage = addPage(mStylesheetEditor, stylesheetInput);
        }
        catch (PartInitException e)
        {
            CommonPlugin.logError(getClass(), "Error creating stylesheet source editor.", e);
        }
        String labelStylesheetPage = Messages.getString("DataMappingEditor.SOURCE_PAGE");
        setPageText(mIndexStylesheetPage, labelStylesheetPage);
        StructuredTextViewer structuredTextViewer = mStylesheetEditor.getTextViewer();
        structuredTextViewer.setEditable(false);
        // The result page shares the adapter and properties with the mapping page. Its tree is
        // filled only when the user switches to it in pageChange.
        mTemporaryDataMappingResultViewer =
                new MappingResult(getContainer(), dataMappingEditorAdapter, formToolkit,
                        mDataMappingProperties);
        mIndexResultPage = addPage(mTemporaryDataMappingResultViewer);
        setPageText(mIndexResultPage, Messages.getString("dataMapping.temoraryViewer.title"));
    }

    /**
     * Perform the save of the document
     * 
     * @param monitor The progress monitor
     */
    @Override
    public void doSave(IProgressMonitor monitor)
    {
        // The cast relies on init, which rejects any input that is not a FileEditorInput.
        FileEditorInput editorInput = (FileEditorInput) getEditorInput();
        final IFile inputFile = editorInput.getFile();
        DataMappingModel dataMapping = getDataMappingModel();
        // The mapping page is told about the save before the model is serialised below.
        mMappingPage.onSave();
        SubProgressMonitor pm = new SubProgressMonitor(monitor, 3);
        pm.beginTask(Messages.getString("DataMappingEditor.PROGRESS_SAVE"), 3);
        try
        {
            ByteArrayInputOutputStream stream = new ByteArrayInputOutputStream();
            DataMappingWorkbenchLoader.saveDataMappingModel(dataMapping, stream);
            // If validateEdit does not return OK, nothing is written and the monitor is cancelled.
            // The properties are still stored further down, but the editor stays dirty.
            IStatus status = CommonPlugin.validateEdit(inputFile);
            if (status.isOK())
            {
                try
                {
                    // force is off here, so setContents can fail when the workspace file is out of
                    // sync with the file system. That failure leads into handleExceptionOnSave.
                    inputFile.setContents(stream.toInputStream(), IResource.KEEP_HISTORY, monitor);
                }
                catch (CoreException e)
                {
                    // handleExceptionOnSave returns true only when the user agrees to overwrite.
                    // The retry then passes force=true and keepHistory=true.
                    if (handleExceptionOnSave(e, monitor))
                    {
                        try
                        {
                            inputFile.setContents(stream.toInputStream(), true, true, monitor);
                        }
                        catch (CoreException e1)
                        {
                            // A second failure cancels the save and returns before the properties
                            // are stored. The finally block still calls pm.done.
                            monitor.setCanceled(true);
                            return;
                        }
                    }
                    else
                        monitor.setCanceled(true);
                }
            }
            else
                monitor.setCanceled(true);
            pm.worked(1);
            pm.worked(2);
            // Properties are stored under a one-tick sub-monitor. doSaveProperties cancels that
            // sub-monitor on failure, and the cancel is copied to the outer monitor.
            SubProgressMonitor subPm = new SubProgressMonitor(pm, 1);
            doSaveProperties(subPm);
            if (subPm.isCanceled())
            {
                monitor.setCanceled(true);
                return;
            }
            pm.worked(3);
            // The dirty flag is cleared only when no step cancelled the monitor. Example: the user
            // declines the overwrite, handleExceptionOnSave returns false, the monitor is
            // cancelled, and the editor stays dirty although the properties were stored.
            if (!monitor.isCanceled())
                setDirtyState(false);
        }
        finally
        {
            pm.done();
        }
    }

    /**
     * Saves the properties of the editor
     * 
     * @param progressMonitor The progress monitor or null
     */
    private void doSaveProperties(IProgressMonitor progressMonitor)
    {
        try
        {
            // On failure the user sees an error dialog naming the property file's OS path, and the
            // monitor is cancelled so doSave keeps the editor dirty.
            mDataMappingProperties.store(progressMonitor);
        }
        catch (CoreException exception)
        {
            String title = Messages.getString("Common.ERROR_MESSAGE_TITLE");
            String message = Messages.format("DataMappingEditor.DOCUMENT_SAVE_ERROR",
                    mDataMappingProperties.getPropertyFile().getFullPath().toOSString());
            ErrorDialog.openError(getSite().getShell(), title, message, exception.getStatus());
            progressMonitor.setCanceled(true);
            return;
        }
        progressMonitor.done();
    }

    /**
     * Do save as ...
     */
    @Override
    public void doSaveAs()
    {
        // Do nothing
    }

    /**
     * The <code>DataMappingEditor</code> implementation of this <code>IEditorPart</code> method
     * checks that the input is an instance of <code>FileEditorInput</code>.
     * 
     * @param site The site
     * @param editorInput The input for the editor
     */
    @Override
    public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException
    {
        // super.init runs first so getEditorInput already returns the input named in the exception
        // message below.
        super.init(site, editorInput);
        // Only FileEditorInput is accepted. doSave, loadEditorInput, loadDataMappingProperties and
        // pageChange all cast to it without checking.
        if (!(editorInput instanceof FileEditorInput))
            throw new PartInitException(new InvalidEditorInputException(getEditorInput())
                    .getLocalizedMessage());
        mDirty = false;
        // getTitle returns the input name, so listeners are told the title changed once the input
        // is known.
        firePropertyChange(IWorkbenchPartConstants.PROP_TITLE);
        IPartService partService = site.getWorkbenchWindow().getPartService();
        // The listener registers itself with the part service and the workbench in its own
        // constructor. dispose removes it again.
        mActivationListener = new ActivationListener(partService);
    }

    /**
     * Returns the dirty state of this editor.
     * 
     * @return the dirty state
     */
    @Override
    public boolean isDirty()
    {
        // The flag comes only from setDirtyState, not from the document provider's dirty state.
        return mDirty;
    }

    @Override
    public void markDirty()
    {
        // PROP_DIRTY is fired on every call, even when the editor is already dirty.
        setDirtyState(true);
    }

    /**
     * Set the state of dirty
     * 
     * @param dirty The new state
     */
    public void setDirtyState(boolean dirty)
    {
        mDirty = dirty;
        firePropertyChange(IWorkbenchPartConstants.PROP_DIRTY);
    }

    /**
     * Save as is not supported by this editor.
     */
    @Override
    public boolean isSaveAsAllowed()
    {
        return false;
    }

    /**
     * Load the data mapping model
     */
    private void loadEditorInput()
    {
        // Only the field is replaced here. Nothing in this method passes the new model to the
        // pages that already hold the old one.
        FileEditorInput editorInput = (FileEditorInput) getEditorInput();
        IFile inputFile = editorInput.getFile();
        try
        {
            mDataMappingModel = DataMappingWorkbenchLoader.loadDataMappingModel(inputFile);
        }
        catch (IOException | SAXException | ProviderException e)
        {
            CommonPlugin.logError(getClass(),
                    "Error reading data model " + inputFile.getName() + ": " + e.getMessage());
            // Checked read errors are wrapped so that createPages, and the refresh action, fail
            // instead of continuing without a model.
            throw new RuntimeException(e);
        }
    }

    /**
     * Load the data mapping properties
     */
    private void loadDataMappingProperties()
    {
        FileEditorInput editorInput = (FileEditorInput) getEditorInput();
        IFile inputFile = editorInput.getFile();
        // The properties object is bound to the mapping file itself. load gets a null monitor.
        mDataMappingProperties = new DataMappingProperties(inputFile);
        try
        {
            mDataMappingProperties.load(null);
        }
        catch (CoreException | IOException exception)
        {
            CommonPlugin.logError(getClass(), "loadEditorInput failed", exception);
        }
    }

    /*-------------------------------------------------
     * (non-Javadoc)
     * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
     * ------------------------------------------------
     */
    @Override
    public void setFocus()
    {
        // Focus always goes to the mapping page, whichever tab is showing.
        mMappingPage.setFocus();
    }

    /**
     * Create the support for undo:redo functionality
     */
    private void createUndoRedoActionsSupport()
    {
        // getUndoContext never returns null, so the workbench history is always taken. Each call
        // of getUndoContext builds a new context around this editor; the field keeps the one made
        // here.
        context = getUndoContext();
        if (context != null)
        {
            IWorkbenchOperationSupport operationSupport =
                    PlatformUI.getWorkbench().getOperationSupport();
            IOperationHistory operationHistory = operationSupport.getOperationHistory();
            mHistory = operationHistory;
        }
    }

    /**
     * Get the undo context
     * 
     * @return The undo context
     */
    public IUndoContext getUndoContext()
    {
        return new ObjectUndoContext(this, "Model tree undo context");
    }

    /**
     * Get the operation history
     * 
     * @return The operation history
     */
    public IOperationHistory getOperationHistory()
    {
        return mHistory;
    }

    /**
     * Internal data mapping editor adapter class *
     */
    class DataMappingEditorAdapter
            implements
                IDataModelEditor
    {

        /**
         * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor#getOperationHistory()
         */
        @Override
        public IOperationHistory getOperationHistory()
        {
            // The history belongs to the workbench, not to this editor. Operations are kept apart
            // only by their undo context.
            return DataMappingEditor.this.getOperationHistory();
        }

        /**
         * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor#getUndoContext()
         */
        @Override
        public IUndoContext getUndoContext()
        {
            return DataMappingEditor.this.getUndoContext();
        }

        /**
         * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor#nodeChanged(NodeChangeType)
         */
        @Override
        public void nodeChanged(NodeChangeType type)
        {

            // The single-argument form forwards with no node.
            nodeChanged(type, null);
        }

        @Override
        public void nodeChanged(NodeChangeType type, IDataModelNodeHolder node)
        {
            // ERROR_STATE changes do not dirty the editor. Every other change type marks it dirty,
            // whatever the node.
            if (type == NodeChangeType.ERROR_STATE)
                return;
            markDirty();
        }

        /**
         * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor#getTitle()
         */
        @Override
        public String getTitle()
        {

            return DataMappingEditor.this.getTitle();
        }

        /**
         * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor#getEditorInput()
         */
        @Override
        public IEditorInput getEditorInput()
        {

            return DataMappingEditor.this.getEditorInput();
        }

        /**
         * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor#getResourceProperties()
         */
        @Override
        public ResourceProperties getResourceProperties()
        {

            // Returns the instance loaded in createPages, so changes made through it are stored by
            // doSaveProperties on save.
            return mDataMappingProperties;
        }

        /**
         * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor#getEditorPart()
         */
        @Override
        public IEditorPart getEditorPart()
        {

            return DataMappingEditor.this;
        }

        /**
         * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor#getDataModelEditorCompositeListeners()
         */
        @Override
        public List getDataModelEditorCompositeListeners()
        {

            // A raw, immutable empty list: callers can read it, but adding to it throws
            // UnsupportedOperationException.
            return Collections.EMPTY_LIST;
        }

        /**
         * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor#getEditedFile()
         */
        @Override
        public IFile getEditedFile()
        {
            // init only accepts FileEditorInput, which is an IFileEditorInput, so the first branch
            // is taken unless setInput later installed another kind of input.
            IEditorInput editorInput = getEditorInput();
            // Normally the file is stored as a file editor input (IFileEditorInput) if the edited
            // object is a file from the workspace
            if (editorInput instanceof IFileEditorInput)
                return ((IFileEditorInput) editorInput).getFile(); // Convert directly
            // Otherwise we use the path and folder of the data model to extract the file from the
            // workspace
            DataMappingModel dataMappingModel = getDataMappingModel();
            // Fallback trace: path elements ["proj","sub"] with no library subfolder give start 0,
            // project "proj", folder "sub", then the document name. With a library subfolder the
            // first element is skipped, so ["x","proj"] gives project "proj".
            String dataModelFilename = dataMappingModel.getDataModelFilename();
            DocumentName documentName = DocumentName.fromPath(dataModelFilename);
            FolderName folderName = documentName.getFolderName();
            String[] path = folderName.getPathElements();
            int start = folderName.isLibrarySubfolder() ? 1 : 0; // Skip the library subfolder if
                                                                 // existing
            String projectName = path.length > start ? path[start] : "Unknown";
            IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
            // The first folder is always the project for the folder
            Object container = workspaceRoot.getProject(projectName);
            // Walks the remaining elements, going from the project into nested folders. container
            // only ever holds an IProject or an IFolder.
            for (int i = start + 1; i < path.length; i++)
            {
                if (container instanceof IProject)
                    container = ((IProject) container).getFolder(path[i]);
                else
                    // Always remain a folder
                    container = ((IFolder) container).getFolder(path[i]);
            }
            // All containers will remain project or folder
            if (container instanceof IProject)
                return ((IProject) container).getFile(documentName.getName());
            return ((IFolder) container).getFile(documentName.getName());
        }

        @Override
        public ISyntaxElement getSyntaxElement()
        {
            // This adapter offers no syntax element; callers get null.
            return null;
        }

        @Override
        public IDataModelNodeInstanceProvider getDataModelNodeInstanceProvider()
        {
            // No node instance provider is offered; callers get null.
            return null;
        }

        @Override
        public IAction getTranslateAction(Locale locale)
        {
            // Translations are not supported. The translate action, the available translations
            // (null, not an empty list) and the current locale are all null, and setCurrentLocale
            // ignores its argument.
            return null;
        }

        @Override
        public List<Locale> getAvailableTranslations()
        {
            return null;
        }

        @Override
        public Locale getCurrentLocale()
        {
            return null;
        }

        @Override
        public void setCurrentLocale(Locale currentLocale)
        {
        }

        /**
         * Activation of nested editors needs no handling in this editor.
         */
        @Override
        public void activatingNestedEditor()
        {
        }

        @Override
        public void deactivatingNestedEditor()
        {
        }

        @Override
        public NodeScriptEditor.IScriptSaveListener getSaveListener()
        {
            // No script save listener is offered; callers get null.
            return null;
        }

        public <T> T getAdapter(Class<T> adapter)
        {
            // Adapter lookups are answered by the outer editor, so both give the same results.
            return DataMappingEditor.this.getAdapter(adapter);
        }

        public DataMappingModel getMappingModel()
        {
            // Returns the same model instance the editor holds, not a copy.
            return getDataMappingModel();
        }

        @Override
        public IWorkbenchPartSite getSite()
        {
            return DataMappingEditor.this.getSite();
        }
    }

    /**
     * Get the form toolkit
     * 
     * @return the form toolkit
     */
    private FormToolkit getFormToolkit()
    {
        // Display.getCurrent is null outside the UI thread, so this must run on it. The border
        // style applies to controls the toolkit creates later.
        FormToolkit formToolkit = new FormToolkit(Display.getCurrent());
        formToolkit.setBorderStyle(SWT.BORDER);
        return formToolkit;
    }

    /**
     * Return the text that should be displayed as title of this editor, which is the name of the
     * editor input if there is one.
     */
    @Override
    public String getTitle()
    {
        // When an input is set, its name replaces the title the part would otherwise report.
        String title = super.getTitle();
        IEditorInput input = getEditorInput();
        if (input != null)
            return input.getName();
        return title;
    }

    /**
     * Connect the document provider
     * 
     * @param input The editor input used
     */
    private void connectDocumentProvider(IEditorInput input)
    {
        DocumentProviderRegistry registry = DocumentProviderRegistry.getDefault();
        // The registry picks the provider by input type. If none is found, no listener is added
        // and sanityCheckState and handleEditorInputChanged have nothing to work with.
        mDocumentProvider = registry.getDocumentProvider(input);
        if (mDocumentProvider != null)
        {
            try
            {
                // A failed connect is shown to the user, but the provider is kept and the listener
                // is still added.
                mDocumentProvider.connect(input);
            }
            catch (CoreException e)
            {
                CommonPlugin.errorMessage(getClass(),
                        Messages.getString("Common.ERROR_MESSAGE_TITLE"), e.getLocalizedMessage());
            }
            // The listener receives deletion and move events for the input.
            mElementStateListener = new ElementStateListener();
            mDocumentProvider.addElementStateListener(mElementStateListener);
        }
    }

    /**
     * Disconnect the document provider
     * 
     * @param input The editor input used
     */
    private void disconnectDocumentProvider(IEditorInput input)
    {
        if (mDocumentProvider != null)
        {
            // The listener is removed before disconnecting. Clearing both fields makes later state
            // checks see no provider.
            mDocumentProvider.removeElementStateListener(mElementStateListener);
            mDocumentProvider.disconnect(input);
            mDocumentProvider = null;
            mElementStateListener = null;
        }
    }

    /**
     * Element states listener, e.g. if the object to be edited is deleted.
     * 
     */
    private class ElementStateListener
            implements
                IElementStateListener
    {

        /**
         * @see org.eclipse.ui.texteditor.IElementStateListener#elementDirtyStateChanged(java.lang.
         *      Object, boolean)
         */
        @Override
        public void elementDirtyStateChanged(Object element, boolean isDirty)
        {
            // nothing
        }

        /**
         * @see org.eclipse.ui.texteditor.IElementStateListener#elementContentAboutToBeReplaced(java
         *      .lang.Object)
         */
        @Override
        public void elementContentAboutToBeReplaced(Object element)
        {
            // nothing
        }

        /**
         * @see org.eclipse.ui.texteditor.IElementStateListener#elementContentReplaced(java.lang.
         *      Object)
         */
        @Override
        public void elementContentReplaced(Object element)
        {
            // nothing
        }

        /**
         * @see org.eclipse.ui.texteditor.IElementStateListener#elementDeleted(java.lang.Object)
         */
        @Override
        public void elementDeleted(Object element)
        {
            // Only events about the current input matter. Deletion closes the editor without
            // saving, asynchronously through close.
            if (element == null || !element.equals(getEditorInput()))
                return;
            close(false);
        }

        /**
         * @see org.eclipse.ui.texteditor.IElementStateListener#elementMoved(java.lang.Object,
         *      java.lang.Object)
         */
        @Override
        public void elementMoved(final Object originalElement, final Object movedElement)
        {

            IEditorInput editorInput = getEditorInput();
            // Moves of other elements are ignored.
            if (originalElement == null || !originalElement.equals(editorInput))
                return;

            // The reaction runs later on the UI thread. The casts assume the provider reports
            // editor inputs as its elements.
            Runnable r = new Runnable() {
                public void run()
                {
                    IEditorInput originalEditorInput = (IEditorInput) originalElement;
                    IEditorInput movedEditorInput = (IEditorInput) movedElement;

                    // canHandleMove returns true here, so the editor switches to the moved input.
                    // A subclass returning false makes it close with save instead.
                    if (canHandleMove(originalEditorInput, movedEditorInput))
                        setInput(movedEditorInput);
                    else
                        close(true);
                }
            };
            CommonPlugin.asyncExec(r);
        }

    }

    @Override
    protected void setInput(IEditorInput input)
    {
        // The old input must be read before super.setInput replaces it, so the provider can be
        // disconnected from it. If no provider is connected yet, that step does nothing.
        IEditorInput oldInput = getEditorInput();
        super.setInput(input);
        updateDocumentProvider(oldInput, input);
    }

    @Override
    protected void setInputWithNotify(IEditorInput input)
    {
        IEditorInput oldInput = getEditorInput();
        // Same order as setInput: capture the old input, replace it, then reconnect the provider.
        super.setInputWithNotify(input);
        updateDocumentProvider(oldInput, input);
    }

    public void dispose()
    {
        // The provider is released first, while getEditorInput still returns the connected input.
        IEditorInput oldInput = getEditorInput();
        if (oldInput != null)
            disconnectDocumentProvider(oldInput);

        if (mActivationListener != null)
        {
            // The part listener is removed here, and ActivationListener.dispose removes it again
            // together with the window listener.
            getSite().getWorkbenchWindow().getPartService().removePartListener(mActivationListener);
            mActivationListener.dispose();
            mActivationListener = null;
        }
        // Pages are disposed before the toolkit they were built with. super.dispose runs last.
        if (mMappingPage != null)
        {
            mMappingPage.dispose();
            mMappingPage = null;
        }
        
        if (mParametersPage != null)
        {
            mParametersPage.dispose();
            mParametersPage = null;
        }
        
        if (mTemporaryDataMappingResultViewer != null)
        {
            mTemporaryDataMappingResultViewer.dispose();
            mTemporaryDataMappingResultViewer = null;
        }

        if (mFormToolkit != null)
        {
            mFormToolkit.dispose();
            mFormToolkit = null;
        }

        super.dispose();
    }

    protected boolean canHandleMove(IEditorInput originalElement, IEditorInput movedElement)
    {
        // Hook for subclasses; this editor always follows a moved file.
        return true;
    }

    protected void updateDocumentProvider(IEditorInput oldInput, IEditorInput newInput)
    {
        // The tab name follows the new input. The provider is reconnected on every change, even
        // when old and new inputs are equal, as with the setInput call in
        // handleEditorInputChanged.
        if (newInput != null)
            setPartName(newInput.getName());
        disconnectDocumentProvider(oldInput);
        connectDocumentProvider(newInput);
    }

    public void close(final boolean save)
    {
        // Closing is deferred, so it happens after the current listener or dialog callback
        // returns. save is passed unchanged to closeEditor.
        CommonPlugin.asyncExec(new Runnable() {

            public void run()
            {
                getSite().getPage().closeEditor(DataMappingEditor.this, save);
            }
        });
    }

    /**
     * Get an editor input for the stylesheet
     * 
     * @return The editor input that will be used for the stylesheet editor
     */
    private IEditorInput getStylesheetInput()
    {
        // The text is copied into the input through toString before the buffer is closed in
        // finally.
        CharArrayReaderWriter stylesheetReaderWriter = getStyleSheetContent();
        try
        {
            DataMappingModel dataMappingModel = getDataMappingModel();
            String dataModelFilename = dataMappingModel.getDataModelFilename();
            String stylesheetBufferName;
            if (!StringUtilities.isEmpty(dataModelFilename))
            {
                // The buffer name uses forward slashes and drops a leading slash. Example:
                // "\proj\m.datamodel" becomes "proj/m.datamodel".
                stylesheetBufferName = dataModelFilename.replace('\\', '/');
                if (stylesheetBufferName.startsWith("/"))
                {
                    stylesheetBufferName = stylesheetBufferName.substring(1);
                }
            }
            else
            {
                // Name used when the mapping names no data model.
                stylesheetBufferName = "input_name.datamodel";
            }
            IEditorInput stylesheetInput =
                    new StringEditorInput(stylesheetBufferName, stylesheetReaderWriter.toString(),
                            false);
            return stylesheetInput;
        }
        finally
        {
            stylesheetReaderWriter.close();
        }
    }

    /**
     * Get the content of the stylesheet as a character buffer
     *
     * @return The character buffer
     */
    private CharArrayReaderWriter getStyleSheetContent()
    {
        // This buffer is returned on success. Each error path replaces it with a fresh buffer
        // holding the error text.
        CharArrayReaderWriter stylesheetReaderWriter = new CharArrayReaderWriter();
        StyleSheetConverter styleSheetConverter =
                new StyleSheetConverter(CommonPlugin.getWorkbenchResourceProvider());
        try
        {
            DataMappingModel dataMappingModel = getDataMappingModel();
            // Empty or whitespace-only data model name: an empty stylesheet is returned and the
            // converter is not used.
            if (StringUtilities.isEmptyWithIgnoreWhiteSpace(dataMappingModel.getDataModelFilename()))
                return new CharArrayReaderWriter();
            // The mapping names its data model by workspace path (/project/file); the workbench's
            // resource provider reads it as \\project\file while the stylesheet is generated.
            String dataModelFilename = dataMappingModel.getDataModelFilename();
            // The filename is rewritten into the form produced by PathUtil.toMTextPath while
            // converting. The path is saved first and set back right after, so the conversion sees
            // it unchanged.
            String dataModelPath = dataMappingModel.getDataModelPath();
            dataMappingModel.setDataModelFilename(PathUtil.toMTextPath(new Path(dataModelFilename), true, false));
            dataMappingModel.setDataModelPath(dataModelPath);
            try
            {
                styleSheetConverter.convert(dataMappingModel, new XmlPrintWriter(stylesheetReaderWriter,
                        true));
            }
            finally
            {
                // Both values are restored even if convert throws, so the model later saved by
                // doSave keeps its original filename.
                dataMappingModel.setDataModelFilename(dataModelFilename);
                dataMappingModel.setDataModelPath(dataModelPath);
            }
        }
        catch (ProviderException exception)
        {
            // The error is logged and also written as text into the buffer, so the read-only
            // stylesheet page shows it instead of staying empty.
            CommonPlugin.logError(getClass(), "Error generating stylesheet from mapping. "
                    + exception.getLocalizedMessage());
            stylesheetReaderWriter = new CharArrayReaderWriter();
            try
            {
                // A write failure on the in-memory buffer is ignored and leaves it empty.
                stylesheetReaderWriter.write(Messages
                        .getString("DataMappingEditor_ERROR_GENERATING")
                        + exception.getLocalizedMessage());
            }
            catch (IOException e)
            {
                // Ignore
            }
        }
        catch (IOException exception)
        {
            CommonPlugin.logError(getClass(), "Error generating stylesheet from mapping. "
                    + exception.getLocalizedMessage());
            stylesheetReaderWriter = new CharArrayReaderWriter();
            try
            {
                stylesheetReaderWriter.write(Messages
                        .getString("DataMappingEditor_ERROR_GENERATING")
                        + exception.getLocalizedMessage());
            }
            catch (IOException e)
            {
                // Ignore
            }
        }
        return stylesheetReaderWriter;
    }

    /**
     * Get the active data mapping model
     * 
     * @return The data mapping model
     */
    private DataMappingModel getDataMappingModel()
    {
        // All pages and save work on this one shared instance.
        return mDataMappingModel;
    }

    /**
     * Switch between the pages of the editor
     * 
     * @param newPageIndex The new page index the editor will change to
     */
    @Override
    protected void pageChange(int newPageIndex)
    {
        super.pageChange(newPageIndex);
        IFile mappingFile = ((FileEditorInput) getEditorInput()).getFile();
        // Problems for the mapping file are cleared on the result page on every tab switch,
        // whichever page is chosen.
        mTemporaryDataMappingResultViewer.clearProblems(mappingFile);
        if (newPageIndex == mIndexStylesheetPage)
        {
            IEditorInput stylesheetInput = mStylesheetEditor.getEditorInput();
            IDocumentProvider documentProvider = mStylesheetEditor.getDocumentProvider();
            IDocument document = documentProvider.getDocument(stylesheetInput);
            // The stylesheet is regenerated from the current model each time its tab is shown, so
            // it reflects edits made since the last visit.
            String newStylesheetContent = getStyleSheetContent().toString();
            // Only replace the content if it has changed
            String currentContent = document.get();
            // The length comparison is a quick first check. Equal text leaves the document
            // untouched. Example: lengths 120 and 120 with the same text mean no set call.
            int currentLen = currentContent.length();
            int newLen = newStylesheetContent.length();
            if (currentLen != newLen || !currentContent.equals(newStylesheetContent))
                document.set(newStylesheetContent);
        }
        else if (newPageIndex == mIndexResultPage)
        {
            // The tree is rebuilt from the mapping page's data source and the current model only
            // when the result tab is opened.
            DataSource source = mMappingPage.getDataSource();
            DataMappingModel translation = getDataMappingModel();
            mTemporaryDataMappingResultViewer.refreshTree(source, translation);
        }
        else if (newPageIndex == mIndexParametersPage)
        {
        	// The parameters page rereads its state each time its tab is opened.
        	mParametersPage.refresh();
        }
    }

    // ---------------------------------------------------------------------------
    /**
     * Listener class to handle activation from outside the editor
     */
    class ActivationListener
            implements
                IPartListener,
                IWindowListener
    {

        /**
         * The most recently activated part; cleared on deactivation, so a window activation does
         * nothing while another part is active.
         */
        private IWorkbenchPart mActivePart;

        /**
         * Blocks nested calls from starting a second check while sanityCheckState, which may open
         * dialogs, is running.
         */
        private boolean mIsHandlingActivation = false;

        /**
         * Kept so dispose can unregister from the same service it registered with.
         */
        private IPartService mPartService;

        /**
         * Registers for part events and workbench-wide window events as soon as it is created.
         */
        public ActivationListener(IPartService partService)
        {
            mPartService = partService;
            mPartService.addPartListener(this);
            PlatformUI.getWorkbench().addWindowListener(this);
        }

        public void dispose()
        {
            mPartService.removePartListener(this);
            PlatformUI.getWorkbench().removeWindowListener(this);
            mPartService = null;
        }

        public void partActivated(IWorkbenchPart part)
        {
            mActivePart = part;
            // Every part activation is recorded, but handleActivation only checks when this editor
            // is the part.
            handleActivation();
        }

        public void partBroughtToTop(IWorkbenchPart part)
        {
            // we are not interested in this event

        }

        public void partClosed(IWorkbenchPart part)
        {
            // we are not interested in this event

        }

        public void partDeactivated(IWorkbenchPart part)
        {
            mActivePart = null;
        }

        public void partOpened(IWorkbenchPart part)
        {
            // we are not interested in this event

        }

        /**
         * After the first check, mHasBeenActivated is true even if the check threw. That first
         * check therefore runs with the flag false, which suppresses the reload question in
         * handleEditorInputChanged.
         */
        private void handleActivation()
        {
            if (mIsHandlingActivation)
                return;

            if (DataMappingEditor.this.equals(mActivePart))
            {
                mIsHandlingActivation = true;
                try
                {
                    sanityCheckState();
                }
                finally
                {
                    mIsHandlingActivation = false;
                    mHasBeenActivated = true;
                }
            }
        }

        public void windowActivated(IWorkbenchWindow window)
        {
            // Only this editor's own window matters. The check is posted to the display, so it
            // runs after the window activation has finished.
            if (window == getEditorSite().getWorkbenchWindow())
            {
                // Handle the activation asynchronously on the display thread
                window.getShell().getDisplay().asyncExec(new Runnable() {
                    public void run()
                    {
                        handleActivation();
                    }
                });
            }
        }

        public void windowDeactivated(IWorkbenchWindow window)
        {
            // we are not interested in this event
        }

        public void windowClosed(IWorkbenchWindow window)
        {
            // we are not interested in this event
        }

        public void windowOpened(IWorkbenchWindow window)
        {
            // we are not interested in this event
        }

    }

    /**
     * Checks whether the content of the document has been modified or deleted to reflect it in the
     * editor.
     */
    protected void sanityCheckState()
    {

        // Without a connected provider there is nothing to compare, so no check is made.
        IEditorInput editorInput = getEditorInput();
        if (mDocumentProvider == null)
            return;
        if (mDocumentProvider instanceof IDocumentProviderExtension3)
        {
            IDocumentProviderExtension3 extension = (IDocumentProviderExtension3) mDocumentProvider;
            // An external change is reported once per new stamp. Example: stamp 1700 differs from
            // the stored value, is remembered, and an unsynchronised file triggers
            // handleEditorInputChanged; the next activation with 1700 does nothing.
            long lastModified = mDocumentProvider.getModificationStamp(editorInput);
            if (lastModified != mModificationStamp)
            {
                mModificationStamp = lastModified;
                if (!extension.isSynchronized(editorInput))
                    handleEditorInputChanged();
            }
        }
        else
        {
            if (mModificationStamp == -1)
                mModificationStamp = mDocumentProvider.getSynchronizationStamp(editorInput);
            // Without Extension3, out of sync means the modification stamp differs from the
            // provider's synchronisation stamp.
            long lastModified = mDocumentProvider.getModificationStamp(editorInput);
            if (lastModified != mModificationStamp)
            {
                mModificationStamp = lastModified;
                if (lastModified != mDocumentProvider.getSynchronizationStamp(editorInput))
                    handleEditorInputChanged();
            }
        }
    }

    /**
     * Installs a dynamic refresh action with this editor's actions.
     */
    protected void installRefreshAction()
    {
        // The refresh handler only reloads the model field through loadEditorInput, which throws
        // RuntimeException on a read failure.
        IAction refresh = new RefreshAction() {
            public void run()
            {
                loadEditorInput();
            }
        };

        // install refresh action as action_refresh global action
        getEditorSite().getActionBars().setGlobalActionHandler(ITextEditorActionConstants.REFRESH,
                refresh);
    }

    protected void handleEditorInputChanged()
    {

        Shell shell = getSite().getShell();
        IDocumentProvider provider = mDocumentProvider;
        // Without a provider the state cannot be checked, so the editor closes without saving.
        if (provider == null)
        {
            close(false);
            return;
        }

        IEditorInput editorInput = getEditorInput();
        String inputName = editorInput.getToolTipText();

        if (provider.isDeleted(editorInput))
        {
            // isSaveAsAllowed returns false here, so the close-confirmation branch is taken. The
            // save-or-close question appears only when a subclass allows Save As.
            if (isSaveAsAllowed())
            {

                String title =
                        de.dorrevia.mtext.workbench.common.Messages
                                .getString("Editor_error_activated_deleted_save_title"); //$NON-NLS-1$
                String msg =
                        de.dorrevia.mtext.workbench.common.Messages
                                .format(
                                        "Editor_error_activated_deleted_save_message", new Object[]{inputName}); //$NON-NLS-1$
                String[] buttons =
                        new String[]{
                            de.dorrevia.mtext.workbench.common.Messages
                                    .getString("Editor_error_activated_deleted_save_button_save"), //$NON-NLS-1$
                            de.dorrevia.mtext.workbench.common.Messages
                                    .getString("Editor_error_activated_deleted_save_button_close")}; //$NON-NLS-1$

                MessageDialog dialog =
                        new MessageDialog(shell, title, null, msg, MessageDialog.QUESTION, buttons,
                                0);

                // Button 0 is save. If the save is cancelled, the method calls itself and asks
                // again, until the file is saved or the editor is closed.
                if (dialog.open() == 0)
                {
                    IProgressMonitor pm = new NullProgressMonitor();
                    doSave(pm);
                    if (pm.isCanceled())
                        handleEditorInputChanged(); // saving was canceled, ask again
                }
                else
                {
                    close(false);
                }

            }
            else
            {

                String title =
                        de.dorrevia.mtext.workbench.common.Messages
                                .getString("Editor_error_activated_deleted_close_title"); //$NON-NLS-1$
                String msg =
                        de.dorrevia.mtext.workbench.common.Messages
                                .format(
                                        "Editor_error_activated_deleted_close_message", new Object[]{inputName}); //$NON-NLS-1$
                // OK closes without saving. Cancel leaves the editor open on the deleted file.
                if (MessageDialog.openConfirm(shell, title, msg))
                    close(false);
            }

        }
        else
        {

            String title =
                    de.dorrevia.mtext.workbench.common.Messages
                            .getString("Editor_error_activated_outofsync_title"); //$NON-NLS-1$
            String msg =
                    de.dorrevia.mtext.workbench.common.Messages
                            .format(
                                    "Editor_error_activated_outofsync_message", new Object[]{inputName}); //$NON-NLS-1$

            // Only synchronize (by reloading) if it has been activated before
            if (mHasBeenActivated && MessageDialog.openQuestion(shell, title, msg))
                try
                {
                    if (provider instanceof IDocumentProviderExtension)
                    {
                        IDocumentProviderExtension extension =
                                (IDocumentProviderExtension) provider;
                        extension.synchronize(editorInput);
                    }
                    else
                    {
                        // Reapplying the same input reconnects the document provider through
                        // updateDocumentProvider.
                        setInput(editorInput);
                    }
                }
                catch (CoreException e)
                {
                    IStatus status = e.getStatus();
                    // A cancelled synchronisation is silent. Any other failure, or a missing
                    // status, shows an error dialog.
                    if (status == null || status.getSeverity() != IStatus.CANCEL)
                    {

                        title =
                                de.dorrevia.mtext.workbench.common.Messages
                                        .getString("Editor_error_refresh_outofsync_title"); //$NON-NLS-1$
                        msg =
                                de.dorrevia.mtext.workbench.common.Messages
                                        .format(
                                                "Editor_error_refresh_outofsync_message", new Object[]{inputName}); //$NON-NLS-1$

                        ErrorDialog.openError(shell, title, msg, e.getStatus());
                    }
                }
        }
    }

    /**
     * Invoke this if it is possible to synchronize, in other words by now the editor has been set
     * up already
     */
    public void setActivated(boolean activated)
    {
        // Switches whether the out-of-sync reload question can be asked.
        mHasBeenActivated = activated;
    }

    /**
     * Handles problems occurred while saving. If the file is not synchronized, the user is asked
     * whether to overwrite it; otherwise an error is shown and the monitor is canceled.
     *
     * @param exception the exception that occurred while saving
     * @param progressMonitor the progress monitor or null
     * @return <code>true</code> if the file should be saved
     */
    protected boolean handleExceptionOnSave(CoreException exception, IProgressMonitor progressMonitor)
    {
        boolean result = false;
        try
        {
            // The counter is raised for the duration of this call and lowered in finally, so a
            // nested call sees a value above 1 and shows an error instead of asking again.
            mErrorCorrectionOnSave++;
            boolean synced = false;
            IDocumentProvider provider = mDocumentProvider;
            if (provider instanceof IDocumentProviderExtension3)
            {
                IDocumentProviderExtension3 extension = (IDocumentProviderExtension3) provider;
                // With Extension3 the provider answers directly. Otherwise equal modification and
                // synchronisation stamps count as synchronised.
                synced = extension.isSynchronized(getEditorInput());
            }
            else
            {
                long currentModificationStamp = provider.getModificationStamp(getEditorInput());
                long synchStamp = provider.getSynchronizationStamp(getEditorInput());
                synced = currentModificationStamp == synchStamp;
            }
            // Overwrite is offered only if the provider calls the error a sync problem, this is
            // the outermost call, and the file is out of sync. A provider without Extension5
            // always takes the error path.
            if (isNotSynchronizedException(exception) && mErrorCorrectionOnSave == 1 && !synced)
            {
                String title = Messages.getString("Common.ERROR_MESSAGE_TITLE");
                String msg = Messages.format("DataMappingEditor.CONFIRM_OVERWRITE", getEditorInput().getToolTipText());
                // Yes returns true, and doSave then retries the write with force.
                result = MessageDialog.openQuestion(getSite().getShell(), title, msg);
            }
            else
            {
                String title = Messages.getString("Common.ERROR_MESSAGE_TITLE");
                String message = Messages.format("DataMappingEditor.DOCUMENT_SAVE_ERROR",
                        getEditorInput().getToolTipText());
                ErrorDialog.openError(getSite().getShell(), title, message, exception.getStatus());
                // Unlike doSaveProperties, this method accepts a null monitor.
                if (progressMonitor != null)
                    progressMonitor.setCanceled(true);
            }
        }
        finally
        {
            mErrorCorrectionOnSave--;
        }
        return result;
    }

    /**
     * Tells whether the given exception is caused by a synchronization problem.
     *
     * @param ex the exception to examine
     * @return <code>true</code> if the exception indicates a synchronization problem
     */
    private boolean isNotSynchronizedException(CoreException ex)
    {
        if (mDocumentProvider instanceof IDocumentProviderExtension5)
        {
            // Only Extension5 providers can classify the error. For all others this returns false.
            return ((IDocumentProviderExtension5) mDocumentProvider).isNotSynchronizedException(
                    getEditorInput(), ex);
        }
        return false;
    }

    /**
     * Performs the save and handles errors appropriately.
     *
     * @param forceSaving <code>true</code> if the saving is enforced and must not be canceled
     * @param progressMonitor the progress monitor to be used
     */
    protected void performSave(boolean forceSaving, IProgressMonitor progressMonitor)
    {

        // Saves through the document provider rather than by serialising the model as doSave does.
        // Without a provider it does nothing.
        if (mDocumentProvider == null)
            return;

        try
        {

            // aboutToChange and changed bracket the save, and changed runs in finally even when
            // saving fails.
            mDocumentProvider.aboutToChange(getEditorInput());
            IEditorInput editorInput = getEditorInput();
            mDocumentProvider.saveDocument(progressMonitor, editorInput, mDocumentProvider
                    .getDocument(editorInput), forceSaving);

        }
        catch (CoreException x)
        {

            IStatus status = x.getStatus();
            // A cancelled save is silent. Other failures go through handleExceptionOnSave, whose
            // true result is not acted on here.
            if (status == null || status.getSeverity() != IStatus.CANCEL)
                handleExceptionOnSave(x, progressMonitor);

        }
        finally
        {
            mDocumentProvider.changed(getEditorInput());
        }
    }

    /**
     * The <code>DataMappingEditor</code> implementation of this <code>IGotoMarker</code> method
     * jumps to the marker's position.
     * 
     * @param marker the <code>IMarker</code> to go to
     */
    public void gotoMarker(IMarker marker)
    {
        // The marker is passed to the result page; this editor does not switch tabs itself.
        mTemporaryDataMappingResultViewer.gotoMarker(marker);
    }
}
