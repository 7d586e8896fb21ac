/*
 * Renders an int array as display text: null gives "-", otherwise Arrays.toString, so {1, 2}
 * becomes "[1, 2]".
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.formatters;

import java.util.Arrays;

/** 
 * Formatter for int arrays
 */
public class IntArrayFormatter extends ValueFormatter {

    public IntArrayFormatter(int[] intArray) {
        super(intArray == null ? "-" : Arrays.toString(intArray));
    }
}
