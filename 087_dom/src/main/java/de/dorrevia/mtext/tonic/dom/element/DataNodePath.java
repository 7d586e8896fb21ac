package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This class implements an object model for an element tree independent navigation in a data node tree.
 *
 * It can be used to navigate the same logical data node in different document snapshots, which may have
 * different element tree (and DOM) objects.
 */
public class DataNodePath<T extends DataNodeParent> {

    /**
     * Position of the part instance element whose data container is the top of the path. It is
     * only set by create, and resolve uses it to find the matching part instance in another tree.
     */
    private TreePosition mOwnerTreePosition;
    /**
     * Ordered from the child of the top data container down to the target node. resolve walks it
     * front to back.
     */
    private LinkedList<DataItem> mPathList;

    /**
     * A single segment of a {@link DataNodePath}.
     */
    public static class DataItem {

        private AbstractDataNodeDef mDefinition;
        private String mName;
        private int mIndex;
        private boolean mIsAbsent;

        /**
         * Creates a new {@link DataItem}.
         *
         * @param definition the data node definition.
         * @param index the index of the data node among all siblings with the same definition, or <tt>-1</tt> if
         *              this item is a reference to an absent node.
         */
        public DataItem(AbstractDataNodeDef definition, int index) {
            mDefinition = definition;
            mName = definition.getName();
            mIndex = index;
            // Only exactly -1 marks an absent node. Any other index is looked up positionally in
            // resolve.
            mIsAbsent = index == -1;
        }

        @Override
        public String toString() {
            return "DataNodePathItem (" + mDefinition.getName() + ", index: " + mIndex + ")";
        }

        public String getName() {
            return mName;
        }

        public int getIndex() {
            return mIndex;
        }

        public boolean isAbsent() {
            return mIsAbsent;
        }
    }

    /**
     * Creates a new {@link DataNodePath} for a specified data node.
     *
     * @param node the data node for which the path should be created.
     * @return the created path or <tt>null</tt> if no path could be created.
     */
    public static<T extends DataNodeParent> DataNodePath<T> create(T node) {
        LinkedList<DataItem> pathList = new LinkedList<>();
        DataNodeParent current = node;
        AbstractDataNodeDef currentNodeDefinition;
        // Walks upward until the parent is no longer a DataNode. Normally that stops at the top
        // DataContainer.
        while(current instanceof DataNode) {
            // Chains of references are followed to a non-reference node, so the path records the
            // resolved target and never the reference itself.
            while (current instanceof DataNodeRef) {
                current = (T) ((DataNodeRef) current).getResolvedReference();
            }
            DataNode currentNode = (DataNode) current;
            currentNodeDefinition = currentNode.getDefinition();
            DataNodeParent parent = currentNode.getParent();

            int instanceIndex;
            boolean isAbsent = currentNode.isAbsent();
            if(isAbsent) {
                instanceIndex = -1;
            }
            else {
                // The index counts only siblings with the same definition. A node that is the
                // third child of definition D gets index 2, even if children of other definitions
                // lie between.
                List<DataNode> childrenByDef = parent.getChildrenByDef(currentNodeDefinition);
                instanceIndex = childrenByDef.indexOf(currentNode);
            }
            DataItem item = new DataItem(currentNodeDefinition, instanceIndex);
            // The walk goes from leaf to root, so prepending leaves the list root-first, which is
            // the order resolve needs.
            pathList.addFirst(item);
            current = parent;
        }
        // A path is only produced when the top is a DataContainer hosted by a DataInstance. Any
        // other top yields null.
        if(current instanceof DataContainer) {
            DataContainer.Host host = ((DataContainer) current).getHost();
            if(host instanceof DataInstance) {
                Element positionElement = ((DataInstance) host).getPositionElement();
                TreePosition treePosition = new TreePosition(positionElement);
                DataNodePath result = new DataNodePath();
                result.mOwnerTreePosition = treePosition;
                result.mPathList = pathList;
                return result;
            }
        }
        return null;
    }

    /**
     * Resolves this path in a document tree.
     *
     * @param element any element in the document tree.
     * @return the resolved path.
     */
    public T resolve(Element element) {
        Element resolvedElement = mOwnerTreePosition.resolve(element);
        // The tree position must lead to a part instance in the target tree, otherwise this cast
        // throws ClassCastException.
        AbstractPartInstance instance = (AbstractPartInstance) resolvedElement;
        DataContainer ownTopContainer = instance.getDataContainer();
        DataNodeParent parent = ownTopContainer;
        for (DataItem dataItem : mPathList) {
            DataNode next = null;
            // Fallback order for absent items: an absent node in the target, then the first child
            // of that definition, and finally a newly created absent node.
            if (dataItem.mIsAbsent) {
                // Item has been an absent data node in the source document.
                // First look if it is also absent in target parent node, then use this node as replacement.
                next = parent.getAbsent(dataItem.mDefinition);
                // If no absent node has been found we get the first defined item
                if (next == null) {
                    List<DataNode> childrenByDef = parent.getChildrenByDef(dataItem.mDefinition);
                    if (!childrenByDef.isEmpty()) {
                        next = childrenByDef.get(0);
                    }
                }
                // If all this doesn't work we create an absent data node
                if (next == null) {
                    next = DataNode.createAbsent(parent, dataItem.mDefinition);
                }
            } else {
                List<DataNode> childrenByDef = parent.getChildrenByDef(dataItem.mDefinition);
                // Throws IndexOutOfBoundsException if the target parent has fewer siblings of this
                // definition than the source had.
                next = childrenByDef.get(dataItem.mIndex);
            }
            parent = next;
        }
        // With an empty path the top data container itself is returned, cast to T.
        return (T) parent;
    }

    public String[] getSegments() {
        List<String> result = new ArrayList<>(mPathList.size());
        for (DataItem dataItem : mPathList) {
            result.add(dataItem.getName());
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Joins the names with '.', so {"a", "b"} gives "a.b" and an empty array gives "". The
     * separator is only written once the buffer is non-empty, so {"", "b"} gives "b".
     */
    public static String toStringPath(String[] nodeSegments) {
        StringBuffer sb = new StringBuffer();
        for (String name : nodeSegments) {
            if(sb.length() > 0) {
                sb.append('.');
            }
            sb.append(name);
        }
        return sb.toString();
    }

    public String toStringPath() {
        String[] names = getSegments();
        return toStringPath(names);
    }

}
