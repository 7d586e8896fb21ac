package de.dorrevia.mtext.tonic.data.serialize.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import java.util.Locale;
import org.junit.jupiter.api.Test;

/**
 * A hierarchical setting is written and read the same way whatever the machine's default locale.
 */
class HierarchicalConverterTest {

    /** HIERARCHICAL under a Turkish default locale is written as "hierarchical" and read back. */
    @Test
    void hierarchicalRoundTripsUnderTurkishLocale() throws Exception {
        Locale saved = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            HierarchicalConverter converter = new HierarchicalConverter();
            assertEquals("hierarchical", converter.convert(AbstractDataNodeDef.Hierarchical.HIERARCHICAL));
            assertEquals(AbstractDataNodeDef.Hierarchical.HIERARCHICAL, converter.deconvert("hierarchical"));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
