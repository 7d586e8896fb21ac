/*
 * Builds a classic data binding with one source, Orders, that maps Order and Invoice. It removes
 * the info named $Order and checks that the Order mapping is gone.
 */
package de.dorrevia.mtext.workbench.datamapping.util;

import static org.junit.jupiter.api.Assertions.assertNull;

import de.dorrevia.mtext.format.dataprovider.ClassicDatabindingDefinition;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition.DataMappingDefinition;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition.DataSourceDefinition;

import org.junit.jupiter.api.Test;

/**
 * Changes to a data binding made through its info access.
 */
class DataBindingInfoAccessTest
{
    @Test
    void removeByDollarNameRemovesMapping()
    {
        DataBindingDefinition binding = new ClassicDatabindingDefinition();
        DataSourceDefinition source = new DataSourceDefinition("Orders", "Order");
        source.addMapping(new DataMappingDefinition("Order", "order.mapping", "Order"));
        source.addMapping(new DataMappingDefinition("Invoice", "invoice.mapping", "Invoice"));
        binding.addDataSource(source);

        // Passing $Order rather than Order checks that the dollar-prefixed name still finds the
        // mapping stored under Order.
        new DataBindingInfoAccess(binding, null).removeDataBindingInfo("$Order");

        // Only the Order mapping is checked; the Invoice mapping is not asserted either way.
        assertNull(source.getMapping("Order"));
    }
}
