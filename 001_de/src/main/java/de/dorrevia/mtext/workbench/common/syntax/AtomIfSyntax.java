/*
 * Models an IF statement as an editable syntax atom that holds one Condition. generateLine renders
 * it as a ".IF " source line. setCondition is reached directly or through
 * setPropertyValue("condition", ...). It changes the field only when isConditionChanged reports a
 * difference, and then calls modified, updateSnippet(true) and firePropertyChangeEvent in that
 * order. The three static property arrays are parallel, so index 0 of each describes the single
 * "condition" property.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Condition;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * {@link Atom} for an MText IF statement.
 */
public final class AtomIfSyntax extends AtomMTextSyntax {
  private Condition mCondition;

  public AtomIfSyntax(ISyntaxElement parent, ISourceSnippet snippet, Condition condition) {
    // The tag is extended with uniqueTagIdent(), unlike the fixed tags passed by the two
    // background atoms.
    super(parent, snippet, MTextCommand.IF, "AtomIfSyntax" + uniqueTagIdent());

    mCondition = condition;
  }

  String generateLine() {
    if (isEmpty())
      return null;

    StringBuffer result = new StringBuffer();
    result.append(".IF ");
    // An unset condition still emits the keyword, so the line is ".IF " with nothing after the
    // space.
    result.append((isSet(mCondition) ? mCondition.toMTextString() : ""));
    return result.toString();
  }

  public Condition getCondition() {
    return mCondition;
  }

  public boolean isConditionChanged(Condition condition) {
    // Null-safe inequality: null to non-null is a change, null to null is not, and otherwise
    // equals on the current condition decides.
    return (mCondition == null && condition != null
        || mCondition != null && !((Object) mCondition).equals(condition));
  }

  public void setCondition(Condition condition) {
    if (isConditionChanged(condition)) {
      mCondition = condition;

      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "condition");
    }
  }

  boolean isGlobalValue() {
    return false;
  }

  public Object getPropertyValue(String propertyName) {
    if ("condition".equals(propertyName)) {
      return toObject(getCondition());
    }

    return null;
  }

  public void setPropertyValue(String propertyName, Object value) {
    if ("condition".equals(propertyName)) {
      // A value that is not a Condition makes the cast throw ClassCastException; property names
      // other than "condition" are ignored.
      setCondition((Condition) value);
    }
  }

  private static final String[] PROPERTY_NAMES = { "condition" };
  /**
   * new String[1] holds one null entry, so the condition property has no category.
   */
  private static final String[] PROPERTY_CATEGORIES = new String[1];
  private static final Class[] PROPERTY_CLASSES = { Condition.class };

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
