package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.SwitchCondition;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * MText -SWITCH syntax element.
 */
public final class AtomSwitchSyntax extends AtomMTextSyntax
{
  /**
   * The <i>Switch</i> condition parameter of the SWITCH command.
   */
  private SwitchCondition mCondition;

  /**
   * Constructor.
   * 
   * @param parent
   *          the parent syntax element
   * @param snippet
   *          the source that has this command
   * @param condition
   *          parameter of the AtomSwitch command
   */
  public AtomSwitchSyntax(final ISyntaxElement parent, final ISourceSnippet snippet,
      final SwitchCondition condition)
  {
    // The tag is the class name plus uniqueTagIdent(). The command code is SWITCH.
    super(parent, snippet, MTextCommand.SWITCH, "AtomSwitchSyntax" + uniqueTagIdent());
    mCondition = condition;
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

    result.append(".SWITCH ");
    // An unset condition still leaves the trailing space, giving ".SWITCH ".
    result.append(isSet(mCondition) ? mCondition.toMTextString() : "");

    return result.toString();

  }

  public SwitchCondition getCondition()
  {
    return mCondition;
  }

  /**
   * Returns whether a condition still is changed.
   * 
   * @param newCondition
   *          new condition value
   * @return <code>true</code> if the provided <i>newCondition</i> parameter is not equal to the internal
   *         <i>condition</i> value of this syntax
   */
  public boolean isConditionChanged(final SwitchCondition newCondition)
  {
    // check for modified content value
    if ((mCondition == null && newCondition != null)
        || (mCondition != null && !((Object) mCondition).equals(newCondition)))
      return true;
    // Reached when both conditions are null or both are equal. The cast to Object above makes the
    // call compile against equals(Object), so any equals overload taking a SwitchCondition is not
    // selected.
    return false;
  }

  /**
   * The condition is stored before the snippet is regenerated so the new value appears in the
   * source. The "condition" event fires last.
   */
  public void setCondition(final SwitchCondition condition)
  {
    // possible change?
    if (isConditionChanged(condition))
    {
      // store
      mCondition = condition;

      // mark as "modified"
      modified();

      // regenerate source snippet
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "condition");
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
    if ("condition".equals(propertyName))
      return toObject(getCondition());
    return null;
  }

  @Override
  public void setPropertyValue(final String propertyName, final Object value)
  {
    // A value that is not a SwitchCondition fails at the cast. Other property names are ignored.
    if ("condition".equals(propertyName))
      setCondition((SwitchCondition) value);
  }

  private static final String[] PROPERTY_NAMES =
  { "condition", };

  private static final String[] PROPERTY_CATEGORIES = new String[PROPERTY_NAMES.length];
  private static final Class[] PROPERTY_CLASSES =
  { SwitchCondition.class };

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
