/*
 * Builds the ordered list of NodeItems that a DataInstance exposes. Each item pairs a data node
 * with its definition, owning instance and absent flag, and items are gathered from the instance,
 * its enclosing DataInstances up to a PartRef, extension containers and an optional ForEach node.
 * Two insertion cursors set the order: each level resets them, so its items and definition names
 * go in front of those from outer levels. A final sort then orders the items by registered
 * definition name. State is kept across calls, and shouldBeOmitted filters items against the same
 * definition registry.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.data.ListMap;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataNodeItemRegistry {
    /**
     * Records definition names in the order used to sort NodeItems; a name can appear more than
     * once, and only its first occurrence counts because the comparator uses indexOf.
     */
    private static class DataNodeDefinitionRegistry {
        /**
         * Names missing from the list sort after all listed ones and compare equal among
         * themselves. With names [c, a, b], an item for a (index 1) precedes b (index 2), and both
         * precede an unknown name x.
         */
        private class NodeItemComparator implements Comparator<NodeItem> {
            @Override
            public int compare(NodeItem o1, NodeItem o2) {
                int index1 = mDataDefinitionsNames.indexOf(o1.mDataNodeDef.getName());
                int index2 = mDataDefinitionsNames.indexOf(o2.mDataNodeDef.getName());
                if (index2 < 0) {
                    if (index1 < 0) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
                if (index1 < 0) {
                    return 1;
                }

                return index1 - index2;
            }
        }

        private List<String> mDataDefinitionsNames = new ArrayList<String>();
        /**
         * contains() checks by name only, so any definition with an already registered name counts
         * as registered.
         */
        private ListMap<String, AbstractDataNodeDef> mDataDefinitionsMap = new ListMap<>();
        private int mDataDefinitionsAddIndex = 0;

        /**
         * Inserts at the cursor, not at the end, so after a reset a new batch goes in front of
         * older names but keeps its own order: [a, b], then reset and add c, d, gives [c, d, a,
         * b].
         */
        private void add(AbstractDataNodeDef dataNodeDef) {
            String name = dataNodeDef.getName();
            mDataDefinitionsMap.add(name, dataNodeDef);
            mDataDefinitionsNames.add(mDataDefinitionsAddIndex, name);
            mDataDefinitionsAddIndex++;
        }

        private boolean contains(AbstractDataNodeDef dataNodeDef) {
            String name = dataNodeDef.getName();
            return mDataDefinitionsMap.containsKey(name);
        }

        private void resetDataDefinitionAddIndex() {
            mDataDefinitionsAddIndex = 0;
        }

        private NodeItemComparator createComparator() {
            return new NodeItemComparator();
        }

    }

    /**
     * The instance is the DataInstance the node is attributed to; for extension data that is the
     * extension container's host.
     */
    public static class NodeItem {
        private final DataNode mDataNode;
        private final AbstractDataNodeDef mDataNodeDef;
        private final boolean mIsAbsent;
        private final DataInstance mInstance;

        public NodeItem(DataNode dataNode, AbstractDataNodeDef dataNodeDef, DataInstance instance, boolean isAbsent) {
            mDataNode = dataNode;
            mDataNodeDef = dataNodeDef;
            mIsAbsent = isAbsent;
            mInstance = instance;
        }

        public DataNode getDataNode() {
            return mDataNode;
        }

        public AbstractDataNodeDef getDataNodeDef() {
            return mDataNodeDef;
        }

        public boolean isAbsent() {
            return mIsAbsent;
        }

        public DataInstance getInstance() {
            return mInstance;
        }

        @Override
        public String toString() {
            return mDataNode.toString();
        }
    }

    private DataNodeDefinitionRegistry mDataNodeDefinitionRegistry = new DataNodeDefinitionRegistry();
    /**
     * mDataNodeItems indexes the same items by DataNode, so re-adding a node replaces its earlier
     * item instead of duplicating it.
     */
    private List<NodeItem> mNodeItems = new ArrayList<NodeItem>();
    private Map<DataNode, NodeItem> mDataNodeItems = new HashMap<DataNode, NodeItem>();
    /**
     * Cursor into mNodeItems, reset to 0 per level so that level's items land in front.
     */
    private int mNodeItemIndex = 0;

    public List<NodeItem> getNodeItems() {
        return mNodeItems;
    }

    /**
     * An OutputSettingsInstance first adds its own items. If it has an OutputSettingsRef, the
     * method returns there, unsorted. Otherwise its parent stands in as the instance for the rest
     * of the method, including the extension and ForEach handling.
     */
    public void createNodeItems(DataInstance instance, ExtensionDef extensionDef, ForEach forEach) {
        if (instance instanceof OutputSettingsInstance) {
            createNodeItems(instance);
            if (((OutputSettingsInstance) instance).getOutputSettingsRef() != null) {
                return;
            } else {
                instance = ((OutputSettingsInstance) instance).getParent();
            }
        }

        List<DataInstance> instances = new ArrayList<DataInstance>();
        // Stops at the first non-DataInstance ancestor, or after including an instance whose part
        // is a PartRef.
        Element current = (Element) instance;
        while (current instanceof DataInstance) {
            DataInstance currentInstance = (DataInstance) current;
            instances.add(currentInstance);
            if (currentInstance.getPart() instanceof PartRef) {
                break;
            }
            current = current.getParent();
        }
        // Runs outermost first; since each level resets the cursors, the innermost instance's
        // items and names end up in front. Only the starting instance gets the extensionDef.
        for (int i = instances.size() - 1; i >= 0; --i) {
            DataInstance instanceAtLevel = instances.get(i);
            resetNodeAddIndex();
            ExtensionDef currentExtensionDef = instanceAtLevel == instance ? extensionDef : null;
            createNodeItems(instanceAtLevel, currentExtensionDef);
        }

        // The ForEach node is resolved from the script, put at the front after a reset, and always
        // flagged absent.
        if (forEach != null) {
            resetNodeAddIndex();
            String script = forEach.getScript();
            String scriptID = AbstractElement.generateScriptID(extensionDef);
            DataNode forEachNode = instance.getDataContainer().resolveDataNodeReference(script, extensionDef, scriptID);
            AbstractDataNodeDef definition = forEachNode.getDefinition();
            mDataNodeDefinitionRegistry.add(definition);
            addNodeItem(forEachNode, definition, instance, true);
        }

        // List.sort is stable, so items with the same name position, or with unregistered names,
        // keep their insertion order.
        mNodeItems.sort(mDataNodeDefinitionRegistry.createComparator());
    }

    private void createNodeItems(DataInstance instance) {
        createNodeItems(instance, null);
    }

    /**
     * Fills a name-to-nodes map from four sources in turn: the container's data, provided
     * parameters, extension containers and absent children. It then adds one item per node,
     * skipping the metadata definition.
     */
    private void createNodeItems(DataInstance instance, ExtensionDef extensionDef) {
        ListMap<String, DataNode> dataNodeMap = new ListMap<String, DataNode>();
        Map<DataNode, AbstractDataNodeDef> providedDataNodes = new HashMap<DataNode, AbstractDataNodeDef>();
        DataContainer instanceDataContainer = instance.getDataContainer();
        Iterable<DataNode> instanceData = instanceDataContainer.getData();

        for(DataNode dataNode : instanceData) {
            if (dataNodeMap.containsValue(dataNode)) {
                continue;
            }
            AbstractDataNodeDef definition = dataNode.getDefinition();
            String name = definition.getName();
            dataNodeMap.add(name, dataNode);
        }

        // Every definition is registered, even one with no node, so its name takes part in the
        // sort order.
        for (AbstractDataNodeDef def : instance.getDataDefinition()) {
            String defName = def != null ? def.getName() : null;
            mDataNodeDefinitionRegistry.add(def);
            // A provided parameter with no node of its own falls back to the children matched by
            // definition. providedDataNodes remembers the parameter so those nodes are wrapped and
            // attributed to it below.
            if(def instanceof ParamDef && ((ParamDef)def).isProvided() && !dataNodeMap.containsKey(defName)) {
                List<DataNode> children = instanceDataContainer.getChildrenByDef(def, true);
                for (DataNode dataNode : children) {
                    if (dataNodeMap.containsValue(dataNode)) {
                        continue;
                    }
                    dataNodeMap.add(defName, dataNode);
                    providedDataNodes.put(dataNode, def);
                }
            }
            // The map takes absent nodes only from getAbsentChildren further below, not from this
            // call.
            if (!dataNodeMap.containsKey(defName)) {
               DataNode.createAbsent(instanceDataContainer, def);
            }
        }

        Map<DataNode, DataInstance> extensionDataNodeInstances = null;
        // Extension data is merged only for part instances given an extensionDef. All definitions
        // of each visible host are registered, and data nodes map to their host when it is a
        // DataInstance.
        if(extensionDef != null && instance instanceof AbstractPartInstance) {
            List<DataContainer> extensionDataContainers = ((AbstractPartInstance) instance).getExtensionDataContainers(extensionDef);
            if (extensionDataContainers != null) {
                extensionDataNodeInstances = new HashMap<DataNode, DataInstance>();
                List<DataContainer> allExtensionDataContainers = getAllVisibleDataContainers(extensionDataContainers);
                for (DataContainer extensionDataContainer : allExtensionDataContainers) {
                    DataContainer.Host host = extensionDataContainer.getHost();
                    DataInstance dataNodeInstance = null;
                    if (host instanceof DataInstance) {
                        dataNodeInstance = (DataInstance)host;
                    }
                    List<AbstractDataNodeDef> dataDefinition = host.getDataDefinition();
                    for (AbstractDataNodeDef dataNode : dataDefinition) {
                        mDataNodeDefinitionRegistry.add(dataNode);
                    }
                    Iterable<DataNode> data = extensionDataContainer.getData();
                    for (DataNode dataNode : data) {
                        String name = dataNode.getDefinition().getName();
                        dataNodeMap.add(name, dataNode);
                        if (dataNodeInstance != null) {
                            extensionDataNodeInstances.put(dataNode, dataNodeInstance);
                        }
                    }
                    Collection<DataNode> absentChildren = extensionDataContainer.getAbsentChildren();
                    for (DataNode dataNode : absentChildren) {
                        String name = dataNode.getDefinition().getName();
                        dataNodeMap.add(name, dataNode);
                    }
                }
            }
        }

        Collection<DataNode> absentChildren = instanceDataContainer.getAbsentChildren();
        // This snapshot is iterated while createAbsentChildren runs on its members. It later
        // decides each item's absent flag.
        absentChildren = new ArrayList<DataNode>(absentChildren);
        for(DataNode node : absentChildren) {
            AbstractDataNodeDef definition = node.getDefinition();
            String name = definition.getName();
            // An absent node fills a name only if no other source already did.
            if(!dataNodeMap.containsKey(name)) {
                node.createAbsentChildren();
                dataNodeMap.add(name, node);
            }
        }

        resetNodeAddIndex();

        AbstractDataNodeDef metadataDef = getMetadataDef(instance);
        try(ListMap.KeysIterable<String> keys = dataNodeMap.keys()) {
            for (String dataNodeDefName : keys) {
                // The metadata definition is skipped by name; addMetadataDef registers it
                // separately.
                if (metadataDef != null && metadataDef.getName().equals(dataNodeDefName)) {
                    continue;
                }
                List<DataNode> dataNodes = dataNodeMap.get(dataNodeDefName);
                for (DataNode dataNode : dataNodes) {
                    AbstractDataNodeDef dataNodeDef = dataNode.getDefinition();
                    AbstractDataNodeDef providedDataNodeDef = providedDataNodes.get(dataNode);
                    // An unregistered definition still yields an item, which shouldBeOmitted then
                    // reports. A reference node registers its definition here unless the resolved
                    // definition is a default DataNodeDef.
                    if (!mDataNodeDefinitionRegistry.contains(dataNodeDef)) {
                        if (dataNode instanceof DataNodeRef) {
                            DataNodeRef ref = (DataNodeRef) dataNode;
                            DataNode resolvedDataNode = ref.getResolvedReference();
                            AbstractDataNodeDef resolvedDefinition = resolvedDataNode.getDefinition();
                            if ( !(resolvedDefinition instanceof DataNodeDef) || !((DataNodeDef)resolvedDefinition).isDefault() ) {
                                mDataNodeDefinitionRegistry.add(dataNodeDef);
                            }
                        }
                    }

                    // Wrapping needs a provided parameter (by own definition or via fallback) that
                    // either came from the fallback lookup or is absent with a changed value. An
                    // unchanged absent provided node is added as is. A fallback node's wrapper
                    // takes the parameter definition.
                    DataNode addDataNode = dataNode;
                    AbstractDataNodeDef addDataNodeDef = dataNodeDef;
                    // provided parameters are wrapped in a reference bound to this instance's container
                    if(((dataNodeDef instanceof ParamDef && ((ParamDef) dataNodeDef).isProvided()) || providedDataNodeDef != null)
                            && (providedDataNodeDef != null || (dataNode.isAbsent() && dataNode.isValueChanged()))) {
                        if(providedDataNodeDef != null) {
                            addDataNodeDef = providedDataNodeDef;
                        }
                        DataContainer dataContainer = instance.getDataContainer();
                        DataNodeRef.Builder<DataNodeRef, DataNodeRef.Builder> builder = DataNodeRef.builder((Object) dataContainer);
                        builder.setDefinition(addDataNodeDef);
                        builder.setResolvedReference(dataNode);
                        addDataNode = builder.build();
                    }

                    boolean isAbsent = absentChildren.contains(dataNode);
                    // Looks up by the node actually added; anything not found is attributed to the
                    // instance being processed.
                    DataInstance dataNodeInstance = (extensionDataNodeInstances != null && extensionDataNodeInstances.containsKey(addDataNode)) ?
                            extensionDataNodeInstances.get(addDataNode) : instance;
                    addNodeItem(addDataNode, addDataNodeDef, dataNodeInstance, isAbsent);
                }
            }
        }
    }

    /**
     * Replaces any earlier item for the same node, moving the cursor back if that item sat before
     * it. With cursor 2 and the old item at index 0, removal sets the cursor to 1 and the new item
     * goes to index 1.
     */
    private void addNodeItem(DataNode dataNode, AbstractDataNodeDef definition, DataInstance instance, boolean isAbsent) {
        NodeItem nodeItemPrev = mDataNodeItems.get(dataNode);
        if(nodeItemPrev != null) {
            mDataNodeItems.remove(dataNode);
            int i = mNodeItems.indexOf(nodeItemPrev);
            if (i >= 0) {
                mNodeItems.remove(i);
                if (i < mNodeItemIndex) {
                    --mNodeItemIndex;
                }
            }
        }

        NodeItem nodeItem = new NodeItem(dataNode, definition, instance, isAbsent);
        mNodeItems.add(mNodeItemIndex++, nodeItem);
        mDataNodeItems.put(dataNode, nodeItem);
    }

    /**
     * Both cursors reset together so item order and name order stay aligned per level.
     */
    private void resetNodeAddIndex() {
        mNodeItemIndex = 0;
        mDataNodeDefinitionRegistry.resetDataDefinitionAddIndex();
    }

    /**
     * Adds each container, then walks up through host parent containers. It always steps past the
     * starting container, but stops after adding a later one whose host is a reference. A
     * container reachable from two inputs is added twice.
     */
    private List<DataContainer> getAllVisibleDataContainers(List<DataContainer> containers) {
        List<DataContainer> result = new ArrayList<>();
        if (containers != null) {
            containers.forEach(c -> {
                DataContainer current = c;
                while (current != null) {
                    result.add(current);
                    if (current == c || !current.getHost().isReference()) {
                        current = current.getHost().getParentDataContainer();
                    } else {
                        current = null;
                    }
                }
            });
        }

        return result;
    }

    public void addMetadataDef(DataInstance instance) {
        AbstractDataNodeDef metadataDef = getMetadataDef(instance);
        mDataNodeDefinitionRegistry.add(metadataDef);
    }

    /**
     * True when the item's definition name was never registered. With a selection, also true when
     * the node's container belongs to a part instance whose part has a ForEach, sits directly
     * under the selection, and has alias "$" plus the name, e.g. "$row" for row. A null item is
     * never omitted.
     */
    public boolean shouldBeOmitted(NodeItem nodeItem, Element selection) {
        if (nodeItem != null && !mDataNodeDefinitionRegistry.contains(nodeItem.mDataNodeDef)) {
            return true;
        }

        if (nodeItem != null && selection != null) {
            DataNodeParent parent = nodeItem.mDataNode.getParent();
            if(parent instanceof DataContainer) {
                DataContainer.Host instance = ((DataContainer) parent).getHost();
                if(instance instanceof AbstractPartInstance) {
                    AbstractPart part = ((AbstractPartInstance) instance).getPart();
                    if (part.getForEach() != null && part.getParent() == selection) {
                        return part.getForEach().getAliasExpression().equals("$" + nodeItem.mDataNodeDef.getName());
                    }
                }
            }
        }

        return false;
    }
    
    /**
     * Follows instance, root and root part, returning null if any of them is missing.
     */
    public static AbstractDataNodeDef getMetadataDef(DataInstance instance) {
        if (instance == null) {
            return null;
        }
        Root root = instance.getRoot();
        if(root == null) {
            return null;
        }

        RootPart rootPart = root.getRootPart();
        if(rootPart == null) {
            return null;
        }

        return rootPart.getMetadataNodeDef();
    }
}
