/*
 * Splits a word at one line-break position for a given language, using hyphenation trees that are
 * loaded lazily from the loader service and cached per language. Both isHyphenable and hyphenate
 * first honour caller-supplied preferred break indices; otherwise checkLanguageLoaded fills the
 * cache before the tree is read. hyphenate splits the word at explicit hyphens and non-breaking
 * spaces, runs the tree over each segment, and keeps the rightmost break not beyond maxBreakIndex.
 * refreshHyphenationLanguageTree drops cached entries so the next lookup loads them again.
 */
package de.dorrevia.mtext.tonic.resource.hyphenation;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.utils.shared.Chars;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.Hyphenation;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationTree;
import de.dorrevia.mtext.tonic.view.proptypes.CharIndices;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The <code>HyphenationManager</code> loads and keeps all hyphenations of the application.
 */
public class HyphenationManager implements Hyphenator
{
    private static final int DEFAULT_HYPHEN_BEFORE = 2;
    private static final int DEFAULT_HYPHE_AFTER = 2;
    /**
     * A key mapped to null means nothing is available for that language; containsKey tells this
     * apart from "not yet loaded", so a missing language is not requested again.
     */
    private final Map<Language,HyphenationTree> mHyphenationTree = new HashMap<Language,HyphenationTree>();
    private final HyphenationLoaderService mHyphenationService;
    
    /**
     * The service may be null; checkLanguageLoaded then caches null for every language.
     */
    public HyphenationManager(HyphenationLoaderService hyphenationService) 
    {
        mHyphenationService = hyphenationService;
    }

	public HyphenationLoaderService getHyphenationService()
	{
		return mHyphenationService;
	}

	public void addHyphenationTree(Language language, HyphenationTree hyphenationTree)
    {
        mHyphenationTree.put(language, hyphenationTree);
    }

	/**
	 * Preferred indices decide alone; otherwise a tree is required, so a language with no tree is
	 * never hyphenable here.
	 */
	public boolean isHyphenable(Language language,
	                            String word,
	                            int maxBreakIndex,
	                            CharIndices prefferedBreakIndicies)
    {
	    if (CharIndices.isNotEmpty(prefferedBreakIndicies))
	    {
    	    // there are hyphenation results to use, so at least one
    	    // (first) break index less or equal the max break index
    	    // must exist
    	    return (prefferedBreakIndicies.get(0) <= maxBreakIndex);
	    }

	    if (language == null)
	    {
	        return false;
	    }
	    
        checkLanguageLoaded(language);
        
        HyphenationTree tree = mHyphenationTree.get(language);
        if (tree != null)
        {
            // Example: with both minimums 2, "abc" fails (3 - 2 = 1 < 2), while "abcd" passes when
            // maxBreakIndex is at least 2.
            int minAfter = getMinAfter(tree);
	        int minBefore = getMinBefore(tree);
	        // if word length is less than hyphen before we can directly answer !
	        return (maxBreakIndex >= minBefore) && (word.length() - minBefore >= minAfter);
        }
        return false;
    }

    /**
     * Runs only for languages not yet in the cache; the result, even null, is stored so later
     * calls skip the service.
     */
    public void checkLanguageLoaded(Language language)
	{
        if ((language != null) && (mHyphenationTree.containsKey(language) == false))
        {
        	if (mHyphenationService != null)
        	{
        		// Language.NONE is not passed to the service but resolved through the context
        		// default language.
        		if (Language.NONE.equals(language))
        		{
        			checkDefaultLanguageLoaded();
        		}
        		else
        		{
		        	HyphenationTree tree = mHyphenationService.getHyphenationTree(language);
		            addHyphenationTree(language, tree);
        		}
        	}
        	else
        	{
        		addHyphenationTree(language, null);
        	}
        }
	}

	/**
	 * Stores nothing for Language.NONE while the service still has pending requests, so a later
	 * call can pick up the default tree once it has been added.
	 */
	private void checkDefaultLanguageLoaded()
    {
    	Language defaultLanguage = LanguageContext.get();

    	if ((defaultLanguage != null) && (Language.NONE.equals(defaultLanguage) == false))
    	{
        	// load default language if required
        	checkLanguageLoaded(defaultLanguage);
        	HyphenationTree tree = mHyphenationTree.get(defaultLanguage);
        	if (tree != null)
        	{
        		// Language.NONE shares the default language's tree object.
        		addHyphenationTree(Language.NONE, tree);
        	}
        	else if (mHyphenationService.hasPendingRequests() == false)
        	{
        		// no pending requests so we can create an empty entry for Language.NONE to prevent further searches
        		// that will always return null.
        		addHyphenationTree(Language.NONE, null);
        	}
    	}
    }

	/**
     * Returns whether a character is one of the available breaking characters for hyphenation.
     * 
     * @param c the char.
     * @return true if the character is one of the available breaking characters.
     */
    private boolean isBreakingHyphen(char c)
    {
        // Covers ASCII '-' and U+2010 to U+2014, leaving out U+2011, the non-breaking hyphen.
        return (c == '-') || (c >= 0x2010 && c <= 0x2014 && c != 0x2011);
    }

	/**
	 * Still splits after explicit hyphens when the tree is null, using the default minimums of 2.
	 * Example: "foo-barbaz" with maxBreakIndex 6 sets last = 4 at the hyphen; if the tree then
	 * gives only offset 3 in "barbaz", that is index 7 > 6 and is dropped, so the result is "foo-"
	 * and "barbaz" with no hyphen needed.
	 */
	public HyphenationResult hyphenate(Language language,
	                                   String wordForHyphenation,
	                                   int maxBreakIndex,
	                                   CharIndices prefferedBreakIndicies) 
    {
	    // check for given preffered breaks
	    if (CharIndices.isNotEmpty(prefferedBreakIndicies))
	    {
	        return hyphenationBasedOnAvailableIndices(wordForHyphenation, maxBreakIndex, prefferedBreakIndicies);
	    }
	    
	    if (language == null)
	    {
	        return HyphenationResult.NO_HYPHENATION;
	    }
	    
        checkLanguageLoaded(language);

		// split word at hyphens first
        HyphenationTree tree = mHyphenationTree.get(language);
        
        char[] wordChars = wordForHyphenation.toCharArray();
        int start = 0;
        int last = -1;
        boolean splitAtHyphen = false;

        int minBefore = getMinBefore(tree);
        int minAfter = getMinAfter(tree);
        
        // A word on the exception list skips the scan and goes to the tree as a whole, with start
        // still 0.
        if (tree != null && tree.isOnExceptionList(wordChars, 0, wordChars.length))
        {
            // TODO must also consider left/right hyphen min to set actual hyphen positions
            minBefore = 1;
            minAfter = 1;
        }
        else
        {
            // Stays true only while every char so far is below 'A' or one of the excluded codes;
            // breaking after a hyphen is skipped while it holds.
            boolean onlyDigits = true;
            
	        // Stops minAfter chars before the end, so a hyphen there is never used as a split
	        // point.
	        for (int i = 0; i < wordChars.length - minAfter; i++) 
	        {
	            char c = wordChars[i];
	            if ((c >= 65) &&  // not below A
	            	(c != 91) &&  // not [
	            	(c != 92) &&  // not \
	            	(c != 93) &&   // not ]
	            	(c != 160))   // not non-breaking space
	        	{
	            	onlyDigits = false;
	            }
	            
	            boolean isHyphen = isBreakingHyphen(c);
	            if (isHyphen)
	            {
	            	// break word at hyphen character
	            	if (i >= minBefore)
	            	{
	                    // Within the limit the break goes right after the hyphen; past it, only
	                    // the segment before the hyphen is handed to the tree.
	                    if (i <= maxBreakIndex) 
	                    {
	                        // this means there is enought room in the line to have the hyphen (or the whole part) before the current character
	                    	
	                    	// if not hyphenable only digits we have to find a suitable hyphenation position and use it...
		                    if (!onlyDigits) 
		                    {
		                        last = i + 1; 
		                        splitAtHyphen = true;
		                    }
	                    }
	                    else if (i > start)
	                    {
	                        // maximum hyphen position exceeded, so try to intelligent split if possible
                            int next = findNextHyphenationIndex(tree, wordChars, start, i - start, maxBreakIndex, minBefore, minAfter);
                            if (next > -1)
                            {
                            	last = next;
                                splitAtHyphen = false;
                            }
	                    }
	            	}
	                // Once the next segment starts past maxBreakIndex, no later break can fit;
	                // start = length also skips the final segment search.
	                start = i + 1;
	                if (start > maxBreakIndex) 
	                {
	                    start = wordChars.length;
	                    break;
	                }
	            }
	            else if (c == 160)
	            {
	                // use non-breaking space as hyphen position in hyphenated words
	                if (i - start >= minBefore)
	                {
                        // A non-breaking space ends a segment that is hyphenated by the tree, but
                        // the space itself is never a break.
                        int next = findNextHyphenationIndex(tree, wordChars, start, i - start, maxBreakIndex, minBefore, minAfter);
                        if (next > -1)
                        {
                            last = next;
                            splitAtHyphen = false;
                        }
	                }
	                start = i + 1;
	                if (start > maxBreakIndex) 
	                {
	                    start = wordChars.length;
	                    break;
	                }
	            }
	        }
        }
        
        // The last segment lies furthest right, so a break found here replaces any earlier one.
        if (start < wordChars.length)
        {
            int next = findNextHyphenationIndex(tree, wordChars, start, wordChars.length - start, maxBreakIndex, minBefore, minAfter);
            if (next > -1)
            {
                last = next;
                // A break directly after a hyphen character needs no extra hyphen to be printed.
                splitAtHyphen = (last > 0) && Chars.isHyphen(wordChars[last-1]);
            }
        }
        
        if (last > -1)
        {
            // last is the index of the first char of the post-break part.
            return new HyphenationResult(new String(wordChars, 0, last), new String(wordChars, last, wordChars.length - last), !splitAtHyphen);
        }

        return HyphenationResult.NO_HYPHENATION;
	}

    /**
     * The tree's positions are relative to offset; the rightmost one whose absolute index stays
     * within maxBreakIndex is returned as an absolute index, or -1.
     */
    private int findNextHyphenationIndex(HyphenationTree tree, char[] word, int offset, int len, int maxBreakIndex, int minBefore, int minAfter)
    {
        if (tree == null)
        {
            return -1;
        }
        Hyphenation result = tree.hyphenate(word, offset, len, minBefore, minAfter);
        if (result == null)
        {
            return -1;
        }

        int last = -1;
        for (int i = 0; i < result.length(); i++)
        {
            int next = result.getHyphenPosition(i);
            // Relies on ascending positions: the first one past the limit ends the search.
            if (next + offset > maxBreakIndex)
            {
                break;
            }
            last = next;
        }
        return (last > -1) ? (last + offset) : -1;
    }

    /**
     * A missing tree or value gives 2; a configured value of 0 or less is raised to 1.
     */
    private int getMinBefore(HyphenationTree tree)
    {
        Integer value = (tree == null) ? null : tree.getHyphenMinBefore();
        return (value == null) ? DEFAULT_HYPHEN_BEFORE : Math.max(1, value);
    }

    private int getMinAfter(HyphenationTree tree)
    {
        Integer value = (tree == null) ? null : tree.getHyphenMinAfter();
        return (value == null) ? DEFAULT_HYPHE_AFTER : Math.max(1, value);
    }

    /**
     * Takes the last index not above maxBreakIndex, which assumes the indices are ascending; -1 if
     * the first one already exceeds it.
     */
    private HyphenationResult hyphenationBasedOnAvailableIndices(String word, int maxBreakIndex, CharIndices availableBreakIndicies)
    {
        int lastGoodIndex = -1;
        for (int i = 0; i < availableBreakIndicies.size(); i++)
        {
            int index = availableBreakIndicies.get(i);
            if (index > maxBreakIndex)
            {
                break;
            }
            lastGoodIndex = index;
        }
        
        return createHyphenationResult(word, lastGoodIndex);
        
    }

    private HyphenationResult createHyphenationResult(String word, int offeredBreakIndex)
    {
        // A break at 0 or at the end would leave an empty part, so only indices 1 to length-1
        // produce a split. Example: "well-known" at 5 gives "well-", ending in '-', so no hyphen
        // is needed.
        if (offeredBreakIndex > 0 && offeredBreakIndex < word.length())
        {
            String pre = word.substring(0, offeredBreakIndex);
            String post = word.substring(offeredBreakIndex);
            return new HyphenationResult(pre, post, !isBreakingHyphen(pre.charAt(offeredBreakIndex-1)));
        }
        
        return HyphenationResult.NO_HYPHENATION;
    }
    
	/**
	 * The variant case removes one exact key, the country case every key with the same language
	 * and country, and otherwise every key with the same language, all compared ignoring case.
	 */
	public void refreshHyphenationLanguageTree(Language language) 
	{
		if (language.hasVariant())
		{
			mHyphenationTree.remove(language);
		}
		else if (language.hasCountry())
		{
			// Removing through the iterator keeps the key set iteration valid while entries are
			// dropped.
			Iterator<Language> it = mHyphenationTree.keySet().iterator();
			while (it.hasNext())
			{
				Language key = it.next();
				if (key.getLanguage().equalsIgnoreCase(language.getLanguage()) &&
					key.getCountry().equalsIgnoreCase(language.getCountry()))
				{
					it.remove();
				}
			}
		}
		else
		{
			Iterator<Language> it = mHyphenationTree.keySet().iterator();
			while (it.hasNext())
			{
				Language key = it.next();
				if (key.getLanguage().equalsIgnoreCase(language.getLanguage()))
				{
					it.remove();
				}
			}
		}
	}

}
