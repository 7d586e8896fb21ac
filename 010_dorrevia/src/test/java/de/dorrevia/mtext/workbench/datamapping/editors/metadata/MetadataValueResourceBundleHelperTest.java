/*
 * Writes a value through the resource bundle helper of a lone metadata instance and reads it back
 * as the default language value.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;

import org.junit.jupiter.api.Test;

class MetadataValueResourceBundleHelperTest {

    @Test
    void helperForAnInstanceSetsItsDefaultLanguageValue() {
        MetadataNodeInstance instance = new MetadataNodeInstance(new MetadataNode("Tag"), null);
        MetadataValueResourceBundleHelper helper = new MetadataValueResourceBundleHelper(instance, null);

        // With null as the second argument, the value ends up as the default language value.
        helper.setValue("Red", null);

        assertEquals("Red", helper.getDefaultLanguageValue());
    }
}
