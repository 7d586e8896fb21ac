/*
 * Holds the attributes of a rules element: namespace, text and model insertion settings, and
 * search-tree display mode. InsertionPointLoader also builds it with all four values null for
 * queryAnd and queryOr groups, so any field may be null.
 */
package de.dorrevia.mtext.workbench.searchtree.editor;

import de.dorrevia.mtext.editor.model.InsertionPointRules;
import de.dorrevia.mtext.workbench.searchtree.modeltree.NodeType;

/**
 * Tree node representing <code>&lt;rules&gt;</code> elements, also used for query groups.
 */
public class InsertionPointRulesNode extends TreeNode {
    private String mAllowText;
    private String mAllowModels;
    /**
     * Taken from the xmlns attribute; when non-empty, saving creates the rules element in this
     * namespace.
     */
    private String mNamespace;
    /**
     * Set to DEFAULT by the loader when the showModelSearchTree attribute is empty.
     */
    private InsertionPointRules.ShowModelSearchTree mShowTree;

    public InsertionPointRulesNode(NodeType type, String namespace, String allowText, String allowModels, InsertionPointRules.ShowModelSearchTree showTree) {
        // The node name stays null, since rules and query groups carry no name attribute.
        super(type, null, null);
        mNamespace = namespace;
        mAllowText = allowText;
        mAllowModels = allowModels;
        mShowTree = showTree;
    }

    public String getAllowText() {
        return mAllowText;
    }

    public String getAllowModels() {
        return mAllowModels;
    }

    public String getNamespace() {
        return mNamespace;
    }

    public void setAllowModels(String allowModels) {
        mAllowModels = allowModels;
    }

    public void setAllowText(String allowText) {
        mAllowText = allowText;
    }

    public InsertionPointRules.ShowModelSearchTree getShowTree() {
        return mShowTree;
    }

    public void setShowTree(InsertionPointRules.ShowModelSearchTree showTree) {
        mShowTree = showTree;
    }
}
