/*
 * Fills the output conversion table in the settings from OCONV lines, where the two arguments
 * after the command map the first string to the second.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell;

import de.dorrevia.mtext.tonic.spell.Settings;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleSet;

class CommandParserOCONV implements CommandParser {
    private final HunspellRuleSet mRuleSet;

    private boolean mFirst = true;

    CommandParserOCONV(HunspellRuleSet ruleSet) {
        mRuleSet = ruleSet;
    }

    @Override
    public String getName() {
        return "OCONV";
    }

    @Override
    public void parseCommand(String... definition) {
        if (definition.length < 2) {
            throw new HunspellParseException("The command is not complete");
        }

        // The first OCONV line needs only one argument and is skipped. Only later lines, which
        // need two, add entries.
        if (mFirst) {
            mFirst = false;
        } else {
            if (definition.length < 3) {
                throw new HunspellParseException("The command is not complete");
            }

            Settings settings = mRuleSet.getSettings();
            settings.getOutputConversionTable().put(definition[1], definition[2]);
        }
    }
}
