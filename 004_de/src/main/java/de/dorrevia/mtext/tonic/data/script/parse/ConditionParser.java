/*
 * Turns a condition expression string into a Condition. The nested ScriptInput class walks the
 * text: it classifies the next token from its first character and then reads it. The outer parser
 * checks the order of tokens and assembles them. Operands and an operator collect in the parser's
 * fields until a logical operator or the end of input closes the current simple condition. That
 * condition is then added to a root ComplexCondition together with the logical operator that
 * follows it, and the result of unwind() on that root is returned. Every syntax error is reported
 * by throwing ConditionParserException through fail.
 */
package de.dorrevia.mtext.tonic.data.script.parse;

import de.dorrevia.mtext.tonic.data.script.model.ComplexCondition;
import de.dorrevia.mtext.tonic.data.script.model.Condition;
import de.dorrevia.mtext.tonic.data.script.model.Literal;
import de.dorrevia.mtext.tonic.data.script.model.LiteralBoolean;
import de.dorrevia.mtext.tonic.data.script.model.LiteralNumber;
import de.dorrevia.mtext.tonic.data.script.model.LiteralObject;
import de.dorrevia.mtext.tonic.data.script.model.LogicalOperator;
import de.dorrevia.mtext.tonic.data.script.model.Operand;
import de.dorrevia.mtext.tonic.data.script.model.Operator;
import de.dorrevia.mtext.tonic.data.script.model.SimpleCondition;
import de.dorrevia.mtext.tonic.data.script.model.Variable;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class ConditionParser {
    /**
     * Collects each finished simple condition with the logical operator that follows it. parse
     * replaces it at the start of every call, so one instance can be reused for successive
     * expressions.
     */
    private ComplexCondition mRootCondition = new ComplexCondition();
    /**
     * Pieces of the simple condition being built. The first operand read fills the left slot and
     * any later one the right slot; all three are cleared after each logical operator.
     */
    private Operand mLeftOperand, mRightOperand;
    private Operator mOperator;

    /**
     * When Utils.isEmpty accepts the expression, null is returned without touching the parser's
     * state; any other input either yields a condition or throws.
     */
    public Condition parse(String expression) throws ConditionParserException {
        if (Utils.isEmpty(expression)) {
            return null;
        }
        reset();
        ScriptInput scriptInput = new ScriptInput(expression);

        // lastToken starts as START so the first real token must be an operand. Tokens are fetched
        // through getNextToken so the closing parenthesis of a method-parameter operator is
        // checked before moving on.
        Token lastToken = Token.START, currentToken = getNextToken(scriptInput);
        while (currentToken != Token.END) {
            // Order is validated before the token is consumed, so '$a && && $b' fails on the
            // second '&&' with 'Unexpected token: LOGICAL_OPERATOR.'
            checkExpected(lastToken, currentToken);
            switch (currentToken) {
                case LITERAL:
                    assignOperand(scriptInput.getLiteral());
                    break;
                case VARIABLE:
                    assignOperand(scriptInput.getVariable());
                    break;
                case OPERATOR:
                    mOperator = scriptInput.getOperator();
                    break;
                case LOGICAL_OPERATOR:
                    // A logical operator closes the current simple condition and is stored with it
                    // as the link to the next one.
                    finishSimpleCondition(scriptInput.getLogicalOperator());
                    break;
            }
            lastToken = currentToken;
            currentToken = getNextToken(scriptInput);
        }
        // Catches input that ends right after && or || or after an operator that needs a right
        // operand.
        checkValidEnd(lastToken);
        // The last simple condition has no following logical operator, hence null. Input made only
        // of whitespace or parentheses never enters the loop, passes checkValidEnd with START and
        // fails here with 'Empty input.'
        finishSimpleCondition(null);
        return mRootCondition.unwind();
    }

    private void reset() {
        mRootCondition = new ComplexCondition();
        resetCurrentCondition();
    }

    private void resetCurrentCondition() {
        mLeftOperand = null;
        mRightOperand = null;
        mOperator = null;
    }

    /**
     * Once a method-parameter operator has both operands, the text just read must be closed by
     * ')', which skipIgnored would otherwise skip silently.
     */
    private Token getNextToken(ScriptInput scriptInput) throws ConditionParserException {
        if (isMethodParameterOperatorCondition()) {
            if (mRightOperand instanceof Variable) {
                // A variable's text may itself end in ')' (a call such as .valueOf()), and then
                // the parameter's closing parenthesis is the second-to-last character read.
                boolean simpleVariable = !mRightOperand.toString().endsWith(")");
                // getVariable keeps the ')' inside its scanned range and stops at a terminator or
                // the end, so the character to check sits just before the cursor. For
                // '$a.startsWith($b) && $c' the scan reads '$b)' and stops at the space, so pos
                // points at ')'.
                int pos = Math.min(scriptInput.getInput().length() - 1, scriptInput.getPosition() - 1);
                if (')' != scriptInput.getInput().charAt(pos) ||
                        (!simpleVariable && ')' != scriptInput.getInput().charAt(pos - 1))) {
                    fail("Missing end parentheses.", pos);
                }
            } else {
                // A literal parameter ends at its closing quote or last digit, so the ')' must be
                // the current character; it is consumed here.
                if (scriptInput.getPosition() < scriptInput.getInput().length() && ')' == scriptInput.getCurrentChar()) {
                    scriptInput.skip();
                } else {
                    fail("Missing end parentheses.", scriptInput.getPosition());
                }
            }
        }
        return scriptInput.getNext();
    }

    private boolean isMethodParameterOperatorCondition() {
        // Requires a complete left operand, right operand and operator; Operator decides which
        // operators take a parenthesised parameter.
        if (mLeftOperand != null && mRightOperand != null && mOperator != null && Operator.isMethodParameterOperator(mOperator)) {
            return true;
        }
        return false;
    }

    /**
     * The left slot is filled first; every later operand in the same simple condition goes to the
     * right slot.
     */
    private void assignOperand(Operand operand) {
        if (mLeftOperand == null) {
            mLeftOperand = operand;
        } else {
            mRightOperand = operand;
        }
    }

    private void finishSimpleCondition(LogicalOperator operator) throws ConditionParserException {
        // The condition is built before the fields are cleared, since createSimpleCondition reads
        // and may rewrite mOperator.
        SimpleCondition condition = createSimpleCondition();
        resetCurrentCondition();
        mRootCondition.addCondition(condition, operator);
    }

    private SimpleCondition createSimpleCondition() throws ConditionParserException {
        if (mLeftOperand == null) {
            fail("Empty input.");
        }
        // A lone variable such as '$flag' may stand without an operator or right operand, but a
        // lone literal such as 'true' is rejected.
        if (mOperator == null && mLeftOperand instanceof Literal) {
            fail("Wrong condition definition.");
        }
        // Both operands must report isLowerCase. Only the five text comparisons are switched to
        // their case-insensitive counterpart; any other operator is kept.
        if (isCaseInsensitiveComparison(mLeftOperand, mRightOperand, mOperator)) {
            mOperator = Operator.getCaseInsesitive(mOperator);
        }
        return new SimpleCondition(mLeftOperand, mRightOperand, mOperator);
    }

    private boolean isCaseInsensitiveComparison(Operand left, Operand right, Operator operator) {
        if (left != null && left.isLowerCase() && right != null && right.isLowerCase() &&
                (operator == Operator.EQUAL || operator == Operator.NOT_EQUAL ||
                        operator == Operator.STARTS_WITH || operator == Operator.ENDS_WITH ||
                        operator == Operator.CONTAINS)) {
            return true;
        }
        return false;
    }

    private void checkExpected(Token lastToken, Token currentToken) throws ConditionParserException {
        // Allowed successors: an operand after the start or after a logical operator, an operator
        // or logical operator after an operand. After an operator comes another operand or, for an
        // operator that takes no right operand, only a logical operator. Ending the input is
        // judged by checkValidEnd.
        switch (lastToken) {
            case START:
            case LOGICAL_OPERATOR:
                expect(currentToken, Token.LITERAL, Token.VARIABLE);
                return;
            case LITERAL:
            case VARIABLE:
                expect(currentToken, Token.OPERATOR, Token.LOGICAL_OPERATOR);
                return;
            case OPERATOR:
                // mOperator still holds the operator just read, because the current token has not
                // been consumed yet.
                if (Operator.isSingleOperandOperator(mOperator)) {
                    expect(currentToken, Token.LOGICAL_OPERATOR);
                } else {
                    expect(currentToken, Token.LITERAL, Token.VARIABLE);
                }
                return;
        }
    }

    private void expect(Token token, Token... expected) throws ConditionParserException {
        for (Token e : expected) {
            if (e == token) {
                return;
            }
        }
        fail("Unexpected token: " + token + ".");
    }

    private void checkValidEnd(Token lastToken) throws ConditionParserException {
        if (Token.LOGICAL_OPERATOR == lastToken) {
            fail("Wrong complex condition definition.");
        }
        if (Token.OPERATOR == lastToken && !Operator.isSingleOperandOperator(mOperator)) {
            fail("Wrong condition definition (missing right operand).");
        }
    }

    private static void unexpectedCharacter(int position, char character) throws ConditionParserException {
        fail("Unexpected character, position: " + position + ", character: " + character + ".");
    }

    /**
     * The position is appended to the message, e.g. 'Invalid numeric value, position: 4.'
     */
    private static void fail(String message, int position) throws ConditionParserException {
        fail(message + ", position: " + position + ".");
    }

    /**
     * Always throws, so each 'return null' placed after a fail call only satisfies the compiler.
     */
    private static void fail(String message) throws ConditionParserException {
        throw new ConditionParserException(message);
    }

    // ----------------------------------------------------------------------------------------
    // Inner classes
    // ----------------------------------------------------------------------------------------
    private enum Token {
        /**
         * START is only the initial lastToken in parse and END is only returned by getNext at the
         * end of input; neither comes from input text.
         */
        START,
        LITERAL,
        VARIABLE,
        OPERATOR,
        LOGICAL_OPERATOR,
        END

    }

    /**
     * Cursor over the expression text. getNext only peeks at the current character to pick the
     * token kind, and the matching reader then consumes the token and leaves the position just
     * after it.
     */
    private static class ScriptInput {
        /**
         * Method-style operator names as they appear after a dot; the ones taking a parameter end
         * with the opening parenthesis so the parameter follows directly.
         */
        private static final String OPERATOR_EMPTY = "isEmpty()";
        private static final String OPERATOR_NOT_EMPTY = "notEmpty()";
        private static final String OPERATOR_STARTS_WITH = "startsWith(";
        private static final String OPERATOR_ENDS_WITH = "endsWith(";
        private static final String OPERATOR_CONTAINS = "includes(";

        private final String mInput;
        /**
         * Index of the next unread character; it may equal the input length, which means the end
         * was reached.
         */
        private int mPosition;

        ScriptInput(String input) {
            mPosition = 0;
            mInput = input;
        }

        String getInput() {
            return mInput;
        }

        int getPosition() {
            return mPosition;
        }

        Token getNext() throws ConditionParserException {
            // Whitespace and both parentheses are skipped here, so grouping parentheses never
            // produce a token.
            skipIgnored();

            if (mPosition >= mInput.length()) {
                return Token.END;
            }

            char character = getCurrentChar();
            // Only the first character decides the token kind, so 'nothing' is classified as a
            // literal and then rejected by getObjectLiteral with 'Invalid object value'.
            switch (character) {
                case '!':
                case '=':
                case '<':
                case '>':
                // A dot after an operand begins a method-style operator such as .isEmpty().
                case '.':
                    return Token.OPERATOR;
                case '&':
                case '|':
                    return Token.LOGICAL_OPERATOR;
                case '-':
                case '+':
                case '"':
                case '\'':
                case 'n': // new
                case 't': // true
                case 'f': // false
                    return Token.LITERAL;
                case '$':
                    return Token.VARIABLE;
                default:
                    if (Character.isDigit(character)) {
                        return Token.LITERAL;
                    } else {
                        ConditionParser.unexpectedCharacter(mPosition, character);
                        return null;
                    }
            }
        }

        private char getCurrentChar() {
            return mInput.charAt(mPosition);
        }

        /**
         * Advances one character and reports whether one is left, so callers can peek at the
         * second character of a two-character operator without going out of range.
         */
        private boolean skipCheckEnd() {
            skip();
            if (mPosition < mInput.length()) {
                return true;
            }
            return false;
        }

        private void skip() {
            mPosition++;
        }

        private void skip(int count) {
            mPosition += count;
        }

        private void seek(int position) {
            mPosition = position;
        }

        private void skipIgnored() {
            while (mPosition < mInput.length()) {
                if (!isIgnored(getCurrentChar())) {
                    return;
                }
                skip();
            }
        }

        private boolean isIgnored(char character) {
            if (Utils.isWhitespace(character)) {
                return true;
            }
            switch (character) {
                case '(':
                case ')':
                    return true;
                default:
                    return false;
            }
        }

        Literal getLiteral() throws ConditionParserException {
            char character = getCurrentChar();
            // Signs and digits go to the number reader, 'n' to the object reader, 't' and 'f' to
            // the boolean reader; the rest is a quote, since getNext returns LITERAL only for
            // these characters.
            if (isNumberStart(character)) {
                return getNumberLiteral();
            } else if ('n' == character) {
                return getObjectLiteral();
            } else if ('t' == character || 'f' == character) {
                return getBooleanLiteral();
            } else {
                return getStringLiteral();
            }
        }

        private Literal getNumberLiteral() throws ConditionParserException {
            // The first character was already accepted as a sign or digit, so scanning starts
            // after it.
            int start = mPosition;
            skip();
            while (mPosition < mInput.length()) {
                char character = getCurrentChar();
                // A number ends at whitespace, a comparison character or a parenthesis, so '5)'
                // and '5==' end cleanly; any other character, such as a letter, fails.
                if (isOperandTerminator(character) || isIgnored(character)) {
                    break;
                }
                if (isNumberCharacter(character)) {
                    skip();
                } else {
                    ConditionParser.fail("Invalid numeric value", start);
                    return null;
                }
            }
            // A lone sign is not a number: '-' followed by a space gives length 1 and fails, while
            // '7' alone passes.
            if (mPosition - start == 1 && !Character.isDigit(mInput.charAt(start))) {
                ConditionParser.fail("Invalid numeric value", start);
                return null;
            }
            return new LiteralNumber(mInput.substring(start, mPosition));
        }

        private Literal getObjectLiteral() throws ConditionParserException {
            // The token kind was chosen from the letter 'n' alone, so the full keyword is
            // confirmed here.
            if (!mInput.startsWith("new", mPosition)) {
                ConditionParser.fail("Invalid object value", mPosition);
                return null;
            }
            int start = mPosition;
            skip("new".length());
            // At least one whitespace or parenthesis must follow the keyword. For 'newDate()' the
            // position stays at 3 and 'Unexpected character, position: 3, character: D.' is
            // raised.
            skipIgnored();
            if (start + "new".length() == mPosition) {
                if (mPosition >= mInput.length()) {
                    ConditionParser.fail("Invalid object value", start);
                    return null;
                }
                ConditionParser.unexpectedCharacter(mPosition, getCurrentChar());
                return null;
            }
            // Searching from one past the name's start requires a name of at least one character,
            // and every character up to '(' must be a letter. For 'new Date() == $x' the name
            // starts at 4, '(' is at 8 and ')' at 9, so the cursor moves to 10 and the text is
            // 'new Date()'.
            int endPos = mInput.indexOf('(', mPosition + 1);
            if (endPos > -1) {
                for (int i = mPosition; i < endPos; i++) {
                    if (!Character.isLetter(mInput.charAt(i))) {
                        ConditionParser.fail("Invalid object value", start);
                        return null;
                    }
                }
                // Any characters between the parentheses are kept as part of the literal text.
                endPos = mInput.indexOf(')', endPos + 1);
                if (endPos > -1) {
                    seek(endPos + 1);
                    return new LiteralObject(mInput.substring(start, endPos + 1));
                }
            }
            ConditionParser.fail("Invalid object value", start);
            return null;
        }

        private Literal getBooleanLiteral() throws ConditionParserException {
            // Only the prefix is matched; the cursor moves past the keyword and the next character
            // is left to the following token.
            if (mInput.startsWith("true", mPosition)) {
                skip("true".length());
                return new LiteralBoolean(true);
            } else if (mInput.startsWith("false", mPosition)) {
                skip("false".length());
                return new LiteralBoolean(false);
            }
            ConditionParser.fail("Invalid literal value", mPosition);
            return null;
        }

        private Literal getStringLiteral() throws ConditionParserException {
            // The opening quote, single or double, also closes the string; with no escape handling
            // the text runs to the next identical quote.
            char startChar = getCurrentChar();
            skip();
            int start = mPosition;
            while (mPosition < mInput.length()) {
                if (startChar == getCurrentChar()) {
                    skip();
                    // The text excludes both quotes: for 'Abc', start points at A and mPosition -
                    // 1 at the closing quote.
                    String result = mInput.substring(start, mPosition - 1);
                    // A '.toLowerCase()' right after the closing quote is consumed and only sets
                    // the flag, so "'Abc'.toLowerCase()" gives text Abc marked lower-case for
                    // isCaseInsensitiveComparison.
                    boolean lowerCase = mInput.startsWith(LOWER_CASE, mPosition);
                    if (lowerCase) {
                        skip(LOWER_CASE.length());
                    }
                    return new Literal(result, lowerCase);
                }
                skip();
            }
            // The reported position is that of the first character after the opening quote.
            ConditionParser.fail("Literal value not terminated", start);
            return null;
        }

        private boolean isNumberStart(char character) {
            if (Character.isDigit(character) || character == '-' || character == '+') {
                return true;
            }
            return false;
        }

        private boolean isNumberCharacter(char character) {
            // A dot counts as a number character, so decimals such as 1.5 pass; signs are accepted
            // only as the first character.
            if (Character.isDigit(character) || character == '.') {
                return true;
            }
            return false;
        }

        /**
         * Whitespace and the comparison characters end an operand; '&', '|' and parentheses are
         * not in this set.
         */
        private boolean isOperandTerminator(char character) {
            switch (character) {
                case '!':
                case '<':
                case '=':
                case '>':
                    return true;
                default:
                    return Utils.isWhitespace(character);
            }
        }

        /**
         * Scans from '$' until a terminator or the end of input; parentheses stay in the scanned
         * text and are trimmed later by createVariable.
         */
        Variable getVariable() throws ConditionParserException {
            int start = mPosition;
            while (mPosition < mInput.length()) {
                char character = getCurrentChar();
                if (isOperandTerminator(character)) {
                    return createVariable(start, mPosition);
                }
                // A dot followed by a method-style operator name ends the variable before the dot,
                // so '$a.isEmpty()' yields '$a' and getOperator reads on from the dot; any other
                // dot stays part of the name.
                if (character == '.') {
                    String rest = mInput.substring(mPosition + 1);
                    if (rest.startsWith(OPERATOR_EMPTY) ||
                            rest.startsWith(OPERATOR_NOT_EMPTY) ||
                            rest.startsWith(OPERATOR_STARTS_WITH) ||
                            rest.startsWith(OPERATOR_ENDS_WITH) ||
                            rest.startsWith(OPERATOR_CONTAINS)) {
                        // This early return bypasses createVariable, so neither the length check
                        // nor the parenthesis trimming applies.
                        return new Variable(mInput.substring(start, mPosition));
                    }
                }
                skip();
            }
            return createVariable(start, mPosition);
        }

        private Variable createVariable(int start, int end) throws ConditionParserException {
            checkVariableLength(start, end);
            // Text such as '$b)' left behind by a method parameter becomes '$b'.
            return new Variable(removeVariableRedundantParentheses(mInput.substring(start, end)));
        }

        private void checkVariableLength(int start, int end) throws ConditionParserException {
            // A variable needs at least one character after its first one, so '$' alone fails.
            if (end - start <= 1) {
                ConditionParser.fail("Missing variable name", start);
            }
        }

        /**
         * Only trailing parentheses are touched. Without a dot, the text is cut after the last
         * non-parenthesis character found at index 1 or higher, so "$ab))" becomes "$ab". If none
         * is found, the input is kept as is.
         */
        private String removeVariableRedundantParentheses(String input) throws ConditionParserException {
            char character = input.charAt(input.length() - 1);
            if (character == '(' || character == ')') {
                int dotPos = input.lastIndexOf('.');
                if (dotPos == -1) {
                    for (int i = input.length() - 1; i > 0; i--) { // scan from the end for the last character that is not a parenthesis
                        character = input.charAt(i);
                        if (character != '(' && character != ')') {
                            checkVariableLength(0, i + 1);
                            return input.substring(0, i + 1);
                        }
                    }
                    return input;
                } else {
                    // With a dot, the first parentheses after the last dot are examined. An
                    // adjacent '()' is kept as a call, so '$a.valueOf()))' keeps '$a.valueOf()'.
                    // Otherwise the text is cut at the first '(' or, failing that, the first ')',
                    // so '$a.b)' becomes '$a.b'.
                    int p1 = input.indexOf('(', dotPos + 1);
                    int p2 = input.indexOf(')', dotPos + 1);
                    if (p1 != -1 && p2 == p1 + 1) {
                        checkVariableLength(0, p2 + 1);
                        return input.substring(0, p2 + 1);
                    }
                    int end = p1 == -1 ? p2 : p1;
                    checkVariableLength(0, end);
                    return input.substring(0, end);
                }
            } else {
                return input;
            }
        }

        Operator getOperator() throws ConditionParserException {
            int position;
            // The first character is one of ! = < > or '.', because getNext chose OPERATOR on it.
            switch (getCurrentChar()) {
                case '!':
                    // A single '!' or '=' is not an operator; only '!=' and '==' are accepted.
                    if (skipCheckEnd() && '=' == getCurrentChar()) {
                        skip();
                        return Operator.NOT_EQUAL;
                    }
                    break;
                case '=':
                    if (skipCheckEnd() && '=' == getCurrentChar()) {
                        skip();
                        return Operator.EQUAL;
                    }
                    break;
                case '<':
                    // '<' and '>' stand alone or take a following '='; if the input ends right
                    // after them, the single-character operator is returned.
                    if (skipCheckEnd() && '=' == getCurrentChar()) {
                        skip();
                        return Operator.LESS_OR_EQUAL;
                    }
                    return Operator.LESS;
                case '>':
                    if (skipCheckEnd() && '=' == getCurrentChar()) {
                        skip();
                        return Operator.GREATER_OR_EQUAL;
                    }
                    return Operator.GREATER;
                case '.':
                    if (skipCheckEnd()) {
                        // The name after the dot is matched including its parentheses, so for the
                        // parameter operators the cursor ends just past the opening parenthesis,
                        // where the parameter starts.
                        String rest = mInput.substring(mPosition);
                        if (rest.startsWith(OPERATOR_EMPTY)) {
                            skip(OPERATOR_EMPTY.length());
                            return Operator.EMPTY;
                        } else if (rest.startsWith(OPERATOR_NOT_EMPTY)) {
                            skip(OPERATOR_NOT_EMPTY.length());
                            return Operator.NOT_EMPTY;
                        } else if (rest.startsWith(OPERATOR_STARTS_WITH)) {
                            skip(OPERATOR_STARTS_WITH.length());
                            return Operator.STARTS_WITH;
                        } else if (rest.startsWith(OPERATOR_ENDS_WITH)) {
                            skip(OPERATOR_ENDS_WITH.length());
                            return Operator.ENDS_WITH;
                        } else if (rest.startsWith(OPERATOR_CONTAINS)) {
                            skip(OPERATOR_CONTAINS.length());
                            return Operator.CONTAINS;
                        }
                    }
                    break;
            }
            // skipCheckEnd may have moved past the last character, so the position is clamped. For
            // '$a =' the cursor reaches 4, equal to the length, and the report names position 3
            // with '='.
            position = Math.min(mInput.length() - 1, mPosition);
            ConditionParser.unexpectedCharacter(position, mInput.charAt(position));
            return null;
        }

        LogicalOperator getLogicalOperator() throws ConditionParserException {
            int position;
            switch (getCurrentChar()) {
                case '&':
                    // Both logical operators need their character doubled; a single '&' or '|' is
                    // reported as an unexpected character.
                    if (skipCheckEnd() && '&' == getCurrentChar()) {
                        skip();
                        return LogicalOperator.AND;
                    }
                    break;
                case '|':
                    if (skipCheckEnd() && '|' == getCurrentChar()) {
                        skip();
                        return LogicalOperator.OR;
                    }
                    break;
            }
            position = Math.min(mInput.length() - 1, mPosition);
            ConditionParser.unexpectedCharacter(position, mInput.charAt(position));
            return null;
        }

    }

    public static final String VALUE_OF = ".valueOf()";
    /**
     * Suffix after a quoted string that marks the literal as lower-case; getStringLiteral consumes
     * it.
     */
    public static final String LOWER_CASE = ".toLowerCase()";

}
