/*
 * Holds the settings for turning numbers into text and back. These settings are plain or currency
 * type, whether separators and symbol come from the language or from the fields, the explicit
 * separators, the currency symbol and its placement, fractional digits and leading zeros. Format
 * and parse both fetch the shared number formatter from DataUtils on each call and hand it these
 * settings. They use the language's values only when locale use is set and a language is given.
 * Parse first strips text prefix, suffix and currency symbol from the input, then lets the
 * formatter read the digits.
 */
package de.dorrevia.mtext.tonic.data.format;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.utils.DataUtils;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class NumberValueFormat extends AbstractTextValueFormat<Number> {

	/**
	 * Selects whether format and parse add or strip a currency symbol; only CURRENCY does.
	 */
	public enum NumberValueFormatType {
		NUMBER, CURRENCY
	}

	public enum CurrencyFormatType {
		BEFORE, BEFORE_WITH_SPACE, AFTER, AFTER_WITH_SPACE;

		public String format(String currencySymbol, String numberFormatted) {
			switch (this) {
			case BEFORE:
				return currencySymbol + numberFormatted;
			case BEFORE_WITH_SPACE:
				return currencySymbol + "\u00A0" + numberFormatted;
			case AFTER:
				return numberFormatted + currencySymbol;
			case AFTER_WITH_SPACE:
				return numberFormatted + "\u00A0" + currencySymbol;
			default:
				return "";
			}
		}
	}

	private NumberValueFormatType mType = NumberValueFormatType.NUMBER;
	/**
	 * When true and a language is given, format and parse take separators and currency symbol from
	 * that language instead of the fields below.
	 */
	private boolean mUseLocaleSettings;
	private char mDecimalSeparator;
	private char mThousandSeparator;
	private String mCurrencySymbol;
	private CurrencyFormatType mCurrencyFormatType = CurrencyFormatType.BEFORE_WITH_SPACE;
	private int mFractionalDigits;
	private int mLeadingZeros;

	/**
	 * A plain number format that follows the language, with empty prefix, suffix and symbol,
	 * fractional digits -1 and one leading zero; the formatter decides what -1 means.
	 */
	public NumberValueFormat() {
		this(null, "", "", NumberValueFormatType.NUMBER, true, '\0', '\0', "", CurrencyFormatType.BEFORE_WITH_SPACE, -1, 1);
	}

	/**
	 * Copies each setting of this class; prefix and suffix are set again after the base copy.
	 */
	protected NumberValueFormat(NumberValueFormat other) {
		super(other);
		mType = other.mType;
		mCurrencySymbol = other.mCurrencySymbol;
		mCurrencyFormatType = other.mCurrencyFormatType;
		mFractionalDigits = other.mFractionalDigits;
		mDecimalSeparator = other.mDecimalSeparator;
		mLeadingZeros = other.mLeadingZeros;
		mThousandSeparator = other.mThousandSeparator;
		mUseLocaleSettings = other.mUseLocaleSettings;
		mTextPrefix = other.mTextPrefix;
		mTextSuffix = other.mTextSuffix;
	}

	/**
	 * A null argument leaves the field at its initial value (NUMBER, false, '\0',
	 * BEFORE_WITH_SPACE, 0), but currencySymbol is stored even when null, and getCurrencySymbol
	 * later reads that as empty.
	 */
	public NumberValueFormat(Script scriptObject, String textPrefix, String textSuffix, NumberValueFormatType type, Boolean useLocaleSettings,
			Character decimalSeparator, Character thousandSeparator, String currencySymbol, CurrencyFormatType currencyFormatType,
			Integer fractionalDigits, Integer leadingZeroes) {
		super(scriptObject, textPrefix, textSuffix);
		if (type != null) {
			mType = type;
		}
		if (useLocaleSettings != null) {
			mUseLocaleSettings = useLocaleSettings;
		}
		if (decimalSeparator != null) {
			mDecimalSeparator = decimalSeparator;
		}
		if (thousandSeparator != null) {
			mThousandSeparator = thousandSeparator;
		}
		mCurrencySymbol = currencySymbol;
		if (currencyFormatType != null) {
			mCurrencyFormatType = currencyFormatType;
		}
		if (fractionalDigits != null) {
			mFractionalDigits = fractionalDigits;
		}
		if (leadingZeroes != null) {
			mLeadingZeros = leadingZeroes;
		}
	}

	@Attribute(name = "decimal-separator")
	public char getDecimalSeparator() {
		return mDecimalSeparator;
	}

	@Attribute(name = "thousand-separator")
	public char getThousandSeparator() {
		return mThousandSeparator;
	}

	@Attribute(name = "use-current-locale")
	public boolean isUseLocaleSettings() {
		return mUseLocaleSettings;
	}

	/**
	 * Starts from the formatter's default for lang and switches locale lookup off, so later parse
	 * and format calls use the stored separators and symbol rather than asking the language again.
	 */
	public static NumberValueFormat createInputDefault(Language lang) {
		NumberValueFormat result = createDefault(lang);
		result.mUseLocaleSettings = false;
		return result;
	}

	/**
	 * Same default with locale lookup switched on, so each format or parse call takes separators
	 * and symbol from the language passed to it.
	 */
	public static NumberValueFormat createOutputDefault(Language lang) {
		NumberValueFormat result = createDefault(lang);
		result.mUseLocaleSettings = true;
		return result;
	}

	/**
	 * Delegates to the shared formatter; parse also calls this to read a language's separators.
	 */
	private static NumberValueFormat createDefault(Language lang) {
		INumberValueFormatter numberFormatter = DataUtils.getNumberFormatter();
		return numberFormatter.createDefaultFormat(lang);
	}

	@Override
	public NumberValueFormat clone() {
		NumberValueFormat result = new NumberValueFormat(this);
		return result;
	}

	@Attribute(name = "formatting-type")
	public NumberValueFormatType getType() {
		return mType;
	}

	public void setType(NumberValueFormatType type) {
		mType = type;
	}

	@Attribute(name = "currency-symbol")
	public String getCurrencySymbol() {
		return mCurrencySymbol == null ? "" : mCurrencySymbol;
	}

	public void setCurrencySymbol(String currencySymbol) {
		mCurrencySymbol = currencySymbol;
	}

	/**
	 * Returns the symbol parse must strip: empty unless the type is CURRENCY; with locale lookup
	 * and a language, it is what the formatter makes of an empty amount in that language, which
	 * parse then trims; otherwise the stored symbol, with null read as empty.
	 */
	private String getCurrencySymbol(Language language) {
		if (!NumberValueFormatType.CURRENCY.equals(getType())) {
			return "";
		}
		if (isUseLocaleSettings() && language != null) {
			INumberValueFormatter numberFormatter = DataUtils.getNumberFormatter();
			return numberFormatter.formatCurrency("", language);
		}
		String result = getCurrencySymbol();
		return result == null ? "" : result;
	}

	@Attribute(name = "fractional-digits")
	public int getFractionalDigits() {
		return mFractionalDigits;
	}

	public void setFractionalDigits(int fractionalDigits) {
		mFractionalDigits = fractionalDigits;
	}

	@Attribute(name = "leading-zeros")
	public int getLeadingZeros() {
		return mLeadingZeros;
	}

	public void setLeadingZeroes(int leadingZeroes) {
		mLeadingZeros = leadingZeroes;
	}

	public void setUseLocaleSettings(boolean useLocaleSettings) {
		mUseLocaleSettings = useLocaleSettings;
	}

	public void setDecimalSeparator(char decimalSeparator) {
		mDecimalSeparator = decimalSeparator;
	}

	public void setThousandSeparator(char thousandSeparator) {
		mThousandSeparator = thousandSeparator;
	}

	@Attribute(name = "currency-format")
	public CurrencyFormatType getCurrencyFormatType() {
		return mCurrencyFormatType;
	}

	public void setCurrencyFormatType(CurrencyFormatType currencyFormatType) {
		mCurrencyFormatType = currencyFormatType;
	}

	@Override
	public int hashCode() {
		// Mixes the fields equals compares plus prefix and suffix; 1231 and 1237 are the values
		// Boolean.hashCode uses for true and false.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((mCurrencyFormatType == null) ? 0 : mCurrencyFormatType.hashCode());
		result = prime * result + ((mCurrencySymbol == null) ? 0 : mCurrencySymbol.hashCode());
		result = prime * result + mFractionalDigits;
		result = prime * result + mDecimalSeparator;
		result = prime * result + mLeadingZeros;
		result = prime * result + mThousandSeparator;
		result = prime * result + ((mType == null) ? 0 : mType.hashCode());
		result = prime * result + (mUseLocaleSettings ? 1231 : 1237);
		result = prime * result + ((mTextPrefix == null) ? 0 : mTextPrefix.hashCode());
		result = prime * result + ((mTextSuffix == null) ? 0 : mTextSuffix.hashCode());
		return result;
	}

	private String trim(String value) {
		int start = 0;
		int len = value.length();
		for (; start < len; start++) {
			char c = value.charAt(start);
			if (c <= ' ' || c == '\u00A0') {
				continue;
			}
			break;
		}
		for (; start < len; len--) {
			char c = value.charAt(len - 1);
			if (c <= ' ' || c == '\u00A0') {
				continue;
			}
			break;
		}
		return (start > 0 || len < value.length()) ? value.substring(start, len) : value;
	}

	@Override
	public ParseResult<Number> parse(String value, Language language) {
		// The prefix is trimmed with String.trim before matching, so a prefix "Total: " matches
		// "Total:5" and leaves "5"; the remainder is trimmed of blanks and no-break spaces.
		String textPrefix = getTextPrefix();
		if (!Utils.isEmpty(textPrefix)) {
			textPrefix = textPrefix.trim();
			if (value.startsWith(textPrefix)) {
				value = trim(value.substring(textPrefix.length()));
			}
		}
		String textSuffix = getTextSuffix();
		if (!Utils.isEmpty(textSuffix)) {
			textSuffix = textSuffix.trim();
			if (value.endsWith(textSuffix)) {
				value = trim(value.substring(0, value.length() - textSuffix.length()));
			}
		}
		// The symbol is removed from the front if present, otherwise from the back; for example
		// with symbol "EUR" the value "12,50 EUR" becomes "12,50".
		String currencySymbol = getCurrencySymbol(language);
		if (currencySymbol.length() > 0) {
			currencySymbol = trim(currencySymbol);
			if (value.startsWith(currencySymbol)) {
				// Remove front currency symbol
				value = trim(value.substring(currencySymbol.length()));
			} else if (value.endsWith(currencySymbol)) {
				// Remove back currency symbol
				value = trim(value.substring(0, value.length() - currencySymbol.length()));
			}
		}
		INumberValueFormatter numberFormatter = DataUtils.getNumberFormatter();
		try {
			char decimalSeparator, thousandSeparator;
			// Language separators come from a newly created default format for that language on
			// every call.
			if (language != null && isUseLocaleSettings()) {
				NumberValueFormat languageDefault = createDefault(language);
				decimalSeparator = languageDefault.getDecimalSeparator();
				thousandSeparator = languageDefault.getThousandSeparator();
			} else {
				decimalSeparator = getDecimalSeparator();
				thousandSeparator = getThousandSeparator();
			}
			Number result = numberFormatter.parse(value, decimalSeparator, thousandSeparator, language);
			return new ParseResult<Number>(result);
		} catch (NumberFormatException e) {
			return new ErrorParseResult<Number>(value);
		}
	}

	@Override
	public String format(Object value, Language lang) {
		// Null stays null, and a computed format returns the value's own text, skipping separators
		// and the base format.
		if (value == null) {
			return null;
		}
		if (isComputed()) {
			return value.toString();
		}
		String result;
		if (value instanceof Number) {
			Number number = (Number) value;
			boolean formatAsCurrency = NumberValueFormatType.CURRENCY.equals(getType());
			INumberValueFormatter numberFormatter = DataUtils.getNumberFormatter();
			// With locale lookup the formatter applies the language's separators and currency
			// placement; otherwise it uses the stored separators, then the stored symbol placed by
			// getCurrencyFormatType.
			if (isUseLocaleSettings() && lang != null) {
				result = numberFormatter.format(number, lang, getFractionalDigits(), getLeadingZeros());
				if (formatAsCurrency) {
					result = numberFormatter.formatCurrency(result, lang);
				}
			} else {
				result = numberFormatter.format(number, getDecimalSeparator(), getThousandSeparator(), getFractionalDigits(), getLeadingZeros(),
						lang);
				if (formatAsCurrency) {
					result = numberFormatter.formatCurrency(result, getCurrencyFormatType(), getCurrencySymbol());
				}
			}
		} else {
			// TODO is this correct in any case?!
			result = value.toString();
		}
		// Both branches end here so the base format receives the finished number text.
		return super.format(result, lang);
	}

	@Override
	public boolean equals(Object obj) {
		// Base settings are compared first; then every field of this class is compared, with
		// null-safe checks for symbol and placement.
		if (!super.equals(obj)) {
			return false;
		}
		if (!(obj instanceof NumberValueFormat)) {
			return false;
		}
		NumberValueFormat other = (NumberValueFormat) obj;
		return mType.equals(other.mType) && mUseLocaleSettings == other.mUseLocaleSettings && mDecimalSeparator == other.mDecimalSeparator
				&& mThousandSeparator == other.mThousandSeparator
				&& (mCurrencySymbol == null && other.mCurrencySymbol == null || mCurrencySymbol != null && mCurrencySymbol.equals(other.mCurrencySymbol))
				&& (mCurrencyFormatType == null && other.mCurrencyFormatType == null || mCurrencyFormatType != null && mCurrencyFormatType
						.equals(other.mCurrencyFormatType)) && mFractionalDigits == other.mFractionalDigits
				&& mLeadingZeros == other.mLeadingZeros;
	}
}
