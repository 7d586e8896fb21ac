/*
 * Suffix variant of the shared affix command parser. CommandParserAbstractAffix does the line
 * parsing and calls the two factory methods here to build suffix sub-rules and the suffix rule
 * that groups them.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell;

import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRule;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleSFX;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleSet;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellSubRule;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellSubRuleSFX;

class CommandParserSFX extends CommandParserAbstractAffix {
    CommandParserSFX(HunspellRuleSet ruleSet) {
        super(ruleSet);
    }

    @Override
    public String getName() {
        return "SFX";
    }

    @Override
    protected HunspellSubRule createSubRule(String flags, String subText, String replaceSubText,
                                               String additionalText) {
        // Each argument is passed unchanged to the suffix sub-rule.
        return new HunspellSubRuleSFX(flags, subText, replaceSubText, additionalText);
    }

    @Override
    protected HunspellRule createRule(String flag, boolean combineable, HunspellSubRule[] subRules) {
        // Wraps the flag, its combineable setting and the sub-rules into a single suffix rule.
        return new HunspellRuleSFX(flag, combineable, subRules);
    }
}
