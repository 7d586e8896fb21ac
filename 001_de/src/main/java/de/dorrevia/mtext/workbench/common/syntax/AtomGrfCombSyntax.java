/*
 * Holds the settings of one COMB graphic command and turns them into a single source line starting
 * with ".GRF .COMB". Each of its 18 properties has a getter, an is...Changed test and a setter. A
 * setter acts only when its test reports a difference; it then calls modified(),
 * updateSnippet(true) and firePropertyChangeEvent with the property's lower-camel name, in that
 * order. getPropertyValue and setPropertyValue dispatch on those same names. PROPERTY_NAMES and
 * PROPERTY_CLASSES list them at matching indexes, so callers can handle the properties by name and
 * type.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomGrfCombSyntax extends AbstractGrfSyntax {
	/**
	 * The count and the three line widths are primitive ints and can never be null. Every other
	 * field is an object reference that may hold null, and its change test handles that case
	 * explicitly.
	 */
	private int mCharactersCount;
	private UnitValue mWidth;
	private UnitValue mStartLineHeight;
	private UnitValue mEndLineHeight;
	private UnitValue mInnerLineHeight;
	private UnitValue mSeparatorLineHeight;
	/**
	 * Holds the very set instance handed to the constructor or setter, not a copy made here.
	 */
	private java.util.Set<Integer> mSeparatorPositions;
	private int mOuterLineWidth;
	private int mInnerLineWidth;
	private int mSeparatorLineWidth;
	private Color mColor;
	private Color mTextColor;
	private Color mBackgroundColor;
	private String mText;
	private FontInformation mFont;
	private UnitValue mLeft;
	private UnitValue mTop;
	private String mId;

	/**
	 * Stores every argument as given instead of going through the setters, so building an element
	 * marks nothing modified and fires no property change events. The superclass receives
	 * MGrafCommand.COMB and a tag made of the class name followed by uniqueTagIdent().
	 */
	public AtomGrfCombSyntax(ISyntaxElement parent, ISourceSnippet snippet,
			int charactersCount, UnitValue width, UnitValue startLineHeight,
			UnitValue endLineHeight, UnitValue innerLineHeight,
			UnitValue separatorLineHeight,
			java.util.Set<Integer> separatorPositions, int outerLineWidth,
			int innerLineWidth, int separatorLineWidth, Color color,
			Color textColor, Color backgroundColor, String text,
			FontInformation font, UnitValue left, UnitValue top, String id) {
		super(parent, snippet, MGrafCommand.COMB, "AtomGrfCombSyntax"
				+ uniqueTagIdent());
		mCharactersCount = charactersCount;
		mWidth = width;
		mStartLineHeight = startLineHeight;
		mEndLineHeight = endLineHeight;
		mInnerLineHeight = innerLineHeight;
		mSeparatorLineHeight = separatorLineHeight;
		mSeparatorPositions = separatorPositions;
		mOuterLineWidth = outerLineWidth;
		mInnerLineWidth = innerLineWidth;
		mSeparatorLineWidth = separatorLineWidth;
		mColor = color;
		mTextColor = textColor;
		mBackgroundColor = backgroundColor;
		mText = text;
		mFont = font;
		mLeft = left;
		mTop = top;
		mId = id;
	}

	/**
	 * Returns null when isEmpty() is true. Otherwise it returns one line whose property order
	 * follows the appends below: count, width, the four heights, separator positions, the three
	 * line widths, the three colors, text, font, left, top and id.
	 */
	String generateLine() {
		if (isEmpty()) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		result.append(".GRF .COMB");
		appendProperty(result, "CharactersCount",
				Integer.valueOf(mCharactersCount));
		appendProperty(result, "Width", mWidth);
		appendProperty(result, "StartLineHeight", mStartLineHeight);
		appendProperty(result, "EndLineHeight", mEndLineHeight);
		appendProperty(result, "InnerLineHeight", mInnerLineHeight);
		appendProperty(result, "SeparatorLineHeight", mSeparatorLineHeight);
		appendProperty(result, "SeparatorPositions", mSeparatorPositions);
		appendProperty(result, "OuterLineWidth",
				Integer.valueOf(mOuterLineWidth));
		appendProperty(result, "InnerLineWidth",
				Integer.valueOf(mInnerLineWidth));
		appendProperty(result, "SeparatorLineWidth",
				Integer.valueOf(mSeparatorLineWidth));
		// The three colors are first turned into text by formatColor with an empty second
		// argument. They are passed with an extra false flag that none of the other properties
		// use.
		appendProperty(result, "Color",
				formatColor(mColor, ""), false);
		appendProperty(result, "TextColor",
				formatColor(mTextColor, ""), false);
		appendProperty(result, "BackgroundColor",
				formatColor(mBackgroundColor, ""), false);
		// Text is appended only when isSet(mText) holds; every other property is handed to the
		// append helpers unconditionally.
		if (isSet(mText)) {
			appendProperty(result, "Text", mText);
		}
		appendPropertyFont(result, "Font", mFont);
		appendProperty(result, "Left", mLeft);
		appendProperty(result, "Top", mTop);
		// Id bypasses appendProperty and is written raw: an id of "c1" adds " Id=c1" at the very
		// end, and an id that isSet rejects adds nothing.
		result.append(isSet(mId) ? " Id=" + mId : "");
		return result.toString();
	}

	public int getCharactersCount() {
		return mCharactersCount;
	}

	/**
	 * Compares by value with !=: with a current count of 10, passing 10 returns false and passing
	 * 12 returns true.
	 */
	public boolean isCharactersCountChanged(int charactersCount) {
		if (mCharactersCount != charactersCount) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing when the value is unchanged, so repeated calls with the same count cause no
	 * modified() call, no snippet update and no event. Listeners are notified only after
	 * updateSnippet(true) has returned.
	 */
	public void setCharactersCount(int charactersCount) {
		if (isCharactersCountChanged(charactersCount)) {
			mCharactersCount = charactersCount;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "charactersCount");
		}
	}

	public UnitValue getWidth() {
		return mWidth;
	}

	/**
	 * Null-safe comparison. Both null gives false, and a null current value with a new value gives
	 * true. A current value with a null argument gives true because equals(null) is false;
	 * otherwise UnitValue.equals decides.
	 */
	public boolean isWidthChanged(UnitValue width) {
		if ((mWidth == null && width != null)
				|| (mWidth != null && !mWidth.equals(width))) {
			return true;
		}
		return false;
	}

	/**
	 * Every setter in this class follows the same guarded pattern as setCharactersCount and
	 * differs only in field and event name.
	 */
	public void setWidth(UnitValue width) {
		if (isWidthChanged(width)) {
			mWidth = width;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "width");
		}
	}

	public UnitValue getStartLineHeight() {
		return mStartLineHeight;
	}

	public boolean isStartLineHeightChanged(UnitValue startLineHeight) {
		if ((mStartLineHeight == null && startLineHeight != null)
				|| (mStartLineHeight != null && !mStartLineHeight
						.equals(startLineHeight))) {
			return true;
		}
		return false;
	}

	public void setStartLineHeight(UnitValue startLineHeight) {
		if (isStartLineHeightChanged(startLineHeight)) {
			mStartLineHeight = startLineHeight;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "startLineHeight");
		}
	}

	public UnitValue getEndLineHeight() {
		return mEndLineHeight;
	}

	public boolean isEndLineHeightChanged(UnitValue endLineHeight) {
		if ((mEndLineHeight == null && endLineHeight != null)
				|| (mEndLineHeight != null && !mEndLineHeight
						.equals(endLineHeight))) {
			return true;
		}
		return false;
	}

	public void setEndLineHeight(UnitValue endLineHeight) {
		if (isEndLineHeightChanged(endLineHeight)) {
			mEndLineHeight = endLineHeight;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "endLineHeight");
		}
	}

	public UnitValue getInnerLineHeight() {
		return mInnerLineHeight;
	}

	public boolean isInnerLineHeightChanged(UnitValue innerLineHeight) {
		if ((mInnerLineHeight == null && innerLineHeight != null)
				|| (mInnerLineHeight != null && !mInnerLineHeight
						.equals(innerLineHeight))) {
			return true;
		}
		return false;
	}

	public void setInnerLineHeight(UnitValue innerLineHeight) {
		if (isInnerLineHeightChanged(innerLineHeight)) {
			mInnerLineHeight = innerLineHeight;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "innerLineHeight");
		}
	}

	public UnitValue getSeparatorLineHeight() {
		return mSeparatorLineHeight;
	}

	public boolean isSeparatorLineHeightChanged(UnitValue separatorLineHeight) {
		if ((mSeparatorLineHeight == null && separatorLineHeight != null)
				|| (mSeparatorLineHeight != null && !mSeparatorLineHeight
						.equals(separatorLineHeight))) {
			return true;
		}
		return false;
	}

	public void setSeparatorLineHeight(UnitValue separatorLineHeight) {
		if (isSeparatorLineHeightChanged(separatorLineHeight)) {
			mSeparatorLineHeight = separatorLineHeight;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "separatorLineHeight");
		}
	}

	public java.util.Set<Integer> getSeparatorPositions() {
		return mSeparatorPositions;
	}

	public boolean isSeparatorPositionsChanged(
			java.util.Set<Integer> separatorPositions) {
		// Set.equals compares contents, so another instance with the same members counts as
		// unchanged. Editing the set returned by getSeparatorPositions in place and passing it
		// back compares the set to itself, returns false and fires nothing.
		if ((mSeparatorPositions == null && separatorPositions != null)
				|| (mSeparatorPositions != null && !mSeparatorPositions
						.equals(separatorPositions))) {
			return true;
		}
		return false;
	}

	public void setSeparatorPositions(
			java.util.Set<Integer> separatorPositions) {
		if (isSeparatorPositionsChanged(separatorPositions)) {
			// Stores the caller's set itself, so later edits to that set change this element's
			// state without a modified() call or an event.
			mSeparatorPositions = separatorPositions;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "separatorPositions");
		}
	}

	public int getOuterLineWidth() {
		return mOuterLineWidth;
	}

	/**
	 * Outer, inner and separator line widths compare as plain ints, so going from 1 to 0 counts as
	 * a change like any other.
	 */
	public boolean isOuterLineWidthChanged(int outerLineWidth) {
		if (mOuterLineWidth != outerLineWidth) {
			return true;
		}
		return false;
	}

	public void setOuterLineWidth(int outerLineWidth) {
		if (isOuterLineWidthChanged(outerLineWidth)) {
			mOuterLineWidth = outerLineWidth;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "outerLineWidth");
		}
	}

	public int getInnerLineWidth() {
		return mInnerLineWidth;
	}

	public boolean isInnerLineWidthChanged(int innerLineWidth) {
		if (mInnerLineWidth != innerLineWidth) {
			return true;
		}
		return false;
	}

	public void setInnerLineWidth(int innerLineWidth) {
		if (isInnerLineWidthChanged(innerLineWidth)) {
			mInnerLineWidth = innerLineWidth;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "innerLineWidth");
		}
	}

	public int getSeparatorLineWidth() {
		return mSeparatorLineWidth;
	}

	public boolean isSeparatorLineWidthChanged(int separatorLineWidth) {
		if (mSeparatorLineWidth != separatorLineWidth) {
			return true;
		}
		return false;
	}

	public void setSeparatorLineWidth(int separatorLineWidth) {
		if (isSeparatorLineWidthChanged(separatorLineWidth)) {
			mSeparatorLineWidth = separatorLineWidth;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "separatorLineWidth");
		}
	}

	public Color getColor() {
		return mColor;
	}

	/**
	 * The result depends on Color.equals: whatever that method treats as equal counts as unchanged
	 * and leaves the setter inert.
	 */
	public boolean isColorChanged(Color color) {
		if ((mColor == null && color != null)
				|| (mColor != null && !mColor.equals(color))) {
			return true;
		}
		return false;
	}

	public void setColor(Color color) {
		if (isColorChanged(color)) {
			mColor = color;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "color");
		}
	}

	public Color getTextColor() {
		return mTextColor;
	}

	public boolean isTextColorChanged(Color textColor) {
		if ((mTextColor == null && textColor != null)
				|| (mTextColor != null && !mTextColor.equals(textColor))) {
			return true;
		}
		return false;
	}

	public void setTextColor(Color textColor) {
		if (isTextColorChanged(textColor)) {
			mTextColor = textColor;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "textColor");
		}
	}

	public Color getBackgroundColor() {
		return mBackgroundColor;
	}

	public boolean isBackgroundColorChanged(Color backgroundColor) {
		if ((mBackgroundColor == null && backgroundColor != null)
				|| (mBackgroundColor != null && !mBackgroundColor
						.equals(backgroundColor))) {
			return true;
		}
		return false;
	}

	public void setBackgroundColor(Color backgroundColor) {
		if (isBackgroundColorChanged(backgroundColor)) {
			mBackgroundColor = backgroundColor;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "backgroundColor");
		}
	}

	public String getText() {
		return mText;
	}

	/**
	 * Uses String.equals, so a case difference counts: "Abc" to "abc" is a change, and null to ""
	 * is a change too.
	 */
	public boolean isTextChanged(String text) {
		if ((mText == null && text != null)
				|| (mText != null && !mText.equals(text))) {
			return true;
		}
		return false;
	}

	/**
	 * An empty string is stored like any other value; whether it is written out is decided later
	 * by isSet in generateLine.
	 */
	public void setText(String text) {
		if (isTextChanged(text)) {
			mText = text;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "text");
		}
	}

	public FontInformation getFont() {
		return mFont;
	}

	/**
	 * Relies on FontInformation.equals in the same null-safe pattern as the other object
	 * properties.
	 */
	public boolean isFontChanged(FontInformation font) {
		if ((mFont == null && font != null)
				|| (mFont != null && !mFont.equals(font))) {
			return true;
		}
		return false;
	}

	public void setFont(FontInformation font) {
		if (isFontChanged(font)) {
			mFont = font;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "font");
		}
	}

	public UnitValue getLeft() {
		return mLeft;
	}

	public boolean isLeftChanged(UnitValue left) {
		if ((mLeft == null && left != null)
				|| (mLeft != null && !mLeft.equals(left))) {
			return true;
		}
		return false;
	}

	public void setLeft(UnitValue left) {
		if (isLeftChanged(left)) {
			mLeft = left;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "left");
		}
	}

	public UnitValue getTop() {
		return mTop;
	}

	public boolean isTopChanged(UnitValue top) {
		if ((mTop == null && top != null)
				|| (mTop != null && !mTop.equals(top))) {
			return true;
		}
		return false;
	}

	public void setTop(UnitValue top) {
		if (isTopChanged(top)) {
			mTop = top;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "top");
		}
	}

	public String getId() {
		return mId;
	}

	public boolean isIdChanged(String id) {
		if ((mId == null && id != null) || (mId != null && !mId.equals(id))) {
			return true;
		}
		return false;
	}

	/**
	 * generateLine writes the id only when isSet(mId) holds. A value that isSet rejects still
	 * fires an event here but leaves the line without an Id.
	 */
	public void setId(String id) {
		if (isIdChanged(id)) {
			mId = id;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "id");
		}
	}

	boolean isGlobalValue() {
		return false;
	}

	/**
	 * Matches names case-sensitively with equals, in the same order as PROPERTY_NAMES, and wraps
	 * the getter's result with toObject. An unknown name or a null name falls through every test
	 * and returns null.
	 */
	public Object getPropertyValue(String propertyName) {
		if ("charactersCount".equals(propertyName)) {
			return toObject(getCharactersCount());
		}
		if ("width".equals(propertyName)) {
			return toObject(getWidth());
		}
		if ("startLineHeight".equals(propertyName)) {
			return toObject(getStartLineHeight());
		}
		if ("endLineHeight".equals(propertyName)) {
			return toObject(getEndLineHeight());
		}
		if ("innerLineHeight".equals(propertyName)) {
			return toObject(getInnerLineHeight());
		}
		if ("separatorLineHeight".equals(propertyName)) {
			return toObject(getSeparatorLineHeight());
		}
		if ("separatorPositions".equals(propertyName)) {
			return toObject(getSeparatorPositions());
		}
		if ("outerLineWidth".equals(propertyName)) {
			return toObject(getOuterLineWidth());
		}
		if ("innerLineWidth".equals(propertyName)) {
			return toObject(getInnerLineWidth());
		}
		if ("separatorLineWidth".equals(propertyName)) {
			return toObject(getSeparatorLineWidth());
		}
		if ("color".equals(propertyName)) {
			return toObject(getColor());
		}
		if ("textColor".equals(propertyName)) {
			return toObject(getTextColor());
		}
		if ("backgroundColor".equals(propertyName)) {
			return toObject(getBackgroundColor());
		}
		if ("text".equals(propertyName)) {
			return toObject(getText());
		}
		if ("font".equals(propertyName)) {
			return toObject(getFont());
		}
		if ("left".equals(propertyName)) {
			return toObject(getLeft());
		}
		if ("top".equals(propertyName)) {
			return toObject(getTop());
		}
		if ("id".equals(propertyName)) {
			return toObject(getId());
		}
		return null;
	}

	/**
	 * Every test runs because there is no else, but each name matches at most one branch, so at
	 * most one setter runs and an unknown name does nothing. The int properties go through
	 * intValue. The rest are cast to the type at the same index in PROPERTY_CLASSES, so a value of
	 * another type ends in a ClassCastException.
	 */
	public void setPropertyValue(String propertyName, Object value) {
		if ("charactersCount".equals(propertyName)) {
			setCharactersCount(intValue(value));
		}
		if ("width".equals(propertyName)) {
			setWidth((UnitValue) value);
		}
		if ("startLineHeight".equals(propertyName)) {
			setStartLineHeight((UnitValue) value);
		}
		if ("endLineHeight".equals(propertyName)) {
			setEndLineHeight((UnitValue) value);
		}
		if ("innerLineHeight".equals(propertyName)) {
			setInnerLineHeight((UnitValue) value);
		}
		if ("separatorLineHeight".equals(propertyName)) {
			setSeparatorLineHeight((UnitValue) value);
		}
		if ("separatorPositions".equals(propertyName)) {
			setSeparatorPositions((java.util.Set<Integer>) value);
		}
		if ("outerLineWidth".equals(propertyName)) {
			setOuterLineWidth(intValue(value));
		}
		if ("innerLineWidth".equals(propertyName)) {
			setInnerLineWidth(intValue(value));
		}
		if ("separatorLineWidth".equals(propertyName)) {
			setSeparatorLineWidth(intValue(value));
		}
		if ("color".equals(propertyName)) {
			setColor((Color) value);
		}
		if ("textColor".equals(propertyName)) {
			setTextColor((Color) value);
		}
		if ("backgroundColor".equals(propertyName)) {
			setBackgroundColor((Color) value);
		}
		if ("text".equals(propertyName)) {
			setText((String) value);
		}
		if ("font".equals(propertyName)) {
			setFont((FontInformation) value);
		}
		if ("left".equals(propertyName)) {
			setLeft((UnitValue) value);
		}
		if ("top".equals(propertyName)) {
			setTop((UnitValue) value);
		}
		if ("id".equals(propertyName)) {
			setId((String) value);
		}
	}

	/**
	 * The order matches getPropertyValue and PROPERTY_CLASSES, which is read by index against this
	 * array. Adding a name needs a class at the same index and a larger categories array.
	 */
	private static final String[] PROPERTY_NAMES = { "charactersCount",
			"width", "startLineHeight", "endLineHeight", "innerLineHeight",
			"separatorLineHeight", "separatorPositions", "outerLineWidth",
			"innerLineWidth", "separatorLineWidth", "color", "textColor",
			"backgroundColor", "text", "font", "left", "top", "id" };

	/**
	 * Eighteen slots, one per name, all left null because nothing assigns them.
	 */
	private static final String[] PROPERTY_CATEGORIES = new String[18];
	/**
	 * Primitive properties are listed as int.class, while getPropertyValue hands them out through
	 * toObject and setPropertyValue takes them in through intValue.
	 */
	private static final Class[] PROPERTY_CLASSES = { int.class,
			UnitValue.class, UnitValue.class, UnitValue.class,
			UnitValue.class, UnitValue.class, java.util.Set.class, int.class,
			int.class, int.class, Color.class, Color.class, Color.class,
			String.class, FontInformation.class, UnitValue.class,
			UnitValue.class, String.class };

	/**
	 * Returns the shared static array itself, so every caller receives the same instance.
	 */
	public String[] getPropertyNames() {
		return PROPERTY_NAMES;
	}

	public Class[] getPropertyClasses() {
		return PROPERTY_CLASSES;
	}

	public String[] getPropertyCategories() {
		return PROPERTY_CATEGORIES;
	}
}
