package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.PageSide;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Java wrapper class for the OCL PAGE_SIDE syntax.
 */
public final class AtomOclPageSideSyntax extends AtomMTextSyntax {

  /** Page side. */
  private PageSide mPageSide;

  // --- initialization -------------------------------------------------------

  /**
   * Create the syntax object for the .OCL PAGE_CONTROL PAGE_SIDE syntax.
   * @param parent parent syntax element
   * @param snippet syntax source
   * @param pageSide page side information
   */
  public AtomOclPageSideSyntax(ISyntaxElement parent,
                               ISourceSnippet snippet,
                               PageSide pageSide) {
    // The tag identifier is unique per instance. Direct assignment marks nothing modified and
    // fires no event.
    super(parent, snippet, MTextCommand.OCL, "AtomOclPageSideSyntax" + uniqueTagIdent());

    mPageSide = pageSide;
  }


  // --- syntax handling ------------------------------------------------------

  /**
   * Generate the syntax code for the OCL PAGE_CONTROL PAGE_SIDE syntax.
   * .OCL PAGE_CONTROL PAGE_SIDE=&lt;name&gt;
   */
  String generateLine() {
    // An empty element yields no line, so the result may be null.
    if (isEmpty()) {
      return null;
    }
    final StringBuffer result = new StringBuffer();
    result.append(".OCL PAGE_CONTROL PAGE_SIDE=");   // $NON-NLS-1$
    // This dereferences mPageSide, so the page side must be non-null whenever isEmpty() is false.
    // Its name is written as given.
    result.append(mPageSide.getName());

    return result.toString();
  }


  // --- set & get page side ---------------------------------------------

  /**
   * Return the page side.
   */
  public PageSide getPageSide() {
    return mPageSide;
  }

  /**
   * Returns if the page side is changed.
   * @param pageSide new page side
   */
  public boolean isPageSideChanged(final PageSide pageSide) {
    // This comparison tolerates null. Null against null is unchanged, and a stored side against
    // null counts as changed.
    if (mPageSide == null && pageSide != null ||
        mPageSide != null && !mPageSide.equals(pageSide)) {
      return true;
    }
    return false;
  }

  /**
   * Set the page side.
   * @param pageSide new page side
   */
  public void setPageSide(final PageSide pageSide) {
    if (isPageSideChanged(pageSide)) {
      // The side is stored before modified() and updateSnippet() so both see it. Listeners are
      // notified last, and only on a real change.
      mPageSide = pageSide;
      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "pageSide");   // $NON-NLS-1$
    }
  }

  // --- property methods ----------------------------------------------------

  boolean isGlobalValue() {
    return false;
  }

  public Object getPropertyValue(final String propertyName) {
    if ("pageSide".equals(propertyName)) {   // $NON-NLS-1$
      // "pageSide" must match PROPERTY_NAMES and the setter's event name. Unknown names yield
      // null.
      return toObject(getPageSide());
    }
    return null;
  }

  public void setPropertyValue(final String propertyName, final Object value) {
    if ("pageSide".equals(propertyName)) {   // $NON-NLS-1$
      // A value that is not a PageSide fails with ClassCastException. An unknown name is ignored.
      setPageSide((PageSide) value);
    }
  }

  // --- property meta data --------------------------------------------------

  private static final String[] PROPERTY_NAMES = {
    "pageSide",   // $NON-NLS-1$
  };
  /**
   * This holds one null category, index-aligned with PROPERTY_NAMES and PROPERTY_CLASSES.
   */
  private static final String[] PROPERTY_CATEGORIES = new String[1];
  private static final Class[] PROPERTY_CLASSES = {
    PageSide.class,
  };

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
