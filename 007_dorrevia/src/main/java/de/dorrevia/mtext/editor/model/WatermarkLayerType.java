/*
 * The three layers a watermark can sit on; in text and property output each is written as the
 * camel-case form of its constant name.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.prop.CamelCaseUtils;

public enum WatermarkLayerType implements IPropertyValue
{
	BACKGROUND,
	BEHIND_TEXT,
	ABOVE_TEXT;

	@Override
	public String getAsString() 
	{
		return this.toMTextString();
	}

	@Override
	public String toMTextString() {
		return CamelCaseUtils.toCamelCase(this.name());
	}

	/**
	 * Compares the input case-insensitively with each layer's camel-case form and returns null
	 * when none matches, including for null input.
	 */
	public static WatermarkLayerType fromString(String value)
	{
		if (BACKGROUND.getAsString().equalsIgnoreCase(value))
			return BACKGROUND;
		else if (BEHIND_TEXT.getAsString().equalsIgnoreCase(value))
			return BEHIND_TEXT;
		else if (ABOVE_TEXT.getAsString().equalsIgnoreCase(value))
			return ABOVE_TEXT;
		
		return null;
	}
	
	public static String[] getNames()
	{
		return new String[] {
				BACKGROUND.toMTextString(),
				BEHIND_TEXT.toMTextString(),
				ABOVE_TEXT.toMTextString() };
	}
	
	@Override
	public String toString() {
		return this.toMTextString();
	}
}
