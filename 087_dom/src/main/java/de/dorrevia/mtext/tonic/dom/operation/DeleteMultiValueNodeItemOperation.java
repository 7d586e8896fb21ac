package de.dorrevia.mtext.tonic.dom.operation;

import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.expression.frozen.DataNodeHandle;
import de.dorrevia.mtext.tonic.dom.element.DataNodePath;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes an item DataNode from a multi-value DataNode.
 */
public class DeleteMultiValueNodeItemOperation extends AbstractMultiValueNodeItemOperation
{
	/**
	 * mNode is replaced by the node actually deleted on redo, so undo reinserts that instance.
	 */
	private DataNode mNode;
	/**
	 * -1 until redo. It then holds the index returned by the delete, which undo uses to reinsert.
	 */
	private int mInstanceIndex;
	private DataNodePath mParentPath;
	/**
	 * Child index at construction time. Redo looks the node up by this index, so the parent's
	 * children must be in the same order then.
	 */
	private int mNodeIndex;

	/**
	 * Params that get deleted by this operation in order to uncomplicate the arranging of the "original" params list.
	 */
	private List<ParamWithIndex> mRemovedParams;

	/**
	 * Params that get added by this operation in order to uncomplicate the arranging of the "original" params list.
	 */
	private List<ParamWithIndex> mAddedParams;
	
	/**
	 * Handle of DataNode for which value changed state has to be reset on undo redo.
	 */
	private DataNodeHandle mComputedParentPath;
	
	/**
	 * Constructor.
	 * @param node DataDataNode that shall be deleted
	 * @param position position before the operation
	 */
	public DeleteMultiValueNodeItemOperation(DataNode node, TreePosition position)
	{
		super(false, position);

		mNode = node;
		mParentPath = DataNodePath.create(mNode.getParent());
		mNodeIndex = mNode.getParent().getChildIndex(mNode);
		mInstanceIndex = -1;

		setTitle(DOMMessagesService.Instance.get().operation_DeleteMultiValueNodeItem_title());		
	}

	/**
	 * Reinserts the node, then reverts the PartRef params changed by the delete. Added params are
	 * removed first, then removed params are re-added at their recorded indices. This relies on
	 * redo having run so that both param lists are set.
	 */
	@Override
	protected TreePosition doUndo(Element dom) throws OperationFailedException
	{
		DataNodeParent parent = mParentPath.resolve(dom);
		addMultiValueNode(mInstanceIndex, parent, mNode);
		
		DataContainer dataContainer = mNode.getDataContainer();
		if (dataContainer != null
			&& dataContainer.getHost().getElement() instanceof PartRef)
		{
			PartRef partRef = (PartRef) dataContainer.getHost().getElement();
			// arranging to "delete" and "re-add" deleted Params
			for (ParamWithIndex addedParam : mAddedParams)
			{
				partRef.removeParam(addedParam.getParam());
			}
			for (ParamWithIndex removedParamWithIndex : mRemovedParams)
			{
				try
				{
					Param removedParam = removedParamWithIndex.getParam();
					// The removed param is not put back as it is. A new one is built from its
					// name, value expression and placeholder flag.
					Param newParam = Param.newParam(removedParam.getName(), removedParam.getValueExpression());
					if (removedParam.isPlaceholder())
					{
						newParam.setPlaceholder(true);
					}
					partRef.addParam(removedParamWithIndex.getIndex(), newParam);
				}
				catch (SerializationException e)
				{
					// Serialization problems while rebuilding a param fail the whole undo.
					throw new OperationFailedException(e.getMessage(), e);
				}
			}
			// A change is fired only if any param was added or removed.
			if (!(mAddedParams.isEmpty() && mRemovedParams.isEmpty()))
				fireElementChanged(partRef);
		}
		
		if (mComputedParentPath != null)
		{
			DataNode computedParent = resolveDataNode(dom, mComputedParentPath);
			computedParent.resetComputedValueChange();
		}
		
		// Cleared so a later undo cannot reuse a stale index.
		mInstanceIndex = -1;
		
		// The deleted node will be added according to mNodeIndex.
		// In order to support this behavior, only the position prior to this operation can be set.
		return getPosition();
	}	

	@Override
	protected TreePosition doRedo(Element dom) throws OperationFailedException
	{
		DataNodeParent parent = mParentPath.resolve(dom);
		
		DataNode node = parent.children().get(mNodeIndex);
		
		mRemovedParams = new ArrayList<ParamWithIndex>();
		mAddedParams = new ArrayList<ParamWithIndex>();
		
		mInstanceIndex = deleteMultiValueNode(node, mRemovedParams, mAddedParams);
		mNode = node;
		
		// The computed parent handle is replaced only when a parent was marked. Otherwise an
		// earlier handle is kept for undo.
		DataNode computedParent = markComputedParentValueChanged(parent);
		if (computedParent != null)
			mComputedParentPath = computedParent.getHandle();
		
		return getPosition();
	}

	@Override
	public DataNode getChangedDataNode(Element dom)
	{
		return mNode;
	}
}
