/*
 * Checks that InsertionPointRulesFactory.read parses a rules document from a stream. It also
 * checks that rules are marked as not cacheable when a query atom's value is a $ reference.
 */
package de.dorrevia.mtext.editor.model;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import de.dorrevia.mtext.resource.DocumentName;

/**
 * Reading insertion point rules files, as the rules cache gets them.
 */
class InsertionPointRulesFactoryTest {

    @Test
    void rulesWhoseQueryUsesAParameterAreNotCached() throws Exception {
        // The smallest nesting that holds one query atom, rules > modelQuery > queryAnd >
        // queryAtom; only the value "$customer" refers to a parameter.
        String xml = "<rules><modelQuery><queryAnd>"
            + "<queryAtom name=\"type\" operator=\"Equal\" value=\"$customer\"/>"
            + "</queryAnd></modelQuery></rules>";

        InsertionPointRules rules = new InsertionPointRulesFactory().read(new DocumentName("/rules/a.xml"),
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        assertFalse(rules.isCacheable());
    }
}
