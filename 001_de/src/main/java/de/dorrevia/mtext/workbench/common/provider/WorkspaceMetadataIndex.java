/*
 * Keeps a workspace-wide metadata index in an embedded Derby document database, built from
 * workbench files and read by editors and queries. A ConnectJob opens the database, deleting it
 * first when version.info marks the last run as busy. It then publishes the two provider fields,
 * optionally forces a full reindex, and registers a resource-change listener. That listener queues
 * changed and removed files on the UpdateJob, or switches to the FullReindex job once more than
 * 3000 files are pending; both jobs share REINDEX_RULE, so they never run at the same time. Every
 * database access borrows an instance under mDocumentDatabaseSync and returns it in a finally
 * block, and files whose deprecation text changed are passed to RecompileDeprecationJob for
 * recompilation.
 */
package de.dorrevia.mtext.workbench.common.provider;

import de.dorrevia.mtext.clientserver.updates.DocumentUpdateInfo;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.i18n.LocalizedStringResolver;
import de.dorrevia.mtext.docstore.model.DocumentHeader;
import de.dorrevia.mtext.docstore.model.DocumentType;
import de.dorrevia.mtext.docstore.model.DocumentUser;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.docstore.provider.DocumentDatabaseResourceProvider;
import de.dorrevia.mtext.docstore.provider.IDocumentDatabaseProvider;
import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.docstore.storage.DocumentDatabase;
import de.dorrevia.mtext.docstore.storage.DocumentNotFoundException;
import de.dorrevia.mtext.docstore.storage.FolderNotFoundException;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.docstore.storage.PropertyDescriptor;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.docstore.storage.TruncationException;
import de.dorrevia.mtext.docstore.storage.derby.DerbyDocumentDatabase;
import de.dorrevia.mtext.docstore.storage.derby.DerbyEmbeddedDocumentDatabase;
import de.dorrevia.mtext.editor.ui.DerbyDocumentDatabaseProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeDescUtil;
import de.dorrevia.mtext.format.datamapping.IDataModelVisitor;
import de.dorrevia.mtext.format.datamapping.IMetadataDesriptionStorage;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.format.dataprovider.ResourceMetadataProvider;
import de.dorrevia.mtext.format.util.ResourceInfoLoader;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IFacet;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.resource.ResourceTypeUtil;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.IDataModelResolver;
import de.dorrevia.mtext.workbench.common.IModelSourceIndexer;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.SourceIndexHandle;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.handlers.AutoBuildMetadataIndex;
import de.dorrevia.mtext.workbench.common.nature.AbstractProjectBuilder;
import de.dorrevia.mtext.workbench.common.nature.MTextModelManager;
import de.dorrevia.mtext.workbench.common.nature.MTextProjectBuilder;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.internal.resources.mapping.ResourceChangeDescriptionFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.internal.Workbench;

/**
 * Single shared instance that also serves as the IMetadataDesriptionStorage passed to
 * DataModelNodeDescUtil, so value descriptions found while indexing come back through
 * storeMetadataDescriptions into the same database.
 */
public class WorkspaceMetadataIndex implements IMetadataDesriptionStorage {
    /**
     * Job family tokens, compared by identity in belongsTo: REINDEX_FAMILY matches both indexing
     * jobs, UPDATE_INDEX_FAMILY only the incremental one and FULL_INDEX_FAMILY only the full one,
     * so callers can join or cancel either group through the job manager.
     */
    public static final Object REINDEX_FAMILY = new Object();
    public static final Object UPDATE_INDEX_FAMILY = new Object();
    public static final Object FULL_INDEX_FAMILY = new Object();

    /**
     * One rule instance shared by UpdateJob and FullReindex; because a ReindexSchedulingRule
     * conflicts with every other ReindexSchedulingRule and MetadataAccessSchedulingRule, these
     * jobs run one after the other and also hold off waiters and deprecation recompiles.
     */
    private static final ReindexSchedulingRule REINDEX_RULE = new ReindexSchedulingRule();
    /**
     * Workbench types that get an index document at all; storeMetadata, removeMetadata and
     * addFiles return early for any other type.
     */
    private static final EnumSet<WorkbenchResourceType> INDEXED_RESOURCES = EnumSet.noneOf(WorkbenchResourceType.class);
    /**
     * Types whose metadata properties are written as document properties; a subset of
     * INDEXED_RESOURCES, extended together with it from extensions.
     */
    private static final EnumSet<WorkbenchResourceType> METADATA_INDEXED_RESOURCES = EnumSet
            .noneOf(WorkbenchResourceType.class);
    /**
     * Types whose title and description are parsed from the file contents into the document
     * header; this set starts empty and is filled only from the extension point.
     */
    private static final EnumSet<WorkbenchResourceType> TITLED_RESOURCES = EnumSet.noneOf(WorkbenchResourceType.class);
    static {
        // Built-in entries; addIndexResources adds extension-contributed types when the singleton
        // is built. DATA_MODEL is indexed but deliberately not metadata-indexed, because its
        // deprecations are collected from the model tree in a separate branch of storeMetadata.
        INDEXED_RESOURCES.add(WorkbenchResourceType.MODEL_SEARCH_TREE_FILE);
        INDEXED_RESOURCES.add(WorkbenchResourceType.DATA_SOURCE);
        INDEXED_RESOURCES.add(WorkbenchResourceType.METADATA_CONTAINER);
        INDEXED_RESOURCES.add(WorkbenchResourceType.TRANSLATION);
        INDEXED_RESOURCES.add(WorkbenchResourceType.DATA_MODEL);
        
        METADATA_INDEXED_RESOURCES.add(WorkbenchResourceType.DATA_SOURCE);
    }

    /**
     * Reads every configuration element of the metadataindex extension point. Each element needs
     * both attributes as comma-separated WorkbenchResourceType constant names, for example "A,B"
     * adds A and B. Names are passed to valueOf without trimming, so "A, B" makes valueOf throw
     * IllegalArgumentException and the constructor fails. EnumSet ignores duplicates, so the same
     * type named by several extensions is harmless.
     */
    private static void addIndexResources() {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint point = registry.getExtensionPoint("de.dorrevia.mtext.common.metadataindex");
        IExtension[] extensions = point.getExtensions();
        for (int i = 0; i < extensions.length; i++) {
            IConfigurationElement[] elements = extensions[i].getConfigurationElements();
            for (int j = 0; j < elements.length; j++) {
                String attribute = elements[j].getAttribute("INDEXED_RESOURCES");
                // Types from INDEXED_RESOURCES are also added to METADATA_INDEXED_RESOURCES, so
                // every contributed type gets its metadata stored, not only a document entry.
                String[] split = attribute.split(",");
                for (String val: split) {
                    WorkbenchResourceType valueOf = WorkbenchResourceType.valueOf(val);
                    INDEXED_RESOURCES.add(valueOf);
                    METADATA_INDEXED_RESOURCES.add(valueOf);
                }
                attribute = elements[j].getAttribute("TITLED_RESOURCES");
                split = attribute.split(",");
                for (String val: split) {
                    WorkbenchResourceType valueOf = WorkbenchResourceType.valueOf(val);
                    TITLED_RESOURCES.add(valueOf);
                }
            }
        }
    }

    /**
     * Metadata with this name is reserved internally to indicate deprecation.
     */
    private final static String METADATA_DEPRECATION = "METADATA."
            + MetadataNode.METADATA_DEPRECATION_NAME.toUpperCase();

    /**
     * Keys of the XML properties file written by storeVersionInfo and read back by ConnectJob.
     */
    private static final String INDEX_VERSION_KEY = "version";

    /**
     * ConnectJob compares the stored version with this string exactly; any other value, or a
     * missing key, marks the index as outdated and forces a reindex, so changing it rebuilds every
     * existing index once.
     */
    private static final String INDEX_VERSION = "13";

    /**
     * "1" is written when an indexing run starts and "0" when it ends uncancelled; a "1" found at
     * startup means the last run never finished, and ConnectJob then deletes the whole database
     * directory.
     */
    private static final String INDEX_BUSY_KEY = "busy";

    /**
     * Pending modified plus deleted files above which incremental updating is dropped for a full
     * reindex; the test is strictly greater, so 2000 modified plus 1000 deleted stays incremental
     * while 2000 plus 1001 switches to full.
     */
    private static final int RECREATE_INDEX_BOUNDARY = 3000;

    /**
     * Assigned only once, by ConnectJob, under mDocumentDatabaseSync; while it is null the public
     * readers return empty results instead of touching the database.
     */
    private IDocumentDatabaseProvider mDocumentDatabaseProvider;

    /**
     * Guards mDocumentDatabaseProvider and wraps every borrow and return of a database instance,
     * so all database work done through this class is serialized.
     */
    private final Object mDocumentDatabaseSync = new Object();

    /**
     * Volatile so isConnected can test it without taking mDatabaseResourceProviderSync.
     */
    private volatile DocumentDatabaseResourceProvider mDatabaseResourceProvider;

    private final Object mDatabaseResourceProviderSync = new Object();

    private final UpdateJob mUpdateJob;

    private final FullReindex mFullReindexJob;

    /**
     * Raised by the full job's scheduled callback and cleared once FullReindex.run has started;
     * while it is true the resource listener drops events, since the coming full run visits every
     * file anyway.
     */
    private AtomicBoolean mFullReindexScheduled = new AtomicBoolean(false);

    /**
     * Always changed together with mFullReindexThread in setIndexing; set during ConnectJob and
     * FullReindex runs but not during UpdateJob runs.
     */
    private boolean mFullReindexRunning;

    /**
     * The thread doing the current connect or full index run, so waitWhileIndexing can let that
     * thread through while other threads wait.
     */
    private Thread mFullReindexThread;

    private final Object mFullReindexSync = new Object();

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static WorkspaceMetadataIndex mInstance;

    /**
     * Builds both jobs on the shared rule, then schedules ConnectJob. ConnectJob gets a fresh
     * ReindexSchedulingRule, which still conflicts with REINDEX_RULE, so neither indexing job can
     * start before the database is connected.
     */
    private WorkspaceMetadataIndex() {
        addIndexResources();
        mUpdateJob = new UpdateJob();
        mUpdateJob.setRule(REINDEX_RULE);
        mFullReindexJob = new FullReindex(true);
        mFullReindexJob.setRule(REINDEX_RULE);
        mFullReindexJob.addJobChangeListener(new IJobChangeListener() {
            public void awake(IJobChangeEvent event) {
            }

            public void aboutToRun(IJobChangeEvent event) {
            }

            // Scheduling a full run makes pending incremental work pointless: the update job is
            // cancelled and the flag is raised so the listener ignores events until the run
            // starts.
            public void scheduled(IJobChangeEvent event) {
                mUpdateJob.cancel();
                mFullReindexScheduled.set(true);
            }

            public void running(IJobChangeEvent event) {
            }

            public void sleeping(IJobChangeEvent event) {
            }

            // Runs even when the job is cancelled before it started, so the indexing status is
            // always cleared. clearDb is reset to true so the next scheduling that passes no
            // explicit value wipes stored properties first.
            public void done(IJobChangeEvent event) {
                finishIndexingStatus();
                mFullReindexJob.setClearDb(true);
            }
        });

        // Connecting runs as a job, so the constructor and therefore getInstance return before the
        // database is open; callers see isConnected false until it finishes.
        ConnectJob connect = new ConnectJob();
        connect.setRule(new ReindexSchedulingRule());
        connect.schedule();
    }

    /**
     * Synchronized on the class so concurrent first calls create only one instance, and so only
     * one ConnectJob is ever scheduled.
     */
    public static synchronized WorkspaceMetadataIndex getInstance() {
        if (mInstance == null) {
            mInstance = new WorkspaceMetadataIndex();
        }
        return mInstance;
    }

    /**
     * DATA_MODEL counts as metadata-indexed even though it is not in METADATA_INDEXED_RESOURCES,
     * because its deprecation texts are stored as metadata by storeMetadata.
     */
    public static boolean isMetadataIndexed(WorkbenchResourceType rt) {
        // is meta data indexed for rt?
        if (!METADATA_INDEXED_RESOURCES.contains(rt) && !WorkbenchResourceType.DATA_MODEL.equals(rt))
            return false;

        return true;
    }

    /**
     * Unlike the metadata readers, these query methods do not wait for connection or indexing;
     * they use whatever provider ConnectJob has published at call time. The provider takes
     * includeProjectSubFolders as its second argument, not its last.
     */
    public List<ResourceInfo> executeQuery(FolderName[] locations, Locale language, ResourceType resourceType,
            ListFilter query, boolean includeProjectSubFolders)
            throws ProviderException {
        IResourceProvider provider = getResourceProvider();
        return provider.executeQuery(locations, includeProjectSubFolders, language, resourceType, query);
    }

    public IFacet[] getFacetValues(FolderName[] locations, ResourceType resourceType, VirtualTreeListFilter filter,
            java.util.Locale clientLocale, boolean includeProjectSubFolders) throws ProviderException {
        IResourceProvider provider = getResourceProvider();
        return provider.getFacetValues(locations, includeProjectSubFolders, resourceType, filter, clientLocale);
    }

    public void listResources(IResourceInfoCollection collection, FolderName location, String namePattern,
            ResourceType resourceType, Date validAt, boolean recurseSubdirectories, java.util.Locale clientLocale)
            throws ProviderException {
        IResourceProvider provider = getResourceProvider();
        // list resources
        provider.listResources(collection, location, namePattern, resourceType, validAt, recurseSubdirectories,
                clientLocale);
    }

    /**
     * Returns null until ConnectJob has published the provider.
     */
    public IResourceProvider getResourceProvider() {
        synchronized (mDatabaseResourceProviderSync) {
            return mDatabaseResourceProvider;
        }
    }

    public boolean isConnected() {
        if (mDatabaseResourceProvider != null) {
            return true;
        }
        return false;
    }

    /**
     * Depth-first delete that stops at the first entry it cannot remove and returns false, leaving
     * the rest in place. The directory itself is removed last, which also removes version.info
     * stored inside it. If the directory is missing, listFiles returns null and the final delete
     * returns false.
     */
    private boolean deleteDB(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file: files) {
                if (file.isDirectory()) {
                    if (!deleteDB(file)) {
                        return false;
                    }
                }
                if (file.isFile()) {
                    if (!file.delete()) {
                        return false;
                    }
                }
            }
        }
        return dir.delete();
    }

    /**
     * Parent directories are created because the busy flag may be written before Derby has created
     * the index directory. I/O errors are only logged, so indexing continues even when the busy
     * state could not be recorded.
     */
    private void storeVersionInfo(File version, Properties props) {
        try {
            version.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(version);
            try {
                String comments = "Metadata index information";
                String encoding = "UTF-8";
                props.storeToXML(out, comments, encoding);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            CommonPlugin.logError(getClass(), "Error reading metadata index version info. " + e.getMessage());
        }
    }

    /**
     * Waits for connection and for any indexing run in another thread. The null check and the
     * borrow use separate lock blocks, which works because the provider field only ever goes from
     * null to set.
     */
    public String[] getMetadataNames() {
        waitWhileIndexing();
        synchronized (mDocumentDatabaseSync) {
            if (mDocumentDatabaseProvider == null) {
                // index not connected
                return new String[0];
            }
        }
        try {
            synchronized (mDocumentDatabaseSync) {
                DocumentDatabase documentDb = mDocumentDatabaseProvider.borrowDatabaseInstance();
                try {
                    return documentDb.getPropertyNames(false);
                } finally {
                    mDocumentDatabaseProvider.returnDatabaseInstance(documentDb);
                }
            }
        } catch (SeriousStorageException e) {
            CommonPlugin.logError(getClass(), "Error retrieving meta data names", e);
        }
        return new String[0];
    }

    /**
     * Loops until no other thread is indexing and the database provider is set. The indexing
     * thread itself always passes, so storeMetadata can call readDeprecation during a full run
     * without blocking on itself. Every wait round ends with a 200 ms sleep before checking again,
     * and interrupts are swallowed so the loop keeps going.
     */
    private void waitWhileIndexing() {
        while (true) {
            if (!isIndexingRunningInAnotherThread()) {
                synchronized (mDocumentDatabaseSync) {
                    if (mDocumentDatabaseProvider != null) {
                        break;
                    }
                }
            }
            // On the UI thread, an empty runnable is run through the progress service under a
            // MetadataAccessSchedulingRule. Since that rule conflicts with the reindex rules,
            // runInUI blocks with a progress dialog until the running index job releases its rule.
            Display display = Display.getCurrent();
            if (display != null) {
                try {
                    ProgressMonitorDialog dialog = new ProgressMonitorDialog(Workbench.getInstance()
                            .getActiveWorkbenchWindow().getShell());
                    IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
                        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                        }
                    };
                    Workbench.getInstance().getProgressService()
                            .runInUI(dialog, runnableWithProgress, new MetadataAccessSchedulingRule());
                } catch (InvocationTargetException e) {
                    CommonPlugin.logError(getClass(), e.getMessage(), e);
                } catch (InterruptedException e) {
                    CommonPlugin.logError(getClass(), e.getMessage(), e);
                }
            } else {
                // Off the UI thread, a WaitForConnect job is scheduled and joined. Its access rule
                // keeps it from starting while a reindex rule is held, and once it runs it polls
                // until the provider is set.
                WaitForConnect wait = new WaitForConnect();
                wait.setRule(new MetadataAccessSchedulingRule());
                wait.schedule();
                try {
                    wait.join();
                } catch (InterruptedException e) {
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Resolves the document id through the resource provider, then reads all values of one
     * property. The cast assumes the Derby database created by ConnectJob. A missing folder gives
     * an empty list silently and storage errors are logged, so callers always get a non-null list.
     */
    public List<String> readMetadataValues(DocumentName resourceName, String metadata) {
        waitWhileIndexing();
        DocumentDatabaseResourceProvider databaseResourceProvider;
        synchronized (mDocumentDatabaseSync) {
            if (mDocumentDatabaseProvider == null) {
                // index not connected
                return Collections.emptyList();
            }
            databaseResourceProvider = mDatabaseResourceProvider;
        }
        try {
            long id = databaseResourceProvider.getDocumentId(resourceName, -1);
            synchronized (mDocumentDatabaseSync) {
                DocumentDatabase documentDb = mDocumentDatabaseProvider.borrowDatabaseInstance();
                try {
                    return ((DerbyDocumentDatabase) documentDb).getProperties(id, metadata, null);
                } finally {
                    mDocumentDatabaseProvider.returnDatabaseInstance(documentDb);
                }
            }
        } catch (FolderNotFoundException e) {
        } catch (SeriousStorageException e) {
            CommonPlugin.logError(getClass(), "Error reading " + metadata + " metadata of \"" + resourceName + "\" ("
                    + e.getMessage() + ")", e);
        }
        return Collections.emptyList();
    }

    /**
     * Returns the first stored deprecation value, treating blank as absent: no value or "  " both
     * give null, while "use X" is returned as is.
     */
    public String readDeprecation(DocumentName resourceName) {
        List<String> deprecationMeta = readMetadataValues(resourceName, METADATA_DEPRECATION);
        if (deprecationMeta.isEmpty())
            return null;
        String result = deprecationMeta.get(0);
        if (result.trim().length() == 0) {
            result = null;
        }
        return result;
    }

    /**
     * Callers that must not block can skip the wait; if the index is not connected yet they get an
     * empty array instead of the values.
     */
    public String[] readDeprecationValues(boolean waitWhileIndexing) {
        if (waitWhileIndexing) {
            waitWhileIndexing();
        }
        synchronized (mDocumentDatabaseSync) {
            if (mDocumentDatabaseProvider == null) {
                // index not connected
                return new String[0];
            }
        }
        try {
            synchronized (mDocumentDatabaseSync) {
                DocumentDatabase documentDb = mDocumentDatabaseProvider.borrowDatabaseInstance();
                try {
                    return documentDb.getPropertyValues(METADATA_DEPRECATION, false);
                } finally {
                    mDocumentDatabaseProvider.returnDatabaseInstance(documentDb);
                }
            }
        } catch (SeriousStorageException e) {
            CommonPlugin.logError(getClass(), "Error reading deprecation values", e);
        }
        return new String[0];
    }

    /**
     * Rewrites the whole file every time with the current INDEX_VERSION, so marking busy also
     * stamps the index as current. A run that crashes leaves "1" behind, and the next ConnectJob
     * deletes and rebuilds the database.
     */
    private void writeBusyState(boolean isBusy) {
        Properties props = new Properties();
        props.setProperty(INDEX_VERSION_KEY, INDEX_VERSION);
        props.setProperty(INDEX_BUSY_KEY, isBusy ? "1" : "0");
        File versionInfoFile = getVersionInfoFile(getDerbyLocation());
        storeVersionInfo(versionInfoFile, props);
    }

    /**
     * Deletes the index document of a removed file as the fixed activation-server user with full
     * rights. Missing folders, missing documents and invalid names are ignored, so removing a file
     * that was never indexed does nothing. Permission, storage and provider errors become
     * CoreException, which makes the update job stop and return that status.
     */
    private void removeMetadata(IFile file) throws CoreException {
        WorkbenchResourceType type = WorkbenchResourceType.getResourceType(file);
        // is resource indexed?
        if (!INDEXED_RESOURCES.contains(type))
            return;

        try {
            FolderName folder = extractFolderName(file);

            long folderId = mDatabaseResourceProvider.getFolderId(folder);
            DocumentName docName = new DocumentName(folder, ResourceType.fixDocumentNameExtension(file.getName()));
            synchronized (mDocumentDatabaseSync) {
                DocumentDatabase documentDb = mDocumentDatabaseProvider.borrowDatabaseInstance();
                try {
                    long documentId = documentDb.getDocumentId(folderId, docName);
                    documentDb.deleteDocument(documentId, new DocumentUser("_activationserver_"),
                            AccessRights.FULL_RIGHTS);
                } finally {
                    mDocumentDatabaseProvider.returnDatabaseInstance(documentDb);
                }
            }
            // Removing a translation file also refreshes the localized title of the resource it
            // translates.
            if (WorkbenchResourceType.TRANSLATION.equals(type)) {
                updateTitleTranslation(file, docName, CommonPlugin.getWorkbenchResourceProvider());
            }
        } catch (NotAllowedException e) {
            throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.common",
                    "Error creating metadata index", e));
        } catch (DocumentNotFoundException e) {
            // ignore
        } catch (SeriousStorageException e) {
            throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.common",
                    "Error creating metadata index", e));
        } catch (ProviderException e) {
            throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.common",
                    "Error updating title translation", e));
        } catch (FolderNotFoundException e) {
        } catch (InvalidFolderNameException e) {
        }
    }

    /**
     * Indexes one existing file. newDb is true from FullReindex and false from UpdateJob and is
     * only forwarded to writeProperties. Files whose deprecation text changed are added to
     * deprecationChanged. Depending on the type, the method refreshes descriptions, creates or
     * updates a document header, stores title translations, writes metadata properties, or stores
     * data-model deprecations.
     */
    private void storeMetadata(IFile file, boolean newDb, Set<IFile> deprecationChanged) throws CoreException {
        if (!file.exists())
            return;
        // skip files whose names are too long
        if (MTextProjectBuilder.checkMaxNameLength(file) != null)
            return;
        WorkbenchResourceType type = WorkbenchResourceType.getResourceType(file);
        // is resource indexed?
        if (!INDEXED_RESOURCES.contains(type))
            return;

        try {
            FolderName folder = extractFolderName(file);
            // Unlike removeMetadata, missing folders are created here and their id returned, so a
            // file in a new folder can be indexed straight away.
            long folderId = mDatabaseResourceProvider.createFolderPath(folder);
            DocumentName docName = new DocumentName(folder, ResourceType.fixDocumentNameExtension(file.getName()));
            // The project-relative name is used as the prefix for translation files: those whose
            // names start with it followed by "_" belong to this resource.
            DocumentName relativeDocName = new DocumentName(docName.getFolderName().getProjectRelativePath(),
                    docName.getName());
            IResourceProvider workbenchResourceProvider = CommonPlugin.getWorkbenchResourceProvider();
            // Without a workbench resource provider nothing can be loaded, so the file is silently
            // left unindexed.
            if (workbenchResourceProvider == null) {
                return;
            }
            ResourceType resourceType = type.getResourceType();
            // Metadata containers get no document of their own; only the value descriptions are
            // refreshed from translations matching the container name plus "_". The descriptions
            // are written back through storeMetadataDescriptions because this object is passed as
            // the storage.
            if (WorkbenchResourceType.METADATA_CONTAINER.equals(type)) {
                MetadataNodeInstance meta = ResourceMetadataProvider.loadResourceMetadata(docName, resourceType,
                        workbenchResourceProvider, false, false);
                List<ResourceInfo> availableTranslationResources = new ArrayList<ResourceInfo>();
                FolderName projectFolder = docName.getFolderName().getProjectFolder();
                workbenchResourceProvider.listResources(availableTranslationResources, projectFolder, relativeDocName
                        .toString()
                        + "_", ResourceType.TRANSLATION);
                DataModelNodeDescUtil.updateMetadataValueDescriptions(meta, availableTranslationResources,
                        workbenchResourceProvider, this);
                return;
            }
            // -1 means the file has no document yet; the titled and metadata branches create one
            // when they need it.
            long documentId = -1;
            try {
                synchronized (mDocumentDatabaseSync) {
                    DocumentDatabase documentDb = mDocumentDatabaseProvider.borrowDatabaseInstance();
                    try {
                        documentId = documentDb.getDocumentId(folderId, docName);
                    } finally {
                        mDocumentDatabaseProvider.returnDatabaseInstance(documentDb);
                    }
                }
            } catch (DocumentNotFoundException e) {
                // only search trees get a document entry here
                if (ResourceType.MODEL_SEARCH_TREE == resourceType) {
                    // The search-tree document is created without title or description, and
                    // documentId stays -1 in this method.
                    DocumentType docType = DocumentType.fromResourceType(resourceType);
                    synchronized (mDocumentDatabaseSync) {
                        DocumentDatabase documentDb = mDocumentDatabaseProvider.borrowDatabaseInstance();
                        try {
                            documentDb.createDocument(folderId, docName, docType, new DocumentUser(
                                    "_activationserver_"), null, DocumentHeader.Versioning.FALSE,
                                    AccessRights.FULL_RIGHTS);
                        } finally {
                            mDocumentDatabaseProvider.returnDatabaseInstance(documentDb);
                        }
                    }
                    // Every newly created document clears the cached entry in both the workbench
                    // and the database provider, so listings do not serve the old state.
                    updateCaches(docName);
                }
            }
            // Titled resources have their title and description parsed from the file contents,
            // with the stream closed in finally. A new document is created with them, or the
            // existing header is updated in place.
            if (TITLED_RESOURCES.contains(type)) {
                DocumentUpdateInfo info = new DocumentUpdateInfo(resourceType);
                InputStream contents = file.getContents(true);
                try {
                    ResourceInfoLoader.readResourceInfo(contents, resourceType, info, false);
                } finally {
                    contents.close();
                }
                if (documentId == -1) {
                    DocumentType docType = DocumentType.fromResourceType(resourceType);
                    DocumentHeader doc;
                    synchronized (mDocumentDatabaseSync) {
                        DerbyDocumentDatabase documentDb = (DerbyDocumentDatabase) mDocumentDatabaseProvider
                                .borrowDatabaseInstance();
                        try {
                            doc = documentDb.createDocument(folderId, docName, docType, new DocumentUser(
                                    "_activationserver_"), null, DocumentHeader.Versioning.FALSE,
                                    AccessRights.FULL_RIGHTS, info.getResourceTitle(), info.getDescription());
                        } finally {
                            mDocumentDatabaseProvider.returnDatabaseInstance(documentDb);
                        }
                    }
                    documentId = doc.getDocumentId();
                    updateCaches(docName);
                } else {
                    synchronized (mDocumentDatabaseSync) {
                        DerbyDocumentDatabase documentDb = (DerbyDocumentDatabase) mDocumentDatabaseProvider
                                .borrowDatabaseInstance();
                        try {
                            DocumentHeader doc = documentDb.readDocumentHeader(documentId, null);
                            doc.setDescription(info.getDescription());
                            doc.setTitle(info.getResourceTitle());
                            documentDb.updateDocumentHeader(doc, null, null);
                        } finally {
                            mDocumentDatabaseProvider.returnDatabaseInstance(documentDb);
                        }
                    }
                }
            }
            // For each translation file of this resource, the locale is derived from the
            // translation's file name and its bundle is stored as that locale's title; the storage
            // call holds the database lock.
            if (ResourceTypeUtil.isResourceWithLocalizedTitle(resourceType)) {
                List<ResourceInfo> availableTranslationResources = new ArrayList<ResourceInfo>();
                FolderName projectFolder = docName.getFolderName().getProjectFolder();
                Date validAt = null;
                workbenchResourceProvider.listProjectResources(availableTranslationResources, projectFolder,
                        relativeDocName.toString() + "_", ResourceType.TRANSLATION, validAt, true, null);
                for (ResourceInfo resourceInfo: availableTranslationResources) {
                    Locale locale = ResourceTypeUtil
                            .localeFromTranslationFilename(resourceInfo.getName().toString());
                    LocalizedStringResolver bundle = LocalizedStringResolver.readResourceBundle(
                            workbenchResourceProvider, resourceInfo.getFullName(), locale);
                    synchronized (mDocumentDatabaseSync) {
                        mDatabaseResourceProvider.getStorage().updateResourceTitleTranslation(docName, bundle, locale);
                    }
                }
            }
            // is meta data indexed for resourceType?
            if (METADATA_INDEXED_RESOURCES.contains(type)) {
                // The resource's metadata is loaded, written as document properties, and its
                // deprecation compared before and after; a null metadata instance writes null
                // properties.
                MetadataNodeInstance meta = ResourceMetadataProvider.loadResourceMetadata(docName, resourceType,
                        workbenchResourceProvider, false, false);
                // The old value must be read before storeDocumentProperties overwrites it; read
                // afterwards, it would equal the new one and no change would ever be detected.
                String previousDeprecation = readDeprecation(docName);
                MultiProperties props = meta == null ? null : meta.getAsProperties();
                storeDocumentProperties(newDb, folderId, docName, resourceType, documentId, props);
                String newDeprecation = props == null ? null : props.getProperty(METADATA_DEPRECATION);
                // null and empty count as equal on both sides: old null with new null is no
                // change, while old "old" with new null is a change and queues the file for
                // recompilation.
                if (!Objects.equals(previousDeprecation == null ? "" : previousDeprecation, newDeprecation == null ? ""
                        : newDeprecation)) {
                    deprecationChanged.add(file);
                }
                // Translations are collected under two prefixes into one list: the resource's own
                // metadata name plus "_" and the shared metadata file name plus "_". Both feed the
                // description update.
                List<ResourceInfo> availableTranslationResources = new ArrayList<ResourceInfo>();
                FolderName projectFolder = docName.getFolderName().getProjectFolder();
                Date validAt = null;
                workbenchResourceProvider.listProjectResources(availableTranslationResources, projectFolder,
                        MetadataBuilder.getResourceMetadataName(docName, resourceType).getName() + "_",
                        ResourceType.TRANSLATION, validAt, true, null);
                workbenchResourceProvider.listResources(availableTranslationResources, projectFolder,
                        MetadataBuilder.METADATAFILENAME + "_", ResourceType.TRANSLATION);
                DataModelNodeDescUtil.updateMetadataValueDescriptions(meta, availableTranslationResources,
                        workbenchResourceProvider, this);
            }
            if (WorkbenchResourceType.TRANSLATION.equals(type)) {
                updateTitleTranslation(file, docName, workbenchResourceProvider);
            }
            // Deprecation texts of all deprecated nodes in the model tree are gathered into a set,
            // so repeated texts count once. Properties are rewritten only when the set differs
            // from the stored values, and a model that cannot be resolved stores nothing.
            if (WorkbenchResourceType.DATA_MODEL.equals(type)) {
                IDataModelResolver resolver = CommonPlugin.getInstance().getDataModelResolver();
                DataModelNode root = resolver.getDataModelNode(file.getProject(), file.getFullPath().toString(), null);
                if (root == null) {
                    return;
                }
                final HashSet<String> deprecations = new HashSet<String>();
                root.acceptVisit(new IDataModelVisitor() {

                    public boolean startVisit(DataModelNode node) {
                        // Returning true keeps the visitor descending, so deprecated nodes at any
                        // depth are found.
                        if (node.isDeprecated(false)) {
                            deprecations.add(node.getDeprecation(false));
                        }
                        return true;
                    }

                    public void endVisit(DataModelNode node) {
                    }
                });
                List<String> previousDeprecation = readMetadataValues(docName, METADATA_DEPRECATION);
                if (!compareDeprecations(previousDeprecation, deprecations)) {
                    deprecationChanged.add(file);
                    MultiProperties props = new MultiProperties();
                    for (String value: deprecations) {
                        props.setProperty(METADATA_DEPRECATION, value, false);
                    }
                    storeDocumentProperties(newDb, folderId, docName, resourceType, documentId, props);
                }
            }

        } catch (TruncationException e) {
            CommonPlugin.logError(getClass(), "Error creating metadata index for " + file, e);
        } catch (NotAllowedException e) {
            throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.common",
                    "Error creating metadata index for " + file, e));
        } catch (SeriousStorageException e) {
            throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.common",
                    "Error creating metadata index for " + file, e));
        } catch (ProviderException e) {
            if (e.getCause() instanceof CoreException) {
                CommonPlugin.logError(getClass(), "Error creating metadata index for " + file, e);
            } else {
                throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.common",
                        "Error creating metadata index for " + file, e));
            }
        } catch (CoreException e) {
            CommonPlugin.logError(getClass(), "Error creating metadata index for " + file, e);
        } catch (IOException e) {
            CommonPlugin.logError(getClass(), "Error creating metadata index for " + file, e);
        } catch (DocumentNotFoundException e) {
            throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.common",
                    "Error creating metadata index for " + file, e));
        } catch (InvalidFolderNameException e) {
        }
    }

    /**
     * The stored and current value collections count as equal when their sizes match and each
     * stored value is in the current set; for example ["a","b"] against {"b","a"} is equal, and
     * ["a"] against {"b"} is not.
     */
    private boolean compareDeprecations(List<String> previousDeprecations, Set<String> currentDeprecations) {
        if (previousDeprecations.size() != currentDeprecations.size())
            return false;
        for (String prev: previousDeprecations) {
            if (!currentDeprecations.contains(prev))
                return false;
        }
        return true;
    }

    /**
     * Creates the document first when documentId is -1, then writes the properties with full
     * rights. The new id stays local, so the caller's documentId is not updated.
     */
    private void storeDocumentProperties(boolean newDb, long folderId, DocumentName docName, ResourceType resourceType,
            long documentId, MultiProperties props) throws NotAllowedException, SeriousStorageException,
            DocumentNotFoundException {
        synchronized (mDocumentDatabaseSync) {
            DocumentDatabase documentDb = mDocumentDatabaseProvider.borrowDatabaseInstance();
            try {
                if (documentId == -1) {
                    DocumentHeader doc = documentDb.createDocument(folderId, docName, DocumentType
                            .fromResourceType(resourceType), new DocumentUser("_activationserver_"), null,
                            DocumentHeader.Versioning.FALSE, AccessRights.FULL_RIGHTS);
                    documentId = doc.getDocumentId();
                    updateCaches(docName);
                }
                documentDb.writeProperties(documentId, props, AccessRights.FULL_RIGHTS, newDb);
            } finally {
                mDocumentDatabaseProvider.returnDatabaseInstance(documentDb);
            }
        }
    }

    /**
     * The workbench provider is cast to IResourceChangeListener; both it and the database provider
     * drop their cached entries for the name.
     */
    private void updateCaches(DocumentName docName) {
        IResourceChangeListener listener = (IResourceChangeListener) CommonPlugin.getWorkbenchResourceProvider();
        // clear cache
        listener.resourceChanged(docName);
        mDatabaseResourceProvider.resourceChanged(docName);
    }

    /**
     * The translated resource is derived from the translation file's full name and gets its
     * extension adjusted. Only resource types with localized titles are updated, using the locale
     * taken from the translation file name.
     */
    public void updateTitleTranslation(IFile file, DocumentName docName, IResourceProvider workbenchResourceProvider)
            throws ProviderException {
        String translatedResource = ResourceType.fixDocumentNameExtension(ResourceTypeUtil
                .resourceFromTranslationFilename(docName.getFullName()));
        DocumentName translatedResourceName = DocumentName.fromPath(translatedResource);
        ResourceType translatedResourceType = ResourceType.fromFilename(translatedResourceName.getName());
        if (ResourceTypeUtil.isResourceWithLocalizedTitle(translatedResourceType)) {
            Locale language = ResourceTypeUtil.localeFromTranslationFilename(file.getName());
            LocalizedStringResolver bundle = LocalizedStringResolver.readResourceBundle(workbenchResourceProvider,
                    translatedResourceType, translatedResourceName, language);
            mDatabaseResourceProvider.getStorage()
                    .updateResourceTitleTranslation(translatedResourceName, bundle, language);
        }
    }

    /**
     * Pairs values and descriptions by index, so descriptions must be at least as long as values.
     * For example, values [v1, v2] with descriptions [d1, d2] give descriptors (v1,d1) and (v2,d2)
     * for the locale, stored in one call; storage errors are rethrown as ProviderException.
     */
    public void storeMetadataDescriptions(ArrayList<String> values, String metadataName, Locale locale,
            ArrayList<String> descriptions) throws ProviderException {
        ArrayList<PropertyDescriptor> descriptors = new ArrayList<PropertyDescriptor>();
        for (int i = 0; i < values.size(); i++) {
            descriptors.add(new PropertyDescriptor(values.get(i), descriptions.get(i), locale));
        }
        try {
            synchronized (mDocumentDatabaseSync) {
                DocumentDatabase documentDb = mDocumentDatabaseProvider.borrowDatabaseInstance();
                try {
                    documentDb.storeDocumentPropertyValueDescriptors(metadataName, locale, descriptors);
                } finally {
                    mDocumentDatabaseProvider.returnDatabaseInstance(documentDb);
                }
            }
        } catch (SeriousStorageException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Builds the project folder name, then appends the parent's project-relative path with '/'
     * turned into '\'. A file in folder a/b of project p gives p plus "a\b", and a file at the
     * project root gives just p.
     */
    private FolderName extractFolderName(IFile file) {
        FolderName folder = FolderName.fromProjectName(file.getProject().getName());
        String projectPath = file.getParent().getProjectRelativePath().toString();
        if (projectPath.length() > 0) {
            projectPath = projectPath.replace('/', '\\');
            folder = new FolderName(folder, projectPath);
        }
        return folder;
    }

    /**
     * Maps a changed path to the files that must be reindexed. A project-type file brings in the
     * metadata-bearing resources of every project referencing its project. The shared metadata
     * file does the same and adds itself. Any other metadata container is replaced by the resource
     * it describes in the same folder, and remaining types are added only when indexed.
     */
    private void addFiles(IPath path, Set<IFile> files, boolean isNew) throws InvalidFolderNameException,
            ProviderException {
        IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
        WorkbenchResourceType type = WorkbenchResourceType.getResourceType(file);
        switch (type.getResourceType()) {
        case PROJECT:
            IResourceProvider provider = CommonPlugin.getWorkbenchResourceProvider();
            Set<FolderName> projects = provider.getReferencingProjects(FolderName.fromProjectName(file.getProject()
                    .getName()));
            for (FolderName folderName: projects) {
                computeAffectedProjectMetadata(folderName, files);
            }
            break;
        case METADATA_CONTAINER:
            if (MetadataBuilder.METADATAFILENAME.equals(file.getName())) {
                // add referencing files
                provider = CommonPlugin.getWorkbenchResourceProvider();
                projects = provider.getReferencingProjects(FolderName.fromProjectName(file.getProject().getName()));
                for (FolderName folderName: projects) {
                    computeAffectedProjectMetadata(folderName, files);
                }
                files.add(file);
                break;
            }
            String resourceName = MetadataBuilder.getResourceForMetadata(file.getName());
            FolderName folder = extractFolderName(file);
            DocumentName name = new DocumentName(folder, resourceName);
            files.add(WorkspaceResourceUtils.getFile(name.getFullName()));
            break;
        default:
            if (INDEXED_RESOURCES.contains(type)) {
                files.add(file);
            }
        }
    }

    /**
     * Adds every model, binding, data source and template resource of a project, with file
     * extensions adjusted to the resource type. A provider error stops the scan silently and keeps
     * what was added so far.
     */
    private void computeAffectedProjectMetadata(FolderName projectFolder, Set<IFile> metadata) {
        try {
            ResourceType[] types = new ResourceType[] { ResourceType.MODEL, ResourceType.DOCUMENT_DATA_BINDING,
                    ResourceType.DATA_SOURCE, ResourceType.TONIC_TEMPLATE, ResourceType.TONIC_MODEL };
            IResourceProvider provider = CommonPlugin.getWorkbenchResourceProvider();
            for (ResourceType resourceType: types) {
                ArrayList<ResourceInfo> resources = new ArrayList<ResourceInfo>();
                provider.listResources(resources, projectFolder, resourceType);
                for (int j = 0; j < resources.size(); j++) {
                    ResourceInfo resourceInfo = resources.get(j);
                    String fileName = resourceInfo.getFullName().getFullName();
                    IFile file = WorkspaceResourceUtils.getFile(WorkspaceResourceUtils.fixFileExtension(fileName,
                            resourceInfo.getResourceType()));
                    metadata.add(file);
                }
            }
        } catch (ProviderException e) {
        }
    }

    /**
     * Runs once, from the constructor, to open or recreate the index database before anything can
     * read or update it.
     */
    private class ConnectJob extends Job {
        /**
         * Name of the database inside the index directory; whether it exists decides if an index
         * is present at all.
         */
        private static final String DERBY_NAME = "mxcsDb67";

        public ConnectJob() {
            super(Messages.getString("WorkspaceMetadataIndex.DerbyConnectJobTitle")); //$NON-NLS-1$
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // Marking this thread as indexing makes readers in other threads wait until the
            // providers are published; finally clears the mark even when opening fails.
            setIndexing(true);
            boolean reindex;
            try {
                File derbyLocation = getDerbyLocation();
                boolean exists = new File(derbyLocation, DERBY_NAME).exists();
                // A missing database needs a reindex. An existing one is current only when
                // version.info exists, holds the exact version and is not busy.
                reindex = !exists;
                boolean current = false;
                boolean busy = false;
                File version = getVersionInfoFile(derbyLocation);
                if (exists) {
                    if (version.exists()) {
                        Properties props = new Properties();
                        try {
                            FileInputStream in = new FileInputStream(version);
                            try {
                                props.loadFromXML(in);
                                current = props.getProperty(INDEX_VERSION_KEY, "").equals(INDEX_VERSION);
                                busy = props.getProperty(INDEX_BUSY_KEY, "").equals("1");
                                // A busy flag deletes the whole directory, including version.info.
                                // If deletion fails, busy stays true and is written again below,
                                // so the next startup retries the deletion.
                                if (busy) {
                                    current = false;
                                    if (!deleteDB(derbyLocation)) {
                                        CommonPlugin.logError(getClass(), "Error deleting metadata index DB.");
                                    } else {
                                        busy = false;
                                    }
                                }
                            } finally {
                                in.close();
                            }
                        } catch (IOException e) {
                            CommonPlugin.logError(getClass(), "Error reading metadata index version info. "
                                    + e.getMessage());
                        }
                    }
                }
                // Stamps the current version, with the busy flag left over from a failed deletion
                // if there was one, and forces a reindex.
                if (!current) {
                    reindex = true;
                    writeBusyState(busy);
                }
                // Overrides embedded database creation so that empty metadata is supported.
                DerbyDocumentDatabaseProvider documentDbProvider = new DerbyDocumentDatabaseProvider(derbyLocation, "",
                        "", DERBY_NAME) {
                    @Override
                    protected DerbyDocumentDatabase createEmbeddedDatabase() {
                        DerbyDocumentDatabase documentDb = DerbyEmbeddedDocumentDatabase.createDocumentDatabase(
                                derbyLocation, DERBY_NAME, Debug.getLog(), "", false);
                        documentDb.setSupportEmptyMetadata();
                        return documentDb;
                    }
                };
                // The document provider is published before the resource provider, each under its
                // own lock; waitWhileIndexing and WaitForConnect key on the first.
                synchronized (mDocumentDatabaseSync) {
                    mDocumentDatabaseProvider = documentDbProvider;
                }
                synchronized (mDatabaseResourceProviderSync) {
                    mDatabaseResourceProvider = new DocumentDatabaseResourceProvider(documentDbProvider);
                }
            } finally {
                // Cleared before forceFullReIndex, which cancels the full job whenever indexing is
                // flagged as running.
                setIndexing(false);
            }
            // The reindex happens only with auto-build enabled and without clearing, since the
            // database is either new or was just judged outdated.
            if (reindex && AutoBuildMetadataIndex.isAutoBuildEnabled()) {
                forceFullReIndex(false);
            }
            // Registered after connecting and even when no reindex was forced; events from before
            // this point are not delivered to it.
            ResourcesPlugin.getWorkspace().addResourceChangeListener(new MetadataReindexResourceChangeListener());
            return Status.OK_STATUS;
        }
    }

    /**
     * Incremental updater fed by the resource listener; it drains two queues of pending files
     * under REINDEX_RULE.
     */
    private class UpdateJob extends Job {
        /**
         * Each set is guarded by its own monitor; being sets, repeated changes to one file queue
         * it only once.
         */
        private final Set<IFile> mModified = new HashSet<IFile>();

        private final Set<IFile> mDeleted = new HashSet<IFile>();

        public UpdateJob() {
            super(Messages.getString("WorkspaceMetadataIndex.UpdateMetadataJobTitle")); //$NON-NLS-1$
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            if (monitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }
            // Skip queued jobs while the workbench is shutting down.
            Workbench workbench = Workbench.getInstance();
            if (workbench == null || workbench.isClosing()) {
                return Status.CANCEL_STATUS;
            }
            // Total work for the progress monitor, taken at start; files queued later are still
            // processed in the same run.
            int count;
            synchronized (mDeleted) {
                count = mDeleted.size();
            }
            synchronized (mModified) {
                count += mModified.size();
            }
            if (count == 0) {
                return Status.OK_STATUS;
            }
            IStatus result = Status.OK_STATUS;
            Debug.message("Update metadata index started.", 4);
            monitor.beginTask(Messages.getString("WorkspaceMetadataIndex.UpdatingMetadataIndexJobTitle"), count); //$NON-NLS-1$
            writeBusyState(true);
            HashSet<IFile> deprecationChanged = new HashSet<IFile>();
            try {
                // Deletions are drained before modifications, and the modification loop breaks as
                // soon as a new deletion arrives, so a file removed mid-run is handled before more
                // stores. A CoreException returns its status at once and leaves the remaining
                // files queued.
                while (hasDataToProcess()) {

                    IFile file;
                    while ((file = nextDeleted()) != null && !monitor.isCanceled()) {
                        try {
                            removeMetadata(file);
                            monitor.worked(1);
                        } catch (CoreException e) {
                            return e.getStatus();
                        }
                    }
                    if (monitor.isCanceled()) {
                        result = Status.CANCEL_STATUS;
                        break;
                    }
                    while ((file = nextModified()) != null && !monitor.isCanceled()) {
                        try {
                            storeMetadata(file, false, deprecationChanged);
                            monitor.worked(1);
                        } catch (CoreException e) {
                            return e.getStatus();
                        }
                        if (hasDeletions()) {
                            break;
                        }
                    }
                    if (monitor.isCanceled()) {
                        result = Status.CANCEL_STATUS;
                        break;
                    }
                }
            } finally {
                // The busy flag is cleared only for an uncancelled run; a cancelled run leaves
                // "1", so if the workbench exits then, the next startup rebuilds the index.
                if (!monitor.isCanceled()) {
                    writeBusyState(false);
                }
            }
            // The recompile job uses an access rule, so it starts only after this job releases
            // REINDEX_RULE.
            if (!deprecationChanged.isEmpty()) {
                RecompileDeprecationJob job = new RecompileDeprecationJob(Messages
                        .getString("WorkspaceMetadataIndex.UpdateDeprecationJobTitle"), deprecationChanged);
                job.setRule(new MetadataAccessSchedulingRule());
                job.schedule();
            }
            Debug.message("Update metadata index finished.", 4);
            return result;
        }

        public boolean belongsTo(Object family) {
            if (family == REINDEX_FAMILY) {
                return true;
            }
            if (family == UPDATE_INDEX_FAMILY) {
                return true;
            }
            if (family == AbstractProjectBuilder.PREPARE_MTEXT_BUILD_FAMILY) {
                return true;
            }
            return false;
        }

        private boolean hasDeletions() {
            synchronized (mDeleted) {
                return !mDeleted.isEmpty();
            }
        }

        private boolean hasDataToProcess() {
            synchronized (mDeleted) {
                if (!mDeleted.isEmpty()) {
                    return true;
                }
            }
            synchronized (mModified) {
                return !mModified.isEmpty();
            }
        }

        /**
         * Takes and removes an arbitrary element, since HashSet has no order; the lock makes
         * take-and-remove atomic against concurrent adds.
         */
        private IFile nextModified() {
            synchronized (mModified) {
                if (!mModified.isEmpty()) {
                    IFile result = mModified.iterator().next();
                    mModified.remove(result);
                    return result;
                } else {
                    return null;
                }
            }
        }

        private IFile nextDeleted() {
            synchronized (mDeleted) {
                if (!mDeleted.isEmpty()) {
                    IFile result = mDeleted.iterator().next();
                    mDeleted.remove(result);
                    return result;
                } else {
                    return null;
                }
            }
        }

        /**
         * Queues the files, then checks the limit. The job is scheduled with a 300 ms delay only
         * when the limit was not exceeded and the job is idle (NONE). A waiting or sleeping job
         * picks the files up when it runs, and a running one while hasDataToProcess still reports
         * work.
         */
        void addModifiedAndDeleted(Collection<IFile> modified, Collection<IFile> deleted) {
            if (modified != null) {
                synchronized (mModified) {
                    mModified.addAll(modified);
                }
            }
            if (deleted != null) {
                synchronized (mDeleted) {
                    mDeleted.addAll(deleted);
                }
            }
            boolean checkLimit = checkLimit();
            int state = getState();
            if (checkLimit && (state == NONE)) {
                schedule(300);
            }
        }

        /**
         * The only place both queue locks are held together, always modified first, then deleted.
         * Above the limit both queues are cleared, the job is cancelled and a full reindex forced;
         * false tells the caller not to schedule.
         */
        boolean checkLimit() {
            boolean limitToFullReindex = false;
            synchronized (mModified) {
                synchronized (mDeleted) {
                    limitToFullReindex = isLimitToFullReindex(mModified, mDeleted);
                    if (limitToFullReindex) {
                        mModified.clear();
                        mDeleted.clear();
                    }
                }
            }
            if (limitToFullReindex) {
                cancel();
                forceFullReIndex();
                return false;
            }
            return true;
        }

        /**
         * Synchronized on the job so concurrent clears do not interleave. After cancelling and
         * clearing, join waits for a run in progress to end, so no incremental write overlaps what
         * follows; cancellation and interrupts are ignored.
         */
        private synchronized void clearAndCancel() {
            cancel();
            synchronized (mDeleted) {
                mDeleted.clear();
            }
            synchronized (mModified) {
                mModified.clear();
            }
            waitUpdateJob();
        }

        private void waitUpdateJob() {
            try {
                mUpdateJob.join();
            } catch (OperationCanceledException e) {
                // ignore
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    /**
     * Whole-workspace rebuild that visits every resource and stores metadata for each file; it
     * also collects files whose deprecation changed.
     */
    private class FullReindex extends Job implements IResourceVisitor {
        private IProgressMonitor mMonitor;

        /**
         * When true, all stored document properties are deleted before visiting; forceFullReIndex
         * sets it per request and the done listener resets it to true.
         */
        private boolean mClearDb;

        /**
         * Collects across visits; a clone is given to the recompile job so later additions do not
         * change the set it iterates.
         */
        private final HashSet<IFile> mDeprecationChanged = new HashSet<IFile>();

        public FullReindex(boolean clearDb) {
            super(Messages.getString("WorkspaceMetadataIndex.DerbyCreationJobTitle")); //$NON-NLS-1$
            mClearDb = clearDb;
        }

        @Override
        public boolean visit(IResource resource) throws CoreException {
            // Returning false stops descending into this resource's children once the run is
            // cancelled.
            if (mMonitor.isCanceled()) {
                return false;
            }
            if (resource instanceof IProject) {
                mMonitor.subTask(resource.getName());
            }
            if (resource instanceof IFile) {
                storeMetadata((IFile) resource, true, mDeprecationChanged);
                // Each file adds one work unit, matching the total FileCounter counted beforehand.
                mMonitor.worked(1);
            }
            return true;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // Marks this thread as indexing, so readers in other threads wait while
            // storeMetadata's own reads in this thread pass.
            startIndexingStatus();
            Debug.message("Full metadata index started", 4);
            mUpdateJob.clearAndCancel();
            try {
                // First clear the database.
                if (mClearDb) {
                    try {
                        synchronized (mDocumentDatabaseSync) {
                            DerbyDocumentDatabase documentDb = (DerbyDocumentDatabase) mDocumentDatabaseProvider
                                    .borrowDatabaseInstance();
                            try {
                                // Both property groups are deleted; documents themselves stay.
                                // Errors are only logged and indexing goes on over the old data.
                                documentDb.deleteAllDocumentProperties(true);
                                documentDb.deleteAllDocumentProperties(false);
                            } finally {
                                mDocumentDatabaseProvider.returnDatabaseInstance(documentDb);
                            }
                        }
                    } catch (SeriousStorageException e) {
                        CommonPlugin.logError(getClass(), "Error clearing metadata index.", e);
                    } catch (SQLException e) {
                        CommonPlugin.logError(getClass(), "Error clearing metadata index.", e);
                    }
                }
                writeBusyState(true);
                // From here the resource listener accepts events again; isIndexingRunning is now
                // true, so they queue on the update job, which waits for this job's rule.
                mFullReindexScheduled.set(false);
                boolean failed = false;
                try {
                    mMonitor = monitor;
                    try {
                        // A first pass only counts files, so the monitor gets a real total before
                        // the indexing pass.
                        FileCounter counter = new FileCounter();
                        ResourcesPlugin.getWorkspace().getRoot().accept(counter);
                        if (mMonitor.isCanceled()) {
                            Debug.message("Full metadata index canceled", 4);
                            return Status.CANCEL_STATUS;
                        }
                        monitor.beginTask(Messages.getString("WorkspaceMetadataIndex.IndexingMetadataIndexJobTitle"),
                                counter.mCount);
                        ResourcesPlugin.getWorkspace().getRoot().accept(this);
                    } catch (CoreException e) {
                        // A failing store deletes version.info, so the next startup sees no
                        // current version and reindexes, and the busy flag is left as it is.
                        File derbyLocation = getDerbyLocation();
                        File version = getVersionInfoFile(derbyLocation);
                        version.delete();
                        failed = true;
                        if (e.getStatus() != null) {
                            return e.getStatus();
                        }
                        return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.common",
                                "Error creating metadata index", e);
                    }
                } finally {
                    // Workbench provider caches are dropped after every run; the busy flag is
                    // cleared only when the run was neither cancelled nor failed.
                    CommonPlugin.getWorkbenchResourceProvider().dropCaches();
                    if (!monitor.isCanceled() && !failed) {
                        writeBusyState(false);
                    }
                }
            } finally {
                finishIndexingStatus();
            }
            if (mMonitor.isCanceled()) {
                Debug.message("Full metadata index canceled", 4);
                return Status.CANCEL_STATUS;
            }
            if (!mDeprecationChanged.isEmpty()) {
                // Cached build files of changed resources are cleared before their recompile is
                // scheduled.
                MTextModelManager.getMTextModelManager().clearCacheFiles(mDeprecationChanged, null, true);
                RecompileDeprecationJob job = new RecompileDeprecationJob(Messages
                        .getString("WorkspaceMetadataIndex.UpdateDeprecationJobTitle"), (Set<IFile>) mDeprecationChanged
                        .clone());
                job.setRule(new MetadataAccessSchedulingRule());
                job.schedule();
            }
            Debug.message("Full metadata index finished", 4);
            return Status.OK_STATUS;
        }

        public boolean belongsTo(Object family) {
            if (family == REINDEX_FAMILY) {
                return true;
            }
            if (family == FULL_INDEX_FAMILY) {
                return true;
            }
            if (family == AbstractProjectBuilder.PREPARE_MTEXT_BUILD_FAMILY) {
                return true;
            }
            return false;
        }

        protected void setClearDb(boolean clearDb) {
            mClearDb = clearDb;
        }
    }

    /**
     * Counts only files, matching the one unit of work FullReindex reports per file.
     */
    private static class FileCounter implements IResourceVisitor {
        private int mCount;

        public boolean visit(IResource resource) throws CoreException {
            if (resource instanceof IFile) {
                ++mCount;
            }
            return true;
        }
    }

    private class MetadataReindexResourceChangeListener implements org.eclipse.core.resources.IResourceChangeListener {

        public MetadataReindexResourceChangeListener() {
        }

        /**
         * Events are skipped when auto-build is off, while a full reindex is pending, or when the
         * event has no delta.
         */
        public void resourceChanged(IResourceChangeEvent event) {
            if (!AutoBuildMetadataIndex.isAutoBuildEnabled())
                return;
            // Ignore these events if a full reindex is already scheduled.
            if (mFullReindexScheduled.get()) {
                return;
            }
            final IResourceDelta delta = event.getDelta();
            if (delta == null) {
                return;
            }
            resourceChangedProcess(delta);
        }

        /**
         * Walks the delta and keeps descending through folders. For changed or added files flagged
         * MOVED_TO, the moved-to path is queued as modified, and content changes queue the file's
         * own path. For removed files, the moved-from path is queued when flagged MOVED_FROM, and
         * the file's own path otherwise.
         */
        private void resourceChangedProcess(final IResourceDelta delta) {
            final Set<IFile> modified = new HashSet<IFile>();
            final Set<IFile> removed = new HashSet<IFile>();
            try {
                delta.accept(new IResourceDeltaVisitor() {
                    public boolean visit(IResourceDelta child) throws CoreException {
                        if (!(child.getResource() instanceof IFile)) {
                            return true;
                        }
                        int flags = child.getFlags();
                        int kind = child.getKind();
                        try {
                            if ((kind & IResourceDelta.CHANGED) != 0 || (kind & IResourceDelta.ADDED) != 0) {
                                if ((flags & IResourceDelta.MOVED_TO) != 0) {
                                    addFiles(child.getMovedToPath(), modified, true);
                                } else if (WorkspaceResourceUtils.isResourceContentChange(kind, flags)) {
                                    addFiles(child.getResource().getFullPath(), modified,
                                            (kind & IResourceDelta.ADDED) != 0);
                                }
                            }
                            if ((kind & IResourceDelta.REMOVED) != 0) {
                                if ((flags & IResourceDelta.MOVED_FROM) != 0) {
                                    addFiles(child.getMovedFromPath(), removed, true);
                                } else {
                                    addFiles(child.getResource().getFullPath(), removed, true);
                                }
                            }
                        } catch (ProviderException e) {
                            throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.common",
                                    "Error updating metadata index", e));
                        } catch (RuntimeException e) {
                            throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.common",
                                    "Error updating metadata index", e));
                        }
                        return true;
                    }
                });
            } catch (CoreException e) {
                CommonPlugin.logError(getClass(), e.getMessage(), e);
            }
            if (!modified.isEmpty() || !removed.isEmpty()) {
                // Possible race condition:
                // Ignore changes if we are before the full index is running.
                boolean ignore = isIndexingScheduledOrRunning() && !isIndexingRunning();

                if (!ignore) {
                    // A single burst above the limit, for example 3001 changed files, forces a
                    // full reindex instead of queuing them.
                    if (isLimitToFullReindex(modified, removed)) {
                        forceFullReIndex();
                    } else {
                        mUpdateJob.addModifiedAndDeleted(modified, removed);
                    }
                }
            }
        }
    }

    /**
     * Recompiles files whose deprecation changed, plus models depending on changed models, so that
     * deprecation markers follow the index.
     */
    private class RecompileDeprecationJob extends Job {
        private final Set<IFile> mDeprecationChanged;

        public RecompileDeprecationJob(String name, Set<IFile> deprecationChanged) {
            super(name);
            mDeprecationChanged = deprecationChanged;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            monitor.beginTask(Messages.getString("WorkspaceMetadataIndex.UpdatingMetadataIndexJobTitle"),
                    2 * mDeprecationChanged.size());
            IModelSourceIndexer indexer = CommonPlugin.getInstance().getModelSourceIndexer();
            // Without a source indexer, only a warning is logged and nothing is recompiled, yet
            // the job reports OK.
            if (indexer == null) {
                monitor.done();
                CommonPlugin.logWarning(getClass(), "Unable to get model source index.");
                return Status.OK_STATUS;
            }
            SourceIndexHandle searchHandle;
            HashSet<IFile> recompile = new HashSet<IFile>();
            try {
                searchHandle = indexer.openSearch();
            } catch (IOException e) {
                monitor.done();
                CommonPlugin.logError(getClass(), "Unable to open model source index.", e);
                return Status.OK_STATUS;
            }
            try {
                for (IFile file: mDeprecationChanged) {
                    String resource = file.getName();
                    ResourceType rt = ResourceType.fromFilename(resource);
                    recompile.add(file);
                    // Models, template models and data models also pull in their dependents from
                    // the source index, since their deprecations affect the models that use them.
                    if (ResourceType.MODEL.equals(rt) || ResourceType.TONIC_MODEL.equals(rt)
                            || ResourceType.DATA_MODEL.equals(rt)) {
                        IPath resourceFullPath = file.getFullPath();
                        List<IFile> models = indexer.getModelDependents(searchHandle, resourceFullPath.toString(),
                                false);
                        if (!models.isEmpty()) {
                            recompile.addAll(models);
                        }
                    }
                    monitor.worked(1);
                }
            } finally {
                // The search handle is closed in finally, even when a dependency lookup throws.
                indexer.closeSearch(searchHandle);
            }
            if (!recompile.isEmpty()) {
                MTextModelManager.getMTextModelManager().clearCacheFiles(recompile, null, true);
                // A synthetic delta marks every collected file as changed, and a fresh builder
                // compiles it; compile errors are only logged.
                ResourceChangeDescriptionFactory factory = new ResourceChangeDescriptionFactory();
                for (IFile file: recompile) {
                    factory.change(file);
                }
                MTextProjectBuilder builder = new MTextProjectBuilder();
                try {
                    builder.compile(factory.getDelta(), monitor);
                } catch (CoreException e) {
                    CommonPlugin.logError(getClass(), "Exception caught when updating deprecation markers.", e);
                }
            }
            monitor.done();
            return Status.OK_STATUS;
        }
    }

    /**
     * Rule for readers and recompiles. contains accepts any instance of this class, and
     * isConflicting is true only for the same instance, so two access rules do not block each
     * other; ReindexSchedulingRule reports conflict with them.
     */
    private static class MetadataAccessSchedulingRule implements ISchedulingRule {
        public MetadataAccessSchedulingRule() {
        }

        public boolean contains(ISchedulingRule rule) {
            return rule instanceof MetadataAccessSchedulingRule;
        }

        public boolean isConflicting(ISchedulingRule rule) {
            if (rule == this) {
                return true;
            }
            return false;
        }
    }

    /**
     * Contains and conflicts with any ReindexSchedulingRule or MetadataAccessSchedulingRule
     * instance, so separately created reindex rules still exclude each other. Because it contains
     * access rules, a job holding it may begin nested access rules.
     */
    public static class ReindexSchedulingRule implements ISchedulingRule {
        public ReindexSchedulingRule() {
        }

        public boolean contains(ISchedulingRule rule) {
            if (rule instanceof ReindexSchedulingRule) {
                return true;
            }
            if (rule instanceof MetadataAccessSchedulingRule) {
                return true;
            }
            return false;
        }

        public boolean isConflicting(ISchedulingRule rule) {
            if (rule instanceof ReindexSchedulingRule) {
                return true;
            }
            if (rule instanceof MetadataAccessSchedulingRule) {
                return true;
            }
            return false;
        }
    }

    private void startIndexingStatus() {
        setIndexing(true);
    }

    private void finishIndexingStatus() {
        setIndexing(false);
    }

    /**
     * Both fields change together; clearing does not check which thread set them, so whichever run
     * ends resets the status.
     */
    private void setIndexing(boolean value) {
        synchronized (mFullReindexSync) {
            if (value) {
                mFullReindexThread = Thread.currentThread();
                mFullReindexRunning = true;
            } else {
                mFullReindexThread = null;
                mFullReindexRunning = false;
            }
        }
    }

    /**
     * True from scheduling a full run until it ends, and also while ConnectJob runs.
     */
    private boolean isIndexingScheduledOrRunning() {
        synchronized (mFullReindexSync) {
            return mFullReindexScheduled.get() || isIndexingRunning();
        }
    }

    /**
     * True only when a thread other than the caller is marked as indexing; the indexing thread
     * itself gets false.
     */
    private boolean isIndexingRunningInAnotherThread() {
        synchronized (mFullReindexSync) {
            Thread currentThread = Thread.currentThread();
            return mFullReindexThread != null && mFullReindexThread != currentThread;
        }
    }

    private boolean isIndexingRunning() {
        synchronized (mFullReindexSync) {
            return mFullReindexRunning || mFullReindexThread != null;
        }
    }

    /**
     * Kept inside the index directory, so deleteDB removes it together with the database.
     */
    private File getVersionInfoFile(File derbyLocation) {
        File version = new File(derbyLocation, "version.info");
        return version;
    }

    /**
     * Lies in the plugin's state location under "metadataIndex"; ConnectJob, writeBusyState and
     * FullReindex all derive their paths from it.
     */
    public static File getDerbyLocation() {
        IPath path = CommonPlugin.getInstance().getStateLocation();
        File derbyLocation = path.append("metadataIndex").toFile();
        return derbyLocation;
    }

    /**
     * Sums the sizes of all given sets and reports true only when the sum exceeds
     * RECREATE_INDEX_BOUNDARY.
     */
    private boolean isLimitToFullReindex(Set... sets) {
        int sum = 0;
        for (Set set: sets) {
            sum += set.size();
        }
        if (sum > RECREATE_INDEX_BOUNDARY) {
            return true;
        }
        return false;
    }

    /**
     * Public entry that starts a clearing full rebuild only when none is scheduled or running, so
     * repeated requests do not restart a run.
     */
    public void invokeFullReIndex() {
        if (!isIndexingScheduledOrRunning()) {
            forceFullReIndex(true);
        }
    }

    /**
     * Passing null keeps the job's current clearDb, which is true after any finished run because
     * of the done listener.
     */
    private void forceFullReIndex() {
        forceFullReIndex(null);
    }

    /**
     * Synchronized on the job so concurrent requests follow one another. It cancels queued updates
     * and a running full run, waits until indexing has stopped and the database is connected,
     * applies clearDb when given, and schedules with a 300 ms delay. Scheduling then fires the
     * scheduled callback, which raises the pending flag.
     */
    private void forceFullReIndex(Boolean clearDb) {
        synchronized (mFullReindexJob) {
            mUpdateJob.clearAndCancel();
            if (isIndexingRunning()) {
                mFullReindexJob.cancel();
            }
            waitWhileIndexing();
            if (clearDb != null) {
                mFullReindexJob.setClearDb(clearDb);
            }
            mFullReindexJob.schedule(300);
        }
    }

    /**
     * Polls every 100 ms until the database provider is published; cancellation or an interrupt
     * ends the wait early with the job still reporting done.
     */
    private class WaitForConnect extends Job {
        public WaitForConnect() {
            super(Messages.getString("WorkspaceMetadataIndex.OpenMetadataIndexJobTitle"));
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            monitor.beginTask(Messages.getString("WorkspaceMetadataIndex.OpenMetadataIndexJobTitle"), 1);
            while (true) {
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                synchronized (mDocumentDatabaseSync) {
                    if (mDocumentDatabaseProvider != null) {
                        break;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
            return Status.OK_STATUS;
        }
    }
}
