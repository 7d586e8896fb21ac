/*
 * Parses a condition script such as `$a.startsWith('x') && $b >= 5` into a Condition model.
 * ScriptInput is a cursor over the text. Its getNext only classifies the token at the cursor from
 * that token's first character, and parse then calls the matching get* method, which consumes the
 * token. parse collects a left operand, an operator and a right operand in fields, and checks each
 * token against the previous one. On each && or || it turns the collected parts into a
 * SimpleCondition and adds it to a ComplexCondition. Errors found are raised through fail as
 * ConditionParserException.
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
     * Method texts recognised after a '.': getVariable ends a variable name before them and
     * getOperator consumes them. The three parameter forms include the opening parenthesis, so the
     * parameter begins right after the consumed text.
     */
    private static final String OPERATOR_EMPTY = "isEmpty()";
    private static final String OPERATOR_NOT_EMPTY = "notEmpty()";
    private static final String OPERATOR_STARTS_WITH = "startsWith(";
    private static final String OPERATOR_ENDS_WITH = "endsWith(";
    private static final String OPERATOR_CONTAINS = "includes(";

    public static final String VALUE_OF = ".valueOf()";
    /**
     * Suffix that getStringLiteral consumes only when it directly follows a closing quote, with no
     * whitespace between; it marks the literal as lower-cased, e.g. 'Abc'.toLowerCase().
     */
    public static final String LOWER_CASE = ".toLowerCase()";

    /**
     * Collects the finished simple conditions of one parse call; reset replaces it, so one
     * instance handles one input at a time.
     */
    private ComplexCondition mRootCondition = new ComplexCondition();

    /**
     * Parts of the simple condition being built: the first operand read goes left, the second
     * right, and all three are cleared after each logical operator.
     */
    private Operand mLeftOperand;
    private Operand mRightOperand;
    private Operator mOperator;

    public Condition parse(String input) throws ConditionParserException {
        // Returns before reset, so an empty input leaves the fields as they were.
        if (Utils.isEmpty(input)) {
            return null;
        }

        // Also drops a half-built condition left by an earlier input that failed.
        reset();

        ScriptInput script = new ScriptInput(input);
        Token current = Token.START;
        // getNextToken also verifies the closing parenthesis of a finished method-parameter
        // condition before peeking.
        for (Token next = getNextToken(script); next != Token.END; next = getNextToken(script)) {
            checkExpected(current, next);

            switch (next) {
                case LITERAL:
                    assignOperand(script.getLiteral());
                    break;
                case VARIABLE:
                    assignOperand(script.getVariable());
                    break;
                case OPERATOR:
                    mOperator = script.getOperator();
                    break;
                case LOGICAL_OPERATOR:
                    // A && or || closes the current simple condition and stores it together with
                    // this operator.
                    finishSimpleCondition(script.getLogicalOperator());
                    break;
            }
            current = next;
        }

        // Input ending on START, i.e. holding only ignored characters, passes here and fails later
        // as empty input.
        checkValidEnd(current);
        // die letzte Bedingung in der Eingabe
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
     * Runs before each peek; once a method-parameter operator has both operands, the text after
     * the right operand must close its parenthesis.
     */
    private Token getNextToken(ScriptInput script) throws ConditionParserException {
        if (isMethodParameterOperatorCondition()) {
            if (mRightOperand instanceof Variable) {
                // A right variable whose string form ends in ')' is a parameterless call like
                // $b.c(), so two closing parentheses must precede the cursor.
                boolean simpleVariable = !mRightOperand.toString().endsWith(")");
                // getVariable read through the closing parentheses and stopped at whitespace, a
                // comparison character or the end, so the needed ')' sits just before the cursor.
                // E.g. for $a.startsWith($b) the scanned text is $b), the cursor is at the end and
                // the last character is ')'.
                int endPosition = Math.min(script.getInput().length() - 1, script.getPosition() - 1);
                if (')' == script.getInput().charAt(endPosition) &&
                        (simpleVariable || ')' == script.getInput().charAt(endPosition - 1))) {
                    // ok
                } else {
                    fail("Missing end parentheses.", endPosition);
                }
            } else {
                // nach einem Literal als Parameter muss die schließende Klammer folgen
                if (script.getPosition() < script.getInput().length() && ')' == script.getCurrentChar()) {
                    // Literal readers stop right after the literal, so whitespace between it and
                    // ')' leads to the failure below.
                    script.skip();
                } else {
                    fail("Missing end parentheses.", script.getPosition());
                }
            }
        }

        return script.getNext();
    }

    private boolean isMethodParameterOperatorCondition() {
        // True only between reading the right operand of a parameter operator and the next logical
        // operator, because finishSimpleCondition clears all three fields.
        return mLeftOperand != null && mRightOperand != null && mOperator != null && Operator.isMethodParameterOperator(mOperator);
    }

    private void assignOperand(Operand operand) {
        // checkExpected allows at most two operands per condition, since a right operand may only
        // be followed by a logical operator.
        if (mLeftOperand == null) {
            mLeftOperand = operand;
        } else {
            mRightOperand = operand;
        }
    }

    private void finishSimpleCondition(LogicalOperator operator) throws ConditionParserException {
        // Built before the reset because createSimpleCondition reads the fields; the reset lets
        // the next operand become a left operand again.
        SimpleCondition condition = createSimpleCondition();

        resetCurrentCondition();

        // operator is the && or || that followed this condition in the input, or null for the last
        // one.
        mRootCondition.addCondition(condition, operator);
    }

    private SimpleCondition createSimpleCondition() throws ConditionParserException {
        if (mLeftOperand == null) {
            // E.g. input "( )": the loop sees no token, so the final call finds no left operand.
            fail("Empty input.");
        }

        // A lone variable such as $flag is a valid condition, but a lone literal such as true is
        // not.
        if (mOperator == null && mLeftOperand instanceof Literal) {
            fail("Wrong condition definition.");
        }

        // Only when both operands report isLowerCase do the five text comparisons switch to the
        // variant from Operator.getCaseInsesitive; a lone variable or an operator such as GREATER
        // stays unchanged.
        if (isCaseInsensitiveComparison(mLeftOperand, mRightOperand, mOperator)) {
            mOperator = Operator.getCaseInsesitive(mOperator);
        }

        return new SimpleCondition(mLeftOperand, mRightOperand, mOperator);
    }

    private boolean isCaseInsensitiveComparison(Operand left, Operand right, Operator operator) {
        return left != null && left.isLowerCase()
                && right != null && right.isLowerCase()
                && (operator == Operator.EQUAL
                || operator == Operator.NOT_EQUAL
                || operator == Operator.STARTS_WITH
                || operator == Operator.ENDS_WITH
                || operator == Operator.CONTAINS);
    }

    /**
     * Grammar: a left operand is followed by an operator or a logical operator, a right operand
     * only by a logical operator. An operator is
     * followed by an operand, or only by a logical operator when Operator.isSingleOperandOperator
     * holds. START and logical operators are followed by an operand.
     */
    private void checkExpected(Token current, Token next) throws ConditionParserException {
        // current is the previous token, so for an operand mRightOperand is already set exactly
        // when that operand was the second one.
        switch (current) {
            case LITERAL:
            case VARIABLE:
                if (mRightOperand != null) {
                    expect(next, Token.LOGICAL_OPERATOR);
                } else {
                    expect(next, Token.OPERATOR, Token.LOGICAL_OPERATOR);
                }
                break;
            case OPERATOR:
                // mOperator is the operator just consumed, so a single-operand operator ends the
                // condition there.
                if (Operator.isSingleOperandOperator(mOperator)) {
                    expect(next, Token.LOGICAL_OPERATOR);
                } else {
                    expect(next, Token.LITERAL, Token.VARIABLE);
                }
                break;
            case LOGICAL_OPERATOR:
            case START:
                expect(next, Token.LITERAL, Token.VARIABLE);
                break;
        }
    }

    private void expect(Token token, Token... expected) throws ConditionParserException {
        for (Token item : expected) {
            if (item == token) {
                return;
            }
        }
        fail("Unexpected token: " + token + ".");
    }

    private void checkValidEnd(Token current) throws ConditionParserException {
        // E.g. "$a &&" fails here; a trailing operator fails only when Operator does not mark it
        // as single-operand.
        if (Token.LOGICAL_OPERATOR == current) {
            fail("Wrong complex condition definition.");
        }
        if (Token.OPERATOR == current && !Operator.isSingleOperandOperator(mOperator)) {
            fail("Wrong condition definition (missing right operand).");
        }
    }

    private static void unexpectedCharacter(int position, char character) throws ConditionParserException {
        fail("Unexpected character, position: " + position + ", character: " + character + ".");
    }

    private static void fail(String message, int position) throws ConditionParserException {
        fail(message + ", position: " + position + ".");
    }

    private static void fail(String message) throws ConditionParserException {
        throw new ConditionParserException(message);
    }

    /**
     * START only seeds parse's previous-token state; END is what getNext returns once only ignored
     * characters remain.
     */
    private enum Token {
        START, LITERAL, VARIABLE, OPERATOR, LOGICAL_OPERATOR, END
    }

    /**
     * mPosition is the index of the next unread character; it never moves backwards, and seek in
     * getObjectLiteral only jumps ahead past a closing parenthesis.
     */
    private static class ScriptInput {
        private final String mInput;
        private int mPosition = 0;

        ScriptInput(String input) {
            mInput = input;
        }

        String getInput() {
            return mInput;
        }

        int getPosition() {
            return mPosition;
        }

        /**
         * Skips ignored characters, then classifies without moving; 't', 'f' and 'n' only select
         * the literal reader, which checks the rest of the word.
         */
        Token getNext() throws ConditionParserException {
            skipIgnored();

            if (mPosition >= mInput.length()) {
                return Token.END;
            }

            char character = getCurrentChar();
            switch (character) {
                case '\'':
                case '"':
                case 'n':
                case 't':
                case 'f':
                case '+':
                case '-':
                    return Token.LITERAL;
                case '$':
                    return Token.VARIABLE;
                case '!':
                case '=':
                case '<':
                case '>':
                case '.':
                    return Token.OPERATOR;
                case '|':
                case '&':
                    return Token.LOGICAL_OPERATOR;
                default:
                    if (Character.isDigit(character)) {
                        return Token.LITERAL;
                    } else {
                        unexpectedCharacter(mPosition, character);
                    }
            }

            // Not reached, since unexpectedCharacter always throws; it only gives the method a
            // return value.
            return null;
        }

        private char getCurrentChar() {
            return mInput.charAt(mPosition);
        }

        // Position um 1 weiter und dann Ende prüfen
        private boolean skipCheckEnd() {
            skip();
            return mPosition < mInput.length();
        }

        private void skip() {
            mPosition++;
        }

        private void skip(int indexChange) {
            mPosition += indexChange;
        }

        private void seek(int position) {
            mPosition = position;
        }

        /**
         * Whitespace and both parenthesis characters are skipped wherever a token may start, so
         * parentheses never group conditions.
         */
        private void skipIgnored() {
            while (mPosition < mInput.length()) {
                if (isIgnored(getCurrentChar())) {
                    skip();
                } else {
                    break;
                }
            }
        }

        private boolean isIgnored(char character) {
            if (Utils.isWhitespace(character)) {
                return true;
            }
            // abgesehen von Whitespace werden nur Klammern ignoriert
            switch (character) {
                case '(':
                case ')':
                    return true;
            }
            return false;
        }

        Literal getLiteral() throws ConditionParserException {
            char current = getCurrentChar();
            if (isNumberStart(current)) {
                return getNumberLiteral();
            } else if ('n' == current) {
                return getObjectLiteral();
            } else if ('t' == current || 'f' == current) {
                return getBooleanLiteral();
            } else {
                return getStringLiteral();
            }
        }

        /**
         * Reads a sign or digit, then digits and dots until whitespace, a parenthesis or a
         * comparison character; anything else fails, so && or || must be separated from a number.
         * E.g. "-1.5 <" yields -1.5 with the cursor on the space.
         */
        private Literal getNumberLiteral() throws ConditionParserException {
            int start = mPosition;
            skip();
            while (mPosition < mInput.length()) {
                char current = getCurrentChar();
                if (isOperandTerminator(current) || isIgnored(current)) {
                    break;
                }
                if (isNumberCharacter(current)) {
                    skip();
                } else {
                    fail("Invalid numeric value", start);
                }
            }

            // A sign alone, e.g. "- 3", is one character without a digit and fails.
            if ((mPosition - start == 1) && !Character.isDigit(mInput.charAt(start))) {
                fail("Invalid numeric value", start);
            }

            return new LiteralNumber(mInput.substring(start, mPosition));
        }

        /**
         * Accepts new, at least one ignored character, a name of letters up to the first '(' and
         * everything up to the next ')'. E.g. "new Date(1)" yields the whole text with the cursor
         * after ')'.
         */
        private Literal getObjectLiteral() throws ConditionParserException {
            String prefix = "new";

            if (!mInput.startsWith(prefix, mPosition)) {
                fail("Invalid object value", mPosition);
            }
            int start = mPosition;
            skip(prefix.length());
            skipIgnored();
            if (mPosition >= mInput.length()) {
                fail("Invalid object value", start);
            }
            // Nothing was skipped after new, so text like newDate() fails at its fourth character.
            if (start + prefix.length() == mPosition) {
                unexpectedCharacter(mPosition, getCurrentChar());
            }

            int index = mInput.indexOf('(', mPosition + 1);
            if (index > -1) {
                for (int i = mPosition; i < index; i++) {
                    if (!Character.isLetter(mInput.charAt(i))) {
                        fail("Invalid object value", start);
                    }
                }
                index = mInput.indexOf(')', index + 1);
                if (index > -1) {
                    seek(index + 1);
                    return new LiteralObject(mInput.substring(start, index + 1));
                }
            }

            fail("Invalid object value", start);
            return null;
        }

        /**
         * Only the prefix is matched; any text right after true or false is left for the next
         * getNext.
         */
        private Literal getBooleanLiteral() throws ConditionParserException {
            if (mInput.startsWith("true", mPosition)) {
                skip("true".length());
                return new LiteralBoolean(true);
            } else if (mInput.startsWith("false", mPosition)) {
                skip("false".length());
                return new LiteralBoolean(false);
            } else {
                fail("Invalid literal value", mPosition);
            }
            return null;
        }

        /**
         * Reads up to the next quote of the same kind with no escapes, so the other kind may
         * appear inside: "it's" yields it's.
         */
        private Literal getStringLiteral() throws ConditionParserException {
            char startChar = getCurrentChar();
            skip();
            int start = mPosition;
            while (mPosition < mInput.length()) {
                if (startChar == getCurrentChar()) {
                    skip();
                    String value = mInput.substring(start, mPosition - 1);

                    boolean lowerCase = mInput.startsWith(LOWER_CASE, mPosition);
                    if (lowerCase) {
                        skip(LOWER_CASE.length());
                    }

                    return new Literal(value, lowerCase);
                } else {
                    skip();
                }
            }
            fail("Literal value not terminated", start);

            return null;
        }

        private boolean isNumberStart(char character) {
            return Character.isDigit(character) || character == '-' || character == '+';
        }

        private boolean isNumberCharacter(char character) {
            return Character.isDigit(character) || character == '.';
        }

        /**
         * Whitespace or a comparison character ends an operand; '&', '|', '.' and parentheses do
         * not.
         */
        private boolean isOperandTerminator(char character) {
            switch (character) {
                case '=':
                case '!':
                case '>':
                case '<':
                    return true;
            }
            return Utils.isWhitespace(character);
        }

        /**
         * Scans from '$' to a terminator, to a '.' starting a method operator text, or to the end.
         * Other dots, parentheses and a directly following && stay in the name, e.g.
         * "$a.b.startsWith(" ends before .startsWith.
         */
        Variable getVariable() throws ConditionParserException {
            int start = mPosition;
            while (mPosition < mInput.length()) {
                char current = getCurrentChar();
                if (isOperandTerminator(current)) {
                    return createVariable(start, mPosition);
                } else if (current == '.') {
                    String input = mInput.substring(mPosition + 1);
                    if (input.startsWith(OPERATOR_EMPTY) || input.startsWith(OPERATOR_NOT_EMPTY)
                            || input.startsWith(OPERATOR_STARTS_WITH) || input.startsWith(OPERATOR_ENDS_WITH)
                            || input.startsWith(OPERATOR_CONTAINS)) {
                        return createVariable(start, mPosition);
                    }
                }
                skip();
            }

            return createVariable(start, mPosition);
        }

        private Variable createVariable(int start, int end) throws ConditionParserException {
            checkVariableLength(start, end);
            return new Variable(removeVariableRedundantParentheses(mInput.substring(start, end)));
        }

        private void checkVariableLength(int start, int end) throws ConditionParserException {
            // A name needs at least one character after '$', so a lone "$" fails.
            if (end - start <= 1) {
                fail("Missing variable name", start);
            }
        }

        // überflüssige Klammern am Ende des Variablennamens entfernen,
        // die Klammern einer Methode ohne Parameter bleiben erhalten: z.B. $a.b.c()
        private String removeVariableRedundantParentheses(String name) throws ConditionParserException {
            char character = name.charAt(name.length() - 1);
            if (character == '(' || character == ')') {
                int dotIndex = name.lastIndexOf('.');
                if (dotIndex != -1) {
                    int leftIndex = name.indexOf('(', dotIndex + 1);
                    int rightIndex = name.indexOf(')', dotIndex + 1);
                    if (leftIndex != -1 && rightIndex == leftIndex + 1) {
                        // Methode ohne Parameter
                        checkVariableLength(0, rightIndex + 1);
                        return name.substring(0, rightIndex + 1);
                    }
                    // Cuts at the first '(' after the last dot, or at the first ')' when there is
                    // no '('.
                    int end = leftIndex == -1 ? rightIndex : leftIndex;
                    checkVariableLength(0, end);
                    return name.substring(0, end);
                } else {
                    // Variable ohne Methode
                    for (int i = name.length() - 1; i > 0; i--) {
                        character = name.charAt(i);
                        if (character != '(' && character != ')') {
                            checkVariableLength(0, i + 1);
                            return name.substring(0, i + 1);
                        }
                    }
                }
            }

            return name;
        }

        /**
         * '=' and '!' must be followed by '=', while '>' and '<' take an optional '='. E.g. "$a =
         * 1" fails at the space after '='.
         */
        Operator getOperator() throws ConditionParserException {
            switch (getCurrentChar()) {
                case '>':
                    if (skipCheckEnd() && '=' == getCurrentChar()) {
                        skip();
                        return Operator.GREATER_OR_EQUAL;
                    } else {
                        return Operator.GREATER;
                    }
                case '<':
                    if (skipCheckEnd() && '=' == getCurrentChar()) {
                        skip();
                        return Operator.LESS_OR_EQUAL;
                    } else {
                        return Operator.LESS;
                    }
                case '=':
                    if (skipCheckEnd() && '=' == getCurrentChar()) {
                        skip();
                        return Operator.EQUAL;
                    }
                    break;
                case '!':
                    if (skipCheckEnd()) {
                        if ('=' == getCurrentChar()) {
                            skip();
                            return Operator.NOT_EQUAL;
                        }
                    }
                    break;
                // A '.' followed by any other text, such as .valueOf(), is rejected below.
                case '.':
                    if (skipCheckEnd()) {
                        String input = mInput.substring(mPosition);
                        if (input.startsWith(OPERATOR_EMPTY)) {
                            skip(OPERATOR_EMPTY.length());
                            return Operator.EMPTY;
                        } else if (input.startsWith(OPERATOR_NOT_EMPTY)) {
                            skip(OPERATOR_NOT_EMPTY.length());
                            return Operator.NOT_EMPTY;
                        } else if (input.startsWith(OPERATOR_STARTS_WITH)) {
                            skip(OPERATOR_STARTS_WITH.length());
                            return Operator.STARTS_WITH;
                        } else if (input.startsWith(OPERATOR_ENDS_WITH)) {
                            skip(OPERATOR_ENDS_WITH.length());
                            return Operator.ENDS_WITH;
                        } else if (input.startsWith(OPERATOR_CONTAINS)) {
                            skip(OPERATOR_CONTAINS.length());
                            return Operator.CONTAINS;
                        }
                    }
                    break;
            }

            // skipCheckEnd may have moved the cursor past the end, so the index is clamped; input
            // ending in a single '=' reports that '='.
            int position = Math.min(mInput.length() - 1, mPosition);
            unexpectedCharacter(position, mInput.charAt(position));

            return null;
        }

        /**
         * Only doubled && or || is accepted; a single & or | fails.
         */
        LogicalOperator getLogicalOperator() throws ConditionParserException {
            switch (getCurrentChar()) {
                case '&':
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

            int position = Math.min(mInput.length() - 1, mPosition);
            unexpectedCharacter(position, mInput.charAt(position));

            return null;
        }
    }
}
