package de.dorrevia.mtext.workbench.datamapping.views;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.MetadataNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Grouping node titled mTitle that holds only the MetadataNode children of the given node. With
 * isUserNode true it keeps non-system nodes, with false it keeps system nodes. Other child types
 * are dropped.
 */
public class VirtualDataModelNode
{
	List<DataModelNode> mChildren = new ArrayList<DataModelNode>();
	private String mTitle;
		
	public VirtualDataModelNode(String title, DataModelNode dataModelNode, boolean isUserNode)
	{
		mTitle = title;
		
		for(DataModelNode child : dataModelNode.childrenToArray())
		{
			if(child instanceof MetadataNode)
			{
				if(((MetadataNode)child).isSystemNode() != isUserNode)
				{
					mChildren.add(child);
				}
			}
		}
	}

	public String getTitle()
	{
		return(mTitle);
	}
	
	/**
	 * Returns all children of the model node as array.
	 * 
	 * @return The array of children or an empty array (never null!).
	 */
	public Object[] childrenToArray()
	{
		// Returns a new array on each call, so callers cannot change mChildren through it.
		return mChildren.toArray();
	}
}
