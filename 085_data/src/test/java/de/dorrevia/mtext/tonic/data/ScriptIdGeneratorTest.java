/*
 * Checks that a user-name script ID gets a prefix and "@" just as a parameter ID does, with the
 * path "a/b" written as "a.b".
 */
package de.dorrevia.mtext.tonic.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ScriptIdGeneratorTest {

    @Test
    void userNameIsPrefixedLikeParamName() {
        assertEquals("p@0@a.b", ScriptIdGenerator.genScriptIdWithParam("a/b", "p"));
        assertEquals("user@u@a.b", ScriptIdGenerator.genScriptIdUserName("a/b", "u"));
    }
}
