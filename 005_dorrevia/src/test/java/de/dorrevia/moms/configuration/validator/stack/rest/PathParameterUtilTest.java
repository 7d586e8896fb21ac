/*
 * Checks that resolvePathParameters replaces each {name} placeholder with the value its function
 * returns, copying '$' and backslash characters literally.
 */
package de.dorrevia.moms.configuration.validator.stack.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PathParameterUtilTest {

    @Test
    void valueWithDollarAndBackslashIsInsertedAsIs() throws Exception {
        // The Java literal "a\\b" is three characters: a, one backslash, b.
        assertEquals("/prices/5$/a\\b",
                PathParameterUtil.resolvePathParameters("/prices/{price}/{dir}", name -> name.equals("price") ? "5$" : "a\\b"));
    }
}
