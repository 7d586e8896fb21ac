/*
 * Base for nodes that hold child data nodes keyed by their definition name. It also keeps a
 * separate map, keyed by definition, of absent placeholder children for definitions that have no
 * data. Children start as a shared empty sentinel and are only swapped for a real ListMap on the
 * first add. Path resolution and compute create placeholders for single or computed definitions
 * without data. resetComputed and resetScriptError walk the tree, and resetComputed also drops
 * placeholders whose definition has left the model.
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
     * Sentinel used as the initial child map of every parent. Adds are ignored and key iteration
     * is empty, so it can be shared.
     */
    private static class EmptyListMap<K, V> extends ListMap<K, V> {
        private static final ListMap.KeysIterable<Object> mKeysIterable = new ListMap.KeysIterable<Object>() {

            @Override
            public Iterator<Object> iterator() {
                return Collections.emptyIterator();
            }

            @Override
            public void close() {
            }
        };

        @Override
        public void add(K key, V value) {
        }

        @Override
        public KeysIterable<K> keys() {
            return (KeysIterable) mKeysIterable;
        }
    }

    protected static final ListMap<String, DataNode> EMPTY_CHILDREN = new EmptyListMap<>();
    /**
     * Compared by identity to EMPTY_CHILDREN to detect that no child has been added yet.
     */
    protected ListMap<String, DataNode> mChildren = EMPTY_CHILDREN;

    private Map<AbstractDataNodeDef, DataNode> mAbsentChildren;

    /**
     * A set, so a name is tracked once: two to-be-computed calls followed by one already-computed
     * call clear it.
     */
    private Set<String> mMultipleInstancesBeingComputed = new HashSet<>();

    public void add(DataNode child) {
        add(-1, child);
    }

    public void add(int index, DataNode child) {
        if (mChildren == EMPTY_CHILDREN) {
            mChildren = new ListMap<>();
            // The new map is empty, so any requested position is replaced by -1 to append.
            index = -1;
        }
        AbstractDataNodeDef definition = child.getDefinition();
        // Adding a real child for a definition removes that definition's absent placeholder, so
        // one definition never has both a data child and a placeholder.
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
        // Before the first add there is nothing to remove, and the sentinel is left alone.
        if (mChildren != EMPTY_CHILDREN) {
            String key = getKey(child);
            mChildren.remove(key, child);
        }
    }

    public final DataNode getAbsent(AbstractDataNodeDef definition) {
        if (mAbsentChildren != null) {
            return mAbsentChildren.get(definition);
        }
        return null;
    }

    protected void putAbsent(AbstractDataNodeDef definition, DataNode absentChild) {
        if (mAbsentChildren == null) {
            mAbsentChildren = new HashMap<>();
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
        // Absent children are copied into an array first, so the loop runs over a snapshot and not
        // over the live view of the map's values.
        DataNode[] array = absentChildren.toArray(new DataNode[0]);

        for (DataNode dataNode : array) {
            dataNode.createAbsentChildren();
        }
    }

    public void resetComputed(boolean publishedDataIteration, Dependencies dependencies, DataChangesRecord changes) {
        ArrayList<DataNode> nodes = new ArrayList<>();
        // Snapshot of the children. Resetting one node can change mChildren, so each node is
        // checked for membership again before it is reset.
        mChildren.iterator().forEachRemaining(nodes::add);
        nodes.forEach((DataNode n) -> {
            // only reset nodes that are actually in the list but the list could have been modified due to
            // the resetComputed of another node
            if (mChildren.containsValue(n)) {
                n.resetComputed(publishedDataIteration, dependencies, changes);
            }
        });

        // Cleanup absent children that are not any longer in the def
        if (mAbsentChildren != null && !mAbsentChildren.isEmpty()) {
            List<? extends AbstractDataNodeDef> childerDataDefinitions = getDataDefinition();
            if (childerDataDefinitions != null && !childerDataDefinitions.isEmpty()) {
                Set<? extends AbstractDataNodeDef> childerDataDefinitionSet = new HashSet<>(childerDataDefinitions);
                Iterator<Map.Entry<AbstractDataNodeDef, DataNode>> it = mAbsentChildren.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<AbstractDataNodeDef, DataNode> entry = it.next();
                    AbstractDataNodeDef def = entry.getKey();
                    // Placeholders whose definition is no longer listed are dropped; the others
                    // are reset.
                    if (!childerDataDefinitionSet.contains(def)) {
                        it.remove();
                        continue;
                    }
                    entry.getValue().resetComputed(publishedDataIteration, dependencies, changes);
                }
            }
            else {
                // there are no data definitions so there are no children
                mAbsentChildren.clear();
            }
        }
    }

    public void resetScriptError() {
        for (DataNode n : mChildren) {
            n.resetScriptError();
        }
    }

    public Collection<DataNode> getAbsentChildren() {
        // Returns the map's live values view when placeholders exist, so removing through it
        // changes the map.
        return mAbsentChildren == null ? Collections.EMPTY_LIST : mAbsentChildren.values();
    }

    public ListMap<String, DataNode> children() {
        return children(false);
    }

    protected ListMap<String, DataNode> children(boolean addComputedChildren) {
        // The flag is ignored at this level, and the stored child map is returned either way.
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

    public List<DataNode> getChildrenByNameCaseInsensitive(String name) {
        // Returns only the first match, as a one-element list, even if more children share the
        // name ignoring case.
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
        // Looks up by definition name only, and the parameter flag is ignored here, so two
        // definitions with the same name return the same children.
        return children().get(def.getName());
    }

    public List<DataNode> getAbsentChildrenByName(String name) {
        Collection<DataNode> absentChildren = getAbsentChildren();
        for (DataNode dataNode : absentChildren) {
            if (dataNode.getDefinition().getName().equals(name)) {
                return Collections.singletonList(dataNode);
            }
        }
        // Returns null, not an empty list, when no placeholder has this name, unlike the other
        // lookups.
        return null;
    }

    public void updateDefinitions() {
        List<DataNode> list = new ArrayList<>();
        for (DataNode child : mChildren) {
            child.updateDefinitions();
            list.add(child);
        }
        // After each child updates its definition, its name may differ, so the map is rebuilt
        // under the current names in the same order.
        mChildren.clear();
        for (DataNode child : list) {
            mChildren.add(child.getDefinition().getName(), child);
        }
    }

    /**
     * Stops at the first level where this parent has matching children. Only when there are none
     * does it search every child's subtree in turn. For example, a match directly below this
     * parent hides deeper nodes with the same name.
     */
    protected void findDataNodesByName(String name, List<DataNode> result) {
        List<DataNode> children = getChildrenByName(name);
        if (children == null || children.isEmpty()) {
            for (DataNode child : mChildren) {
                child.findDataNodesByName(name, result);
            }
        }
        else {
            result.addAll(children);
        }
    }

    /**
     * Tests if the given node is equals to one child of this node.
     * @param node the node to test
     * @return true if this node has the given node as child, otherwise false
     */
    public boolean containsChild(DataNode node) {
        // Only children filed under the node's definition name are compared, using equals.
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

    /**
     * Resolves path[index] to a child definition. With existing children, it descends into the
     * first one. With none, only a single or computed definition gets a placeholder created and
     * used. A multiple, non-computed definition with no data, an unknown name, or an index past
     * the end gives null. For example, path {"a","b"} from index 0 resolves "a" here, then "b"
     * inside that child.
     */
    protected DataNode resolveNode(String[] path, int index, boolean caseInsensitive) {
        if (path == null || index >= path.length) {
            return null;
        }
        AbstractDataNodeDef def = getDataNodeChildDef(path[index], caseInsensitive);
        ++index;
        if (def != null) {
            List<DataNode> childrenByDef = getChildrenByDef(def);
            if (childrenByDef.isEmpty()) {
                if (!def.isMultiple() || def.isComputed()) {
                    DataNode node = DataNode.createAbsent(this, def);
                    // createAbsent may return a node that is not absent. Such a node is still
                    // returned or descended into, but is not added as a placeholder child.
                    if (node.isAbsent()) {
                        add(node);
                    }
                    return index < path.length ? node.resolveNode(path, index, caseInsensitive) : node;
                }
            }
            else {
                return index < path.length ? childrenByDef.get(0).resolveNode(path, index, caseInsensitive) : childrenByDef.get(0);
            }
        }
        return null;
    }

    protected void compute(Iterable<? extends AbstractDataNodeDef> dataDefinition, boolean computeAll, boolean isOnJVM) {
        // Placeholders are added before the loop, so newly created children are visited by it too.
        addComputedChildren(dataDefinition, computeAll, isOnJVM);

        ListMap<String, DataNode> children = children();
        for (int i = 0; i < children.size(); i++) {
            DataNode child = children.get(i);
            if (needCompute(computeAll, isOnJVM, child.getDefinition())) {
                child.compute(child.getDefinition().getChildren(), computeAll, isOnJVM);
            }
        }
    }

    protected void addComputedChildren(Iterable<? extends AbstractDataNodeDef> dataDefinitions, boolean computeAll, boolean isOnJVM) {
        for (AbstractDataNodeDef def : dataDefinitions) {
            if (getChildrenByDef(def).isEmpty()) {
                if (needCompute(computeAll, isOnJVM, def) && (!def.isMultiple() || def.isComputed())) {
                    DataNode node = DataNode.createAbsent(this, def);
                    if (node.isAbsent()) {
                        add(node);
                    }
                }
            }
        }
    }

    protected boolean needCompute(boolean computeAll, boolean isOnJVM, AbstractDataNodeDef def) {
        // Computing is needed for a JVM-only descendant when on the JVM, and for computed
        // descendants or a computed output format when everything is being computed. Computed
        // children that are also searchable are computed every time, even when computeAll is
        // false.
        if ((isOnJVM && def.hasRequiresJVMChild()) ||
            (computeAll && def.hasComputedChild()) ||
            (def.hasComputedChild() && def.hasSearchableChild()) ||
            (computeAll && def.hasComputedOutputFormat())) {
            return true;
        }
        return false;
    }

    protected abstract List<? extends AbstractDataNodeDef> getDataDefinition();

    public int getChildIndex(DataNode node) {
        int result = children().indexOf(node);
        return result;
    }

}
