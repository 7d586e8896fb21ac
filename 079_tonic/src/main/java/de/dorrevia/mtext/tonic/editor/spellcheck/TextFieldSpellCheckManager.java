/*
 * Runs a whole-field spell check by splitting the field into words and sending each one to a
 * field-specific controller, which reports misspellings back through the listener callbacks. Those
 * callbacks highlight each word and record it in a list that later single-word suggestion lookups
 * search. The last checked field value and offset are kept as a key, so an unchanged field is not
 * checked again and a check stopped by an unloaded dictionary can be rerun from it. bind must be
 * called before checks so that results and dictionary-load events reach this object, and unbind
 * detaches all three registrations.
 */
package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The class performs a spell check for a single field within a browser. It stores if a spell check is currently performed on a single word E.g. in order to avoid subsequent spell check requests after an input.
 *
 */
public abstract class TextFieldSpellCheckManager implements SpellCheckerController.SpellCheckControllerListener<Integer>, DictionaryProvider.DictionaryProviderListener {

  private final TextFieldSpellCheckerController mSpellController;
  private final DictionaryProvider mProvider;

  private final List<SpellCheckRequestKey> mMisspelled = new ArrayList<>();

  private TextFieldSpellCheckRequestKey mKey;

  private boolean mSkipped;

  public TextFieldSpellCheckManager(SpellChecker spellchecker, DictionaryProvider provider) {
    mSpellController = new TextFieldSpellCheckerController(spellchecker, new SpellCheckRequestKeyFactory(provider));
    mProvider = provider;
  }

  public void bind() {
    mSpellController.addListener(this);
    mSpellController.bind();
    mProvider.addListener(this);
  }

  public void unbind() {
    mSpellController.removeListener(this);
    mSpellController.unbind();
    mProvider.removeListener(this);
  }

  /**
   * True only when the value or offset differs from the last started check; after a failed check
   * mKey is null, so this is always true.
   */
  public boolean shouldCheck(String fieldValue, int offset) {
    return !new TextFieldSpellCheckRequestKey(fieldValue, offset).equals(mKey);
  }

  public void check(String fieldValue, int fieldOffset) {
    // A check started while results are pending is not queued; the flag makes allRequestsFinished
    // request a fresh spell check once the controller is idle.
    if (mSpellController.hasPending()) {
      mSkipped = true;
      return;
    }

    mMisspelled.clear();

    if (!Utils.isEmpty(fieldValue)) {
      mKey = new TextFieldSpellCheckRequestKey(fieldValue, fieldOffset);

      // Splits on each single space-like character, so runs of separators give empty entries. For
      // "ab  cd" the parts are "ab", "" and "cd", at offsets 0, 3 and 4.
      String[] words = fieldValue.split("[\\s\\u00A0]", -1); // -1 indicates: trailing empty strings are included in resulting array
      int offset = 0;

      for (int i = 0; i < words.length; i++) {
        String word = words[i];
        int length = word.length();
        if (length > 0) {
          // Stops the whole field at the first word that cannot be checked, leaving later words
          // unchecked.
          if (!checkWord(word, offset)) {
            return;
          }
          // Offsets are relative to the field value; fieldOffset is only stored in the key.
          offset+= length;
        }
        offset+= 1; // skip separator
      }
    }
  }

  private boolean checkWord(String word, int offset) {
    try {
      mSpellController.checkWord(word, offset);
      return true;
    } catch (DictionaryNotLoadedException e) {
      mProvider.loadDictionary(e.getLanguage());
      mKey.setCancelled(true);
    } catch (SpellCheckException e) {
      StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
      // Clearing the key disables checkSingleWord and makes shouldCheck accept the same field
      // again.
      mKey = null;
    }

    return false;
  }

  /**
   * Needs a previous check; the selection spans start to start plus the word length, and
   * wordCorrectionsLoaded later reads its first element as the position.
   */
  public boolean checkSingleWord(String word, int position, int start) {
    if (mKey != null) {
      mSpellController.setFieldValue(mKey.mFieldValue);
      mSpellController.setWordSelection(start, start+word.length());

      return mSpellController.checkSingleWord(word, null, position, start, mMisspelled);
    }

    return false;
  }

  @Override
  public void wordMisspelled(Language language, String word, Collection<Integer> occurrences, boolean async) {
    highlightMisspelledWord(word, occurrences);
    // Kept until the next full check clears it; checkSingleWord matches words against these keys.
    mMisspelled.add(new SpellCheckRequestKey(word, language));
  }

  public abstract void highlightMisspelledWord(String word, Collection<Integer> occurrences);

  @Override
  public void wordCorrectionsLoaded(Language language, String word, String[] result) {
    suggestCorrections(word, result, mSpellController.getWordSelection()[0]);
  }

  public abstract void suggestCorrections(String word, String[] result, Integer position);

  @Override
  public void allRequestsFinished() {
    if (mSkipped) {
      performSpellcheck();
      mSkipped = false;
    }
  }

  public abstract void performSpellcheck();

  @Override
  public void dictionaryLoaded(Dictionary dict) {
    if (mKey != null && mKey.isCancelled()) {
      check(mKey.mFieldValue, mKey.mFieldOffset);
    }
  }

  @Override
  public void dictionaryLoadingFailed(Language language) {

  }

  public static boolean shouldPerformSpellCheck(int keyCode) {
    switch (keyCode) {
    // cursor keys or delete:
      case 8: // Backspace
      case 37: // Arrow left
      case 39: // Arrow right
      case 38: // Arrow up
      case 40: // Arrow down
      case 36: // Home
      case 35: // End
      case 46: //Del
        return true;
      default:
        // Other codes are cast to a char, so typing whitespace or a word terminator also triggers
        // a check.
        return Utils.isWhitespace((char)keyCode) || Utils.isWordTerminator((char)keyCode);
    }
  }

  private static class TextFieldSpellCheckRequestKey {

    private final String mFieldValue;
    private final int mFieldOffset;

    private boolean mCancelled = false;

    TextFieldSpellCheckRequestKey(String fieldValue, int offset) {
      mFieldValue = fieldValue;
      mFieldOffset = offset;
    }

    void setCancelled(boolean value) {
      mCancelled = value;
    }

    boolean isCancelled() {
      return mCancelled;
    }

    /**
     * mCancelled is left out of hashCode and equals, so a cancelled key still equals a new key for
     * the same field.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + mFieldOffset;
      result = prime * result + ((mFieldValue == null) ? 0 : mFieldValue.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null)
      {
        return false;
      }
      if (obj == this)
      {
        return true;
      }

      if (getClass() != obj.getClass())
        return false;

      TextFieldSpellCheckRequestKey other = (TextFieldSpellCheckRequestKey)obj;
      if (mFieldOffset != other.mFieldOffset)
        return false;
      if (mFieldValue == null)
      {
        return other.mFieldValue == null;
      }
      else
      {
        return mFieldValue.equals(other.mFieldValue);
      }
    }
  }
}
