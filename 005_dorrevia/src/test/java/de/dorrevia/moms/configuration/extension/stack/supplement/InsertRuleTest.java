/*
 * Checks that a rule naming supplement A in two places and B once yields two supplement names,
 * each listed once.
 */
package de.dorrevia.moms.configuration.extension.stack.supplement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class InsertRuleTest {

    @Test
    void supplementNamedInTwoGroupsIsListedOnce() throws Exception {
        InsertRule insertRule = new InsertRule("1(A)3b(A;B:2-4b)");

        assertEquals(2, InsertRule.getSupplementNamesFromInsertRule(insertRule, new SupplementExtensionConfiguration()).size());
    }
}
