package de.dorrevia.mtext.editor.util;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class ExtendedEventQueueTest
{
    @Test
    void exitBeforeEnterEndsTheLoop() throws Exception
    {
        // Off the dispatch thread, a worker may finish and call exit() before the caller enters.
        SecondaryLoop loop = ExtendedEventQueue.createSecondaryLoop(null);
        loop.exit();

        Thread caller = new Thread(loop::enter);
        caller.setDaemon(true);
        caller.start();
        caller.join(5000);

        assertFalse(caller.isAlive(), "enter() still blocks after exit()");
    }
}
