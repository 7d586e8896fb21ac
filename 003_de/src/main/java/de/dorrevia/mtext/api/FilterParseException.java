/*
 * Holds the filter text, the character position of a parse failure, and either a free message or
 * the actual and expected tokens. toString prints the text with a caret under the failing
 * position, then the message or the token details.
 */
package de.dorrevia.mtext.api;

import de.dorrevia.mtext.util.StringUtilities;

public class FilterParseException extends MTextException {

    private final String mFilter;
    private final int mTextPosition;

    private final Token mLastToken;
    /**
     * Each constructor sets either the expected tokens or the message and leaves the other null.
     */
    private Token[] mExpectedTokens;
    private String mErrorMessage;

    /**
     * The casts select the message constructor with both values null, so toString prints only the
     * text and caret.
     */
    public FilterParseException(String filter, int textPosition) {
    	this(filter, textPosition, (Token)null, (String)null);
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

        // The padding is the prefix length (14) plus the position; for position 3, that is 17
        // spaces, which puts the caret under the fourth character of the filter.
        result.append(StringUtilities.fillToLength("", prefix.length() + mTextPosition, ' '));
        result.append('^');
        
        // A message takes precedence over the expected tokens.
        if (mErrorMessage != null) {
            result.append('\n');
        	result.append(mErrorMessage);
        } else if (mExpectedTokens != null && mExpectedTokens.length > 0) {
            result.append('\n');
            result.append("actual token: ").append(mLastToken).append(" (position:").append(mTextPosition).append(')');
            result.append(", expected tokens: [");
            int i = 0, sizei = mExpectedTokens.length;
            for (; i<sizei; i++) {
            	Token token = mExpectedTokens[i];
            	if (i > 0) {
            		result.append(',');
            	}
            	result.append(token);
            }
            result.append("]");
        }

        return result.toString();
    }

    public String getFilter() {
		return mFilter;
	}

    public int getPosition() {
		return mTextPosition;
	}
}
