/*
 * Resolves a dot-separated node path into a list of data nodes, working one level at a time from a
 * starting node. A path that starts with "$document." begins at the topmost data container instead
 * of the node given to the constructor. At each level, the current parents are replaced by all of
 * their children with that element's name. getChildren adds an absent placeholder when a parent
 * has no such child but its definition declares one.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.List;

public class DataNodeProvider implements IDataNodeProvider {
    private DataNode mDataNode;

    /**
     * Creates a new instance.
     * 
     * @param dataNode
     *            Defines the root {@link DataNode} to use when resolving a data node path.
     */
    public DataNodeProvider(DataNode dataNode) {
        mDataNode = dataNode;
    }

    @Override
    public List<DataNode> getDataNodes(String nodePath) throws DataNodeProviderException {
        if (Utils.isEmpty(nodePath))
            return null;

        List<DataNodeParent> dataNodeParents = new ArrayList<DataNodeParent>();
        List<DataNode> res = new ArrayList<DataNode>();
        if (nodePath.startsWith("$document.")) {
            nodePath = nodePath.substring("$document.".length());

            DataContainer dataContainer = mDataNode.getDataContainer();
            while (dataContainer.getParent() != null)
                dataContainer = dataContainer.getParent();

            dataNodeParents.add(dataContainer);
        } else {
            dataNodeParents.add(mDataNode);
        }

        // For example, "$document.a.b" has already been cut to "a.b" above, so it splits into "a"
        // and then "b". Once a level yields no nodes, every later level stays empty and an empty
        // list is returned.
        String[] pathElements = nodePath.split("\\.");
        for (String path : pathElements) {
            res = getChildren(dataNodeParents, path);
            // The cast holds because each DataNode is also a DataNodeParent, as the mDataNode
            // entry added above shows.
            dataNodeParents = (List<DataNodeParent>) (List<?>) res;
        }
        return res;
    }

    private List<DataNode> getChildren(List<DataNodeParent> nodes, String pathElement) throws DataNodeProviderException {
        List<DataNode> res = new ArrayList<DataNode>();
        for (DataNodeParent parent : nodes) {
            // children must not be read while a script is running, so the call is aborted here
            if (parent.isScriptRunning())
                throw new DataNodeScriptInProgress();

            List<DataNode> children = parent.getChildrenByName(pathElement);
            if (!children.isEmpty()) {
                res.addAll(children);
            } else {
                AbstractDataNodeDef childDef = parent.getDataNodeChildDef(pathElement);
                if (childDef != null) {
                    res.add(DataNode.createAbsent(parent, childDef));
                }
            }
        }
        return res;
    }
}
