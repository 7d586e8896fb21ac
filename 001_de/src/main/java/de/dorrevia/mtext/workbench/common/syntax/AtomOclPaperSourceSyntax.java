package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Java wrapper class for the OCL PAPER_SOURCE syntax.
 */
public final class AtomOclPaperSourceSyntax extends AtomMTextSyntax {

  /** Name of the paper source. */
  private String mPaperSourceName;

  // --- initialization -------------------------------------------------------

  /**
   * Create the syntax object for the .OCL PAGE_CONTROL PAPER_SOURCE syntax.
   * @param parent parent syntax element
   * @param snippet syntax source
   * @param paperSourceName name of the paper source
   */
  public AtomOclPaperSourceSyntax(ISyntaxElement parent,
                                  ISourceSnippet snippet,
                                  final String paperSourceName) {
    // The tag identifier is unique per instance. Direct assignment marks nothing modified and
    // fires no event.
    super(parent, snippet, MTextCommand.OCL, "AtomOclPaperSourceSyntax" + uniqueTagIdent());

    mPaperSourceName = paperSourceName;
  }


  // --- syntax handling ------------------------------------------------------

  /**
   * Generate the syntax code for the OCL PAGE_CONTROL PAPER_SOURCE syntax.
   * .OCL PAGE_CONTROL PAPER_SOURCE=&lt;name&gt;
   */
  String generateLine() {
    // An empty element yields no line, so the result may be null.
    if (isEmpty()) {
      return null;
    }
    final StringBuffer result = new StringBuffer();
    result.append(".OCL PAGE_CONTROL PAPER_SOURCE=");   // $NON-NLS-1$
    // The paper source name is appended verbatim, with no quoting or validation.
    result.append(mPaperSourceName);

    return result.toString();
  }


  // --- set & get paper source ------------------------------------------

  /**
   * Return the name of the paper source.
   */
  public String getPaperSourceName() {
    return mPaperSourceName;
  }

  /**
   * Returns if the paper source name is changed.
   * @param paperSourceName new paper source name
   */
  public boolean isPaperSourceNameChanged(final String paperSourceName) {
    // This comparison tolerates null. Null against null is unchanged, and a stored name against
    // null counts as changed, because equals(null) is false.
    if (mPaperSourceName == null && paperSourceName != null ||
        mPaperSourceName != null && !mPaperSourceName.equals(paperSourceName)) {
      return true;
    }
    return false;
  }

  /**
   * Set the name of the paper source.
   * @param paperSourceName new paper source name
   */
  public void setPaperSourceName(final String paperSourceName) {
    if (isPaperSourceNameChanged(paperSourceName)) {
      // The name is stored before modified() and updateSnippet() so both see the new value.
      // Listeners are notified last, and only when the value really changed.
      mPaperSourceName = paperSourceName;
      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "paperSourceName");   // $NON-NLS-1$
    }
  }

  // --- property methods ----------------------------------------------------

  boolean isGlobalValue() {
    return false;
  }

  public Object getPropertyValue(final String propertyName) {
    if ("paperSourceName".equals(propertyName)) {   // $NON-NLS-1$
      // "paperSourceName" must match PROPERTY_NAMES and the event name fired by the setter. Any
      // other name yields null.
      return toObject(getPaperSourceName());
    }
    return null;
  }

  public void setPropertyValue(final String propertyName, final Object value) {
    if ("paperSourceName".equals(propertyName)) {   // $NON-NLS-1$
      // A value that is not a String fails with ClassCastException. An unknown property name is
      // ignored.
      setPaperSourceName((String) value);
    }
  }

  // --- property meta data --------------------------------------------------

  private static final String[] PROPERTY_NAMES = {
    "paperSourceName",   // $NON-NLS-1$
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
