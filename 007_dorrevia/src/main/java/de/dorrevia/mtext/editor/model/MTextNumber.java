package de.dorrevia.mtext.editor.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * An immutable value object holding a decimal number.<br>
 * Supports basis arithmetic operations and compare as well as formatting.
 */
public class MTextNumber {

    /**
     * The encapsuled decimal value
     */
    private final BigDecimal mValue;

    /**
     * The number of decimals to use for e.g. output or arithmetic operations
     */
    private int mDecimals;

    /**
     * Factor to convert decimal number from value object to integer representation for output
     */
    private long mMultiplier;

    /**
     * Flag whether any minus sign should be output at the beginning or end of the number
     */
    private final boolean mLeftSign;

    /**
     * Marks a number parsed from an empty string. The first arithmetic operation takes the other
     * operand's decimals, and rounding a result turns any remaining UNDEFINED into zero decimals.
     */
    private static final int UNDEFINED = -1;

    /**
     * Creates a new decimal number with the given number of decimals.
     *
     * @param value c.f. {@link #value()}
     * @param decimals c.f. {@link #decimals()}
     * @param leftSign c.f. {@link #isLeftSign()}
     */
    public MTextNumber(BigDecimal value, int decimals, boolean leftSign) {
        mValue = value;
        mDecimals = decimals;
        // Scale for output of the fraction, e.g. 2 decimals give 100. For UNDEFINED (-1) the cast
        // of 0.1 yields 0.
        mMultiplier = (long)Math.pow(10, decimals);
        mLeftSign = leftSign;
    }

    /**
     * Creates a new decimal number from the given string representation.
     *
     * @param number the MText string representation of the number
     * @param documentPosition the document position used to check and resolve embedded commands
     * @param config used to obtain MText configuration parameters
     * @return the decimal value object
     * @throws NumberFormatException when given string representation had an invalid format
     */
    public static MTextNumber fromString(String number, int documentPosition,
            MTextConfiguration config) throws NumberFormatException {
        try {
            return tryFromString(number, documentPosition, config);
        } catch (NumberFormatException e) {
            // Only a string containing '<' gets a second attempt after special characters are
            // resolved. A failure of that attempt propagates from the retry, not the original
            // exception.
            int idx = number.indexOf('<');
            if (idx > -1) {
                return tryFromString(DocumentContentBuilder.resolveSpecialChars(number, config
                        .getLocalEncoding()), documentPosition, config);
            }
            throw e;
        }
    }

    /**
     * See {@link #fromString(String, int, MTextConfiguration)}.
     */
    public static MTextNumber tryFromString(String number, int documentPosition,
            MTextConfiguration config) {
        // Accepts digits, one decimal separator, a '+' only at the start, and one '-' at the start
        // or end. Thousand separators may appear anywhere and are dropped. With '.' as thousand
        // and ',' as decimal separator, "1.234,50" gives 1234.50 with 2 decimals.
        StringBuilder res = new StringBuilder();
        int len = number.length();
        // Any non-empty input starts at 0 decimals. Only the empty string stays UNDEFINED so the
        // other operand can decide.
        int decimals = len == 0 ? UNDEFINED : 0;
        char thousendSep = config.getThousandSeparator(documentPosition);
        char decimalSep = config.getDecimalSeparator(documentPosition);
        long multiplier = 0;
        boolean negative = false;
        // The configured sign side holds unless the input itself contains a minus.
        boolean leftSign = config.isLeftSign();
        boolean hadDigit = false;
        // Analyze the characters from the given string and check for any concept violation
        for (int i = 0; i < len; i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') {
                // A multiplier greater than zero means the decimal separator was seen, so each
                // further digit adds one decimal.
                if (multiplier > 0) {
                    res.append(c);
                    multiplier *= 10;
                    decimals++;
                } else {
                    res.append(c);
                }
                hadDigit = true;
            } else if (c == decimalSep) {
                // A multiplier above 1 means a fraction digit already followed a separator. Two
                // separators with no digit between them are rejected later, when BigDecimal
                // rejects the second '.'.
                if (multiplier > 1) {
                    throw new NumberFormatException("Invalid number: " + number);
                }
                multiplier = 1;
                res.append(".");
            } else if (c == '-') {
                // The position of the minus decides the output side. A second minus at the other
                // end is rejected.
                if (i == 0 || i == len - 1) {
                    leftSign = i == 0;
                    if (negative) {
                        throw new NumberFormatException("Invalid number: " + number);
                    }
                    negative = true;
                } else if (i < len - 1) {
                    throw new NumberFormatException("Invalid number: " + number);
                }
            } else if (c == '+') {
                if (i != 0) {
                    throw new NumberFormatException("Invalid number: " + number);
                }
            } else if (c != thousendSep) {
                throw new NumberFormatException("Invalid number: " + number);
            }
        }
        if (!hadDigit && multiplier > 1) {
            throw new NumberFormatException("Invalid number: " + number);
        }
        // An empty string shall be interpreted as zero
        if (len == 0) {
            res.append("0");
        }
        // Non-empty input without any digit, such as only thousand separators, leaves res empty,
        // and BigDecimal then throws NumberFormatException.
        String stringValue = negative ? "-" + res.toString() : res.toString();
        // BigDecimal keeps trailing zeros, so "1,50" keeps scale 2.
        BigDecimal value = new BigDecimal(stringValue);
        return new MTextNumber(value, decimals, leftSign);
    }

    /**
     * Values are in descending order and include the subtractive pairs, so picking the largest
     * fitting entry each pass is enough, e.g. 1994 gives M, CM, XC, IV = "MCMXCIV".
     */
    private static final RomanPair[] table = {
            new RomanPair(1000, "M"), new RomanPair(900, "CM"),
            new RomanPair(500, "D"), new RomanPair(400, "CD"),
            new RomanPair(100, "C"), new RomanPair(90, "XC"),
            new RomanPair(50, "L"), new RomanPair(40, "XL"),
            new RomanPair(10, "X"), new RomanPair(9, "IX"),
            new RomanPair(5, "V"), new RomanPair(4, "IV"),
            new RomanPair(1, "I") };

    /**
     * Computes the roman number for the given arabian number.
     * @param i the number to be converted
     * @return the roman representation for the given number
     * @throws IllegalArgumentException when the given value was greater than 3999 or smaller than 1
     */
    public static String toRoman(long i) throws IllegalArgumentException {
        if (i > 3999 || i <= 0) {
            throw new IllegalArgumentException();
        }

        long number = i;
        StringBuilder result = new StringBuilder();

        // Each pass restarts at the top of the table. The number strictly decreases because the
        // last entry is 1, so the loop ends.
        while (number > 0) {
            for (int j = 0; j < table.length; j++) {
                if (number >= table[j].getArab()) {
                    result.append(table[j].getRoman());
                    number -= table[j].getArab();
                    break;
                }
            }
        }

        return result.toString();
    }

    /**
     * Computes the roman number for this number (without decimals).
     * @return the roman representation for this number
     * @throws IllegalArgumentException when this value was greater than 3999 or smaller than 1
     */
    public String toRoman() {
        // longValue() drops the fraction first, so 3.9 converts as III.
        return toRoman(Math.round(mValue.longValue()));
    }

    /**
     * Formats the decimal number using the given document position and configuration.
     *
     * @param documentPosition used to check and resolve embedded commands
     * @param config used to obtain MText configuration parameters
     * @param leftSign see {@link #isLeftSign()}
     * @return the MText string representation of this decimal number
     */
    public String toMTextString(int documentPosition, MTextConfiguration config, boolean leftSign) {
        // Digits are built from the absolute value, and the sign is added at the end.
        BigDecimal abs = mValue.abs();
        long value = abs.longValue();
        char cThousandSeparator = config.getThousandSeparator(documentPosition);
        StringBuffer result = new StringBuffer();
        int cnt = 0;
        if (value == 0) {
            result.append('0');
        }
        // Add the digits to the left of the decimal separator
        while (value > 0) {
            // Digits come out right to left and are inserted at the front. After every third digit
            // a separator goes in only if more digits follow, e.g. 1234567 gives "1.234.567". A
            // '\0' separator disables grouping.
            long newValue = value / 10;
            int digit = (int)(value - newValue * 10);
            value = newValue;
            result.insert(0, digit);
            cnt++;
            if (cnt == 3 && value != 0 && cThousandSeparator != '\0') {
                result.insert(0, cThousandSeparator);
                cnt = 0;
            }
        }
        // Add the digits to the right of the decimal separator
        if (mDecimals > 0) {
            result.append(config.getDecimalSeparator(documentPosition));
            // Each fraction digit is inserted at the same position, so the lowest digit ends up
            // last. For example, 0.05 with 2 decimals gives fraction 5 and the text "05", which
            // keeps the leading zero.
            int pos = result.length();
            BigDecimal f = abs.subtract(new BigDecimal(abs.toBigInteger()));
            // longValue() truncates digits beyond mDecimals instead of rounding them.
            long fraction = f.multiply(BigDecimal.valueOf(mMultiplier)).longValue();
            for (int i = 0; i < mDecimals; i++) {
                long newFraction = fraction / 10;
                int digit = (int)(fraction - newFraction * 10);
                fraction = newFraction;
                result.insert(pos, digit);
            }
        }
        // Add a leading or trailing minus sign if necessary
        if (mValue.compareTo(BigDecimal.ZERO) < 0) {
            if (mLeftSign || leftSign) {
                result.insert(0, '-');
            } else {
                result.append('-');
            }
        }
        return result.toString();
    }

    /**
     * Indicates whether any minus sign should be output at the left side or right side.
     *
     * @return whether the sign shall be output at the left
     */
    boolean isLeftSign() {
        return mLeftSign;
    }

    /**
     * Returns the arithmetic value of this decimal number.
     * @return the encapsuled decimal value
     */
    public BigDecimal value() {
        return mValue;
    }

    /**
     * Returns the arithmetic value of this decimal number as double.
     * @return the encapsuled decimal value as double number
     */
    public double doubleValue() {
        return mValue.doubleValue();
    }

    /**
     * Gets the number of his decimals used for
     * <ul>
     * <li>String formatting (see {@link #toMTextString(int, MTextConfiguration, boolean)}.</li>
     * <li>Scaling for arithmetic operations (see e.g. {@link #div(MTextNumber)}.</li>
     * </ul>
     *
     * @return the number of decimals used for the decimal number
     */
    public int decimals() {
        return mDecimals;
    }

    /**
     * Adds another decimal number.
     * @param number the number to be added
     * @return a new decimal number with the same number of decimals as this number
     */
    public MTextNumber add(MTextNumber number) {
        adjustDecimals(number);
        return round(mValue.add(number.value()));
    }


    /**
     * Adds "one".
     * @return a new decimal number with the same number of decimals as this number
     */
    public MTextNumber addOne() {
        // No other operand is involved, so an UNDEFINED scale becomes 0 when rounded.
        return round(mValue.add(BigDecimal.ONE));
    }

    /**
     * If this number has an undefined number of decimals, it is adjusted to the number of
     * decimals of the other number.
     */
    private void adjustDecimals(MTextNumber number) {
        // This changes this instance, so every later result from it keeps the adopted decimals.
        if (mDecimals == UNDEFINED) {
            mDecimals = number.decimals();
            mMultiplier = (long)Math.pow(10, mDecimals);
        }
    }

    /**
     * Subtracts another decimal number.
     * @param number the number to be subtracted
     * @return a new decimal number with the same number of decimals as this number.
     */
    public MTextNumber sub(MTextNumber number) {
        adjustDecimals(number);
        return round(mValue.subtract(number.value()));
    }

    /**
     * Performs a real division with another number.
     * @param number the number to divide by
     * @return a new decimal number with the same number of decimals as this number
     * @throws IllegalArgumentException when this number cannot be divided by the other number
     */
    public MTextNumber div(MTextNumber number) {
        adjustDecimals(number);
        BigDecimal div;
        try {
            // The quotient is rounded HALF_UP to this number's decimals. Division by zero raises
            // ArithmeticException, which is rethrown as IllegalArgumentException.
            div = mValue.divide(number.value(), mDecimals, RoundingMode.HALF_UP);
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("Cannot evaluate division of " + mValue + " by "
                    + number);
        }
        return round(div);
    }

    /**
     * Performs a multiplication with another number.
     * @param number the number to be multiplied with
     * @return a new decimal number with the same number of decimals as this number
     */
    public MTextNumber mul(MTextNumber number) {
        adjustDecimals(number);
        return round(mValue.multiply(number.value()));
    }

    /**
     * Performs a modulo operation with another number.
     * @param number the number to be performed the modulo operation with
     * @return a new decimal number with the same number of decimals as this number
     */
    public MTextNumber modulo(MTextNumber number) {
        adjustDecimals(number);
        // The remainder is computed in decimal, and its sign follows the dividend as with Java's %,
        // e.g. -7 mod 3 gives -1.
        BigDecimal mod = mValue.remainder(number.value());
        return round(mod);
    }

    /**
     * Computes a power of this number.
     * @param number the exponent
     * @return a new decimal number with the same number of decimals as this number
     */
    public MTextNumber pow(MTextNumber number) {
        adjustDecimals(number);
        // BigDecimal.valueOf throws NumberFormatException for NaN or infinite results, e.g. a
        // negative base with a fractional exponent.
        double pow = Math.pow(mValue.doubleValue(), number.doubleValue());
        return round(BigDecimal.valueOf(pow));
    }

    /**
     * Computes the sine function of this number.
     * @return the sine
     */
    public MTextNumber sin() {
        double sin = Math.sin(mValue.doubleValue());
        // Results keep at least 4 decimals even for integer input, e.g. sin(1) gives 0.8415.
        return round4(BigDecimal.valueOf(sin));
    }

    /**
     * Computes the cosine function of this number.
     * @return the cosine
     */
    public MTextNumber cos() {
        double sin = Math.cos(mValue.doubleValue());
        return round4(BigDecimal.valueOf(sin));
    }

    /**
     * Computes the common exponential function of this number.
     * @return the exponential function
     */
    public MTextNumber exp() {
        double n = Math.exp(mValue.doubleValue());
        BigDecimal exp = BigDecimal.valueOf(n);
        return round4(exp);
    }

    /**
     * Computes the natural logarithm to base e of this number.
     * @return the natural logarithm
     * @throws IllegalArgumentException when the logarithm of this number cannot be evaluated
     */
    public MTextNumber log() {
        // Zero passes this check. Math.log(0) is -Infinity and is rejected below.
        if (mValue.compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("Cannot evaluate natural logarithm of " + mValue);
        }
        double n = Math.log(mValue.doubleValue());
        if (Double.isNaN(n) || Double.isInfinite(n)) {
            throw new IllegalArgumentException("Cannot evaluate natural logarithm of " + mValue);
        }
        BigDecimal log = BigDecimal.valueOf(n);
        return round4(log);
    }

    /**
     * Computes the square root of this number.
     * @return the square root
     * @throws IllegalArgumentException when this number is smaller than zero
     */
    public MTextNumber sqr() {
        if (mValue.compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("Cannot evaluate square root of " + mValue);
        }
        double n = Math.sqrt(mValue.doubleValue());
        if (Double.isNaN(n) || Double.isInfinite(n)) {
            throw new IllegalArgumentException("Cannot evaluate square root of " + mValue);
        }
        BigDecimal sqr = BigDecimal.valueOf(n);
        return round4(sqr);
    }

    /**
     * Creates a new instance for an arithmetic result number after having rounded it to the numbers
     * of decimals defined for the original number.
     *
     * @param value the value to set in the result
     * @return the new instance
     */
    MTextNumber round(BigDecimal value) {
        // The left operand's decimals win, e.g. 1.5 (1 decimal) times 2.25 gives 3.375, rounded to
        // 3.4.
        return round(value, mDecimals, mMultiplier);
    }

    /**
     * Creates a new instance for an arithmetic result number after having rounded it to the given
     * number of decimals.
     *
     * @param value the value to set in the result
     * @param decimals the number of decimals to be used
     * @return the new instance
     */
    MTextNumber round(BigDecimal value, int decimals) {
        long multiplier = (long)Math.pow(10, decimals);
        return round(value, decimals, multiplier);
    }

    /**
     * Creates a new instance for an arithmetic result number after having rounded it to at least
     * 4 figures after decimal point.
     *
     * @param value the value to set in the result
     * @return the new instance
     */
    MTextNumber round4(BigDecimal value) {
        // At least 4 decimals, and more only if this number already has more.
        int decimals = mDecimals >= 4 ? mDecimals : 4;
        long multiplier = mDecimals >= 4 ? mMultiplier : (long)Math.pow(10, decimals);
        return round(value, decimals, multiplier);
    }

    /**
     * Creates a new instance for an arithmetic result number after having rounded it to the given
     * numbers of decimals.<br>
     * If the new instance would still have an undefined number of decimals (-1), it is adjusted to
     * zero decimals.
     *
     * @param value the value to set in the result
     * @param decimals the number of decimals to be used
     * @param multiplier the scale for output of the result
     * @return the new instance
     */
    private MTextNumber round(BigDecimal value, int decimals, long multiplier) {
        if (decimals == UNDEFINED) {
            decimals = 0;
            multiplier = 1;
        }
        BigDecimal bd = value.setScale(decimals, RoundingMode.HALF_UP);
        // The result inherits this number's sign side, not the operand's.
        return new MTextNumber(bd, decimals, mLeftSign);
    }

    /**
     * Compares this number with another number.
     * @param other the other number to compare this number with
     * @return zero if both numbers are equal, a positive number if this number is greater than
     * the other number, a negative number if this number is smaller than the other number
     */
    public int compareTo(MTextNumber other) {
        // Ignores scale, so 1.5 and 1.50 compare as equal.
        return mValue.compareTo(other.value());
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which takes the scale into account.
        return mValue.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MTextNumber other = (MTextNumber)obj;
        // BigDecimal.equals compares scale too, so 1.5 and 1.50 are not equal although compareTo
        // returns 0.
        return mValue.equals(other.value());
    }

    @Override
    public String toString() {
        return mValue.toString();
    }

}
