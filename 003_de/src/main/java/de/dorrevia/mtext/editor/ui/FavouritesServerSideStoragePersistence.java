/*
 * Persists a tree of favourites in a server-side system folder and reads it back. Writing walks
 * the model tree recursively: it stores modified favourites, creates missing folders and collects
 * stale documents and folders in deletion lists. Those lists are processed only after the whole
 * subtree has been written. Reading rebuilds the tree from the server folders and adds
 * ServerSideFavourite items, which fetch their content lazily on first access. After each load and
 * each write, the server version of the folders read or changed is cached in mFolderVersions, and
 * isChanged compares that cache with the current server versions.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IFolderVersioningProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.common.ISystemFolder;
import de.dorrevia.mtext.editor.device.Shortcut;
import de.dorrevia.mtext.editor.model.ClipboardFormat;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * An implementation of {@link FavouritesPersistence} that stores Favorites in
 * a system folder on server.
 * 
 */
public class FavouritesServerSideStoragePersistence implements FavouritesPersistence {
    /**
     * System folder that holds the "Personal" and "Group" subtrees in the user-specific load and
     * store paths; loadAll and load without a user read it as a whole.
     */
    private final ISystemFolder mRoot;

    /**
     * Folder name mapped to the server version last seen after loading or after this instance's
     * own writes; isChanged checks these entries, and deleteFolder drops entries for removed
     * folders.
     */
    private final HashMap<FolderName, Long> mFolderVersions = new HashMap<>();

    public FavouritesServerSideStoragePersistence(ISystemFolder root) {
        mRoot = root;
    }

    @Override
    public void store(FavouriteRootFolder folder, IResourceProvider provider) throws OperationFailedException {
        // Deletions for the personal subtree are gathered here so that they run once, after that
        // subtree is fully written.
        List<FolderDeletion> folderDeletions = new ArrayList<>();
        List<DocumentDeletion> documentDeletions = new ArrayList<>();
        for (int i = 0; i < folder.getChildCount(); i++) {
            FavouriteFolder next = folder.getChild(i);
            // Child 0 of the root is treated as the personal folder and is stored under
            // Personal/<ident>; every later child is a group folder stored under Group/<ident>.
            if (i == 0) {
                // personal favous.
                ISystemFolder personalRoot = mRoot.getFolderByName("Personal", provider);
                // Uses the shared deletion lists instead of storeAll, so personal deletions wait
                // for performDeletions below.
                storeAllInternal(next, personalRoot.getFolderByName(next.getIdent(), provider), provider, null,
                        folderDeletions,
                        documentDeletions);
            }
            else {
                // group favos.
                storeAll(next, mRoot.getFolderByName("Group", provider).getFolderByName(next.getIdent(), provider),
                        provider, null);
            }
        }
        // Personal deletions run only here; group deletions were already performed inside each
        // storeAll call.
        performDeletions(provider, folderDeletions, documentDeletions);
        // Reached only when no OperationFailedException was thrown, so a failed write leaves the
        // model flagged as modified.
        folder.setModified(false);
    }

    /**
     * Computes a description for an {@link Favourite} based on its position in
     * a {@link FavouriteFolder}.
     * 
     * @param index
     *            the index of the favorite in its folder.
     * 
     * @return the description to store.
     */
    private String computeDescription(int index) {
        // Encodes the position as lowercase hex left-padded with zeros to five digits, for example
        // index 26 gives "1a" and then "0001a", so that plain string comparison in sort restores
        // the numeric order.
        String hex = Integer.toHexString(index);
        StringBuilder result = new StringBuilder();
        // Pads only while the hex string is shorter than five characters; longer strings are
        // appended unchanged.
        for (int i = hex.length(); i < 5; i++) {
            result.append('0');
        }
        result.append(hex);
        return result.toString();
    }

    /**
     * Ensures that contents of all children of a folder is loaded in the model.
     */
    private void ensureContentLoaded(FavouriteFolder folder, IResourceProvider provider) {
        // Calling getContentType on a ServerSideFavourite triggers checkLoaded, which pulls the
        // server content into memory and drops the server reference.
        for (int i = 0; i < folder.getItemCount(); i++) {
            Favourite fav = folder.getItem(i);
            fav.getContentType(provider);
        }
        for (int i = 0; i < folder.getChildCount(); i++) {
            ensureContentLoaded(folder.getChild(i), provider);
        }
    }

    /**
     * Writes all favourites underneath the given {@link FavouriteFolder} to
     * server.
     * 
     * @param root
     *            the persistent folder to write.
     * @param progress
     *            An progress callback. It is called for each folder saved. The
     *            parameter show the actual sub folder saved. May be null if no
     *            progress feedback is desired.
     * @param provider
     *            the resource provider to use.
     * @throws OperationFailedException
     */
    public boolean storeAll(FavouriteFolder folder, ISystemFolder root, IResourceProvider provider,
            Consumer<FavouriteFolder> progress) throws OperationFailedException {
        // Returns true only if the given folder itself was changed; changes in nested folders do
        // not affect the result.
        List<FolderDeletion> folderDeletions = new ArrayList<>();
        List<DocumentDeletion> documentDeletions = new ArrayList<>();
        boolean result = storeAllInternal(folder, root, provider, progress, folderDeletions, documentDeletions);
        // Deletions run after all writes, so content that is still only on the server has already
        // been read into the model.
        performDeletions(provider, folderDeletions, documentDeletions);
        return result;
    }

    private void performDeletions(IResourceProvider provider, List<FolderDeletion> folderDeletions,
            List<DocumentDeletion> documentDeletions) throws OperationFailedException {
        // Skips the versioning lookup entirely when nothing is scheduled.
        if (!folderDeletions.isEmpty() || !documentDeletions.isEmpty()) {
            // process deletions.
            HashSet<ISystemFolder> modifiedRoots = new HashSet<>();
            // Documents are removed before folders; each parent folder is recorded once in the
            // set.
            for (DocumentDeletion del : documentDeletions) {
                del.getRoot().deleteDocument(del.getDocument(), provider);
                modifiedRoots.add(del.getRoot());
            }
            // deleteFolder removes the folder's documents and subfolders first, then the folder
            // itself in its parent.
            for (FolderDeletion del : folderDeletions) {
                deleteFolder(del.getRoot(), del.getFolder(), provider);
                modifiedRoots.add(del.getRoot());
            }
            // Re-caches the version of every parent touched by a deletion, so that isChanged does
            // not report this instance's own deletions as external changes.
            for (ISystemFolder f : modifiedRoots) {
                updateLocalFolderVersion(f, mRoot.getVersioningProvider(provider));
            }
        }
    }

    /**
     * A folder scheduled for removal, together with the parent folder it must be deleted from.
     */
    private static class FolderDeletion {
        private final ISystemFolder mRoot;

        private final ISystemFolder mFolder;

        FolderDeletion(ISystemFolder root, ISystemFolder folder) {
            mRoot = root;
            mFolder = folder;
        }

        ISystemFolder getRoot() {
            return mRoot;
        }

        ISystemFolder getFolder() {
            return mFolder;
        }
    }

    /**
     * A favourite document scheduled for removal, together with the folder that holds it.
     */
    private static class DocumentDeletion {
        private final ISystemFolder mRoot;

        private final ResourceInfo mDocument;

        DocumentDeletion(ISystemFolder root, ResourceInfo document) {
            mRoot = root;
            mDocument = document;
        }

        ISystemFolder getRoot() {
            return mRoot;
        }

        ResourceInfo getDocument() {
            return mDocument;
        }
    }

    private boolean storeAllInternal(FavouriteFolder folder, ISystemFolder root, IResourceProvider provider,
            Consumer<FavouriteFolder> progress, List<FolderDeletion> folderDeletions,
            List<DocumentDeletion> documentDeletions)
            throws OperationFailedException {
        // Tracks only changes to this folder's own documents and direct subfolders; the results of
        // the recursive calls are ignored.
        boolean modified = false;

        HashSet<String> favoNames = new HashSet<>();
        // Descriptions are rewritten from the current item order before anything is stored, so
        // that the stored description carries the position for a later sort.
        for (int i = 0; i < folder.getItemCount(); i++) {
            Favourite favo = folder.getItem(i);
            favo.setDescription(computeDescription(i));
        }

        // check favourites
        ArrayList<Favourite> dropped = new ArrayList<Favourite>();
        // Every item name is collected, including items later dropped, before the server listing
        // is compared against the model.
        for (int i = 0; i < folder.getItemCount(); i++) {
            Favourite favo = folder.getItem(i);
            favoNames.add(favo.getName());
            // A modified favourite is stored completely; an unmodified one whose description
            // changed gets only a description update.
            if (favo.isModified()) {
                ClipboardFormat contentType = favo.getContentType(provider);
                if (contentType != null) {
                    // store it.
                    try {
                        // The document is a Content holding the ".DSC " header bytes plus two
                        // entries: the raw favourite bytes under /favo and the MIME type of its
                        // format under /format, which checkLoaded reads back.
                        Content content = new Content(".DSC ".getBytes("UTF-8"));
                        content.setEntry("/favo", favo.getContents(provider));
                        content.setEntry("/format", contentType.getMime().getBytes("UTF-8"));
                        DocumentName documentName = new DocumentName(root.getName(), favo.getName());
                        root.storeContent(documentName, ResourceType.FAVOURITE, null, favo.getDescription(), content,
                                provider);
                        modified = true;
                    }
                    catch (UnsupportedEncodingException e) {
                        // unlikely but do not save in this case.
                    }
                }
                else {
                    // remove this favourite if desciption and contents are not
                    // available.
                    dropped.add(favo);
                }
            }
            else if (favo.isDescriptionModified()) {
                // The document is addressed by the server folder name plus the favourite name,
                // matching the name used when storing the full content.
                DocumentName documentName = new DocumentName(root.getName(), favo.getName());
                root.storeDescription(documentName, ResourceType.FAVOURITE, favo.getDescription(), provider);
                modified = true;
            }
        }
        // Favourites whose content type could not be determined are removed from the model after
        // the loop, so the index-based loop above is not disturbed.
        for (Favourite favourite : dropped) {
            folder.removeItem(favourite);
        }

        // Delete all unknown items.
        ResourceInfo[] documents = root.getDocuments(ResourceType.FAVOURITE, provider);
        // Any server favourite document whose name matches no model item is scheduled for
        // deletion.
        for (int i = 0; i < documents.length; i++) {
            ResourceInfo document = documents[i];
            DocumentName name = document.getName();
            if (!favoNames.contains(name.getName())) {
                // schedule deletion of the item.
                documentDeletions.add(new DocumentDeletion(root, document));
                modified = true;
            }
        }

        // check children.
        // First schedule deletion of subfolders no longer requested.
        ISystemFolder[] existing = root.getSubfolders(provider);
        // Holds the names of the model's child folders; after the loop below it contains only the
        // names that have no server folder yet.
        HashSet<String> requested = new HashSet<String>();
        for (int i = 0; i < folder.getChildCount(); i++) {
            requested.add(folder.getChild(i).getName());
        }
        // Server subfolders without a matching model child are scheduled for deletion; matched
        // names are struck from requested.
        for (ISystemFolder f : existing) {
            String subfolder = f.getName().getLastPathElement();
            if (!requested.contains(subfolder)) {
                folderDeletions.add(new FolderDeletion(root, f));
                modified = true;
            }
            else {
                requested.remove(subfolder);
            }
        }

        // For a newly created folder, the favourites are loaded into memory and then flagged
        // modified so that the recursive call below writes all of them into the empty server
        // folder; nested folders of it are created when that recursion finds them missing.
        for (String missing : requested) {
            // add remaining folders. Try to create them.
            root.createFolder(missing, provider);
            modified = true;
            // childByName is expected to find the child, because the name came from this folder's
            // own children.
            FavouriteFolder missingFldr = folder.childByName(missing);
            // ensure we have contents available. They may have been deleted.
            ensureContentLoaded(missingFldr, provider);
            for (int i = 0; i < missingFldr.getItemCount(); i++) {
                Favourite fav = missingFldr.getItem(i);
                fav.setModified(true);
            }
        }

        // Recurses into every model child, including folders just created, using the same deletion
        // lists so that all deletions wait for the caller.
        for (int i = 0; i < folder.getChildCount(); i++) {
            FavouriteFolder next = folder.getChild(i);
            ISystemFolder nextRoot = root.getFolderByName(next.getName(), provider);
            storeAllInternal(next, nextRoot, provider, progress, folderDeletions, documentDeletions);
        }

        // The version is re-read after this folder's own writes, so that isChanged reports only
        // changes made by others.
        if (modified) {
            // store back version because we modified the folder.
            updateLocalFolderVersion(root, mRoot.getVersioningProvider(provider));
        }
        // Progress is reported after all subfolders, so a parent is reported after its children.
        if (progress != null) {
            progress.accept(folder);
        }
        return modified;
    }

    private void deleteFolder(ISystemFolder root, ISystemFolder folder, IResourceProvider provider)
            throws OperationFailedException {
        // first clear contents.
        ResourceInfo[] documents = folder.getDocuments(ResourceType.GENERIC, provider);
        // Empties the folder and its subfolders bottom-up before deleting the folder itself in its
        // parent.
        for (ResourceInfo resourceInfo : documents) {
            folder.deleteDocument(resourceInfo, provider);
        }
        // then recursively call all subfolders.
        ISystemFolder[] subs = folder.getSubfolders(provider);
        for (ISystemFolder subfolder : subs) {
            deleteFolder(folder, subfolder, provider);
        }
        // finally delete in parent.
        root.deleteFolder(folder.getName().getLastPathElement(), provider);
        // Forgets the cached version so that isChanged no longer checks the removed folder.
        mFolderVersions.remove(folder.getName());
    }

    @Override
    public FavouriteRootFolder load(ExtendedDocumentUserInformation currentUser, IResourceProvider provider)
            throws OperationFailedException {
        // With a user, only the personal folder named by the user's GUID and the group folders
        // matching the user's roles are loaded; without a user, the whole root tree is loaded as
        // personal with no permission checks.
        FavouriteRootFolder result = new FavouriteRootFolder();
        IFolderVersioningProvider versioning = mRoot.getVersioningProvider(provider);
        if (currentUser != null) {
            String guid = currentUser.getGuid();
            // Add personal favourites folder.
            load(result, mRoot.getFolderByName("Personal", provider),
                    UI.getInstance().getLocalizator().getString("PERSONAL_FAVOURITES"), guid, versioning, true,
                    provider, null);

            ISystemFolder groupRoot = mRoot.getFolderByName("Group", provider);
            ISystemFolder[] groups = groupRoot.getSubfolders(provider);
            // Role names are mapped to folder names with getRoleFolder, so group folders must be
            // named the same way.
            String[] roles = currentUser.getUserRoles();
            HashSet<String> userRoles = new HashSet<>();
            for (String role : roles) {
                userRoles.add(getRoleFolder(role));
            }
            for (ISystemFolder group : groups) {
                String folderName = group.getName().getLastPathElement();
                // Group folders are loaded with personal set to false, so the access rights of
                // each folder decide what is listed.
                if (userRoles.contains(folderName)) {
                    load(result, groupRoot, folderName, folderName, versioning, false, provider, null);
                }
            }
        }
        else {
            // The root's direct items are sorted here; the loaded subfolders are not sorted by
            // this path.
            load(result, mRoot, versioning, true, provider, null);
            // and sort personal entries.
            sort(result);
        }
        return result;
    }

    /**
     * Loads all contents in the given {@link IResourceProvider} to a
     * {@link FavouriteRootFolder}.
     * 
     * @param currentUser
     *            the passed {@link ExtendedDocumentUserInformation}.
     * @param progress
     *            An progress callback. It is called for each folder loaded. The
     *            parameter show the actual sub folder loaded. May be null if no
     *            progress feedback is desired.
     * @param provider
     *            the resource provider to use.
     * 
     * @return the loaded {@link FavouriteRootFolder}.
     * @throws OperationFailedException
     */
    public FavouriteRootFolder loadAll(ExtendedDocumentUserInformation currentUser, IResourceProvider provider,
            Consumer<FavouriteFolder> progress) throws OperationFailedException {
        // Loads the whole tree below the root, like load without a user, but reports each loaded
        // subfolder to progress.
        FavouriteRootFolder result = new FavouriteRootFolder();
        IFolderVersioningProvider versioning = mRoot.getVersioningProvider(provider);
        load(result, mRoot, versioning, true, provider, progress);
        // and sort personal entries.
        sort(result);
        return result;
    }

    /**
     * Builds a role name that is valid as a folder name by replacing each disallowed character
     * with '_', keeping the length; '/' is always replaced, so "a/b" becomes "a_b" if DocumentName
     * allows the letters.
     */
    private String getRoleFolder(String roleName) {
        StringBuilder result = new StringBuilder(roleName.length());
        for (int i = 0; i < roleName.length(); i++) {
            char c = roleName.charAt(i);
            if (!DocumentName.isAllowedCharacter(false, true, c) || c == '/') {
                result.append('_');
            }
            else {
                result.append(c);
            }
        }
        return result.toString();
    }

    private void load(FavouriteFolder result, ISystemFolder root, String folderName, String folderId,
            IFolderVersioningProvider versioning, boolean personal, IResourceProvider provider,
            Consumer<FavouriteFolder> progress) throws OperationFailedException {
        // Loads one top-level folder: folderId selects the server folder and becomes the model
        // ident, while folderName becomes the visible name.
        ISystemFolder folder = root.getFolderByName(folderId, provider);
        AccessRights accessRights = folder.getAccessRights();
        // A group folder is added only if the user may list its documents or its subfolders; a
        // personal folder is added without that check.
        if (personal || accessRights.isPermissionGranted(AccessPermission.LIST_DOCUMENTS)
                || accessRights.isPermissionGranted(AccessPermission.LIST_FOLDERS)) {
            FavouriteFolder personalFolder = new FavouriteFolder(folderId, folderName, "", null, accessRights);
            result.addChild(personalFolder);
            load(personalFolder, folder, versioning, personal, provider, progress);
            // and sort personal entries.
            sort(personalFolder);
        }
    }

    public void sort(FavouriteFolder personalFolder) {
        // Orders by the stored description, with null descriptions first, which reproduces the
        // zero-padded positions written by computeDescription.
        personalFolder.sort(new Comparator<Favourite>() {
            @Override
            public int compare(Favourite o1, Favourite o2) {
                String dsc1 = o1.getDescription();
                String dsc2 = o2.getDescription();
                if (dsc1 == null) {
                    return dsc2 == null ? 0 : -1;
                }
                else if (dsc2 == null) {
                    return 1;
                }
                return dsc1.compareTo(dsc2);
            }
        });
    }

    /**
     * Recursively fills a model folder from a server folder; the permission checks are bypassed
     * when personal is true.
     */
    private void load(FavouriteFolder folder, ISystemFolder root, IFolderVersioningProvider versioning,
            boolean personal, IResourceProvider provider, Consumer<FavouriteFolder> progress)
            throws OperationFailedException {
        // The version is cached before the listing, for every folder visited, even if its access
        // rights allow nothing to be listed.
        updateLocalFolderVersion(root, versioning);
        AccessRights accessRights = root.getAccessRights();
        // Documents and subfolders are gated by separate permissions, so a folder may show items
        // without subfolders or the other way round.
        if (personal || accessRights.isPermissionGranted(AccessPermission.LIST_DOCUMENTS)) {
            ResourceInfo[] documents = root.getDocuments(ResourceType.FAVOURITE, provider);
            for (int i = 0; i < documents.length; i++) {
                ResourceInfo next = documents[i];
                String name = next.getName().getName();
                // The item gets only name and description now; its content stays on the server
                // until first accessed.
                Favourite favo = new ServerSideFavourite(name, name, next.getDescription(), null, root, next);
                // and add new favourite.
                folder.addItem(favo);
            }
        }
        // Each subfolder is filled completely before it is attached and reported to progress.
        if (personal || accessRights.isPermissionGranted(AccessPermission.LIST_FOLDERS)) {
            ISystemFolder[] subs = root.getSubfolders(provider);
            for (int i = 0; i < subs.length; i++) {
                ISystemFolder next = subs[i];
                String name = next.getName().getLastPathElement();
                FavouriteFolder add = new FavouriteFolder(name, name, "", null, next.getAccessRights());
                load(add, next, versioning, personal, provider, progress);
                folder.addChild(add);
                if (progress != null) {
                    progress.accept(add);
                }
            }

        }
    }

    private void updateLocalFolderVersion(ISystemFolder root, IFolderVersioningProvider versioning)
            throws OperationFailedException {
        // With no versioning provider nothing is cached, so isChanged has nothing to compare.
        if (versioning != null) {
            try {
                // Any ProviderException from the version lookup is rethrown wrapped as an
                // OperationFailedException.
                long folderVersion = versioning.getFolderVersion(root.getName(), true);
                mFolderVersions.put(root.getName(), folderVersion);
            }
            catch (ProviderException e) {
                throw new OperationFailedException(e);
            }
        }
    }

    /**
     * Favourite that keeps a link to its server document and loads the content on the first call
     * to getContents or getContentType.
     */
    private static class ServerSideFavourite extends Favourite {
        private ResourceInfo mInfo;
        private ISystemFolder mFolder;

        public ServerSideFavourite(String ident, String name, String description, Shortcut shortcut,
                ISystemFolder folder, ResourceInfo info) {
            super(ident, name, description, shortcut, null, null);
            mFolder = folder;
            mInfo = info;
        }

        /**
         * Loads only while mInfo is set; a successful load goes through setContents, which clears
         * the link, so later calls skip the server.
         */
        private void checkLoaded(IResourceProvider provider) {
            if (mInfo != null) {
                try {
                    Content data = mFolder.loadContent(mInfo, provider);
                    String format = new String(data.getEntry("/format"), "UTF-8");
                    // Reads back the /format and /favo entries written in storeAllInternal.
                    setContents(ClipboardFormat.parseMime(format), data.getEntry("/favo"));
                    // Loading from the server is not an edit, so the item must not be marked for
                    // rewriting.
                    setModified(false);
                }
                catch (UnsupportedEncodingException e) {
                    // unlikely.
                }
                catch (OperationFailedException e) {
                    // On failure the error is only reported and mInfo stays set, so the next
                    // access tries the server again and the getters return whatever the superclass
                    // holds.
                    Debug.reportException("Error reading favourite.", e);
                }
                catch (Content.ContentCompressionException e) {
                    Debug.reportException("Error reading favourite.", e);
                }
            }
        }

        /**
         * {@inheritDoc}
         * This implementation also release access to the lazy loaded
         * server-side document
         */
        @Override
        public void setContents(ClipboardFormat contentType, byte[] contents) {
            // Content set from any source, loaded or user-supplied, cuts the server link, so a
            // later getter never overwrites it with server data.
            super.setContents(contentType, contents);
            mInfo = null;
            mFolder = null;
        }

        @Override
        public byte[] getContents(IResourceProvider provider) {
            checkLoaded(provider);
            return super.getContents(provider);
        }

        @Override
        public ClipboardFormat getContentType(IResourceProvider provider) {
            checkLoaded(provider);
            return super.getContentType(provider);
        }
    }

    @Override
    public boolean isChanged(IResourceProvider resourceProvider) throws OperationFailedException {
        // Returns true on the first cached folder whose current server version differs, and false
        // if none differs or nothing is cached.
        IFolderVersioningProvider provider = mRoot.getVersioningProvider(resourceProvider);
        for (Map.Entry<FolderName, Long> entry : mFolderVersions.entrySet()) {
            try {
                long actualVersion = provider.getFolderVersion(entry.getKey(), false);
                if (actualVersion != entry.getValue()) {
                    return true;
                }
            }
            catch (ProviderException e) {
                throw new OperationFailedException(e);
            }
        }
        return false;
    }
}
