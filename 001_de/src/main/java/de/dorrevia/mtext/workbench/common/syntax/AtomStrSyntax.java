package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * MText -STR syntax element.
 */
public final class AtomStrSyntax extends AbstractAtomAlignSyntax
{
  /**
   * The <i>Parameters</i> parameter of the STR command.
   */
  private IntegerValues mParameters;

  /**
   * Constructor.
   * 
   * @param parent
   *          the parent syntax element
   * @param snippet
   *          the source that has this command
   * @param parameters
   *          parameter of the Str command
   */
  public AtomStrSyntax(final ISyntaxElement parent, final ISourceSnippet snippet,
      final IntegerValues parameters)
  {
    // The tag is the class name plus uniqueTagIdent(). The command code is STR.
    super(parent, snippet, MTextCommand.STR, "AtomStrSyntax" + uniqueTagIdent());
    mParameters = parameters;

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

    result.append(".STR");
    // With no parameters the line is just ".STR", with no trailing space. Otherwise a single space
    // follows, then the values rendered by toMTextString with a space separator.
    result.append(mParameters.isEmpty() ? "" : " " + mParameters.toMTextString(" "));

    return result.toString();

  }

  public IntegerValues getParameters()
  {
    return mParameters;
  }

  public boolean isParametersChanged(final IntegerValues newParameters)
  {
    // check for modified content value
    if ((mParameters == null && newParameters != null)
        || (mParameters != null && !mParameters.equals(newParameters)))
      return true;
    // Reached when both values are null or both are equal.
    return false;
  }

  /**
   * The value is stored before the snippet is regenerated so the new parameters appear in the
   * source. The property event fires last.
   */
  public void setParameters(final IntegerValues parameters)
  {
    // possible change?
    if (isParametersChanged(parameters))
    {
      // store
      mParameters = parameters;

      // mark as "modified"
      modified();

      // regenerate source snippet
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "parameters");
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
    if ("parameters".equals(propertyName))
      return toObject(getParameters());
    return null;
  }

  @Override
  public void setPropertyValue(final String propertyName, final Object value)
  {
    if ("parameters".equals(propertyName))
      setParameters((IntegerValues) value);
  }

  private static final String[] PROPERTY_NAMES =
  { "parameters", };

  private static final String[] PROPERTY_CATEGORIES = new String[PROPERTY_NAMES.length];
  /**
   * This array is index-aligned with PROPERTY_NAMES.
   */
  private static final Class[] PROPERTY_CLASSES =
  { IntegerValues.class };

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

  @Override
  public ParagraphAlign getAlign()
  {
    // STR always reports justified alignment, while STF reports left alignment.
    return ParagraphAlign.ALIGN_JUSTIFY;
  }
}
