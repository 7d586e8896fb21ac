/*
 * Prefix rule whose derived words may also go through suffix rules of the same entry, provided
 * both this rule and the suffix rule are combineable.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell.rule;

public class HunspellRulePFX extends HunspellRuleAffix {

    public HunspellRulePFX(String code, boolean combineable, HunspellSubRule[] subRules) {
        super(code, combineable, subRules);
    }

    @Override
    boolean canBeCombinedWith(HunspellRule rule) {
        // SFX can be applied after PFX
        return (rule instanceof HunspellRuleSFX && ((HunspellRuleAffix) rule).isCombineable());
    }
}
