/*
 * Tree node of a provisioning result, a name and a string value with ordered children, which
 * DataProvisioning parses into node values and matches to child nodes by name and position.
 */
package de.dorrevia.mtext.tonic.data.provisioning;

import java.util.ArrayList;
import java.util.List;

public class DataProvisioningResultNode
{
	private final String mName;
	private final String mValue;
	private final List<DataProvisioningResultNode> mChildren = new ArrayList<>();
	
	public DataProvisioningResultNode(String name, String value, Iterable<DataProvisioningResultNode> children)
	{
		super();
		mName = name;
		mValue = value;
		// A null source gives no children; any other is copied, and add appends later.
		if ( children != null )
		{
			for (DataProvisioningResultNode n: children)
				mChildren.add(n);
		}
	}

	public String getName()
	{
		return mName;
	}

	public String getValue()
	{
		return mValue;
	}

	public Iterable<DataProvisioningResultNode> getChildren()
	{
		return mChildren;
	}
	
	public void add(DataProvisioningResultNode child)
	{
		mChildren.add(child);
	}
}
