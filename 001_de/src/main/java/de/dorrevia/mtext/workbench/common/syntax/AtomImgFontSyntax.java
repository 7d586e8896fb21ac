package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * This syntax keeps information about a .IMG FONT Fx atom.
 */
public final class AtomImgFontSyntax extends AbstractImgSyntax {

	// Attributes
	private int mFontIndex;
	private String mFontFace;
	private int mSize;
	private int mAttributes;
	private Color mColor;
	
	// Constructor.
	public AtomImgFontSyntax(ISyntaxElement parent, ISourceSnippet snippet, int fontIndex, String fontFace,
							 int size, int attributes, Color color) {
		// The unique tag suffix lets several font atoms exist side by side.
		super(parent, snippet, MTextCommand.IMG, "AtomImgFontSyntax" + uniqueTagIdent());
		mFontIndex = fontIndex;
		mFontFace = fontFace;
		mSize = size;
		mAttributes = attributes;
		mColor = color;
		// Font lines go to the snippet top with sort order -1.
		setInsertAt(InsertionPoint.SNIPPET_TOP);
		setSortOrder(-1);
	}

	// Line generation.
	String generateLine() {
		if (isEmpty()) return null;
		StringBuffer result = new StringBuffer();
		// Example: index 2, a face set, size 12, attributes 0 and no color give ".IMG FONT F2",
		// then a space and the formatted face, then " 12".
		result.append(".IMG FONT F");
		result.append(mFontIndex);
		// The face is written only when isSet accepts it.
		result.append(isSet(mFontFace) ? " "+formatImgApposString(mFontFace) : "");
		// Only a positive size is written. Zero or negative leaves the size out.
		result.append((mSize  > 0) ? " "+mSize : "");
		// STYLE is written only for a positive bit field. Zero, or any value with the sign bit
		// set, writes no STYLE.
		result.append((mAttributes  > 0) ? " STYLE="+formatImgFontStyle(mAttributes) : "");
		// The color is passed to formatColor with the "cl" argument, and only when isSet accepts
		// it.
		result.append(isSet(mColor) ? " COLOR="+formatColor(mColor, "cl") : "");
		return result.toString();
	}

	/** The number of the font, written as F<index>. */
	public int getFontIndex() {
		return mFontIndex;
	}
	public boolean isFontIndexChanged(int fontIndex) {
		// Plain int comparison. The same form is used for size and attributes.
		if (mFontIndex != fontIndex)
			return true;
		else
			return false;
	}
	/** The number of the font, written as F<index>. */
	public void setFontIndex(int fontIndex) {
		// A no-op when the index is unchanged. Otherwise the snippet is regenerated before
		// listeners are notified.
		if (isFontIndexChanged(fontIndex)) {
			mFontIndex = fontIndex;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, PROPERTY_FONTINDEX);
		}
	}

	/** The name of the font to use. */
	public String getFontFace() {
		return mFontFace;
	}
	public boolean isFontFaceChanged(String fontFace) {
		if (((mFontFace == null) && (fontFace != null)) ||
			((mFontFace != null) && (!mFontFace.equals(fontFace)))) 
			return true;
		else
			return false;
	}
	/** The name of the font to use. */
	public void setFontFace(String fontFace) {
		if (isFontFaceChanged(fontFace)) {
			mFontFace = fontFace;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, PROPERTY_FONTFACE);
		}
	}

	/** The font size; only written if positive. */
	public int getSize() {
		return mSize;
	}
	public boolean isSizeChanged(int size) {
		if (mSize != size)
			return true;
		else
			return false;
	}
	/** The font size; only written if positive. */
	public void setSize(int size) {
		if (isSizeChanged(size)) {
			mSize = size;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, PROPERTY_SIZE);
		}
	}

	/** Bit field with a bit to be set for each attribute of the font. */
	public int getAttributes() {
		return mAttributes;
	}
	public boolean isAttributesChanged(int attributes) {
		if (mAttributes != attributes)
			return true;
		else
			return false;
	}
	/** Bit field with a bit to be set for each attribute of the font. */
	public void setAttributes(int attributes) {
		if (isAttributesChanged(attributes)) {
			mAttributes = attributes;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, PROPERTY_ATTRIBUTES);
		}
	}

	/** The text color of the font. */
	public Color getColor() {
		return mColor;
	}
	public boolean isColorChanged(Color color) {
		// Null-aware inequality. Clearing the color to null counts as a change.
		if (((mColor == null) && (color != null)) ||
			((mColor != null) && (!mColor.equals(color)))) 
			return true;
		else
			return false;
	}
	/** The text color of the font. */
	public void setColor(Color color) {
		if (isColorChanged(color)) {
			mColor = color;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, PROPERTY_COLOR);
		}
	}

	// == PROPERTY MANAGER ==================================================
	
	boolean isGlobalValue() {
		// Returns false, like the edit field. The default-order and focus atoms return true.
		return false;
	}
	
	/**
	 * Returns the value of the specified property.
	 */
	public Object getPropertyValue(String propertyName) {
		if (PROPERTY_FONTINDEX.equals(propertyName)) 
			return toObject(getFontIndex());
		else if (PROPERTY_FONTFACE.equals(propertyName)) 
			return toObject(getFontFace());
		else if (PROPERTY_SIZE.equals(propertyName)) 
			return toObject(getSize());
		else if (PROPERTY_ATTRIBUTES.equals(propertyName)) 
			return toObject(getAttributes());
		else if (PROPERTY_COLOR.equals(propertyName)) 
			return toObject(getColor());
		return null;
	}
	
	/**
	 * Sets the value of the specified property.
	 */
	public void setPropertyValue(String propertyName, Object value) {
		// Separate ifs, but at most one matches. The int properties go through intValue, and the
		// others are cast, so a mismatched type throws ClassCastException.
		if (PROPERTY_FONTINDEX.equals(propertyName)) 
			setFontIndex(intValue(value));
		if (PROPERTY_FONTFACE.equals(propertyName)) 
			setFontFace((String)value);
		if (PROPERTY_SIZE.equals(propertyName)) 
			setSize(intValue(value));
		if (PROPERTY_ATTRIBUTES.equals(propertyName)) 
			setAttributes(intValue(value));
		if (PROPERTY_COLOR.equals(propertyName)) 
			setColor((Color)value);
	}
	
	/* Property names */
	private static final String PROPERTY_FONTINDEX = "fontIndex";
	private static final String PROPERTY_FONTFACE = "fontFace";
	private static final String PROPERTY_SIZE = "size";
	private static final String PROPERTY_ATTRIBUTES = "attributes";
	private static final String PROPERTY_COLOR = "color";
	
	/* Property names */
	private static final String[] PROPERTY_NAMES = new String[] {
		PROPERTY_FONTINDEX,
		PROPERTY_FONTFACE,
		PROPERTY_SIZE, 
		PROPERTY_ATTRIBUTES,
		PROPERTY_COLOR, 
	};
	
	/* Property categories */
	private static final String[] PROPERTY_CATEGORIES = new String[5];
	
	/* Property classes */
	private static final Class[] PROPERTY_CLASSES = new Class[] {
		Integer.TYPE,
		String.class,
		Integer.TYPE, 
		Integer.TYPE,
		Color.class, 
	};
	
	/**
	 * Names and classes are parallel by index. Index, size and attributes are the primitive int
	 * type.
	 */
	public String[] getPropertyNames() {
		return PROPERTY_NAMES;
	}
	
	public Class[] getPropertyClasses()	{
		return PROPERTY_CLASSES;
	}
	
	public String[] getPropertyCategories() {
		return PROPERTY_CATEGORIES;
	}

}
