/*
 * Defines a fixed set of MGRAF command constants, each pairing the command text with an integer
 * ident, and maps command text back to its constant. Equality and hashing use the ident only, and
 * the private constructor limits the instances to the constants below. The static block registers
 * every constant under its text. decodeCommand looks up the upper-cased input there and falls back
 * to BITMAP.
 */
package de.dorrevia.mtext.editor.model;

import java.util.HashMap;

/** Represents an MGRAF device independent graphics command (e. g. MGRAF, .CAA). */
public class MGrafCommand {
    /**
     * Raw map from upper-case command text to its constant; it is filled once in the static block
     * and only read afterwards.
     */
    private static final HashMap OBJECT_BY_COMMAND = new HashMap();

    private final String mName;
    private final int mIdent;

    private MGrafCommand(final String name, final int ident) {
        mName = name;
        mIdent = ident;
    }

    public String getName() {
        return mName;
    }

    public int getIdent() {
        return mIdent;
    }

    @Override
    public int hashCode() {
        // Returning the ident keeps hashCode consistent with equals, which compares idents alone.
        return mIdent;
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof MGrafCommand) {
            // Names are not compared; since the idents are unique across the constants, each
            // constant equals only itself.
            return ((MGrafCommand) o).mIdent == mIdent;
        }
        else {
            return false;
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Each _ID int equals the ident of the constant that follows it, so callers can switch on
     * getIdent() with these compile-time constants; the idents run from 0 to 23 without gaps.
     */
    public static final int LNA_ID = 0;
    public static final MGrafCommand LNA = new MGrafCommand(".LNA", LNA_ID);

    public static final int CAA_ID = 1;
    public static final MGrafCommand CAA = new MGrafCommand(".CAA", CAA_ID);

    public static final int DBR_ID = 2;
    public static final MGrafCommand DBR = new MGrafCommand(".DBR", DBR_ID);

    public static final int ELL_ID = 3;
    public static final MGrafCommand ELL = new MGrafCommand(".ELL", ELL_ID);

    public static final int SLN_ID = 4;
    public static final MGrafCommand SLN = new MGrafCommand(".SLN", SLN_ID);

    public static final int DTV_ID = 5;
    public static final MGrafCommand DTV = new MGrafCommand(".DTV", DTV_ID);

    public static final int SDA_ID = 6;
    public static final MGrafCommand SDA = new MGrafCommand(".SDA", SDA_ID);

    public static final int TCW_ID = 7;
    public static final MGrafCommand TCW = new MGrafCommand(".TCW", TCW_ID);

    public static final int TXL_ID = 8;
    public static final MGrafCommand TXL = new MGrafCommand(".TXL", TXL_ID);

    public static final int FTN_ID = 9;
    public static final MGrafCommand FTN = new MGrafCommand(".FTN", FTN_ID);

    public static final int TXW_ID = 10;
    public static final MGrafCommand TXW = new MGrafCommand(".TXW", TXW_ID);

    public static final int MGRAF_ID = 11;
    public static final MGrafCommand MGRAF = new MGrafCommand("MGRAF", MGRAF_ID);

    public static final int BITMAP_ID = 12;
    /**
     * The name of BITMAP is not a command text; BITMAP is also the result decodeCommand gives for
     * any unknown input.
     */
    public static final MGrafCommand BITMAP = new MGrafCommand("<bitmapFile>", BITMAP_ID);

    public static final int BCF_ID = 13;
    public static final MGrafCommand BCF = new MGrafCommand(".BCF", BCF_ID);

    public static final int ECF_ID = 14;
    public static final MGrafCommand ECF = new MGrafCommand(".ECF", ECF_ID);

    public static final int RGB_ID = 15;
    public static final MGrafCommand RGB = new MGrafCommand(".RGB", RGB_ID);

    // Text Start Position
    public static final int TSP_ID = 16;
    public static final MGrafCommand TSP = new MGrafCommand(".TSP", TSP_ID);

    public static final int SYM_ID = 17;
    public static final MGrafCommand SYM = new MGrafCommand(".SYM", SYM_ID);

    public static final int APV_ID = 18;
    public static final MGrafCommand APV = new MGrafCommand(".APV", APV_ID);

    // Picture frame
    public static final int PFR_ID = 19;
    public static final MGrafCommand PFR = new MGrafCommand(".PFR", PFR_ID);

    public static final int TRT_ID = 20;
    public static final MGrafCommand TRT = new MGrafCommand(".TRT", TRT_ID);

    public static final int LNW_ID = 21;
    public static final MGrafCommand LNW = new MGrafCommand(".LNW", LNW_ID);

    public static final int COMB_ID = 22;
    public static final MGrafCommand COMB = new MGrafCommand(".COMB", COMB_ID);

    // CMYK color
    public static final int CMYK_ID = 23;
    public static final MGrafCommand CMYK = new MGrafCommand(".CMYK", CMYK_ID);

    static {
        // The static block must stay after the constant declarations, because static initializers
        // run in textual order and an earlier block would store null values.
        OBJECT_BY_COMMAND.put(".LNA", LNA);
        OBJECT_BY_COMMAND.put(".CAA", CAA);
        OBJECT_BY_COMMAND.put(".DBR", DBR);
        OBJECT_BY_COMMAND.put(".ELL", ELL);
        OBJECT_BY_COMMAND.put(".SLN", SLN);
        OBJECT_BY_COMMAND.put(".DTV", DTV);
        OBJECT_BY_COMMAND.put(".SDA", SDA);
        OBJECT_BY_COMMAND.put(".TCW", TCW);
        OBJECT_BY_COMMAND.put(".TXL", TXL);
        OBJECT_BY_COMMAND.put(".FTN", FTN);
        OBJECT_BY_COMMAND.put(".TXW", TXW);
        OBJECT_BY_COMMAND.put("MGRAF", MGRAF);
        OBJECT_BY_COMMAND.put("<bitmapFile>", BITMAP);
        OBJECT_BY_COMMAND.put(".BCF", BCF);
        OBJECT_BY_COMMAND.put(".ECF", ECF);
        OBJECT_BY_COMMAND.put(".RGB", RGB);
        OBJECT_BY_COMMAND.put(".TSP", TSP);
        OBJECT_BY_COMMAND.put(".SYM", SYM);
        OBJECT_BY_COMMAND.put(".APV", APV);
        OBJECT_BY_COMMAND.put(".PFR", PFR);
        OBJECT_BY_COMMAND.put(".TRT", TRT);
        OBJECT_BY_COMMAND.put(".LNW", LNW);
        OBJECT_BY_COMMAND.put(".COMB", COMB);
        OBJECT_BY_COMMAND.put(".CMYK", CMYK);
    }

    /** Unknown commands are treated as bitmap files. */
    public static MGrafCommand decodeCommand(final String command) {
        // Upper-casing makes the lookup case-insensitive, e.g. ".caa" becomes ".CAA" and yields
        // CAA; a null command throws here.
        MGrafCommand result = (MGrafCommand) OBJECT_BY_COMMAND.get(command.toUpperCase());
        
        if (result == null) {
            // Any text not in the map, such as "logo.bmp", is taken as a bitmap file name.
            result = BITMAP;
        }

        return result;
    }
}
