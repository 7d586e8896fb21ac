/*
 * Checks that terminate discards idle instances: one returned before terminate is expected not to
 * be handed out by a later borrowInstance.
 */
package de.dorrevia.mtext.util;

import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;

class PoolTest {

    @Test
    void anInstanceClosedByTerminateIsNotHandedOutAgain() {
        Pool<Object> pool = new Pool<>(Object::new);
        Object idle = pool.borrowInstance();
        pool.returnInstance(idle);
        pool.terminate();

        assertNotSame(idle, pool.borrowInstance());
    }
}
