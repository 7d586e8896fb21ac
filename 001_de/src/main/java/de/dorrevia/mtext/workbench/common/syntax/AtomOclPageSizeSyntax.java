package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Java wrapper class for the OCL PAGE_SIZE syntax.
 */
public final class AtomOclPageSizeSyntax extends AtomMTextSyntax {

  /** Name of the page size. */
  private String mPageSizeName;

  // --- initialization -------------------------------------------------------

  /**
   * Create the syntax object for the .OCL PAGE_CONTROL PAGE_SIZE syntax.
   * @param parent parent syntax element
   * @param snippet syntax source
   * @param pageSizeName name of the page size
   */
  public AtomOclPageSizeSyntax(ISyntaxElement parent,
                               ISourceSnippet snippet,
                               final String pageSizeName) {
    // The tag identifier is unique per instance. Direct assignment marks nothing modified and
    // fires no event.
    super(parent, snippet, MTextCommand.OCL, "AtomOclPageSizeSyntax" + uniqueTagIdent());

    mPageSizeName = pageSizeName;
  }


  // --- syntax handling ------------------------------------------------------

  /**
   * Generate the syntax code for the OCL PAGE_CONTROL PAGE_SIZE syntax.
   * .OCL PAGE_CONTROL PAGE_SIZE=&lt;name&gt;
   */
  String generateLine() {
    // An empty element yields no line, so the result may be null.
    if (isEmpty()) {
      return null;
    }
    final StringBuffer result = new StringBuffer();
    result.append(".OCL PAGE_CONTROL PAGE_SIZE=");   // $NON-NLS-1$
    // The name is appended verbatim, with no quoting or validation against known page sizes.
    result.append(mPageSizeName);

    return result.toString();
  }


  // --- set & get page size ---------------------------------------------

  /**
   * Return the name of the page size.
   */
  public String getPageSizeName() {
    return mPageSizeName;
  }

  /**
   * Returns if the page size name is changed.
   * @param pageSizeName new page size name
   */
  public boolean isPageSizeNameChanged(final String pageSizeName) {
    // This comparison tolerates null. Null against null is unchanged, and a stored name against
    // null counts as changed, because equals(null) is false.
    if (mPageSizeName == null && pageSizeName != null ||
        mPageSizeName != null && !mPageSizeName.equals(pageSizeName)) {
      return true;
    }
    return false;
  }

  /**
   * Set the name of the page size.
   * @param pageSizeName new page size name
   */
  public void setPageSizeName(final String pageSizeName) {
    if (isPageSizeNameChanged(pageSizeName)) {
      // The name is stored before modified() and updateSnippet() so both see it. The event fires
      // last, and only on a real change.
      mPageSizeName = pageSizeName;
      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "pageSizeName");   // $NON-NLS-1$
    }
  }

  // --- property methods ----------------------------------------------------

  boolean isGlobalValue() {
    return false;
  }

  public Object getPropertyValue(final String propertyName) {
    if ("pageSizeName".equals(propertyName)) {   // $NON-NLS-1$
      // "pageSizeName" must match PROPERTY_NAMES and the setter's event name. Unknown names yield
      // null.
      return toObject(getPageSizeName());
    }
    return null;
  }

  public void setPropertyValue(final String propertyName, final Object value) {
    if ("pageSizeName".equals(propertyName)) {   // $NON-NLS-1$
      // A value that is not a String fails with ClassCastException. An unknown name is ignored.
      setPageSizeName((String) value);
    }
  }

  // --- property meta data --------------------------------------------------

  private static final String[] PROPERTY_NAMES = {
    "pageSizeName",   // $NON-NLS-1$
  };
  /**
   * This holds one null category, index-aligned with PROPERTY_NAMES and PROPERTY_CLASSES.
   */
  private static final String[] PROPERTY_CATEGORIES = new String[1];
  private static final Class[] PROPERTY_CLASSES = {
    String.class,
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
