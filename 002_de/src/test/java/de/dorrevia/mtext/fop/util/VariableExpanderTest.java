package de.dorrevia.mtext.fop.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Variables are replaced and the text around them is kept.
 */
class VariableExpanderTest {

    @Test
    void textBeforeALineBreakIsKept() {
        VariableExpander expander = new VariableExpander.StandardExpander();
        expander.setVariable("author", "Miller");

        assertEquals("Written\nby Miller", expander.expand("Written\nby ${author}"));
    }
}
