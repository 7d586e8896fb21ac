package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.editor.device.Color;

import java.io.UnsupportedEncodingException;

/**
 * A paragraph element whose text is the value of a named variable. The value is evaluated through
 * VariableValues and parsed into letters, handling inline font attributes, tabs and hyphenation
 * markers.
 */
public class Variable extends ParentedLeafElement implements ParagraphElement, Element, FieldElement {

    private VariableName mName;
    private String mValue;
    /**
     * Cached parse result of the value; null means getLetters must rebuild it on its next call.
     */
    protected Letter[] mLetters = null;
    protected VariableValues mVariableValues;

    Variable(AbstractDocumentPart parent, VariableName name, VariableValues variableValues, FontData font) {
        super(parent, font);
        mName = name;
        mVariableValues = variableValues;
    }

    @Override
    void afterInsert() {
        super.afterInsert();
        // With eager evaluation the value is computed once, on insertion, and later reads reuse
        // it. Page numbers are left out here; they are evaluated on every read instead (see
        // needsReevaluateAfterHeader).
        if (mVariableValues.requiresEagerEvaluation() && !mName.isPageNumber()) {
            evaluate(true);
        }
    }

    public VariableName getName() {
        return mName;
    }

    /**
     * An undefined value is stored as the empty string. On failure the name in MText form (e.g.
     * "*NAME(000001)") becomes the value, and the exception is rethrown only when throwExceptions
     * is true. Cached letters are dropped only when the value text actually changes.
     */
    protected void evaluate(boolean throwExceptions) {
        try {
            String oldValue = mValue;
            mValue = mVariableValues.valueOf(getName(), getDocumentOffset(), getParent());
            if (mValue == null) {
                mValue = "";
            }

            // Check if the value differs. In that case the cached letters are no longer up-to-date and the letters will be
            // calculated again to make sure that font changes in the variable value are handled.
            if (!equalValues(oldValue, mValue)) {
                // Value of variable differs -> clear cached letters
                mLetters = null;
            }
        } catch (FieldEvaluationException e) {
            // Set before rethrowing, so callers that swallow the exception still get a
            // displayable, non-null value.
            mValue = mName.toMTextString();
            if (throwExceptions) {
                throw e;
            }
        }
    }

    /**
     * Gets the value of the variable without the automatic adding of font information.
     */
    @Override
    public String getValue() {
        return getValue(false);
    }

    /**
     * Gets the formatted value of the variable.
     */
    public String getFormattedValue() {
        // Data provider names are first resolved to their full path, then looked up with
        // formatting and resolving on and validation off. All other variables return the plain
        // value.
        if (mName.isDataProviderName()) {
            String fullName = mName.getResolvedName(mVariableValues, getDocumentOffset(), getParent());
            String name = mName.getName();

            return mVariableValues.valueOf(name, fullName, getDocumentOffset(), getParent(),
                    true, false, true, null);
        }
        return getValue();
    }

    /**
     * Without eager evaluation every call re-evaluates. With it, only page numbers and header
     * variables are re-evaluated; all others return the value computed in afterInsert.
     */
    public String getValue(boolean throwExceptions) {
        // Reevaluate the variable values if the variable values have not been evaluated yet or if
        // the value of variable which are used in the header must be reevaluated
        if (!mVariableValues.requiresEagerEvaluation() || needsReevaluateAfterHeader()) {
            evaluate(throwExceptions);
        }
        return mValue;
    }

    /**
     * True for page numbers and header variables; both getValue and getLetters refresh these on
     * every call.
     */
    boolean needsReevaluateAfterHeader() {
        return mName.isPageNumber() || isUsedInHeader();
    }

    @Override
    ParentedLeafElement changeFont(AbstractDocumentPart parent, FontInformation font, int changeStyles) {
        // newInstance can be overridden, so a subclass gets its own type back. The name and value
        // source are shared with the new element.
        return newInstance(parent, mName, mVariableValues, getFont().getModified(font, changeStyles));
    }

    @Override
    ParentedLeafElement changeFont(AbstractDocumentPart parent, Color color, Color bgColor) {
        return newInstance(parent, mName, mVariableValues, getFont().getModifiedColor(color).getModifiedBgColor(bgColor));
    }

    Variable newInstance(AbstractDocumentPart parent, VariableName name, VariableValues variableValues, FontData font) {
        return new Variable(parent, name, variableValues, font);
    }

    /**
     * Null-aware comparison; two nulls count as equal.
     */
    private boolean equalValues(String oldValue, String value) {
        if (oldValue == null) {
            return value == null;
        } else {
            return oldValue.equals(value);
        }
    }

    /**
     * Matched by getName(), i.e. without the index. Returns false while the element belongs to no
     * document.
     */
    private boolean isUsedInHeader() {
        Document document = mParent.getDocument();
        return document != null && document.getHeaderVariables().contains(mName.getName());
    }

    /**
     * Gets the PS letters of this variable. The method uses the calculated value of the variable.
     */
    public Letter[] getLetters() {
        // Uses NONE, so hyphenation starts enabled.
        return getLetters(NoHyphenationMarkerPosition.NONE);
    }

    /**
     * Determines whether to interpret the hyphenation character.
     * 
     * @return True, if the hyphenation character is interpreted, false otherwise.
     */
    protected boolean isInterpretHyphenationChar() {
        // Subclasses return false to drop hyphenation markers from their letters; a literal '_' is
        // still kept.
        return true;
    }

    /**
     * Rebuilds the letters when none are cached, and always for page numbers and header variables.
     * Parsing rules: '\t' and ';' become a tab, '<' may start an inline font attribute, '^'
     * becomes a control marker, '_' becomes a hyphenation character unless another '_' follows,
     * and runs of blanks may be reduced to one.
     */
    public Letter[] getLetters(NoHyphenationMarkerPosition noHyphenationWord) {
        if ((mLetters == null) || mName.isPageNumber() || isUsedInHeader()) {
            String oldValue = mValue;
            String value;
            try {
                value = getValue();
            } catch (FieldEvaluationException e) {
                // Ignore exception, the formatting must handle the exception
                value = oldValue;
            }

            // An empty array rather than null is cached, so later calls skip parsing unless the
            // page-number or header rule applies.
            if (value == null) {
                // For a null value no letters are created and no value must be parsed
                mLetters = new Letter[0];
            } else {
                // Get the formatted value (the formatted value of complex variables must be resolved, e.g. long-names)
                value = getFormattedValue();
                int length = value.length();
                boolean previousWasBlank = false;
                // Hyphenation is suppressed from the first character whenever a no-hyphenation
                // position other than NONE is given.
                ParserState state = new ParserState(getFont(),
                        !NoHyphenationMarkerPosition.NONE.equals(noHyphenationWord));
                boolean interpretHyphenation = isInterpretHyphenationChar();
                // One-slot array handed to parseFontAttribute; it is not read here.
                int[] parseAttrResult = new int[1];

                for (int i = 0; i < length; i++) {
                    char c = value.charAt(i);
                    switch (c) {
                    case '\t':
                    case ';':
                        // Tabulators and semicolons both end the word and insert a tabulator
                        state.closeWordFontAttributes();
                        state.addCharacter('\t');
                        break;
                    case ' ':
                        // Close attribute but not reset the font. For the next word to be parsed the old
                        // font is the default
                        state.closeWordFontAttributes();
                        // Reduction only happens in a paragraph that asks for it. A blank closes
                        // the word's font attributes either way.
                        if (previousWasBlank && isReduceMultipleBlanks()) {
                            // Ignore the blank
                        } else {
                            state.addCharacter(c);
                        }
                        break;
                    case '<':
                        // Check for font attribute, the called method tests correctness of the attribute
                        // and returns the index after the attribute
                        int newIndex;
                        try {
                            // Returns the index after a valid attribute, or i when there is none.
                            // A format exception is treated the same way, so a '<' that starts no
                            // attribute is kept as a literal character.
                            newIndex = DocumentContentBuilder.parseFontAttribute(state, value, i, null, null, null,
                                    parseAttrResult);
                        } catch (MTextFormatException ex) {
                            // Just set the new index to current index
                            newIndex = i;
                        }

                        if (newIndex == i) {
                            // Not a correct font attribute, append the current character 
                            state.addCharacter(c);
                        } else {
                            // Minus one because the loop's increment follows. Example: an
                            // attribute at 3..7 returns 8, i becomes 7, and the next character
                            // read is at index 8.
                            i = newIndex - 1;
                        }
                        break;
                    case '^':
                        // Insert control marker
                        state.closeWordFontAttributes();
                        state.addCharacter('\uf020');
                        break;
                    case '_':
                        // Hyphenation is handled here after parsing, for parsing an empty letter with the character '_' is created
                        if ((i == 0) && NoHyphenationMarkerPosition.IMMEDIATE.equals(noHyphenationWord)) {
                            state.addCharacter('_');
                        }
                        char hyp;
                        // Test for double '_', which is kept as a literal '_'
                        if (((i + 1) < length) && (value.charAt(i + 1) == '_')) {
                            hyp = '_';
                        } else {
                            hyp = state.checkHyphenationChar();
                        }

                        // The hyphenation character will only be added if hyphenation characters are interpreted,
                        // but a literal '_' is always added
                        if (interpretHyphenation || (hyp == '_')) {
                            state.addCharacter(hyp);
                        }
                        break;
                    default:
                        state.addCharacter(c);
                        break;
                    }

                    // Any other character, including the '<' of a parsed attribute, ends a run of
                    // blanks.
                    previousWasBlank = c == ' ';
                }

                mLetters = state.getPSLetters();
            }
        }

        return mLetters;
    }

    private boolean isReduceMultipleBlanks() {
        // False for any parent that is not a Paragraph.
        return mParent instanceof Paragraph && ((Paragraph) mParent).getReduceMultipleBlanks();
    }

    /**
     * Collects the letters of one value while tracking the current font and the attributes due to
     * end at the next letter or word boundary. Font numbers are ignored: getDefinedFont always
     * returns the current font.
     */
    private class ParserState extends AbstractFontParserState implements FontParserState {
        private final FontData mOriginalFont;
        private FontData mCurrentFont;
        private Letter[] mPSLetters;
        private int mSize;
        private int mLetterEndClearAttr;
        private int mWordEndClearAttr;
        private boolean mWordEndResetFont;
        private final LetterCache mLetterCache;
        private boolean mNohyphenationWord;

        ParserState(FontData currentFont, boolean noHyphenationWord) {
            mOriginalFont = currentFont;
            mCurrentFont = currentFont;
            // Starts with room for 8 letters and grows by 8 at a time.
            mPSLetters = new Letter[8];
            // Requires the variable to be attached to a document, which supplies the letter cache.
            mLetterCache = Variable.this.getParent().getDocument().getLetterCache();
            mNohyphenationWord = noHyphenationWord;
        }

        public char checkHyphenationChar() {
            if (mNohyphenationWord) {
                return '_';
            }
            char prev = ' ';
            if (mSize > 0) {
                prev = mPSLetters[mSize - 1].getCharacter();
            }
            if (prev == '_') {
                return '_';
            } else if (Constants.isWordSeparator(prev)) {
                mNohyphenationWord = true;
                return '\uf022';
            } else {
                return '\uf021';
            }
        }

        /**
         * Attributes scheduled for one letter end right after it, so they apply to exactly this
         * character.
         */
        void addCharacter(char c) {
            addLetter(mLetterCache.getLetter(c, mCurrentFont));
            closeLetterFontAttributes();
        }

        private void grow(int growBy) {
            int oldSize = mPSLetters.length;
            int newSize = oldSize + growBy;
            Letter[] newArray = new Letter[newSize];
            System.arraycopy(mPSLetters, 0, newArray, 0, oldSize);
            mPSLetters = newArray;
        }

        private void checkSize() {
            if (mSize == mPSLetters.length) {
                grow(8);
            }
        }

        private void addLetter(Letter letter) {
            checkSize();
            mPSLetters[mSize] = letter;
            mSize++;
        }

        /**
         * Returns a copy trimmed to the letters added; the growing buffer itself is never handed
         * out.
         */
        Letter[] getPSLetters() {
            Letter[] newArray = new Letter[mSize];

            System.arraycopy(mPSLetters, 0, newArray, 0, mSize);

            return newArray;
        }

        @Override
        public char[] bytesToChars(byte[] value) throws UnsupportedEncodingException {
            // Byte values in font attributes are decoded with the document's configured local
            // encoding.
            String encoding = Variable.this.getParent().getDocument().getMTextConfiguration().getLocalEncoding();
            return CharsetHelper.decodeString(value, encoding);
        }

        @Override
        public FontData getCurrentFont() {
            return mCurrentFont;
        }

        @Override
        public FontData getDefinedFont(int fontNr) {
            return mCurrentFont;
        }

        @Override
        public void insertSpecialChar(char c) {
            addCharacter(c);
        }

        @Override
        public void modifyCurrentFont(int addStyle, int removeStyle) {
            mCurrentFont = mCurrentFont.getModifiedStyle(addStyle, removeStyle);
        }

        @Override
        public void setCurrentFont(int fontNr, FontData definedFont) {
            mCurrentFont = definedFont;
        }

        @Override
        public void setLetterEndClearAttr(int style) {
            // Accumulated until the next letter or word end clears them.
            mLetterEndClearAttr |= style;
        }

        @Override
        public void setWordEndClearAttr(int style) {
            mWordEndClearAttr |= style;
        }

        @Override
        public void setWordEndResetFont(boolean value) {
            mWordEndResetFont = value;
        }

        /**
         * A null or empty style name returns to the paragraph's defaults, using black when the
         * paragraph has no color. A named style must exist, otherwise
         * InvalidParameterValueException is thrown. Only non-null style properties replace the
         * current font, color and background.
         */
        @Override
        public void changeStyle(String styleName) {
            FontData styleFont = null;
            Color styleColor = null;
            Color styleBgColor = null;

            if ((styleName == null) || (styleName.length() == 0)) {
                // This branch assumes the variable's parent is a Paragraph.
                Paragraph currentParagraph = (Paragraph) Variable.this.getParent();
                styleFont = currentParagraph.getDefaultFont();
                styleColor = currentParagraph.getDefaultColor();
                if (styleColor == null) {
                    styleColor = Color.BLACK;
                }
                styleBgColor = currentParagraph.getBackgroundColor();
            } else {
                ParagraphStyle style = Variable.this.getParent().getDocument().getStyle(styleName);
                if (style == null) {
                    throw new InvalidParameterValueException(MTextCommand.PAR, styleName, -1,
                            null, ParserToken.create(ParserTokenType.EXISTING_STYLE_NAME));
                }

                styleFont = (FontData) style.getPropertyValue("DEFAULT_FONT");
                styleColor = (Color) style.getPropertyValue("DEFAULT_COLOR");
                styleBgColor = (Color) style.getPropertyValue("BACKGROUND_COLOR");
            }

            // Keep the protection state of the current font for styled text
            if (styleFont != null) {
                mCurrentFont = Constants.getProtectedFont(styleFont, mCurrentFont.isProtected());
            }

            if (styleColor != null) {
                mCurrentFont = mCurrentFont.getModifiedColor(styleColor);
            }

            if (styleBgColor != null) {
                mCurrentFont = mCurrentFont.getModifiedBgColor(styleBgColor);
            }
        }

        /**
         * At a word boundary the font either returns to the one the value started with, discarding
         * pending attributes, or has the pending letter and word attributes removed. Both pending
         * sets and the no-hyphenation flag are cleared in every case.
         */
        void closeWordFontAttributes() {
            if (mWordEndResetFont) {
                // The font attributes for both letter and word have only a global meaning (because this will
                // be cleared by the break character) -> the letters end attr will not be applied
                mCurrentFont = mOriginalFont;
                mWordEndResetFont = false;
            } else if ((mWordEndClearAttr != 0) || (mLetterEndClearAttr != 0)) {
                // The attributes from letter und word end must be applied both
                modifyCurrentFont(0, mWordEndClearAttr + mLetterEndClearAttr);
            }

            mWordEndClearAttr = 0;
            mLetterEndClearAttr = 0;

            // Closing of word resets also separator attribute
            mNohyphenationWord = false;
        }

        /**
         * Word-end attributes are removed here too but stay pending until the word closes.
         */
        void closeLetterFontAttributes() {
            if (mLetterEndClearAttr != 0) {
                // If there is an attribute for the word '>' this should be applied also as a letter attribute
                modifyCurrentFont(0, mWordEndClearAttr + mLetterEndClearAttr);
            }

            mLetterEndClearAttr = 0;
        }
    }

    @Override
    public ElementType getType() {
        return ElementType.VARIABLE;
    }

    @Override
    public boolean isProtected() {
        return getFont().isProtected();
    }

    /**
     * Gets a value determining whether this variable has a printable value.
     * 
     * @return True if the value of the variable is not empty, otherwise false
     */
    @Override
    public boolean isVisible() {
        // May trigger evaluation. An undefined variable yields the empty string and therefore
        // counts as not visible.
        String value = getValue();
        return (value != null) && (value.length() > 0);
    }

    @Override
    public UndoRedoOperation newUndoDeleteOperation(int position) {
        // Deleting is undone by re-inserting a variable with the same name and font at this
        // position.
        return new UndoInsertVariable(true, position, mName, getFont(), null);
    }

    @Override
    public String toString() {
        return getTag("v", new String[] { "name" },
                new String[] { mName.getName() });
    }

    @Override
    public char getCharacter() {
        // Reported as the single character '*', whatever its value.
        return '*';
    }

    public String toMTextString() {
        return mName.toMTextString();
    }

}
