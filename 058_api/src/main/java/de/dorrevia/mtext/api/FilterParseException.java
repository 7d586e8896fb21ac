/*
 * Describes a failed filter parse: the full filter text, a character offset into it, and either a
 * free-text message or the token found together with the tokens that were acceptable. toString
 * renders the text with a caret under the offset and appends the message or the token details.
 */
package de.dorrevia.mtext.api;

import de.dorrevia.mtext.util.StringUtilities;

public class FilterParseException extends MTextException {
	private final String mFilter;
	private final int mTextPosition;

	private final Token mLastToken;
	/**
	 * Not final because each constructor fills only one of mExpectedTokens and mErrorMessage; the
	 * other stays null.
	 */
	private Token[] mExpectedTokens;
	private String mErrorMessage;

	public FilterParseException(String filter, int textPosition) {
		// The casts select the message constructor, so token and message are both null and
		// toString prints only the caret line.
		this(filter, textPosition, (Token) null, (String) null);
	}

	FilterParseException(String filter, int textPosition, Token lastToken, Token... expectedTokens) {
		mFilter = filter;
		mTextPosition = textPosition;
		mLastToken = lastToken;
		mExpectedTokens = expectedTokens;
	}

	FilterParseException(String filter, int textPosition, Token lastToken, String errorMessage) {
		mFilter = filter;
		mTextPosition = textPosition;
		mLastToken = lastToken;
		mErrorMessage = errorMessage;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		String prefix = "FilterError: \"";
		result.append(prefix);
		result.append(mFilter);
		result.append("\"");
		result.append('\n');
		// The padding width is the 14-character prefix plus the offset, so the caret lines up
		// under the offending character of the quoted text; e.g. offset 3 gives a width of 17.
		result.append(StringUtilities.fillToLength("", prefix.length() + mTextPosition, ' '));
		result.append('^');

		// A message takes precedence; the token details are shown only when there is no message
		// and at least one expected token.
		if (mErrorMessage != null) {
			result.append('\n');
			result.append(mErrorMessage);
		} else {
			if (mExpectedTokens != null && mExpectedTokens.length > 0) {
				result.append('\n');
				result.append("actual token: ").append(mLastToken).append(" (position:").append(mTextPosition)
						.append(')');
				result.append(", expected tokens: [");
				final int sizei = mExpectedTokens.length;
				for (int i = 0; i < sizei; i++) {
					final Token token = mExpectedTokens[i];
					if (i > 0) {
						result.append(',');
					}
					result.append(token);
				}
				result.append("]");
			}
		}
		return result.toString();
	}

	/**
	 * Return the filter with the error.
	 * 
	 * @return the filter string.
	 */
	public String getFilter() {
		return mFilter;
	}

	/**
	 * Return the error position within the filter.
	 * 
	 * @return the position.
	 */
	public int getPosition() {
		return mTextPosition;
	}
}
