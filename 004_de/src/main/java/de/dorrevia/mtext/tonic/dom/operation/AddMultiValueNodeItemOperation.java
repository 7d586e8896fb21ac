/*
 * Adds a new item to a multi-valued data node and removes it again on undo. The first execution
 * works on the live DataNode given to the constructor. Redo and undo find nodes again through
 * handles and a parent path captured up front. Handles of the new item, of an extra item created
 * when the source is its parent's absent placeholder, and of any computed parent marked changed
 * let doUndo delete them, recreate the absent node and reset the computed flag. For a parameter
 * child hosted by a PartRef, a placeholder Param named after the new item is added unless the top
 * parameter is provided but unassigned.
 */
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

public class AddMultiValueNodeItemOperation extends AbstractMultiValueNodeItemOperation {
	/**
	 * The live node is used only by the first execution and is set to null afterwards.
	 */
	private DataNode mNode;

	private DataNodeHandle mNodeHandle;

	private AbstractDataNodeDef mNodeDefinition;

	/**
	 * Handle of the added item; cleared by doUndo, so getCreatedNode returns null after an undo.
	 */
	private DataNodeHandle mCreatedNodeHandle;

	private DataNodeHandle mCreatedAbsentNodeHandle;

	private DataNodePath mParentPath;

	/**
	 * When true and the node is the parent's absent placeholder, one extra item is created before
	 * the new one.
	 */
	private boolean mCreateAbsent;

	private DataNodeHandle mComputedParentPath;

	public AddMultiValueNodeItemOperation(DataNode node, TreePosition position, boolean createAbsent) {
		super(false, position);
		this.mNode = node;
		this.mNodeHandle = node.getHandle();
		this.mNodeDefinition = node.getDefinition();
		DataNodeParent parent = node.getParent();
		this.mParentPath = DataNodePath.create(parent);
		setTitle(DOMMessagesService.Instance.get().operation_AddMultiValueNodeItem_title());
		this.mCreateAbsent = createAbsent;
	}

	public AddMultiValueNodeItemOperation(DataNode node, TreePosition position) {
		this(node, position, true);
	}

	/**
	 * Reached only on the first execution, because this operation is not inverted. For a
	 * DataNodeRef whose definition is not a ParamDef, the item goes under the referenced node's
	 * parent.
	 */
	protected TreePosition doExecute(Element dom) throws OperationFailedException {
		DataNodeParent parent = null;
		if (this.mNode instanceof DataNodeRef && !(this.mNode.getDefinition() instanceof ParamDef)) {
			parent = ((DataNodeRef) this.mNode).getResolvedReference().getParent();
		} else {
			parent = this.mNode.getParent();
		}
		TreePosition result = internalRedo(parent, this.mNodeDefinition, dom, this.mNode);
		this.mNode = null;
		return result;
	}

	/**
	 * Deletes the added item. If an extra item was created, it deletes that too and creates a new
	 * absent node of the same definition under its parent.
	 */
	protected TreePosition doUndo(Element dom) throws OperationFailedException {
		DataNode node = resolveDataNode(dom, this.mCreatedNodeHandle);
		deleteMultiValueNode(node);
		if (this.mCreatedAbsentNodeHandle != null) {
			DataNode createdAbsentNode = resolveDataNode(dom, this.mCreatedAbsentNodeHandle);
			deleteMultiValueNode(createdAbsentNode);
			DataNodeParent parent = createdAbsentNode.getParent();
			DataNode.createAbsent(parent, createdAbsentNode.getDefinition());
			this.mCreatedAbsentNodeHandle = null;
		}
		if (this.mComputedParentPath != null) {
			DataNode computedParent = resolveDataNode(dom, this.mComputedParentPath);
			computedParent.resetComputedValueChange();
		}
		this.mCreatedNodeHandle = null;
		return getPosition();
	}

	/**
	 * Like doExecute, but the node comes from its handle and the parent from the stored path
	 * unless the node is a non-parameter DataNodeRef.
	 */
	protected TreePosition doRedo(Element dom) throws OperationFailedException {
		DataNode node = resolveDataNode(dom, this.mNodeHandle);
		DataNodeParent parent = (node instanceof DataNodeRef && !(node.getDefinition() instanceof ParamDef))
				? ((DataNodeRef) node).getResolvedReference().getParent()
				: this.mParentPath.resolve(dom);
		return internalRedo(parent, this.mNodeDefinition, dom, node);
	}

	/**
	 * Does nothing for a non-multiple definition, and always returns the construction position.
	 * When the node equals the absent placeholder and mCreateAbsent is set, two items are created,
	 * and the first is recorded as the created-absent one.
	 */
	private TreePosition internalRedo(DataNodeParent parent, AbstractDataNodeDef definition, Element dom,
			DataNode node) throws OperationFailedException {
		if (definition.isMultiple()) {
			DataNode absent = parent.getAbsent(definition);
			if (node.equals(absent) && this.mCreateAbsent) {
				DataNode createdAbsentNode = createMultiValueNode(parent, definition);
				this.mCreatedAbsentNodeHandle = createdAbsentNode.getHandle();
			}
			DataNode createdNode = createMultiValueNode(parent, definition);
			this.mCreatedNodeHandle = createdNode.getHandle();
			DataContainer dataContainer = node.getDataContainer();
			// Only a parameter child whose data container is hosted by a PartRef gets a matching
			// Param; the empty value is marked as a placeholder.
			if (dataContainer != null && node.isParamChild()
					&& dataContainer.getHost().getElement() instanceof PartRef) {
				DataNode topNode = node.getRootNode(false);
				PartRef partRef = (PartRef) dataContainer.getHost().getElement();
				boolean unassignedProvidedParam = isUnassignedProvidedParam(topNode, partRef);
				if (!unassignedProvidedParam) {
					Param newParam;
					try {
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
				this.mComputedParentPath = computedParent.getHandle();
		}
		return getPosition();
	}

	/**
	 * True when the top node's definition is a provided ParamDef and no Param on the PartRef
	 * refers to it.
	 */
	private boolean isUnassignedProvidedParam(DataNode topNode, PartRef partRef) {
		if (topNode.getDefinition() instanceof ParamDef && ((ParamDef) topNode.getDefinition()).isProvided()
				&& !findParam(partRef, topNode.getName()))
			return true;
		return false;
	}

	/**
	 * Matches the exact name or the name followed by "." or "[", e.g. "addr" matches "addr",
	 * "addr.street" and "addr[2]" but not "address".
	 */
	private boolean findParam(PartRef<?, ?, ?> partRef, String name) {
		for (Param param : partRef.getParams()) {
			String paramName = param.getName();
			if (paramName.equals(name) || paramName.startsWith(name + ".") || paramName.startsWith(name + "["))
				return true;
		}
		return false;
	}

	/**
	 * Prefers the extra item from the absent placeholder when it still resolves, otherwise the
	 * added item.
	 */
	public DataNode getCreatedNode(Element dom) {
		if (this.mCreatedAbsentNodeHandle != null) {
			DataNode createdAbsentNode = resolveDataNode(dom, this.mCreatedAbsentNodeHandle);
			if (createdAbsentNode != null)
				return createdAbsentNode;
		}
		if (this.mCreatedNodeHandle != null) {
			DataNode createdNode = resolveDataNode(dom, this.mCreatedNodeHandle);
			return createdNode;
		}
		return null;
	}

	public AbstractDataNodeDef getNodeDefinition() {
		return this.mNodeDefinition;
	}

	public DataNode getChangedDataNode(Element dom) {
		return resolveDataNode(dom, this.mNodeHandle);
	}
}
