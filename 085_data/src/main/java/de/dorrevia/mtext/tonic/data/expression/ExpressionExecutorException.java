/*
 * Reports a failure while running an Expression and carries that expression along with an optional
 * script id and line number. When it is handled, any ValidationProblemException found as its cause
 * or among its suppressed exceptions is stamped with this exception's script id and line number
 * and handed to the DataValidator in the ContextRegistry. The default handling is skipped only
 * when the cause itself was handed over.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.data.ValidationProblemException;
import de.dorrevia.mtext.tonic.exception.ExceptionWithID;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.Objects;

public class ExpressionExecutorException extends AbstractExpressionExecutorException implements ExceptionWithID {

    private final Expression mExpression;
    /**
     * Stays empty unless a constructor that takes a scriptID is used, and getId returns this same
     * value.
     */
    private String mScriptID = "";

    /**
     * Zero until setScriptLineNumber is called, and it must be set before handle() to reach the
     * forwarded validation problems.
     */
    private int mScriptLineNumber = 0;

    public ExpressionExecutorException(String message, Expression expression) {
        super(message);
        mExpression = expression;
    }

    public ExpressionExecutorException(Throwable cause, Expression expression) {
        super(cause);
        mExpression = expression;
    }

    public ExpressionExecutorException(String message, Throwable cause, Expression expression) {
        super(message, cause);
        mExpression = expression;
    }

    /**
     * The message is taken from the cause, so this constructor needs a non-null cause.
     */
    public ExpressionExecutorException(Throwable cause, Expression expression, String scriptID) {
        super(cause.getMessage(), cause);
        mExpression = expression;
        mScriptID = scriptID;
    }

    public ExpressionExecutorException(String message, Throwable cause, Expression expression, String scriptID) {
        super(message, cause);
        mExpression = expression;
        mScriptID = scriptID;
    }

    public Expression getExpression() {
        return mExpression;
    }

    public String getScriptID() {
        return mScriptID;
    }

    public int getScriptLineNumber() {
        return mScriptLineNumber;
    }

    public void setScriptLineNumber(int scriptLineNumber) {
        mScriptLineNumber = scriptLineNumber;
    }

    @Override
    protected void handle() {
        // Suppressed exceptions are forwarded as well, but their result does not count. With a
        // non-validation cause and a validation problem among the suppressed ones, the problem is
        // forwarded and super.handle() still runs.
        boolean handled = handleCause(getCause());
        for (Throwable err : getSuppressed()) {
            handleCause(err);
        }
        if (!handled) {
            super.handle();
        }
    }

    /**
     * Returns false when no DataValidator is registered, even for a validation problem, which by
     * then already carries the script id and line number.
     */
    private boolean handleCause(Throwable cause) {
        if (cause instanceof ValidationProblemException) {
            ValidationProblemException vpe = (ValidationProblemException) cause;
            vpe.setScriptLineNumber(mScriptLineNumber);
            vpe.setScriptID(mScriptID);
            DataValidator dataValidator = ContextRegistry.getInstance().get(DataValidator.class);
            if (dataValidator != null) {
                dataValidator.addValidationProblemException(vpe);
                return true;
            }
        }
        return false;
    }

    public String getId() {
        return mScriptID;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mExpression, mScriptID);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ExpressionExecutorException other = (ExpressionExecutorException) obj;
        return Objects.equals(mExpression.getScript(), other.mExpression.getScript())
                && Objects.equals(mExpression.getResultClass(), other.mExpression.getResultClass())
                && Objects.equals(mScriptID, other.mScriptID)
                && Objects.equals(getMessage(), other.getMessage());
    }

}
