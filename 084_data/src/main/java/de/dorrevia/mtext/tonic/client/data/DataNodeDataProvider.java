/*
 * Adapts a tree of DataNode objects to the DataProvider, Node and WritableDataProvider interfaces.
 * Nodes are created lazily from their definition and parent the first time they are needed. The
 * child list is rebuilt on every call: existing child nodes are wrapped first, then providers are
 * added for definitions that still need computing. Reads go through a helper that retries once
 * after the shared access object instantiates its data. Each read pushes contexts through that
 * object and pops them in a finally block, and a counter ensures nested calls on one provider push
 * only once.
 */
package de.dorrevia.mtext.tonic.client.data;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.WritableDataProvider;
import de.dorrevia.mtext.data.Node;
import de.dorrevia.mtext.data.NodeDef;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueSerializer;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.ListMap;
import de.dorrevia.mtext.tonic.data.WrappedDataException;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorException;
import de.dorrevia.mtext.tonic.serialize.context.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

class DataNodeDataProvider implements DataProvider, Node, WritableDataProvider {
	// if mDataNode is not set, it is created based to mDataNodeDef and mParent
	private DataNode mDataNode;
	private TonicDataProviderAccess mDataProviderAccess;
	/**
	 * Last string passed to setValue; normalizeValue reapplies it by parsing it through
	 * setValueFromString.
	 */
	private String mValueOverride;
	private AbstractDataNodeDef mDataNodeDef;
	private DataNodeParent mParent;
	/**
	 * Nesting depth of pushContexts calls on this provider. Only the outermost push and its
	 * matching pop reach the access object.
	 */
	private int mPushContextCount;
	
	DataNodeDataProvider(final DataNode dataNode, final TonicDataProviderAccess dataProviderAccess) {
		mDataNode = dataNode;
		mDataNodeDef = dataNode.getDefinition();
		mDataProviderAccess = dataProviderAccess;
		mParent = null;
	}

	DataNodeDataProvider(final DataNodeDataProvider parent, final AbstractDataNodeDef dataNodeDef,
			final TonicDataProviderAccess dataProviderAccess) {
		// Calling parent.getDataNode() makes the parent create its own node now if it has none
		// yet.
		mParent = parent.getDataNode();
		mDataNodeDef = dataNodeDef;
		mDataProviderAccess = dataProviderAccess;
	}

	DataNodeDataProvider(final DataNodeParent parent, final AbstractDataNodeDef dataNodeDef,
			final TonicDataProviderAccess dataProviderAccess) {
		mParent = parent;
		mDataNodeDef = dataNodeDef;
		mDataProviderAccess = dataProviderAccess;
	}

	@Override
	public Iterator<DataProvider> iterator() {
		return children().iterator();
	}

	private ListMap<String, DataProvider> children() {
		List<Class<? extends Context>> contexts = pushContexts();
		try {
			final HashSet<String> added = new HashSet<>();
			final ListMap<String, DataProvider> result = new ListMap<>();
			// When the definition needs computing and has children, the node is created first so
			// computed children come from the node rather than from bare definitions.
			if ((needCompute(mDataNodeDef)) && (mDataNodeDef.hasChildren())) {
				getDataNode();
			}
			if (mDataNode != null) {
				final ListMap<String, DataNode> children = getWithPublishedDataReinstantiate(
						() -> mDataNode.children());
				for (DataNode node : children) {
					added.add(node.getName());
					result.add(node.getName(), new DataNodeDataProvider(node, mDataProviderAccess));
				}
			}
			// A definition is skipped if it needs no computing or its name already came from a
			// real child, because added.add returns false for a duplicate. For example, with an
			// existing node child "a" and a computed def "a", only the node's wrapper is kept.
			for (AbstractDataNodeDef def : mDataNodeDef.getChildren()) {
				if ((!needCompute(def))
						|| (!added.add(def.getName()))) {
					continue;
				}
				result.add(def.getName(), new DataNodeDataProvider(this, def, mDataProviderAccess));
			}
			return result;
		} finally {
			popContexts(contexts);
		}
	}

	private boolean needCompute(AbstractDataNodeDef def) {
		// True when the definition has a JVM-requiring or computed child and is either
		// single-valued or itself computed. A multiple, non-computed definition with a computed
		// child gives false.
		return ((def.hasRequiresJVMChild()) || (def.hasComputedChild())) && ((!def.isMultiple()) || (def.isComputed()));
	}

	@Override
	public String getName() {
		return mDataNode == null ? mDataNodeDef.getName() : mDataNode.getName();
	}

	public String getNodeName() {
		return mDataNode == null ? mDataNodeDef.getName() : mDataNode.getName();
	}

	public DataNode getDataNode() {
		if (mDataNode == null) {
			List<Class<? extends Context>> contexts = pushContexts();
			try {
				mDataNode = DataNode.createAbsent(mParent, mDataNodeDef);
			} finally {
				popContexts(contexts);
			}
		}
		return mDataNode;
	}

	private boolean reinstantiateIfNeeded() {
		// Only retries when the node touches published data and the access object is not yet fully
		// instantiated.
		if ((mDataNode.isAccessingPublishedData())
				&& (!mDataProviderAccess.isInstantiatedFully())) {
			mDataProviderAccess.instantiate(false, true);
			return true;
		}
		return false;
	}

	/**
	 * Runs the supplier and runs it again if reinstantiation happened. A WrappedDataException
	 * caused by an ExpressionExecutorException triggers reinstantiation and one more attempt, and
	 * any other exception is rethrown.
	 */
	private <T> T getWithPublishedDataReinstantiate(Supplier<T> supplier) {
		try {
			T result = supplier.get();
			if (reinstantiateIfNeeded()) {
				result = supplier.get();
			}
			return result;
		} catch (WrappedDataException e) {
			if (!(e.getCause() instanceof ExpressionExecutorException)) {
				throw e;
			}
			if (reinstantiateIfNeeded()) {
				return supplier.get();
			}
			throw e;
		}
	}

	@Override
	public String getValue() {
		List<Class<? extends Context>> contexts = pushContexts();
		try {
			final DataNode dataNode = getDataNode();
			return getWithPublishedDataReinstantiate(() -> getSerializedValue(dataNode));
		} finally {
			popContexts(contexts);
		}
	}
	
	private List<Class<? extends Context>> pushContexts() {
		// Post-increment means only the call that sees 0 pushes. Nested calls get an empty list,
		// which popContexts never forwards, because only the pop that brings the count back to 0
		// reaches the access object.
		if (mPushContextCount++ == 0) {
			List<Class<? extends Context>> contexts = mDataProviderAccess.pushContexts();
			return contexts;
		}
		return Collections.emptyList();
	}
	
	private void popContexts(List<Class<? extends Context>> contexts) {
		if (--mPushContextCount == 0) {
			mDataProviderAccess.popContexts(contexts);
		}
	}

	private String getSerializedValue(final DataNode dataNode) {
		final Object value = dataNode.getValue();
		return DataModelNodeValueSerializer.serialize(value);
	}

	private List<DataProvider> childrenByName(final String name) {
		// Name matching ignores case and returns every child with that name, in child order.
		return children().get(name, (s1, s2) -> s1.compareToIgnoreCase(s2));
	}

	public DataProvider getSubProvider(final String name) {
		final List<DataProvider> childrenByName = childrenByName(name);
		// Returns null when no child has the name, otherwise the first match.
		return ((childrenByName == null) || (childrenByName.isEmpty()) ? null : childrenByName.get(0));
	}

	@Override
	public int count() {
		return children().size();
	}

	@Override
	public DataProvider get(int index) throws IndexOutOfBoundsException {
		return children().get(index);
	}

	/**
	 * The index counts only among children with that name, so get("item", 1) returns the second
	 * child named "item".
	 */
	public DataProvider get(String name, int index) throws IndexOutOfBoundsException {
		final List<DataProvider> dataNodes = childrenByName(name);
		return dataNodes.get(index);
	}

	public int count(String name) {
		final List<DataProvider> dataNodes = childrenByName(name);
		return dataNodes.size();
	}

	public NodeDef getDef() {
		return mDataNodeDef;
	}

	public String getMetadataKey() {
		// Uses the node's path, which forces the node to be created.
		return getDataNode().getPath();
	}

	public void setValue(String value) {
		mValueOverride = value;
		getDataNode().setValue(mValueOverride);
	}

	public void setValue(String value, boolean recompute) {
		// Behaves exactly like setValue(String); the flag does not change the result.
		setValue(value);
	}

	public void add(DataProvider child) {
		add(getDataNode(), child);
	}

	/**
	 * Copies a provider subtree: builds a child under dataNode from the provider's name and string
	 * value, then recurses into each sub-provider of child.
	 */
	private void add(DataNode dataNode, DataProvider child) {
		final DataNode childNode = DataNode.builder(dataNode).setName(child.getName())
				.setValueFromString(child.getValue()).build();
		for (DataProvider subProvider : child) {
			add(childNode, subProvider);
		}
	}

	public void normalizeValue() {
		if (mValueOverride != null) {
			List<Class<? extends Context>> contexts = pushContexts();
			try {
				getDataNode().setValueFromString(mValueOverride);
			}
			finally {
				popContexts(contexts);
			}
		}
	}

	public void remove(DataProvider dataProvider) {
		// Providers of other types are ignored.
		if (dataProvider instanceof DataNodeDataProvider) {
			getDataNode().remove(((DataNodeDataProvider) dataProvider).mDataNode);
		}
	}

	public WritableDataProvider add(String name) {
		final DataNode childNode = DataNode.builder(getDataNode())
				.setName(name).build();
		return new DataNodeDataProvider(childNode, mDataProviderAccess);
	}

	/**
	 * Behaves exactly like add(String); the flag does not change the result.
	 */
	public WritableDataProvider add(String name, boolean recompute) {
		return add(name);
	}
}
