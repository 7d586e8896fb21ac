package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Java wrapper class for the .OCL PAGE_CONTROL PAGE_POSX syntax.
 */
public final class AtomOclPagePosXSyntax extends AtomMTextSyntax {

  /** Horizontal page position. */
  private int mPagePosX;

  // --- initialization -------------------------------------------------------

  /**
   * Create the syntax object for the .OCL PAGE_CONTROL PAGE_POSX syntax.
   * @param parent parent syntax element
   * @param snippet syntax source
   * @param pagePosX horizontal page position in twips
   */
  public AtomOclPagePosXSyntax(ISyntaxElement parent,
                                  ISourceSnippet snippet,
                                  int pagePosX) {
    // The tag identifier is unique per instance. Direct assignment marks nothing modified and
    // fires no event.
    super(parent, snippet, MTextCommand.OCL, "AtomOclPagePosXSyntax" + uniqueTagIdent());

    mPagePosX = pagePosX;
  }


  // --- syntax handling ------------------------------------------------------

  /**
   * Generate the syntax code for the OCL PAGE_CONTROL PAGE_POSX syntax.
   * .OCL PAGE_CONTROL PAGE_POSX=2
   */
  String generateLine() {
    // An empty element yields no line, so the result may be null.
    if (isEmpty()) {
      return null;
    }
    final StringBuffer result = new StringBuffer();
    result.append(".OCL PAGE_CONTROL PAGE_POSX=");   // $NON-NLS-1$
    // The position is held in twips and converted with twipsToMGraf only when the line is
    // generated. The getter and setter stay in twips.
    result.append(Constants.twipsToMGraf(mPagePosX));

    return result.toString();
  }


  // --- set & get page position ---------------------------------------------

  /**
   * Return the x position of the page.
   */
  public int getPagePosX() {
    return mPagePosX;
  }

  /**
   * Returns if the x position is changed.
   * @param pagePosX new x position
   */
  public boolean isPagePosXChanged(final int pagePosX) {
    if (mPagePosX != pagePosX) {
      return true;
    }
    return false;
  }

  /**
   * Set the x position of the page.
   * @param pagePosX x position of the page in twips
   */
  public void setPagePosX(final int pagePosX) {
    if (isPagePosXChanged(pagePosX)) {
      // The value is stored before modified() and updateSnippet() so both see the new position.
      // The event fires last, and only when the value differs.
      mPagePosX = pagePosX;
      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "pagePosX");   // $NON-NLS-1$
    }
  }


  // --- property methods ----------------------------------------------------

  boolean isGlobalValue() {
    return false;
  }

  public Object getPropertyValue(final String propertyName) {
    // "pagePosX" must match PROPERTY_NAMES and the setter's event name. Unknown names yield null.
    if ("pagePosX".equals(propertyName)) {   // $NON-NLS-1$
      return toObject(getPagePosX());
    }
    return null;
  }

  public void setPropertyValue(final String propertyName, final Object value) {
    if ("pagePosX".equals(propertyName)) {   // $NON-NLS-1$
      setPagePosX(intValue(value));
    }
  }


  // --- property meta data -------------------------------------------------

  private static final String[] PROPERTY_NAMES = {
    "pagePosX",   // $NON-NLS-1$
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
