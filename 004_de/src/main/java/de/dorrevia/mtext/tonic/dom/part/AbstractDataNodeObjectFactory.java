/*
 * Builds a tree of objects of type T from the data nodes held in a DataNodeItemRegistry, and
 * leaves it to subclasses to turn a node or a reference node into a T and to make child factories.
 * createDataNodeObjectTree walks the registry's items in order and skips any the registry omits
 * for the selected element. It fills in each node's absent optional children while the instance's
 * base and fragment contexts are pushed, then passes the node to the subclass, and ends by adding
 * one metadata node. processChildren, which this class never calls itself, orders a node's
 * children by their definitions and passes each one to a fresh factory from createChildFactory.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.data.ListMap;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractDataNodeObjectFactory<T> {
    /**
     * The two passes made for each child definition in processChildren: BASE uses the definition
     * as listed, REFERENCE uses the same-named child definition of the reference's own definition.
     */
    private enum DEFINITION_LOCATION {
        BASE,
        REFERENCE;
    }

    // per tree
    protected T mCurrentMultipleNodeParent;
    protected int mCurrentMultipleNodeIndex;
    /**
     * addMetadata does its work only while this is false; nothing in this class sets it.
     */
    protected boolean mMetadataAdded;
    protected DataNodeItemRegistry mDataNodeRegistry;

    protected AbstractDataNodeObjectFactory() {
        mDataNodeRegistry = new DataNodeItemRegistry();
    }

    protected void createDataNodeObjectTree(T root, DataInstance instance, Element selectedElement) {
        // The first definition seen for a name claims that name, and later items with that name
        // are kept only if their definition is the same object; for items a/D1, a/D2, a/D1 only
        // the first and third are processed.
        Map<String, AbstractDataNodeDef> mNodeNames = new HashMap<String, AbstractDataNodeDef>();
        for (DataNodeItemRegistry.NodeItem nodeItem : mDataNodeRegistry.getNodeItems()) {
            if (mDataNodeRegistry.shouldBeOmitted(nodeItem, selectedElement)) {
                continue;
            }

            DataNode dataNode = nodeItem.getDataNode();
            DataInstance nodeInstance = nodeItem.getInstance();
            boolean isAbsent = nodeItem.isAbsent();

            String name = dataNode.getName();
            AbstractDataNodeDef definition = dataNode.getDefinition();

            if (mNodeNames.containsKey(name)) {
                AbstractDataNodeDef usedDataNodeDef = mNodeNames.get(name);
                if (definition != usedDataNodeDef) {
                    continue;
                }
            }
            else {
                mNodeNames.put(name, definition);
            }

            // The tree's instance, not the item's own instance, supplies the root whose base and
            // fragment contexts are in force while absent children are created.
            if (instance != null) {
                Root rootElement = instance.getRoot();
                ContextRegistry.getInstance().push(BaseContext.class, rootElement.getBaseContext());
                ContextRegistry.getInstance().push(BaseContext.FragmentsContext.class,
                    rootElement.getFragmentContext());
            }

            try {
                // add optional missing children
                dataNode.createAbsentChildren();
            }
            finally {
                // Popped in reverse order of pushing, inside finally, so the context stacks stay
                // balanced even when createAbsentChildren throws.
                if (instance != null) {
                    ContextRegistry.getInstance().pop(BaseContext.FragmentsContext.class);
                    ContextRegistry.getInstance().pop(BaseContext.class);
                }
            }

            // References go to createDataNodeRefObject; in both branches the item's absent flag
            // becomes the omitted flag.
            if (dataNode instanceof DataNodeRef) {
                createDataNodeRefObject(root, nodeInstance, (DataNodeRef) dataNode, isAbsent);
            }
            else {
                createDataNodeObject(root, nodeInstance, dataNode, isAbsent);
            }
        }

        mCurrentMultipleNodeParent = null;
        addMetadata(root, instance);
    }

    /**
     * Takes the first node of the metadata definition from the root part instance's data
     * container, or that container's absent node of the definition if there are none. It creates
     * that node's absent children and passes it with omitted set to false and the root part
     * instance as its instance; with no instance or no metadata definition nothing is added.
     */
    private void addMetadata(T root, DataInstance instance) {
        if (!mMetadataAdded && instance != null) {

            RootPartInstance rootPartInstance = instance.getRoot().getRootPartInstance();

            AbstractDataNodeDef metadataNodeDef = DataNodeItemRegistry.getMetadataDef(instance);
            if (metadataNodeDef == null) {
                return;
            }

            List<DataNode> metadataNodes = rootPartInstance.getDataContainer().getChildrenByDef(metadataNodeDef);
            if (metadataNodes.isEmpty()) {
                // check absent nodes
                DataNode absent = rootPartInstance.getDataContainer().getAbsent(metadataNodeDef);
                if (absent != null) {
                    metadataNodes = new ArrayList<DataNode>();
                    metadataNodes.add(absent);
                }
            }

            if (!metadataNodes.isEmpty()) {
                DataNode metadataNode = metadataNodes.get(0);

                metadataNode.createAbsentChildren();
                createDataNodeObject(root, rootPartInstance, metadataNode, false);
            }
        }
    }

    protected abstract T createDataNodeObject(T parent, DataInstance instance, DataNode dataNode, boolean omitted);

    protected abstract T createDataNodeRefObject(T parent, DataInstance instance, DataNodeRef dataNode, boolean omitted);

    protected abstract AbstractDataNodeObjectFactory<T> createChildFactory();

    /**
     * Emits every present and absent child of dataNode under parent through a new child factory,
     * first in the order of the child definitions and then any children left over. A child is
     * passed as omitted when it is one of the absent children or when isAbsent is true for the
     * parent.
     */
    protected void processChildren(DataInstance instance, DataNode dataNode, boolean isAbsent, T parent) {
        AbstractDataNodeObjectFactory<T> childFactory = createChildFactory();

        // create a reverse map of all children and group them under their registered definition
        ListMap<AbstractDataNodeDef, DataNode> childrenMap = new ListMap<AbstractDataNodeDef, DataNode>();
        for (DataNode child : dataNode.getChildren()) {
            childrenMap.add(child.getDefinition(), child);
        }

        Collection<DataNode> absentChildren = dataNode.getAbsentChildren();
        for (DataNode child : absentChildren) {
            childrenMap.add(child.getDefinition(), child);
        }

        Map<String, DataNodeDef> associationDefMap = null;
        DataNodeDef[] definitions;
        // For a reference that resolves, the order comes from the resolved node's child
        // definitions, and associationDefMap maps names to the reference's own child definitions
        // so that children grouped under those are picked up too.
        if (dataNode instanceof DataNodeRef) {
            DataNodeRef dataNodeRef = (DataNodeRef) dataNode;
            DataNode resolvedReference = dataNodeRef.getRootResolvedReference();
            if (resolvedReference != null) {
                associationDefMap = new HashMap<String, DataNodeDef>();
                for (DataNodeDef dataNodeDef : dataNodeRef.getDefinition().getChildrenArray()) {
                    associationDefMap.put(dataNodeDef.getName(), dataNodeDef);
                }
                definitions = resolvedReference.getDefinition().getChildrenArray();
            }
            else {
                definitions = dataNode.getDefinition().getChildrenArray();
            }

        }
        else {
            definitions = dataNode.getDefinition().getChildrenArray();
        }

        // walk through all definitions that are registered as child definitions for the node
        // we need to walk through the definitions to get the children in the correct order
        for (DataNodeDef childDataNodeDef : definitions) {
            // If the resolved node lists definitions x and y and the reference has its own
            // definition named y, the order is children of x, then children of the resolved y,
            // then children of the reference's y.
            for (DEFINITION_LOCATION location : DEFINITION_LOCATION.values()) {
                DataNodeDef currentChildDataNodeDef;
                if (location == DEFINITION_LOCATION.REFERENCE) {
                    if (associationDefMap == null) {
                        continue;
                    }
                    currentChildDataNodeDef = associationDefMap.get(childDataNodeDef.getName());
                    if (currentChildDataNodeDef == null) {
                        continue;
                    }
                }
                else {
                    currentChildDataNodeDef = childDataNodeDef;
                }

                // get all children in the container for that definition
                DataNode[] childDataNodes = childrenMap.get(currentChildDataNodeDef).toArray(new DataNode[] {});

                // Each emitted child is removed from the map, so the final loop only sees children
                // that no definition in the walk reached.
                for (DataNode child : childDataNodes) {
                    // add to parent
                    boolean isChildAbsend = absentChildren.contains(child);
                    // if the child is absent it should be added with omit flag
                    // also if the parent is omitted the children also need the omit flag
                    childrenMap.remove(child.getDefinition(), child);
                    childFactory.createDataNodeObject(parent, instance, child, isAbsent ? true : isChildAbsend);
                }
            }
        }

        // add the remaining children whose definitions were not reached through the node's definition
        for (DataNode child : childrenMap) {
            // These leftover children get the same omit rule as those emitted in definition order.
            boolean isChildAbsend = absentChildren.contains(child);
            childFactory.createDataNodeObject(parent, instance, child, isAbsent ? true : isChildAbsend);
        }
    }
}
