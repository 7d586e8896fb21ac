/*
 * Maps PCL stroke weight values from -7 to 7 to readable names and formats a weight as its number
 * followed by that name; the class holds only static helpers and cannot be instantiated.
 */
package de.dorrevia.mtext.pclbox.paint.fonts.descriptor;

public class PCLFontWeights {

    private PCLFontWeights() {
    }

    public static String toString(int fontWeight) {
        String weightName = getWeightName(fontWeight);

        return Integer.toString(fontWeight) + (weightName != null ? " (" + weightName + ")" : "");
    }

    /**
     * Returns null for any value outside -7..7, and toString then prints the bare number, so 3
     * gives "3 (Bold)" but 9 gives just "9".
     */
    public static String getWeightName(int fontWeight) {
        switch (fontWeight) {
            case -7:
                return "Ultra thin";

            case -6:
                return "Extra thin";

            case -5:
                return "Thin";

            case -4:
                return "Extra light";

            case -3:
                return "Light";

            case -2:
                return "Demi light";

            case -1:
                return "Semi light";

            case 0:
                return "Medium";

            case 1:
                return "Semi bold";

            case 2:
                return "Demi bold";

            case 3:
                return "Bold";

            case 4:
                return "Extra bold";

            case 5:
                return "Black";

            case 6:
                return "Extra black";

            case 7:
                return "Ultra black";

            default:
                return null;
        }
    }

}
