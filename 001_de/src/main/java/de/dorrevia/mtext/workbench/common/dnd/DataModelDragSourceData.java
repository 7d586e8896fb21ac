package de.dorrevia.mtext.workbench.common.dnd;

import de.dorrevia.mtext.format.datamapping.DataModelNode;

import org.eclipse.core.resources.IFile;

/**
 * Drag data carrying a data model node and the file it belongs to
 */
public class DataModelDragSourceData
{
    private DataModelNode mDataModelNode; /* of Type DataElement or DataGroup */
    private IFile mDataModelFile;

    /**
     * Plain holder passed as drop event data. Neither argument is checked, and both are handed
     * unchanged to the command factories.
     */
    public DataModelDragSourceData(DataModelNode dataModelNode, IFile dataModelFile)
    {
        mDataModelNode = dataModelNode;
        mDataModelFile = dataModelFile;
    }

    public DataModelNode getDataModelNode()
    {
        return mDataModelNode;
    }

    public IFile getDataModelFile()
    {
        return mDataModelFile;
    }
}
