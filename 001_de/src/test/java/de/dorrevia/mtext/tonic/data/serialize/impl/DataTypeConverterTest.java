package de.dorrevia.mtext.tonic.data.serialize.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.data.DataType;
import java.util.Locale;
import org.junit.jupiter.api.Test;

/**
 * A data type is written and read the same way whatever the machine's default locale.
 */
class DataTypeConverterTest {

    /** DATETIME under a Turkish default locale is written as "datetime" and read back. */
    @Test
    void dateTimeRoundTripsUnderTurkishLocale() throws Exception {
        Locale saved = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            DataTypeConverter converter = new DataTypeConverter();
            assertEquals("datetime", converter.convert(DataType.DATETIME));
            assertEquals(DataType.DATETIME, converter.deconvert("datetime"));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
