/*
 * Checks that removing a value under a key that does not hold it leaves the map unchanged.
 */
package de.dorrevia.mtext.tonic.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ListMapTest {

    @Test
    void removeUnderKeyThatDoesNotHoldTheValueKeepsIt() {
        ListMap<String, String> map = new ListMap<>();
        map.add("a", "x");

        // The key "b" was never added, so nothing is removed from "a".
        map.remove("b", "x");

        assertEquals(1, map.size());
        assertEquals(List.of("x"), map.get("a"));
    }
}
