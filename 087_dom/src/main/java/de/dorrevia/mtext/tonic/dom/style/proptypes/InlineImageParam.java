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

/**
 * Single inline image parameter as associated to {@link StyleProperty#INLINE_IMAGE_PARAMS}.
 *
 */
public class InlineImageParam {

    /**
     * equals and hashCode depend on name and expression, so a param changed by setExpression or
     * the change operation hashes differently afterwards.
     */
    private String mName;

    private Script mExpression;

    public InlineImageParam(final String name, final Script expressionScript) {
        mName = name;
        mExpression = expressionScript;
    }

    public String getName() {
        return mName;
    }

    public String getExpression() {
        return mExpression == null ? null : mExpression.getScript();
    }

    public Script getExpressionScript() {
        return mExpression;
    }

    /**
     * Replaces the expression directly, without an undoable operation.
     */
    public void setExpression(final String expression) {
        mExpression = Script.fromString(expression);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        result = prime * result + ((mExpression == null) ? 0 : mExpression.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final InlineImageParam other = (InlineImageParam) obj;
        if (mName == null) {
            if (other.mName != null) {
                return false;
            }
        } else if (!mName.equals(other.mName)) {
            return false;
        }
        if (mExpression == null) {
            if (other.mExpression != null) {
                return false;
            }
        } else if (!mExpression.equals(other.mExpression)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "InlineImageParam [mName=" + mName + ", mExpression=" + mExpression + "]";
    }

    /**
     * Get an expression context for the given part instance.
     *
     * @param currentInstance
     *            part instance to fill values for.
     * @param element
     *            element relative to which the value is computed.
     * @return the filled context.
     */
    public static ExpressionContext getExpressionContext(final AbstractPartInstance<?> currentInstance, final ExtensionAware element) {
        // A fresh context is built on every call.
        ExpressionContext context = new ExpressionContext();
        fillExpressionContext(context, currentInstance, element);
        return context;
    }

    /**
     * Fill the given expression context for the given part instance.
     *
     * @param context
     *            context to fill.
     * @param currentInstance
     *            part instance to fill values for.
     * @param element
     *            element relative to which the value is computed.
     */
    private static void fillExpressionContext(final ExpressionContext context, final AbstractPartInstance<?> currentInstance, final ExtensionAware element) {
        // Data container values are filled relative to the element before the system scriptable of
        // the root part instance is added.
        currentInstance.getDataContainer().fillExpressionContext(context, element);
        SystemScriptable.addSystemScriptable(context, currentInstance.getRoot().getRootPartInstance());
    }

    /**
     * Changes the underlying expression to the given new value; the returned operation requires instantiation.
     *
     * @param position
     *            position of the image on which this parameter is set.
     * @param newValue
     *            new value for the expression.
     * @return the operation to use
     */
    public Operation changeInlineImageParamExpression(final TreePosition position, final String newValue) {
        return new ChangeInlineImageParamExpressionOperation(position, newValue, this);
    }

    /**
     * Changes the shared param in place through its private field, so every holder of that
     * instance sees the new expression.
     */
    public static class ChangeInlineImageParamExpressionOperation extends AbstractOperation {

        private InlineImageParam mParam;

        private Script mNewValue;

        private Script mOriginalValue;

        public ChangeInlineImageParamExpressionOperation(final TreePosition position, final String newValue, final InlineImageParam param) {
            super(false, position);

            mParam = param;
            mNewValue = Script.fromString(newValue);
        }

        @Override
        protected TreePosition doUndo(final Element dom) throws OperationFailedException {
            // Restores the value captured by the last doRedo.
            mParam.mExpression = mOriginalValue;
            return getPosition();
        }

        @Override
        protected TreePosition doRedo(final Element dom) throws OperationFailedException {
            // Captured here rather than in the constructor, so undo returns to the value present
            // when the change was last applied.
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
