/*
 * Models an IMG BACKGROUND COLOR statement as a syntax atom that holds one Color. generateLine
 * renders it as ".IMG BACKGROUND COLOR=" followed by formatColor(mColor, "CL"). setColor, called
 * directly or via setPropertyValue("color", ...), acts only on a real change. It then calls
 * modified, updateSnippet(true) and fires a "color" property event. isGlobalValue returns true for
 * this atom.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * {@link Atom} for an MText IMG BACKGROUND COLOR statement.
 */
public final class AtomImgBackgroundColorSyntax extends AbstractImgSyntax {
  private Color mColor;

  public AtomImgBackgroundColorSyntax(ISyntaxElement parent, ISourceSnippet snippet, Color color) {
    // The tag is a fixed string with no uniqueTagIdent() suffix, unlike the IF and BEVEL atoms.
    super(parent, snippet, MTextCommand.IMG, "AtomImgBackgroundColorSyntax");

    mColor = color;
    // Snippet-top insertion with sort order -1 is the same pair that the background image atom
    // sets.
    setInsertAt(InsertionPoint.SNIPPET_TOP);
    setSortOrder(-1);
  }

  String generateLine() {
    if (isEmpty())
      return null;

    StringBuffer result = new StringBuffer();
    result.append(".IMG BACKGROUND COLOR=");
    result.append(formatColor(mColor, "CL"));
    return result.toString();
  }

  public Color getColor() {
    return mColor;
  }

  public boolean isColorChanged(Color color) {
    // Null to null counts as unchanged, so setColor(null) on an unset color fires no event.
    return (mColor == null && color != null || mColor != null && !mColor.equals(color));
  }

  public void setColor(Color color) {
    if (isColorChanged(color)) {
      mColor = color;

      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "color");
    }
  }

  boolean isGlobalValue() {
    return true;
  }

  public Object getPropertyValue(String propertyName) {
    if ("color".equals(propertyName)) {
      return toObject(getColor());
    }

    return null;
  }

  public void setPropertyValue(String propertyName, Object value) {
    if ("color".equals(propertyName)) {
      // A non-Color value makes the cast throw ClassCastException before setColor runs; other
      // property names are ignored.
      setColor((Color) value);
    }
  }

  private static final String[] PROPERTY_NAMES = { "color" };
  private static final String[] PROPERTY_CATEGORIES = new String[1];
  private static final Class[] PROPERTY_CLASSES = { Color.class };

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
