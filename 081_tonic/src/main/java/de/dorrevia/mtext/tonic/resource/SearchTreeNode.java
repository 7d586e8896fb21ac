/*
 * Holds one folder's search results: subfolder entries, resource entries, the folder path and a
 * total count. The lists are filled only by the constructor, and sort reorders both in place by
 * name or by description, skipping the work when the same order was used last.
 */
package de.dorrevia.mtext.tonic.resource;

import com.google.gwt.core.shared.GwtIncompatible;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchTreeNode
{
	private final List<SearchTreeFolderInfo> mSubfolders = new ArrayList<>();
    private final List<SearchTreeResourceInfo> mResources = new ArrayList<>();
	private final String mPath;
	private int mTotalLength;
	private int mLastSort;
	private boolean mLastSortAscending;

	public SearchTreeNode(String path)
	{
        this(path, null, null, 0);
	}

 
    public SearchTreeNode(String path, Iterable<SearchTreeFolderInfo> subfolders, 
            Iterable<SearchTreeResourceInfo> resources, int totalLength)
    {
        mPath = path;
		if (subfolders != null)
		{
			for (SearchTreeFolderInfo searchTreeNode : subfolders)
            {
				mSubfolders.add(searchTreeNode);
            }
        }
        mTotalLength = totalLength;
        if (resources != null)
		{
			for (SearchTreeResourceInfo resourceInfo : resources)
            {
                if (resourceInfo != null)
				{
					mResources.add(resourceInfo);
                }
                else
                {
                    // Null resources are dropped, and each one lowers the total. Example:
                    // totalLength 10 with two nulls among the resources gives getTotalLength() 8.
                    mTotalLength--;
                }
            }
		}
	}


	public Iterable<SearchTreeFolderInfo> getSubfolders()
	{
		return mSubfolders;
	}

	
	public Iterable<SearchTreeResourceInfo> getResources()
	{
		return mResources;
	}

	
	public String getPath()
	{
		return mPath;
	}

	
	public int getTotalLength()
	{
		return mTotalLength;
	}


	@Override
	public String toString()
	{
		return mPath + ": " + mSubfolders.size() + " subfolders, " + mResources.size() + " resources";
	}


	/**
	 * @param orderBy 1: name, 2: description
	 */
    @GwtIncompatible("Not used in GWT")
	public void sort(Locale locale, int orderBy, boolean asc)
	{
         // Only 1 (name) and 2 (description) are accepted; any other value leaves the order
         // unchanged.
         if (orderBy != 1 && orderBy != 2)
         {
             return;
         }

		// mLastSort starts at 0, so the first valid call always sorts. Because the lists never
		// change after construction, a repeat of the same order and direction can be skipped.
		if (mLastSort != orderBy || mLastSortAscending != asc)
		{
			mLastSort = orderBy;
			mLastSortAscending = asc;

			mSubfolders.sort(
					new SearchTreeFolderInfo.FolderNameComparator(locale,
																  orderBy == 2, asc));
			// For 1, resources sort by title or name; for 2, they sort by description and fall
			// back to title or name.
			mResources.sort(orderBy == 1
									? new SearchTreeResourceInfo.ResourceNameComparator(
					locale, asc)
									: new SearchTreeResourceInfo.DescriptionComparator(
											locale, asc));
		}
	}
}
