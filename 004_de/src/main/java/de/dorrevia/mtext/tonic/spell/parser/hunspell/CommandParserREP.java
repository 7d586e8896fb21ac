/*
 * Collects REP find/replace pairs into a private MappingConfigBuilder and, after the *.aff file is
 * loaded, merges them into the rule set's suggesting mapping. The first REP line is only checked
 * for a second token and then skipped. Every later line must carry both a find string and a
 * replace string.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell;

import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleSet;
import de.dorrevia.mtext.tonic.spell.storage.MappingConfig;
import de.dorrevia.mtext.tonic.spell.storage.MappingConfigBuilder;

class CommandParserREP implements CommandParser {
    /**
     * Set in the constructor.
     */
    private final HunspellRuleSet mRuleSet;

    private final MappingConfigBuilder mConfigBuilder;

    private boolean mFirst = true;

    CommandParserREP(HunspellRuleSet ruleSet) {
        this.mRuleSet = ruleSet;
        this.mConfigBuilder = MappingConfigBuilder.builder();

        // Deferred until onAffLoaded, so all REP lines are in the builder before the merge into
        // the mapping that MAP's callback also updates.
        mRuleSet.addOnAffLoaded(() -> {
            MappingConfig oldConfig = mRuleSet.getSettings().getSuggestingMapping();
            MappingConfig newConfig = mConfigBuilder.build();
            MappingConfig merge = MappingConfigBuilder.merge(oldConfig, newConfig);
            mRuleSet.getSettings().setSuggestingMapping(merge);
        });
    }

    @Override
    public String getName() {
        return "REP";
    }

    @Override
    public void parseCommand(String... definition) {
        if (mFirst) {
            if (definition.length < 2) {
                throw new HunspellParseException("The command is not complete");
            }

            mFirst = false;
        } else {
            if (definition.length < 3) {
                throw new HunspellParseException("The command is not complete");
            }

            String find = definition[1];
            String replace = parseReplacement(definition[2]);
            mConfigBuilder.map(find, replace);
        }
    }

    private String parseReplacement(String subText) {
        // An underscore stands for a space in the replacement, so "a_lot" becomes "a lot". The
        // find string is kept exactly as written.
        return subText.replace('_', ' ');
    }
}
