/*
 * Exercises edits on DataModelNode trees. A refused insertBefore must leave the node where it was.
 * getScriptCache is taken from the DataModel at the root. Adding the mandatory system metadata
 * twice to a MetadataNode must not duplicate any child.
 */
package de.dorrevia.mtext.format.datamapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Edits of a data model node tree: moving a node and adding the mandatory system metadata.
 */
class DataModelTreeEditsTest {

    @Test
    void insertBeforeANodeOfAnotherParentKeepsTheNodeInItsTree() {
        DataModelNode customer = new DataModelNode("Customer");
        DataModelNode name = new DataModelNode("Name");
        DataModelNode street = new DataModelNode("Street");
        customer.appendChild(name);
        customer.appendChild(street);
        DataModelNode order = new DataModelNode("Order");
        order.appendChild(new DataModelNode("Number"));

        // Street is no child of Order, so nothing is inserted.
        assertFalse(order.insertBefore(name, street));
        // The refused insert leaves name under customer, and customer's children stay name then
        // street.
        assertSame(customer, name.getParentNode());
        assertEquals(List.of(name, street), customer.getChildren());
    }

    @Test
    void scriptCacheComesFromTheDataModelAndATreeWithoutOneHasNone() {
        DataModel model = new DataModel("Orders");
        DataModelNode order = new DataModelNode("Order");
        model.appendChild(order);

        // order reaches a script cache only through its DataModel parent. A lone node has no such
        // root and returns null.
        assertSame(model.getScriptCache(), order.getScriptCache());
        assertNull(new DataModelNode("Customer").getScriptCache());
    }

    @Test
    void mandatorySystemMetadataAddedTwiceHoldsOneInitialDataBinding() {
        DataModelNode root = new MetadataNode("Metadata");
        int type = MetadataNode.METADATA_RESOURCETYPE_DATABINDING;
        // The same type is passed for both int arguments. The second call tests that children
        // already present are not added again.
        MetadataBuilder.addMandatorySystemMetadata(root, type, type);
        MetadataBuilder.addMandatorySystemMetadata(root, type, type);

        // Counts the children named as the initial data binding; a count of one means the second
        // call added no second binding.
        long bindings = root.getChildren().stream()
                .filter(child -> MetadataNode.METADATA_INITIAL_DATA_BINDING_NAME.equals(child.getName()))
                .count();
        assertEquals(1, bindings);
        // When the number of distinct names equals the child count, no name appears twice among
        // all children, not only the binding.
        assertEquals(root.getChildLength(), root.getChildren().stream().map(DataModelNode::getName).distinct().count());
    }
}
