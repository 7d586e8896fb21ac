package de.dorrevia.mtext.workbench.searchtree.editor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.workbench.searchtree.modeltree.NodeType;

import org.junit.jupiter.api.Test;

/**
 * The insertion point editor offers only models that containsModel reports as absent, so a listed
 * model must stay known while a child of that name, in any case, remains.
 */
public class ModelListNodeTest {

    @Test
    public void removingOneOfTwoCaseVariantsKeepsTheName() {
        ModelListNode list = new ModelListNode(NodeType.modelList, null, null);
        TreeNode lower = new TreeNode(NodeType.model, "x/a.model", null);
        list.appendChild(lower);
        list.appendChild(new TreeNode(NodeType.model, "x/A.model", null));

        list.removeChild(lower);

        assertTrue(list.containsModel("x/A.model"));
    }
}
