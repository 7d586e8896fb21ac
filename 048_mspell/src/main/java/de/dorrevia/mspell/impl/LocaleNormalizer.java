package de.dorrevia.mspell.impl;

import java.util.List;

/**
 * Interface for classes that normalize words. Word normalization is intended to manage the
 * variations of word forms like apostrophes in French that may be typed in various ways. A
 * locale specific normalizer may always remove the locality specific parts so that the
 * remaining parts can be checked. A normalizer may return a list containing several entries,
 * so that a word with e.g. several apostrophes can be parsed correctly.
 */
public interface LocaleNormalizer {

    /**
     * Applies all needed locale specific normalizations to the given word.
     * @param word The word to normalize. Must not be null. Is not modified.
     * @return A list of normalized words. May be empty.
     */
    List<String[]> normalizeLocaleSpecific(final String word);
}
