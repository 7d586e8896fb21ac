/*
 * Builds two top-level instances of a node whose list validation allows A and B; one instance
 * holds B and the other holds A. It then renames the allowed value A to C and checks that only the
 * instance holding A changes.
 */
package de.dorrevia.mtext.workbench.datamapping.refactoring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation.ValidationValue;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Renaming an allowed value of a validation in the instances of a metadata file.
 */
class ChangeValidationValueChangeTest
{
    @Test
    void everyInstanceHoldingTheOldValueIsRewritten()
    {
        // valueA is kept in a variable so that the same object sitting in the validation's value
        // list can be passed to the change.
        ValidationValue valueA = new ValidationValue("A");
        DataModelNodeValidation validation = new DataModelNodeValidation(DataModelNodeValidation.ValidationType.LIST);
        validation.setValues(new ValidationValue[] { valueA, new ValidationValue("B") });
        DataModelNode node = new DataModelNode("Status");
        node.setValidation(validation);
        MetadataNodeInstance first = new MetadataNodeInstance(node, null);
        // Both instances have a null parent and are marked top level, and they are handed to the
        // change together as one flat list.
        first.setTopLevel(true);
        first.setValue("B");
        MetadataNodeInstance second = new MetadataNodeInstance(node, null);
        second.setTopLevel(true);
        second.setValue("A");

        // Renames A to C for node Status in a single call over both instances.
        new ChangeValidationValueChange(null, "Status", valueA, "A", "C").performOperation(Arrays.asList(first, second));

        // B is not the old value, so the first instance keeps it.
        assertEquals("B", first.getValue());
        assertEquals("C", second.getValue());
    }
}
