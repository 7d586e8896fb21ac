/*
 * Describes one resource in a search result: a DocumentName built from a path and a name, plus a
 * title and a description, with getters annotated for the serializer. The two comparators are left
 * out of GWT builds and order entries with a locale collator, one by title falling back to name,
 * the other by description falling back to the same.
 */
package de.dorrevia.mtext.tonic.resource;

import com.google.gwt.core.shared.GwtIncompatible;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class SearchTreeResourceInfo
{
    private final DocumentName mName;
    private final String mTitle;
    private final String mDescription;


	public SearchTreeResourceInfo(String path, String name, String title, String description)
	{
		// The path string becomes a FolderName, and getPath and getFolder read it back from mName.
		mName = new DocumentName(FolderName.fromPath(path), name);
        mTitle = title;
        mDescription = description;
    }
    
    @de.dorrevia.mtext.tonic.serialize.annotations.Attribute
    public String getName()
    {
        return mName.getName();
    }

    public DocumentName getFullName()
    {
        return mName;
    }

    @de.dorrevia.mtext.tonic.serialize.annotations.Attribute
    public String getPath()
    {
        return mName.getFolder();
    }

    @de.dorrevia.mtext.tonic.serialize.annotations.Attribute
    public String getTitle()
    {
        return mTitle;
    }

    @de.dorrevia.mtext.tonic.serialize.annotations.Attribute
    public String getDescription()
    {
        return mDescription;
    }


	public FolderName getFolder()
	{
		return mName.getFolderName();
	}


	public FolderName getBase()
	{
		// The project folder that contains this resource's folder.
		return mName.getFolderName().getProjectFolder();
	}


	@Override
	public String toString()
	{
		return mName + " (" + mDescription + ')';
	}


	@GwtIncompatible("Not used in GWT")
	public static class ResourceNameComparator implements
													   Comparator<SearchTreeResourceInfo>
	{
		private Collator mCollator;
		private boolean mAsc;

		public ResourceNameComparator(Locale locale, boolean asc)
		{
			// One collator per comparator, reused for every comparison.
			mCollator = Collator.getInstance(locale);
			mAsc = asc;
		}

		@Override
		public int compare(SearchTreeResourceInfo o1, SearchTreeResourceInfo o2)
		{
			String first = getValue(o1);
			String second = getValue(o2);
			return compareValue(first, second);
		}

		private int compareValue(String first, String second)
		{
			// Descending order swaps the operands rather than negating the result.
			return mAsc ? mCollator.compare(first, second) : mCollator.compare(second, first);
		}

		protected String getValue(SearchTreeResourceInfo o)
		{
			// The title is used when Utils.isNotEmpty accepts it, otherwise the name.
			return Utils.isNotEmpty(o.getTitle()) ? o.getTitle() : o.getName();
		}
	}


	@GwtIncompatible("Not used in GWT")
	public static class DescriptionComparator extends ResourceNameComparator
			implements Comparator<SearchTreeResourceInfo>
	{

		public DescriptionComparator(Locale locale, boolean asc)
		{
			super(locale, asc);
		}

		@Override
		protected String getValue(SearchTreeResourceInfo o)
		{
			// Any non-null description, even an empty one, is used as it is; only a null
			// description falls back to title or name.
			if (o.getDescription() != null)
				return o.getDescription();
			else
				return super.getValue(o);
		}
	}
}
