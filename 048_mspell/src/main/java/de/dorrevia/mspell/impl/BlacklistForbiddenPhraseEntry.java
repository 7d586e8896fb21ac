package de.dorrevia.mspell.impl;

import java.util.List;

/*
 * This class represents a blacklist entry for 'forbidden phrases'.
 */
public class BlacklistForbiddenPhraseEntry extends BlacklistPhraseEntry {

    /**
     * suggestions may be null. The base class turns that into an empty list.
     */
    BlacklistForbiddenPhraseEntry(List<String> phraseWords, List<String> suggestions) {
        super(phraseWords, suggestions);
    }
}
