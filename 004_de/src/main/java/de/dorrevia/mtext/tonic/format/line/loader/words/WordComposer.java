/*
 * Collects the characters of the current word in one reusable buffer; addChar reports whether a
 * word has just been completed.
 */
package de.dorrevia.mtext.tonic.format.line.loader.words;

public class WordComposer {

    public enum WordLoadingStatus {
        CONTINUE,
        WORD_IS_AVAILABLE,
        SPECIAL_CHAR_NOT_ADDED
    }

    private final StringBuilder mWord = new StringBuilder();

    WordComposer() {
        // Prevent outside instantiation
    }

    WordLoadingStatus addChar(final char c) {
        mWord.append(c);
        // Only a plain space completes a word, and it stays in the buffer. Example: 'a', 'b', ' '
        // yield CONTINUE, CONTINUE, WORD_IS_AVAILABLE, with length 3.
        if (c == ' ') {
            return WordLoadingStatus.WORD_IS_AVAILABLE;
        } else {
            return WordLoadingStatus.CONTINUE;
        }
    }

    StringBuilder getWord() {
        // Hands out the buffer itself, so changes made by a caller alter this composer's word.
        return mWord;
    }

    int getWordLength() {
       return mWord.length();
    }

    void clear() {
       mWord.setLength(0);
    }
}
