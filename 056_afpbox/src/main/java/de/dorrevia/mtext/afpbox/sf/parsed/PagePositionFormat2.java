/*
 * Reads and writes the Format 2 Page Position structured field (type ID 0xD3B1AF) as a list of
 * repeating groups, one for each placement of a page on a sheet side and partition. The accessor
 * constructor checks a leading X'01' byte. It then reads length-prefixed groups until the stream
 * ends and turns each into a PGPRepeatingGroup, decoding the sheet side and partition byte through
 * PGPSheetSideAndPartition. internalToRawStructuredField does the reverse from mRepeatingGroups
 * and picks each group's length from which optional values are set. The list is a public,
 * non-final field, so callers can change groups between parsing and writing.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.AFPSpecialValues;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.layout.AFPSheetSide;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

/**
 * Page Position, Formatnummer 2
 */
public final class PagePositionFormat2 extends AbstractParsedStructuredField
{
    /*
     * Konstanten
     */

    /**
     * Bitmaskenkonstanten für den PageFlags-Wert
     */
    public static class PageFlags
    {
        /**
         * PMC-Overlays nicht aktivieren.
         */
        public static final int DO_NOT_PRESENT_PMC_OVERLAYS = 0x40;

        /**
         * Seite nicht zur Anzeige vorgesehen.
         */
        public static final int NOT_INTENDED_FOR_VIEWING = 0x10;

        /**
         * PMC-Overlays nur für eine bestimmte partition über
         * {@link PGPRepeatingGroup#mPageModificationControlID} bestimmen.
         * Standardmäßig und ohne dass dieses Bit gesetzt ist, gelten die PMC-Overlays über alle partitions.
         */
        public static final int PMC_OVERLAY_POSITION_PARTITION = 0x20;

        /**
         * Variable Seitendaten nicht präsentieren.
         */
        public static final int DO_NOT_PRESENT_VARIABLE_PAGE_DATA = 0x80;

        /**
         * Privater Konstruktur
         */
        private PageFlags()
        {
            // keine Instanzen
        }
    }

    /**
     * Enum PGPSheetSideAndPartition
     */
    public  enum PGPSheetSideAndPartition
    {
        /**
         * Standardmäßig dem FRONT-SheetSide zugeordnet.
         */
        DEFAULT_FRONT(0x0),
        /**
         * Bit 0 of each code selects the sheet side and the high nibble the partition, so the two
         * default codes carry a side but no partition number.
         */
        DEFAULT_BACK(0x01),

        /**
         * Codes 0x10 to 0x41 give partitions 1 to 4, each with a front (even) and a back (odd)
         * code.
         */
        PARTITION1_FRONT(0x10),
        PARTITION1_BACK(0x11),

        PARTITION2_FRONT(0x20),
        PARTITION2_BACK(0x21),

        PARTITION3_FRONT(0x30),
        PARTITION3_BACK(0x31),

        PARTITION4_FRONT(0x40),
        PARTITION4_BACK(0x41)
        ;

        /**
         * Feld mCode
         */
        public final int mCode;

        /**
         * Feld mSheetSide
         */
        public final AFPSheetSide mSheetSide;

        /**
         * Feld mPartitionNumber
         */
        public final Integer mPartitionNumber;

        /**
         * Enum-Konstruktor
         *
         * @param code
         */
        private PGPSheetSideAndPartition(int code)
        {
            this.mCode = code;
            // Only bit 0 decides the side: even codes are FRONT and odd codes are BACK, so 0x21
            // gives BACK.
            this.mSheetSide = (this.mCode & 1) == 0 ? AFPSheetSide.FRONT : AFPSheetSide.BACK;
            // Shifting the high nibble down gives the partition: 0x21 & 0xf0 = 0x20 is non-zero,
            // and 0x21 >>> 4 = 2. The default codes 0x00 and 0x01 have a zero high nibble and get
            // null.
            this.mPartitionNumber = (this.mCode & 0xf0) != 0 ? Integer.valueOf(this.mCode >>> 4) : null;
            // Each constant registers its own code during enum initialisation, and this is the
            // table that fromCode later looks a raw byte up in.
            EnumCodes.register(this.mCode, this);
        }

        /**
         * Liefert zum übergebenen AFP-Enum-Code die PGPSheetSideAndPartition-Instanz.
         *
         * @param code AFP-Code
         * @return PGPSheetSideAndPartition
         * @throws AFPEnumException, wenn kein solcher Code existiert.
         */
        public static PGPSheetSideAndPartition fromCode(final int code) throws AFPEnumException
        {
            // Matching is on the whole byte, so a value like 0x02 or 0x50 has no constant even
            // though its bits could be read as a side and a partition.
            return EnumCodes.getEnumInstance(code, PGPSheetSideAndPartition.class);
        }
    }

    /**
     * PGPRepeatingGroup
     */
    public final static class PGPRepeatingGroup
    {
        /**
         * Tatsächlicher X-Offset des Druckpunkts zum Rand der Presentation Space.
         */
        public int mOffsetX = 0;

        /**
         * Tatsächlicher Y-Offset des Druckpunkts zum Rand der Presentation Space.
         */
        public int mOffsetY = 0;

        /**
         * Seitendrehung
         */
        public AFPRotation mPageOrientation = AFPRotation.ROTATION_0;

        /**
         * SheetSide und partition-Nummer
         */
        public PGPSheetSideAndPartition mSheetSideAndPartition = PGPSheetSideAndPartition.DEFAULT_FRONT;

        /**
         * Seiten-Flags.
         * Z.B. nicht zur Anzeige vorgesehen.
         * Siehe die Bitmaskenwerte in {@link PagePositionFormat2.PageFlags}.
         */
        public int mPageFlags = 0;

        /**
         * Seiten-Modifikations-Steuerungs-ID
         */
        public Integer mPageModificationControlID = null;

        /**
         * Konstruktor
         *
         * @param offsetX
         * @param offsetY
         * @param pageOrientation
         * @param sheetSideAndPartition
         * @param pageFlags
         * @param pageModificationControlID
         */
        public PGPRepeatingGroup(int offsetX,
                                 int offsetY,
                                 AFPRotation pageOrientation,
                                 PGPSheetSideAndPartition sheetSideAndPartition,
                                 int pageFlags,
                                 Integer pageModificationControlID)
        {
            // No range checks happen here; the widths are only applied when
            // internalToRawStructuredField writes three bytes for each offset and one byte each
            // for flags, side code and ID.
            this.mOffsetX = offsetX;
            this.mOffsetY = offsetY;
            this.mPageOrientation = pageOrientation;
            this.mSheetSideAndPartition = sheetSideAndPartition;
            this.mPageFlags = pageFlags;
            this.mPageModificationControlID = pageModificationControlID;
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("PGPRepeatingGroup [\n");
            sb.append("    offsetX=").append(this.mOffsetX);
            sb.append(", \n    offsetY=").append(this.mOffsetY);
            sb.append(", \n    pageOrientation=").append(this.mPageOrientation);
            sb.append(", \n    sheetSideAndPartition=").append(this.mSheetSideAndPartition);
            // Two hex digits keep the PageFlags bit values readable, e.g. 0x80 for suppressed
            // variable page data.
            sb.append(", \n    pageFlags=").append(FormatUtil.formatHex2Digit(this.mPageFlags));
            // A null ID is left out, which matches groups of length 10 or 11 that have no ID byte.
            if (this.mPageModificationControlID != null)
            {
                sb.append(", \n    pageModificationControlID=").append(this.mPageModificationControlID);
            }

            sb.append("\n]");
            return sb.toString();
        }
    }


    /*
     * Felder
     */

    /**
     * Liste von {@link PGPRepeatingGroup}-Instanzen
     */
    public List<PGPRepeatingGroup> mRepeatingGroups = new ArrayList<PagePositionFormat2.PGPRepeatingGroup>();


    /*
     * Primäre Methoden
     */

    /**
     * Konstruktor mit Rohdaten aus einem Accessor.
     *
     * @param structuredFieldAccessor
     * @throws IOException
     */
    public PagePositionFormat2(StructuredFieldAccessor structuredFieldAccessor) throws IOException
    {
        // 0xD3B1AF is this field's type ID; its low byte 0xAF is the PAGE category in
        // SFTypeCategories.
        super(0xD3B1AF, structuredFieldAccessor);

        // try-with-resources closes the segmented data stream on every path, including the
        // exceptions thrown below.
        try (InputStream in = structuredFieldAccessor.getSegmentedDataAsStream())
        {
            int b;

            b = in.read();
            // An empty field is caught before the constant check, so the message reports missing
            // data instead of a wrong constant.
            if (b < 0)
            {
                throw new AFPDataException("Invalid Page Position (Format 2): No data.");
            }

            if (b != 1)
            {
                throw new AFPDataException("Invalid Page Position (Format 2): Reserved constant must be X'01'.");
            }

            // Each pass reads one group's length byte. End of stream between groups ends parsing
            // normally, so a field holding only the X'01' byte gives an empty list.
            while ((b = in.read()) >= 0)
            {
                int repeatingGroupLen = b;

                // The length counts its own byte: 10 leaves the nine mandatory bytes, 11 adds page
                // flags and 12 adds the page modification control ID. Any other value rejects the
                // field.
                if (repeatingGroupLen < 10 || repeatingGroupLen > 12)
                {
                    throw new AFPDataException("Invalid repeating group format in Page Position (Format 2).");
                }

                byte[] repeatingGroupData = new byte[repeatingGroupLen - 1];
                // A group cut short by end of stream counts as corrupt, unlike an end that falls
                // between groups.
                if (StreamUtil.readUntilDone(in, repeatingGroupData) < (repeatingGroupLen - 1))
                {
                    throw new StreamCorruptedException("Invalid repeating group format in Page Position (Format 2).");
                }

                // Layout of the bytes after the length: X offset at 0-2, Y offset at 3-5,
                // orientation word at 6-7, and the sheet side and partition byte at 8.
                int offsetX = ByteArrayUtil.get3BytesSigned(repeatingGroupData, 0);
                int offsetY = ByteArrayUtil.get3BytesSigned(repeatingGroupData, 3);
                AFPRotation pageOrientation = AFPRotation.fromRaw(ByteArrayUtil.getWord(repeatingGroupData, 6));
                // An unregistered side byte makes fromCode throw, which fails the whole field and
                // not just this group.
                PGPSheetSideAndPartition partition = PGPSheetSideAndPartition.fromCode(ByteArrayUtil.getByte(repeatingGroupData, 8));
                // Groups of length 10 get flags 0, the same value the writer treats as absent.
                int pageFlags = (repeatingGroupLen >= 11) ? ByteArrayUtil.getByte(repeatingGroupData, 9) : 0;
                // An ID byte of 0xFF becomes null, and groups shorter than 12 also get null, so a
                // parsed ID is never 0xFF.
                Integer pageModificationControlId = (repeatingGroupLen >= 12)
                    ? AFPSpecialValues.replace(ByteArrayUtil.getByte(repeatingGroupData, 10), 0xff, null)
                    : null;

                this.mRepeatingGroups.add(new PGPRepeatingGroup(offsetX, offsetY, pageOrientation, partition, pageFlags, pageModificationControlId));
            }
        }
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext tripletContext) throws AFPException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            int b = 1;
            out.write(b);

            for (PGPRepeatingGroup repeatingGroup : this.mRepeatingGroups)
            {
                // Worked cases: ID 5 with flags 0 gives 12 and writes flags 0 at offset 9. No ID
                // with flags 0x80 gives 11. No ID with flags 0 gives 10, so a parsed length-11
                // group with flags 0 is written back as length 10.
                int repeatingGroupLen = repeatingGroup.mPageModificationControlID != null ? 12 : repeatingGroup.mPageFlags != 0 ? 11 : 10;
                out.write(repeatingGroupLen);

                byte[] repeatingGroupData = new byte[repeatingGroupLen - 1];
                ByteArrayUtil.set3Bytes(repeatingGroupData, 0, repeatingGroup.mOffsetX);
                ByteArrayUtil.set3Bytes(repeatingGroupData, 3, repeatingGroup.mOffsetY);
                ByteArrayUtil.setWord(repeatingGroupData, 6, repeatingGroup.mPageOrientation.toRaw());
                ByteArrayUtil.setByte(repeatingGroupData, 8, repeatingGroup.mSheetSideAndPartition.mCode);
                if (repeatingGroupLen >= 11)
                {
                    ByteArrayUtil.setByte(repeatingGroupData, 9, repeatingGroup.mPageFlags);
                }

                if (repeatingGroupLen >= 12)
                {
                    ByteArrayUtil.setByte(repeatingGroupData, 10, AFPSpecialValues.replace(repeatingGroup.mPageModificationControlID, null, 0xff));
                }

                out.write(repeatingGroupData);
            }

            // The type ID stored by the constructor is reused, and the whole encoded byte array
            // becomes the field's data.
            return new StructuredField(this.mTypeID, 0, null, out.toByteArray());
        }
        catch (AFPException ex)
        {
            // An AFPException from encoding the groups is passed on unchanged, so the IOException
            // branch below does not wrap it.
            throw ex;
        }
        catch (IOException ex)
        {
            throw new IllegalStateException(ex);        // hier darf es keine normale IOException geben, da verwendet ByteArrayOutputStream
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("PagePositionFormat2 [\n    ");

        boolean isFirst = true;
        // isFirst puts the separator only between groups. Each group's own line breaks get four
        // extra spaces so nested lines line up. An empty list prints just the brackets around one
        // indented blank line.
        for (PGPRepeatingGroup repeatingGroup : this.mRepeatingGroups)
        {
            if (!isFirst)
            {
                sb.append(",\n    ");
            }

            sb.append(repeatingGroup.toString().replace("\n", "\n    "));
            isFirst = false;
        }

        sb.append("\n]");
        return sb.toString();
    }

}
