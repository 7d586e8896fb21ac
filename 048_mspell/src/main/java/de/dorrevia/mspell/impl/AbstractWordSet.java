package de.dorrevia.mspell.impl;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Abstract implementation of a dictionary.
 */
public abstract class AbstractWordSet implements WordSet {

    @Override
    public SortedSet<WeightedSuggestion> getSortedSuggestions(String word, Comparator<WeightedSuggestion> sortOrder) {
        LevenshteinDistance ld = new LevenshteinDistance(word, getMaxWordLength());

        // minimum similarity a word needs to become a suggestion
        float similarity = ld.getSimilarity();

        // collect all words that are at least as similar as the minimum similarity
        SortedSet<WeightedSuggestion> result = new TreeSet<>(sortOrder);
        // Every word of the set is scored against the input. Suggestions that sortOrder ranks as
        // equal collapse into one, because a TreeSet keeps only one of them.
        for (String str : this) {
            float sim = ld.similarity(str);
            if (sim >= similarity) {
                result.add(new WeightedSuggestion(sim, str));
            }
        }
        return result;
    }
}
