/*
 * Collects character equivalence groups from MAP lines of the *.aff file into a private
 * MappingConfigBuilder and, once the whole *.aff file has been read, merges them into the rule
 * set's suggesting mapping. parseCommand skips the first MAP line and turns each later one into a
 * set of single characters or bracketed strings, which it hands to the builder.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell;

import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleSet;
import de.dorrevia.mtext.tonic.spell.storage.MappingConfig;
import de.dorrevia.mtext.tonic.spell.storage.MappingConfigBuilder;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Command MAP.
 */
class CommandParserMAP implements CommandParser {

    /**
     * Set in the constructor.
     */
    private final HunspellRuleSet mRuleSet;

    /**
     * Accumulates the groups from all MAP lines; it is read only in the onAffLoaded callback.
     */
    private final MappingConfigBuilder mConfigBuilder;

    private boolean mFirst = true;

    CommandParserMAP(HunspellRuleSet ruleSet) {
        this.mRuleSet = ruleSet;
        this.mConfigBuilder = MappingConfigBuilder.builder();

        // Deferred until onAffLoaded, so every MAP line is already in the builder before it is
        // merged with the mapping already in settings, which REP's callback updates the same way.
        mRuleSet.addOnAffLoaded(new Runnable() {
            @Override
            public void run() {
                MappingConfig oldConfig = mRuleSet.getSettings().getSuggestingMapping();
                MappingConfig newConfig = mConfigBuilder.build();
                MappingConfig merge = MappingConfigBuilder.merge(oldConfig, newConfig);
                mRuleSet.getSettings().setSuggestingMapping(merge);
            }
        });
    }

    @Override
    public String getName() {
        return "MAP";
    }

    @Override
    public void parseCommand(String... commands) {
        if (commands.length < 2) {
            throw new HunspellParseException("The command is not complete");
        }

        // The first MAP line is only checked for a second token and then skipped.
        if (mFirst) {
            mFirst = false;
        } else {
            processGroup(commands[1]);
        }
    }

    /**
     * Processes a single "group".
     */
    private void processGroup(String group) {
        Set<String> characters = parse(group);
        mConfigBuilder.equivalents(characters.toArray(new String[characters.size()]));
    }

    /**
     * Example: "a(ae)ä" yields {"a", "ae", "ä"}. A repeated entry keeps its first position, and an
     * unclosed '(' throws.
     */
    private Set<String> parse(String group) {
        Set<String> result = new LinkedHashSet<>(4);
        StringBuilder sb = new StringBuilder(4);
        boolean brackets = false;
        for (int i = 0; i < group.length(); i++) {
            char c = group.charAt(i);
            if (brackets) {
                if (c == ')') {
                    result.add(sb.toString());
                    sb.setLength(0);
                    brackets = false;
                } else {
                    sb.append(c);
                }
            } else {
                if (c == '(') {
                    brackets = true;
                } else {
                    result.add(String.valueOf(c));
                }
            }
        }

        if (brackets) {
            throw new HunspellParseException("Missing ')'");
        }

        return result;
    }
}
