/*
 * Generates the script declarations for the middle node of an Order, Customer, Name tree. It then
 * checks the generated text and the generator's lookups for declared types, named roots, named
 * children and descriptions.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.format.datamapping.DataModelNode;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * The declarations that the script editors' content assist reads for a node script.
 */
class DataModelScriptGeneratorTest
{
    @Test
    void nodeScriptContextDeclaresRootCurrentAndChildren() throws Exception
    {
        DataModelNode root = new DataModelNode("Order");
        DataModelNode customer = new DataModelNode("Customer");
        DataModelNode name = new DataModelNode("Name");
        name.setDescription("Name of the customer");
        root.appendChild(customer);
        customer.appendChild(name);

        DataModelScriptGenerator generator = new DataModelScriptGenerator();
        StringWriter script = new StringWriter();
        generator.generateScript(customer, script, true);

        String text = script.toString();
        assertTrue(text.contains("DataNodeContext.prototype.$root = new DataModel_Order();"), text);
        // Type names join the node path with underscores after DataModel_, so Order then Customer
        // gives DataModel_Order_Customer. The root becomes $root and the passed node becomes
        // $current.
        assertTrue(text.contains("DataNodeContext.prototype.$current = new DataModel_Order_Customer();"), text);
        assertTrue(generator.getDeclaredTypes().contains("DataModel_Order_Customer"));
        assertTrue(generator.isNamedRoot("$Order"));
        assertTrue(generator.isNamedChild("Name"));
        // The description key is the child name followed by its parent's type name, here Name plus
        // DataModel_Order_Customer.
        assertEquals("Name of the customer", generator.getDescription("NameDataModel_Order_Customer"));
    }
}
