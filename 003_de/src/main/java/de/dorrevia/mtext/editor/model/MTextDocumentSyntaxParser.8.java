package de.dorrevia.mtext.editor.model;

/**
 * Prüft MText-Anweisungszeilen auf korrekte Syntax.
 * <p>
 * Neben der Syntaxprüfung übernimmt diese Klasse auch das ermitteln der
 * Funktionszusammmenhänge innerhalb des Dokumente und liefert entsprechende Informationen
 * an den Handler weiter.
 * </p>
 */
public class MTextDocumentSyntaxParser  {

	private final MTextDocumentSyntaxHandler mHandler;
	/**
	 * Shared cursor for all parse methods. Each method reads from the current position and leaves
	 * it after what it consumed, so the order of calls decides what is parsed.
	 */
	protected final CommandParameterParser mParamParser = new CommandParameterParser();

    /**
     * Classifies the text at pos by its first character. The exceptions are "n", which needs the
     * second character (numeric vs. not), and "i", which needs the third (isempty, isnumber,
     * isfloat, isdate, istime). Brackets and comparison characters are returned without further
     * checks. Letters are confirmed against IFKEYWORDS ignoring case. Returns NONE past the end of
     * the line or for any other character.
     */
    private IfKeyword isAtIfKeyword(String originalLine, int pos) {
        if (pos < originalLine.length()) {
            int idx = -1;
            switch (originalLine.charAt(pos)) {
            case 'a':
            case 'A':
                idx = IfKeyword.AND.ordinal();
                break;
            case 'o':
            case 'O':
                idx = IfKeyword.OR.ordinal();
                break;
            case 's':
            case 'S':
                idx = IfKeyword.STRING.ordinal();
                break;
            case 'n':
            case 'N':
                if (originalLine.length() > pos+1) {
                    switch (originalLine.charAt(pos+1)) {
                    case 'u':
                    case 'U':
                        idx = IfKeyword.NUMERIC.ordinal();
                        break;
                    case 'o':
                    case 'O':
                        idx = IfKeyword.NOT.ordinal();
                        break;
                    }
                }
                break;
            case 'd':
            case 'D':
                idx = IfKeyword.DATE.ordinal();
                break;
            case 't':
            case 'T':
                idx = IfKeyword.TIME.ordinal();
                break;
            case 'i':
            case 'I':
                if (originalLine.length() > pos+2) {
                    switch (originalLine.charAt(pos+2)) {
                    case 'e':
                    case 'E':
                        idx = IfKeyword.ISEMPTY.ordinal();
                        break;
                    case 'n':
                    case 'N':
                        idx = IfKeyword.ISNUMBER.ordinal();
                        break;
                    case 'f':
                    case 'F':
                        idx = IfKeyword.ISFLOAT.ordinal();
                        break;
                    case 'd':
                    case 'D':
                        idx = IfKeyword.ISDATE.ordinal();
                        break;
                    case 't':
                    case 'T':
                        idx = IfKeyword.ISTIME.ordinal();
                        break;
                    }
                }
                break;
            case 'r':
            case 'R':
                idx = IfKeyword.RESOURCEEXISTS.ordinal();
                break;
            case '(':
                return IfKeyword.LBRACKET;
            case ')':
                return IfKeyword.RBRACKET;
            case '=':
            case '<':
            case '>':
                return IfKeyword.CONDITION;
            }
        	// IFKEYWORDS beginnt bei OR (ohne NONE), daher idx-1; Vergleich ohne Groß-/Kleinschreibung
            if ((idx > -1) && originalLine.regionMatches(true, pos, IFKEYWORDS[idx-1], 0, IFKEYWORDS_LENGTH[idx-1])) {
                return IfKeyword.values()[idx];
            }
        }
        return IfKeyword.NONE;
    }

    private void parseIf(MTextCommand command, String originalLine) throws MTextFormatException {
        // The raw condition text is taken before parsing, because parsing moves the parser past
        // it.
        String conditionText = mParamParser.remaining();
    	Condition condition = condition(originalLine);
        condition.setOriginalExpression(conditionText);
        // Anything left after a complete condition, such as an unmatched ")", is rejected here
        // with the end of line as the expected token.
        if (mParamParser.hasMore()) {
            throw invalidParameter(MTextCommand.IF, originalLine, mParamParser.remaining(), mParamParser.getPos(), ParserTokenType.EOL);
        }
        mHandler.handleIf(condition);
    }

    private void parseWhile(String originalLine) throws MTextFormatException {
        mParamParser.reset(MTextCommand.WHILE, originalLine, originalLine, 7);
        String conditionText = mParamParser.remaining();
        Condition condition = condition(originalLine);
        condition.setOriginalExpression(conditionText);
        if (mParamParser.hasMore()) {
            throw invalidParameter(MTextCommand.WHILE, originalLine, mParamParser.remaining(), mParamParser.getPos(), ParserTokenType.EOL);
        }
        mHandler.handleWhile(condition);
    }

    /**
     * The handler is notified before extra parameters are checked, so it has already seen the
     * continue when that check throws.
     */
    private void parseContinue(String line) throws MTextFormatException {
        mParamParser.reset(MTextCommand.CONTINUE, line);
        mHandler.handleContinue();
        checkTooManyParameters(line, 0);
    }

	/**
	 * OR has the lowest precedence and is parsed right-recursively, so "a or b or c" becomes Or(a,
	 * Or(b, c)). A closing bracket is left unread for expression(), which consumes it. At the top
	 * level it stays unread and parseIf/parseWhile reject it as trailing text.
	 */
	private Condition condition(String originalLine) throws MTextFormatException {
		Condition condition = andCondition(originalLine);
		if (mParamParser.hasMore()) {
			IfKeyword next = isAtIfKeyword(originalLine, mParamParser.getPos());
			switch (next) {
			case OR:
				mParamParser.skip(2);
				condition = new Condition.OrCondition(condition, condition(originalLine));
				break;
			case RBRACKET:  // separat behandelte Sonderfälle
				break;
			default:
				throw mParamParser.invalidToken(MTextCommand.IF, originalLine, next.toString(), tokenStrings(new IfKeyword[] {IfKeyword.OR, IfKeyword.RBRACKET}), mParamParser.getPos());
			}
		}
		return condition;
	}

	/**
	 * AND binds tighter than OR, so "a or b and c" becomes Or(a, And(b, c)). An OR or a closing
	 * bracket ends the AND chain and is left for the caller.
	 */
	private Condition andCondition(String originalLine)
			throws MTextFormatException {
		Condition condition = expression(originalLine);
		if (mParamParser.hasMore()) {
			IfKeyword next = isAtIfKeyword(originalLine, mParamParser.getPos());
			switch (next) {
			case AND:
				mParamParser.skip(3); // 3 = Länge von "and"
				condition = new Condition.AndCondition(condition, andCondition(originalLine));
				break;
			case OR:  // separat behandelte Sonderfälle
			case RBRACKET:
				break;
			default:
				throw mParamParser.invalidToken(MTextCommand.IF, originalLine, next.toString(), tokenStrings(new IfKeyword[] {IfKeyword.AND, IfKeyword.OR, IfKeyword.RBRACKET}), mParamParser.getPos());
			}
		}
		return condition;
	}

	private Condition expression(String originalLine)
			throws MTextFormatException {
		// A bracketed group holds a full condition, so and/or inside brackets keep their usual
		// precedence.
		if (mParamParser.nextChar() == '(') {
			mParamParser.skip();
			Condition condition = condition(originalLine);
			char paren = mParamParser.nextChar();
			if (paren != ')') {
				throw mParamParser.invalidToken(MTextCommand.IF, originalLine, String.valueOf(paren), tokenStrings(new IfKeyword[] {IfKeyword.RBRACKET}), mParamParser.getPos());
			}
			mParamParser.skip();
			return condition;
		} else {
			IfKeyword subcommand = isAtIfKeyword(originalLine, mParamParser.getPos());
            switch (subcommand) {
                case NOT:
                    return not(originalLine);
                case ISEMPTY:
                    return isEmpty(originalLine);
                // Each check keyword is skipped by its own length, so isFormat finds the opening
                // bracket next.
                case ISNUMBER:
                    mParamParser.skip("isnumber".length());
                    return isFormat(Condition.ContentCheckType.INTEGER, originalLine);
                case ISFLOAT:
                    mParamParser.skip("isfloat".length());
                    return isFormat(Condition.ContentCheckType.FLOAT, originalLine);
                case ISDATE:
                    mParamParser.skip("isdate".length());
                    return isFormat(Condition.ContentCheckType.DATE, originalLine);
                case ISTIME:
                    mParamParser.skip("istime".length());
                    return isFormat(Condition.ContentCheckType.TIME, originalLine);
                case RESOURCEEXISTS:
                    return resourceExists(originalLine);
            }
			// A comparison: a left value, an operator of one or two characters, then a right
			// value.
			Condition.Value leftValue = concatenatedValues(originalLine);
            char firstCondChar = mParamParser.nextChar();
            Condition.Operator op;
            switch (firstCondChar) {
            case '=':
                op = Condition.Operator.EQUAL;
                break;
            case '<':
                op = Condition.Operator.LESS;
                break;
            case '>':
                op = Condition.Operator.GREATER;
                break;
            default:
                throw mParamParser.invalidToken(MTextCommand.IF, originalLine,
                        String.valueOf(firstCondChar), tokenStrings(new IfKeyword[] { IfKeyword.CONDITION }), mParamParser.getPos());
            }
            mParamParser.skip();
            // Accepted operators are =, <, >, <=, >= and <>. Pairs such as "==", "=>", ">>" or
            // "<<" raise an error. Any other following character keeps the single-character
            // operator and starts the right value.
            char nextCondChar = mParamParser.nextChar();
            switch (nextCondChar) {
            case '=':
                if (op == Condition.Operator.LESS) {
                    op = Condition.Operator.LESS_OR_EQUAL;
                    mParamParser.skip();
                } else if (op == Condition.Operator.GREATER) {
                    op = Condition.Operator.GREATER_OR_EQUAL;
                    mParamParser.skip();
                } else {
                    throw mParamParser.invalidToken(MTextCommand.IF, originalLine,
                            String.valueOf(firstCondChar) + String.valueOf(nextCondChar), tokenStrings(new IfKeyword[] { IfKeyword.CONDITION }), mParamParser.getPos());
                }
                break;
            case '>':
                if (op == Condition.Operator.LESS) {
                    op = Condition.Operator.NOT_EQUAL;
                    mParamParser.skip();
                } else {
                    throw mParamParser.invalidToken(MTextCommand.IF, originalLine,
                            String.valueOf(firstCondChar) + String.valueOf(nextCondChar), tokenStrings(new IfKeyword[] { IfKeyword.CONDITION }), mParamParser.getPos());
                }
                break;
            case '<':
                throw mParamParser.invalidToken(MTextCommand.IF, originalLine,
                        String.valueOf(firstCondChar) + String.valueOf(nextCondChar), tokenStrings(new IfKeyword[] { IfKeyword.CONDITION }), mParamParser.getPos());
            }
            Condition.Value rightValue = concatenatedValues(originalLine);
			return new Condition.SimpleCondition(leftValue, rightValue, op);
		}
	}

	private Condition resourceExists(String originalLine) {
		mParamParser.skip("resourceexists".length());
		char paren = mParamParser.nextChar();
		if (paren != '(') {
			throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.LBRACKET}), mParamParser.getPos());
		}
		mParamParser.skip();
		Condition.Value value = concatenatedValues(originalLine);
		paren = mParamParser.nextChar();
		if (paren != ')') {
			throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.RBRACKET}), mParamParser.getPos());
		}
		mParamParser.skip();
		return new Condition.ResourceExists(value);
	}

	private Condition isEmpty(String originalLine) throws MTextFormatException {
		mParamParser.skip("isempty".length());
		char paren = mParamParser.nextChar();
		if (paren != '(') {
			throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.LBRACKET}), mParamParser.getPos());
		}
		mParamParser.skip();
		Condition.Value value = concatenatedValues(originalLine);
		paren = mParamParser.nextChar();
		if (paren != ')') {
			throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.RBRACKET}), mParamParser.getPos());
		}
		mParamParser.skip();
		return new Condition.IsEmpty(value);
	}

	/**
	 * not applies to a single expression. "not a = b and c = d" negates only the first comparison;
	 * brackets are needed to negate more.
	 */
	private Condition not(String originalLine) throws MTextFormatException {
		mParamParser.skip("not".length());
		Condition condition = expression(originalLine);
		return new Condition.Not(condition);
	}

    private Condition isFormat(Condition.ContentCheckType type, String originalLine) throws MTextFormatException {
        char paren = mParamParser.nextChar();
        if (paren != '(') {
            throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.LBRACKET}), mParamParser.getPos());
        }
        mParamParser.skip();
        
        String format = null;
        // Only isdate(...) takes an optional leading format. The format goes through the handler's
        // variable resolution before it is stored.
        if (Condition.ContentCheckType.DATE.equals(type)) {
            char c = mParamParser.currentChar();
            if (isDateFormatStartChar(c)) {
                format = mParamParser.nextAposParam(true);
                format = mHandler.resolveVariables(MTextCommand.IF, format);
            }
        }
        
        Condition.Value value = concatenatedValues(originalLine);
        paren = mParamParser.nextChar();
        if (paren != ')') {
            throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.RBRACKET}), mParamParser.getPos());
        }
        mParamParser.skip();
        return new Condition.IsFormat(type, format, value);
    }

    /**
     * A format may start with a quote or any other non-digit. "$" and "*" start a variable and a
     * digit starts the value, so in those cases no format is read.
     */
    private boolean isDateFormatStartChar(char c) {
        switch (c) {
        case '"':
        case '\'':
            return true;
        case '$':
        case '*':
            return false;
        }
        return c < '0' || c > '9'; 
    }

	/**
	 * Converts expected keywords to their names for error messages.
	 */
	private String[] tokenStrings(IfKeyword[] tokens) {
		String[] strings = new String[tokens.length];
		for (int idx = 0; idx < strings.length; idx++) {
			strings[idx] = tokens[idx].toString();
		}
		return strings;
	}
	
	private Condition.Value concatenatedValues(String originalLine) throws MTextFormatException {
	    // An empty remainder where a value is required is an error, not an empty value.
	    if (!mParamParser.hasMore()) {
	        throw invalidParameter(MTextCommand.IF, originalLine, mParamParser.remaining(), mParamParser.getPos(), ParserTokenType.VALUE);
	    }
    	Condition.Value value = value(originalLine);
    	if (!mParamParser.hasMore()) {
    		return value;
    	}
		// A value continues while the next text is a quote, a variable, plain text, string(...) or
		// numeric(...). The parts are nested to the right, so *a "x" *b gives Concatenated(a,
		// Concatenated("x", b)). Operators, brackets, and/or, and date/time keywords end the
		// value.
		switch (isAtIfKeyword(originalLine, mParamParser.getPos())) {
		case STRING:
		case NUMERIC:
		case NONE:
			value = new Condition.ConcatenatedValue(value);
			((Condition.ConcatenatedValue) value).add(concatenatedValues(originalLine));
			break;
		}
		return value;
	}
	
	private Condition.Value value(String originalLine)
	throws MTextFormatException {
        IfKeyword keyword;
        char c = mParamParser.nextChar();
        switch (c) {
	    case '"':
	    case '\'':
	        return literal(originalLine);
        case '*':
            return variable(false, originalLine);
        case '$':
            return variable(true, originalLine);
        default:
            keyword = isAtIfKeyword(originalLine, mParamParser.getPos());
            switch (keyword) {
            case NONE:
                return simpleLiteral(originalLine);
            case STRING:
                return stringValue(originalLine);
            case NUMERIC:
                return numericValue(originalLine);
            case DATE:
                return dateTimeValue(originalLine, true);
            case TIME:
                return dateTimeValue(originalLine, false);
            default:
                // Keywords other than string, numeric, date and time cannot start a value. This
                // covers and, or, not, brackets, operators and the is... checks.
                throw mParamParser.invalidToken(MTextCommand.IF, originalLine,
                        keyword.toString(), tokenStrings(new IfKeyword[] { IfKeyword.NONE, IfKeyword.NUMERIC, IfKeyword.STRING }), mParamParser.getPos());
            }
        }
	}

    private Condition.Value dateTimeValue(String originalLine, boolean date) throws MTextFormatException {
        String formatString = null;
        mParamParser.skip(date ? "date".length() : "time".length());
        char paren = mParamParser.nextChar();
        if (paren != '(') {
            throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.LBRACKET}), mParamParser.getPos());
        }
        mParamParser.skip();
        
        // Same optional format rule as for isdate(...).
        char c = mParamParser.currentChar();
        if (isDateFormatStartChar(c)) {
            formatString = mParamParser.nextAposParam(true);
            formatString = mHandler.resolveVariables(MTextCommand.IF, formatString);
        }

        paren = mParamParser.nextChar();
        Condition.Value value = concatenatedValues(originalLine);
        paren = mParamParser.nextChar();
        if (paren != ')') {
            throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.RBRACKET}), mParamParser.getPos());
        }
        mParamParser.skip();
        return new Condition.DateTime(formatString, value, date);
    }

    /**
     * numeric(...) accepts exactly one variable, no literal or expression, and wraps it in
     * Numeric.
     */
    private Condition.Value numericValue(String originalLine) throws MTextFormatException {
        char paren;
        mParamParser.skip("numeric".length());
        paren = mParamParser.nextChar();
        if (paren != '(') {
            throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.LBRACKET}), mParamParser.getPos());
        }
        mParamParser.skip();
        paren = mParamParser.nextChar();
        if (!isVariableChar(paren)) {
            throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.VARIABLE}), mParamParser.getPos());
        }
        Condition.Value value = new Condition.Numeric(variable(paren == '$', originalLine), true);
        paren = mParamParser.nextChar();
        if (paren != ')') {
            throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.RBRACKET}), mParamParser.getPos());
        }
        mParamParser.skip();
        return value;
    }

	/**
	 * string(...) accepts exactly one variable and yields that variable unwrapped.
	 */
	private Condition.Value stringValue(String originalLine)
	throws MTextFormatException {
		char paren;
		mParamParser.skip("string".length());
		paren = mParamParser.nextChar();
		if (paren != '(') {
            throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.LBRACKET}), mParamParser.getPos());
        }
        mParamParser.skip();
        paren = mParamParser.nextChar();
        if (!isVariableChar(paren)) {
            throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.VARIABLE}), mParamParser.getPos());
        }
        Condition.Value value = variable(paren == '$', originalLine);
        paren = mParamParser.nextChar();
        if (paren != ')') {
            throw mParamParser.invalidToken(MTextCommand.IF, originalLine, new String(new char[] {paren}), tokenStrings(new IfKeyword[] {IfKeyword.RBRACKET}), mParamParser.getPos());
        }
        mParamParser.skip();
        return value;
	}

	private boolean isVariableChar(char paren) {
		switch (paren) {
		case '*':
		case '$':
			return true;
		default:
			return false;
		}
	}

	// Ein einzelnes "$" bzw. "*" ohne Variablennamen wird als Literal behandelt
	private Condition.Value variable(boolean dataProvider, String originalLine) throws MTextFormatException {
	    final int pos = mParamParser.getPos();
	    VariableName variableName = dataProvider ?
	            parseProviderName(MTextCommand.IF) : mParamParser.nextVariable();
	    // If the position did not move, no variable name followed the sign. Skipping it keeps the
	    // sign from being read again.
	    if (mParamParser.getPos() == pos) {
	        mParamParser.skip();
	        return new Condition.LiteralValue(dataProvider ? "$" : "*");
	    } else {
	        return new Condition.Variable(variableName);
	    }
	}

	private Condition.Value literal(String originalLine)
			throws MTextFormatException {
		char startChar = mParamParser.nextChar();
		if (startChar != '\'' && startChar != '"') {
			throw invalidParameter(MTextCommand.IF, originalLine, mParamParser.remaining(), mParamParser.getPos(),
					new String(new char[] {'\'', '"'}));
		}
		mParamParser.skip();
		StringBuffer literal = new StringBuffer(originalLine.length());
		// Reads up to the quote that opened the literal. A backslash takes the next character
		// literally. Reaching a 0 character, the end of the line, before the closing quote is an
		// error that names the expected quote.
		for (;;) {
			char c = mParamParser.currentChar();
			if (c == 0) {
				throw invalidParameter(MTextCommand.IF, originalLine, mParamParser.remaining(), mParamParser.getPos(),
						new String(new char[] {startChar}));
			}
			mParamParser.skip();
			switch (c) {
			case '\'':
			case '"':
				if (c == startChar) {
					return new Condition.LiteralValue(literal.toString());
				}
				continue;
			case '\\':
				c = mParamParser.currentChar();
				if (c == 0) {
					continue;
				}
				literal.append(c);
				mParamParser.skip();
				continue;
			}
			literal.append(c);
		}
	}

	/**
	 * Unquoted text runs until a quote, variable sign, bracket or comparison character. It also
	 * ends at a space or tab directly followed by a keyword, and that blank is consumed. The
	 * result is trimmed, so "foo bar and x" gives "foo bar". With nothing left to read it yields
	 * an empty literal.
	 */
	private Condition.Value simpleLiteral(String originalLine) {
		if (!mParamParser.hasMore()) {
			return new Condition.LiteralValue("");
		}
		StringBuffer literal = new StringBuffer(originalLine.length());
		while (true) {
			char c = mParamParser.currentChar();
			if (c == 0) {
				break;
			}
			switch (c) {
			case ' ':
			case '\t':
				// pos+1 is the character right after the blank.
				if (!IfKeyword.NONE.equals(isAtIfKeyword(originalLine, mParamParser.getPos()+1))) {
					mParamParser.skip();
					return createLiteral(literal.toString().trim());
				}
				break;
			case '\'':
			case '"':
			case '*':
			case '$':
			case '(':
			case ')':
			case '=':
			case '<':
			case '>':
				return createLiteral(literal.toString().trim());
			// A backslash makes the next character plain text. A trailing backslash ends the
			// literal.
			case '\\':
				mParamParser.skip();
				c = mParamParser.currentChar();
				if (c == 0) {
					return createLiteral(literal.toString().trim());
				}
			}
			mParamParser.skip();
			literal.append(c);
		}
		return createLiteral(literal.toString().trim());
	}
	
    /**
     * The declaration order matters. isAtIfKeyword uses ordinal()-1 as the index into IFKEYWORDS
     * and IFKEYWORDS_LENGTH, so the entries from OR to RESOURCEEXISTS must stay in step with those
     * arrays, and NONE must stay first.
     */
    enum IfKeyword {
		NONE,
        OR,
        AND,
        STRING,
        NUMERIC,
        DATE,
        TIME,
        ISEMPTY,
        NOT,
        ISNUMBER,
        ISFLOAT,
        ISDATE,
        ISTIME,
        RESOURCEEXISTS,
        CONDITION,
        LBRACKET,
        RBRACKET,
        VARIABLE
    }

    private static final String[] IFKEYWORDS;

    private static final int[] IFKEYWORDS_LENGTH;

}
