/*
 * Holds one leaf condition of a query: the type is always queryAtom and the id is null. It carries
 * the compared property name, a comparison operator, the value and an optional description. The
 * value, operator and description can all be changed after construction.
 */
package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.docstore.model.ListFilterComparison;
import de.dorrevia.mtext.workbench.searchtree.editor.TreeNode;

public class ModelTreeQueryNode extends AbstractModelTreeNode implements
        TreeNode.IDescriptionTreeNode {

    private String mValue;

    private String mDescription;

    private ListFilterComparison mOperator;

    /**
     * Query Node without description
     */
    public ModelTreeQueryNode(String name, ListFilterComparison operator,
            String value) {
        this(name, operator, value, null);
    }

    /**
     * Query Node with description
     */
    public ModelTreeQueryNode(String name, ListFilterComparison operator,
            String value, String description) {
        // The type is fixed to queryAtom and the base class gets a null id.
        super(NodeType.queryAtom, name, null);
        mValue = value;
        mOperator = operator;
        mDescription = description;
    }

    /**
     * @return the query value to search
     */
    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public String toString() {
        // For name "title", an operator rendered as "=" and value abc, this yields Query:
        // title='abc'. A null operator makes this throw.
        return "Query: " + getName()+mOperator.asOperator() + "'" + mValue + "'";
    }

    public ListFilterComparison getOperator() {
        return mOperator;
    }

    public void setOperator(ListFilterComparison operator) {
        this.mOperator = operator;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
