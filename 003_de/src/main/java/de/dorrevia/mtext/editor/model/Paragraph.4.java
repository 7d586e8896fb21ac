package de.dorrevia.mtext.editor.model;
import java.util.Arrays;
import java.util.Locale;
import java.util.SortedSet;

public class Paragraph extends AbstractSectionContent implements Element, DocumentSectionElement,
        ParagraphProperties, ResolvedParagraphProperties, HasBindProperties {
    private SortedSet<SpellingError> mSpellingErrors;
    private char mLastCharacter = 0;
    /**
     * Callbacks for forEachLetter, one per letter or other element with its position; returning
     * false ends the iteration.
     */
    private static interface LetterOperation {
        public boolean processLetter(final int position, final Letter l);
        public boolean processOther(final int position, final Element e);
        public void close();
        public int getCorrection();
    }

    private static abstract class AbstractLetterOperation implements LetterOperation {
        private int mCorrection;

        /**
         * Resetting to 0 keeps a correction from an earlier run from carrying into the next.
         */
        public void close() {
            mCorrection = 0;
        }

        public int getCorrection() {
            return mCorrection;
        }

        void setCorrection(int correction) {
            mCorrection = correction;
        }
    }

    @Override
    void clearChangedAttributes(int from, int to, final FontInformation font) {
        final FontInformation opFont = font;
        // Invisible paragraphs keep their letter fonts untouched.
        if (isInvisibleParagraph()) {
            return;
        }

        forEachLetter(from, to, new AbstractLetterOperation() {
            public boolean processLetter(int position, Letter l) {
                opFont.clearChangedAttributes(l.getFont());
                return true;
            }

            public boolean processOther(int position, Element e) {
                return true;
            }
        });
    }

    @Override
    void clearChangedBulletAttributes(int from, int to, FontInformation font) {
        // An explicit BULLET_FONT property takes precedence over the computed bullet font.
        FontData bulletFont = (FontData)getPropertyValue("BULLET_FONT");
        if (bulletFont == null) {
            bulletFont = getBulletFont();
        }
        font.clearChangedAttributes(bulletFont);
    }

    public static char filterChar(char c) {
        switch (c) {
        case '\uf020':
            return '\u00A0';
        default:
            if ((c > '\uf020') && (c < '\uf0ff')) {
                return 0;
            }
            return c;
        }
    }

    private class GetAsTextLetterOperation extends AbstractLetterOperation {
        final StringBuffer mResult;
        final boolean mTrim;
        int mStartIndex;
        boolean mHadText;
        private final String mLineSeparator;
        private final boolean mFilterForClipboard;

        GetAsTextLetterOperation(StringBuffer result, boolean trim, int from, String lineSeparator,
                boolean filterForClipboard) {
            mResult = result;
            mTrim = trim;
            mStartIndex = from;
            mLineSeparator = lineSeparator;
            mFilterForClipboard = filterForClipboard;
        }

        public boolean processLetter(int position, Letter l) {
            if (l.isVisible()) {
                char c = l.getCharacter();
                if (!mHadText) {
                    mHadText = Constants.isPrintableCharacter(c);
                }
                if (mFilterForClipboard) {
                    c = filterChar(c);
                }
                if (mTrim && (!mHadText)) {
                    mStartIndex++;
                } else {
                    switch (c) {
                    // Characters that filterChar maps to 0 are dropped, and each CR or LF becomes
                    // one lineSeparator.
                    case 0:
                        break;
                    case '\r':
                    case '\n':
                        mResult.append(mLineSeparator);
                        break;
                    default:
                        mResult.append(c);
                        break;
                    }
                }
            } else {
                mStartIndex++;
            }
            return true;
        }

        public boolean processOther(int position, Element e) {
            if (!(e instanceof HyphenationHint)) {
                if (e instanceof Variable) {
                    final Variable var = (Variable)e;
                    // A variable ends blank trimming and is appended even when it comes first.
                    mHadText = true;
                    mResult.append(var.getValue());
                }
                return true;
            }
            return true;
        }

        int getStartIndex() {
            return mStartIndex;
        }
    }

    @Override
    int getAsText(int from, int to, boolean trimBlanks, StringBuffer result, String lineSeparator,
            boolean filterForClipboard) {
        // mStartIndex starts at the later of from and the paragraph start. It then advances past
        // invisible letters and, when trimming, past leading letters before the first printable
        // one. The result is the index of the first character copied.
        GetAsTextLetterOperation op = new GetAsTextLetterOperation(result, trimBlanks,
                Math.max(from, getStartOffset()),
                lineSeparator, filterForClipboard);
        forEachLetter(from, to, op);
        // The length check covers everything in result, not just what this call added; -1 means it
        // is still empty.
        return (result.length() > 0) ? op.getStartIndex() : -1;
    }

    private class NonBlankTest extends AbstractLetterOperation implements LetterOperation {
        private final boolean mReportModelParagraphs;
        private boolean mResult = false;
        private boolean mResultFound = false;
        private boolean mFoundProtected;
        private boolean mFoundNotProtected;
        private final boolean mReportWhitespace;
        private final boolean mReportNonProtected;

        NonBlankTest(boolean reportModelParagraphs, boolean reportWhitespace,
                boolean reportNonProtected) {
            mReportModelParagraphs = reportModelParagraphs;
            mReportWhitespace = reportWhitespace;
            mReportNonProtected = reportNonProtected;
        }

        public boolean processLetter(int position, Letter l) {
            boolean prot;
            char c = l.getCharacter();
            // This character counts as text only when model paragraphs are reported, and then ends
            // the scan at once. Otherwise it is skipped.
            if (c == '\uf023') {
                if (mReportModelParagraphs && (!mResultFound)) {
                    mResult = true;
                    mResultFound = true;
                    mFoundProtected = true;
                    return false;
                }
                return true;
            }
            if ((!mReportWhitespace) && (Character.isWhitespace(c) ||
                    (c == '\uf023') || (c == '\uf024'))) {
                return true;
            }
            // A newline in an invisible paragraph ends the scan without finding text.
            if ((c == '\n') && isInvisibleParagraph()) {
                return false;
            }
            if (!mResultFound) {
                mResultFound = true;
                mResult = true;
            }
            prot = l.isProtected();
            mFoundProtected |= prot;
            mFoundNotProtected |= (!prot);
            // When only non-protected text matters, protected text does not end the scan.
            if (mReportNonProtected && !mFoundNotProtected) {
                return true;
            }
            return false;
        }

        public boolean processOther(int position, Element e) {
            if (e instanceof HyphenationHint) {
                return true;
            }
            if (e instanceof Variable) {
                String value = ((Variable)e).getValue();
                // Only variables with a non-blank value count as text.
                if (value.trim().length() > 0) {
                    if (!mResultFound) {
                        mResult = true;
                        mResultFound = true;
                    }
                    final boolean prot = e.isProtected();
                    mFoundProtected |= prot;
                    mFoundNotProtected |= (!prot);
                    if (mReportNonProtected && !mFoundNotProtected) {
                        return true;
                    }
                    return false;
                }
            }
            return true;
        }
    }

    // flags: 1 = model paragraphs count as text, 2 = whitespace counts as text,
    // 4 = only protected text counts, 8 = only non-protected text counts
    @Override
    public boolean hasAnyText(int from, int to, int flags) {
        // If both 8 and 4 are set, flag 8 takes precedence.
        final boolean reportModelParagraphs = (flags & 1) > 0;
        final boolean reportWhitespace = (flags & 2) > 0;
        final boolean reportNonProtected = (flags & 8) > 0;
        final NonBlankTest t = new NonBlankTest(reportModelParagraphs, reportWhitespace, reportNonProtected);
        forEachLetter(from, to, t);
        if (reportNonProtected) {
            if ((t.mResult) && t.mFoundNotProtected) {
                return true;
            }
            return false;
        }
        if ((flags & 4) > 0) {
            if ((t.mResult) && t.mFoundProtected) {
                return true;
            }
            return false;
        }
        return t.mResult;
    }

    private abstract class AbstractPrevNextWordOperation extends AbstractLetterOperation {
        final StringBuffer mWordResult;
        final SpellcheckerEngine mSpell;
        final Locale mLocale;
        int mWordStart = -1;
        int mWordLength;
        int[] mSeparators;
        int mSeparatorCount;

        public AbstractPrevNextWordOperation(StringBuffer wordResult, SpellcheckerEngine spell,
                Locale locale) {
            mWordResult = wordResult;
            mSpell = spell;
            mLocale = locale;
        }

        /**
         * Strips the word back one separator at a time, starting from the last, until the
         * spellchecker accepts what is left as an abbreviation. With no spellchecker, every
         * separator is stripped. For example, "ab.." starting at 0 has separators at 2 and 3: the
         * loop gives corrections 1 and then 2, the text becomes "ab" and the length drops by 2.
         * The reported correction stays 1, because adjacent separators count as one run.
         */
        void checkAbbreviations() {
            if (mSeparators == null) {
                return;
            }

            int correction = 0;
            int applyCorrection = 0;
            int prevCorrection = -1;
            for (int i = mSeparatorCount - 1;
                    (i >= 0) && ((mSpell == null) || (!mSpell.isAbbreviation(mLocale, mWordResult.toString())));
                    i--) {
                correction = mWordLength - mSeparators[i] + mWordStart;
                // A correction only one larger than the previous one means the separator is
                // adjacent to the previous one, so the first value of the run is kept.
                if ((prevCorrection == -1) || (correction > prevCorrection + 1)) {
                    applyCorrection = correction;
                }
                prevCorrection = correction;
                mWordResult.setLength(mSeparators[i] - mWordStart);
            }
            setCorrection(applyCorrection);
            mWordLength -= correction;
        }

        /**
         * The array starts at 8 entries and grows by 4 when full.
         */
        void addSeparator(int index) {
            if (mSeparators == null) {
                mSeparators = new int[8];
            }
            if (mSeparatorCount == mSeparators.length) {
                mSeparators = Arrays.copyOf(mSeparators, mSeparators.length + 4);
            }
            mSeparators[mSeparatorCount] = index;
            mSeparatorCount++;
        }
    }

    private class NextWordOperation extends AbstractPrevNextWordOperation implements LetterOperation {
        /**
         * Returning false ends the scan. Leaving state 1 for state 2 ends the word, and the next
         * printable character finds state 3.
         */
        int mState = 0; // 0..before word; 1..in word; 2..after word; 3..next word reached
        private boolean mNumber = true;
        private final int mSkipBlanksUntil;
        private Boolean mUri;
        private int mHyphenationHints;

        NextWordOperation(StringBuffer wordResult, int skipBlanksUntil, SpellcheckerEngine spell,
                Locale locale, Boolean uri) {
            super(wordResult, spell, locale);
            mSkipBlanksUntil = skipBlanksUntil;
            mUri = uri;
        }

        private void processBlank(int index) {
            if (mState == 1) {
                mState = 2;
            } else if ((index >= mSkipBlanksUntil) && (mState == 0)) {
                mState = 2;
            }
        }

        private void processCharacter(int index, char c) {
            if (mState == 2) {
                mState = 3;
            } else {
                if (mWordStart == -1) {
                    mWordStart = index;
                }
                mState = 1;
                mWordResult.append(c);
                ++mWordLength;
            }
        }

        @Override
        public boolean processLetter(int position, Letter l) {
            if (mState == 3) {
                return false;
            }
            final char c = l.getCharacter();
            if (mState == 1) {
                // mUri null means not yet decided. An '@' settles it at once, while '.', ':' or
                // '/' trigger a forward scan for a protocol from the word start.
                if (mUri == null) {
                    if (c == '@') {
                        mUri = Boolean.TRUE;
                    } else if (isSpecialUriChar(c)) {
                        FindProtocolOperation op = new FindProtocolOperation();
                        forEachLetter(mWordStart, getEndOffset(), op);
                        mUri = Boolean.valueOf(op.isFoundProtocol());
                    }
                }
                // Inside a URI, any non-URI character ends the scan without changing state, so
                // '.', ':' and '/' stay part of the word.
                if ((mUri != null) && (mUri.booleanValue())) {
                    boolean result = isUriChar(c);
                    if (result) {
                        processCharacter(position, c);
                    }
                    return result;
                }
                // Once a character after the first is not a number character, mNumber stays false.
                // Until then ',', '.' and '\'' are kept inside the word instead of acting as
                // separators.
                if (mNumber) {
                    mNumber = isNumberChar(c);
                    if (mNumber) {
                        processCharacter(position, c);
                        return true;
                    }
                }
            }
            if (Constants.isAlwaysWordSeparator(c)) {
                processBlank(position);
            } else {
                if (Constants.isWordSeparator(c)) {
                    if (mState == 1) {
                        // The index is shifted back by the number of hints seen so far, so it
                        // lines up with an offset into mWordResult, which holds no hint
                        // characters.
                        addSeparator(position - mHyphenationHints);
                        processCharacter(position, c);
                    } else {
                        processBlank(position);
                    }
                } else {
                    processCharacter(position, c);
                }
            }
            return (mState < 2);
        }

        public boolean processOther(int position, Element e) {
            // Hints lengthen the word without adding text and do not break the number check. Any
            // other element ends the number and counts as a blank.
            if (e instanceof HyphenationHint) {
                ++mWordLength;
                ++mHyphenationHints;
                return true;
            } else {
                mNumber = false;
            }
            if (mState == 3) {
                return false;
            }
            processBlank(position);
            return mState < 2;
        }

        int getWordLength() {
            return mWordLength;
        }

        public boolean isUri() {
            return (mUri == null) ? false : mUri.booleanValue();
        }

        @Override
        public int getCorrection() {
            // This trims mWordResult and mWordLength, so it must be called only once, after the
            // scan. Hyphenation hints are counted in the length but not in the text, so they are
            // subtracted here.
            checkAbbreviations();
            return super.getCorrection() - mHyphenationHints;
        }
    }

    private class NextTextChunkOperation extends AbstractLetterOperation {
        StringBuffer mWordResult;
        int mWordStart = -1;
        int mWordLength = 0;

        public NextTextChunkOperation(StringBuffer word) {
            mWordResult = word;
        }

        public boolean processLetter(int position, Letter l) {
            if (mWordStart == -1) {
                mWordStart = position;
            }
            mWordResult.append(l.getCharacter());
            ++mWordLength;
            return true;
        }

        public boolean processOther(int position, Element e) {
            return false;
        }

        int getWordLength() {
            return mWordLength;
        }
    }

    private static boolean isNumberChar(char c) {
        switch (c) {
        case '\'':
        case ',':
        case '.':
            return true;
        }
        if ((c >= '0') && (c <= '9')) {
            return true;
        }
        return false;
    }

    private static boolean isUriChar(char c) {
        switch (c) {
        case '.':
        case '@':
        case ':':
        case '/':
        case '-':
            return true;
        }
        if (((c >= '0') && (c <= '9')) || ((c >= 'a') && (c <= 'z')) ||
                ((c >= 'A') && (c <= 'Z'))) {
            return true;
        }
        return false;
    }

    private static boolean isSpecialUriChar(char c) {
        switch (c) {
        case '.':
        case '@':
        case ':':
        case '/':
            return true;
        }
        return false;
    }

    private class SkipBlanksOperation extends AbstractLetterOperation implements LetterOperation {
        public boolean processLetter(int position, Letter l) {
            char c = l.getCharacter();
            return !Constants.isPrintableCharacter(c);
        }

        public boolean processOther(int position, Element e) {
            if (e instanceof HyphenationHint) {
                return false;
            }
            return true;
        }
    }

    private class FindWordStartOperation extends AbstractLetterOperation implements LetterOperation {
        private final int mStartPos;
        private int mWordStart;
        private boolean mSeparator;
        private final SpellcheckerEngine mSpell;
        private final Locale mLocale;
        private final boolean mCheckAbbreviations;

        public FindWordStartOperation(int startPos, SpellcheckerEngine spell, Locale locale,
                boolean checkAbbreviations) {
            mStartPos = startPos;
            mSpell = spell;
            mLocale = locale;
            mCheckAbbreviations = checkAbbreviations;
        }

        /**
         * Scans backwards. mWordStart ends up at the earliest printable letter before a
         * non-printable letter or a non-hint element stops the scan.
         */
        public boolean processLetter(int position, Letter l) {
            char c = l.getCharacter();
            boolean result = Constants.isPrintableCharacter(c);
            if (result) {
                mSeparator |= Constants.isWordSeparator(c);
                mWordStart = position;
            }
            return result;
        }

        public boolean processOther(int position, Element e) {
            if (e instanceof HyphenationHint) {
                return true;
            }
            return false;
        }

        /**
         * If the word contains a separator, the text is re-split into words from the start. Whole
         * words ending at or before mStartPos are skipped, and their total length becomes the
         * correction.
         */
        public int getCorrection() {
            if (mSeparator && mCheckAbbreviations) {
                StringBuffer word = new StringBuffer();
                int start = mWordStart;
                int correction = 0;
                while (start < mStartPos) {
                    NextWordOperation op = new NextWordOperation(word, mWordStart, mSpell, mLocale,
                            null);
                    start = forEachLetter(mWordStart, getEndOffset(), op);
                    if (start <= mStartPos) {
                        correction += start - mWordStart;
                        mWordStart = start;
                    }
                }
                setCorrection(correction);
            }
            return super.getCorrection();
        }
    }

    /**
     * Scans forward from the word start, skipping leading separators and collecting letters as the
     * scheme. A ':' accepts the listed schemes, and "http" only matches if no non-letter URI
     * character came first. '/' gives no protocol, and '@' always counts as one.
     */
    private static class FindProtocolOperation extends AbstractLetterOperation implements LetterOperation {
        private final StringBuffer mProto = new StringBuffer();
        private boolean mCheckProto = true;
        private boolean mFoundProtocol;
        private boolean mSkipBlanks = true;

        public boolean processLetter(int position, Letter l) {
            final char c = l.getCharacter();
            if (mSkipBlanks && Constants.isWordSeparator(c)) {
                return true;
            }
            mSkipBlanks = false;
            switch (c) {
            case ':':
                String proto = mProto.toString().toLowerCase();
                mFoundProtocol =
                    (((mCheckProto) && ("http".equals(proto))) ||
                    ("mailto".equals(proto)) ||
                    ("ftp".equals(proto)) ||
                    ("https".equals(proto)));
                return false;
            case '/':
                return false;
            case '@':
                mFoundProtocol = true;
                return false;
            default:
                if (((c >= 'a') && (c <= 'z')) ||
                        ((c >= 'A') && (c <= 'Z'))	) {
                    mProto.append(c);
                    return true;
                } else if (isUriChar(c)) {
                    mCheckProto = false;
                    return true;
                } else {
                    return false;
                }
            }
        }

        public boolean processOther(int position, Element e) {
            return false;
        }

        public boolean isFoundProtocol() {
            return mFoundProtocol;
        }
    }

    /**
     * CheckSentenceStartOperation searches backwards in the paragraph to check if
     * the current word is located at the start of a sentence.
     */
    private static class CheckSentenceStartOperation extends AbstractLetterOperation implements LetterOperation {
        static final int FOUND_PARAGRAPH_START = -1;
        static final int FOUND_END = 0;
        static final int FOUND_NOTHING = 1;
        static final int FOUND_PERIOD = 2;

        private int mFoundSentenceEnd = FOUND_PARAGRAPH_START;
        private boolean mHadBlanks;

        public boolean processLetter(int position, Letter l) {
            final char c = l.getCharacter();
            return processChar(c);
        }

        /**
         * The scan goes backwards. A period gives FOUND_PERIOD and any other sentence separator
         * gives FOUND_END. Non-blanks before the first blank are still the current word, and a
         * non-blank after blanks means the word is mid-sentence.
         */
        private boolean processChar(final char c) {
            if (Constants.isSentenceSeparator(c)) {
                mFoundSentenceEnd = (c == '.') ? FOUND_PERIOD : FOUND_END;
                return false;
            } else if (isBlank(c)) {
                mHadBlanks = true;
                return true;
            } else if (mHadBlanks) {
                // not at sentence start
                mFoundSentenceEnd = FOUND_NOTHING;
                return false;
            } else {
                return true;
            }
        }

        /**
         * Word separators in number or symbol categories are not treated as blanks, so they do not
         * count as the gap before a previous word.
         */
        private boolean isBlank(final char c) {
            if (Constants.isWordSeparator(c)) {
                int type = Character.getType(c);
                switch (type) {
                case Character.LETTER_NUMBER:
                case Character.OTHER_NUMBER:
                case Character.MATH_SYMBOL:
                case Character.CURRENCY_SYMBOL:
                case Character.OTHER_SYMBOL:
                    return false;
                default:
                    return true;
                }
            }
            return false;
        }

        public boolean processOther(int position, Element e) {
            if (e instanceof HyphenationHint) {
                return true;
            } else {
                // Any element other than a hyphenation hint acts as a space.
                return processChar(' ');
            }
        }

        int isFoundSentenceEnd() {
            return mFoundSentenceEnd;
        }
    }

    @Override
    Word getNextWord(int startFrom, boolean skipBlanks, SpellcheckerEngine spell,
            boolean forSpellcheck) {
        return getNextWord(startFrom, skipBlanks, spell, forSpellcheck, true);
    }

    Word getNextWord(int startFrom, boolean skipBlanks, SpellcheckerEngine spell,
            boolean forSpellcheck, boolean checkSentenceStart) {
        if (forSpellcheck && OnOffType.OFF.equals(getSpellcheck())) {
            // With spellchecking off, an empty word just past the paragraph end is returned, so
            // spellcheck loops leave this paragraph.
            return new Word(getEndOffset(), getEndOffset() + 1, "", 0, false, false, null);
        }
        StringBuffer word = new StringBuffer();
        final FindWordStartOperation findStart = new FindWordStartOperation(startFrom,
                spell, getLocale(), true);
        final int startOffset = getStartOffset();
        // Scanning backwards from startFrom + 1 means a start position inside a word resolves to
        // that word's beginning.
        final int wordStart = forEachLetterBwd(startFrom + 1, startOffset, findStart);
        final int skipBlanksUntil = skipBlanks ? Integer.MAX_VALUE : startFrom;
        final Locale locale = getRealLocale();
        NextWordOperation operation = new NextWordOperation(word, skipBlanksUntil,
                spell, locale, null);
        int pos = forEachLetter(wordStart, getEndOffset(), operation);
        // Forces progress, so callers looping over words never get a position at or before
        // startFrom.
        if (pos <= startFrom) {
            pos = startFrom + 1;
        }
        boolean sentenceStart = false;
        if (checkSentenceStart) {
            final CheckSentenceStartOperation checkSentenceOp = new CheckSentenceStartOperation();
            forEachLetterBwd(operation.mWordStart, startOffset, checkSentenceOp);
            sentenceStart = isAtSentenceStart(checkSentenceOp.isFoundSentenceEnd(),
                    operation.mWordStart, startOffset, locale, spell);
        }
        return new Word(operation.mWordStart, pos, word.toString(), operation.getWordLength(),
                sentenceStart, operation.isUri(), locale);
    }

    @Override
    Word getNextTextChunk(int startFrom) {
        StringBuffer word = new StringBuffer();
        final Locale locale = getRealLocale();
        NextTextChunkOperation operation = new NextTextChunkOperation(word);
        // Collects consecutive letters from startFrom and stops at the first non-letter element.
        // The last position of the paragraph is excluded.
        int pos = forEachLetter(startFrom, getEndOffset() - 1, operation);
        if (pos <= startFrom) {
            pos = startFrom + 1;
        }
        return new Word(operation.mWordStart, pos, word.toString(), operation.getWordLength(),
                false, false, locale);
    }

    /**
     * getSpellingErrorAt
     * @param index global index 
     * @return an instance SpellingError or null!
     */
    @Override
    SpellingError getSpellingErrorAt(int index) {
        SpellingError spellingError = null;
        index -= getStartOffset(); // now index is a local index within this paragraph
        if (mSpellingErrors != null) {
            for (SpellingError next : mSpellingErrors) {
                int from = next.getFrom();
                int to = from + next.getLength();
                // Offsets of spelling errors are local to the paragraph. Among overlapping errors,
                // a blacklist error wins at once; otherwise the last one covering index is
                // returned.
                if (from <= index && index < to) {
                    spellingError = next;
                    if (spellingError.isRepresentsBlacklistError()) {
                        break;
                    }
                }
                // Stopping here relies on the set being ordered by start offset.
                if (index < from) {
                    break;
                }
            }
        }
        return spellingError;
    }

    /**
     * Returns +1 for a trailing comma, -1 for another last character and 0 if there are only tabs,
     * CRs and spaces or no letters. The result is cached in mLastCharacter, with 0 meaning not yet
     * computed and Character.MAX_VALUE meaning no such character. It is computed once and reused
     * until mLastCharacter is set back to 0.
     */
    private int isCommaAtParagraphEnd() {
        if (mLastCharacter == 0) {
            char c = 0;
            for (int i = getChildCount() - 1; i >= 0; i--) {
                Element e = getChild(i);
                if (e instanceof Letter) {
                    c = ((Letter)e).getCharacter();
                    switch (c) {
                    case '\t':
                    case '\r':
                    case ' ':
                        break;
                    case ',':
                        mLastCharacter = c;
                        return +1;
                    default:
                        mLastCharacter = c;
                        return -1;
                    }
                }
            }
            mLastCharacter = Character.MAX_VALUE;
        }
        switch (mLastCharacter) {
        case ',':
            return 1;
        case Character.MAX_VALUE:
            return 0;
        default:
            return -1;
        }
    }

    /**
     * A multilevel bullet always starts a sentence and any other bullet never does. Without a
     * bullet, the nearest earlier paragraph with a non-blank last letter decides: a trailing comma
     * continues its sentence. Paragraphs with no such letter are skipped, and no decider means
     * true.
     */
    private boolean isAtSentenceStart() {
        BulletType bulletType = getBulletType();
        if (BulletType.MULTILEVEL.equals(bulletType)) {
            return true;
        } else if (!BulletType.NONE.equals(bulletType)) {
            return false;
        }
        final AbstractDocumentPart parent = getParent();
        for (int prev = parent.getChildIndex(this) - 1; prev >= 0; prev--) {
            Element e = parent.getChild(prev);
            if (e instanceof Paragraph) {
                switch (((Paragraph)e).isCommaAtParagraphEnd()) {
                case -1:
                    return true;
                case +1:
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Damages the start word of the next paragraph in the given section.
     * @param section
     */
    private void damageNextParagraphStart(final AbstractDocumentPart section) {
        // Only the first following Paragraph is damaged; other siblings are skipped. Whether it
        // starts a sentence depends on how this paragraph ends.
        int next = section.getChildIndex(this) + 1;
        final int cnt = section.getChildCount();
        for (; next < cnt; next++) {
            Element e = section.getChild(next);
            if (e instanceof Paragraph) {
                ((Paragraph)e).damageWord(0, 2); 
                break;
            }
        }
    }

    private boolean isAtSentenceStart(int checkSentenceOpResult, int wordStart, int startOffset,
            Locale locale, SpellcheckerEngine spell) {
        switch (checkSentenceOpResult) {
        case CheckSentenceStartOperation.FOUND_PARAGRAPH_START:
            return isAtSentenceStart();
        case CheckSentenceStartOperation.FOUND_PERIOD:
            // Without a spellchecker, every period ends a sentence. Otherwise, if the previous
            // word's text still ends in '.', the period is counted as part of that word.
            if (spell == null) {
                return true;
            }
            Word prev = getPreviousWord(wordStart, spell, false, false);
            return !(prev.getText().endsWith("."));
        case CheckSentenceStartOperation.FOUND_END:
            return true;
        case CheckSentenceStartOperation.FOUND_NOTHING:
            return false;
        default:
            throw new RuntimeException("Unexpected result from CheckSentenceStartOperation");
        }
    }

    @Override
    Word getPreviousWord(int startFrom, SpellcheckerEngine spell, boolean forSpellcheck) {
        return getPreviousWord(startFrom, spell, forSpellcheck, true);
    }
}
