package de.dorrevia.mtext.editor.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Variable names as the syntax writers put them back into MText markup.
 */
class VariableNameTest {

    @Test
    void indexedNameIsWrittenWithItsIndexOnce() {
        assertEquals("*ARTNO(000003)", VariableName.newVariableName("ArtNo", 3).toOriginalMTextString());
    }
}
