package de.dorrevia.moms.mdo.util.misc;

import de.dorrevia.moms.mdo.util.internationalization.DecimalSeparator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.apache.commons.lang3.StringUtils;

/**
 * Verschiedene Methoden für die Umrechnung von internen Werten der
 * Genauigkeit in anzeigbare Masseinheiten.
 * <p/>
 * Diese Klasse hat bisher nur statische Methoden.
 */
@Deprecated
public class UnitConv {

    /**
     * Factor to grams or millimetres, e.g. "kg" gives 1000. A null or unknown unit gives 1 without
     * any error.
     */
    private static float getMultiplier(String unit) {
        if (unit == null) {
            return 1;
        }

        String unitTrimmed = unit.trim();

        if ("g".equalsIgnoreCase(unitTrimmed)) {
            return 1;
        }

        if ("mm".equalsIgnoreCase(unitTrimmed)) {
            return 1;
        }

        if ("mg".equalsIgnoreCase(unitTrimmed)) {
            return 0.001F;
        }

        if ("cm".equalsIgnoreCase(unitTrimmed)) {
            return 10;
        }

        if ("kg".equalsIgnoreCase(unitTrimmed)) {
            return 1000F;
        }

        if ("m".equalsIgnoreCase(unitTrimmed)) {
            return 1000F;
        }

        if ("t".equalsIgnoreCase(unitTrimmed)) {
            return 1000F * 1000;
        }

        return 1;
    }

    /**
     * Einen Wert mit dem angegebenen Format, dem eingestellten
     * Dezimaltrennzeichen und der angegebenen Rundung formatieren.
     *
     * @param value        Wert.
     * @param formatString Muster für {@link DecimalFormat}.
     * @param roundingMode Rundungsart.
     * @return formatierter Wert.
     */
    private static String formatWithPrecision(
            double value,
            String formatString,
            RoundingMode roundingMode
    ) {
        DecimalFormat df = new DecimalFormat(formatString);

        // Only the decimal separator is replaced; all other symbols keep the default-locale
        // values.
        DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
        symbols.setDecimalSeparator(DecimalSeparator.getSeparator());
        df.setDecimalFormatSymbols(symbols);

        df.setRoundingMode(roundingMode);

        return df.format(value);
    }

    /**
     * Eine Zahl mit Einheit (durch ein Leerzeichen getrennt) auf float umrechnen.
     */
    private static float formatWithoutUnit(String textWithUnit) throws NumberFormatException {
        // Adjacent spaces count as one separator. Empty input gives no parts and throws. The
        // result is in g or mm, not internal units.
        String[] values = StringUtils.split(textWithUnit, ' ');

        if (values.length != 2) {
            throw new NumberFormatException("The value '" + textWithUnit + "' does not match the pattern '([1-9]\\d*|\\d+\\.\\d{1,3})\\s(mg|g|kg|t|mm|cm|m)'");
        }

        return Float.parseFloat(values[0]) * getMultiplier(values[1]);
    }

    private static double round(
            double value,
            int precision
    ) {
        if (precision < 0) {
            throw new IllegalArgumentException();
        }

        // BigDecimal(double) keeps the exact binary value, so 0.15 rounds to 0.1 at one decimal.
        BigDecimal bg = new BigDecimal(value);
        bg = bg.setScale(precision, RoundingMode.HALF_UP);

        return bg.doubleValue();
    }

    public static String formatWithPrecision(
            double value,
            String formatString
    ) {
        return formatWithPrecision(value, formatString, RoundingMode.HALF_UP);
    }

    public static String formatWithPrecision(
            double value,
            String formatString,
            String unit
    ) {
        if (unit != null) {
            // The unit is appended without a separator, so callers include any space themselves.
            return formatWithPrecision(value, formatString) + unit;
        } else {
            return formatWithPrecision(value, formatString);
        }
    }

    /**
     * Halves round toward positive infinity, so -2.5 gives -2.
     */
    public static int roundCurrency(float value) {
        return Math.round(value);
    }

    public static long roundCurrency(double value) {
        return Math.round(value);
    }

    /**
     * Einen Wert in "Kilogramm" auf eine Kommastelle runden.
     *
     * @param weight Wert in interner Einheit.
     * @return long in interner Einheit, auf 100 g Schritte gerundet.
     */
    public static long roundKilogram(long weight) {
        // Internal units are 1E07 per kg. 1_234_567_890 becomes 123.5 kg, which returns
        // 1_235_000_000.
        return (long) (round(weight / 1E07
                , 1) * 10000.0 * 1000.0);
    }

    /**
     * Einen Wert in "Gramm" auf ein ganzes Gramm aufrunden.
     *
     * @param value Wert in interner Einheit.
     * @return long in interner Einheit, auf ganze Gramm gerundet.
     */
    public static long roundToWholeGram(long value) {
        // Rounds away from zero via the "0"/UP string, so 1_230_001 becomes "124" and returns
        // 1_240_000. The float division loses precision for large values.
        return new BigDecimal(toGramWithoutPrecision(value)).
                multiply(new BigDecimal(10000))
                .longValue();
    }

    public static double gramToKilogram(
            long value
    ) {
        // Input is in internal units, not grams. 12_345_678 gives 1.235.
        return UnitConv.round(value / 1E07, 3);
    }

    public static String toCurrency(
            double value,
            String currencySymbol
    ) {
        // Value is in hundredths, so 1234 gives "12,34 EUR" with the default separator.
        return UnitConv.formatWithPrecision(value / 100, "0.00") + " " +
                currencySymbol;
    }

    public static String toGramWithoutUnit(
            long weight
    ) {
        return UnitConv.formatWithPrecision(weight / 10000F, "0.00");
    }

    public static String toGramWithoutPrecision(long value) {
        // RoundingMode.UP rounds away from zero, also for negative values.
        return UnitConv.formatWithPrecision(value / 10000F, "0", RoundingMode.UP);
    }

    public static String toGram(
            long weight
    ) {
        return toGramWithoutUnit(weight) + " g";
    }

    public static String toGram(
            float weight
    ) {
        // Takes grams directly, not internal units.
        return UnitConv.formatWithPrecision(weight, "0.0") + " g";
    }

    public static String toGrammage(
            int weight
    ) {
        // The int argument resolves to toGram(long), so it is treated as internal units.
        return toGram(weight) + "/m"
                + '\u00B2';
    }

    /**
     * Einen Wert in "Kilogramm" umrechnen.
     *
     * @param weight Wert in internem Gewichtsmass, umgerechnet Kilogramm ohne Einheit.
     * @return String mit 3 Nachkommastellen für Werte zwischen 0 und 1 kg,
     * sonst mit einer Nachkommastelle, ohne Gewichtseinheit.
     */
    public static String toKilogramWithoutUnit(
            long weight
    ) {
        double dWeight = weight / 1E07;

        // Zero and negative values get one decimal. 5_000_000 gives "0,500" and 15_000_000 gives
        // "1,5".
        if ((dWeight > 0) && (dWeight < 1)) {
            return formatWithPrecision(dWeight, "0.000");
        }

        return formatWithPrecision(dWeight, "0.0");
    }

    /**
     * Einen Wert in "Kilogramm" umrechnen.
     *
     * @param weight Wert in internem Gewichtsmass, umgerechnet Kilogramm.
     * @return String mit Gewichtseinheit.
     */
    public static String toKilogram(
            long weight
    ) {
        return toKilogramWithoutUnit(weight) + " kg";
    }

    /**
     * Eine Wert in ganze "Millimeter" umrechnen.
     *
     * @param length Wert in interner Einheit.
     * @return String mit Einheit mm, auf ganze Millimeter gerundet.
     */
    public static String toMillimeter(
            long length
    ) {
        // 25_000 is 2.5 mm, which rounds to "3 mm".
        return String.valueOf(Math.round(length / 10000.0))
                + " mm";
    }

    /**
     * Eine Wert in als "Millimeter" darstellen.
     *
     * @param length Wert in interner Einheit.
     * @return String mit 2 Nachkommastellen und Einheit mm.
     */
    public static String toMillimeterWithPrecision(
            long length
    ) {
        return UnitConv.formatWithPrecision(length / 10000F, "0.00"
                , " mm");
    }

    public static String toPercentage(
            double percent
    ) {
        return formatWithPrecision(percent, "#0.00", "%");
    }

    /**
     * Eine Wert in Prozent umrechnen. Wert-Anteil zu Wert-Ganzheit.
     *
     * @param part  Wert als Anteil.
     * @param whole Wert als Ganzes.
     * @return String Prozent.
     */
    public static String toPercentage(double part, double whole) {
        // A whole of 0 yields infinity or NaN, which DecimalFormat prints as its symbol, not as a
        // number.
        return formatWithPrecision(part * 100 / whole, "#0.00", "%");
    }

    public static String toPercentageNegative(double part, double whole) {
        return formatWithPrecision(100 - (part * 100 / whole), "#0.00", "%");
    }

    /**
     * Eine Volumenangabe in Bytes umwandeln nach SI Angaben (Kilo, Mega, etc.)
     *
     * @param bytes Wert in Bytes
     * @param si    If true: "kB" => 1000 Bytes If false: "KiB" => 1024 Bytes
     * @return Attraktiv angezeigtes Volumen
     */
    public static String toHumanReadableByteCount(long bytes, boolean si) {
        // Math.abs(Long.MIN_VALUE) stays negative, so that value is returned in plain bytes.
        boolean negative = bytes < 0;

        int unit = si ? 1000 : 1024;

        if (negative) {
            bytes = Math.abs(bytes);
        }

        if (bytes < unit) {
            return bytes + " B";
        }

        // 1536 with si=false gives exp 1, which prints "1.5 KiB". Long values never exceed
        // exponent 6 ("E"). String.format uses the default locale's separator, not
        // DecimalSeparator.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");

        return String.format(negative ? "-%.1f %sB" : "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Einen float-Wert für die interne Darstellung mit 4 Nachkommastellen mit
     * 10000 multiplizieren.
     *
     * @param value Wert in der Einheit.
     * @return long interner Wert.
     */
    public static long formatWithMultiplier(float value) {
        // Multiplying in double gives 0.1f as exactly 1000.
        return Math.round(value * 10000.0);
    }

    public static int formatWithMultiplierAndLossOfPrecision(float value) {
        // Float arithmetic; Math.round clamps results outside the int range to Integer.MIN_VALUE
        // or MAX_VALUE.
        return Math.round(value * 10000f);
    }

    public static int formatWithMultiplier(int value) {
        // Overflows silently above 214_748.
        return value * 10000;
    }

    public static float formatWithoutMultiplier(long value) {
        // A float keeps only about seven significant digits.
        return value / 10000f;
    }

    public static int formatWithoutMultiplierAndLossOfPrecision(long value) {
        return Math.round(formatWithoutMultiplier(value));
    }

    /**
     * Einen Wert mit Einheit einlesen und in die interne Darstellung mit 4
     * Nachkommastellen umrechnen.
     */
    public static long extractValueAndFormatWithMultiplier(String value) {
        // "2 kg" gives 2000, which returns 20_000_000.
        float multipliedFloatValue = extractValue(value);
        return UnitConv.formatWithMultiplier(multipliedFloatValue);
    }

    public static float extractValue(String value) {
        // Null gives 0, while empty or blank text throws NumberFormatException.
        if (value == null) {
            return 0;
        }

        return formatWithoutUnit(value);
    }

}
