package de.dorrevia.mspell.impl;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mspell.DictionaryNotFoundException;
import de.dorrevia.mspell.MSpell;
import de.dorrevia.mspell.MSpellBlacklistResult;
import de.dorrevia.mspell.MSpellConfiguration;
import de.dorrevia.mspell.MSpellException;
import de.dorrevia.mspell.MSpellResult;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeMap;

/**
 * Default implementation of a dictionary based on the MSpell dictionary file format
 * <code>.hic</code>.
 */
public final class MSpellDefault implements MSpell {
	private static final Log LOGGER = LogFactory.getLog(MSpellDefault.class);

	/**
	 * Minimum percentage that must be exceeded to get a character position as
	 * hyphenation mark position.
	 */
	private static final byte MIN_PERCENTAGE = 90;

	// ATTRIBUTES
	// ----------

	/**
	 * Set of words contained in the dictionary.
	 */
	private final WordSet wordSet;

	/**
	 * Map containing all fragments stored in the dictionary. The key in this map is
	 * the fragment length of all fragment entries that are stored in the value sets.
	 */
	private final Map<Integer, FragmentSet> fragmentsMap;

	/**
	 * The word exceptions of the dictionary.
	 */
	private final ExceptionList exceptionList;

	/**
	 * The suggestions of the dictionary merged with the suggestions of the
	 * exception list.
	 */
	private final Suggestions suggestions;

	/**
	 * The name of the locale of the dictionary.
	 */
	private final String localeName;

	/**
	 * Comparator for sorting the weighted suggestions.
	 */
	private final Comparator<WeightedSuggestion> suggestionsComparator;

	/**
	 * A locale specific normalizer or <code>null</code> if no normalizer exists for
	 * the locale of the dictionary.
	 */
	private final LocaleNormalizer localeNormalizer;

	/**
	 * null if no hyphenizer class is configured for the locale; hyphenation then uses only
	 * exceptions, the word set, splitting and fragments.
	 */
	private final LocaleHyphenizer localeHyphenizer;

	/**
	 * If set to <code>true</code> then debug log information about every processed
	 * word will be provided if debug logging is enabled for the category
	 * <code>de.dorrevia.mspell.impl.MSpellDefault</code>.
	 */
	private final boolean debugCheckWord;

	/**
	 * A map with calculated hyphenations for words that are currently not stored in
	 * the dictionary. The maximum size of the map is determined by
	 * {@link MSpellConfiguration#getHyphenationCacheSize()}.
	 */
	private final CalculatedHyphenationCache hyphenationCache;

	private MSpellDefault(WordSet wordSet, Map<Integer, FragmentSet> fragmentsMap, ExceptionList exceptionList,
	                      Suggestions suggestions, String localeName, MSpellConfiguration configuration)
			throws MSpellException {

		this.wordSet = wordSet;
		this.fragmentsMap = fragmentsMap;
		this.exceptionList = exceptionList;
		this.suggestions = suggestions;
		this.localeName = localeName;
		Locale locale = Helper.getLocale(localeName);
		suggestionsComparator = WeightedSuggestion.getComparator(locale);
		localeNormalizer = getLocaleNormalizer(localeName, configuration);
		localeHyphenizer = getLocaleHyphenizer(localeName, configuration);
		debugCheckWord = getDebugCheckWord();
		// get() injects a default cache size from the provider properties, so it is set by the
		// time this runs.
		hyphenationCache = new CalculatedHyphenationCache(configuration.getHyphenationCacheSize());

	}

	/**
	 * Creates a new instance of <code>MSpellDefault</code> from the given
	 * dictionary.
	 *
	 * @param dictionaryFile
	 * 		the dictionary file from which the instance is created
	 * @param resourceProvider
	 * 		a resource provider for loading extended resources like particular
	 * 		exception lists
	 * @param configuration
	 * 		user provided configuration overriding the application wide
	 * 		configuration
	 * @throws MSpellException
	 * 		if an error occurred during reading of the dictionary file
	 */
	public static MSpellDefault get(File dictionaryFile, IResourceProvider resourceProvider,
	                                MSpellConfiguration configuration) throws MSpellException {

		// (05) Load configuration defaults/textual configuration
		Properties provider = loadProvider();
		// Provider defaults are injected into this new instance, not into the caller's object.
		// Values already set in the configuration win.
		MSpellConfiguration config = new MSpellConfiguration(configuration);
		injectPropertiesIntoConfiguration(provider, config);

		WordSet wordSet = null;
		// A TreeMap keeps the fragment sets in ascending length order. The marks are OR-ed, so
		// this order does not change the result.
		Map<Integer, FragmentSet> map = new TreeMap<>();
		TableItemWalker walker = new TableItemWalker(dictionaryFile);
		Suggestions suggestions = null;

		// (10) Load required sections (words, fragments, suggestions) from dictionary
		// file
		try {
			// Sections with unknown names are skipped. The loop ends when the walker returns null.
			while (true) {
				TableItemWalker.TableItem item = walker.getNext();
				if (item == null) {
					break;
				}

				if (item.getName().equals("words")) {
					WordsItem wordsItem = new WordsItem(item.getInputStream());
					wordSet = MSpellDefault.getWordSet(wordsItem, dictionaryFile, config);

				} else if (item.getName().startsWith("fragments")) {
					FragmentsItem fragmentsItem = new FragmentsItem(item.getInputStream());
					FragmentSet fragments = MSpellDefault.getFragmentSet(fragmentsItem, config);
					Integer length = fragments.getFragmentLength();
					map.put(length, fragments);

				} else if (item.getName().equals("suggestions")) {
					// Stays null when the file has no "suggestions" section. getSuggestions
					// handles a null suggestions field.
					suggestions = Suggestions.get(item.getInputStream());
				}
			}

		} catch (IOException ex) {
			throw new MSpellException(ex);
		}

		// (20) Load additional exception list if available
		ExceptionListProvider exceptionListProvider = getExceptionListProvider(config, resourceProvider);
		InputStream exceptionsIn = exceptionListProvider.getExceptionsInputStream(dictionaryFile);
		// This runs after the section loop so the exception list gets the loaded word set. A null
		// stream means there is no exception list, and an empty one is used.
		ExceptionList exceptionList = exceptionsIn != null ? new ExceptionList(exceptionsIn, wordSet)
				: new ExceptionList();

		// (30) Merge additional exception suggestions into suggestions
		suggestions = Suggestions.merge(suggestions, exceptionList.getSuggestionsMap());

		// (40) Create new dictionary
		return new MSpellDefault(wordSet, map, exceptionList, suggestions, walker.getDictionaryLocaleName(),
				config);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * This implementation uses a multistage evaluation process.
	 */
	@Override
	public MSpellResult checkWord(final String word, final boolean atSentenceStart) throws MSpellException {
		// Empty tokens produced by splitting at dashes or slashes end up here, so they count as
		// correct parts in checkTokens.
		if (word.length() == 0) {
			return MSpellResult.CORRECT;
		}

		MSpellResult result = MSpellResult.NOT_FOUND;
		// Index 0 means found. Index 1 means the exception list enforces the case; the word set
		// alone never enforces case.
		boolean[] containsResult = containsWord(word);
		if (containsResult[0]) {
			// (50) If word exists in the word set use the following info:
			// [WORD_FOUND, CASE_FORCED]

			if (!exceptionList.excludeWord(word)) {
				// A found word is only rejected for case when it starts lowercase at sentence
				// start and its case is not enforced; an enforced case is accepted as written.
				if (containsResult[1] || !atSentenceStart || Helper.startsInUpperCase(word)) {
					// Correct word
					result = MSpellResult.CORRECT;
				} else {
					result = MSpellResult.WRONG_CASE;
				}
			}

		} else {
			// (60) a) If the word doesn't exist in the word set try a word with
			// changed case of the first character.
			// (65) - Changed word exists, case of first character isn't forced: the
			// word is correct only if it starts with upper case.
			// (70) - Changed word exists, case of first character forced: wrong case.
			{
				String changedWord = Helper.changeCaseOfFirstCharacter(word);
				containsResult = containsWord(changedWord);

				if (containsResult[0]) {
					if (!exceptionList.excludeWord(changedWord)) {
						if (containsResult[1]) {
							result = MSpellResult.WRONG_CASE;
						} else {
							result = Helper.startsInUpperCase(word) ? MSpellResult.CORRECT : MSpellResult.WRONG_CASE;
						}
					}

				} else {
					// (80) b) Changed word version doesn't exist either: Try normalized
					// word, then locale specific normalized word.

					if (!exceptionList.excludeWord(word)) {
						result = checkNormalizedWord(word, atSentenceStart);
						// The locale normalizer is only consulted when the generic
						// dash/slash/uppercase handling found nothing.
						if (result == MSpellResult.NOT_FOUND && localeNormalizer != null) {
							result = checkLocaleNormalizedWord(word, atSentenceStart);
						}
					}
				}
			}
		}

		if (debugCheckWord && LOGGER.isDebugEnabled()) {
			StringBuilder message = new StringBuilder("checkWord: ");
			message.append(word).append('(').append(localeName).append("), ").append(atSentenceStart)
			.append(" --> ").append(result);
			LOGGER.debug(message.toString());
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * Attention: This implementation caches calculated (not dictionary based)
	 * hyphenations in order to speed up future requests.
	 *
	 */
	@Override
	public BitSet getHyphenationMarks(final String word) throws MSpellException {
		BitSet result = internalGetHyphenationMarks(word).hyphenation;

		if (debugCheckWord && LOGGER.isDebugEnabled()) {
			StringBuilder message = new StringBuilder("getHyphenationMarks: ");
			message.append(word).append('(').append(localeName).append(") --> ").append(result);
			LOGGER.debug(message.toString());
		}

		return result;
	}

	static boolean getDebugCheckWord() {
		// Any value, even an empty one, enables it. It is read once per instance, in the
		// constructor.
		return System.getProperty("mspell.debug") != null;
	}

	/**
	 * Same as {@link #getHyphenationMarks(String)} but more detailed is the info about the result.
	 */
	private HyphenationResult internalGetHyphenationMarks(final String word) throws MSpellException {
		// The exception list takes precedence. If it includes the word, the word set is not
		// consulted, even when the exception entry has no hyphenation marks.
		boolean foundInExceptions = exceptionList.includeWord(word);
		BitSet hyphenWordList = foundInExceptions ? null : wordSet.getHyphenationMarks(word);
		BitSet hyphenationMarks;
		HyphenationResult hyphenationResult;

		if (foundInExceptions || hyphenWordList != null) {
			hyphenationMarks = foundInExceptions ? exceptionList.getHyphenationMarks(word) : hyphenWordList;
			// An exception entry without marks yields null here and falls through to the fragment
			// calculation below, not to the normalizing steps.
			hyphenationResult = hyphenationMarks == null ? null : new HyphenationResult(hyphenationMarks, true);

		} else {
			String changedWord = Helper.changeCaseOfFirstCharacter(word);
			foundInExceptions = exceptionList.includeWord(changedWord);
			hyphenWordList = foundInExceptions ? null : wordSet.getHyphenationMarks(changedWord);

			if (foundInExceptions || hyphenWordList != null) {
				hyphenationMarks = foundInExceptions ? exceptionList.getHyphenationMarks(changedWord) : hyphenWordList;
				hyphenationResult = hyphenationMarks == null ? null : new HyphenationResult(hyphenationMarks, true);

			} else {
				// hyphenizeNormalizedWord calls back into this method with derived words
				// (lowercased, trimmed at front or end, or split at dashes and slashes), so the
				// two methods are mutually recursive.
				hyphenationResult = hyphenizeNormalizedWord(word);
				hyphenationMarks = hyphenationResult == null ? null : hyphenationResult.hyphenation;
			}
		}

		// This fallback always produces a HyphenationResult, so this method never returns null.
		// Callers such as hyphenizeDashedWord rely on that and read .hyphenation directly.
		if (hyphenationMarks == null) {
			// (160) If word is not a dictionary entry and could not be split
			// then calculate hyphenation marks from the fragments
			String shortenedWord = Helper.removeTrailingCharacters(word);
			String wordToCheck = shortenedWord != null ? shortenedWord : word;
			// Passing 0 selects the default threshold MIN_PERCENTAGE.
			hyphenationMarks = getHyphenationMarksWithoutDictionary(wordToCheck, (byte) 0);
			// Only this path marks a result as not based on the dictionary;
			// hyphenizeNormalizedWord rejects such results when it strips a trailing character.
			hyphenationResult = new HyphenationResult(hyphenationMarks, false);
		}

		if (debugCheckWord && LOGGER.isDebugEnabled()) {
			StringBuilder message = new StringBuilder("internalGetHyphenationMarks: ");
			message.append(word).append('(').append(localeName).append(") --> ").append(hyphenationResult);
			LOGGER.debug(message.toString());
		}

		return hyphenationResult;
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The list of suggested words will be created in the following sequence:
	 * <ul>
	 * <li>explicit suggestions related to <code>word</code></li>
	 * <li>implicit suggestions related to <code>word</code>, if the explicit entry
	 * allows additional suggestions or no explicit entry exists</li>
	 * <li>suggestions of the form <code>[partial word 1]</code> +
	 * <code>[partial word 2]</code></li>
	 * </ul>
	 * Duplicates are removed. At sentence start every suggestion starts in upper
	 * case.
	 *
	 */
	@Override
	public List<String> getSuggestions(String word, final boolean atSentenceStart) throws MSpellException {
		boolean writeImplicit = true;
		List<String> result = null;
		SuggestionEntry entry;
		entry = suggestions == null ? null : suggestions.get(word);

		if (entry != null) {
			// (210) a) If explicit entry exists then the list of word entries forms
			// already the resulting suggestions list
			result = new ArrayList<>(entry.getSuggestedWords());
			// isAdditional decides whether implicit suggestions from the word set and the
			// exceptions are appended after the explicit ones.
			writeImplicit = entry.isAdditional();
		}

		if (writeImplicit) {
			SortedSet<WeightedSuggestion> suggestionsSet;
			suggestionsSet = wordSet.getSortedSuggestions(word, suggestionsComparator);
			// Exception suggestions go into the same sorted set, so they are ordered together with
			// the dictionary suggestions by the locale comparator.
			exceptionList.addSuggestions(suggestionsSet, word);
			List<String> temp = new ArrayList<>(suggestionsSet.size());
			for (WeightedSuggestion suggestion : suggestionsSet) {
				temp.add(suggestion.getWord());
			}

			List<String> fromDictionaryAndExceptions = normalizeSuggestionList(temp, word, atSentenceStart);

			if (result == null) {
				result = fromDictionaryAndExceptions;

			} else {
				result.addAll(fromDictionaryAndExceptions);
			}
		}

		// result is non-null here, because either an explicit entry existed or writeImplicit
		// stayed true.
		if (atSentenceStart) {
			List<String> temp = new ArrayList<>(result.size());
			for (String suggestion : result) {
				if (Helper.startsInUpperCase(suggestion)) {
					temp.add(suggestion);

				} else {
					temp.add(Helper.changeCaseOfFirstCharacter(suggestion));
				}
			}
			result = temp;
		}
		result = new ArrayList<>(new LinkedHashSet<>(result));	// Removes duplicates but preserves insertion order

		if (debugCheckWord && LOGGER.isDebugEnabled()) {
			String message = MessageFormat.format("getSuggestions: {0}({1}), {2} --> {3}",
					word, localeName, atSentenceStart, result);
			LOGGER.debug(message);
		}

		// Callers get a read-only view.
		return Collections.unmodifiableList(result);

	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>This implementation appends a dot to the word if it doesn't end with one
	 * and then calls {@link #checkWord(String, boolean)} for <code>word</code> with
	 * <code>atSentenceStart</code> set to <code>false</code>.
	 *
	 * <p>If the dictionary contains the abbreviation with a trailing dot and not
	 * with the original <code>word</code> then it doesn't matter whether
	 * <code>word</code> includes the dot or not.
	 */
	@Override
	public boolean isAbbreviation(final String word) throws MSpellException {
		String testWord = word;
		// Example: "z" is checked as "z."; a word already ending with a dot is checked unchanged.
		if (!word.endsWith(".")) {
			StringBuilder temp = new StringBuilder(testWord).append('.');
			testWord = temp.toString();
		}
		switch (checkWord(testWord, false)) {
			case CORRECT:
			// With atSentenceStart false, WRONG_CASE can only come from a case mismatch, so the
			// abbreviation still counts as known.
			case WRONG_CASE:
				return true;
			default:
				return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDictionaryLocaleName() throws MSpellException {
		return localeName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isBlacklistEmpty() {
		return exceptionList.isBlacklistEmpty();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<MSpellBlacklistResult> checkForBlacklistedWords(String paragraph, boolean atParagraphEnd) {
		return exceptionList.checkForBlacklistedWords(paragraph, atParagraphEnd);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterator<String> getAllWords() {
		return wordSet.iterator();
	}

	////////////////////////////////////////////////////////////////////
	/// Package visible functions
	////////////////////////////////////////////////////////////////////

	FragmentSet getFragmentSet(int length) {
		// Returns null if the dictionary has no fragment section of this length.
		return fragmentsMap.get(length);
	}

	WordSet getWordSet() {
		return wordSet;
	}

	/**
	 * Creates and returns a list with hyphenation marks for the given word with a
	 * particular minimum percentage value for the marks. See
	 * {@link FragmentSet#getPercentages(String)} for the percentage value of the
	 * marks.
	 * <p>
	 * <code>Attention:</code> The value <code>0</code> for the
	 * <code>minPercentage</code> will be handled like the default value.
	 *
	 * @param word
	 *            the word for which the hyphenation marks are retrieved; the case of
	 *            the word will be ignored, for calculation the word will be handled
	 *            lowercase.
	 * @param minPercentage
	 *            minimum percentage value; must be greater than
	 *            <code>0</code> or even <code>0</code> in order to choose the
	 *            default value.
	 * @return a bitset with hyphenation marks as explained by {@link #getHyphenationMarks(String)}.
	 */
	BitSet getHyphenationMarksWithoutDictionary(String word, byte minPercentage) throws MSpellException {
		// The cache key is only the lowercased word, so "Haus" and "haus" share an entry.
		// minPercentage is not part of the key: a cached entry is returned unchanged whatever
		// threshold the current caller passes.
		String lowerWord = word.toLowerCase();

		// Check hyphenation cache for already calculated hyphenation
		BitSet result = hyphenationCache.get(lowerWord);
		if (result == null) {
			// Bit k means a break is allowed before character k, i.e. between index k-1 and k.
			// checkWordEndingWithDash and hyphenizeDashedWord read and set the bits this way.
			result = new BitSet(lowerWord.length());
			for (Integer fragmentLength : fragmentsMap.keySet()) {
				FragmentSet fragmentSet = fragmentsMap.get(fragmentLength);
				calculateHyphenations(result, fragmentSet, lowerWord, minPercentage);
			}

			// Clear hyphenation mark at the end of the word if maybe
			if (word.length() > 0) {
				// This removes a break before the last character, so a single final letter is
				// never split off.
				result.clear(word.length() - 1);
			}

			hyphenationCache.put(lowerWord, result);
		}

		// The caller gets a copy, so changes made by callers (shifting, OR-ing parts) never reach
		// the cached BitSet.
		return (BitSet) result.clone();
	}

	////////////////////////////////////////////////////////////////////
	/// Private functions
	////////////////////////////////////////////////////////////////////

	/**
	 * Filters the given list of suggestions and adds compound suggestions for
	 * <code>word</code>. Suggestions containing a space after the first character
	 * are kept unchecked, all others are kept only if they are found by
	 * {@link #checkWord(String, boolean)}.
	 *
	 * @param list
	 * 		list with suggestions provided by a source
	 * @param word
	 * 		the processed word that the suggestions originated from
	 * @param atSentenceStart
	 * 		if set to <code>true</code> then <code>word</code> occurs at
	 * 		sentence start
	 * @return new list with the kept suggestions followed by the compound
	 * 		suggestions
	 * @throws MSpellException
	 * 		if an error occurred during checking a word
	 */
	private List<String> normalizeSuggestionList(final List<String> list, String word, boolean atSentenceStart)
			throws MSpellException {

		List<String> result = new ArrayList<>(list.size());

		for (String current : list) {
			// A space at index 0 does not count; such suggestions are checked like any other.
			if (current.indexOf(' ') > 0) {
				// A space in a suggestion could be a valid suggestion
				result.add(current);

			} else {
				// Suggestions with WRONG_CASE are kept as well; only NOT_FOUND drops them.
				switch (checkWord(current, atSentenceStart)) {
					case NOT_FOUND:
						break;
					default:
						result.add(current);
						break;
				}
			}
		}

		// Create compound suggestions
		int wordLength = word.length();
		// Every split position from 1 to length-1 is tried, with up to two checkWord calls each.
		// Example: "Hausboot" gives "Haus boot" if both parts are CORRECT.
		for (int i = 1; i < wordLength; i++) {
			String firstWord = word.substring(0, i);

			// Check rules on the first word (shortened version of the original word)
			// - must be correct according to check by #checkWord
			// - must not end with a dash
			// If any rule is violated then we have only the option to try the next
			// split position
			if (firstWord.endsWith("-")) {
				continue;
			}
			// Unlike the filter above, only CORRECT is accepted here; a WRONG_CASE part rejects
			// the split.
			switch (checkWord(firstWord, atSentenceStart)) {
				case CORRECT:
					break;
				default:
					continue;
			}

			// Check rules on second word which is the rest of original word
			// - must be correct according to check by #checkWord
			// - must not start with a dash
			String secondWord = word.substring(i);
			if (secondWord.startsWith("-")) {
				continue;
			}
			switch (checkWord(secondWord, false)) {
				case CORRECT:
					break;
				default:
					continue;
			}

			// Found two correct compound words
			StringBuilder newWord = new StringBuilder(firstWord);
			newWord.append(' ').append(secondWord);
			result.add(newWord.toString());
		}

		return result;
	}

	/**
	 * Checks whether the word dictionary contains the given <code>word</code>.
	 * Also exceptions will be considered.
	 * 
	 * @param word
	 *            the word to be found in the word/exception set
	 * @return an array with the following information:
	 *         <ul>
	 *         <li>first entry: set to <code>true</code> if word is contained in
	 *         exceptions or the original word list</li>
	 *         <li>second entry: set to <code>true</code> if the word is contained
	 *         in the exceptions and its case is enforced there.</li>
	 *         </ul>
	 */
	private boolean[] containsWord(final String word) throws MSpellException {
		boolean[] result = new boolean[2];
		if (exceptionList.includeWord(word)) {
			result[0] = true;
			result[1] = exceptionList.enforceCase(word);

		} else {
			result[0] = wordSet.contains(word);
		}
		return result;

	}

	/**
	 * Check <code>word</code> for correct form (uppercase, hyphens, slashes ...).
	 *
	 * @param word
	 *            a word with maybe hyphens etc.
	 * @param atSentenceStart
	 *            if set to <code>true</code> then <code>word</code> starts at a
	 *            sentence start.
	 * @return <code>WRONG_CASE</code> if the word is completely in uppercase and
	 *         its lowercase version is found; for words with dashes or slashes the
	 *         result of checking their parts; for words ending with a dash the
	 *         result of {@link #checkWordEndingWithDash(String, boolean)};
	 *         <code>NOT_FOUND</code> otherwise.
	 */
	private MSpellResult checkNormalizedWord(String word, boolean atSentenceStart) throws MSpellException {
		MSpellResult result = MSpellResult.NOT_FOUND;

		// Check case immediately if whole word in uppercase
		if (Helper.isCompletelyInUpperCase(word)) {
			String lowerWord = word.toLowerCase();
			if (checkWord(lowerWord, atSentenceStart) != MSpellResult.NOT_FOUND) {
				result = MSpellResult.WRONG_CASE;
			}

		} else {
			// String.split drops trailing empty strings. "abc-" yields ["abc"] (length 1) and
			// reaches the trailing-dash branch, "-abc" yields ["", "abc"], and "a--b" yields ["a",
			// "", "b"]. Empty tokens pass, because checkWord treats "" as CORRECT.
			String[] tokens = word.split("[-/]");

			if (tokens.length > 1) {
				result = checkTokens(tokens, atSentenceStart);

				if (tokens.length == 2 && tokens[0].length() == 0 && word.length() > 1 && word.charAt(0) == '-'
						&& result == MSpellResult.WRONG_CASE && Character.isLowerCase(word.charAt(1))) {
					// If we have a word starting with a dash then only the part after
					// it will be checked by the tokenizer, because the value as a whole
					// was broken into 2 tokens.
					// The condition checks for this case and whether the first character
					// after the dash is lowercase in order to accept the word as valid

					result = MSpellResult.CORRECT;
				}

			} else if (word.endsWith("-")) {
				result = checkWordEndingWithDash(word, atSentenceStart);
			}
		}

		return result;
	}

	/**
	 * Does a particular check that helps to determine whether a trailing dash of a
	 * word indicates a hyphen.
	 *
	 * @param word
	 * 		a word with a trailing dash
	 * @param atSentenceStart
	 * 		set to <code>true</code> if the word starts at a sentence start (and
	 * 		therefore must start with an uppercase character).
	 * @return the result of checking the word without the trailing dash if it is
	 * 		found; otherwise <code>CORRECT</code> if a dictionary word starting with
	 * 		that prefix has a hyphenation mark at the position of the trailing dash,
	 * 		<code>NOT_FOUND</code> if not.
	 * @throws MSpellException
	 * 		if an error occurs during checking of the word
	 */
	private MSpellResult checkWordEndingWithDash(String word, boolean atSentenceStart) throws MSpellException {
		MSpellResult result;
		// Example: "Haus-" is checked as "Haus" first; the dash-specific test runs only if the
		// prefix itself is not found.
		String prefix = word.substring(0, word.length() - 1); // Remove just the trailing dash
		result = checkWord(prefix, atSentenceStart);

		if (result == MSpellResult.NOT_FOUND) {
			// Retrieve a word that's first characters are all identical with the prefix
			String fullWord = wordSet.getWordStartingWith(prefix);
			if (fullWord != null) {
				BitSet hyphenation = wordSet.getHyphenationMarks(fullWord);

				// Bit prefix.length() is the gap right after the prefix. Example: prefix "Haus"
				// (4) and a stored word with bit 4 set makes "Haus-" CORRECT.
				if (hyphenation.get(prefix.length())) {
					result = MSpellResult.CORRECT;
				}
			}
		}
		return result;
	}

	/**
	 * Checks every string element of tokens as if it is a single word.
	 * <p>
	 * The rules are like that:
	 * 
	 * <pre>
	 *  (A) If all the tokens can be found in the dictionary with correct case then CORRECT
	 *      will be returned.
	 *  (B) If all tokens are found in the dictionary but with at least one wrong case then
	 *      WRONG CASE will be returned
	 *  (C) If at least one token is not found in the dictionary then NOT_FOUND will be returned
	 * </pre>
	 * 
	 * Only the first token is checked with the given sentence start option.
	 * 
	 * @param tokens
	 *            the tokenized word (at hyphens etc.)
	 * @param atSentenceStart
	 *            set to <code>true</code> if the first token starts at a sentence
	 *            start
	 * @return <code>NOT_FOUND</code> if at least 1 token could not be found in the
	 *         dictionary; <code>WRONG_CASE</code> if all tokens could be found but
	 *         at least one token was found in the dictionary but with the wrong
	 *         case; <code>CORRECT</code> if every token could be found with the
	 *         correct case.
	 */
	private MSpellResult checkTokens(final String[] tokens, final boolean atSentenceStart) throws MSpellException {
		boolean currentSentenceStart = atSentenceStart;
		MSpellResult result = MSpellResult.NOT_FOUND;
		boolean wrongCase = false;

		for (int i = 0; i < tokens.length; i++) {
			switch (checkWord(tokens[i], currentSentenceStart)) {
				case WRONG_CASE:
					wrongCase = true;
					break;
				case NOT_FOUND:
					// The first token that is not found ends the loop and yields NOT_FOUND; later
					// tokens are not checked.
					return result;
				default:
					break;
			}

			// Only the first token is checked with the sentence start flag; all following tokens
			// are checked as inside a sentence.
			if (i == 0 && currentSentenceStart) {
				currentSentenceStart = false;
			}
		}

		result = wrongCase ? MSpellResult.WRONG_CASE : MSpellResult.CORRECT;
		return result;
	}

	/**
	 * Checks whether the given <code>word</code> can be constructed using a locale
	 * specific dictionary normalizer.
	 *
	 * @param word
	 * 		word to be check by locale specific normalizers
	 * @param atSentenceStart
	 * 		set to <code>true</code> if the word starts at an sentence start; then
	 * 		the case of the word must be an uppercase one at its beginning
	 * @return a value specifying whether and how the <code>word</code> forms a
	 *        correct word out of its splitted parts
	 * @throws MSpellException
	 * 		if an error occurs during normalizing
	 * @see LocaleNormalizer#normalizeLocaleSpecific(String)
	 */
	private MSpellResult checkLocaleNormalizedWord(String word, boolean atSentenceStart) throws MSpellException {
		MSpellResult result = MSpellResult.NOT_FOUND;
		List<String[]> list = localeNormalizer.normalizeLocaleSpecific(word);
		// The list order decides: the first split whose tokens are all found wins, even with
		// WRONG_CASE, and later splits are ignored.
		for (String[] tokens : list) {
			MSpellResult imResult = checkTokens(tokens, atSentenceStart);
			if (imResult != MSpellResult.NOT_FOUND) {
				result = imResult;
				break;
			}
		}
		return result;
	}

	/**
	 * Creates and returns a hyphenation mark list for specified <code>word</code>.
	 * If required hyphenation rules cannot be found for <code>word</code> then the
	 * <code>word</code> will be split into parts and the hyphenation marks will be
	 * retrieved recursively for the splitted parts.
	 * <p>
	 * If no other option is left then <code>null</code> will be returned.
	 *
	 * @param word
	 * 		a word to be split; may start and end with any amount of character but
	 * 		it should start with at least 1 character, i.e.
	 * 		<code>word.length() > 0</code>
	 * @return if hyphenation marks are available then a new list with values
	 * 		otherwise <code>null</code>
	 * @throws MSpellException
	 * 		if an error occurs during handling requests
	 */
	private HyphenationResult hyphenizeNormalizedWord(final String word) throws MSpellException {
		// A locale hyphenizer gets the first chance and receives this instance for callbacks. A
		// non-null result from it counts as dictionary based.
		if (localeHyphenizer != null) {
			BitSet bitSet = localeHyphenizer.getLocaleHyphenationMarks(this, word);
			if (bitSet != null) {
				return new HyphenationResult(bitSet, true);
			}
		}

		// At first try to remove various preceding/trailing not fitting characters
		HyphenationResult result = null;
		// For an empty word every step is skipped and null is returned.
		if (word.length() > 0) {
			if (Helper.isCompletelyInUpperCase(word)) {
				// Do this immediately to reduce processing time in following tests
				String lowerWord = word.toLowerCase();
				result = internalGetHyphenationMarks(lowerWord);
			}

			String shortenedWordFront = null;
			int delta = 0;		// Amount of characters to be added to the start of every hyphenation breaking position;
			// used for cut characters at begin of word
			if (result == null) {
				String shortenedWord = Helper.removePrecedingCharacters(word);
				if (shortenedWord != null) {
					shortenedWordFront = shortenedWord;
					// delta is the number of characters cut from the front. Example: "(Haus"
					// shortened to "Haus" gives delta 1, and the marks are shifted right by 1
					// below.
					delta = word.length() - shortenedWord.length();
					result = internalGetHyphenationMarks(shortenedWord);
				}
			}

			if (result == null) {
				String wordToCheck = shortenedWordFront == null ? word : shortenedWordFront;

				// For a trailing non letter/digit character the result must be a value
				// based on the dictionary entry
				// Remark: Remove only one character at first, remove all
				// further trailing characters then on the next recursive call
				String shortenedWord = wordToCheck;
				// Only one trailing non-letter/digit is removed here; further ones are removed by
				// the recursive call. A result is accepted only if it is dictionary based, so a
				// fragment-only guess for the shortened word is discarded.
				if (shortenedWord.length() > 0
						&& !Character.isLetterOrDigit(shortenedWord.charAt(shortenedWord.length() - 1))) {
					shortenedWord = shortenedWord.substring(0, shortenedWord.length() - 1);
					HyphenationResult temp = internalGetHyphenationMarks(shortenedWord);
					if (temp != null && temp.basedOnDictionary) {
						result = temp;
					}
				}
			}

			// Marks computed for the front-trimmed word are shifted back to positions in the
			// original word.
			if (result != null && delta > 0) {
				BitSet newResult = new BitSet();
				for (int i = result.hyphenation.nextSetBit(0); i >= 0; i = result.hyphenation.nextSetBit(i + 1)) {
					newResult.set(i + delta);
				}
				result = new HyphenationResult(newResult, result.basedOnDictionary);
			}

			// (71) Split word in parts that are separated by a dash

			if (result == null) {
				// Create hyphen locations via hyphenizing of words separated by a dash
				BitSet temp = hyphenizeDashedWord(word);
				result = temp == null ? null : new HyphenationResult(temp, true);
			}
			if (result == null) {
				BitSet temp = hyphenizeSlashedWord(word);
				result = temp == null ? null : new HyphenationResult(temp, true);
			}
		}
		return result;
	}

	/**
	 * If the word was splitted into parts by dashes then a new bit mask is created
	 * with all hyphenation marks that could be retrieved for the word parts and
	 * their dashes. <code>null</code> will be returned if word was not at all
	 * splitted into parts.
	 *
	 * @param word
	 * 		a word perhaps containing one or more dashes
	 * @return <code>null</code> if <code>word</code> contains no dashes; otherwise
	 * 		a bitmap with hyphenation marks for the <code>word</code> will be
	 * 		created and returned
	 * @throws MSpellException
	 * 		if an error occurred during retrieving hyphenation marks for a word part
	 */
	private BitSet hyphenizeDashedWord(String word) throws MSpellException {
		BitSet result = null;

		int index = word.indexOf('-');
		if (index >= 0) {
			// We have a word with dashes
			int offset = 0;
			BitSet tempResult = new BitSet();
			while (index >= 0) {
				String part = word.substring(offset, index);
				// The part's marks are shifted by offset, its start index in the whole word.
				Helper.orWithOffset(tempResult, offset, internalGetHyphenationMarks(part).hyphenation);
				// Add hyphenation position after the dash
				tempResult.set(index + 1);
				offset = index + 1;
				index = word.indexOf('-', index + 1);
			}

			String part = word.substring(offset);
			Helper.orWithOffset(tempResult, offset, internalGetHyphenationMarks(part).hyphenation);
			result = tempResult;
		}

		return result;
	}

	/**
	 * If the word was splitted into parts by slashes then a new bit mask is created
	 * with all hyphenation marks that could be retrieved for the word parts.
	 * <code>null</code> will be returned if word was not at all splitted into
	 * parts.
	 *
	 * @param word
	 * 		a word perhaps containing one or more slashes
	 * @return <code>null</code> if <code>word</code> contains no slashes; otherwise
	 * 		a bitmap with hyphenation marks for the <code>word</code> will be
	 * 		created and returned
	 * @throws MSpellException
	 * 		if an error occurred during retrieving hyphenation marks for a word part
	 */
	private BitSet hyphenizeSlashedWord(String word) throws MSpellException {
		BitSet result = null;

		int index = word.indexOf('/');
		if (index >= 0) {
			// We have a word with slashes
			int offset = 0;
			BitSet tempResult = new BitSet();
			while (index >= 0) {
				String part = word.substring(offset, index);
				// Unlike dashes, no extra break is added after a slash; only the parts' own marks
				// are used.
				Helper.orWithOffset(tempResult, offset, internalGetHyphenationMarks(part).hyphenation);
				offset = index + 1;
				index = word.indexOf('/', index + 1);
			}

			String part = word.substring(offset);
			Helper.orWithOffset(tempResult, offset, internalGetHyphenationMarks(part).hyphenation);
			result = tempResult;
		}

		return result;
	}

	/**
	 * Adds a new hyphenation position to <code>result</code> if a particular
	 * percentage value of one corresponding fragment position compares greater than
	 * the given <code>minPercentage</code> value. The fragments are taken from
	 * every position of <code>lowerWord</code>.
	 * 
	 * @param result
	 *            bit set that will be appended by a true value at the hyphenation
	 *            position
	 * @param fragmentSet
	 *            a storage of fragments with percentages
	 * @param lowerWord
	 *            the lower case version of the processed word
	 * @param minPercentage
	 *            minimum percentage value; if <code>0</code> then the default of
	 *            <code>90</code> will be used
	 * 
	 */
	private static void calculateHyphenations(BitSet result, FragmentSet fragmentSet, String lowerWord,
	                                          byte minPercentage) throws MSpellException {
		{
			byte p;
			if (minPercentage == 0) {
				p = MIN_PERCENTAGE; // i.e. the global one

			} else {
				p = minPercentage;
			}

			int length = fragmentSet.getFragmentLength();
			// If the word is shorter than the fragment length, maxStart is negative and this
			// fragment set adds nothing.
			int maxStart = lowerWord.length() - length;
			for (int i = 0; i <= maxStart; i++) {
				String fragment = lowerWord.substring(i, i + length);
				byte[] percentages = fragmentSet.getPercentages(fragment);
				if (percentages != null) {
					for (int j = 0; j < percentages.length; j++) {
						// The comparison is strict, so with the default of 90 a value of exactly
						// 90 gives no mark; it takes 91 or more.
						if (percentages[j] > p) {
							// A fragment starting at i whose percentage entry j is high marks the
							// gap after its character j. Example: fragment "aus" at i=1 in "haus"
							// with percentages[0] above the threshold sets bit 1+0+1=2, a break
							// between "ha" and "us".
							result.set(i + j + 1);
						}
					}
				}
			}
		}
	}

	/**
	 * The configured name is matched literally against the known implementations instead of being
	 * loaded by reflection. A null or unknown name fails with MSpellException.
	 */
	private static WordSet getWordSet(WordsItem wordsItem, File dictionaryFile, MSpellConfiguration configuration)
			throws MSpellException {

		WordSet result = null;
		String className = configuration.getWordSetImplementationClass();

		if (className != null) {
			switch (className) {
				case "de.dorrevia.mspell.impl.CompressedWordSet":
					result = new CompressedWordSet(wordsItem, configuration);
					break;
				case "de.dorrevia.mspell.impl.CompressedWordSetZippedHyphenation":
					result = new CompressedWordSetZippedHyphenation(wordsItem, configuration);
					break;
				case "de.dorrevia.mspell.impl.ArrayListWordSet":
					result = new ArrayListWordSet(wordsItem);
					break;
				case "de.dorrevia.mspell.impl.FileChunkWordSet":
					result = new FileChunkWordSet(wordsItem, dictionaryFile, configuration);
					break;
				case "de.dorrevia.mspell.impl.LinkedHashMapWordSet":
					result = new LinkedHashMapWordSet(wordsItem);
					break;
				default:
					break;
			}
		}

		if (result == null) {
			throw new MSpellException("Invalid word set configuration: '" + className + "'");
		}

		return result;
	}

	private static FragmentSet getFragmentSet(FragmentsItem fragmentsItem, MSpellConfiguration configuration)
			throws MSpellException {

		FragmentSet result = null;
		String className = configuration.getFragmentSetImplementationClass();

		if (className != null) {
			if ("de.dorrevia.mspell.impl.CompressedFragmentSet".equals(className)) {
				result = new CompressedFragmentSet(fragmentsItem);
			} else if ("de.dorrevia.mspell.impl.SimpleFragmentSet".equals(className)) {
				result = new SimpleFragmentSet(fragmentsItem);
			}
		}

		if (result == null) {
			throw new MSpellException("Invalid fragment set configuration: '" + className + "'");
		}

		return result;
	}

	/**
	 * Loads the provider properties and returns them in a new properties instance.
	 *
	 * @return a new properties instance containing the application wide provider
	 * 		settings
	 * @throws MSpellException
	 * 		if an error occurred during loading the file
	 */
	private static Properties loadProvider() throws MSpellException {
		Properties provider = new Properties();
		ClassLoader loader = MSpellDefault.class.getClassLoader();
		InputStream in = null;
		try {
			in = loader.getResourceAsStream("resource/Provider.properties");
			provider.load(in);
		} catch (IOException ex) {
			throw new MSpellException(ex);

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					throw new MSpellException(ex);
				}
			}
		}
		return provider;
	}

	private static LocaleNormalizer getLocaleNormalizer(String localeName, MSpellConfiguration configuration)
			throws MSpellException {
		String className = configuration.getNormalizer(localeName);
		if (className == null) {
			return null;
		} else {
			// A class of the wrong type fails with a ClassCastException, which is not wrapped in
			// MSpellException.
			return (LocaleNormalizer) loadClass(className);
		}
	}

	private static LocaleHyphenizer getLocaleHyphenizer(String localeName, MSpellConfiguration configuration)
			throws MSpellException {
		String className = configuration.getHyphenizer(localeName);
		return className == null ? null : (LocaleHyphenizer) loadClass(className);
	}

	private static ExceptionListProvider getExceptionListProvider(MSpellConfiguration configuration, IResourceProvider resourceProvider) throws MSpellException {
		String className = configuration.getExceptionListProviderImplementationClass();
		if (className == null) {
			throw new DictionaryNotFoundException("Property 'exceptionlistprovider.implementation' is undefined");
		}
		return (ExceptionListProvider) loadClass(className,
				new Class[]{IResourceProvider.class},
				new Object[]{resourceProvider});
	}

	private static Object loadClass(String className) throws MSpellException {
		return loadClass(className, new Class[0], new Object[0]);
	}

	private static Object loadClass(String className, Class<?>[] constructorParamTypes, Object[] constructorParamValues)
			throws MSpellException {

		// Falls back to the default constructor if no constructor with the given
		// parameter types exists
		try {
			Class<?> clazz = MSpellDefault.class.getClassLoader().loadClass(className);

			Object result;
			try {
				// getConstructor finds only public constructors, so plugin classes need a public
				// one.
				Constructor constructor = clazz.getConstructor(constructorParamTypes);
				result = constructor.newInstance(constructorParamValues);

			} catch (NoSuchMethodException ex) {
				Constructor constructor = clazz.getConstructor();
				// A null argument array is accepted for a constructor without parameters.
				result = constructor.newInstance((Object[]) null);
			}

			return result;
		} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException ex) {
			throw new MSpellException(ex);
		}
	}

	/**
	 * Adds the configuration parameters provided by a properties instance to
	 * the given configuration.
	 *
	 * <p>If both the given configuration and the properties instance have a
	 * value for the same entry then the value of the configuration is kept.
	 *
	 * @param provider
	 * 		The properties instance to be read into <code>configuration</code>.
	 * @param configuration
	 * 		the configuration to be filled by the <code>provider</code>
	 */
	private static void injectPropertiesIntoConfiguration(final Properties provider,
	                                                      final MSpellConfiguration configuration) {
		// Dictionary specific normalizer entries
		String prefix = "mspell.normalizer.";
		// Example: key "mspell.normalizer.de_DE" configures locale "de_DE". Entries already
		// present in the configuration are kept.
		for (Object propertyName : provider.keySet()) {
			if (propertyName instanceof String) {
				String name = (String) propertyName;
				if (name.startsWith(prefix)) {
					String localeName = name.substring(prefix.length());
					if (configuration.getNormalizer(localeName) == null) {
						configuration.setNormalizer(localeName, provider.getProperty(name));
					}
				}
			}
		}

		// hyphenizer entries
		prefix = "mspell.hyphenizer.";
		for (Object propertyName : provider.keySet()) {
			if (propertyName instanceof String) {
				String name = (String) propertyName;
				if (name.startsWith(prefix)) {
					String localeName = name.substring(prefix.length());
					if (configuration.getHyphenizer(localeName) == null) {
						configuration.setHyphenizer(localeName, provider.getProperty(name));
					}
				}
			}
		}

		if (configuration.getWordSetImplementationClass() == null) {
			configuration.setWordSetImplementationClass(provider.getProperty("mspell.wordset.implementation"));
		}
		if (configuration.getFragmentSetImplementationClass() == null) {
			configuration.setFragmentSetImplementationClass(provider.getProperty("mspell.fragmentset.implementation"));
		}
		if (configuration.getExceptionListProviderImplementationClass() == null) {
			configuration.setExceptionListProviderImplementationClass(provider.getProperty("mspell.exceptionlistprovider.implementation"));
		}
		if (configuration.getCompressedWordSetChunkSize() == null) {
			// If the property is missing, Integer.valueOf(null) throws NumberFormatException, so
			// each of these three numeric defaults must be in the properties unless the
			// configuration already sets it.
			Integer value = Integer.valueOf(provider.getProperty("mspell.wordset.compressed.chunksize"));
			configuration.setCompressedWordSetChunkSize(value);
		}
		if (configuration.getFileChunkWordSetChunkSize() == null) {
			Integer value = Integer.valueOf(provider.getProperty("mspell.wordset.filechunk.chunksize"));
			configuration.setFileChunkWordSetChunkSize(value);
		}
		if (configuration.getHyphenationCacheSize() == null) {
			Integer value = Integer.valueOf(provider.getProperty("mspell.hyphenation.cache.size"));
			configuration.setHyphenationCacheSize(value);
		}
	}

	/**
	 * Container for result to
	 * {@link MSpellDefault#internalGetHyphenationMarks(String)}.
	 */
	private final static class HyphenationResult {
		/**
		 * Never null in the shown code paths.
		 */
		private final BitSet hyphenation;				// Hyphenation marks as returned by #getHyphenationMarks
		private final boolean basedOnDictionary; // true if hyphenation marks based on dictionary information

		private HyphenationResult(BitSet hyphenation, boolean basedOnDictionary) {
			this.hyphenation = hyphenation;
			this.basedOnDictionary = basedOnDictionary;
		}

		@Override
		public String toString() {
			StringBuilder result = new StringBuilder("[");
			result.append(this.hyphenation).append(", ").append(this.basedOnDictionary).append(']');
			return result.toString();
		}
	}
}
