package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.TableBorderStyle;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * A syntax element which is parsed from a source  line starting with the
 * command ".CELL".
 * 
 * @see MTextCommand#CELL
 */
public final class AtomTableCellSyntax extends AtomMTextSyntax {
	/**
	 * Every field may be null. A value that isSet rejects is left out of the generated line.
	 */
	private TableBorderStyle mBorderStyle;
	private UnitValue mWidth;
	private Border mLeftBorder;
	private Border mRightBorder;
	private Border mTopBorder;
	private Border mBottomBorder;
	private Color mBackgroundColor;
	private String mParStyle;
	private VerticalAlignment mVAlign;
	private Integer mSpan;
	private ElementRoleType mRole;
	private String mId;

	/**
	 * Constructs the element.
	 * @param parent the parent element
	 * @param snippet the snippet
	 * @param borderStyle the border style
	 * @param width the width
	 * @param leftBorder the left border
	 * @param rightBorder the right border
	 * @param topBorder the top border
	 * @param bottomBorder the bottom border
	 * @param backgroundColor the background color
	 * @param parStyle the paragraph style
	 * @param vAlign the vertical alignment
	 * @param span the cell span count
	 * @param role the role
	 * @param id the id
	 */
	public AtomTableCellSyntax(ISyntaxElement parent, ISourceSnippet snippet,
			TableBorderStyle borderStyle, UnitValue width,
			Border leftBorder, Border rightBorder,
			Border topBorder, Border bottomBorder,
			Color backgroundColor, String parStyle,
			VerticalAlignment vAlign, Integer span,
			ElementRoleType role, String id) {
		// Values are stored as given, without checks or copies, so the caller's objects are held
		// directly.
		super(parent, snippet, MTextCommand.CELL, "AtomTableCellSyntax" +uniqueTagIdent());
		mBorderStyle = borderStyle;
		mWidth = width;
		mLeftBorder = leftBorder;
		mRightBorder = rightBorder;
		mTopBorder = topBorder;
		mBottomBorder = bottomBorder;
		mBackgroundColor = backgroundColor;
		mParStyle = parStyle;
		mVAlign = vAlign;
		mSpan = span;
		mRole = role;
		mId = id;
	}
	
	/** {@inheritDoc} */
	String generateLine() {
		if(isEmpty())
			return null;
		
		StringBuffer result = new StringBuffer();
		// Keys are written in this fixed order, each after one space, not in the order of the
		// source line. For example, with only span 3 and id c1 set the line is ".CELL span=3
		// id=c1".
		result.append(".CELL");
		// The width is written with toString, while the borders below use toMTextString.
		result.append(isSet(mWidth) ? (" Width=" + mWidth.toString()) : "");
		result.append(isSet(mBorderStyle) ? (" Style=" + mBorderStyle.getName()) : "");
		result.append(isSet(mLeftBorder) ? (" Left=" + mLeftBorder.toMTextString()) : "");
		result.append(isSet(mRightBorder) ? (" Right=" + mRightBorder.toMTextString()) : "");
		result.append(isSet(mTopBorder) ? (" Top=" + mTopBorder.toMTextString()) : "");
		result.append(isSet(mBottomBorder) ? (" Bottom=" + mBottomBorder.toMTextString()) : "");
		result.append(isSet(mBackgroundColor) ? (" bgColor=" + formatColor(mBackgroundColor, "")) : "");
		// The paragraph style is written verbatim, without quoting or escaping.
		result.append(isSet(mParStyle) ? (" parStyle=" + mParStyle) : "");
		// The enum constant's name() is written, so renaming a constant changes the generated
		// text.
		result.append(isSet(mVAlign) ? (" vAlign=" + mVAlign.name()) : "");
		// String concatenation writes the Integer in decimal, e.g. 3 gives " span=3".
		result.append(isSet(mSpan) ? (" span=" + mSpan) : "");
		result.append(isSet(mRole) ? (" Role=" + mRole.getAsString()) : "");
		result.append(isSet(mId) ? (" id=" + mId) : "");
		return result.toString();
	}

	/**
	 * Returns the border style.
	 * @return the border style; might be <code>null</code>
	 */
	public TableBorderStyle getBorderStyle() {
		return mBorderStyle;
	}
	
	/**
	 * Returns whether the border style value has changed.
	 * @param borderStyle a new value for the border style value
	 * @return <code>true</code> if the value in border style is different from the currently set value;
	 * 		<code>false</code> otherwise
	 */
	public boolean isBorderStyleChanged(TableBorderStyle borderStyle) {
		// The cast to Object makes the call resolve to equals(Object), even if TableBorderStyle
		// declares an overload. Two nulls count as unchanged.
		if((mBorderStyle == null && borderStyle != null) || (mBorderStyle != null && !((Object)mBorderStyle).equals(borderStyle)))
			return true;
		
		return false;
	}
	
	/**
	 * Sets the border style value.
	 * @param borderStyle a new value for the border style value
	 */
	public void setBorderStyle(TableBorderStyle borderStyle) {
		// The field is assigned first, then the element is marked modified and the snippet
		// updated. Listeners are notified last, so they see the updated state. The event name
		// matches the entry in PROPERTY_NAMES.
		if(isBorderStyleChanged(borderStyle)) {
			mBorderStyle = borderStyle;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "borderStyle");
		}
	}

	/**
	 * Returns the width value.
	 * @return the width; might be <code>null</code>
	 */
	public UnitValue getWidth() {
		return mWidth;
	}
	
	/**
	 * Returns whether the width value has changed.
	 * @param width a new value for the width value
	 * @return <code>true</code> if the value in width is different from the currently set value;
	 * 		<code>false</code> otherwise
	 */
	public boolean isWidthChanged(UnitValue width) {
		// A set value compared with null counts as changed, because equals returns false for null.
		if((mWidth == null && width != null) || (mWidth != null && !mWidth.equals(width)))
			return true;
		
		return false;
	}
	
	/**
	 * Sets the width value.
	 * @param width a new value for the width value
	 */
	public void setWidth(UnitValue width) {
		// The sequence is the same as in setBorderStyle. An equal value fires no event.
		if(isWidthChanged(width)) {
			mWidth = width;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "width");
		}
	}

	/**
	 * Returns the left border.
	 * @return the left border; might be <code>null</code>
	 */
	public Border getLeftBorder() {
		return mLeftBorder;
	}
	
	/**
	 * Returns whether the left border value has changed.
	 * @param leftBorder a new value for the left border value
	 * @return <code>true</code> if the value in left border is different from the currently set value;
	 * 		<code>false</code> otherwise
	 */
	public boolean isLeftBorderChanged(Border leftBorder) {
		if((mLeftBorder == null && leftBorder != null) || (mLeftBorder != null && !mLeftBorder.equals(leftBorder)))
			return true;
		
		return false;
	}
	
	/**
	 * Sets the left border value.
	 * @param leftBorder a new value for the left border value
	 */
	public void setLeftBorder(Border leftBorder) {
		// The event name "leftBorder" matches the property name used by getPropertyValue and
		// setPropertyValue.
		if(isLeftBorderChanged(leftBorder)) {
			mLeftBorder = leftBorder;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "leftBorder");
		}
	}

	/**
	 * Returns the right border.
	 * @return the right border; might be <code>null</code>
	 */
	public Border getRightBorder() {
		return mRightBorder;
	}
	
	/**
	 * Returns whether the right border value has changed.
	 * @param rightBorder a new value for the right border value
	 * @return <code>true</code> if the value in right border is different from the currently set value;
	 * 		<code>false</code> otherwise
	 */
	public boolean isRightBorderChanged(Border rightBorder) {
		if((mRightBorder == null && rightBorder != null) || (mRightBorder != null && !mRightBorder.equals(rightBorder)))
			return true;
		
		return false;
	}
	
	/**
	 * Sets the right border value.
	 * @param rightBorder a new value for the right border value
	 */
	public void setRightBorder(Border rightBorder) {
		// The sequence is the same as in setLeftBorder, with the event name "rightBorder".
		if(isRightBorderChanged(rightBorder)) {
			mRightBorder = rightBorder;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "rightBorder");
		}
	}

	/**
	 * Returns the top border.
	 * @return the top border; might be <code>null</code>
	 */
	public Border getTopBorder() {
		return mTopBorder;
	}
	
	/**
	 * Returns whether the top border value has changed.
	 * @param topBorder a new value for the top border value
	 * @return <code>true</code> if the value in top border is different from the currently set value;
	 * 		<code>false</code> otherwise
	 */
	public boolean isTopBorderChanged(Border topBorder) {
		if((mTopBorder == null && topBorder != null) || (mTopBorder != null && !mTopBorder.equals(topBorder)))
			return true;
		
		return false;
	}
	
	/**
	 * Sets the top border value.
	 * @param topBorder a new value for the top border value
	 */
	public void setTopBorder(Border topBorder) {
		// The sequence is the same as in setLeftBorder, with the event name "topBorder".
		if(isTopBorderChanged(topBorder)) {
			mTopBorder = topBorder;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "topBorder");
		}
	}

	/**
	 * Returns the bottom border.
	 * @return the bottom border; might be <code>null</code>
	 */
	public Border getBottomBorder() {
		return mBottomBorder;
	}
	
	/**
	 * Returns whether the bottom border value has changed.
	 * @param bottomBorder a new value for the bottom border value
	 * @return <code>true</code> if the value in bottom border is different from the currently set value;
	 * 		<code>false</code> otherwise
	 */
	public boolean isBottomBorderChanged(Border bottomBorder) {
		if((mBottomBorder == null && bottomBorder != null) || (mBottomBorder != null && !mBottomBorder.equals(bottomBorder)))
			return true;
		
		return false;
	}
	
	/**
	 * Sets the bottom border value.
	 * @param bottomBorder a new value for the bottom border value
	 */
	public void setBottomBorder(Border bottomBorder) {
		// The sequence is the same as in setLeftBorder, with the event name "bottomBorder".
		if(isBottomBorderChanged(bottomBorder)) {
			mBottomBorder = bottomBorder;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "bottomBorder");
		}
	}

	/**
	 * Returns the background color.
	 * @return the background color; might be <code>null</code>
	 */
	public Color getBackgroundColor() {
		return mBackgroundColor;
	}
	
	/**
	 * Returns whether the background color value has changed.
	 * @param backgroundColor a new value for the background color value
	 * @return <code>true</code> if the value in background color is different from the currently set value;
	 * 		<code>false</code> otherwise
	 */
	public boolean isBackgroundColorChanged(Color backgroundColor) {
		if((mBackgroundColor == null && backgroundColor != null) || (mBackgroundColor != null && !mBackgroundColor.equals(backgroundColor)))
			return true;
		
		return false;
	}
	
	/**
	 * Sets the background color value.
	 * @param backgroundColor a new value for the background color value
	 */
	public void setBackgroundColor(Color backgroundColor) {
		// The sequence is the same as in setBorderStyle, with the event name "backgroundColor".
		if(isBackgroundColorChanged(backgroundColor)) {
			mBackgroundColor = backgroundColor;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "backgroundColor");
		}
	}

	/**
	 * Returns the style name of the paragraph style.
	 * @return a style name; might be <code>null</code>
	 */
	public String getParStyle() {
		return mParStyle;
	}
	
	/**
	 * Returns whether the paragraph style value has changed.
	 * @param parStyle a new value for the paragraph style value
	 * @return <code>true</code> if the value in paragraph style is different from the currently set value;
	 * 		<code>false</code> otherwise
	 */
	public boolean isParStyleChanged(String parStyle) {
		// Strings are compared by content, so an equal string from another source fires no event.
		if((mParStyle == null && parStyle != null) || (mParStyle != null && !mParStyle.equals(parStyle)))
			return true;
		
		return false;
	}
	
	/**
	 * Sets the paragraph style value.
	 * @param parStyle a new value for the paragraph style value
	 */
	public void setParStyle(String parStyle) {
		if(isParStyleChanged(parStyle)) {
			mParStyle = parStyle;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "parStyle");
		}
	}

	/**
	 * Returns the vertical alignment value.
	 * @return the vertical alignment; might be <code>null</code>
	 */
	public VerticalAlignment getVAlign() {
		return mVAlign;
	}
	
	/**
	 * Returns whether the vertical alignment value has changed.
	 * @param vAlign a new value for the vertical alignment value
	 * @return <code>true</code> if the value in vertical alignment is different from the currently set value;
	 * 		<code>false</code> otherwise
	 */
	public boolean isVAlignChanged(VerticalAlignment vAlign) {
		if((mVAlign == null && vAlign != null) || (mVAlign != null && !mVAlign.equals(vAlign)))
			return true;
		
		return false;
	}
	
	/**
	 * Sets the vertical alignment value.
	 * @param vAlign a new value for the vertical alignment value
	 */
	public void setVAlign(VerticalAlignment vAlign) {
		if(isVAlignChanged(vAlign)) {
			mVAlign = vAlign;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "vAlign");
		}
	}

	/**
	 * Returns the cell span count.
	 * @return a count; might be <code>null</code>
	 */
	public Integer getSpan() {
		return mSpan;
	}
	
	/**
	 * Returns whether the span value has changed.
	 * @param span a new value for the span value
	 * @return <code>true</code> if the value in span is different from the currently set value;
	 * 		<code>false</code> otherwise
	 */
	public boolean isSpanChanged(Integer span) {
		// The comparison uses equals, not ==, so two equal boxed values that are distinct objects
		// still count as unchanged.
		if((mSpan == null && span != null) || (mSpan != null && !mSpan.equals(span)))
			return true;
		
		return false;
	}
	
	/**
	 * Sets the span value.
	 * @param span a new value for the span value
	 */
	public void setSpan(Integer span) {
		if(isSpanChanged(span)) {
			mSpan = span;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "span");
		}
	}

	/**
	 * Returns the role.
	 * @return the role; might be <code>null</code>
	 */
	public ElementRoleType getRole() {
		return mRole;
	}
	
	/**
	 * Returns whether the role value has changed.
	 * @param role a new value for the role value
	 * @return <code>true</code> if the value in role is different from the currently set value;
	 * 		<code>false</code> otherwise
	 */
	public boolean isRoleChanged(ElementRoleType role) {
		// The cast is the same as in isBorderStyleChanged, so the call resolves to equals(Object).
		if((mRole == null && role != null) || (mRole != null && !((Object)mRole).equals(role)))
			return true;
		
		return false;
	}
	
	/**
	 * Sets the role value.
	 * @param role a new value for the role value
	 */
	public void setRole(ElementRoleType role) {
		if(isRoleChanged(role)) {
			mRole = role;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "role");
		}
	}

	/**
	 * Returns the id.
	 * @return a string; might be <code>null</code>.
	 */
	public String getId() {
		return mId;
	}
	
	/**
	 * Returns whether the id value has changed.
	 * @param id a new value for the id value
	 * @return <code>true</code> if the value in id is different from the currently set value;
	 * 		<code>false</code> otherwise
	 */
	public boolean isIdChanged(String id) {
		if((mId == null && id != null) || (mId != null && !mId.equals(id)))
			return true;
		
		return false;
	}
	
	/**
	 * Sets the id value.
	 * @param id a new value for the id value
	 */
	public void setId(String id) {
		// Passing null clears the id, and the id key is then left out of the generated line.
		if(isIdChanged(id)) {
			mId = id;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "id");
		}
	}

	/** {@inheritDoc} */
	boolean isGlobalValue() {
		return false;
	}
	
	/** {@inheritDoc} */
	public Object getPropertyValue(String propertyName) {
		// The names are checked in PROPERTY_NAMES order. A name not listed returns null.
		if("borderStyle".equals(propertyName)) {
			return toObject(getBorderStyle());
		}
		if("width".equals(propertyName)) {
			return toObject(getWidth());
		}
		if("leftBorder".equals(propertyName)) {
			return toObject(getLeftBorder());
		}
		if("rightBorder".equals(propertyName)) {
			return toObject(getRightBorder());
		}
		if("topBorder".equals(propertyName)) {
			return toObject(getTopBorder());
		}
		if("bottomBorder".equals(propertyName)) {
			return toObject(getBottomBorder());
		}
		if("backgroundColor".equals(propertyName)) {
			return toObject(getBackgroundColor());
		}
		if("parStyle".equals(propertyName)) {
			return toObject(getParStyle());
		}
		if("vAlign".equals(propertyName)) {
			return toObject(getVAlign());
		}
		if("span".equals(propertyName)) {
			return toObject(getSpan());
		}
		if("role".equals(propertyName)) {
			return toObject(getRole());
		}
		if("id".equals(propertyName)) {
			return toObject(getId());
		}
		return null;
	}

	/** {@inheritDoc} */
	public void setPropertyValue(String propertyName, Object value) {
		// Every check runs, not else-if, but only one can match because the names differ. A value
		// of the wrong type fails its cast. Null passes the cast and clears the property.
		if("borderStyle".equals(propertyName)) {
			setBorderStyle((TableBorderStyle)value);
		}
		if("width".equals(propertyName)) {
			setWidth((UnitValue)value);
		}
		if("leftBorder".equals(propertyName)) {
			setLeftBorder((Border)value);
		}
		if("rightBorder".equals(propertyName)) {
			setRightBorder((Border)value);
		}
		if("topBorder".equals(propertyName)) {
			setTopBorder((Border)value);
		}
		if("bottomBorder".equals(propertyName)) {
			setBottomBorder((Border)value);
		}
		if("backgroundColor".equals(propertyName)) {
			setBackgroundColor((Color)value);
		}
		if("parStyle".equals(propertyName)) {
			setParStyle((String)value);
		}
		if("vAlign".equals(propertyName)) {
			setVAlign((VerticalAlignment)value);
		}
		if("span".equals(propertyName)) {
			// The value must already be an Integer; a Long or a String fails the cast.
			setSpan((Integer)value);
		}
		if("role".equals(propertyName)) {
			setRole((ElementRoleType)value);
		}
		if("id".equals(propertyName)) {
			setId((String)value);
		}
	}

	/**
	 * The three arrays are parallel. Index i gives a name, its category and its class, e.g. index
	 * 2 is leftBorder, "borders", Border.class. A new property needs an entry in all three arrays
	 * and a branch in getPropertyValue and setPropertyValue.
	 */
	private static final String[] PROPERTY_NAMES = {
		"borderStyle",
		"width",
		"leftBorder",
		"rightBorder",
		"topBorder",
		"bottomBorder",
		"backgroundColor",
		"parStyle",
		"vAlign",
		"span",
		"role",
		"id"
	};
	
	/**
	 * Null means no category. The border style is grouped with the four borders.
	 */
	private static final String[] PROPERTY_CATEGORIES = {
		"borders",
		null,
		"borders",
		"borders",
		"borders",
		"borders",
		null,
		null,
		null,
		null,
		null,
		null
	};
	
	/**
	 * Span uses Integer.class rather than int.class, matching the nullable field and the Integer
	 * cast in setPropertyValue.
	 */
	private static final Class[] PROPERTY_CLASSES = {
		TableBorderStyle.class,
		UnitValue.class,
		Border.class,
		Border.class,
		Border.class,
		Border.class,
		Color.class,
		String.class,
		VerticalAlignment.class,
		Integer.class,
		ElementRoleType.class,
		String.class
	};
	
	/** {@inheritDoc} */
	public String[] getPropertyNames() {
		// The same static array is returned to every caller and every instance, so callers must
		// not modify it.
		return PROPERTY_NAMES;
	}

	/** {@inheritDoc} */
	public Class[] getPropertyClasses() {
		return PROPERTY_CLASSES;
	}

	/** {@inheritDoc} */
	public String[] getPropertyCategories() {
		return PROPERTY_CATEGORIES;
	}
}
