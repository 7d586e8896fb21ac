package de.dorrevia.mtext.editor.model;

import de.dorrevia.mspell.MSpellBlacklistResult;

import java.util.List;
import java.util.Locale;

/**
 * Spell-checking backend queried per locale; registered listeners are told when its exception list
 * changes.
 */
public interface SpellcheckerEngine {
    boolean isInitialized();

    SpellcheckerResult checkWord(Locale language, String word, boolean ignoreCase, boolean withSuggestions);

    /**
     * Takes the checkWord result already obtained for the same word.
     */
    List getSuggestions(Locale language, String word, boolean ignoreCase, SpellcheckerResult checkWordResult);

    Locale[] getInstalledLanguages();

    void addLocalyIgnored(Locale language, String sword);

    boolean isAbbreviation(Locale language, String text);

    /**
     * Registered listeners receive exceptionListUpdated calls.
     */
    void addSpellcheckerEngineListener(SpellcheckerEngineListener exceptionListListener);

    void removeSpellcheckerEngineListener(SpellcheckerEngineListener exceptionListListener);

    boolean isBlackListEmpty(Locale language);

    /**
     * Checks for blacklisted words.
     * 
     * @param language
     *            Language.
     * @param text
     *            Text.
     * @param ignoreCase
     *            Do we ignore case?
     * @return Result of check operation.
     */
    List<MSpellBlacklistResult> checkForBlacklistedWords(Locale language, String text, boolean ignoreCase);

    /**
     * Returns true if given word is ignored locally.
     * 
     * @param language
     *            Language.
     * @param word
     *            Word.
     * @return True if given word is ignored locally.
     */
    boolean isLocalyIgnored(Locale language, String word);
}
