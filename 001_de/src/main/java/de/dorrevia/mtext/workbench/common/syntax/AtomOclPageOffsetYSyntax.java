package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Java wrapper class for the .OCL PAGE_CONTROL PAGE_OFFSET_Y syntax.
 */
public final class AtomOclPageOffsetYSyntax extends AtomMTextSyntax {

  /** Vertical page offset. */
  private int mPageOffsetY;

  // --- initialization -------------------------------------------------------

  /**
   * Create the syntax object for the .OCL PAGE_CONTROL PAGE_OFFSET_Y syntax.
   * @param parent parent syntax element
   * @param snippet syntax source
   * @param pageOffsetY vertical page offset in twips
   */
  public AtomOclPageOffsetYSyntax(ISyntaxElement parent,
                                  ISourceSnippet snippet,
                                  int pageOffsetY) {
    // The tag identifier is unique per instance. Direct assignment marks nothing modified and
    // fires no event.
    super(parent, snippet, MTextCommand.OCL, "AtomOclPageOffsetYSyntax" + uniqueTagIdent());

    mPageOffsetY = pageOffsetY;
  }


  // --- syntax handling ------------------------------------------------------

  /**
   * Generate the syntax code for the OCL PAGE_CONTROL PAGE_OFFSET_Y syntax.
   * .OCL PAGE_CONTROL PAGE_OFFSET_Y=2
   */
  String generateLine() {
    // An empty element yields no line, so the result may be null.
    if (isEmpty()) {
      return null;
    }
    final StringBuffer result = new StringBuffer();
    result.append(".OCL PAGE_CONTROL PAGE_OFFSET_Y=");   // $NON-NLS-1$
    // The offset stays in twips in the field and is converted with twipsToMGraf only here. Callers
    // of the getter and setter always work in twips.
    result.append(Constants.twipsToMGraf(mPageOffsetY));

    return result.toString();
  }


  // --- set & get page offset -----------------------------------------------

  /**
   * Return the y offset.
   */
  public int getPageOffsetY() {
    return mPageOffsetY;
  }

  /**
   * Returns if the y offset is changed.
   * @param pageOffsetY new y offset
   */
  public boolean isPageOffsetYChanged(final int pageOffsetY) {
    if (mPageOffsetY != pageOffsetY) {
      return true;
    }
    return false;
  }

  /**
   * Set the y offset
   * @param pageOffsetY y offset in twips
   */
  public void setPageOffsetY(final int pageOffsetY) {
    if (isPageOffsetYChanged(pageOffsetY)) {
      // The value is stored before modified() and updateSnippet() so both see the new offset.
      // Listeners are notified last, and only on a real change.
      mPageOffsetY = pageOffsetY;
      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "pageOffsetY");   // $NON-NLS-1$
    }
  }


  // --- property methods ----------------------------------------------------

  boolean isGlobalValue() {
    return false;
  }

  public Object getPropertyValue(final String propertyName) {
    // "pageOffsetY" must match PROPERTY_NAMES and the setter's event name. Unknown names yield
    // null.
    if ("pageOffsetY".equals(propertyName)) {   // $NON-NLS-1$
      return toObject(getPageOffsetY());
    }
    return null;
  }

  public void setPropertyValue(final String propertyName, final Object value) {
    if ("pageOffsetY".equals(propertyName)) {   // $NON-NLS-1$
      setPageOffsetY(intValue(value));
    }
  }


  // --- property meta data -------------------------------------------------

  private static final String[] PROPERTY_NAMES = {
    "pageOffsetY",   // $NON-NLS-1$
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
