package de.dorrevia.mtext.workbench.searchtree.editor;

import de.dorrevia.mtext.workbench.searchtree.modeltree.AbstractModelTreeNode;
import de.dorrevia.mtext.workbench.searchtree.modeltree.NodeType;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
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
        mModels.add(childNode.getName());
        return super.appendChild(childNode);
    }

    @Override
    public boolean removeChild(TreeNode childNode) {
        // Drops the name regardless of case, even if another child with a differently cased name
        // remains.
        mModels.remove(childNode.getName());
        return super.removeChild(childNode);
    }

    public boolean containsModel(String name) {
        return mModels.contains(name);
    }

    @Override
    public void setChildren(List<TreeNode> children) {
        // The name set is rebuilt from the new list, so it matches the children after undo.
        super.setChildren(children);
        mModels.clear();
        for (TreeNode child : children) {
            mModels.add(child.getName());
        }
    }
}
