/*
 * Pairs a parameter name with a Script expression for an inline image, and offers an undoable
 * operation that swaps that expression. getExpressionContext builds the evaluation context from
 * the part instance's data container, plus a system scriptable for the root part instance. The
 * nested operation writes the private expression field directly. It saves the old Script in doRedo
 * so that doUndo can put it back.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.data.ExtensionAware;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.script.SystemScriptable;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

public class InlineImageParam {
  private String mName;
  private Script mExpression;

  public InlineImageParam(String name, Script expressionScript) {
    mName = name;
    mExpression = expressionScript;
  }

  public String getName() {
    return mName;
  }

  /**
   * Gives the script text, or null when no Script is set.
   */
  public String getExpression() {
    return mExpression == null ? null : mExpression.getScript();
  }

  public Script getExpressionScript() {
    return mExpression;
  }

  public void setExpression(String expression) {
    mExpression = Script.fromString(expression);
  }

  /**
   * Both fields are mutable, so the hash changes after setExpression or after a redo of the change
   * operation.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((mName == null) ? 0 : mName.hashCode());
    result = prime * result + ((mExpression == null) ? 0 : mExpression.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    InlineImageParam other = (InlineImageParam) obj;
    if (mName == null) {
      if (other.mName != null)
        return false;
    } else if (!mName.equals(other.mName)) {
      return false;
    }
    if (mExpression == null) {
      if (other.mExpression != null)
        return false;
    } else if (!mExpression.equals(other.mExpression)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "InlineImageParam [mName=" + mName + ", mExpression=" + mExpression + "]";
  }

  public static ExpressionContext getExpressionContext(AbstractPartInstance currentInstance, ExtensionAware element) {
    ExpressionContext context = new ExpressionContext();
    fillExpressionContext(context, currentInstance, element);
    return context;
  }

  /**
   * The data container fills the context first, and the system scriptable is added after it. Both
   * currentInstance and its root must be non-null.
   */
  private static void fillExpressionContext(ExpressionContext context, AbstractPartInstance currentInstance,
          ExtensionAware element) {
    currentInstance.getDataContainer().fillExpressionContext(context, element);
    SystemScriptable.addSystemScriptable(context, currentInstance.getRoot().getRootPartInstance());
  }

  public Operation changeInlineImageParamExpression(TreePosition position, String newValue) {
    return new ChangeInlineImageParamExpressionOperation(position, newValue, this);
  }

  /**
   * The new text is parsed into a Script once, at construction, and the same Script is reused on
   * every redo.
   */
  public static class ChangeInlineImageParamExpressionOperation extends AbstractOperation {
    private InlineImageParam mParam;
    private Script mNewValue;
    private Script mOriginalValue;

    public ChangeInlineImageParamExpressionOperation(TreePosition position, String newValue, InlineImageParam param) {
      super(false, position);
      mParam = param;
      mNewValue = Script.fromString(newValue);
    }

    @Override
    protected TreePosition doUndo(Element dom) throws OperationFailedException {
      // Restores the value captured by the latest doRedo, so doRedo must have run before this.
      mParam.mExpression = mOriginalValue;
      return getPosition();
    }

    @Override
    protected TreePosition doRedo(Element dom) throws OperationFailedException {
      // The old value is captured on every redo rather than in the constructor. That way undo
      // restores whatever the param held right before the change, even if it was edited after the
      // operation was built.
      mOriginalValue = mParam.mExpression;
      mParam.mExpression = mNewValue;
      return getPosition();
    }

    @Override
    public boolean isInstantiationRequired() {
      return true;
    }
  }
}
