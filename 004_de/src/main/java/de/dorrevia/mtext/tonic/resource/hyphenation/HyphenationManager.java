/*
 * Finds a break point in a word at or before a maximum index. It uses either break indices
 * supplied by the caller or a per-language hyphenation tree. Trees come on demand from a loader
 * service and are cached per language, including null entries meaning "no tree". Language NONE
 * borrows the tree of the context's default language. hyphenate cuts the word at explicit hyphens
 * and non-breaking spaces, runs the tree over the pieces, and keeps the last break allowed by
 * maxBreakIndex.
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

public class HyphenationManager implements Hyphenator {
	/**
	 * Fallback minimum character counts before and after a break, used when there is no tree or
	 * the tree gives no value.
	 */
	private static final int DEFAULT_HYPHEN_BEFORE = 2;
	private static final int DEFAULT_HYPHE_AFTER = 2;
	/**
	 * A key present with a null value marks a language known to have no tree; checkLanguageLoaded
	 * then does not request it again.
	 */
	private final Map<Language, HyphenationTree> mHyphenationTree = new HashMap<>();
	private final HyphenationLoaderService mHyphenationService;

	public HyphenationManager(HyphenationLoaderService hyphenationService) {
		mHyphenationService = hyphenationService;
    }
	
	public HyphenationLoaderService getHyphenationService(){
		return mHyphenationService;
	}
	
 	public void addHyphenationTree(Language language, HyphenationTree hyphenationTree) {
 		mHyphenationTree.put(language, hyphenationTree);
    }
 	
 	@Override
    public boolean isHyphenable(Language language, String word, int maxBreakIndex, CharIndices prefferedBreakIndicies){
		if (CharIndices.isNotEmpty(prefferedBreakIndicies)) {
			if (prefferedBreakIndicies.get(0) <= maxBreakIndex) return true;
			else return false;
		} else {
			if (language == null) {
				return false;
			}
			
			checkLanguageLoaded(language);
			HyphenationTree tree = mHyphenationTree.get(language);
			if (tree == null) return false;
			
			int minAfter = getMinAfter(tree);
			int minBefore = getMinBefore(tree);
			if (maxBreakIndex >= minBefore && word.length() - minBefore >= minAfter) {
				return true;
			}
		}
		return false;
    }

	/**
	 * Checks containsKey, so a cached null entry prevents a reload. Without a service, null is
	 * cached and the language is never hyphenated.
	 */
	public void checkLanguageLoaded (Language language) {
		if ((language != null) && !mHyphenationTree.containsKey(language)) {
			if (mHyphenationService!=null) {
				if (Language.NONE.equals(language)) checkDefaultLanguageLoaded();
				else {
					HyphenationTree tree = mHyphenationService.getHyphenationTree(language);
					addHyphenationTree(language, tree);
				}
			} else {
				addHyphenationTree(language, null);
			}
 		}
	}
	
	/**
	 * Reached only when a service exists. If the default language's tree is still null, NONE is
	 * pinned to null only when the service has no pending requests, so a tree still being loaded
	 * can be picked up later.
	 */
	private void checkDefaultLanguageLoaded () {
		final Language defaultLanguage = LanguageContext.get();
		if ((defaultLanguage == null) || Language.NONE.equals(defaultLanguage)) return;
		
		checkLanguageLoaded(defaultLanguage);
		final HyphenationTree tree = mHyphenationTree.get(defaultLanguage);
		if (tree != null) addHyphenationTree(Language.NONE, tree);
		else if (!mHyphenationService.hasPendingRequests()) addHyphenationTree(Language.NONE, null);		
	}

	/**
	 * Hyphen-minus and U+2010 to U+2014, leaving out U+2011, the non-breaking hyphen.
	 */
	private boolean isBreakingHyphen(final char c) {
		return ((c == '-') || ((c >= '\u2010') && (c <= '\u2014') && (c != '\u2011')));
	}

	@Override
	public HyphenationResult hyphenate(Language language, String wordForHyphenation, int maxBreakIndex, CharIndices prefferedBreakIndicies) {
		if (CharIndices.isNotEmpty(prefferedBreakIndicies)) {
			return hyphenationBasedOnAvailableIndices(wordForHyphenation, maxBreakIndex, prefferedBreakIndicies);
		} else {
			if (language == null) {
				return HyphenationResult.NO_HYPHENATION;
			}
			
			checkLanguageLoaded(language);

			HyphenationTree tree = mHyphenationTree.get(language);
			char[] wordChars = wordForHyphenation.toCharArray();
			int start = 0;
			int last = -1;
			boolean splitAtHyphen = false;
			int minBefore = getMinBefore(tree);
			int minAfter = getMinAfter(tree);

			// without a tree only explicit hyphens can be used as break points
			if (tree == null || ! tree.isOnExceptionList(wordChars, 0, wordChars.length)) {
				// Stays true while every character seen is below 'A' or is a square bracket,
				// backslash or no-break space, so in a word like "12-34" the hyphen is not used as
				// a break.
				boolean onlyDigits = true;

				// Stops minAfter characters before the end, so a hyphen too close to the end is
				// never used.
				for(int i = 0; i < wordChars.length - minAfter; ++i){
					final char c = wordChars[i];        			
					if (c >= 'A' && c != '[' && c != '\\' && c != ']' && c != '\u00a0') {
						onlyDigits = false;
					}

					if(isBreakingHyphen(c)){
						// A hyphen within reach of maxBreakIndex becomes a break after it. If it
						// lies past that index, the tree is tried on the piece before it instead.
						if(i >= minBefore){
							if(i <= maxBreakIndex){
								if (! onlyDigits) {
									last = i + 1;  // we have to add 1 to include the hyphen in the string
									splitAtHyphen = true;
								}
							}
							else if(i > start){
								int next = findNextHyphenationIndex(tree, wordChars, start, i - start, maxBreakIndex, minBefore, minAfter);
								if (next > -1) {
									last = next;
									splitAtHyphen = false;
								}
							}
						}
						// The next piece starts after the hyphen. Once that start lies past
						// maxBreakIndex no later break is allowed, so start is set to the word
						// length, which skips the final tree pass.
						start = i + 1;
						if (start > maxBreakIndex) {
							start = wordChars.length;
							break;
						}
					}else if(c == '\u00a0'){
						if(i - start >= minBefore){
							int next = findNextHyphenationIndex(tree, wordChars, start, i - start, maxBreakIndex, minBefore, minAfter);
							if (next > -1) {
								last = next;
								splitAtHyphen = false;
							}   					
						}
						start = i + 1;
						if (start > maxBreakIndex) {
							start = wordChars.length;
							break;
						}
					}
				}
			} else {
				// word is on exception list -> allow to break after first char and before last char
				minBefore = 1;
				minAfter = 1;
			}
			
			// Runs the tree on the piece after the last hyphen or space, or on the whole word. The
			// split counts as at a hyphen when the character before the break is one.
			if (start < wordChars.length) {
				int next = findNextHyphenationIndex(tree, wordChars, start, wordChars.length - start, maxBreakIndex, minBefore, minAfter);
				if (next > -1) {
					last = next;
					splitAtHyphen = next > 0 && Chars.isHyphen(wordChars[next - 1]);
				}
			}
			
			if (last > -1) {
				// Example: "well-known" with no tree and maxBreakIndex 6: the '-' at index 4 sets
				// last to 5, giving "well-" and "known" with no extra hyphen needed.
				return new HyphenationResult(new String(wordChars, 0, last), new String(wordChars, last, wordChars.length - last), ! splitAtHyphen);
			}
		}
		
		return HyphenationResult.NO_HYPHENATION;
	}

	/**
	 * Tree positions are relative to offset. The positions are scanned until the first one past
	 * maxBreakIndex, and the last one before it is returned as an absolute index, or -1 if there
	 * is none.
	 */
	private int findNextHyphenationIndex(HyphenationTree tree, char[] word, int offset, int len, int maxBreakIndex, int minBefore, int minAfter) {
		if(tree == null){
			return -1;
		}else{
			Hyphenation result = tree.hyphenate(word, offset, len, minBefore, minAfter);
			if(result == null) {
				return -1;
			}else{
				int last = -1;
				for(int i = 0; i < result.length(); ++i){
					int next = result.getHyphenPosition(i);
					if (next + offset > maxBreakIndex) break;
					last = next;
				}
				return last > -1 ? last + offset : -1;
			}
		}
	}

	/**
	 * A value from the tree is raised to at least 1; a missing value falls back to 2.
	 */
	private int getMinBefore(HyphenationTree tree) {
		Integer value = tree == null ? null : tree.getHyphenMinBefore();
		return value == null ? DEFAULT_HYPHEN_BEFORE : Math.max(1, value);
	}

	private int getMinAfter(HyphenationTree tree) {
		Integer value = tree == null ? null : tree.getHyphenMinAfter();
		return value == null ? DEFAULT_HYPHE_AFTER : Math.max(1, value);
	}

	/**
	 * Keeps the last index that does not exceed maxBreakIndex and stops at the first one that
	 * does; -1 means none fit.
	 */
	private HyphenationResult hyphenationBasedOnAvailableIndices(String word, int maxBreakIndex, CharIndices availableBreakIndicies) {
		int lastGoodIndex = -1;
		for (int i = 0; i < availableBreakIndicies.size(); i++) {
			int index = availableBreakIndicies.get(i);
			if (index > maxBreakIndex) break;
			
			lastGoodIndex = index;
		}
		HyphenationResult result = createHyphenationResult(word, lastGoodIndex);
		return result;
	}

	private HyphenationResult createHyphenationResult(String word, int offeredBreakIndex) {
		// The break must lie strictly inside the word, so -1, 0 and the word length all give
		// NO_HYPHENATION. A hyphen is needed unless the first part already ends with a breaking
		// hyphen.
		if (offeredBreakIndex > 0 && offeredBreakIndex < word.length()) {
			String pre = word.substring(0, offeredBreakIndex);
			String post = word.substring(offeredBreakIndex);
			return new HyphenationResult(pre, post, ! isBreakingHyphen(pre.charAt(offeredBreakIndex - 1)));
		}
		return HyphenationResult.NO_HYPHENATION;
	}
	
	/**
	 * Removes the cached hyphenation trees matching the given language so
	 * they are loaded again on next use.
	 * @param lang the language whose trees are dropped
	 */
	public void refreshHyphenationLanguageTree(Language lang) {
		// A language with a variant drops only its own entry. One with a country drops every entry
		// with the same language and country, ignoring case. Otherwise every entry with the same
		// language is dropped.
		if (lang.hasVariant()) {
			mHyphenationTree.remove(lang);
		} else if (lang.hasCountry()) {
			for (Iterator<Language> iterator = mHyphenationTree.keySet().iterator(); iterator.hasNext();) {
				Language lang1 = iterator.next();
				if (lang1.getLanguage().equalsIgnoreCase(lang.getLanguage()) && lang1.getCountry().equalsIgnoreCase(lang.getCountry())) {
					iterator.remove();
				}
			}
		} else {
			for (Iterator<Language> iterator = mHyphenationTree.keySet().iterator(); iterator.hasNext();) {
				Language lang1 = iterator.next();
				if (lang1.getLanguage().equalsIgnoreCase(lang.getLanguage())) {
					iterator.remove();
				}
			}
		}
	}
}
