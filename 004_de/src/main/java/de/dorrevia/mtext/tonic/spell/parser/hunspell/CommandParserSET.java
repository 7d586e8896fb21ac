/*
 * Checks that the SET encoding in the *.aff file matches the charset the rule set was created
 * with.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell;

import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleSet;

class CommandParserSET implements CommandParser {
    private final HunspellRuleSet mRuleSet;

    CommandParserSET(HunspellRuleSet ruleSet) {
        mRuleSet = ruleSet;
    }

    @Override
    public String getName() {
        return "SET";
    }

    @Override
    public void parseCommand(String... definition) {
        if (definition.length < 2) {
            throw new HunspellParseException("The command is not complete");
        }

        String parsedEncoding = definition[1];
        // Case is ignored, so "utf-8" matches "UTF-8". On a mismatch the exception passes through
        // HunspellParserAff, and HunspellParser.load then reparses with the named encoding.
        if (!mRuleSet.getEncoding().equalsIgnoreCase(parsedEncoding)) {
            throw new HunspellEncodingException(parsedEncoding);
        }
    }
}
