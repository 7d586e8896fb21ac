package de.dorrevia.mtext.afpbox.sf.raw;

/**
 * Names of the structured field type codes, i.e. the middle byte of a structured field type ID
 * (0xD3A8AF & 0xFF00 >> 8 gives 0xA8, "Begin").
 */
public class SFTypeCodes
{
    private SFTypeCodes()
    {
        // no instances
    }

    /**
     * Returns a label for the given type code, "EOF" for -1 and "Unknown" for any code without a
     * label.
     */
    public static String toString(int sfTypeCode)
    {
        switch (sfTypeCode)
        {
        case -1:
            return "EOF";
        case 0x8C:
            return "Index";
        case 0xA0:
            return "Attribute";
        case 0xA2:
            return "Copy Count";
        case 0xA6:
            return "Descriptor";
        case 0xA7:
            return "Control";
        case 0xA8:
            return "Begin";
        case 0xA9:
            return "End";
        case 0xAB:
            return "Map";
        case 0xAC:
            return "Position";
        case 0xAD:
            return "Process";
        case 0xAE:
            return "Orientation";
        case 0xAF:
            return "Include";
        case 0xB1:
            return "Migration";
        case 0xB2:
            return "Variable";
        case 0xB4:
            return "Link";
        case 0xEE:
            return "Data";
        default:
            return "Unknown";
        }
    }
}
