/*
 * Adds up appended values as exact BigDecimal amounts and renders the total through an optional
 * output format. The static create method routes date input formats to a nested subclass. That
 * subclass turns each date into milliseconds past a zero point derived from the input pattern. It
 * prints the summed duration by filling the output pattern's letters with whole counts of years,
 * months, weeks, days, hours, minutes, seconds and milliseconds. Both classes share the same
 * append: convert turns each string into a BigDecimal, and the running sum starts at the first
 * value.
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
    private BigDecimal mValue;

    public static ConcatStrategy create(AbstractValueFormat inputFormat, AbstractValueFormat outputFormat, Language language) throws FormatterException {
        if (inputFormat instanceof DateValueFormat) {
            // Date inputs get the date subclass; its output format is the given one if that is a
            // date format, otherwise the input format, since its getResult needs a date pattern.
            DateValueFormat outFmt = outputFormat instanceof DateValueFormat ? (DateValueFormat) outputFormat : (DateValueFormat)inputFormat;
            return new DateSumConcatStrategy((DateValueFormat)inputFormat, outFmt, language);
        } else {
            return new SumConcatStrategy(inputFormat, outputFormat, language);
        }
    }

    SumConcatStrategy(AbstractValueFormat inputFormat, AbstractValueFormat outputFormat, Language language) {
        mInputFormat = inputFormat;
        mOutputFormat = outputFormat;
        mLanguage = language;
    }

    @Override
    public void append(String value, int index, int count) throws FormatterException {
        BigDecimal d = convert(value);
        // mValue stays null until the first append; getResult then reports 0.
        if (mValue == null) {
            mValue = d;
        } else {
            mValue = mValue.add(d);
        }
    }

    public BigDecimal getValue() {
        return mValue;
    }

    BigDecimal convert(String value) throws FormatterException {
        if (mInputFormat != null) {
            Object parsedValue = null;
            boolean isError;
            // A blank string counts as zero only for a number format; any other format still has
            // to parse it.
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
            if (!isError && parsedValue instanceof Number) {
                Number n = (Number)parsedValue;
                // Longs convert exactly; other numbers go through toString, so a Double 0.1
                // becomes the decimal 0.1 rather than its full binary expansion.
                if (n instanceof Long) {
                    return BigDecimal.valueOf(n.longValue());
                } else {
                    return new BigDecimal(n.toString());
                }
            } else {
                // Any parse error or non-Number parse result ends up here.
                throw new FormatterException("Value '" + value + "' is not in the expected format.");
            }
        } else {
            // Without an input format the string must be plain BigDecimal syntax such as '1.50';
            // anything else, including a blank string, adds zero.
            try {
                return new BigDecimal(value);
            } catch (NumberFormatException e) {
                return BigDecimal.ZERO;
            }
        }
    }

    @Override
    public String getResult() {
        Number n;
        if (mValue == null) {
            n = 0;
        } else {
            // Scale decides the number type passed on: 3 + 4 has scale 0 and yields the long 7,
            // while 1.5 + 2.5 is 4.0 with scale 1 and yields the double 4.0.
            if (mValue.scale() == 0) {
                n = mValue.longValue();
            } else {
                n = mValue.doubleValue();
            }
        }
        if (mOutputFormat != null) {
            if (mOutputFormat instanceof DateValueFormat) {
                // With a date output format the sum is read as epoch milliseconds and shifted by
                // the default time zone's offset at that instant, which getTimezoneOffset gives in
                // minutes.
                Date tz = new Date(n.longValue());
                return mOutputFormat.format(new Date(n.longValue() + (1000L * 60L * tz.getTimezoneOffset())), mLanguage);
            } else {
                return mOutputFormat.format(n, mLanguage);
            }
        } else {
            return String.valueOf(n);
        }
    }


    /**
     * Sums date values as durations: each date becomes its distance in milliseconds from the date
     * that the input pattern parses to when every numeric field is zero.
     */
    private static class DateSumConcatStrategy extends SumConcatStrategy {
        private static final long SECOND = 1000L;
        private static final long MINUTE = 60000L;
        private static final long HOUR = 3600000L;
        private static final long DAY = 86400000L;
        /**
         * MONTH is a fixed 30 days and YEAR a fixed 365 days, so calendar lengths play no part in
         * the breakdown.
         */
        private static final long MONTH = 2592000000L;
        private static final long WEEK = 604800000L;
        private static final long YEAR = 31536000000L;

        /**
         * Epoch milliseconds of the parsed all-zero date, subtracted from every converted value.
         */
        private final long mZeroTime;

        DateSumConcatStrategy(DateValueFormat inputFormat, DateValueFormat outputFormat, Language language) throws FormatterException {
            super(inputFormat, outputFormat, language);
            // The input pattern is rewritten into a sample string. Quoted text is copied without
            // its quotes, and a bare pair of quotes yields one quote. Each numeric field letter
            // becomes one '0', so "HH'h'mm" gives "00h00". Non-letters stay and other unquoted
            // letters are dropped.
            String formatPattern = inputFormat.getDateFormat(language);
            StringBuilder value = new StringBuilder(formatPattern.length());
            boolean appos = false;
            boolean emptyAppos = false;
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

                        case 'D':
                        case 'd':
                        case 'H':
                        case 'm':
                        case 'M':
                        case 's':
                        case 'S':
                        case 'w':
                        case 'Y':
                        case 'y':
                            value.append('0');
                            break;

                        // These letters get no zero form, so a pattern containing any of them
                        // unquoted is refused outright.
                        case 'E':
                        case 'F':
                        case 'G':
                        case 'K':
                        case 'k':
                        case 'W':
                        case 'X':
                        case 'Z':
                        case 'a':
                        case 'h':
                        case 'u':
                        case 'z':
                            throw new FormatterException(formatPattern + " cannot be used in retrieve marker input format");
                        default:
                            if (!(c >= 'a' && c <= 'z') && !(c >= 'A' && c <= 'Z')) {
                                value.append(c);
                            }
                            break;
                    }
                }
            }
            // The sample must parse under the input format itself; otherwise the pattern is
            // refused with the same message.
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
            } else {
                long time = ((Date) parse.getValue()).getTime();
                time -= mZeroTime;
                return BigDecimal.valueOf(time);
            }
        }

        @Override
        public String getResult() {
            BigDecimal value = getValue();
            long n = value == null ? 0L : value.longValue();
            // The output pattern is filled from the largest unit down, each call consuming the
            // share of the total its letter shows. For 5400000 and "HH:mm", H gets 1 → "01" with
            // 1800000 left, then m gets 30 → "30", giving "01:30". A unit absent from the pattern
            // leaves its share to smaller ones, so "mm" alone shows "90".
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
            // Quotes are stripped only after every letter is filled, because replaceInResult
            // relies on them to skip literal text.
            trimAppos(result);
            return result.toString();
        }

        /**
         * Removes quoting so literal text appears bare: "'h'" becomes "h", while a quote pair with
         * nothing between keeps a single quote.
         */
        private void trimAppos(StringBuilder result) {
            boolean appos = false;
            boolean textInAppos = false;
            for (int i=0; i<result.length(); i++) {
                char c = result.charAt(i);
                if (appos) {
                    if (c == '\'') {
                        if (textInAppos) {
                            //  delete the appos
                            result.delete(i, i+1);
                            i--;
                        }
                        appos = false;
                    } else {
                        textInAppos = true;
                    }
                } else {
                    if (c == '\'') {
                        //  delete the appos
                        result.delete(i, i+1);
                        i--;
                        appos = true;
                        textInAppos = false;
                    }
                }
            }
        }

        /**
         * Writes value / magnitude into every unquoted run of the letter, left-padded with zeros
         * to the run's length but never cut, so "H" with 25 gives "25" and "HHH" with 1 gives
         * "001". It returns the remainder only if some run was replaced; otherwise it returns the
         * full value for the next unit.
         */
        private long replaceInResult(StringBuilder result, char replace, long magnitude, long value) {
            long set = value / magnitude;
            boolean appos = false;
            boolean found = false;
            for (int i=0; i<result.length(); i++) {
                char c = result.charAt(i);
                if (appos) {
                    if (c == '\'') {
                        appos = false;
                    }
                } else if (c == '\'') {
                    appos = true;
                } else if (c == replace) {
                    int j;
                    for (j=i; j<result.length(); j++) {
                        if (result.charAt(j) != c) {
                            break;
                        }
                    }
                    int cnt = j - i;
                    String setString = String.valueOf(set);
                    result.delete(i, i+cnt);
                    int addZeros = cnt - setString.length();
                    if (addZeros < 0) {
                        addZeros = 0;
                    }
                    for (j=0; j<addZeros; j++) {
                        // insert(int, int) adds the digit 0 as text.
                        result.insert(i, 0);
                    }
                    result.insert(i+addZeros, setString);
                    // Moves past the inserted digits so they are not scanned again.
                    i += addZeros + setString.length() - 1;
                    found = true;
                }
            }
            return found ? value - value / magnitude * magnitude : value;
        }
    }

}
