/*
 * Manages favourites and favourite folders, which are kept as documents of type TONIC_FAVOURITE
 * and as subfolders below the favourites root folder, on behalf of the server's current user. Most
 * public operations build a SystemFolder for that root and resolve a path below it with
 * findFolder. They then check the resolved folder's access rights for the permission they need,
 * and read, store, rename, delete or move content through the shared resource provider. findFolder
 * and getOrderedSubfolders hide other users' personal folders and any group folder that does not
 * match one of the user's role folder names. A failed lookup or a missing permission ends the
 * operation quietly, with null, no change, or an empty result.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.MTextUser;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.client.impl.server.MTextServerImpl;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.common.ISystemFolder;
import de.dorrevia.mtext.editor.common.SystemFolder;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.resource.DocumentFolderAccessRights;
import de.dorrevia.mtext.tonic.resource.FavouriteFolderInfo;
import de.dorrevia.mtext.tonic.resource.FavouriteFolderResource;
import de.dorrevia.mtext.tonic.resource.FavouriteInfo;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds no state per request besides the server and the provider given to the constructor, so
 * every call reads the current user and their roles from the server again.
 */
public class FavouritesHandler {

    /**
     * Base name for new favourites; storeNewFavourite appends a counter when this name is already
     * used in the target folder.
     */
    private static String DEFAULT_FAVOURITE_NAME = "Favourite";
    private static String DEFAULT_FAVOURITE_FOLDER_NAME = "FavouriteFolder";

    /**
     * Supplies the current user, their locale-independent GUID and their roles; several methods
     * cast it to MTextServerImpl or MTextImpl.
     */
    private MTextServer mMTextServer;
    private IResourceProvider mResourceProvider;

    public FavouritesHandler(MTextServer mTextServer, IResourceProvider resourceProvider) {
        mMTextServer = mTextServer;
        mResourceProvider = resourceProvider;
    }

    /**
     * funciton for finding folder or subfolder
     *
     * @param path
     * @return {@link SystemFolder}
     */

    public SystemFolder findFolder(String path, SystemFolder root) throws OperationFailedException {
        // Walks the path one element at a time from root, and returns null as soon as an element
        // is missing or not visible to the user. Below the group folder, an element must equal one
        // of the user's role folder names. Below the personal folder, it must equal the current
        // user's GUID. For example, with roles giving {"Sales"}, the path "Group\Sales\Q1" passes
        // the group check, but "Group\Hr" returns null before any subfolder is read.
        SystemFolder parentFolder = root;

        // Computed once before the loop, because the same role set is checked at every group
        // level.
        Set<String> userRoles = getUserRoleFolders();

        FolderName folder = FolderName.fromPath(path);

        for (String folderElement : folder.getPathElements()) {
            // Only the immediate parent's name is checked, so deeper folders below an allowed role
            // or GUID folder are matched by name alone.
            if (parentFolder.getName().equals(FolderName.FAVOURITES_GROUP_FOLDER)) {
                if (userRoles == null || !userRoles.contains(folderElement)) {
                    return null;
                }
            } else if (parentFolder.getName().equals(FolderName.FAVOURITES_PERSONAL_FOLDER)) {
                if (mMTextServer.getCurrentUser() == null ||
                        !folderElement.equals(mMTextServer.getCurrentUser().getGuid())) {
                    return null;

                }
            }
            // Subfolders are matched on their last path element only, and the first match wins.
            final ISystemFolder[] subfolders = parentFolder.getSubfolders(mResourceProvider);

            SystemFolder nextFolder = null;

            for (ISystemFolder subfolder : subfolders) {
                if (folderElement.equals(subfolder.getName().getLastPathElement())) {
                    nextFolder = (SystemFolder) subfolder;
                    break;
                }
            }
            if (nextFolder == null) {
                return null;
            }
            // The matched subfolder becomes the parent for the next path element; an empty path
            // therefore returns root itself.
            parentFolder = nextFolder;
        }
        return parentFolder;
    }

    /**
     * function for getting sub folders of provided folder
     *
     * @param parentFolder
     * @return List<ISystemFolder>
     */
    public List<ISystemFolder> getOrderedSubfolders(SystemFolder parentFolder) throws OperationFailedException {
        // Use the access rights of the parent folder for this list retrieval;
        // the subfolders are not checked individually
        AccessRights accessRights = parentFolder.getAccessRights();
        // The current user's personal folders and the two top folders (personal and group) are
        // listed without any permission check. Any other folder needs LIST_FOLDERS. A folder named
        // like one of the user's roles is also listed when it only has LIST_DOCUMENTS.
        boolean ignorePermision = isPersonal(parentFolder) || isRoot(parentFolder);
        if (!ignorePermision && !accessRights.isPermissionGranted(AccessPermission.LIST_FOLDERS)
                && (!isRoleFolder(parentFolder)
                || !accessRights.isPermissionGranted(AccessPermission.LIST_DOCUMENTS))) {
            return Collections.emptyList();
        }

        List<ISystemFolder> filteredSubfolders = new ArrayList<>();

        final ISystemFolder[] subfolders = parentFolder.getSubfolders(mResourceProvider);

        // Directly below the group folder, only subfolders named like one of the user's role
        // folders are kept; with no roles the list stays empty.
        if (parentFolder.getName().equals(FolderName.FAVOURITES_GROUP_FOLDER)) {
            Set<String> userRoles = getUserRoleFolders();

            if (!userRoles.isEmpty()) {
                for (ISystemFolder subfolder : subfolders) {
                    String folderName = subfolder.getName().getLastPathElement();

                    if (userRoles.contains(folderName)) {
                        filteredSubfolders.add(subfolder);
                    }
                }
            }
        } else if (parentFolder.getName().equals(FolderName.FAVOURITES_PERSONAL_FOLDER)) {
            // Directly below the personal folder, at most one subfolder is kept: the one named
            // after the current user's GUID.
            for (ISystemFolder subfolder : subfolders) {
                if (mMTextServer.getCurrentUser().getGuid().equals(subfolder.getName().getLastPathElement())) {
                    filteredSubfolders.add(subfolder);
                    break;
                }
            }
        } else {
            // Below any other folder, all subfolders are kept without further filtering.
            filteredSubfolders.addAll(Arrays.asList(subfolders));
        }

        // Sorted by last path element with String.compareTo, which is case sensitive, so "Zeta"
        // sorts before "alpha".
        filteredSubfolders.sort(new Comparator<ISystemFolder>() {
            @Override
            public int compare(final ISystemFolder o1, final ISystemFolder o2) {
                return o1.getName().getLastPathElement().compareTo(o2.getName().getLastPathElement());
            }
        });

        return filteredSubfolders;
    }

    /**
     * function for adding favourite to service
     * @param path path of current selected folder
     * @param favouriteData string of json file with favourite data
     * @throws OperationFailedException
     * @throws ContentCompressionException
     * @throws UnsupportedEncodingException
     */

    public String storeNewFavourite(String path, String favouriteData)  throws OperationFailedException, Content.ContentCompressionException, UnsupportedEncodingException {
        // Stores favouriteData as a new favourite in the folder at path and returns the generated
        // name, or null when the folder is not found or lacks CREATE_DOCUMENTS. An empty path or a
        // single backslash means the user's own personal folder, which is created on demand, as it
        // is for any path containing the user's personal folder.
        String guid = mMTextServer.getCurrentUser().getGuid();
        if (path.contains("Personal\\" + guid) || path.isEmpty() || path.equals("\\")){
            ensurePersonalFolderExist(guid);
        }
        SystemFolder favouritesRoot = new SystemFolder((MTextServerImpl) mMTextServer, FolderName.FAVOURITES_ROOT_FOLDER);
        SystemFolder parentFolder;
        // An empty path or a single backslash skips findFolder and goes straight to Personal, then
        // the GUID folder, which the step above has just made sure exists.
        if (!path.isEmpty() && !path.equals("\\")){
            parentFolder = findFolder(path, favouritesRoot);
         } else {
            SystemFolder personalRoot = (SystemFolder) favouritesRoot.getFolderByName("Personal", mResourceProvider);
            parentFolder = (SystemFolder)  personalRoot.getFolderByName(guid, mResourceProvider);
         }

        if (parentFolder != null && parentFolder.getAccessRights().isPermissionGranted(AccessPermission.CREATE_DOCUMENTS)) {
            ResourceInfo[] documents = parentFolder.getDocuments(ResourceType.TONIC_FAVOURITE, mResourceProvider);
            // Chooses the first free name, compared without case, among the folder's favourites.
            // For example, with "favourite" and "Favourite1" already used: the name becomes
            // "Favourite1", which is taken, so the loop sets "Favourite1" again with i raised to
            // 2, then "Favourite2", which is free.
            String newName = DEFAULT_FAVOURITE_NAME;
            if (!Utils.isEmpty(documents)) {
                List<String> usedNames = new ArrayList<>();
                for (ResourceInfo resourceInfo : documents) {
                    usedNames.add(resourceInfo.getName().getName().toLowerCase());
                }
                if (usedNames.contains(newName.toLowerCase())) {
                    int i = 1;
                    newName = newName + i;
                    while (usedNames.contains(newName.toLowerCase())) {
                        newName = DEFAULT_FAVOURITE_NAME + i;
                        i++;
                    }
                }
            }
            // The JSON text is stored as UTF-8 bytes; loadFavourites decodes it with the same
            // charset.
            Content content = new Content(favouriteData.getBytes("UTF-8"));
            DocumentName documentName = new DocumentName(parentFolder.getName(), newName);
            // Both null arguments are passed through to storeContent unchanged.
            parentFolder.storeContent(documentName, ResourceType.TONIC_FAVOURITE, null,null, content, mResourceProvider);
            return newName;
        }
        return null;
    }


    /**
     * Returns the favourites stored directly in the folder at path, each with its name and its
     * content decoded as UTF-8 text, and no subfolders. The list is empty when there is no current
     * user, path is null or empty, the folder is not found, or the folder is neither the user's
     * personal one nor grants LIST_DOCUMENTS.
     */
    public FavouriteFolderResource loadFavourites(String path) throws OperationFailedException {
            MTextUser currentUser = mMTextServer.getCurrentUser();

            List<FavouriteInfo> favourites = new ArrayList<>();
            if (currentUser != null) {
                SystemFolder favouritesRoot = new SystemFolder((MTextServerImpl) mMTextServer, FolderName.FAVOURITES_ROOT_FOLDER);
                if (path != null && path.length() > 0) {
                    SystemFolder parentFolder = findFolder(path, favouritesRoot);
                    if (parentFolder != null) {
                        // The user's own personal folders are read without checking
                        // LIST_DOCUMENTS.
                        boolean ignorePermision = isPersonal(parentFolder);
                        AccessRights accessRights = parentFolder.getAccessRights();
                        if (ignorePermision || accessRights.isPermissionGranted(AccessPermission.LIST_DOCUMENTS)) {
                            ResourceInfo[] documents = parentFolder.getDocuments(ResourceType.TONIC_FAVOURITE, mResourceProvider);
                            for (ResourceInfo resourceInfo : documents) {
                                // Each favourite's content is loaded separately, so a folder with
                                // n favourites causes n loads.
                                Content data = parentFolder.loadContent(resourceInfo, mResourceProvider);
                                favourites.add(new FavouriteInfo(resourceInfo.getName().getName(), new String(data.getMainContentBytes(), StandardCharsets.UTF_8)));
                            }
                        }
                    }
                }
            }
            return new FavouriteFolderResource(path, Collections.EMPTY_LIST, favourites);
    }

    /**
     * Renames a favourite by reading its content, deleting the document and storing the same
     * content under the new name in the same folder. favouritePath is the full document name, and
     * its folder part is resolved below the favourites root. Nothing happens if the folder, the
     * CREATE_DOCUMENTS permission or a favourite with that exact, case-sensitive name is missing.
     */
    public void updateFavouriteName(String favouritePath, String name) throws OperationFailedException {
        DocumentName favouriteDocumentName = new DocumentName(favouritePath);
        String path = favouriteDocumentName.getFolder();
        SystemFolder favouritesRoot = new SystemFolder((MTextServerImpl) mMTextServer, FolderName.FAVOURITES_ROOT_FOLDER);
        SystemFolder favouriteFolder = findFolder(path, favouritesRoot);
        if (favouriteFolder != null  && favouriteFolder.getAccessRights().isPermissionGranted(AccessPermission.CREATE_DOCUMENTS)) {
            ResourceInfo[] documents = favouriteFolder.getDocuments(ResourceType.TONIC_FAVOURITE, mResourceProvider);
            ResourceInfo favouriteResourceInfo = null;
            if (Utils.isNotEmpty(documents)) {
                for (ResourceInfo resourceInfo : documents) {
                    if (resourceInfo.getName().getName().equals(favouriteDocumentName.getName())) {
                        favouriteResourceInfo = resourceInfo;
                        break;
                    }
                }
                if (favouriteResourceInfo != null) {
                    // The content is loaded before the delete, because it would no longer be
                    // readable from the store afterwards.
                    Content content = favouriteFolder.loadContent(favouriteResourceInfo, mResourceProvider);
                    favouriteFolder.deleteDocument(favouriteResourceInfo, mResourceProvider);
                    DocumentName documentName = new DocumentName(favouriteFolder.getName(), name);
                    favouriteFolder.storeContent(documentName, ResourceType.TONIC_FAVOURITE, null,null, content, mResourceProvider);
                }
            }
        }

    }

    /**
     * Deletes every favourite in the folder whose name is in favouritesList, using exact,
     * case-sensitive matching. Names without a matching document are ignored. The folder must
     * grant REMOVE_DOCUMENTS, or nothing is deleted.
     */
    public void deleteFavourites(String favouriteFolderPath, List<String> favouritesList) throws OperationFailedException{
        SystemFolder favouritesRoot = new SystemFolder((MTextServerImpl) mMTextServer, FolderName.FAVOURITES_ROOT_FOLDER);
        SystemFolder favouriteFolder = findFolder(favouriteFolderPath, favouritesRoot);
        if (favouriteFolder != null  && favouriteFolder.getAccessRights().isPermissionGranted(AccessPermission.REMOVE_DOCUMENTS)) {
            ResourceInfo[] documents = favouriteFolder.getDocuments(ResourceType.TONIC_FAVOURITE, mResourceProvider);
            if (Utils.isNotEmpty(documents)) {
                for (ResourceInfo resourceInfo : documents) {
                    if (favouritesList.contains(resourceInfo.getName().getName())){
                        favouriteFolder.deleteDocument(resourceInfo, mResourceProvider);
                    }
                }
            }
        }
    }

    /**
     * Deletes each listed favourite folder together with everything in it. The permission checked
     * is REMOVE_FOLDERS on the folder's parent, not on the folder itself. A path whose parent or
     * folder cannot be found is skipped, and the loop goes on with the next path.
     */
    public void deleteFavouriteFolders(List<String> favouriteFoldersPaths) throws OperationFailedException{
        for (String folderPath : favouriteFoldersPaths){
            // The path lies below the favourites root, as the other favourite routes take it.
            FolderName favouriteFolderName = new FolderName(FolderName.FAVOURITES_ROOT_FOLDER, folderPath);
            // Cuts the root's name off the front of the parent's full name, leaving a path
            // relative to the root in the form that findFolder expects.
            String path = favouriteFolderName.getParentName().getName().substring(FolderName.FAVOURITES_ROOT_FOLDER.getName().length());
            SystemFolder favouritesRoot = new SystemFolder((MTextServerImpl) mMTextServer, FolderName.FAVOURITES_ROOT_FOLDER);
            SystemFolder favouriteFolderParent = findFolder(path, favouritesRoot);
            if (favouriteFolderParent != null  && favouriteFolderParent.getAccessRights().isPermissionGranted(AccessPermission.REMOVE_FOLDERS)) {
                // The folder is looked up by its last path element inside the parent that was
                // checked, so only a direct child can be removed.
                ISystemFolder folder = favouriteFolderParent.getFolderByName(favouriteFolderName.getLastPathElement(), mResourceProvider);
                if (folder != null){
                    deleteFolder(favouriteFolderParent, folder, mResourceProvider);
                }
            }
        }
    }

    /**
     * Deletes depth first. Every document in folder (read with ResourceType.GENERIC) is removed,
     * then each subfolder is removed recursively with folder as its parent, and finally root
     * deletes folder by its last path element, once folder is emptied.
     */
    private void deleteFolder(ISystemFolder root, ISystemFolder folder, IResourceProvider provider) throws OperationFailedException {
        ResourceInfo[] documents = folder.getDocuments(ResourceType.GENERIC, provider);

        for (ResourceInfo resourceInfo : documents) {
            folder.deleteDocument(resourceInfo, provider);
        }

        ISystemFolder[] subs = folder.getSubfolders(provider);
        for (ISystemFolder subfolder : subs) {
            deleteFolder(folder, subfolder, provider);
        }
        root.deleteFolder(folder.getName().getLastPathElement(), provider);
    }

    /**
     * Creates a new subfolder with a generated, unused name under parentFolderPath and returns
     * that name. It returns null when the parent is not found or lacks CREATE_FOLDERS. The user's
     * personal folder is created first when the path lies inside it.
     */
    public String createFavouriteFolder(String parentFolderPath) throws OperationFailedException {
        String guid = mMTextServer.getCurrentUser().getGuid();
        if (parentFolderPath.contains("Personal\\" + guid)){
            ensurePersonalFolderExist(guid);
        }
        SystemFolder favouritesRoot = new SystemFolder((MTextServerImpl) mMTextServer, FolderName.FAVOURITES_ROOT_FOLDER);
        SystemFolder favouriteFolderParent = findFolder(parentFolderPath, favouritesRoot);
        if (favouriteFolderParent != null  && favouriteFolderParent.getAccessRights().isPermissionGranted(AccessPermission.CREATE_FOLDERS)) {
            ISystemFolder[] subfolders = favouriteFolderParent.getSubfolders(mResourceProvider);
            String newName = DEFAULT_FAVOURITE_FOLDER_NAME;
            if (!Utils.isEmpty(subfolders)) {
                List<String> usedNames = new ArrayList<>();
                for (ISystemFolder subfolder : subfolders) {
                    usedNames.add(subfolder.getName().getLastPathElement().toLowerCase());
                }
                // Same numbering as in storeNewFavourite, checked against the existing subfolder
                // names without case. For example, with only "FavouriteFolder" taken, the result
                // is "FavouriteFolder1".
                if (usedNames.contains(newName.toLowerCase())) {
                    int i = 1;
                    newName = newName + i;
                    while (usedNames.contains(newName.toLowerCase())) {
                        newName = DEFAULT_FAVOURITE_FOLDER_NAME + i;
                        i++;
                    }
                }
            }
            favouriteFolderParent.createFolder(newName, mResourceProvider);
            return newName;
        }
        return null;
    }

    /**
     * Renames the folder at folderPath when its parent grants CREATE_FOLDERS; the permission of
     * the folder itself is not checked.
     */
    public void renameFavouriteFolder(String folderPath, String newName) throws OperationFailedException {
        SystemFolder favouritesRoot = new SystemFolder((MTextServerImpl) mMTextServer, FolderName.FAVOURITES_ROOT_FOLDER);
        SystemFolder favouriteFolder = findFolder(folderPath, favouritesRoot);
        if (favouriteFolder != null){
            // findFolder takes the path below the favourites root.
            String parentPath = favouriteFolder.getName().getParentName().getName().substring(FolderName.FAVOURITES_ROOT_FOLDER.getName().length());
            // The parent is resolved through findFolder again, so it is also subject to the
            // visibility rules for personal and group folders.
            SystemFolder favouriteFolderParent = findFolder(parentPath, favouritesRoot);
            if (favouriteFolderParent != null
                    && favouriteFolderParent.getAccessRights().isPermissionGranted(AccessPermission.CREATE_FOLDERS)) {
                favouriteFolder.renameFolder(newName, mResourceProvider);
            }
        }
    }

    /**
     * Returns the subfolders to show for path, with no favourites. For a null path or a single
     * backslash, these are the two top entries: the user's personal folder and the group folder.
     * For any other path, they are the visible, sorted subfolders of the folder found there, or
     * none if it is not found.
     */
    public FavouriteFolderResource loadFavouriteFolder(String path) throws OperationFailedException {
	        List<FavouriteFolderInfo> subfolders = new ArrayList<>();
            SystemFolder favouritesRoot = new SystemFolder((MTextServerImpl) mMTextServer, FolderName.FAVOURITES_ROOT_FOLDER);
            if (path == null || "\\".equals(path)) {
                SystemFolder personalRoot = (SystemFolder)favouritesRoot.getFolderByName("Personal", mResourceProvider);
                String guid = mMTextServer.getCurrentUser().getGuid();
                // Looks for the user's GUID folder below Personal; if none exists, personalRoot
                // stays the Personal folder itself.
                ISystemFolder[] personalSubfolders = personalRoot.getSubfolders(mResourceProvider);
                for (ISystemFolder subfolder : personalSubfolders) {
                    if (subfolder.getName().getLastPathElement().equals(guid)) {
                        personalRoot = (SystemFolder) subfolder;
                        break;
                    }
                }
                // When the GUID folder is missing, both flags are false and the rights come from
                // Personal itself. The entry is always named "Personal\" followed by the GUID,
                // whether or not that folder exists.
                boolean hasSubfolders = personalRoot.getName().getLastPathElement().equals("Personal") ? false : personalRoot.getSubfolders(mResourceProvider).length != 0;
                boolean hasFavourites = personalRoot.getName().getLastPathElement().equals("Personal") ? false : personalRoot.getDocuments(ResourceType.TONIC_FAVOURITE, mResourceProvider).length != 0;
                DocumentFolderAccessRights convertedAccessRights = DocumentTreeBuilder.convertRights(personalRoot.getAccessRights());
                subfolders.add(new FavouriteFolderInfo("Personal\\" + guid, hasSubfolders, hasFavourites, convertedAccessRights));

                SystemFolder groupRoot = (SystemFolder) favouritesRoot.getFolderByName("Group", mResourceProvider);
                // createFavouriteFolderInfo gives null when the group folder is missing, and then
                // only the personal entry is returned.
                FavouriteFolderInfo info = createFavouriteFolderInfo(groupRoot);

                if (info != null) {
                    subfolders.add(info);
                }
            } else {
                SystemFolder parentFolder = findFolder(path, favouritesRoot);
                if (parentFolder != null){
                    List<String> roles = Arrays.asList(((MTextImpl) mMTextServer).getRolesArray());
                    HashSet<String> userRoles = new HashSet<>();
                    for (String role: roles){
                        userRoles.add(getRoleFolder(role));
                    }

                    // Visibility and permission filtering, and sorting, come from
                    // getOrderedSubfolders; a folder without the needed permission gives an empty
                    // list.
                    List<ISystemFolder> subfoldersList = getOrderedSubfolders(parentFolder);
                    for (ISystemFolder subfolder : subfoldersList){
                        FavouriteFolderInfo info = createFavouriteFolderInfo(subfolder);
                        if (info != null) {
                            subfolders.add(info);
                        }
                    }
                }
            }
			return new FavouriteFolderResource(path, subfolders, Collections.EMPTY_LIST);
    }

    /**
     * Builds the listing entry for one folder: its last path element, whether it has subfolders,
     * whether it holds any TONIC_FAVOURITE documents, and its rights converted by
     * DocumentTreeBuilder. A null folder gives null.
     */
    private FavouriteFolderInfo createFavouriteFolderInfo(ISystemFolder folder) throws OperationFailedException {
        if (folder == null) {
            return null;
        }
        ResourceInfo[] documents = folder.getDocuments(ResourceType.TONIC_FAVOURITE, mResourceProvider);
        DocumentFolderAccessRights subFolderAccessRights = DocumentTreeBuilder.convertRights(folder.getAccessRights());
        return new FavouriteFolderInfo(folder.getName().getLastPathElement(), folder.getSubfolders(mResourceProvider).length != 0, documents.length != 0, subFolderAccessRights);
    }

    /**
     * Moves the named favourites from one folder to another, keeping their names. The source must
     * grant REMOVE_DOCUMENTS and the target CREATE_DOCUMENTS. The target is only looked up once at
     * least one requested name exists in the source. Names not found in the source are ignored.
     */
    public void moveFavourites(String sourceFolderPath, String targetFolderPath, List<String> favouritesToMove) throws OperationFailedException{
        SystemFolder favouritesRoot = new SystemFolder((MTextServerImpl) mMTextServer, FolderName.FAVOURITES_ROOT_FOLDER);
        SystemFolder sourceFolder = findFolder(sourceFolderPath, favouritesRoot);
        if (sourceFolder != null && sourceFolder.getAccessRights().isPermissionGranted(AccessPermission.REMOVE_DOCUMENTS)){
            ResourceInfo[] documents = sourceFolder.getDocuments(ResourceType.TONIC_FAVOURITE, mResourceProvider);
            List<ResourceInfo> favouriteResourceInfos = new ArrayList<>();
            if (Utils.isNotEmpty(documents)){
                for (ResourceInfo resourceInfo : documents) {
                    if (favouritesToMove.contains(resourceInfo.getName().getName())) {
                        favouriteResourceInfos.add(resourceInfo);
                    }
                }
                SystemFolder targetFolder = findFolder(targetFolderPath, favouritesRoot);
                if (targetFolder != null && !favouriteResourceInfos.isEmpty()
                        && targetFolder.getAccessRights().isPermissionGranted(AccessPermission.CREATE_DOCUMENTS)) {
                    // Each favourite is loaded, deleted from the source, then stored in the
                    // target. If storing fails part way, the favourites already handled in this
                    // loop are no longer in the source.
                    for (ResourceInfo resourceInfo : favouriteResourceInfos) {
                        Content content = sourceFolder.loadContent(resourceInfo, mResourceProvider);
                        sourceFolder.deleteDocument(resourceInfo, mResourceProvider);

                        DocumentName documentName = new DocumentName(targetFolder.getName(), resourceInfo.getName().getName());
                        targetFolder.storeContent(documentName, ResourceType.TONIC_FAVOURITE, null, null, content, mResourceProvider);
                    }
                }
            }
        }
    }

    /**
     * Creates the user's GUID folder below the personal favourites folder if no subfolder with
     * that exact name exists yet. A null GUID is ignored.
     */
    private void ensurePersonalFolderExist(String guid) throws OperationFailedException {
        if (guid == null){
            return;
        }
        SystemFolder personalFolder = new SystemFolder((MTextServerImpl) mMTextServer, FolderName.FAVOURITES_PERSONAL_FOLDER);

        boolean exist = false;

        // check if own guid folder exist
        ISystemFolder[] subfolders = personalFolder.getSubfolders(mResourceProvider);
        for (ISystemFolder subfolder: subfolders){
            if (guid.equals(subfolder.getName().getLastPathElement())){
                exist = true;
                break;
            }
        }

        if (!exist) {
            personalFolder.createFolder(guid, mResourceProvider);
        }
    }

    /**
     * True when the folder's full name contains "Personal\" followed by the current user's GUID.
     * This matches the GUID folder itself and every folder below it.
     */
    private boolean isPersonal(SystemFolder folder) {
        FolderName folderName = folder.getName();
        String path = folderName.getName();
        String guid = mMTextServer.getCurrentUser().getGuid();
        return path.contains("Personal\\" + guid);
    }

    /**
     * True only for the personal and group top folders themselves, not for folders inside them.
     */
    private static boolean isRoot(SystemFolder folder) {
        FolderName folderName = folder.getName();
        return folderName.equals(FolderName.FAVOURITES_PERSONAL_FOLDER) || folderName.equals(FolderName.FAVOURITES_GROUP_FOLDER);
    }

    /**
     * Maps a role name to a folder name of the same length. Every character that DocumentName
     * rejects, and every '/', becomes '_'. For example, "Sales/EU" becomes "Sales_EU".
     */
    private static String getRoleFolder(String roleName) {
        StringBuilder result =  new StringBuilder(roleName.length());
        for (int i = 0; i < roleName.length(); i++) {
            char c = roleName.charAt(i);
            if (DocumentName.isAllowedCharacter(false, true, c) && c != '/') {
                result.append(c);
            } else {
                result.append('_');
            }
        }
        return result.toString();
    }

    /**
     * The folder names of the current user's roles, see getRoleFolder.
     */
    private Set<String> getUserRoleFolders() {
        HashSet<String> userRoles = new HashSet<>();
        for (String role : ((MTextImpl) mMTextServer).getRolesArray()) {
            userRoles.add(getRoleFolder(role));
        }
        return userRoles;
    }

    /**
     * True when the folder's last path element equals one of the current user's role folder names,
     * wherever the folder lies in the tree.
     */
    private boolean isRoleFolder(SystemFolder folder) {
        Set<String> userRoles = getUserRoleFolders();
        for (String path : userRoles) {
            String lastPathElement = folder.getName().getLastPathElement();
            if (path.equals(lastPathElement)) {
                return true;
            }
        }
        return false;
    }
}
