/*
 * Spell checker singleton that defers suggestion requests while the native side reports itself
 * busy. Requests made while busy are pushed on a stack and null is returned, and checkRequestStack
 * later retries the most recent one once the native side is idle. Failures named by a command
 * string are routed to the word-check or suggestion failure events.
 */
package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.data.Language;

import java.util.Stack;

/**
 * A spell checker delegating the checks to native code.
 */
public class TypoSpellChecker extends DefaultSpellChecker
{
    private static TypoSpellChecker INSTANCE;
    private final Stack<SpellCheckRequestKey> mSuggestRequests = new Stack<SpellCheckRequestKey>();

    private TypoSpellChecker(DictionaryProvider dictionaryProvider)
    {
        super(dictionaryProvider);
        // Native initialization runs only after the superclass constructor has completed.
        init();
    }

    @Override
    public String[] suggestCorrections(final Language language, final String misspelledWord)
            throws SpellCheckException
    {
        if (isBusy())
        {
            mSuggestRequests.push(new SpellCheckRequestKey(misspelledWord, language));
            return null;
        }
        else
            return super.suggestCorrections(language, misspelledWord);
    }

    private native void init();

    private native boolean isBusy();

    private void checkRequestStack()
    {
        // Only one request is retried per call, last in first out; if the retry throws, the key is
        // pushed back so it is kept.
        if (! isBusy() && ! mSuggestRequests.isEmpty())
        {
            SpellCheckRequestKey key = mSuggestRequests.pop();
            try
            {
                suggestCorrections(key.getLanguage(), key.getWord());
            }
            catch (SpellCheckException e)
            {
                mSuggestRequests.push(key);
            }
        }
    }

    private void fireRequestFailed(final Language language, final String command, final String message)
    {
        if (command != null)
        {
            // Any command starting with check reports a word-check failure, and only the exact
            // command suggest reports a suggestion failure; null or other commands are ignored.
            if (command.startsWith("check"))
                fireWordCheckFailed(language, message);
            else if ("suggest".equals(command))
                fireCorrectionsSuggestingFailed(language, message);
        }
    }

    public static TypoSpellChecker get(DictionaryProvider dictionaryProvider)
    {
        // The provider is used only on the first call; later calls return the existing instance
        // whatever provider they pass.
        if (INSTANCE == null)
            INSTANCE = new TypoSpellChecker(dictionaryProvider);
        return INSTANCE;
    }
}
