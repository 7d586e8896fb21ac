package de.dorrevia.mtext.workbench.searchtree.editor;

import de.dorrevia.mtext.workbench.searchtree.modeltree.AbstractModelTreeNode;
import de.dorrevia.mtext.workbench.searchtree.modeltree.NodeType;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Node for list of models.
 * 
 */
public class ModelListNode extends AbstractModelTreeNode {

    /** Model names */
    private Set<String> mModels = new TreeSet<>(new Comparator<String>() {

        @Override
        public int compare(String o1, String o2) {
            return o1.compareToIgnoreCase(o2);
        }
    });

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
            mModels.add(childNode.getName());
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
                mModels.remove(name);
            } else {
                mModelCounts.put(name, count - 1);
            }
        }
        return removed;
    }

    public boolean containsModel(String name) {
        return mModels.contains(name);
    }

    @Override
    public void setChildren(List<TreeNode> children) {
        // The name set is rebuilt from the new list, so it matches the children after undo.
        super.setChildren(children);
        mModels.clear();
        mModelCounts.clear();
        for (TreeNode child : children) {
            mModels.add(child.getName());
            mModelCounts.merge(child.getName(), 1, Integer::sum);
        }
    }
}
