package de.dorrevia.mtext.tonic.spell;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Spell-check rules are compiled with their dashes taken literally.
 */
class PatternFactoryTest {

    @Test
    void aRuleWithSeveralDashesMatchesItsWord() {
        assertTrue(PatternFactory.compile("^E-Mail-Adresse$").findFirst("E-Mail-Adresse"));
    }
}
