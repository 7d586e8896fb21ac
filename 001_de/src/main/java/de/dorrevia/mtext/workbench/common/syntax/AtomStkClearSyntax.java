package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * MText {.STK CLR} syntax element.
 */
public final class AtomStkClearSyntax extends AtomMTextSyntax
{
  /**
   * Constructor.
   * 
   * @param parent
   *          the parent syntax element
   * @param snippet
   *          the source that has this command
   */
  public AtomStkClearSyntax(final ISyntaxElement parent, final ISourceSnippet snippet)
  {
    // This uses the same STK command code as AtomStkSyntax and AtomStkEndSyntax. Only the
    // generated ".STK CLR" text and the tag prefix distinct them.
    super(parent, snippet, MTextCommand.STK, "AtomStkClearSyntax" + uniqueTagIdent());
  }

  /**
   * Generates the content of the command represented by this syntax element.
   * 
   * @return generated string snippet or <code>null</code> if this element represents an empty command
   */
  @Override
  String generateLine()
  {
    // sanity check
    if (isEmpty())
      return null;

    final StringBuffer result = new StringBuffer();

    result.append(".STK CLR");

    return result.toString();

  }

  @Override
  boolean isGlobalValue()
  {
    return false;
  }

  @Override
  public Object getPropertyValue(final String propertyName)
  {
    // This element has no properties. Reads always return null and writes are ignored.
    return null;
  }

  @Override
  public void setPropertyValue(final String propertyName, final Object value)
  {
  }

  /**
   * The empty arrays make property views list nothing for this element.
   */
  private static final String[] PROPERTY_NAMES =
  {};

  private static final String[] PROPERTY_CATEGORIES = new String[PROPERTY_NAMES.length];
  private static final Class[] PROPERTY_CLASSES =
  {};

  @Override
  public String[] getPropertyNames()
  {
    return PROPERTY_NAMES;
  }

  @Override
  public Class[] getPropertyClasses()
  {
    return PROPERTY_CLASSES;
  }

  @Override
  public String[] getPropertyCategories()
  {
    return PROPERTY_CATEGORIES;
  }
}
