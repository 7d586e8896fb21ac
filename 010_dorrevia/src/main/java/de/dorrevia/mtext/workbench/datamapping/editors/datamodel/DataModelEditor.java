package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.AbstractDataModelVisitor;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataNodeSubtypes;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.util.ScriptPathUtil;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.CommonEditorPart;
import de.dorrevia.mtext.workbench.common.editor.InvalidEditorInputException;
import de.dorrevia.mtext.workbench.common.property.ResourceProperties;
import de.dorrevia.mtext.workbench.common.util.DataModelLoader;
import de.dorrevia.mtext.workbench.common.util.JavaScriptSupportUtils;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datamapping.HelpIds;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.script.NodeScriptEditor;
import de.dorrevia.mtext.workbench.datamapping.property.DataMappingProperties;
import de.dorrevia.mtext.workbench.datamapping.util.DataMappingUtils;
import de.dorrevia.mtext.workbench.debug.model.VirtualNodeScriptEditorInput;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.operations.IWorkbenchOperationSupport;
import org.eclipse.ui.operations.OperationHistoryActionHandler;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IAbstractTextEditorHelpContextIds;
import org.eclipse.ui.texteditor.IElementStateListener;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.MarkerUtilities;
import org.xml.sax.SAXException;

/**
 * The data model editor.
 */
public class DataModelEditor extends CommonEditorPart implements IGotoMarker, IDataModelEditor, NodeScriptEditor.IScriptSaveListener {

    /** The editor id. */
    public static final String ID = "de.dorrevia.mtext.workbench.datamapping.editors.DataModelEditor";

    /** We use the file extension "datamodel". */
    public static final String EXTENSION = "datamodel";

    /** The data model content type id. */
    public static final String DATA_MODEL_CONTENT_TYPE = "de.dorrevia.mtext.workbench.datamapping.dataModelContentType";

    /** The page responsible for the UI. */
    private DataModelEditorComposite mEditorComposite;
    /** The toolkit of the page, disposed with the editor. */
    private FormToolkit mFormToolkit;

    /** The operation history. */
    private IOperationHistory mHistory;
    /** The undo context. */
    private IUndoContext mUndoContext;
    /** Map from id to action. */
    private Map<String, IAction> fActions = new HashMap<String, IAction>(10);

    /** True if the editor's data has been modified. */
    private boolean isDirty;

    /** The data model resource properties. */
    private ResourceProperties mDataModelResourceProperties;
    /** Request for selecting a node defined by a path. */
    private String mRequestedNodePath;
    /** True while data model is saved. */
    private boolean mDataModelSaving = false;

    /** The sub types of data nodes. */
    private DataNodeSubtypes mSubtypes;

    /** {@inheritDoc} */
    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        super.init(site, input);
        // Only FileEditorInput is accepted here, and doSave relies on this when it casts the
        // input.
        if (input instanceof FileEditorInput == false) {
            throw new PartInitException(new InvalidEditorInputException(input).getLocalizedMessage());
        }

        // Subtypes are built once per init from the workbench resource provider.
        mSubtypes = new DataNodeSubtypes(CommonPlugin.getWorkbenchResourceProvider());
        isDirty = false;
        firePropertyChange(PROP_TITLE);
    }

    @Override
    public Object getAdapter(Class adapter) {
        if (ITextEditor.class.equals(adapter)) {
            if (mRequestedNodePath != null) {
                String path = mRequestedNodePath;
                // The requested path is cleared before it is used, so the selection happens once.
                // Later ITextEditor adapter requests go straight to the superclass.
                mRequestedNodePath = null;
                selectNode(ScriptPathUtil.decodeNodePath(path), true);
                DataModelNode.ScriptType scriptType = ScriptPathUtil.getScriptType(path);
                // For output script types, the cast assumes that selecting the decoded path has
                // made a LeafNodeDetailsComposite the current editor.
                if (scriptType != DataModelNode.ScriptType.NODE) {
                    ((LeafNodeDetailsComposite) mEditorComposite.mCurrentEditor).selectOutputScript(scriptType);
                    return ((LeafNodeDetailsComposite) mEditorComposite.mCurrentEditor).getNodeScriptEditor(scriptType).getScriptEditor();
                } else {
                    return mEditorComposite.getNodeScriptEditorHelper().getScriptEditor();
                }
            }
        }
        return super.getAdapter(adapter);
    }

    /** {@inheritDoc} */
    public DataNodeSubtypes getDataNodeSubtypes() {
        return mSubtypes;
    }

    /** {@inheritDoc} */
    @Override
    public void doSave(IProgressMonitor monitor) {
        DataModelNode dataModel = getModel().getNode();

        // fireSavePerformed calls doSave, so a save that reaches this editor again while one is
        // already running returns at once instead of recursing. The model is read before this
        // check.
        if (mDataModelSaving) {
            return;
        }
        mDataModelSaving = true;
        try {
            FileEditorInput input = (FileEditorInput) getEditorInput();
            final IFile inputFile = input.getFile();

            // The caller's monitor gives this save 3 units. The properties get one unit through
            // their own sub-monitor.
            SubProgressMonitor mainSubProgressMonitor = new SubProgressMonitor(monitor, 3);
            mainSubProgressMonitor.beginTask(Messages.getString("DataModelEditor.PROGRESS_SAVE"), 3);

            try {
                try {
                    // The data model is written on the caller's monitor, not on the sub-monitor.
                    // On success this call already marks that monitor done.
                    doSaveDataModel(monitor, inputFile, dataModel);
                    
                    NodeScriptEditor scriptEditor = mEditorComposite.getNodeScriptEditorHelper().getScriptEditor();
                    if (scriptEditor != null) {
                        scriptEditor.doSave(mainSubProgressMonitor);
                    }
                    mEditorComposite.notifySaved(monitor);
                } catch (CoreException e) {
                    // Failures are logged and cancel the monitor. The properties are still saved
                    // afterwards.
                    CommonPlugin.logError(getClass(), "doSave failed", e);
                    monitor.setCanceled(true);
                } catch (IOException e) {
                    CommonPlugin.logError(getClass(), "doSave failed", e);
                    monitor.setCanceled(true);
                }

                mainSubProgressMonitor.worked(1);
                // The properties are stored even when the data model save failed.
                doSaveProperties(new SubProgressMonitor(mainSubProgressMonitor, 1));
                mainSubProgressMonitor.worked(2);
            } finally {
                mainSubProgressMonitor.done();
            }
            // doSaveDataModel cancels the monitor when the loader reports failure. In that case
            // the editor stays dirty. Logged exceptions cancel it as well.
            if (monitor.isCanceled() == false) {
                setDirtyState(false);
            }
        } finally {
            // The flag is reset in a finally block, so an exception during saving does not block
            // every later save.
            mDataModelSaving = false;
        }
    }

    /**
     * Store the data model into a file. The monitor is canceled if the data
     * model could not be saved.
     * 
     * @param monitor
     *            The progress monitor
     * @param inputFile
     *            The output file.
     * @param dataModel
     *            The data model.
     * @throws IOException
     *             The stream could not be opened.
     * @throws CoreException
     */
    public static void doSaveDataModel(IProgressMonitor monitor, final IFile inputFile, DataModelNode dataModel) throws IOException,
            CoreException {
        // A false result from the loader is reported to callers as cancellation rather than as an
        // exception.
        if (DataModelLoader.saveDataModel(dataModel, inputFile, monitor)) {
            monitor.done();
        } else {
            monitor.setCanceled(true);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void doSaveAs() {
        Shell shell = getSite().getShell();
        IEditorInput input = getEditorInput();
        IProgressMonitor progressMonitor = getProgressMonitor();

        SaveAsDialog dialog = new SaveAsDialog(shell);
        final IFile original = (input instanceof IFileEditorInput) ? ((IFileEditorInput) input).getFile() : null;
        if (original != null) {
            dialog.setOriginalFile(original);
        }
        dialog.create();

        // Cancelling the dialog, or closing it without a path, is reported through the progress
        // monitor.
        if (dialog.open() != Window.OK) {
            if (progressMonitor != null) {
                progressMonitor.setCanceled(true);
            }
            return;
        }

        IPath filePath = dialog.getResult();
        if (filePath == null) {
            if (progressMonitor != null) {
                progressMonitor.setCanceled(true);
            }
            return;
        }

        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        final IFile file = workspace.getRoot().getFile(filePath);
        FileEditorInput newInput = new FileEditorInput(file);
        // The input is switched before writing, so the model goes to the newly chosen file. Dirty
        // state is not changed by this method.
        setInputWithNotify(newInput);

        DataModelNode model = getModel().getNode();
        try {

            doSaveDataModel(progressMonitor, file, model);

        } catch (CoreException e) {
            CommonPlugin.logError(getClass(), "doSaveAs failed", e);
        } catch (IOException e) {
            CommonPlugin.logError(getClass(), "doSaveAs failed", e);
        }

    }

    /** {@inheritDoc} */
    @Override
    public boolean isDirty() {
        return isDirty;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSaveAsAllowed() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void createPartControl(Composite parent) {
        // Undo and redo handlers are created first. This also creates the undo context used by the
        // operation history.
        createUndoRedoActionsSupport();
        FormToolkit formToolkit = getFormToolkit();
        mFormToolkit = formToolkit;
        loadDataModelProperties();
        DataModelEditorPage dataModelEditorPage = new DataModelEditorPage(parent, "data-model-editor-title", "icons/datamodel.gif",
                formToolkit);
        HelpIds.setHelpContextId(dataModelEditorPage, "ID_DataModelEditor");

        Composite client = dataModelEditorPage.getClient();

        DataModelTreeContentProvider dataModelTreeContentProvider = new DataModelTreeContentProvider();
        mEditorComposite = new DataModelEditorComposite(client, this, formToolkit, dataModelTreeContentProvider, true);
        dataModelEditorPage.layout();

        // This runs after mEditorComposite is assigned, because the loaded model is only passed on
        // when the composite exists.
        loadEditorInput();
    }

    /** {@inheritDoc} */
    @Override
    public void setFocus() {
        mEditorComposite.setFocus();
    }

    /**
     * Load the data model.
     */
    private void loadEditorInput() {
        final IFile inputFile = getEditorInputFile();
        IResourceProvider workbenchResourceProvider = CommonPlugin.getWorkbenchResourceProvider();
        DataModelNode dataModel;
        // Any load failure is logged and rethrown unchecked, so part creation fails instead of
        // showing an empty tree.
        try {
            dataModel = DataModelLoader.loadDataModel(inputFile, workbenchResourceProvider);
            // Error states are set on the nodes before the model is handed to the composite.
            setErrorStates(dataModel, inputFile);
        } catch (CoreException e) {
            CommonPlugin.logError(getClass(), "getDataMappingProperties failed", e);
            throw new RuntimeException(e);
        } catch (IOException e) {
            CommonPlugin.logError(getClass(), "getDataMappingProperties failed", e);
            throw new RuntimeException(e);
        } catch (SAXException e) {
            CommonPlugin.logError(getClass(), "getDataMappingProperties failed", e);
            throw new RuntimeException(e);
        } catch (ProviderException e) {
            CommonPlugin.logError(getClass(), "getDataMappingProperties failed", e);
            throw new RuntimeException(e);
        }
        if (mEditorComposite != null) {
            mEditorComposite.setInput(dataModel);
        }
    }

    /**
     * Marks every node that has an error marker on the input file.
     */
    private void setErrorStates(DataModelNode root, IFile inputFile) throws CoreException {
        // Markers of subtypes are included, at any depth below the file.
        IMarker markers[] = inputFile.findMarkers("de.dorrevia.mtext.workbench.datamapping.DatamodelSyntaxError", true, IResource.DEPTH_INFINITE);
        for (IMarker marker : markers) {
            String path = marker.getAttribute("NODE_PATH", "");
            // Only markers with a non-empty node path and error severity mark a node. Warnings and
            // infos are ignored.
            if (path.isEmpty() == false && IMarker.SEVERITY_ERROR == MarkerUtilities.getSeverity(marker)) {
                // The marker path is decoded and looked up with '/' as the separator.
                DataModelNode childNode = root.findChildNode(ScriptPathUtil.decodeNodePath(path), Character.toString('/'), true);
                childNode.setHasErrors(true);
            }
        }
    }

    /**
     * Creates the undo redo actions supports
     * 
     */
    private void createUndoRedoActionsSupport() {

        createUndoRedoActions();
        IWorkbenchOperationSupport support = PlatformUI.getWorkbench().getOperationSupport();
        IOperationHistory history = support.getOperationHistory();
        mHistory = history;
    }

    /**
     * Return this editor's undo context.
     * 
     * @return IUndoContext
     */
    @Override
    public IUndoContext getUndoContext() {
        // The context is created lazily, once per editor. The undo and redo handlers and the model
        // operations share it.
        if (mUndoContext == null) {
            mUndoContext = new ObjectUndoContext(this, "Model tree undo context");
        }
        return mUndoContext;
    }

    @Override
    public IOperationHistory getOperationHistory() {
        return mHistory;
    }

    @Override
    public void nodeChanged(NodeChangeType type) {
        nodeChanged(type, null);
    }

    /**
     * Invoked when a node changes.
     * 
     * @param node
     *            The changed node
     * @param type
     *            The type of node change
     */
    @Override
    public void nodeChanged(NodeChangeType type, IDataModelNodeHolder node) {
        // Error-state changes only refresh the tree. Every other change makes the editor dirty.
        if (type != NodeChangeType.ERROR_STATE) {
            setDirtyState(true);
        }
        mEditorComposite.getContentComposite().getTreeViewer().refresh();
    }

    /**
     * Set this editor dirty or not.
     * 
     * @param dirty
     *            If <code>true</code> the dirty state will be set to true.
     */
    public void setDirtyState(boolean dirty) {
        isDirty = dirty;
        firePropertyChange(PROP_DIRTY);
    }

    /**
     * Return the page.
     * 
     * @return the page
     */
    public DataModelEditorComposite getPage() {
        return mEditorComposite;
    }

    /**
     * Returns the {@link FormToolkit} to be used by the editor.
     * 
     * @return the FormToolkit
     */
    private FormToolkit getFormToolkit() {
        FormToolkit formToolkit = new FormToolkit(Display.getCurrent());
        formToolkit.setBorderStyle(SWT.BORDER);

        return formToolkit;
    }

    /** {@inheritDoc} */
    @Override
    public String getTitle() {
        String result = super.getTitle();
        IEditorInput editorInput = getEditorInput();
        // The input's name takes precedence over the part title once an input is set.
        if (editorInput != null) {
            result = editorInput.getName();
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void doSetInput(IEditorInput input) throws CoreException {
        // The node path of a virtual script input is captured before the input is set. getAdapter
        // consumes it when the text editor adapter is requested.
        if (input instanceof VirtualNodeScriptEditorInput) {
            mRequestedNodePath = ((VirtualNodeScriptEditorInput) input).getNodePath();
        }
        super.doSetInput(input);
        JavaScriptSupportUtils.getInstance().updateProject(input);

        // The composite is still null while the editor is being initialised. Later input changes
        // re-announce the current selection so the details pane follows the new input.
        if (mEditorComposite != null) {
            DataModelNode selectionNode = mEditorComposite.mContentComposite.getSelectionNode();
            mEditorComposite.selectionChanged(selectionNode);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void dispose() {

        if (fActions != null) {
            Iterator<String> iterator = fActions.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Passing null only disposes the old action and never calls setAction, so the key
                // set is not changed while it is being iterated. The map is cleared afterwards.
                registerUndoRedoAction(key, null);
            }
            fActions.clear();
            fActions = null;
        }

        if (mEditorComposite != null) {
            mEditorComposite.dispose();
            mEditorComposite = null;
        }
        if (mFormToolkit != null) {
            mFormToolkit.dispose();
            mFormToolkit = null;
        }

        super.dispose();
    }

    /**
     * Return a status line manager for the editor.
     * 
     * @return the status line manager.
     */
    protected IStatusLineManager getStatusLineManager() {
        return getEditorSite().getActionBars().getStatusLineManager();
    }

    /**
     * Return a progress monitor appropriate for running long running operations
     * in this workbench part.
     * 
     * @return the progress monitor
     */
    protected IProgressMonitor getProgressMonitor() {
        IProgressMonitor pm = null;
        IStatusLineManager manager = getStatusLineManager();
        if (manager != null) {
            pm = manager.getProgressMonitor();
        }
        // This never returns null. Without a status line it falls back to a NullProgressMonitor.
        return pm != null ? pm : new NullProgressMonitor();
    }

    /** {@inheritDoc} */
    public IDataModelNodeHolder getModel() {
        return mEditorComposite.getInput();
    }

    /**
     * Returns the file that corresponds to this resource.
     * 
     * @return the file that corresponds to this resource.
     */
    protected IFile getEditorInputFile() {
        IEditorInput editorInput = getEditorInput();
        if (editorInput != null) {
            // This returns null when the input cannot adapt to a file.
            final IFile file = (IFile) editorInput.getAdapter(IFile.class);
            if (file != null) {
                return file;
            }
        }
        return null;
    }

    /**
     * Get all data sources that are used by this data model.
     * 
     * @return The data sources that are used by this data model.
     */
    @SuppressWarnings("unused")
    private String[] usesReferences() {
        DataModelNode model = getModel().getNode();
        final Set<String> r = new HashSet<String>();
        model.acceptVisit(new AbstractDataModelVisitor() {

            @Override
            public boolean startVisit(DataModelNode node) {
                if (node.isReference()) {
                    String refFile = node.getRefFile();
                    r.add(refFile);
                }
                return true;
            }
        });
        String[] result = r.toArray(new String[r.size()]);
        return result;
    }

    /**
     * Return all reference nodes using a specific mtext data source path.
     * 
     * @param ref
     *            A data source path.
     * @return The reference nodes referring to the given path.
     */
    private List<DataModelNode> getReferenceNodes(String ref) {
        // A blank reference matches no node and returns the shared empty list.
        if (StringUtilities.isEmptyWithIgnoreWhiteSpace(ref)) {
            return Collections.EMPTY_LIST;
        }
        // The workspace path is converted to the mtext form and must equal a node's reference file
        // exactly.
        String mtextRef = DataMappingUtils.toMTextPath(ref);
        DataModelNode model = getModel().getNode();

        final List<DataModelNode> r = new ArrayList<DataModelNode>();
        model.acceptVisit(new AbstractDataModelVisitor() {

            @Override
            public boolean startVisit(DataModelNode node) {
                if (node.isReference()) {
                    String refFile = node.getRefFile();
                    String searchRef = mtextRef;
                    if (searchRef.equals(refFile)) {
                        r.add(node);
                    }
                }
                return true;
            }
        });
        return r;
    }

    /**
     * Get the resource properties for the data mapping file.
     * 
     * @return The data mapping properties.
     */
    public ResourceProperties getResourceProperties() {
        return mDataModelResourceProperties;
    }

    /**
     * Save the properties for the data mapping file.
     * 
     * @param monitor
     *            The progress monitor.
     */
    private void doSaveProperties(IProgressMonitor monitor) {
        try {
            mDataModelResourceProperties.store(monitor);
        } catch (CoreException e) {
            CommonPlugin.logError(getClass(), "doSaveProperties failed", e);
        }
        // The monitor is marked done even when storing the properties failed.
        monitor.done();
    }

    /**
     * Loads the properties for the data mapping file.
     * 
     */
    private void loadDataModelProperties() {
        IFile inputFile = getEditorInputFile();
        mDataModelResourceProperties = new DataMappingProperties(inputFile);
        try {
            // Loading runs without a monitor. Failures are logged and the editor opens with
            // whatever the properties hold.
            mDataModelResourceProperties.load(null);
        } catch (CoreException e) {
            CommonPlugin.logError(getClass(), "loadEditorInput failed", e);
        } catch (IOException e) {
            CommonPlugin.logError(getClass(), "loadEditorInput failed", e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public IEditorPart getEditorPart() {
        return this;
    }

    /** {@inheritDoc} */
    public DataModelNode getNewDataModelNode(String name) {
        return new DataModelNode(name);
    }

    /** {@inheritDoc} */
    public void selectNode(String nodePath, boolean includesRoot) {
        mEditorComposite.selectNode(nodePath, includesRoot);
    }

    /** {@inheritDoc} */
    @Override
    public List getDataModelEditorCompositeListeners() {
        return mEditorComposite.mContentComposite.getListeners();
    }

    /** {@inheritDoc} */
    @Override
    public void gotoMarker(IMarker marker) {
        mEditorComposite.gotoMarker(marker);
    }

    /**
     * Request the selection of a node path; it is selected when the text
     * editor adapter is requested.
     * 
     * @param path
     *            A path to select.
     */
    public void setPath(String path) {
        mRequestedNodePath = path;
    }

    /**
     * Return the file edited by this editor.
     * 
     * @return The file edited by this editor.
     */
    @Override
    public IFile getEditedFile() {
        return getEditorInputFile();
    }

    @Override
    public ISyntaxElement getSyntaxElement() {
        return null;
    }

    @Override
    public IDataModelNodeInstanceProvider getDataModelNodeInstanceProvider() {
        return null;
    }

    /**
     * Return the translate action for a specific locale.
     * 
     * @param locale
     *            The locale.
     * @return An action for translating the data model.
     */
    @Override
    public IAction getTranslateAction(Locale locale) {
        return mEditorComposite.getTranslateAction(locale);
    }

    /**
     * Return the current locale that should be used when getting a dictionary.
     * 
     * @return The current locale.
     */
    @Override
    public Locale getCurrentLocale() {
        return mEditorComposite.getCurrentLocale();
    }

    /**
     * Set the current locale that should be used when getting a dictionary.
     * 
     * @param locale
     *            The current locale.
     */
    @Override
    public void setCurrentLocale(Locale locale) {
        mEditorComposite.setCurrentLocale(locale);
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor#getAvailableTranslations()
     */
    @Override
    public List<Locale> getAvailableTranslations() {
        return mEditorComposite.getAvailableTranslations();
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor#activatingNestedEditor()
     */
    @Override
    public void activatingNestedEditor() {
        if (mEditorComposite != null) {
            mEditorComposite.getContentComposite().deactivateTreeContext();
            mEditorComposite.getContentComposite().deactivateGlobalActions();
        }
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor#deactivatingNestedEditor()
     */
    @Override
    public void deactivatingNestedEditor() {
        if (mEditorComposite != null) {
            mEditorComposite.getContentComposite().activateGlobalActions();
            mEditorComposite.getContentComposite().activateTreeContext();
        }
    }

    @Override
    public NodeScriptEditor.IScriptSaveListener getSaveListener() {
        return this;
    }

    @Override
    public void fireSavePerformed(IProgressMonitor monitor) {
        doSave(monitor);
    }

    @Override
    public void fireSaveAsPerformed() {
        doSaveAs();
    }

    /**
     * Creates the element state listener. When a referenced file is replaced,
     * the reference nodes pointing to it are recreated.
     * 
     * @return the element state listener
     */
    @Override
    protected IElementStateListener createElementStateListener() {

        IElementStateListener parentElementStateListener = super.createElementStateListener();
        return new ElementStateListenerDecorator(parentElementStateListener) {

            @Override
            public void elementContentReplaced(Object element) {
                // Non-editor-input elements are ignored. The file path is read through
                // FileEditorInput.
                if (element instanceof IEditorInput == false) {
                    return;
                }

                String elementString = ((FileEditorInput) element).getFile().getFullPath().toString();
                List<DataModelNode> referenceNodes = getReferenceNodes(elementString);
                if (referenceNodes.isEmpty()) {
                    return;
                }
                DataModelEditorUndoRedoOperations editorUndoRedoOperations = mEditorComposite.getContentComposite().getEditorUndoRedoOperations();
                // Each reference node to the replaced file is rebuilt with the same name,
                // reference path, multiplicity and parent. Its script and description are copied,
                // and the old node is removed only afterwards.
                for (DataModelNode dataModelNode : referenceNodes) {
                    String name = dataModelNode.getName();
                    String refPath = dataModelNode.getRefFile();
                    boolean multiply = dataModelNode.isMultiple();
                    DataModelNode parentNode = dataModelNode.getParentNode();
                    DataModelNode createDataRefModelNode = editorUndoRedoOperations.createDataRefModelNode(name, refPath, multiply, parentNode, dataModelNode, false);
                    createDataRefModelNode.setScript(dataModelNode.getScript());
                    createDataRefModelNode.setDescription(dataModelNode.getDescription());
                    parentNode.removeChild(dataModelNode);

                }
                // The tree is refreshed once, after all reference nodes have been replaced.
                CommonPlugin.asyncExec(new Runnable() {

                    @Override
                    public void run() {
                        mEditorComposite.getContentComposite().refreshTree();
                    }
                });
            }
        };
    }

    /**
     * Open the Java script file in another editor.
     */
    public void openJSFile() {
        IFile file = getJavaScriptFile();
        // A missing script file is created empty, so the editor always opens on an existing file.
        if (!file.exists()) {
            try {
                ByteArrayInputStream source = new ByteArrayInputStream(new byte[] {});
                WorkspaceResourceUtils.createFile(file, source, 0, null);
            } catch (CoreException e) {
                CommonPlugin.logError(this.getClass(), "Error creating javascript data model file", e);

            }
        }
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        try {
            IDE.openEditor(page, file, true);
        } catch (PartInitException e) {
            CommonPlugin.logError(getClass(), "Failed to open editor.", e);
        }

    }

    /**
     * Return the Java script file for the data model.
     * 
     * @return The script file, or <code>null</code> if the model is no
     *         {@link DataModel}.
     */
    private IFile getJavaScriptFile() {
        DataModelNode node = getModel().getNode();
        IFile result = null;
        if (node instanceof DataModel) {
            String jsFileName = ((DataModel) node).getScriptName();
            result = WorkspaceResourceUtils.getFile(jsFileName);
        }
        return result;

    }

    /**
     * Determines whether script exists or not.
     * 
     * @return <code>true</code> if script exists, <code>false</code> otherwise.
     */
    public boolean isJavaScriptResourcePresent() {
        IFile file = getJavaScriptFile();
        // The file is null when the model root is not a DataModel.
        if (file != null && file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Registers an undo / redo action in this editor.
     * 
     * @param actionId
     * @param action
     */
    private void registerUndoRedoAction(String actionId, OperationHistoryActionHandler action) {
        // A previous workbench action under the same id is disposed before replacement. A null
        // action only disposes.
        IAction oldAction = getAction(actionId);
        if (oldAction instanceof ActionFactory.IWorkbenchAction) {
            ((ActionFactory.IWorkbenchAction) oldAction).dispose();
        }
        if (action == null) {
            return;
        }
        setAction(actionId, action);
    }

    /**
     * Returns the action registered with the given action id.
     * 
     * @param actionID
     *            the action id
     * @return the action registered for the given action id or
     *         <code>null</code> if none exists
     */
    public IAction getAction(String actionID) {
        Assert.isNotNull(actionID);
        IAction action = fActions.get(actionID);
        return action;
    }

    /**
     * Adds the given action to the action registry of this editor.
     * <p>
     * Calling this method with an action ID for which an action is already
     * registered replaces the old action with the new one. Calling this method
     * with a <code>null</code> action removes the registered action.
     * </p>
     * 
     * @param actionID
     *            the action id
     * @param action
     *            the action or <code>null</code>
     */
    public void setAction(String actionID, IAction action) {
        Assert.isNotNull(actionID);

        // A null action removes the entry. Otherwise the registry id is applied only if the action
        // has none yet.
        if (action == null) {
            action = fActions.remove(actionID);
        } else {
            if (action.getId() == null) {
                action.setId(actionID);
            }
            fActions.put(actionID, action);
        }
    }

    /**
     * Creates the undo and redo actions for this editor.
     * 
     */
    protected void createUndoRedoActions() {
        IUndoContext undoContext = getUndoContext();

        // getUndoContext always returns a context, so this branch is always taken.
        if (undoContext != null) {
            OperationHistoryActionHandler action = new UndoActionHandler(getEditorSite(), undoContext);
            PlatformUI.getWorkbench().getHelpSystem().setHelp(action, IAbstractTextEditorHelpContextIds.UNDO_ACTION);
            // The definition id binds the handler to the workbench undo command.
            action.setActionDefinitionId(ActionFactory.UNDO.getId());

            registerUndoRedoAction(ActionFactory.UNDO.getId(), action);

            action = new RedoActionHandler(getEditorSite(), undoContext);
            PlatformUI.getWorkbench().getHelpSystem().setHelp(action, IAbstractTextEditorHelpContextIds.REDO_ACTION);
            action.setActionDefinitionId(ActionFactory.REDO.getId());

            registerUndoRedoAction(ActionFactory.REDO.getId(), action);

        }

    }

}
