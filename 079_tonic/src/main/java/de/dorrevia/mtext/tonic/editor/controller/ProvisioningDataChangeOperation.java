/*
 * Records the data-node edits that the provisioning result handler asks for as a list of
 * reversible steps, each keeping what it needs to go both ways. Value changes and node creations
 * are queued when requested, not applied. Redo replays every step in order and then updates the
 * provisioning parameters. Undo reverts every step, also in recorded order, and then restores
 * those parameters.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningResultHandler;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningResultHandler.ProvisioningParameterUpdater;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractDataChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

import java.util.ArrayList;

class ProvisioningDataChangeOperation extends AbstractDataChangeOperation
    implements DataProvisioningResultHandler.DataNodeChangeStrategy {

    /**
     * Steps in request order; both doUndo and doRedo walk this list front to back.
     */
    private final ArrayList<Op> mOperations = new ArrayList<>();
    /**
     * Called only after the step loop in both directions, so the parameters change once the data
     * nodes already hold their new or old state.
     */
    private final ProvisioningParameterUpdater mParameterUpdater;

    public ProvisioningDataChangeOperation(TextSelection selection, TextSelection selectionAfter,
        ProvisioningParameterUpdater parameterUpdater) {
        super(false, selection, selectionAfter);
        setInstantiate(true);
        mParameterUpdater = parameterUpdater;
    }

    public ProvisioningDataChangeOperation(TreePosition position, ProvisioningParameterUpdater parameterUpdater) {
        super(false, position);
        setInstantiate(true);
        mParameterUpdater = parameterUpdater;
    }

    @Override
    public boolean isUndoRedoAllowed() {
        return true;
    }

    @Override
    protected TreePosition doUndo(Element dom) throws OperationFailedException {
        for (Op op : mOperations) {
            op.doUndo();
        }
        mParameterUpdater.restoreParameters();
        return getPosition();
    }

    @Override
    protected TreePosition doRedo(Element dom) throws OperationFailedException {
        for (Op op : mOperations) {
            op.doRedo();
        }
        mParameterUpdater.updateParameters();
        return getPosition();
    }

    @Override
    public void setValue(DataNode node, Object value) {
        // Only records the change; the node keeps its current value until doRedo runs.
        mOperations.add(new SetValueOp(node, value));
    }

    @Override
    public DataNode createNode(DataNode parent, AbstractDataNodeDef def) {
        // The child exists from this call on but is attached to the parent only by doRedo, so
        // callers can queue setValue calls on it right away.
        CreateNodeOp op = new CreateNodeOp(parent, def);
        mOperations.add(op);
        return op.mChild;
    }

    private abstract class Op {

        abstract void doRedo();

        abstract void doUndo();
    }

    private class SetValueOp extends Op {

        private final DataNode mNode;
        private final Object mOldValue;
        private final Object mNewValue;

        SetValueOp(DataNode node, Object newValue) {
            mNode = node;
            // The old value is read when the step is recorded, before any step in the list has
            // run; undo writes this snapshot back.
            mOldValue = node.getValue();
            mNewValue = newValue;
        }

        @Override
        void doRedo() {
            mNode.setValue(mNewValue);
        }

        @Override
        void doUndo() {
            mNode.setValue(mOldValue);
        }
    }

    private class CreateNodeOp extends Op {

        private final DataNode mParent;
        private final DataNode mChild;

        CreateNodeOp(DataNode parent, AbstractDataNodeDef definition) {
            mParent = parent;
            // Built once as an absent node and kept, so a redo after an undo re-adds this same
            // instance rather than a fresh one.
            mChild =
                DataNode.builder(parent)
                    .setDefinition(definition)
                    .setAbsent()
                    .build();
        }

        @Override
        void doRedo() {
            mParent.add(mChild);
        }

        @Override
        void doUndo() {
            mParent.remove(mChild);
        }
    }
}
