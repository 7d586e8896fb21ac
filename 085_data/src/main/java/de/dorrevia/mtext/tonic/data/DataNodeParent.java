/*
 * Base for data tree nodes that own children. Real children are kept in a ListMap keyed by
 * definition name, and nodes for definitions without data are kept separately as absent children,
 * keyed by definition; adding a real child drops any absent node for its definition. resolveNode
 * walks a path of names down the tree, and compute walks the definitions that need computing; both
 * create absent nodes on demand through DataNode.createAbsent. resetComputed, resetScriptError and
 * updateDefinitions recurse over the children, and a set of names records which multiple nodes are
 * marked as being computed.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.data.script.dependencies.DataChangesRecord;
import de.dorrevia.mtext.tonic.data.script.dependencies.Dependencies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DataNodeParent implements DataNodeDefProvider {
	/**
	 * Empty sentinel map: two-argument add is ignored and keys() always yields nothing, so
	 * two-argument adds leave the shared instance unchanged.
	 */
	private static class EmptyListMap<K, V> extends ListMap<K, V> {
		private static final KeysIterable<Object> mKeysIterable = new KeysIterable<Object>() {
			@Override
			public void close() {

			}
			
			@Override
			public Iterator<Object> iterator() {
				return Collections.emptyIterator();
			}
		};
		
		@Override
		public void add(K key, V value) {

		}
		
		@SuppressWarnings("unchecked")
		@Override
		public KeysIterable<K> keys() {
			return (KeysIterable<K>) mKeysIterable;
		}
	}

	protected static final ListMap<String, DataNode> EMPTY_CHILDREN = new EmptyListMap<>();

	/**
	 * Starts as the shared EMPTY_CHILDREN sentinel, which is checked by identity, and is replaced
	 * by a private ListMap on the first add.
	 */
	protected ListMap<String, DataNode> mChildren = EMPTY_CHILDREN;

	/**
	 * Null until the first putAbsent.
	 */
	private Map<AbstractDataNodeDef, DataNode> mAbsentChildren;

	/**
	 * Holds names registered by multipleInstancesToBeComputed until
	 * multipleInstancesAlreadyComputed removes them; as a set, it stores each name once.
	 */
	private Set<String> mMultipleInstancesBeingComputed = new HashSet<>();

	public void add(DataNode child) {
		add(-1, child);
	}

	public void add(int index, DataNode child) {
		if (mChildren == EMPTY_CHILDREN) {
			mChildren = new ListMap<>();
			// A fresh map has no positions yet, so any requested index is dropped and the child is
			// placed as add(-1) would place it.
			index = -1;
		}
		AbstractDataNodeDef definition = child.getDefinition();

		// A real child replaces any absent node held for the same definition.
		removeAbsent(definition);
		String key = getKey(definition);
		mChildren.add(key, child, index);
	}

	private String getKey(DataNode node) {
		return getKey(node.getDefinition());
	}

	private String getKey(AbstractDataNodeDef definition) {
		return definition.getName();
	}

	public void remove(DataNode child) {
		if (mChildren != EMPTY_CHILDREN) {
			String key = getKey(child);
			mChildren.remove(key, child);
		}
	}

	public final DataNode getAbsent(AbstractDataNodeDef definition) {
		if (mAbsentChildren != null) {
			return mAbsentChildren.get(definition);
		} else {
			return null;
		}
	}

	protected void putAbsent(AbstractDataNodeDef definition, DataNode absentChild) {
		if (mAbsentChildren == null) {
			mAbsentChildren = new HashMap<AbstractDataNodeDef, DataNode>();
		}
		mAbsentChildren.put(definition, absentChild);
	}

	protected void removeAbsent(AbstractDataNodeDef definition) {
		if (mAbsentChildren != null) {
			mAbsentChildren.remove(definition);
		}
	}

	public void createAbsentChildren() {
		ListMap<String, DataNode> children = children();
		for (DataNode dataNode : children) {
			dataNode.createAbsentChildren();
		}

		Collection<DataNode> absentChildren = getAbsentChildren();
		// The values are copied into an array first, so the loop does not run over the live map
		// view while the child calls are made.
		DataNode[] array = absentChildren.toArray(new DataNode[0]);
		for (DataNode dataNode : array) {
			dataNode.createAbsentChildren();
		}
	}

	public void resetComputed(boolean publishedDataIteration, Dependencies dependencies, DataChangesRecord changes) {
		// Works on a snapshot, and the containsValue check skips any child that an earlier child's
		// reset removed from this node.
		ArrayList<DataNode> nodes = new ArrayList<>();
		mChildren.iterator().forEachRemaining(nodes::add);
		nodes.forEach(n -> {
			if (mChildren.containsValue(n)) {
				n.resetComputed(publishedDataIteration, dependencies, changes);
			}
		});

		if ((mAbsentChildren != null) && (!mAbsentChildren.isEmpty())) {
			List<? extends AbstractDataNodeDef> childerDataDefinitions = getDataDefinition();
			if (childerDataDefinitions != null && !childerDataDefinitions.isEmpty()) {
				// A set makes each membership check in the loop below a hash lookup.
				Set<? extends AbstractDataNodeDef> childerDataDefinitionSet = new HashSet<>(childerDataDefinitions);
				Iterator<Map.Entry<AbstractDataNodeDef, DataNode>> it = mAbsentChildren.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<AbstractDataNodeDef, DataNode> entry = it.next();
					AbstractDataNodeDef def = entry.getKey();
					// An absent entry whose definition is no longer in getDataDefinition is
					// dropped without being reset.
					if (!childerDataDefinitionSet.contains(def)) {
						it.remove();
						continue;
					}
					DataNode node = entry.getValue();
					node.resetComputed(publishedDataIteration, dependencies, changes);
				}
			} else {
				// With no definitions at all, every absent entry is dropped.
				mAbsentChildren.clear();
			}
		}
	}

	public void resetScriptError() {
		for (DataNode n : mChildren) {
			n.resetScriptError();
		}
	}

	protected abstract List<? extends AbstractDataNodeDef> getDataDefinition();

	public Collection<DataNode> getAbsentChildren() {
		// Returns an empty list, not null, before any absent child has been stored.
		return mAbsentChildren == null ? (Collection<DataNode>) Collections.EMPTY_LIST : mAbsentChildren.values();
	}

	public ListMap<String, DataNode> children() {
		return children(false);
	}

	protected ListMap<String, DataNode> children(boolean addComputedChildren) {
		return mChildren;
	}

	public int getChildCount() {
		return children(true).size();
	}

	public boolean isScriptRunning() {
		return false;
	}

	public List<DataNode> getChildrenByName(String name) {
		return children().get(name);
	}

	/**
	 * Returns at most the first matching child, in a fixed-size list, or an empty list; any
	 * further matches are ignored.
	 */
	public List<DataNode> getChildrenByNameCaseInsensitive(String name) {
		for (DataNode dataNode : mChildren) {
			if (dataNode.getName().equalsIgnoreCase(name)) {
				return Arrays.asList(dataNode);
			}
		}
		return Collections.emptyList();
	}

	public List<DataNode> getChildrenByDef(AbstractDataNodeDef def) {
		return getChildrenByDef(def, false);
	}

	public List<DataNode> getChildrenByDef(AbstractDataNodeDef def, boolean fillProvidedParameters) {
		// Lookup uses only the definition's name, so different definitions with the same name
		// share their children.
		return children().get(def.getName());
	}

	/**
	 * Unlike the case-insensitive lookup, a missing match here gives null, not an empty list.
	 */
	public List<DataNode> getAbsentChildrenByName(String name) {
		Collection<DataNode> absentChildren = getAbsentChildren();
		for (DataNode dataNode : absentChildren) {
			if (dataNode.getDefinition().getName().equals(name)) {
				return Collections.singletonList(dataNode);
			}
		}
		return null;
	}

	public void updateDefinitions() {
		List<DataNode> list = new ArrayList<DataNode>();
		// Each child updates its definition first; the map is then rebuilt because its keys are
		// definition names, which may have changed, and the order of the children is kept.
		for (DataNode child : mChildren) {
			child.updateDefinitions();
			list.add(child);
		}
		mChildren.clear();
		for (DataNode child : list) {
			mChildren.add(child.getDefinition().getName(), child);
		}
	}

	protected void findDataNodesByName(String name, List<DataNode> result) {
		List<DataNode> children = getChildrenByName(name);
		// Direct children with the name end the search at this level; only when there are none
		// does the search descend into every child. For example, searching for b from a parent
		// whose child a holds b finds b through a.
		if (children == null || children.isEmpty()) {
			for (DataNode child : mChildren) {
				child.findDataNodesByName(name, result);
			}
		} else {
			result.addAll(children);
		}
	}

	public boolean containsChild(DataNode node) {
		List<DataNode> children = getChildrenByDef(node.getDefinition());
		for (DataNode child : children) {
			if (child.equals(node)) {
				return true;
			}
		}
		return false;
	}

	public void multipleInstancesToBeComputed(String name) {
		mMultipleInstancesBeingComputed.add(name);
	}

	public void multipleInstancesAlreadyComputed(String name) {
		mMultipleInstancesBeingComputed.remove(name);
	}

	public boolean isMultipleInstancesToBeComputed(String name) {
		return mMultipleInstancesBeingComputed.contains(name);
	}

	protected DataNode resolveNode(String[] path, int index, boolean caseInsensitive) {
		// A null path, or an index past the end of the path, yields null.
		if (path != null && index < path.length) {
			AbstractDataNodeDef def = getDataNodeChildDef(path[index], caseInsensitive);
			index += 1;
			if (def != null) {
				List<DataNode> childrenByDef = getChildrenByDef(def);
				if (!childrenByDef.isEmpty()) {
					// Only the first instance is followed; when path segments remain, the rest of
					// the path is resolved from that instance.
					return index < path.length ? childrenByDef.get(0).resolveNode(path, index, caseInsensitive) : childrenByDef.get(0);

				} else if (!def.isMultiple() || def.isComputed()) {
					// With no instance, an absent node is made only for single or computed
					// definitions; a multiple, non-computed definition with no data resolves to
					// null.
					DataNode node = DataNode.createAbsent(this, def);
					// The node is attached only when it reports itself absent, but it is followed
					// or returned either way.
					if (node.isAbsent()) {
						add(node);
					}
					return index < path.length ? node.resolveNode(path, index, caseInsensitive) : node;
				}
			}
		}
		return null;
	}

	protected void compute(Iterable<? extends AbstractDataNodeDef> dataDefinition, boolean computeAll, boolean isOnJVM) {
		// Absent nodes for definitions that need computing are added first, so the loop below also
		// reaches them.
		addComputedChildren(dataDefinition, computeAll, isOnJVM);

		ListMap<String, DataNode> children = children();
		for (int i = 0; i < children.size(); ++i) {
			DataNode child = children.get(i);
			if (needCompute(computeAll, isOnJVM, child.getDefinition())) {
				child.compute(child.getDefinition().getChildren(), computeAll, isOnJVM);
			}
		}
	}

	protected void addComputedChildren(Iterable<? extends AbstractDataNodeDef> dataDefinitions, boolean computeAll, boolean isOnJVM) {
		for (AbstractDataNodeDef def : dataDefinitions) {
			if (getChildrenByDef(def).isEmpty() && needCompute(computeAll, isOnJVM, def)) {
				if (!def.isMultiple() || def.isComputed()) {
					DataNode node = DataNode.createAbsent(this, def);
					if (node.isAbsent()) {
						add(node);
					}
				}
			}
		}
	}

	protected boolean needCompute(boolean computeAll, boolean isOnJVM, AbstractDataNodeDef def) {
		// For example, with computeAll and isOnJVM both false, a definition qualifies only if it
		// has both a computed child and a searchable child.
		return (isOnJVM && def.hasRequiresJVMChild()) || (computeAll && def.hasComputedChild()) || (def.hasComputedChild() && def.hasSearchableChild()) || (computeAll && def
				.hasComputedOutputFormat());
	}

	public int getChildIndex(DataNode node) {
		int result = children().indexOf(node);
		return result;
	}
}
