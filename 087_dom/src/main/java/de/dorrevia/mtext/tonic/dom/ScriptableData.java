package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.expression.AbstractExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

/**
 * Interface for objects that can compute data using scripts that are then used to render elements.
 */
public interface ScriptableData<T> {
    /**
     * Computes and sets the data value
     *
     * @param expressionContext Execution context for executing scripts
     * @param currentInstance PartInstance for which the computed value is set.
     * @throws AbstractExpressionExecutorException Should be caught by the caller
     * @throws UserLoadPendingException Should be caught by the caller
     */
    void compute(ExpressionContext expressionContext, AbstractPartInstance currentInstance)
            throws AbstractExpressionExecutorException, UserLoadPendingException;

    /**
     * Returns a boolean value indicating if the object needs to execute the script.
     * This includes the check if the script is empty.
     *
     * @return a boolean value indicating if the object needs to execute the script.
     */
    boolean needsExecuteScript();

    /**
     * Get the computed value for the {@link dom.part.DivPartInstance} parent.
     * For performance reasons, this can be a reference.
     *
     * @param instanceParent Instance from which to get the computed value.
     * @return the computed value for the {@link dom.part.DivPartInstance} parent.
     */
    T getComputed(AbstractPartInstance instanceParent);

    /**
     * Remove the computed value from the {@link dom.part.DivPartInstance} parent.
     *
     * @param currentInstance PartInstance
     */
    void removeComputed(AbstractPartInstance currentInstance);

    /**
     * Preparation of the execution
     */
    void prepareExecution();
}
