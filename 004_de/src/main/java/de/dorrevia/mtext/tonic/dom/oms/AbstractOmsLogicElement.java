/*
 * Holds the for-each setting shared by output management steps and decisions, together with an
 * undoable operation that replaces it. changeForEach builds a ChangeForEachOperation that records
 * the element's current ForEach and a new one built from the expression string. Redo and undo then
 * switch between these two values on the same element object.
 */
package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ForEach;

/**
 * Base class for logic elements within output management system steps and decisions
 */
public abstract class AbstractOmsLogicElement
{
    public static abstract class Builder<T extends AbstractOmsLogicElement> extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<T>
    {
        /**
         * Writes the field of the instance under construction directly and returns this typed as
         * the base builder, so calls specific to a subclass builder must come before it in a
         * chain.
         */
        public Builder setForEach(ForEach forEach) {
            ((AbstractOmsLogicElement) getBuiltInstance()).mForEach = forEach;
            return this;
        }
    }
    
    /**
     * for-each statement used to repeat this step/decision for elements of a collection
     */
    protected ForEach mForEach;

    protected AbstractOmsLogicElement() {
    }

    public AbstractOmsLogicElement(ForEach forEach) {
        mForEach = forEach;
    }

    public ForEach getForEach() {
        return mForEach;
    }

    /**
     * Changes the for-each attribute of any logic element - i.e. steps or decisions (base implementation)
     */
    public static class ChangeForEachOperation extends AbstractOperation
    {
        private AbstractOmsLogicElement mElement;
        private ForEach mOldForEach;
        private ForEach mNewForEach;

        public ChangeForEachOperation(TreePosition position, String newForEachExpression,
                                      AbstractOmsLogicElement element) {
            super(false, position);
            mElement = element;
            // The old value is captured here, at construction, so undo restores what the element
            // held when the operation was made, not what it held when redo first ran.
            mOldForEach = element.getForEach();
            mNewForEach = ForEach.builder().setScript(newForEachExpression).build();
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            // Both undo and redo change the element held by reference and ignore the dom argument;
            // the returned position is the one given at construction.
            mElement.mForEach = mOldForEach;
            return getPosition();
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            mElement.mForEach = mNewForEach;
            return getPosition();
        }
    }

    public Operation changeForEach(TreePosition position, String newExpression) {
        return new ChangeForEachOperation(position, newExpression, this);
    }
}
