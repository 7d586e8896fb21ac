/*
 * Represents a tab character inside text as a Letter that also remembers the TabStop it aligns to;
 * equality and hashing extend those of Letter with that tab stop, allowing null.
 */
package de.dorrevia.mtext.editor.model;

public class InlineTab extends Letter
	{
	//--------------------------------------------------------------------------
	// Member Fields
	//--------------------------------------------------------------------------
	private final TabStop mTabStop;

	//--------------------------------------------------------------------------
	// Construction
	//--------------------------------------------------------------------------
	public InlineTab(char charCode, FontData font, TabStop tabStop)
		{
		super(charCode, font);
		mTabStop = tabStop;
		}

	//--------------------------------------------------------------------------
	// Methods
	//--------------------------------------------------------------------------
	public TabStop getTabStop()
		{
		return mTabStop;
		}

	@Override
	public int hashCode()
		{
		final int prime = 31;
		int result = super.hashCode();
		// Combines the Letter hash with the tab stop's hash, using 0 for a null tab stop to match
		// the null handling in equals.
		result = prime * result + ( (mTabStop == null) ? 0 : mTabStop.hashCode());
		return result;
		}

	@Override
	public String toString()
		{
		// Renders the tab as its stop position converted from twips, wrapped in angle brackets.
		return "<"
				+ Constants.twipsToMTextX(mTabStop.getPosition(), true) + ">";
		}

	@Override
	public boolean equals(Object obj)
		{
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// The exact class comparison keeps an InlineTab from equalling a Letter or a subclass,
		// even when super.equals accepts it.
		if (getClass() != obj.getClass())
			return false;
		InlineTab other = (InlineTab)obj;
		if (mTabStop == null)
			{
			if (other.mTabStop != null)
				return false;
			}
		else
			{
			if (!mTabStop.equals(other.mTabStop))
				return false;
			}
		return true;
		}
	}
