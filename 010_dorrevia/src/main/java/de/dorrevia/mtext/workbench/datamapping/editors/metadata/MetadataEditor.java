/*
 * Edits the metadata tree of a workspace file: it resolves the file from the editor input, loads
 * it into a root node, shows it in a MetadataEditorComposite, tracks the dirty state and writes
 * the tree back on save. In standalone mode the resource type comes from the file name, while in
 * embedded mode the constructor supplies it and the edited file is swapped for the resource's
 * metadata file. Loading runs from init, before createPartControl builds the composite and hands
 * it the already loaded root; later reloads push the new root into the existing composite. Undo,
 * redo and refresh actions are kept by ID and reached through getAction.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.metadata;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.format.datamapping.DataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.CommonEditorPart;
import de.dorrevia.mtext.workbench.common.editor.InvalidEditorInputException;
import de.dorrevia.mtext.workbench.common.handlers.ErrorHandlerDelegate;
import de.dorrevia.mtext.workbench.common.property.ResourceProperties;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.JavaScriptSupportUtils;
import de.dorrevia.mtext.workbench.common.util.MetadataLoader;
import de.dorrevia.mtext.workbench.common.views.actions.RefreshAction;
import de.dorrevia.mtext.workbench.datamapping.HelpIds;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelEditorPage;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelInstanceEditor;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.MetaDataTreeContentProvider;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.script.NodeScriptEditor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.operations.IWorkbenchOperationSupport;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;

public class MetadataEditor extends CommonEditorPart implements IGotoMarker,
        IDataModelInstanceEditor {
    /**
     * Null before createPartControl and after dispose; most delegating methods below dereference
     * it without a check.
     */
    private MetadataEditorComposite mMetadataEditorComposite;

    private FormToolkit mFormToolkit;

    /**
     * Changed through setDirtyState, except after a reload in doSetInput, where it is reset
     * directly without firing a property change.
     */
    private boolean mIsDirty;

    private IUndoContext mUndoContext;

    private IOperationHistory mHistory;

    /**
     * -1 means no specific resource type: definitions may be added, metadata errors are reported
     * while loading, and the composite gets true as its last constructor argument.
     */
    private int mResType = -1;

    /**
     * Root of the loaded metadata tree; replaced on each reload and handed to the composite.
     */
    private IDataModelNodeHolder mRootNode;

    private boolean mEmbeddedMode;

    /**
     * The file actually read and written, which in embedded mode differs from the file behind the
     * editor input.
     */
    private IFile mMetadataFile;

    /**
     * True only while createPartControl runs, so that setDirtyState ignores changes fired while
     * the controls are being built.
     */
    private boolean mInInit = false;
    
    /**
     * Actions owned by this editor, keyed by action ID; each is removed and, where possible,
     * disposed in dispose.
     */
    private Map<String, IAction> fActions = new HashMap<String, IAction>(10);

    private IAction mRefreshAction;

    /**
     * Embedded mode with a fixed resource type; loadEditorInput never overwrites it in this mode.
     */
    public MetadataEditor(int resType) {
        mEmbeddedMode = true;
        mResType = resType;
    }

    /**
     * Standalone mode; mResType stays -1 until loadEditorInput derives it from the file name.
     */
    public MetadataEditor() {
        mEmbeddedMode = false;
    }

    /**
     * Failures are shown to the user and logged. The dirty flag is cleared only after a successful
     * save, and not if the monitor was cancelled, which doSaveDataModel does when validateEdit
     * refuses the write.
     */
    public void doSave(IProgressMonitor monitor) {
        // Reads the composite's current input, so edits made in the tree are what gets saved.
        MetadataNodeInstance dataModel = getModel();
        try {
            doSaveDataModel(monitor, mMetadataFile, dataModel);
            if (!monitor.isCanceled()) {
                setDirtyState(false);
            }
        } catch (CoreException e) {
            // The dialog receives only the cause, while the log keeps the whole exception.
            CommonPlugin.errorMessage(getClass(), getSite().getWorkbenchWindow().getShell(),
                    Messages.getString("MetadataEditor.ERROR_TITLE"),
                    Messages.getString("MetadataEditor.SAVING_METADATA_FAILED_MESSAGE"),
                    e.getCause());
            CommonPlugin.logError(getClass(), "doSave failed", e);
        } catch (IOException e) {
            CommonPlugin.errorMessage(getClass(), getSite().getWorkbenchWindow().getShell(),
                    Messages.getString("MetadataEditor.ERROR_TITLE"),
                    Messages.getString("MetadataEditor.SAVING_METADATA_FAILED_MESSAGE"),
                    e.getCause());
            CommonPlugin.logError(getClass(), "doSave failed", e);
        }
    }

    /**
     * @see org.eclipse.ui.part.EditorPart#isSaveOnCloseNeeded()
     */
    public boolean isSaveOnCloseNeeded() {
        // Moves focus into the composite before the inherited check, which answers from isDirty.
        setFocus();
        return super.isSaveOnCloseNeeded();
    }

    /**
     * Left empty because isSaveAsAllowed returns false.
     */
    public void doSaveAs() {
    }

    /**
     * setInput loads the metadata here, before any control exists; undo and redo handlers are set
     * up later in createPartControl.
     */
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        setSite(site);
        setInput(input);
        firePropertyChange(IEditorPart.PROP_TITLE);
        createRefreshAction();
    }

    protected void createRefreshAction() {
        // Refreshes only the file itself (depth zero) from disk, then sets the input again; the
        // tree reloads only if the editor is not dirty.
        mRefreshAction = new RefreshAction() {
            public void run() {
                IEditorInput input = MetadataEditor.this.getEditorInput();
                try {
                    IFile file = (IFile) input.getAdapter(IFile.class);
                    if (file != null) {
                        file.refreshLocal(IResource.DEPTH_ZERO, null);
                    }
                } catch (CoreException e) {
                    CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
                }
                MetadataEditor.this.setInput(input);
            }
        };
        registerAction(ActionFactory.REFRESH.getId(), mRefreshAction);
    }

    protected void setInput(IEditorInput input) {
        doSetInput(input, false);
    }

    /**
     * withNotify picks the inherited variant that notifies listeners of the input change. Loading
     * is skipped while dirty, so unsaved edits survive a new input or a refresh.
     */
    public void doSetInput(IEditorInput input, boolean withNotify) {
        if (input != null) {
            setPartName(input.getName());
        }
        if (withNotify) {
            super.setInputWithNotify(input);
        } else {
            super.setInput(input);
        }
        // Hands the input to the JavaScript support on every call, even when loading is skipped.
        JavaScriptSupportUtils.getInstance().updateProject(input);
        if (!isDirty()) {
            loadEditorInput(input);
            mIsDirty = false;
        }
    }

    protected void setInputWithNotify(IEditorInput input) {
        doSetInput(input, true);
    }

    public boolean isDirty() {
        return mIsDirty;
    }

    public boolean isSaveAsAllowed() {
        return false;
    }

    public void createPartControl(Composite parent) {
        // Reset in the finally block, so an exception during setup cannot leave dirty tracking
        // switched off.
        mInInit = true;
        try {
            // The undo context must exist before connectUndoRedoHandler, which does nothing while
            // it is null.
            createUndoRedoActionsSupport();
            connectUndoRedoHandler();
            mFormToolkit = getFormToolkit();
            DataModelEditorPage dataModelEditorPage = new DataModelEditorPage(parent,
                    "DocumentDataBindingEditor.MetadataPage.title", "icons/metadata.gif",
                    mFormToolkit);
            Composite client = dataModelEditorPage.getClient();
            MetaDataTreeContentProvider dataModelTreeContentProvider = new MetaDataTreeContentProvider();
            // The content provider and the composite both take the resource type resolved by
            // loadEditorInput during init.
            dataModelTreeContentProvider.setResourceType(mResType);
            mMetadataEditorComposite = new MetadataEditorComposite(client, this, mFormToolkit,
                    dataModelTreeContentProvider, mResType == -1);
            // mRootNode was loaded in init, because the composite did not exist yet.
            mMetadataEditorComposite.setInput(mRootNode);
            // In embedded mode the composite fills and grabs the space of a grid layout.
            if (mEmbeddedMode) {
                Layout metadataLayout = mMetadataEditorComposite.getLayout();
                if (metadataLayout != null && metadataLayout instanceof GridLayout) {
                    mMetadataEditorComposite.setLayoutData(GridDataFactory.fillDefaults().grab(
                            true, true).create());
                }
            }
            HelpIds.setHelpContextId(dataModelEditorPage, "ID_MetadataEditor");
        } finally {
            mInInit = false;
        }
    }

    /**
     * Serializes into memory before checking validateEdit, so a refused edit leaves the file
     * untouched and only cancels the monitor. The third argument of saveMetadata is true for every
     * file name except METADATAFILENAME.
     */
    public void doSaveDataModel(IProgressMonitor monitor, IFile inputFile,
            MetadataNodeInstance dataModel) throws CoreException, IOException {
        ByteArrayInputOutputStream stream = new ByteArrayInputOutputStream();
        MetadataLoader.saveMetadata(dataModel, stream, !MetadataBuilder.METADATAFILENAME
                .equals(inputFile.getName()));
        IStatus status = CommonPlugin.validateEdit(inputFile);
        if (status.isOK()) {
            ByteArrayInputStream inputStream = stream.toInputStream();
            // A file that did not exist at load time was shown as an empty tree and is created
            // here on first save.
            if (inputFile.exists()) {
                inputFile.setContents(inputStream, IResource.KEEP_HISTORY, monitor);
            } else {
                inputFile.create(inputStream, IResource.KEEP_HISTORY, monitor);
            }
            // After writing, the composite is notified and the resource caches are cleared so that
            // later lookups read the new content.
            mMetadataEditorComposite.notifySaved(monitor);
            CommonPlugin.getInstance().getResourceCaches().clearQueryCache(ResourceType.GENERIC);
            CommonPlugin.getInstance().getResourceCaches().resourceCacheInvalidated();
            monitor.done();
        } else {
            monitor.setCanceled(true);
        }
    }

    private void loadEditorInput(IEditorInput input) {
        try {
            // Falls back to a URI input, mapping the URI path to a workspace file; with neither,
            // the input is rejected.
            mMetadataFile = (IFile) input.getAdapter(IFile.class);
            if (mMetadataFile == null && input instanceof IURIEditorInput) {
                URI uri = ((IURIEditorInput) input).getURI();
                mMetadataFile = ResourcesPlugin.getWorkspace().getRoot().getFile(
                        Path.fromOSString(uri.getPath()));
            }
            if (mMetadataFile == null) {
                throw new InvalidEditorInputException(input);
            }
            if (!mEmbeddedMode) {
                // The resource type comes from the extension before the last one. For
                // orders.datasource.meta, removing the last extension leaves orders.datasource,
                // and datasource (case-insensitive) selects METADATA_RESOURCETYPE_DATASOURCE; a
                // name with a single extension or an unknown one gives -1.
                IPath referencedFile = mMetadataFile.getFullPath().removeFileExtension();
                String realFileExtension = referencedFile.getFileExtension();
                if (realFileExtension == null) {
                    mResType = -1;
                } else if (realFileExtension.equalsIgnoreCase("dataBinding")) {
                    mResType = MetadataNode.METADATA_RESOURCETYPE_DATABINDING;
                } else if (realFileExtension.equalsIgnoreCase("datasource")) {
                    mResType = MetadataNode.METADATA_RESOURCETYPE_DATASOURCE;
                } else if (realFileExtension.equalsIgnoreCase("mtxm")) {
                    mResType = MetadataNode.METADATA_RESOURCETYPE_MODEL;
                } else {
                    mResType = -1;
                }
            } else {
                // Embedded mode edits the metadata file belonging to the resource, not the
                // resource itself.
                mMetadataFile = MetadataLoader.getResourceMetadataFile(mMetadataFile);
            }
            if (mMetadataFile.exists()) {
                boolean reportingMetadataErrors = false;
                // Error reporting is started only for an unspecified type and stopped in the
                // finally block, even when loading throws.
                if (mResType == -1) {
                    reportingMetadataErrors = true;
                    ErrorHandlerDelegate.startMetadataReporting();
                }
                try {
                    mRootNode = MetadataLoader.loadMetadata(mMetadataFile, CommonPlugin
                            .getWorkbenchResourceProvider(), mResType, -1, false, true, false);
                } finally {
                    if (reportingMetadataErrors) {
                        ErrorHandlerDelegate.stopMetadataReporting();
                    }
                }
            } else {
                // A missing file yields empty metadata, serialized and loaded again under the
                // file's path, so the tree has the same kind of root as a loaded file.
                Content content = new Content();
                MetadataLoader.saveMetadata(MetadataBuilder.createEmptyMetadata(), content, true);
                mRootNode = MetadataBuilder.loadMetadata(null, content, CommonPlugin
                        .getWorkbenchResourceProvider(), new DocumentName(
                        PathUtil.toMTextPath(mMetadataFile.getFullPath())), mResType, -1, false,
                        true, false, false);
            }
            // True only on reloads; on the first load the composite is created later and receives
            // mRootNode itself.
            if (mMetadataEditorComposite != null && !mMetadataEditorComposite.isDisposed()) {
                mMetadataEditorComposite.setInput(mRootNode);
            }
            // Undo history for this editor is discarded, since its operations refer to the
            // replaced tree. On the first load from init the history is still null, so this step
            // is skipped.
            IOperationHistory operationHistory = getOperationHistory();
            if (operationHistory != null) {
                operationHistory.dispose(getUndoContext(), true, true, false);
            }
        } catch (CoreException e) {
            CommonPlugin.logError(getClass(), "loadEditorInput failed", e);
            throw new RuntimeException(e);
        } catch (IOException e) {
            CommonPlugin.logError(getClass(), "loadEditorInput failed", e);
            throw new RuntimeException(e);
        } catch (ProviderException e) {
            CommonPlugin.logError(getClass(), "loadEditorInput failed", e);
            throw new RuntimeException(e);
        } catch (InvalidEditorInputException e) {
            throw new RuntimeException(e);
        }
    }

    private void createUndoRedoActionsSupport() {
        // The undo context is bound to this editor instance, while the operation history is shared
        // across the workbench.
        mUndoContext = new ObjectUndoContext(this, "Metadata editor");
        IWorkbenchOperationSupport support = PlatformUI.getWorkbench().getOperationSupport();
        mHistory = support.getOperationHistory();
    }

    public IUndoContext getUndoContext() {
        return mUndoContext;
    }

    private FormToolkit getFormToolkit() {
        // A new toolkit is created for the current display; the instance kept in mFormToolkit is
        // disposed in dispose.
        FormToolkit formToolkit = new FormToolkit(Display.getCurrent());
        formToolkit.setBorderStyle(SWT.BORDER);
        return formToolkit;
    }

    public void setFocus() {
        mMetadataEditorComposite.setFocus();
    }

    /**
     * Removes and disposes any earlier undo and redo handlers before registering new ones, so
     * repeated calls from refresh leave one of each in the map.
     */
    void connectUndoRedoHandler() {
        if (mUndoContext != null) {
            disposeAction(ActionFactory.UNDO.getId());
            disposeAction(ActionFactory.REDO.getId());
            UndoActionHandler undoAction = new UndoActionHandler(getSite(), mUndoContext);
            RedoActionHandler redoAction = new RedoActionHandler(getSite(), mUndoContext);
            registerAction(ActionFactory.UNDO.getId(), undoAction);
            registerAction(ActionFactory.REDO.getId(), redoAction);
        }
    }
    
    private void registerAction(String id, IAction action) {
        fActions.put(id, action);
    }

    private void disposeAction(String id) {
        IAction action = (IAction) fActions.remove(id);
        // Only IWorkbenchAction instances are disposed; other actions are just dropped from the
        // map.
        if (action instanceof ActionFactory.IWorkbenchAction) {
            ((ActionFactory.IWorkbenchAction) action).dispose();
        }
    }
    
    /**
     * Returns the action registered by this editor for the given ID, or else the global
     * action handler of the action bars.
     * 
     * @param actionID
     *            ID of the action
     * @return the action
     */
    public IAction getAction(String actionID) {
        // An action registered here takes precedence over the action bars' global handler; either
        // may yield null.
        IAction action = (IAction) fActions.get(actionID);
        if (action == null) {
            IActionBars actionBars = getEditorSite().getActionBars();
            action = actionBars.getGlobalActionHandler(actionID);
        }
        return action;
    }

    public void setDirtyState(boolean isDirty) {
        // Ignored during createPartControl; otherwise PROP_DIRTY fires on every call, even when
        // the value does not change.
        if (!mInInit) {
            mIsDirty = isDirty;
            firePropertyChange(IEditorPart.PROP_DIRTY);
        }
    }

    public void generalDataChanged() {
        setDirtyState(true);
    }

    public IOperationHistory getOperationHistory() {
        return mHistory;
    }

    public void nodeChanged(IDataModelEditor.NodeChangeType changeType) {
        nodeChanged(changeType, null);
    }

    public void nodeChanged(IDataModelEditor.NodeChangeType changeType, IDataModelNodeHolder node) {
        // Error state changes do not dirty the editor but are still passed on to the composite.
        if (changeType != IDataModelEditor.NodeChangeType.ERROR_STATE) {
            setDirtyState(true);
        }
        mMetadataEditorComposite.nodeChanged(changeType, node);
    }

    public ResourceProperties getResourceProperties() {
        return null;
    }

    public IEditorPart getEditorPart() {
        return this;
    }

    public MetadataNodeInstance getModel() {
        // The cast assumes the composite's input is the MetadataNodeInstance loaded into
        // mRootNode.
        return (MetadataNodeInstance) mMetadataEditorComposite.getInput();
    }

    public void dispose() {
        if (mMetadataEditorComposite != null) {
            mMetadataEditorComposite.dispose();
            mMetadataEditorComposite = null;
        }
        if (mFormToolkit != null) {
            mFormToolkit.dispose();
            mFormToolkit = null;
        }
        // The keys are copied first because disposeAction removes entries, which would break
        // iteration over the live key set.
        String actionIds[] = (String[]) fActions.keySet().toArray(new String[0]);
        for (int i = 0, length = actionIds.length; i < length; i++) {
            String id = actionIds[i];
            disposeAction(id);
        }
        super.dispose();
    }

    public List getDataModelEditorCompositeListeners() {
        return mMetadataEditorComposite.getContentComposite().getListeners();
    }

    public void nodeInstanceChanged(boolean doRefresh) {
        setDirtyState(true);
        if (doRefresh) {
            mMetadataEditorComposite.nodeInstanceChanged();
        }
    }

    public void gotoMarker(IMarker marker) {
        mMetadataEditorComposite.gotoMarker(marker);
    }

    public IFile getEditedFile() {
        return (IFile) getEditorInput().getAdapter(IFile.class);
    }

    public ISyntaxElement getSyntaxElement() {
        return null;
    }

    public IDataModelNodeInstanceProvider getDataModelNodeInstanceProvider() {
        // Each call wraps the current root in a new provider, so the provider does not see a later
        // reload.
        return new DataModelNodeInstanceProvider((DataModelNodeInstance) mRootNode);
    }

    public IAction getTranslateAction(Locale locale) {
        return mMetadataEditorComposite.getTranslateAction(locale);
    }

    public List<Locale> getAvailableTranslations() {
        return mMetadataEditorComposite.getAvailableTranslations();
    }

    public Locale getCurrentLocale() {
        return mMetadataEditorComposite.getCurrentLocale();
    }

    public void setCurrentLocale(Locale currentLocale) {
        mMetadataEditorComposite.setCurrentLocale(currentLocale);
    }

    public void refresh() {
        // Reconnects the undo and redo handlers only while the composite is still alive.
        if (!mMetadataEditorComposite.isDisposed()) {
            connectUndoRedoHandler();
        }
    }

    public void activatingNestedEditor() {
        // When a nested editor activates, this editor gives up its tree context and global
        // actions; deactivating brings back only the global actions.
        if (mMetadataEditorComposite != null) {
            mMetadataEditorComposite.getContentComposite().deactivateTreeContext();
            mMetadataEditorComposite.getContentComposite().deactivateGlobalActions();
        }
    }

    public void deactivatingNestedEditor() {
        if (mMetadataEditorComposite != null) {
            mMetadataEditorComposite.getContentComposite().activateGlobalActions();
        }
    }

    public NodeScriptEditor.IScriptSaveListener getSaveListener() {
        return null;
    }

    public String getMetadataFileName() {
        // Null until an input has been loaded.
        if (mMetadataFile != null) {
            return mMetadataFile.getName();
        }
        return null;
    }

    public IFile getMetadataFile() {
        return mMetadataFile;
    }
    
    public boolean isAddingDefinitionEnabled() {
        // adding definitions is only allowed when no specific resource type is set
        if (mResType == -1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean selectNode(String nodePath, boolean includesRoot) {
        // Returns the composite's result for the node path; includesRoot is passed through
        // unchanged.
        return mMetadataEditorComposite.selectNode(nodePath, includesRoot);
    }
}
