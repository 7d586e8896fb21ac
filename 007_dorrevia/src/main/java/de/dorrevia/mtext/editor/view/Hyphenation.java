package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.model.Letter;
import de.dorrevia.mtext.editor.model.ModelElement;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Class to calculate the hyphenation of a given word.
 */
public class Hyphenation
{
    /**
     * Null when there is no engine or the engine found nothing; getCount then returns 0.
     */
    private HyphenationResult mPositions = null;
    private final HyphenationEngine mEngine;
    /**
     * Reused for every word, so one instance handles one word at a time.
     */
    private final StringBuffer mCurrentWord = new StringBuffer();
    private boolean mShiftedPositions;
    
    /**
     * Creates a new hyphenation instance based on the given engine.
     * @param engine The underlying hyphenation engine used to determine
     *      valid hyphenation positions.
     */
    public Hyphenation(HyphenationEngine engine)
    {
        mEngine = engine;
    }
    
    /**
     * Sets the word, for which hyphenation positions are to be determined.
     * @param letters A sequence of views belonging to one word
     * @param locale The language to be used to hyphenate the word
     */
    void setWord(ArrayList letters, Locale locale)
    {
        if (mEngine != null)
        {
            String word = getWord(letters);
            // getWord must run first; it sets mShiftedPositions, which is read on the next line.
            mPositions = mEngine.getHyphenation(locale, word);
            // Engine positions index the letters-only string. Each non-letter view shifts them so
            // they index the view list instead.
            if (mShiftedPositions && mPositions != null && mPositions.getCount() > 0)
                shiftPositions(letters);
        }
        else
        {
            mPositions = null;
        }
    }
    
    private String getWord(ArrayList word)
    {
        mCurrentWord.setLength(0);
        mShiftedPositions = false;
        final int cnt = word.size();
        for (int i=0;i<cnt;++i)
        {
            View v = (View) word.get(i);
            if (v instanceof GlyphView)
            {
                Letter l = (Letter) v.getElement();
                char c = l.getCharacter();
                // A space glyph ends the word; views after it add nothing to the string.
                if (c == ' ')
                    break;
                mCurrentWord.append(c);
            }
            else if (v instanceof HyphenationMarkView)
            {
                ModelElement m = v.getElement();
                char c = m.getCharacter();
                mCurrentWord.append(c);
            }
            else
            {
                // Adds no character, but its presence means positions must be shifted afterwards.
                mShiftedPositions = true;
            }
        }
        return mCurrentWord.toString();
    }

    private void shiftPositions(ArrayList word)
    {
        final int cnt = word.size();
        for (int i=0;i<cnt;++i)
        {
            View v = (View) word.get(i);
            if (!(v instanceof GlyphView) && !(v instanceof HyphenationMarkView))
                mPositions.shift(i);
        }
    }
    
    /**
     * @return The number of hyphenation positions
     */
    int getCount()
    {
        return mPositions == null ? 0 : mPositions.getCount();
    }

    /**
     * @param index The index of the hyphenation position 0,..,getCount()-1
     * @return The position of the respective hyphenation.
     */
    int getPosition(int index)
    {
        // Checked here so a null result raises IndexOutOfBoundsException, not a
        // NullPointerException.
        if (index < 0 || index >= getCount())
            throw new IndexOutOfBoundsException("Hyphenation index out of bounds: " + index);    
        return mPositions.getPosition(index);
    }
    
}
