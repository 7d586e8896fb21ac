/*
 * Finds live data model node instances by a path relative to a fixed root instance, dropping
 * deleted metadata instances and throwing when none remain.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;

import java.util.ArrayList;
import java.util.List;

public class DataModelNodeInstanceProvider implements IDataModelNodeInstanceProvider
{
    private final DataModelNodeInstance mRoot;

    public DataModelNodeInstance getRoot()
    {
        return mRoot;
    }

    public DataModelNodeInstanceProvider(DataModelNodeInstance root)
    {
        mRoot = root;
    }
    
    @Override
    public List<DataModelNodeInstance> getDatamodelInstances(String nodePath) throws DataModelNodeInstanceProviderException
    {
        ArrayList<DataModelNodeInstance> result = new ArrayList<DataModelNodeInstance>();
        // A null path returns an empty list without throwing, unlike a path that has no matches.
        if(nodePath == null)
            return result;
        
        // An empty path searches for the root's own name; otherwise the path "items" under a root
        // named "doc" becomes "doc.items".
        mRoot.findMetadataNode(nodePath.isEmpty() ? mRoot.getName() : String.format("%s.%s", mRoot.getName(), nodePath), -1, result);
        
        // Eliminate deleted instances
        for(int i = 0; i < result.size();)
        if(result.get(i) instanceof MetadataNodeInstance && ((MetadataNodeInstance)result.get(i)).isDeleted())
            result.remove(i);
        else
            i++;
        
        // Check, if result exists
        if(result.isEmpty())
            throw new DataModelNodeInstanceProviderException(String.format("Cannot find '%s' metadata instance.", nodePath));
        
        // Deleted entries were removed in place, with the index advancing only past kept entries,
        // so at least one live instance is returned.
        return result;
    }
}
