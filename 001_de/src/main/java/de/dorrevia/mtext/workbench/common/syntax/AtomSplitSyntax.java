package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * MText -SPLIT syntax element.
 */
public final class AtomSplitSyntax extends AtomMTextSyntax
{
  /**
   * The <i>Target</i> parameter of the SPLIT command.
   */
  private VariableName mTarget;

  /**
   * The <i>Split on</i> parameter of the SPLIT command.
   */
  private String mSplitOn;

  /**
   * The <i>Expression</i> parameter of the SPLIT command.
   */
  private String mExpression;

  /**
   * Constructor.
   * 
   * @param parent
   *          the parent syntax element
   * @param snippet
   *          the source that has this command
   * @param target
   *          parameter of the AtomSplit command
   * @param splitOn
   *          parameter of the AtomSplit command
   * @param expression
   *          parameter of the AtomSplit command
   */
  public AtomSplitSyntax(final ISyntaxElement parent, final ISourceSnippet snippet,
      final VariableName target, final String splitOn, final String expression)
  {
    // The tag is the class name followed by uniqueTagIdent(). The command code passed up is SPLIT.
    super(parent, snippet, MTextCommand.SPLIT, "AtomSplitSyntax" + uniqueTagIdent());
    mTarget = target;
    mSplitOn = splitOn;
    mExpression = expression;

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

    // All three fields are always separated by commas, even when unset, so each keeps its
    // position. A target rendering as x, no split-on value and expression e give ".SPLIT x,,e".
    // With nothing set the result is ".SPLIT ,,".
    final StringBuffer result = new StringBuffer();

    result.append(".SPLIT ");
    result.append(isSet(mTarget) ? mTarget.toMTextString() : "");
    result.append(",");
    // Only the split-on value goes through formatImgApposString. Target and expression are written
    // without it.
    result.append(isSet(mSplitOn) ? formatImgApposString(mSplitOn) : "");
    result.append(",");
    result.append(isSet(mExpression) ? mExpression : "");

    return result.toString();

  }

  public VariableName getTarget()
  {
    return mTarget;
  }

  /**
   * Returns whether a target still is changed.
   * 
   * @param newTarget
   *          new target value
   * @return <code>true</code> if the provided <i>newTarget</i> parameter is not equal to the internal <i>target</i>
   *         value of this syntax
   */
  public boolean isTargetChanged(final VariableName newTarget)
  {
    // check for modified content value
    if ((mTarget == null && newTarget != null) || (mTarget != null && !mTarget.equals(newTarget)))
      return true;
    // Reached when both values are null or both are equal. Setting null on an unset target
    // therefore counts as no change.
    return false;
  }

  /**
   * The value is stored before modified() and updateSnippet(true) run, so the snippet is
   * regenerated from the new target. Listeners get the event last, after the source is updated. An
   * unchanged value skips all of this.
   */
  public void setTarget(final VariableName target)
  {
    // possible change?
    if (isTargetChanged(target))
    {
      // store
      mTarget = target;

      // mark as "modified"
      modified();

      // regenerate source snippet
      updateSnippet(true);
      // The event name matches the "target" entry in PROPERTY_NAMES.
      firePropertyChangeEvent(this, this, "target");
    }
  }

  /**
   * @return the splitOn
   */
  public String getSplitOn()
  {
    return mSplitOn;
  }

  /**
   * Returns whether a split on still is changed.
   * 
   * @param newSplitOn
   *          new split on value
   * @return <code>true</code> if the provided <i>newSplitOn</i> parameter is not equal to the internal <i>splitOn</i>
   *         value of this syntax
   */
  public boolean isSplitOnChanged(final String newSplitOn)
  {
    // check for modified content value
    if ((mSplitOn == null && newSplitOn != null) || (mSplitOn != null && !mSplitOn.equals(newSplitOn)))
      return true;
    return false;
  }

  public void setSplitOn(final String splitOn)
  {
    // possible change?
    if (isSplitOnChanged(splitOn))
    {
      // store
      mSplitOn = splitOn;

      // mark as "modified"
      modified();

      // regenerate source snippet
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "splitOn");
    }
  }

  /**
   * @return the expression
   */
  public String getExpression()
  {
    return mExpression;
  }

  /**
   * Returns whether a expression still is changed.
   * 
   * @param newExpression
   *          new expression value
   * @return <code>true</code> if the provided <i>newExpression</i> parameter is not equal to the internal
   *         <i>expression</i> value of this syntax
   */
  public boolean isExpressionChanged(final String newExpression)
  {
    // check for modified content value
    if ((mExpression == null && newExpression != null)
        || (mExpression != null && !mExpression.equals(newExpression)))
      return true;
    return false;
  }

  public void setExpression(final String expression)
  {
    // possible change?
    if (isExpressionChanged(expression))
    {
      // store
      mExpression = expression;

      // mark as "modified"
      modified();

      // regenerate source snippet
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "expression");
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
    // Unknown property names yield null.
    if ("target".equals(propertyName))
      return toObject(getTarget());
    if ("splitOn".equals(propertyName))
      return toObject(getSplitOn());
    if ("expression".equals(propertyName))
      return toObject(getExpression());
    return null;
  }

  @Override
  public void setPropertyValue(final String propertyName, final Object value)
  {
    // At most one setter runs because the names differ. Unknown names are ignored. A value of the
    // wrong type fails at the cast with ClassCastException.
    if ("target".equals(propertyName))
      setTarget((VariableName) value);
    if ("splitOn".equals(propertyName))
      setSplitOn((String) value);
    if ("expression".equals(propertyName))
      setExpression((String) value);
  }

  /**
   * PROPERTY_NAMES and PROPERTY_CLASSES are index-aligned: target is a VariableName, splitOn and
   * expression are Strings.
   */
  private static final String[] PROPERTY_NAMES =
  { "target", "splitOn", "expression" };

  /**
   * Every category entry is null. The array exists only so its length matches the name count.
   */
  private static final String[] PROPERTY_CATEGORIES = new String[PROPERTY_NAMES.length];
  private static final Class[] PROPERTY_CLASSES =
  { VariableName.class, String.class, String.class };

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
