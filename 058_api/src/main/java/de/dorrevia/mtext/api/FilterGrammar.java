/*
 * Parses a filter expression string into a tree of Filter objects by recursive descent, one method
 * per grammar rule, pulling tokens from a FilterScanner. The lookahead token is held in symbol and
 * advanced only through expect or nextScannerToken, while the scanner keeps the current token's
 * value and position. Callers must invoke start, which reads the first token, parses a whole
 * expression and requires the input to be used up, before calling getResult. Every syntax problem
 * surfaces as a FilterParseException carrying the text and a position taken from the scanner.
 */
package de.dorrevia.mtext.api;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Parser class using {@link FilterScanner} for tokenizing.
 * <p>
 * Grammar:
 * 
 * <pre>
 *    expression    := term [OR expression] .
 *    term          := factor [AND term] .
 *    factor        := (expression) | bool | string | date | documentType | documentIdent | property .
 *    bool          := BoolField IS (TRUE | FALSE) .
 *    string        := StringField (COMPARISON value [options] | IS (NULL | NOT NULL)) .
 *    date          := DateField (COMPARISON value | OLDER THAN number | IS (NULL | NOT NULL)) .
 *    documentType  := DocumentTypeField value .
 *    documentIdent := DocumentIdentField (EQUAL number | IN ( number, ... )) .
 *    property      := Property [mode] (COMPARISON value | IS (NULL | NOT NULL) | IN ( value, ... )) .
 * </pre>
 * 
 * where <b>options</b> is a bracketed list of CS and/or EM, and <b>mode</b> is
 * a bracketed IN or EX.
 */
class FilterGrammar {
	private final FilterScanner mScanner;
	/**
	 * Lookahead token; each rule method inspects it to pick a branch before consuming anything.
	 */
	private Token symbol;
	private Filter mResult;

	public FilterGrammar(FilterScanner scanner) {
		mScanner = scanner;
	}

	public FilterGrammar(String expression) {
		this(new FilterScanner(expression));
	}

	/**
	 * Example: Name = "a" AND IsLocked IS TRUE OR Title IS NULL yields an OrFilter over an
	 * AndFilter and a StringFilter, since term groups the AND before expression sees the OR.
	 */
	public void start() throws FilterParseException {
		nextScannerToken();
		mResult = expression();
		
		// Without this check a valid prefix followed by extra tokens, such as a stray closing
		// parenthesis, would be accepted; the message quotes the text from the unconsumed token
		// onward.
		boolean eol = mScanner.isEol();
		if (!eol) {
			final String substring = mScanner.getText().substring(mScanner.getTokenPosition());
			throw createException(false, "Fail end of expression: \"" + substring + "\"");
		}
	}

	// lexer
	private void nextScannerToken() throws FilterParseException {
		symbol = mScanner.nextToken();
		// The scanner reports lexical errors as an ERROR token whose value is the message string.
		if (symbol == Token.ERROR) {
			Object errorValue = mScanner.getTokenValue(); // token error message
			throw createException(false, (String) errorValue);
		}
	}

	// parser helper functions
	private Object expect(Token token) throws FilterParseException {
		// The value is read before advancing because nextScannerToken replaces the scanner's
		// current token and its value.
		if (symbol == token) {
			Object tokenValue = mScanner.getTokenValue();
			nextScannerToken();
			return tokenValue;
		}
		throw createException(false, token);
	}

	/**
	 * OR chains are flattened: a OR b OR c becomes one OrFilter with three children, and a lone
	 * term is returned unwrapped.
	 */
	private Filter expression() throws FilterParseException {
		final List<Filter> filterList = new ArrayList<Filter>();

		final Filter f = term();
		filterList.add(f);
		expression1(filterList);

		if (filterList.size() == 1) {
			return filterList.get(0);
		} else {
			return new OrFilter(filterList.toArray(new Filter[filterList.size()]));
		}
	}

	/**
	 * Recurses once per OR, appending each following term to the caller's list.
	 */
	private void expression1(List<Filter> filterList) throws FilterParseException {
		if (symbol == Token.OR) {
			expect(Token.OR);

			final Filter f = term();
			filterList.add(f);
			expression1(filterList);
		}
	}

	/**
	 * Same flattening for AND; because term is parsed inside expression, AND binds tighter than
	 * OR.
	 */
	private Filter term() throws FilterParseException {
		final List<Filter> filterList = new ArrayList<Filter>();

		final Filter f = factor();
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

			final Filter f = factor();
			filterList.add(f);
			term1(filterList);
		}
	}

	/**
	 * Parentheses re-enter expression, which is how grouping overrides the AND-before-OR
	 * precedence.
	 */
	private Filter factor() throws FilterParseException {
		switch (symbol) {
		case LPAR:
			expect(Token.LPAR);
			Filter e = expression();
			expect(Token.RPAR);
			return e;

		case FIELD_BOOLEAN: {
			Filter filterBoolean = filterBoolean();
			return filterBoolean;
		}
		case FIELD_STRING: {
			Filter filterString = filterString();
			return filterString;
		}
		case FIELD_DATE: {
			Filter filterDate = filterDate();
			return filterDate;
		}
		case FIELD_DOCUMENT_TYPE: {
			Filter filterType = filterDocumentType();
			return filterType;
		}
		case FIELD_DOCUMENT_IDENT: {
			Filter filterType = filterDocumentIdent();
			return filterType;
		}
		case PROPERTY: {
			Filter filterProperty = filterProperty();
			return filterProperty;
		}
		default:
			// Passing true places the error at the scanner's previous token rather than the
			// current one.
			throw createException(true, Token.LPAR, Token.FIELD_BOOLEAN, Token.FIELD_STRING, Token.FIELD_DATE,
					Token.FIELD_DOCUMENT_TYPE, Token.FIELD_DOCUMENT_IDENT, Token.PROPERTY);
		}
	}

	/**
	 * Returns null instead of throwing when the token is not a comparison, so callers can try
	 * other alternatives; the FilterComparison itself comes from the scanner's token value.
	 */
	private FilterComparison _comparison() throws FilterParseException {
		switch (symbol) {
		case EQUAL:
		case NOT_EQUAL:
		case LESS:
		case LESS_OR_EQUAL:
		case GREATER:
		case GREATER_OR_EQUAL: {
			// expect(symbol) always matches here; it only consumes the token and returns its
			// value.
			FilterComparison tokenValue = (FilterComparison) expect(symbol);
			return tokenValue;
		}
		default:
			return null;
		}
	}
	
	private FilterComparison _comparisonAndLike() throws FilterParseException {
		switch (symbol) {
		case LIKE: {
			expect(Token.LIKE);
			return FilterComparison.LIKE;
		}
		case NOT: {
			// NOT is valid here only as NOT LIKE; NOT followed by anything else fails in the
			// second expect.
			expect(Token.NOT);
			expect(Token.LIKE);
			return FilterComparison.NOT_LIKE;
		}
		default:
			return _comparison();
		}
	}

	/**
	 * Strict variant: finding no operator at all is an error listing every accepted one.
	 */
	private FilterComparison comparisonAndLike() throws FilterParseException {
		FilterComparison result = _comparisonAndLike();
		if (result == null) {
			throw createException(true, Token.EQUAL, Token.NOT_EQUAL, Token.LESS, Token.LESS_OR_EQUAL, Token.GREATER,
					Token.GREATER_OR_EQUAL, Token.LIKE, Token.NOT);
		} else {
			return result;
		}
	}
	
	/**
	 * OLDER must be followed by THAN; any other token falls back to the ordinary comparison
	 * operators.
	 */
	private FilterComparison _comparisonAndOlderThan() throws FilterParseException {
		switch (symbol) {
		case OLDER: {
			expect(Token.OLDER);
			expect(Token.THAN);
			return FilterComparison.OLDER_THAN;
		}
		default:
			return _comparison();
		}
	}

	private FilterComparison comparisonAndOlderThan() throws FilterParseException {
		FilterComparison result = _comparisonAndOlderThan();
		if (result == null) {
			throw createException(true, Token.EQUAL, Token.NOT_EQUAL, Token.LESS, Token.LESS_OR_EQUAL, Token.GREATER,
					Token.GREATER_OR_EQUAL, Token.OLDER, Token.THAN);
		} else {
			return result;
		}
	}

	/**
	 * Consumes IS, then accepts NULL or NOT NULL; NOT must be followed directly by NULL.
	 */
	private FilterComparison comparisonNull() throws FilterParseException {
		expect(Token.IS);
		switch (symbol) {
		case NOT: {
			expect(Token.NOT);
			expect(Token.NULL);
			return FilterComparison.IS_NOT_NULL;
		}
		case NULL: {
			expect(Token.NULL);
			return FilterComparison.IS_NULL;
		}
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

	private Filter filterBoolean() throws FilterParseException {
		FilterField field = (FilterField) expect(Token.FIELD_BOOLEAN);
		expect(Token.IS);
		boolean valBoolean = valueBoolean();
		return new BooleanFilter(field, valBoolean);
	}

	private String valueString() throws FilterParseException {
		String value = (String) expect(Token.STRING);
		return value;
	}

	private Filter filterString() throws FilterParseException {
		// After the field comes either an IS null test or an operator plus a quoted string.
		FilterField field = (FilterField) expect(Token.FIELD_STRING);
		if (symbol == Token.IS) {
			FilterComparison c = comparisonNull();
			return new StringFilter(field, c);

		} else {
			FilterComparison c = comparisonAndLike();
			String string = valueString();

			boolean caseSensitive = false;
			boolean exactMatch = false;

			// Options are optional: Name LIKE "a" [CS, EM] sets both flags, [CS] only case
			// sensitivity. Each option arrives as a PROPERTY token, so an empty [] fails, and a
			// repeated name just sets the same flag again.
			if (symbol == Token.LSQPAR) {
				expect(Token.LSQPAR);

				do {
					String name = (String) expect(Token.PROPERTY);
					if ("CS".equals(name)) {
						caseSensitive = true;
					} else if ("EM".equals(name)) {
						exactMatch = true;
					} else {
						throw createException(false, "Unknown option: \"" + name
								+ "\". Available options are: CS or EM.");
					}
					// Leaves the closing bracket unconsumed so the expect after the loop takes it;
					// anything other than a comma or bracket here fails inside expect.
					if (symbol == Token.RSQPAR) {
						break;
					} else {
						expect(Token.COMMA);
					}
				} while (true);
				expect(Token.RSQPAR);
			}

			return new StringFilter(field, c, string, caseSensitive, exactMatch);
		}
	}

	/**
	 * The first and most detailed of the accepted date patterns, also reachable from elsewhere in
	 * the package.
	 */
	static DateFormat createDateFormatDefault() {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	}

	/**
	 * Tried longest first: DateFormat.parse does not require the whole string to be consumed, so
	 * with the date-only pattern first, 01.02.2020 10:30:00 would parse and lose its time. A value
	 * with hours and minutes only fails the first pattern and matches the second.
	 */
	private final DateFormat[] mDateFormats = new DateFormat[] {
			createDateFormatDefault(), new SimpleDateFormat("dd.MM.yyyy HH:mm"),
			new SimpleDateFormat("dd.MM.yyyy") };

	/**
	 * Each format's ParseException is ignored so the next pattern gets a try; only when all three
	 * fail is an error raised, pointing at the date string just consumed.
	 */
	private Date valueDate() throws FilterParseException {
		String dateString = valueString();
		for (final DateFormat dateFormat : mDateFormats) {
			try {
				Date result = dateFormat.parse(dateString);
				return result;
			} catch (ParseException e) {
			}
		}

		throw createException(true, "Invalid date format.");
	}

	private int valueInt() throws FilterParseException {
		Number number = (Number) expect(Token.NUMBER);
		return number.intValue();
	}

	private long valueLong() throws FilterParseException {
		Number number = (Number) expect(Token.NUMBER);
		return number.longValue();
	}

	private Filter filterDate() throws FilterParseException {
		FilterField field = (FilterField) expect(Token.FIELD_DATE);
		if (symbol == Token.IS) {
			FilterComparison c = comparisonNull();
			return new DateFilter(field, c);
		}

		FilterComparison c = comparisonAndOlderThan();
		if (FilterComparison.OLDER_THAN.equals(c)) {
			// With OLDER THAN the operand is a whole number of days, e.g. DateModified OLDER THAN
			// 30, passed as an Integer instead of a Date.
			int days = valueInt();
			return new DateFilter(field, c, Integer.valueOf(days));
		}

		Date date = valueDate();
		return new DateFilter(field, c, date);
	}

	private Filter filterDocumentType() throws FilterParseException {
		expect(Token.FIELD_DOCUMENT_TYPE);

		String value = valueString();
		DocumentType type;
		try {
			// The string must match a DocumentType constant name exactly; valueOf's
			// IllegalArgumentException becomes a parse error at the value token.
			type = DocumentType.valueOf(value);
		} catch (IllegalArgumentException e) {
			throw createException(true, "Unknown document type: \"" + value + "\".");
		}
		return new DocumentTypeFilter(type);
	}

	private Filter filterProperty() throws FilterParseException {
		// Property name, then an optional [IN] or [EX] mode; mode stays null when no bracket
		// follows.
		String propertyName = (String) expect(Token.PROPERTY);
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
				throw createException(false, "Unknown property option: \"" + symbol
						+ "\". Available options are: IN or EX.");
			}
			expect(Token.RSQPAR);
		}

		// An IN list needs at least one quoted value, e.g. IN ("red", "blue") gives a
		// PropertyMultiFilter over both strings.
		if (symbol == Token.IN) {
			expect(Token.IN);
			expect(Token.LPAR);

			String propertyValue = valueString();

			List<String> values = new ArrayList<String>();
			values.add(propertyValue);

			paramStringIn(values);

			expect(Token.RPAR);

			return new PropertyMultiFilter(propertyName, mode, values);

		} else if (symbol == Token.IS) {
			FilterComparison c = comparisonNull();
			return new PropertySimpleFilter(propertyName, mode, c);

		} else {
			// Uses the lenient variant so a missing operator can be reported with IN among the
			// expected tokens.
			FilterComparison c = _comparisonAndLike();

			if (c != null) {
				String propertyValue = valueString();
				return new PropertySimpleFilter(propertyName, mode, c, propertyValue);
			} else {
				throw createException(true, Token.EQUAL, Token.NOT_EQUAL, Token.LESS, Token.LESS_OR_EQUAL,
						Token.GREATER, Token.GREATER_OR_EQUAL, Token.LIKE, Token.NOT,
						Token.IN);
			}
		}
	}

	private Filter filterDocumentIdent() throws FilterParseException {
		expect(Token.FIELD_DOCUMENT_IDENT);

		// Identifiers are read as longs, either as an IN list of at least one number or after a
		// single EQUAL; other operators are rejected.
		if (symbol == Token.IN) {
			expect(Token.IN);
			expect(Token.LPAR);

			long id = valueLong();

			List<Long> values = new ArrayList<Long>();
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
	 * Recurses once per comma, so a list of n values nests n-1 calls; the closing parenthesis is
	 * left for the caller.
	 */
	private void paramStringIn(List<String> values) throws FilterParseException {
		if (symbol == Token.COMMA) {
			expect(Token.COMMA);

			String propertyValue = valueString();
			values.add(propertyValue);

			paramStringIn(values);
		}
	}

	private void paramLongIn(List<Long> values) throws FilterParseException {
		if (symbol == Token.COMMA) {
			expect(Token.COMMA);

			long id = valueLong();
			values.add(Long.valueOf(id));

			paramLongIn(values);
		}
	}

	/**
	 * Null until start has parsed an expression.
	 */
	public Filter getResult() {
		return mResult;
	}

	/**
	 * With failPreviousToken the scanner's previous token and its position are reported, for
	 * faults in a token already consumed; otherwise the current token is. An empty expected list
	 * gives an exception with the position only.
	 */
	private FilterParseException createException(boolean failPreviousToken, Token... expectedTokens) {
		final String text = mScanner.getText();

		final int position;
		final Token lastToken;

		if (failPreviousToken) {
			position = mScanner.getPreviousTokenPosition();
			lastToken = mScanner.getPreviousToken();
		} else {
			position = mScanner.getTokenPosition();
			lastToken = mScanner.getToken();
		}

		if (expectedTokens == null || expectedTokens.length == 0) {
			return new FilterParseException(text, position);
		} else {
			return new FilterParseException(text, position, lastToken, expectedTokens);
		}
	}

	/**
	 * Same choice of position as above, but carries a free-text message instead of expected
	 * tokens.
	 */
	private FilterParseException createException(boolean failPreviousToken, String errorMessage) {
		final String text = mScanner.getText();

		final int position;
		final Token lastToken;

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
