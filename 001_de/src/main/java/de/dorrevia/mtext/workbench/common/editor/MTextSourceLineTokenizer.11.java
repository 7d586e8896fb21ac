package de.dorrevia.mtext.workbench.common.editor;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.MTextInlineCommand;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Building blocks for tokenizing one source line. Each CommandRule reads from the shared
 * TokenizerState and either returns a token, which ends the walk and is passed up unchanged, or
 * returns null, which lets the caller go on to the next rule from wherever the tokenizer now
 * stands.
 */
public class MTextSourceLineTokenizer {

    private static final CharRule LEFT_BRACKET_RULE = new CharRule('(', MTextSourceToken.LEFT_BRACKET);

    private static final SeparatorRule RIGHT_BRACKET_RULE = new SeparatorRule(MTextSourceToken.RIGHT_BRACKET, ')');

    private static final String[] KEYWORDS_BORDER_STYLE;

    private static final IntegerRule INTEGER_AND_NOTHING_RULE;

    private static final IntegerRule INTEGER_AND_COMMA_RULE;

    private static final SeparatorRule SEPARATOR_RULE;

    private static class TokenCondition extends Condition {

        private final MTextSourceToken mConditionToken;

        TokenCondition(final MTextSourceToken conditionToken) {
            mConditionToken = conditionToken;
        }

        @Override
        boolean isTrue(final TokenizerState tokenizer) {
            return tokenizer.isToken(mConditionToken);
        }
    }

    private static class ResourceNameRule extends CommandRule {

        private final MTextSourceToken mResourceType;

        ResourceNameRule(final MTextSourceToken resourceType) {
            mResourceType = resourceType;
        }

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            return tokenizer.expectResourceName(mResourceType, (char) 0, position, " ");
        }
    }

    /**
     * Keeps trying the rules until the condition holds. Ending depends on the rules moving the
     * tokenizer so the condition turns true, or on one of them returning a token.
     */
    private static class RepeatUntilRule extends CommandRule {

        private final CommandRule[] mRepeat;

        private final Condition mLoop;

        RepeatUntilRule(final CommandRule[] repeat, final Condition loop) {
            mRepeat = repeat;
            mLoop = loop;
        }

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            while (!mLoop.isTrue(tokenizer)) {
                for (int i = 0; i < mRepeat.length; i++) {
                    SourceLineToken result = mRepeat[i].getTokenAt(tokenizer, position);
                    if (result != null) {
                        return result;
                    }
                }
            }
            return null;
        }
    }

    /**
     * With loop set, the only way out is a non-null token from one of the rules. Without it, the
     * rules run once.
     */
    private static class RepeatRule extends CommandRule {

        private final CommandRule[] mRepeat;

        private final boolean mLoop;

        RepeatRule(final CommandRule[] repeat) {
            this(repeat, true);
        }

        RepeatRule(final CommandRule[] repeat, final boolean loop) {
            mRepeat = repeat;
            mLoop = loop;
        }

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            do {
                for (int i = 0; i < mRepeat.length; i++) {
                    SourceLineToken result = mRepeat[i].getTokenAt(tokenizer, position);
                    if (result != null) {
                        return result;
                    }
                }
            } while (mLoop);
            return null;
        }
    }

    private static class ParameterRule extends CommandRule {

        private final MTextSourceToken mToken;

        ParameterRule(final MTextSourceToken token) {
            mToken = token;
        }

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            return tokenizer.expectParameter(position, mToken);
        }
    }

    /**
     * The token type reported tells whether the "none" choice was allowed.
     */
    private static class ModelNameRule extends CommandRule {

        private final boolean mAllowNone;

        private final String mDelimiter;

        public ModelNameRule(final boolean allowNone, final String delimiter) {
            mAllowNone = allowNone;
            mDelimiter = delimiter;
        }

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            return tokenizer.expectModel(position, mDelimiter, mAllowNone,
                    mAllowNone ? MTextSourceToken.MODEL_NAME_OR_NONE : MTextSourceToken.MODEL_NAME);
        }
    }

    private static class MTextInlineCommandInfo {

        private final MTextInlineCommand mCommand;

        private final int mStart;

        private final int mEnd;

        MTextInlineCommandInfo(final MTextInlineCommand command, final int start, final int end) {
            mCommand = command;
            mStart = start;
            mEnd = end;
        }

        public MTextInlineCommand getCommand() {
            return mCommand;
        }

        public int getStart() {
            return mStart;
        }

        public int getEnd() {
            return mEnd;
        }
    }

    private static class MSplitParaRule extends CommandRule {

        private final MTextSourceToken mToken;

        MSplitParaRule(final MTextSourceToken token) {
            mToken = token;
        }

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            return tokenizer.expectExpression(position, mToken);
        }
    }

    private static class LocalVariableRule extends CommandRule {

        private final String mDelimiter;

        LocalVariableRule(final String delimiter) {
            mDelimiter = delimiter;
        }

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            return tokenizer.expectLocalVariable(position, mDelimiter);
        }
    }

    /**
     * Result of a keyword search. A non-null token ends the caller's walk. A negative index means
     * the keyword was not resolved to a list entry.
     */
    private static class KeywordTokenSearchResult {

        private final SourceLineToken mToken;

        private final int mKeywordIndex;

        public KeywordTokenSearchResult(final SourceLineToken token, final int keywordIndex) {
            mToken = token;
            mKeywordIndex = keywordIndex;
        }

        public SourceLineToken getToken() {
            return mToken;
        }

        public int getKeywordIndex() {
            return mKeywordIndex;
        }
    }

    private static class KeywordRule extends CommandRule {

        private final String[] mKeywords;

        private final String mDefaultDelimiter;

        private final String[] mNextDelimiters;

        private final String[] mKeywordHints;

        private boolean mPartialMatch;

        /**
         * A rule has either one delimiter for all keywords or one per keyword, never both. The
         * unused one is left null.
         */
        KeywordRule(final String[] keywords, final String nextDelimiter) {
            this(keywords, null, nextDelimiter);
        }

        KeywordRule(final List<String> keywords, final List<String> keywordHints, final String nextDelimiter) {
            this(keywords.toArray(new String[keywords.size()]),
                    keywordHints == null ? null : keywordHints.toArray(new String[keywordHints.size()]), nextDelimiter);
        }

        KeywordRule(final String[] keywords, final String[] keywordHints, final String nextDelimiter) {
            mKeywords = keywords;
            mDefaultDelimiter = nextDelimiter;
            mNextDelimiters = null;
            mKeywordHints = keywordHints;
        }

        KeywordRule(final String[] keywords, final String[] keywordHints, final String[] nextDelimiter) {
            mKeywords = keywords;
            mDefaultDelimiter = null;
            mNextDelimiters = nextDelimiter;
            mKeywordHints = keywordHints;
        }

        public void setPartialMatch(final boolean partialMatch) {
            mPartialMatch = partialMatch;
        }

        /**
         * Case-insensitive, first match wins. Returns -1 when the keyword is absent.
         */
        int indexOf(final String keyword) {
            for (int i = 0; i < mKeywords.length; i++) {
                if (keyword.equalsIgnoreCase(mKeywords[i])) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            return tokenizer.expectKeyword(position, mKeywords, mKeywordHints, mDefaultDelimiter, mNextDelimiters,
                    mPartialMatch);
        }

        KeywordTokenSearchResult getTokenAtEx(final TokenizerState tokenizer, final int position) {
            return tokenizer.expectKeywordEx(position, mKeywords, mKeywordHints, mDefaultDelimiter, mNextDelimiters,
                    mPartialMatch);
        }

        /**
         * Falls back to the single default delimiter when no per-keyword array was given.
         */
        private String getNextDelimiter(final int index) {
            return mNextDelimiters != null && mNextDelimiters.length >= index ? mNextDelimiters[index]
                    : mDefaultDelimiter;
        }
    }

    private static class KeyValuePairRule extends CommandRule {

        private final KeywordRule mKeywords;

        private final CommandRule[] mValueRules;

        private final char mSeparator;

        KeyValuePairRule(final KeywordRule keywords, final CommandRule[] values) {
            this(keywords, values, '=');
        }

        KeyValuePairRule(final KeywordRule keywords, final CommandRule[] values, final char separator) {
            mKeywords = keywords;
            mValueRules = values;
            mSeparator = separator;
        }

        /**
         * Reads keyword, separator, then the value rule with the same index as the keyword.
         */
        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            int keyStart = tokenizer.getCurrentPosition();
            KeywordTokenSearchResult token = mKeywords.getTokenAtEx(tokenizer, position);
            SourceLineToken result = token.getToken();
            if (result != null) {
                return result;
            }
            // Taken before the separator is read, so the substring below holds only the keyword
            // text.
            int keyEnd = tokenizer.getCurrentPosition();
            char separator = mSeparator;
            // A per-keyword delimiter overrides mSeparator by its first character. Only ' ' and
            // '=' are checked; any other separator is not consumed here.
            if (token.getKeywordIndex() > -1) {
                String delim = mKeywords.getNextDelimiter(token.getKeywordIndex());
                if (delim != null && delim.length() > 0) {
                    separator = delim.charAt(0);
                }
            }
            switch (separator) {
            case ' ':
                result = tokenizer.expectBlank(position);
                break;
            case '=':
                result = tokenizer.expectEquals(position);
                break;
            }
            if (result != null) {
                return result;
            }
            String keyword = tokenizer.getLine().substring(keyStart, keyEnd);
            int idx = token.getKeywordIndex();
            // With no index from the search, the key is looked up by its text, ignoring case.
            if (idx < 0) {
                idx = mKeywords.indexOf(keyword);
            }
            // mValueRules runs parallel to the keyword list. A missing or null entry falls through
            // to the character scan below.
            if (idx > -1 && idx < mValueRules.length && mValueRules[idx] != null) {
                result = mValueRules[idx].getTokenAt(tokenizer, position);
            } else {
                // With no value rule the value is skipped. A blank or the end of the line returns
                // null. Once the scan passes the requested position, a zero-length UNKNOWN token
                // is reported there.
                do {
                    if (!tokenizer.hasMore()) {
                        return result;
                    }
                    if (tokenizer.currentChar() == ' ') {
                        return null;
                    }
                } while (tokenizer.nextPosition() <= position);
                return new SourceLineToken(MTextSourceToken.UNKNOWN, position, 0, false, "");
            }
            return result;
        }
    }

    private static final class IntegerRule extends CommandRule {

        private final String mNextDelimiter;

        private final boolean mDecimal;

        IntegerRule(final String nextDelimiter, final boolean decimal) {
            mNextDelimiter = nextDelimiter;
            mDecimal = decimal;
        }

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            return tokenizer.expectInteger(position, true, mDecimal, mNextDelimiter);
        }
    }

    private static class FontNameRule extends CommandRule {

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            return tokenizer.expectFontName(position);
        }
    }

    private static class ExpressionRule extends CommandRule {

        private final MTextSourceToken mToken;

        private final String mNextDelimiter;

        /**
         * The default next delimiter is the empty string.
         */
        ExpressionRule(final MTextSourceToken token) {
            this(token, "");
        }

        ExpressionRule(final MTextSourceToken token, final String nextDelimiter) {
            mToken = token;
            mNextDelimiter = nextDelimiter;
        }

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            return tokenizer.expectExpression(position, mToken, mNextDelimiter);
        }
    }

    private static class EqualsRule extends CommandRule {

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            return tokenizer.expectEquals(position);
        }
    }

    private static class DataProviderRule extends CommandRule {

        private final MTextSourceToken mToken;

        private final char mFirstCharacter;

        DataProviderRule(final char firstCharacter, final MTextSourceToken token) {
            mFirstCharacter = firstCharacter;
            mToken = token;
        }

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            return tokenizer.expectDataProvider(mFirstCharacter, mToken, position);
        }
    }

    /**
     * Accepts a data model resource name, optionally followed by ':' and a path.
     */
    private static class DataModelResourceNameRule extends CommandRule {

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            int startPos = tokenizer.getCurrentPosition();
            SourceLineToken result = tokenizer.expectResourceName(MTextSourceToken.DATA_MODEL_RESOURCE, (char) 0,
                    position, " ");
            if (result != null) {
                return result;
            }
            if (tokenizer.currentChar() == ':') {
                result = tokenizer.expectDataProvider(':', MTextSourceToken.DATA_MODEL_PATH, position);
                if (result != null) {
                    // Widens the path token to start at the resource name. For example, startPos 5
                    // with a path at 10 of length 4 gives length 4 + 10 - 5 = 9, covering 5 to 13.
                    return new SourceLineToken(result.getType(), startPos,
                            result.getLength() + result.getStartPosition() - startPos, result.isCorrect(),
                            result.getNextDelimiter());
                }
            }
            return null;
        }
    }

    private static class ConditionRule extends CommandRule {

        private final Condition[] mConditions;

        private final CommandRule[] mRules;

        private final Collate mMayCollate;

        /**
         * ruleFalse may be null. Then no condition match means null is returned.
         */
        ConditionRule(final MTextSourceToken conditionToken, final CommandRule ruleTrue, final CommandRule ruleFalse,
                final Collate mayCollate) {
            this(new Condition[] { new TokenCondition(conditionToken) },
                    ruleFalse == null ? new CommandRule[] { ruleTrue } : new CommandRule[] { ruleTrue, ruleFalse },
                    mayCollate);
        }

        /**
         * conditions[i] selects rules[i]. One extra trailing rule, beyond the conditions, acts as
         * the branch taken when no condition holds.
         */
        ConditionRule(final Condition[] conditions, final CommandRule[] rules, final Collate mayCollate) {
            mConditions = conditions;
            mRules = rules;
            mMayCollate = mayCollate;
        }

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            if (Collate.ALWAYS.equals(mMayCollate) || Collate.END.equals(mMayCollate) && !tokenizer.hasMore()) {
                // collect the tokens of all alternatives, each matched from the same start position
                SourceLineTokenLink result = null;
                // Every alternative is rewound to this start. Afterwards the tokenizer is left
                // wherever the last alternative stopped.
                int currentPosition = tokenizer.getCurrentPosition();
                for (int i = 0; i < mRules.length; i++) {
                    tokenizer.setCurrentPosition(currentPosition);
                    SourceLineToken value = mRules[i].getTokenAt(tokenizer, position);
                    if (value != null) {
                        // Each new match wraps the ones found before it. If no alternative
                        // matched, null is returned.
                        result = new SourceLineTokenLink(value, result);
                    }
                }
                return result;
            } else {
                for (int i = 0; i < mConditions.length; i++) {
                    if (mConditions[i].isTrue(tokenizer)) {
                        return mRules[i].getTokenAt(tokenizer, position);
                    }
                }
                // Only reached when no condition held. The surplus last rule is the else branch.
                if (mRules.length == mConditions.length + 1) {
                    return mRules[mRules.length - 1].getTokenAt(tokenizer, position);
                }
                return null;
            }
        }
    }

    private abstract static class Condition {

        abstract boolean isTrue(TokenizerState tokenizer);
    }

    /**
     * ALWAYS collects the tokens of all alternatives. END does so only once the line is used up.
     * NEVER picks a single alternative through the conditions.
     */
    private enum Collate {
        NEVER, END, ALWAYS
    }

    private abstract static class CommandRule {

        /**
         * A non-null result stops every enclosing rule. Null means this piece was read and the
         * next rule may continue from the tokenizer's current position.
         */
        abstract SourceLineToken getTokenAt(TokenizerState tokenizer, int position);
    }

    private static class ColorRule extends CommandRule {

        private final KeywordRule mColorNames;

        private final String mDelimiter;

        /**
         * System colors, those with ident not above 0, are listed only when includeSystemColors is
         * set.
         */
        public ColorRule(final String delimiter, final boolean includeSystemColors) {
            mDelimiter = delimiter;
            {
                ArrayList<String> colorHints = new ArrayList<String>();
                ArrayList<String> colorNames = new ArrayList<String>();
                {
                    Iterator<String> it = Color.listColorNames();
                    while (it.hasNext()) {
                        String name = it.next();
                        Color color = Color.colorByName(name);
                        if (includeSystemColors || color.getIdent() > 0) {
                            colorNames.add(name);
                        }
                    }
                }
                Collections.sort(colorNames, createComparator(Locale.getDefault()));
                // Hints are built after sorting so that each hint keeps the index of its name. A
                // color with r=255, g=0, b=0 gets the hint "RGB(255,0,0)".
                for (String colorName : colorNames) {
                    Color color = Color.colorByName(colorName);
                    colorHints.add("RGB(" + color.r() + "," + color.g() + "," + color.b() + ")");
                }
                // RGB and CMYK go in at the same slots 0 and 1 of both lists, keeping names and
                // hints aligned.
                colorNames.add(0, "RGB");
                colorHints.add(0, "RGB(0-255,0-255,0-255)");
                colorNames.add(1, "CMYK");
                colorHints.add(1, "CMYK(0.0-1.0,0.0-1.0,0.0-1.0)");
                mColorNames = new KeywordRule(colorNames.toArray(new String[colorNames.size()]),
                        colorHints.toArray(new String[colorHints.size()]), mDelimiter);
            }
        }

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            int pos = tokenizer.getCurrentPosition();
            SourceLineToken result = mColorNames.getTokenAt(tokenizer, position);
            if (result != null) {
                return result;
            }
            // The matched text is re-read from the line so the RGB check below ignores case.
            String keyword = tokenizer.getLine().substring(pos, tokenizer.getCurrentPosition());
            // Only RGB is followed by bracketed parameters here: "(" int "," int "," int ")".
            // Every other name, CMYK included, ends the rule after the keyword.
            if ("RGB".equalsIgnoreCase(keyword)) {
                {
                    ArrayList<CommandRule> params = new ArrayList<CommandRule>();
                    params.add(LEFT_BRACKET_RULE);
                    params.add(INTEGER_AND_COMMA_RULE);
                    params.add(SEPARATOR_RULE);
                    params.add(INTEGER_AND_COMMA_RULE);
                    params.add(SEPARATOR_RULE);
                    params.add(INTEGER_AND_NOTHING_RULE);
                    params.add(RIGHT_BRACKET_RULE);
                    for (CommandRule r : params) {
                        result = r.getTokenAt(tokenizer, position);
                        if (result != null) {
                            return result;
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Reads "(" color, color, ... ")". Any other first character is reported as a missing left
     * bracket.
     */
    private static class ColorArrayRule extends CommandRule {

        private final ColorRule mColor = new ColorRule("", false);

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            char c = tokenizer.currentChar();
            if (c == '(') {
                tokenizer.nextPosition();
                do {
                    if (!tokenizer.hasMore()) {
                        break;
                    }
                    SourceLineToken result = mColor.getTokenAt(tokenizer, position);
                    if (result != null) {
                        return result;
                    }
                    // Null means a comma was consumed and the loop reads the next color.
                    result = tokenizer.expectChar(position, MTextSourceToken.COMMA, ',');
                    if (result != null) {
                        // A non-comma character is checked again as the closing bracket.
                        if (MTextSourceToken.UNKNOWN.equals(result.getType())) {
                            result = tokenizer.expectChar(position, MTextSourceToken.RIGHT_BRACKET, ')');
                        } else if (MTextSourceToken.COMMA.equals(result.getType()) && !tokenizer.hasMore()) {
                            result = new SourceLineTokenKeywords(MTextSourceToken.KEYWORD, result.getStartPosition(),
                                    result.getLength(), false, "", new String[] { ",", ")" }, null);
                        }
                        return result;
                    }
                } while (true);
                // The loop only leaves through its break, so the line is used up here and the
                // color rule runs on the empty remainder.
                if (!tokenizer.hasMore()) {
                    return mColor.getTokenAt(tokenizer, position);
                } else {
                    return tokenizer.expectChar(position, MTextSourceToken.LEFT_BRACKET, '(');
                }
            } else {
                return tokenizer.expectChar(position, MTextSourceToken.LEFT_BRACKET, '(');
            }
        }
    }

    private static class CharRule extends CommandRule {

        private final char mCharacter;

        private final MTextSourceToken mToken;

        CharRule(final char character, final MTextSourceToken token) {
            mCharacter = character;
            mToken = token;
        }

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            return tokenizer.expectChar(position, mToken, mCharacter);
        }
    }

    /**
     * Accepts either a style keyword or "(" width "," color "," line style ")". A ")" right after
     * the width or the color closes the list early.
     */
    private static class BorderStyleRule extends CommandRule {

        /**
         * Reads KEYWORDS_BORDER_STYLE when the rule is constructed, so that array must be assigned
         * before any instance is created.
         */
        private final KeywordRule mStyle = new KeywordRule(KEYWORDS_BORDER_STYLE, "");

        private final ColorRule mColor = new ColorRule("", false);

        private final KeywordRule mLineStyle = new KeywordRule(Border.BorderType.getNames(), "");

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            SourceLineToken result = mStyle.getTokenAt(tokenizer, position);
            if (result != null) {
                return result;
            }
            char c = tokenizer.currentChar();
            if (c == '(') {
                tokenizer.nextPosition();
                {
                    // The width is a whole number followed by ",".
                    result = tokenizer.expectInteger(position, true, false, ",");
                    if (result != null) {
                        return result;
                    }
                    if (tokenizer.currentChar() == ')') {
                        result = tokenizer.expectChar(position, MTextSourceToken.RIGHT_BRACKET, ')');
                        return result;
                    }
                    result = tokenizer.expectChar(position, MTextSourceToken.COMMA, ',');
                    if (result != null) {
                        return result;
                    }
                }
                {
                    result = mColor.getTokenAt(tokenizer, position);
                    if (result != null) {
                        return result;
                    }
                    if (tokenizer.currentChar() == ')') {
                        result = tokenizer.expectChar(position, MTextSourceToken.RIGHT_BRACKET, ')');
                        return result;
                    }
                    result = tokenizer.expectChar(position, MTextSourceToken.COMMA, ',');
                    if (result != null) {
                        return result;
                    }
                }
                {
                    result = mLineStyle.getTokenAt(tokenizer, position);
                    if (result != null) {
                        return result;
                    }
                    result = tokenizer.expectChar(position, MTextSourceToken.RIGHT_BRACKET, ')');
                    return result;
                }
            }
            return null;
        }
    }

    private static class BlankRule extends CommandRule {

        @Override
        SourceLineToken getTokenAt(final TokenizerState tokenizer, final int position) {
            return tokenizer.expectBlank(position);
        }
    }
}
