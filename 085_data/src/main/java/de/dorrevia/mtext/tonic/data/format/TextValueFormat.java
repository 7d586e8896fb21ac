/*
 * Formats plain text values: parse hands the input back unchanged as a successful result, and the
 * escape options are only stored and exposed for other code to read.
 */
package de.dorrevia.mtext.tonic.data.format;

import de.dorrevia.mtext.tonic.data.EscapeOptions;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;

public class TextValueFormat extends AbstractTextValueFormat<String> {

	private final EscapeOptions mEscapeOptions;

	public TextValueFormat() {
		this(null, "", "", null);
	}

	public TextValueFormat(Script scriptObject, String textPrefix, String textSuffix, EscapeOptions escapeOptions) {
		super(scriptObject, textPrefix, textSuffix);
		mEscapeOptions = escapeOptions;
	}

	/**
	 * The copy shares the same EscapeOptions object, since only the reference is assigned.
	 */
	protected TextValueFormat(TextValueFormat other) {
		super(other);
		mTextPrefix = other.mTextPrefix;
		mTextSuffix = other.mTextSuffix;
		mEscapeOptions = other.mEscapeOptions;
	}

	public TextValueFormat(String textPrefix, String textSuffix) {
		this(textPrefix, textSuffix, null);
	}

	public TextValueFormat(String textPrefix, String textSuffix, EscapeOptions escapeOptions) {
		super(textPrefix, textSuffix);
		mEscapeOptions = escapeOptions;
	}

	public static TextValueFormat createDefault() {
		return new TextValueFormat();
	}

	/**
	 * No prefix or suffix is stripped here, and the result is always a success.
	 */
	@Override
	public ParseResult<String> parse(String value, Language language) {
		return new ParseResult<String>(value);
	}

	@Override
	public TextValueFormat clone() {
		TextValueFormat result = new TextValueFormat(this);
		return result;
	}

	public EscapeOptions getEscapeOptions() {
		return mEscapeOptions;
	}
}
