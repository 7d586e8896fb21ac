package de.dorrevia.mspell.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a 'enforce case' blacklist entry. Internally, this is implemented as a special form of
 * forbidden phrase whose only suggestion is the phrase itself.
 */
public class BlacklistEnforceCaseEntry extends BlacklistPhraseEntry {

    BlacklistEnforceCaseEntry(List<String> phraseWords) {
        super(phraseWords, calculateSuggestions(phraseWords));
    }

    /**
     * Joins the words with single spaces into the only suggestion. Example: [New, York] gives the
     * single suggestion "New York", so only the enforced spelling is offered.
     */
    private static List<String> calculateSuggestions(List<String> phraseWords) {
        // calculate words of the list concatenated with separation character.
        StringBuilder sb = new StringBuilder(256);
        for (String word : phraseWords) {
            if (sb.length() != 0) {
                sb.append(' ');
            }
            sb.append(word);
        }
        List<String> result = new ArrayList<>(1);
        result.add(sb.toString());
        return result;
    }
}
