/*
 * Defines a fixed set of command objects, each pairing a textual command name with a unique
 * integer ident, and decodes command strings into them. Every constant is registered in a static
 * name-to-object map when the class loads. decodeCommand looks up the upper-cased input in that
 * map. Any string that matches no registered name is treated as the BITMAP command. Instances
 * compare equal by ident alone.
 */
package de.dorrevia.mtext.editor.model;

import java.util.HashMap;

public class MGrafCommand
{
    /**
     * Maps the exact name of each constant to its instance. It is filled only by the static block
     * below and only read by decodeCommand.
     */
    private static final HashMap OBJECT_BY_COMMAND = new HashMap();

    private final String mName;
    /**
     * Unique across the constants (0 to 23). It is the sole basis of equals and hashCode.
     */
    private final int mIdent;

    /**
     * Private, so the constants declared below are the only instances that can exist.
     */
    private MGrafCommand(String name, int ident)
    {
        mName = name;
        mIdent = ident;
    }

    public String getName()
    {
        return mName;
    }

    public int getIdent()
    {
        return mIdent;
    }

    /**
     * Returns the ident, which keeps hashing consistent with equals: two objects with the same
     * ident get the same bucket.
     */
    public int hashCode()
    {
        return mIdent;
    }

    /**
     * Compares idents only; the names are not compared.
     */
    public boolean equals(Object o)
    {
        if (o instanceof MGrafCommand)
        {
            if (((MGrafCommand) o).mIdent == mIdent)
                return true;
            return false;
        }
        else
            return false;
    }

    public String toString()
    {
        return getName();
    }

    /**
     * Each command has an int ID, usable in switch statements, next to its object. The IDs run
     * consecutively from 0, and a new command needs a new ID and a map entry in the static block.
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
    public static final MGrafCommand BITMAP = new MGrafCommand("<bitmapFile>",
            BITMAP_ID);

    public static final int BCF_ID = 13;
    public static final MGrafCommand BCF = new MGrafCommand(".BCF", BCF_ID);

    public static final int ECF_ID = 14;
    public static final MGrafCommand ECF = new MGrafCommand(".ECF", ECF_ID);

    public static final int RGB_ID = 15;
    public static final MGrafCommand RGB = new MGrafCommand(".RGB", RGB_ID);

    public static final int TSP_ID = 16;
    public static final MGrafCommand TSP = new MGrafCommand(".TSP", TSP_ID);

    public static final int SYM_ID = 17;
    public static final MGrafCommand SYM = new MGrafCommand(".SYM", SYM_ID);

    public static final int APV_ID = 18;
    public static final MGrafCommand APV = new MGrafCommand(".APV", APV_ID);

    public static final int PFR_ID = 19;
    public static final MGrafCommand PFR = new MGrafCommand(".PFR", PFR_ID);

    public static final int TRT_ID = 20;
    public static final MGrafCommand TRT = new MGrafCommand(".TRT", TRT_ID);

    public static final int LNW_ID = 21;
    public static final MGrafCommand LNW = new MGrafCommand(".LNW", LNW_ID);

    public static final int COMB_ID = 22;
    public static final MGrafCommand COMB = new MGrafCommand(".COMB", COMB_ID);

    public static final int CMYK_ID = 23;
    public static final MGrafCommand CMYK = new MGrafCommand(".CMYK", CMYK_ID);

    /**
     * Static initialisers run in textual order, so every constant above already exists when this
     * block registers it under its name.
     */
    static
    {
        OBJECT_BY_COMMAND.put(LNA.getName(), LNA);
        OBJECT_BY_COMMAND.put(CAA.getName(), CAA);
        OBJECT_BY_COMMAND.put(DBR.getName(), DBR);
        OBJECT_BY_COMMAND.put(ELL.getName(), ELL);
        OBJECT_BY_COMMAND.put(SLN.getName(), SLN);
        OBJECT_BY_COMMAND.put(DTV.getName(), DTV);
        OBJECT_BY_COMMAND.put(SDA.getName(), SDA);
        OBJECT_BY_COMMAND.put(TCW.getName(), TCW);
        OBJECT_BY_COMMAND.put(TXL.getName(), TXL);
        OBJECT_BY_COMMAND.put(FTN.getName(), FTN);
        OBJECT_BY_COMMAND.put(TXW.getName(), TXW);
        OBJECT_BY_COMMAND.put(MGRAF.getName(), MGRAF);
        OBJECT_BY_COMMAND.put(BITMAP.getName(), BITMAP);
        OBJECT_BY_COMMAND.put(BCF.getName(), BCF);
        OBJECT_BY_COMMAND.put(ECF.getName(), ECF);
        OBJECT_BY_COMMAND.put(RGB.getName(), RGB);
        OBJECT_BY_COMMAND.put(TSP.getName(), TSP);
        OBJECT_BY_COMMAND.put(SYM.getName(), SYM);
        OBJECT_BY_COMMAND.put(APV.getName(), APV);
        OBJECT_BY_COMMAND.put(PFR.getName(), PFR);
        OBJECT_BY_COMMAND.put(TRT.getName(), TRT);
        OBJECT_BY_COMMAND.put(LNW.getName(), LNW);
        OBJECT_BY_COMMAND.put(COMB.getName(), COMB);
        OBJECT_BY_COMMAND.put(CMYK.getName(), CMYK);
    }

    public static MGrafCommand decodeCommand(String command)
    {
        // Upper-casing makes lookup case-insensitive for the dotted names: ".lna" becomes ".LNA"
        // and yields LNA. A null command throws NullPointerException here.
        MGrafCommand result = (MGrafCommand) OBJECT_BY_COMMAND.get(command.toUpperCase());
        // Unmatched input such as "logo.bmp" becomes "LOGO.BMP", which is absent from the map, so
        // BITMAP is returned. The literal name "<bitmapFile>" also takes this path, because its
        // upper-cased form differs from its key.
        if (result == null)
            return BITMAP;
        else
            return result;
    }
}
