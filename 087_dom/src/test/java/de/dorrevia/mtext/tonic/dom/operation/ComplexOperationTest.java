/*
 * Tests ComplexOperation when undoing a nested operation fails. The outer operation holds an inner
 * ComplexOperation with a Step whose undo throws, followed by a Step that works. After the failed
 * undo, the working step must be applied again and the outer operation must report its operations
 * as executed.
 */
package de.dorrevia.mtext.tonic.dom.operation;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

class ComplexOperationTest {

    /** A step that only records whether it is applied; its undo can be made to fail. */
    private static class Step extends AbstractOperation {
        /**
         * When true, doUndo throws OperationFailedException instead of clearing mApplied.
         */
        private final boolean mFailUndo;
        /**
         * Set by doRedo and cleared by a successful doUndo; the test reads it to see whether the
         * step is applied.
         */
        boolean mApplied;

        Step(boolean failUndo) {
            super(false, (TreePosition) null);
            mFailUndo = failUndo;
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            if (mFailUndo)
                throw new OperationFailedException("undo failed");
            mApplied = false;
            return null;
        }

        @Override
        protected TreePosition doRedo(Element dom) {
            mApplied = true;
            return null;
        }

        @Override
        protected boolean handleTemporaryElements() {
            return false;
        }

        @Override
        protected ElementChangedManagementType getElementChangedManagementType() {
            return ElementChangedManagementType.MANUAL;
        }
    }

    @Test
    void failedUndoOfNestedOperationRedoesTheLaterSiblings() throws Exception {
        ComplexOperation inner = new ComplexOperation(false);
        inner.addOperation(new Step(true));
        Step later = new Step(false);
        ComplexOperation outer = new ComplexOperation(false);
        outer.addOperation(inner);
        outer.addOperation(later);
        // The steps never touch the element, so null is passed.
        outer.execute(null);

        // The failure from the inner step reaches the caller as OperationFailedException.
        assertThrows(OperationFailedException.class, () -> outer.undo(null));

        // later ends up applied after the failure, so the outer operation is left in its executed
        // state.
        assertTrue(later.mApplied);
        assertTrue(outer.checkOperationsExecuted());
    }
}
