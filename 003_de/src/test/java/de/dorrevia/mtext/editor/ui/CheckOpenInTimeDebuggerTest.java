package de.dorrevia.mtext.editor.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The open-in-time check ends a load that runs too long; a reset before the next load starts it
 * afresh.
 */
class CheckOpenInTimeDebuggerTest {

    @Test
    void theLoadAfterAResetIsNotEndedByTheLoadBefore() throws Exception {
        CheckOpenInTimeDebugger debugger = new CheckOpenInTimeDebugger(null, null, 1000);
        Thread.sleep(1100);
        debugger.waitForResume(null);
        assertTrue(debugger.isTerminated());

        debugger.reset();
        debugger.waitForResume(null);
        assertFalse(debugger.isTerminated());
    }
}
