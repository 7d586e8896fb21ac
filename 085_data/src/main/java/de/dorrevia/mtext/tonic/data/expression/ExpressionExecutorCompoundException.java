/*
 * Groups several ExpressionExecutorExceptions under one message so they can be thrown as one, and
 * handling the group handles each member in list order.
 */
package de.dorrevia.mtext.tonic.data.expression;

import java.util.ArrayList;
import java.util.List;

public class ExpressionExecutorCompoundException extends AbstractExpressionExecutorException {

    /**
     * The constructor replaces this empty list with the caller's list, which is stored as passed
     * and not copied.
     */
    private List<ExpressionExecutorException> mExceptions = new ArrayList<>();

    public ExpressionExecutorCompoundException(String message, List<ExpressionExecutorException> exceptions) {
        super(message);
        mExceptions = exceptions;
    }

    public List<ExpressionExecutorException> getExceptions() {
        return mExceptions;
    }

    @Override
    protected void handle() {
        for (ExpressionExecutorException expressionExecutorException : mExceptions) {
            expressionExecutorException.handle();
        }
    }

}
