/*
 * Builds a tree of objects of type T from data nodes, and subclasses decide what object each node
 * becomes. createDataNodeObjectTree walks the registry's node items and skips omitted items and
 * same-named items with a different definition. For each remaining item it fills in absent
 * children while the instance's contexts are pushed, then creates one object. After the loop it
 * adds the metadata node unless mMetadataAdded is set. processChildren is a helper for subclasses.
 * It groups a node's children by definition, emits them through a new child factory in definition
 * order, and appends any leftovers.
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

public abstract class AbstractDataNodeObjectFactory<T>
{
    /**
     * Where processChildren looks for a child definition, tried in this order. BASE is the entry
     * in the ordered definition list. REFERENCE is the same-named child definition of the
     * DataNodeRef itself.
     */
    private enum DEFINITION_LOCATION { BASE, REFERENCE }

    /**
     * Source of the node items walked by createDataNodeObjectTree; each factory instance creates
     * its own registry.
     */
    protected DataNodeItemRegistry mDataNodeRegistry = new DataNodeItemRegistry();
    /**
     * Set to null after each tree build, so no parent carries over into the next build.
     */
    protected T mCurrentMultipleNodeParent;
    protected int mCurrentMultipleNodeIndex;
    /**
     * When true, addMetadata does nothing; this class only reads it and never sets it.
     */
    protected boolean mMetadataAdded;


    /**
     * Called once per processChildren call; the returned factory, not this one, creates the child
     * objects.
     */
    protected abstract AbstractDataNodeObjectFactory<T> createChildFactory();

    /**
     * absent is true for registry items marked absent, for children from getAbsentChildren, and
     * for every child of a node created as absent.
     */
    protected abstract T createDataNodeObject(T parent, DataInstance instance, DataNode node,
        boolean absent);

    /**
     * Only createDataNodeObjectTree calls this for refs; processChildren sends every child, refs
     * included, to createDataNodeObject.
     */
    protected abstract T createDataNodeRefObject(T parent, DataInstance instance, DataNodeRef node,
        boolean absent);

    /**
     * Adds one object under paragraph for each registry item, then the metadata node. The created
     * objects receive each item's own instance. The instance parameter is only used to push
     * contexts and find metadata; when it is null, no contexts are pushed and no metadata is
     * added.
     */
    protected void createDataNodeObjectTree(
        T paragraph, DataInstance instance, Element selectedElement)
    {
        // Maps each name to the first definition seen for it. For example, items named a with
        // definitions D1, D2, D1 give a single entry a to D1: the D2 item is skipped, and both D1
        // items pass.
        Map<String, AbstractDataNodeDef> mNodeNames = new HashMap<String, AbstractDataNodeDef>();

        for (DataNodeItemRegistry.NodeItem nodeItem : mDataNodeRegistry.getNodeItems())
        {
            // Omitted items are skipped before the name check, so they never claim a name.
            if (mDataNodeRegistry.shouldBeOmitted(nodeItem, selectedElement))
            {
                continue;
            }
            DataNode dataNode = nodeItem.getDataNode();
            DataInstance nodeInstance = nodeItem.getInstance();
            boolean absent = nodeItem.isAbsent();

            String name = dataNode.getName();
            AbstractDataNodeDef definition = dataNode.getDefinition();

            if (mNodeNames.containsKey(name))
            {
                AbstractDataNodeDef usedDataNodeDef = mNodeNames.get(name);
                // Definitions are compared by identity, so an equal but distinct definition object
                // also counts as different.
                if(definition != usedDataNodeDef)
                {
                    // a node with the same name but a different definition is ignored
                    continue;
                }
            }
            else
            {
                mNodeNames.put(name, definition);
            }

            // The root's base and fragment contexts stay pushed only for createAbsentChildren. The
            // finally block pops them in reverse order, even if that call throws.
            if (instance != null)
            {
                // The root comes from the method's instance, not from the item's nodeInstance.
                Root root = instance.getRoot();
                ContextRegistry.getInstance().push(BaseContext.class, root.getBaseContext());
                ContextRegistry.getInstance().push(BaseContext.FragmentsContext.class,
                                                   root.getFragmentContext());
            }

            try
            {
                dataNode.createAbsentChildren();
            }
            finally
            {
                // Uses the same condition as the push, so there is a pop only where a push
                // happened.
                if (instance != null)
                {
                    ContextRegistry.getInstance().pop(BaseContext.FragmentsContext.class);
                    ContextRegistry.getInstance().pop(BaseContext.class);
                }
            }

            // Refs and plain nodes go to separate creators; the absent flag comes from the
            // registry item in both cases.
            if (dataNode instanceof DataNodeRef)
            {
                createDataNodeRefObject(paragraph, nodeInstance, (DataNodeRef) dataNode, absent);
            }
            else
            {
                createDataNodeObject(paragraph, nodeInstance, dataNode, absent);
            }
        }
        mCurrentMultipleNodeParent = null;
        addMetadata(paragraph, instance);
    }


    /**
     * Adds an object under paragraph for the root part's metadata node when a metadata definition
     * exists. An existing node is preferred over the container's absent node, and only the first
     * match is used. The object is created with the root part instance and absent false, even when
     * the absent node was taken.
     */
    private void addMetadata(T paragraph, DataInstance instance)
    {
        if (!mMetadataAdded && instance != null)
        {
            RootPartInstance rootPartInstance = instance.getRoot().getRootPartInstance();
            AbstractDataNodeDef metadataNodeDef = DataNodeItemRegistry.getMetadataDef(instance);

            if (metadataNodeDef == null)
            {
                return;
            }

            // The lookup uses the root part's container, not the instance's own container.
            List<DataNode> metadataNodes = rootPartInstance.getDataContainer().getChildrenByDef(
                metadataNodeDef);
            if (metadataNodes.isEmpty())
            {
                DataNode absent = rootPartInstance.getDataContainer().getAbsent(metadataNodeDef);
                if (absent != null)
                {
                    metadataNodes = new ArrayList<DataNode>();
                    metadataNodes.add(absent);
                }
            }
            // Still empty when the container has neither a node nor an absent node for the
            // definition; in that case nothing is added.
            if (!metadataNodes.isEmpty())
            {
                DataNode metadataNode = metadataNodes.get(0);

                // create and add absent child nodes
                metadataNode.createAbsentChildren();

                createDataNodeObject(paragraph, rootPartInstance, metadataNode, false);
            }
        }
    }


    /**
     * Creates objects for all children of dataNode under parent through a new child factory. For
     * each definition in the ordered list it emits the BASE matches, then the REFERENCE matches;
     * children with no listed definition come last. When absent is true, every child is created as
     * absent; otherwise a child is absent only if getAbsentChildren held it.
     */
    protected void processChildren(
        DataInstance instance, DataNode dataNode, boolean absent, T parent)
    {
        AbstractDataNodeObjectFactory<T> childFactory = createChildFactory();

        // Present and absent children are filed under their definitions. Each child is removed
        // once emitted, so the final loop sees only the leftovers.
        ListMap<AbstractDataNodeDef, DataNode> childrenMap = new ListMap<AbstractDataNodeDef, DataNode>();
        for (DataNode child : dataNode.getChildren())
        {
            childrenMap.add(child.getDefinition(), child);
        }

        Collection<DataNode> absentChildren = dataNode.getAbsentChildren();
        for (DataNode child : absentChildren)
        {
            childrenMap.add(child.getDefinition(), child);
        }

        // Stays null unless dataNode is a ref that resolves, and while null the REFERENCE pass is
        // skipped.
        Map<String, DataNodeDef> associationDefMap = null;
        DataNodeDef[] definitionChildren;
        // For a resolving ref, the order comes from the target's definition, and the ref's own
        // child definitions are matched to it by name. For example, if the target lists title and
        // body and the ref defines body, the REFERENCE pass under body picks up children filed
        // under the ref's body definition.
        if (dataNode instanceof DataNodeRef)
        {
            DataNodeRef dataNodeRef = (DataNodeRef) dataNode;
            DataNode resolvedReference = dataNodeRef.getRootResolvedReference();
            if (resolvedReference != null)
            {
                associationDefMap = new HashMap<String, DataNodeDef>();
                DataNodeDef[] dataNodeDefinitionChildren = dataNodeRef.getDefinition().getChildrenArray();
                for (DataNodeDef dataNodeDef: dataNodeDefinitionChildren)
                {
                    associationDefMap.put(dataNodeDef.getName(), dataNodeDef);
                }
            }
            if(resolvedReference != null)
            {
                definitionChildren = resolvedReference.getDefinition().getChildrenArray();
            }
            else
            {
                definitionChildren = dataNode.getDefinition().getChildrenArray();
            }
        }
        else
        {
            definitionChildren = dataNode.getDefinition().getChildrenArray();
        }

        for (DataNodeDef dataNodeDef: definitionChildren)
        {
            for(DEFINITION_LOCATION location : DEFINITION_LOCATION.values())
            {
                DataNodeDef child;
                if(location == DEFINITION_LOCATION.REFERENCE)
                {
                    if (associationDefMap == null)
                    {
                        continue;
                    }
                    child = associationDefMap.get(dataNodeDef.getName());
                    if (child == null)
                    {
                        continue;
                    }
                }
                else
                {
                    child = dataNodeDef;
                }

                // copy to array to avoid concurrent modif. exceptions
                DataNode[] dataNodes = childrenMap.get(child).toArray(new DataNode[0]);
                for (DataNode dynamicChild : dataNodes)
                {
                    boolean isAbsentChild = absentChildren.contains(dynamicChild);
                    // The child is removed under its own definition, which is the key it was filed
                    // under.
                    childrenMap.remove(dynamicChild.getDefinition(), dynamicChild);
                    // The expression equals absent || isAbsentChild, so an absent parent makes all
                    // of its children absent.
                    childFactory.createDataNodeObject(
                        parent, instance, dynamicChild, absent ? true : isAbsentChild);
                }
            }
        }

        // children whose definition is not in the definition sequence are added last
        for (DataNode remaining : childrenMap)
        {
            boolean isAbsentChild = absentChildren.contains(remaining);
            childFactory.createDataNodeObject(
                parent, instance, remaining, absent ? true : isAbsentChild);
        }
    }
}
