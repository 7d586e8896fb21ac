package de.dorrevia.mtext.tonic.data.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Numbers formatted with explicit separators through the JVM number formatter.
 */
class NumberValueFormatterJVMTest {

    @Test
    void integerWithoutDecimalSeparatorIsFormattedAsInteger() {
        assertEquals("5", new NumberValueFormatterJVM().format(Integer.valueOf(5), (char) 0, (char) 0, 2, 0, null));
    }
}
