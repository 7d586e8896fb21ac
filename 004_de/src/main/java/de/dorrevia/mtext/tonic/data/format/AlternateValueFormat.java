package de.dorrevia.mtext.tonic.data.format;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A value format implementation which holds a format for formatting values, a default format for
 * parsing and alternative formats that are tried for parsing if the default format fails.
 * 
 */
public class AlternateValueFormat<T> extends AbstractValueFormat<T> {
	private final AbstractValueFormat<T> mFormattingFormat;
	private final AbstractValueFormat<T> mDefaultFormat;
	private final AbstractValueFormat<T>[] mParsingAlternativeFormats;

	public AlternateValueFormat(Script scriptObject, AbstractValueFormat<T> formattingFormat,
			AbstractValueFormat<T> defaultFormat, Iterable<AbstractValueFormat<T>> abstractValueFormats) {
		super(scriptObject);

		mFormattingFormat = formattingFormat;
		mDefaultFormat = defaultFormat;

		// Copied into an array, so later changes to the passed iterable do not affect this format.
		List<AbstractValueFormat<T>> list = new ArrayList<AbstractValueFormat<T>>();
		for (AbstractValueFormat<T> abstractValueFormat : abstractValueFormats) {
			list.add(abstractValueFormat);
		}
		mParsingAlternativeFormats = list.toArray(new AbstractValueFormat[list.size()]);
	}

	@Override
	public ParseResult<T> parse(String value, Language language) {
		// The default format is tried first; alternatives are tried in order and the first success
		// wins. If all fail, the last alternative's error is returned, or the default's error when
		// there are no alternatives.
		ParseResult<T> result = mDefaultFormat.parse(value, language);
		// Try all alternates if default does not match. Return as soon as we have a value. Otherwise
		// the last error result is returned.
		if (result.isError()) {
			for (AbstractValueFormat<T> alternative : mParsingAlternativeFormats) {
				result = alternative.parse(value, language);
				if (!result.isError())
					return result;
			}
		}
		else
			return result;

		return result;
	}

	@Override
	public String format(Object value, Language lang) {
		// Formatting always goes to the formatting format; the default and alternative formats are
		// only used for parsing.
		return mFormattingFormat.format(value, lang);
	}

	@Override
	public AbstractValueFormat clone() {
		AbstractValueFormat[] alternatives = null;
		if (mParsingAlternativeFormats != null) {
			final int length = mParsingAlternativeFormats.length;
			alternatives = new AbstractValueFormat[length];
			for (int i = 0; i < length; i++) {
				// Sub-formats are cloned one by one, while the script object is shared with the
				// clone.
				alternatives[i] = mParsingAlternativeFormats[i].clone();
			}
		}

		List alternativesList = new ArrayList<>();
		alternativesList = Arrays.asList(alternatives);

		return new AlternateValueFormat<T>(mScript, mFormattingFormat.clone(), mDefaultFormat.clone(), alternativesList);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		AlternateValueFormat other = (AlternateValueFormat) obj;
		if (mDefaultFormat == null) {
			if (other.mDefaultFormat != null)
				return false;
		}
		else if (!mDefaultFormat.equals(other.mDefaultFormat))
			return false;
		if (mFormattingFormat == null) {
			if (other.mFormattingFormat != null)
				return false;
		}
		else if (!mFormattingFormat.equals(other.mFormattingFormat))
			return false;
		// Alternatives are compared element by element with equals, so their order matters.
		if (!Arrays.equals(mParsingAlternativeFormats, other.mParsingAlternativeFormats))
			return false;
		return true;
	}

	/**
	 * @return The default format to parse values with.
	 */
	public AbstractValueFormat<T> getDefaultFormat() {
		return mDefaultFormat;
	}

	/**
	 * @return The format to use for formatting.
	 */
	public AbstractValueFormat<T> getFormattingFormat() {
		return mFormattingFormat;
	}

	/**
	 * @return The formats to use for alternate parsing if default format does not work.
	 */
	public AbstractValueFormat<T>[] getParsingAlternativeFormats() {
		return mParsingAlternativeFormats;
	}

	public Iterable<AbstractValueFormat<T>> getAbstractValueFormats() {
		return Arrays.asList(getParsingAlternativeFormats());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((mDefaultFormat == null) ? 0 : mDefaultFormat.hashCode());
		result = prime * result + ((mFormattingFormat == null) ? 0 : mFormattingFormat.hashCode());
		// Arrays.hashCode matches the element-wise Arrays.equals used in equals.
		result = prime * result + Arrays.hashCode(mParsingAlternativeFormats);
		return result;
	}

}
