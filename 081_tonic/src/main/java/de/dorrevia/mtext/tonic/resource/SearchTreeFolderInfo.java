/*
 * Describes one folder in a search result: its name, its description and two flags, with getters
 * annotated for the serializer. FolderNameComparator orders such entries by name or by description
 * with a locale collator and is left out of GWT builds.
 */
package de.dorrevia.mtext.tonic.resource;

import com.google.gwt.core.shared.GwtIncompatible;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class SearchTreeFolderInfo
{
    private final String mName;
    private final String mDescription;
    private boolean mIsParentFolder;
	private boolean mIsContainsResources;
    
    
    public SearchTreeFolderInfo(String name, String description, Boolean parentFolder, Boolean containsResources)
    {
        mName = name;
        mDescription = description;
		// Null flags mean false.
		mIsParentFolder = parentFolder == null ? false : parentFolder;
		mIsContainsResources = containsResources == null ? false : containsResources;
    }
    
    @de.dorrevia.mtext.tonic.serialize.annotations.Attribute
    public String getName()
    {
        return mName;
    }

    @de.dorrevia.mtext.tonic.serialize.annotations.Attribute
    public String getDescription()
    {
        return mDescription;
    }

    @de.dorrevia.mtext.tonic.serialize.annotations.Attribute
    public boolean isParentFolder()
    {
        return mIsParentFolder;
    }

    @de.dorrevia.mtext.tonic.serialize.annotations.Attribute
	public boolean isContainsResources()
	{
		return mIsContainsResources;
	}


	@Override
	public String toString()
	{
		return mName + " (" + mDescription + ')';
	}

	@GwtIncompatible("Not used in GWT")
	public static final class FolderNameComparator implements Comparator<SearchTreeFolderInfo>
	{
		private Locale mLocale;
		private final boolean mSortOnDescription;
		private boolean mAsc;

		public FolderNameComparator(Locale locale, boolean sortOnDescription, boolean asc)
		{
			mLocale = locale;
			mSortOnDescription = sortOnDescription;
			mAsc = asc;
		}

		@Override
		public int compare(SearchTreeFolderInfo o1, SearchTreeFolderInfo o2)
		{
			// A collator is fetched on every comparison. Nulls compare as empty strings, so they
			// come first in ascending order, and asc false swaps the operands. Example: sorting
			// "b", null and "a" on description ascending gives null, "a", "b".
			Collator collator = Collator.getInstance(mLocale);
			String s1 = mSortOnDescription ? o1.getDescription() : o1.getName();
			String s2 = mSortOnDescription ? o2.getDescription() : o2.getName();
			if (s1 == null)
				s1 = "";
			if (s2 == null)
				s2 = "";
			return mAsc ? collator.compare(s1, s2) : collator.compare(s2, s1);
		}
	}
}
