/*
 * Sits between an editor and a SpellChecker, turning editor words into checks and routing the
 * results to listeners by a position type P. checkWord normalises a word, asks the checker, and
 * then does one of three things: reports the word, records it as pending, or splits an incorrect
 * word into parts and rechecks them. Normalising skips single characters and numbers, and trims
 * leading terminators while shifting the position to match. Pending words live in two maps from
 * request key to positions, one for priority requests and one for ordinary ones. The checker's
 * callbacks drain these maps and fire misspelled and finished events to the matching listener
 * list. mSuggestRequest holds the one word whose correction suggestions are awaited, and
 * corrections for any other word are ignored.
 */
package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

public abstract class SpellCheckerController<P extends Comparable> implements SpellChecker.SpellCheckPendingRequestListener
{
	private final SpellChecker mSpellChecker;
	
	/**
	 * Builds the key for a word and language; pending entries are stored under these keys, but the
	 * callbacks build theirs with the SpellCheckRequestKey constructor, so entries match only when
	 * both keys are equal.
	 */
	private final BiFunction<String, Language, SpellCheckRequestKey> mKeyFactory;
	
	/**
	 * Ordinary words awaiting a result, each mapped to every position where it occurs; its
	 * emptiness decides hasPending and when the non-priority finished event fires.
	 */
	private final Map<SpellCheckRequestKey, Set<P>> mPending = new HashMap<>();
	
	private final List<SpellCheckControllerListener<P>> mListeners = new ArrayList<>();
	
	/**
	 * Priority words awaiting a result; they are drained in wordChecked and reported only to
	 * mPriorityListeners.
	 */
	private final Map<SpellCheckRequestKey, Set<P>> mPendingPriorityWords = new HashMap<>();
	
	private final List<SpellCheckControllerListener<P>> mPriorityListeners = new ArrayList<>();
	
	/**
	 * Key of the word whose suggestions are awaited, or null; correctionsSuggested clears it once
	 * they are delivered.
	 */
	private SpellCheckRequestKey mSuggestRequest;
	
	
	public SpellCheckerController(
		SpellChecker spellChecker, BiFunction<String, Language, SpellCheckRequestKey> keyFactory )
	{
		// Registers with the checker by default so its callbacks reach this controller.
		this( spellChecker, keyFactory, true );
	}
	
	
	public SpellCheckerController(
		SpellChecker spellChecker, BiFunction<String, Language, SpellCheckRequestKey> keyFactory,
		boolean addListener )
	{
		mSpellChecker = spellChecker;
		mKeyFactory = keyFactory;
		
		// Passing false leaves registration to the caller; until it happens no wordChecked or
		// failure callback arrives, so pending entries are never drained.
		if( addListener )
		{
			spellChecker.addListener( this );
		}
	}
	
	
	SpellCheckRequestKey createKey( String word, Language language )
	{
		return mKeyFactory.apply( word, language );
	}
	
	
	public void addListener( SpellCheckControllerListener<P> listener )
	{
		mListeners.add( listener );
	}
	
	
	public void removeListener( SpellCheckControllerListener<P> listener )
	{
		mListeners.remove( listener );
	}
	
	
	public void addPriorityListener( SpellCheckControllerListener<P> listener )
	{
		mPriorityListeners.add( listener );
	}
	
	
	public void removePriorityListener( SpellCheckControllerListener<P> listener )
	{
		mPriorityListeners.remove( listener );
	}
	
	
	public SpellCheckResult checkWord( Language language, String word, P position)
		throws SpellCheckException
	{
		return checkWord( language, word, position, false);
	}
	
	
	/**
	 * Check the passed word and handle the result.
	 * 
	 * @param language The {@link Language} to use for getting matching dictionary
	 * @param word The word to check
	 * @param position The position of the word
	 * @param priority Whether the word is a priority request
	 * 
	 * @return The {@link SpellCheckResult}
	 *
	 * @throws SpellCheckException If the word could not be checked
	 */
	public SpellCheckResult checkWord( Language language, String word, P position, boolean priority)
		throws SpellCheckException
	{
		// Single-character words are never checked; an empty word is not allowed, since charAt(0)
		// below would throw.
		if( word.length() == 1)
		{
			return SpellCheckResult.CORRECT;
		}
		String toCheck = word;
		char firstChar = toCheck.charAt( 0);
		// Only words starting with a non-letter are trimmed or tested for being numeric.
		if( !Utils.isLetter( firstChar) )
		{
			int diff = 0;
			if( Utils.isWordTerminator( firstChar) )
			{
				// Two leading terminators before a four-letter word give diff 2, so the position
				// is later moved forward by 2 to point at the first letter.
				String withoutPunctuation = removeStartPunctuation( toCheck);
				if( withoutPunctuation.length() <= 1)
				{
					return SpellCheckResult.CORRECT;
				}
				diff = toCheck.length() - withoutPunctuation.length();
				toCheck = withoutPunctuation;
			}
			// Numbers count as correct even with trailing terminators, which are ignored only for
			// this test and otherwise stay part of toCheck.
			if( Utils.isNumeric( removeEndPunctuation( toCheck)))
			{
				return SpellCheckResult.CORRECT;
			}
			if( diff != 0)
			{
				position = computeEndPosition( position, diff);
			}
		}
		// The checker sees the trimmed word and keys are built from it, so a later callback for
		// that word matches these entries.
		SpellCheckResult result = mSpellChecker.checkWord( language, toCheck);
		if( SpellCheckResult.PENDING == result )
		{
			if( priority)
			{
				// A priority word replaces any earlier positions under its key with just this one.
				mPendingPriorityWords.put( createKey( toCheck, language), Collections.singleton( position));
			}
			else
			{
				addPending( language, toCheck, position, priority);
			}
		}
		else if( SpellCheckResult.INCORRECT == result )
		{
			// An immediate INCORRECT is handled here with async false, which may split the word
			// and recheck its parts.
			handleIncorrectWord( createKey( toCheck, language), Collections.singleton( position), false);
		}
		return result;
	}
	
	
	/**
	 * Compute the end position for an occurrence increased by the passed length
	 * 
	 * @param occurrence The occurrence
	 * @param length The length
	 * @return The result
	 */
	protected abstract P computeEndPosition(P occurrence, int length);
	
	
	/**
	 * Decides how an incorrect word is reported. When it is the awaited suggest word, nothing
	 * further is checked or fired. A word ending in a terminator is rechecked without its last
	 * character. A word with several start indices from Utils.getWordStartIndices is cut at them
	 * and each piece is rechecked. Otherwise the word is reported directly unless it splits on
	 * hyphens. Example: a seven-character word ending in one terminator gives indices 0 and 6, so
	 * only its first six characters are rechecked.
	 */
	private void handleIncorrectWord( SpellCheckRequestKey key, Set<P> occurrences, boolean async)
	{
		String word = key.getWord();
		Language language = key.getLanguage();
		
		boolean suggest = key.equals( mSuggestRequest);
		
		if( !suggest)
		{
			List<Integer> wordIndices;
			boolean performCheck = checkWithoutPunctuation( word);
			if( performCheck)
			{
				wordIndices = new ArrayList<>( Arrays.asList( 0, word.length() - 1));
			}
			else
			{
				wordIndices = Utils.getWordStartIndices( word);
				if( wordIndices.size() > 1)
				{
					performCheck = true;
				}
				wordIndices.add( word.length());
			}
			
			for( int i = 0; i < wordIndices.size() - 1; i ++)
			{
				String wordPart = word.substring( wordIndices.get( i), wordIndices.get( i + 1));
				handleIncorrectWordPart( wordPart, language, suggest, performCheck, occurrences, async);
				// Occurrences move forward by each piece's length so the next piece is checked at
				// its own start; there is no shift after the last piece.
				if( i < wordIndices.size() - 2)
				{
					occurrences = adjustOccurrences( occurrences, wordPart.length());
				}
			}
		}
		else
		{
			handleIncorrectWordPart( 
				word, language, suggest, false, 
				occurrences, async);
		}
	}
	
	
	/**
	 * With performCheck, the part is checked only at its first occurrence, and checkWord records
	 * just that position when pending, so addPending adds all occurrences and every one is marked
	 * when the result arrives. Without performCheck, the part is reported to ordinary listeners
	 * unless it is a hyphenated compound, whose pieces are checked instead.
	 */
	private void handleIncorrectWordPart( 
		String word, Language language, boolean suggest, boolean performCheck, 
		Collection<P> occurrences, boolean async)
	{
		if( performCheck)
		{
			try
			{
				P position = occurrences.iterator().next();
				if( SpellCheckResult.PENDING == checkWord( language, word, position))
				{
					addPending( language, word, occurrences, false);
					if( suggest)
					{
						mSuggestRequest = new SpellCheckRequestKey( word, language);
					}
				}
			}
			catch( SpellCheckException exception)
			{
				StaticLoggerFactory.getLogger( getClass()).warn( exception.getMessage(), exception);
			}
		}
		else
		{
			if( !suggest && !checkCompound( word, language, occurrences))
			{
				fireWordMisspelled( language, word, occurrences, async, false);
			}
		}
	}
	
	
	
	/**
	 * Check a compound word in the format a-b. If it can be split, all compound parts have to be
	 * checked separately. Any incorrect part has to be marked as misspelled.
	 * 
	 * @param word The complete word
	 * @param language The language to use
	 * @param occurrences The occurrences of the complete word
	 * 
	 * @return True if the word has been checked
	 */
	private boolean checkCompound( String word, Language language, Collection<P> occurrences)
	{
		// String.split drops trailing empty strings, so a word ending in a single hyphen yields
		// one part and is not a compound, while a leading hyphen yields an empty first part that
		// is skipped but still shifts positions by one.
		String[] parts = word.split( "-");
		if( parts.length > 1)
		{
			for( int i = 0; i < parts.length; i ++)
			{
				String part = parts[ i];
				if( !part.isEmpty())
				{
					try
					{
						P position = occurrences.iterator().next();
						SpellCheckResult result = checkWord( language, part, position);
						// checkWord already recorded the first occurrence when the result is
						// pending, so the others are added only when there are more.
						if( SpellCheckResult.PENDING == result && occurrences.size() > 1)
						{
							addPending( language, part, occurrences, false);
						}
					}
					catch( SpellCheckException exception)
					{
						StaticLoggerFactory.getLogger( getClass()).warn( exception.getMessage(), exception);
					}
				}
				if( i < parts.length - 1)
				{
					// The +1 steps over the hyphen: "foo-bar" at position 10 checks "foo" at 10
					// and "bar" at 14.
					occurrences = adjustOccurrences( occurrences, part.length() + 1);
				}
			}
			return true;
		}
		return false;
	}
	
	
	/**
	 * Adjust the occurrences by the passed length
	 * 
	 * @param occurrences The occurrences to adjust
	 * @param length The length to be added to the occurrence
	 * 
	 * @return The new occurrences
	 */
	private Set<P> adjustOccurrences( Collection<P> occurrences, int length)
	{
		int size = occurrences.size();
		// A new set is built so the caller's collection, which may be an immutable singleton, is
		// untouched; positions that shift to the same value collapse into one.
		Set<P> result = new HashSet<>( size);
		for( P occurrence : occurrences)
		{
			result.add( computeEndPosition( occurrence, length));
		}
		return result;
	}
	
	
	protected void addPending( Language language, String word, Collection<P> positions)
	{
		addPending( language, word, positions, false);
	}
	
	
	protected void addPending( Language language, String word, P position, boolean priority)
	{
		addPending( language, word, Collections.singleton( position), priority);
	}
	
	
	protected void addPending( 
		Language language, String word, Collection<P> positions, boolean priority)
	{
		// Merges positions into the key's set in the chosen map, creating a mutable HashSet on
		// first use; a repeated position is stored once.
		SpellCheckRequestKey key = createKey( word, language);
		Map<SpellCheckRequestKey, Set<P>> pending =
			priority ? mPendingPriorityWords : mPending;
		Set<P> occurrences = pending.get( key);
		if( occurrences == null)
		{
			occurrences = new HashSet<>();
			pending.put( key, occurrences);
		}
		for( P position : positions)
		{
			occurrences.add( position);
		}
	}
	
	
	protected void clearPending()
	{
		mPendingPriorityWords.clear();
		mPending.clear();
	}
	
	
	protected boolean hasPending()
	{
		// Only ordinary pending words count here; priority ones are ignored.
		return !mPending.isEmpty();
	}
	
	
	public void handleSuggestionsRequest( boolean correct, Language language, String word)
	{
		// A correct word resolves the suggest request with null corrections, which also clears it.
		// For a hyphenated word the subclass names the part to correct. Otherwise the whole word
		// becomes the request, but fetching is skipped while a compound part is being checked,
		// leaving mSuggestRequest set so a later wordChecked for that key can call back here.
		if( correct)
		{
			correctionsSuggested( language, word, null);
		}
		else
		{
			if( word.contains( "-"))
			{
				String wordPart = getCurrentWordPart();
				mSuggestRequest = createKey( wordPart, language);
				suggestCorrections( language, wordPart);
			}
			else
			{
				mSuggestRequest = createKey( word, language);
				
				if( !isCheckingCompoundPart( language))
				{
					suggestCorrections( language, word);
				}
			}
		}
	}
	
	
	protected abstract String getCurrentWordPart();
	
	
	protected abstract boolean isCheckingCompoundPart( Language language);
	
	
	protected boolean checkCompound( Language language, String word, P position)
	{
		// Returns true unless the word is known to be incorrect or the check throws; a pending
		// result also makes this word the suggest request so wordChecked can ask for its
		// suggestions.
		try
		{
			SpellCheckResult result = checkWord( language, word, position);
			if(result == SpellCheckResult.PENDING)
			{
				mSuggestRequest = createKey( word, language);
				return true;
			}
			else if( result == SpellCheckResult.CORRECT)
			{
				return true;
			}
			return false;
		}
		catch( SpellCheckException exception)
		{
			StaticLoggerFactory.getLogger( getClass()).warn( exception.getMessage(), exception);
			return false;
		}
	}
	
	
	/**
	 * Checks a word in single word editor. This takes the current position into account
	 * and creates a subword if necessary.
	 * 
	 * @param resolved The current word
	 * @param language The language to check
	 * @param position The current position
	 * @param start The start position of the current text
	 * @param misspelled The list of already checked misspelled words
	 * @return True if the word has been checked
	 */
	protected boolean checkSingleWord( String resolved, Language language, P position, P start, Collection<SpellCheckRequestKey> misspelled)
	{
		String word = resolved;
		List<Integer> wordIndices = Utils.getWordStartIndices( word);
		if( Utils.isEmpty( wordIndices))
		{
			return false;
		}
		// Moves start to the first word start when the text does not begin with one.
		start = wordIndices.get( 0) == 0 ? start : computeEndPosition( start, wordIndices.get( 0));
		P end = null;
		wordIndices.add( word.length());
		// Picks the first segment that ends at or after position. With indices 0 and 4 in an
		// eight-character word and position start+5, the first segment ends at start+4, so the
		// second one, from start+4 to start+8, is chosen. If no segment reaches position, word
		// stays the whole text and start and end both end at the last segment.
		for( int i = 0; i < wordIndices.size() - 1; i ++)
		{
			end = computeEndPosition( start, wordIndices.get( i + 1) - wordIndices.get( i));
			if( end.compareTo( position) >= 0)
			{
				word = word.substring( wordIndices.get( i), wordIndices.get( i + 1));
				break;
			}
			start = end;
		}
		SpellCheckRequestKey key = createKey( word, language);
		// The key is built first so the language compared is the one on the factory's key.
		word = checkInMisspelled( word, key.getLanguage(), misspelled);
		if( word != null)
		{
			handleMisspelledWordSuggestions( resolved, word, key.getLanguage(), start, end);
			return true;
		}
		return false;
	}
	
	protected abstract void handleMisspelledWordSuggestions( 
		String resolved, String currentWord, Language language, P start, P end);
	
	
	public void suggestCorrections( Language language, String word)
	{
		suggestCorrections( language, word, null);
	}
	
	
	public void suggestCorrections( 
		Language language, String word, SuggestCorrectionsDictionaryLoader dictionaryLoader)
	{
		try
		{
			// A non-null result is delivered at once; a missing dictionary goes to
			// dictionaryLoader when one is given, and other failures are logged.
			String[] result = mSpellChecker.suggestCorrections( language, word);
			if( result != null)
			{
				correctionsSuggested( language, word, result);
			}
		}
		catch( SpellCheckException exception)
		{
			if( exception instanceof DictionaryNotLoadedException && dictionaryLoader != null)
			{
				dictionaryLoader.loadDictionary( language);
			}
			else
			{
				StaticLoggerFactory.getLogger( getClass()).warn( exception.getMessage(), exception);
			}
		}
	}
	
	
	/**
	 * Priority entries are removed and, if incorrect, fired to priority listeners; the priority
	 * finished event fires whenever that map is then empty, even when this word was not a priority
	 * request. Ordinary entries go through handleIncorrectWord, which may record new pending parts
	 * before emptiness is tested, so the ordinary finished event waits for those as well.
	 */
	@Override
	public void wordChecked( Language language, String word, boolean result)
	{
		SpellCheckRequestKey key = new SpellCheckRequestKey( word, language);
		Set<P> occurrences = mPendingPriorityWords.remove( key);
		if( !result && occurrences != null)
		{
			fireWordMisspelled( language, word, occurrences, true, true);
		}
		if( mPendingPriorityWords.isEmpty() )
		{
			fireAllRequestsFinished( true);
		}
		occurrences = mPending.remove( key);
		if( !result && occurrences != null)
		{
			handleIncorrectWord( key, occurrences, true);
		}
		if( mPending.isEmpty() )
		{
			// Suggestions for the awaited word are requested only once no ordinary check is
			// outstanding.
			if( key.equals( mSuggestRequest))
			{
				handleSuggestionsRequest( result, language, word);
			}
			allRequestsFinished();
		}
	}
	
	
	@Override
	public void correctionsSuggested( Language language, String word, String[] result)
	{
		SpellCheckRequestKey key = new SpellCheckRequestKey( word, language);
		// Results for any word other than the awaited one are ignored; delivering them clears the
		// request.
		if( key.equals( mSuggestRequest))
		{
			fireCorrectionsLoaded( language, word, result);
			mSuggestRequest = null;
		}
	}
	
	
	@Override
	public void wordCheckFailed( Language language, String message)
	{
		// A failure drops every pending word of that language from both maps so neither waits on
		// them, then fires the finished events for maps left empty.
		Predicate<SpellCheckRequestKey> keyPredicate = ( key) ->
		{
			return key.getLanguage().equals( language);
		};
		
		removeItems( mPendingPriorityWords, keyPredicate);
		if( mPendingPriorityWords.isEmpty() )
		{
			fireAllRequestsFinished( true);
		}
		removeItems( mPending, keyPredicate);
		if( mPending.isEmpty() )
		{
			allRequestsFinished();
		}
	}
	
	
	private void removeItems( Map<SpellCheckRequestKey, Set<P>> map, Predicate<SpellCheckRequestKey> keyPredicate)
	{
		// Removal goes through the key-set iterator, which deletes the map entry without a
		// ConcurrentModificationException.
		Iterator<SpellCheckRequestKey> iterator = map.keySet().iterator();
		while( iterator.hasNext())
		{
			if( keyPredicate.test( iterator.next()))
			{
				iterator.remove();
			}
		}
	}
	
	
	@Override
	public void correctionsSuggestingFailed( Language language, String message)
	{
		// Resolves the awaited request with null corrections so it is cleared and listeners still
		// get a corrections event.
		if( mSuggestRequest != null && mSuggestRequest.getLanguage().equals( language))
		{
			correctionsSuggested( language, mSuggestRequest.getWord(), null);
		}
	}
	
	
	/**
	 * Subclasses can override this; the default fires the non-priority finished event.
	 */
	protected void allRequestsFinished()
	{
		fireAllRequestsFinished( false);
	}
	
	
	private void fireWordMisspelled( Language language, String word, Collection<P> occurrences, boolean async, boolean priority)
	{
		// Priority reports go only to mPriorityListeners and ordinary ones only to mListeners;
		// corrections events below go only to mListeners.
		if( !priority)
		{
			for( SpellCheckControllerListener listener : mListeners)
			{
				listener.wordMisspelled( language, word, occurrences, async);
			}
		}
		else
		{
			if( !mPriorityListeners.isEmpty() )
			{
				for( SpellCheckControllerListener listener : mPriorityListeners)
				{
					listener.wordMisspelled( language, word, occurrences, async);
				}
			}
		}
	}
	
	
	private void fireCorrectionsLoaded( Language language, String word, String[] result)
	{
		for( SpellCheckControllerListener listener : mListeners)
		{
			listener.wordCorrectionsLoaded( language, word, result);
		}
	}
	
	
	private void fireAllRequestsFinished( boolean priority)
	{
		if( !priority)
		{
			for( SpellCheckControllerListener listener : mListeners)
			{
				listener.allRequestsFinished();
			}
		}
		else
		{
			if( !mPriorityListeners.isEmpty())
			{
				for( SpellCheckControllerListener listener : mPriorityListeners)
				{
					listener.allRequestsFinished();
				}
			}
		}
	}
	
	
	protected SpellChecker getSpellChecker()
	{
		return mSpellChecker;
	}
	
	
	protected static String removeStartPunctuation( String word)
	{
		// Strips every leading word terminator; a word made only of terminators becomes empty.
		int remove = 0;
		for( int i = 0; i < word.length() && Utils.isWordTerminator( word.charAt( i)); i ++)
		{
			remove++;
		}
		
		return word.substring( remove);
	}
	
	
	public static String removeEndPunctuation( String word)
	{
		int remove = 0;
		// The loop stops at index 1, so the first character is never removed: a word of three
		// terminators keeps its first one.
		for( int i = word.length() - 1; i > 0 && Utils.isWordTerminator( word.charAt( i)); i --)
		{
			remove++;
		}
		
		return word.substring( 0, word.length() - remove);
	}
	
	
	
	/**
	 * Finds a recorded word of the same language equal to word, dropping trailing terminators one
	 * at a time. For a recorded "teh" and "teh" plus two terminators, the prefix matches but the
	 * lengths differ, so the last character is cut and the whole list is scanned again, twice,
	 * until the lengths agree. Returns null when nothing matches.
	 */
	static String checkInMisspelled( String word, Language language, Collection<SpellCheckRequestKey> misspelledWords)
	{
		for( SpellCheckRequestKey key : misspelledWords)
		{
			if( key.getLanguage().equals( language))
			{
				String misspelled = key.getWord();
				if( word.startsWith( misspelled))
				{
					if( misspelled.length() == word.length())
					{
						return misspelled;
					}
					else if( checkWithoutPunctuation( word))
					{
						return checkInMisspelled( 
							word.substring( 0, word.length() - 1), language, misspelledWords);
					}
				}
			}
		}
		
		return null;
	}
	
	
	static boolean checkWithoutPunctuation( String word)
	{
		// True only when the word has at least two characters and ends with a terminator; a lone
		// terminator gives false.
		int last = word.length() - 1;
		if( last > 0	&& Utils.isWordTerminator( word.charAt( last)))
		{
			return true;
		}
		return false;
	}
	
	
	public void clearPriorityListener()
	{
		mPriorityListeners.clear();
	}
	
	
	public interface SpellCheckControllerListener<P extends Comparable>
	{
		void wordMisspelled( Language language, String word, Collection<P> occurrences, boolean async);
		void wordCorrectionsLoaded( Language language, String word, String[] corrections);
		void allRequestsFinished();
	}
	
	
	/**
	 * Lets suggestCorrections load a missing dictionary instead of only logging the failure.
	 */
	public interface SuggestCorrectionsDictionaryLoader
	{
		void loadDictionary( Language language);
	}
	
	
}
