package de.dorrevia.mtext.tonic.dom.operation;

import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.DataNodeValueChanged;
import de.dorrevia.mtext.tonic.dom.element.DataNodePath;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;

/**
 * Operation changing the value of a DataNode
 */
public class DataNodeValueChangeOperation extends AbstractDataChangeOperation
{
	/** Old value (for undo). Also used by DataNodeResetValueOperation */
	protected final Object mOldValue;

	/** New value (for redo) */
	private final Object mNewValue;

	/** Path of dataNode whose value is changed */
	private DataNodePath<DataNode> mDataNodePath;
	
	/** Old value of valueChanged state (for undo) */
	protected DataNodeValueChanged mOldValueChanged;
	
	/** Indicator if DataNode is absent (for undo) */
	private boolean mIsAbsent;

	/**
	 * Constructor
	 * @param dataNode  DataNode whose value shall be changed
	 * @param newValue  new value
	 * @param oldValue  old value
	 * @param position  position for the operation
	 */
	public DataNodeValueChangeOperation(DataNode dataNode, Object newValue, Object oldValue, TreePosition position)
	{
		// The node's changed state and absence are captured before the change so undo can restore
		// them. A node counts as absent if it is marked absent or its parent does not contain it.
		super(false, position);
		mOldValueChanged = dataNode.getValueChangedState();
		mIsAbsent = dataNode.isAbsent() || !dataNode.getParent().containsChild(dataNode);
		// The node is stored as a path and resolved against the given DOM on every undo/redo, not
		// kept as an object reference.
		mDataNodePath = DataNodePath.<DataNode>create(dataNode);
		
		mNewValue = newValue;
		mOldValue = oldValue;
		
		setHandleTemporaryElements(false);
		setInstantiate(true);

		String title = resolveTitle(DOMMessagesService.Instance.get().operation_DataNodeValueChange_title(), dataNode.getName());
		setTitle(title);
	}

	/**
	 * Constructor
	 * @param dataNode  DataNode whose value shall be changed
	 * @param newValue  new value
	 * @param oldValue  old value
	 */
	public DataNodeValueChangeOperation(DataNode dataNode, Object newValue, Object oldValue)
	{
		this(dataNode, newValue, oldValue, null);
	}

	@Override
	protected TreePosition doUndo(Element dom) throws OperationFailedException
	{
		// re-apply last handled custom extension definition to change dataNode state and fire changed elements. 
		undoUsedExtensionDefinition();

		// A node absent before the change is made absent again and its changed state is reset.
		// Otherwise the recorded changed state is restored.
		performUndoRedo(dom, mOldValue);
		if (mIsAbsent)
		{
			DataNode dataNode = getDataNode(dom);
			dataNode.makeAbsent();
			dataNode.resetValueChanged();
		}
		else
		{
			DataNode dataNode = getDataNode(dom);
			dataNode.setValueChangedState(mOldValueChanged);
		}

		return getPosition();
	}

	@Override
	protected TreePosition doRedo(Element dom) throws OperationFailedException
	{
		// The extension definition is re-applied before the value is set again.
		handleLastChangedExtension(dom);
		
		performUndoRedo(dom, mNewValue);
		return getPosition();
	}
	
	/**
	 * Auxiliary method for undo / redo.
	 * @param dom DOM
	 * @param value value to be set
	 */
	protected void performUndoRedo(Element dom, Object value)
	{
		changeValue(dom, value);
	}

	/**
	 * Changes the value.
	 * @param dom DOM
	 * @param value new value.
	 */
	protected void changeValue(Element dom, Object value)
	{
		DataNode dataNode = getDataNode(dom);
		changeValue(dataNode, value);
	}

	/**
	 * Changes the value
	 * @param dataNode DataNode that shall be changed
	 * @param value new value
	 */
	private void changeValue(DataNode dataNode, Object value)
	{
		dataNode.setValue(value);
	}

	@Override
	public boolean isUndoRedoAllowed()
	{
		// Reset operations return true here.
		return false;
	}
	
	public DataNode getDataNode(Element dom)
	{
		DataNode dataNode = mDataNodePath.resolve(dom);
		return dataNode;
	}
	
	/**
	 * Re-apply the "replace-by-extension-definition" of the
	 * {@code DataNodeValue} change.
	 * @param dom DOM
	 */
	protected void handleLastChangedExtension(Element dom)
	{
		// Walks up through DataNode parents to the root. An extension definition is recorded only
		// if the root is a DataContainer hosted by a DataInstance with a non-null part; otherwise
		// nothing is recorded.
		DataNode dataNode = getDataNode(dom);
		DataNodeParent parent = dataNode.getParent();
		while (parent instanceof DataNode)
			parent = ((DataNode)parent).getParent();

		if (parent instanceof DataContainer) 
		{
			DataContainer.Host host = ((DataContainer)parent).getHost();
			if (host instanceof DataInstance) 
			{
				AbstractPart part = ((DataInstance)host).getPart();
				if (part != null)
					setUsedExtensionDefinition(part);
			}
		}
	}
}
