/*
 * Turns a marker command such as FORBIDDENWORD or NOSUGGEST into a HunspellRuleMarker. That rule
 * binds the flag given as the first argument to this parser's marker and is added to the rule set.
 * Each instance serves one marker.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell;

import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellMarker;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRule;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleMarker;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleSet;

/**
 * A command that adds a marker rule for a particular marker.
 */
class CommandParserMarker implements CommandParser {
    private final HunspellRuleSet mRuleSet;

    private final HunspellMarker mMarker;

    CommandParserMarker(HunspellRuleSet ruleSet, HunspellMarker marker) {
        mRuleSet = ruleSet;
        mMarker = marker;
    }

    @Override
    public String getName() {
        // The enum constant's name doubles as the command keyword, so it is the key
        // HunspellParserAff registers this parser under.
        return mMarker.name();
    }

    @Override
    public void parseCommand(String... definition) {
        if (definition.length < 2) {
            throw new HunspellParseException("The command is not complete");
        }

        String ruleName = definition[1];
        HunspellRule rule = new HunspellRuleMarker(ruleName, mMarker);
        mRuleSet.addRule(rule);
    }
}
