/*
 * Turns an update package's content into a browsable folder tree, built once in the constructor.
 * Entries from update lists 0 and 1 are each filed under the folder named by their zip folder
 * path, creating missing folders on the way.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.clientserver.updates.UpdateInfo;
import de.dorrevia.mtext.clientserver.updates.UpdateList;
import de.dorrevia.mtext.clientserver.updates.UpdatePackageContent;
import de.dorrevia.mtext.internalapi.activation.UpdateFolder;
import de.dorrevia.mtext.internalapi.activation.UpdatePackageContentStructure;

import java.util.Iterator;

public class UpdatePackageContentStructureImpl implements UpdatePackageContentStructure {
     
    UpdatePackageContent mContent;
    UpdateFolderImpl mRoot;
    
    UpdatePackageContentStructureImpl(UpdatePackageContent content) {
        mContent = content;
        parseContent();
    }
    
    private void parseContent()
    {
        // The root has neither parent nor name, so its qualified name is empty.
        mRoot = new UpdateFolderImpl(null, null);
         
        UpdateList list = mContent.getUpdateList(0);
        addResources(list);
        list = mContent.getUpdateList(1);
        addResources(list);
    } 
    
    private void addResources(UpdateList list)
    {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            UpdateInfo info = (UpdateInfo)it.next();
            String path = info.getZipFolderNoPrefix();
            UpdateFolderImpl folder = mRoot.findFolderByPath(path);
            // A missing path is created and then looked up again to get the leaf folder; an entry
            // whose path is empty or only separators is added to the root itself.
            if (folder == null) { 
                mRoot.createSubPath(path);
                folder = mRoot.findFolderByPath(path);
            } 
            if (folder != null) {
                folder.addResource(info);
            }
        }    
    }

    public UpdateFolder getFolderTreeRoot()
    {
        return mRoot;
    }
}
