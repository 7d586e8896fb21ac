/*
 * Base for value formats that wrap the plain text of a value in optional prefix and suffix text.
 * format turns the value into a string with toString and adds the prefix in front and the suffix
 * behind, unless a script makes the format computed, in which case the bare toString result is
 * returned. Equality and hashing combine the base class script comparison with the prefix and
 * suffix.
 */
package de.dorrevia.mtext.tonic.data.format;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

/**
 * Abstract base class for {@link AbstractValueFormat} classes that can be prefixed and suffixed by
 * text.
 * 
 */
public abstract class AbstractTextValueFormat<T> extends AbstractValueFormat<T> {
	protected String mTextPrefix;
	protected String mTextSuffix;

	public AbstractTextValueFormat(Script scriptObject, String textPrefix, String textSuffix) {
		super(scriptObject);

		mTextPrefix = textPrefix;
		mTextSuffix = textSuffix;
	}

	public AbstractTextValueFormat(String textPrefix, String textSuffix) {
		mTextPrefix = textPrefix;
		mTextSuffix = textSuffix;
	}

	/**
	 * Copies only the script of the given format; prefix and suffix stay null until set.
	 */
	public AbstractTextValueFormat(AbstractValueFormat format) {
		super(format);
	}

	@Attribute(name = "text-prefix")
	public String getTextPrefix() {
		return mTextPrefix;
	}

	@Attribute(name = "text-suffix")
	public String getTextSuffix() {
		return mTextSuffix;
	}

	public void setTextPrefix(String textPrefix) {
		mTextPrefix = textPrefix;
	}

	public void setTextSuffix(String textSuffix) {
		mTextSuffix = textSuffix;
	}

	/**
	 * The value must not be null, since both paths call toString on it.
	 */
	@Override
	public String format(Object value, Language lang) {
		// Do not perform additional formatting for computed values:
		if (isComputed())
			return value.toString();

		String result = value.toString();

		// Always use prefix/suffix if not null and not empty:
		String s = getTextPrefix();
		// Example: prefix "EUR " and suffix null with value 5 give "EUR 5".
		if (!Utils.isEmpty(s)) 
			result = s + result;
		s = getTextSuffix();
		if (!Utils.isEmpty(s))
			result += s;

		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starting from the base hash folds in the script, so formats differing only in script
		// hash differently.
		int result = super.hashCode();
		result = prime * result + ((mTextPrefix == null) ? 0 : mTextPrefix.hashCode());
		result = prime * result + ((mTextSuffix == null) ? 0 : mTextSuffix.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// The base equals already requires the same runtime class and an equal script.
		if (!super.equals(obj))
			return false;

		if (!(obj instanceof AbstractTextValueFormat))
			return false;

		// Prefixes and suffixes match only when both are null or both are equal strings.
		AbstractTextValueFormat format = (AbstractTextValueFormat) obj;

		// Compare prefixes:
		if ((mTextPrefix == null && format.mTextPrefix == null)
				|| (mTextPrefix != null && mTextPrefix.equals(format.mTextPrefix))) {
			// NOOP
		}
		else
			return false;

		// Compare suffixes:
		if ((mTextSuffix == null && format.mTextSuffix == null)
				|| (mTextSuffix != null && mTextSuffix.equals(format.mTextSuffix))) {
			// NOOP
		}
		else
			return false;

		return true;
	}
}
