/*
 * Carries the expression and script id of a failed script run, plus a line number that is set
 * after construction, and forwards validation problems to a DataValidator when handled. handle()
 * inspects the cause and each suppressed throwable. A ValidationProblemException among them gets
 * this exception's script id and line number and is handed to the DataValidator from
 * ContextRegistry. Only the cause decides whether the superclass handling still runs. Equality
 * compares script id, message and the expressions' script and result class.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.data.ValidationProblemException;
import de.dorrevia.mtext.tonic.exception.ExceptionWithID;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.Objects;

/**
 * Exception of an expression execution, identified by the id of the executed script.
 */
public class ExpressionExecutorException extends AbstractExpressionExecutorException implements ExceptionWithID {

    private final Expression mExpression;

    /**
     * Stays empty unless a constructor that takes a script id is used; getId returns the same
     * value.
     */
    private String mScriptID = "";

    /**
     * Stays 0 until setScriptLineNumber is called, and handle copies whatever value is set at that
     * moment, so it must be set before handle runs.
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
    
    public ExpressionExecutorException(Throwable cause, Expression expression, String scriptID) {
        // The message is taken from the cause, so a cause without a message gives a null message.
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
        // Suppressed throwables are processed too, but only the result for the cause is kept in
        // handled.
        boolean handled = handleCause(getCause());
        for (Throwable err : getSuppressed()) {
            handleCause(err);
        }
        // If there are no validation problem exceptions, just behave normal
        if (!handled) {
            super.handle();
        }
    }

    private boolean handleCause(Throwable cause) {
        if (cause instanceof ValidationProblemException) {
            ValidationProblemException vpe = (ValidationProblemException)cause;
            vpe.setScriptLineNumber(mScriptLineNumber);
            vpe.setScriptID(mScriptID);
            // When no DataValidator is registered this returns false; for the cause, that means
            // super.handle runs.
            DataValidator dataValidator = ContextRegistry.getInstance().get(DataValidator.class);
            if (dataValidator != null) {
                dataValidator.addValidationProblemException(vpe);
                return true;
            }
        }
        
        return false;
    }

    @Override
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
        if (!(Objects.equals(mScriptID, other.mScriptID) &&
                Objects.equals(getMessage(), other.getMessage())))
            return false;
        // When either expression is null, the two exceptions are equal only if both expressions
        // are null.
        if (mExpression == null || other.mExpression == null)
            return mExpression == other.mExpression;
        if (!(Objects.equals(mExpression.getScript(), other.mExpression.getScript()) &&
                Objects.equals(mExpression.getResultClass(), other.mExpression.getResultClass())))
            return false;
        return true;
    }
}
