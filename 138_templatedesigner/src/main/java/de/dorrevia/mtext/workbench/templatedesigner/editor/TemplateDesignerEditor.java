/*
 * Provides a multi-page editor for a document template, with a design page, a source page and an
 * overview page, plus a metadata page that exists only while the template's test data binding file
 * exists. The source page's text is wrapped in a DocumentSourceCode whose change events schedule a
 * delayed reload; the reload parses the text into a DocumentTemplateObject and loads it into the
 * design page. Template properties are loaded lazily and observed, so changing the test data
 * binding property reconnects the file buffer, refreshes the design and overview pages and adds or
 * removes the metadata page. A part listener records whether this editor is the active one. A
 * document listener on the data binding buffer then refreshes at once when the editor is active,
 * or sets a flag so the refresh runs on the next activation. An input that points at a
 * .dataBinding file is swapped for its template file before it reaches the superclass.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCodeListener;
import de.dorrevia.mtext.util.source.SourceCodeEvent;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.DelayedExecuteScheduler;
import de.dorrevia.mtext.workbench.common.editor.MTextDesignerEditor;
import de.dorrevia.mtext.workbench.common.property.ModelPropertyChangeListener;
import de.dorrevia.mtext.workbench.common.property.TemplateProperties;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.syntax.DocumentSourceCode;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.views.IDataBindingScenarioProvider;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelInstanceEditor;
import de.dorrevia.mtext.workbench.datamapping.editors.metadata.MetadataEditor;
import de.dorrevia.mtext.workbench.datamapping.util.DataBindingHelper;
import de.dorrevia.mtext.workbench.datamapping.util.DataMappingUtils;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.editor.components.OverviewEditor;
import de.dorrevia.mtext.workbench.templatedesigner.editor.components.OverviewPage;
import de.dorrevia.mtext.workbench.templatedesigner.model.DocumentTemplateLoader;
import de.dorrevia.mtext.workbench.templatedesigner.model.DocumentTemplateObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.UsesObject;
import de.dorrevia.tools.util.ObjectUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * Registers itself in three roles: as a workspace resource listener in the constructor, as a
 * property listener on the template properties in getTemplateProperties, and as a part listener on
 * the workbench page in setSite.
 */
public class TemplateDesignerEditor extends MTextDesignerEditor implements IResourceChangeListener,
        ModelPropertyChangeListener, IPartListener {

    /**
     * Key of a persistent property on the template file that holds the last active page index;
     * createPages reads it and dispose writes it.
     */
    private static QualifiedName LAST_PAGE_INDEX = new QualifiedName("de.dorrevia.mtext.workbench",
            "templatedesigner.LastPageIndex");

    /**
     * Created lazily by getTemplateProperties. Released, with unsaved edits cancelled, on dispose
     * or when the input changes, so that the next access loads them again for the current file.
     */
    private TemplateProperties mTemplateProperties;
    private OverviewEditor mOverviewEditor;
    /**
     * Tab index of the overview page. Inserting the metadata page in front of it increments this
     * value, and removing that page decrements it.
     */
    private int mOverviewPageIndex;

    /** The design editor used in page 0. */
    private TemplateDesignerContentEditor mContentEditor;

    /**
     * Set in pageChange and written to the file in storeLastPageIndex.
     */
    private int mLastActivePageIndex;

    /**
     * Path actually connected in the text file buffer manager, or null. Keeping it lets the
     * disconnect release the same path even after the property has moved to another file.
     */
    private IPath mDataBindingFileBufferPath;

    /**
     * One shared instance is handed to the scheduler for every qualifying source event, together
     * with this editor.
     */
    private final Runnable mRefreshRunnable;

    /** We need to reparse the content upon syntax changes. */
    private ISourceCodeListener mSourceCodeListener;

    /** The source representation of the document template. */
    private DocumentSourceCode mSourceCode;

    /**
     * Null while there is no existing data binding file. Its index is then -1, or whatever value
     * it had before the page was first created.
     */
    private MetadataEditor mMetadataPage;

    private int mMetadataPageIndex;

    /**
     * The listener and the document it is attached to are kept as a pair, so that uninstalling
     * detaches the listener from the document it was added to.
     */
    private IDocumentListener mDataBindingListener;

    private IDocument mDataBindingDocument;

    /**
     * True only while the most recently activated editor part is this editor; activating a view
     * leaves it unchanged.
     */
    private boolean mActiveEditor = false;

    /**
     * Set when the data binding document changes while this editor is inactive. partActivated
     * consumes it, and the refresh runnable clears it.
     */
    protected boolean mNeedRefresh;

    /**
     * The workspace listener is added here rather than in init, so dispose must remove it even if
     * no page was ever created.
     */
    public TemplateDesignerEditor() {
        super();

        ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
        mRefreshRunnable = createRefreshRunnable();
        mSourceCodeListener = new ISourceCodeListener() {

            // Only that one event type schedules a reload. The reload is queued through
            // DelayedExecuteScheduler and does not run during the notification itself.
            public void sourceModified(SourceCodeEvent event) {
                if (event.getEventType() == 5) {
                    DelayedExecuteScheduler.getInstance().add(TemplateDesignerEditor.this, mRefreshRunnable);
                }
            }

            public void sourceDisposed(SourceCodeEvent event) {
            }
        };
    }

    private Runnable createRefreshRunnable() {
        return new Runnable() {
            public void run() {
                // The scheduled runnable can fire after the editor has closed, so a disposed
                // editor skips the reload.
                if (!isDisposed()) {
                    reloadContent();
                }
            }
        };
    }

    /**
     * The page index is stored first because it reads the current file through the source editor.
     * Nested editors, the source model, listeners and the buffer connection are released before
     * super.dispose tears down the pages.
     */
    @Override
    public void dispose() {
        // store the page index so that we can display the correct
        // editor page when reopened the next time
        storeLastPageIndex();
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
        releaseTemplateProperties();
        if (mContentEditor != null) {
            mContentEditor.dispose();
        }
        releaseSourceCode();
        if (mOverviewEditor != null) {
            mOverviewEditor.dispose();
        }
        removePartListener();
        disconnectDataBindingFileBuffer();
        super.dispose();
    }

    /**
     * The listener is removed before disposal so that disposing cannot schedule another reload.
     * The field is nulled so that createModelFromSourceCode builds a fresh model for a new input.
     */
    private void releaseSourceCode() {
        if (mSourceCode != null) {
            mSourceCode.removeSourceCodeListener(mSourceCodeListener);
            mSourceCode.dispose();
            mSourceCode = null;
        }
    }

    /**
     * cancelChanges throws away unsaved property edits. Its exceptions are swallowed so that
     * release() and the nulling still run.
     */
    private void releaseTemplateProperties() {
        if (mTemplateProperties != null) {
            mTemplateProperties.removeModelPropertyChangeListener(this);
            try {
                  mTemplateProperties.cancelChanges(new NullProgressMonitor());
            } catch (CoreException e1) {
            } catch (IOException e1) {
            }

            mTemplateProperties.release();
            mTemplateProperties = null;
        }
    }

    /**
     * Creates the pages of the multi-page editor. The design editor is the
     * first page
     */
    @Override
    protected void createPages() {
        // With no current file only the source page is built, so mContentEditor and
        // mOverviewEditor stay null and the template model is still parsed from the text.
        if (isShowOnlySourceEditor()) {
            createSourceCodePage();
            createModelFromSourceCode();
            return;
        }
        // The fixed order gives design 0, source 1 and overview 2. A metadata page added later is
        // inserted in front of the overview.
        createDesignPage();
        createSourceCodePage();
        createOverviewPage();
        mContentEditor.contributeToFormsToolbar();
        // create the model from sourcecode after setting source editor.
        createModelFromSourceCode();

        // A stored index outside the current page range is ignored. For example, 3 was saved while
        // the metadata page existed, but the metadata page is not added until
        // refreshTestDataBinding runs below, so only pages 0 to 2 exist and the editor opens on
        // the default page.
        int pageIndex = loadLastPageIndex();
        if ((pageIndex >= 0) && (pageIndex < getPageCount())) {
            setActivePage(pageIndex);
        }
        // This may insert the metadata page and then checks whether models produced by the data
        // binding are missing from the template, possibly prompting the user.
        refreshTestDataBinding();
        checkDataModels();
    }

    /**
     * Create metadata page if test data binding document of template property were set. Update page on changes of the test data binding.
     *
     * @param dataBindingFile can be null if there is no data binding
     */
    private void createMetadataPage(IFile dataBindingFile) {
        if (dataBindingFile != null && dataBindingFile.exists()) {
            FileEditorInput databindingEditorInput = new FileEditorInput(dataBindingFile);

            if (mMetadataPage != null) {
                IEditorInput metadataEditorInput = mMetadataPage.getEditorInput();
                if (!ObjectUtils.equals(metadataEditorInput, databindingEditorInput, true)) {
                    try {
                        mMetadataPage.init(mMetadataPage.getEditorSite(), databindingEditorInput);
                    } catch (PartInitException e) {
                        ErrorDialog.openError(getSite().getShell(), Messages.getString("TemplateDesignerEditor.InitializationError"), null,
                                e.getStatus());
                    }
                } else {
                    // all ok
                }

                return;
            }

            // create editor page
            mMetadataPage = new MetadataEditor(MetadataNode.METADATA_RESOURCETYPE_DATABINDING);
            // The overview index is captured before it is incremented, so the metadata page takes
            // its slot and the overview ends up directly after it.
            if (getOverviewPage() != null) {
                mMetadataPageIndex = mOverviewPageIndex;
                mOverviewPageIndex++;
            } else {
                // Without an overview page the metadata page is appended as the last tab.
                mMetadataPageIndex = getPageCount();
            }

            try {
                addPage(mMetadataPageIndex, mMetadataPage, databindingEditorInput);
            } catch (PartInitException e) {
                ErrorDialog.openError(getSite().getShell(), Messages.getString("TemplateDesignerEditor.InitializationError"), null,
                        e.getStatus());
            }
            setPageText(mMetadataPageIndex, Messages.getString("DocumentDataBindingEditor.MetadataPage.title"));
        } else {
            if (mMetadataPage != null) {
                mMetadataPage.dispose();
                mMetadataPage = null;
                removePage(mMetadataPageIndex);
                mMetadataPageIndex = -1;
                if (getOverviewPage() != null)
                    mOverviewPageIndex--;
                // Dropping the page can drop its unsaved edits from the dirty state, so listeners
                // are told to re-query isDirty.
                firePropertyChange(IEditorPart.PROP_DIRTY);
            }
        }
    }

    /**
     * Does nothing when there is no source editor yet or when a model already exists. The first
     * load runs directly, and the listener is added only afterwards, so later edits schedule
     * reloads.
     */
    private void createModelFromSourceCode() {
        if (getSourceEditor() == null) return;
        if (mSourceCode != null) return;
        IDocumentProvider documentProvider = getSourceEditor().getDocumentProvider();
        IDocument document = documentProvider.getDocument(getSourceEditor().getEditorInput());
        if (mSourceCode == null) {
            mSourceCode = new DocumentSourceCode(document);
            reloadContent();
            mSourceCode.addSourceCodeListener(mSourceCodeListener);
        }
    }

    /**
     * The current syntax tree, which may be null, goes to the loader together with the file's
     * document name and project. A missing file yields an empty document name and a null project.
     * When no tree existed, the loaded template's element becomes the tree, so the next reload
     * passes it in.
     */
    private void reloadContent() {
        MTextDocumentSyntax syntaxTree = getSyntaxTree();
        final IFile currentFile = getSourceEditor().getCurrentFile();
        DocumentName documentName = (currentFile == null) ? DocumentName.fromPath("") : PathUtil.toDocumentName(currentFile.getFullPath());
        IProject project = (currentFile == null) ? null : currentFile.getProject();
        DocumentTemplateObject template = DocumentTemplateLoader.loadDocumentTemplate(syntaxTree, documentName, project, mSourceCode, currentFile);
        if ((syntaxTree == null) && (template != null)) {
            setSyntaxTree((MTextDocumentSyntax) template.getElement());
        }

        // refresh
        if (mContentEditor != null) {
            mContentEditor.load(template);
        }

    }

    /**
     * Restore the page index, in which the page was closed last time
     */
    private int loadLastPageIndex() {
        IFile currentFile = getSourceEditor().getCurrentFile();
        try {
            int index = Integer.valueOf(currentFile.getPersistentProperty(LAST_PAGE_INDEX));
            return index;
        } catch (CoreException e) {
            return 0; // start in the design mode
        } catch (NumberFormatException e) {
            return 0; // start in the design mode
        }
    }

    /**
     * Store in which page the user finished working with the editor. When re-opening we will use this information to set the correct page by default
     */
    private void storeLastPageIndex() {
        try {
            IFile currentFile = getSourceEditor().getCurrentFile();
            if (currentFile != null) {
                currentFile.setPersistentProperty(LAST_PAGE_INDEX, Integer.toString(mLastActivePageIndex));
            }
        } catch (CoreException e) {
        }
    }

    /**
     * Remember last pageIndex before changing to a different page.
     */
    @Override
    protected void pageChange(int newPageIndex) {
        super.pageChange(newPageIndex);
        mLastActivePageIndex = newPageIndex;
        if ((getOverviewPage() != null) && (newPageIndex == mOverviewPageIndex)) {
            getOverviewPage().refresh();
        }
    }

    /**
     * Creates page 1 of the multi-page text editor, which contains a text
     * editor.
     */
    private void createSourceCodePage() {
        try {
            TemplateDesignerSourceEditor sourceEditor = new TemplateDesignerSourceEditor();
            setSourceEditor(sourceEditor);
            int index = addPage(sourceEditor, getEditorInput());

            setPageText(index, Messages.getString("TemplateDesignerEditor.SourcePage"));
        } catch (PartInitException e) {
            ErrorDialog.openError(getSite().getShell(), "Error creating nested text editor", null, e.getStatus());
        }
    }

    /**
     * Creates page 0 of the multi-page editor, which contains the design
     * editor.
     */
    private void createDesignPage() {
        try {
            mContentEditor = new TemplateDesignerContentEditor();
            int index = addPage(mContentEditor, getEditorInput());
            setPageText(index, Messages.getString("TemplateDesignerEditor.ContentPage"));
        } catch (PartInitException e) {
            ErrorDialog.openError(getSite().getShell(), "Error creating nested text editor", null, e.getStatus());
        }
    }

    /**
     * Creates overview page 2 of the multi-page editor.
     */
    private void createOverviewPage() {
        try {
            mOverviewEditor = new OverviewEditor(this);
            mOverviewPageIndex = addPage(mOverviewEditor, getEditorInput());
            setPageText(mOverviewPageIndex, Messages.getString("TemplateDesignerEditor.OverviewPage"));
        } catch (PartInitException e) {
            ErrorDialog.openError(getSite().getShell(), "Error creating nested text editor", null, e.getStatus());
        }
    }

    /**
     * Lazily resolves the properties for the source editor's current file. Load failures are only
     * logged, and the listener is added anyway, so a properties object is returned even when
     * loading failed.
     */
    public TemplateProperties getTemplateProperties() {
        if (mTemplateProperties == null) {
            mTemplateProperties = TemplateProperties.getTemplateProperties(getSourceEditor().getCurrentFile());
            try {
                mTemplateProperties.load(null);
            } catch (CoreException e) {
                CommonPlugin.logError(TemplateDesignerEditor.class, "Error loading template properties");
            } catch (IOException e) {
                CommonPlugin.logError(TemplateDesignerEditor.class, "Error loading template properties");
            }

            mTemplateProperties.addModelPropertyChangeListener(this);
        }

        return mTemplateProperties;
    }

    /**
     * Order matters: the source text, then the nested pages via super, then template and overview
     * properties, then the data binding through the design page, then the metadata page. A
     * property save error opens a dialog but does not stop the later saves. The final dirty event
     * lets the title drop its marker.
     */
    @Override
    public void doSave(IProgressMonitor monitor) {
        SubMonitor submonitor = SubMonitor.convert(monitor);
        try {
            // Send the save notification to the source editor. This has to be processed first !
            getSourceEditor().doSave(submonitor);

            // Send the save notification to super class. 
            super.doSave(submonitor);

            // store properties
            try {
                getTemplateProperties().store(submonitor);
                getOverviewPage().saveProperties(submonitor);
            } catch (CoreException e) {
                ErrorDialog.openError(getSite().getShell(), "Error saving template properties.", null, e.getStatus());
            }

            mContentEditor.saveDataBinding(submonitor);
            saveMetadata(submonitor);

            firePropertyChange(IEditorPart.PROP_DIRTY);
        } finally {
            SubMonitor.done(monitor);
        }
    }
    
    public void saveMetadata(IProgressMonitor monitor) {
        if (mMetadataPage != null && mMetadataPage.isDirty()) {
            mMetadataPage.doSave(monitor);
        }
    }

    /**
     * On a switch of input, the old file's properties and source model are released before super
     * replaces the document provider. During initial setup no pages exist yet, so the method
     * returns and createPages builds everything later.
     */
    @Override
    protected void updateDocumentProvider(IEditorInput previousInput, IEditorInput input) {
        if (previousInput != null) {
            releaseTemplateProperties();
            releaseSourceCode();
        }
        super.updateDocumentProvider(previousInput, input);

        if (input != null) {
            if (getSourceEditor() == null) {
                // the pages are not created yet
                return;
            }
            TemplateProperties templateProperties = getTemplateProperties();
            OverviewPage overViewPage = getOverviewPage();
            overViewPage.setTemplateProperties(templateProperties);
            overViewPage.refresh();
            mContentEditor.setEditorInput(input);
            createModelFromSourceCode();
        }
    }

    /**
     * Dirty if any nested page is dirty according to super, if the template properties hold
     * modifications, or if the overview page has unsaved changes.
     */
    @Override
    public boolean isDirty() {
        if (super.isDirty() || ((mTemplateProperties != null) && mTemplateProperties.isModified())
                || ((getOverviewPage() != null) && getOverviewPage().isDirty())) {
            return true;
        }
        return false;
    }

    public void resourceChanged(final IResourceChangeEvent event) {
    }

    /**
     * The property name is matched without regard to case. Every property change, not only the
     * test data binding one, fires a dirty notification.
     */
    public void propertyChange(String propertyName, String value, String oldValue) {
        if (propertyName.equalsIgnoreCase("testDataBindingDocument")) {
            changeTestDataBindingDocumentProperty();
        }

        firePropertyChange(IEditorPart.PROP_DIRTY);
    }

    /**
     * The process in which test data binding document will be changed was split into two parts
     * and this method represents the second one. In the first one the property value will be
     * changed. In the second part all necessary follow-up operations like document buffer
     * connecting and disconnecting and also refreshing will be processed.
     */
    private void changeTestDataBindingDocumentProperty() {
        String dataBindingFileName = getOverviewPage().getDataBindingFileName();
        TemplateProperties resourceProperties = (TemplateProperties) getSourceEditor().getResourceProperties();
        if (!dataBindingFileName.equals(resourceProperties.getTestDataBindingDocument())) {
            resourceProperties.setTestDataBindingDocument(dataBindingFileName);
        }
        refreshTestDataBinding();
        getSourceEditor().invokeReconcile();
    }

    /**
     * Display.getCurrent() is null off the UI thread, so the work is posted with asyncExec; on the
     * UI thread it runs at once. The disposal check covers the delay.
     */
    public void reloaded() {
        Runnable r = new Runnable() {
            public void run() {
                if (!isDisposed()) {
                    OverviewPage overviewPage = getOverviewPage();
                    if (overviewPage != null)
                        overviewPage.onTemplatePropertiesChanged();
                    changeTestDataBindingDocumentProperty();
                }
            }
        };

        if (Display.getCurrent() == null) {
            Display.getDefault().asyncExec(r);
        } else {
            r.run();
        }
    }

    /** If the data binding document at test data document is changed, all fields depending on this should be edited **/
    protected void refreshTestDataBinding() {
        disconnectDataBindingFileBuffer();
        connectDataBindingFileBuffer();
        if (!isShowOnlySourceEditor()) {
            IFile dataBindingFile = getOverviewPage().getDataBindingFile();
            mContentEditor.testDataBindingChanged(dataBindingFile);
            getOverviewPage().refresh();
            createMetadataPage(dataBindingFile);
        }
    }

    public TemplateDesignerContentEditor getContentEditor() {
        return mContentEditor;
    }

    /**
     * Null whenever the overview editor was not created, for example in source-only mode.
     */
    public OverviewPage getOverviewPage() {
        return (mOverviewEditor != null) ? mOverviewEditor.getOverviewPage() : null;
    }

    public DataBindingHelper getDataBindingHelper() {
        return mContentEditor.getDataBindingHelper();
    }

    public void checkDirty() {
        firePropertyChange(IEditorPart.PROP_DIRTY);
    }

    /**
     * Returns true if the data binding helper reports the data binding as dirty.
     */
    public boolean isDataBindingDirty() {
        if (getDataBindingHelper() != null && getDataBindingHelper().isDataBindingDirty()) {
            return true;
        }
        return false;
    }

    /**
     * The superclass receives the swapped template input, so opening a .dataBinding file edits its
     * template.
     */
    @Override
    protected void setInput(IEditorInput input) {
        super.setInput(getInput(input));
        afterSetInput(input);
    }

    @Override
    protected void setInputWithNotify(IEditorInput input) {
        super.setInputWithNotify(getInput(input));
        afterSetInput(input);
    }

    /**
     * The overview is only present once the pages exist, so the refresh and the data model check
     * are skipped for the very first setInput.
     */
    private void afterSetInput(IEditorInput input) {
        OverviewPage overviewPage = getOverviewPage();
        if (overviewPage != null) {
            overviewPage.refresh();
            checkDataModels();
        }
    }

    /**
     * Compares the data models the template already uses with those produced by the data binding's
     * mappings. Both sets of names get a .datamodel suffix and are resolved against the current
     * project, so "orders" and "orders.datamodel" compare equal. If any name fails to resolve, the
     * error is logged and the method returns without prompting.
     */
    private void checkDataModels() {

        // 1. get a list of all datamodels which are used by template
        List<DocumentName> templateUses = new ArrayList<DocumentName>();
        IFile currentFile = getCurrentFile();
        FolderName baseProjectPath = FolderName.fromProjectName(currentFile.getProject().getName());
        {
            DocumentTemplateObject documentTemplate = getContentEditor().getDocumentTemplate();
            List<UsesObject> dataProviders = documentTemplate.getDataProviders();
            for (UsesObject usesObject : dataProviders) {
                String dataModelName = usesObject.getDataModelFile();
                if (!dataModelName.endsWith(".datamodel")) {
                    dataModelName = dataModelName + ".datamodel";
                }
                DocumentName resourceName = DocumentName.fromResourceName(dataModelName);
                DocumentName workbenchResourceName;
                try {
                    workbenchResourceName = CommonPlugin.getWorkbenchResourceProvider().resolveResourceName(baseProjectPath,
                            resourceName, ResourceType.DATA_MODEL);
                } catch (ProviderException e) {
                    CommonPlugin.logError(TemplateDesignerEditor.class, "Error resolving datamodel " + resourceName);
                    return;
                }
                templateUses.add(workbenchResourceName);
            }
        }

        // 2. get all data sources of data binding which are produces
        Map<DocumentName, DataBindingDefinition.DataMappingDefinition> dataBindingProduces = new HashMap<DocumentName, DataBindingDefinition.DataMappingDefinition>();
        {
            DataBindingHelper dataBindingHelper = getDataBindingHelper();
            DataBindingDefinition dataBindingDefinition = dataBindingHelper.getDataBindingDefinition();
            Iterator<DataBindingDefinition.DataSourceDefinition> dataSources = dataBindingDefinition.getDataSources();
            while (dataSources.hasNext()) {
                DataBindingDefinition.DataSourceDefinition dataSourceDefinition = dataSources.next();
                Iterator<DataBindingDefinition.DataMappingDefinition> mappings = dataSourceDefinition.getMappings();
                while (mappings.hasNext()) {
                    DataBindingDefinition.DataMappingDefinition mapping = mappings.next();
                    String produces = mapping.getProduces();
                    if (produces != null) {
                        if (!produces.endsWith(".datamodel")) {
                            produces = produces + ".datamodel";
                        }
                        DocumentName producesResourceName = DocumentName.fromResourceName(produces);
                        DocumentName workbenchResourceName;
                        try {
                            workbenchResourceName = CommonPlugin.getWorkbenchResourceProvider().resolveResourceName(baseProjectPath,
                                    producesResourceName, ResourceType.DATA_MODEL);
                        } catch (ProviderException e) {
                            CommonPlugin.logError(TemplateDesignerEditor.class, "Error resolving datamodel " + producesResourceName);
                            return;
                        }
                        // Keyed by resolved name, so when two mappings produce the same model the
                        // later one replaces the earlier.
                        dataBindingProduces.put(workbenchResourceName, mapping);
                    }
                }
            }
        }

        // 3. extract all datamodels which are produces but also used because
        // these dont need to be added
        for (DocumentName dataModel : templateUses) {
            if (dataBindingProduces.containsKey(dataModel)) {
                // don't add the datamodel because template refers to it and it
                // was produced - simply removed from data produces
                dataBindingProduces.remove(dataModel);
            }
        }

        // 4. ask the user if the datamodels should be added to the template
        if (!dataBindingProduces.isEmpty()) {
            Shell shell = getSite().getShell();

            boolean openQuestion = MessageDialog.openQuestion(shell,
                    Messages.getString("TemplateDesignerEditor.checkDataModelsOnOpen.title"),
                    Messages.getString("TemplateDesignerEditor.checkDataModelsOnOpen.message"));
            if (openQuestion) {
                // 5. add data model uses
                for (DataBindingDefinition.DataMappingDefinition dataMappingDefinition : dataBindingProduces.values()) {
                    String dataModel = dataMappingDefinition.getProduces();
                    String mapping = dataMappingDefinition.getName();
                    DataMappingUtils.removeDataModelExtension(dataModel);
                    String path = "";
                    String dataModelPath = path;
                    String dataModelFile = dataModel;
                    getContentEditor().createUsesObject(mapping, dataModelFile, dataModelPath);
                }
            }
        }
    }

    /**
     * @return can be null
     */
    private IPath getDataBindingFilePath() {
        TemplateProperties props = getTemplateProperties();
        String dataBindingDocument = props.getTestDataBindingDocument();
        if (!StringUtilities.isEmpty(dataBindingDocument)) {
            IFile file = props.getFile(dataBindingDocument);
            if (file == null) {
                return null;
            } else {
                final IPath path = file.getFullPath();
                return path;
            }
        }

        return null;
    }

    /**
     * The path is recorded only after connect succeeds, so disconnectDataBindingFileBuffer only
     * ever releases a connection that was made.
     */
    private void connectDataBindingFileBuffer() {
        IPath path = getDataBindingFilePath();
        if (path != null) {
            try {
                FileBuffers.getTextFileBufferManager().connect(path, LocationKind.IFILE, null);
                mDataBindingFileBufferPath = path;
            } catch (final CoreException e) {
                CommonPlugin.logError(getClass(), "Unable to connect data binding file buffer");
            }
        }
    }

    /**
     * The field is cleared only on a successful disconnect, so a failed one leaves the path
     * recorded for a later attempt.
     */
    private void disconnectDataBindingFileBuffer() {
        if (mDataBindingFileBufferPath != null) {
            try {
                FileBuffers.getTextFileBufferManager().disconnect(mDataBindingFileBufferPath, LocationKind.IFILE, null);
                mDataBindingFileBufferPath = null;
            } catch (final CoreException e) {
                CommonPlugin.logError(getClass(), "Unable to connect data binding file buffer");
            }
        }
    }

    /**
     * Swap input in data binding document case, because the template document has to be edited instead.
     */
    private IEditorInput getInput(IEditorInput input) {
        if (input instanceof IFileEditorInput) {
            final IFile file = ((IFileEditorInput) input).getFile();
            if ((file != null) && "dataBinding".equalsIgnoreCase(file.getFileExtension())) {
                final IFile template = DataBindingHelper.getTemplateFromDataBinding(file);
                return getTemplateInput(template);
            }
        } else if (input instanceof IStorageEditorInput) {
            try {
                final IStorage storage = ((IStorageEditorInput) input).getStorage();
                final IPath path = storage.getFullPath();
                if (path != null && "dataBinding".equalsIgnoreCase(path.getFileExtension())) {
                    // The project is taken from the workspace file at the storage's full path, and
                    // the template is looked up from the storage contents within that project.
                    final IProject project = ResourcesPlugin.getWorkspace().getRoot().getFile(path).getProject();
                    final IFile template = DataBindingHelper.getTemplateFromDataBinding(storage.getContents(), project);
                    return getTemplateInput(template);
                } 
            } catch (CoreException e) {
                return null;
            }
        }

        return input;
    }

    private IEditorInput getTemplateInput(IFile template) {
        if (template != null) {
            return new FileEditorInput(template);
        } else {
            return null;
        }
    }

    /**
     * Scenario providers come from the overview page. The metadata page serves as the data model
     * instance editor and is null while that page does not exist.
     */
    @Override
    public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
        if (IDataBindingScenarioProvider.class.equals(adapter)) {
            if (getOverviewPage() == null)
                return null;
            return getOverviewPage().getDataBindingScenarioProvider();
        } else if (IDataModelInstanceEditor.class.equals(adapter)) {
            return mMetadataPage;
        }
        return super.getAdapter(adapter);
    }

    /**
     * Any editor activation updates the flag, so it stays true only for this editor. A change
     * deferred while inactive is applied as soon as this editor becomes active again.
     */
    public void partActivated(IWorkbenchPart part) {
        if (part instanceof IEditorPart) {
            mActiveEditor = equals(part);
            if (mActiveEditor && mNeedRefresh)
                dataBindingChanged();
        }
    }

    public void partBroughtToTop(IWorkbenchPart part) {
        // unused
    }

    /**
     * The buffer listener is removed when either this editor or an editor open on the data binding
     * file closes.
     */
    public void partClosed(IWorkbenchPart part) {
        if (isDataBindingEditorPart(part) || equals(part)) {
            uninstallDataBindingDocumentListener();
        }
    }

    public void partDeactivated(IWorkbenchPart part) {
    }

    /**
     * Opening this editor or an editor on the data binding file installs the listener. The install
     * replaces any earlier one, so repeated opens do not stack listeners.
     */
    public void partOpened(IWorkbenchPart part) {
        if (isDataBindingEditorPart(part)) {
            isDirty();
            installDataBindingDocumentListener();
        } else if (equals(part)) {
            installDataBindingDocumentListener();
        }
    }

    /**
     * The listener is added only if DataBindingHelper returns a buffer for the data binding file.
     * Each change refreshes at once while this editor is active; otherwise it only sets
     * mNeedRefresh.
     */
    public void installDataBindingDocumentListener() {
        uninstallDataBindingDocumentListener();
        final IFile dataBindingFile = (getOverviewPage() == null) ? null : getOverviewPage().getDataBindingFile();
        if (dataBindingFile != null) {
            final ITextFileBuffer buffer = DataBindingHelper.getDataBindingFileBuffer(dataBindingFile);
            if (buffer != null) {
                mDataBindingListener = new IDocumentListener() {
                    public void documentAboutToBeChanged(DocumentEvent event) {
                        // Don't need to preform this action here.
                    }

                    public void documentChanged(DocumentEvent event) {
                        if (mActiveEditor) {
                            dataBindingChanged();
                        } else {
                            mNeedRefresh = true;
                        }
                    }
                };
                buffer.getDocument().addDocumentListener(mDataBindingListener);
                mDataBindingDocument = buffer.getDocument();
            }
        }
    }

    /**
     * Changes made while the helper itself is writing the buffer are ignored, so the editor's own
     * writes do not trigger a refresh. The refresh is posted through CommonPlugin.asyncExec.
     * mNeedRefresh is cleared only when an overview page exists.
     */
    private void dataBindingChanged() {
        if (!getDataBindingHelper().isUpdatingBuffer()) {
            Runnable r = new Runnable() {
                public void run() {
                    OverviewPage overviewPage = getOverviewPage();
                    if (overviewPage != null) {
                        overviewPage.setDataBindingChanged(true);

                        // refresh test data binding
                        IFile dataBindingFile = overviewPage.getDataBindingFile();
                        mContentEditor.testDataBindingChanged(dataBindingFile);
                        overviewPage.refresh();
                        getSourceEditor().invokeReconcile();

                        mNeedRefresh = false;
                    }
                }
            };

            CommonPlugin.asyncExec(r);
        }
    }

    public void uninstallDataBindingDocumentListener() {
        if (mDataBindingListener != null) {
            if (mDataBindingDocument != null) {
                mDataBindingDocument.removeDocumentListener(mDataBindingListener);
            }

            mDataBindingDocument = null;
            mDataBindingListener = null;
        }
    }

    /**
     * True for another editor whose file input equals the overview's data binding file. This
     * editor itself never matches.
     */
    private boolean isDataBindingEditorPart(IWorkbenchPart part) {
        if (!part.equals(this) && (part instanceof IEditorPart)) {
            IEditorInput editorInput = ((IEditorPart) part).getEditorInput();
            final IFile dataBindingFile = (getOverviewPage() == null) ? null : getOverviewPage().getDataBindingFile();
            if ((editorInput instanceof IFileEditorInput) && ((IFileEditorInput) editorInput).getFile().equals(dataBindingFile)) {
                return true;
            }
        }

        return false;
    }

    private void removePartListener() {
        IEditorSite editorSite = getEditorSite();
        if (editorSite != null) {
            IWorkbenchPage page = editorSite.getPage();
            if (page != null) {
                page.removePartListener(this);
            }
        }
    }

    private void addPartListener() {
        IEditorSite editorSite = getEditorSite();
        if (editorSite != null) {
            IWorkbenchPage page = editorSite.getPage();
            if (page != null) {
                page.addPartListener(this);
            }
        }
    }

    /**
     * The listener is removed from the old site's page before the site is replaced and then added
     * to the new page, so it is never registered twice.
     */
    @Override
    protected void setSite(IWorkbenchPartSite site) {
        removePartListener();
        super.setSite(site);
        addPartListener();
    }

    private static final int USER_OBJECTS = 182;

    public int getEditorUserObjects() {
        return USER_OBJECTS;
    }

    /**
     * There is only one case, when this method retuns true - when the file template file location is null.
     */
    protected boolean isShowOnlySourceEditor() {
        IFile currentFile = getCurrentFile();
        if (currentFile == null) {
            return true;
        }

        return false;
    }
}
