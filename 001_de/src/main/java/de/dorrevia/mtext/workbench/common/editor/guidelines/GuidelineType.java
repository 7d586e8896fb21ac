package de.dorrevia.mtext.workbench.common.editor.guidelines;

import de.dorrevia.mtext.workbench.common.Messages;

/**
 * The type of a guideline can either be horizontal or vertical.
 * 
 */
public enum GuidelineType
{
	HORIZONTAL,
	VERTICAL;

	/**
	 * @return The localized name of this type.
	 */
	public String getLocalizedName()
	{
		String itemName = this.name();
		// Looks up keys such as "GuidelineType.VERTICAL" in Messages.
		String result = Messages.getString("GuidelineType." + itemName);
		return result;
	}

	/**
	 * Returns the type that is the inverse of this type.
	 * 
	 * @return The inverse type.
	 */
	public GuidelineType getInvertType()
    {
		// With only two values, anything that is not HORIZONTAL is VERTICAL and maps to
		// HORIZONTAL.
		if (HORIZONTAL.equals(this))
        {
			return VERTICAL;
        }
		return HORIZONTAL;
    }
}
