package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.DocumentDatabaseResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceStorage;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceInfoCollection;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.docstore.resource.FolderHashResourceWriter;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

/**
 * Iterates over folders and computes the hash for each folder.
 * 
 * The folder hash lists all resources stored in a folder with their hashes and versions. For each
 * subfolder the name and version of its .list resource is stored in the hash list.
 */
public class FolderHashUpdater {
    public final static String FOLDER_HASH_RESOURCE_NAME = ".list";
    private final IResourceProvider mResourceProvider;
    private final boolean mDetailLog;

    public FolderHashUpdater(IResourceProvider resourceProvider) {
        this(resourceProvider, true);
    }

    /**
     * Walks the decorator chain to the first DocumentDatabaseResourceProvider, so hashes are
     * listed and stored against it directly. If a non-decorator or a null decorated provider comes
     * first, the provider passed in is used unchanged.
     */
    public FolderHashUpdater(IResourceProvider resourceProvider, boolean detailLog) {
        IResourceProvider databaseProvider = resourceProvider;
        for (IResourceProvider next = resourceProvider; next != null; ) {
            if (next instanceof DocumentDatabaseResourceProvider) {
                databaseProvider = next;
                break;
            }
            if (!(next instanceof ResourceProviderDecorator)) {
                break;
            }
            next = ((ResourceProviderDecorator) next).getDecorated();
        }
        mResourceProvider = databaseProvider;
        mDetailLog = detailLog;
    }

    /**
     * Computes the hashes for all folders.
     */
    public void computeHashes(Locale locale, Date activationDate) throws ProviderException, IOException {
        HashSet<FolderName> all = new HashSet<FolderName>();
        FolderName[] folders;
        try {
            // Lists the library folder recursively. A missing library folder means there is
            // nothing to hash, so the method returns without committing anything.
            folders = mResourceProvider.listSubfolders(FolderName.LIB_FOLDER_NAME, true);
        } catch (ResourceNotFoundException e) {
            return;
        }
        // The library folder is added along with its subfolders so that its own .list is
        // recomputed too.
        all.add(FolderName.LIB_FOLDER_NAME);
        for (FolderName folderName : folders) {
            all.add(folderName);
        }

        computeHashes(all, locale, activationDate, false);
    }

    public void computeHashes(Collection<FolderName> modifiedFolders, Locale locale, Date activationDate)
            throws ProviderException, IOException {
        computeHashes(modifiedFolders, locale, activationDate, false);
    }

    /**
     * Compute the hashes of all folders in the given list of modified folders. A lot of hash files
     * will be updated for this: when a resource of a folder has changed the hash of the folder needs
     * to be recomputed but this requires the hashes of the subfolder which contain the resource.
     * So in fact all parent folders of a modification. The whole parent chain is sorted in right
     * order and all hashes are recomputed, starting with the deepest folders.
     * 
     * @param modifiedFolders list of folder names which need hash updates
     * @param updateActivationTimeInDb whether to update the activation time in the database version
     */
    public void computeHashes(Collection<FolderName> modifiedFolders, Locale locale, Date activationDate,
            boolean updateActivationTimeInDb) throws ProviderException, IOException {
        HashSet<FolderName> all = new HashSet<FolderName>();
        for (FolderName folderName : modifiedFolders) {
            // Each modified folder adds itself and every ancestor, stopping before the folder
            // named "\\". The set drops duplicates when several modifications share parents.
            while (folderName != null) {
                all.add(folderName);
                folderName = folderName.getParentName();
                if (folderName == null || folderName.getName().equals("\\")) {
                    break;
                }
            }
        }
        computeHashes(all, locale, activationDate, updateActivationTimeInDb);
    }

    private void computeHashes(HashSet<FolderName> all, Locale locale, Date activationDate,
            boolean updateActivationTimeInDb) throws ProviderException, IOException {
        ArrayList<FolderName> sorted = new ArrayList<FolderName>();
        sorted.addAll(all);
        /**
         * Sort the folders so that the longest paths come first, subfolder hashes are needed by their parents
         */
        Collections.sort(sorted, new Comparator<FolderName>() {
            @Override
            public int compare(FolderName o1, FolderName o2) {
                String[] d1 = o1.getPathElements();
                String[] d2 = o2.getPathElements();
                return d2.length - d1.length;
            }
        });

        ArrayList<IResourceStorage.IResourceHandle> handles = new ArrayList<IResourceStorage.IResourceHandle>();
        // Any failure ends the loop before the commit below, so no handle from this run is
        // committed.
        for (FolderName folderName : sorted) {
            try {
                handles.add(computeHash(folderName, locale));
            } catch (FolderNotFoundException e) {
                throw new ProviderException(e);
            } catch (SeriousStorageException e) {
                throw new ProviderException(e);
            }
        }

        // All stored handles are committed together in one call, after every folder has been
        // processed.
        mResourceProvider.getStorage().commitResourceChanges(
                handles.toArray(new IResourceStorage.IResourceHandle[handles.size()]), activationDate,
                updateActivationTimeInDb);
    }

    public IResourceStorage.IResourceHandle computeHash(FolderName folder, Locale locale) throws FolderNotFoundException,
            SeriousStorageException, ProviderException, IOException {
        return computeHash(folder, locale, true);
    }

    /**
     * If createIfEmpty is false and the folder has no generic resources, this returns null and
     * stores nothing, even when the folder has subfolders.
     */
    public IResourceStorage.IResourceHandle computeHash(FolderName folder, Locale locale, boolean createIfEmpty)
            throws FolderNotFoundException, SeriousStorageException, ProviderException, IOException {
        if (mDetailLog) {
            Debug.message("Computing folder hash for " + folder, 4);
        }
        ArrayList<ResourceInfo> list = new ArrayList<ResourceInfo>();
        mResourceProvider.listProjectResources(new ResourceInfoCollection(list), folder, null, ResourceType.GENERIC, null,
                false, locale);
        if (!createIfEmpty && list.size() == 0) {
            return null;
        }
        // Sorting by name, ignoring case, makes the list order independent of the provider's
        // listing order, so the same resources give the same bytes.
        Collections.sort(list, new Comparator<ResourceInfo>() {
            @Override
            public int compare(ResourceInfo o1, ResourceInfo o2) {
                return o1.getName().getName().compareToIgnoreCase(o2.getName().getName());
            }
        });

        ByteArrayInputOutputStream out = new ByteArrayInputOutputStream();
        FolderHashResourceWriter writer = new FolderHashResourceWriter(new OutputStreamWriter(out, "UTF-8"));
        // With a locale, its string is appended to the name, e.g. Locale.GERMANY gives
        // ".listde_DE".
        String documentName = FOLDER_HASH_RESOURCE_NAME;
        if (locale != null) {
            documentName += locale.toString();
        }
        try {
            for (ResourceInfo resourceInfo : list) {
                /**
                 * Don't output the .list hash resource to the folder hash!
                 */
                if (FOLDER_HASH_RESOURCE_NAME.equals(resourceInfo.getName().getName())) {
                    continue;
                }

                /**
                 * Compute the document hash when it is not present.
                 */
                if (resourceInfo.getContentHash() == null) {
                    // The computed hash is used only for this entry's output. The element in the
                    // list is replaced locally and nothing is written back.
                    String hash = mResourceProvider.getStorage().computeDocumentHash(resourceInfo.getFullName(),
                            resourceInfo.getResourceType());
                    resourceInfo = new ResourceInfo(resourceInfo.getDocumentId(), resourceInfo.getBase(),
                            resourceInfo.getName(), resourceInfo.getTitle(), resourceInfo.getDescription(),
                            resourceInfo.getResourceType(), resourceInfo.getVersionNumber(), resourceInfo.getChangeDate(),
                            hash);
                }
                writer.appendResource(resourceInfo);
            }

            // Only direct subfolders are listed. Each one contributes the first FOLDER_HASH
            // resource named ".list" plus the locale suffix, if any; a subfolder without one adds
            // no entry.
            FolderName[] subfolders = mResourceProvider.listSubfolders(folder, false);
            for (FolderName subfolder : subfolders) {
                ArrayList<ResourceInfo> listResource = new ArrayList<ResourceInfo>();
                mResourceProvider.listProjectResources(new ResourceInfoCollection(listResource), subfolder, null,
                        ResourceType.FOLDER_HASH, null, false, null);
                for (ResourceInfo resourceInfo : listResource) {
                    if (documentName.equals(resourceInfo.getName().getName())) {
                        writer.appendFolder(subfolder, resourceInfo);
                        break;
                    }
                }
            }
        } finally {
            // Flushing in finally pushes the writer's buffered text into out; without it the
            // stored content could be incomplete.
            writer.flush();
        }

        Content content = new Content(out.toInputStream());
        // The content is dumped line by line at level 5, only when detail logging and trace are
        // both on.
        if (mDetailLog && Debug.isTraceEnabled()) {
            InputStreamReader data = new InputStreamReader(out.toInputStream(), "UTF-8");
            BufferedReader reader = new BufferedReader(data);
            String s;
            while ((s = reader.readLine()) != null) {
                Debug.message(s, 5);
            }
        }
        // The resource is stored but not committed. The caller must pass the returned handle to
        // commitResourceChanges, as computeHashes does.
        return mResourceProvider.getStorage().storeResource(new DocumentName(folder, documentName), null, null,
                ResourceType.FOLDER_HASH, content.getMainContentStream(), null, null, -1L, null);
    }
}
