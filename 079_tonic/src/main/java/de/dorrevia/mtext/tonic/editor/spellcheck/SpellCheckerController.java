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

/**
 * The SpellCheckController handles client calls to check words or suggest corrections.
 * It features a generic type which represents the position of a word in the text.
 * The interface provides methods that check if a word is correctly spelled or suggest corrections for a misspelled word.
 * <br/>This SpellCheckController acts as a {@link SpellChecker.SpellCheckPendingRequestListener} in order to be notified of failed and successful requests. If it should not be registered as a {@link SpellChecker.SpellCheckPendingRequestListener} because
 * another Object handles these notifications, the protected method {@link #addPending(Language, String, Collection)} must be called for each failed request (if there are still pending requests) and {@link #correctionsSuggested(Language, String, String[])}, {@link #wordChecked(Language, String, boolean)} must be called
 * for every successful request. {@link #allRequestsFinished()} must be called after all pending requests have been processed.
 * @param <P> The position class (e.g. used for TextEditor)
 *
 */
public abstract class SpellCheckerController<P extends Comparable> implements SpellChecker.SpellCheckPendingRequestListener {

  private final SpellChecker mSpellChecker;
  private final BiFunction<String, Language, SpellCheckRequestKey> mKeyFactory;

  private final Map<SpellCheckRequestKey, Set<P>> mPending = new HashMap<>();
  private final List<SpellCheckControllerListener<P>> mListeners = new ArrayList<>();

  private final Map<SpellCheckRequestKey, Set<P>> mPendingPriorityWords = new HashMap<>();
  private final List<SpellCheckControllerListener<P>> mPriorityListeners = new ArrayList<>();

  private SpellCheckRequestKey mSuggestRequest;

  public SpellCheckerController(SpellChecker spellChecker, BiFunction<String, Language, SpellCheckRequestKey> keyFactory) {
    this(spellChecker, keyFactory, true);
  }

  public SpellCheckerController(SpellChecker spellChecker, BiFunction<String, Language, SpellCheckRequestKey> keyFactory, boolean addListener) {
    mSpellChecker = spellChecker;
    mKeyFactory = keyFactory;
    if (addListener) {
      spellChecker.addListener(this);
    }
  }

  SpellCheckRequestKey createKey(String word, Language language) {
    return mKeyFactory.apply(word, language);
  }

  public void addListener(SpellCheckControllerListener<P> listener) {
    mListeners.add(listener);
  }

  public void removeListener(SpellCheckControllerListener<P> listener) {
    mListeners.remove(listener);
  }

  public void addPriorityListener(SpellCheckControllerListener<P> listener) {
    mPriorityListeners.add(listener);
  }

  public void removePriorityListener(SpellCheckControllerListener<P> listener) {
    mPriorityListeners.remove(listener);
  }

  /**
   * Sends a check word request to the {@link SpellChecker}. If the word is found in the internal cache the spell check result is directly returned. If it cannot be found yet
   * the word is stored as pending.
   */
  public SpellCheckResult checkWord(Language language, String word, P position) throws SpellCheckException {
    return checkWord(language, word, position, false);
  }

  /**
   * Sends a check word request to the {@link SpellChecker}. If the word is found in the internal cache the spell check result is directly returned. If it cannot be found yet
   * the word is stored as pending.
   */
  public SpellCheckResult checkWord(Language language, String word, P position, boolean priority) throws SpellCheckException {
    // Single characters are never sent to the checker.
    if (word.length() == 1) {
      return SpellCheckResult.CORRECT;
    }

    String toCheck = word;

    char firstChar = toCheck.charAt(0);

    if (!Utils.isLetter(firstChar)) {
      int diff = 0;

      if (Utils.isWordTerminator(firstChar)) {
        String withoutPunctuation = removeStartPunctuation(toCheck);
        if (withoutPunctuation.length() <= 1) {
          return SpellCheckResult.CORRECT;
        }
        // diff counts the stripped leading characters. For a six-character word with two leading
        // terminators, diff is 2 and the position moves forward by 2.
        diff = toCheck.length() - withoutPunctuation.length();
        toCheck = withoutPunctuation;
      }

      // A number counts as correct even with trailing terminators.
      if (Utils.isNumeric(removeEndPunctuation(toCheck))) {
        return SpellCheckResult.CORRECT;
      }

      if (diff != 0) {
        position = computeEndPosition(position, diff);
      }
    }

    SpellCheckResult result = mSpellChecker.checkWord(language, toCheck);
    if (SpellCheckResult.PENDING == result) {
      // Priority words get their own map and replace any earlier set for the key, instead of
      // merging as addPending does.
      if (priority) {
        mPendingPriorityWords.put(createKey(toCheck, language), Collections.singleton(position));
      }
      else {
        addPending(language, toCheck, position, priority);
      }
    }
    else if (SpellCheckResult.INCORRECT == result) {
      // A result that is known at once goes through the same path as a late one, but with async
      // false.
      handleIncorrectWord(createKey(toCheck, language), Collections.singleton(position), false);
    }

    return result;
  }

  /**
   * Computes the end position of a word
   */
  protected abstract P computeEndPosition(P position, int buffer);

  /**
   * Processes an incorrectly spelled word which is found in the compound word dictionary.
   * If the misspelled word itself is found in the dictionary it will be declared as misspelled.
   * Otherwise it will be splitted into its parts (based on the first letter of each part). If one of the parts is correctly spelled it won't be declared as misspelled.
   */
  private void handleIncorrectWord(SpellCheckRequestKey key, Set<P> occurrences, boolean async) {
    String word = key.getWord();
    Language language = key.getLanguage();

    // When this word is the pending suggestion target, it is not split and is never reported as
    // misspelled here.
    boolean suggest = key.equals(mSuggestRequest);

    if (suggest) {
      handleIncorrectWordPart(word, language, suggest, false, occurrences, async);
    }
    else {
      boolean performCheck = checkWithoutPunctuation(word);

      List<Integer> wordIndices;

      // A word ending in a terminator becomes one part without its last character. For "word." the
      // indices are 0 and 4, so "word" is checked again.
      if (performCheck) {
        wordIndices = new ArrayList<>(Arrays.asList(0, word.length()-1));
      }
      else {
        // check if compound word dictionary contains word in whole
        wordIndices = Utils.getWordStartIndices(word);
        if (wordIndices.size() > 1) {
          performCheck = true;
        }
        // The closing index ends the last part.
        wordIndices.add(word.length());
      }

      for (int i = 0; i < wordIndices.size()-1; i++) {
        String wordPart = word.substring(wordIndices.get(i), wordIndices.get(i+1));
        handleIncorrectWordPart(wordPart, language, suggest, performCheck, occurrences, async);
        // Positions shift by each part's length, so parts of length 4 and 5 are placed at start
        // and start+4. There is no shift after the last part.
        if (i < wordIndices.size()-2) {
          occurrences = adjustOccurrences(occurrences, wordPart.length());
        }
      }
    }
  }

  private void handleIncorrectWordPart(String word, Language language, boolean suggest, boolean performCheck, Collection<P> occurrences, boolean async) {
    if (performCheck) {
      try {
        P position = occurrences.iterator().next();
        // checkWord already stored the first position as pending. addPending adds all occurrences
        // to the same key.
        if (SpellCheckResult.PENDING == checkWord(language, word, position)) {
          addPending(language, word, occurrences, false);
          if (suggest) {
            mSuggestRequest = new SpellCheckRequestKey(word, language);
          }
        }
      } catch (SpellCheckException e) {
        StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
      }
    }
    else if (!suggest) {
      if (!checkCompound(word, language, occurrences)) {
        fireWordMisspelled(language, word, occurrences, async, false);
      }
    }
  }

  /**
   * Returns true whenever split yields more than one part. The hyphenated word itself is then
   * never reported, only its parts through checkWord. "ab-cd" checks "ab" at p and "cd" at p+3.
   */
  private boolean checkCompound(String word, Language language, Collection<P> occurrences) {
    String[] parts = word.split("-");

    if (parts.length > 1) {
      for (int i = 0; i < parts.length; i++) {
        String part = parts[i];
        if (!part.isEmpty()) {
          try {
            P position = occurrences.iterator().next();
            SpellCheckResult result = checkWord(language, part, position);

            // checkWord has already stored the first occurrence, so the rest are added only when
            // there are several.
            if (SpellCheckResult.PENDING == result && occurrences.size() > 1) {
              addPending(language, part, occurrences, false);
            }
          } catch (SpellCheckException e) {
            StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
          }
        }
        if (i < parts.length-1) {
          // The +1 skips the hyphen.
          occurrences = adjustOccurrences(occurrences, part.length()+1);
        }
      }

      return true;
    }

    return false;
  }

  /**
   * Updates a set of word occurrences in order to get correct position for part of a misspelled word (e.g. used for compound nouns)
   * For each occurrence a new object of the generic type P is created.
   */
  private Set<P> adjustOccurrences(Collection<P> occurrences, int length) {
    int size = occurrences.size();
    // Occurrences that map to equal positions collapse into one.
    Set<P> result = new HashSet<>(size);

    for (P occurrence : occurrences) {
      result.add(computeEndPosition(occurrence, length));
    }

    return result;
  }

  /**
   * Stores a pending word. This method should be called to add pending words for usage within {@link #wordChecked(Language, String, boolean)}. It can only be called after performing a check request
   * using {@link SpellChecker#checkWord(Language, String)} directly on the {@link SpellChecker}.
   */
  protected void addPending(Language language, String word, Collection<P> occurrences) {
    addPending(language, word, occurrences, false);
  }

  /**
   * Stores a pending word. This method should be called to add pending words for usage within {@link #wordChecked(Language, String, boolean)}. It can only be called after performing a check request
   * using {@link SpellChecker#checkWord(Language, String)} directly on the {@link SpellChecker}.
   */
  protected void addPending(Language language, String word, P occurrence, boolean priority) {
    addPending(language, word, Collections.singleton(occurrence), priority);
  }

  /**
   * Stores a pending word. This method should be called to add pending words for usage within {@link #wordChecked(Language, String, boolean)}. It can only be called after performing a check request
   * using {@link SpellChecker#checkWord(Language, String)} directly on the {@link SpellChecker}.
   */
  protected void addPending(Language language, String word, Collection<P> occurrences, boolean priority) {
    SpellCheckRequestKey key = createKey(word, language);

    // New occurrences merge into any existing set for the key.
    Map<SpellCheckRequestKey, Set<P>> pending = priority ? mPendingPriorityWords : mPending;

    Set<P> occurrenceSet = pending.get(key);
    if (occurrenceSet == null) {
      occurrenceSet = new HashSet<>();
      pending.put(key, occurrenceSet);
    }

    for (P position : occurrences) {
      occurrenceSet.add(position);
    }
  }

  /**
   * Clears the map of currently pending words
   */
  protected void clearPending() {
    mPendingPriorityWords.clear();
    mPending.clear();
  }

  /**
   * Determines if currently there are pending words, i.e. words which are currently checked
   */
  protected boolean hasPending() {
    // Priority words are not counted.
    return !mPending.isEmpty();
  }

  /**
   * Calls a suggestion request for the word or, for a hyphenated word, for the current word part.
   * If the word is correctly spelled, correctionsSuggested is directly called without suggestions.
   * @param correct true if the word was correctly spelled
   */
  public void handleSuggestionsRequest(boolean correct, Language language, String word) {
    if (correct) {
      correctionsSuggested(language, word, (String[])null);
    }
    else {
      // For hyphenated words, suggestions are requested only for the part returned by
      // getCurrentWordPart.
      if (word.contains("-")) {
        String wordPart = getCurrentWordPart();
        mSuggestRequest = createKey(wordPart, language);
        suggestCorrections(language, wordPart);
      }
      else {
        mSuggestRequest = createKey(word, language);
        // With a compound part being checked, only the target is recorded. wordChecked repeats
        // this call once mPending is empty and the key matches.
        if (!isCheckingCompoundPart(language)) {
          suggestCorrections(language, word);
        }
      }
    }
  }

  protected abstract String getCurrentWordPart();

  protected abstract boolean isCheckingCompoundPart(Language language);

  /**
   * Checks a part of a compound word. Returns true if the part is correctly spelled or its check is still pending.
   */
  protected boolean checkCompound(Language language, String word, P occurrence) {
    try {
      SpellCheckResult result = checkWord(language, word, occurrence);
      if (result == SpellCheckResult.PENDING) {
        // A pending part becomes the suggestion target, so its later result reaches
        // handleSuggestionsRequest through wordChecked.
        mSuggestRequest = createKey(word, language);
        return true;
      }
      else {
        return result == SpellCheckResult.CORRECT;
      }
    } catch (SpellCheckException e) {
      StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
      return false;
    }
  }

  /**
   * Checks a single word and, if it is misspelled, handles its suggestion request.
   */
  protected boolean checkSingleWord(String resolved, Language language, P position, P start, Collection<SpellCheckRequestKey> misspelled) {
    String word = resolved;

    // check if word part is misspelled
    List<Integer> wordIndices = Utils.getWordStartIndices(word);

    // No start index means there is no word to check.
    if (Utils.isEmpty(wordIndices)) {
      return false;
    }

    if (wordIndices.get(0) == 0) {
      // word starts at beginning of text
    }
    else {
      // adjust start offset in order to get correct field offset
      start = computeEndPosition(start, wordIndices.get(0));
    }
    wordIndices.add(word.length());

    P end = null;

    // Walks part boundaries from start until a part ends at or after position, and selects that
    // part. With start indices 0 and 3 in a six-character word and position start+4, the second
    // part is chosen. If no part reaches position, word stays the whole text.
    for (int i = 0; i < wordIndices.size()-1; i++) {
      end = computeEndPosition(start, wordIndices.get(i + 1) - wordIndices.get(i));
      if (end.compareTo(position) >= 0) {
        word = word.substring(wordIndices.get(i), wordIndices.get(i + 1));
        break;
      }
      start = end;
    }

    SpellCheckRequestKey key = createKey(word, language);

    // This yields the recorded misspelled form, possibly without trailing terminators, or null.
    word = checkInMisspelled(word, key.getLanguage(), misspelled);
    if (word != null) {
      handleMisspelledWordSuggestions(resolved, word, key.getLanguage(), start, end);
      return true;
    }

    return false;
  }

  /**
   * Handles a misspelled word for which the suggestion of corrections is required
   */
  protected abstract void handleMisspelledWordSuggestions(String resolved, String misspelledWord, Language language, P start, P end);

  /**
   * Invokes a suggestion of corrections without callback
   */
  public void suggestCorrections(Language language, String word) {
    suggestCorrections(language, word, null);
  }

  /**
   * Invokes a suggestion of corrections with a callback in case of {@link DictionaryNotLoadedException} (which tries to load the corresponding dictionary).
   * @param language the language
   * @param word the misspelled word
   * @param dictionaryLoader the callback to reload the dictionary
   */
  public void suggestCorrections(Language language, String word, SuggestCorrectionsDictionaryLoader dictionaryLoader) {
    try {
      String[] result = mSpellChecker.suggestCorrections(language, word);
      if (result != null) {
        correctionsSuggested(language, word, result);
      }
    } catch (SpellCheckException e) {
      // A missing dictionary goes to the loader instead of the log. Without a loader it is logged
      // like other failures.
      if (e instanceof DictionaryNotLoadedException && dictionaryLoader != null) {
        dictionaryLoader.loadDictionary(language);
      }
      else {
        StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
      }
    }
  }

  @Override
  public void wordChecked(Language language, String word, boolean result) {
    SpellCheckRequestKey key = new SpellCheckRequestKey(word, language);

    // Priority occurrences are reported as misspelled directly, without compound splitting, and
    // only to priority listeners.
    Set<P> occurrences = mPendingPriorityWords.remove(key);

    if (!result) {
      if (occurrences != null) {
        fireWordMisspelled(language, word, occurrences, true, true);
      }
    }

    // This fires on every result while no priority word is pending, even when the checked word was
    // not a priority word.
    if (mPendingPriorityWords.isEmpty()) {
      fireAllRequestsFinished(true);
    }

    occurrences = mPending.remove(key);

    if (!result) {
      if (occurrences != null) {
        // This may add new pending parts before the emptiness check below. allRequestsFinished
        // therefore waits for the split parts as well.
        handleIncorrectWord(key, occurrences, true);
      }
    }

    if (mPending.isEmpty()) {
      // Runs a suggestion request that was held back in handleSuggestionsRequest, once all normal
      // checks are done and this word is the target.
      if (key.equals(mSuggestRequest)) {
        handleSuggestionsRequest(result, language, word);
      }
      allRequestsFinished();
    }
  }

  @Override
  public void correctionsSuggested(Language language, String word, String[] result) {
    SpellCheckRequestKey key = new SpellCheckRequestKey(word, language);
    // Suggestions for other words are dropped. The target is cleared after one delivery.
    if (key.equals(mSuggestRequest)) {
      fireCorrectionsLoaded(language, word, result);
      mSuggestRequest = null;
    }
  }

  @Override
  public void wordCheckFailed(Language language, String message) {
    // Drops every pending word of the failed language from both maps without reporting them.
    Predicate<SpellCheckRequestKey> keyPredicate = key -> key.getLanguage().equals(language);

    removeItems(mPendingPriorityWords, keyPredicate);
    if (mPendingPriorityWords.isEmpty()) {
      fireAllRequestsFinished(true);
    }

    removeItems(mPending, keyPredicate);
    if (mPending.isEmpty()) {
      allRequestsFinished();
    }
  }

  private void removeItems(Map<SpellCheckRequestKey, Set<P>> map, Predicate<SpellCheckRequestKey> keyPredicate) {
    Iterator<SpellCheckRequestKey> iterator = map.keySet().iterator();

    while (iterator.hasNext()) {
      if (keyPredicate.test(iterator.next())) {
        iterator.remove();
      }
    }
  }

  @Override
  public void correctionsSuggestingFailed(Language language, String message) {
    if (mSuggestRequest != null && mSuggestRequest.getLanguage().equals(language)) {
      // A null list still notifies listeners and clears the target.
      correctionsSuggested(language, mSuggestRequest.getWord(), null);
    }
  }

  protected void allRequestsFinished() {
    fireAllRequestsFinished(false);
  }

  private void fireWordMisspelled(Language language, String word, Collection<P> occurrences, boolean async, boolean priority) {
    if (priority) {
      if (!mPriorityListeners.isEmpty()) {
        for (SpellCheckControllerListener listener : mPriorityListeners) {
          listener.wordMisspelled(language, word, occurrences, async);
        }
      }
    }
    else {
      for (SpellCheckControllerListener listener : mListeners) {
        listener.wordMisspelled(language, word, occurrences, async);
      }
    }
  }

  private void fireCorrectionsLoaded(Language language, String word, String[] result) {
    for (SpellCheckControllerListener listener : mListeners) {
      listener.wordCorrectionsLoaded(language, word, result);
    }
  }

  private void fireAllRequestsFinished(boolean priority) {
    if (priority) {
      if (!mPriorityListeners.isEmpty()) {
        for (SpellCheckControllerListener listener : mPriorityListeners) {
          listener.allRequestsFinished();
        }
      }
    }
    else {
      for (SpellCheckControllerListener listener : mListeners) {
        listener.allRequestsFinished();
      }
    }
  }

  protected SpellChecker getSpellChecker() {
    return mSpellChecker;
  }

  /**
   * A word made only of terminators becomes empty.
   */
  protected static String removeStartPunctuation(String word) {
    int remove = 0;
    for (int i = 0; i < word.length(); i++) {
      if (Utils.isWordTerminator(word.charAt(i))) {
        remove++;
      }
      else {
        break;
      }
    }

    return word.substring(remove);
  }

  public static String removeEndPunctuation(String word) {
    int remove = 0;
    // The loop stops at index 1, so the first character is never removed: "..." becomes ".".
    for (int i = word.length()-1; i > 0; i--) {
      if (Utils.isWordTerminator(word.charAt(i))) {
        remove++;
      }
      else {
        break;
      }
    }

    return word.substring(0, word.length()-remove);
  }

  /**
   * Matches recorded misspelled words of the same language by prefix. A longer word is retried
   * with its last character removed while it ends in a terminator, so "word.," reaches a recorded
   * "word" after two steps. Returns null when nothing matches.
   */
  static String checkInMisspelled(String word, Language language, Collection<SpellCheckRequestKey> misspelledWords) {
    for (SpellCheckRequestKey key : misspelledWords) {
      if (key.getLanguage().equals(language)) {
        String misspelled = key.getWord();
        if (word.startsWith(misspelled)) {
          if (misspelled.length() == word.length()) {
            return misspelled;
          }
          else if (checkWithoutPunctuation(word)) {
            return checkInMisspelled(word.substring(0, word.length()-1), language, misspelledWords);
          }
        }
      }
    }

    return null;
  }

  /**
   * True only for words of at least two characters that end in a terminator.
   */
  static boolean checkWithoutPunctuation(String word) {
    int last = word.length()-1;
    return last > 0 && Utils.isWordTerminator(word.charAt(last));
  }

  public void clearPriorityListener() {
    mPriorityListeners.clear();
  }

  public interface SpellCheckControllerListener<P extends Comparable> {

    void wordMisspelled(Language language, String word, Collection<P> occurrences, boolean async);

    void wordCorrectionsLoaded(Language language, String word, String[] result);

    void allRequestsFinished();
  }

  public interface SuggestCorrectionsDictionaryLoader {

    void loadDictionary(Language language);
  }

}
