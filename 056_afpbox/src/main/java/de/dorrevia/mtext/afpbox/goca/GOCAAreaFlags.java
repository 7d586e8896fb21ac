/*
 * Holds bit-flag constants for GOCA areas; the private constructor prevents instances.
 */
package de.dorrevia.mtext.afpbox.goca;

public class GOCAAreaFlags {

    public static final int FLAG_AREA_DRAW_BOUNDARY = 0x40;

    private GOCAAreaFlags() {
    }

}
