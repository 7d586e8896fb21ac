/*
 * Records provisioning changes to data nodes as a list of reversible steps, so that the whole
 * change can be undone and redone as one operation. Calling setValue or createNode only appends a
 * step and does not touch the data tree; the values and new nodes take effect when doRedo replays
 * the steps. doRedo applies every step in recording order and then updates the provisioning
 * parameters, while doUndo reverts every step in that same order and then restores the parameters.
 * Both return the position held by the base operation.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningResultHandler;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractDataChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

import java.util.ArrayList;

/**
 * Provisioning operation that supports undo/redo.
 */
class ProvisioningDataChangeOperation extends AbstractDataChangeOperation implements DataProvisioningResultHandler.DataNodeChangeStrategy
{
    /**
     * Steps in the order they were recorded; undo and redo both walk this list from first to last.
     */
    private final ArrayList<Op> mOperations = new ArrayList<Op>();
    private final DataProvisioningResultHandler.ProvisioningParameterUpdater mParameterUpdater;

    public ProvisioningDataChangeOperation(TextSelection selection, TextSelection selectionAfter, DataProvisioningResultHandler.ProvisioningParameterUpdater parameterUpdater)
    {
        super(false, selection, selectionAfter);
        setInstantiate(true);
        mParameterUpdater = parameterUpdater;
    }

    public ProvisioningDataChangeOperation(TreePosition position, DataProvisioningResultHandler.ProvisioningParameterUpdater parameterUpdater)
    {
        super(false, position);
        setInstantiate(true);
        mParameterUpdater = parameterUpdater;
    }

    @Override
    public boolean isUndoRedoAllowed()
    {
        return true;
    }

    @Override
    protected TreePosition doUndo(Element dom) throws OperationFailedException
    {
        for (Op op : mOperations)
        {
            op.doUndo();
        }
        // Parameters are restored only after all data steps have been reverted, mirroring redo,
        // which updates them after applying all steps.
        mParameterUpdater.restoreParameters();
        return getPosition();
    }

    @Override
    protected TreePosition doRedo(Element dom) throws OperationFailedException
    {
        for (Op op : mOperations)
        {
            op.doRedo();
        }
        mParameterUpdater.updateParameters();
        return getPosition();
    }

    @Override
    public void setValue(DataNode node, Object value)
    {
        // The node's current value is captured as the undo value now, so the node must still hold
        // its pre-change value when this is called.
        mOperations.add(new SetValueOp(node, value));
    }

    @Override
    public DataNode createNode(DataNode parent, AbstractDataNodeDef def)
    {
        CreateNodeOp op = new CreateNodeOp(parent, def);
        mOperations.add(op);
        // The returned child is built but not yet attached to the parent; it is added only when
        // the step is redone.
        return op.mChild;
    }

    private abstract class Op
    {
        abstract void doRedo();

        abstract void doUndo();
    }

    private class SetValueOp extends Op
    {
        private final DataNode mNode;
        private final Object mOldValue, mNewValue;

        SetValueOp(DataNode node, Object newValue)
        {
            super();
            mNode = node;
            // Read once at construction; later undo always writes back this captured value,
            // whatever the node held in between.
            mOldValue = node.getValue();
            mNewValue = newValue;
        }

        @Override
        void doRedo()
        {
            mNode.setValue(mNewValue);
        }

        @Override
        void doUndo()
        {
            mNode.setValue(mOldValue);
        }
    }

    private class CreateNodeOp extends Op
    {
        private final DataNode mParent;
        private final DataNode mChild;

        CreateNodeOp(DataNode parent, AbstractDataNodeDef definition)
        {
            super();
            mParent = parent;
            // The child is created once and marked absent. The same instance is added and removed
            // on each redo and undo, so later steps that target it stay valid across cycles.
            mChild = DataNode.builder(parent).setDefinition(definition).setAbsent().build();
        }

        @Override
        void doRedo()
        {
            mParent.add(mChild);
        }

        @Override
        void doUndo()
        {
            mParent.remove(mChild);
        }
    }
}
