/*
 * Checks that lone carriage returns end lines when ModelDescriptionLookup reports where a .DSC
 * description line is.
 */
package de.dorrevia.mtext.workbench.common.property;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class ModelDescriptionLookupTest {

    @Test
    void anEmptyLineWithLoneCarriageReturnsCountsAsALine() throws Exception {
        ModelDescriptionLookup.LookupResultLine description = new ModelDescriptionLookup()
            .findAllDescriptions(new StringReader("A\r\r.DSC Hello\r")).getDescription();

        assertEquals(3, description.getLineNumber());
        assertEquals(3, description.getPosition());
    }
}
