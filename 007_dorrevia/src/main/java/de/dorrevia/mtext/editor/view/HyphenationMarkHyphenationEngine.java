package de.dorrevia.mtext.editor.view;

import java.util.Locale;

/**
 * Decorator object to a general hyphenation engine implementing hyphenation
 * marks. The characters of a word must be checked to figure
 * out, if user marked the word with explict hyphens.
 * 
 * It returns all positions of that marks immediately, if
 * there are any.
 */
public class HyphenationMarkHyphenationEngine implements HyphenationEngine
{
    /**
     * Most mark positions stored per word; further marks are ignored.
     */
    private static final int HYP_MAX_COUNT = 64;

    HyphenationEngine mEngine;

    private boolean mHaveResult;
    private int mHyphenCount;
    private int[] mHyphens = new int[HYP_MAX_COUNT];
    /**
     * One shared result: every getHyphenation call overwrites its data, so a returned result is
     * only valid until the next call.
     */
    HyphenationMarkHyphenationResult mResult = new HyphenationMarkHyphenationResult();
    
    /**
     * Creates a new instance based on a given
     * hyphenation engine.
     * 
     * @param engine The underlying hyphenation object to pass
     *      all requests to if no user given hyphens have been
     *      found.
     */
    public HyphenationMarkHyphenationEngine(HyphenationEngine engine)
    {
        mEngine = engine;
    }
    
    /**
     * Checks the word, if user defined hyphenation marks are present
     * at specific positions. If user given hyphen are found, these
     * are used, and the other hyphenation engine is not called.
     * 
     * @param language The language to be used.
     * @param word The word to determine the hyphenation for.
     * @return An object supporting access to the hyphenation
     *      positions - null if none.
     */
    @Override
    public HyphenationResult getHyphenation(Locale language, String word)
    {
        processWord(word);
        // Marks, or the forbidding character, take precedence; the wrapped engine is then not
        // asked.
        if (mHaveResult)
            return mResult;
        if (mEngine != null)
            return mEngine.getHyphenation(language, word);
        return null;
    }
    
    /**
     * Returns the timestamp, when the spell engine was loaded last.
     * 
     * @return The timestamp in milliseconds
     */
    @Override
    public long getLastSpellLoadTimestamp()
    {
        return mEngine == null ? 0 : mEngine.getLastSpellLoadTimestamp();
    }
    
    private void processWord(String word)
    {
        // Check for special hyphen-forbidding character at the start - if found, no hyphenation points
        // Else collect hyphen characters up to 64
        mHaveResult = false;
        mHyphenCount = 0;
        // An empty word yields no result and goes to the wrapped engine.
        if (word.length() > 0)
        {
            char c = word.charAt(0);
            
            // Only checked at index 0. Here the result is non-null with count 0, which still
            // blocks the wrapped engine.
            if ('\uf022' == c)  // None hyphenation points allowed
            {
                mHaveResult = true;
                return;
            }
            
            for (int i=0;i<word.length();++i)
            {
                c = word.charAt(i);
                if ('\uf021' == c) // Hyphen found, remember its position
                {
                    // Stores the mark's own index; by the HyphenationEngine rule the break falls
                    // between word[i-1] and the mark.
                    mHyphens[mHyphenCount] = i;
                    ++mHyphenCount;
                    mHaveResult = true;
                    // Hyphens beyond this limit are ignored
                    if (mHyphenCount >= HYP_MAX_COUNT)
                        return;
                }
            }
            
            // If we found any hyphen in this word we have a result now
            // If we found none, we have no result - since we can't hyphenate here
        }
    }
    
    public class HyphenationMarkHyphenationResult implements HyphenationResult
    {
        /** {@inheritDoc} */
        @Override
        public int getCount()
        {
            // mHyphenCount never exceeds the array length, because processWord stops at
            // HYP_MAX_COUNT.
            return Math.min(mHyphenCount, mHyphens.length);
        }

        /** {@inheritDoc} */
        @Override
        public int getPosition(int index)
        {
            // No bounds check; callers must keep index below getCount().
            return mHyphens[index];
        }
        
        /** {@inheritDoc} */
        @Override
        public void shift(int index)
        {
            for (int i=0;i<mHyphens.length;++i)
            {
                if (mHyphens[i] >= index)
                    ++mHyphens[i];
            }
        }
    }
}
