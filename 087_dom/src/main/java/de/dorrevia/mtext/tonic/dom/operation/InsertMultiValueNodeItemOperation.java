/*
 * Records an insertion into a multi value data node as the node, a path to its parent and the
 * child index the node holds, so undo and redo can act on a freshly resolved tree. doUndo resolves
 * the parent, looks the node up at that index and deletes it through the inherited helper. doRedo
 * reads the child count again as the new index before appending, which keeps the index right for
 * the next undo.
 */
package de.dorrevia.mtext.tonic.dom.operation;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.DataNodePath;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

import java.util.ArrayList;
import java.util.List;

/**
 * Inserts an item into a multi value data-node. Undo deletes the item at its recorded index again, redo appends it
 * to the parent.
 */
public class InsertMultiValueNodeItemOperation extends AbstractMultiValueNodeItemOperation {

	private DataNode mNode;
	private DataNodePath mParentPath;
	private int mNodeIndex;
	private List<ParamWithIndex> mRemovedParams;
	private List<ParamWithIndex> mAddedParams;

	public InsertMultiValueNodeItemOperation(DataNodeParent parent, DataNode node, boolean inverted,
			TextSelection selection, TextSelection selectionAfter) {
		super(inverted, selection, selectionAfter);
		mNode = node;
		mParentPath = DataNodePath.create(parent);
		// The child count before adding is the index an appended item takes, e.g. three children
		// give index 3.
		mNodeIndex = parent.getChildCount();
	}

	@Override
	public DataNode getChangedDataNode(Element dom) {
		return mNode;
	}

	// undo
	@Override
	protected TreePosition doUndo(Element dom) throws OperationFailedException {
		DataNodeParent parent = mParentPath.resolve(dom);
		// The node is re-read from the resolved parent at the recorded index, and that instance is
		// kept so a later redo appends it.
		mNode = parent.children().get(mNodeIndex);
		// Fresh lists on each undo, filled by deleteMultiValueNode with the params it removes and
		// adds.
		mRemovedParams = new ArrayList<>();
		mAddedParams = new ArrayList<>();
		deleteMultiValueNode(mNode, mRemovedParams, mAddedParams);
		return getPosition();
	}

	// redo
	@Override
	protected TreePosition doRedo(Element dom) throws OperationFailedException {
		DataNodeParent parent = mParentPath.resolve(dom);
		mNodeIndex = parent.getChildCount();
		addMultiValueNode(parent, mNode);
		return getPosition();
	}

}
