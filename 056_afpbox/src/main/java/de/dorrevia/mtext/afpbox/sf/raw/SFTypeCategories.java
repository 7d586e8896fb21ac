/*
 * Maps the low byte of a structured field type ID to a readable category name. The constants hold
 * that byte, plus EOF as -1, which no byte in 0 to 255 can equal and so serves only as an end
 * marker. toString switches over them and answers "Unknown" for anything else. Callers must pass
 * the low byte alone: the Tag Logical Element ID 0xD3A090 masked with 0xFF gives 0x90,
 * LOGICAL_ELEMENT, "Logical Element", while the full ID falls to "Unknown".
 */
package de.dorrevia.mtext.afpbox.sf.raw;

/**
 * AFP-Strukturierte-Feld-Typ-Kategorien
 *
 * Diese Konstanten enthalten die *unteren 8 Bit eines Strukturierten-Feld-Typs*.
 */
public class SFTypeCategories
{
    /**
     * Konstante für ein Marker-Strukturiertes-Feld, das das Dateiende (end of file) kennzeichnet.
     */
    public final static int EOF = -1;

    /**
     * Each value is the last byte of the type IDs in that category, e.g. 0xAF ends the Page
     * Position ID 0xD3B1AF.
     */
    public final static int PAGE_SEGMENT = 0x5F;
    public final static int OBJECT_AREA = 0x6B;
    public final static int COLOR_ATTRIBUTE_TABLE = 0x77;
    public final static int IM_IMAGE = 0x7B;
    public final static int CODE_PAGE = 0x87;
    public final static int MEDIUM = 0x88;
    public final static int FONT = 0x89;
    public final static int CODED_FONT = 0x8A;
    public final static int LOGICAL_ELEMENT = 0x90;
    public final static int OBJECT_CONTAINER = 0x92;
    public final static int PRESENTATION_TEXT = 0x9B;
    public final static int PRINT_FILE = 0xA5;
    public final static int DOCUMENT_INDEX = 0xA7;
    public final static int DOCUMENT = 0xA8;
    public final static int NAMED_PAGE_GROUP = 0xAD;
    public final static int PAGE = 0xAF;
    public final static int GRAPHICS = 0xBB;
    public final static int DATA_RESOURCE = 0xC3;
    public final static int DOCUMENT_ENV_GROUP = 0xC4;
    public final static int RESOURCE_GROUP = 0xC6;
    public final static int OBJECT_ENV_GROUP = 0xC7;
    public final static int ACTIVE_ENV_GROUP = 0xC9;
    public final static int MEDIUM_MAP = 0xCC;
    public final static int FORM_MAP = 0xCD;
    public final static int RESOURCE = 0xCE;
    public final static int PAGE_OVERLAY = 0xD8;
    public final static int RESOURCE_ENV_GROUP = 0xD9;
    public final static int OVERLAY = 0xDF;
    public final static int DATA_SUPPRESSION = 0xEA;
    public final static int BAR_CODE = 0xEB;
    public final static int NO_OPERATION = 0xEE;
    public final static int IMAGE = 0xFB;

    /**
     * Privater Konstruktor
     */
    private SFTypeCategories()
    {
        // keine Instanzen
    }

    /**
     * Liefert zur übergebenen Strukturierte-Feld-Typ-Kategorie einen Bezeichnungstext.
     *
     * @param sfTypeCategory
     * @return String
     */
    public static String toString(int sfTypeCategory)
    {
        // The switch compares the exact int, so a signed byte such as (byte) 0xAF passed as -81
        // would not match PAGE. The value must lie in 0 to 255, and -1 is taken as EOF.
        switch (sfTypeCategory)
        {
        case EOF:
            return "EOF";
        case PAGE_SEGMENT:
            return "Page Segment";
        case OBJECT_AREA:
            return "Object";
        case COLOR_ATTRIBUTE_TABLE:
            return "Color Attribute Table";
        case IM_IMAGE:
            return "IM Image";
        case CODE_PAGE:
            return "Code Page";
        case MEDIUM:
            return "Medium";
        case FONT:
            return "Font";
        // CODED_FONT gets the same text as FONT, so the returned name alone does not tell these
        // two categories apart.
        case CODED_FONT:
            return "Font";
        case LOGICAL_ELEMENT:
            return "Logical Element";
        case OBJECT_CONTAINER:
            return "Object Container";
        case PRESENTATION_TEXT:
            return "Presentation Text";
        case PRINT_FILE:
            return "Print File";
        case DOCUMENT_INDEX:
            return "Document Index";
        case DOCUMENT:
            return "Document";
        case NAMED_PAGE_GROUP:
            return "Named Page Group";
        case PAGE:
            return "Page";
        case GRAPHICS:
            return "Graphics";
        case DATA_RESOURCE:
            return "Data Resource";
        case DOCUMENT_ENV_GROUP:
            return "Document Env. Group";
        case RESOURCE_GROUP:
            return "Resource Group";
        case OBJECT_ENV_GROUP:
            return "Object Env. Group";
        case ACTIVE_ENV_GROUP:
            return "Active Env. Group";
        case MEDIUM_MAP:
            return "Medium Map";
        case FORM_MAP:
            return "Form Map";
        case RESOURCE:
            return "Resource";
        case PAGE_OVERLAY:
            return "Page Overlay";
        case RESOURCE_ENV_GROUP:
            return "Resource Env. Group";
        case OVERLAY:
            return "Overlay";
        case DATA_SUPPRESSION:
            return "Data Suppression";
        case BAR_CODE:
            return "Bar Code";
        case NO_OPERATION:
            return "No Operation";
        case IMAGE:
            return "Image";
        // Unlisted bytes and full type IDs end up here instead of throwing, so any int can be
        // passed.
        default:
            return "Unknown";
        }
    }

}
