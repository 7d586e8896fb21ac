package de.dorrevia.mtext.workbench.searchtree.editor;

import de.dorrevia.mtext.workbench.searchtree.modeltree.AbstractModelTreeNode;
import de.dorrevia.mtext.workbench.searchtree.modeltree.NodeType;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Node for list of models.
 * 
 */
public class ModelListNode extends AbstractModelTreeNode {

    /** Number of children per model name, ignoring case */
    private Map<String, Integer> mModelCounts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Constructor.
     *
     * @param name Label
     * @param id Id
     */
    public ModelListNode(NodeType type, String name, String id) {
        super(type, name, id);
    }

    @Override
    public boolean appendChild(TreeNode childNode) {
        boolean appended = super.appendChild(childNode);
        if (appended) {
            mModelCounts.merge(childNode.getName(), 1, Integer::sum);
        }
        return appended;
    }

    @Override
    public boolean removeChild(TreeNode childNode) {
        // Drops the name only when no remaining child has the same name, ignoring case.
        boolean removed = super.removeChild(childNode);
        if (removed) {
            String name = childNode.getName();
            Integer count = mModelCounts.get(name);
            if (count == null || count <= 1) {
                mModelCounts.remove(name);
            } else {
                mModelCounts.put(name, count - 1);
            }
        }
        return removed;
    }

    public boolean containsModel(String name) {
        return mModelCounts.containsKey(name);
    }

    @Override
    public void setChildren(List<TreeNode> children) {
        // The name counts are rebuilt from the new list, so they match the children after undo.
        super.setChildren(children);
        mModelCounts.clear();
        for (TreeNode child : children) {
            mModelCounts.merge(child.getName(), 1, Integer::sum);
        }
    }
}
