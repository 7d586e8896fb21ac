/*
 * Acts as the root of a document search tree whose child folders come from a
 * DocumentSearchTreeFactory built once from the resource provider, users and locale. The inherited
 * loadSubFolders hook delegates to the private loadSubfolders, which adds each factory folder as a
 * direct child. The root lists no documents of its own: its document list never loads resources.
 * Name lookup searches only the direct children.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.FolderCreationException;
import de.dorrevia.mtext.api.FolderNotFoundException;
import de.dorrevia.mtext.api.FolderOrigin;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.RootFolder;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.misc.ProgressListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DocumentSearchTreeRootImpl extends VirtualFolderImpl implements RootFolder
{
    /**
     * Created once in the constructor and asked for folders on each subfolder load.
     */
    private final DocumentSearchTreeFactory mFactory;
    
    public DocumentSearchTreeRootImpl(MTextImpl mtext, String name, IResourceProvider provider, String[] users, Locale locale)
    {
        super(mtext, name, null, FolderOrigin.documenttree);
        
        mFactory = new DocumentSearchTreeFactory(mtext, provider, users, locale);
    }

    private void loadSubfolders(MTextImpl mtext)
    {
        initSubFolders();
        
        // When the factory returns null, the subfolder list stays as initialized and the request
        // timestamp is not updated.
        List<DocumentSearchTreeFolderImpl> folders = mFactory.loadDocumentSearchTreeFolders();
        
        if (folders != null)
        {
            for (DocumentSearchTreeFolderImpl folder : folders)
            {
                addSubfolderInstance(folder);
            }
            
            setSubfoldersRequestTimestamp(new Date(System.currentTimeMillis()));
        }
    }

    public ResourceType getResourceType()
    {
        return ResourceType.DOCUMENT;
    }

    @Override
    public FolderOrigin getOrigin()
    {
        return FolderOrigin.documenttree;
    }

    @Override
    void loadSubFolders(MTextImpl mtext, AbstractFolderImpl parent)
            throws MTextInstanceClosedException, MTextCommunicationException
    {
        loadSubfolders(mtext);
    }

    @Override
    public DocumentInfoList createDocumentList(MTextImpl mtext, ProgressListener progress, int fetchSize, int sortBy, boolean ascending)
    {
        // Return our own document info list implementation that does no access to the DB server itself.
        return new DocumentInfoList(mtext, this, progress, 3, fetchSize, sortBy, ascending)
        {
            @Override
            protected int loadResourceList(MTextImpl mtext, FolderImpl folder, int filterType,
                    long turnKeyID, int fetchSize, int sortBy, List resultList)
            throws MTextInstanceClosedException, MTextCommunicationException
            {
                // Adds nothing to resultList and reports zero, so the root's document list is
                // always empty.
                return 0;
            }
        };
    }

    /**
     * "\\" returns the root itself. One leading backslash is stripped, and then only exact names
     * of direct children match: "\\Invoices" finds the child "Invoices", while "\\A\\B" looks for
     * a child literally named "A\\B". A miss throws FolderNotFoundException.
     */
    @Override
    public AbstractFolder getFolderByName(String folderName) 
            throws IllegalArgumentException, FolderNotFoundException, MTextInstanceClosedException, MTextCommunicationException
    {
        if ("\\".equals(folderName))
        {
            return this;
        }
        
        if (folderName.startsWith("\\"))
        {
            folderName = folderName.substring("\\".length());
        }
        
        ArrayList subfolderList = getSubfolderList();
        
        for (int i = 0; i < subfolderList.size(); i++)
        {
            AbstractFolder subfolder = (AbstractFolder) subfolderList.get(i);
            
            if (folderName.equals(subfolder.getName()))
            {
                return subfolder;
            }
        }
        
        throw new FolderNotFoundException(MessageFormat.format("Folder \"{0}\" could not be found in document search tree", folderName), null);
    }

    /**
     * The create flag is ignored, so this never creates a folder and throws like the one-argument
     * form when no folder is found.
     */
    public AbstractFolder getFolderByName(String folderName, boolean create) 
            throws IllegalArgumentException, FolderNotFoundException, MTextInstanceClosedException, FolderCreationException, MTextCommunicationException
    {
        return this.getFolderByName(folderName);
    }
}
