/*
 * Extends FontInformation with a bitmask of style bits marked undefined, kept alongside the
 * defined style bits in mAttributes. The mask is carried through copying, through newInstance and
 * through clearChangedAttributes, which marks every style bit on which two fonts disagree. The
 * isUndefined and setUndefined pairs test, set or clear single bits of it, and isCompletelyDefined
 * combines the mask with checks on size, color and font name.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.FontStyle;

public class ExtendedFontInformation extends FontInformation {

	/**
	 * Zero means no style is undefined; each bit lines up with a style bit of mAttributes, e.g. 1
	 * bold, 2 italic, 4 underline.
	 */
	private int mUndefinedAttributes;
	
	public ExtendedFontInformation() {
		mUndefinedAttributes = 0;
	}
	
	public ExtendedFontInformation(FontData font) {
		super(font);
		mUndefinedAttributes = 0;
	}
	
	/**
	 * Copies the mask only from another ExtendedFontInformation; a plain FontInformation source
	 * starts with an empty mask.
	 */
	public ExtendedFontInformation(FontInformation font) {
		super(font);
		if(font instanceof ExtendedFontInformation) {
			mUndefinedAttributes = ((ExtendedFontInformation)font).getUndefinedAttributes();
		} else {
			mUndefinedAttributes = 0;
		}
	}

	public ExtendedFontInformation(String fontName, String fontFamily, String mtextName, double pointSize, 
			Color color, Color bgColor, int attributes, int lineSpacing, int density, boolean initDefaults,
			int undefinedAttributes) {
		super(fontName, fontFamily, mtextName, pointSize, color, bgColor, attributes, lineSpacing, density, null, null,
				initDefaults);
		mUndefinedAttributes = undefinedAttributes;
	}

	/**
	 * Creates a new extended font information object with the specified parameters.
	 * 
	 * @param fontName the font name
	 * @param fontFamily the font family
	 * @param mtextName the mtext name
	 * @param pointSize the font point size
	 * @param color the text color
	 * @param bgColor the text background color
	 * @param attributes the text attributes
	 */
	public ExtendedFontInformation(String fontName, String fontFamily, String mtextName, double pointSize, 
			Color color, Color bgColor, int attributes) {
		// Does not set the mask, so it keeps the int default of 0.
		super(fontName, fontFamily, mtextName, pointSize, color, bgColor, attributes);
	}
	
	public ExtendedFontInformation(String fontName, String fontFamily, String mtextName, double pointSize, 
			Color color, Color bgColor, int attributes, int lineSpacing, int density, String hyperlink, String styleName, 
			boolean initDefaults, int undefinedAttributes) {
		super(fontName, fontFamily, mtextName, pointSize, color, bgColor, attributes, lineSpacing, density, hyperlink, styleName, 
				initDefaults);
		mUndefinedAttributes = undefinedAttributes;
	}

	public int getUndefinedAttributes() {
		return mUndefinedAttributes;
	}
	
	/**
	 * Combines the given bits with the mask through FontStyle.setStyles, unlike
	 * setUndefinedAttribute, which replaces the whole mask.
	 */
	public void setUndefinedAttributes(int attribute) {
		mUndefinedAttributes = FontStyle.setStyles(mUndefinedAttributes, attribute);
	}
	
	public void setUndefinedAttribute(int attribute) {
		// Replaces the mask with the low twelve bits of the argument, e.g. 0x1005 becomes 0x005;
		// every bit used by the single-style accessors below lies within this range.
		mUndefinedAttributes = attribute & 0xfff;
	}
	
	public void clearUndefinedAttributes(int styles) {
		mUndefinedAttributes = FontStyle.clearStyles(mUndefinedAttributes, styles);
	}

	@Override
	protected FontInformation newInstance(String fontName, String fontFamily, String mtextName, double pointSize, Color color,
			Color bgColor, int attributes, int lineSpacing, int density, String hyperlink, String styleName) {
		// Copies made through the superclass factory keep the current mask and are built with
		// initDefaults false.
		return new ExtendedFontInformation(fontName, fontFamily, mtextName, pointSize, color, bgColor, attributes,
				lineSpacing, density, hyperlink, styleName, false, mUndefinedAttributes);
	}

	@Override
	public void clearChangedAttributes(FontData other) {
		// Style bits that differ are found with XOR and added to the mask before the superclass
		// call, using mAttributes as it was before that call: with mAttributes 3 (bold and italic)
		// and other style 1 (bold), XOR gives 2 and italic becomes undefined. Bits already
		// undefined are not cleared here.
		if(mAttributes != other.getStyle()) {
			int tmp = mAttributes ^ other.getStyle();
			
			mUndefinedAttributes |= tmp;
		}
		super.clearChangedAttributes(other);
	}
	
	@Override
	public void clearChangedAttributes(FontInformation other) {
		// Same marking as the FontData overload, for a FontInformation source.
		if(mAttributes != other.getStyle()) {
			int tmp = mAttributes ^ other.getStyle();
			
			mUndefinedAttributes |= tmp;
		}
		super.clearChangedAttributes(other);
	}
	
	private boolean hasUndefinedStyle(int attribute) {
		return FontStyle.hasStyle(mUndefinedAttributes, attribute);
	}
	
	public boolean isUndefinedBold() {
		return hasUndefinedStyle(1);
	}

	public void setUndefinedBold(boolean value) {
		if (value) {
			setUndefinedAttributes(1);
		} else {
			clearUndefinedAttributes(1);
		}
	}
	
	public boolean isUndefinedItalic() {
		return hasUndefinedStyle(2);
	}
	
	public void setUndefinedItalic(boolean value) {
		if(value) {
			setUndefinedAttributes(2);
		} else {
			clearUndefinedAttributes(2);
		}
	}
	
	public boolean isUndefinedUnderlined() {
		return hasUndefinedStyle(4);
	}
	
	public void setUndefinedUnderlined(boolean value) {
		if(value) {
			setUndefinedAttributes(4);
		} else {
			clearUndefinedAttributes(4);
		}
	}
	
	public boolean isUndefinedStrikedOut() {
		return hasUndefinedStyle(256);
	}
	
	public void setUndefinedStrikedOut(boolean value) {
		if(value) {
			setUndefinedAttributes(256);
		} else {
			clearUndefinedAttributes(256);
		}
	}
	
	public boolean isUndefinedReversed() {
		return hasUndefinedStyle(8);
	}
	
	public void setUndefinedReversed(boolean value) {
		if(value) {
			setUndefinedAttributes(8);
		} else {
			clearUndefinedAttributes(8);
		}
	}

	public boolean isUndefinedSubscript() {
		return hasUndefinedStyle(32);
	}

	public void setUndefinedSubscript(boolean value) {
		if(value) {
			setUndefinedAttributes(32);
		} else {
			clearUndefinedAttributes(32);
		}
	}

	public boolean isUndefinedSuperscript() {
		return hasUndefinedStyle(64);
	}
	
	public void setUndefinedSuperscript(boolean value) {
		if(value) {
			setUndefinedAttributes(64);
		} else {
			clearUndefinedAttributes(64);
		}
	}

	public boolean isUndefinedHidden() {
		return hasUndefinedStyle(1024);
	}

	public void setUndefinedHidden(boolean value) {
		if(value) {
			setUndefinedAttributes(1024);
		} else {
			clearUndefinedAttributes(1024);
		}
	}

	public boolean isUndefinedDisableLinebreaks() {
		return hasUndefinedStyle(2048);
	}

	public void setUndefinedDisableLinebreaks(boolean value) {
		if(value) {
			setUndefinedAttributes(2048);
		} else {
			clearUndefinedAttributes(2048);
		}
	}

	/**
	 * Needs an empty mask, a positive point size and a non-null color and font name; a size of 0
	 * makes a font incomplete even with every style defined.
	 */
	public boolean isCompletelyDefined() {
		return mUndefinedAttributes == 0 && getPointSize() > 0.0 && getColor() != null &&
				getFontName() != null;
	}
}
