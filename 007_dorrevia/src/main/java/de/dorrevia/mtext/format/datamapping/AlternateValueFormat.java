package de.dorrevia.mtext.format.datamapping;

import java.util.Arrays;
import java.util.Locale;

/**
 * Value format using one format for formatting and a default format plus
 * alternative formats for parsing.
 *
 */
public class AlternateValueFormat extends AbstractValueFormat {
    private final AbstractValueFormat mFormattingFormat;
    private final AbstractValueFormat mDefaultFormat;
    private final AbstractValueFormat[] mParsingAlternativeFormats;

    public AlternateValueFormat(AbstractValueFormat formattingFormat, AbstractValueFormat defaultParseFormat, AbstractValueFormat...parsingAlternativeFormats) {
        mFormattingFormat = formattingFormat;
        mDefaultFormat = defaultParseFormat;
        mParsingAlternativeFormats = parsingAlternativeFormats;
    }

    /**
     * A format that cannot parse returns the same String instance it was given. The check uses ==,
     * so an equal but new string counts as parsed. The first alternative that returns another
     * object wins. With no alternatives, the default's result is returned.
     */
    public Object parse(String value) {
        Object result = mDefaultFormat.parse(value);
        if (result == value) {
            for (AbstractValueFormat alternative : mParsingAlternativeFormats) {
                result = alternative.parse(value);
                if (result != value)
                    break;
            }
        }
        return result;
    }

    /**
     * In the format step of this kind value format, the value is formatted as
     * configured at the embedded formatting format.
     */
    public String format(String value, Locale locale) {
        return mFormattingFormat.format(value, locale);
    }

    /**
     * Deep copy: all wrapped formats are cloned. A null alternatives array stays null. The escape
     * options and script of the base class are kept.
     */
    public AbstractValueFormat clone() {
        AbstractValueFormat[] alternatives;
        if (mParsingAlternativeFormats == null)
            alternatives = null;
        else {
            int length = mParsingAlternativeFormats.length;
            alternatives = new AbstractValueFormat[length];
            for (int i = 0; i < length; i++)
                alternatives[i] = mParsingAlternativeFormats[i].clone();
        }
        AlternateValueFormat result = new AlternateValueFormat(mFormattingFormat.clone(), mDefaultFormat.clone(), alternatives);
        result.mEscapeOptions = mEscapeOptions;
        result.mUseDefaultEscapeOptions = mUseDefaultEscapeOptions;
        result.mScript = mScript;
        return result;
    }

    /**
     * super.equals already requires the exact class. The alternatives are compared element by
     * element, in order.
     */
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof AlternateValueFormat))
            return false;
        AlternateValueFormat format = (AlternateValueFormat) obj;
        return mFormattingFormat.equals(format.mFormattingFormat) &&
                    mDefaultFormat.equals(format.mDefaultFormat) &&
                    Arrays.equals(mParsingAlternativeFormats, format.mParsingAlternativeFormats);
    }

    public AbstractValueFormat getDefaultFormat() {
        return mDefaultFormat;
    }

    public AbstractValueFormat getFormattingFormat() {
        return mFormattingFormat;
    }

    /**
     * Returns the internal array, so changes to it affect this format.
     */
    public AbstractValueFormat[] getParsingAlternativeFormats() {
        return mParsingAlternativeFormats;
    }
}
