/*
 * Roots a query subtree and carries an optional inherit flag. hasQuery tells whether any direct
 * child is an and, or or atom query node.
 */
package de.dorrevia.mtext.workbench.searchtree.modeltree;

public class ModelTreeQueryRootNode extends AbstractModelTreeNode {

    private Boolean mInherit;

    /**
     * The id parameter is ignored and the base class receives null.
     */
    public ModelTreeQueryRootNode(NodeType type, String name, String id) {
        super(type, name, null);
    }

    public Boolean getInherit() {
        return mInherit;
    }

    public void setInherit(Boolean inherit) {
        this.mInherit = inherit;
    }

    public boolean hasQuery() {
        // Only direct children are examined. Deeper query nodes are not searched.
        for (int i = 0; i < getChildCount(); i++) {
            NodeType type = getChild(i).getType();
            if (NodeType.queryAnd.equals(type)) {
                return true;
            } else if (NodeType.queryOr.equals(type)) {
                return true;
            } else if (NodeType.queryAtom.equals(type)) {
                return true;
            }
        }
        return false;
    }
}
