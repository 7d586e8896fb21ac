/*
 * Provides the buttons beside the condition tree that restructure the tree around the selected
 * node. Each button is an Action that listens to tree selection, remembers the selected node and
 * its value, and is enabled only when that value is non-null. Running an action changes children
 * of the selected node's parent between beginUpdate and endUpdate. And/Or and Not wrap the node in
 * a new parent, IsEmpty replaces it with a blank test, and Remove replaces it with one of its
 * children. setConditionTree must run before dispose, which unregisters the actions from the
 * stored tree component.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.Condition;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ConditionEditorButtonPanel extends Composite {
    /**
     * Actions in creation order, kept so each can be registered with the tree and later
     * unregistered.
     */
    private final ArrayList<ConditionEditAction> mButtons = new ArrayList<ConditionEditAction>();
    private ConditionTreeComponent mTreeComponent;

    /**
     * Holds the latest selection for the subclasses' run methods.
     */
    private static class ConditionEditAction extends Action implements ConditionTreeComponent.ConditionSelectionListener {
        private Condition mCurrentCondition;
        private ConditionTreeNode mCurrentNode;

        public ConditionEditAction() {
        }

        public void selectionChanged(ConditionTreeNode selected) {
            mCurrentNode = selected;
            // A null selection, or a node without a value, disables the action.
            mCurrentCondition = (selected == null) ? null : selected.getValue();
            setEnabled(mCurrentCondition != null);
        }

        Condition getCurrentCondition() {
            return mCurrentCondition;
        }

        ConditionTreeNode getCurrentNode() {
            return mCurrentNode;
        }
    }

    /**
     * Inserts a new And or Or node at the selected node's position, with the selected node as the
     * first child and a blank comparison as the second.
     */
    private static class AndOrAction extends ConditionEditAction {
        private final boolean mAnd;

        public AndOrAction(boolean and) {
            mAnd = and;
        }

        public void run() {
            ConditionTreeNode currentNode = getCurrentNode();
            if (currentNode != null) {
                ConditionTreeNode parentNode = currentNode.getParent();
                // Changes are grouped between beginUpdate and endUpdate, and the finally block
                // runs endUpdate even if a step throws.
                parentNode.beginUpdate();
                try {
                    // The blank right operand is "" = "", built by createEmptyCondition.
                    Condition.SimpleCondition rightCondition = createEmptyCondition();
                    Condition leftCondition = getCurrentCondition();
                    Condition condition = (mAnd) ? new Condition.AndCondition(leftCondition, rightCondition)
                            : new Condition.OrCondition(leftCondition, rightCondition);
                    ConditionTreeNode resultNode = new ConditionTreeNode(condition);
                    parentNode.add(parentNode.indexOf(currentNode), resultNode);
                    resultNode.add(currentNode);
                    resultNode.add(new ConditionTreeNode(rightCondition));
                } finally {
                    parentNode.endUpdate();
                }
            }
        }
    }

    /**
     * Same wrapping as AndOrAction, but the new Not node gets the selected node as its only child.
     */
    private static class NotAction extends ConditionEditAction {
        public void run() {
            ConditionTreeNode currentNode = getCurrentNode();
            if (currentNode != null) {
                ConditionTreeNode parentNode = currentNode.getParent();
                parentNode.beginUpdate();
                try {
                    Condition leftCondition = getCurrentCondition();
                    Condition condition = new Condition.Not(leftCondition);
                    ConditionTreeNode resultNode = new ConditionTreeNode(condition);
                    parentNode.add(parentNode.indexOf(currentNode), resultNode);
                    resultNode.add(currentNode);
                } finally {
                    parentNode.endUpdate();
                }
            }
        }
    }

    /**
     * Replaces the selected node and its subtree with an IsEmpty test of an empty literal; the old
     * condition is not kept.
     */
    private static class IsEmptyAction extends ConditionEditAction {
        public void run() {
            ConditionTreeNode currentNode = getCurrentNode();
            if (currentNode != null) {
                ConditionTreeNode parentNode = currentNode.getParent();
                parentNode.beginUpdate();
                try {
                    Condition condition = new Condition.IsEmpty(new Condition.LiteralValue("")); //$NON-NLS-1$
                    ConditionTreeNode resultNode = new ConditionTreeNode(condition);
                    // Inserting at the old index before removing the old node leaves the new node
                    // exactly where the old one was.
                    parentNode.add(parentNode.indexOf(currentNode), resultNode);
                    parentNode.remove(currentNode);
                } finally {
                    parentNode.endUpdate();
                }
            }
        }
    }

    /**
     * Blank comparison used as the new operand when wrapping in And or Or.
     */
    private static Condition.SimpleCondition createEmptyCondition() {
        return new Condition.SimpleCondition(
                new Condition.LiteralValue(""), //$NON-NLS-1$
                new Condition.LiteralValue(""), //$NON-NLS-1$
                Condition.Operator.EQUAL);
    }

    /**
     * Replaces the selected node with one of its children. A node without a parent or without
     * children is left as it is.
     */
    private static class RemoveAction extends ConditionEditAction {
        public void run() {
            ConditionTreeNode currentNode = getCurrentNode();
            if (currentNode != null) {
                ConditionTreeNode parent = currentNode.getParent();
                if (parent != null) {
                    // The index is read before removal so the replacement goes into the old
                    // position.
                    int index = parent.indexOf(currentNode);
                    parent.beginUpdate();
                    try {
                        // remove this node and insert one of its children in its place
                        if (currentNode.getChildCount() == 1) {
                            parent.remove(currentNode);
                            parent.add(index, currentNode.getChild(0));
                        } else if (currentNode.getChildCount() > 1) {
                            parent.remove(currentNode);
                            ConditionTreeNode leftNode = currentNode.getChild(0);
                            boolean leftSimple = leftNode.getValue() instanceof Condition.SimpleCondition;
                            ConditionTreeNode rightNode = currentNode.getChild(1);
                            boolean rightSimple = rightNode.getValue() instanceof Condition.SimpleCondition;
                            // The left child is kept unless it is a simple condition and the right
                            // child is not, so the richer subtree survives; e.g. removing And(a =
                            // b, Not(x)) keeps Not(x). Any children after the second are dropped.
                            if (leftSimple && !rightSimple) {
                                parent.add(index, rightNode);
                            } else {
                                parent.add(index, leftNode);
                            }
                        }
                    } finally {
                        parent.endUpdate();
                    }
                }
            }
        }
    }

    /**
     * Buttons are stacked in one column in the order And, Or, Not, IsEmpty, Remove.
     */
    public ConditionEditorButtonPanel(Composite parent, int style) {
        super(parent, style);
        setLayout(new GridLayout());

        addButton(this, createAndButton());
        addButton(this, createOrButton());
        addButton(this, createNotButton());
        addButton(this, createIsEmptyButton());
        addButton(this, createRemoveButton());
    }

    /**
     * The contribution item creates the widget for the action in parent, and that widget is then
     * stretched to the column width.
     */
    private void addButton(Composite parent, ConditionEditAction button) {
        mButtons.add(button);
        ActionContributionItem aci = new ActionContributionItem(button);
        aci.fill(parent);
        ((Control) aci.getWidget()).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }

    private ConditionEditAction createAndButton() {
        ConditionEditAction result = new AndOrAction(true);
        result.setText(Messages.getString("ConditionEditorButtonPanel.INSERT_AND")); //$NON-NLS-1$
        return result;
    }

    private ConditionEditAction createOrButton() {
        ConditionEditAction result = new AndOrAction(false);
        result.setText(Messages.getString("ConditionEditorButtonPanel.INSERT_OR")); //$NON-NLS-1$
        return result;
    }

    private ConditionEditAction createNotButton() {
        ConditionEditAction result = new NotAction();
        result.setText(Messages.getString("ConditionEditorButtonPanel.INSERT_NOT")); //$NON-NLS-1$
        return result;
    }

    private ConditionEditAction createIsEmptyButton() {
        ConditionEditAction result = new IsEmptyAction();
        result.setText(Messages.getString("ConditionEditorButtonPanel.INSERT_ISEMPTY")); //$NON-NLS-1$
        return result;
    }

    private ConditionEditAction createRemoveButton() {
        ConditionEditAction result = new RemoveAction();
        result.setText(Messages.getString("ConditionEditorButtonPanel.REMOVE")); //$NON-NLS-1$
        return result;
    }

    /**
     * No selectionChanged call is made here, so each action keeps JFace's default enabled state
     * until the first selection event; running it then finds no node and does nothing.
     */
    public void setConditionTree(ConditionTreeComponent component) {
        mTreeComponent = component;
        for (int i = 0; i < mButtons.size(); i++) {
            component.addSelectionListener(mButtons.get(i));
        }
    }

    /**
     * Uses the component stored by setConditionTree, so that call must have been made first.
     */
    public void dispose() {
        for (int i = 0; i < mButtons.size(); i++) {
            mTreeComponent.removeSelectionListener(mButtons.get(i));
        }
        super.dispose();
    }
}
