package de.dorrevia.mtext.tonic.docx.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code UnitUtils} provides conversion methods for length units.
 */
public class UnitUtils {

    /*
     * Pattern for number.
     */
    private static final String REGEX_NUMBER = "-?[0-9]++\\.?[0-9]*+";

    /*
     * Pattern for unit of measurement.
     */
    private static final String REGEX_UNIT = "[a-z]++";

    /**
     * Pattern for a dimension. Dimensions consist of number and unit
     * of measurement, separated by arbitrary number of whitespaces.
     */
    public static final String REGEX_DIMENSION = REGEX_NUMBER + "\\s*+" + REGEX_UNIT;

    /**
     * The whole input must match. Surrounding whitespace is allowed. The number needs a leading
     * digit, so ".5pt" fails while "5.pt" matches. Units must be lowercase, so "5PT" fails.
     */
    private static final Pattern PATTERN_DIMENSION_CAPTURING = Pattern.compile("\\s*+(?<" + "value" + ">" + REGEX_NUMBER + ")" +
        "\\s*+(?<" + "unit" + ">" + REGEX_UNIT + ")\\s*+");

    /**
     * Factor of conversion twips (1/1440 inch) to points.
     */
    public final static double TWIPS_TO_PT = 0.05;

    /**
     * Factor of conversion eights of a point (1/8) to points.
     */
    public final static double EIGHTS_OF_POINT_TO_PT = (1d / 8d);

    /**
     * Factor for calculation of EMU (12,700 per point) to points.
     */
    public final static double EMUS_TO_PT = 7.874015748031496e-05;

    /**
     * Factor of conversion inches to points.
     */
    private static final double INCHES_TO_PT = 72;

    /**
     * Factor of conversion cm to points.
     */
    private static final double CM_TO_PT = 28.346456692913385;

    /**
     * Factor of conversion mm to points.
     */
    private static final double MM_TO_PT = 2.834645669291339;

    // utility class should not be instantiated.
    private UnitUtils() {
    }

    /**
     * Formats a value in points to a string value.
     * @param dimensionPt The value in points.
     * @return The formatted value with unit of measurement points.
     */
    public static String formatPt(double dimensionPt) {
        // format with relevant digits.
        DecimalFormat decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // Locale.ROOT keeps the separator a '.', which the ".00" check below relies on on every
        // default locale.
        String formattedNumber = decimalFormat.format(dimensionPt);

        // remove .00 in numbers, i.e. decimal digits are always 00.
        if (formattedNumber.endsWith(".00")) {
            // 12.0 formats as "12.00" and becomes "12pt". 12.5 stays "12.50pt", so only whole
            // values lose their decimals.
            formattedNumber = formattedNumber.substring(0, formattedNumber.length() - 3);
        }

        return formattedNumber + "pt";
    }

    /**
     * Method to parse the measurements of margin settings
     * and translates them to points.
     * Currently the following unit of measurements are supported: pt, mm, cm, in.
     * @param dimensionString The Measurement String.
     * @return The margin setting converted to points.
     */
    public static double parseAsPt(String dimensionString) {
        // null string
        if (dimensionString == null) {
            // NaN signals an unusable input. Callers must test it with Double.isNaN, since NaN
            // never equals itself.
            return Double.NaN;
        }

        // Use the pattern to parse the string.
        Matcher matcher = PATTERN_DIMENSION_CAPTURING.matcher(dimensionString);
        if (!matcher.matches()) {
            return Double.NaN;
        }

        // get groups for unit and value from matcher.
        String valueString = matcher.group("value");
        String unit = matcher.group("unit");
        // Both groups are mandatory in the pattern, so after a successful match they cannot be
        // null.
        Objects.requireNonNull(valueString, "Missing value should be already filtered out in regex.");
        Objects.requireNonNull(unit, "Missing unit should be already filtered out in regex.");

        // get the value as double.
        double value = Double.parseDouble(valueString);

        // check for supported units.
        switch (unit) {
            case "pt":
                return value;
            case "mm":
                // 10mm gives 10 * 2.8346 = 28.35pt.
                return value * MM_TO_PT;
            case "cm":
                // 2.54cm gives 2.54 * 28.3465 = 72pt, the same as 1in.
                return value * CM_TO_PT;
            case "in":
                return value * INCHES_TO_PT;
            // Any other lowercase unit, such as "px", passes the pattern but ends here as NaN.
            default:
                // found unit is unsupported.
                return Double.NaN;
        }
    }
}
