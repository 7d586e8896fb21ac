/*
 * Formats an int array as bracketed hex values, or shows a dash for null.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.formatters;

/**
 * Formatter for int arrays in hexadecimal, e.g. {0x20AC, 0x41} gives "[0x20AC, 0x0041]".
 */
public class IntArrayFormatterHex extends ValueFormatter {

    public IntArrayFormatterHex(int[] intArray) {
        super(intArray == null ? "-" : format(intArray));
    }

    private static String format(int[] intArray) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < intArray.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // %04X pads to at least four uppercase digits without truncating, so 0x12345 prints
            // whole and -1 prints as FFFFFFFF.
            sb.append(String.format("0x%04X", intArray[i]));
        }
        return sb.append(']').toString();
    }
}
