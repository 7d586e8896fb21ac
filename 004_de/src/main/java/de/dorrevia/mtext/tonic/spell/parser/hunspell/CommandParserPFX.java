/*
 * Prefix variant of the shared affix command parser. CommandParserAbstractAffix does the line
 * parsing and calls the two factory methods here to build prefix sub-rules and the prefix rule
 * that groups them.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell;

import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRule;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRulePFX;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleSet;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellSubRule;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellSubRulePFX;

class CommandParserPFX extends CommandParserAbstractAffix {
    CommandParserPFX(HunspellRuleSet ruleSet) {
        super(ruleSet);
    }

    @Override
    public String getName() {
        return "PFX";
    }

    @Override
    protected HunspellSubRule createSubRule(String flags, String subText, String replaceSubText,
                                               String additionalText) {
        // Each argument is passed unchanged to the prefix sub-rule.
        return new HunspellSubRulePFX(flags, subText, replaceSubText, additionalText);
    }

    @Override
    protected HunspellRule createRule(String flag, boolean combineable, HunspellSubRule[] subRules) {
        // Wraps the flag, its combineable setting and the sub-rules into a single prefix rule.
        return new HunspellRulePFX(flag, combineable, subRules);
    }
}
