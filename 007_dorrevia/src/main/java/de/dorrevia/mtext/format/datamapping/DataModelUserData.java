package de.dorrevia.mtext.format.datamapping;

/**
 * Objects of type DataModelUserData can be set as user data on nodes of the base
 * DOM document that are involved in data mapping. This data contains the applied data
 * model.
 */
public class DataModelUserData
{
	/**
	 * The data model applied to the DOM node. It can be replaced through setNode.
	 */
	private DataModel mNode;
	
	public DataModelUserData(DataModel aNode)
	{
		mNode = aNode;
	}
	
	public DataModel getNode()
	{
		return mNode;
	}
	
	public void setNode(DataModel aNode)
	{
		mNode = aNode;
	}
}
