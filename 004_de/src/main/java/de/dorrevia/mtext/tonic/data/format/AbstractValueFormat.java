package de.dorrevia.mtext.tonic.data.format;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;

/**
 * Abstract base class that defines how to parse/format data nodes of different types.
 * 
 */
public abstract class AbstractValueFormat<T> {
	/**
	 * Describes the result of a {@link #parse(String)} call.
	 * @param <T> The type to return as value.
	 */
	public static class ParseResult<T> {
		private final T mValue;

		public ParseResult(T value) {
			mValue = value;
		}

		/**
		 * @return The parsed value.
		 */
		public T getValue() {
			return mValue;
		}

		/**
		 * @return True if an error occurred parsing the input.
		 */
		public boolean isError() {
			return false;
		}

	}

	/**
	 * A specific parse result indicating a parse error.
	 */
	protected static class ErrorParseResult<T> extends ParseResult<T> {
		private final String mInput;

		public ErrorParseResult(String input) {
			super(null);
			mInput = input;
		}

		@Override
		public T getValue() {
			// Callers must check isError before reading the value of an error result.
			throw new IllegalStateException("Error parsing '" + mInput + "', no value available.");
		}

		@Override
		public boolean isError() {
			return true;
		}

	}

	// The optional script to be applied:
	protected Script mScript;

	public AbstractValueFormat() {
		this((Script)null);
	}

	public AbstractValueFormat(Script scriptObject) {
		mScript = scriptObject;
	}

	protected AbstractValueFormat(AbstractValueFormat format) {
		mScript = format.mScript;
	}

	/**
	 * Parses the input value into the result type T. This method will not throw an exception if a
	 * parse error occurred but will return a parse result that indicates an error instead.
	 * 
	 * @param value The value to parse.
	 * @return A parse result even if parsing was erroneous.
	 */
	public final ParseResult<T> parse(String value) {
		// Formats that need a language must handle a null language here.
		return parse(value, null);
	}

	/**
	 * Parses the input value into the result type T. This method will not throw an exception if a
	 * parse error occurred but will return a parse result that indicates an error instead.
	 * 
	 * @param value The value to parse.
	 * @param language The language to use if required.
	 * @return A parse result even if parsing was erroneous.
	 */
	public abstract ParseResult<T> parse(String value, Language language);

	/**
	 * Formats the given value of type T into a string according to this format.
	 * 
	 * @param value The value to format.
	 * @param lang The language to use if required.
	 * @return The formatted text.
	 */
	public abstract String format(Object value, Language lang);

	/**
	 * @return True if a non-empty script is set, i.e. the value is computed.
	 */
	public boolean isComputed() {
		// If a valid script is set:
		if (mScript != null && !mScript.isEmpty())
			return true;
		else
			return false;
	}

	/**
	 * @return The script text or null if no script applied.
	 */
	public String getScript() {
		return mScript == null ? null : mScript.getScript();
	}

	/**
	 * @return Direct access to {@link Script}. If only access to the script string is required, use
	 *         {@link #getScript()}. For parts that expect a {@link Script} this method could be
	 *         used.
	 */
	public Script getScriptObject() {
		return mScript;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the script is hashed here; subclasses add their own fields so hashCode stays
		// consistent with equals.
		result = prime * result + ((mScript == null) ? 0 : mScript.hashCode());
		return result;
	}

	@Override
	public abstract AbstractValueFormat clone();

	/**
	 * @param script The script to apply.
	 */
	public void setScript(String script) {
		// An empty string is treated the same as null.
		if (script != null && script.isEmpty())
			script = null;
		
		mScript = Script.fromString(script);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison: formats of different subclasses are never equal, even with equal
		// fields.
		if (getClass() != obj.getClass())
			return false;
		AbstractValueFormat other = (AbstractValueFormat) obj;
		if (mScript == null) {
			if (other.mScript != null)
				return false;
		}
		else if (!mScript.equals(other.mScript))
			return false;
		return true;
	}

}
