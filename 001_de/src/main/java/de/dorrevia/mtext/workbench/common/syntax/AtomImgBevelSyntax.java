/*
 * Models an IMG BEVEL statement as a syntax atom holding a position, a size, a border style and a
 * field type. generateLine writes them into one ".IMG BEVEL" line in that order. Every property
 * follows the same pattern: a null-safe change check guards the setter, and the setter then calls
 * modified, updateSnippet(true) and firePropertyChangeEvent with the property's name.
 * getPropertyValue and setPropertyValue map the four property names onto these getters and
 * setters. The static arrays describe the same four properties in the same order.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.BorderStyle;
import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * {@link Atom} for an MText IMG BEVEL statement.
 */
public final class AtomImgBevelSyntax extends AbstractImgSyntax implements IImgFieldSyntax {
  private DialogUnitPoint mPosition;

  private DialogUnitPoint mSize;

  private BorderStyle mBorderStyle;

  private String mFieldType;

  public AtomImgBevelSyntax(ISyntaxElement parent, ISourceSnippet snippet,
      DialogUnitPoint position, DialogUnitPoint size, BorderStyle borderStyle, String fieldType) {
    // The tag gets uniqueTagIdent() appended, as the IF and CHECKBOX atoms do.
    super(parent, snippet, MTextCommand.IMG, "AtomImgBevelSyntax" + uniqueTagIdent());

    mPosition = position;
    mSize = size;
    mBorderStyle = borderStyle;
    mFieldType = fieldType;
  }

  String generateLine() {
    if (isEmpty())
      return null;

    StringBuffer result = new StringBuffer();
    result.append(".IMG BEVEL ");
    // Position goes through formatImgPosition, while the size coordinates below are appended as
    // raw values.
    result.append(formatImgPosition(mPosition));
    result.append(" ");
    // Width and height both come from getSize(), so mSize must be non-null whenever a line is
    // generated past the isEmpty check.
    result.append(getSize().getX());
    result.append(" ");
    result.append(getSize().getY());
    result.append(" ");
    // Only a style equal to LOWERED prints "LOWERED". Any other style, null included, prints
    // "RAISED". Calling equals on the constant keeps a null style from throwing.
    result.append((BorderStyle.LOWERED.equals(getBorderStyle()) ? "LOWERED" : "RAISED"));
    // The field type is appended with no separator here, so any spacing must come from
    // formatFieldType.
    result.append(formatFieldType(mFieldType));
    return result.toString();
  }

  public DialogUnitPoint getPosition() {
    return mPosition;
  }

  public boolean isPositionChanged(DialogUnitPoint position) {
    // Null to null is unchanged, null to a point is a change, and otherwise DialogUnitPoint.equals
    // decides.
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

  public BorderStyle getBorderStyle() {
    return mBorderStyle;
  }

  public boolean isBorderStyleChanged(BorderStyle borderStyle) {
    return (mBorderStyle == null && borderStyle != null || mBorderStyle != null && !mBorderStyle
        .equals(borderStyle));
  }

  public void setBorderStyle(BorderStyle borderStyle) {
    if (isBorderStyleChanged(borderStyle)) {
      mBorderStyle = borderStyle;

      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "borderStyle");
    }
  }

  public String getFieldType() {
    return mFieldType;
  }

  public boolean isFieldTypeChanged(String fieldType) {
    // A null and an empty field type are different values, so switching between them fires a
    // "fieldType" event.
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

  boolean isGlobalValue() {
    return false;
  }

  public Object getPropertyValue(String propertyName) {
    if ("position".equals(propertyName)) {
      return toObject(getPosition());
    }
    else if ("size".equals(propertyName)) {
      return toObject(getSize());
    }
    else if ("borderStyle".equals(propertyName)) {
      return toObject(getBorderStyle());
    }
    else if ("fieldType".equals(propertyName)) {
      return toObject(getFieldType());
    }

    return null;
  }

  public void setPropertyValue(String propertyName, Object value) {
    // Independent ifs; since each name is distinct, at most one setter runs. A value of the wrong
    // type throws ClassCastException at its cast.
    if ("position".equals(propertyName)) {
      setPosition((DialogUnitPoint) value);
    }
    if ("size".equals(propertyName)) {
      setSize((DialogUnitPoint) value);
    }
    if ("borderStyle".equals(propertyName)) {
      setBorderStyle((BorderStyle) value);
    }
    if ("fieldType".equals(propertyName)) {
      setFieldType((String) value);
    }
  }

  /**
   * Index i in each of the three arrays describes the same property, and all four categories are
   * null. position and size share the DialogUnitPoint class, so the name, not the class, tells
   * them apart.
   */
  private static final String[] PROPERTY_NAMES = { "position", "size", "borderStyle", "fieldType" };
  private static final String[] PROPERTY_CATEGORIES = new String[4];
  private static final Class[] PROPERTY_CLASSES = { DialogUnitPoint.class, DialogUnitPoint.class,
      BorderStyle.class, String.class };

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
