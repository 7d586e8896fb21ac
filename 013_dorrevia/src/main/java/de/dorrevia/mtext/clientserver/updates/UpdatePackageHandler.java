/*
 * Installs a zipped update package into a resource storage and keeps the storage, the resource
 * provider and an optional listener informed. Entries come one at a time from a content provider:
 * directories are skipped, removal entries become removals, the command entry supplies the
 * package's content description, and every other entry is stored as a resource, with each storage
 * handle kept in a map under its entry name. After the last entry, all handles are committed at
 * once. Then folder listings are signalled, folder hashes recomputed and removals reported, and,
 * when enabled, metadata of affected resources and referencing projects is reloaded. Title
 * translations are refreshed and the per-folder version info is saved last.
 */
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
 * Responsible for handling update packages.
 */
public class UpdatePackageHandler implements IMetadataDesriptionStorage {

    /**
     * Receives information during or after processing an update package.
     */
    public interface Listener {

        /**
         * Events used to describe the processed action.
         */
        enum InstallAction {
            /**
             * notifyEntryProcessed reports INSERTED on every call, including calls made from
             * processRemoveResource; REMOVED comes from notifyEntryRemoved after the commit and
             * from the commit-failure path for deletion handles.
             */
            INSERTED, REMOVED
        }

        /**
         * Called when an entry has been processed.
         *
         * @param packageEntry    the entry name
         * @param resourceName    the resource name
         * @param resourceVersion the resource version
         * @param action          the install action
         * @param error           an exception in case of an error, null otherwise
         */
        void entryProcessed(String packageEntry, DocumentName resourceName, String resourceVersion, InstallAction action,
                Throwable error);
    }

    /**
     * Document name used with a project folder to mark that all resources of one type in that
     * project are already queued; computeAffectedProjectMetadata checks it to avoid listing a
     * project twice, and the metadata loop skips it because it names no real resource.
     */
    private static final String ALL_ADDED_MARKER = "*";
    private final IResourceProvider mResourceProvider;
    private final IResourceStorage mStorage;
    private final IProgressBar mProgressBar;
    private Listener mListener;
    /**
     * Only used when no content info is supplied: the default content provider then reads it by
     * scanning the raw package stream and resetting it, which needs mark/reset support.
     */
    private final boolean mCanSeek;
    /**
     * Gates both the collection of metadata work while entries are inserted and the metadata
     * reload after the commit.
     */
    private final boolean mProcessMetadata;

    /**
     * Create new instance.
     *
     * @param resourceProvider resource provider
     * @param storage          storage
     * @param progressBar      progressBar
     * @param canSeek          can seek
     * @param processMetadata  true, if metadata shall be processed
     */
    public UpdatePackageHandler(IResourceProvider resourceProvider, IResourceStorage storage, IProgressBar progressBar,
            boolean canSeek, boolean processMetadata) {
        // Arguments are stored as given without null checks; the listener stays null until
        // setListener is called.
        mStorage = storage;
        mProgressBar = progressBar;
        mCanSeek = canSeek;
        mResourceProvider = resourceProvider;
        mProcessMetadata = processMetadata;
    }

    /**
     * Process update package.
     *
     * @param packageStream Stream of update package
     * @param version       Version of update package
     * @param activationDate The activation date
     * @param complete      If true, package is interpreted as complete activation package
     * @throws IOException       on error
     * @throws ProviderException on error
     */
    public void processUpdatePackage(InputStream packageStream, long version, Date activationDate, boolean complete)
            throws IOException, ProviderException {
        // Delegates with no content info and with updateActivationTimestamp set to true.
        processUpdatePackage(packageStream, version, null, activationDate, complete, true);
    }

    /**
     * Marks every resource currently listed in the folder as removed, with no type and no date,
     * and records it in deletedNames so it is reported as removed after the commit unless a later
     * insert of the same name takes it out again. The handle returned by storeResourceRemoval is
     * discarded, so these removals never join the handle array committed later.
     */
    private void removeProjectContent(FolderName folder, HashSet<DocumentName> deletedNames) throws ProviderException {
        Debug.message("Complete package activation, removing earlier content of " + folder, 5);
        DocumentName[] list = mStorage.listResources(folder);
        for (int i = 0; i < list.length; i++) {
            DocumentName name = list[i];
            deletedNames.add(name);
            mStorage.storeResourceRemoval(name, null, null);
        }
    }

    /**
     * Process update package with known content (for getting title, description,
     * resource type, ...).
     *
     * @param packageStream The activation package stream
     * @param version       package version
     * @param contentInfo   The content info, may be null
     * @param activationDate The activation date
     * @param complete      If true, package is interpreted as complete activation package
     * @param updateActivationTimestamp passed on when committing the resource changes
     * @throws IOException       on error
     * @throws ProviderException on error
     */
    public void processUpdatePackage(InputStream packageStream, long version, UpdatePackageContent contentInfo,
            Date activationDate, boolean complete, boolean updateActivationTimestamp) throws IOException, ProviderException {
        // An existing ZipInputStream is reused as is; any other stream is wrapped so entries can
        // be read in order.
        final ZipInputStream zinStream = (packageStream instanceof ZipInputStream)
            ? (ZipInputStream) packageStream : new ZipInputStream(packageStream);
        // Content provider over the single zip stream: the item stream for an entry is the zip
        // stream itself, positioned at that entry's data, so items must be consumed in entry
        // order.
        IPackageContentProvider defaultContentProvider = new IPackageContentProvider() {

            @Override
            public ZipEntry getNextEntry() throws IOException {
                return zinStream.getNextEntry();
            }

            @Override
            public InputStream getCurrentItemStream() {
                return zinStream;
            }

            @Override
            public UpdatePackageContent getContentInfo() throws IOException {
                // Supplied content info wins; otherwise, with seeking allowed, the raw package
                // stream is scanned for the command entry and reset. processUpdatePackage calls
                // this before the first getNextEntry, so the raw stream has not yet been read
                // through the zip wrapper.
                UpdatePackageContent result = contentInfo;
                if ((contentInfo == null) && mCanSeek) {
                    result = UpdatePackageHandler.loadContentInfo(packageStream);
                }
                return result;
            }

            @Override
            public UpdatePackageContent getContentInfo(ZipEntry zipEntry) throws IOException {
                // Parses the command entry from the zip stream's current position; returns null if
                // parsing fails.
                return processContentInfo(zinStream, zipEntry);
            }

            @Override
            public void finishStream(InputStream itemStream) throws IOException {
            }
        };
        processUpdatePackage(defaultContentProvider, version, activationDate, complete, updateActivationTimestamp);
    }

    /**
     * Process update package with known content (for getting title, description,
     * resource type, ...).
     *
     * @param packageContentProvider The content provider
     * @param version       package version
     * @param activationDate The activation date
     * @param complete      If true, package is interpreted as complete activation package
     * @param updateActivationTimestamp passed on when committing the resource changes
     * @throws IOException       on error
     * @throws ProviderException on error
     */
    public void processUpdatePackage(IPackageContentProvider packageContentProvider, long version, Date activationDate,
            boolean complete, boolean updateActivationTimestamp) throws IOException, ProviderException {
        // Map from project lib folder path to package version; entries are put as resources are
        // processed and the whole map is persisted by storeVersionInfo at the very end.
        IResourceStorage.IVersionInfo localVersions = mStorage.getVersionInfo();
        // Last folder path written to localVersions, so a run of entries in the same folder,
        // compared case-insensitively, writes the version only once.
        String currFolder = "";

        int entryCount = 0;
        UpdatePackageContent contentInfo = packageContentProvider.getContentInfo();
        ZipEntry zipEntry;
        Map<String, IResourceStorage.IResourceHandle> handles = new HashMap<String, IResourceStorage.IResourceHandle>();
        HashSet<DocumentName> deletedNames = new HashSet<DocumentName>();
        // Progress budget of 100 units; whatever is not reported per entry is reported in one step
        // at the end.
        int remainingProgress = 100;
        double progressDone = 0;
        // Guessed entry count, doubled whenever the real count passes it, e.g. the 51st entry
        // raises it to 100 and the 101st to 200.
        int estimated = 50;
        // Epoch-zero date passed as the per-entry date to storeResource and storeResourceRemoval;
        // the real activation date is given only to commitResourceChanges.
        Date uncommittedDate = new Date(0);

        // True until the project has been wiped or a resource has been inserted, so a command
        // entry found later can wipe the project at most once and never after content was stored.
        boolean canRemoveProject = true;
        // With the content info known up front, a complete package on a non-versioning storage
        // clears the project folder before any entry is read.
        if (complete && !mStorage.isVersioning() && (contentInfo != null)) {
            FolderName project = FolderName.fromProjectName(contentInfo.getPackageInfo().getName());
            removeProjectContent(project, deletedNames);
            canRemoveProject = false;
        }

        if (Debug.isTraceEnabled()) {
            Debug.message("Processing update package " + version, 5);
        }

        // A HashSet, so the same type and name queued from several entries is reloaded only once.
        HashSet<MetadataUpdateInfo> metadata = new HashSet<MetadataUpdateInfo>();
        ArrayList<TranslationUpdateInfo> titleTranslations = new ArrayList<TranslationUpdateInfo>();
        while ((zipEntry = packageContentProvider.getNextEntry()) != null) {
            // Directories neither count toward progress nor touch the storage.
            if (zipEntry.isDirectory()) {
                continue;
            }

            entryCount++;
            if (entryCount > estimated) {
                estimated *= 2;
            }

            // process single entry
            String entryName = ActivationPackageUtils.entryName(zipEntry);
            if (Debug.isTraceEnabled()) {
                Debug.message("... package entry" + entryName, 5);
            }

            boolean processed = false;
            if (ActivationPackageUtils.isLibRemovePackageEntry(zipEntry)) {
                // Remove Entry from lib:
                if (Debug.isTraceEnabled()) {
                    Debug.message("Removing through package update: " + entryName, 5);
                }

                processRemoveResource(zipEntry, contentInfo, handles, uncommittedDate, deletedNames, titleTranslations);
                processed = true;
            } else if (ActivationPackageUtils.isCmdFileEntry(zipEntry)) {
                // A command entry is used only when no content info exists yet; updateResources
                // then applies titles and descriptions to the handles of entries stored before it.
                if (contentInfo == null) {
                    contentInfo = packageContentProvider.getContentInfo(zipEntry);
                    updateResources(contentInfo, handles);

                    // Same wipe as before the loop, for packages whose content info arrives inside
                    // the stream; skipped once any resource has been inserted.
                    if (complete && !mStorage.isVersioning() && canRemoveProject && (contentInfo != null)) {
                        FolderName project = FolderName.fromProjectName(contentInfo.getPackageInfo().getName());
                        removeProjectContent(project, deletedNames);
                        canRemoveProject = false;
                    }
                }
            } else {
                // finishStream runs in finally so the provider can release the item stream even
                // when storing fails and the exception propagates.
                InputStream currentItemStream = packageContentProvider.getCurrentItemStream();
                try {
                    processInsertResource(currentItemStream, zipEntry, contentInfo, handles, uncommittedDate, deletedNames, metadata,
                        titleTranslations);
                } finally {
                    packageContentProvider.finishStream(currentItemStream);
                }
                // An insert closes the window for the project wipe; a removal entry does not.
                canRemoveProject = false;
                processed = true;
            }

            // Command entries never update the version map; only removals and inserts do.
            if (processed) {
                String folderPath = ActivationPackageUtils.extractProjectLibPath(ActivationPackageUtils.entryName(zipEntry));
                if (!folderPath.equalsIgnoreCase(currFolder)) {
                    localVersions.put(folderPath, version);
                    currFolder = folderPath;
                }
            }

            // 100 / estimated is integer division: 2 while estimated is 50, 1 at 100, and 0 from
            // 200 on. The fraction carries over, e.g. at 100 two entries add up to 2 before a step
            // of 2 is reported, and after the 101st entry nothing more is added.
            progressDone += (100 / estimated);
            if (progressDone > 1) {
                int step = (int) progressDone;
                progressDone -= step;
                mProgressBar.progress(step);
                remainingProgress -= step;
            }
        }

        // Every stored or removed resource of the package is committed in one call with the real
        // activation date.
        IResourceStorage.IResourceHandle[] resources = handles.values().toArray(new IResourceStorage.IResourceHandle[handles.values().size()]);
        try {
            mStorage.commitResourceChanges(resources, activationDate, updateActivationTimestamp);
        } catch (ProviderException e) {
            // The underlying cause is logged and reported for every handle, then the exception is
            // rethrown, so hashes, removal notices, metadata, translations and version info are
            // all skipped.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            Debug.warnException(cause.getMessage(), cause);

            if (this.mListener != null) {
                for (IResourceStorage.IResourceHandle res : resources) {
                    this.mListener.entryProcessed(res.getFullName().toReference(), res.getFullName(),
                            String.valueOf(res.getVersionNumber()),
                            res.isDeletion() ? Listener.InstallAction.REMOVED : Listener.InstallAction.INSERTED, cause);
                }
            }

            throw(e);
        }

        // folders holds the distinct folders of committed resources; foldersUpToRoot also holds
        // every ancestor. The walk upward stops at the first ancestor already present, e.g. a\b\x
        // then a\c\y adds a\b, a, then a\c and stops at a.
        HashSet<FolderName> folders = new HashSet<FolderName>();
        HashSet<FolderName> foldersUpToRoot = new HashSet<FolderName>();
        for (IResourceStorage.IResourceHandle resourceHandle : resources) {
            FolderName folderName = resourceHandle.getFullName().getFolderName();
            if (folders.add(folderName)) {
                while ((folderName != null) && ((foldersUpToRoot.add(folderName)))) {
                    // make sure that parent folders are handled too
                    folderName = folderName.getParentName();
                }
            }
        }

        // signal the changed folder listings
        for (FolderName folderName : foldersUpToRoot) {
            // Each changed folder and ancestor is signalled through a pseudo document named
            // ".list" with no version.
            DocumentName dn = new DocumentName(folderName, ".list");
            notifyEntryProcessed(dn.toString(), dn, null, null);
        }

        // Hashes are recomputed only for the folders that directly hold committed resources, not
        // for their ancestors.
        FolderHashUpdater updateHashes = new FolderHashUpdater(mResourceProvider);
        updateHashes.computeHashes(folders, null, activationDate);

        for (DocumentName resourceName : deletedNames) {
            // Holds removal entries and wiped project content, minus names that were inserted
            // again in the same package.
            String entryName = "\\remove" + resourceName.getFullName();
            try {
                // If a listener or the provider's change hook throws, the error is logged and the
                // same entry is reported again carrying the exception.
                notifyEntryRemoved(entryName, resourceName, null);
            } catch (Exception ex) {
                Debug.reportException("Unable to remove model from resource storage. Reason: ", ex, 2);
                notifyEntryRemoved(entryName, resourceName, ex);
            }
        }

        // metadata of projects which access any changed resource
        // has to be updated, as the changes might invalidate
        // the metadata of the project
        if (mProcessMetadata) {
            // Cache of loaded metadata per project name and resource type, filled only for
            // resources whose metadata container has document id -1.
            final HashMap<NonExistentMetadataKey, MetadataNodeInstance> nonExistentMetadata = new HashMap<>();
            for (MetadataUpdateInfo info : metadata) {
                DocumentName resourceName = info.getResourceName();
                IResource resource = null;

                MetadataNodeInstance meta = null;
                switch (info.getResourceType()) {
                    case MODEL:
                    case DOCUMENT_DATA_BINDING:
                    case TONIC_MODEL:
                    case TONIC_TEMPLATE:
                        if (ALL_ADDED_MARKER.equals(resourceName.getName())) {
                            // project-wide marker entry, nothing to load
                            continue;
                        }

                        // Use a local NonExistentKey->Cache instead of excluding/refreshing cache for whole Project
                        // (don't reload whole corresponding project cache for large (en-bloc) inserts - but cache
                        // the versions for the until now non-existent keys)
                        try {
                            // Looks up the resource's metadata container; if it does not exist,
                            // resource stays null and metadata is loaded directly below.
                            resource = mResourceProvider.loadResource(
                                    null, MetadataBuilder.getResourceMetadataName(resourceName, info.getResourceType()),
                                    ResourceType.METADATA_CONTAINER);
                        } catch (ResourceNotFoundException ignore) {
                            // continue
                        }

                        try {
                            // A document id of -1 makes all resources of that project and type
                            // share one loaded metadata instance; any other result loads the
                            // metadata again for this resource.
                            if (resource != null && resource.getDocumentId() == -1L) {
                                final NonExistentMetadataKey key = new NonExistentMetadataKey(
                                        resourceName.getFolderName().getProjectName(), info.getResourceType());
                                meta = nonExistentMetadata.get(key);
                                if (meta == null) {
                                    meta = ResourceMetadataProvider.loadResourceMetadata(resourceName, info.getResourceType(),
                                            mResourceProvider, false, false);
                                    nonExistentMetadata.put(key, meta);
                                }
                            } else {
                                meta = ResourceMetadataProvider.loadResourceMetadata(resourceName, info.getResourceType(),
                                        mResourceProvider, false, false);
                            }
                        } catch (IOException | RuntimeException e) {
                            // TODO: Handle Exception in Metadata-Parser, so that it does not crash when document
                            // cannot be loaded...
                            Debug.message("UpdatePackageHandler failed to load metadata for '" + resourceName + "' ("
                                    + e.getMessage() + ")", 3);
                        }
                        // A failed load still stores metadata, as empty properties, replacing
                        // whatever was stored for the resource.
                        MultiProperties props = (meta == null) ? new MultiProperties() : meta.getAsProperties();
                        List<ResourceInfo> availableTranslationResources = new ArrayList<ResourceInfo>();
                        final FolderName projectFolder = resourceName.getFolderName().getProjectFolder();
                        // Collects translation resources twice into one list: those named after
                        // this resource's metadata plus "_" in its own folder, and the
                        // project-wide metadata file's translations in the project folder.
                        mResourceProvider.listProjectResources(availableTranslationResources, resourceName.getFolderName(),
                                MetadataBuilder.getResourceMetadataName(resourceName, info.getResourceType()).getName() + "_",
                                ResourceType.TRANSLATION, null, false, null);
                        mResourceProvider.listResources(availableTranslationResources, projectFolder,
                                MetadataBuilder.METADATAFILENAME + "_", ResourceType.TRANSLATION, null, false, null);
                        mStorage.storeMetadata(ResourceType.fixDocumentNameExtension(resourceName), props);

                        if (meta != null) {
                            // Value descriptions are resolved from the translations and written
                            // back through this object's storeMetadataDescriptions.
                            DataModelNodeDescUtil.updateMetadataValueDescriptions(meta, availableTranslationResources, mResourceProvider, this);
                        }
                        break;
                    // Other resource types queue no metadata work; case order does not matter
                    // since each branch ends in break.
                    default:
                        break;
                    case METADATA_CONTAINER:
                        // A metadata container is reloaded and its value descriptions refreshed
                        // from translations in the project folder, but no properties are stored
                        // for it.
                        try {
                            meta = ResourceMetadataProvider.loadResourceMetadata(resourceName, info.getResourceType(),
                                    mResourceProvider, false, false);
                            final FolderName projectFolder = resourceName.getFolderName().getProjectFolder();
                            List<ResourceInfo> availableTranslationResources = new ArrayList<ResourceInfo>();
                            mResourceProvider.listResources(availableTranslationResources, projectFolder,
                                    resourceName.getName() + "_", ResourceType.TRANSLATION, null, false, null);
                            DataModelNodeDescUtil.updateMetadataValueDescriptions(meta, availableTranslationResources, mResourceProvider, this);
                        } catch (IOException | RuntimeException e) {
                            // TODO: Handle Exception in Metadata-Parser, so that it does not crash when document
                            // cannot be loaded...
                            Debug.message("UpdatePackageHandler failed to load metadata for '" + resourceName + "' ("
                                    + e.getMessage() + ")", 3);
                        }
                        break;
                }
            }
        }

        // Runs only after a successful commit; each queued translation re-reads its bundle for the
        // locale through the provider and stores the title translation on the translated resource.
        for (TranslationUpdateInfo tr : titleTranslations) {
            LocalizedStringResolver bundle = LocalizedStringResolver.readResourceBundle(this.mResourceProvider,
                    tr.getResourceType(), tr.getResourceName(), tr.getLocale());
            this.mStorage.updateResourceTitleTranslation(tr.getResourceName(), bundle, tr.getLocale());
        }

        // Reports the rest of the progress budget in one step.
        mProgressBar.progress(remainingProgress);
        // Persists the folder versions collected in the loop; not reached when any earlier step
        // throws.
        mStorage.storeVersionInfo();
    }

    @Override
    public void storeMetadataDescriptions(final ArrayList<String> values, final String metadataName, final Locale lang,
            final ArrayList<String> descriptions) throws ProviderException {
        // Called back from DataModelNodeDescUtil; values and descriptions are passed on as
        // parallel arrays in the order given.
        mStorage.storeMetadataDescriptions(metadataName, values.toArray(new String[values.size()]),
            descriptions.toArray(new String[descriptions.size()]), lang);
    }

    /**
     * Load content from package and reset stream to start position.
     *
     * @param packageStream Stream, must support mark/reset
     * @return Update content
     * @throws IOException on error
     */
    public static UpdatePackageContent loadContentInfo(InputStream packageStream) throws IOException {
        // The scan reads the stream forward; reset returns it to the caller's last mark, since
        // this method sets no mark itself.
        ActivationPackageUtils.ZipUnpackInfo unpackInfo = new ActivationPackageUtils.ZipUnpackInfo(packageStream);
        UpdatePackageContent contentInfo = loadContentInfo(unpackInfo);
        packageStream.reset();
        return contentInfo;
    }

    /**
     * Scans entries until the first command entry, parses only that one and stops; returns null
     * when there is none or parsing fails. unpackInfo is reset in both cases so the caller can
     * read it from the start.
     */
    public static UpdatePackageContent loadContentInfo(ActivationPackageUtils.ZipUnpackInfo unpackInfo) throws IOException {
        UpdatePackageContent result = null;
        while (unpackInfo.hasNext()) {
            ZipEntry entry = unpackInfo.current();
            if (ActivationPackageUtils.isCmdFileEntry(entry)) {
                result = processContentInfo(unpackInfo.getStream(), entry);
                break;
            }
            unpackInfo.next();
        }
        unpackInfo.reset();
        return result;
    }

    /**
     * Re-applies title and description to each handle stored so far, matching the map key (the
     * entry name) in the newly found content info; entries missing from it get null title and
     * description.
     */
    private void updateResources(UpdatePackageContent contentInfo, Map<String, IResourceStorage.IResourceHandle> handles) throws ProviderException {
        for (Map.Entry<String, IResourceStorage.IResourceHandle> entry : handles.entrySet()) {
            UpdateInfoProcessor processor = new UpdateInfoProcessor(entry.getKey(), contentInfo);
            this.mStorage.updateResource(entry.getValue(), processor.getTitle(), processor.getDescription());
        }
    }

    /**
     * Stores one package entry as a resource, records its handle under the entry name and queues
     * title-translation and metadata work. A failed store is reported to the listener with the
     * error and rethrown, which aborts the whole package before any commit.
     */
    private void processInsertResource(InputStream inZipStream, ZipEntry zipEntry, UpdatePackageContent contentInfo,
            Map<String, IResourceStorage.IResourceHandle> handles, Date activationDate, Set<DocumentName> deletedResources,
            Set<MetadataUpdateInfo> metadata, List<TranslationUpdateInfo> translations)
                    throws ProviderException {
        String entryName = ActivationPackageUtils.entryName(zipEntry);
        DocumentName name = getResourceName(entryName);
        // A resource inserted again cancels its pending removal report, e.g. one queued by the
        // project wipe.
        deletedResources.remove(name);
        UpdateInfoProcessor processor = new UpdateInfoProcessor(entryName, contentInfo);
        final FolderName projectFolder = name.getFolderName().getProjectFolder();
        // A translation entry queues a title refresh for the resource it translates.
        if (ResourceType.TRANSLATION.equals(processor.getResourceType())) {
            handleTitleTranslationUpdate(translations, name);
        }

        // With metadata enabled, a PROJECT entry queues metadata of all referencing projects here;
        // the PROJECT case below repeats the call, finds every marker already present and adds
        // nothing.
        if (mProcessMetadata && ResourceType.PROJECT.equals(processor.getResourceType())) {
            Set<FolderName> projects = getReferencingProjects(projectFolder);
            for (FolderName folderName : projects) {
                computeAffectedProjectMetadata(folderName, metadata);
            }
        }
        IResourceStorage.IResourceHandle handle;
        try {
            handle = mStorage.storeResource(name, processor.getTitle(), processor.getDescription(), processor.getResourceType(),
                inZipStream, processor.getXmlInfo(), activationDate);
            handles.put(entryName, handle);
            notifyEntryProcessed(entryName, name, String.valueOf(handle.getVersionNumber()), null);
        } catch (ProviderException ex) {
            Debug.reportException("Unable to add " + name + ". Reason: ", ex, 2);
            notifyEntryProcessed(entryName, name, null, ex);
            throw(ex);
        }

        // store the localized titles at the resource
        for (DocumentUpdateInfo.LocalizedTitles loc : processor.getLocalizedTitles()) {
            this.mStorage.updateResourceTitleTranslation(handle, loc.getLocaleID(), loc.getTitle(), loc.getDescription());
        }

        if (mProcessMetadata) {
            DocumentName metadataFullName = name;
            switch (processor.getResourceType()) {
                case DOCUMENT_DATA_BINDING:
                case TONIC_MODEL:
                case TONIC_TEMPLATE:
                    // Metadata is queued only for resources the storage reports as new.
                    if (handle.isNew()) {
                        metadata.add(new MetadataUpdateInfo(processor.getResourceType(), name));
                    }
                    break;
                case MODEL:
                    if (handle.isNew()) {
                        // The metadata name is the resource name with ".mtxm" appended unless it
                        // already ends with it, for example "Customer" becomes "Customer.mtxm".
                        String modelName = name.getName().endsWith(".mtxm") ? name.getName() : name.getName() + ".mtxm";
                        metadata.add(new MetadataUpdateInfo(processor.getResourceType(),
                                new DocumentName(name.getFolderName(), modelName)));
                    }
                    break;
                case PROJECT: {
                    Set<FolderName> projects = getReferencingProjects(projectFolder);
                    for (FolderName folderName : projects) {
                        computeAffectedProjectMetadata(folderName, metadata);
                    }
                    break;
                }
                case METADATA_CONTAINER:
                case TRANSLATION:
                    // A translation entry is mapped back to the resource it translates before the
                    // checks below.
                    if (ResourceType.TRANSLATION.equals(processor.getResourceType())) {
                        // TODO: Prüfen ob Translation vom Metadata oder von einem Dokument?
                        metadataFullName = DocumentName.fromPath(
                                ResourceTypeUtil.resourceFromTranslationFilename(name.getFullName()));
                    }

                    // changed metadata invalidates metadata of projects that refer to this resource
                    if (MetadataBuilder.METADATAFILENAME.equals(metadataFullName.getName())) {
                        // .metadata changed: this invalidates the metadataCache of each referencing project
                        // --> exclude/refresh invalid metadata of refereincing projects
                        Set<FolderName> projects = getReferencingProjects(projectFolder);
                        for (FolderName folderName : projects) {
                            computeAffectedProjectMetadata(folderName, metadata);
                        }

                        // reload the metadata container itself
                        metadata.add(new MetadataUpdateInfo(ResourceType.METADATA_CONTAINER, metadataFullName));
                    } else if (metadataFullName.getName().endsWith(".metadata")) {
                        // Any other ".metadata" file is mapped back to the resource it describes,
                        // whose type is taken from that resource's file name.
                        String resourceName = MetadataBuilder
                                .getResourceForMetadata(metadataFullName.getName());
                        ResourceType type = ResourceType.fromFilename(resourceName);
                        metadata.add(new MetadataUpdateInfo(type,
                                new DocumentName(metadataFullName.getFolderName(), resourceName)));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Derives locale and translated resource from the translation file name and queues a title
     * refresh only for resource types that carry localized titles; other translations are ignored.
     */
    public void handleTitleTranslationUpdate(List<TranslationUpdateInfo> translations, DocumentName name) {
        Locale language = ResourceTypeUtil.localeFromTranslationFilename(name.getName());
        String translatedResource = ResourceTypeUtil.resourceFromTranslationFilename(name.getFullName());
        DocumentName translatedResourceName = DocumentName.fromPath(translatedResource);
        ResourceType translatedResourceType = ResourceType.fromFilename(translatedResourceName.getName());
        if (ResourceTypeUtil.isResourceWithLocalizedTitle(translatedResourceType)) {
            translations.add(new TranslationUpdateInfo(translatedResourceType, language,
                    ResourceType.fixDocumentNameExtension(translatedResourceName)));
        }
    }

    /**
     * Cache key of the metadata loop: equal when project names are equal (null-safe) and resource
     * types are the same constant.
     */
    private static class NonExistentMetadataKey {

        private final String mProjectName;
        private final ResourceType mResourceType;

        public NonExistentMetadataKey(final String projectName, final ResourceType resourceType) {
            this.mProjectName = projectName;
            this.mResourceType = resourceType;
        }

        @Override
        public int hashCode() {
            // Standard 31-based combination of both fields, consistent with equals.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mProjectName == null) ? 0 : mProjectName.hashCode());
            result = prime * result + ((mResourceType == null) ? 0 : mResourceType.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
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
            if (this.mProjectName == null) {
                if (other.mProjectName != null) {
                    return false;
                }
            } else if (!mProjectName.equals(other.mProjectName)) {
                return false;
            }
            if (this.mResourceType != other.mResourceType) {
                return false;
            }
            return true;
        }
    }

    /**
     * Unit of metadata work; equality on name and type lets the HashSet drop duplicates. hashCode
     * and equals override Object's methods even without the annotation, since their signatures
     * match.
     */
    private static class MetadataUpdateInfo {

        private final ResourceType mResourceType;
        private final DocumentName mResourceName;

        public MetadataUpdateInfo(ResourceType resourceType, DocumentName resourceName) {
            this.mResourceType = resourceType;
            this.mResourceName = resourceName;
        }

        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mResourceName == null) ? 0 : mResourceName.hashCode());
            result = prime * result + ((mResourceType == null) ? 0 : mResourceType.hashCode());
            return result;
        }

        public boolean equals(final Object obj) {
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
            if (this.mResourceName == null) {
                if (other.mResourceName != null) {
                    return false;
                }
            } else if (!mResourceName.equals(other.mResourceName)) {
                return false;
            }
            if (this.mResourceType != other.mResourceType) {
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
     * A ProviderException is swallowed and yields the immutable empty set, so callers simply queue
     * nothing.
     */
    private Set<FolderName> getReferencingProjects(FolderName projectFolder) {
        try {
            return mResourceProvider.getReferencingProjects(projectFolder);
        } catch (ProviderException e) {}
        return Collections.EMPTY_SET;
    }

    /**
     * For each of the four metadata-bearing types, adds the project's marker and then every
     * resource of that type in the project. An existing marker skips that type entirely. A
     * ProviderException ends the loop; the marker of the type being listed stays in the set, so
     * later calls skip that type.
     */
    private void computeAffectedProjectMetadata(FolderName projectFolder, Set<MetadataUpdateInfo> metadata) {
        try {
            for (ResourceType resourceType : new ResourceType[] { ResourceType.MODEL, ResourceType.DOCUMENT_DATA_BINDING,
                    ResourceType.TONIC_MODEL, ResourceType.TONIC_TEMPLATE }) {
                final MetadataUpdateInfo key = new MetadataUpdateInfo(resourceType, new DocumentName(projectFolder, ALL_ADDED_MARKER));
                if(metadata.contains(key)) {
                    continue;
                }
                metadata.add(key);

                final ArrayList<ResourceInfo> resources = new ArrayList<ResourceInfo>();
                mResourceProvider.listProjectResources(resources, projectFolder, resourceType);
                for (int j = 0; j < resources.size(); ++j) {
                    ResourceInfo resourceInfo = resources.get(j);

                    final DocumentName resourcePath = getDocumentNameFromResourceInfo(resourceInfo);
                    metadata.add(new MetadataUpdateInfo(resourceType, resourcePath));
                }
            }
        } catch (ProviderException e) {
            // ignored
        }
    }

    /**
     * Builds the full name as base name, backslash, resource name, and appends the type's first
     * default extension when none of its extensions already ends the name, e.g. base "P" and name
     * "f\Invoice" with extensions [".mtxm"] give "P\f\Invoice.mtxm". The type must define at least
     * one default extension, or extensions[0] throws.
     */
    private DocumentName getDocumentNameFromResourceInfo(ResourceInfo resourceInfo) {
        String name = resourceInfo.getBase().getName() + "\\" + resourceInfo.getName().getFullName();
        ResourceType type = resourceInfo.getResourceType();
        final String[] extensions = type.getDefaultExtensions();

        // check if a file extension has defined
        boolean containsExt = false;
        for (String ext : extensions) {
            if (name.endsWith(ext)) {
                containsExt = true;
                break;
            }
        }
        if (!containsExt) {
            name = name + extensions[0];
        }
        return new DocumentName(name);
    }

    /**
     * Removes a whole project folder from the storage; any exception is swallowed and only traced,
     * at level 4, when tracing is on.
     */
    public void processRemoveProject(FolderName projectName) {
        try {
            if (Debug.isTraceEnabled()) {
                Debug.message("Removing project: " + projectName.getName(), 5);
            }
            mStorage.removeFolder(projectName);
        } catch (Exception ex) {
            if (Debug.isTraceEnabled()) {
                Debug.message("Project '" + projectName.getName() + "' not deleted. Reason: " + ex.getMessage(),
                        4);
            }
        }
    }

    /**
     * Records a removal entry: the name is added to deletedResources before storing, so it is
     * reported as removed after the commit. A null handle means nothing was stored; it joins no
     * commit and its version is reported as null. A ProviderException is reported and rethrown.
     */
    private void processRemoveResource(ZipEntry zipEntry, UpdatePackageContent contentInfo,
            Map<String, IResourceStorage.IResourceHandle> handles, Date activationDate,
            Set<DocumentName> deletedResources, List<TranslationUpdateInfo> translations) throws ProviderException {
        String entryName = ActivationPackageUtils.entryName(zipEntry);
        DocumentName name = null;
        try {
            name = getResourceName(entryName);
            deletedResources.add(name);
            UpdateInfoProcessor processor = new UpdateInfoProcessor(entryName, contentInfo);

            IResourceStorage.IResourceHandle handle = mStorage.storeResourceRemoval(name, processor.getResourceType(), activationDate);
            if (handle != null) {
                handles.put(entryName, handle);
            }

            if (ResourceType.TRANSLATION.equals(processor.getResourceType())) {
                handleTitleTranslationUpdate(translations, name);
            }

            notifyEntryProcessed(entryName, name,
                (handle == null) ? null : String.valueOf(handle.getVersionNumber()), null);
        } catch (ProviderException ex) {
            Debug.reportException("Unable to remove " + name + ". Reason: ", ex, 2);
            notifyEntryProcessed(entryName, name, null, ex);
            throw(ex);
        }
    }

    /**
     * Besides the listener, a provider that implements IResourceChangeListener is told about the
     * change, which runs even without a listener.
     */
    private void notifyEntryProcessed(String entryName, DocumentName resourceName, String resourceVersion,
            Throwable error) {
        if (this.mListener != null) {
            this.mListener.entryProcessed(entryName, resourceName, resourceVersion,
                Listener.InstallAction.INSERTED, error);
        }
        if (mResourceProvider instanceof IResourceChangeListener) {
            ((IResourceChangeListener) mResourceProvider).resourceChanged(resourceName);
        }
    }

    /**
     * Same as notifyEntryProcessed but with REMOVED and no version.
     */
    private void notifyEntryRemoved(String entryName, DocumentName resourceName, Throwable error) {
        if (this.mListener != null) {
            this.mListener.entryProcessed(entryName, resourceName, null,
                Listener.InstallAction.REMOVED, error);
        }
        if (mResourceProvider instanceof IResourceChangeListener) {
            ((IResourceChangeListener) mResourceProvider).resourceChanged(resourceName);
        }
    }

    /**
     * Splits the entry name into its lib folder path and resource name and joins them as a
     * document name.
     */
    private static DocumentName getResourceName(String entryName) throws InvalidFolderNameException {
        final String folderName = ActivationPackageUtils.extractLibPath(entryName);
        final String name = ActivationPackageUtils.extractLibName(entryName);
        DocumentName resourceName = new DocumentName(FolderName.fromPath(folderName), name);
        return resourceName;
    }

    private static UpdatePackageContent processContentInfo(ZipInputStream inZipStream, ZipEntry zipEntry) throws IOException {
        try {
            // The wrapper's close does nothing, so the XML loader closing its input leaves the
            // shared zip stream open for the following entries.
            UpdatePackageContent contentInfo = UpdatePackageContent.loadFromXml(new FilterInputStream(inZipStream) {
                @Override
                public void close() throws IOException {
                    // ignore
                }
            });
            return contentInfo;
        } catch (SAXException ex) {
            // Parse and read errors are logged and turn into a null result, which callers treat as
            // missing content info.
            Debug.reportException("Error reading activation package content info.", ex, 2);
        } catch (IOException ex) {
            Debug.reportException("Error reading activation package content info.", ex, 2);
        }
        return null;
    }

    /**
     * Get listener.
     *
     * @return Listener
     */
    public Listener getListener() {
        return mListener;
    }

    /**
     * Set listener.
     *
     * @param listener Listener
     */
    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    /**
     * What the post-commit title refresh needs: type, locale and name of the translated resource.
     */
    private static class TranslationUpdateInfo {
        private final ResourceType mResourceType;
        private final Locale mLocale;
        private final DocumentName mResourceName;

        public TranslationUpdateInfo(ResourceType resourceType, Locale locale, DocumentName resourceName) {
            this.mResourceType = resourceType;
            this.mLocale = locale;
            this.mResourceName = resourceName;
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
     * Resolves per-entry type, title, description, localized titles and variable XML from the
     * content info, falling back to file-name rules when the entry is not described.
     */
    private static class UpdateInfoProcessor {

        private final ResourceType mResourceType;
        private final String mDescription;
        private final String mTitle;
        private UpdateInfo mInfo = null;

        public UpdateInfoProcessor(String entryName, UpdatePackageContent contentInfo) {
            if (contentInfo != null) {
                // A fresh one-element int array is passed to findByPath and not read afterwards.
                mInfo = contentInfo.findByPath(entryName, new int[1]);
            }
            if (mInfo != null) {
                mResourceType = mInfo.getResourceType();
            } else {
                // Fallback order matters: a name ending in backslash plus ".project" is a PROJECT,
                // then ".metadata" a METADATA_CONTAINER, then ".mtxm" a MODEL, and only otherwise
                // does fromFilename decide.
                if (entryName.endsWith("\\" + ".project")) {
                    // activation packages do not desribe themselves... But special
                    // project entries in package are handled...
                    mResourceType = ResourceType.PROJECT;
                } else if (entryName.endsWith(".metadata")) {
                    mResourceType = ResourceType.METADATA_CONTAINER;
                } else if (entryName.endsWith(".mtxm")) {
                    mResourceType = ResourceType.MODEL;
                } else {
                    mResourceType = ResourceType.fromFilename(entryName);
                }
            }
            // Only document infos carry title and description; any other info, or none, leaves
            // both null.
            if (mInfo instanceof DocumentUpdateInfo) {
                mDescription = ((DocumentUpdateInfo) mInfo).getDescription();
                mTitle = ((DocumentUpdateInfo) mInfo).getResourceTitle();
            } else {
                mDescription = null;
                mTitle = null;
            }
        }

        Iterable<DocumentUpdateInfo.LocalizedTitles> getLocalizedTitles() {
            return (mInfo instanceof DocumentUpdateInfo) ? ((DocumentUpdateInfo) mInfo).getLocalizedTitles() : Collections.<DocumentUpdateInfo.LocalizedTitles>emptyList();
        }

        /**
         * Returns XML only for a document info with a variable count or variable infos: a UTF-8
         * header plus the info's own XML, written to an in-memory buffer and read back as a
         * stream. Returns null otherwise, or if UTF-8 is not supported.
         */
        public InputStream getXmlInfo() {
            if (mInfo instanceof DocumentUpdateInfo) {
                DocumentUpdateInfo documentUpdateInfo = (DocumentUpdateInfo) mInfo;
                Integer varCount = documentUpdateInfo.getVarCount();
                ArrayList varInfos = documentUpdateInfo.getVarInfos();

                if ((varCount != null) || (varInfos != null)) {
                    ByteArrayInputOutputStream out = new ByteArrayInputOutputStream();
                    XmlPrintWriter xml;
                    try {
                        xml = new XmlPrintWriter(new PrintWriter(CharsetHelper.newOutputStreamWriter(out, "UTF-8"),
                            true));
                    } catch (UnsupportedEncodingException e) {
                        return null;
                    }

                    xml.header("UTF-8");
                    mInfo.writeXML(xml);
                    InputStream result = out.toInputStream();
                    xml.close(); // also closes out
                    return result;
                }
            }
            return null;
        }

        ResourceType getResourceType() {
            return mResourceType;
        }

        String getDescription() {
            return mDescription;
        }

        String getTitle() {
            return mTitle;
        }
    }

}
