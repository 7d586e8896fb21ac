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
 * One word of text on a line. Adjacent commands can merge into the previous one. Invisible
 * characters, such as ligature removals and the word joiner, are kept as indices into mText.
 */
public class TextCommand extends AbstractLineCommand<SpanView, WordCommandContext, SpanWordContext> {
    private final StringBuilder mText;
    private final Data mDataElement;

    private CharIndices mInvisibleChars;
    private boolean mAllowStartSubstitution;
    private boolean mAllowEndSubstitution;
    private int mWordJoinerPosition = -1;

    /**
     * Creates a text command for the word of the given context.
     *
     * @param contentContext
     * @param isPendingWord
     * @param dataElement
     * @param spanItemId
     */
    TextCommand(WordCommandContext contentContext, boolean isPendingWord, Data dataElement, int spanItemId) {
        super(contentContext, spanItemId);

        final String word = contentContext.getSpanContext().getWord();

        // The callback records a ligature position while substituting. Any returned object other
        // than word is treated as a change.
        CharSequence substitute = SimpleArabicSubstitution.
        		substitute(word, ArabicLigatureFormsSimplified.INSTANCE, this::addLigature);
        
        if (substitute != word && word.length() > 0) {
            // Leading class 14 characters are skipped. Only a first other character of class 5
            // that is not already a presentation form allows reshaping at the word start. The next
            // loop does the same for the word end. These flags are passed to
            // fixSubstitutionOnWordMerge.
            for (int i = 0; i < word.length(); i++) {
                char c = word.charAt(i);
                byte bidiClass = BidiClass.getBidiClass(c);
                if (bidiClass == 5) {
                    if (!SimpleArabicSubstitution.isPresentationForm(c)) {
                        mAllowStartSubstitution = true;
                    }
                    break;
                }
                if (bidiClass != 14) {
                    break;
                }
            }

            for (int i = word.length() - 1; i >= 0; i--) {
                char c = word.charAt(i);
                byte bidiClass = BidiClass.getBidiClass(c);
                if (bidiClass == 5) {
                    if (!SimpleArabicSubstitution.isPresentationForm(c)) {
                        mAllowEndSubstitution = true;
                    }
                    break;
                }
                if (bidiClass != 14) {
                    break;
                }
            }
        }

        mText = new StringBuilder(substitute);

        mPending = isPendingWord;
        mDataElement = dataElement;

        // This method shall be called for Arabic words to compute
        // spacingValue correctly (e.g. spacing between final forms)
        if (substitute != word) {
            valueChanged();
        }
    }

    /**
     * Used by popLastWord. It runs no substitution scan, so both edge substitution flags stay
     * false, and the command is never pending.
     */
    private TextCommand(WordCommandContext contentContext, String text, Data dataElement, int spanItemId) {
        super(contentContext, spanItemId);

        this.mText = new StringBuilder(text);

        this.mPending = false;
        this.mDataElement = dataElement;
    }

    void addLigature(Integer position) {
        CharIndices invisibleChars = getInvisibleChars();
        invisibleChars.add(position - invisibleChars.size(true), true);
    }

    @Override
    protected SpanView doCreateContentView(ViewFactory viewFactory, LineFormatterContext context) {
        SpanView result;
        result = viewFactory.appendSpan(context.getLineView(), getSpanContext(),
                    isFormatterBasedContent(), mText.toString(), getDataElement(), mSpanItemId);

        // The word joiner becomes an invisible character only when the view is created.
        if (mWordJoinerPosition > -1) {
            getInvisibleChars().add(mWordJoinerPosition, true);
        }

        if (CharIndices.isNotEmpty(mInvisibleChars)) {
            result.setInvisibleChars(mInvisibleChars);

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

    /**
     * @return the text
     */
    public CharSequence getText() {
        return mText;
    }

    @Override
    public boolean isMergeable() {
        return true;
    }

    /**
     * @return The data element associated with this drawObject
     */
    public Data getDataElement() {
        return mDataElement;
    }

    @Override
    public boolean passContentTo(AbstractLineContributionCommand previousCommand, boolean designerFormatting) {
        if (previousCommand instanceof TextCommand) {
            TextCommand previous = (TextCommand) previousCommand;
            // Fix issue which may occur when both words already were formatted and after merge
            // they may contain non-formatted data
            if (SimpleArabicSubstitution.
            		fixSubstitutionOnWordMerge(previous.mText, previous.mAllowEndSubstitution,
                                mText, mAllowStartSubstitution)) {
                previous.valueChanged();
                valueChanged();
            }
        }

        if (super.passContentTo(previousCommand, designerFormatting)) {
            // D2C revision or interactive formatting (text modification inside of a non-modified
            // paragraph)
            if (previousCommand instanceof TextCommand) {
                TextCommand previous = (TextCommand) previousCommand;

                // Merges only with the same data element (identity). During designer formatting,
                // the span item id must match too.
                if ((mDataElement == previous.getDataElement())
                        && (!designerFormatting || designerFormatting && previous.getSpanItemId() == getSpanItemId())) {

                    SpanWordContext thisContext = getSpanContext();
                    SpanWordContext previousContext = previous.getSpanContext();

                    // Append the text of the current drawObject to the text of the previous drawObject.
                    if (areSpansEquals(thisContext, previousContext)) {
                        // Recalculate the x index position, if there are invisible characters typed
                        // in this text command
                        if (textIsFromSameElement(previous)) {
                            // Rebased onto the merged text. Example: previous "ab" and a joiner at
                            // 1 give 3. Only one joiner position is kept, and an existing one on
                            // previous wins.
                            if (previous.getWordJoinerPosition() == -1 && mWordJoinerPosition > -1) {
                                previous.setWordJoinerPosition(mWordJoinerPosition + previous.mText.length());
                            }

                            previous.mText.append(this.mText);
                            previous.mergeWithOperators(getContext().getSpacingOperators());

                            if (CharIndices.isNotEmpty(mInvisibleChars)) {
                                // Indices are relative to each command's own span offset. Example:
                                // previous at offset 10 and this at 14 shift this command's
                                // indices by 4.
                                int extraOffset = thisContext.getSpanOffset() - previousContext.getSpanOffset();
                                previous.getInvisibleChars().addIndices(mInvisibleChars, extraOffset);

                                previousContext.setForcedLineBreak(thisContext.isForcedLineBreak());
                            }
                            // true only after this command's text was appended to previous.
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    private boolean textIsFromSameElement(TextCommand previous) {
        return mDataElement == previous.getDataElement();
    }

    private void updateStringValue(String newValue) {
        mText.setLength(0);
        mText.append(newValue);

        // Do not forget to calculate the width of a concatenated word again. On D2C, line 10 may
        // be modified so that the first word matches the last word in line 9. This must lead to
        // a correct joining process.
        valueChanged();
    }


    private void valueChanged() {
        // Spacing is rebuilt from the whole current text, then the size follows from it.
        getContext().getSpacingOperators().resetSpacingValueBasedOn(mText, getSpanContext()
                .getFontMetrics());

        updateSize();
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Operations related to word joining
    //
    // - popLastWord()
    //
    // //////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Pops the last word of this command and returns a new command object for it.
     *
     * @return the command for the popped word, or null if the text is empty
     */
    public TextCommand popLastWord(boolean rtl) {

        // Example, left to right: "foo bar  " pops "bar  " including trailing spaces and leaves
        // "foo ". Text of one word or only spaces is popped whole, leaving this command empty.
        int end = mText.length() - 1;

        if (end == -1) {
            return null;
        }

        int start;

        // Scan backward over the white spaces of the command's word. Iterate as
        // long as there are white spaces at the end of the word.
        while ((end >= 0) && isWhiteSpace(mText.charAt(end))) {
            end--;
        }

        // Scan for the start word index, i.e the first index from the end which is a
        // whitespace, or the first index.
        start = end - 1;

        // In right-to-left mode, everything after the first word is popped. Example: "abc def ghi"
        // pops "def ghi".
        if (rtl) {
            start = 0;

            int blank = start;

            // Skip any leading blanks.
            while (blank <= end && isWhiteSpace(mText.charAt(blank))) {
                blank++;
            }

            // Skip over the word.
            while (blank <= end && !isWhiteSpace(mText.charAt(blank))) {
                blank++;
            }

            // Skip blanks between words in order to adjust the character
            // insertion point.
            while (blank <= end && isWhiteSpace(mText.charAt(blank))) {
                blank++;
            }

            if (blank <= end) {
                start = blank;
            }
        }
        else {
            while (start >= 0 && !isWhiteSpace(mText.charAt(start))) {
                start--;
            }

            // If a whitespace was found in the traversal, shrink the offset, so the offset points at
            // the first letter of the string to copy.
            start++;
        }

        String lastWord;

        if (start > 0) {
            lastWord = mText.substring(start);
            mText.setLength(start);
        }
        else {
            lastWord = mText.toString();
            mText.setLength(0);
            start = 0;
        }

        // Update the width of the command
        valueChanged();

        WordCommandContext commandContext = CommandFactory.createSeparatedCommandContextFrom(lastWord, getSpanContext(), start + lastWord.length());

        TextCommand result = new TextCommand(commandContext, lastWord, mDataElement, mSpanItemId);

        // Move character indices
        if (mInvisibleChars != null) {
            CharIndices resultInvisibleChars = result.getInvisibleChars();

            // Iterate over the whole collection. We don't know, if all characters to move are at the end and
            // the beginning. We could change the data structure to a tree set, sort the datastructure after
            // each move operation, search in the tree set for the right position and then move the block.
            // Or a smarter modification is made, if the class is changed again.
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
        // No-break space separates words here, but popTrailingSpaces, hasTrailingSpaces and
        // getSpacesCount count only a plain space.
        return c == ' ' || c == '\u00a0';
    }

    public String popTrailingSpaces() {
        StringBuilder spaces = new StringBuilder();

        char c;

        // Iterate over the content of the text of the command and move all spaces into
        // the string builder to be returned.
        int lastSpaceIndex = mText.length() - 1;

        // Example: "ab  " returns "  " and leaves "ab". Text left empty marks the command expired.
        while (lastSpaceIndex >= 0) {
            c = mText.charAt(lastSpaceIndex);

            if (' ' == c) {
                spaces.append(c);
            }
            else
                break;

            lastSpaceIndex--;
        }

        // Add one to lastSpaceIndex to get the index of the first trailing space.
        lastSpaceIndex++;

        if ((spaces.length() > 0) && (lastSpaceIndex >= 0)) {
            updateStringValue(mText.substring(0, lastSpaceIndex));

            if (mText.length() == 0) {
                setExpired();
            }
        }

        return spaces.toString();
    }

    @Override
    public int getSpacesCount() {
        return Utils.countCharOccurrenceInString(' ', mText);
    }

    @Override
    public boolean hasMoreThanOneWord() {
        // True as soon as whitespace follows a non-whitespace character, so "ab " already counts
        // as more than one word.
        boolean word = false;

        for (int i = 0, length = mText.length(); i < length; i++) {
            boolean whiteSpace = isWhiteSpace(mText.charAt(i));

            if (word) {
                if (whiteSpace)
                    return true;
            }
            else
                word = !whiteSpace;
        }

        return false;
    }

    @Override
    public boolean hasTrailingSpaces() {
        if (mText.length() > 0)
            return mText.charAt(mText.length() - 1) == ' ';

        return false;
    }

    @Override
    public boolean hasTrailingSpacesOnly() {
        return Utils.isEmptyOrTrailingSpaces(mText) && mText.length() > 0;
    }

    public CharIndices getInvisibleChars() {
        if (mInvisibleChars == null) {
            mInvisibleChars = new CharIndices();
        }
        return mInvisibleChars;
    }

    /**
     * Adds the span offset of the given context to the list of invisible chars, if both contexts
     * refer to the same span.
     *
     * @param otherSpanContext
     * @return true if the index was added
     */
    public boolean includeCharIndexFrom(SpanOffsetContext otherSpanContext) {
        int otherOffset = otherSpanContext.getSpanOffset();

        if (areSpansEquals(getSpanContext(), otherSpanContext)) {
            addInvisibleCharIndicesFromOffset(otherOffset, false);

            return true;
        }

        return false;
    }

    public void addInvisibleCharIndicesFromOffset(int offset, boolean includeInCaret) {
        int corrected = applyOffsetCorrection(offset);

        getInvisibleChars().add(corrected, includeInCaret);
    }

    /**
     * Converts an absolute span offset into an index in mText, skipping invisible characters
     * already recorded before it. Example: own span offset 10, offset 15, and one index at 2
     * (absolute 12) give 15 - 10 - 1 = 4.
     */
    private int applyOffsetCorrection(int spanOffset) {
        return spanOffset
                - getSpanContext().getSpanOffset() - sumOfIndicesBeforeSpanOffset(spanOffset);
    }

    protected int sumOfIndicesBeforeSpanOffset(int spanOffset) {
        return countIndicesBeforeOffset(spanOffset, getInvisibleChars());
    }

    protected int countIndicesBeforeOffset(int spanOffset, CharIndices indices) {
        int indicesBeforeSpanOffsetCount = 0;

        for (int i = 0; i < indices.size(); i++) {
            int index = indices.get(i);
            // Stored indices are relative, so the own span offset is added back before comparing.
            if (index + getSpanContext().getSpanOffset() < spanOffset) {
                indicesBeforeSpanOffsetCount++;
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

    /**
     * Returns the {@link #mWordJoinerPosition}.
     * 
     * @return the mWordJoinerPosition
     */
    public int getWordJoinerPosition() {
        return this.mWordJoinerPosition;
    }

    /**
     * Sets the {@link #mWordJoinerPosition}.
     *
     * @param position
     *            the mWordJoinerPosition to set
     */
    public void setWordJoinerPosition(int position) {
        this.mWordJoinerPosition = position;
    }
}
