package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Java wrapper class for the OCL PAGE_COPY syntax.
 */
public final class AtomOclPageCopySyntax extends AtomMTextSyntax {

  /** Number of page copies to print. */
  private int mPageCopies;

  // --- initialization -------------------------------------------------------

  /**
   * Create the syntax object for the .OCL PAGE_CONTROL PAGE_COPY syntax.
   * @param parent parent syntax element
   * @param snippet syntax source
   * @param pageCopies number of page copies to print
   */
  public AtomOclPageCopySyntax(ISyntaxElement parent,
                               ISourceSnippet snippet,
                               int pageCopies) {
    // The tag identifier is unique per instance. Direct assignment marks nothing modified and
    // fires no event.
    super(parent, snippet, MTextCommand.OCL, "AtomOclPageCopySyntax" + uniqueTagIdent());

    mPageCopies = pageCopies;
  }


  // --- syntax handling ------------------------------------------------------

  /**
   * Generate the syntax code for the OCL PAGE_CONTROL syntax object.
   * .OCL PAGE_CONTROL PAGE_COPY=2
   */
  String generateLine() {
    // An empty element produces no line, and callers get null.
    if (isEmpty()) {
      return null;
    }
    final StringBuffer result = new StringBuffer();
    result.append(".OCL PAGE_CONTROL PAGE_COPY=");   // $NON-NLS-1$
    // The count is written as a plain decimal with no conversion or range check, so 3 gives
    // PAGE_COPY=3. Zero or negative values are written unchanged.
    result.append(mPageCopies);

    return result.toString();
  }


  // --- set & get page copies -----------------------------------------------

  /**
   * Return the number of page copies.
   */
  public int getPageCopies() {
    return mPageCopies;
  }

  /**
   * Returns if the number of page copies is changed.
   * @param pageCopies new number of page copies
   */
  public boolean isPageCopiesChanged(final int pageCopies) {
    if (mPageCopies != pageCopies) {
      return true;
    }
    return false;
  }

  /**
   * Set the number of page copies.
   * @param pageCopies new number of page copies
   */
  public void setPageCopies(final int pageCopies) {
    if (isPageCopiesChanged(pageCopies)) {
      // The count is stored before modified() and updateSnippet() so both see it. Setting an equal
      // value does nothing at all.
      mPageCopies = pageCopies;
      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "pageCopies");   // $NON-NLS-1$
    }
  }

  // --- property methods ----------------------------------------------------

  boolean isGlobalValue() {
    return false;
  }

  public Object getPropertyValue(final String propertyName) {
    // "pageCopies" must match PROPERTY_NAMES and the event name fired by setPageCopies. Any other
    // name yields null.
    if ("pageCopies".equals(propertyName)) {   // $NON-NLS-1$
      return toObject(getPageCopies());
    }
    return null;
  }

  public void setPropertyValue(final String propertyName, final Object value) {
    if ("pageCopies".equals(propertyName)) {   // $NON-NLS-1$
      setPageCopies(intValue(value));
    }
  }

  // --- property meta data --------------------------------------------------

  private static final String[] PROPERTY_NAMES = {
    "pageCopies",   // $NON-NLS-1$
  };
  /**
   * This holds one null category, index-aligned with PROPERTY_NAMES and PROPERTY_CLASSES.
   */
  private static final String[] PROPERTY_CATEGORIES = new String[1];
  private static final Class[] PROPERTY_CLASSES = {
    int.class,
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
