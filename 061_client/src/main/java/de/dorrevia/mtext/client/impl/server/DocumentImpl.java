package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.Document;
import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.DocumentAlreadyExistsException;
import de.dorrevia.mtext.api.DocumentChangedException;
import de.dorrevia.mtext.api.DocumentCloseException;
import de.dorrevia.mtext.api.DocumentClosedException;
import de.dorrevia.mtext.api.DocumentContent;
import de.dorrevia.mtext.api.DocumentContentNotAvailableException;
import de.dorrevia.mtext.api.DocumentCreateException;
import de.dorrevia.mtext.api.DocumentEditedException;
import de.dorrevia.mtext.api.DocumentException;
import de.dorrevia.mtext.api.DocumentExecutionException;
import de.dorrevia.mtext.api.DocumentExportException;
import de.dorrevia.mtext.api.DocumentInformation;
import de.dorrevia.mtext.api.DocumentLine;
import de.dorrevia.mtext.api.DocumentLockedException;
import de.dorrevia.mtext.api.DocumentNotFoundException;
import de.dorrevia.mtext.api.DocumentOpenException;
import de.dorrevia.mtext.api.DocumentPrintException;
import de.dorrevia.mtext.api.DocumentReadOnlyException;
import de.dorrevia.mtext.api.DocumentResolveRequestedException;
import de.dorrevia.mtext.api.DocumentRuntimeException;
import de.dorrevia.mtext.api.DocumentSaveException;
import de.dorrevia.mtext.api.DocumentSignedException;
import de.dorrevia.mtext.api.DocumentTransportedException;
import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderNotFoundException;
import de.dorrevia.mtext.api.FormattingFailedException;
import de.dorrevia.mtext.api.InsufficientRightsException;
import de.dorrevia.mtext.api.InvalidConfigurationTypeException;
import de.dorrevia.mtext.api.InvalidDocumentPasswordException;
import de.dorrevia.mtext.api.InvalidSignatureException;
import de.dorrevia.mtext.api.Job;
import de.dorrevia.mtext.api.JobTerminatedException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.MetadataAccessException;
import de.dorrevia.mtext.api.MetadataNotDefinedException;
import de.dorrevia.mtext.api.PersistentDocument;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.ResourceMetadata;
import de.dorrevia.mtext.api.TextDocument;
import de.dorrevia.mtext.api.TransportableDocumentFormat;
import de.dorrevia.mtext.api.ValidationResultState;
import de.dorrevia.mtext.api.databinding.DataMappingParameterNotSetException;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.DataSourceNotSetException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.api.databinding.TemplateInstantiationException;
import de.dorrevia.mtext.client.ConfigurationUtils;
import de.dorrevia.mtext.client.FormatingFailedExceptionFactory;
import de.dorrevia.mtext.client.ValidationResultImpl;
import de.dorrevia.mtext.clientserver.DocumentLinesData;
import de.dorrevia.mtext.clientserver.ITransferDocumentDataTask;
import de.dorrevia.mtext.clientserver.MTextTaskData;
import de.dorrevia.mtext.clientserver.PrintResultImpl;
import de.dorrevia.mtext.clientserver.RequestData;
import de.dorrevia.mtext.clientserver.RequestExecutionListener;
import de.dorrevia.mtext.clientserver.SystemMetadata;
import de.dorrevia.mtext.clientserver.TaskCloseDocumentData;
import de.dorrevia.mtext.clientserver.TaskCreateNewDocumentData;
import de.dorrevia.mtext.clientserver.TaskData;
import de.dorrevia.mtext.clientserver.TaskDocumentOpData;
import de.dorrevia.mtext.clientserver.TaskDocumentOpWithPropsData;
import de.dorrevia.mtext.clientserver.TaskExecuteDocumentData;
import de.dorrevia.mtext.clientserver.TaskExecuteTempDocumentData;
import de.dorrevia.mtext.clientserver.TaskExportDocumentData;
import de.dorrevia.mtext.clientserver.TaskExportTempDocumentData;
import de.dorrevia.mtext.clientserver.TaskGetDocumentData;
import de.dorrevia.mtext.clientserver.TaskGetPrintLstData;
import de.dorrevia.mtext.clientserver.TaskGetPropertiesData;
import de.dorrevia.mtext.clientserver.TaskGetTempPrintLstData;
import de.dorrevia.mtext.clientserver.TaskPrintDocumentData;
import de.dorrevia.mtext.clientserver.TaskPrintTempDocumentData;
import de.dorrevia.mtext.clientserver.TaskResolveDocumentData;
import de.dorrevia.mtext.clientserver.TaskResolveTempDocumentData;
import de.dorrevia.mtext.clientserver.TaskResult;
import de.dorrevia.mtext.clientserver.TaskResultContent;
import de.dorrevia.mtext.clientserver.TaskResultDocHeader;
import de.dorrevia.mtext.clientserver.TaskResultDocument;
import de.dorrevia.mtext.clientserver.TaskResultExecuteDocument;
import de.dorrevia.mtext.clientserver.TaskResultPrintDocumentOp;
import de.dorrevia.mtext.clientserver.TaskResultProperties;
import de.dorrevia.mtext.clientserver.TaskResultSet;
import de.dorrevia.mtext.clientserver.TaskVerifySignDocumentData;
import de.dorrevia.mtext.clientserver.TaskWithDirtyContentData;
import de.dorrevia.mtext.clientserver.TaskWriteDocHeaderData;
import de.dorrevia.mtext.clientserver.TaskWriteDocumentData;
import de.dorrevia.mtext.clientserver.TaskWritePartDocumentData;
import de.dorrevia.mtext.clientserver.TaskWritePropertiesData;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.KernelConstants;
import de.dorrevia.mtext.docstore.model.PrintoutInfo;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.dataprovider.DocumentDataBindingLoader;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.format.dataprovider.ResourceMetadataImpl;
import de.dorrevia.mtext.format.dataprovider.ResourceMetadataProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;

/**
 * Base class for elements on the client side all document implementation classes have in common.
 */
public abstract class DocumentImpl implements Document, RequestExecutionListener, TextDocument {

    /**
     * Message used by checkResolveRequested once a resolve or execute has been queued in the
     * current job.
     */
    private static final String MODIFY_AFTER_RESOLVE_NOT_ALLOWED =
            "Resolve models was called on this document inside current job. The document content cannot be modified inside this job any more.";

    /**
     * character to introduce a wildcard
     */
    protected static final int CHAR_ASTERISK = '*';

    /**
     * configuration key controlling whether a data binding is instantiated fully
     */
    public static final String INSTANTIATE_FULLY = "instantiateFully";

    /**
     * indicates that document is closed
     */
    protected boolean mClosed;

    /**
     * indicates that this document ist currently represented in transportable format
     */
    protected boolean mTransportableState;

    /**
     * indicates it the document is signed
     */
    protected boolean mSigned;

    /**
     * the related job object
     */
    protected JobImpl mJob;

    /**
     * the name of the document
     */
    protected String mName;

    /**
     * "external" document name (with lengthened '\\')
     */
    protected String mMTextName = null;

    /**
     * the related FolderImpl object
     */
    protected FolderImpl mFolder;

    /**
     * the unique folder id of the folder which contains this document
     */
    protected long mFolderId;

    /**
     * the unique id of this document
     */
    protected long mDocId;

    /**
     * the name of the folder which contains this document
     */
    protected String mFolderName;

    /**
     * specifies the access mode for this document
     */
    protected DocumentAccessMode mAccessMode;

    /**
     * the document information object
     */
    protected DocumentInformationImpl mDocumentInformation;

    /**
     * the user defined properties
     */
    protected MultiProperties mProperties;

    /**
     * indicates whether properties were changed
     */
    protected boolean mUserDefinedPropertiesChanged;

    /**
     * the document description
     */
    private String mDocumentDescription;

    /**
     * indicates a change of document header
     */
    protected boolean mDocHeaderChanged;

    /**
     * the task to get the document data and to execute resolve models
     */
    protected ITransferDocumentDataTask mGetDataTask = null;

    /**
     * temporary storage for validation result
     */
    private Boolean mValidationResult;

    /**
     * the task to open the document
     */
    protected MTextTaskData mInitialTask;

    /**
     * the document content object
     */
    protected DocumentContentImpl mDocumentContent;

    /**
     * list supporting the tasks issued so far but not confirmed at list
     */
    protected ArrayList<MTextTaskData> mIssuedTasks = new ArrayList<MTextTaskData>(); // MTextTaskData

    /**
     * indicates whether the document content has been modified/editd
     */
    private boolean mWasEdited;

    /**
     * indicates if the whole content has been replaced in the current JOB
     */
    private boolean mContentReplaced;

    /**
     * indicates if resolve models has been requested in the current job
     */
    private boolean mResolveRequested;

    /**
     * local document ID to be used for coupon referencing
     */
    protected long mLocalDocumentId;

    /**
     * indicates that some elements of document have changed and cannot be synchronized with the server. <BR>
     * This is needed to prevent unnecessary server communication on instance destruction
     */
    protected boolean mDirty;

    /**
     * the document version
     */
    private DocumentVersion mDocumentVersion;

    /**
     * the state of the document
     */
    protected int mDocumentState;

    /**
     * object for internal storage of document state
     */
    protected DocumentSnapshot mDocumentSnapshot = new DocumentSnapshot();

    /**
     * the transportable document format (may be null)
     */
    protected TransportableDocumentFormatImpl mTransDoc = null;

    /**
     * the embedded objects contained in this document
     */
    private final EmbeddedObjects mEmbeddedObjects = new EmbeddedObjects();

    /**
     * the access to the data providers associated with this document
     */
    private DataProviderAccess mDataProviderAccess;

    /**
     * States are plain ints compared by value. isContentAvailable treats OPENED, OPENED_INVALID
     * and NOT_TRANSFERRED as unavailable.
     */
    static final int DOCUMENT_STATE_CREATED = 0; // not yet written
    static final int DOCUMENT_STATE_CREATED_SAVED = 1; // already written
    static final int DOCUMENT_STATE_OPENED = 2; // created or saved, not yet transferred)
    static final int DOCUMENT_STATE_AVAILABLE = 3; // content is OK
    static final int DOCUMENT_STATE_OPENED_INVALID = 4; // an error occurred during openDocument
    static final int DOCUMENT_STATE_NOT_TRANSFERRED = 5; // headermode has been used (content not yet transferred)

    /**
     * optional resource type to be submitted to the server when the document is saved
     */
    ResourceType mResourceType;

    /**
     * helper class for remembering the document state
     */
    protected class DocumentSnapshot {
        boolean mSnapClosed;
        boolean mSnapTransportableState;
        boolean mSnapSigned;
        boolean mInternallyModified;
        protected MultiProperties mSnapProperties = null;
        protected String mSnapDescription;
        protected DocumentContentImpl.DocumentContentSnapshot mSnapContent = null; // != null means snapshot exists
        protected int mSnapState;
        protected boolean mKeepDocumentContent;

        protected SystemMetadata mSnapMetadata;

        /**
         * saves document content if the initial values (excluding content)
         * 
         * @param document
         */
        public void createDocumentSnapshot(DocumentImpl document, boolean keepContent) {
            mSnapClosed = document.mClosed;
            mSnapTransportableState = document.mTransportableState;
            mSnapSigned = document.mSigned;
            DocumentContentImpl tmpContent = document.getDocumentContentImpl();
            if (tmpContent != null)
                mInternallyModified = tmpContent.mInternallyModified;
            else
                mInternallyModified = false;
            mSnapDescription = document.mDocumentDescription;
            mSnapState = document.mDocumentState;
            mSnapContent = null;
            mKeepDocumentContent = keepContent;
            mSnapProperties = document.mProperties == null ? null : (MultiProperties) document.mProperties.clone();
            DocumentInformationImpl docInfo = document.mDocumentInformation;
            mSnapMetadata = docInfo == null ? new SystemMetadata() : (SystemMetadata) docInfo.getSystemMetadata().clone();
        }

        /**
         * saving the content if not already saved
         * 
         * @param content
         */
        public void createContentSnapshot(DocumentContentImpl content) {
            // Only the first content change per snapshot is recorded, so the restore returns to
            // the state before that first change.
            if (mSnapContent == null) {
                mSnapContent = content.createContentSnapshot(content);
            }
        }

        /**
         * save the current user defined properties
         * 
         * @param properties
         */
        public void createPropertiesSnapshot(MultiProperties properties) {
            // Takes effect only while no properties were recorded, that is when the document had
            // none at snapshot time.
            if (mSnapProperties == null) {
                mSnapProperties = properties == null ? null : (MultiProperties) properties.clone();
            }
        }

        /**
         * restores the document to a state saved by createDocumentSnapshot
         * 
         * @param document
         */
        public void restoreDocument(DocumentImpl document) {
            document.mClosed = mSnapClosed;
            document.mTransportableState = mSnapTransportableState;
            document.mSigned = mSnapSigned;
            document.setInternallyModified(mInternallyModified);
            document.setDirty(mDirty);
            document.mDocumentDescription = mSnapDescription;
            document.mDocumentState = mSnapState;
            // With a content snapshot the lines are restored in place. Otherwise, unless
            // keepContent was set, the content object is dropped.
            if (mSnapContent != null)
                document.mDocumentContent.restoreContent(mSnapContent); // the document content has been changed
            else if (!mKeepDocumentContent)
                document.mDocumentContent = null;
            if (mSnapProperties != null)
                document.mProperties = mSnapProperties;
            else
                document.mProperties = null;
            if (document.mDocumentInformation != null) {
                document.mDocumentInformation.setSystemMetadata(mSnapMetadata);
                document.mDocumentInformation.setUserDefinedProperties(document.mProperties);
            }
        }
    }

    /**
     * the DataProviderAccess factories, loaded once via the ServiceLoader.
     * Whenever this static field is initialized mDataProviderAccessFactoriesLock must be hold to avoid concurrency problems.
     */
    private static final Object mDataProviderAccessFactoriesLock = new Object();
    private static volatile List<DataProviderAccess.Factory> mDataProviderAccessFactories;

    /**
     * Constructor for a new document
     * 
     * @param job the related JOB object
     * @param dir the folder name under which the document was created
     * @param name the name of the document (if null a name will be retrieved later from the server)
     * @param config the configuration object to create the document (may be null)
     * @param accessMode the access mode for the document
     * @param isNewDocument if true a document with the specified name will be created, else a document with the
     *            specified name will be loaded from the server
     */
    public DocumentImpl(JobImpl job, String dir, String name, Configuration config, DocumentAccessMode accessMode,
            boolean isNewDocument) {
        this(job, -1, -1, dir, name, config, accessMode, isNewDocument);
    }

    /**
     * Constructor for a document with known ids
     * 
     * @param job the related JOB object
     * @param folderId the id of the folder with the document
     * @param documentId the id of the document
     * @param dir the folder name under which the document resides
     * @param name the name of the document (if null a name will be retrieved later from the server)
     * @param config the configuration object to create the document (may be null)
     * @param accessMode the access mode for the document
     * @param isNewDocument if true a document with the specified name will be created, else a document with the
     *            specified name will be loaded from the server
     */
    protected DocumentImpl(JobImpl job, long folderId, long documentId, String dir, String name, Configuration config,
            DocumentAccessMode accessMode, boolean isNewDocument) {
        mClosed = false;
        mTransportableState = false;
        mTransDoc = null;
        mJob = job;
        mAccessMode = accessMode;
        mProperties = null;
        mUserDefinedPropertiesChanged = false;
        mName = name;
        mFolderName = dir;
        mFolder = null;
        // The folder is resolved only when an id or a name was given. Otherwise mFolderId keeps
        // the passed id, and handleResult fills the folder in later.
        if (folderId > -1 || dir != null)
            mFolder = mJob.mMText.getFolderByName(folderId, mFolderName);
        mFolderId = mFolder == null ? folderId : mFolder.getFolderId();
        mDocId = documentId;
        mDocumentContent = new DocumentContentImpl(this);
        mJob.addRequestExecutionListener(this);
        mWasEdited = false;
        mContentReplaced = false;
        mResolveRequested = false;
        mDirty = false;
        MTextImpl mtext = (MTextImpl) mJob.getMText();
        // Without an MText instance the local document id stays 0.
        if (mtext != null)
            mLocalDocumentId = mtext.getNewLocalDocumentId();

        mDocumentInformation = createDocumentInformation(mtext, mFolder, null, null, this, null);
        mDocumentInformation.setDocumentName(name);
        // The name is stored directly only when no folder object could be resolved. A resolved
        // folder already supplies it through createDocumentInformation.
        if (this.mFolder == null && dir != null)
            mDocumentInformation.setFolderName(dir);
        if (config != null) {
            Boolean holdLock = (Boolean) config.get("holdLockOnSessionEnd");
            if (holdLock != null)
                mDocumentInformation.setHoldLockOnSessionEnd(holdLock.booleanValue());
            DataProvider[] providers = (DataProvider[]) config.get("documentDataProviders");
            if (providers != null) {
                for (int n = 0; n < providers.length; ++n) {
                    // Providers are added before mDocumentState is assigned, so the field still
                    // holds its default 0 (DOCUMENT_STATE_CREATED). That value counts as content
                    // available, which lets the checkContentNotAvailable call inside
                    // addDataProvider pass even for an existing document.
                    addDataProvider(providers[n]);
                }

            }
            if (config instanceof OpenDocumentConfiguration) {
                mDocumentVersion = ((OpenDocumentConfiguration) config).getDocumentVersion();
            }
            mResourceType = (ResourceType) config.get(ResourceType.class);
            // A TONIC create configuration overrides any resource type passed as ResourceType in
            // the same configuration.
            if (config instanceof CreateTextDocumentConfiguration) {
                DocumentType documentType = ((CreateTextDocumentConfiguration) config).getDocumentType();
                if (documentType == DocumentType.TONIC) {
                    mDocumentInformation.setResourceType(ResourceType.TONIC_DOCUMENT_CONTAINER);
                    mResourceType = ResourceType.TONIC_DOCUMENT_CONTAINER;
                }
            }
        }
        if (isNewDocument) {
            mDocumentState = DOCUMENT_STATE_CREATED;
            mProperties = new MultiProperties();
            mSigned = false;
            // Temporary documents queue no create task. They exist on the server only through the
            // temporary operations that send their content.
            if (!isTemporaryDocument()) // do nothing for temporary documents
            {
                TaskCreateNewDocumentData taskData = new TaskCreateNewDocumentData();
                mInitialTask = taskData;
                taskData.setFolder(mFolderName, mFolderId);
                taskData.setDocument(prefixName(name), mDocId, mLocalDocumentId);
                // The create runs in privileged mode whenever the instance holds the create
                // permission, whatever the configuration says.
                if (job.getMTextImpl().isSpecialPermissionGranted(AccessPermission.CREATE_DOCUMENTS)) {
                    taskData.setPrivilegedMode(true);
                }
                if (config != null) {
                    JobImpl.setPasswordFromConfiguration(taskData, config);
                    Boolean overwriteEnabled = (Boolean) config.get("overwriteDocument");
                    if (overwriteEnabled != null)
                        taskData.setOverwriteEnabled(overwriteEnabled.booleanValue());
                    Boolean holdLock = (Boolean) config.get("holdLockOnSessionEnd");
                    if (holdLock != null)
                        taskData.setHoldLockOnSessionEnd(holdLock.booleanValue());
                    taskData.setResourceType(mResourceType); // may be null
                }
                mIssuedTasks.add(taskData);
                mJob.addTaskData(taskData);
            }
        } else // existing document
        {
            mDocumentState = DOCUMENT_STATE_OPENED;
            int editMode = -1;
            // Edit mode sent to the server: 1 for READ_WRITE, 0 for SHARED_READ_ONLY, and -1 for
            // any other access mode.
            if (accessMode.equals(DocumentAccessMode.READ_WRITE)) {
                editMode = 1;
            } else if (accessMode.equals(DocumentAccessMode.SHARED_READ_ONLY)) {
                editMode = 0;
            }
            TaskGetDocumentData task = new TaskGetDocumentData();
            mGetDataTask = task;
            mInitialTask = task;
            task.setFolder(dir, mFolderId);
            task.setDocument(prefixName(name), mDocId, mLocalDocumentId);
            if (config != null) {
                String password = ConfigurationUtils.getStringValue(config, "DocumentPassword", null);
                if (password != null)
                    task.setPassword(password);
                Boolean holdLock =
                        ConfigurationUtils.getBooleanValueObject(config, "holdLockOnSessionEnd");
                if (holdLock != null)
                    task.setHoldLockOnSessionEnd(holdLock.booleanValue());
                if (config instanceof OpenTextDocumentConfiguration) {
                    task.setAcceptExistingUserLock(((OpenTextDocumentConfiguration) config).isAcceptExistingUserLock());
                }
                // For an existing document a non-null configuration must be an
                // OpenDocumentConfiguration and a DocumentConfiguration. These casts are not
                // guarded.
                task.setTransferContent(((OpenDocumentConfiguration) config).getTransferContent());
                if (((DocumentConfiguration) config).isTrustedCaller()) {
                    task.setPrivilegedMode(true);
                }
                // mDocumentVersion was taken from the same configuration above, so a version is
                // requested only when an OpenDocumentConfiguration supplied one.
                if (mDocumentVersion != null) {
                    task.setDocumentVersion(mDocumentVersion.getVersionId());
                }
            }
            task.setEditMode(editMode);
            mIssuedTasks.add(task);
            mJob.addTaskData(task);
            // Properties are read by a separate task queued after the open task, in the same
            // request.
            readUserDefinedProperties(mFolderId, dir, mDocId, prefixName(name));
            setInternallyModified(false); // reset set in createDocumentSnapshot
            setDirty(false); // reset set in createDocumentSnapshot
        }
        // The snapshot is taken last, so jobAborted returns to the state just constructed.
        // keepContent false means an abort without a content snapshot drops the content object
        // entirely.
        mDocumentSnapshot.createDocumentSnapshot(this, false); // create the snapshot
    }

    abstract boolean isTemporaryDocument();

    /**
     * Executes a new document data binding on this document using default options.
     * 
     * @param binding the document data binding to be executed
     * @param replaceContent if true the content of the current document will be replaced other the document data
     *            binding will be executed on the existing content
     * @throws DocumentNotFoundException if a project referenced in the data binding was not found
     * @throws ScriptEvalException if an error occurred during script evaluation
     * @throws IOException if the data binding instantiation failed
     * @throws DataSourceNotSetException if a data source was not set
     */
    public void executeDocumentDataBinding(DocumentDataBinding binding, boolean replaceContent)
            throws IOException, DocumentNotFoundException, DataSourceNotSetException, ScriptEvalException {
        try {
            executeDocumentDataBinding(binding, replaceContent,
                    null);
        } catch (TemplateInstantiationException e) {
            // The three-argument variant also throws TemplateInstantiationException, which this
            // signature does not declare, so it is wrapped in an IOException.
            throw new IOException(e); // wrapped since this method does not declare the checked exception
        }
    }

    /**
     * Executes a new document data binding on this document based on the current document content.
     * 
     * @param binding the document data binding to be executed
     * @param replaceContent if true the content of the current document will be replaced otherwise the document data
     *            binding will be executed on the existing content
     * @param configuration the configuration object for executing the document data binding. If null default options
     *            will be used other only non-default parameters need to be specified
     * @throws DocumentNotFoundException if a project referenced in the data binding was not found
     * @throws ScriptEvalException if an error occurred during script evaluation
     * @throws IOException if the data binding instantiation failed
     * @throws DataSourceNotSetException if a data source was not set
     * @throws TemplateInstantiationException if a resolve models of a TONIC template failed
     * @throws DataMappingParameterNotSetException if a mandatory parameter of the data binding was not set
     * @see ExecuteDocumentDataBindingConfiguration
     */
    public void executeDocumentDataBinding(DocumentDataBinding binding, boolean replaceContent,
            Configuration configuration) throws IOException, DocumentNotFoundException, DataSourceNotSetException,
            DataMappingParameterNotSetException, ScriptEvalException, TemplateInstantiationException {
        boolean regressionTest = false;
        if (configuration != null) {
            JobImpl.checkConfiguration(configuration, ExecuteDocumentDataBindingConfiguration.class);
            regressionTest = ((ExecuteDocumentDataBindingConfiguration) configuration).isRegressionTest();
        }
        // All preconditions are checked before anything is cleared, so a rejected call leaves the
        // document untouched. When the existing content is kept, that content must already be
        // loaded.
        mDocumentContent.checkDocumentIsChangeable(false);
        if (!replaceContent)
            checkContentNotAvailable();
        MTextImpl mtext = mJob.getMTextImpl();
        IResourceProvider rp = mJob.getResourceProvider();
        DocumentDataBindingLoader loader = new DocumentDataBindingLoader(rp);
        // Embedded objects are cleared before the loader runs because the loader fills this same
        // instance with the binding's objects.
        if (replaceContent)
            mEmbeddedObjects.clear();
        boolean instantiateFully = configuration == null ? false
                : Boolean.TRUE.equals(configuration.get(INSTANTIATE_FULLY));
        boolean isDelta = configuration == null ? false : Boolean.TRUE.equals(configuration.get("isDelta"));
        DocumentDataBindingLoader.DataBindingExecutionResult text = loader.executeDocumentDataBinding(binding,
                mEmbeddedObjects, replaceContent, mtext.getGUID(), mtext.getUserInformationProvider(),
                mtext.getGlobalSettings(), regressionTest, instantiateFully, isDelta);
        // The loader replaced the embedded objects. The cached access must be rebuilt before
        // properties are read from it.
        mDataProviderAccess = null; // force update
        ResourceType resourceType =
                DocumentType.TONIC.equals(text.getDocumentType()) ? ResourceType.TONIC_DOCUMENT_CONTAINER
                        : ResourceType.DOCUMENT;
        // The resource type follows the template type: TONIC results become
        // TONIC_DOCUMENT_CONTAINER, and everything else becomes DOCUMENT.
        updateResourceType(resourceType);
        updateUserDefinedProperties();
        // Without replacement only providers, properties and resource type change. Content lines,
        // versioning and description stay as they were.
        if (replaceContent) // apply other changes if the content was replaced else only the content remains unchanged
        {
            mDocumentContent.clear();
            mDocumentContent.loadFromContent(text.getText());
            if (!isTemporaryDocument()) {
                applyVersioningFromDataBinding(binding, rp);
            }
            if (text.getDescription() != null) {
                mDocumentDescription = text.getDescription();
                setDescriptionDirty(true);
                // The description is also written into the content so that it travels with the
                // next write of the content.
                mDocumentContent.insertDescriptionToContent(mDocumentDescription);
            }
        }
        setInternallyModified(true);
        setDirty(true);
        // Every run marks the content as replaced and modified, including runs that only updated
        // data on existing content.
        mContentReplaced = true;
    }

    private void updateResourceType(ResourceType resourceType) {
        if (!resourceType.equals(mDocumentInformation.mResourceType)) {
            mDocumentInformation.setResourceType(resourceType);
            // Before the create task has run, the type goes into that pending create request.
            // Afterwards it needs a header write.
            if (mInitialTask instanceof TaskCreateNewDocumentData) {
                ((TaskCreateNewDocumentData) mInitialTask).setResourceType(resourceType);
            } else {
                mDocHeaderChanged = true;
            }
            // Data provider access depends on the resource type, so it must be rebuilt after a
            // change.
            mDataProviderAccess = null; // force update of data provider access to include update resource type
        }
    }

    /**
     * determines the versioning setting for a document according to a document data binding
     * 
     * @param binding
     * @param rp
     */
    public void applyVersioningFromDataBinding(DocumentDataBinding binding, IResourceProvider rp)
            throws IOException, DocumentNotFoundException
    {
        DocumentName resourceName = new DocumentName(binding.getFullName());
        try {
            ResourceType rt = ResourceType.DOCUMENT_DATA_BINDING;
            // TONIC bindings keep their metadata under the TONIC template resource type, so the
            // lookup type must match the template type.
            if (DocumentType.TONIC.equals(binding.getTemplateType())) {
                rt = ResourceType.TONIC_TEMPLATE;
            }

            MetadataNodeInstance bindingMetadata = ResourceMetadataProvider.loadResourceMetadata(resourceName, rt, rp,
                false /* local */,
                false, false, true, true);
            DataProvider versioning = bindingMetadata.getSubProvider(MetadataNode.METADATA_VERSIONING_NAME);
            // Versioning is changed only when the binding defines a versioning node. A value other
            // than "true" (case ignored) disables versioning.
            if (versioning != null)
                intSetVersioning(Boolean.valueOf(versioning.getValue()).booleanValue());
        } catch (InvalidFolderNameException e) {
            throw new DocumentNotFoundException(e.getMessage(), null, resourceName.getFullName(), e);
        } catch (ProviderException e) {
            throw new DocumentNotFoundException(e.getMessage(), null, resourceName.getFullName(), e);
        }
    }

    private DataProviderAccess getDataProviderAccess() {
        // The access is built lazily and cached. Every change to the embedded objects or the
        // resource type resets it to null, so the next call rebuilds it from the current state.
        if (mDataProviderAccess == null) {
            DataProviderAccess.Factory factory = null;
            Iterator<DataProviderAccess.Factory> iterator = getDataProviderAccessFactories();
            // The first factory in ServiceLoader order that accepts the embedded objects wins. If
            // none accepts them, the default factory is used, so this method never returns null.
            while (iterator.hasNext()) {
                factory = iterator.next();
                if (factory.isValidFor(mEmbeddedObjects)) {
                    break;
                }
                factory = null;
            }
            if (factory == null) {
                factory = new DefaultDataProviderAccess.Factory();
            }
            MTextImpl mtext = mJob.getMTextImpl();
            mDataProviderAccess =
                factory.create(mEmbeddedObjects, mJob.getResourceProvider(), mtext.getUserInformationProvider());
            // Folder name and document name are joined without a separator, and a null folder
            // counts as empty. This differs from getFullName, which inserts a backslash.
            mDataProviderAccess.setDocumentName((mFolderName == null ? "" : mFolderName) + mName);
        }
        return mDataProviderAccess;
    }

	private Iterator<DataProviderAccess.Factory> getDataProviderAccessFactories() {
		if (mDataProviderAccessFactories == null) {
			synchronized (mDataProviderAccessFactoriesLock) {
				if (mDataProviderAccessFactories == null) {
					List<DataProviderAccess.Factory> list = new ArrayList<DataProviderAccess.Factory>();
					ServiceLoader<DataProviderAccess.Factory> loader = ServiceLoader
							.load(DataProviderAccess.Factory.class);
					Iterator<DataProviderAccess.Factory> iterator = loader
							.iterator();
					while (iterator.hasNext())
						list.add(iterator.next());
					mDataProviderAccessFactories = list;
				}
			}
		}
		return mDataProviderAccessFactories.iterator();
	}

    /**
     * updates the user defined property list according to the current content of the data provider hierarchy
     * 
     * @throws IOException
     */
    public void updateUserDefinedProperties() throws IOException {
        if (mProperties == null)
            mProperties = new MultiProperties();
        // Providers are applied in iteration order with overwrite, so a later provider's value
        // replaces an earlier one for the same key.
        Iterator<DataProvider> it = getDataProviderAccess().getDataProviders();
        while (it.hasNext()) {
            MetadataBuilder.updateUserDefinedProperties(mProperties, it.next(),
                true /* overwriteExisting */);
        }
        if (mDocumentInformation != null) {
            mDocumentInformation.setUserDefinedProperties(mProperties);
            // System metadata that changed with the properties needs its own header update. A
            // pending document write alone would not carry it.
            if (mDocumentInformation.getSystemMetadata().updateFromProperties(mProperties))
                mDocHeaderChanged = true; // ensure the metadata written to the server even if a task write document is
                                          // already pending
        }
        mUserDefinedPropertiesChanged = true; // ensure that the changed properties will be written to the server
    }

    /**
     * updates the document description, if the data provider access provides one
     * 
     * @throws IOException
     * 
     */
    public void updateDocumentDescription() throws IOException {
        DataProviderAccess dataProviderAccess = getDataProviderAccess();
        if (dataProviderAccess instanceof DocumentDescriptionProviderAccess) {
            DocumentDescriptionProviderAccess ddpa = (DocumentDescriptionProviderAccess) dataProviderAccess;
            String description = ddpa.getDocumentDescription();
            if (!StringUtilities.isEmpty(description))
                setDocumentDescription(description);
        }
    }

    /**
     * Executes a new document data binding on this document using default options. The content of this document will be
     * replaced.
     * 
     * @param binding the document data binding to be executed
     * @throws DocumentNotFoundException if a project referenced in the data binding was not found
     * @throws ScriptEvalException if an error occurred during script evaluation
     * @throws IOException if the data binding instantiation failed
     * @throws DataSourceNotSetException if a data source was not set
     * @see executeDocumentDataBinding(DocumentDataBinding, Configuration)
     */
    public void executeDocumentDataBinding(DocumentDataBinding binding)
            throws IOException, DocumentNotFoundException, DataSourceNotSetException, ScriptEvalException {
        executeDocumentDataBinding(binding, true);
    }

    /**
     * Executes a new document data binding on this document. The content of this document will be replaced.
     * 
     * @param binding the document data binding to be executed
     * @param configuration the configuration object for executing the document data binding. The following parameter
     *            has to be set
     *            <ul>
     *            <li>instantiateFully: controls whether the result of the document is a static string constructed from
     *            all embedded text models and variables the document data binding. In any case all embedded active
     *            models will be removed
     *            </ul>
     * 
     *            Using an <CODE>ExecuteDocumentDataBindingConfiguration</CODE> object it is possible to control the
     *            behaviour of data binding when instantiating a coupon master data record
     *            <ul>
     *            <li>regression test: defines if data binding should run in regression test mode ignoring several kinds
     *            of exceptions. This parameter should be set to <CODE>true</CODE> only when using a data binding for
     *            comparing two document versions.
     *            </ul>
     * 
     * @throws DocumentNotFoundException if a project referenced in the data binding was not found
     * @throws ScriptEvalException if an error occurred during script evaluation
     * @throws IOException if the data binding instantiation failed
     * @throws DataSourceNotSetException if a data source was not set
     * @throws TemplateInstantiationException if a resolve models of a TONIC template failed
     * @see ExecuteDocumentDataBindingConfiguration
     * @see #executeDocumentDataBinding(DocumentDataBinding, boolean, Configuration) with parameter replaceContent=true
     */
    public void executeDocumentDataBinding(DocumentDataBinding binding, Configuration configuration)
            throws IOException, DocumentNotFoundException, DataSourceNotSetException, ScriptEvalException,
            TemplateInstantiationException {
        executeDocumentDataBinding(binding, true, configuration);
    }

    /**
     * constructor for transportable format
     * 
     * @param job ... JOB the document belongs to
     * @param transportable the transportable to create the document from
     * @param newDocument specifies if a new document must be created on the server when saved
     */
    // TODO: newDocument is ignored
    DocumentImpl(JobImpl job, TransportableDocumentFormat transportable, boolean newDocument) {
        // Any other TransportableDocumentFormat leaves all fields at their defaults and
        // mDocumentContent null. The snapshot below tolerates both a null content and a null
        // document information.
        if (transportable instanceof TransportableDocumentFormatImpl) {
            TransportableDocumentFormatImpl transportableImpl = (TransportableDocumentFormatImpl) transportable;
            mClosed = false;
            mTransportableState = false;
            mTransDoc = transportableImpl;
            mJob = job;
            mAccessMode = transportableImpl.getDocumentAccessMode();
            mDocumentInformation = null;
            mUserDefinedPropertiesChanged = transportableImpl.isPropertiesModified();
            mProperties = transportableImpl.getUserDefinedProperties();
            mDocId = transportableImpl.getDocumentId();
            mName = transportableImpl.getDocumentName();
            mLocalDocumentId = transportableImpl.getLocalDocumentId();
            mFolderId = transportableImpl.getFolderId();
            mFolderName = transportableImpl.getFolderName();
            mFolder = mJob.mMText.getFolderByName(mFolderId, mFolderName);
            mDocumentInformation = transportableImpl.createDocumentInformation(mJob.getMTextImpl(), this, mFolder);
            mDocumentInformation.setDocumentName(mName);
            mDocumentDescription = transportableImpl.getDocumentDescription();
            mDocumentContent = new DocumentContentImpl(this);
            loadAllFromContent(transportableImpl.getContent());
            mJob.addRequestExecutionListener(this);
            mWasEdited = false;
            mContentReplaced = false;
            mResolveRequested = false;
            // The restored document has no server-side state in this job. Both flags force a full
            // write of its content at the next save.
            mDirty = true; // to enforce transport of document content for unsynchronized documents
            setInternallyModified(true); // to enforce WRITEDOCUMENT
            // The state comes from the transportable, so a document created but not yet written
            // stays in a created state.
            mDocumentState = transportableImpl.getDocumentState();
        }
        mDocumentSnapshot.createDocumentSnapshot(this, false); // create the snapshot
    }

    /**
     * returns the local document id. This document ID can be used to reference an unsaved document e.g in library
     * elements.
     * 
     * @return the local document id
     */
    public long getLocalDocumentId() {
        return mLocalDocumentId;
    }

    /**
     * set the localDocumentId
     * 
     * @param val
     */
    public void setLocalDocumentId(long val) {
        mLocalDocumentId = val;
    }

    /**
     * retrieves the user defined properties from the server
     * 
     * @param folderId the id of the folder of the document
     * @param dir the name of the folder containing the document
     * @param docId the id of the document to read
     * @param docName the name of the document to read
     */
    protected void readUserDefinedProperties(long folderId, String dir, long docId, String docName) {
        TaskGetPropertiesData task = new TaskGetPropertiesData();
        task.setFolder(dir, folderId);
        task.setDocument(docName, docId, mLocalDocumentId);
        mJob.addTaskData(task);
        mIssuedTasks.add(task);
    }

    /**
     * loads the document content and the embedded objects from the specified content
     * 
     * @param content
     */
    void loadAllFromContent(TaskResultContent content) {
        mDocumentContent.loadFromContent(content);
        try {
            // A failure to deserialize the embedded objects is only logged. The content lines are
            // still loaded, but the embedded objects may be incomplete.
            mEmbeddedObjects.loadFromContent(content.getContent(), mJob.getResourceProvider());
            mDataProviderAccess = null; // force update when required
        } catch (IOException e) {
            Debug.reportException("Provider deserialization failed.", e);
        }
    }

    /**
     * registers the specified task for the document.
     * 
     * @param task the task to execute
     */
    public void addIssuedTask(MTextTaskData task) {
        mIssuedTasks.add(task);
    }

    /**
     * checks whether this MText Java API instance is closed
     * 
     * @throws MTextInstanceClosedException if the MText Java API instance is already closed
     */
    void checkInstanceClosed() throws MTextInstanceClosedException {
        if (mJob != null)
            mJob.checkInstanceClosed();
    }

    /**
     * checks whether this JOB object is terminated
     * 
     * @throws JobTerminatedException if the JOB object is already terminated
     */
    void checkJobTerminated() throws JobTerminatedException {
        if (mJob != null)
            mJob.checkJobTerminated();
    }

    /**
     * checks whether this document object is transported
     * 
     * @throws DocumentTransportedException if the document object is already transported
     */
    public void checkDocumentTransported() throws DocumentTransportedException {
        if (mTransportableState)
            throw new DocumentTransportedException("Document in transportable format.", this);
    }

    /**
     * checks whether this document object is closed
     * 
     * @throws DocumentClosedException if the document object is already closed
     */
    public void checkDocumentClosed() throws DocumentClosedException {
        if (mClosed)
            throw new DocumentClosedException("Document closed.", this);
    }

    /**
     * checks whether this document object is closed or transported
     * 
     * @throws DocumentClosedException if the document object is already closed
     * @throws DocumentTransportedException if the document object is already transported
     */
    public void checkDocumentClosedOrTransported() throws DocumentClosedException, DocumentTransportedException {
        checkDocumentClosed();
        checkDocumentTransported();
    }

    /**
     * checks whether this document object is signed
     * 
     * @throws DocumentSignedException if the document object is already signed
     */
    void checkDocumentSigned() throws DocumentSignedException {
        if (mSigned)
            throw new DocumentSignedException("Document signed.", this);
    }

    /**
     * checks whether the document is read only
     * 
     * @throws DocumentReadOnlyException if the document is not opened for writing
     */
    void checkDocumentReadOnly() throws DocumentReadOnlyException {
        if (isReadOnly())
            throw new DocumentReadOnlyException("Document is read only.", this);
    }

    /**
     * checks whether the document content exists (loaded from server at time of or after construction)
     * 
     * @throws DocumentContentNotAvailableException if the document local content object does not represent existing
     *             server content
     */
    public void checkContentNotAvailable() throws DocumentContentNotAvailableException {
        if (!isContentAvailable())
            throw new DocumentContentNotAvailableException("Document content not available", this, mDocumentContent);
    }

    /**
     * checks whether the document content must be accessed via a method of the text semantic interface
     * 
     * @throws DocumentContentNotAvailableException if the document local content object should be accessed using a text
     *             semantic interface method
     */
    public void checkClassicContent() throws DocumentContentNotAvailableException {
        // TONIC documents reject access to their classic content lines.
        if (DocumentType.TONIC.equals(mDocumentInformation.getDocumentType())) {
            throw new DocumentContentNotAvailableException(
                "Content of TONIC documents cannot be accessed via this API", this, mDocumentContent);
        }
    }

    /**
     * checks if the document content was transferred from server or the document content may be accessed
     * 
     * @throws DocumentContentNotAvailableException if the document local content object accessed while local document
     *             content is not available yet.
     */
    public void checkContentNotTransferred() throws DocumentContentNotAvailableException {
        // NOT_TRANSFERRED always fails. OPENED fails only when the pending load was issued without
        // content transfer.
        if (mDocumentState == DOCUMENT_STATE_NOT_TRANSFERRED) {
            throw new DocumentContentNotAvailableException("Document content not transferred from server", this,
                mDocumentContent);
        }
        if (mDocumentState == DOCUMENT_STATE_OPENED) {
            // this is a valid case - local document exists(is non-null)but its content hasn't been synchronized yet
            if (mGetDataTask != null && !mGetDataTask.isTransferContent()) {
                throw new DocumentContentNotAvailableException("Document content not transferred from server", this,
                    mDocumentContent);
            }
        }
    }

    /**
     * checks if the document content was edited during the current job
     * 
     * @throws DocumentEditedException
     */
    public void checkDocumentWasEdited() throws DocumentEditedException {
        if (mWasEdited)
            throw new DocumentEditedException("Document edit or explain requested, cannot modify content in this job.",
                    this);
    }

    public void checkResolveRequested() throws DocumentResolveRequestedException {
        if (mResolveRequested) {
            throw new DocumentResolveRequestedException(MODIFY_AFTER_RESOLVE_NOT_ALLOWED, this);
        }
    }

    /**
     * Determines whether the document content is available or not. <br>
     * 
     * @return true if the document content is available. Otherwise false.
     */
    public boolean isContentAvailable() {
        return isContentAvailable(mDocumentState);
    }

    // state may be obtained via mDoc.mDocumentState;
    public static boolean isContentAvailable(int state) {
        // CREATED, CREATED_SAVED and AVAILABLE count as available, as does any value outside the
        // declared states.
        return (state != DOCUMENT_STATE_OPENED) && (state != DOCUMENT_STATE_OPENED_INVALID)
                && (state != DOCUMENT_STATE_NOT_TRANSFERRED);
    }

    /**
     * implements the preparation for print as temporary document. <br>
     * 
     * @param printerName the name of the printer to send the document to. May be <CODE>null</CODE>, then the default
     *            printer will be used.
     * @param configuration the configuration object for print operation. If null default options will be used other
     *            only non-default parameters need to be specified.
     * @param printPerPartes if true the document content will be transferred headerless "per partes" else within a
     *            regular header
     * @param printResult result class for transfer from server
     * @param validationResult the use of metadata model formatting errors feature is requested
     */
    protected void printAsTemporaryDocument(String printerName, Configuration configuration, boolean printPerPartes,
            PrintResultImpl printResult, ValidationResultImpl validationResult, boolean validation) {
        TaskPrintTempDocumentData task = new TaskPrintTempDocumentData();
        task.setDocument(prefixName(mName), mDocId, mLocalDocumentId);
        task.setFolder(mFolderName, mFolderId);
        task.setPrinterName(printerName);
        task.setPerPartes(printPerPartes);
        task.setPrintResult(printResult);
        task.setValidation(validation);
        task.setValidationResult(validationResult);

        // Temporary print sends the local content with the task. Persistent print instead relies
        // on the stored document and adds the document version.
        fillDocumentWithOpData(task);
        task.configure(configuration, mJob.getMTextImpl().isOffline());
        collectDocumentContent(task, printPerPartes);
        mIssuedTasks.add(task);
        mJob.addTaskData(task);
    }

    /**
     * implements the preparation for print <br>
     * 
     * @param printerName the name of the printer to send the document to. May be <CODE>null</CODE>, then the default
     *            printer will be used.
     * @param configuration the configuration object for print operation. If null default options will be used other
     *            only non-default parameters need to be specified.
     * @param printResult result class for transfer from server
     * @param validationResult due to the use of validate models
     */
    protected void print(String printerName, Configuration configuration, PrintResultImpl printResult,
            ValidationResultImpl validationResult, boolean validation) {
        TaskPrintDocumentData task = new TaskPrintDocumentData();
        task.setDocument(prefixName(mName), mDocId, mLocalDocumentId);
        task.setFolder(mFolderName, mFolderId);
        task.setPrinterName(printerName);
        task.setPrintResult(printResult);
        task.setValidation(validation);
        task.setValidationResult(validationResult);
        fillDocumentWithOpData(task);
        // A version already present in the caller's configuration takes precedence over the
        // document's own version.
        configuration = applyDocumentVersion(configuration, false);
        task.configure(configuration, mJob.getMTextImpl().isOffline());
        mIssuedTasks.add(task);
        mJob.addTaskData(task);
    }

    /**
     * implements the preparation for resolve models. <br>
     * 
     * @param configuration the configuration object for resolve models operation. If null , default options will be
     *            used. otherwise only non-default parameters need to be specified.
     */
    protected void resolve(Configuration configuration) {
        TaskResolveDocumentData task = new TaskResolveDocumentData();
        task.setDocument(prefixName(mName), mDocId, mLocalDocumentId);
        if (mDocumentVersion != null)
            task.setDocumentVersion(mDocumentVersion.getVersionId());
        task.setFolder(mFolderName, mFolderId);
        task.setProperties(mProperties);
        task.configure(configuration);
        mIssuedTasks.add(task);
        mJob.addTaskData(task);
        // Setting mGetDataTask makes executionFinished reload the resolved content. The resolve
        // flag then blocks further content changes in this job.
        mGetDataTask = task;
        setResolveRequested(true);
    }

    /**
     * implements the preparation for execute models. <br>
     * 
     * @param configuration the configuration object for executeModels. If null, default options will be used. otherwise
     *            only non-default parameters need to be specified.
     */
    protected void executeModels(Configuration configuration) {
        TaskExecuteDocumentData task = new TaskExecuteDocumentData();
        task.setDocument(prefixName(mName), mDocId, mLocalDocumentId);
        task.setFolder(mFolderName, mFolderId);
        task.setProperties(mProperties);
        task.configure(configuration);
        fillDocumentWithOpData(task);
        mIssuedTasks.add(task);
        mJob.addTaskData(task);
        mGetDataTask = task;
        setResolveRequested(true);
    }

    /**
     * implements the preparation for resolve temp document. <br>
     * 
     * @param configuration the configuration object for resolve temp document. If null, default options will be used.
     *            otherwise only non-default parameters need to be specified.
     * @param perPartes if true the document content will be transferred headerless "per partes" else within a
     *            regular header
     */
    protected void resolveAsTemporaryDocument(Configuration configuration, boolean perPartes) {
        TaskResolveTempDocumentData task = new TaskResolveTempDocumentData();
        task.setDocument(prefixName(mName), mDocId, mLocalDocumentId);
        task.setFolder(mFolderName, mFolderId);
        task.setPerPartes(perPartes);
        task.setProperties(mProperties);
        task.configure(configuration);
        collectDocumentContent(task, perPartes);
        mIssuedTasks.add(task);
        mJob.addTaskData(task);
        mGetDataTask = task;
        setResolveRequested(true);
    }

    /**
     * implements the preparation for execute models in temp document. <br>
     * 
     * @param configuration the configuration object for resolve temp document. If null, default options will be used.
     *            otherwise only non-default parameters need to be specified.
     * @param perPartes if true the document content will be transferred headerless "per partes" else within a
     *            regular header
     */
    protected void executeModelsInTemporaryDocument(Configuration configuration, boolean perPartes) {
        TaskExecuteTempDocumentData task = new TaskExecuteTempDocumentData();
        task.setDocument(prefixName(mName), mDocId, mLocalDocumentId);
        task.setFolder(mFolderName, mFolderId);
        task.setPerPartes(perPartes);
        task.setProperties(mProperties);
        task.configure(configuration);
        collectDocumentContent(task, perPartes);
        mIssuedTasks.add(task);
        mJob.addTaskData(task);
        mGetDataTask = task;
        setResolveRequested(true);
    }

    /**
     * implements the preparation of export operation.
     * 
     * @param targetFormat the name of a transportable data format to export the document
     * @param target the stream to write the exported resource
     * @param configuration the configuration object for export operation. If null default options will be used other
     *            only non-default parameters need to be specified.
     * @param exportResult result class for transfer from server
     */
    protected void export(String targetFormat, OutputStream target, Configuration configuration,
            PrintResultImpl exportResult) {
        TaskExportDocumentData task = new TaskExportDocumentData();
        task.setDocument(prefixName(mName), mDocId, mLocalDocumentId);
        task.setFolder(mFolderName, mFolderId);
        task.setTargetFormat(targetFormat);
        task.setTarget(target);
        task.setPrintResult(exportResult);
        fillDocumentWithOpData(task);
        configuration = applyDocumentVersion(configuration, true);
        task.configure(configuration);
        mIssuedTasks.add(task);
        mJob.addTaskData(task);
    }

    /**
     * If this documents has an associated document version the value will be added to the configuration as parameter
     * documentVersion if the configuration does not have a value set. If the configuration is null in need of document
     * version a new configuration object will be created. The created configuration either ExportDocumentConfiguration
     * or PrintConfiguration depending on the parameter export.
     * 
     * @param configuration
     * @param export
     * @return the configuration to use
     */
    private Configuration applyDocumentVersion(Configuration configuration, boolean export) {
        // The caller's configuration object is modified in place. When none was given and a
        // version exists, a new one of the matching type is created. Without a version the
        // argument is returned unchanged, possibly null.
        if (mDocumentVersion != null) {
            if (configuration == null) {
                configuration = export ? new ExportDocumentConfiguration() : new PrintConfiguration();
            }
            if (!configuration.containsKey("documentVersion")) {
                configuration.put("documentVersion", mDocumentVersion);
            }
        }
        return configuration;
    }

    /**
     * implements the preparation of export as temp document operation.
     * 
     * @param targetFormat the name of a transportable data format to export the document
     * @param target the stream to write the exported resource
     * @param configuration the configuration object for export temp document. If null, default options will be used.
     *            otherwise only non-default parameters need to be specified.
     * @param perPartes if true the document content will be transferred headerless "per partes" else within a
     *            regular header
     */
    protected void exportAsTemporaryDocument(String targetFormat, OutputStream target, Configuration configuration,
            boolean perPartes, PrintResultImpl exportResult) {
        TaskExportTempDocumentData task = new TaskExportTempDocumentData();
        task.setDocument(prefixName(mName), mDocId, mLocalDocumentId);
        task.setFolder(mFolderName, mFolderId);
        task.setTargetFormat(targetFormat);
        task.setTarget(target);
        task.setPerPartes(perPartes);
        task.setPrintResult(exportResult);
        fillDocumentWithOpData(task);
        task.configure(configuration);
        collectDocumentContent(task, perPartes);
        mIssuedTasks.add(task);
        mJob.addTaskData(task);
    }

    /**
     * copies the dirty document content into the taskData structure for transport to server
     * 
     * @param taskData
     * @param perPartes
     */
    private void collectDocumentContent(TaskWithDirtyContentData taskData, boolean perPartes) {
        // Per partes sends only the inserted and appended lines and no embedded objects. The
        // complete mode sends the cumulated content plus the embedded objects.
        if (perPartes) {
            DocumentLinesData lines = taskData.getInsertLines();
            Iterator it = mDocumentContent.getInsertedLinesIterator();
            while (it.hasNext()) {
                lines.addMainTextContentLine(((DocumentLine) it.next()).toString());
            }
            lines = taskData.getAppendLines();
            it = mDocumentContent.getAppendedLinesIterator();
            while (it.hasNext()) {
                lines.addMainTextContentLine(((DocumentLine) it.next()).toString());
            }
        } else // handle complete document
        {
            DocumentLinesData lines = taskData.getLines();
            Iterator it = mDocumentContent.getCumulatedContentIterator();
            while (it.hasNext()) {
                lines.addMainTextContentLine(((DocumentLine) it.next()).toString());
            }
            try {
                lines.setEmbeddedObjects(mEmbeddedObjects);
            } catch (IOException e) {
                Debug.reportException("Error sending embedded objects to server.", e);
            }
        }
    }

    /**
     * internal implementation of save user defined properties
     */
    protected void saveUserDefinedProperties() {
        if (mUserDefinedPropertiesChanged) {
            TaskWritePropertiesData data = new TaskWritePropertiesData();
            data.setProperties(mProperties);
            data.setDocument(prefixName(mName), mDocId, mLocalDocumentId);
            data.setFolder(mFolderName, mFolderId);
            // For a document not yet created on the server there are no stored properties to merge
            // with, so existing ones are ignored.
            data.setIgnoreExisting(mDocumentState == DOCUMENT_STATE_CREATED
                    || mDocumentState == DOCUMENT_STATE_CREATED_SAVED);
            mJob.addTaskData(data);
            mIssuedTasks.add(data);
            // The flag is cleared once the write is queued, so a second save in the same job does
            // not queue the properties again.
            mUserDefinedPropertiesChanged = false;
        }
    }

    /**
     * Saves document header information on the server. This may happen through a single WRITEDOCHEADER request, but
     * also through an already pending WRITEDOCUMENT or WRITEPARTDOCUMENT request (system metadata only).
     */
    protected void saveDocHeader() {
        // Header changes are first folded into write tasks that are already queued. There is no
        // break, so every pending header or document write receives the current values. A separate
        // header write is queued only if none was found.
        if (mDocHeaderChanged) {
            // in case WRITEDOC or WRITEPARTDOC is already queued up in
            // mIssuedTasks, include document header changes there:
            int cnt = mIssuedTasks.size();
            for (int i = 0; i < cnt; i++) {
                MTextTaskData task = mIssuedTasks.get(i);
                if (task instanceof TaskWriteDocHeaderData) {
                    TaskWriteDocHeaderData writeDocHeader = (TaskWriteDocHeaderData) task;
                    writeDocHeader.setDescription(mDocumentDescription);
                    writeDocHeader.setVersioning(intIsVersioning());
                    writeDocHeader.setSystemMetadata(mDocumentInformation.getSystemMetadata());
                    mDocHeaderChanged = false;
                } else if (task instanceof TaskWriteDocumentData) {
                    TaskWriteDocumentData writeDoc = (TaskWriteDocumentData) task;
                    writeDoc.setDescription(mDocumentDescription);
                    writeDoc.setResourceType(mDocumentInformation.getResourceType());
                    writeDoc.setSystemMetadata(mDocumentInformation.getSystemMetadata());
                    updateDeleteOldVersions((TaskWriteDocumentData) task);
                    mDocHeaderChanged = false;
                }
            }

            if (mDocHeaderChanged) {
                TaskWriteDocHeaderData data = new TaskWriteDocHeaderData();
                data.setDescription(mDocumentDescription);
                data.setDocument(prefixName(mName), mDocId, mLocalDocumentId);
                data.setFolder(mFolderName, mFolderId);
                data.setHoldLockOnSessionEnd(mDocumentInformation.isHoldLockOnSessionEnd());
                data.setVersioning(intIsVersioning());
                data.setSystemMetadata(mDocumentInformation.getSystemMetadata());
                // A header write never deletes old versions. A document write deletes them only
                // when versioning is off.
                updateDeleteOldVersions(data);
                mJob.addTaskData(data);
                mIssuedTasks.add(data);
                mDocHeaderChanged = false;
            }
        }
    }

    /**
     * updates the delete old versions setting
     * 
     * @param data the WRITEDOCHEADER task to be used
     */
    protected void updateDeleteOldVersions(TaskWriteDocHeaderData data) {
        data.setDeleteOldVersions(false);
    }

    /**
     * updates the delete old versions setting
     * 
     * @param task the WRITEDOCUMENT task to be used
     */
    protected void updateDeleteOldVersions(TaskWriteDocumentData task) {
        task.setDeleteOldVersions(!intIsVersioning());
    }

    /**
     * performs steps common to all overloaded documentClose methods
     * 
     * @throws MTextInstanceClosedException if the Java instance is already closed
     * @throws DocumentClosedException if the document has already been closed
     * @throws JobTerminatedException if the JOB has been terminated (normal termination included)
     * @throws DocumentTransportedException if the document has been transported
     */
    protected void commonClose() throws DocumentClosedException, JobTerminatedException, MTextInstanceClosedException,
            DocumentTransportedException {
        // mClosed is set before the close task is queued. A close that the server rejects still
        // leaves the document closed locally, unless executionFinished reopens it after a write
        // without result.
        checkInstanceClosed();
        checkJobTerminated();
        checkDocumentClosedOrTransported();
        mClosed = true;
    }

    /**
     * Implements the document close operation.
     * 
     * @throws MTextInstanceClosedException if the Java instance is already closed
     * @throws JobTerminatedException if the JOB has been terminated (normal termination included)
     * @throws DocumentClosedException if the document has already been closed
     * @throws DocumentTransportedException if the document has been transported
     */
    public void close() throws MTextInstanceClosedException, JobTerminatedException, DocumentClosedException,
            DocumentTransportedException {
        commonClose();
        internalClose();
    }

    /**
     * performs the close task without checking
     * 
     * @see close
     */
    protected TaskCloseDocumentData internalClose() {
        return internalClose(false);
    }

    /**
     * performs the close task without checking
     * 
     * @see close
     */
    protected TaskCloseDocumentData internalClose(boolean isPrivilegedMode) {
        // Only READ_WRITE documents hold a lock to release. Read-only documents queue no task and
        // return null.
        if (DocumentAccessMode.READ_WRITE.equals(mAccessMode)) {
            // document must be closed depending on the access mode
            TaskCloseDocumentData task = new TaskCloseDocumentData();
            task.setFolder(mFolderName, mFolderId);
            task.setDocument(prefixName(mName), mDocId, mLocalDocumentId);
            task.setPrivilegedMode(isPrivilegedMode);
            mIssuedTasks.add(task);
            mJob.addTaskData(task);
            return task;
        }
        return null;
    }

    /**
     * Implements the privileged document close operation.
     * 
     * @throws MTextInstanceClosedException if the Java instance is already closed
     * @throws JobTerminatedException if the JOB has been terminated (normal termination included)
     * @throws DocumentClosedException if the document has already been closed
     * @throws DocumentTransportedException if the document has been transported
     */
    public void privilegedClose() throws MTextInstanceClosedException, JobTerminatedException, DocumentClosedException,
            DocumentTransportedException {
        commonClose();
        internalClose(true);
    }

    /**
     * Returns the access mode for this document.
     * 
     * @return the access mode
     */
    public DocumentAccessMode getAccessMode() {
        return mAccessMode;
    }

    /**
     * Returns an object encapsulating the document content, including the main text and embedded coupons.
     * 
     * @return the document content
     * @throws MTextInstanceClosedException if the Java instance is already closed
     * @throws DocumentClosedException if the document is closed
     * @throws JobTerminatedException if the JOB has been terminated (normal termination included)
     * @throws DocumentTransportedException if the document has been transported
     */
    public DocumentContent getDocumentContent()
            throws MTextInstanceClosedException, DocumentClosedException, JobTerminatedException,
            DocumentTransportedException {
        checkInstanceClosed();
        checkJobTerminated();
        checkDocumentClosedOrTransported();
        return mDocumentContent;
    }

    /**
     * Internal version of getDocumentContent - bypasses time consuming checks and provides a DocumentContentImpl object
     */
    public DocumentContentImpl getDocumentContentImpl() {
        return mDocumentContent;
    }

    /**
     * Returns an object containing the information on the document.
     * 
     * @return the document information object
     * @throws MTextInstanceClosedException if the Java instance is already closed
     * @throws DocumentClosedException if the document is closed
     * @throws DocumentTransportedException if the document has been transported
     */
    public DocumentInformation getDocumentInformation() throws MTextInstanceClosedException, DocumentClosedException,
            DocumentTransportedException {
        checkInstanceClosed();
        checkDocumentClosedOrTransported();
        return mDocumentInformation;
    }

    /**
     * Returns an object containing the information on the document. Checks like testing transported state are not
     * executed.
     * 
     * @return the document information object
     */
    public DocumentInformation intGetDocumentInformation() {
        return mDocumentInformation;
    }

    /**
     * Returns the folder containing or designated to contain this document.
     * 
     * @return this document in a folder or null if the document is not yet assigned to a folder
     * @throws MTextInstanceClosedException if the Java instance is already closed
     * @throws DocumentClosedException if the document is closed
     * @throws DocumentTransportedException if the document has been transported
     */
    public Folder getFolder() throws MTextInstanceClosedException, DocumentClosedException,
            DocumentTransportedException {
        checkInstanceClosed();
        checkDocumentClosedOrTransported();
        return intGetFolder();
    }

    public FolderImpl intGetFolder() {
        // check for not yet initialized folder object is here
        if (mFolder == null)
            mFolder = mJob.getMTextImpl().getFolderByName(mFolderId, mFolderName);
        return mFolder;
    }

    /**
     * Returns the JOB object related to this document
     * 
     * @return the JOB object related to this document
     * @throws MTextInstanceClosedException if the Java API instance attached to this job is already closed
     * @throws DocumentClosedException if the document or transportable document is already closed
     * @throws DocumentTransportedException if the document has been transported
     */
    public Job getJob() throws MTextInstanceClosedException, DocumentClosedException, DocumentTransportedException {
        checkInstanceClosed();
        checkDocumentClosedOrTransported();
        return mJob;
    }

    public JobImpl getJobImpl() {
        return mJob;
    }

    /**
     * Returns whether this document is in a "closed" state.
     * 
     * @return true if the document is closed. Otherwise false.
     */
    public boolean isClosed() {
        return mClosed;
    }

    /**
     * Returns whether this document is in a transportable format delivered by
     * CTransportableDocumentFormat.getDocument().
     * 
     * @return true if the document is in a transportable format. Otherwise false.
     */
    public boolean isInTransportableFromat() {
        return mTransportableState;
    }

    /**
     * Returns whether this document is signed.
     * 
     * @return true if the document is signed. Otherwise false.
     */
    public boolean isSigned() {
        return mSigned;
    }

    /**
     * Indicates if the document content has been modified/edited
     * 
     * @return true, if document was edited. Else false.
     */
    public boolean wasEdited() {
        return mWasEdited;
    }

    /**
     * set the new value of wasEdited
     * 
     * @param val
     */
    public void setWasEdited(boolean val) {
        mWasEdited = val;
    }

    /**
     * Implements the internally modified operation.
     * 
     * @return true if the document is internally modified. Otherwise false.
     * @throws MTextInstanceClosedException if the Java instance is already closed
     * @throws DocumentClosedException if the document is closed
     * @throws DocumentTransportedException if the document has been transported
     */
    public boolean isInternallyModified()
            throws MTextInstanceClosedException, DocumentClosedException, DocumentTransportedException {
        checkInstanceClosed();
        checkDocumentClosedOrTransported();
        if (!DocumentAccessMode.READ_WRITE.equals(mAccessMode))
            return false;
        // A created document counts as modified and dirty until its first write. Non-writable
        // documents never count as either.
        if (mDocumentState == DOCUMENT_STATE_CREATED)
            return true; // new document with no content lines
        return mDocumentContent.isInternallyModified();
    }

    /**
     * Determines whether this document is dirty.<br>
     * A document is dirty if some of its elements have changed such that they cannot be synchronized with the server.
     * <br>
     * An example is the dirty flag of the embedded coupons.
     * 
     * @return true if the document is dirty. Otherwise false.
     * @throws MTextInstanceClosedException if the Java instance is already closed
     * @throws DocumentClosedException if the document is closed
     * @throws DocumentTransportedException if the document has been transported
     */
    public boolean isDirty() throws MTextInstanceClosedException, DocumentClosedException, DocumentTransportedException {
        checkInstanceClosed();
        checkDocumentClosedOrTransported();
        if (!DocumentAccessMode.READ_WRITE.equals(mAccessMode))
            return false;
        if (mDocumentState == DOCUMENT_STATE_CREATED)
            return true; // new document with no content lines
        return mDirty;
    }

	/**
	 * Determines whether this document may be assigned to the content of another document. <br>
	 * An document is assignable if it is not an unsaved created document nor an opened document that's content will not
	 * be transferred.
	 * <p>
	 * When this flag is true this document may saved lazy. When other types of
	 * document are assigned a snapshot has to be stored before the document is assigned to be prepare an rollback if
	 * the document will be closed without save. This further more enables to check if the existing content of a
	 * document is relevant or if it is going to be overwritten..
	 * 
	 * @return true if the document may be assigned. Otherwise false.
	 */
    public boolean isAssignable() {
        if (isTemporaryDocument())
            return true;
        // Only AVAILABLE and NOT_TRANSFERRED states pass here, together with temporary documents
        // in any state.
        return mDocumentState != DOCUMENT_STATE_CREATED && mDocumentState != DOCUMENT_STATE_CREATED_SAVED
            && mDocumentState != DOCUMENT_STATE_OPENED && mDocumentState != DOCUMENT_STATE_OPENED_INVALID;
    }

    /**
     * sets the internally modified flag of the document content
     * 
     * @param value
     */
    public void setInternallyModified(boolean value) {
        mDocumentContent.setInternallyModified(value);
    }

    /**
     * sets whether this document is dirty
     * 
     * @param value the value for the dirty flag
     */
    public void setDirty(boolean value) {
        mDirty = value;
    }

    /**
     * creates a document content snapshot. If already a content snapshot exists nothing happens.
     */
    public void createSnapshot() {
        mDocumentContent.beforeContentChange();
    }

    /**
     * sets the dirty flag of the document info
     * 
     * @param value
     */
    public void setDescriptionDirty(boolean value) {
        mDocHeaderChanged = value;
    }

    /**
     * receives the sets an new associated JOB
     * 
     * @param job the new associated JOB
     */
    void setJob(JobImpl job) {
        // Moving to another job drops all tasks of the previous one. Only a create or open that
        // has not yet succeeded is re-queued, so the document can still come into existence in the
        // new job.
        if (mJob != null)
            mJob.removeRequestExecutionListener(this);
        mJob = job;
        mJob.addRequestExecutionListener(this);
        mIssuedTasks.clear();
        // in order to preserve new document creation, re-insert tasks in to mIssuedTasks
        if (mInitialTask != null) {
            mJob.addTaskData(mInitialTask);
            mIssuedTasks.add(mInitialTask);
        }
        // The snapshot keeps the current content object so that an abort of the new job does not
        // discard content carried over from the previous job.
        mDocumentSnapshot.createDocumentSnapshot(this, true); // create a new snapshot
        setWasEdited(false); // the next job starts unedited
        // if previous job has been terminated by editDocument, a new job without edited document (and without resolve)
        // is possible
        setResolveRequested(false);
    }

    /**
     * Sets the description value for this document.<br>
     * 
     * @param documentDescription the new description value for this document
     * @throws MTextInstanceClosedException if the MTextInstance is closed.
     * @throws DocumentClosedException if the document is closed.
     * @throws DocumentTransportedException if the document has been transported.
     * @throws DocumentReadOnlyException if the document is read only.
     * @throws JobTerminatedException if the JOB has been terminated (normal termination included)
     */
    public void setDocumentDescription(String documentDescription)
            throws IllegalArgumentException, MTextInstanceClosedException, DocumentClosedException,
            DocumentReadOnlyException, JobTerminatedException, DocumentTransportedException {
        checkInstanceClosed();
        checkJobTerminated();
        checkDocumentClosedOrTransported();
        checkDocumentReadOnly();
        mDocumentDescription = documentDescription;
        setDescriptionDirty(true); // document needs to be written
    }

    /**
     * clones the specified properties object correctly handling list values
     * 
     * @param prop the properties to clone
     */
    protected MultiProperties cloneProperties(Properties prop) {
        if (prop == null)
            return null;
        MultiProperties result = new MultiProperties();
        Iterator it = prop.entrySet().iterator();
        EnvironmentImpl env = (EnvironmentImpl) mJob.mMText.getEnvironment();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Object value = entry.getValue();
            // Keys and values are converted through the environment. List values stay
            // multi-valued, and entries with null values are dropped.
            String key = env.toString(entry.getKey());
            if (value instanceof List) {
                result.setProperty(key, ((List<String>) value).iterator());
            } else if (value != null) {
                result.setProperty(key, env.toString(value));
            }
        }

        return result;
    }

    /**
     * Sets new user defined properties.
     * 
     * @param userDefinedProperties the new userDefinedProperties
     * @throws MTextInstanceClosedException if the Java instance is already closed
     * @throws DocumentClosedException if the document is closed
     * @throws DocumentReadOnlyException if the document is read only
     * @throws JobTerminatedException if the JOB has been terminated (normal termination included)
     * @throws DocumentTransportedException if the document has been transported
     */
    public void setUserDefinedProperties(Properties userDefinedProperties)
            throws MTextInstanceClosedException, DocumentClosedException, DocumentReadOnlyException,
            JobTerminatedException, DocumentTransportedException {
        setUserDefinedProperties(userDefinedProperties, true);
    }

    /**
     * Checks that the nodes for the properties exists if the metadata prefix is used. A node does not exists if the
     * node itself is neither modifiable nor multiple. Its defined multiplicity reached and compatibility is ignored.
     * Intermediate properties may not exist. The check ensures that an exception will already be thrown before the meta
     * data is send to the server.
     * 
     * @param metadata
     */
    private void checkMetadataExists(ResourceMetadataImpl metadata) {
        // Metadata is loaded first so that findMetadataNodes searches the project's nodes.
        checkMetadataLoaded();
        Iterator<String> keys = metadata.getModifiedKeys().iterator();
        while (keys.hasNext()) {
            String key = keys.next().toString();
            // Only keys with the metadata prefix (any case) are validated. Other modified keys
            // pass unchecked.
            if (key.toLowerCase().startsWith(KernelConstants.METADATA_PROPERTY_PREFIX_LOWERCASE)) {
                try {
                    List<DataProviderAccess.DataModificationTarget> result =
                            getDataProviderAccess().findMetadataNodes(key);
                    if (result.isEmpty()) {
                        throw new MetadataNotDefinedException(this, key, mDocumentContent.getProjectName());
                    }
                    int requested = metadata.getValueCount(key);
                    // Example: three requested values for a key but only two matching nodes. This
                    // passes when the last node is a multiple leaf without children, otherwise it
                    // throws with counts 3 and 2. result is never empty here because of the check
                    // above.
                    if (result.size() < requested) {
                        DataProviderAccess.DataModificationTarget last = result.get(result.size() - 1);
                        if (last.isMultiple() && last.getDef().getChildCount() <= 0) {
                            continue; // a multiple leaf node accepts further values
                        }
                        throw new MetadataNotDefinedException(this, key, mDocumentContent.getProjectName(), requested,
                            result.size());
                    }
                } catch (IOException e) {
                    throw new DocumentRuntimeException("Error checking metadata.", this, e);
                }
            }
        }
    }

    /**
     * checks if metadata defined by the project name used for this document are available. If a project name is used
     * and the metadata not already setup, it will be accessed from the server
     * 
     * @throws MetadataAccessException
     */
    DataProvider checkMetadataLoaded() throws MetadataAccessException {
        String projectName = mDocumentContent.getProjectName();
        // Without a project name nothing is loaded and null is returned. The default metadata is
        // loaded only when no "Metadata" provider exists yet, and data is recomputed afterwards.
        if (projectName != null) {
            try {
                DataProvider dataProvider = getDataProviderAccess().getDataProvider("Metadata");
                if (dataProvider == null) {
                    MTextImpl mtext = mJob.getMTextImpl();
                    IResourceProvider resourceProvider = mJob.getResourceProvider();
                    String guid = mtext.getGUID();
                    FolderName base = FolderName.fromProjectName(projectName);
                    dataProvider = ResourceMetadataProvider.loadDefaultDocumentMetadata(resourceProvider, guid, base);
                    getDataProviderAccess().addDataProvider(dataProvider);
                    recomputeData();
                }
                return dataProvider;
            } catch (IOException e) {
                throw new MetadataAccessException(e.getMessage(), this, e);
            }
        }
        return null;
    }

    /**
     * recomputes document data after meta data modifications
     * 
     * @throws IOException
     */
    private void recomputeData() throws IOException {
        MTextImpl mtext = mJob.getMTextImpl();
        DocumentUserInformationProvider userInformationProvider = mtext.getUserInformationProvider();
        try {
            // A failing script evaluation is only logged. The properties are still updated from
            // whatever was computed.
            DocumentDataBindingLoader.computeAll(mEmbeddedObjects, userInformationProvider, mJob.getResourceProvider());
        } catch (ScriptEvalException e) {
            Debug.reportException("Error while evaluating computed metadata.", e);
        }
        updateUserDefinedProperties();
    }

    /**
     * Sets new user metadata.
     * 
     * @param metadata the new metadata
     * @throws MTextInstanceClosedException if the Java instance is already closed
     * @throws DocumentClosedException if the document is closed
     * @throws DocumentReadOnlyException if the document is read only
     * @throws JobTerminatedException if the JOB has been terminated (normal termination included)
     * @throws DocumentTransportedException if the document has been transported
     * @throws MetadataNotDefinedException if a modified metadata key is not defined for the document
     */
    public void setMetadata(ResourceMetadata metadata) throws MTextInstanceClosedException, DocumentClosedException,
            DocumentReadOnlyException, JobTerminatedException, DocumentTransportedException,
            MetadataNotDefinedException {
        checkInstanceClosed();
        checkJobTerminated();
        checkDocumentClosedOrTransported();
        checkDocumentReadOnly();
        // The key check runs before the content check, and both run before any change. A rejected
        // call leaves the properties and the snapshot untouched.
        checkMetadataExists((ResourceMetadataImpl) metadata);
        checkContentNotAvailable();
        // The previous properties are recorded for jobAborted before anything is overwritten.
        mDocumentSnapshot.createPropertiesSnapshot(mProperties);
        MultiProperties original = mProperties;
        if (mProperties == null) {
            mProperties = new MultiProperties();
        }
        Iterator<String> keys = metadata.getKeyNames();
        HashSet<String> newKeys = new HashSet<String>();
        while (keys.hasNext()) {
            String key = keys.next();
            newKeys.add(key);
            mProperties.setProperty(key, metadata.getValues(key));
        }
        Set<String> modifiedKeys = ((ResourceMetadataImpl) metadata).getModifiedKeys();
        if (original != null) {
            Iterator okeys = original.keySet().iterator();
            ArrayList<String> remove = new ArrayList<String>();
            while (okeys.hasNext()) {
                String key = okeys.next().toString();
                // A key of the old properties that is missing from the new metadata is removed
                // when it was modified or lacks the metadata prefix. Unmodified prefixed keys are
                // kept. Example: an old unmodified "Metadata.X" stays, while an old "Author"
                // missing from the new set is removed.
                if (!newKeys.contains(key) && (modifiedKeys.contains(key)
                        || !key.toLowerCase().startsWith(KernelConstants.METADATA_PROPERTY_PREFIX_LOWERCASE)))
                    remove.add(key);
            }
            for (String key : remove)
                mProperties.resetProperty(key);
        }
        setInternallyModified(true);
        setDirty(true);
        mContentReplaced = true;
        userDefinedPropertiesChanged(modifiedKeys);
    }

    /**
     * Returns the user metadata set for the server side document.
     * 
     * @return user defined metadata dependent on the selected document version.
     * @throws MTextInstanceClosedException if the Java instance is already closed
     * @throws DocumentClosedException if the document is closed
     * @throws JobTerminatedException if the JOB has been terminated (normal termination included)
     * @throws DocumentTransportedException if the document has been transported
     */
    public ResourceMetadata getMetadata() throws MTextInstanceClosedException, DocumentClosedException,
            JobTerminatedException, DocumentTransportedException {
        checkInstanceClosed();
        checkJobTerminated();
        checkDocumentClosedOrTransported();
        checkContentNotAvailable();
        MultiProperties result;
        if (mDocumentVersion == null) {
            // Without a version the current properties are returned, filled up from the metadata
            // provider without overwriting existing values.
            result = getPropertiesClone(); // without fall back for values not represented in data bindings
            DataProvider metadata;
            try {
                metadata = getDataProviderAccess().getDataProvider("Metadata");
            } catch (IOException e) {
                throw new MetadataAccessException(e.getMessage(), this, e);
            }
            if (metadata != null) {
                MetadataBuilder.updateUserDefinedProperties(result, metadata, false);
            }
        } else {
            // With a document version the current properties are ignored and the result is built
            // from the metadata provider only.
            result = new MultiProperties();
            DataProvider metadata;
            try {
                metadata = getDataProviderAccess().getDataProvider("Metadata");
            } catch (IOException e) {
                throw new MetadataAccessException(e.getMessage(), this, e);
            }
            if (metadata != null) {
                MetadataBuilder.updateUserDefinedProperties(result, metadata, true);
                MetadataBuilder.updateUserDefinedProperties(result, metadata, false);
            }
        }
        return new ResourceMetadataImpl(result);
    }

    public void setUserDefinedProperties(Properties userDefinedProperties, boolean checkDocumentState)
            throws MTextInstanceClosedException, DocumentClosedException, DocumentReadOnlyException,
            JobTerminatedException, DocumentTransportedException {
        if (checkDocumentState) {
            checkInstanceClosed();
            checkJobTerminated();
            checkDocumentClosedOrTransported();
            checkDocumentReadOnly();
        }
        // do nothing if both property sets are identical
        if (mProperties == null) {
            if (userDefinedProperties == null)
                return;
        } else if (mProperties.equals(userDefinedProperties)) {
            return;
        }
        mDocumentSnapshot.createPropertiesSnapshot(mProperties);
        Properties original = mProperties;
        mProperties = cloneProperties(userDefinedProperties);
        if (original != null) {
            Iterator keys = original.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                // System metadata keys of the old set survive a replacement unless the caller
                // supplies them. Example: if the old set holds a system key and the new set omits
                // it, the old value is copied over.
                if (MetadataNode.isSystemPropertyMetadataName(key)) {
                    if (mProperties == null)
                        mProperties = new MultiProperties();
                    if (userDefinedProperties == null || !userDefinedProperties.containsKey(key))
                        mProperties.put(key, original.get(key));
                }
            }
        }
        userDefinedPropertiesChanged(Collections.EMPTY_SET); // to stimulate replication of changed document state on
                                                             // the server
    }

    /**
     * executes changes related to modified user metadata
     * 
     * @param modifiedKeys the set of changed keys
     */
    private void userDefinedPropertiesChanged(Set<String> modifiedKeys) throws MetadataAccessException {
        try {
            // The provider metadata is updated first and properties are then recomputed from it.
            // The flag is set only after both succeeded.
            getDataProviderAccess().updateMetadata(mProperties, modifiedKeys); // force helper update
            updateUserDefinedProperties();
        } catch (IOException e) {
            throw new MetadataAccessException("Failed to update metadata.", this, e);
        }
        mUserDefinedPropertiesChanged = true; // to enforce WRITEPROPERTIES
    }

    /**
     * prepare the corresponding document to be edited. Ensure the all necessary WRITEDOCUMENT tasks are in place and
     * that document and user defined properties will be written.
     */
    public void prepareEdit() {
        if (!isReadOnly() && !isSigned()) {
            createSnapshot();
            setInternallyModified(true); // to enforce setting the Dirty property in WRITEDOCUMENT and hence reset it in
                                         // its result
            setDescriptionDirty(true); // to get a WRITEDOCUMENT task in that again places all relevant information
                                       // including properties
            mUserDefinedPropertiesChanged = true; // to force save properties at the end of current job even if
                                                  // restored to the original value
        }
        // Runs even for read-only or signed documents, so the password is written again with the
        // next transfer.
        setLocalContentUptodate(); // to force write password again
        setWasEdited(true);
    }

    /**
     * creates an appropriate DocumentInformationImpl corresponding to the actual DocumentImpl subclass
     * 
     * @return a newly created DocumentInformationImpl object
     */
    protected abstract DocumentInformationImpl createDocumentInformation(MTextImpl mtextImpl, FolderImpl folderImpl,
            TaskResultDocHeader resultDocHeaderData, PrintoutInfo[] printoutInfo, DocumentImpl documentImpl,
            DocumentInformationImpl original);

    void setName(String name) {
        this.mName = name;
    }

    /**
     * handles the result of any task as part of the document representation
     * 
     * @param result the task result to handle
     * @param taskData the task data to which the task result is related
     * @return true if the result is succesful - it means return code 0 or any other ok-result otherwise return false
     */
    public boolean handleResult(TaskResult result, MTextTaskData taskData) {
        // The return value means return code 0, except for exports, where the task's own
        // handleResult decides. A false value sends the task to handleResultError.
        boolean resultOk = result.getReturnCode() == 0;
        long folderId;
        long documentId;
        if (resultOk) {
            // mInitialTask is cleared only on success. After a failed create or open, setJob
            // re-queues the same task in the next job instead of losing it.
            if (mInitialTask == taskData)
                mInitialTask = null; // handle only once, setJob reuses it by calling addTaskData
            if (taskData instanceof TaskDocumentOpData) {
                // Ids of -1 or lower in the task mean "not known". They never overwrite ids the
                // document already holds.
                folderId = ((TaskDocumentOpData) taskData).getFolderId();
                if (folderId > -1) {
                    mFolderId = folderId;
                    if (mFolder == null) {
                        // The folder is looked up by name when one is known, otherwise by id. The
                        // name is then taken from the folder so that mFolderName and mFolder
                        // agree.
                        if (mFolderName != null)
                            mFolder = mJob.mMText.getFolderByName(mFolderId, mFolderName);
                        else if (mFolderId > -1)
                            mFolder = mJob.mMText.getFolderById(mFolderId);
                        if (mFolder != null)
                            mFolderName = mFolder.getQualifiedNameInternal();
                    }
                }
                documentId = ((TaskDocumentOpData) taskData).getDocumentId();
                if (documentId > -1) {
                    mDocId = documentId;
                }
            }
            switch (taskData.getExecId()) {
                // Results for these ids are always cast to TaskResultDocument, so only tasks that
                // return a document result may use them.
                case 4:
                case 5:
                case 26:
                case 61:
                {
                    TaskResultDocument resDoc = (TaskResultDocument) result;
                    // The server-side name is adopted only when no name was known yet, or for id
                    // 26, where the server may assign the name. The data provider access is
                    // renamed as well, so later lookups use the same name.
                    if (mName == null // initially no name was available
                            || (taskData.getExecId() == 26)) {
                        String path = resDoc.getDocumentName();
                        String docname = path == null ? null : DocumentName.fromPath(path).getName();
                        setName(docname);
                        // update the document information to reflect the correct document name
                        mDocumentInformation.setDocumentName(mName);
                        if (mDataProviderAccess != null) {
                            mDataProviderAccess.setDocumentName((mFolderName == null ? "" : mFolderName) + mName);
                        }
                    }
                    // The document result carries content and header, so the local state matches
                    // the server again.
                    mDirty = false; // document was transported together with header info
                    TaskResultDocHeader header = resDoc.getDocHeader();
                    PrintoutInfo[] printout = resDoc.getPrintout();
                    if (header != null) {
                        // A header without a name carries no usable information. The document
                        // information object is rebuilt only when a name is present, and the
                        // previous object is passed along as original.
                        if (header.getName() != null) {
                            setName(header.getName());
                            // store the information on the new document in the document object
                            mDocumentInformation =
                                    createDocumentInformation(mJob.getMTextImpl(), mFolder, header, printout, this,
                                        mDocumentInformation);
                            if (null != header.getDescription()) {
                                mDocumentDescription = header.getDescription();
                                // The description came from the server, so a pending header write
                                // for it is no longer needed.
                                mDocHeaderChanged = false;
                            }
                        }
                        // remove or add document to opened document list
                        if (mAccessMode == DocumentAccessMode.READ_WRITE) {
                            // With hold-lock the lock survives the session, so the document must
                            // not be in the opened-documents list that is released at session end.
                            // Without hold-lock it is registered there.
                            if (header.isHoldLockOnSessionEnd()) {
                                ((MTextImpl) mJob.getMText()).removeOpenedDocument(mDocId);
                            } else {
                                ((MTextImpl) mJob.getMText()).addOpenedDocument(mDocId, mFolderId);
                            }
                        }
                    }
                    // This mask selects which result values TransportableFormatUpdateProperties
                    // copies into an open transportable. Id 61 uses the narrower mask 1.
                    int mask = 65535;
                    if (61 == taskData.getExecId()) {
                        mask = 1;
                    }
                    Properties props = new TransportableFormatUpdateProperties(result, mask);
                    updateTransportable(props);
                }
                    break;

                case 6:
                case 7: {

                    // Ids 6 and 7 are always cast to TaskPrintDocumentData. A validation run
                    // updates only the validation result and the metadata state, and the printout
                    // information is left unchanged.
                    if (((TaskPrintDocumentData) taskData).isValidation()) {
                        Collection reasons = FormatingFailedExceptionFactory.getReasons(result, getMTextImpl());
                        List<FormattingFailedException> formattingReasons = new ArrayList<FormattingFailedException>();
                        // Only FormattingFailedException reasons count as validation errors. Any
                        // other reason returned for the result is ignored here.
                        for (Object reason : reasons) {
                            if (reason instanceof FormattingFailedException) {
                                formattingReasons.add((FormattingFailedException) reason);
                            }
                        }
                        ValidationResultImpl res =
                                (ValidationResultImpl) ((TaskPrintDocumentData) taskData).getValidationResult();
                        if (!formattingReasons.isEmpty()) {
                            if (res != null) {
                                res.setErrors(formattingReasons.iterator());
                                res.setState(ValidationResultState.ERROR);
                            }
                            setMetadataValidationState(true);
                        } else {
                            if (res != null) {
                                res.setState(ValidationResultState.OK);
                            }
                            setMetadataValidationState(false);
                        }
                    } else {
                        TaskResultPrintDocumentOp resPrint = (TaskResultPrintDocumentOp) result;
                        // update print out information
                        TaskResultDocHeader header = resPrint.getHeader();
                        if (header != null) {
                            if (header.getName() != null) {
                                mDocumentInformation =
                                        createDocumentInformation(mJob.getMTextImpl(), mFolder, header, null, this,
                                            mDocumentInformation);
                            } else {
                                // A header without a name only refreshes the printed information
                                // on the existing object instead of replacing it.
                                mDocumentInformation.updatePrintedInfo(mJob.getMTextImpl(), header,
                                    mDocumentInformation);
                            }
                            Iterator<Map.Entry<String, Object>> printResults = resPrint.getPrintResults();
                            // A printout entry is recorded only when the server returned at least
                            // one print result key.
                            if (printResults.hasNext()) {
                                PrintoutInfo info = new PrintoutInfo(header.getDocumentId(), resPrint.getPrinterName(),
                                    header.getPrintedBy(), header.getPrinted());
                                info.addKeyValues(printResults);
                                mDocumentInformation.addPrintoutInfo(info);
                            }
                        }
                    }
                }
                    break;

                case 9:
                {
                    mDocumentContent.clear();
                    loadAllFromContent(result.getContent(0));
                    // The signed flag is derived from the reloaded content, not from the previous
                    // local state.
                    mSigned = mDocumentContent.isSigned();
                    mDirty = false;
                    mGetDataTask = null;
                    mDocumentState = DOCUMENT_STATE_AVAILABLE;
                    Properties props = new TransportableFormatUpdateProperties(result, 1);
                    updateTransportable(props);
                }
                    break;
                case 12: { // close document
                    // remove document from opened document list
                    ((MTextImpl) mJob.getMText()).removeOpenedDocument(mDocId);
                    Properties props = new TransportableFormatUpdateProperties(result, 1);
                    updateTransportable(props);
                }
                    break;
                case 13: { // read user defined properties
                    TaskResultProperties res = (TaskResultProperties) result;
                    // The server's property set replaces the local one entirely. Local changes
                    // that have not been written yet are discarded along with the changed flag.
                    mProperties = res.getProperties();
                    // resetting the system metadata does not need to be done because getProperties provides the new
                    // metadata
                    mDocumentInformation.getSystemMetadata().updateProperties(mProperties);

                    mUserDefinedPropertiesChanged = false;
                }
                    break;
                case 22:
                {
                    TaskResultDocument resDoc = (TaskResultDocument) result;
                    TaskResultDocHeader header = resDoc.getDocHeader();
                    if (header != null && header.getName() != null) {
                        setName(header.getName());
                        mDocumentInformation =
                                createDocumentInformation(mJob.getMTextImpl(), mFolder, header, resDoc.getPrintout(),
                                    this, mDocumentInformation);
                        if (null != header.getDescription()) {
                            mDocumentDescription = header.getDescription();
                            mDocHeaderChanged = false; // description transferred
                        }
                    }
                }
                    break;
                case 53: {
                    int localResult = ((TaskExportDocumentData) taskData).handleResult();
                    // The export task's own handleResult overrides the server return code. A
                    // server success can still become false here and be routed to
                    // handleResultError by executionFinished.
                    resultOk = localResult == 0;
                }
                    break;
                case 54: {
                    int localResult = ((TaskExportTempDocumentData) taskData).handleResult();
                    resultOk = localResult == 0;
                }
                    break;
                case 55:
                case 56:
                case 90:
                case 91: {

                    // A transferring task is put back into DOCUMENT_STATE_OPENED on purpose. The
                    // methods that issue these tasks also set mGetDataTask, so executionFinished
                    // reaches its OPENED branch and loads the returned content. Without this reset
                    // the new content would never be read.
                    if (((ITransferDocumentDataTask) taskData).isTransferContent()) {
                        mDirty = true;
                        mDocumentContent.setInternallyModified(true);
                        mDocumentState = DOCUMENT_STATE_OPENED;
                    }
                }
                    break;
                default:
                    break;
            }
            // if any WRITEDOCUMENT or WRITEPARTDOCUMENT task has been executed, password need to be removed again
            if (taskData instanceof TaskWriteDocumentData) {
                mDocumentContent.removeAllPasswords();
            }
        }
        return resultOk;
    }

    /**
     * update document status after document has been stored on server. In addition the transportable if the document if
     * open
     * 
     * @param properties with values that has be taken from the result
     */
    public void updateTransportable(Properties properties) {
        if (mTransDoc != null) {
            mTransDoc.update(properties);
        }
    }

    /**
     * check the result create/write document operation and add an exception depending on the error
     * 
     * @param result task result to handle
     * @param createDoc specifies if a new document has been created
     * @param errors handler to append errors
     */
    public void handleWriteDocumentError(TaskResult result, boolean createDoc, Collection<Exception> errors) {
        switch (result.getReturnCode()) {
            // This mapping is tried before getReason. A code handled here yields only this
            // exception, without a create or save wrapper.
            case 1007: {
                errors.add(new FolderNotFoundException(result.getError(), mFolder));
            }
                break;
            case 1014: {
                errors.add(new DocumentSignedException(result.getError(), this));
            }
                break;
            // Codes without a dedicated mapping become a create or save exception, depending on
            // createDoc. Their cause comes from getReason and may be null.
            default: {
                if (createDoc) {
                    errors.add(new DocumentCreateException(result.getError(), this, getReason(result)));
                } else {
                    errors.add(new DocumentSaveException(result.getError(), this, getReason(result)));
                }
            }
                break;

        }
    }

    /**
     * resolves the reason for this document error
     */
    protected Throwable getReason(TaskResult result) {
        Object o = null;
        switch (result.getReturnCode()) {
            case 999:
            case 5002: {
                o = new MTextException(result.getError());
            }
                break;
            case 1001: {
                o = new FolderNotFoundException(result.getError(), intGetFolder());
            }
                break;
            case 1003: {
                o = new DocumentNotFoundException(result.getError(), this, getName());
            }
                break;
            case 1004: {
                o = mJob.createDocumentLockedException(result, this);
            }
                break;
            case 1007: {
                o = new FolderNotFoundException(result.getError(), intGetFolder());
            }
                break;
            case 1010: {
                o = new InvalidDocumentPasswordException(result.getError(), this);
            }
                break;
            case 1011: {
                o = new DocumentAlreadyExistsException(result.getError(), this);
            }
                break;
            case 3072: {
                o = new InsufficientRightsException(result.getError(), this);
            }
                break;
            case 3073: {
                o = new InsufficientRightsException(result.getError(), this, false, AccessPermission.READ_DOCUMENTS);
            }
                break;
            case 3074: {
                o = new InsufficientRightsException(result.getError(), this, false, AccessPermission.WRITE_DOCUMENTS);
            }
                break;
            case 3075: {
                o = new InsufficientRightsException(result.getError(), this, false, AccessPermission.CREATE_DOCUMENTS);
            }
                break;
            case 3076: {
                o = new InsufficientRightsException(result.getError(), this, false, AccessPermission.REMOVE_DOCUMENTS);
            }
                break;
            case 3077: {
                o = new InsufficientRightsException(result.getError(), this, false, AccessPermission.PRINT_DOCUMENTS);
            }
                break;
            case 3078: {
                o = new InsufficientRightsException(result.getError(), this, false, AccessPermission.CREATE_FOLDERS);
            }
                break;
            case 3079: {
                o = new InsufficientRightsException(result.getError(), this, false, AccessPermission.REMOVE_FOLDERS);
            }
                break;
            case 3080: {
                o = new InsufficientRightsException(result.getError(), this, false, AccessPermission.LIST_DOCUMENTS);
            }
                break;
            case 3081: {
                o = new InsufficientRightsException(result.getError(), this, true);
            }
                break;
            default:
                break;
        }

        // Return codes not listed give null. Every caller must accept a missing cause.
        return (Throwable) o;

    }

    /**
     * handle the result (as error) and remove all other tasks pending for the same document
     * 
     * @param it the iterator over tasks after the failed task
     * @param result the task result to handle
     * @param taskData the task data to which the task result is related
     * @param errors the error list to which the exception shall be added
     */
    private void handleResultError(Iterator it, TaskResult result, MTextTaskData taskData, Collection errors) {
        String errorMessage = result.getError();
        int errorCode = result.getReturnCode();
        // Results with code 5011 add no error and skip all per-task handling below, including the
        // restoration of part-written lines and the signature cleanup.
        if (errorCode == 5011)
            return;
        switch (taskData.getExecId()) {
            case 4:
            {
                errors.add(new DocumentOpenException(errorMessage, this, getReason(result)));
            }
                break;
            case 5: {
                handleWriteDocumentError(result, ((TaskWriteDocumentData) taskData).getCreateNewDoc(), errors);
            }
                break;
            case 6:
            case 7: {
                errors.add(new DocumentPrintException(errorMessage, this,
                        FormatingFailedExceptionFactory.getReasons(result, getMTextImpl())));
            }
                break;
            case 9:
            {
                // Only the inserted and appended lines were sent to the server. On failure they
                // are copied back into the cleared content: insertAll puts the inserted lines in
                // front and addAll puts the appended lines behind. Swapping the two calls would
                // reverse their positions.
                TaskWritePartDocumentData task = (TaskWritePartDocumentData) taskData;
                // since only insert lines were transported into server, their actual content has to be copied back into
                // parameter editor
                mDocumentContent.clear();
                // add inserted into the right and appended into the left part of original content
                Iterator lineIt = task.getInsertLines().listIterator();
                mDocumentContent.insertAll(lineIt);
                lineIt = task.getAppendLines().listIterator();
                mDocumentContent.addAll(lineIt);
                handleWriteDocumentError(result, false, errors);
            }
                break;
            case 12: { // close document
                errors.add(new DocumentCloseException(errorMessage, this, getReason(result)));
            }
                break;
            case 20: {
                boolean isForPreview = false;
                if (taskData instanceof TaskGetPrintLstData) {
                    isForPreview = ((TaskGetPrintLstData) taskData).isForPreview();
                } else if (taskData instanceof TaskGetTempPrintLstData) {
                    isForPreview = ((TaskGetTempPrintLstData) taskData).isForPreview();
                }
                if (errorCode == 1015) {
                    if (!isForPreview) {
                        errors.add(new DocumentPrintException(errorMessage, this,
                                FormatingFailedExceptionFactory.getReasons(result, getMTextImpl())));
                    }
                } else {
                    errors.add(new DocumentPrintException(errorMessage, this, getReason(result)));
                }
            }
                break;
            case 26: {
                handleWriteDocumentError(result, true, errors);
            }
                break;
            case 37: {
                TaskVerifySignDocumentData data = (TaskVerifySignDocumentData) taskData;
                // remove the signature before and after "partial" verify
                removeSignFromContent(data.getLine());
                while (it.hasNext()) {
                    Object o = it.next();
                    if (o instanceof TaskVerifySignDocumentData) {
                        removeSignFromContent(((TaskVerifySignDocumentData) o).getLine());
                    }
                }
                errors.add(new InvalidSignatureException(errorMessage));
            }
                break;
            case 53:
            case 54: {
                TaskExportDocumentData data = null;
                if (taskData instanceof TaskExportDocumentData)
                    data = (TaskExportDocumentData) taskData;
                // With the print-all switch set to 1, results that were already produced are still
                // copied to the print result before the error is reported.
                if (errorCode == 1015
                        && data != null && 1 == data.getPrintAllSwitch()) {
                    data.handleResult(); // copies the available results into the print result
                }
                Collection reasons = null;
                // For return code 5012 the export exception carries a null reason collection. For
                // all other codes, formatting reasons are collected and getReason's cause is
                // appended only when it is non-null.
                if (errorCode != 5012) {
                    reasons = FormatingFailedExceptionFactory.getReasons(result, getMTextImpl());
                    Throwable reason = getReason(result);
                    if (reason != null)
                        reasons.add(reason);
                }
                errors.add(new DocumentExportException(errorMessage, this, reasons));
            }
                break;
            case 55:
            case 56:
                errors.add(new DocumentException(errorMessage, this,
                    FormatingFailedExceptionFactory.getReasons(result, getMTextImpl())));
                break;
            case 59:
            case 61: {
                int rc = result.getReturnCode();
                switch (rc) {
                    case 1013: {
                        DocumentLockedException reason = mJob.createDocumentLockedException(result, this);
                        errors.add(reason);
                    }
                        break;
                    case 5015:
                        errors.add(new DocumentChangedException(result.getError(), this));
                        break;
                    default:
                        break;
                }
                // After any failure of these two task kinds the document is downgraded to
                // read-only for this job, whatever the return code. isReadOnly then becomes true
                // and internalClose no longer queues a close task.
                mAccessMode = DocumentAccessMode.SHARED_READ_ONLY; // document from now on is not writeable for that
                                                                   // job
            }
                break;
            case 90:
            case 91:
                if (errorCode == 1015) {
                    errors.add(new DocumentExecutionException(errorMessage, this,
                            FormatingFailedExceptionFactory.getReasons(result, getMTextImpl())));
                }
                break;
            default:
                break;
        }
    }

    private MTextImpl getMTextImpl() {
        return getJobImpl().getMTextImpl();
    }

    /**
     * removes signature from document content (if possible at all)
     */
    protected void removeSignFromContent(String s) {
        mDocumentContent.removeSignature(s);
    }

    /**
     * receives information on document specific request execution finished events
     * 
     * @param data the request data
     * @param results the task result set
     * @param errors all exceptions that has occurred so far
     * @param finished true if the related request execution is finished otherwise more results will follow
     *            (theoretically daisy chaining)
     */
    public void executionFinished(RequestData data, TaskResultSet results, Collection errors, boolean finished) {
        // scan through the task results sorting out those relevant to this object.
        Iterator it = this.mIssuedTasks.iterator();
        boolean writeOk = false;
        while (it.hasNext()) {
            MTextTaskData taskData = (MTextTaskData) it.next();
            TaskResult result = taskData.getResult();
            if (result != null) {
                // Tasks are removed as soon as they have a result, whether they succeeded or
                // failed. Tasks still without a result remain queued until a finished call clears
                // the list.
                it.remove();
                // the taskdata has now been committed to server.
                if (handleResult(result, taskData)) {
                    if ((taskData.getExecId() == 5)
                            || (taskData.getExecId() == 26))
                        writeOk = true;
                } else {
                    handleResultError(it, result, taskData, errors);
                }
            } else if (finished && taskData.getExecId() == 5) {
                // the write got no result, so keep the content modified for the next session
                createSnapshot();
                setInternallyModified(true);
                mClosed = false;
            }
        }
        switch (this.mDocumentState) {
            case DOCUMENT_STATE_CREATED:
            case DOCUMENT_STATE_CREATED_SAVED:
                // CREATED_SAVED falls back to CREATED when no write or create succeeded in this
                // request. A new document therefore stays "not yet written" until a write actually
                // returns ok.
                if (writeOk)
                    this.mDocumentState = DOCUMENT_STATE_AVAILABLE;
                else
                    this.mDocumentState = DOCUMENT_STATE_CREATED;
                break;
            case DOCUMENT_STATE_OPENED:
                if (mGetDataTask != null) {
                    TaskResult result = ((TaskData) mGetDataTask).getResult();
                    if (result != null) {
                        if (result.getReturnCode() == 0) {
                            if (!result.isEmptyContent()) {
                                TaskResultContent content = result.getContent(0);
                                // Only the content lines are dropped, not the whole document
                                // content object. Dirty and modified state set earlier survive the
                                // reload.
                                mDocumentContent.clearContentLines(); // do not remove the whole document since
                                                                      // dirty document state may be preserved..
                                loadAllFromContent(content);
                                // refresh the properties from the data providers after an execute
                                if (result instanceof TaskResultExecuteDocument)
                                {
                                    try {
                                        updateUserDefinedProperties();
                                    } catch (IOException e) {
                                        throw new MetadataAccessException(e.getMessage(), this, e);
                                    }
                                }

                                // Content that already carries signatures must not have been
                                // changed locally. In that case the load is rejected with
                                // DocumentSignedException instead of marking the content
                                // available.
                                if ((content.getSgnCount() > 0) && (mDocumentContent.isViolent())) {
                                    mDocumentState = DOCUMENT_STATE_OPENED_INVALID;
                                    errors.add(
                                        new DocumentSignedException("Unable to insert/add line to already signed content.",
                                            this));
                                    // This break leaves the switch before mGetDataTask is cleared
                                    // and before a deferred mValidationResult is applied. The
                                    // document stays in DOCUMENT_STATE_OPENED_INVALID with the
                                    // task still referenced.
                                    break;
                                }
                                mSigned = mDocumentContent.isSigned();
                                mDocumentState = DOCUMENT_STATE_AVAILABLE;
                            } else {
                                mDocumentContent.clearContentLines(); // do not remove the whole document since
                                                                      // dirty document state may be preserved..
                                mSigned = false;
                                // header mode content not transferred
                                if (mGetDataTask.isTransferContent())
                                    mDocumentState = DOCUMENT_STATE_AVAILABLE;
                                else
                                    mDocumentState = DOCUMENT_STATE_NOT_TRANSFERRED;
                            }
                        } else {
                            mDocumentState = DOCUMENT_STATE_OPENED_INVALID;
                        }
                        mGetDataTask = null;
                        // A validation result that arrived while the load was pending is applied
                        // only now. setMetadataValidationState needs the loaded metadata nodes to
                        // write it.
                        if (mValidationResult != null) {
                            setMetadataValidationState(mValidationResult.booleanValue());
                        }
                    } // else result not yet sent back
                }
                break;
            default:
                break;
        }
        // After the final callback no task of this request can still produce a result. Any
        // leftovers are dropped so that the next request starts with an empty list.
        if (finished) {
            this.mIssuedTasks.clear();
        }
    }

    /**
     * tries to transform locally stored data such that it will be identical to the data after the next commit request
     * 
     * @param task the task after which to put the actual content
     * @param newDescription the description to store in the task defined for the document
     */
    public void updateTasksAfterLocalEdit(MTextTaskData task, String newDescription) throws IOException {
        // The first loop only positions the iterator on the given task. The second loop continues
        // from there, so only tasks queued after it are rewritten. If the task is not queued,
        // nothing changes, not even the description.
        Iterator it = mIssuedTasks.iterator();
        boolean found = false;
        while (it.hasNext()) {
            if (it.next() == task) {
                found = true;
                break;
            }
        }
        if (!found)
            return; // task not found. No further updates necessary.

        // the task has been found
        mDocumentDescription = newDescription;
        boolean doSave = false;
        while (it.hasNext()) {
            MTextTaskData taskData = (MTextTaskData) it.next();
            int taskId = taskData.getExecId();
            switch (taskId) {
                case 5: {
                    doSave = true;
                    updateTaskWriteDocumentData((TaskWriteDocumentData) taskData);
                }
                    break;

                case 14: {
                    TaskWritePropertiesData taskWriteProp = (TaskWritePropertiesData) taskData;
                    taskWriteProp.setProperties(getProperties());
                    mUserDefinedPropertiesChanged = false;
                }
                    break;

                case 22: {
                    updateTaskWriteHeader((TaskWriteDocHeaderData) taskData, newDescription);
                }
                    break;
                default:
                    break;
            }

            // Every task with dirty content, whatever its id, is switched to a complete transfer
            // of the current content.
            if (taskData instanceof TaskWithDirtyContentData) {
                updateTaskTempPrintLst((TaskWithDirtyContentData) taskData);
            }
        }
        // Properties are written again only when a document write follows the edited task and they
        // still differ.
        if (doSave && mUserDefinedPropertiesChanged)
            saveUserDefinedProperties();

        mSigned = mDocumentContent.isSigned();
    }

    /**
     * transfers document content version to a mtext task data
     * 
     * @param taskWrite the task to update
     */
    private void updateTaskWriteDocumentData(TaskWriteDocumentData taskWrite) throws IOException {
        DocumentLinesData lines = taskWrite.getDocumentLines();
        writeContent(lines);
        taskWrite.setDescription(mDocumentDescription);
    }

    /**
     * writes the actual document content into a DocumentLinesData structure. Normally used like this: <br>
     * 
     * <code>
     *  OutputStream stm;
    		...
    	DocumentLinesData lines = new DocumentLinesData();
    	writeContent(lines);
    	stm.write( lines.getCompressedBytes() );
     *  </code>
     * 
     * @param lines
     * @throws IOException
     */
    @SuppressFBWarnings("SECHCP")
    void writeContent(DocumentLinesData lines) throws IOException {
        try {
            // Clearing first lets the same lines structure be filled again without duplicating
            // lines.
            lines.clearMainTextContent(); // allow reloading of same content into an initialised
                                          // TaskWriteDocumentData !
            Iterator itContent = this.mDocumentContent.getCumulatedContentIterator();
            while (itContent.hasNext()) {
                lines.addMainTextContentLine(itContent.next().toString());
            }
            lines.setSgnCount(this.mDocumentContent.getSgnCount());
            // A missing password is sent as an empty string.
            if (lines.getPassword() == null)
                lines.setPassword("");
            lines.setEmbeddedObjects(this.mEmbeddedObjects);
        } catch (Content.ContentCompressionException e) {
            throw e.unwind();
        }
    }

    /**
     * writes the actual document content into a stream
     * 
     * @param result the stream to write to
     * @throws IOException
     */
    public void writeContent(OutputStream result) throws IOException {
        DocumentLinesData content = new DocumentLinesData();
        writeContent(content);
        result.write(content.getCompressedBytes());
    }

    /**
     * sets the new description in a WRITEDOCHEADER task
     * 
     * @param taskHeader the task to update
     * @param newDescription the description to set
     */
    private void updateTaskWriteHeader(TaskWriteDocHeaderData taskHeader, String newDescription) {
        taskHeader.setDescription(newDescription);
    }

    /**
     * will be called after executing local edit features (EDIT, setEditedContent). It replaces the content of the task
     * by the complete current document content, which is then sent in one piece.
     * 
     * @param taskPrint structure to receive the dirty content
     */
    private void updateTaskTempPrintLst(TaskWithDirtyContentData taskPrint) throws IOException {
        DocumentLinesData lines = taskPrint.getLines();
        try {
            lines.clearMainTextContent(); // allow reloading of same content into a initialise TaskWriteDocumentData !
            Iterator it = this.mDocumentContent.getCumulatedContentIterator();
            while (it.hasNext()) {
                lines.addMainTextContentLine(((DocumentLine) it.next()).toString());
            }
            lines.setEmbeddedObjects(mEmbeddedObjects);
            // After a local edit the inserted and appended parts are no longer separate, so both
            // lists are emptied and the whole content is sent at once.
            taskPrint.setPerPartes(false); // send all complete
            taskPrint.getAppendLines().clearMainTextContent();
            taskPrint.getInsertLines().clearMainTextContent();
        } catch (Content.ContentCompressionException e) {
            throw e.unwind();
        }
    }

    /**
     * removes all passwords from transportable content
     */
    protected void removeAllPasswords() {
        mDocumentContent.removeAllPasswords();
    }

    /**
     * includes the password if required
     */
    protected void includePassword() {
        if (mDocumentInformation == null)
            return;
        if (mDocumentInformation.getPassword() == null)
            return;
        mDocumentContent.insertPasswordToContent(mDocumentInformation.getPassword());
    }

    /**
     * includes the document description
     */
    protected void includeDescription() {
        if (this.mDocumentInformation == null)
            return;
        String desc = mDocumentInformation.intGetDocumentDescription();
        if (desc == null || desc.length() == 0)
            return;
        mDocumentContent.insertDescriptionToContent(desc);
    }

    /**
     * some preprocessing of the content before it is edited or written
     */
    public void preEdit() {
        // Order matters: old passwords are removed first, then the description is inserted, and
        // the current password is inserted last.
        removeAllPasswords(); // if there are password within the content a P must be inserted to prevent removal on
                              // server
        includeDescription(); // insert description to help restoring them into document information object
        includePassword(); // if there is a password write it to document content
    }

    /**
     * Returns the name of the folder containing this document.
     * 
     * @return the name of the folder containing this document.
     * @see getName()
     */
    public String getFolderName() {
        return mFolderName;
    }

    /**
     * Returns a qualified name of this document (e.g. "folder11\\doc1")
     * 
     * @see getName()
     * @see getFolderName()
     */
    public String toString() {
        return getFullName();
    }

    /**
     * Returns the real name of the document (e.g. "doc1")
     * 
     * @see toString()
     * @see getFolderName()
     */
    public String getName() {
        return mName;
    }

    /**
     * returns the full name of a document.
     * 
     * @return the full name of a document.
     */
    public String getFullName() {
        StringBuilder result = new StringBuilder();
        result.append(mFolderName);
        // A backslash is added only when the folder name is non-empty and does not already end in
        // one. Example: "folder11" and "doc1" give "folder11\\doc1". "folder11\\" gets no second
        // separator.
        if (result.length() > 0 && result.charAt(result.length() - 1) != '\\')
            result.append('\\');
        result.append(prefixName(mName));
        return result.toString();
    }

    /**
     * indicates whether this document is a read only document by its access mode.
     * 
     * @return true or false.
     */
    public boolean isReadOnly() {
        if (!this.mAccessMode.equals(DocumentAccessMode.READ_WRITE))
            return true;
        return false;
    }

    /**
     * gets the document id
     */
    public long getDocumentId() {
        return mDocId;
    }

    /**
     * gets the id of the folder for this document. TODO: How is this folder-id related to getFolder().getFolderId() ??
     */
    public long getFolderId() {
        return mFolderId;
    }

    /**
     * gets the content dirty state
     */
    public boolean getLocalContentUptodate() {
        return this.mDocumentContent.getLocalContentUptodate();
    }

    /**
     * sets the content dirty state to up-to-date
     */
    public void setLocalContentUptodate() {
        mDocumentContent.setLocalContentUptodate();
    }

    /**
     * set the content dirty state to dirty
     */
    public void setLocalContentDirty() {
        mDocumentContent.setLocalContentDirty();
    }

    /**
     * removes all changes made to the document from last snapshot time
     */
    public void jobAborted() {
        // Restores the state saved by the snapshot. Pending tasks, edit and resolve flags, and the
        // load task are discarded, so nothing from the aborted job is written later.
        mDocumentSnapshot.restoreDocument(this);
        mUserDefinedPropertiesChanged = false;
        mDocHeaderChanged = false;
        mIssuedTasks.clear();
        mWasEdited = false;
        mResolveRequested = false;
        mContentReplaced = false;
        mGetDataTask = null;
    }

    /**
     * creates a content snapshot before any change has been made
     */
    void beforeContentChanged() {
        mDocumentSnapshot.createContentSnapshot(mDocumentContent);
    }

    /**
     * gets the user defined properties
     */
    public MultiProperties getProperties() {
        return mProperties;
    }

    /**
     * gets a clone of thr user defined properties
     */
    public MultiProperties getPropertiesClone() {
        return cloneProperties(mProperties);
    }

    /**
     * the hashCode is the truncated long mDocId value (session wide unique id of that document)
     */
    public int hashCode() {
        // Only the low 32 bits of the id are used. The value changes when handleResult assigns a
        // server id, as does the outcome of equals.
        return (int) mDocId;
    }

    /**
     * Determines wether the specified java object is equal to this document. <br>
     * The specified java object is equal if it is a document with equal document id. If the java object is equal to the
     * document we return true . Otherwise false is returned.
     * 
     * @param value the java object to be compared
     * @return true of the java object is equal to the document. Otherwise false.
     */
    public boolean equals(Object value) {
        if (value instanceof DocumentImpl) {
            // A document without an id (-1) equals only itself. Otherwise any document with the
            // same id is equal.
            if (this.mDocId == -1) {
                return super.equals(value);
            } else {
                DocumentImpl other = (DocumentImpl) value;
                return other.mDocId == this.mDocId;
            }
        }
        return false;
    }

    /**
     * returns the prefix for the specified name (e.g. ''^'' for temp document)
     * 
     * @param name the name to prefix
     * @return the name prefixed by required prefix
     */
    protected String prefixName(String name) {
        return name;
    }

    /**
     * gets the name to send to the server this is name prefixed by '^' for temporary documents or just the name for
     * persistent documents
     * 
     * @return the document name prefixed if it is a temporary document
     */
    public String getPrefixedName() {
        return prefixName(mName);
    }

    /**
     * 
     * @return the last issued task or null if no tasks has been issuded for the document yet
     */
    public TaskData getLastIssuedTask() {
        if (this.mIssuedTasks.isEmpty()) {
            return null;
        }
        return (TaskData) mIssuedTasks.get(this.mIssuedTasks.size() - 1);
    }

    /**
     * Determines whether the content of this document was retrieved again after a resolve models operation. Is the case
     * from now on the content of this document may not be modified during this job. <br>
     * executeModels causes only the transport of the text part of the document
     * 
     * @return true if resolve models has retrieved the document content, otherwise false
     */
    boolean isResolveRequested() {
        return this.mResolveRequested;
    }

    /**
     * Sets the resolve requested flag.<br>
     * If set to true the content of this document may not be modified any more.
     * 
     * @param resolveRequested
     */
    void setResolveRequested(boolean resolveRequested) {
        this.mResolveRequested = resolveRequested;
    }

    /**
     * Returns a transportable document format that can further be used for closing the current document and opening the
     * same document within a new JOB or on another application.<br>
     * The TransportableDocumentFormat object includes information about the document.
     * 
     * @param configuration the configuration object for getTransportableFormat operation. If null default options will
     *            be used other only non-default parameters need to be specified.
     * @return the transportable format of the current document.
     * @throws MTextInstanceClosedException
     * @throws DocumentClosedException
     * @throws JobTerminatedException
     * @throws DocumentTransportedException
     */
    public TransportableDocumentFormat getTransportableFormat(Configuration configuration)
            throws MTextInstanceClosedException, DocumentClosedException, JobTerminatedException,
            DocumentTransportedException {
        checkInstanceClosed();
        checkDocumentClosedOrTransported();
        checkJobTerminated();

        // By default the document is closed unless its lock is held past session end. Only edit or
        // explain configurations may override this.
        boolean doClose = // sets the default closing behavior for getTransportableDocumentFormat
        !this.mDocumentInformation.isHoldLockOnSessionEnd();

        if (configuration != null) {
            if (!((configuration instanceof EditDocumentConfiguration)
                    || (configuration instanceof ExplainDocumentConfiguration))) {
                throw new InvalidConfigurationTypeException("Invalid configuration type.");
            }
            doClose = ((DocumentWindowConfiguration) configuration).isCloseDocument(doClose);
        }

        MTextImpl mtext = getJobImpl().getMTextImpl();
        String guid = mtext.getGUID(); // guid has to be send with every transportable document

        // pass login data (if available)
        DocumentWindowConfiguration docConfig = (DocumentWindowConfiguration) configuration;
        if (docConfig != null) {
            docConfig.completeLoginInformation(mtext.getLoginName(), mtext.getLoginPassword());
        }

        // The server receives 2 for persistent and 1 for temporary documents.
        int docType = (this instanceof PersistentDocument) ? 2 // persistent
                : 1; // temporary

        mTransDoc = new TransportableDocumentFormatImpl(this, this.getFolderId(), this.getFolderName(),
            this.getDocumentId(), this.mDocumentInformation.getDocumentName(), this.getLocalDocumentId(),
            this.getPropertiesClone(), configuration, guid, docType, this.getAccessMode(), mDocumentDescription);
        // Only persistent documents get a close task tied to the transportable. A temporary
        // document is never closed here.
        if (doClose && (this instanceof PersistentDocument)) {
            mTransDoc.setRelatedCloseTask(internalClose());
        }
        // From now on every checked call on this object throws DocumentTransportedException.
        mTransportableState = true;
        return mTransDoc;
    }

    /**
     * Assigns a project name to this document.
     * <p>
     * This is done by attaching the related project as sub-provider of this document. It's expected that the project
     * defines a mapping at <CODE>metadata</CODE> and, if any, a data binding at
     * <CODE>model data binding</CODE>
     * </p>
     * 
     * @param projectName the name of the corresponding project
     */
    public void setProjectName(String projectName) throws MTextInstanceClosedException, DocumentClosedException,
            JobTerminatedException, DocumentTransportedException, DocumentContentNotAvailableException,
            DocumentReadOnlyException, DocumentEditedException {
        mDocumentContent.checkDocumentIsChangeable(false);
        mDocumentContent.setProjectName(projectName);
        checkMetadataLoaded();
    }

    /**
     * returns the name of the corresponding project. This method checks some preconditions like <CODE>setProject</CODE>
     * was already called and <CODE>the document content must be available</CODE> (i.e. readDocument must be executed
     * for this document).
     * 
     */
    public String getProjectName() throws MTextInstanceClosedException, DocumentClosedException, JobTerminatedException,
            DocumentTransportedException {
        checkInstanceClosed();
        checkJobTerminated();
        checkDocumentClosedOrTransported();
        checkContentNotAvailable();
        return mDocumentContent.getProjectName();

    }

    /**
     * gets the description
     */
    String getDocumentDescription() {
        return mDocumentDescription;
    }

    /**
     * Adds a specified data provider to the set of associated data providers for this object. The data provider is
     * added as last provider.
     */
    public void addDataProvider(DataProvider provider) throws MTextInstanceClosedException, DocumentClosedException,
            JobTerminatedException, DocumentTransportedException, DocumentReadOnlyException {
        mDocumentContent.checkDocumentIsChangeable(false);
        checkContentNotAvailable();
        try {
            getDataProviderAccess().addDataProvider(provider);
        } catch (IOException e) {
            throw new MetadataAccessException(e.getMessage(), this, e);
        }
        setInternallyModified(true); // the document content needs to be stored together with its data providers
        setDirty(true); // ensures a WRITEDOCUMENT to replicate including new data providers to the sever
    }

    /**
     * Returns a named data provider from the set of data providers associated with this object. The lookup of the data
     * provider is case insensitive.
     * 
     */
    public DataProvider getDataProvider(String name) throws MTextInstanceClosedException, DocumentClosedException,
            JobTerminatedException, DocumentTransportedException, DocumentContentNotAvailableException {
        checkInstanceClosed();
        checkJobTerminated();
        checkDocumentClosedOrTransported();
        checkContentNotAvailable();
        try {
            return getDataProviderAccess().getDataProvider(name);
        } catch (IOException e) {
            throw new MetadataAccessException(e.getMessage(), this, e);
        }
    }

    /**
     * Returns an iterator over the names of all data providers associated with this object.
     * 
     */
    public Iterator<String> getDataProviderNames() {
        checkInstanceClosed();
        checkJobTerminated();
        checkDocumentClosedOrTransported();
        checkContentNotAvailable();
        try {
            return getDataProviderAccess().getDataProviderNames();
        } catch (IOException e) {
            throw new MetadataAccessException(e.getMessage(), this, e);
        }
    }

    /**
     * Returns an iterator over all data providers associated with this object.
     * 
     */
    public Iterator<DataProvider> getDataProviders() {
        try {
            return getDataProviderAccess().getDataProviders();
        } catch (IOException e) {
            throw new MetadataAccessException(e.getMessage(), this, e);
        }
    }

    /**
     * Get embedded objects currently associated with this document. The returned object is a copy of the internal
     * state of the document; changes on it have no effect on the document.
     * 
     * @return a copy of the embedded objects of this document
     */
    public EmbeddedObjects getEmbeddedObjects() {
        return (EmbeddedObjects) mEmbeddedObjects.clone();
    }

    /**
     * Replaces the embedded objects of this document by the specified ones and updates the user defined properties and
     * the resource type accordingly.
     * 
     * @param embeddedObjects containing the states to set.
     */
    public void setEmbeddedObjects(EmbeddedObjects embeddedObjects) {
        // The argument must not be this document's own mEmbeddedObjects, because that instance is
        // cleared before copying.
        this.mEmbeddedObjects.clear(); // remove all existing entries
        this.mEmbeddedObjects.addAll(embeddedObjects);
        mDataProviderAccess = null; // force update when required
        try {
            updateUserDefinedProperties();
        } catch (IOException e) {
            throw new MetadataAccessException(e.getMessage(), this, e);
        }

        // An entry "/content.xml" marks a TONIC container. Any other set of embedded objects gives
        // DOCUMENT_CONTAINER.
        ResourceType resourceType =
                this.mEmbeddedObjects.hasEntry("/content.xml") ? ResourceType.TONIC_DOCUMENT_CONTAINER
                        : ResourceType.DOCUMENT_CONTAINER;
        updateResourceType(resourceType);
    }

    /**
     * Get a named embedded object.
     * 
     * @param name of the embedded object
     * @return a stream with the content of the embedded object
     */
    public InputStream getEmbeddedObject(String name) throws MTextInstanceClosedException,
            DocumentClosedException, JobTerminatedException, DocumentTransportedException,
            DocumentContentNotAvailableException {
        checkInstanceClosed();
        checkJobTerminated();
        checkDocumentClosedOrTransported();
        checkContentNotAvailable();
        return this.mEmbeddedObjects.getEntryStream(adjustEmbeddedObjectName(name));
    }

    /**
     * Add an embedded object from the input stream. The stream will be read and the result saved into the document.
     * 
     * @param name the name of the embedded object to store
     * @param data a stream to read the provider content from
     */
    public void addEmbeddedObject(String name, InputStream data) throws MTextInstanceClosedException,
            DocumentClosedException, JobTerminatedException, DocumentTransportedException, DocumentReadOnlyException,
            IOException {
        mDocumentContent.checkDocumentIsChangeable(false);
        intAddEmbeddedObject(name, data);
    }

    /**
     * Remove a embedded object with the specified name.
     * 
     * @param name of the embedded object to remove.
     * @return true if an embedded object with that name was removed otherwise false.
     */
    public boolean removeEmbeddedObject(String name) {
        mDocumentContent.checkDocumentIsChangeable(false);
        boolean removed = this.mEmbeddedObjects.removeEntry(adjustEmbeddedObjectName(name));
        mDataProviderAccess = null; // force update when required
        // Nothing is marked modified when no entry of that name existed.
        if (removed) {
            setInternallyModified(true);
            setDirty(true);
        }
        return removed;
    }

    public void intAddEmbeddedObject(String name, InputStream data) throws IOException {
        this.mEmbeddedObjects.setEntry(adjustEmbeddedObjectName(name), data);
        mDataProviderAccess = null; // force update when required
        setInternallyModified(true);
        setDirty(true);
    }

    public void loadEmbeddedObjects(Content content, IResourceProvider resourceProvider) throws IOException {
        mEmbeddedObjects.loadFromContent(content, resourceProvider);
        mDataProviderAccess = null; // force update when required
        updateUserDefinedProperties();

        ResourceType resourceType =
                this.mEmbeddedObjects.hasEntry("/content.xml") ? ResourceType.TONIC_DOCUMENT_CONTAINER
                        : ResourceType.DOCUMENT_CONTAINER;
        updateResourceType(resourceType);
    }

    private String adjustEmbeddedObjectName(String name) {
        // Names are normalised so lookups match. Example: "a\\b.xml" becomes "/a/b.xml", while
        // "b.xml" and "/c.xml" stay as they are.
        name = name.replace('\\', '/');
        if (name.contains("/") && !name.startsWith("/")) {
            name = "/" + name;
        }
        return name;
    }

    /**
     * Returns an iterator over all embedded objects.
     * 
     */
    public Iterator<String> getEmbeddedObjectsNames() {
        return mEmbeddedObjects.getEntryNames();
    }

    /**
     * fill common data of document op task data structures
     */
    private void fillDocumentWithOpData(TaskDocumentOpWithPropsData task) {
        task.setProperties(mProperties);
    }

    /**
     * indicates if the whole content has been replaced in the current JOB
     */
    public boolean isContentReplaced() {
        return mContentReplaced;
    }

    public void updateDocumentInformation(TaskResultDocHeader header) {
        mDocumentInformation.updateFromHeader(header);
    }

    /**
     * checks, whether lock will be hold on session end
     */
    public boolean isHoldLockOnSessionEnd() {
        return mDocumentInformation.isHoldLockOnSessionEnd();
    }

    /**
     * returns whether versioning is enabled for the document
     */
    public boolean isVersioning() throws MTextInstanceClosedException {
        checkContentNotAvailable();
        return intIsVersioning();
    }

    /**
     * implements internal reading version information
     */
    boolean intIsVersioning() {
        return mDocumentInformation.isVersioning();
    }

    /**
     * enables or disables versioning for the document
     * 
     * @param value of versioning setting
     * @throws JobTerminatedException
     * @throws DocumentReadOnlyException
     * @throws DocumentTransportedException
     * @throws MTextInstanceClosedException
     * @throws DocumentClosedException
     */
    public void setVersioning(boolean value) throws JobTerminatedException, DocumentReadOnlyException,
            DocumentClosedException, MTextInstanceClosedException, DocumentTransportedException {
        checkJobTerminated();
        checkDocumentReadOnly();
        checkDocumentClosedOrTransported();
        checkInstanceClosed();
        intSetVersioning(value);
    }

    /**
     * implements internal setting of version information
     */
    public void intSetVersioning(boolean value) {
        if (value != mDocumentInformation.isVersioning()) {
            mDocumentInformation.setVersioning(value);
            // Before the create task has run, the versioning setting travels in that create
            // request. Afterwards it needs a header write.
            if (mInitialTask instanceof TaskCreateNewDocumentData) {
                ((TaskCreateNewDocumentData) mInitialTask).setVersioning(value);
            } else {
                mDocHeaderChanged = true; // ensure saving setting
            }
        }
    }

    /**
     * If document exists sets the specified state to <CODE>/Metadata/METADATA/VALIDATIONSTATE</CODE>.
     * 
     * @param b true if the validation found errors
     */
    private void setMetadataValidationState(boolean b) throws MetadataAccessException {
        // If the validation result arrives before the document load, it is stored in
        // mValidationResult and applied by executionFinished after the load.
        if (mGetDataTask != null) {
            // sometimes the validation is done before the document is loaded.
            // It shall be set after the load is returned.
            mValidationResult = b ? Boolean.TRUE : Boolean.FALSE;
        } else {
            mValidationResult = null;
            try {
                List<DataProviderAccess.DataModificationTarget> meta =
                        getDataProviderAccess().findMetadataNodes("METADATA.VALIDATIONSTATE");
                // The state is written only when exactly one VALIDATIONSTATE node exists.
                // Otherwise the result is silently dropped.
                if (meta.size() == 1) {
                    meta.get(0).setValue(
                        b ? MetadataNodeInstance.SYSTEM_METADATA_VALIDATE_STATE_ERROR
                                : MetadataNodeInstance.SYSTEM_METADATA_VALIDATE_STATE_OK);
                    getDataProviderAccess().recomputeData(); // to ensue data bindings are still updated
                    setDirty(true); // ensures that modified metadata will be replicated
                    mDocumentContent.setInternallyModified(true); // ensures a WRITEDOCUMENT
                }
            } catch (IOException e) {
                throw new MetadataAccessException(e.getMessage(), this, e);
            }
        }
    }

    /**
     * copy content data from other source object to actual document
     * 
     * @param sourceDoc source object to copy document content from
     */
    public void copyContentFrom(PersistentTextDocument sourceDoc) {
        this.mDocumentContent.clear();
        DocumentContentImpl sourceContent = (DocumentContentImpl) sourceDoc.getDocumentContent();
        // The source parts are flattened in order inserted, content, appended into plain content
        // lines of this document.
        this.mDocumentContent.addAllToContent(sourceContent.getInsertedLinesIterator());
        this.mDocumentContent.addAllToContent(sourceContent.getContentLinesIterator());
        this.mDocumentContent.addAllToContent(sourceContent.getAppendedLinesIterator());
        setEmbeddedObjects(((DocumentImpl) sourceDoc).mEmbeddedObjects);
        boolean versioning = ((DocumentImpl) sourceDoc).intIsVersioning();
        if (this.intIsVersioning() != versioning) {
            this.intSetVersioning(versioning);
        }

        String description = ((DocumentImpl) sourceDoc).getDocumentDescription();
        // The description goes through the checked setter, so a read-only or closed target throws
        // here after its content was already replaced.
        this.setDocumentDescription(description);

        this.setDirty(true);
        this.setInternallyModified(true);
    }

	public void copyContentFrom(SourceContent content, boolean versioning)
			throws IOException {
		this.mDocumentContent.clear();
		this.mDocumentContent.loadFromContent(content.getDocumentContent());
		setEmbeddedObjects(content.getEmbeddedObjects());
		// Versioning is touched only when it differs, so no header write is queued for an
		// unchanged setting.
		if (this.intIsVersioning() != versioning) {
			this.intSetVersioning(versioning);
		}
		this.setDirty(true);
		this.setInternallyModified(true);
	}

    /**
     * determines the document type of this document
     * 
     * @return the document type
     */
    public DocumentType getDocumentType() {
        return mDocumentInformation.getDocumentType();
    }
}
