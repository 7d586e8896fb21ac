package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Java wrapper class for the .OCL PAGE_CONTROL PAGE_POSY syntax.
 */
public final class AtomOclPagePosYSyntax extends AtomMTextSyntax {

  /** Vertical page position. */
  private int mPagePosY;

  // --- initialization -------------------------------------------------------

  /**
   * Create the syntax object for the .OCL PAGE_CONTROL PAGE_POSY syntax.
   * @param parent parent syntax element
   * @param snippet syntax source
   * @param pagePosY vertical page position in twips
   */
  public AtomOclPagePosYSyntax(ISyntaxElement parent,
                               ISourceSnippet snippet,
                               int pagePosY) {
    // The tag identifier is unique per instance. Direct assignment marks nothing modified and
    // fires no event.
    super(parent, snippet, MTextCommand.OCL, "AtomOclPagePosYSyntax" + uniqueTagIdent());

    mPagePosY = pagePosY;
  }


  // --- syntax handling ------------------------------------------------------

  /**
   * Generate the syntax code for the OCL PAGE_CONTROL PAGE_POSY syntax.
   * .OCL PAGE_CONTROL PAGE_POSY=2
   */
  String generateLine() {
    // An empty element yields no line, so the result may be null.
    if (isEmpty()) {
      return null;
    }
    final StringBuffer result = new StringBuffer();
    result.append(".OCL PAGE_CONTROL PAGE_POSY=");   // $NON-NLS-1$
    // The position is held in twips and converted with twipsToMGraf only while writing the line.
    // The getter and setter stay in twips.
    result.append(Constants.twipsToMGraf(mPagePosY));

    return result.toString();
  }


  // --- set & get page position ---------------------------------------------

  /**
   * Return the y position of the page.
   */
  public int getPagePosY() {
    return mPagePosY;
  }

  /**
   * Returns if the y position is changed.
   * @param pagePosY new y position
   */
  public boolean isPagePosYChanged(final int pagePosY) {
    if (mPagePosY != pagePosY) {
      return true;
    }
    return false;
  }

  /**
   * Set the y position of the page.
   * @param pagePosY y position in twips
   */
  public void setPagePosY(final int pagePosY) {
    if (isPagePosYChanged(pagePosY)) {
      // The value is stored before modified() and updateSnippet() so both see the new position.
      // The event fires last, and only when the value differs.
      mPagePosY = pagePosY;
      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "pagePosY");   // $NON-NLS-1$
    }
  }


  // --- property methods ----------------------------------------------------

  boolean isGlobalValue() {
    return false;
  }

  public Object getPropertyValue(final String propertyName) {
    // "pagePosY" must match PROPERTY_NAMES and the setter's event name. Unknown names yield null.
    if ("pagePosY".equals(propertyName)) {   // $NON-NLS-1$
      return toObject(getPagePosY());
    }
    return null;
  }

  public void setPropertyValue(final String propertyName, final Object value) {
    if ("pagePosY".equals(propertyName)) {   // $NON-NLS-1$
      setPagePosY(intValue(value));
    }
  }


  // --- property meta data -------------------------------------------------

  private static final String[] PROPERTY_NAMES = {
    "pagePosY",   // $NON-NLS-1$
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
