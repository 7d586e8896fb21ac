/*
 * Parses and formats booleans through two configurable texts, one for true and one for false.
 * parse compares the input case-insensitively with the true text first and then the false text,
 * returning a shared constant result or an error result. format maps a Boolean to one of the two
 * texts, while other objects or a computed format fall back to toString. Factory methods supply
 * "true"/"false" for input and settings and "X"/"" for output.
 */
package de.dorrevia.mtext.tonic.data.format;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.Objects;

public class BooleanValueFormat extends AbstractValueFormat<Boolean> {
	/**
	 * Shared results are returned from every successful parse; each holds only a final value, so
	 * reuse cannot leak state.
	 */
	private static final ParseResult<Boolean> PARSE_RESULT_TRUE = new ParseResult<Boolean>(Boolean.TRUE);
	private static final ParseResult<Boolean> PARSE_RESULT_FALSE = new ParseResult<Boolean>(Boolean.FALSE);

	private String mTrueValue;
	private String mFalseValue;

	public BooleanValueFormat(String trueValue, String falseValue) {
		mTrueValue = trueValue;
		mFalseValue = falseValue;
	}

	public BooleanValueFormat(Script scriptObject, String trueValue, String falseValue) {
		super(scriptObject);

		mTrueValue = trueValue;
		mFalseValue = falseValue;
	}

	/**
	 * Used by clone; copies the script reference and both texts.
	 */
	protected BooleanValueFormat(BooleanValueFormat format) {
		super(format);

		mTrueValue = format.mTrueValue;
		mFalseValue = format.mFalseValue;
	}

	@Attribute(name = "true-value")
	public String getTrueValue() {
		return mTrueValue;
	}

	@Attribute(name = "false-value")
	public String getFalseValue() {
		return mFalseValue;
	}

	public void setFalseValue(String falseValue) {
		mFalseValue = falseValue;
	}

	public void setTrueValue(String trueValue) {
		mTrueValue = trueValue;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((mFalseValue == null) ? 0 : mFalseValue.hashCode());
		result = prime * result + ((mTrueValue == null) ? 0 : mTrueValue.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;

		if (!(obj instanceof BooleanValueFormat))
			return false;

		BooleanValueFormat format = (BooleanValueFormat) obj;

		// Objects.equals counts two null texts as equal.
		if (Objects.equals(mTrueValue, format.mTrueValue)
				&& Objects.equals(mFalseValue, format.mFalseValue)) {
			// Successfully passed constraints:
		}
		else
			return false;

		return true;
	}

	/**
	 * Example: "TRUE" or "true" both parse to true with this format.
	 */
	public static BooleanValueFormat createInputDefault() {
		return new BooleanValueFormat(Boolean.TRUE.toString(), Boolean.FALSE.toString());
	}

	public static BooleanValueFormat createOutputDefault() {
		// Output default writes "X" for true and an empty string for false.
		return new BooleanValueFormat("X", "");
	}

	@Override
	public ParseResult<Boolean> parse(String value, Language language) {
		String trueValue = getTrueValue();
		String falseValue = getFalseValue();

		// When both texts are equal the true text wins because it is checked first; a null input
		// matches neither, since equalsIgnoreCase returns false for null, and yields an error.
		if (trueValue != null && trueValue.equalsIgnoreCase(value))
			return PARSE_RESULT_TRUE;

		if (falseValue != null && falseValue.equalsIgnoreCase(value))
			return PARSE_RESULT_FALSE;

		// The error result throws from getValue, so callers must check isError first.
		return new ErrorParseResult<>(value);
	}

	@Override
	public String format(Object value, Language lang) {
		// A null value yields null before the computed check is reached.
		if (value == null)
			return null;

		if (isComputed())
			return value.toString();

		// A non-Boolean such as the string "yes" is returned as is via toString.
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? getTrueValue() : getFalseValue();
		else
			return value.toString();
	}

	public static AbstractValueFormat createSettingsOutput() {
		return new BooleanValueFormat(Boolean.TRUE.toString(), Boolean.FALSE.toString());
	}

	@Override
	public AbstractValueFormat clone() {
		// The copy shares the script object with this format.
		BooleanValueFormat result = new BooleanValueFormat(this);

		return result;
	}

}
