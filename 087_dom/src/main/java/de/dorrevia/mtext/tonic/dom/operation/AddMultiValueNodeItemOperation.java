package de.dorrevia.mtext.tonic.dom.operation;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.data.expression.frozen.DataNodeHandle;
import de.dorrevia.mtext.tonic.dom.element.DataNodePath;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Adds a multi value data node.
 */
public class AddMultiValueNodeItemOperation extends AbstractMultiValueNodeItemOperation {

	/** Initial data node (is only used in the first execution step) */
	private DataNode mNode;
	/** Handle of the initial data node */
	private DataNodeHandle mNodeHandle;
	/**
	 * Captured once in the constructor and used by both execute and redo.
	 */
	private AbstractDataNodeDef mNodeDefinition;
	/**
	 * New data node created by this operation's {@link #doExecute(Element)} or {@link #doRedo(Element)} operation.
	 * This is <code>null</code> until {@link #doExecute(Element)} or {@link #doRedo(Element)} has been called.
	 */
	private DataNodeHandle mCreatedNodeHandle;
	/**
	 * The additional data node created in place of the absent node if the initial node is the absent node and absent
	 * node creation is enabled. This is <code>null</code> otherwise.
	 */
	private DataNodeHandle mCreatedAbsentNodeHandle;
	/** Path to the parent of the initial data node, used on redo. */
	private DataNodePath mParentPath;
	/** <code>true</code> if absent nodes must be created also */
	private boolean mCreateAbsent;
	/**
	 * Handle of the computed parent node marked as value changed; its "value changed" status is reset on undo.
	 */
	private DataNodeHandle mComputedParentPath;

	/**
	 * Creates new instance. The data node may be a concrete data node or a data node reference.
	 * @param node The data node, usually the absent node of a multiple value field definition.
	 * @param position The position of the operation.
	 * @param createAbsent <code>true</code> if a concrete node should also be created in place of the absent node.
	 */
	public AddMultiValueNodeItemOperation(DataNode node, TreePosition position, boolean createAbsent) {
		// Not inverted, so the base redo calls doRedo. execute uses the doExecute override below
		// instead of the default.
		super(false, position);

		mNode = node;
		mNodeHandle = node.getHandle();
		mNodeDefinition = node.getDefinition();
		DataNodeParent parent = node.getParent();
		if (node instanceof DataNodeRef && !(node.getDefinition() instanceof ParamDef))
			parent = ((DataNodeRef) node).getResolvedReference().getParent();
		// The parent is kept as a path because mNode is dropped after the first execute. Redo
		// resolves the parent again in the current DOM.
		mParentPath = DataNodePath.create(parent);
		
		setTitle(DOMMessagesService.Instance.get().operation_AddMultiValueNodeItem_title());
		
		mCreateAbsent = createAbsent;
	}
	
	/**
	 * Like {@link #AddMultiValueNodeItemOperation(DataNode, TreePosition, boolean)} with absent node creation.
	 */
	public AddMultiValueNodeItemOperation(DataNode node, TreePosition position) {
		this(node, position, true);
	}

	@Override
	protected TreePosition doExecute(Element dom) throws OperationFailedException {
		DataNodeParent parent = null;
		// Parameter nodes use their own parent even when they are references. Other references add
		// the item under the parent of the referenced node.
		if (!(mNode instanceof DataNodeRef) || mNode.getDefinition() instanceof ParamDef)
			parent = mNode.getParent();
		else { // if node is a reference we use the parent node of the referenced node:
			DataNodeRef node = (DataNodeRef) mNode;
			DataNode resolvedNode = node.getResolvedReference();
			parent = resolvedNode.getParent();
		}
		TreePosition result = internalRedo(parent, mNodeDefinition, dom, mNode); // in execute case: mNode still valid!
		
		// From here on only handles are used, so redo works on the nodes of the current DOM.
		mNode = null;
		return result;
	}

	@Override
	protected TreePosition doUndo(Element dom) throws OperationFailedException {
		DataNode node = resolveDataNode(dom, mCreatedNodeHandle);

		deleteMultiValueNode(node);

		// If the absent node was replaced, that replacement is deleted too, and a new absent node
		// with the same definition is created under the same parent.
		if (mCreatedAbsentNodeHandle != null) {
			DataNode node2 = resolveDataNode(dom, mCreatedAbsentNodeHandle);
			deleteMultiValueNode(node2);
			DataNodeParent parent = node2.getParent();
			DataNode.createAbsent(parent, node2.getDefinition()); // restore the absent node
			mCreatedAbsentNodeHandle = null;
		}
		
		if (mComputedParentPath != null) {
			DataNode computedParent = resolveDataNode(dom, mComputedParentPath);
			computedParent.resetComputedValueChange();
		}
		
		// Reset so getCreatedNode returns null while the operation is undone.
		mCreatedNodeHandle = null;
		
		return getPosition();
	}

	@Override
	protected TreePosition doRedo(Element dom) throws OperationFailedException {
		DataNode node = resolveDataNode(dom, mNodeHandle);
		DataNodeParent parent = mParentPath.resolve(dom);
		return internalRedo(parent, mNodeDefinition, dom, node);
	}

	/**
	 * Creates the multi value node (and, if needed, a concrete node in place of the absent node).
	 * @param parent The parent container in which the nodes are created.
	 * @param definition The definition of the node to create.
	 * @param node The initial data node.
	 */
	private TreePosition internalRedo(DataNodeParent parent, AbstractDataNodeDef definition, Element dom, DataNode node)
			throws OperationFailedException {
		// For a definition that is not multiple, nothing is created, but the position is still
		// returned.
		if (definition.isMultiple()) {
			DataNode absent = parent.getAbsent(definition);
			// With the absent node and absent creation enabled, two nodes are created: one
			// replacing the absent node and one new item.
			if (node.equals(absent) && mCreateAbsent) { // the node is the absent node: create a concrete node for it
				DataNode createdAbsentNode = createMultiValueNode(parent, definition);
				mCreatedAbsentNodeHandle = createdAbsentNode.getHandle();
			}
			DataNode createdNode = createMultiValueNode(parent, definition); // we create a concrete node here!
			mCreatedNodeHandle = createdNode.getHandle();
			DataContainer dataContainer = node.getDataContainer();
			// A param is added only for parameter children whose data container is hosted by a
			// PartRef.
			if (dataContainer != null && node.isParamChild()
					&& dataContainer.getHost().getElement() instanceof PartRef) {
				DataNode topNode = node.getRootNode(false);
				PartRef partRef = (PartRef) dataContainer.getHost().getElement();
				boolean unassignedProvidedParam = isUnassignedProvidedParam(topNode, partRef);
				if (!unassignedProvidedParam) { // in this specific case we do not need to also add the item as param!
					Param newParam;
					try {
						// The placeholder param is named after the created node and has an empty
						// value.
						newParam = Param.newParam(createdNode.getParamName(), "");
						newParam.setPlaceholder(true);
					} catch (SerializationException e) {
						throw new OperationFailedException(e.getMessage(), e);
					}
					partRef.addParam(newParam);
					fireElementChanged(partRef);
				}
			}
			DataNode computedParent = markComputedParentValueChanged(parent);
			if (computedParent != null)
				mComputedParentPath = computedParent.getHandle();
		}
		
		return getPosition();
	}
	
	private boolean isUnassignedProvidedParam(DataNode topNode, PartRef partRef) {
		// True only for a provided ParamDef top node that has no matching param on the part
		// reference.
		if (topNode.getDefinition() instanceof ParamDef && ((ParamDef) topNode.getDefinition()).isProvided() &&
				!findParam(partRef, topNode.getName()))
			return true;
		return false;
	}
	
	private boolean findParam(PartRef<?, ?, ?> partRef, String name) {
		for (Param param : partRef.getParams()) {
			String paramName = param.getName();
			// A match is the exact name, or the name followed by "." or "[". For example, "addr"
			// matches "addr", "addr.street" and "addr[2]", but not "address".
			if (paramName.equals(name) || paramName.startsWith(name + ".") || paramName.startsWith(name + "["))
				return true;
		}
		return false;
	}

	/**
	 * Returns the node created in place of the absent node if it can be resolved, otherwise the data node created by
	 * this operation.
	 * @return <code>null</code> if no node has been created.
	 */
	public DataNode getCreatedNode(Element dom) {
		// The replacement for the absent node is preferred over the newly added item.
		if (mCreatedAbsentNodeHandle != null) {
			DataNode createdAbsentNode = resolveDataNode(dom, mCreatedAbsentNodeHandle);
			if (createdAbsentNode != null)
				return createdAbsentNode;
		}
		if (mCreatedNodeHandle != null) {
			DataNode createdNode = resolveDataNode(dom, mCreatedNodeHandle);
			return createdNode;
		}

		return null;
	}
	
	public AbstractDataNodeDef getNodeDefinition() {
		return mNodeDefinition;
	}
	
	@Override
	public DataNode getChangedDataNode(Element dom) {
		// Reports the initial node resolved by its handle, not the node created by this operation.
		return resolveDataNode(dom, mNodeHandle);
	}

}
