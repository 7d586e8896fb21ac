/*
 * Drives UndoManager through two typed keystrokes, each a proxy Operation, and reverts the second
 * while it is still pending. The undo entry that remains must be a complex operation that holds
 * only the first keystroke.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.ui.common.ActionManager;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Typed letters are merged into one undo entry; reverting the last one keeps the earlier ones.
 */
class UndoManagerTest {

    private static Operation keystroke(int offset) {
        TreePosition position = new TreePosition(new int[] {0}, offset, true);
        // The proxy reports a position at path {0} with the given offset. Equality and hash are by
        // identity, so the list comparison at the end matches only this very proxy, and any other
        // call answers false or null.
        return (Operation) Proxy.newProxyInstance(Operation.class.getClassLoader(), new Class<?>[] {Operation.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getPosition" -> position;
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
    }

    /** "a" then "b" is typed, and "b" is reverted while its formatting is still pending. */
    @Test
    void revertingPendingKeystrokeKeepsEarlierTyping() throws Exception {
        ActionManager<?> actions = (ActionManager<?>) Proxy.newProxyInstance(ActionManager.class.getClassLoader(),
                new Class<?>[] {ActionManager.class}, (proxy, method, args) -> null);
        UndoManager undoManager = new UndoManager(new ActionStateManager(actions));
        // Offsets 4 and 5 put the second letter right after the first.
        Operation first = keystroke(4);
        Operation second = keystroke(5);

        // Each keystroke goes through setCurrentOperation, setTyping and addUndo in turn; only the
        // last argument of addUndo differs between the two, false for the first and true for the
        // second.
        undoManager.setCurrentOperation(first, false, true);
        undoManager.setTyping('a');
        undoManager.addUndo(first, false, false);
        undoManager.setCurrentOperation(second, false, true);
        undoManager.setTyping('b');
        undoManager.addUndo(second, false, true);
        // The pending second keystroke is reverted with a null argument.
        undoManager.revertCurrentOperation(null);

        assertTrue(undoManager.hasUndo());
        // The popped entry is cast to ComplexOperation, and its list must be exactly [first],
        // compared by identity.
        assertEquals(List.of(first), ((ComplexOperation) undoManager.popUndo().getOperation()).getOperationList());
    }
}
