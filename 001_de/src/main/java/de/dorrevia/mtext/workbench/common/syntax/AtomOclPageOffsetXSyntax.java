package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Java wrapper class for the .OCL PAGE_CONTROL PAGE_OFFSET_X syntax.
 */
public final class AtomOclPageOffsetXSyntax extends AtomMTextSyntax {

  /** Horizontal page offset. */
  private int mPageOffsetX;

  // --- initialization -------------------------------------------------------

  /**
   * Create the syntax object for the .OCL PAGE_CONTROL PAGE_OFFSET_X syntax.
   * @param parent parent syntax element
   * @param snippet syntax source
   * @param pageOffsetX horizontal page offset in twips
   */
  public AtomOclPageOffsetXSyntax(ISyntaxElement parent,
                                  ISourceSnippet snippet,
                                  int pageOffsetX) {
    // The tag identifier is unique per instance. Direct assignment marks nothing modified and
    // fires no event.
    super(parent, snippet, MTextCommand.OCL, "AtomOclPageOffsetXSyntax" + uniqueTagIdent());

    mPageOffsetX = pageOffsetX;
  }


  // --- syntax handling ------------------------------------------------------

  /**
   * Generate the syntax code for the OCL PAGE_CONTROL PAGE_OFFSET_X syntax.
   * .OCL PAGE_CONTROL PAGE_OFFSET_X=2
   */
  String generateLine() {
    // An empty element yields no line, so the result may be null.
    if (isEmpty()) {
      return null;
    }
    final StringBuffer result = new StringBuffer();
    result.append(".OCL PAGE_CONTROL PAGE_OFFSET_X=");   // $NON-NLS-1$
    // The offset stays in twips everywhere else and is converted with twipsToMGraf only while the
    // line is written. Getters, setters and properties therefore always use twips.
    result.append(Constants.twipsToMGraf(mPageOffsetX));

    return result.toString();
  }


  // --- set & get page offset -----------------------------------------------

  /**
   * Return the x offset.
   */
  public int getPageOffsetX() {
    return mPageOffsetX;
  }

  /**
   * Returns if the x offset is changed.
   * @param pageOffsetX new x offset
   */
  public boolean isPageOffsetXChanged(final int pageOffsetX) {
    if (mPageOffsetX != pageOffsetX) {
      return true;
    }
    return false;
  }

  /**
   * Set the x offset
   * @param pageOffsetX x offset in twips
   */
  public void setPageOffsetX(final int pageOffsetX) {
    if (isPageOffsetXChanged(pageOffsetX)) {
      // The value is stored before modified() and updateSnippet() so both see the new offset. The
      // event fires last, and only on a real change.
      mPageOffsetX = pageOffsetX;
      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "pageOffsetX");   // $NON-NLS-1$
    }
  }


  // --- property methods ----------------------------------------------------

  boolean isGlobalValue() {
    return false;
  }

  public Object getPropertyValue(final String propertyName) {
    // "pageOffsetX" must match PROPERTY_NAMES and the event name fired by the setter. Unknown
    // names yield null.
    if ("pageOffsetX".equals(propertyName)) {   // $NON-NLS-1$
      return toObject(getPageOffsetX());
    }
    return null;
  }

  public void setPropertyValue(final String propertyName, final Object value) {
    if ("pageOffsetX".equals(propertyName)) {   // $NON-NLS-1$
      setPageOffsetX(intValue(value));
    }
  }


  // --- property meta data -------------------------------------------------

  private static final String[] PROPERTY_NAMES = {
    "pageOffsetX",   // $NON-NLS-1$
  };
  /**
   * This holds one null category, index-aligned with PROPERTY_NAMES and PROPERTY_CLASSES.
   */
  private static final String[] PROPERTY_CATEGORIES = new String[1];
  private static final Class[] PROPERTY_CLASSES = {
    int.class,
  };

  public String[] getPropertyNames() {
    // The shared static array is returned, so writes to it reach every instance.
    return PROPERTY_NAMES;
  }

  public Class[] getPropertyClasses() {
    return PROPERTY_CLASSES;
  }

  public String[] getPropertyCategories() {
    return PROPERTY_CATEGORIES;
  }
}
