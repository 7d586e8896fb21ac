package de.dorrevia.mtext.tonic.data.expression.frozen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * A frozen expression result is read back as it was stored.
 */
class FrozenValueConverterTest {

    /** An empty list is stored as "list:" and read back as an empty list. */
    @Test
    void emptyListReadsBack() throws Exception {
        FrozenValueConverter converter = new FrozenValueConverter();

        assertEquals(List.of(), converter.deconvert(converter.convert(new ArrayList<>())));
    }
}
