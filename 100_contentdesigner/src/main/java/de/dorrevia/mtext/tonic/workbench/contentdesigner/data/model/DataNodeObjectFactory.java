/*
 * Builds the content designer's object tree for a DataInstance. Each static entry point creates a
 * new factory, because the factory keeps grouping state, namely the current multiple group and its
 * running index, between callbacks. The base factory's traversal calls createDataNodeObject and
 * createDataNodeRefObject for each node. These wrap nodes in DataNodeObject,
 * MultipleDataNodeParentObject or MultipleDataNodeObject, attach them to their parents and recurse
 * through processChildren. Before the walk, the registry receives the metadata definition and node
 * items, and output settings instances get their absent nodes ensured.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model;

import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractDataNodeObjectFactory;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataTreeUtils;

public class DataNodeObjectFactory extends AbstractDataNodeObjectFactory<AbstractDataNodeObject>
{
    /**
     * Private, so instances come only from the static entry points and from createChildFactory.
     */
    private DataNodeObjectFactory()
    {}

    /**
     * The shorter overloads pass null for the extension definition, the ForEach and the selected
     * element.
     */
    public static AbstractDataNodeObject createModelObjectTree(DataInstance instance, boolean isModel)
    {
        return createModelObjectTree(instance, isModel, null);
    }

    public static AbstractDataNodeObject createModelObjectTree(DataInstance instance, boolean isModel,
        ExtensionDef extensionDef)
    {
        return createModelObjectTree(instance, isModel, extensionDef, null);
    }

    public static AbstractDataNodeObject createModelObjectTree(DataInstance instance, boolean isModel,
        ExtensionDef extensionDef, ForEach forEach)
    {
        return createModelObjectTree(instance, isModel, extensionDef, forEach, null);
    }

    public static AbstractDataNodeObject createModelObjectTree(DataInstance instance, boolean isModel,
        ExtensionDef extensionDef, ForEach forEach, Element selectedElement)
    {
        DataNodeObjectFactory factory = new DataNodeObjectFactory();
        return factory._createModelObjectTree(instance, isModel, extensionDef, forEach, selectedElement);
    }

    /**
     * The root is created first so the walk has a parent. The registry steps and the absent-node
     * step for output settings all run before createDataNodeObjectTree walks the instance from
     * that root.
     */
    private AbstractDataNodeObject _createModelObjectTree(DataInstance instance, boolean isModel,
        ExtensionDef extensionDef, ForEach forEach,  Element selectedElement)
    {
        AbstractDataNodeObject root = new DataNodeRootObject(instance, isModel);
        mDataNodeRegistry.addMetadataDef(instance);
        if (instance instanceof OutputSettingsInstance)
            DataTreeUtils.ensureAbsentDataNodesOutputSettingsInstance((OutputSettingsInstance)instance);
        this.mDataNodeRegistry.createNodeItems(instance, extensionDef, forEach);
        createDataNodeObjectTree(root, instance, selectedElement);

        return root;
    }

    /**
     * Returns a fresh factory of this type, which has its own copy of the grouping fields.
     */
    @Override
    protected AbstractDataNodeObjectFactory<AbstractDataNodeObject> createChildFactory()
    {
        return new DataNodeObjectFactory();
    }

    /**
     * Builds a standalone object for one node. When its container's host is a DataInstance, a new
     * root for that instance becomes its parent; otherwise the parent and instance stay null and
     * the object is attached nowhere.
     */
    public static AbstractDataNodeObject createDataNodeObject(DataNode dataNode)
    {
        DataContainer dataContainer = dataNode.getDataContainer();
        DataNodeRootObject parent = null;
        DataInstance instance = null;
        if (dataContainer != null && dataContainer.getHost() instanceof DataInstance)
        {
            instance = (DataInstance)dataContainer.getHost();
            parent = new DataNodeRootObject(instance, false);
        }
        return new DataNodeObjectFactory().createDataModelObject(parent, instance,
            dataNode, dataNode.isAbsent());
    }

    @Override
    protected AbstractDataNodeObject createDataNodeObject(AbstractDataNodeObject parent, DataInstance instance,
        DataNode dataNode, boolean isAbsent)
    {
        return createDataModelObject(parent, instance, dataNode, isAbsent);
    }

    private AbstractDataNodeObject createDataModelObject(AbstractDataNodeObject parent, DataInstance instance,
        DataNode dataNode, boolean isAbsent)
    {
        AbstractDataNodeObject dataNodeObject;
        // Consecutive nodes that share a multiple definition share one group. A new definition
        // starts a new group at index 0. For example, a, a, b gives group a with indices 0 and 1,
        // and group b with index 0. The group is added to the parent only if the parent is non-null.
        if (dataNode.getDefinition().isMultiple())
        {
            if (mCurrentMultipleNodeParent == null ||
                ((AbstractDataNodeObject) mCurrentMultipleNodeParent).getDataNode().getDefinition() !=
                    dataNode.getDefinition())
            {
                mCurrentMultipleNodeParent =
                    new MultipleDataNodeParentObject(dataNode, instance, parent, isAbsent);
                if (parent != null)
                    parent.addChild((AbstractDataNodeObject) mCurrentMultipleNodeParent);
                mCurrentMultipleNodeIndex = 0;
            }
            dataNodeObject = new MultipleDataNodeObject(dataNode, instance,
                (AbstractDataNodeObject) mCurrentMultipleNodeParent, mCurrentMultipleNodeIndex);
            // The entry is attached to the group rather than to the caller's parent, because
            // parent is redirected here before the shared addChild below.
            parent = (AbstractDataNodeObject) mCurrentMultipleNodeParent;
            mCurrentMultipleNodeIndex++;
        } else
        {
            dataNodeObject = new DataNodeObject(dataNode, instance, parent, isAbsent);
            // Set for every non-multiple node, so it holds the metadata-root flag of the most
            // recently created one.
            mMetadataAdded = ((DataNodeObject) dataNodeObject).isMetadataRoot();
        }

        if (parent != null)
            parent.addChild(dataNodeObject);

        // Children are processed after attaching, with the new object as their parent, so each
        // level is linked before the next is built.
        processChildren(instance, dataNode, isAbsent, dataNodeObject);

        return dataNodeObject;
    }

    @Override
    protected AbstractDataNodeObject createDataNodeRefObject(AbstractDataNodeObject parent,
        DataInstance instance, DataNodeRef dataNodeRef, boolean isAbsent)
    {
        return createDataNodeRefModelObject(parent, instance, dataNodeRef, isAbsent);
    }

    /**
     * Three cases. Multiple parameter refs share consecutive groups as in createDataModelObject
     * and add one entry per instance count for the same ref. Other multiple refs, except loop
     * nodes, get a new group per ref with one entry per resolved instance, indexed from 0.
     * Everything else becomes a single DataNodeObject.
     */
    private AbstractDataNodeObject
    createDataNodeRefModelObject(AbstractDataNodeObject parent, DataInstance instance,
        DataNodeRef dataNodeRef, boolean isAbsent)
    {
        AbstractDataNodeObject dataNodeObject = null;
        if (dataNodeRef.getDefinition() instanceof ParamDef && dataNodeRef.getDefinition().isMultiple())
        {
            if (mCurrentMultipleNodeParent == null ||
                ((AbstractDataNodeObject) mCurrentMultipleNodeParent).getDataNode().getDefinition() !=
                    dataNodeRef.getDefinition())
            {
                mCurrentMultipleNodeParent =
                    new MultipleDataNodeParentObject(dataNodeRef, instance, parent, isAbsent);
                // Unlike createDataModelObject, there is no null check here, so the caller's
                // parent must be non-null.
                parent.addChild((AbstractDataNodeObject) mCurrentMultipleNodeParent);
                mCurrentMultipleNodeIndex = 0;
            }
            parent = (AbstractDataNodeObject) mCurrentMultipleNodeParent;

            // At least one entry is made even when the count is zero. For example, a count of 3 on
            // a group whose index is already 2 adds entries with indices 2, 3 and 4.
            int instanceCount = dataNodeRef.getInstanceCount();
            instanceCount = instanceCount == 0 ? 1 : instanceCount;
            for (int i = 0; i < instanceCount; i++)
            {
                MultipleDataNodeObject child = new MultipleDataNodeObject(dataNodeRef, instance,
                    (AbstractDataNodeObject) mCurrentMultipleNodeParent, mCurrentMultipleNodeIndex);
                ((AbstractDataNodeObject) mCurrentMultipleNodeParent).addChild(child);
                mCurrentMultipleNodeIndex++;
                processChildren(instance, dataNodeRef, isAbsent, child);
            }
        } else if (dataNodeRef.getDefinition().isMultiple() && !dataNodeRef.isLoopNode())
        {
            int instanceCount = dataNodeRef.getInstanceCount();
            dataNodeObject = new MultipleDataNodeParentObject(dataNodeRef, instance, parent, isAbsent);
            for (int i = 0; i < instanceCount; i++)
            {
                // Each entry wraps the resolved instance node rather than the ref, and its
                // children are built from that instance.
                DataNode dataNode = dataNodeRef.getInstance(i);
                MultipleDataNodeObject child = new MultipleDataNodeObject(dataNode, instance, dataNodeObject, i);
                dataNodeObject.addChild(child);
                processChildren(instance, dataNode, isAbsent, child);
            }
        } else
        {
            dataNodeObject = new DataNodeObject(dataNodeRef, instance, parent, isAbsent);
            processChildren(instance, dataNodeRef, isAbsent, dataNodeObject);
        }

        // In the multiple-parameter case dataNodeObject is still null and parent is the group, so
        // addChild ignores it and the method returns null; the entries were already added above.
        parent.addChild(dataNodeObject);

        return dataNodeObject;
    }
}
