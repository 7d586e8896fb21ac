/*
 * Holds an ordered list of item ids and compares groups by their content. equals ignores order,
 * hashCode uses only the count so it agrees with equals, and compareTo orders groups by their
 * comma-joined text.
 */
package de.dorrevia.mtext.workbench.common.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the item ids of a virtual group (view) and
 * converts them into different formats
 */
public class VirtualGroupItems implements Comparable<VirtualGroupItems>
{
	private List<String> mGroupItemsIds = new ArrayList<String>();

	
	public VirtualGroupItems(List<String> items)
	{
		mGroupItemsIds.addAll(items);
	}
	
	public VirtualGroupItems()
	{
		
	}
	
	public void appendId(String id)
	{
		mGroupItemsIds.add(id);
	}
	
	public void removeId(String id)
	{
		mGroupItemsIds.remove(id);
	}
	
	/**
	 * Joins ids with commas and no spaces, so [a, b, c] gives "a,b,c" and an empty list gives an
	 * empty string.
	 */
	public String getIdsInWritableFormat()
	{
		StringBuffer sb = new StringBuffer("");
		for (Iterator<String> iterator = mGroupItemsIds.iterator(); iterator.hasNext();)
		{
			String id = iterator.next();
			sb.append(id);
			if (iterator.hasNext())
				sb.append(","); //$NON-NLS-1$
		}		
		return sb.toString();
	}
	
	public List<String> getGroupItemsIds()
	{
		// Returns the internal list itself, so changes made through it change this object.
		return mGroupItemsIds;
	}

	@Override
	public String toString() 
	{
		return "AbstractVirtualGroupData[groupItemsIds=" + mGroupItemsIds + "]";
	}	
	@Override
	public boolean equals(Object obj) 
	{
		boolean equals = false;
		if (obj instanceof VirtualGroupItems)
		{
			boolean equalItems = true;
			VirtualGroupItems other = (VirtualGroupItems)obj;
			//check lengths first
			StringNullableComparator comparator = StringNullableComparator.getInstance();
			if (mGroupItemsIds.size() == other.mGroupItemsIds.size())
			{			
				List<String> myIds = new ArrayList<String>(mGroupItemsIds);
				List<String> otherIds = new ArrayList<String>(other.mGroupItemsIds);
				// Sorting copies makes the comparison independent of order while keeping
				// duplicates, so [b, a] equals [a, b] but [a, a] does not equal [a, b]. The stored
				// lists stay unsorted.
				Collections.sort(myIds, comparator);
				Collections.sort(otherIds, comparator);
				for(int i=0; equalItems && i<myIds.size(); i++)
				{
					equalItems = comparator.compare(myIds.get(i), otherIds.get(i))==0;
				}				
			}
			else
			{
				equalItems = false;
			}			
			equals = equalItems;
		}	
		return equals;
	}
	@Override
	public int hashCode() 
	{
		return mGroupItemsIds.size();
	}

	@Override
	public int compareTo(VirtualGroupItems o) 
	{
		// A null argument sorts this object first.
		if (o==null)
			return -1;
		
		int res = 0;
		String myItems = getIdsInWritableFormat();
		String otherItems = o.getIdsInWritableFormat();
		res = myItems.compareTo(otherItems);
		return res;
	}	
}
