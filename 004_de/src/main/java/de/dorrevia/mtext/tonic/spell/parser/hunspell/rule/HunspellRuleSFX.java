package de.dorrevia.mtext.tonic.spell.parser.hunspell.rule;

/**
 * A suffix is always the last step of a combination.
 */
public class HunspellRuleSFX extends HunspellRuleAffix {

    public HunspellRuleSFX(String code, boolean combineable, HunspellSubRule[] subRules) {
        super(code, combineable, subRules);
    }

    @Override
    boolean canBeCombinedWith(HunspellRule rule) {
        // no further rule is applied after a SFX
        return false;
    }
}
