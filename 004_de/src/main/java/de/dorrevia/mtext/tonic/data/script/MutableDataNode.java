/*
 * Adds script functions that insert nodes or values into the underlying tree. Both entry points
 * call add, which looks up the child definition at the parent and first removes an existing child
 * when that definition is not multiple. It then copies a DataNode with its subtree, copies each
 * instance of a DataNodeList, or converts a plain value to the definition's type. New nodes are
 * marked as computed by the node of an active DataNodeDependenciesCollector, unless that node has
 * the same definition.
 */
package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.expression.Constructor;
import de.dorrevia.mtext.tonic.data.expression.Function;
import de.dorrevia.mtext.tonic.data.format.DataNodeValueSerializer;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataNodeDependenciesCollector;
import de.dorrevia.mtext.tonic.data.script.dependencies.DependenciesCollector;
import de.dorrevia.mtext.tonic.i18n.DataMessagesService;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.Date;

public class MutableDataNode extends DataNode {
	public MutableDataNode(de.dorrevia.mtext.tonic.data.DataNode node) {
		super(node);
	}

	@Constructor
	public MutableDataNode(Object... args) {
		super(args);
	}

	@Function
	public MutableDataNode _add(DataNode instance, Object value) {
		// The instance must be a direct child of this node (direct=true). The value is then added
		// under this node using the instance's name.
		checkIsChild(instance, true);
		return add(mNode, instance._name(), value);
	}

	@Function
	public MutableDataNode _addInstance(Object value) {
		// Adds a sibling instance: same name, under this node's parent.
		return add(mNode.getParent(), _name(), value);
	}

	private MutableDataNode add(DataNodeParent parent, String name, Object value) {
		MutableDataNode result= null;
		de.dorrevia.mtext.tonic.data.DataNode computedBy= null;
		DependenciesCollector dependenciesCollector= DependenciesCollector.get();
		// Only a DataNodeDependenciesCollector knows which node is being computed. Any other
		// collector leaves computedBy null.
		if (dependenciesCollector instanceof DataNodeDependenciesCollector)
			computedBy= ((DataNodeDependenciesCollector) dependenciesCollector).getDataNode();

		AbstractDataNodeDef def= parent.getDataNodeChildDef(name);
		// For a single-valued definition, the first existing child of that name is removed, so the
		// add replaces it. This happens once, before any list copying.
		if (!def.isMultiple() && !parent.getChildrenByName(name).isEmpty()) {
			parent.remove((de.dorrevia.mtext.tonic.data.DataNode) parent.getChildrenByName(name).get(0));
		}

		if (value instanceof DataNodeList) {
			DataNodeList list= (DataNodeList)value;
			// Each list instance is copied in turn. The returned node is the first one added
			// successfully, or null if none was added.
			for (int i= 0; i < list._instanceCount(); i++) {
				de.dorrevia.mtext.tonic.data.DataNode resultNode= addNode(parent, name, list._instance(i), computedBy);
				if (result == null && resultNode != null)
					result= new MutableDataNode(resultNode);
			}
			return result;
		}
		if (value instanceof DataNode) {
			de.dorrevia.mtext.tonic.data.DataNode node=
				addNode(parent, name, (DataNode) value, computedBy);
			if (node != null)
				result= new MutableDataNode(node);
		} else {
			de.dorrevia.mtext.tonic.data.DataNode node= addValue(parent, name, value, computedBy);
			// A plain value whose name has no child definition fails here, whereas the DataNode
			// branch just returns null.
			if (node == null)
				throw new NodeIsNotChild(DataMessagesService.Instance.get().nodeIsNotChild2(_name(), name));
			result= new MutableDataNode(node);
		}
		return result;
	}

	private de.dorrevia.mtext.tonic.data.DataNode addNode(
		DataNodeParent parent, String name, DataNode valueNode, de.dorrevia.mtext.tonic.data.DataNode computedBy
	) throws NodeIsNotChild {
		// Copies the value and the alreadyComputed flag of the source node, then recurses over its
		// children. Each child's definition is therefore looked up under the newly created node.
		de.dorrevia.mtext.tonic.data.DataNode result= addValue(parent, name, valueNode.getNode().getValue(), computedBy, valueNode.getNode().getAlreadyComputed());
		if (result == null)
			return null;

		int size= valueNode._count();
		for (int i= 0; i < size; i++) {
			DataNode child= valueNode._get(i);
			addNode(result, child._name(), child, computedBy);
		}

		return result;
	}

	private de.dorrevia.mtext.tonic.data.DataNode addValue(
		DataNodeParent parent, String name, Object value,
		de.dorrevia.mtext.tonic.data.DataNode computedBy
	) throws NodeIsNotChild {
		return addValue(parent, name, value, computedBy, false);
	}

	private de.dorrevia.mtext.tonic.data.DataNode addValue(
		DataNodeParent parent, String name, Object value,
		de.dorrevia.mtext.tonic.data.DataNode computedBy, boolean alreadyComputed
	) throws NodeIsNotChild {
		AbstractDataNodeDef def= parent.getDataNodeChildDef(name);
		if (def != null) {
			// A node adding instances of its own definition is not recorded as computed by itself.
			if (computedBy != null && computedBy.getDefinition() == def)
				computedBy= null;
			de.dorrevia.mtext.tonic.data.DataNode.Builder result= de.dorrevia.mtext.tonic.data.DataNode.builder(parent)
				.setDefinition(def)
				.setValue(toValueObject(def, value))
				.setComputedBy(computedBy);
			result.setAlreadyComputed(alreadyComputed);
			// Nodes sharing this node's definition are flagged as added by the running script
			// itself.
			if (def == mNode.getDefinition()) {
				result.setScriptRunning(true);
				result.setAddedBySelf(true);
			}
			return result.build();
		}

		// Null means the parent has no child definition with this name.
		return null;
	}

	private static Object toValueObject(AbstractDataNodeDef def, Object value) {
		Object result= null;
		// String input is parsed according to the target type. A Number for DATETIME becomes a
		// Date from epoch milliseconds (for example 0 gives the epoch) and skips the converter. If
		// parsing gives null, the original value is kept.
		switch (def.getDataType()) {
			case NUMBER:
				if (value instanceof String)
					result= DataNodeValueSerializer.deserializeNumber((String) value);
				break;
			case DATETIME:
				if (value instanceof Number)
					return new Date(((Number) value).longValue());
				else if (value instanceof String)
					result= DataNodeValueSerializer.deserializeDateTime((String) value);
				break;
			case BOOLEAN:
				if (value instanceof String)
					result= DataNodeValueSerializer.deserializeBoolean((String) value);
				break;
		}

		if (result != null)
			value= result;

		AddedValueConverter converter=
			ServiceRegistry.getInstance().getService(AddedValueConverter.class);

		// The AddedValueConverter service makes the final conversion to the definition's value
		// class.
		return converter.convert(value, def.getValueClass());
	}

	private void checkIsChild(DataNode instance, boolean direct) {
		if (instance == null)
			throw new NodeIsNotChild(DataMessagesService.Instance.get().nodeIsNotChild1(_name()));

		DataNode parent= instance;
		// Ancestors are matched by definition, not by identity. With direct set, only the
		// immediate parent is checked before failing.
		while ((parent= parent._parent()) != null) {
			if (parent.mNode.getDefinition() == mNode.getDefinition())
				return;

			if (direct)
				break;
		}

		throw new NodeIsNotChild(DataMessagesService.Instance.get().nodeIsNotChild2(_name(), instance._name()));
	}

	/**
	 * Unchecked, so script functions can throw it without declaring it.
	 */
	public static class NodeIsNotChild extends RuntimeException {
		public NodeIsNotChild(String message) {
			super(message);
		}
	}
}
