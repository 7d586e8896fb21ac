/*
 * Models an IMG CHECKBOX statement as a syntax atom that binds one target variable to a checkbox.
 * It also holds the position, width, caption, texts written for the true and false states, font
 * index, field type and optional bookmark. generateLine assembles these fields into one ".IMG
 * CHECKBOX" line, filling defaults where values are unset. Each field has a change check and a
 * setter that, on a real change, calls modified, updateSnippet(true) and fires an event named
 * after the property. getPropertyValue and setPropertyValue route nine property names to those
 * getters and setters. The static arrays describe the same nine properties in the same order.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * {@link Atom} for an MText IMG CHECKBOX statement.
 */
public final class AtomImgCheckboxSyntax extends AbstractImgSyntax implements IImgEditFieldSyntax {
  private VariableName mTargetVariable;

  private DialogUnitPoint mPosition;

  private DialogUnitPoint mSize;

  private String mCaption;

  private String mTrueText;

  private String mFalseText;

  private int mFontIndex;

  private String mFieldType;

  private String mBookmark;

  public AtomImgCheckboxSyntax(ISyntaxElement parent, ISourceSnippet snippet, VariableName targetVariable,
                               DialogUnitPoint position, DialogUnitPoint size, String caption, String trueText, String falseText,
                               int fontIndex, String fieldType, String bookmark) {
    // The tag gets uniqueTagIdent() appended, as the IF and BEVEL atoms do.
    super(parent, snippet, MTextCommand.IMG, "AtomImgCheckboxSyntax" + uniqueTagIdent());

    mTargetVariable = targetVariable;
    mPosition = position;
    mSize = size;
    mCaption = caption;
    mTrueText = trueText;
    mFalseText = falseText;
    mFontIndex = fontIndex;
    mFieldType = fieldType;
    mBookmark = bookmark;
  }

  /**
   * Each part is appended in a fixed order: variable, position, optional width, caption, TRUE=,
   * FALSE=, optional font, field type, optional bookmark.
   */
  String generateLine() {
    if (isEmpty())
      return null;

    StringBuffer result = new StringBuffer();
    result.append(".IMG CHECKBOX ");
    // The target variable is dereferenced directly, so it must be non-null whenever a line is
    // generated past the isEmpty check.
    result.append(getTargetVariable().toOriginalMTextString());
    result.append(" ");
    result.append(formatImgPosition(mPosition));
    // Only the width is written, and only when isSet accepts it; the height of mSize never appears
    // in the line. getSize() must be non-null here.
    result.append((isSet(getSize().getX()) ? (" " + String.valueOf(getSize().getX())) : ""));
    result.append(" ");
    // The caption always goes through formatImgApposString, with no needsAppos check as the two
    // state texts have.
    result.append(formatImgApposString(mCaption));
    result.append(" TRUE=");
    // An unset true text falls back to "X". A set text is wrapped by formatImgApposString only
    // when needsAppos(text, true) asks for it; otherwise it is written as is.
    result.append(isSet(mTrueText) ? (needsAppos(mTrueText, true) ? formatImgApposString(mTrueText) : mTrueText) : "X");
    result.append(" FALSE=");
    // An unset false text falls back to an empty string. With both texts unset and font index 0,
    // this part of the line reads " TRUE=X FALSE=".
    result.append(isSet(mFalseText) ? (needsAppos(mFalseText, true) ? formatImgApposString(mFalseText) : mFalseText) : "");
    // Only a positive index is written. For example, 3 gives " Font=F3", while 0 or any negative
    // index omits the font entirely.
    result.append((mFontIndex > 0 ? " Font=F" + mFontIndex : ""));
    result.append(formatFieldType(mFieldType));
    // The bookmark is appended through appendProperty under the key "bookmark" only when isSet
    // accepts it.
    if (isSet(mBookmark)) {
      appendProperty(result, "bookmark", mBookmark);
    }
    return result.toString();
  }

  public VariableName getTargetVariable() {
    return mTargetVariable;
  }

  public boolean isTargetVariableChanged(VariableName targetVariable) {
    // Null to null is unchanged, null to a variable is a change, and otherwise VariableName.equals
    // decides.
    return (mTargetVariable == null && targetVariable != null || mTargetVariable != null && !mTargetVariable
        .equals(targetVariable));
  }

  public void setTargetVariable(VariableName targetVariable) {
    if (isTargetVariableChanged(targetVariable)) {
      mTargetVariable = targetVariable;

      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "targetVariable");
    }
  }

  public DialogUnitPoint getPosition() {
    return mPosition;
  }

  public boolean isPositionChanged(DialogUnitPoint position) {
    return (mPosition == null && position != null || mPosition != null && !mPosition
        .equals(position));
  }

  public void setPosition(DialogUnitPoint position) {
    if (isPositionChanged(position)) {
      mPosition = position;

      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "position");
    }
  }

  public DialogUnitPoint getSize() {
    return mSize;
  }

  public boolean isSizeChanged(DialogUnitPoint size) {
    return (mSize == null && size != null || mSize != null && !mSize.equals(size));
  }

  public void setSize(DialogUnitPoint size) {
    if (isSizeChanged(size)) {
      mSize = size;

      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "size");
    }
  }

  public String getCaption() {
    return mCaption;
  }

  public boolean isCaptionChanged(String caption) {
    return (mCaption == null && caption != null || mCaption != null && !mCaption.equals(caption));
  }

  public void setCaption(String caption) {
    if (isCaptionChanged(caption)) {
      mCaption = caption;

      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "caption");
    }
  }

  public String getTrueText() {
    return mTrueText;
  }

  public boolean isTrueTextChanged(String trueText) {
    return (mTrueText == null && trueText != null || mTrueText != null && !mTrueText
        .equals(trueText));
  }

  public void setTrueText(String trueText) {
    if (isTrueTextChanged(trueText)) {
      mTrueText = trueText;

      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "trueText");
    }
  }

  public String getFalseText() {
    return mFalseText;
  }

  public boolean isFalseTextChanged(String falseText) {
    return (mFalseText == null && falseText != null || mFalseText != null && !mFalseText
        .equals(falseText));
  }

  public void setFalseText(String falseText) {
    if (isFalseTextChanged(falseText)) {
      mFalseText = falseText;

      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "falseText");
    }
  }

  public int getFontIndex() {
    return mFontIndex;
  }

  public boolean isFontIndexChanged(int fontIndex) {
    // A plain int comparison, so there is no null case; setting the same index again fires no
    // event.
    return mFontIndex != fontIndex;
  }

  public void setFontIndex(int fontIndex) {
    if (isFontIndexChanged(fontIndex)) {
      mFontIndex = fontIndex;

      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "fontIndex");
    }
  }

  public String getFieldType() {
    return mFieldType;
  }

  public boolean isFieldTypeChanged(String fieldType) {
    return (mFieldType == null && fieldType != null || mFieldType != null && !mFieldType
        .equals(fieldType));
  }

  public void setFieldType(String fieldType) {
    if (isFieldTypeChanged(fieldType)) {
      mFieldType = fieldType;

      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "fieldType");
    }
  }

  public String getBookmark() {
    return mBookmark;
  }

  public boolean isBookmarkChanged(String bookmark) {
    // Same null-safe inequality as the other checks: a null and an empty bookmark differ, so
    // switching between them fires an event.
    return (mBookmark == null && bookmark != null
        || mBookmark != null
        && !mBookmark.equals(bookmark));
  }

  public void setBookmark(String bookmark) {
    if (isBookmarkChanged(bookmark)) {
      mBookmark = bookmark;

      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "bookmark");
    }
  }

  boolean isGlobalValue() {
    return false;
  }

  public Object getPropertyValue(String propertyName) {
    if ("targetVariable".equals(propertyName)) {
      return toObject(getTargetVariable());
    }
    else if ("position".equals(propertyName)) {
      return toObject(getPosition());
    }
    else if ("size".equals(propertyName)) {
      return toObject(getSize());
    }
    else if ("caption".equals(propertyName)) {
      return toObject(getCaption());
    }
    else if ("trueText".equals(propertyName)) {
      return toObject(getTrueText());
    }
    else if ("falseText".equals(propertyName)) {
      return toObject(getFalseText());
    }
    else if ("fontIndex".equals(propertyName)) {
      // The int is passed to toObject like the object-valued properties.
      return toObject(getFontIndex());
    }
    else if ("fieldType".equals(propertyName)) {
      return toObject(getFieldType());
    }
    else if ("bookmark".equals(propertyName)) {
      return toObject(getBookmark());
    }

    // Unknown names return null, the same result as a known property whose value converts to null.
    return null;
  }

  public void setPropertyValue(String propertyName, Object value) {
    // Independent ifs; as the names are distinct, at most one setter runs per call. Object values
    // are cast, so a wrong type throws ClassCastException.
    if ("targetVariable".equals(propertyName)) {
      setTargetVariable((VariableName) value);
    }
    if ("position".equals(propertyName)) {
      setPosition((DialogUnitPoint) value);
    }
    if ("size".equals(propertyName)) {
      setSize((DialogUnitPoint) value);
    }
    if ("caption".equals(propertyName)) {
      setCaption((String) value);
    }
    if ("trueText".equals(propertyName)) {
      setTrueText((String) value);
    }
    if ("falseText".equals(propertyName)) {
      setFalseText((String) value);
    }
    if ("fontIndex".equals(propertyName)) {
      // The font index uses intValue(value) instead of a cast, since the target is a primitive
      // int.
      setFontIndex(intValue(value));
    }
    if ("fieldType".equals(propertyName)) {
      setFieldType((String) value);
    }
    if ("bookmark".equals(propertyName)) {
      setBookmark((String) value);
    }
  }

  public int getTargetVariableCount() {
    // Always 1: the checkbox binds exactly the single variable held in mTargetVariable.
    return 1;
  }

  /**
   * The order here must match PROPERTY_CLASSES index for index. For example, "fontIndex" at index
   * 6 pairs with int.class.
   */
  private static final String[] PROPERTY_NAMES = { "targetVariable", "position", "size",
      "caption", "trueText", "falseText", "fontIndex", "fieldType", "bookmark" };
  /**
   * new String[9] leaves all nine categories null.
   */
  private static final String[] PROPERTY_CATEGORIES = new String[9];
  private static final Class[] PROPERTY_CLASSES = { VariableName.class, DialogUnitPoint.class,
      DialogUnitPoint.class, String.class, String.class, String.class, int.class, String.class,
      String.class };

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
