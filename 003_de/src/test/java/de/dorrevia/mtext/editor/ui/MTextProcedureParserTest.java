/*
 * Feeds single procedure lines to MTextProcedureParser and records each call the parser makes on a
 * dynamic-proxy handler, so the tests can check which handler method was chosen and with which
 * arguments. Each recorded call is an array with the method name at index 0 and the call's
 * arguments after it, in order. The tests read those arrays by index.
 */
package de.dorrevia.mtext.editor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Procedure lines are parsed into the handler calls they stand for.
 */
class MTextProcedureParserTest {

    private final List<Object[]> calls = new ArrayList<>();

    /**
     * The proxy records every handler method except procedureInterpretException, which it answers
     * with a new ProcedureInterpretException built from its second argument. Recording methods
     * return null.
     */
    private final MTextProcedureHandler handler = (MTextProcedureHandler) Proxy.newProxyInstance(
            MTextProcedureHandler.class.getClassLoader(), new Class<?>[] { MTextProcedureHandler.class },
            (proxy, method, args) -> {
                if (method.getName().equals("procedureInterpretException")) {
                    return new ProcedureInterpretException((String) args[1], (String) args[1]);
                }
                List<Object> call = new ArrayList<>();
                call.add(method.getName());
                // Reflection passes null rather than an empty array for methods without
                // parameters, so then only the name is recorded.
                if (args != null) {
                    call.addAll(Arrays.asList(args));
                }
                calls.add(call.toArray());
                return null;
            });

    private void parse(String line) throws ProcedureInterpretException {
        // JUnit creates a new test instance for each test method, so calls starts empty in each
        // test; the parser gets an empty Object array as its parse arguments.
        new MTextProcedureParser(handler, "\\DEMO\\DEMO", null).parse(new StringReader(line), new Object[0]);
    }

    @Test
    void printToANamedPrinterTakesTheOptionsAfterTheName() throws Exception {
        parse("P OFFICE_BW s=2");

        assertEquals(1, calls.size());
        assertEquals("handleRemotePrint", calls.get(0)[0]);
        assertEquals("OFFICE_BW", calls.get(0)[1]);
        // Index 2 holds the print parameters built from the options after the printer name: s=2
        // becomes a copy count of 2.
        assertEquals(2, ((PrintCommandParameters) calls.get(0)[2]).getCopies());
    }

    @Test
    void createWithVersioningKeepsTheTemplateThatFollows() throws Exception {
        parse("C OFFER h template=LETTER");

        assertEquals(1, calls.size());
        assertEquals("handleCreate", calls.get(0)[0]);
        assertEquals("OFFER", calls.get(0)[1]);
        assertEquals("LETTER", calls.get(0)[2]);
        // Index 5 is the flag set by h; the template name still lands at index 2 although it
        // follows h on the line.
        assertEquals(true, calls.get(0)[5]);
    }
}
