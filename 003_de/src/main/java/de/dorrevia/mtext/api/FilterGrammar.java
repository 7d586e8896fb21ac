/*
 * Parses a filter expression string into a tree of Filter objects by recursive descent over the
 * tokens of a FilterScanner. OR binds looser than AND: expression joins OR-separated terms into
 * one OrFilter, term joins AND-separated factors into one AndFilter, and a factor is either a
 * parenthesized expression or a single field or property test. The field symbol holds the current
 * lookahead token, and expect consumes it and advances, so each step reads symbol before choosing
 * a branch. Callers run start() once and then read getResult(); every syntax error surfaces as a
 * FilterParseException carrying a scanner position.
 */
package de.dorrevia.mtext.api;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class FilterGrammar {
    
    private final FilterScanner mScanner;
    /**
     * valueDate tries these patterns in array order and stops at the first that parses, so
     * "01.02.2020 10:15" fails the seconds pattern and is taken by the second one.
     */
    private final DateFormat[] mDateFormats = {createDateFormatDefault(), new SimpleDateFormat("dd.MM.yyyy HH:mm"), new SimpleDateFormat("dd.MM.yyyy")};

    public FilterGrammar(FilterScanner scanner) {
        mScanner = scanner;
    }

    public FilterGrammar(String expression) {
        this(new FilterScanner(expression));
    }

    /**
     * Stays null until start() has parsed the whole text successfully.
     */
    private Filter mResult;
    
    /**
     * The first nextScannerToken call primes the lookahead before any rule runs. After the
     * expression, any leftover input is an error, and the message quotes the text from the current
     * token's position to the end.
     */
    public void start() throws FilterParseException {
        nextScannerToken();

        mResult = expression();

        boolean eol = mScanner.isEol();
        if (!eol) {
        	String substring = mScanner.getText().substring(mScanner.getTokenPosition());
        	throw createException(false, "Fail end of expression: \"" + substring + "\"");
        }
    }

    /**
     * Current lookahead token; it is shared by all rule methods and only changed through
     * nextScannerToken.
     */
    private Token symbol;

    /**
     * An ERROR token stops parsing at once, and the scanner's token value is used as the message
     * text.
     */
    private void nextScannerToken() throws FilterParseException {
        symbol = mScanner.nextToken();
        if (symbol == Token.ERROR) {
            Object errorValue = mScanner.getTokenValue();
            throw createException(false, (String) errorValue);
        }
    }

    /**
     * The token value is read before advancing, because after nextScannerToken the scanner reports
     * the value of the following token. A mismatch is blamed on the current token, with the one
     * expected token listed.
     */
    private Object expect(Token token) throws FilterParseException {
        if (symbol == token) {
            Object tokenValue = mScanner.getTokenValue();
            nextScannerToken();
            return tokenValue;
        }
        else {
            throw createException(false, token);
        }
    }

    /**
     * Flattens chains, so "a OR b OR c" becomes a single OrFilter of three children rather than
     * nested ones, and a lone term is returned unwrapped.
     */
    private Filter expression() throws FilterParseException {
        List<Filter> filterList = new ArrayList<>();
        Filter f = term();
        filterList.add(f);
        expression1(filterList);
        if (filterList.size() == 1) {
            return filterList.get(0);
        } else {
            return new OrFilter(filterList.toArray(new Filter[filterList.size()]));
        }
    }

    /**
     * Right-recursive loop: each OR adds one operand and recurses, so the call depth grows with
     * the number of operands.
     */
    private void expression1(List<Filter> filterList) throws FilterParseException {
        if (symbol == Token.OR) {
            expect(Token.OR);
            Filter f = term();
            filterList.add(f);
            expression1(filterList);
        }
        else {
            // we are done
        }
    }

    /**
     * Because expression calls term for each operand, AND binds tighter: "a AND b OR c" yields
     * Or(And(a, b), c).
     */
    private Filter term() throws FilterParseException {
        List<Filter> filterList = new ArrayList<>();
        Filter f = factor();
        filterList.add(f);
        term1(filterList);
        if (filterList.size() == 1) {
            return filterList.get(0);
        } else {
            return new AndFilter(filterList.toArray(new Filter[filterList.size()]));
        }
    }

    private void term1(List<Filter> filterList) throws FilterParseException {
        if (symbol == Token.AND) {
            expect(Token.AND);
            Filter f = factor();
            filterList.add(f);
            term1(filterList);
        }
        else {
            // we are done
        }
    }

    /**
     * Dispatches on the lookahead without consuming it; each filter method then consumes its own
     * field token through expect. Any other token is blamed on the previously consumed token.
     */
    private Filter factor() throws FilterParseException {
        switch (symbol) {
        case LPAR: {
                expect(Token.LPAR);
                Filter e = expression();
                expect(Token.RPAR);
                return e;
            }
        case FIELD_BOOLEAN: {
                return filterBoolean();
            }
        case FIELD_STRING: {
                return filterString();
            }
        case FIELD_DATE: {
                return filterDate();
            }
        case FIELD_DOCUMENT_TYPE: {
                return filterDocumentType();
            }
        case FIELD_DOCUMENT_IDENT: {
                return filterDocumentIdent();
            }
        case PROPERTY: {
                return filterProperty();
            }
        default:
            throw createException(true, Token.LPAR, Token.FIELD_BOOLEAN, Token.FIELD_STRING, Token.FIELD_DATE, Token.FIELD_DOCUMENT_TYPE, Token.FIELD_DOCUMENT_IDENT, Token.PROPERTY);
        }
    }

    /**
     * Returns null instead of throwing, so callers can fall back or add their own alternatives.
     * The scanner supplies the FilterComparison as the token value of these operator tokens.
     */
    private FilterComparison _comparison() throws FilterParseException {
        switch (symbol) {
        case EQUAL:
        case NOT_EQUAL:
        case LESS:
        case LESS_OR_EQUAL:
        case GREATER:
        case GREATER_OR_EQUAL: {
        		// expect(symbol) always matches here, so it only serves to read the value and
        		// advance.
        		FilterComparison tokenValue = (FilterComparison) expect(symbol);
        		return tokenValue;

        }
        default:
            return null;
        }
    }
    
    private FilterComparison _comparisonAndLike() throws FilterParseException {
        switch (symbol) {
        case LIKE: 
        	expect(Token.LIKE);
        	return FilterComparison.LIKE;
        // NOT is accepted here only as the start of NOT LIKE.
        case NOT:
        	expect(Token.NOT);
        	expect(Token.LIKE);
        	return FilterComparison.NOT_LIKE;
        default:
        	return _comparison();
		}
    }

    /**
     * Turns the null of _comparisonAndLike into an error listing every operator accepted at this
     * point.
     */
    private FilterComparison comparisonAndLike() throws FilterParseException {
    	FilterComparison result = _comparisonAndLike();
    	if (result != null) {
    		return result;
    	}
        throw createException(true, Token.EQUAL, Token.NOT_EQUAL, Token.LESS, Token.LESS_OR_EQUAL, Token.GREATER, Token.GREATER_OR_EQUAL, Token.LIKE, Token.NOT);
    }

    /**
     * OLDER THAN is two tokens, and both must follow in order.
     */
    private FilterComparison _comparisonAndOlderThan() throws FilterParseException {
        switch (symbol) {
        case OLDER:
            expect(Token.OLDER);
            expect(Token.THAN);
            return FilterComparison.OLDER_THAN;
        default:
        	return _comparison();
        }
    }
    
    private FilterComparison comparisonAndOlderThan() throws FilterParseException {
    	FilterComparison result = _comparisonAndOlderThan();
    	if (result != null) {
    		return result;
    	}
        throw createException(true, Token.EQUAL, Token.NOT_EQUAL, Token.LESS, Token.LESS_OR_EQUAL, Token.GREATER, Token.GREATER_OR_EQUAL, Token.OLDER, Token.THAN);
    }
    
    /**
     * Callers check for IS before calling, so the leading expect(IS) always matches; this accepts
     * only IS NULL or IS NOT NULL.
     */
    private FilterComparison comparisonNull() throws FilterParseException {
    	expect(Token.IS);
        switch (symbol) {
        case NOT:
            expect(Token.NOT);
            expect(Token.NULL);
            return FilterComparison.IS_NOT_NULL;
        case NULL:
            expect(Token.NULL);
            return FilterComparison.IS_NULL;
        default:
            throw createException(false, Token.NULL, Token.NOT);
        }
    }
    
    private boolean valueBoolean() throws FilterParseException {
    	if (symbol == Token.TRUE) {
    		expect(Token.TRUE);
    		return true;
    	} else if (symbol == Token.FALSE) {
    		expect(Token.FALSE);
    		return false;
    	} else {
    		throw createException(true, Token.TRUE, Token.FALSE);
    	}
    }
    
    /**
     * Boolean fields accept only the form field IS TRUE or field IS FALSE, with no other
     * operators.
     */
    private Filter filterBoolean() throws FilterParseException {
        FilterField field = (FilterField)expect(Token.FIELD_BOOLEAN);
        expect(Token.IS);
        boolean valBoolean = valueBoolean();
		return new BooleanFilter(field, valBoolean);
    }

    private String valueString() throws FilterParseException {
        String value = (String)expect(Token.STRING);
    	return value;
    }
    
    /**
     * Either a null check, or an operator followed by a string literal with an optional bracketed
     * option list.
     */
    private Filter filterString() throws FilterParseException {
        FilterField field = (FilterField)expect(Token.FIELD_STRING);
        if (symbol == Token.IS) {
            FilterComparison c = comparisonNull();
            return new StringFilter(field, c);
        }
        FilterComparison c = comparisonAndLike();
        String string = valueString();
        
        boolean caseSensitive = false;
        boolean exactMatch = false;
        
        // Options are comma-separated PROPERTY tokens: CS sets caseSensitive and EM sets
        // exactMatch, and repeats are accepted. An empty "[]" fails because expect(PROPERTY) finds
        // RSQPAR instead.
        if (symbol == Token.LSQPAR) {
        	expect(Token.LSQPAR);
        	do {
        		String name = (String)expect(Token.PROPERTY);
        		if ("CS".equals(name)) {
        			caseSensitive = true;
        		} else if ("EM".equals(name)) {
        			exactMatch = true;
        		} else {
        			throw createException(false, "Unknown option: \"" + name + "\". Available options are: CS or EM.");
        		}
        		if (symbol == Token.RSQPAR) {
        			expect(Token.RSQPAR);
        			break;
        		}
        		expect(Token.COMMA);
        	} while (true);
        }
        
        return new StringFilter(field, c, string, caseSensitive, exactMatch);
    }
    
    static DateFormat createDateFormatDefault() {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	}

	/**
	 * DateFormat.parse(String) need not consume the whole string, which is why the more specific
	 * patterns are tried first. If every pattern fails, the error points at the string token just
	 * consumed.
	 */
	private Date valueDate() throws FilterParseException {
        String dateString = valueString();
        int i = 0, sizei = mDateFormats.length;
        for (; i<sizei; i++) {
        	DateFormat dateFormat = mDateFormats[i];
        	try {
        		Date result = dateFormat.parse(dateString);
        		return result;
        	} catch (ParseException e) {
        		// continue with next date format
        	}
        }
    	throw createException(true, "Invalid date format.");
    }

    /**
     * The NUMBER token value is a Number; intValue narrows any larger value.
     */
    private int valueInt() throws FilterParseException {
        Number number = (Number)expect(Token.NUMBER);
    	return number.intValue();
    }

    private long valueLong() throws FilterParseException {
        Number number = (Number)expect(Token.NUMBER);
    	return number.longValue();
    }

    /**
     * OLDER THAN takes a day count as a number, while every other operator takes a date string
     * parsed by valueDate.
     */
    private Filter filterDate() throws FilterParseException {
        FilterField field = (FilterField)expect(Token.FIELD_DATE);
        if (symbol == Token.IS) {
            FilterComparison c = comparisonNull();
            return new DateFilter(field, c);
        }

        FilterComparison c = comparisonAndOlderThan();
        if (FilterComparison.OLDER_THAN.equals(c)) {
        	int days = valueInt();
            return new DateFilter(field, c, Integer.valueOf(days));
        }

        Date date = valueDate();
        return new DateFilter(field, c, date);
    }
    
    /**
     * Enum.valueOf needs the exact constant name, case included; an unknown name is blamed on the
     * string token.
     */
    private Filter filterDocumentType() throws FilterParseException {
        expect(Token.FIELD_DOCUMENT_TYPE);
        String value = valueString();
        DocumentType type;
        try {
        	type = DocumentType.valueOf(value);
        } catch (IllegalArgumentException e) {
        	throw createException(true, "Unknown document type: \"" + value + "\".");
        }
        return new DocumentTypeFilter(type);
    }
    
    /**
     * An optional [IN] or [EX] sets the mode, which stays null when absent. It is followed by an
     * IN list, an IS null check, or an operator with a string value.
     */
    private Filter filterProperty() throws FilterParseException {
        String propertyName = (String)expect(Token.PROPERTY);
        PropertyFilter.FilterMode mode = null;
        if (symbol == Token.LSQPAR) {
        	expect(Token.LSQPAR);
        	if (symbol == Token.IN) {
        		expect(Token.IN);
        		mode = PropertyFilter.FilterMode.IS_IN;
        	} else if (symbol == Token.EX) {
        		expect(Token.EX);
        		mode = PropertyFilter.FilterMode.EXISTS;
        	} else {
            	throw createException(false, "Unknown property option: \"" + symbol + "\". Available options are: IN or EX.");
            }
        	expect(Token.RSQPAR);
        }
		// The IN list holds at least one string: the first is read here and the rest by
		// paramStringIn.
		if (symbol == Token.IN) {
			// value must be defined as string ("x")
            expect(Token.IN);
            expect(Token.LPAR);
			String propertyValue = valueString();
			List<String> values = new ArrayList<>();
			values.add(propertyValue);
			paramStringIn(values);
            expect(Token.RPAR);
			return new PropertyMultiFilter(propertyName, mode, values);
		} else if (symbol == Token.IS) {
            FilterComparison c = comparisonNull();
            return new PropertySimpleFilter(propertyName, mode, c);
		}
		// operator supported for string only for property
        FilterComparison c = _comparisonAndLike();
        if (c != null) {
			String propertyValue = valueString();
			return new PropertySimpleFilter(propertyName, mode, c, propertyValue);
        }
        throw createException(true, Token.EQUAL, Token.NOT_EQUAL, Token.LESS, Token.LESS_OR_EQUAL, Token.GREATER, Token.GREATER_OR_EQUAL, Token.LIKE, Token.NOT, Token.IN);
    }
    
    /**
     * Document identifiers accept only EQUAL with one number or an IN list of numbers.
     */
    private Filter filterDocumentIdent() throws FilterParseException {
        expect(Token.FIELD_DOCUMENT_IDENT);
        if (symbol == Token.IN) {
            expect(Token.IN);
            expect(Token.LPAR);
			long id = valueLong();
			List<Long> values = new ArrayList<>();
			values.add(Long.valueOf(id));
			paramLongIn(values);
            expect(Token.RPAR);
			return new DocumentIdentMultiFilter(values);
        } else if (symbol == Token.EQUAL) {
            expect(Token.EQUAL);
			long id = valueLong();
            return new DocumentIdentSimpleFilter(id);
        }
        throw createException(true, Token.EQUAL, Token.IN);
    }

    /**
     * Recursive comma loop that appends values to the caller's list; it ends at the first token
     * that is not a comma.
     */
    private void paramStringIn(List<String> values) throws FilterParseException {
        if (symbol == Token.COMMA) {
            expect(Token.COMMA);
			String propertyValue = valueString();
			values.add(propertyValue);
			paramStringIn(values);
        }
        else {
            // we are done
        }
    }

    private void paramLongIn(List<Long> values) throws FilterParseException {
        if (symbol == Token.COMMA) {
            expect(Token.COMMA);
			long id = valueLong();
			values.add(Long.valueOf(id));
			paramLongIn(values);
        }
        else {
            // we are done
        }
    }
    
    public Filter getResult() {
    	return mResult;
    }
    
    /**
     * When failPreviousToken is true, the error points at the token already consumed rather than
     * the lookahead. An empty token list produces an exception that carries only the position.
     */
    private FilterParseException createException(boolean failPreviousToken, Token...expectedTokens) {
    	String text = mScanner.getText();
    	int position;
    	Token lastToken;
    	if (failPreviousToken) {
    		position = mScanner.getPreviousTokenPosition();
    		lastToken = mScanner.getPreviousToken();
    	} else {
    		position = mScanner.getTokenPosition();
    		lastToken = mScanner.getToken();
    	}
    	if (expectedTokens == null || expectedTokens.length == 0) {
    		return new FilterParseException(text, position);
    	}
    	return new FilterParseException(text, position, lastToken, expectedTokens);
    }
    
    /**
     * Same token choice as above, but it carries a free-text message instead of expected tokens.
     */
    private FilterParseException createException(boolean failPreviousToken, String errorMessage) {
    	String text = mScanner.getText();
    	int position;
    	Token lastToken;
    	if (failPreviousToken) {
    		position = mScanner.getPreviousTokenPosition();
    		lastToken = mScanner.getPreviousToken();
    	} else {
    		position = mScanner.getTokenPosition();
    		lastToken = mScanner.getToken();
    	}
    	return new FilterParseException(text, position, lastToken, errorMessage);
    }
}
