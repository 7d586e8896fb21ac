/*
 * Checks that VirtualGroupItems compares its ids as a set but keeps their order for the written
 * form.
 */
package de.dorrevia.mtext.workbench.common.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class VirtualGroupItemsTest {

    @Test
    void equalsIgnoresOrderWithoutReorderingTheIds() {
        VirtualGroupItems a = new VirtualGroupItems(Arrays.asList("c", "a", "b"));
        VirtualGroupItems b = new VirtualGroupItems(Arrays.asList("b", "c", "a"));

        assertTrue(a.equals(b));
        // The ids are saved in their insertion order.
        assertEquals("c,a,b", a.getIdsInWritableFormat());
        assertEquals("b,c,a", b.getIdsInWritableFormat());
        // A hash set holding a can find b only if ids in another order give the same hash code.
        assertTrue(new HashSet<VirtualGroupItems>(Arrays.asList(a)).contains(b));
    }
}
