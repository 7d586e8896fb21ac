package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * MText -STK syntax element.
 */
public final class AtomStkSyntax extends AtomMTextSyntax
{
  /**
   * The <i>Stack number</i> parameter of the STK command.
   */
  private int mStackNumber;

  /**
   * Constructor.
   * 
   * @param parent
   *          the parent syntax element
   * @param snippet
   *          the source that has this command
   * @param stackNumber
   *          parameter of the AtomStk command
   */
  public AtomStkSyntax(final ISyntaxElement parent, final ISourceSnippet snippet, final int stackNumber)
  {
    // The tag is the class name plus uniqueTagIdent(). The command code STK is shared with the CLR
    // and END elements.
    super(parent, snippet, MTextCommand.STK, "AtomStkSyntax" + uniqueTagIdent());
    mStackNumber = stackNumber;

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

    result.append(".STK ");
    // The number is written in decimal after one space, so stack 3 gives ".STK 3". Negative
    // numbers are written as they are.
    result.append(mStackNumber);

    return result.toString();

  }

  public int getStackNumber()
  {
    return mStackNumber;
  }

  /**
   * Returns whether the stack number still is changed.
   * 
   * @param newStackNumber
   *          new stack number
   * @return <code>true</code> if the provided <i>newStackNumber</i> parameter is not equal to the internal
   *         <i>stackNumber</i> value of this syntax
   */
  public boolean isStackNumberChanged(final int newStackNumber)
  {
    // The field is a primitive, so a plain value comparison is enough and no null case exists.
    if (mStackNumber != newStackNumber)
      return true;
    return false;
  }

  /**
   * The number is stored before the snippet is regenerated so the new value appears in the source.
   * The "stackNumber" event fires last.
   */
  public void setStackNumber(final int stackNumber)
  {
    // possible change?
    if (isStackNumberChanged(stackNumber))
    {
      // store
      mStackNumber = stackNumber;

      // mark as "modified"
      modified();

      // regenerate source snippet
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "stackNumber");
    }
  }

  @Override
  boolean isGlobalValue()
  {
    return false;
  }

  @Override
  public Object getPropertyValue(final String propertyName)
  {
    if ("stackNumber".equals(propertyName))
      return toObject(getStackNumber());
    return null;
  }

  @Override
  public void setPropertyValue(final String propertyName, final Object value)
  {
    if ("stackNumber".equals(propertyName))
      setStackNumber(intValue(value));
  }

  private static final String[] PROPERTY_NAMES =
  { "stackNumber", };

  private static final String[] PROPERTY_CATEGORIES = new String[PROPERTY_NAMES.length];
  /**
   * Integer.TYPE is the primitive int class, which matches the int field rather than the boxed
   * Integer.
   */
  private static final Class[] PROPERTY_CLASSES =
  { Integer.TYPE };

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
