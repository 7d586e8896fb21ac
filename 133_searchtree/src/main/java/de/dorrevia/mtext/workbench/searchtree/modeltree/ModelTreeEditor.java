/*
 * Eclipse editor for a project's whole search tree, stored in modelsearchtree.mst (model lists) or
 * templatetree.mst (templates). init redirects any tree file that is opened to its project's full
 * tree file and remembers the opened file's path as the initial selection. createPartControl then
 * loads the root document through ModelTreeLoader, sets up the undo history and builds the
 * ModelTreePage. Edits register changed list documents in mDirtyListsMap through markDirty, and
 * doSave writes each entry, deletes files whose entry is null, then saves dirty translations.
 * isDirty combines the explicit flag with the translation listener.
 */
package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.CommonEditorPart;
import de.dorrevia.mtext.workbench.common.editor.InvalidEditorInputException;
import de.dorrevia.mtext.workbench.common.property.TranslationDirtyStateListener;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.searchtree.HelpIds;
import de.dorrevia.mtext.workbench.searchtree.Messages;
import de.dorrevia.mtext.workbench.searchtree.SearchTreePlugin;
import de.dorrevia.mtext.workbench.searchtree.editor.ISearchTreeEditorOperations;
import de.dorrevia.mtext.workbench.searchtree.editor.TreeNode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.operations.IWorkbenchOperationSupport;
import org.eclipse.ui.part.FileEditorInput;
import org.xml.sax.SAXException;

public class ModelTreeEditor extends CommonEditorPart implements
        ISearchTreeEditorOperations {
    /**
     * Shared extension of both full tree files; isFullTreeFile compares the whole name ignoring
     * case.
     */
    public static final String EDITOR_EXTENSION = "mst";

    public static final String MODEL_EXTENSION = "mtxm";

    public static final String MODEL_TREE_FILE_NAME = "modelsearchtree";

    public static final String MODEL_TREE_FILE = MODEL_TREE_FILE_NAME + "." + EDITOR_EXTENSION;
    
    public static final String TEMPLATE_TREE_FILE_NAME = "templatetree";
    public static final String TEMPLATE_TREE_FILE = TEMPLATE_TREE_FILE_NAME + "." + EDITOR_EXTENSION;

    private static final String SLASH = "/";
    
    /**
     * Set in init from the resolved full tree file's name with a case-sensitive comparison. It
     * selects the template or model rules in isSupportedFileType, findFile, getPureFileName and
     * getSaveFolder.
     */
    private boolean mTemplateTree;

    public static final String NODE_METADATA = "metadata";

    /**
     * Path from getPureFileName for the file the user actually opened; it stays null when the full
     * tree file itself was opened.
     */
    private String mInitialSelection = null;

    /**
     * Root loaded by loadDOMDocument; null if loading failed. It is replaced by
     * refreshInputDocument.
     */
    private ModelTreeNode mDocument;

    /**
     * Explicit dirty flag; isDirty also reports dirty translations even while this is false.
     */
    private boolean mIsDirty;

    private IResourceProvider mResourceProvider;

    /**
     * Pending writes keyed by target file. doSave writes non-null values, deletes existing files
     * for null values, and clears the map only if the save was not canceled. getModelListFromFile
     * returns entries from here before reading disk, so unsaved edits stay visible.
     */
    private Map<IFile, TreeNode> mDirtyListsMap = new HashMap<IFile, TreeNode>();

    /**
     * List of projects which might contain resources referenced from the tree
     */
    private List<IProject> mReferencedProjects;

    /**
     * Created in createPartControl; setSelection, markDirty(IFile, TreeNode) and setFocus need
     * that call to have happened first.
     */
    private ModelTreePage mModelTreePage;

    /**
     * Workbench-wide history, set only in createUndoRedoActionsSupport.
     */
    private IOperationHistory mHistory;

    private IUndoContext mContext;

    /**
     * Cache filled on the first getDocumentName call.
     */
    private DocumentName mDocumentName;

    private IFile mInputFile;

    private IProject mProject;

    /** Dirty/save state of all translations referenced by the model tree */
    private final TranslationDirtyStateListener mDirtyTranslations
        = new TranslationDirtyStateListener() {
        // A dirty translation makes isDirty true, because translations are saved only through
        // doSave.
        @Override
        protected void dirtyStateChanged(IFile element, boolean isDirty) {
            // the translations are saved together with the model tree
            // therefore we just refresh the editor's dirty state here
            firePropertyChange(IEditorPart.PROP_DIRTY);
        }

        // Reads mDocument at call time, so it follows a document reloaded by refreshInputDocument.
        @Override
        protected Map<String, InternationalLabel> getTranslatedEntries() {
            return ModelTreeLoader.getTranslatedEntriesMap(mDocument);
        }
    };

    public static enum SortOrder {
        alpha, custom
    };

    /**
     * Draws a random int in [0, Integer.MAX_VALUE) and formats it as eight zero-padded uppercase
     * hex digits, e.g. 255 gives "000000FF". The first digit is never above 7, and uniqueness is
     * not checked here.
     */
    public static final String getNewName() {
        Random generator = new Random();
        int rand = generator.nextInt(Integer.MAX_VALUE);

        String s = String.format("%08X", rand);

        return s;
    }
    
    /**
     * Template trees accept "dataBinding" in any case or exactly "template"; model trees accept
     * "mtxm" in any case. A file without an extension fails both checks.
     */
    public boolean isSupportedFileType(IFile file) {
        final String fileExtension = file.getFileExtension();
        if (isTemplateTree()) {
            if (!"dataBinding".equalsIgnoreCase(fileExtension)
                    && !"template".equals(fileExtension)) {
                return false;
            }
        } else {
            if (!"mtxm".equalsIgnoreCase(fileExtension)) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * loadEditorInput runs first, so the project, resource provider and document are set before
     * the page is constructed with this editor.
     */
    public void createPartControl(Composite parent) {
        loadEditorInput();
        createUndoRedoActionsSupport();
        mModelTreePage = new ModelTreePage(parent, this);

        HelpIds.setHelpContextId(mModelTreePage, "ID_SearchTreeDialog");
    }

    public IOperationHistory getOperationHistory() {
        return mHistory;
    }

    public String getInitialSelection() {
        return mInitialSelection;
    }

    public void setSelection(String pureName) {
        mModelTreePage.setInitialSelection(pureName);
    }

    public ModelTreeNode getDocument() {
        return mDocument;
    }

    public IProject getProject() {
        return mProject;
    }

    public IFile getInputFile() {
        return mInputFile;
    }

    public boolean isFullTreeFile(IFile inputFile) {
        String name = inputFile.getName();
        if (!MODEL_TREE_FILE.equalsIgnoreCase(name)
                && !TEMPLATE_TREE_FILE.equalsIgnoreCase(name)) {
            
            return false;
        }
        
        return true;
    }
    
    /**
     * Requires init to have run. It reads the related projects once, so later project reference
     * changes are not seen until the editor is reopened.
     */
    private void loadEditorInput() {
        mInputFile = ((FileEditorInput) getEditorInput()).getFile();
        mProject = mInputFile.getProject();
        mReferencedProjects = WorkspaceResourceUtils.getRelatedProjects(mProject);
        mResourceProvider = CommonPlugin.getWorkbenchResourceProvider();

        mDocument = loadDOMDocument(mInputFile);
    }

    /**
     * refreshLocal syncs the workspace with the file system first, so the reload sees external
     * changes to the file.
     */
    protected void refreshInputDocument() throws CoreException {
        mInputFile.refreshLocal(IResource.DEPTH_ZERO, null);
        mDocument = loadDOMDocument(mInputFile);
    }

    /**
     * Every failure, including runtime exceptions, is logged and yields null rather than
     * propagating.
     */
    private ModelTreeNode loadDOMDocument(IFile file) {
        ModelTreeNode result = null;
        Exception error = null;

        try {
            result = ModelTreeLoader.loadModelTreeDocument(file, mResourceProvider);
        } catch (CoreException e) {
            error = e;
        } catch (IOException e) {
            error = e;
        } catch (SAXException e) {
            error = e;
        } catch (RuntimeException e) {
            error = e;
        } finally {
            if (error != null) {
                SearchTreePlugin.logError(ModelTreeEditor.class,
                        error.getMessage(), error);
            }
        }

        return result;
    }

    /**
     * Model trees store references without an extension, so ".mtxm" is appended first: "/lists/a"
     * becomes "/lists/a.mtxm". Slash-rooted paths are resolved as paths, first in this project and
     * then in the referenced projects. Bare names are searched recursively by file name in the
     * same project order.
     */
    public IResource findFile(String relFile) {

        if (! isTemplateTree()) {
            relFile = relFile + "." + ModelTreeEditor.MODEL_EXTENSION;
        }
        
        IResource file = null;

        if (relFile.startsWith(SLASH)) {
            IPath filePath = Path.fromPortableString(relFile);
            if (filePath != null) {
                // A "//P/x.mtxm" reference, as built by getPureFileName for another project, is
                // tried against the workspace root first.
                if (relFile.startsWith("//")) {
                    // file from other project
                    file = mProject.getParent().getFile(filePath);
                    if ((file instanceof IFile) && file.exists()) {
                        return file;
                    }
                }
                
                // file from same or other project
                file = mProject.findMember(filePath);
                if (file == null) {
                    for (IProject project : mReferencedProjects) {
                        file = project.findMember(filePath);
                        if (file != null) {
                            break;
                        }
                    }
                }
            }

        } else {
            file = searchResourceForFile(mProject, relFile);
            if (file == null) {
                for (IProject project : mReferencedProjects) {
                    file = searchResourceForFile(project, relFile);
                    if (file != null) {
                        break;
                    }
                }
            }
        }
        // Drops folders and missing files that findMember may have returned.
        if ((file != null) && file instanceof IFile
                && file.exists()) {

            return file;
        }

        return null;
    }

    /**
     * Unlike loadDOMDocument, this catches no RuntimeException. A missing file or a logged load
     * failure both yield an empty list document.
     */
    public ModelTreeNode getModelListFromFile(IFile file) {

        if (mDirtyListsMap.containsKey(file)) {
            return (ModelTreeNode) mDirtyListsMap.get(file);
        } else {
            if (!file.exists()) {
                return ModelTreeLoader.createEmptyModelListDocument();
            }

            Exception error = null;
            try {
                return ModelTreeLoader.loadModelTreeDocument(file, mResourceProvider);
            } catch (CoreException e) {
                error = e;
            } catch (IOException e) {
                error = e;
            } catch (SAXException e) {
                error = e;
            } finally {
                if (error != null) {
                    SearchTreePlugin.logError(ModelTreeEditor.class,
                            error.getMessage(), error);
                }
            }
        }

        return ModelTreeLoader.createEmptyModelListDocument();
    }

    /**
     * On a reference cycle it shows the error and closes the editor without saving; the close is
     * deferred through close().
     */
    public void checkReferencedModelTreeNodeLoaded(ModelTreeNodeRefLazy node) {
        try {
            node.checkLoaded();
        } catch (CycleDetectedException e) {
            displayCycleError();
            close(false);
        }
    }

    /**
     * Builds an unloaded folder node that resolves refFile later; a null refFile gives null.
     */
    protected ModelTreeNode getReferencedModelTree(String id, String refFile) {
        if (refFile != null) {
            ModelTreeNodeRefLazy result = new ModelTreeNodeRefLazy(
                    NodeType.folder,
                    Messages.getString("ModelTreeEditor.NEW_REFERENCE"), null, id,
                    mResourceProvider);
            result.setRefFile(refFile);

            return result;
        }

        return null;
    }

    /**
     * Project-root folder for the per-list files; doSave creates it before writing.
     */
    public String getSaveFolder() {
        return mTemplateTree ? ".templatetree" : ".modelsearchtree";
    }

    /**
     * Depth-first search in members() order that returns the first file whose name matches
     * ignoring case. A CoreException logs and returns null for that container, abandoning the rest
     * of its search.
     */
    private IFile searchResourceForFile(IContainer resource, String relFile) {

        try {
            IFile found = null;

            for (IResource res : resource.members()) {
                if (res instanceof IFile) {
                    String resFile = res.getName();
                    if (resFile.equalsIgnoreCase(relFile)) {
                        return (IFile) res;
                    }
                } else if (res instanceof IContainer) {
                    found = searchResourceForFile((IContainer) res, relFile);
                    if (found != null) {
                        return found;
                    }
                }
            }

            return null;
        } catch (CoreException e) {
            SearchTreePlugin.logError(ModelTreeEditor.class,
                    e.getMessage(), e);
        }

        return null;
    }

    /**
     * Example: "lists/a.mtxm" in this project gives "/lists/a" for a model tree, or "//P/lists/a"
     * from project P. Template trees always get the project prefix, e.g. "//P/x.template", and
     * keep the extension. Only MODEL resources in model trees lose their extension, and only when
     * the dot is not the first character.
     */
    public String getPureFileName(IFile file) {
        String path = file.getProjectRelativePath().toPortableString();
        
        ResourceType resourceType = ResourceType.fromFilename(path);

        final boolean templateTree = this.isTemplateTree();
        if (templateTree || !file.getProject().equals(mProject)) {
            path = SLASH + file.getProject().getName() + SLASH + path;
        }
        
        if (!templateTree) {
            if (ResourceType.MODEL.equals(resourceType)) {
                // remove extension
                int extBegin = path.lastIndexOf(".");
                if (extBegin > 0) {
                    path = path.substring(0, extBegin);
                }
            }
        }

        path = SLASH + path;
        return path;
    }

    /**
     * Records the root document under the input file so doSave writes it.
     */
    public void markDirty() {
        mDirtyListsMap.put(mInputFile, mDocument);
        setDirtyState(true);
    }

    /**
     * A null document is taken from the dirty map or disk before being recorded. The page is then
     * refreshed, so createPartControl must have run.
     */
    public void markDirty(IFile file, TreeNode listDocument) {
        if (listDocument == null) {
            listDocument = getModelListFromFile(file);
        }

        mDirtyListsMap.put(file, listDocument);

        setDirtyState(true);
        mModelTreePage.updateFolderContentsEditor();
    }

    public void setDirtyState(boolean isDirty) {
        mIsDirty = isDirty;
        firePropertyChange(IEditorPart.PROP_DIRTY);
    }

    public TreeNode getDirtyDocument(IFile file) {
        if (file != null) {
            return (TreeNode) mDirtyListsMap.get(file);
        }

        return null;
    }

    public boolean isDirty() {
        if (mIsDirty
                || mDirtyTranslations.isDirty()) {
            
            return true;
        } else {
            return false;
        }
    }

    /**
     * A reference cycle in any entry aborts the save with the map and dirty state unchanged,
     * although entries already written in this loop stay written. HashMap order decides which
     * those are.
     */
    public void doSave(IProgressMonitor progressMonitor) {
        createSaveFolder(mProject, getSaveFolder());

        for (Iterator<?> i = mDirtyListsMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) i.next();
            IFile file = (IFile) e.getKey();
            TreeNode docNode = (TreeNode) e.getValue();

            if (docNode != null) {
                if (docNode instanceof ModelTreeNode
                        && ((ModelTreeNode) docNode).detectCycle(docNode, docNode)) {
                    
                    displayCycleError();
                    return;
                }

                if (!file.exists()) {
                    try {
                        // Creates an empty file so validateEdit and the writer have an existing
                        // target.
                        file.create(null, true, null);
                    } catch (CoreException e1) {
                        SearchTreePlugin.logError(ModelTreeEditor.class, e1
                                .getLocalizedMessage(), e1);
                        return;
                    }
                }

                IStatus status = CommonPlugin.validateEdit(file);
                if (status.isOK()) {
                    writeDocument(docNode, file);
                } else {
                    // A refused edit skips this file only, but it prevents the state from being
                    // cleared below.
                    progressMonitor.setCanceled(true);
                }
            } else if (file.exists()) {
                deleteFile(file);
            }
        }

        // save the dirty translation files
        try {
            // getConnectedTranslations also connects each translation file to the listener before
            // saving.
            mDirtyTranslations.save(progressMonitor,
                    getConnectedTranslations(getDocumentName()), getDocumentName());
        } catch (CoreException e) {
            SearchTreePlugin.logError(getClass(),
                    e.getLocalizedMessage(), e);
        }
        // Clearing only on success keeps every entry pending for a retry after a refused
        // validateEdit.
        if (!progressMonitor.isCanceled()) {
            mIsDirty = false;
            mDirtyListsMap.clear();
            setDirtyState(false);
        }
    }

    /**
     * Returns the folder handle even if creation failed; the failure is only logged.
     */
    public static IFolder createSaveFolder(IProject project, String folderName) {
        IFolder folder = project.getFolder(folderName);
        if (!folder.exists()) {
            try {
                folder.create(true, true, null);
            } catch (CoreException e) {
                SearchTreePlugin.logError(ModelTreeEditor.class, e
                        .getLocalizedMessage(), e);
            }
        }

        return folder;
    }

    /**
     * The refresh runs in finally, so the workspace resyncs with the file even after a failed
     * write.
     */
    private void writeDocument(TreeNode root, IFile target) {
        Exception error = null;

        try {
            ModelTreeLoader.saveModelTreeDocument(root, target);
        } catch (FileNotFoundException e) {
            error = e;
        } catch (ClassCastException e) {
            error = e;
        } catch (CoreException e) {
            error = e;
        } catch (IOException e) {
            error = e;
        } finally {
            if (error != null) {
                SearchTreePlugin.logError(ModelTreeEditor.class, error
                        .getMessage(), error);
            }

            try {
                target.refreshLocal(IResource.DEPTH_ZERO, null);
            } catch (CoreException e) {
                SearchTreePlugin.logError(ModelTreeEditor.class, e
                        .getMessage(), e);
            }
        }
    }

    private void deleteFile(IFile file) {
        if (file.exists()) {
            try {
                file.delete(true, null);
            } catch (CoreException e) {
                SearchTreePlugin.logError(ModelTreeEditor.class, e
                        .getMessage(), e);
            }
        }
    }

    public void doSaveAs() {
    }

    /**
     * Files inside ".templatetree" map to their project's templatetree.mst; every other file maps
     * to modelsearchtree.mst.
     */
    public IFile getFullTreeFile(final IFile inputFile) {
        
        if (isFullTreeFile(inputFile)) {
            return inputFile;
        }
        
        if (".templatetree".equals(inputFile.getParent().getName())) {
            return inputFile.getProject().getFile(TEMPLATE_TREE_FILE);
        } else {
            return inputFile.getProject().getFile(MODEL_TREE_FILE);
        }
    }
    
    /**
     * A null adapter rejects the input. mTemplateTree is set before getPureFileName because that
     * method depends on it. The title uses the opened file's project, which is also the full tree
     * file's project.
     */
    public void init(IEditorSite site, IEditorInput input)
            throws PartInitException {

        IFile file = (IFile)input.getAdapter(IResource.class);
        if (file == null) {
            throw new PartInitException(
                    new InvalidEditorInputException(input).getLocalizedMessage());
        }
        
        if (!isFullTreeFile(file)) {
            // if no full tree file is open instead, we open the full tree file
            // and store the current selection as initial one
            IFile mainFile = getFullTreeFile(file);
            mTemplateTree = TEMPLATE_TREE_FILE.equals(mainFile.getName()); 
            mInitialSelection = getPureFileName(file);
            // replace the input field
            input = new FileEditorInput(mainFile);
        } else {
            mTemplateTree = TEMPLATE_TREE_FILE.equals(file.getName()); 
        }
        super.init(site, input);
        
        String name;
        if (mTemplateTree) {
            // use name of input file's project
            name = Messages.format("ModelTreeEditor.TEMPLATE_TREE_EDITOR_TITLE",
                    file.getProject().getName());
        } else {
            name = Messages.format("ModelTreeEditor.MODEL_TREE_EDITOR_TITLE",
                    file.getProject().getName());
        }

        setPartName(name);
    }

    public boolean isSaveAsAllowed() {
        return false;
    }

    public void setFocus() {
        mModelTreePage.setFocus();
    }

    /**
     * getUndoContext never returns null, so the history is always assigned here.
     */
    private void createUndoRedoActionsSupport() {
        mContext = getUndoContext();
        if (mContext != null) {
            IWorkbenchOperationSupport operationSupport;
            operationSupport = PlatformUI.getWorkbench().getOperationSupport();
            IOperationHistory operationHistory;
            operationHistory = operationSupport.getOperationHistory();
            mHistory = operationHistory;
        }
    }

    protected ModelTreePage getPage() {
        return mModelTreePage;
    }

    public IModelTreePageActions getEditorContents() {
        return mModelTreePage;
    }

    /**
     * Returns a new context wrapping this editor on each call.
     */
    public IUndoContext getUndoContext() {
        return new ObjectUndoContext(this, "Model tree undo context");
    }

    public boolean isTemplateTree() {
        return mTemplateTree;
    }
    
    public String getEditorExtension() {
        return EDITOR_EXTENSION;
    }

    /**
     * asyncExec defers the close so that it does not happen inside the caller's current work, such
     * as lazy node loading.
     */
    public void close(final boolean save) {

        CommonPlugin.asyncExec(new Runnable() {
            public void run() {
                getSite().getPage().closeEditor(ModelTreeEditor.this, save);
            }
        });
    }

    public void displayCycleError() {

        CommonPlugin.displayMessage(getSite().getShell(),
                Messages.getString("ModelTreeEditorUndoRedoOperations.ERROR"),
                Messages.getString("ModelTreeEditorUndoRedoOperations.ERROR_CYCLIC_REF"));
    }
    
    /**
     * Prefixes a backslash to the full workspace path, e.g. "/P/modelsearchtree.mst" becomes
     * "\/P/modelsearchtree.mst".
     */
    public DocumentName getDocumentName() {
        
        if (mDocumentName == null) {
            mDocumentName = DocumentName.fromResourceName("\\" +
                    getInputFile().getFullPath().toString());
        }
        
        return mDocumentName;
    }
    
    /**
     * Marks every used key index, then picks the lowest unused index from 1 up. For example, used
     * keys 1, 2 and 4 give 3; index 0 is never chosen.
     */
    public String getFreeTranslationResourceKey() {
        BitSet labelSet = new BitSet();
        ModelTreeLoader.collectResourceKeys(mDocument, labelSet);
        int index = labelSet.nextClearBit(1);
        
        return CommonPlugin.formatResourceKey(index);
    }
    
    /**
     * Connecting each locale's property file makes its dirty changes fire PROP_DIRTY through the
     * listener, and doSave relies on this.
     */
    public List<Locale> getConnectedTranslations(DocumentName documentName) throws CoreException {
        List<Locale> result = CommonPlugin.getInstance().getAllTranslations(documentName);
        for (Locale locale : result) {
            IFile file = CommonPlugin.getInstance().getTranslationPropertyFile(documentName, locale);
            mDirtyTranslations.connect(file);
        }
        
        return result;
    }
    
}
