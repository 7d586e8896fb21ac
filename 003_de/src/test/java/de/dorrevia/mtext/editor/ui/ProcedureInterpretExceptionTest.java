package de.dorrevia.mtext.editor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * The message of a failed procedure command shows the command line in place of "<cmd>".
 */
class ProcedureInterpretExceptionTest {

    @Test
    void aCommandLineHoldingThePlaceholderIsInsertedOnce() {
        String message = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> new ProcedureInterpretException("Error in <cmd>", "Fehler in <cmd>", "MESSAGE '<cmd>'")
                        .getMessage());
        assertEquals("Error in MESSAGE '<cmd>'", message);
    }
}
