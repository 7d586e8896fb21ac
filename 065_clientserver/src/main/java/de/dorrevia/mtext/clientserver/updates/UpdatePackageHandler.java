package de.dorrevia.mtext.clientserver.updates;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.clientserver.naming.ActivationPackageUtils;
import de.dorrevia.mtext.docstore.i18n.LocalizedStringResolver;
import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceStorage;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.storage.FolderHashUpdater;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.format.datamapping.DataModelNodeDescUtil;
import de.dorrevia.mtext.format.datamapping.IMetadataDesriptionStorage;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.format.dataprovider.ResourceMetadataProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.resource.ResourceTypeUtil;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.gui.IProgressBar;
import de.dorrevia.mtext.util.misc.XmlPrintWriter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xml.sax.SAXException;

/**
 * Processor that is able to process an update package and insert or remove resources
 * according to the package information. It stores the changes through an
 * {@link IResourceStorage} interface.
 * 
 */
public class UpdatePackageHandler implements IMetadataDesriptionStorage {

    /**
     * Name of the marker entry that records a project and type whose resources were already
     * listed.
     */
    private static final String ALL_ADDED_MARKER = "*";
    private final IResourceProvider mResourceProvider;
    private final IResourceStorage mStorage;
    private final IProgressBar mProgressBar;
    /**
     * May be null. Every notification checks for it first.
     */
    private Listener mListener;
    private final boolean mCanSeek;
    private final boolean mProcessMetadata;

    /**
     * Construct the update package handler.
     * 
     * @param resourceProvider the resource provider to use
     * @param storage the storage to use
     * @param progressBar progress bar object for progress messages
     * @param canSeek whether the input stream can be reset and the content information can be read
     *            before reading the entries. This can improve performance.
     * @param processMetadata whether to process metadata
     */
    public UpdatePackageHandler(IResourceProvider resourceProvider, IResourceStorage storage,
        IProgressBar progressBar, boolean canSeek, boolean processMetadata) {
        mStorage = storage;
        mProgressBar = progressBar;
        mCanSeek = canSeek;
        mResourceProvider = resourceProvider;
        mProcessMetadata = processMetadata;
    }

    /**
     * Processes the given update package, extracting each entry and updating the local resource
     * storage like the resource version information.
     * 
     * @param packageStream the input stream for reading the update package
     * @param version the update version number
     * @param activationTime time to assign to activation timestamp
     * @param complete if true, old folder resource versions are removed
     * @throws ProviderException if an error occurs while storing the resources
     * @throws IOException if reading the data from the input stream fails
     */
    public void processUpdatePackage(InputStream packageStream, long version, Date activationTime,
        boolean complete) throws IOException, ProviderException {
        // No content info is given, so it is taken from the stream or from the package's command
        // entry, and the activation timestamp is set.
        processUpdatePackage(packageStream, version, null, activationTime, complete, true);
    }

    /**
     * Remove earlier project content.
     */
    private void removeProjectContent(FolderName folder, HashSet<DocumentName> deletedNames)
            throws ProviderException {
        Debug.message("Complete package activation, removing earlier content of " + folder, 5);
        // Every listed resource is recorded as deleted so that it is reported at the end. The
        // handle from the removal is not kept, so these removals are not among the handles passed
        // to commit.
        DocumentName[] list = mStorage.listResources(folder);
        for (int i = 0; i < list.length; i++) {
            DocumentName name = list[i];
            deletedNames.add(name);
            mStorage.storeResourceRemoval(name, null, null);
        }
    }

    /**
     * Processes the given update package, extracting each entry and updating the local resource
     * storage like the resource version information.
     * 
     * @param packageStream the input stream for reading the update package
     * @param version the update version number
     * @param contentInfo package content information; if null, the content information is
     *            determined from the file is the resource is read
     * @param activationTime time to assign to activation timestamp
     * @param complete if true, old folder resource versions are removed
     * @param updateActivationTimestamp whether and activation timestamp has to be set and updates
     *            the version info
     * @throws ProviderException if an error occurs while storing the resources
     * @throws IOException if reading the data from the input stream fails
     */
    public void processUpdatePackage(final InputStream packageStream, long version,
        final UpdatePackageContent contentInfo, Date activationTime, boolean complete,
        boolean updateActivationTimestamp)
            throws IOException, ProviderException {

        final ZipInputStream zinStream;

        // An existing ZipInputStream is used as it is. Wrapping it again would read the already
        // unpacked entry data as a second zip archive.
        if (packageStream instanceof ZipInputStream) {
            zinStream = (ZipInputStream) packageStream;
        } else {
            zinStream = new ZipInputStream(packageStream);
        }
        IPackageContentProvider defaultContentProvider = new IPackageContentProvider() {

            @Override
            public ZipEntry getNextEntry() throws IOException {
                return zinStream.getNextEntry();
            }

            @Override
            public InputStream getCurrentItemStream() {
                // The zip stream itself serves as the item stream. It delivers only the current
                // entry's data until the next getNextEntry.
                return zinStream;
            }

            @Override
            public UpdatePackageContent getContentInfo() throws IOException {
                UpdatePackageContent result = contentInfo;
                if (contentInfo == null && mCanSeek) {
                    // Only allowed when the caller said the stream can seek. loadContentInfo reads
                    // ahead through the package and then resets the stream, so this must run
                    // before the first getNextEntry on zinStream. processUpdatePackage asks for
                    // the content info before it reads any entry.
                    result = loadContentInfo(packageStream);
                }
                return result;
            }

            @Override
            public UpdatePackageContent getContentInfo(ZipEntry zipEntry) throws IOException {
                return processContentInfo(zinStream, zipEntry);
            }

            // Nothing to do here, because ZipInputStream.getNextEntry skips whatever is left of
            // the current entry.
            @Override
            public void finishStream(InputStream itemStream) throws IOException {
                // nothing
            }
        };
        processUpdatePackage(defaultContentProvider, version, activationTime, complete,
            updateActivationTimestamp);
    }

    /**
     * Runs in this order: store all entries, commit, update folder hashes, report deletions,
     * update metadata, apply title translations, write the version info.
     */
    public void processUpdatePackage(IPackageContentProvider packageContentProvider, long version,
        Date activationTime, boolean complete, boolean updateActivationTimestamp)
        throws IOException, ProviderException {
        IResourceStorage.IVersionInfo localVersions = mStorage.getVersionInfo();
        String currFolder = "";
        int entryCount = 0;
        UpdatePackageContent contentInfo;
        ZipEntry zipEntry;
        contentInfo = packageContentProvider.getContentInfo();

        Map<String, IResourceStorage.IResourceHandle> handles =
            new HashMap<String, IResourceStorage.IResourceHandle>();
        HashSet<DocumentName> deletedNames = new HashSet<DocumentName>();

        // Progress is reported in whole percent out of 100 over the loop, and the rest is sent at
        // the end.
        int remainingProgress = 100;
        double progressDone = 0;
        int estimated = 50;
        // Every store call inside the loop gets the epoch as its date. The real activationTime is
        // applied only at commit.
        Date uncommittedDate = new Date(0);
        boolean canRemoveProject = true;

        // With a non-versioning storage, a complete package replaces the project. When the content
        // info is known up front, the old content is removed before any entry is stored.
        if (complete && !mStorage.isVersioning() && contentInfo != null) {
            FolderName project =
                    FolderName.fromProjectName(contentInfo.getPackageInfo().getName());
            removeProjectContent(project, deletedNames);
            canRemoveProject = false;
        }

        if (Debug.isTraceEnabled()) {
            Debug.message("Processing update package " + version, 5);
        }

        HashSet<MetadataUpdateInfo> metadata = new HashSet<MetadataUpdateInfo>();
        ArrayList<TranslationUpdateInfo> titleTranslations = new ArrayList<>();

        while ((zipEntry = packageContentProvider.getNextEntry()) != null) {
            // Directory entries are neither counted nor processed.
            if (!zipEntry.isDirectory()) {
                // Increase count (for progress update)
                entryCount++;
                // The entry estimate starts at 50 and doubles whenever the count passes it: 50,
                // 100, 200.
                if (entryCount > estimated) {
                    estimated = 2 * estimated;
                }
                String entryName = ActivationPackageUtils.entryName(zipEntry);

                if (Debug.isTraceEnabled()) {
                    Debug.message("... package entry" + entryName, 5);
                }
                boolean processed = false;
                if (ActivationPackageUtils.isLibRemovePackageEntry(zipEntry)) {
                    if (Debug.isTraceEnabled()) {
                        Debug.message("Removing through package update: " + entryName, 5);
                    }
                    processRemoveResource(zipEntry, contentInfo, handles, uncommittedDate,
                        deletedNames, titleTranslations);
                    processed = true;
                } else if (ActivationPackageUtils.isCmdFileEntry(zipEntry)) {
                    // Once the content info is known, a command entry is skipped entirely:
                    // processed stays false and no version is recorded for it.
                    if (contentInfo == null) {
                        contentInfo = packageContentProvider.getContentInfo(zipEntry);
                        // Handles stored before the content info was known got no title or
                        // description. They are updated now, matched by their entry names.
                        updateResources(contentInfo, handles);
                        // If the content info only turns up at the command entry, the old project
                        // content is removed only while no resource has been inserted yet.
                        // Otherwise resources stored earlier in this package would be deleted
                        // again. canRemoveProject also stops a second removal after the one done
                        // before the loop.
                        if (complete && !mStorage.isVersioning() && canRemoveProject) {
                            FolderName project =
                                    FolderName.fromProjectName(contentInfo.getPackageInfo()
                                            .getName());
                            removeProjectContent(project, deletedNames);
                            canRemoveProject = false;
                        }
                    }
                } else {
                    InputStream currentItemStream = packageContentProvider.getCurrentItemStream();
                    try {
                        processInsertResource(currentItemStream, zipEntry, contentInfo, handles,
                            uncommittedDate, deletedNames, metadata, titleTranslations);
                    } finally {
                        packageContentProvider.finishStream(currentItemStream);
                    }
                    canRemoveProject = false;
                    processed = true;
                }
                if (processed) {
                    String s = ActivationPackageUtils.extractProjectLibPath((ActivationPackageUtils
                        .entryName(zipEntry)));
                    // A version is recorded only when the library path changes from the previous
                    // processed entry, compared without regard to case. Entries from different
                    // folders that alternate simply put the same value again.
                    if (!s.equalsIgnoreCase(currFolder)) {
                        localVersions.put(s, version);
                        currFolder = s;
                    }

                }
                progressDone += 100.0 / estimated;
                if (progressDone > 1) {
                    int step = (int) progressDone;
                    progressDone -= step;
                    mProgressBar.progress(step);
                    remainingProgress -= step;
                }
            }
        }

        // The handles come from a HashMap, so their order in the commit array is unspecified.
        IResourceStorage.IResourceHandle[] resources =
            handles.values().toArray(new IResourceStorage.IResourceHandle[handles.values().size()]);

        try {

            mStorage.commitResourceChanges(resources, activationTime, updateActivationTimestamp);

        } catch (ProviderException e) {

            // The wrapped cause, if there is one, is logged and reported. Every handle of this
            // package is reported to the listener as failed with that cause, as REMOVED or
            // INSERTED. The rethrow skips the folder hashes, removal notifications, metadata,
            // translations and version info.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            Debug.warnException(cause.getMessage(), cause);

            if (mListener != null) {
                for (IResourceStorage.IResourceHandle res : resources) {
                    mListener.entryProcessed(res.getFullName().toReference(), res.getFullName(),
                        String.valueOf(res.getVersionNumber()),
                        res.isDeletion() ? Listener.InstallAction.REMOVED
                            : Listener.InstallAction.INSERTED,
                        cause);
                }
            }

            throw e;
        }

        /**
         * Update folder hash codes (needs to be done from folder to root)
         */
        HashSet<FolderName> folders = new HashSet<FolderName>();
        HashSet<FolderName> foldersUpToRoot = new HashSet<FolderName>();
        for (IResourceStorage.IResourceHandle resourceHandle : resources) {
            FolderName folderName = resourceHandle.getFullName().getFolderName();
            if (folders.add(folderName)) {
                while (folderName != null && foldersUpToRoot.add(folderName)) {
                    folderName = folderName.getParentName();
                }
            }
        }
        for (FolderName folderName : foldersUpToRoot) {
            // A ".list" pseudo document per affected folder, with no version, tells the listener
            // and the provider that the folder listing changed.
            DocumentName dn = new DocumentName(folderName, ".list");
            notifyEntryProcessed(dn.toString(), dn, null, null);
        }
        FolderHashUpdater updateHashes = new FolderHashUpdater(mResourceProvider);
        // Hashes are computed for the folders that directly hold changed resources.
        updateHashes.computeHashes(folders, null, activationTime);

        /**
         * Let deleted resources be invalidated
         */
        for (DocumentName resourceName : deletedNames) {
            // Deletions have no zip entry of their own, so an entry name is built from a "\remove"
            // prefix and the resource's full name.
            String entryName = "\\remove" + resourceName.getFullName();
            try {
                notifyEntryRemoved(entryName, resourceName, null);
            } catch (Exception ex) {
                Debug.reportException("Unable to remove model from resource storage. Reason: ", ex,
                    2);
                // The second notification passes on the error from the first. If it throws as
                // well, that exception propagates out of this method.
                notifyEntryRemoved(entryName, resourceName, ex);
            }
        }

        /**
         * Update metadata
         */
        if (mProcessMetadata) {
            HashMap<NonExistentMetadataKey, MetadataNodeInstance> nonExistentMetadata =
                    new HashMap<>();
            for (MetadataUpdateInfo info : metadata) {
                MetadataNodeInstance meta;
                DocumentName resourceName = info.getResourceName();
                switch (info.getResourceType()) {
                    case MODEL:
                    case DOCUMENT_DATA_BINDING:
                    case TONIC_TEMPLATE:
                    case TONIC_MODEL:
                        // "*" entries only mark a project and type as already listed by
                        // computeAffectedProjectMetadata. The real resources were added as
                        // separate entries.
                        if (ALL_ADDED_MARKER.equals(resourceName.getName())) {
                            // marker entry only, the project's resources are listed separately
                            continue;
                        }
                        IResource resource = null;
                        try {
                            resource =
                                    mResourceProvider
                                            .loadResource(
                                                null,
                                                MetadataBuilder.getResourceMetadataName(
                                                    resourceName, info.getResourceType()),
                                                ResourceType.METADATA_CONTAINER);
                        } catch (ResourceNotFoundException ex) {
                            // no metadata container available
                        }
                        try {
                            // Containers without a document id share the same metadata within a
                            // project, so it is loaded once per project and resource type and then
                            // cached.
                            if (resource != null && resource.getDocumentId() == -1) {
                                // metadata container without document id: load the metadata only
                                // once per project and resource type
                                NonExistentMetadataKey key =
                                        new NonExistentMetadataKey(resourceName.getFolderName()
                                                .getProjectName(), info.getResourceType());
                                MetadataNodeInstance cached = nonExistentMetadata.get(key);
                                if (cached == null) {
                                    cached = ResourceMetadataProvider.loadResourceMetadata(resourceName,
                                        info.getResourceType(), mResourceProvider, false, false);
                                    nonExistentMetadata.put(key, cached);
                                }
                                meta = cached;
                            } else {
                                meta = ResourceMetadataProvider.loadResourceMetadata(resourceName,
                                    info.getResourceType(), mResourceProvider, false, false);
                            }
                        } catch (IOException | RuntimeException e) {
                            // After a load failure the resource still gets an empty property set
                            // at storeMetadata, replacing what was stored for it before.
                            meta = null;
                            Debug.message("UpdatePackageHandler failed to load metadata for '"
                                + resourceName + "' (" + e.getMessage() + ")", 3);
                        }
                        MultiProperties props =
                                meta == null ? new MultiProperties() : meta.getAsProperties();
                        List<ResourceInfo> availableTranslationResources =
                                new ArrayList<ResourceInfo>();

                        // first look in the current project folder
                        FolderName projectFolder = resourceName.getFolderName().getProjectFolder();
                        // Translations are collected in two places into one list: first files
                        // named after the resource's metadata with a "_" suffix in the resource's
                        // own folder, then project-level metadata translations in the project
                        // folder.
                        mResourceProvider.listProjectResources(availableTranslationResources,
                            resourceName.getFolderName(),
                            MetadataBuilder
                            .getResourceMetadataName(resourceName, info.getResourceType())
                            .getName()
                                    + "_", ResourceType.TRANSLATION, null, false, null);
                        // then in resources directly in project folder
                        mResourceProvider.listResources(availableTranslationResources,
                            projectFolder, MetadataBuilder.METADATAFILENAME + "_",
                            ResourceType.TRANSLATION, null, false, null);

                        mStorage.storeMetadata(ResourceType.fixDocumentNameExtension(resourceName),
                            props);
                        if (meta != null) {
                            DataModelNodeDescUtil.updateMetadataValueDescriptions(meta,
                                availableTranslationResources, mResourceProvider, this);
                        }
                        break;
                    // A metadata container stores no properties here. Only its value descriptions
                    // are updated from the translations found next to it in the project folder.
                    case METADATA_CONTAINER:
                        try {
                            meta =
                                    ResourceMetadataProvider.loadResourceMetadata(resourceName,
                                        info.getResourceType(), mResourceProvider, false, false);
                            projectFolder = resourceName.getFolderName().getProjectFolder();
                            availableTranslationResources = new ArrayList<ResourceInfo>();
                            mResourceProvider.listResources(availableTranslationResources,
                                projectFolder, resourceName.getName() + "_",
                                ResourceType.TRANSLATION, null, false, null);
                            DataModelNodeDescUtil.updateMetadataValueDescriptions(meta,
                                availableTranslationResources, mResourceProvider, this);
                        } catch (IOException | RuntimeException e) {
                            Debug.message("UpdatePackageHandler failed to load metadata for '"
                                + resourceName + "' (" + e.getMessage() + ")", 3);
                            meta = null;
                        }
                        break;
                    default:
                        // nothing
                }
            }
        }

        /*
         * titleTranslations will (intentionally) contain the latest versions of the translation
         * resources. This prevents inserting outdated translations into the resource storage.
         */
        for (TranslationUpdateInfo tr : titleTranslations) {
            // This runs after commit, so the bundle is read from the provider's current state.
            // Several queued entries for one resource all end up with the same latest content.
            LocalizedStringResolver bundle =
                LocalizedStringResolver.readResourceBundle(mResourceProvider, tr.getResourceType(),
                    tr.getResourceName(), tr.getLocale());
            mStorage.updateResourceTitleTranslation(tr.getResourceName(), bundle, tr.getLocale());
        }

        // Sends whatever part of the 100 percent was not reported during the loop.
        mProgressBar.progress(remainingProgress);
        // Write version info
        mStorage.storeVersionInfo();
    }

    @Override
    public void storeMetadataDescriptions(ArrayList<String> values, String metadataName,
        Locale locale, ArrayList<String> descriptions) throws ProviderException {
        // Values and descriptions are paired by index, so both lists must have the same order and
        // length.
        mStorage.storeMetadataDescriptions(metadataName,
            values.toArray(new String[values.size()]),
            descriptions.toArray(new String[descriptions.size()]), locale);
    }

    /**
     * Load content information from the stream.
     * 
     * @param in the input stream containing the ZIP package data
     * @return the package content info
     * @throws IOException if reading fails
     */
    public static UpdatePackageContent loadContentInfo(InputStream in) throws IOException {
        ActivationPackageUtils.ZipUnpackInfo unpackInfo = new ActivationPackageUtils.ZipUnpackInfo(in);
        UpdatePackageContent contentInfo = loadContentInfo(unpackInfo);
        // Rewinds the caller's stream to its mark so the entries can be read again from the start.
        // The stream must support mark/reset, which is why callers pass canSeek.
        in.reset();
        return contentInfo;
    }

    /**
     * Load content information from the package.
     * 
     * @param unpackInfo the package with the created {@link ZipInputStream}
     * @return the package content info, or null if the data is incorrect or no content
     *         information can be found
     * @throws IOException if reading fails
     */
    public static UpdatePackageContent loadContentInfo(ActivationPackageUtils.ZipUnpackInfo unpackInfo)
            throws IOException {
        UpdatePackageContent result = null;
        while (unpackInfo.hasNext()) {
            ZipEntry entry = unpackInfo.current();
            if (ActivationPackageUtils.isCmdFileEntry(entry)) {
                // Only the first command entry is read. The stream is reset afterwards whether or
                // not one was found.
                result = processContentInfo(unpackInfo.getStream(), entry);
                break;
            }
            unpackInfo.next();
        }
        unpackInfo.reset();
        return result;
    }

    private void updateResources(final UpdatePackageContent contentInfo,
        final Map<String, IResourceStorage.IResourceHandle> handles) throws ProviderException {
        for (Map.Entry<String, IResourceStorage.IResourceHandle> entry : handles.entrySet()) {
            // Handles are keyed by entry name, and that name is how the content info is searched.
            final UpdateInfoProcessor processor =
                    new UpdateInfoProcessor(entry.getKey(), contentInfo);
            mStorage.updateResource(entry.getValue(), processor.getTitle(),
                processor.getDescription());
        }
    }

    /**
     * Holds information about a resource title translation to update.
     */
    private static class TranslationUpdateInfo {

        private final ResourceType mResourceType;
        private final Locale mLocale;
        private final DocumentName mResourceName;

        /**
         * Create a new translation update info instance.
         * 
         * @param resourceType type of resource to update
         * @param locale the locale of the translation to use
         * @param resourceName name of the resource to update
         */
        public TranslationUpdateInfo(ResourceType resourceType, Locale locale,
            DocumentName resourceName) {
            mResourceType = resourceType;
            mLocale = locale;
            mResourceName = resourceName;
        }

        public ResourceType getResourceType() {
            return mResourceType;
        }

        public Locale getLocale() {
            return mLocale;
        }

        public DocumentName getResourceName() {
            return mResourceName;
        }
    }

    /**
     * Holds information about resources to update the resource metadata from.
     */
    private static class MetadataUpdateInfo {

        private final ResourceType mResourceType;
        private final DocumentName mResourceName;

        /**
         * Create a new metadata update info instance.
         * 
         * @param resourceType type of resource to update
         * @param resourceName name of the resource to update
         */
        public MetadataUpdateInfo(ResourceType resourceType, DocumentName resourceName) {
            mResourceType = resourceType;
            mResourceName = resourceName;
        }

        /**
         * Equality on name and type lets the HashSet hold a resource only once, however many
         * entries queued it.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mResourceName == null) ? 0 : mResourceName.hashCode());
            result = prime * result + ((mResourceType == null) ? 0 : mResourceType.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            MetadataUpdateInfo other = (MetadataUpdateInfo) obj;
            if (mResourceName == null) {
                if (other.mResourceName != null) {
                    return false;
                }
            } else if (!mResourceName.equals(other.mResourceName)) {
                return false;
            }
            if (mResourceType != other.mResourceType) {
                return false;
            }
            return true;
        }

        public ResourceType getResourceType() {
            return mResourceType;
        }

        public DocumentName getResourceName() {
            return mResourceName;
        }
    }

    /**
     * Cache key for metadata loaded once per project and resource type. It is compared on both
     * fields, and null is allowed for either.
     */
    private static class NonExistentMetadataKey {

        private final String mProjectName;
        private final ResourceType mResourceType;

        public NonExistentMetadataKey(String projectName, ResourceType resourceType) {
            mProjectName = projectName;
            mResourceType = resourceType;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mProjectName == null) ? 0 : mProjectName.hashCode());
            result = prime * result + ((mResourceType == null) ? 0 : mResourceType.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            NonExistentMetadataKey other = (NonExistentMetadataKey) obj;
            if (mProjectName == null) {
                if (other.mProjectName != null) {
                    return false;
                }
            } else if (!mProjectName.equals(other.mProjectName)) {
                return false;
            }
            if (mResourceType != other.mResourceType) {
                return false;
            }
            return true;
        }
    }

    private void processInsertResource(InputStream inZipStream, ZipEntry zipEntry,
        UpdatePackageContent contentInfo, Map<String, IResourceStorage.IResourceHandle> handles,
        Date activationTime, Set<DocumentName> deletedResources, Set<MetadataUpdateInfo> metadata,
        List<TranslationUpdateInfo> translations) throws ProviderException {
        String entryName = ActivationPackageUtils.entryName(zipEntry);
        DocumentName name = getResourceName(entryName);
        // a resource was deleted but later re-added; thus no deletion has to be performed
        // anymore
        deletedResources.remove(name);
        final UpdateInfoProcessor processor = new UpdateInfoProcessor(entryName, contentInfo);
        FolderName projectFolder = name.getFolderName().getProjectFolder();
        if (ResourceType.TRANSLATION.equals(processor.getResourceType())) {
            handleTitleTranslationUpdate(translations, name);
        }

        // For a project file, the metadata of every project that references it is queued. The
        // switch below repeats this. The "*" markers make the second pass add nothing new.
        if (mProcessMetadata && ResourceType.PROJECT.equals(processor.getResourceType())) {
            Set<FolderName> projects = getReferencingProjects(projectFolder);
            for (FolderName folderName : projects) {
                computeAffectedProjectMetadata(folderName, metadata);
            }
        }
        final IResourceStorage.IResourceHandle handle;
        try {
            handle =
                mStorage.storeResource(name, processor.getTitle(), processor.getDescription(),
                    processor.getResourceType(), inZipStream, processor.getXmlInfo(), activationTime);
            handles.put(entryName, handle);
            notifyEntryProcessed(entryName, name, String.valueOf(handle.getVersionNumber()), null);
        } catch (ProviderException ex) {
            Debug.reportException("Unable to add " + name + ". Reason: ", ex, 2);
            notifyEntryProcessed(entryName, name, null, ex);
            // Rethrowing ends the whole package before commit, so nothing from this call gets
            // committed.
            throw ex;
        }
        // Localized titles need the handle, so they can only be written after the resource is
        // stored.
        for (DocumentUpdateInfo.LocalizedTitles loc : processor.getLocalizedTitles()) {
            mStorage.updateResourceTitleTranslation(handle, loc.getLocaleID(), loc.getTitle(),
                loc.getDescription());
        }

        // look if the metadata is supposed to be set
        // or if a non-metadata resources was added whose metadata should be updated
        if (mProcessMetadata) {
            DocumentName metadataFullName = name;
            switch (processor.getResourceType()) {
                case MODEL:
                    // Only newly created resources are queued for metadata. For a model, ".mtxm"
                    // is appended to the name unless it already ends with it, so "Order" is queued
                    // as "Order.mtxm".
                    if (handle.isNew()) {
                        String modelName = name.getName().endsWith(".mtxm") ? name.getName() : name.getName() + ".mtxm";
                        metadata.add(new MetadataUpdateInfo(processor.getResourceType(),
                            new DocumentName(name.getFolderName(), modelName)));

                    }
                    return;
                case DOCUMENT_DATA_BINDING:
                case TONIC_TEMPLATE:
                case TONIC_MODEL:
                    if (handle.isNew()) {
                        metadata.add(new MetadataUpdateInfo(processor.getResourceType(), name));
                    }
                    return;

                case METADATA_CONTAINER:
                    // intentionally nothing, evaluate in next "if"
                    break;
                case TRANSLATION:
                    // A translation is mapped back to the resource it translates. The checks below
                    // then decide which metadata it affects.
                    metadataFullName = DocumentName.fromPath(ResourceTypeUtil
                        .resourceFromTranslationFilename(name.getFullName()));
                    break;
                case PROJECT:
                    Set<FolderName> projects = getReferencingProjects(projectFolder);
                    for (FolderName folderName : projects) {
                        computeAffectedProjectMetadata(folderName, metadata);
                    }
                    return;
                default:
                    // intentionally nothing
                    return;
            }
            // A changed project metadata file affects every referencing project. Those projects
            // are rescanned, and the container itself is queued as well.
            if (MetadataBuilder.METADATAFILENAME.equals(metadataFullName.getName())) {
                Set<FolderName> projects = getReferencingProjects(projectFolder);
                for (FolderName folderName : projects) {
                    computeAffectedProjectMetadata(folderName, metadata);
                }

                metadata.add(new MetadataUpdateInfo(ResourceType.METADATA_CONTAINER,
                    metadataFullName));
            } else if (metadataFullName.getName().endsWith(".metadata")) {
                String resourceName =
                        MetadataBuilder.getResourceForMetadata(metadataFullName.getName());
                ResourceType type = ResourceType.fromFilename(resourceName);
                metadata.add(new MetadataUpdateInfo(type, new DocumentName(metadataFullName
                        .getFolderName(), resourceName)));
            }
        }
    }

    /**
     * Checks the provided document name if it describes a localized title. If the document name
     * represents a title, it is added to the given list of translations.
     * 
     * @param translations the list to add the found title to
     * @param name the name of a possible title
     */
    public void handleTitleTranslationUpdate(final List<TranslationUpdateInfo> translations,
        DocumentName name) {
        Locale language = ResourceTypeUtil.localeFromTranslationFilename(name.getName());
        String translatedResource =
                ResourceTypeUtil.resourceFromTranslationFilename(name.getFullName());
        DocumentName translatedResourceName = DocumentName.fromPath(translatedResource);
        ResourceType translatedResourceType =
                ResourceType.fromFilename(translatedResourceName.getName());
        if (ResourceTypeUtil.isResourceWithLocalizedTitle(translatedResourceType)) {
            translations.add(new TranslationUpdateInfo(translatedResourceType, language,
                ResourceType.fixDocumentNameExtension(translatedResourceName)));
        }
    }

    /**
     * Returns the set of projects that have a reference to the project with the given name.
     * 
     * @param projectName the project name to look for
     * @return set of folder names of the referencing projects
     */
    private Set<FolderName> getReferencingProjects(FolderName projectName) {
        // The argument is a project folder, not a plain name.
        try {
            return mResourceProvider.getReferencingProjects(projectName);
        } catch (ProviderException e) {
            // Provider errors yield no referencing projects, so their metadata is then simply not
            // recomputed.
            return Collections.emptySet();
        }
    }

    /**
     * Compute current project metadata for the given project name.
     * 
     * @param projectName the project to update the metadata for
     * @param metadata collection of metadata status
     */
    private void computeAffectedProjectMetadata(FolderName projectName,
        Set<MetadataUpdateInfo> metadata) {
        try {
            ResourceType[] types =
                    {ResourceType.MODEL, ResourceType.DOCUMENT_DATA_BINDING,
                            ResourceType.TONIC_MODEL, ResourceType.TONIC_TEMPLATE};
            for (ResourceType resourceType : types) {
                MetadataUpdateInfo key =
                        new MetadataUpdateInfo(resourceType, new DocumentName(projectName,
                                ALL_ADDED_MARKER));
                // The marker is added before listing. If listing fails, this project and type are
                // not tried again during this package.
                if (!metadata.contains(key)) {
                    metadata.add(key);
                    ArrayList<ResourceInfo> resources = new ArrayList<ResourceInfo>();
                    mResourceProvider.listProjectResources(resources, projectName, resourceType);

                    // we now transform the resource name to a document name; for resources
                    // this'll work just the same like for documents
                    for (int i = 0; i < resources.size(); i++) {
                        ResourceInfo resourceInfo = resources.get(i);
                        DocumentName resourcePath = getDocumentNameFromResourceInfo(resourceInfo);
                        metadata.add(new MetadataUpdateInfo(resourceType, resourcePath));
                    }
                }
            }
        } catch (ProviderException e) {
            // no data
        }
    }

    private DocumentName getDocumentNameFromResourceInfo(ResourceInfo resourceInfo) {
        // transform the resource name to an appropriate document name; for resources
        // this'll work just the same like for documents
        String name =
                resourceInfo.getBase().getName() + "\\" + resourceInfo.getName().getFullName();
        ResourceType type = resourceInfo.getResourceType();
        String[] extensions = type.getDefaultExtensions();
        boolean containsExt = false;
        for (String ext : extensions) {
            if (name.endsWith(ext)) {
                containsExt = true;
                break;
            }
        }
        // The first default extension is appended when none of the type's extensions already ends
        // the name. The type must therefore have at least one default extension.
        if (!containsExt) {
            name = name + extensions[0];
        }
        DocumentName resourcePath = new DocumentName(name);
        return resourcePath;
    }

    /**
     * Removes a whole project.
     * 
     * @param projectName name of the project to remove
     */
    public void processRemoveProject(FolderName projectName) {
        try {
            if (Debug.isTraceEnabled()) {
                Debug.message("Removing project: " + projectName.getName(), 5);
            }
            // Failures are swallowed and logged only when tracing is enabled, so callers never
            // learn whether the folder was removed.
            mStorage.removeFolder(projectName);
        } catch (Exception ex) {
            if (Debug.isTraceEnabled()) {
                Debug.message("Project '" + projectName.getName() + "' not deleted. Reason: "
                    + ex.getMessage(), 4);
            }
        }
    }

    private void processRemoveResource(ZipEntry zipEntry, UpdatePackageContent contentInfo,
        Map<String, IResourceStorage.IResourceHandle> handles, Date activationTime,
        Set<DocumentName> deletedResources, List<TranslationUpdateInfo> translations)
            throws ProviderException {
        String entryName = ActivationPackageUtils.entryName(zipEntry);
        DocumentName name = null;
        try {
            name = getResourceName(entryName);
            // The name is recorded as deleted before storage is touched. The removal is therefore
            // reported at the end even when storage returns no handle, unless a later entry
            // re-adds it.
            deletedResources.add(name);
            UpdateInfoProcessor processor = new UpdateInfoProcessor(entryName, contentInfo);
            IResourceStorage.IResourceHandle handle =
                mStorage.storeResourceRemoval(name, processor.getResourceType(), activationTime);
            // A null handle means nothing was stored, so there is nothing to commit for this
            // entry. The listener then gets a null version.
            if (handle != null) {
                handles.put(entryName, handle);
            }
            if (ResourceType.TRANSLATION.equals(processor.getResourceType())) {
                handleTitleTranslationUpdate(translations, name);
            }
            notifyEntryProcessed(entryName, name, handle == null ? null : String.valueOf(handle
                    .getVersionNumber()), null);
        } catch (ProviderException ex) {
            Debug.reportException("Unable to remove " + name + ". Reason: ", ex, 2);
            notifyEntryProcessed(entryName, name, null, ex);
            throw ex;
        }
    }

    /**
     * Internal helper to notify the listener about a processed resource.
     * 
     * @param entryName the updated entry's name
     * @param resourceName the updated package entry information
     * @param resourceVersion the new resource version if the entry was successfully processed, or
     *            <code>null</code> if the update failed
     * @param error the error that occurred during the update, or <code>null</code> if no error
     *            occurred
     */
    private void notifyEntryProcessed(String entryName, DocumentName resourceName,
        String resourceVersion, Throwable error) {
        if (mListener != null) {
            // Always reported as INSERTED. Removals go through notifyEntryRemoved, apart from the
            // failed-commit report.
            mListener.entryProcessed(entryName, resourceName, resourceVersion,
                Listener.InstallAction.INSERTED, error);
        }
        // Providers that listen for changes are told as well, so what they hold for this name
        // reflects the update.
        if (mResourceProvider instanceof IResourceChangeListener) {
            ((IResourceChangeListener) mResourceProvider).resourceChanged(resourceName);
        }
    }

    /**
     * Internal helper to notify the listener about a processed resource.
     * 
     * @param entryName the updated entry's name
     * @param resourceName the updated package entry information
     * @param error the error that occurred during the update, or <code>null</code> if no error
     *            occurred
     */
    private void notifyEntryRemoved(String entryName, DocumentName resourceName, Throwable error) {
        if (mListener != null) {
            mListener.entryProcessed(entryName, resourceName, null,
                Listener.InstallAction.REMOVED, error);
        }
        if (mResourceProvider instanceof IResourceChangeListener) {
            ((IResourceChangeListener) mResourceProvider).resourceChanged(resourceName);
        }
    }

    /**
     * The entry path is split into its library folder and the resource name.
     */
    private static DocumentName getResourceName(String entryName) throws InvalidFolderNameException {
        String folderName = ActivationPackageUtils.extractLibPath(entryName);
        String name = ActivationPackageUtils.extractLibName(entryName);
        DocumentName resourceName = new DocumentName(FolderName.fromPath(folderName), name);
        return resourceName;
    }

    /**
     * The XML is read through a wrapper whose close() does nothing, so a parser that closes its
     * input cannot close the shared ZipInputStream, which still has to deliver the entries that
     * follow. Any parse or read error is logged and turns into a null result instead of an
     * exception.
     */
    private static UpdatePackageContent processContentInfo(final ZipInputStream inZipStream,
        ZipEntry zipEntry) throws IOException {

        try {
            UpdatePackageContent contentInfo =
                    UpdatePackageContent.loadFromXml(new FilterInputStream(inZipStream) {

                        @Override
                        public void close() throws IOException {
                        }

                    });
            return contentInfo;
        } catch (SAXException ex) {
            Debug.reportException("Error reading activation package content info.", ex, 2);
            return null;
        } catch (IOException ex) {
            Debug.reportException("Error reading activation package content info.", ex, 2);
            return null;
        }
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Interface to be implemented by listeners of the update package processing.
     */
    public interface Listener {

        public enum InstallAction {
            INSERTED, REMOVED
        }

        /**
         * Called for each entry of the activation package when it was installed. The installation
         * may have been successful or not, as indicated by the <code>error</code> argument.
         * <p>
         * This method is not called if the entry was skipped, for example because the target
         * project was not installed.
         * 
         * @param entryName the updated entry's name as appearing in the ZIP archive. This can be
         *            for example the path of of a package resource update or a file entry in the
         *            activation package. It may be null if a deletion failed that was detected
         *            through package information.
         * @param resourceName the resource's name
         * @param resourceVersion the new version if the entry was successfully processed, or
         *            <code>null</code> if the update of this entry was an error or if the entry was
         *            not available in the resource storage (only for removals).
         * @param action the action that was performed for the processed entry
         * @param error the error that occurred during the update, or <code>null</code> if no error
         *            occurred
         */
        public void entryProcessed(String entryName, DocumentName resourceName,
            String resourceVersion, InstallAction action, Throwable error);
    }

    /**
     * Helper for processing the values from an update information file
     */
    private static class UpdateInfoProcessor {

        private final ResourceType mResourceType;
        private final String mDescription;
        private final String mTitle;
        private UpdateInfo mInfo = null;

        /**
         * Creates a new helper for an update information.
         * 
         * @param entryName name of the entry to process
         * @param contentInfo content information
         */
        public UpdateInfoProcessor(String entryName, UpdatePackageContent contentInfo) {
            if (contentInfo != null) {
                mInfo = contentInfo.findByPath(entryName, new int[] {0});
            }
            // The type comes from the package info when there is an entry for this path. Otherwise
            // it is guessed from the name, with project files, metadata files and models checked
            // before the general file-name mapping.
            if (mInfo != null) {
                mResourceType = mInfo.getResourceType();
            } else if (entryName.endsWith("\\.project")) {
                // project file
                mResourceType = ResourceType.PROJECT;
            } else if (entryName.endsWith(".metadata")) {
                // metadata
                mResourceType = ResourceType.METADATA_CONTAINER;
            } else if (entryName.endsWith(".mtxm")) {
                // models
                mResourceType = ResourceType.MODEL;
            } else {
                mResourceType = ResourceType.fromFilename(entryName);
            }
            // Title and description exist only for document update info. For every other kind they
            // stay null.
            if (mInfo instanceof DocumentUpdateInfo) {
                mDescription = ((DocumentUpdateInfo) mInfo).getDescription();
                mTitle = ((DocumentUpdateInfo) mInfo).getResourceTitle();
            } else {
                mDescription = null;
                mTitle = null;
            }
        }

        Iterable<DocumentUpdateInfo.LocalizedTitles> getLocalizedTitles() {
            return mInfo instanceof DocumentUpdateInfo ? ((DocumentUpdateInfo) mInfo)
                    .getLocalizedTitles() : Collections.<DocumentUpdateInfo.LocalizedTitles>emptyList();
        }

        /**
         * Returns the XML description of the information as it will be written as resource metadata
         * when the resource was changed.
         * 
         * @return input stream for the XML information, or null if no additional information is
         *         available
         */
        public InputStream getXmlInfo() {
            if (mInfo instanceof DocumentUpdateInfo) {
                DocumentUpdateInfo documentUpdateInfo = (DocumentUpdateInfo) mInfo;
                Integer varCount = documentUpdateInfo.getVarCount();
                ArrayList<?> varInfos = documentUpdateInfo.getVarInfos();
                // XML is written only when variable information is present. Otherwise null is
                // returned and no extra XML is passed to storage.
                if (varCount != null || varInfos != null) {
                    ByteArrayInputOutputStream out = new ByteArrayInputOutputStream();
                    XmlPrintWriter xml;
                    try {
                        xml =
                                new XmlPrintWriter(new PrintWriter(CharsetHelper
                                        .newOutputStreamWriter(out, "UTF-8"), true));
                    } catch (UnsupportedEncodingException e) {
                        // can't happen
                        return null;
                    }
                    // The header declares UTF-8, which matches the writer's encoding.
                    xml.header("UTF-8");

                    mInfo.writeXML(xml);
                    InputStream result = out.toInputStream();
                    xml.close();
                    return result;
                }
            }
            return null;
        }

        /**
         * Returns the resource type of the package entry. The resource type depends on the entry
         * path and/or mime type (as parsed from the package).
         * 
         * @return the entry's resource type (never null)
         */
        ResourceType getResourceType() {
            return mResourceType;
        }

        /**
         * Returns the resource description from the update info file.
         * 
         * @return description string, or null if not found
         */
        String getDescription() {
            return mDescription;
        }

        /**
         * Returns the resource title from the update info file (workflow title).
         * 
         * @return the resource workflow title, or null if not found
         */
        String getTitle() {
            return mTitle;
        }
    }
}
