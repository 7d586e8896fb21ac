/*
 * Turns a document folder into tree-node data for a client and hides subfolders the user should
 * not see. hasAnyRights decides visibility from the folder's own rights, the read-only and
 * write-only flags, a prefix match against the home folder name, or recursively from any visible
 * descendant. buildFolderTreeNode returns only the visible subfolders, each flagged with whether
 * it has visible children. buildDocumentTreeNode pages through the visible subfolders first and
 * then the documents, with one shared offset and limit. listResources sorts a document list and
 * turns one page of it into resource infos, with metadata flattened to strings.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.FolderOrigin;
import de.dorrevia.mtext.client.impl.server.AbstractFolderImpl;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.common.IDocumentInformation;
import de.dorrevia.mtext.editor.common.IDocumentList;
import de.dorrevia.mtext.editor.common.MTextCommonException;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.resource.DocumentFolderAccessRights;
import de.dorrevia.mtext.tonic.resource.DocumentFolderTreeNode;
import de.dorrevia.mtext.tonic.resource.DocumentTreeFolderInfo;
import de.dorrevia.mtext.tonic.resource.DocumentTreeNode;
import de.dorrevia.mtext.tonic.resource.DocumentTreeResourceInfo;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DocumentTreeBuilder
{
    /**
     * When true, a folder granting LIST_DOCUMENTS is visible even without create and write rights.
     */
    private final boolean mShowReadOnly;
    /**
     * When true, a folder granting both CREATE_DOCUMENTS and WRITE_DOCUMENTS is visible without
     * LIST_DOCUMENTS.
     */
    private final boolean mShowWriteOnly;
    /**
     * Only the folder name is kept; null turns off the home-folder rule in hasAnyRights.
     */
    private final FolderName mHomeFolder;
    
    /**
     * Shows read-only folders, hides write-only ones and uses no home folder.
     */
    public DocumentTreeBuilder()
    {
        this(true, false, null);
    }
    
    public DocumentTreeBuilder(boolean showReadOnlyFolders, boolean showWriteOnlyFolders, IDocumentFolder homeFolder)
    {
        mShowReadOnly = showReadOnlyFolders;
        mShowWriteOnly = showWriteOnlyFolders;
        mHomeFolder = homeFolder == null ? null : homeFolder.getFolderName();
    }

    /**
     * Lists a single level of subfolders. The expandable flag of each child comes from checking
     * its own children, so a child's subtree can be walked once by hasAnyRights and again by
     * hasSubfolderRights.
     */
    public DocumentFolderTreeNode buildFolderTreeNode(String path, IDocumentFolder currentFolder)
    {
        List<DocumentFolderTreeNode> folderList = new ArrayList<DocumentFolderTreeNode>();
        int folderCount = currentFolder.getSubfolderCount();
        for (int i = 0; i < folderCount; i++)
        {
            IDocumentFolder subFolder = currentFolder.getSubfolder(i);
            // The cast needs every subfolder to be an AbstractFolder at runtime, otherwise a
            // ClassCastException is thrown.
            if (hasAnyRights(subFolder))
                folderList.add(new DocumentFolderTreeNode(
                        ((AbstractFolder) subFolder).getQualifiedName(), hasSubfolderRights(subFolder)));
        }
        
        return new DocumentFolderTreeNode(path, folderList);
    }
    
    /**
     * Returns true at the first visible direct child; a folder with no subfolders yields false.
     */
    private boolean hasSubfolderRights(IDocumentFolder folder)
    {
        for (int j = 0; j < folder.getSubfolderCount(); j++)
        {
            if (hasAnyRights(folder.getSubfolder(j)))
                return true;
        }
        
        return false;
    }
    
    // Build a document tree that contains no document rights depending on
    // asked folder rights
    public DocumentTreeNode buildDocumentTreeNode(String path, IDocumentFolder currentFolder, int from, int count,
                                                  int orderBy, boolean isAscending, String[] systemMetadata)
                                                        throws MTextCommonException
    {
        List<DocumentTreeFolderInfo> folderInfoList = new ArrayList<DocumentTreeFolderInfo>();
        int folderCount = currentFolder.getSubfolderCount();
        
        // added counts returned folders, tempFrom counts down the visible folders still to skip,
        // start is the index where the page begins, and hiddenCount counts invisible subfolders
        // across the whole list.
        int added = 0;
        int tempFrom = from;
        int start = folderCount;
        int hiddenCount = 0;
        // The offset can only land among the subfolders when there are more subfolders than the
        // offset, and hidden ones do not use it up. For example, with visibility V,H,V,V,V, from 2
        // and count 2, indexes 0 and 2 use up the offset, start becomes 3, indexes 3 and 4 are
        // returned and totalCount is 4.
        if (folderCount > from)
        {
            // For each folder, remove 1 from's field when its rights are valid until reaching from
            // being 0
            for (int i = 0; i < folderCount; i++)
            {
                // We have reached our from, save start of our interval
                if (tempFrom == 0)
                {
                    start = i;
                    break;
                }
                
                if (hasAnyRights(currentFolder.getSubfolder(i)))
                    --tempFrom;
                else
                    ++hiddenCount; // Hidden folder, won't be ever displayed in this node
            }
            // If hidden folders keep the offset from reaching zero, start stays at folderCount and
            // the remainder becomes the document offset; for example, V,H,H with from 2 leaves
            // from 1.
            from = tempFrom;
            
            // Parse all folders until we reach count limit (if any)
            for (int i = start; i < folderCount; i++)
            {
                IDocumentFolder subFolder = currentFolder.getSubfolder(i);
                if (!hasAnyRights(subFolder))
                    ++hiddenCount;
                else
                {
                    folderInfoList.add(new DocumentTreeFolderInfo(subFolder.getName(), null, null));
                    ++added;
                    
                    // A count of zero or less means no limit, so every remaining visible folder is
                    // added.
                    if (count > 0 && added == count)
                    {
                        // Folders past the page are not returned, but hidden ones still count
                        for (int j = i + 1; j < folderCount; j++)
                            if (!hasAnyRights(currentFolder.getSubfolder(j)))
                                ++hiddenCount;
                        break;
                    }
                }
            }
        }
        else
        {
            // All folders are skipped, the remaining offset applies to the documents
            for (int i = 0; i < folderCount; i++)
                if (!hasAnyRights(currentFolder.getSubfolder(i)))
                    ++hiddenCount;
            // Only visible folders use up the offset, so an offset of 5 with two visible folders
            // leaves 3 documents to skip.
            from -= folderCount - hiddenCount;
        }
        
        // Visible subfolders only; documents are added below when the folder allows listing them.
        int totalCount = folderCount - hiddenCount;
        
        List<DocumentTreeResourceInfo> resourceInfoList = Collections.emptyList();
        FolderAccessRights rights = currentFolder.getAccessRights();
        // Documents appear only when the current folder itself grants LIST_DOCUMENTS; otherwise no
        // resources are returned and totalCount covers folders alone.
        if (rights.isPermissionGranted(AccessPermission.LIST_DOCUMENTS)) // Folder rights granted
        {
            IDocumentList documentList = currentFolder.getDocumentList();
            totalCount += documentList.getDocumentCount();
            // Documents fill the slots left on the page. When count is not positive, count - added
            // is not positive either, and listResources then applies no limit.
            if (count <= 0 || added < count)
            {
                // If any folder is on this page, the page began among the folders, so documents
                // start at their first entry; otherwise the remaining offset applies.
                int documentsFrom = added > 0 ? 0 : from;
                resourceInfoList = listResources(((AbstractFolder) currentFolder).getQualifiedName(),
                                                 documentList, documentsFrom, count - added, orderBy,
                                                 isAscending, systemMetadata);
            }
        }
        
        // -1 is sent when no subfolders request timestamp is available
        Date initialRequestTimestamp = ((AbstractFolderImpl) currentFolder).getSubfoldersRequestTimestamp();
        
        // Add access rights only for returned folder going to the client,
        // omitted when null
        DocumentFolderAccessRights accessRights = null;
        if (currentFolder.getOrigin() == FolderOrigin.physical)
        {
            // Only physical folders can have access rights displayed
            accessRights = convertRights(rights);
        }
        
        return new DocumentTreeNode(path, folderInfoList, resourceInfoList, totalCount,
                                    initialRequestTimestamp == null ? -1L
                                            : initialRequestTimestamp.getTime(),
                                    accessRights);
    }
    
    /**
     * Maps permissions by constant name. Each local permission needs a same-named API constant,
     * else valueOf throws IllegalArgumentException, and API permissions with no local counterpart
     * are dropped.
     */
    public static DocumentFolderAccessRights convertRights(FolderAccessRights rights)
    {
        ArrayList<DocumentFolderAccessRights.AccessPermission> permissions =
                new ArrayList<DocumentFolderAccessRights.AccessPermission>();
        for (DocumentFolderAccessRights.AccessPermission p : DocumentFolderAccessRights.AccessPermission.values())
        {
            if (rights.isPermissionGranted(AccessPermission.valueOf(p.name())))
                permissions.add(p);
        }
        
        DocumentFolderAccessRights accessRights = new DocumentFolderAccessRights(permissions);
        return accessRights;
    }
    
    /**
     * A folder is visible when it grants LIST_DOCUMENTS and either read-only folders are shown or
     * it also grants create and write. It is also visible when write-only folders are shown and it
     * grants create and write, or when the home folder name starts with its name. Otherwise, with
     * LIST_FOLDERS granted, it is visible if any subfolder is, found by recursing through the
     * subtree.
     */
    private boolean hasAnyRights(IDocumentFolder folder)
    {
        FolderAccessRights rights = folder.getAccessRights();
        boolean create = rights.isPermissionGranted(AccessPermission.CREATE_DOCUMENTS);
        boolean write = rights.isPermissionGranted(AccessPermission.WRITE_DOCUMENTS);
        
        if (rights.isPermissionGranted(AccessPermission.LIST_DOCUMENTS) &&
            (mShowReadOnly || (create && write)))
        {
            return true;
        }
        else if (mShowWriteOnly && create && write)
            return true;
        else if (mHomeFolder != null &&
                 mHomeFolder.getName().startsWith(folder.getFolderName().getName()))
        {
            // The plain string prefix test keeps the home folder, and any folder whose name is a
            // prefix of it, visible whatever its rights.
            return true;
        }
        else
        {
            if (rights.isPermissionGranted(AccessPermission.LIST_FOLDERS) &&
                (folder.getSubfolderCount() > 0))
            {
                // Need to traverse subfolders recursively
                int cnt = folder.getSubfolderCount();
                for (int i = 0; i < cnt; i++)
                    if (hasAnyRights(folder.getSubfolder(i)))
                        return true;
            }
        }
        return false;
    }

    /**
     * Takes documents starting at index from of the possibly sorted list, and at most count of
     * them when count is positive. For each document, the system metadata named in metaNames is
     * returned in that same order.
     */
    public List<DocumentTreeResourceInfo> listResources(String folderName,
                                                        IDocumentList documentList, int from,
                                                        int count, int orderBy,
                                                        boolean isAscending, String[] metaNames)
                                                                                                throws MTextCommonException
    {
        documentList.iterator(); // Need to initialize the list first, before sorting and iterating
                                 // it
        if (orderBy != 0)
            documentList.sort(orderBy, isAscending);
        
        // An orderBy of 0 skips sorting, so the page follows the list's current order.
        Iterator<IDocumentInformation> it = documentList.iterator(from);
        int added = 0;
        List<DocumentTreeResourceInfo> result = new ArrayList<DocumentTreeResourceInfo>();
        while (it.hasNext())
        {
            IDocumentInformation documentInfo = it.next();
            
            List<String> meta;
            if (metaNames.length > 0)
            {
                meta = new ArrayList<String>();
                for (String metaName : metaNames)
                {
                    // Strings pass through, principals become their name, and any other value,
                    // including null, becomes an empty string, so meta has one entry per requested
                    // name.
                    Object systemMetadata = documentInfo.getSystemMetadata(metaName);
                    // Force client system metadata to be a simple string
                    if (systemMetadata instanceof String)
                        meta.add((String) systemMetadata);
                    else if (systemMetadata instanceof Principal)
                        meta.add(((Principal) systemMetadata).getName());
                    else
                        meta.add("");
                }
            }
            else
                // Optimize for empty metadata names list
                meta = Collections.emptyList();
            
            // The creation, modification and print principals may be null; they are passed on as
            // null names.
            result.add(new DocumentTreeResourceInfo(
                    documentInfo.getName().getFolderName().getName(),
                    documentInfo.getDocumentName(), documentInfo.getDocumentDescription(),
                    documentInfo.getCreationTimestamp(),
                    getPrincipalName(documentInfo.getCreationPrincipal()),
                    documentInfo.getLastModifiedTimestamp(),
                    getPrincipalName(documentInfo.getLastModifiedPrincipal()),
                    documentInfo.getLastPrintedTimestamp(),
                    getPrincipalName(documentInfo.getLastPrintedPrincipal()), meta));
            
            ++added;
            
            if (count > 0 && added == count)
                break;
        }
        
        return result;
    }
    
    /**
     * Gives null for a null principal instead of failing.
     */
    private String getPrincipalName(Principal principal)
    {
        return (principal == null ? null : principal.getName());
    }
}
