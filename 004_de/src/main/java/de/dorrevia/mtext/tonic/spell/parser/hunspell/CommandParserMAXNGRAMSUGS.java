/*
 * Reads the number after MAXNGRAMSUGS and stores it as the maximum count of edit-distance
 * suggestions in the rule set's settings.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell;

import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleSet;

class CommandParserMAXNGRAMSUGS implements CommandParser {
    private final HunspellRuleSet mRuleSet;

    CommandParserMAXNGRAMSUGS(HunspellRuleSet ruleSet) {
        mRuleSet = ruleSet;
    }

    @Override
    public String getName() {
        return "MAXNGRAMSUGS";
    }

    @Override
    public void parseCommand(String... definition) {
        if (definition.length < 2) {
            throw new HunspellParseException("The command is not complete");
        }

        String value = definition[1];
        // A non-numeric value throws NumberFormatException, which HunspellParserAff logs before
        // skipping the line.
        int max = Integer.parseInt(value);
        mRuleSet.getSettings().setMaxEditDistanceSuggestions(max);
    }
}
