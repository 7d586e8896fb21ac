/*
 * Holds a span's displayed text in a mutable buffer, applies Arabic presentation-form substitution
 * when built from a word, and tracks character indices that the view must hide, such as ligature
 * remnants and a word joiner. Adjacent text commands of the same data element and span are folded
 * into the earlier one through passContentTo, which appends the text and rebases the hidden
 * indices. popLastWord and popTrailingSpaces split text off again. Every change to the buffer is
 * followed by valueChanged, which resets the spacing operators from the text and font metrics and
 * then updates the size. doCreateContentView hands the text, the hidden indices and the span flags
 * to the view factory.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.bidi.ArabicLigatureFormsSimplified;
import de.dorrevia.mtext.bidi.BidiClass;
import de.dorrevia.mtext.bidi.SimpleArabicSubstitution;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.format.command.context.WordCommandContext;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.format.line.loader.SpanWordContext;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.proptypes.CharIndices;

/**
 * An element which displays text. TextCommands of one span may consume more than one word (seperated by spaces).
 */
public class TextCommand extends AbstractLineCommand<SpanView, WordCommandContext, SpanWordContext> {
    // the string to be displayed
    private final StringBuilder mText;

    // the text occurs within this element
    private final Data mDataElement;

    // in case single characters are invisible within this element
    // (e.g. there was a conditional hyphen somewhere)
    private CharIndices mInvisibleChars;

    /**
     * Index in mText at which a word joiner is hidden, or -1 for none; it joins the invisible
     * indices only when the view is created.
     */
    private int mWordJoinerPosition = -1;

    // if true the leading letter of the word is not yet a presentation form
    private boolean mAllowStartSubstitution;

    /**
     * If true the trailing letter is not yet a presentation form; both flags are passed to
     * fixSubstitutionOnWordMerge when this command is merged into a previous one.
     */
    private boolean mAllowEndSubstitution;

    /**
     * Create a TextCommand for the word in passedContext.
     */
    TextCommand(WordCommandContext contentContext, boolean isPendingWord, Data dataElement, int spanItemId) {
        super(contentContext, spanItemId);

        // determine start and end substitution flags
        String word = contentContext.getSpanContext().getWord();
        // substitute reports each ligature position through addLigature, so mInvisibleChars is
        // filled before mText is assigned.
        CharSequence substitute = SimpleArabicSubstitution.substitute(word, ArabicLigatureFormsSimplified.INSTANCE, this::addLigature);
        // This is a reference comparison: the flags are examined only when substitute returned a
        // different object than the word, and an empty word skips both scans.
        if (substitute != word && word.length() > 0) {
            // Scans from the front and skips characters of bidi class 14; the first class 5
            // character decides the flag, and any other class ends the scan with the flag left
            // false.
            for (int i = 0; i < word.length(); i++) {
                char c = word.charAt(i);
                byte bidiClass = BidiClass.getBidiClass(c);
                if (bidiClass == 5) {
                    if (!SimpleArabicSubstitution.isPresentationForm(c)) {
                        mAllowStartSubstitution = true;
                    }
                    break;
                } else if (bidiClass != 14)
                    break;
            }

            // The same scan from the end decides whether the trailing letter may still be
            // substituted.
            for (int i = word.length() - 1; i >= 0; i--) {
                char c = word.charAt(i);
                byte bidiClass = BidiClass.getBidiClass(c);
                if (bidiClass == 5) {
                    if (!SimpleArabicSubstitution.isPresentationForm(c)) {
                        mAllowEndSubstitution = true;
                    }
                    break;
                } else if (bidiClass != 14)
                    break;
            }
        }

        mText = new StringBuilder(substitute);
        mPending = isPendingWord;
        mDataElement = dataElement;

        // Spacing and size must reflect the substituted text, so they are recomputed once mText
        // exists.
        if (substitute != word) {
            valueChanged();
        }
    }

    /**
     * Construct a TextCommand from given string.
     */
    private TextCommand(WordCommandContext contentContext, String text, Data dataElement, int spanItemId) {
        super(contentContext, spanItemId);
        mText = new StringBuilder(text);
        // Split-off text is never pending and is not substituted again.
        mPending = false;
        mDataElement = dataElement;
    }

    /**
     * Before storing, the reported position is reduced by invisibleChars.size(true), so if one
     * such entry is already recorded, position 7 is stored as 6.
     */
    void addLigature(Integer position) {
        CharIndices invisibleChars = getInvisibleChars();
        invisibleChars.add(position - invisibleChars.size(true), true);
    }

    @Override
    protected SpanView doCreateContentView(ViewFactory viewFactory, LineFormatterContext lineContext) {
        SpanView result = viewFactory.appendSpan(
            lineContext.getLineView(),
            getSpanContext(),
            isFormatterBasedContent(),
            mText.toString(),
            getDataElement(),
            mSpanItemId);

        // The joiner index is added only here, so merges can still shift mWordJoinerPosition
        // before it becomes an invisible index.
        if (mWordJoinerPosition > -1) {
            getInvisibleChars().add(mWordJoinerPosition, true);
        }

        if (CharIndices.isNotEmpty(mInvisibleChars)) {
            result.setInvisibleChars(mInvisibleChars);
            // The forced line break is passed to the view only when there are invisible
            // characters.
            if (getSpanContext().isForcedLineBreak()) {
                result.setForcedLineBreak(true);
            }
        }

        if (getSpanContext().isCaseCorrectionCandidate()) {
            result.setCaseCorrectionCandidate(true);
        }

        return result;
    }

    @Override
    public String toString() {
        return "TextCommand [mText=" + mText + "]";
    }

    @Override
    public boolean isSociable() {
        return true;
    }

    public CharSequence getText() {
        return mText;
    }

    @Override
    public boolean isMergeable() {
        return true;
    }

    public Data getDataElement() {
        return mDataElement;
    }

    @Override
    public boolean passContentTo(AbstractLineContributionCommand previousCommand, boolean designerFormatting) {
        // Arabic forms at the join are corrected on both sides first; if either side changes, both
        // recompute spacing and size.
        if (previousCommand instanceof TextCommand previous) {
            if (SimpleArabicSubstitution.fixSubstitutionOnWordMerge(previous.mText, previous.mAllowEndSubstitution,
                    mText, mAllowStartSubstitution)) {
                previous.valueChanged();
                valueChanged();
            }
        }

        // super decides whether a merge is allowed at all; the text-specific conditions are
        // checked only after it agrees.
        boolean result = super.passContentTo(previousCommand, designerFormatting);
        if (result && previousCommand instanceof TextCommand previous) {
            // With designer formatting the two commands must also share the span item id.
            if (mDataElement == previous.getDataElement() && (!designerFormatting || (designerFormatting && previous.getSpanItemId() == getSpanItemId()))) {
                SpanWordContext thisContext = getSpanContext();
                SpanWordContext previousContext = previous.getSpanContext();

                if (areSpansEquals(thisContext, previousContext)
                    && textIsFromSameElement(previous)) {
                    // This command's joiner is rebased onto the previous text, so a joiner at 2
                    // after "abc" becomes 5; it is carried over only if the previous command has
                    // none.
                    if (previous.getWordJoinerPosition() == -1 && mWordJoinerPosition > -1) {
                        previous.setWordJoinerPosition(mWordJoinerPosition + previous.mText.length());
                    }
                    // The text is appended before the spacing operators are merged.
                    previous.mText.append(mText);
                    previous.mergeWithOperators(getContext().getSpacingOperators());

                    if (CharIndices.isNotEmpty(mInvisibleChars)) {
                        // Invisible indices are relative to each command's span offset, so they
                        // are shifted by the difference: offsets 10 and 4 add 6.
                        int extraOffset = thisContext.getSpanOffset() - previousContext.getSpanOffset();
                        previous.getInvisibleChars().addIndices(mInvisibleChars, extraOffset);

                        previousContext.setForcedLineBreak(thisContext.isForcedLineBreak());
                    }

                    // true tells the caller that this command's content now lives in previous;
                    // prepareCommands then expires it.
                    return true;
                }
            }
        }

        // Also reached when super allowed the merge but the data element, span item or span did
        // not match.
        return false;
    }

    private boolean textIsFromSameElement(TextCommand previous) {
        if (mDataElement == previous.getDataElement()) {
            return true;
        }
        return false;
    }

    /**
     * Set text property to the given value.
     */
    private void updateStringValue(String newValue) {
        mText.setLength(0);
        mText.append(newValue);
        valueChanged();
    }

    /**
     * Method needs to be called whenever the text of this command has changed.
     */
    private void valueChanged() {
        getContext().getSpacingOperators().resetSpacingValueBasedOn(mText, getSpanContext().getFontMetrics());
        updateSize();
    }

    /**
     * Removes the last word from this text command and returns the new text command.
     */
    public TextCommand popLastWord(boolean rtl) {
        // An empty text yields null.
        int end = mText.length() - 1;
        if (end == -1) {
            return null;
        }

        int start;
        // Trailing spaces and no-break spaces are skipped for the search but stay with the
        // split-off word, because it is taken as substring(start).
        while (end >= 0 && isWhiteSpace(mText.charAt(end))) {
            end--;
        }
        start = end - 1;

        // For right-to-left text the split point is the third token from the front after skipping
        // whitespace, the first word and the following whitespace. For "ab cd", blank reaches 3,
        // which is less than end 4, so "cd" moves and "ab " stays. If blank does not fall before
        // end, start stays 0 and the whole text moves.
        if (rtl) {
            start = 0;
            int blank = start;

            while ((blank <= end) && isWhiteSpace(mText.charAt(blank)))
                blank++;
            while ((blank <= end) && !isWhiteSpace(mText.charAt(blank)))
                blank++;
            while ((blank <= end) && isWhiteSpace(mText.charAt(blank)))
                blank++;

            if (blank < end)
                start = blank;
        }
        else {
            // Walks back from the character before end across non-whitespace, then steps forward
            // to the word's first letter. For "ab cd ", end is 4 and start ends at 3, so "cd "
            // moves and "ab " stays.
            while ((start >= 0) && !isWhiteSpace(mText.charAt(start)))
                start--;

            start++;
        }

        String lastWord;
        // A start of 0 moves the whole text and leaves this command empty.
        if (start > 0) {
            lastWord = mText.substring(start);
            mText.setLength(start);
        } else {
            lastWord = mText.toString();
            mText.setLength(0);
            start = 0;
        }
        valueChanged();

        WordCommandContext commandContext =
            CommandFactory.createSeparatedCommandContextFrom(lastWord, getSpanContext(), start + lastWord.length());
        TextCommand result = new TextCommand(commandContext, lastWord, mDataElement, mSpanItemId);

        if (mInvisibleChars != null) {
            CharIndices resultInvisibleChars = result.getInvisibleChars();
            // The loop runs backwards so that remove(i) does not shift entries that are still
            // unvisited; indices at or after start move to the new command, rebased by start.
            for (int i = mInvisibleChars.size() - 1; i >= 0; i--) {
                int value = mInvisibleChars.get(i);
                if (value >= start) {
                    boolean includeInCaret = mInvisibleChars.isIncludeInCaret(i);
                    mInvisibleChars.remove(i);
                    resultInvisibleChars.add(value - start, includeInCaret);
                }
            }
        }
        return result;
    }

    private boolean isWhiteSpace(char c) {
        // Only a space and a no-break space count; tabs and other whitespace do not.
        if (c == ' ' || c == '\u00a0') {
            return true;
        }
        return false;
    }

    /**
     * Removes trailing spaces from this text command.
     *
     * @return Removed spaces if this text had trailing spaces, else an empty string is returned
     */
    public String popTrailingSpaces() {
        StringBuilder spaces = new StringBuilder();
        char c;
        int lastSpaceIndex;
        for (lastSpaceIndex = mText.length() - 1; lastSpaceIndex >= 0; lastSpaceIndex--) {
            c = mText.charAt(lastSpaceIndex);

            // Unlike isWhiteSpace, only plain spaces are popped here.
            if (' ' != c) {
                break;
            } else {
                spaces.append(c);
            }
        }
        lastSpaceIndex++; // index has to be incremented because the last non-space character is at this position

        // If the text was only spaces, the command is left empty and is expired.
        if (spaces.length() > 0 && lastSpaceIndex >= 0) {
            updateStringValue(mText.substring(0, lastSpaceIndex));
            if (mText.length() == 0) {
                setExpired();
            }
        }

        return spaces.toString();
    }

    @Override
    public int getSpacesCount() {
        // Counts only plain spaces, not no-break spaces.
        return Utils.countCharOccurrenceInString(' ', mText);
    }

    @Override
    public boolean hasMoreThanOneWord() {
        // Returns true once whitespace follows a non-whitespace character, so "ab " counts as more
        // than one word while "  ab" does not.
        boolean word = false;

        int len = mText.length();
        for (int i = 0; i < len; i++) {
            boolean whiteSpace = isWhiteSpace(mText.charAt(i));
            if (word) {
                if (whiteSpace)
                    return true;
            } else
                word = !whiteSpace;
        }
        return false;
    }

    @Override
    public boolean hasTrailingSpaces() {
        if (mText.length() > 0) {
            if (mText.charAt(mText.length() - 1) == ' ') {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean hasTrailingSpacesOnly() {
        if (Utils.isEmptyOrTrailingSpaces(mText) && mText.length() > 0) {
            return true;
        }
        return false;
    }

    public CharIndices getInvisibleChars() {
        // Created lazily, so mInvisibleChars can be null; the checks elsewhere use
        // CharIndices.isNotEmpty for that reason.
        if (mInvisibleChars == null) {
            mInvisibleChars = new CharIndices();
        }

        return mInvisibleChars;
    }

    public boolean includeCharIndexFrom(SpanOffsetContext otherSpanContext) {
        int otherOffset = otherSpanContext.getSpanOffset();
        // An index is recorded only when both contexts have equal spans, and it is excluded from
        // the caret.
        if (areSpansEquals(getSpanContext(), otherSpanContext)) {
            addInvisibleCharIndicesFromOffset(otherOffset, false);
            return true;
        }
        else {
            // Span assignment is different
            return false;
        }
    }

    public void addInvisibleCharIndicesFromOffset(int offset, boolean includeInCaret) {
        int corrected = applyOffsetCorrection(offset);
        getInvisibleChars().add(corrected, includeInCaret);
    }

    private int applyOffsetCorrection(int spanOffset) {
        // Converts an absolute span offset into an index in this command's text by subtracting the
        // command's own span offset and the hidden indices that come before it. With own offset
        // 10, other offset 15 and one stored index 2 (12 < 15), the result is 15 - 10 - 1 = 4.
        return spanOffset - getSpanContext().getSpanOffset() - sumOfIndicesBeforeSpanOffset(spanOffset);
    }

    protected int sumOfIndicesBeforeSpanOffset(int spanOffset) {
        return countIndicesBeforeOffset(spanOffset, getInvisibleChars());
    }

    protected int countIndicesBeforeOffset(int spanOffset, CharIndices indices) {
        int indicesBeforeSpanOffsetCount = 0;

        for (int i = 0; i < indices.size(); i++) {
            int index = indices.get(i);
            if (index + getSpanContext().getSpanOffset() < spanOffset) {
                indicesBeforeSpanOffsetCount ++;
            }
        }
        return indicesBeforeSpanOffsetCount;
    }

    private boolean areSpansEquals(SpanOffsetContext contextA, SpanOffsetContext contextB) {
        return contextA.getSpan().equals(contextB.getSpan());
    }

    @Override
    public String getLogInfo() {
        return "'" + mText.toString() + "'";
    }

    @Override
    public String getLocalizedName() {
        return FormatterMessagesService.Instance.get().lineElementText(mText.toString());
    }

    public int getWordJoinerPosition() {
        return mWordJoinerPosition;
    }

    /**
     * @param wordJoinerPosition the position where to place the word-joiner in our string value
     */
    public void setWordJoinerPosition(int wordJoinerPosition) {
        mWordJoinerPosition = wordJoinerPosition;
    }


}
