package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.utils.shared.CharacterMatcher;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.BiFunction;

/**
 * A spell checker controller with specific rules for spelling a single text field.
 *
 */
public class TextFieldSpellCheckerController extends SpellCheckerController<Integer> {

    /**
     * The language of the document, used for all checks.
     */
    private final Language mDocumentLanguage;

    /**
     * While no word is pending, misspelled results do not have to be sent.
     */
    private boolean mMute = true;

    /**
     * The currently edited text field value.
     */
    private String mFieldValue;

    /**
     * The boundaries of the currently edited word.
     */
    private int[] mSelection = null;

    /**
     * Creates an instance of this class.
     *
     * @param spellChecker   the spell checker service
     * @param requestFactory the request factory
     */
    public TextFieldSpellCheckerController(SpellChecker spellChecker,
            BiFunction<String, Language, SpellCheckRequestKey> requestFactory) {
        super(spellChecker, requestFactory, false/* multiLanguage */);
        // Captured once at construction; later changes to LanguageContext do not affect this
        // controller.
        mDocumentLanguage = LanguageContext.get();
    }

    /**
     * Checks always run in the document language.
     */
    public SpellCheckResult checkWord(String wordPart, Integer startPosition) throws SpellCheckException {
        return checkWord(mDocumentLanguage, wordPart, startPosition);
    }

    /**
     * Sets the start and end position of the currently edited word.
     *
     * @param start the start position
     * @param end   the end position
     */
    public void setWordSelection(int start, int end) {
        // Start is inclusive and end exclusive, as getCurrentWordPart passes them to substring.
        mSelection = new int[] { start, end };
    }

    public int[] getWordSelection() {
        return mSelection;
    }

    /**
     * Sets the value of the currently edited text field.
     *
     * @param value the text field's value
     */
    public void setFieldValue(String value) {
        mFieldValue = value;
    }

    @Override
    protected void bind() {
        // Registers this controller so wordChecked receives the spell checker's results; unbind
        // removes it again.
        getSpellChecker().addListener(this);
    }

    @Override
    protected void unbind() {
        getSpellChecker().removeListener(this);
    }

    private void mute() { mMute = true; }

    private void unmute() { mMute = false; }

    @Override
    protected boolean checkSingleWord(String cleanedWord, Language language, Integer offset, Integer prevEndOffset,
            Collection<SpellCheckRequestKey> awaitingChecks) {
        // The passed language is ignored; every single-word check uses the document language.
        return super.checkSingleWord(cleanedWord, mDocumentLanguage, offset, prevEndOffset, awaitingChecks);
    }

    @Override
    protected Integer computeEndPosition(Integer offset, int cleanedWordLength) {
        // Plain character offset within the field, e.g. offset 4 and length 5 give end 9.
        return offset + cleanedWordLength;
    }

    @Override
    protected String getCurrentWordPart() {
        // Requires setFieldValue and setWordSelection to have been called first, with bounds
        // inside the value.
        return mFieldValue.substring(mSelection[0], mSelection[1]);
    }

    @Override
    protected boolean isCheckingCompoundPart(Language language) {
        // The selection is only a fragment of a longer token when the character before its start,
        // or the one at its end, is not whitespace.
        if ((mSelection[0] != 0 && !CharacterMatcher.WHITESPACE_MATCHER.matches(mFieldValue.charAt(mSelection[0] - 1)))
                || (mSelection[1] != mFieldValue.length()
                        && !CharacterMatcher.WHITESPACE_MATCHER.matches(mFieldValue.charAt(mSelection[1])))) {
            // current word has been split please just check the whole compound word
            int[] compoundRange = getWord(mFieldValue, "[\\s\\u00A0]", mSelection[0]);
            if (!Arrays.equals(mSelection, compoundRange)) {
                // Checks the whole token from its own start instead of the selected fragment.
                return checkCompound(language, mFieldValue.substring(compoundRange[0], compoundRange[1]),
                        compoundRange[0]);
            }
        }
        return false;
    }

    @Override
    protected void handleMisspelledWordSuggestions(String fullWord, String cleanedWord, Language language, Integer offset,
            Integer cleanedWordLength) {
        handleSuggestionsRequest(false/* dictionary */, language, cleanedWord);
        // When cleaning changed the word, the selection is narrowed to the cleaned word.
        // cleanedWordLength is reused to hold its end, e.g. offset 3 and "word" give a selection
        // of 3 to 7.
        if (!cleanedWord.equals(fullWord)) {
            // internal part is misspelled, fix selection to cleaned word
            cleanedWordLength = computeEndPosition(offset, cleanedWord.length());
            setWordSelection(offset, cleanedWordLength);
        }
    }

    @Override
    protected void addPending(Language language, String word, Collection<Integer> positions,
            boolean multiLanguage) {
        // Unmuted before delegating, so results for this pending word reach super.wordChecked.
        unmute();
        super.addPending(language, word, positions, multiLanguage);
    }

    @Override
    protected void allRequestsFinished() {
        // Muted first, so results arriving after all requests finished are dropped.
        mute();
        super.allRequestsFinished();
    }

    @Override
    public void wordChecked(Language language, String word, boolean misspelled) {
        if (!mMute) {
            super.wordChecked(language, word, misspelled);
        }
    }

    /**
     * Returns start and exclusive end of the last non-empty part that begins at or before
     * position; a position on a separator yields the preceding word. For "ab cd", position 3 gives
     * [3, 5] and position 2 gives [0, 2]. Returns null when Utils.isEmpty(text) holds.
     */
    public static int[] getWord(String text, String splitRegex, int position) {
        int[] result = null;
        if (!Utils.isEmpty(text)) {
            String[] parts = text.split(splitRegex, -1);
            int offset = 0;
            int end = 0;
            String part = "";
            for (String currentPart : parts) {
                if (position < offset) {
                    break;
                }

                int cpLen = currentPart.length();
                if (cpLen > 0) {
                    offset += cpLen;
                    part = currentPart;
                    end = offset;
                }
                // Counts a one-character separator after each part.
                offset++;
            }
            result = new int[] { end - part.length(), end };
        }
        return result;
    }
}
