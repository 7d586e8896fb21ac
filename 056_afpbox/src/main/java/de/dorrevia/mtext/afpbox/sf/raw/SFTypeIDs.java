/*
 * Defines the integer IDs of structured field types, each built as class code 0xD3 in bits 16-23,
 * type code in bits 8-15 and category in bits 0-7. Three values lie outside that range: UNKNOWN
 * (0), PSEUDOFIELD_PLAIN_TEXT (1) and EOF (-1). readFromStream builds an ID from three stream
 * bytes via getTypeID, and getTypeCode and getTypeCategory take an ID apart again. Every ID built
 * that way has 0xD3 in its high byte, so it can never equal one of the three special values.
 * toString maps listed IDs to a bracketed name and hands any other ID, split into its two bytes,
 * to SFTypeCodes and SFTypeCategories.
 */
package de.dorrevia.mtext.afpbox.sf.raw;

import de.dorrevia.mtext.afpbox.exceptions.AFPStructuredFieldException;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Enthält die ID's der implementierten Structured Field Typen.
 */
public class SFTypeIDs
{
    // Eine TypeID setzt sich aus dem Class Code (0xD3), dem TypeCode und der
    // TypeCategory zusammen (je ein Byte).
    // Die TypeID 0x01 dient hier zur Kodierung des Pseudofeldes "PlainText"
    // (TypeID nicht im Datenstrom enthalten).

    /**
     * Konstante für den Fall, dass eine StructuredField-ID nicht bekannt ist.
     */
    public static final int UNKNOWN = 0;

    /**
     * Pseudofeld für reinen Text, das nicht im Datenstrom enthalten ist.
     */
    public static final int PSEUDOFIELD_PLAIN_TEXT = 1;

    /**
     * Diese Konstnate definiert, dass das Ende einer Struktur, z.B. Lesen
     * eines Pages, erreicht worden ist.
     */
    public static final int EOF = -1;

    /** Class code aller AFP Structured Fields */
    public static final int CLASS_CODE = 0xD3;

    /**
     * Each constant is a compile-time constant expression, which lets toString use it as a case
     * label; e.g. this one is 0xD30000 | 0xA800 | 0xC9 = 0xD3A8C9. Each BEGIN_ constant in this
     * class and its nested classes uses type code 0xA8, and its END_ counterpart uses the same
     * category with type code 0xA9, so such a pair differs only in bits 8-15.
     */
    public static final int BEGIN_ACTIVE_ENV_GROUP = (CLASS_CODE << 16) | (0xA8 << 8) | 0xC9;
    public static final int BEGIN_BAR_CODE_OBJECT = (CLASS_CODE << 16) | (0xA8 << 8) | 0xEB;
    /**
     * Type code 0xEE appears here, in the other _DATA constants, in NO_OPERATION,
     * FOCA.FONT_PATTERNS and IMImage.IM_IMAGE_RASTER_DATA; getTypeCode returns 0xEE for all of
     * them, and only the category byte separates them.
     */
    public static final int BAR_CODE_DATA = (CLASS_CODE << 16) | (0xEE << 8) | 0xEB;
    /**
     * Most DESCRIPTOR constants use type code 0xA6; PRESENTATION_TEXT_DATA_DESCRIPTOR_FORMAT_2
     * uses 0xB1 instead. Category 0xEB is shared by all five bar code IDs, so related fields share
     * bits 0-7.
     */
    public static final int BAR_CODE_DATA_DESCRIPTOR = (CLASS_CODE << 16) | (0xA6 << 8) | 0xEB;
    public static final int BEGIN_DOCUMENT_ENV_GROUP = (CLASS_CODE << 16) | (0xA8 << 8) | 0xC4;
    public static final int BEGIN_DOCUMENT_INDEX = (CLASS_CODE << 16) | (0xA8 << 8) | 0xA7;
    /**
     * Type code and category are both 0xA8 here (0xD3A8A8), so getTypeCode and getTypeCategory
     * return the same value for it.
     */
    public static final int BEGIN_DOCUMENT = (CLASS_CODE << 16) | (0xA8 << 8) | 0xA8;
    public static final int BEGIN_FORM_ENV_GROUP = (CLASS_CODE << 16) | (0xA8 << 8) | 0xC5;
    public static final int BEGIN_FORM_MAP = (CLASS_CODE << 16) | (0xA8 << 8) | 0xCD;
    public static final int BEGIN_GRAPHICS_OBJECT = (CLASS_CODE << 16) | (0xA8 << 8) | 0xBB;
    public static final int BEGIN_IMAGE_OBJECT = (CLASS_CODE << 16) | (0xA8 << 8) | 0xFB;
    public static final int BEGIN_MEDIUM_MAP = (CLASS_CODE << 16) | (0xA8 << 8) | 0xCC;
    public static final int BEGIN_OVERLAY = (CLASS_CODE << 16) | (0xA8 << 8) | 0xDF;
    public static final int BEGIN_NAMED_PAGE_GROUP = (CLASS_CODE << 16) | (0xA8 << 8) | 0xAD;
    /**
     * Category 0x92 is shared by BEGIN/END_OBJECT_CONTAINER, CONTAINER_DATA_DESCRIPTOR,
     * MAP_CONTAINER_DATA and OBJECT_CONTAINER_DATA.
     */
    public static final int BEGIN_OBJECT_CONTAINER = (CLASS_CODE << 16) | (0xA8 << 8) | 0x92;
    public static final int BEGIN_OBJECT_ENV_GROUP = (CLASS_CODE << 16) | (0xA8 << 8) | 0xC7;
    public static final int BEGIN_PRINT_FILE = (CLASS_CODE << 16) | (0xA8 << 8) | 0xA5;
    /**
     * Works out to 0xD3A8AF; readFromStream returns this value for the stream bytes D3 A8 AF.
     * Category 0xAF also appears in END_PAGE, PAGE_DESCRIPTOR, MAP_PAGE, INCLUDE_PAGE, both
     * PAGE_POSITION formats and PAGE_MODIFICATION_CONTROL.
     */
    public static final int BEGIN_PAGE = (CLASS_CODE << 16) | (0xA8 << 8) | 0xAF;
    public static final int BEGIN_PAGE_SEGMENT = (CLASS_CODE << 16) | (0xA8 << 8) | 0x5F;
    public static final int BEGIN_PRESENTATION_TEXT_OBJECT = (CLASS_CODE << 16) | (0xA8 << 8) | 0x9B;
    public static final int BEGIN_RESOURCE_GROUP = (CLASS_CODE << 16) | (0xA8 << 8) | 0xC6;
    public static final int BEGIN_RESOURCE = (CLASS_CODE << 16) | (0xA8 << 8) | 0xCE;
    public static final int BEGIN_RESOURCE_ENV_GROUP = (CLASS_CODE << 16) | (0xA8 << 8) | 0xD9;
    /**
     * Type code 0xA7 is used by this and most other CONTROL constants, but
     * MEDIUM_FINISHING_CONTROL uses 0xA0 and PRESENTATION_FIDELITY_CONTROL uses 0xB2, so the type
     * code alone does not identify a control field.
     */
    public static final int COMPOSED_TEXT_CONTROL = (CLASS_CODE << 16) | (0xA7 << 8) | 0x9B;
    public static final int CONTAINER_DATA_DESCRIPTOR = (CLASS_CODE << 16) | (0xA6 << 8) | 0x92;
    public static final int FORM_ENV_GROUP_DESCRIPTOR = (CLASS_CODE << 16) | (0xA6 << 8) | 0xC5;
    /**
     * The END_ constants mirror the BEGIN_ constants above with type code 0xA9; e.g. END_PAGE is
     * 0xD3A9AF against BEGIN_PAGE 0xD3A8AF.
     */
    public static final int END_ACTIVE_ENV_GROUP = (CLASS_CODE << 16) | (0xA9 << 8) | 0xC9;
    public static final int END_BAR_CODE_OBJECT = (CLASS_CODE << 16) | (0xA9 << 8) | 0xEB;
    public static final int END_DOCUMENT_ENV_GROUP = (CLASS_CODE << 16) | (0xA9 << 8) | 0xC4;
    public static final int END_DOCUMENT_INDEX = (CLASS_CODE << 16) | (0xA9 << 8) | 0xA7;
    public static final int END_DOCUMENT = (CLASS_CODE << 16) | (0xA9 << 8) | 0xA8;
    public static final int END_FORM_MAP = (CLASS_CODE << 16) | (0xA9 << 8) | 0xCD;
    public static final int END_FORM_ENV_GROUP = (CLASS_CODE << 16) | (0xA9 << 8) | 0xC5;
    public static final int END_GRAPHICS_OBJECT = (CLASS_CODE << 16) | (0xA9 << 8) | 0xBB;
    public static final int END_IMAGE_OBJECT = (CLASS_CODE << 16) | (0xA9 << 8) | 0xFB;
    public static final int END_MEDIUM_MAP = (CLASS_CODE << 16) | (0xA9 << 8) | 0xCC;
    public static final int END_OVERLAY = (CLASS_CODE << 16) | (0xA9 << 8) | 0xDF;
    public static final int END_NAMED_PAGE_GROUP = (CLASS_CODE << 16) | (0xA9 << 8) | 0xAD;
    public static final int END_OBJECT_CONTAINER = (CLASS_CODE << 16) | (0xA9 << 8) | 0x92;
    public static final int END_OBJECT_ENV_GROUP = (CLASS_CODE << 16) | (0xA9 << 8) | 0xC7;
    public static final int END_PRINT_FILE = (CLASS_CODE << 16) | (0xA9 << 8) | 0xA5;
    public static final int END_PAGE = (CLASS_CODE << 16) | (0xA9 << 8) | 0xAF;
    public static final int END_PAGE_SEGMENT = (CLASS_CODE << 16) | (0xA9 << 8) | 0x5F;
    public static final int END_PRESENTATION_TEXT_OBJECT = (CLASS_CODE << 16) | (0xA9 << 8) | 0x9B;
    public static final int END_RESOURCE_GROUP = (CLASS_CODE << 16) | (0xA9 << 8) | 0xC6;
    public static final int END_RESOURCE = (CLASS_CODE << 16) | (0xA9 << 8) | 0xCE;
    public static final int END_RESOURCE_ENV_GROUP = (CLASS_CODE << 16) | (0xA9 << 8) | 0xD9;
    public static final int GRAPHICS_DATA = (CLASS_CODE << 16) | (0xEE << 8) | 0xBB;
    public static final int GRAPHICS_DATA_DESCRIPTOR = (CLASS_CODE << 16) | (0xA6 << 8) | 0xBB;
    public static final int IMAGE_DATA_DESCRIPTOR = (CLASS_CODE << 16) | (0xA6 << 8) | 0xFB;
    /**
     * Type code 0xB2 is shared with PRESENTATION_FIDELITY_CONTROL; category 0xA7 matches
     * BEGIN/END_DOCUMENT_INDEX.
     */
    public static final int INDEX_ELEMENT = (CLASS_CODE << 16) | (0xB2 << 8) | 0xA7;
    /**
     * Type code 0xAB is used here and by ten of the thirteen MAP_ constants;
     * MAP_CODED_FONT_FORMAT_1, MAP_MEDIUM_OVERLAY and MAP_PAGE_SEGMENT use 0xB1.
     */
    public static final int INVOKE_MEDIUM_MAP = (CLASS_CODE << 16) | (0xAB << 8) | 0xCC;
    /**
     * Type code 0xAF is shared by the four INCLUDE_ constants; for INCLUDE_PAGE it equals the
     * category too, giving 0xD3AFAF.
     */
    public static final int INCLUDE_OBJECT = (CLASS_CODE << 16) | (0xAF << 8) | 0xC3;
    public static final int IMAGE_PICTURE_DATA = (CLASS_CODE << 16) | (0xEE << 8) | 0xFB;
    public static final int INCLUDE_PAGE = (CLASS_CODE << 16) | (0xAF << 8) | 0xAF;
    public static final int INCLUDE_PAGE_OVERLAY = (CLASS_CODE << 16) | (0xAF << 8) | 0xD8;
    public static final int INCLUDE_PAGE_SEGMENT = (CLASS_CODE << 16) | (0xAF << 8) | 0x5F;
    public static final int LINK_LOGICAL_ELEMENT = (CLASS_CODE << 16) | (0xB4 << 8) | 0x90;
    public static final int MAP_BAR_CODE_OBJECT = (CLASS_CODE << 16) | (0xAB << 8) | 0xEB;
    /**
     * Category 0x88 is shared by MEDIUM_COPY_COUNT, MEDIUM_DESCRIPTOR, MEDIUM_FINISHING_CONTROL,
     * MEDIUM_MODIFICATION_CONTROL, MAP_MEDIA_TYPE and PRESENTATION_FIDELITY_CONTROL.
     */
    public static final int MEDIUM_COPY_COUNT = (CLASS_CODE << 16) | (0xA2 << 8) | 0x88;
    public static final int MAP_CONTAINER_DATA = (CLASS_CODE << 16) | (0xAB << 8) | 0x92;
    /**
     * The two MAP_CODED_FONT formats share category 0x8A and differ only in type code (0xB1 vs
     * 0xAB), so getTypeCategory cannot tell them apart and callers must compare the full ID;
     * FOCA's coded font IDs use 0x8A as well.
     */
    public static final int MAP_CODED_FONT_FORMAT_1 = (CLASS_CODE << 16) | (0xB1 << 8) | 0x8A;
    public static final int MAP_CODED_FONT_FORMAT_2 = (CLASS_CODE << 16) | (0xAB << 8) | 0x8A;
    public static final int MEDIUM_DESCRIPTOR = (CLASS_CODE << 16) | (0xA6 << 8) | 0x88;
    public static final int MAP_DATA_RESOURCE = (CLASS_CODE << 16) | (0xAB << 8) | 0xC3;
    public static final int MEDIUM_FINISHING_CONTROL = (CLASS_CODE << 16) | (0xA0 << 8) | 0x88;
    public static final int MAP_GRAPHICS_OBJECT = (CLASS_CODE << 16) | (0xAB << 8) | 0xBB;
    public static final int MAP_IMAGE_OBJECT = (CLASS_CODE << 16) | (0xAB << 8) | 0xFB;
    public static final int MEDIUM_MODIFICATION_CONTROL = (CLASS_CODE << 16) | (0xA7 << 8) | 0x88;
    public static final int MAP_MEDIA_DESTINATION = (CLASS_CODE << 16) | (0xAB << 8) | 0xCD;
    public static final int MAP_MEDIUM_OVERLAY = (CLASS_CODE << 16) | (0xB1 << 8) | 0xDF;
    public static final int MAP_MEDIA_TYPE = (CLASS_CODE << 16) | (0xAB << 8) | 0x88;
    public static final int MAP_PAGE = (CLASS_CODE << 16) | (0xAB << 8) | 0xAF;
    public static final int MAP_PAGE_OVERLAY = (CLASS_CODE << 16) | (0xAB << 8) | 0xD8;
    public static final int MAP_PAGE_SEGMENT = (CLASS_CODE << 16) | (0xB1 << 8) | 0x5F;
    public static final int MAP_SUPRESSION = (CLASS_CODE << 16) | (0xAB << 8) | 0xEA;
    /**
     * Both type code and category are 0xEE, giving 0xD3EEEE; FOCA.NO_OPERATION reuses this exact
     * value.
     */
    public static final int NO_OPERATION = (CLASS_CODE << 16) | (0xEE << 8) | 0xEE;
    /**
     * Shares category 0x6B with OBJECT_AREA_POSITION; only type code 0xA6 vs 0xAC separates them.
     */
    public static final int OBJECT_AREA_DESCRIPTOR = (CLASS_CODE << 16) | (0xA6 << 8) | 0x6B;
    public static final int OBJECT_AREA_POSITION = (CLASS_CODE << 16) | (0xAC << 8) | 0x6B;
    public static final int OBJECT_CONTAINER_DATA = (CLASS_CODE << 16) | (0xEE << 8) | 0x92;
    public static final int PRESENTATION_ENV_CONTROL = (CLASS_CODE << 16) | (0xA7 << 8) | 0xA8;
    public static final int PRESENTATION_FIDELITY_CONTROL = (CLASS_CODE << 16) | (0xB2 << 8) | 0x88;
    public static final int PAGE_DESCRIPTOR = (CLASS_CODE << 16) | (0xA6 << 8) | 0xAF;
    /**
     * The two PAGE_POSITION formats share category 0xAF and differ only in type code (0xAC vs
     * 0xB1), like the two PRESENTATION_TEXT_DATA_DESCRIPTOR formats (0xA6 vs 0xB1) below.
     */
    public static final int PAGE_POSITION_FORMAT_1 = (CLASS_CODE << 16) | (0xAC << 8) | 0xAF;
    public static final int PAGE_POSITION_FORMAT_2 = (CLASS_CODE << 16) | (0xB1 << 8) | 0xAF;
    public static final int PAGE_MODIFICATION_CONTROL = (CLASS_CODE << 16) | (0xA7 << 8) | 0xAF;
    public static final int PREPROCESS_PRESENTATION_OBJECT = (CLASS_CODE << 16) | (0xAD << 8) | 0xC3;
    public static final int PRESENTATION_TEXT_DATA_DESCRIPTOR_FORMAT_1 = (CLASS_CODE << 16) | (0xA6 << 8) | 0x9B;
    public static final int PRESENTATION_TEXT_DATA_DESCRIPTOR_FORMAT_2 = (CLASS_CODE << 16) | (0xB1 << 8) | 0x9B;
    /**
     * 0xD3EE9B is the only ID that SetExtendedTextColorWorkaround.detectBrokenSEC scans; fields
     * with any other ID are skipped there.
     */
    public static final int PRESENTATION_TEXT_DATA = (CLASS_CODE << 16) | (0xEE << 8) | 0x9B;
    public static final int TAG_LOGICAL_ELEMENT = (CLASS_CODE << 16) | (0xA0 << 8) | 0x90;


    /**
     * Holds further IDs with the same class code in the same number space, so a value here must
     * not repeat an outer value that toString also lists, or the switch would not compile.
     * Categories 0x87, 0x89 and 0x8A separate its code page, font and coded font IDs; the private
     * constructor leaves only static use.
     */
    public static class FOCA{
        public static final int BEGIN_CODE_PAGE = (CLASS_CODE << 16) | (0xA8 << 8) | 0x87;
        public static final int BEGIN_FONT = (CLASS_CODE << 16) | (0xA8 << 8) | 0x89;
        public static final int BEGIN_CODED_FONT = (CLASS_CODE << 16) | (0xA8 << 8) | 0x8A;
        public static final int CODE_PAGE_CONTROL = (CLASS_CODE << 16) | (0xA7 << 8) | 0x87;
        public static final int FONT_CONTROL = (CLASS_CODE << 16) | (0xA7 << 8) | 0x89;
        public static final int CODED_FONT_CONTROL = (CLASS_CODE << 16) | (0xA7 << 8) | 0x8A;
        public static final int CODE_PAGE_DESCRIPTOR = (CLASS_CODE << 16) | (0xA6 << 8) | 0x87;
        public static final int FONT_DESCRIPTOR = (CLASS_CODE << 16) | (0xA6 << 8) | 0x89;
        public static final int END_CODE_PAGE = (CLASS_CODE << 16) | (0xA9 << 8) | 0x87;
        public static final int END_FONT = (CLASS_CODE << 16) | (0xA9 << 8) | 0x89;
        public static final int END_CODED_FONT = (CLASS_CODE << 16) | (0xA9 << 8) | 0x8A;
        /**
         * Type code 0x8C occurs only in these three INDEX constants; toString lists them right
         * after the pseudofield.
         */
        public static final int CODE_PAGE_INDEX = (CLASS_CODE << 16) | (0x8C << 8) | 0x87;
        public static final int FONT_INDEX = (CLASS_CODE << 16) | (0x8C << 8) | 0x89;
        public static final int CODED_FONT_INDEX = (CLASS_CODE << 16) | (0x8C << 8) | 0x8A;
        public static final int FONT_PATTERNS_MAP = (CLASS_CODE << 16) | (0xA2 << 8) | 0x89;
        public static final int FONT_NAME_MAP = (CLASS_CODE << 16) | (0xAB << 8) | 0x89;
        public static final int FONT_ORIENTATION = (CLASS_CODE << 16) | (0xAE << 8) | 0x89;
        public static final int FONT_POSITION = (CLASS_CODE << 16) | (0xAC << 8) | 0x89;
        public static final int FONT_PATTERNS = (CLASS_CODE << 16) | (0xEE << 8) | 0x89;
        /**
         * An alias, not a new ID: it equals the outer NO_OPERATION, so toString's single case
         * covers both, and a second case for it would be a duplicate label.
         */
        public static final int NO_OPERATION = SFTypeIDs.NO_OPERATION;
        
        private FOCA(){}
    }

    /**
     * All IDs here use category 0x7B, which no other constant in SFTypeIDs uses, so
     * getTypeCategory alone singles them out; the type codes follow the outer pattern (0xA8 begin,
     * 0xA9 end, 0xA6 descriptor, 0xA7 control, 0xAC position, 0xEE data).
     */
    public static class IMImage{
        public static final int IM_IMAGE_OUTPUT_CONTROL = (CLASS_CODE << 16) | (0xA7 << 8) | 0x7B;
        public static final int IM_IMAGE_INPUT_DESCRIPTOR = (CLASS_CODE << 16) | (0xA6 << 8) | 0x7B;
        public static final int BEGIN_IM_IMAGE_OBJECT = (CLASS_CODE << 16) | (0xA8 << 8) | 0x7B;
        public static final int IM_IMAGE_CELL_POSITION = (CLASS_CODE << 16) | (0xAC << 8) | 0x7B;
        public static final int IM_IMAGE_RASTER_DATA = (CLASS_CODE << 16) | (0xEE << 8) | 0x7B;
        public static final int END_IM_IMAGE_OBJECT = (CLASS_CODE << 16) | (0xA9 << 8) | 0x7B;
        
        private IMImage(){}
    }
    
    
    /**
     * Only static members exist, so no instances are needed.
     */
    private SFTypeIDs()
    {
    }

    /**
     * Erstellt eine ID aus dem Class Code, einem Type Code und einem Category Code
     *
     * @param typeCode     TypeCode des Structured Fields.
     * @param typeCategory TypeCategory des Structured Fields.
     * @return ID des Structured Fields.
     */
    public static int getTypeID(int typeCode, int typeCategory)
    {
        // Arguments are not masked, so both must lie in 0..255; readFromStream ensures this
        // through readUnsignedByte. Example: getTypeID(0xA9, 0xAF) = 0xD30000 | 0xA900 | 0xAF =
        // 0xD3A9AF, which equals END_PAGE.
        return (SFTypeIDs.CLASS_CODE << 16) | (typeCode << 8) | typeCategory;
    }

    /**
     * Extrahiert den TypeCode aus einer vollständigen TypeID.
     *
     * @param typeID Struktur-TypeID.
     * @return TypeCode in Bit 0-7, -1 bei EOF.
     */
    public static int getTypeCode(int typeID)
    {
        // Shifts right by 8 and masks to one byte; e.g. 0xD3A8AF gives 0xA8. EOF is checked first
        // because -1 >> 8 stays -1 and masking would yield 0xFF. Other values are not validated:
        // UNKNOWN and PSEUDOFIELD_PLAIN_TEXT both yield 0.
        return (typeID != EOF) ? ((typeID >> 8) & 0xFF) : -1;
    }

    /**
     * Extrahiert den TypeCategory aus einer vollständigen TypeID.
     *
     * @param typeID Struktur-TypeID.
     * @return TypeCategory in Bit 0-7, -1 bei EOF.
     */
    public static int getTypeCategory(int typeID)
    {
        // Keeps the low byte; e.g. 0xD3A8AF gives 0xAF. The EOF check again stops -1 from becoming
        // 0xFF; PSEUDOFIELD_PLAIN_TEXT yields 1 and UNKNOWN yields 0.
        return (typeID != EOF) ? (typeID & 0xFF) : -1;
    }

    /**
     * Liest von einem InputStream den Structured Field-Klassencode, den
     * TypeCode und den Category Code und setzt diese drei Komponenten zu
     * einer Structured Field-ID zusammen.
     *
     * @param in Stream aus dem die ID gelesen werden soll.
     * @return Vollständige ID des Structured Fields.
     * @throws IOException bei Lesefehlern oder ungültigem Klassencode.
     */
    public static int readFromStream(DataInputStream in) throws IOException
    {
        // readUnsignedByte returns 0..255, so the comparison with 0xD3 is not disturbed by sign
        // extension; at stream end it throws EOFException, so this method never returns EOF.
        int sfClassCode = in.readUnsignedByte();
        // The class code is checked before the other two bytes are read, so on a mismatch the
        // stream has advanced by exactly one byte.
        if (sfClassCode != CLASS_CODE)
        {
            // Integer.toHexString(0xD3) yields "d3", so the message ends in "0xd3 expected."; the
            // byte actually read is not included.
            throw new AFPStructuredFieldException(
                String.format("Invalid class code of an AFP structured field, 0x%s expected.",
                    Integer.toHexString(CLASS_CODE)));
        }
        // Type code then category, in stream order; either read can hit the stream end after the
        // class code was already consumed.
        int typeCode = in.readUnsignedByte();
        int typeCategory = in.readUnsignedByte();
        // Example: the bytes D3 A8 AF yield 0xD3A8AF, equal to BEGIN_PAGE. The result always has
        // 0xD3 in bits 16-23, so it is never UNKNOWN, PSEUDOFIELD_PLAIN_TEXT or EOF.
        return SFTypeIDs.getTypeID(typeCode, typeCategory);
    }

    /**
     * Liefert den Namen des StructuredField-Typs als String.
     * (Für Debugzwecke)
     *
     * @param typeID ID des Strutured-Field-Typs.
     * @return Name des Typs in spitzen Klammern.
     */
    public static String toString(int typeID)
    {
        // Case labels must be distinct compile-time constants. The cases are arranged by type code
        // and then by category, which does not affect matching but shows where a new case belongs.
        switch (typeID)
        {
            // Must be listed here; in the default branch it would be split into type code 0 and
            // category 1.
            case SFTypeIDs.PSEUDOFIELD_PLAIN_TEXT:
            {
                return "<Pseudofield: Plain Text>";
            }
            case FOCA.CODE_PAGE_INDEX:
            {
                return "<Code Page Index>";
            }
            case FOCA.FONT_INDEX:
            {
                return "<Font Index>";
            }
            case FOCA.CODED_FONT_INDEX:
            {
                return "<Coded Font Index>";
            }
            case SFTypeIDs.MEDIUM_FINISHING_CONTROL:
            {
                return "<Medium Finishing Control>";
            }
            case SFTypeIDs.TAG_LOGICAL_ELEMENT:
            {
                return "<Tag Logical Element>";
            }
            case SFTypeIDs.MEDIUM_COPY_COUNT:
            {
                return "<Medium Copy Count>";
            }
            case FOCA.FONT_PATTERNS_MAP:
            {
                return "<Font Patterns Map>";
            }
            // From here the 0xA6 descriptor IDs, ordered by category from 0x6B to 0xFB.
            case SFTypeIDs.OBJECT_AREA_DESCRIPTOR:
            {
                return "<Object Area Descriptor>";
            }
            case IMImage.IM_IMAGE_INPUT_DESCRIPTOR:
            {
                return "<IM Image Input Descriptor>";
            }
            case FOCA.CODE_PAGE_DESCRIPTOR:
            {
                return "<Code Page Descriptor>";
            }
            case SFTypeIDs.MEDIUM_DESCRIPTOR:
            {
                return "<Medium Descriptor>";
            }
            case FOCA.FONT_DESCRIPTOR:
            {
                return "<Font Descriptor>";
            }
            case SFTypeIDs.CONTAINER_DATA_DESCRIPTOR:
            {
                return "<Container Data Descriptor>";
            }
            case SFTypeIDs.PRESENTATION_TEXT_DATA_DESCRIPTOR_FORMAT_1:
            {
                return "<Presentation Text Data Descriptor Format 1>";
            }
            case SFTypeIDs.PAGE_DESCRIPTOR:
            {
                return "<Page Descriptor>";
            }
            case SFTypeIDs.GRAPHICS_DATA_DESCRIPTOR:
            {
                return "<Graphics Data Descriptor>";
            }
            case SFTypeIDs.FORM_ENV_GROUP_DESCRIPTOR:
            {
                return "<Form Env. Group Descriptor>";
            }
            case SFTypeIDs.BAR_CODE_DATA_DESCRIPTOR:
            {
                return "<Bar Code Data Descriptor>";
            }
            case SFTypeIDs.IMAGE_DATA_DESCRIPTOR:
            {
                return "<Image Data Descriptor>";
            }
            case IMImage.IM_IMAGE_OUTPUT_CONTROL:
            {
                return "<IM Image Output Control>";
            }
            case FOCA.CODE_PAGE_CONTROL:
            {
                return "<Code Page Control>";
            }
            case SFTypeIDs.MEDIUM_MODIFICATION_CONTROL:
            {
                return "<Medium Modification Control>";
            }
            case FOCA.FONT_CONTROL:
            {
                return "<Font Control>";
            }
            case FOCA.CODED_FONT_CONTROL:
            {
                return "<Coded Font Control>";
            }
            case SFTypeIDs.COMPOSED_TEXT_CONTROL:
            {
                return "<Composed Text Control>";
            }
            case SFTypeIDs.PRESENTATION_ENV_CONTROL:
            {
                return "<Presentation Env. Control>";
            }
            case SFTypeIDs.PAGE_MODIFICATION_CONTROL:
            {
                return "<Page Modification Control>";
            }
            // The 0xA8 BEGIN_ IDs, ordered by category from 0x5F to 0xFB.
            case SFTypeIDs.BEGIN_PAGE_SEGMENT:
            {
                return "<Begin Page Segment>";
            }
            case IMImage.BEGIN_IM_IMAGE_OBJECT:
            {
                return "<Begin IM Image Object>";
            }
            case FOCA.BEGIN_CODE_PAGE:
            {
                return "<Begin Code Page>";
            }
            case FOCA.BEGIN_FONT:
            {
                return "<Begin Font>";
            }
            case FOCA.BEGIN_CODED_FONT:
            {
                return "<Begin Coded Font>";
            }
            case SFTypeIDs.BEGIN_OBJECT_CONTAINER:
            {
                return "<Begin Object Container>";
            }
            case SFTypeIDs.BEGIN_PRESENTATION_TEXT_OBJECT:
            {
                return "<Begin Presentation Text Object>";
            }
            case SFTypeIDs.BEGIN_PRINT_FILE:
            {
                return "<Begin Print File>";
            }
            case SFTypeIDs.BEGIN_DOCUMENT_INDEX:
            {
                return "<Begin Document Index>";
            }
            case SFTypeIDs.BEGIN_DOCUMENT:
            {
                return "<Begin Document>";
            }
            case SFTypeIDs.BEGIN_NAMED_PAGE_GROUP:
            {
                return "<Begin Named Page Group>";
            }
            case SFTypeIDs.BEGIN_PAGE:
            {
                return "<Begin Page>";
            }
            case SFTypeIDs.BEGIN_GRAPHICS_OBJECT:
            {
                return "<Begin Graphics Object>";
            }
            case SFTypeIDs.BEGIN_DOCUMENT_ENV_GROUP:
            {
                return "<Begin Document Env. Group>";
            }
            case SFTypeIDs.BEGIN_FORM_ENV_GROUP:
            {
                return "<Begin Form Env. Group>";
            }
            case SFTypeIDs.BEGIN_RESOURCE_GROUP:
            {
                return "<Begin Resource Group>";
            }
            case SFTypeIDs.BEGIN_OBJECT_ENV_GROUP:
            {
                return "<Begin Object Env. Group>";
            }
            case SFTypeIDs.BEGIN_ACTIVE_ENV_GROUP:
            {
                return "<Begin Active Env. Group>";
            }
            case SFTypeIDs.BEGIN_MEDIUM_MAP:
            {
                return "<Begin Medium Map>";
            }
            case SFTypeIDs.BEGIN_FORM_MAP:
            {
                return "<Begin Form Map>";
            }
            case SFTypeIDs.BEGIN_RESOURCE:
            {
                return "<Begin Resource>";
            }
            case SFTypeIDs.BEGIN_RESOURCE_ENV_GROUP:
            {
                return "<Begin Resource Env. Group>";
            }
            case SFTypeIDs.BEGIN_OVERLAY:
            {
                return "<Begin Overlay>";
            }
            case SFTypeIDs.BEGIN_BAR_CODE_OBJECT:
            {
                return "<Begin Bar Code Object>";
            }
            case SFTypeIDs.BEGIN_IMAGE_OBJECT:
            {
                return "<Begin Image Object>";
            }
            // The 0xA9 END_ IDs in the same category order as the BEGIN_ block, so each pair can
            // be checked side by side.
            case SFTypeIDs.END_PAGE_SEGMENT:
            {
                return "<End Page Segment>";
            }
            case IMImage.END_IM_IMAGE_OBJECT:
            {
                return "<End IM Image Object>";
            }
            case FOCA.END_CODE_PAGE:
            {
                return "<End Code Page>";
            }
            case FOCA.END_FONT:
            {
                return "<End Font>";
            }
            case FOCA.END_CODED_FONT:
            {
                return "<End Coded Font>";
            }
            case SFTypeIDs.END_OBJECT_CONTAINER:
            {
                return "<End Object Container>";
            }
            case SFTypeIDs.END_PRESENTATION_TEXT_OBJECT:
            {
                return "<End Presentation Text Object>";
            }
            case SFTypeIDs.END_PRINT_FILE:
            {
                return "<End Print File>";
            }
            case SFTypeIDs.END_DOCUMENT_INDEX:
            {
                return "<End Document Index>";
            }
            case SFTypeIDs.END_DOCUMENT:
            {
                return "<End Document>";
            }
            case SFTypeIDs.END_NAMED_PAGE_GROUP:
            {
                return "<End Named Page Group>";
            }
            case SFTypeIDs.END_PAGE:
            {
                return "<End Page>";
            }
            case SFTypeIDs.END_GRAPHICS_OBJECT:
            {
                return "<End Graphics Object>";
            }
            case SFTypeIDs.END_DOCUMENT_ENV_GROUP:
            {
                return "<End Document Env. Group>";
            }
            case SFTypeIDs.END_FORM_ENV_GROUP:
            {
                return "<End Form Env. Group>";
            }
            case SFTypeIDs.END_RESOURCE_GROUP:
            {
                return "<End Resource Group>";
            }
            case SFTypeIDs.END_OBJECT_ENV_GROUP:
            {
                return "<End Object Env. Group>";
            }
            case SFTypeIDs.END_ACTIVE_ENV_GROUP:
            {
                return "<End Active Env. Group>";
            }
            case SFTypeIDs.END_MEDIUM_MAP:
            {
                return "<End Medium Map>";
            }
            case SFTypeIDs.END_FORM_MAP:
            {
                return "<End Form Map>";
            }
            case SFTypeIDs.END_RESOURCE:
            {
                return "<End Resource>";
            }
            case SFTypeIDs.END_RESOURCE_ENV_GROUP:
            {
                return "<End Resource Env. Group>";
            }
            case SFTypeIDs.END_OVERLAY:
            {
                return "<End Overlay>";
            }
            case SFTypeIDs.END_BAR_CODE_OBJECT:
            {
                return "<End Bar Code Object>";
            }
            case SFTypeIDs.END_IMAGE_OBJECT:
            {
                return "<End Image Object>";
            }
            // The 0xAB IDs: most MAP_ constants plus INVOKE_MEDIUM_MAP.
            case SFTypeIDs.MAP_MEDIA_TYPE:
            {
                return "<Map Media Type>";
            }
            case FOCA.FONT_NAME_MAP:
            {
                return "<Font Name Map>";
            }
            case SFTypeIDs.MAP_CODED_FONT_FORMAT_2:
            {
                return "<Map Coded Font Format 2>";
            }
            case SFTypeIDs.MAP_CONTAINER_DATA:
            {
                return "<Map Container Data>";
            }
            case SFTypeIDs.MAP_PAGE:
            {
                return "<Map Page>";
            }
            case SFTypeIDs.MAP_GRAPHICS_OBJECT:
            {
                return "<Map Graphics Object>";
            }
            case SFTypeIDs.MAP_DATA_RESOURCE:
            {
                return "<Map Data Resource>";
            }
            case SFTypeIDs.INVOKE_MEDIUM_MAP:
            {
                return "<Invoke Medium Map>";
            }
            case SFTypeIDs.MAP_MEDIA_DESTINATION:
            {
                return "<Map Media Destination>";
            }
            case SFTypeIDs.MAP_PAGE_OVERLAY:
            {
                return "<Map Page Overlay>";
            }
            case SFTypeIDs.MAP_SUPRESSION:
            {
                return "<Map Supression>";
            }
            case SFTypeIDs.MAP_BAR_CODE_OBJECT:
            {
                return "<Map Bar Code Object>";
            }
            case SFTypeIDs.MAP_IMAGE_OBJECT:
            {
                return "<Map Image Object>";
            }
            case SFTypeIDs.OBJECT_AREA_POSITION:
            {
                return "<Object Area Position>";
            }
            case IMImage.IM_IMAGE_CELL_POSITION:
            {
                return "<IM Image Cell Position>";
            }
            case FOCA.FONT_POSITION:
            {
                return "<Font Position>";
            }
            case SFTypeIDs.PAGE_POSITION_FORMAT_1:
            {
                return "<Page Position Format 1>";
            }
            case SFTypeIDs.PREPROCESS_PRESENTATION_OBJECT:
            {
                return "<Preprocess Presentation Object>";
            }
            case FOCA.FONT_ORIENTATION:
            {
                return "<Font Orientation>";
            }
            // The 0xAF include IDs, followed by the 0xB1, 0xB2 and 0xB4 groups.
            case SFTypeIDs.INCLUDE_PAGE_SEGMENT:
            {
                return "<Include Page Segment>";
            }
            case SFTypeIDs.INCLUDE_PAGE:
            {
                return "<Include Page>";
            }
            case SFTypeIDs.INCLUDE_OBJECT:
            {
                return "<Include Object>";
            }
            case SFTypeIDs.INCLUDE_PAGE_OVERLAY:
            {
                return "<Include Page Overlay>";
            }
            case SFTypeIDs.MAP_PAGE_SEGMENT:
            {
                return "<Map Page Segment>";
            }
            case SFTypeIDs.MAP_CODED_FONT_FORMAT_1:
            {
                return "<Map Coded Font Format 1>";
            }
            case SFTypeIDs.PRESENTATION_TEXT_DATA_DESCRIPTOR_FORMAT_2:
            {
                return "<Presentation Text Data Descriptor Format 2>";
            }
            case SFTypeIDs.PAGE_POSITION_FORMAT_2:
            {
                return "<Page Position Format 2>";
            }
            case SFTypeIDs.MAP_MEDIUM_OVERLAY:
            {
                return "<Map Medium Overlay>";
            }
            case SFTypeIDs.PRESENTATION_FIDELITY_CONTROL:
            {
                return "<Presentation Fidelity Control>";
            }
            case SFTypeIDs.INDEX_ELEMENT:
            {
                return "<Index Element>";
            }
            case SFTypeIDs.LINK_LOGICAL_ELEMENT:
            {
                return "<Link Logical Element>";
            }
            // The 0xEE IDs, ordered by category from 0x7B to 0xFB.
            case IMImage.IM_IMAGE_RASTER_DATA:
            {
                return "<IM Image Raster Data>";
            }
            case FOCA.FONT_PATTERNS:
            {
                return "<Font Patterns>";
            }
            case SFTypeIDs.OBJECT_CONTAINER_DATA:
            {
                return "<Object Container Data>";
            }
            case SFTypeIDs.PRESENTATION_TEXT_DATA:
            {
                return "<Presentation Text Data>";
            }
            case SFTypeIDs.GRAPHICS_DATA:
            {
                return "<Graphics Data>";
            }
            case SFTypeIDs.BAR_CODE_DATA:
            {
                return "<Bar Code Data>";
            }
            case SFTypeIDs.NO_OPERATION:
            {
                return "<No Operation>";
            }
            case SFTypeIDs.IMAGE_PICTURE_DATA:
            {
                return "<Image Picture Data>";
            }

            // Reached by UNKNOWN, EOF and every ID without a case above, including stream IDs for
            // which this class has no constant.
            default:
                // For EOF both helpers receive -1, for UNKNOWN both receive 0; e.g. the unlisted
                // ID 0xD3A8FF passes 0xA8 and 0xFF, and the two names are joined by a space inside
                // angle brackets.
                return "<" + SFTypeCodes.toString(getTypeCode(typeID)) +
                         " " + SFTypeCategories.toString(getTypeCategory(typeID)) + ">";
        }
    }

}
