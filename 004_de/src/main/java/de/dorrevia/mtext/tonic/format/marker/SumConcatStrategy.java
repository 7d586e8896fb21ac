/*
 * Sums a sequence of text values into one total kept as a BigDecimal. The static create method
 * chooses the plain numeric summer or, for date input formats, a nested subclass that treats each
 * date as a duration from a zero point built from the input pattern. For both, append converts
 * each value and adds it to the running total, and getResult renders that total. The subclass
 * overrides only convert and getResult and reuses the shared total.
 */
package de.dorrevia.mtext.tonic.format.marker;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;

import java.math.BigDecimal;
import java.util.Date;

public class SumConcatStrategy implements ConcatStrategy {
    final AbstractValueFormat mInputFormat;
    final AbstractValueFormat mOutputFormat;
    final Language mLanguage;
    /**
     * Null until the first append; getResult treats null as zero.
     */
    private BigDecimal mValue;

    public static ConcatStrategy create(AbstractValueFormat inputFormat, AbstractValueFormat outputFormat, Language language) throws FormatterException {
        if (inputFormat instanceof DateValueFormat) {
            // An output format that is not a date format is replaced by the input format, because
            // the date subclass reads its result pattern from a DateValueFormat.
            DateValueFormat outFmt = outputFormat instanceof DateValueFormat ? (DateValueFormat)outputFormat : (DateValueFormat)inputFormat;
            return new DateSumConcatStrategy((DateValueFormat)inputFormat, outFmt, language);
        }
        return new SumConcatStrategy(inputFormat, outputFormat, language);
    }

    SumConcatStrategy(AbstractValueFormat inputFormat, AbstractValueFormat outputFormat, Language language) {
        mInputFormat = inputFormat;
        mOutputFormat = outputFormat;
        mLanguage = language;
    }

    @Override
    public void append(String value, int index, int count) throws FormatterException {
        BigDecimal d = convert(value);
        if (mValue == null) {
            mValue = d;
        } else {
            mValue = mValue.add(d);
        }
    }

    public BigDecimal getValue() {
        return mValue;
    }

    /**
     * With an input format, blank text counts as 0 only for number formats; anything else must
     * parse to a Number, or a FormatterException is thrown. Long values convert exactly; other
     * numbers go through their string form, so a Double 0.1 becomes 0.1 rather than its binary
     * expansion. Without an input format, text that is not a plain decimal counts as zero instead
     * of failing.
     */
    BigDecimal convert(String value) throws FormatterException {
        if (mInputFormat != null) {
            Object parsedValue = null;
            boolean isError;
            if (mInputFormat instanceof NumberValueFormat && value.trim().isEmpty()) {
                parsedValue = 0L;
                isError = false;
            } else {
                AbstractValueFormat.ParseResult parse = mInputFormat.parse(value, mLanguage);
                isError = parse.isError();
                if (!isError) {
                    parsedValue = parse.getValue();
                }
            }
            if (!isError && parsedValue instanceof Number n) {
                if (n instanceof Long) {
                    return BigDecimal.valueOf(n.longValue());
                }
                return new BigDecimal(n.toString());
            }
            throw new FormatterException("Value '" + value + "' is not in the expected format.");
        }
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    @Override
    public String getResult() {
        // The scale of the total decides the type handed on: 3 + 4 has scale 0 and becomes the
        // long 7, while 1.50 + 2.50 = 4.00 has scale 2 and becomes the double 4.0.
        Number n;
        if (mValue == null) {
            n = 0;
        } else if (mValue.scale() == 0) {
            n = mValue.longValue();
        } else {
            n = mValue.doubleValue();
        }
        if (mOutputFormat != null) {
            if (mOutputFormat instanceof DateValueFormat) {
                Date tz = new Date(n.longValue());
                // getTimezoneOffset is in minutes, so the factor 60000 gives milliseconds. At
                // UTC+1 the offset is -60 and the sum moves back by 3,600,000 ms, using the offset
                // in effect at the summed time.
                return mOutputFormat.format(new Date(n.longValue() + 60000 * tz.getTimezoneOffset()), mLanguage);
            }
            return mOutputFormat.format(n, mLanguage);
        }
        return String.valueOf(n);
    }

    /**
     * Treats dates as durations: each value becomes milliseconds since the zero time, the base
     * class sums these, and the total is spelled out in the output pattern. Months count as 30
     * days and years as 365 days.
     */
    private static class DateSumConcatStrategy extends SumConcatStrategy {
        private static final long SECOND = 1000;
        private static final long MINUTE = SECOND * 60;
        private static final long HOUR = MINUTE * 60;
        private static final long DAY = HOUR * 24;
        private static final long MONTH = DAY * 30;
        private static final long WEEK = DAY * 7;
        private static final long YEAR = DAY * 365;
        private final long mZeroTime;

        /**
         * Builds a zero string from the input pattern and parses it to get the zero time. Quoted
         * text is copied literally, and an adjacent pair of quotes yields one quote. Each date
         * letter in the first list becomes the digit 0, other letters are dropped and non-letters
         * are kept, so HH:mm gives 00:00. A letter from the second list, or a zero string that
         * fails to parse, makes the pattern unusable.
         */
        DateSumConcatStrategy(DateValueFormat inputFormat, DateValueFormat outputFormat, Language language) throws FormatterException {
            super(inputFormat, outputFormat, language);
            String formatPattern = inputFormat.getDateFormat(language);
            StringBuilder value = new StringBuilder(formatPattern.length());
            boolean appos = false, emptyAppos = false;
            for (int i=0; i<formatPattern.length(); i++) {
                char c = formatPattern.charAt(i);
                if (appos) {
                    if (c == '\'') {
                        if (emptyAppos) {
                            value.append('\'');
                        }
                        appos = false;
                    } else {
                        value.append(c);
                        emptyAppos = false;
                    }
                } else {
                    switch (c) {
                        case '\'':
                            appos = true;
                            emptyAppos = true;
                            break;
                        // @format:off
                        case 'Y': case 'd': case 'm': case 'y': case 'w': case 'D': case 'M': case 'H': case 'S': case 's':
                            value.append('0');
                            break;
                        case 'G': case 'u': case 'K': case 'h': case 'k': case 'a': case 'E': case 'X': case 'Z':
                        case 'W': case 'F': case 'z':
                        // @format:on
                            throw new FormatterException(formatPattern + " cannot be used in retrieve marker input format");
                        default:
                            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
                                value.append(c);
                            }
                    }
                }
            }
            AbstractValueFormat.ParseResult<Date> parseResult = inputFormat.parse(value.toString(), mLanguage);
            if (parseResult.isError()) {
                throw new FormatterException(formatPattern + " cannot be used in retrieve marker input format");
            }
            Date zero = parseResult.getValue();
            mZeroTime = zero.getTime();
        }

        @Override
        BigDecimal convert(String value) {
            AbstractValueFormat.ParseResult parse = mInputFormat.parse(value, mLanguage);
            if (parse.isError() || !(parse.getValue() instanceof Date) || !(parse.getValue() instanceof Date)) {
                return BigDecimal.ZERO;
            }
            long time = ((Date)parse.getValue()).getTime();
            time -= mZeroTime;
            return BigDecimal.valueOf(time);
        }

        @Override
        public String getResult() {
            // Units are consumed from largest to smallest. Each letter present in the output
            // pattern takes as many whole units as fit and leaves the remainder for smaller ones,
            // while absent letters leave the total untouched. With HH:mm and 5,400,000 ms, H gets
            // 1 and leaves 1,800,000, then m gets 30, giving 01:30; with mm alone the same total
            // prints 90.
            BigDecimal value = getValue();
            long n = value == null ? 0 : value.longValue();
            String formatPattern = ((DateValueFormat)mOutputFormat).getDateFormat(mLanguage);
            StringBuilder result = new StringBuilder(formatPattern);
            n = replaceInResult(result, 'y', YEAR, n);
            n = replaceInResult(result, 'Y', YEAR, n);
            n = replaceInResult(result, 'M', MONTH, n);
            n = replaceInResult(result, 'w', WEEK, n);
            n = replaceInResult(result, 'D', DAY, n);
            n = replaceInResult(result, 'd', DAY, n);
            n = replaceInResult(result, 'M', MONTH, n);
            n = replaceInResult(result, 'H', HOUR, n);
            n = replaceInResult(result, 'h', HOUR, n);
            n = replaceInResult(result, 'm', MINUTE, n);
            n = replaceInResult(result, 's', SECOND, n);
            n = replaceInResult(result, 'S', 1, n);
            trimAppos(result);
            return result.toString();
        }

        /**
         * An opening quote is always deleted, and a closing quote only when text came before it,
         * so 'h' becomes h and an empty pair leaves one quote.
         */
        private void trimAppos(StringBuilder result) {
            boolean appos = false, textInAppos = false;
            for (int i=0; i<result.length(); i++) {
                char c = result.charAt(i);
                if (appos) {
                    if (c == '\'') {
                        if (textInAppos) {
                            result.delete(i, i+1);
                            // Step back so the character that moved into position i is examined
                            // next.
                            i--;
                        }
                        appos = false;
                    } else {
                        textInAppos = true; // i.e. schon was in Appos
                    }
                } else {
                    if (c == '\'') {
                        result.delete(i, i+1);
                        i--;
                        appos = true;
                        textInAppos = false;
                    }
                }
            }
        }

        /**
         * Replaces every unquoted run of the letter with value / magnitude, left-padded with zeros
         * to the run length but never truncated: 5 in HH gives 05, and 125 in HH stays 125. Each
         * run of the letter gets the same number.
         */
        private long replaceInResult(StringBuilder result, char replace, long magnitude, long value) {
            long set = value / magnitude;
            boolean appos = false, found = false;
            for (int i=0; i<result.length(); i++) {
                char c = result.charAt(i);
                if (appos) {
                    if (c == '\'') {
                        appos = false;
                    }
                } else {
                    if (c == '\'') {
                        appos = true;
                    } else if (c == replace) {
                        int j = i;
                        while (j < result.length() && result.charAt(j) == c) {
                            j++;
                        }
                        int cnt = j - i;
                        String setString = String.valueOf(set);
                        result.delete(i, i+cnt);
                        // pad with leading zeros up to the length of the pattern letter run
                        int addZeros = cnt - setString.length();
                        if (addZeros < 0) {
                            addZeros = 0;
                        }
                        for (j=0; j<addZeros; j++) {
                            result.insert(i, 0);
                        }
                        result.insert(i+addZeros, setString);
                        // Skip past the inserted digits so they are not scanned again; the loop
                        // increment supplies the final step.
                        i = i + addZeros + setString.length() - 1;
                        found = true;
                    }
                }
            }
            // The remainder goes to smaller units only when the letter occurred; otherwise the
            // whole value passes on unchanged.
            return found ? value - (value / magnitude * magnitude) : value;
        }
    }
}
