package de.dorrevia.mtext.workbench.common.editor;

public class MTextSourceLineTokenizer {
    private static final RepeatRule TABSTOP_RULE;

    private static abstract class Condition {
        abstract boolean isTrue(TokenizerState state);
    }

    /**
     * A null token means the rule found nothing at the position, and callers go on scanning.
     */
    private static abstract class CommandRule {
        
        CommandRule() {
        }
        
        abstract SourceLineToken getTokenAt(TokenizerState state, int position);

    }

    private static class TokenizerState {

        private final String mLine;

        private int mEndPosition;

        private int mCurrentPosition;
        private SourceLineToken expectResourceName(MTextSourceToken token, char firstChar, int position, String delimiter) {
            if (!hasMore()) {
                // With nothing left, an empty token at the caret carries the delimiter.
                return new SourceLineToken(token, position, 0, false, delimiter);
            }
            int pos = getCurrentPosition();
            boolean apos = false;
            if (currentChar() == '\'') {
                nextPosition();
                apos = true;
            }
            // A zero firstChar turns this check off. After an opening apostrophe has been skipped,
            // the character after it is compared. UNKNOWN is returned only when the caret lies
            // past the start of the name.
            if (firstChar != 0 && currentChar() != firstChar && position > pos) {
                return new SourceLineToken(MTextSourceToken.UNKNOWN, position, 0, false,
                        "");
            }
            while (hasMore()) {
                char c = currentChar();
                if (apos) {
                    if (c == '\'') {
                        nextPosition();
                        break;
                    }
                } else {
                    if (isParameterSeparator(c)) {
                        break;
                    }
                    // A colon ends only a data-model resource and a semicolon only a model name
                    // reference. Other tokens stop at parameter separators alone.
                    if (c == ':' && MTextSourceToken.DATA_MODEL_RESOURCE.equals(token)|| c == ';' && MTextSourceToken.MODEL_NAME_REF.equals(token))
                        break;
                }
                nextPosition();
            }

            // A name ending before the caret gives null, so the caller can go on scanning. The
            // span starts before any opening apostrophe, so "'abc'" gives length 5.
            if (position <= getCurrentPosition()) {
                String word = getLine().substring(pos, getCurrentPosition());
                return new SourceLineToken(token, pos,
                        getCurrentPosition() - pos, word.length() > 1, checkDelimiter(position, pos, delimiter));
            }
            return null;
        }

        private boolean isParameterSeparator(char c) {
            // The apostrophe is included so an unquoted name stops where a quoted one begins.
            if (c == ' ' || c == ',' || c == '=' || c== '\'' || c == '(' || c == ')') {
                return true;
            }
            return false;
        }
        
        /**
         * Parentheses do not end a data provider, but ';' does.
         */
        private boolean isDataProviderTerminator(char c) {
            if (c == ' ' || c == ',' || c == '=' || c== ';') {
                return true;
            }
            return false;
        }

        private SourceLineToken expectExpression(int position, MTextSourceToken token) {
            return expectExpression(position, token, "");
        }
        
        /**
         * Returns "" when the line at the current position already starts with the delimiter, and
         * the delimiter itself otherwise, including at the line end. An empty delimiter always
         * yields "".
         */
        private String checkDelimiter(String nextDelimiter) {
            boolean match = true;
            for (int i = 0; i < nextDelimiter.length(); i++) {
                char c = nextDelimiter.charAt(i);
                if (mCurrentPosition + i >= mEndPosition) {
                    match = false;
                    break;
                }
                if (c != mLine.charAt(i + mCurrentPosition)) {
                    match = false;
                    break;
                }
            }
            
            return match ? "" : nextDelimiter;
        }

        /**
         * A '$' hands over to the data provider and a '*' starts a variable. Any other first
         * character is consumed and gives null, so the scan always advances. A variable delimiter
         * after a '*' gives null without consuming.
         */
        private SourceLineToken expectExpression(int position, MTextSourceToken token, String nextDelimiter) {
            int startPos = getCurrentPosition();
            // An empty token sits at the caret when nothing is left or the scan already stands on
            // it.
            if (!hasMore() || position == startPos) {
                return new SourceLineToken(token, position, 0, false, checkDelimiter(nextDelimiter));
            }
            int pos = -1;
            do {
                if (!hasMore()) {
                    if (pos > -1) {
                        return new SourceLineToken(token, pos,
                                getCurrentPosition() - pos, true, checkDelimiter(nextDelimiter));
                    }
                    return new SourceLineToken(token, startPos,
                            getCurrentPosition() - startPos, true, checkDelimiter(nextDelimiter));
                }
                char c = currentChar();
                if (c == '$') {
                    return expectDataProvider('$',MTextSourceToken.DATA_PROVIDER, position);
                }
                if (c == '*') {
                    pos = getCurrentPosition();
                    token = MTextSourceToken.VARIABLE;
                } else if (pos == -1 || isVariableDelimiter(c)) {
                    if (pos == -1) {
                        nextPosition();
                    }
                    return null;
                }
                nextPosition();
                if (getCurrentPosition() == position) {
                    if (pos > -1) {
                        return new SourceLineToken(token, pos,
                                getCurrentPosition() - pos, true, checkDelimiter(nextDelimiter));
                    }
                    return new SourceLineToken(token, startPos,
                            getCurrentPosition() - startPos, true, checkDelimiter(nextDelimiter));
                }
            } while (true);
        }

        /**
         * A quote before any other character opens a quoted parameter. The next quote of either
         * kind consumes itself and gives null. Outside quotes, a separator after text and before
         * the caret gives null.
         */
        private SourceLineToken expectParameter(int position, MTextSourceToken token) {
            if (!hasMore()) {
                return new SourceLineToken(token, position, 0, false, " ");
            }
            int pos = -1;
            int startPos = getCurrentPosition();
            char apos = 0;
            boolean hadChars = false;
            while (hasMore()) {
                char c = currentChar();
                switch (c) {
                case ',':
                case ')':
                case ' ':
                    if (hadChars) {
                        if (apos == 0 && getCurrentPosition() != position) {
                            return null;
                        }
                    }
                    break;
                case '\'':
                case '\"':
                    if (apos == 0) {
                        if (!hadChars) {
                            apos = c;
                        }
                    } else {
                        nextPosition();
                        return null;
                    }
                    break;
                default:
                    hadChars = true;
                    break;
                }
                if (c == '*') {
                    pos = getCurrentPosition();
                } else if (pos > -1) {
                    if (isVariableDelimiter(c)) {
                        pos = -1;
                    }
                }
                // At the caret, the token runs up to the next blank. It becomes a VARIABLE when a
                // '*' was seen and no variable delimiter followed it.
                if (getCurrentPosition() == position) {
                    while (hasMore()) {
                        c = currentChar();
                        if (c == ' ')
                            break;
                        nextPosition();
                    }
                    if (pos > -1) {
                        return new SourceLineToken(MTextSourceToken.VARIABLE, pos,
                                getCurrentPosition() - pos, true, "");
                    }
                    return new SourceLineToken(token, startPos,
                            getCurrentPosition() - startPos, true, " ");
                }
                nextPosition();
            }
            // Reaching the line end gives a token only inside an open quote or when the caret is
            // at the end.
            if (apos == 0 && position != getCurrentPosition()) {
                return null;
            }
            return new SourceLineToken(token, startPos,
                        getCurrentPosition() - startPos, true, " ");
        }

        /**
         * Unlike parameter separators, '.' and ';' end a variable, while quotes and '(' do not.
         */
        private boolean isVariableDelimiter(char c) {
            if (c == ' ' || c == ',' || c == '.' || c == '=' || c == ';' || c == ')') {
                return true;
            }
            return false;
        }
        /**
         * Only the listed tokens can be checked. A TokenCondition built with any other token
         * throws when evaluated. INTEGER looks at the first digit only.
         */
        private boolean isToken(MTextSourceToken token) {
            char c = currentChar();
            switch (token) {
            case BLANK:
                return c == ' ';
            case TARGET_VARIABLE:
            case VARIABLE:
                return c == '*';
            case COMMA:
                return c == ',';
            case MODEL_NAME:
                return c == '#';
            case INTEGER:
                return c >= '0' && c <= '9';
            case LEFT_BRACKET:
                return c == '(';
            case RIGHT_BRACKET:
                return c == ')';
            case DATA_MODEL_PATH:
                return c == ':';
            }
            throw new RuntimeException("Token " + token + " cannot be checked for");
        }

        /**
         * Reads from the first character up to a terminator. A different first character gives an
         * empty UNKNOWN token.
         */
        public SourceLineToken expectDataProvider(char firstChar, MTextSourceToken token,
                int position) {
            if (!hasMore()) {
                return new SourceLineToken(token, position, 0, false, " ");
            }
            if (currentChar() != firstChar) {
                return new SourceLineToken(MTextSourceToken.UNKNOWN, position, 0, false,
                        "");
            }
            int pos = getCurrentPosition();
            while (hasMore()) {
                char c = currentChar();
                if (isDataProviderTerminator(c))
                    break;
                nextPosition();
            }

            if (position <= getCurrentPosition()) {
                String word = getLine().substring(pos, getCurrentPosition());
                return new SourceLineToken(token, pos,
                        getCurrentPosition() - pos, word.length() > 1, checkDelimiter(position, pos, ""));
            }
            return null;
        }
    }

    private static class TokenCondition extends Condition {
        private final MTextSourceToken mConditionToken;

        TokenCondition(MTextSourceToken conditionToken) {
            mConditionToken = conditionToken;
        }

        @Override
        boolean isTrue(TokenizerState state) {
            return state.isToken(mConditionToken);
        }
    }

    private static class TargetVariableRule extends CommandRule {

        private final String mDelimiter;

        TargetVariableRule(String delimiter) {
            mDelimiter = delimiter;
        }

        @Override
        SourceLineToken getTokenAt(TokenizerState state, int position) {
            return state.expectTargetVariable(position, MTextSourceToken.TARGET_VARIABLE, mDelimiter);
        }
    }

    /**
     * Reads a parenthesised list, alternating tabstops and commas. The first non-null tabstop
     * token is returned.
     */
    private static class TabstopArrayRule extends CommandRule {
        @Override
        SourceLineToken getTokenAt(TokenizerState state, int position) {
            char c = state.currentChar();
            if (c != '(') {
                return state.expectChar(position, MTextSourceToken.LEFT_BRACKET, '(');
            }
            state.nextPosition();
            SourceLineToken result;
            do {
                if (!state.hasMore()) {
                    if (!state.hasMore()) {
                        return TABSTOP_RULE.getTokenAt(state, position);
                    }
                    return state.expectChar(position, MTextSourceToken.LEFT_BRACKET, '(');
                }
                state.skipBlanks();
                result = TABSTOP_RULE.getTokenAt(state, position);
                if (result != null) {
                    return result;
                }
                state.skipBlanks();
                result = state.expectChar(position, MTextSourceToken.COMMA, ',');
            } while (result == null);
            // An UNKNOWN comma result is taken as no comma, so a closing bracket is expected
            // instead.
            if (MTextSourceToken.UNKNOWN.equals(result.getType())) {
                result = state.expectChar(position, MTextSourceToken.RIGHT_BRACKET, ')');
            } else if (MTextSourceToken.COMMA.equals(result.getType())) {
                // A comma at the line end yields a keyword token offering ',' and ')'.
                if (!state.hasMore()) {
                    result = new SourceLineTokenKeywords(MTextSourceToken.KEYWORD, result.getStartPosition(),
                                result.getLength(), false, "", new String[] { ",", ")" }, null);
                }
            }
            
            return result;
        }
    }
    
    /**
     * LINE_START tests the line prefix, CONTAINS any occurrence, and CURRENT the word at the
     * current position.
     */
    private static enum SubstringConditionType {
        LINE_START,
        CONTAINS,
        CURRENT;
    }
    
    private static class SubstringCondition extends Condition {
        private final SubstringConditionType mType;
        
        private final String[] mExpected;
        
        SubstringCondition(SubstringConditionType type, String lineStart) {
            this(type, new String[] { lineStart });
        }
        
        SubstringCondition(SubstringConditionType type, String[] expected) {
            mType = type;
            mExpected = expected;
        }
        
        private boolean isTrue(TokenizerState state, String expected) {
            String line = state.getLine();
            switch(mType) {
            case LINE_START:
                return line.startsWith(expected);
            case CONTAINS:
                if (line.indexOf(expected) > -1) {
                    return true;
                }
                break;
            // The word after any blanks matches when it is a prefix of the expected text or the
            // expected text is a prefix of it. With expected "TABSTOP", both "TAB x" and
            // "TABSTOPS" match. Blanks alone up to the line end do not match.
            case CURRENT:
                int currentPosition = state.getCurrentPosition();
                while (currentPosition < line.length() && line.charAt(currentPosition) == ' ')
                    currentPosition++;
                if (currentPosition < line.length()) {
                    for (int i = currentPosition, j = 0; i < line.length() && j < expected.length(); i++, j++) {
                        if (line.charAt(i) == ' ') {
                            if (i > currentPosition) {
                                return true;
                            }
                            return false;
                        }
                        if (line.charAt(i) != expected.charAt(j))
                            return false;
                    }
                    return true;
                }
                
            }
            return false;
        }
        
        @Override
        boolean isTrue(TokenizerState state) {
            // The condition holds when any one expected string matches.
            for (int i = 0; i < mExpected.length; i++) {
                if (isTrue(state, mExpected[i]))
                    return true;
            }
            return false;
        }
    }
   
    /**
     * Moves the current position past the last occurrence of any keyword that starts before the
     * caret, and always returns null so other rules still run. With {"TO"}, line "A TO B TO C" and
     * position 8, the matches at 2 and 7 leave the position at 9. A later keyword in the array
     * overrides an earlier one.
     */
    private static class SkipRule extends CommandRule {
        
        private final String[] mKeywords;
    
        public SkipRule(String[] keywords) {
            super();
            mKeywords = keywords;
        }
    
        @Override
        SourceLineToken getTokenAt(TokenizerState state, int position) {
            String line = state.getLine();
            for (int i = 0; i < mKeywords.length; i++) {
                int idx = line.indexOf(mKeywords[i]);
                while (idx > -1 && idx < position) {
                    state.setCurrentPosition(idx + mKeywords[i].length());
                    idx = line.indexOf(mKeywords[i], idx + 1);
                }
            }
            return null;
        }
    }
    
    private static class SeparatorRule extends CommandRule {

        private final char mSeparator;
        
        private final MTextSourceToken mToken;

        SeparatorRule() {
            this(MTextSourceToken.COMMA, ',');
        }
        
        SeparatorRule(MTextSourceToken token, char separator) {
            mSeparator = separator;
            mToken = token;
        }
        @Override
        SourceLineToken getTokenAt(TokenizerState state, int position) {
            return state.expectChar(position, mToken, mSeparator);
        }
        
    }

    /**
     * Same scheme as the tabstop list, but role names are read with no first-character check and
     * ',' as delimiter. At the line end an empty role token carries ')' as delimiter.
     */
    private static class RolesArrayRule extends CommandRule {
    
        RolesArrayRule() {
        }
    
        @Override
        SourceLineToken getTokenAt(TokenizerState state, int position) {
            char c = state.currentChar();
            if (c != '(') {
                return state.expectChar(position, MTextSourceToken.LEFT_BRACKET, '(');
            }
            state.nextPosition();
            SourceLineToken result;
            do {
                if (!state.hasMore()) {
                    if (!state.hasMore()) {
                        return new SourceLineToken(MTextSourceToken.USER_ROLE, position, 0, false, ")");
                    }
                    return state.expectChar(position, MTextSourceToken.LEFT_BRACKET, '(');
                }
                result = state.expectResourceName(MTextSourceToken.USER_ROLE, (char)0, position, ",");
                if (result != null) {
                    return result;
                }
                result = state.expectChar(position, MTextSourceToken.COMMA, ',');
            } while (result == null);
            if (MTextSourceToken.UNKNOWN.equals(result.getType())) {
                result = state.expectChar(position, MTextSourceToken.RIGHT_BRACKET, ')');
            } else if (MTextSourceToken.COMMA.equals(result.getType())) {
                if (!state.hasMore()) {
                    result = new SourceLineTokenKeywords(MTextSourceToken.KEYWORD, result.getStartPosition(),
                                result.getLength(), false, "", new String[] { ",", ")" }, null);
                }
            }
            
            return result;
        }
    }

}
