/*
 * Checks that the remove action of ConditionEditorButtonPanel leaves the condition tree as it is
 * when the selected node is a comparison. The tree root holds an AND node with two comparison
 * leaves, and the private RemoveAction is created through reflection.
 */
package de.dorrevia.mtext.workbench.common.property;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.editor.model.Condition;

import java.lang.reflect.Constructor;

import org.eclipse.jface.action.IAction;
import org.junit.jupiter.api.Test;

class ConditionEditorButtonPanelTest {

    /**
     * Each call makes a new instance, so the final assertion works only if conditions are compared
     * by value.
     */
    private static Condition comparison(String value) {
        return new Condition.SimpleCondition(new Condition.LiteralValue(value), new Condition.LiteralValue(value),
                Condition.Operator.EQUAL);
    }

    @Test
    void removeOnAComparisonLeavesTheTreeAsItIs() throws Exception {
        Condition and = new Condition.AndCondition(comparison("a"), comparison("b"));
        ConditionTreeNode root = new ConditionTreeNode(null);
        ConditionTreeNode andNode = new ConditionTreeNode(and);
        root.add(andNode);
        andNode.add(new ConditionTreeNode(comparison("a")));
        ConditionTreeNode leaf = new ConditionTreeNode(comparison("b"));
        andNode.add(leaf);

        // RemoveAction is a private nested class, so its binary name is built with $ and its
        // constructor is made accessible before use.
        Constructor<?> constructor = Class.forName(ConditionEditorButtonPanel.class.getName() + "$RemoveAction")
                .getDeclaredConstructor();
        constructor.setAccessible(true);
        Object remove = constructor.newInstance();
        ((ConditionTreeComponent.ConditionSelectionListener) remove).selectionChanged(leaf);
        ((IAction) remove).run();

        // createConditionTree rebuilds the AND from the node's children, so it equals the original
        // only if both leaves are still there.
        assertEquals(and, root.getChild(0).createConditionTree());
    }
}
