/*
 * Immutable pairing of a LayoutOccurrence with a layout name. The constructor rejects null for
 * either one. Two instances are equal when the names match by content and the occurrences are the
 * very same object; equals uses == rather than equals for the occurrence.
 */
package de.dorrevia.mtext.api.editor.attachment;

/**
 * Value object representing a layout on a certain occurrence.
 */
public class Layout
{
	private final LayoutOccurrence mOccurrence; 
	private final String mLayoutName;
	
	public Layout(LayoutOccurrence occurrence, String layoutName)
	{
		// Both fields are checked before assignment, so a Layout never holds a null occurrence or
		// name.
		if (occurrence == null) throw new NullPointerException("An occurrence must be set");
		if (layoutName == null) throw new NullPointerException("A layout name must be set");
		
		mOccurrence = occurrence;
		mLayoutName = layoutName;
	}

	public LayoutOccurrence getOccurrence()
	{
		return mOccurrence;
	}

	public String getLayoutName()
	{
		return mLayoutName;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mLayoutName == null) ? 0 : mLayoutName.hashCode());
		result = prime * result + ((mOccurrence == null) ? 0 : mOccurrence.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Layout other = (Layout) obj;
		if (mLayoutName == null)
		{
			if (other.mLayoutName != null)
				return false;
		}
		else if (!mLayoutName.equals(other.mLayoutName))
			return false;
		// Compared by identity, while hashCode uses the occurrence's own hashCode.
		if (mOccurrence != other.mOccurrence)
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		return "Layout(" + mOccurrence + "," + mLayoutName + ")";
	}
}
