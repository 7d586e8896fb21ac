/*
 * Builds a metadata model whose root holds one child node, Next, and an instance tree with one
 * Next instance under the root. It then has the operations create a node New with Next as the node
 * it goes before, and checks where the new instance lands among the root instance's children.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import de.dorrevia.mtext.format.datamapping.MetaDataModel;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * A metadata node created before another node gets one instance, before that node's instance, in
 * every instance of its parent.
 */
class MetadataEditorUndoRedoOperationsTest {

    @Test
    void aNewNodeGetsOneInstanceBeforeItsNextSibling() {
        MetaDataModel model = new MetaDataModel("project");
        model.setRealResourceName("project.metadata");
        MetadataNode next = new MetadataNode("Next");
        model.appendChild(next);
        MetadataNodeInstance root = new MetadataNodeInstance(model, null);
        MetadataNodeInstance nextInstance = new MetadataNodeInstance(next, root);
        root.add(nextInstance);
        // setInput hands the operations the instance tree that createDataModelNode then updates.
        MetadataEditorUndoRedoOperations operations = new MetadataEditorUndoRedoOperations(null);
        operations.setInput(root);

        // The preemptive ten-second limit makes a hang inside node creation fail the test instead
        // of blocking the run.
        assertTimeoutPreemptively(Duration.ofSeconds(10),
            () -> operations.createDataModelNode("New", false, model, next, null));

        // The root held one instance before, so a count of two means exactly one instance was
        // added.
        assertEquals(2, root.count());
        assertEquals("New", ((MetadataNodeInstance) root.get(0)).getNode().getName());
        // The existing Next instance is the same object, shifted from index 0 to index 1.
        assertSame(nextInstance, root.get(1));
    }
}
