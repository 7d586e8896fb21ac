package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Java wrapper class for the OCL OVL syntax.
 */
public final class AtomOclOvlSyntax extends AtomMTextSyntax {

  /** Name of the overlay object. */
  private String mName;

  /** Position horizontally. */
  private int mPosX;

  /** Position vertically. */
  private int mPosY;


  // --- initialization -------------------------------------------------------

  /**
   * Create the syntax object for the OCL OVL (= overlay command) syntax.
   * @param parent parent syntax element
   * @param snippet syntax source
   * @param name name of the overlay object
   * @param posX position horizontally
   * @param posY position vertically
   */
  public AtomOclOvlSyntax(ISyntaxElement parent,
                          ISourceSnippet snippet,
                          String name,
                          int posX,
                          int posY) {
    // The tag identifier is the class name plus uniqueTagIdent(), so every instance gets its own
    // tag. Fields are assigned directly here, so construction marks nothing modified and fires no
    // event.
    super(parent, snippet, MTextCommand.OCL, "AtomOclOvlSyntax" + uniqueTagIdent());

    mName = name;
    mPosX = posX;
    mPosY = posY;
  }


  // --- syntax handling ------------------------------------------------------

  /**
   * Generate the syntax code for the OVL syntax object.
   * .OCL OVL 8@wd 63 50
   */
  String generateLine() {
    // An empty element produces no line at all, so callers must be ready for null.
    if (isEmpty()) {
      return null;
    }
    final StringBuffer result = new StringBuffer();
    result.append(".OCL OVL ");   // $NON-NLS-1$
    // The name is written exactly as stored, with no quoting or escaping.
    result.append(mName);

    result.append(" ");   // $NON-NLS-1$
    // Y is written before X, and swapping these two lines would swap the coordinates in the
    // output. The value -1 is reserved: it is written as FFFF and never converted. Any other value
    // is kept in twips and converted with twipsToTmm only here.
    result.append(mPosY == -1 ? "FFFF" : Constants.twipsToTmm(mPosY));   // $NON-NLS-1$
    result.append(" ");   // $NON-NLS-1$
    result.append(mPosX == -1 ? "FFFF" : Constants.twipsToTmm(mPosX));   // $NON-NLS-1$

    return result.toString();
  }


  // --- set & get name ------------------------------------------------------

  /**
   * Return the name of the overlay object.
   */
  public String getName() {
    return mName;
  }

  /**
   * Returns if the name is changed.
   * @param name new name
   */
  public boolean isNameChanged(final String name) {
    // This comparison tolerates null. Null against null counts as unchanged. A stored name against
    // null counts as changed, because equals(null) is false.
    if (mName == null && name != null ||
        mName != null && !mName.equals(name)) {
      return true;
    }
    return false;
  }

  /**
   * Set the name of the overlay object.
   * @param name new name
   */
  public void setName(final String name) {
    if (isNameChanged(name)) {
      // The field is stored before modified() and updateSnippet() so both see the new name. The
      // event fires last, and only when the value really changed.
      mName = name;
      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "name");   // $NON-NLS-1$
    }
  }


  // --- set & get X position --------------------------------------------

  /**
   * Return the x position of the overlay on the printed page.
   */
  public int getPosX() {
    return mPosX;
  }

  /**
   * Returns if the x position is changed.
   * @param posX new x position
   */
  public boolean isPosXChanged(final int posX) {
    if (mPosX != posX) {
      return true;
    }
    return false;
  }

  /**
   * Set the x position of the overlay.
   * @param posX new x position
   */
  public void setPosX(final int posX) {
    if (isPosXChanged(posX)) {
      mPosX = posX;
      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "posX");   // $NON-NLS-1$
    }
  }


  // --- set & get Y position ------------------------------------------------

  /**
   * Return the y position of the overlay on the printed page.
   */
  public int getPosY() {
    return mPosY;
  }

  /**
   * Returns if the y position is changed.
   * @param posY new y position
   */
  public boolean isPosYChanged(final int posY) {
    if (mPosY != posY) {
      return true;
    }
    return false;
  }

  /**
   * Set the y position of the overlay on the paper.
   * @param posY new y position
   */
  public void setPosY(final int posY) {
    if (isPosYChanged(posY)) {
      mPosY = posY;
      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "posY");   // $NON-NLS-1$
    }
  }


  // --- property methods ----------------------------------------------------

  boolean isGlobalValue() {
    return false;
  }

  public Object getPropertyValue(final String propertyName) {
    if ("name".equals(propertyName)) {   // $NON-NLS-1$
      // These names must match PROPERTY_NAMES and the event names fired by the setters. An unknown
      // name yields null.
      return toObject(getName());
    }
    if ("posX".equals(propertyName)) {   // $NON-NLS-1$
      return toObject(getPosX());
    }
    if ("posY".equals(propertyName)) {   // $NON-NLS-1$
      return toObject(getPosY());
    }
    return null;
  }

  public void setPropertyValue(final String propertyName, final Object value) {
    if ("name".equals(propertyName)) {   // $NON-NLS-1$
      // A value that is not a String fails with ClassCastException. An unknown property name is
      // silently ignored.
      setName((String) value);
    }
    if ("posX".equals(propertyName)) {   // $NON-NLS-1$
      setPosX(intValue(value));
    }
    if ("posY".equals(propertyName)) {   // $NON-NLS-1$
      setPosY(intValue(value));
    }
  }

  // --- property meta data ---------------------------------------------------

  private static final String[] PROPERTY_NAMES = {
    "name",   // $NON-NLS-1$
    "posX",   // $NON-NLS-1$
    "posY"    // $NON-NLS-1$
  };
  /**
   * All entries stay null. The length must equal PROPERTY_NAMES, and PROPERTY_CLASSES is
   * index-aligned with the names.
   */
  private static final String[] PROPERTY_CATEGORIES = new String[3];
  private static final Class[] PROPERTY_CLASSES = {
    String.class,
    int.class,
    int.class
  };

  public String[] getPropertyNames() {
    // The shared static array is returned, so a change made by a caller affects every instance.
    return PROPERTY_NAMES;
  }

  public Class[] getPropertyClasses() {
    return PROPERTY_CLASSES;
  }

  public String[] getPropertyCategories() {
    return PROPERTY_CATEGORIES;
  }
}
