package de.dorrevia.mtext.tonic.intobjmap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The int keyed map behind the property registry keeps every key while it grows, including zero
 * and negative keys.
 */
class IntObjMapTest {

    @Test
    void keepsAllKeysWhileGrowing() {
        IntObjMap map = new IntObjMapArray(2, 0.75f);
        for (int key = -500; key <= 500; key++) {
            map.put(key * 7919, "v" + key);
        }

        assertEquals(1001, map.size());
        for (int key = -500; key <= 500; key++) {
            assertEquals("v" + key, map.get(key * 7919));
        }
        assertNull(map.get(1));
    }
}
