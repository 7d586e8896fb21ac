/*
 * Checks that a builder started from an existing definition keeps its resolved parameters apart
 * from the source, so adding one to the copy does not add it to the source.
 */
package de.dorrevia.mtext.tonic.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DataNodeDefTest {

    @Test
    void addingParamToCopyLeavesSourceDefinitionAlone() {
        DataNodeDef source = DataNodeDef.builder().setName("n").addResolvedParam(new ResolvedParam("a", null)).build();

        DataNodeDef copy = DataNodeDef.builder().setDefinition(source).addResolvedParam(new ResolvedParam("b", null)).build();

        // The source still holds only "a", while the copy holds "a" and "b".
        assertEquals(1, source.getResolvedParams().size());
        assertEquals(2, copy.getResolvedParams().size());
    }
}
