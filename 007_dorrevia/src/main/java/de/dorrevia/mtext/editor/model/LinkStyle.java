/*
 * Optional underline flag and color for links, either of which may be null; getAsString and
 * toString both give toMTextString's form, and parse reads that form back through
 * CommandParameterParser.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;

/**
 * Link style: link color and underline.
 * 
 */
public class LinkStyle implements IPropertyValue {
	
	private Boolean mUnderlined;
	private Color mColor;

	
	public LinkStyle() {
	}
	
	public LinkStyle(Boolean underlined, Color color) {
		mUnderlined = underlined;
		mColor = color;
	}
	
	@Override
	public String getAsString() {
		return toMTextString();
	}
	
	@Override
	public String toString() {
		return toMTextString();
	}
	

	/**
	 * @see IPropertyValue#toMTextString()
	 */
	@Override
	public String toMTextString() {
		if (mUnderlined == null && mColor == null) {
			return "";
		}
		
		StringBuilder result = new StringBuilder();
		if (mUnderlined != null) {
			result.append("("+mUnderlined.toString());
		}
		if (mColor != null) { 
			// The color opens the bracket only when no flag was written: true with color c gives
			// "(true,c)", color alone "(c)", and the flag alone "(true)".
			result.append((result.length() == 0 ? "(" : ",") + mColor.getAsString()+")");
		}
		else { 
			result.append(")");
		}
		
		return result.toString();
	}
	
	
	public Boolean isUnderlined() {
		return mUnderlined;
	}
	
	public Color getColor() {
		return mColor;
	}


	/*
	 * Helper method for parsing a link style from its string form.
	 */
	public static Object parse(String value) {
		CommandParameterParser parser = new CommandParameterParser();
		parser.reset(MTextCommand.UNKNOWN, value, value, 0);
		return parser.parseLinkStyle(value);
	}

}
