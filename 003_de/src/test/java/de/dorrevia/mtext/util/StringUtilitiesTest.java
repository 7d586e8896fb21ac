package de.dorrevia.mtext.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class StringUtilitiesTest
{
    @Test
    void aLoneCrAndALaterLfEachEndALine()
    {
        assertEquals(List.of("a", "b", "c"), StringUtilities.splitLines("a\rb\nc"));
    }
}
