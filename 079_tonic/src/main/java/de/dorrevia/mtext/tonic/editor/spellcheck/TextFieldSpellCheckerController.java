package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.utils.shared.CharacterMatcher;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.BiFunction;

/**
 * Special spellcheck handler for {@link de.dorrevia.mtext.tonic.swing.controls.TextField}.
 */
public class TextFieldSpellCheckerController extends SpellCheckerController<Integer>{
  /**
   * The language used by the spell checked document.
   */
  private final Language mDocumentLanguage;
  
  /**
   * Flag remembering if word check notifications of the {@link SpellChecker}
   * are currently ignored.
   */
  private boolean mMute = true;
  
  /**
   * The current field value (to be checked).
   */
  private String mFieldValue;
  
  /**
   * The currently selected text. Only changed by calls to
   * {@code setWordSelection}.
   */
  private int[] mSelection = null;
  
  /**
   * @param spellChecker
   *          the spell checker. 
   * @param keyFactory
   *          the key factory to be used.
   */
  public TextFieldSpellCheckerController(SpellChecker spellChecker,
    BiFunction<String, Language, SpellCheckRequestKey> keyFactory) {
    // The third argument is passed as false here, while ViewSpellCheckerController uses the
    // two-argument super constructor.
    super(spellChecker, keyFactory, false);
    // The language is captured once at construction. All later checks use it, whatever language
    // the caller passes.
    mDocumentLanguage = LanguageContext.get();
  }

  /**
   * Checks the specified word - using {@link #mDocumentLanguage}.
   * 
   * @param word
   *          the word to be checked
   * @param contextParameter
   *          the context parameter needed by the derived controller.
   *          For the TextField it specifies the start position of the word in
   *          the field value.
   * @throws SpellCheckException
   */
  public SpellCheckResult checkWord(String word, Integer contextParameter)
    throws SpellCheckException {
    return checkWord(mDocumentLanguage, word, contextParameter);
  }
  
  /**
   * Sets the word selection specifying the location of the currently edited
   * word in the field.
   * @param start
   *          the start of the word.
   * @param end
   *          the end of the word.
   */
  public void setWordSelection(int start, int end) {
    // This replaces the array instead of changing it, so an array already returned by
    // getWordSelection keeps its old bounds.
    mSelection = new int[] {start, end};
  }
  
  /**
   * @return
   *          the current word selection {@code int[2]}.
   */
  public int[] getWordSelection() {
    return mSelection;
  }
  
  /**
   * Specifies the current field value.
   * @param value
   *          the new field value.
   */
  public void setFieldValue(String value) {
    mFieldValue = value;
  }
  
  /**
   * Registers this controller so the spell checker calls wordChecked. Each bind needs a matching
   * unbind.
   */
  protected void bind() {
    getSpellChecker().addListener(this);
  }
  
  protected void unbind() {
    getSpellChecker().removeListener(this);
  }
  
  private void mute() {
    mMute = true;
  }
  
  private void unmute() {
    mMute = false;
  }
  
  /**
   * Ignores the given language and always checks against the document language.
   */
  @Override
  protected boolean checkSingleWord(String wordPart, Language language,
    Integer contextParameter, Integer startPosition,
    Collection<SpellCheckRequestKey> misspelled) {
    return super.checkSingleWord(wordPart, mDocumentLanguage, contextParameter,
      startPosition, misspelled);
  }
  
  @Override
  protected Integer computeEndPosition(Integer startPosition, int length) {
    return startPosition.intValue() + length;
  }
  
  /**
   * Requires that both setFieldValue and setWordSelection have been called. The selection must
   * satisfy 0 <= start <= end <= value length.
   */
  @Override
  protected String getCurrentWordPart() {
    return mFieldValue.substring(mSelection[0], mSelection[1]);
  }
  
  /**
   * The compound is only looked for when a non-whitespace character sits directly before the
   * selection start or directly after its end. A selection at a field boundary counts as bounded
   * on that side.
   */
  @Override
  protected boolean isCheckingCompoundPart(Language language) {
    // check if we are editing a compound word part
    // only in case the word is not surrounded by a space
    if ((mSelection[0] != 0 
        && !CharacterMatcher.WHITESPACE_MATCHER.matches(
           mFieldValue.charAt(mSelection[0] - 1)))
          || (mSelection[1] != mFieldValue.length()
              && !CharacterMatcher.WHITESPACE_MATCHER.matches(
              mFieldValue.charAt(mSelection[1])))) {
      // word is not surrounded by space, i.e. we must consider compounds
      final int[] compound = getWord(mFieldValue, "[\\s\\u00A0]", 
        mSelection[0]);
      if (!Arrays.equals(mSelection, compound)) {
        return checkCompound(language, 
          mFieldValue.substring(compound[0], compound[1]),
          compound[0]);
      }
    }
    return false;
  }
  
  @Override
  protected void handleMisspelledWordSuggestions(String fullWord,
    String currentWordPart, Language language,
    Integer startPosition, Integer endPosition) {
    // Suggestions are requested for the misspelled part, not for the full compound.
    handleSuggestionsRequest(false, language, currentWordPart);
    // The selection is narrowed to the misspelled part, keeping the start. For example, start 10
    // and a 4-character part give the selection {10, 14}.
    if (!currentWordPart.equals(fullWord)) {
      // modify end position to the split compound part 
      endPosition = computeEndPosition(startPosition, 
        currentWordPart.length());
      setWordSelection(startPosition, endPosition);
    }
  }
  
  /**
   * Word check notifications are forwarded only between the first pending request and
   * allRequestsFinished. Outside that window wordChecked drops them.
   */
  @Override
  protected void addPending(Language language, String reference,
    Collection<Integer> positions, boolean typeCheckPending) {
    unmute();
    super.addPending(language, reference, positions, typeCheckPending);
  }
  
  @Override
  protected void allRequestsFinished() {
    mute();
    super.allRequestsFinished();
  }
  
  /**
   * Notifications are ignored while muted. This is the initial state, so nothing is forwarded
   * before addPending.
   */
  @Override
  public void wordChecked(Language language, String word, boolean correct) {
    if (!mMute) {
      super.wordChecked(language, word, correct);
    }
  }
  
  /**
   * Gets the word from the specified input using the specified split
   * pattern.
   * 
   * @param input
   *          the input to find the word in.
   * @param splitPattern
   *          the word separator pattern.
   * @param i
   *          the character index inside the word to be retrieved.
   * @return
   *          {@code int[2]} with the word bounds or {@code null} if the
   *          input is empty.
   */
  public static int[] getWord(String input, String splitPattern, int i) {
    // An empty input returns null, so callers must handle null.
    if (!Utils.isEmpty(input)) {
      // The limit -1 keeps trailing empty strings, so trailing separators still add to the running
      // length. Each separator is counted as one character, so the pattern must match single
      // characters.
      String[] words = input.split(splitPattern, -1);
      int length = 0;
      int end = 0;
      String word = "";
      for (String w : words) {
        // The loop stops at the first part that starts after i. For "ab  cd", i=4 gives {4, 6} and
        // i=1 gives {0, 2}.
        if (i < length) {
          break;
        }
        final int l = w.length();
        // Empty parts from consecutive separators only add their separator and keep the previous
        // word. An index on a separator therefore resolves to the word before it, e.g. i=2 in "ab
        // cd" gives {0, 2}.
        if (l > 0) {
          length += l;
          word = w;
          end = length;
        }
        length++;
      }
      // The end of the last word taken is exclusive.
      return new int[] {end - word.length(), end};
    }
    return null;
  }
}
