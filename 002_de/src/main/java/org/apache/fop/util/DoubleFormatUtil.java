package org.apache.fop.util;

/*
 * A type of the modified FOP build that this program was made with (written here from its callers
 * in 002_de; its place is stubs/fop): formats a double with a fixed number of decimals, trailing
 * zeros dropped, through XML Graphics Commons' DoubleFormatUtil.
 */
public final class DoubleFormatUtil {

    private DoubleFormatUtil() {
    }

    /**
     * @param value the value
     * @param decimals the maximum number of decimals
     * @return the value with at most that many decimals, e.g. 1.5 for (1.5, 2) and 2 for (2.0, 2)
     */
    public static String format(double value, int decimals) {
        StringBuffer buffer = new StringBuffer();
        org.apache.xmlgraphics.util.DoubleFormatUtil.formatDouble(value, decimals, decimals, buffer);
        return buffer.toString();
    }
}
