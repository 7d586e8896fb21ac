/*
 * Loads INI-style text into a PropertyContext and reads it back, once through a section path of
 * two parts and once through a sub context.
 */
package de.dorrevia.mtext.workbench.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextNumberFormatException;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class PropertyContextTest {

    @Test
    void anEntryOfALoadedSectionWithUpperCaseLettersIsFound() throws Exception {
        PropertyContext context = new PropertyContext(null);
        // The header [Server|Main] is reached by the path Server, Main, and its upper-case letters
        // must still match.
        context.load(new StringReader("[Server|Main]\nport=8080\n"));
        assertEquals("8080", context.getString(new String[] { "Server", "Main" }, "port", null));
    }

    /** A null path reads the sub context's own section. */
    @Test
    void aNonNumericValueOnTheCurrentPathIsReportedAsANumberFormatError() throws Exception {
        PropertyContext context = new PropertyContext(null);
        context.load(new StringReader("[server]\nport=none\n"));
        // The sub context is bound to the server section, so a null path in the call below points
        // there.
        Context server = context.getSubContext(new String[] { "server" });
        ContextNumberFormatException e = assertThrows(ContextNumberFormatException.class,
            () -> server.getInteger(null, "port", 0));
        // The message names the section, the entry and the raw value that could not be read as a
        // number.
        assertEquals("Section: 'server', Entry: 'port', Invalid value: 'none'", e.getMessage());
    }
}
