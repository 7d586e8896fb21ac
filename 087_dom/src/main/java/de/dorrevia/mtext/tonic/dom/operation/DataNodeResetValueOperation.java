package de.dorrevia.mtext.tonic.dom.operation;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

/**
 * Operation to reset the value of a DataNode.
 * <br/>
 * Expects to be instantiated directly
 */
public class DataNodeResetValueOperation extends DataNodeValueChangeOperation
{
	/**
	 * Constructor
	 * @param dataNode DataNode for which the value shall be reset
	 * @param oldValue old value that is stored in the DataNodeInitialValueChange of the DataNode
	 */
	public DataNodeResetValueOperation(DataNode dataNode, Object oldValue)
	{
		// The new value is null and no position is given.
		super(dataNode, null, oldValue);
	}

	@Override
	protected TreePosition doUndo(Element dom) throws OperationFailedException
	{
		// re-apply last handled custom extension definition to change dataNode state and fire changed elements. 
		undoUsedExtensionDefinition();

		changeValue(dom, mOldValue);
		DataNode dataNode = getDataNode(dom);
		
		dataNode.setValueChangedState(mOldValueChanged);
		
		// Old value and old changed state are restored first. The call to the base undo then also
		// handles a node that was absent before the change.
		return super.doUndo(dom);
	}
	
	
	@Override
	protected TreePosition doRedo(Element dom) throws OperationFailedException
	{
		// Redo does not set a new value. It resets the node's computed value change instead.
		handleLastChangedExtension(dom);
		
		DataNode dataNode = getDataNode(dom);
		dataNode.resetComputedValueChange();
		
		return getPosition();
	}
	
	/*
	 * @return ElementChangedManagementType - which defines ComplexOperation's behavior for firing changed elements
	 * <br/>
	 * <ul>
	 *      <li>
	 *      <code>AUTOMATIC</code> for which the automatic changed-elements-fire after execute, redo is expected
	 *      <br/>
	 *      </li>
	 *      <li>
	 *      <code>MANUAL</code> for which the child-operation will handle the change-fire on its own.
	 *      <br/>
	 *      </li>
	 * </ul>
	 */
	@Override
	protected ElementChangedManagementType getElementChangedManagementType()
	{
		return ElementChangedManagementType.MANUAL;
	}
	
	@Override
	public boolean isUndoRedoAllowed()
	{
		return true;
	}
}
