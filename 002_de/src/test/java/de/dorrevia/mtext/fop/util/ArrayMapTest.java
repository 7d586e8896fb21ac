/*
 * Checks that putting an existing key again, through put or putAll, replaces its entry in values()
 * rather than adding a second one.
 */
package de.dorrevia.mtext.fop.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The value list holds exactly the values the map holds.
 */
class ArrayMapTest {

    @Test
    void aReplacedValueLeavesTheValueList() {
        ArrayMap<String, Integer> map = new ArrayMap<>();
        map.put("a", 1);
        map.put("a", 2);
        assertEquals(List.of(2), map.values());

        map.putAll(Map.of("a", 3));
        assertEquals(List.of(3), map.values());
    }
}
