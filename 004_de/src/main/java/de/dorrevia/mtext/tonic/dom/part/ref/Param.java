package de.dorrevia.mtext.tonic.dom.part.ref;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.serialize.Nullable;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * A param specification inside a part ref.
 * <p>Params have a name and an associated value expression.</p>
 */
public class Param implements Nullable {
  /**
   * The name of this param.
   */
  private final String mName;
  /**
   * The value expression for this param.
   */
  private final Script mValueExpression;
  /**
   * Whether this param is just a placeholder.
   */
  private boolean mPlaceholder;

  /**
   * Creates a new param with the given name and value expression.
   *
   * @param name the name of the param
   * @param valueExpressionScript the script for the value of the param
   */
  public Param(String name, Script valueExpressionScript) {
    // Unlike newParam, this constructor accepts a null name.
    mName = name;
    mValueExpression = valueExpressionScript;
  }

  /**
   * Returns the name of this param.
   *
   * @return the name of this param
   */
  public String getName() {
    return mName;
  }

  /**
   * Returns the value expression of this param as text.
   *
   * @return the value expression, or <code>null</code> if there is none
   */
  public String getValueExpression() {
    // Returns null when no script is set; otherwise returns its text.
    return mValueExpression == null ? null : mValueExpression.getScript();
  }

  /**
   * Returns the script for this param.
   *
   * @return the script for this param
   */
  public Script getValueExpressionScript() {
    return mValueExpression;
  }

  @Override
  public String toString() {
    // Prints the Script object's own toString, not the text from getScript.
    return "Param(" + mName + "; " + mValueExpression + ")";
  }

  public static Param newParam(String name, String valueExpression) throws SerializationException {
    // Only the name is checked; the value expression is passed to Script.fromString without a
    // check.
    if (name == null) {
      throw new SerializationException(DOMMessagesService.Instance.get().elementParameterHasNoAttributeName());
    }

    return new Param(name, Script.fromString(valueExpression));
  }

  /**
   * Whether this param is just a placeholder.
   */
  public boolean isPlaceholder() {
    return mPlaceholder;
  }

  /**
   * Sets whether this param is just a placeholder.
   *
   * @param placeholder <code>true</code> to set param as placeholder otherwise <code>false</code>
   */
  public void setPlaceholder(boolean placeholder) {
    // This flag is the only mutable state; the name and value are fixed at construction.
    mPlaceholder = placeholder;
  }

  /**
   * Returns <code>true</code> if the param is a placeholder otherwise <code>false</code>
   *
   * @return <code>true</code> if the param is a placeholder otherwise <code>false</code>
   */
  @Override
  public boolean isNull() {
    // A placeholder reports as null whatever its name or value.
    return isPlaceholder();
  }

  /**
   * Creates a new copy from this Param without the "placeholder" flag
   *
   * @return Param
   */
  public Param cloneParam() {
    // The copy shares the same name and Script instance, and its placeholder flag always starts as
    // false.
    return new Param(this.mName, this.mValueExpression);
  }
}
