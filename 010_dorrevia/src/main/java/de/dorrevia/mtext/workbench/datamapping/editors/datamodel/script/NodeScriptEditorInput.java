package de.dorrevia.mtext.workbench.datamapping.editors.datamodel.script;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Input of the script editor nested in a data model editor: the script file of a data model node.
 * FileEditorInput compares inputs by file, so inputs for the same file with different nodes count
 * as equal.
 */
public class NodeScriptEditorInput extends FileEditorInput
{
    private final DataModelNode mNode;
    private final IDataModelEditor mDataModelEditor;

    /**
     * @param file the file which holds the node's script
     * @param node the node whose script is edited, may be null
     * @param dataModelEditor the editor holding the script editor
     */
    public NodeScriptEditorInput(IFile file, DataModelNode node, IDataModelEditor dataModelEditor)
    {
        super(file);
        mNode = node;
        mDataModelEditor = dataModelEditor;
    }

    public DataModelNode getNode()
    {
        return mNode;
    }

    public IDataModelEditor getDataModelEditor()
    {
        return mDataModelEditor;
    }
}
