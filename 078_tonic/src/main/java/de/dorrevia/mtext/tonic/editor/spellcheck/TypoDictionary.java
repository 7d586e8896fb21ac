/*
 * Batches spell-check requests for one language and hands them to native code in groups. checkWord
 * only records the word and starts a 1 ms repeating timer, returning PENDING. When the timer
 * fires, each buffered word is copied into a JavaScript array and passed to nativeCheckWords, then
 * the buffer is cleared and the timer cancelled. Results are not returned by these Java methods.
 */
package de.dorrevia.mtext.tonic.editor.spellcheck;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArrayString;
import com.google.gwt.user.client.Timer;

import de.dorrevia.mtext.tonic.data.Language;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A dictionary implementation delegating the checks to native code.
 */
public final class TypoDictionary implements Dictionary
{
    private final String mLanguage;
    /**
     * Being a set, a word checked repeatedly within one batch is sent once.
     */
    private final Set<String> mBuffer = new HashSet<>();
    private Timer mTimer = new DictionaryBufferTimer();

    public TypoDictionary(final String language)
    {
        mLanguage = language;
    }

    @Override
    public SpellCheckResult checkWord(final String word)
    {
        mBuffer.add(word);

        // The timer is started only once per batch, so words added before it fires join the same
        // batch.
        if (! mTimer.isRunning())
            mTimer.scheduleRepeating(1);

        return SpellCheckResult.PENDING;
    }

    private native void nativeCheckWord(String word, String language);

    @Override
    public String[] suggestCorrections(final String misspelledWord)
    {
        nativeSuggestCorrections(misspelledWord, mLanguage);
        // Always returns null; the native call receives the word and the language.
        return null;
    }

    private native void nativeSuggestCorrections(String word, String language);

    @Override
    public Language getLanguage()
    {
        return Language.fromString(mLanguage);
    }

    private void checkBuffer()
    {
        if (! mBuffer.isEmpty())
        {
            JsArrayString array = JavaScriptObject.createArray(mBuffer.size()).cast();
            Iterator<String> iterator = mBuffer.iterator();
            for (int i=0; i<mBuffer.size(); i++)
                array.set(i, iterator.next());

            nativeCheckWords(mLanguage, array);
            mBuffer.clear();
            mTimer.cancel();
        }
    }

    private native void nativeCheckWords(String language, JavaScriptObject words);

    private class DictionaryBufferTimer extends Timer
    {
        @Override
        public void run()
        {
            checkBuffer();
        }
    }
}
