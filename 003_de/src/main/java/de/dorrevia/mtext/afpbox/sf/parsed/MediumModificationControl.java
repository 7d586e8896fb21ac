/*
 * Reads and writes the Medium Modification Control structured field (D3A788) as a set of optional
 * keyword values held in public fields. The parsing constructor reads a control ID byte and a
 * fixed 0xFF byte, then a run of keyword-ID/value byte pairs, routing each ID through a switch
 * into a field or list. internalToRawStructuredField writes those fields back out in ascending
 * keyword order. validate checks the ID range and the two cut keywords after either constructor
 * and again before each write. Fields left null and lists left empty are omitted both from the
 * output bytes and from toString, and the nested enums turn value bytes into constants through the
 * shared EnumCodes registry.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.AFPSpecialValues;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Structured field Medium Modification Control (MMC, D3A788).
 *
 */
public final class MediumModificationControl extends AbstractParsedStructuredField {

    /**
     * Enumeration for Offset Stack Edge Mark Change keyword.
     */
    public enum OffsetStackEdgeMarkChange {
        NO_OFFSET_NO_CHANGE_IN_EDGE_MARKS(0),
        APPLY_OFFSET_OR_CHANGE_IN_EDGE_MARKS(1);

        /**
         * Byte written after the keyword ID by internalToRawStructuredField, so it has to fit in 0
         * to 255; the same field plays this role in every nested enum below.
         */
        public final int mCode;

        /**
         * Each constant registers its code in the shared EnumCodes table as it is built, which is
         * what lets fromCode turn a value byte read by the parser back into this constant; every
         * nested enum below repeats this pattern.
         */
        private OffsetStackEdgeMarkChange(int code) {
            this.mCode = code;
            EnumCodes.register(this.mCode, this);
        }

        /**
         * Called by the parser with the byte that follows keyword X'D1'; the lookup goes to
         * EnumCodes and is declared to throw AFPEnumException.
         */
        public static OffsetStackEdgeMarkChange fromCode(int code) throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, OffsetStackEdgeMarkChange.class);
        }
    }

    /**
     * Enumeration for the N-up Format Control keyword.
     */
    public enum NUpFormatControl {
        /**
         * Codes start at 1, so a value byte of 0 after keyword X'FC' has no constant here.
         */
        NUP_1(1),
        NUP_2(2),
        NUP_3(3),
        NUP_4(4);

        public final int mCode;

        private NUpFormatControl(int code) {
            this.mCode = code;
            EnumCodes.register(this.mCode, this);
        }

        public static NUpFormatControl fromCode(int code) throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, NUpFormatControl.class);
        }
    }

    /**
     * Enumeration for the Media Source Selection Format keyword.
     */
    public enum MediaSourceSelectionFormat {
        /**
         * Only codes 1 and 2 are registered for keyword X'E0'.
         */
        FORMAT_1(1),
        FORMAT_2(2);

        public final int mCode;

        private MediaSourceSelectionFormat(int code) {
            this.mCode = code;
            EnumCodes.register(this.mCode, this);
        }

        public static MediaSourceSelectionFormat fromCode(int code) throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, MediaSourceSelectionFormat.class);
        }
    }

    /**
     * Enumeration for Forms Flash keyword.
     */
    public enum FormsFlash {
        NOT_ACTIVE(0),
        ACTIVE(1);

        public final int mCode;

        private FormsFlash(int code) {
            this.mCode = code;
            EnumCodes.register(this.mCode, this);
        }

        public static FormsFlash fromCode(int code) throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, FormsFlash.class);
        }
    }

    /**
     * Enumeration for Duplex Control keyword.
     */
    public enum DuplexControl {
        /**
         * Codes run from 1 to 3; unlike FormsFlash and ConstantFormsControl, no constant uses code
         * 0.
         */
        SIMPLEX(1),
        NORMAL_DUPLEX(2),
        TUMBLE_DUPLEX(3);

        public final int mCode;

        private DuplexControl(int code) {
            this.mCode = code;
            EnumCodes.register(this.mCode, this);
        }

        public static DuplexControl fromCode(int code) throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, DuplexControl.class);
        }
    }

    /**
     * Enumeration for Constant Forms Control keyword.
     */
    public enum ConstantFormsControl {
        BOTH_MEDIUM_OVERLAY_DATA_AND_VARIABLE_PAGE_DATA(0),
        ONLY_MEDIUM_OVERLAY_DATA(1);

        public final int mCode;

        private ConstantFormsControl(int code) {
            this.mCode = code;
            EnumCodes.register(this.mCode, this);
        }

        public static ConstantFormsControl fromCode(int code) throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, ConstantFormsControl.class);
        }
    }

    /**
     * Used only to report out-of-order keyword IDs while parsing, which is a warning rather than
     * an error.
     */
    private static final Log log = LogFactory.getLog(MediumModificationControl.class);

    /** Keyword ID for Horizontal Print Adjustment. */
    public static final int KEYWORD_ID_HORIZONTAL_PRINT_ADJUSTMENT = 0x0E;
    /** Keyword ID (high-order byte) for Media Destination Selector. */
    public static final int KEYWORD_ID_MEDIA_DESTINATION_SELECTOR_HIGH = 0x90;
    /** Keyword ID (low-order byte) for Media Destination Selector. */
    public static final int KEYWORD_ID_MEDIA_DESTINATION_SELECTOR_LOW = 0x91;
    /** Keyword ID for Fixed Medium Information Local ID (255 = printer default). */
    public static final int KEYWORD_ID_FIXED_MEDIUM_INFORMATION_LOCAL_ID = 0xA0;
    /** Keyword ID for Fixed Perforation Cut. */
    public static final int KEYWORD_ID_FIXED_PERFORATION_CUT = 0xA1;
    /** Keyword ID for Fixed Separation Cut. */
    public static final int KEYWORD_ID_FIXED_SEPARATION_CUT = 0xA2;
    /** Keyword ID (high-order byte) for Presentation Subsystem Setup ID */
    public static final int KEYWORD_ID_PRESENTATION_SUBSYSTEM_SETUP_ID_HIGH = 0xB4;
    /** Keyword ID (low-order byte) for Presentation Subsystem Setup ID */
    public static final int KEYWORD_ID_PRESENTATION_SUBSYSTEM_SETUP_ID_LOW = 0xB5;
    /** Keyword ID for Offset Stack Edge Mark Change. */
    public static final int KEYWORD_ID_OFFSET_STACK_EDGE_MARK_CHANGE = 0xD1;
    /** Keyword ID for Medium Preprinted Form Overlay. */
    public static final int KEYWORD_ID_MEDIUM_PREPRINTED_FORM_OVERLAY = 0xD2;
    /** Keyword ID for Media Source Selection Format. */
    public static final int KEYWORD_ID_MEDIA_SOURCE_SELECTION_FORMAT = 0xE0;
    /** Keyword ID for Media Source Selector. */
    public static final int KEYWORD_ID_MEDIA_SOURCE_SELECTOR = 0xE1;
    /** Keyword ID (high-order byte) for Media Type Local ID. */
    public static final int KEYWORD_ID_MEDIA_TYPE_LOCAL_ID_HIGH = 0xE8;
    /** Keyword ID (low-order byte) for Media Type Local ID. */
    public static final int KEYWORD_ID_MEDIA_TYPE_LOCAL_ID_LOW = 0xE9;
    /** Keyword ID for Forms Flash. */
    public static final int KEYWORD_ID_FORMS_FLASH = 0xF1;
    /** Keyword ID for Medium Overlay Local ID. */
    public static final int KEYWORD_ID_MEDIUM_OVERLAY_LOCAL_ID = 0xF2;
    /** Keyword ID for Text Suppression Local ID. */
    public static final int KEYWORD_ID_TEXT_SUPPRESSION_LOCAL_ID = 0xF3;
    /** Keyword ID for Duplex Control. */
    public static final int KEYWORD_ID_DUPLEX_CONTROL = 0xF4;
    /** Keyword ID for Print Quality Control (255 = printer default). */
    public static final int KEYWORD_ID_PRINT_QUALITY_CONTROL = 0xF8;
    /** Keyword ID for Constant Forms Control. */
    public static final int KEYWORD_ID_CONSTANTS_FORMS_CONTROL = 0xF9;
    /** Keyword ID for N-up Format Control. */
    public static final int KEYWORD_ID_NUP_FORMAT_CONTROL = 0xFC;

    /** Special value of keywords fixed medium information local ID or print quality control. */
    public static final int VALUE_DEFAULT = -1;

    /** The Medium Modification Control ID (X'01'-X'7F'). */
    public int mMediumModificationControlID;

    /** Keyword: Horizontal Print Adjustment (X'0E') */
    public Integer mHorizontalPrintAdjustment;

    /**
     * Keyword: Media Destination Selector (X'90' / X'91')
     */
    public Integer mMediaDestinationSelector;

    /**
     * Keyword: Fixed Medium Information Local ID (X'A0')
     */
    public List<Integer> mFixedMediumInformationLocalIDs = new ArrayList<>();

    /**
     * Keyword: Fixed Perforation Cut (X'A1')
     */
    public Integer mFixedPerforationCut;

    /**
     * Keyword: Fixed Separation Cut (X'A2')
     */
    public Integer mFixedSeparationCut;

    /**
     * Keyword: Presentation Subsystem Setup ID (X'B4' / X'B5')
     */
    public List<Integer> mPresentationSubsystemSetupIDs = new ArrayList<>();

    /**
     * Keyword: Offset Stack and Edge Mark Change (X'D1')
     */
    public OffsetStackEdgeMarkChange mOffsetStackEdgeMarkChange;

    /**
     * Keyword: Medium Preprinted Form Overlay (X'D2')
     */
    public Integer mMediumPreprintedFormOverlayLocalID;

    /**
     * Keyword: Media Source Selection Format (X'E0')
     */
    public MediaSourceSelectionFormat mMediaSourceSelectionFormat;

    /**
     * Keyword: Media Source Selector (X'E1')
     */
    public Integer mMediaSourceSelector;

    /**
     * Keyword: Media Type Local ID (X'E8' / X'E9')
     */
    public Integer mMediaTypeLocalID;

    /**
     * Keyword: Forms Flash (X'F1')
     */
    public FormsFlash mFormsFlash;

    /**
     * Keyword: Medium Overlay Local ID (X'F2')
     */
    public List<Integer> mMediumOverlayLocalIDs = new ArrayList<>();

    /**
     * Keyword: Text Suppression Local ID (X'F3')
     */
    public List<Integer> mTextSuppressionLocalIDs = new ArrayList<>();

    /**
     * Keyword: Duplex Control (X'F4')
     */
    public DuplexControl mDuplexControl;

    /**
     * Keyword: Print Quality Control (X'F8')
     */
    public Integer mPrintQualityControl;

    /**
     * Keyword: Constant Forms Control (X'F9')
     */
    public ConstantFormsControl mConstantFormsControl;

    /**
     * Keyword: N-up Format Control (X'FC')
     */
    public NUpFormatControl mNUpFormatControl;

    /**
     * Creates an instance.
     *
     * @param mediumModificationControlID the Medium Modification Control ID (X'01'-X'7F').
     * @throws AFPException if any error occurs.
     */
    public MediumModificationControl(int mediumModificationControlID) throws AFPException {
        // Every keyword field starts null or empty, so an instance built here serializes to just
        // two bytes: the ID byte and the constant 0xFF.
        super(0xD3A788);
        this.mMediumModificationControlID = mediumModificationControlID;
        // An ID of 0 or above 127 fails at once; for example, 128 is rejected here rather than at
        // serialization.
        validate();
    }

    /**
     * Parses the given structured field accessor.
     *
     * @param structuredFieldAccessor the structured field to parse, not <code>null</code>.
     * @throws IOException if any error occurs.
     */
    public MediumModificationControl(StructuredFieldAccessor structuredFieldAccessor) throws IOException {
        // The keyword bytes are read from the accessor's segmented data stream, which the
        // try-with-resources closes on every exit, including the exceptions thrown inside the
        // switch.
        super(0xD3A788, structuredFieldAccessor);

        try (DataInputStream dataInputStream = new DataInputStream(structuredFieldAccessor
                .getSegmentedDataAsStream())) {
            int code;

            // The first two bytes are fixed: the control ID, then a byte that must be 0xFF.
            // Anything else aborts parsing before any keyword is read.
            this.mMediumModificationControlID = dataInputStream.readUnsignedByte();
            code = dataInputStream.readUnsignedByte();

            if (code != 0xFF) {
                throw new AFPDataException("Invalid Medium Modification Control: Invalid constant data.");
            }

            // Set after the first ordering warning and never cleared, so at most one warning is
            // logged per field even if several keywords are out of order.
            boolean growning = false;
            // Lowest keyword ID allowed next. Because it starts at 0, the first keyword always
            // passes.
            int minKeywordID = 0;
            // read() returns -1 only at the end of the data, which ends the loop normally. The
            // value reads below use readUnsignedByte, which throws EOFException when a keyword has
            // no value byte, and the catch below turns that into the insufficient-data error.
            while ((code = dataInputStream.read()) >= 0) {
                // An order violation only warns and parsing continues, so a field with X'F4'
                // before X'0E' still yields both values.
                if (!growning && code < minKeywordID) {
                    log.warn(String.format(
                            "Invalid Medium Modification Control: Keyword IDs must be sorted incrementally, "
                    + "expected at least X'%02x', actual X'%02x'.", minKeywordID, code));
                    growning = true;
                }

                // By default the next keyword must be strictly greater, so repeating a keyword
                // triggers the warning. The repeatable keywords below lower this bound back to
                // their own ID after this line runs.
                minKeywordID = code + 1;

                switch (code) {
                    case KEYWORD_ID_HORIZONTAL_PRINT_ADJUSTMENT:
                        this.mHorizontalPrintAdjustment = dataInputStream.readUnsignedByte();
                        break;

                    // The two-byte value is split across keywords X'90' and X'91', and the high
                    // byte is shifted up 8 bits here. For the bytes 90 12 91 34, the value becomes
                    // 0x1200 and then 0x1234.
                    case KEYWORD_ID_MEDIA_DESTINATION_SELECTOR_HIGH:
                        this.mMediaDestinationSelector = dataInputStream.readUnsignedByte() << 8;
                        break;
                    case KEYWORD_ID_MEDIA_DESTINATION_SELECTOR_LOW:
                        // If X'91' arrives without a preceding X'90', the value starts at 0, so 91
                        // 34 alone yields 0x0034. A X'90' read afterwards would assign over it
                        // entirely.
                        if (this.mMediaDestinationSelector == null) {
                            this.mMediaDestinationSelector = 0;
                        }
                        this.mMediaDestinationSelector |= dataInputStream.readUnsignedByte();
                        break;

                    case KEYWORD_ID_FIXED_MEDIUM_INFORMATION_LOCAL_ID:
                        // tmp is declared in the switch block's scope and reused by the X'D2' case
                        // below.
                        int tmp = dataInputStream.readUnsignedByte();
                        // Resetting the bound to X'A0' itself lets this keyword repeat: A0 01 A0
                        // 02 adds two entries without an ordering warning.
                        minKeywordID = KEYWORD_ID_FIXED_MEDIUM_INFORMATION_LOCAL_ID;
                        // The byte 0xFF is passed to replace together with VALUE_DEFAULT, the
                        // printer-default marker. internalToRawStructuredField makes the call with
                        // these two arguments reversed when writing.
                        this.mFixedMediumInformationLocalIDs.add(AFPSpecialValues.replace(tmp, 0xFF, VALUE_DEFAULT));
                        break;
                    case KEYWORD_ID_FIXED_PERFORATION_CUT:
                        // Any byte is accepted here and for X'A2'; validate at the end of the
                        // constructor rejects every value except 0.
                        this.mFixedPerforationCut = dataInputStream.readUnsignedByte();
                        break;
                    case KEYWORD_ID_FIXED_SEPARATION_CUT:
                        this.mFixedSeparationCut = dataInputStream.readUnsignedByte();
                        break;

                    case KEYWORD_ID_PRESENTATION_SUBSYSTEM_SETUP_ID_HIGH:
                        // The low-order keyword is consumed inline, so the expected layout is B4
                        // hh B5 ll. The byte after the high byte must be X'B5', and the low byte
                        // follows it.
                        int id = dataInputStream.readUnsignedByte() << 8;
                        // Resetting to X'B4' allows further pairs: the bytes B4 12 B5 34 B4 00 B5
                        // 07 produce the list [0x1234, 0x0007].
                        minKeywordID = KEYWORD_ID_PRESENTATION_SUBSYSTEM_SETUP_ID_HIGH;
                        if (dataInputStream.readUnsignedByte() != KEYWORD_ID_PRESENTATION_SUBSYSTEM_SETUP_ID_LOW) {
                            throw new AFPDataException(String.format(
                                    "Invalid Medium Modification Control: Missing presentation subsystem setup ID "
                                    + "low-order byte (keyword ID X'%02x').", KEYWORD_ID_PRESENTATION_SUBSYSTEM_SETUP_ID_LOW));
                        }

                        id |= dataInputStream.readUnsignedByte() ;
                        this.mPresentationSubsystemSetupIDs.add(id);
                        break;
                    // A X'B5' is consumed by the X'B4' case right after a high byte, so meeting it
                    // here as a keyword ID means its high byte is absent.
                    case KEYWORD_ID_PRESENTATION_SUBSYSTEM_SETUP_ID_LOW:
                        throw new AFPDataException(String.format(
                                "Invalid Medium Modification Control: Missing presentation subsystem setup ID "
                                + "high-order byte (keyword ID X'%02x').", KEYWORD_ID_PRESENTATION_SUBSYSTEM_SETUP_ID_HIGH));

                    case KEYWORD_ID_OFFSET_STACK_EDGE_MARK_CHANGE:
                        // A value byte with no matching constant is handed to fromCode and does
                        // not become null here.
                        this.mOffsetStackEdgeMarkChange = OffsetStackEdgeMarkChange.fromCode(dataInputStream.readUnsignedByte());
                        break;

                    case KEYWORD_ID_MEDIUM_PREPRINTED_FORM_OVERLAY:
                        tmp = dataInputStream.readUnsignedByte();
                        // Only the first occurrence is kept. A later X'D2' still has its value
                        // byte read, so the stream stays aligned, but that value is dropped. The
                        // bound is now X'D3', so the repeat also logs the ordering warning.
                        if (this.mMediumPreprintedFormOverlayLocalID == null)  {
                            this.mMediumPreprintedFormOverlayLocalID = tmp;
                        }
                        break;

                    case KEYWORD_ID_MEDIA_SOURCE_SELECTION_FORMAT:
                        this.mMediaSourceSelectionFormat = MediaSourceSelectionFormat.fromCode(dataInputStream.readUnsignedByte());
                        break;
                    case KEYWORD_ID_MEDIA_SOURCE_SELECTOR:
                        this.mMediaSourceSelector = dataInputStream.readUnsignedByte();
                        break;

                    // Uses the same inline layout as X'B4': E8 hh E9 ll. Unlike that keyword, the
                    // bound is not reset, so a second X'E8' logs a warning and its value replaces
                    // the first.
                    case KEYWORD_ID_MEDIA_TYPE_LOCAL_ID_HIGH:
                        this.mMediaTypeLocalID = dataInputStream.readUnsignedByte() << 8;
                        if (dataInputStream.readUnsignedByte() != KEYWORD_ID_MEDIA_TYPE_LOCAL_ID_LOW) {
                            throw new AFPDataException(String.format(
                                    "Invalid Medium Modification Control: Missing media type local ID "
                                    + "low-order byte (keyword ID X'%02x').", KEYWORD_ID_MEDIA_TYPE_LOCAL_ID_LOW));
                        }

                        this.mMediaTypeLocalID |= dataInputStream.readUnsignedByte();
                        break;
                    // Same reasoning as for X'B5': a bare X'E9' has no high byte before it.
                    case KEYWORD_ID_MEDIA_TYPE_LOCAL_ID_LOW:
                        throw new AFPDataException(String.format(
                                "Invalid Medium Modification Control: Missing media type local ID "
                                + "high-order byte (keyword ID X'%02x').", KEYWORD_ID_MEDIA_TYPE_LOCAL_ID_HIGH));

                    case KEYWORD_ID_FORMS_FLASH:
                        this.mFormsFlash = FormsFlash.fromCode(dataInputStream.readUnsignedByte());
                        break;

                    case KEYWORD_ID_MEDIUM_OVERLAY_LOCAL_ID:
                        // Repeatable like X'A0': each occurrence appends, and the bound is then
                        // reset to X'F2' so the next X'F2' passes the order check.
                        this.mMediumOverlayLocalIDs.add(dataInputStream.readUnsignedByte());
                        minKeywordID = KEYWORD_ID_MEDIUM_OVERLAY_LOCAL_ID;
                        break;
                    case KEYWORD_ID_TEXT_SUPPRESSION_LOCAL_ID:
                        // Repeatable in the same way, with the bound reset to X'F3'.
                        this.mTextSuppressionLocalIDs.add(dataInputStream.readUnsignedByte());
                        minKeywordID = KEYWORD_ID_TEXT_SUPPRESSION_LOCAL_ID;
                        break;
                    case KEYWORD_ID_DUPLEX_CONTROL:
                        this.mDuplexControl = DuplexControl.fromCode(dataInputStream.readUnsignedByte());
                        break;
                    case KEYWORD_ID_PRINT_QUALITY_CONTROL:
                        // 0xFF is treated as for X'A0', giving VALUE_DEFAULT, which toString shows
                        // as PRINTER_DEFAULT.
                        this.mPrintQualityControl = AFPSpecialValues.replace(dataInputStream.readUnsignedByte(), 0xFF, VALUE_DEFAULT);
                        break;
                    case KEYWORD_ID_CONSTANTS_FORMS_CONTROL:
                        this.mConstantFormsControl = ConstantFormsControl.fromCode(dataInputStream.readUnsignedByte());
                        break;
                    case KEYWORD_ID_NUP_FORMAT_CONTROL:
                        this.mNUpFormatControl = NUpFormatControl.fromCode(dataInputStream.readUnsignedByte());
                        break;
                    // Any ID not listed above aborts parsing, with the ID in hex in the message;
                    // for example, a byte 05 gives X'05'.
                    default:
                        throw new AFPDataException(String.format("Invalid Medium Modification Control: "
                                + "Unsupported Keyword ID: X'%02x'", code));
                }
            }
        } catch (EOFException e) {
            // Reached when the data ends before the two leading bytes, after a keyword ID without
            // its value, or inside an inline B4 or E8 pair.
            throw new AFPDataException("Invalid Medium Modification Control: Insufficient data.");
        }

        // Runs after every keyword is read, so an out-of-range control ID or a nonzero cut value
        // is reported only once the whole field has been consumed.
        validate();
    }

    /**
     * Converts this instance to the corresponding raw structured field.
     *
     * {@inheritDoc}
     */
    @Override
    protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException {
        // The public fields may have been changed since construction, so the same checks run again
        // before any byte is written.
        validate();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // write(int) keeps only the low 8 bits, so every single-byte value must already lie in 0
        // to 255. For example, a horizontal print adjustment of 300 would come out as 44.
        baos.write(this.mMediumModificationControlID);
        baos.write(0xFF);

        // Keywords are emitted in ascending ID order, which matches the order the parser checks,
        // so reparsing this output logs no warning. Null fields and empty lists are skipped.
        if (this.mHorizontalPrintAdjustment != null) {
            baos.write(KEYWORD_ID_HORIZONTAL_PRINT_ADJUSTMENT);
            baos.write(this.mHorizontalPrintAdjustment);
        }

        if (this.mMediaDestinationSelector != null) {
            // Both halves are always written, so a value parsed from a lone X'91' comes back out
            // as 90 00 91 ll.
            baos.write(KEYWORD_ID_MEDIA_DESTINATION_SELECTOR_HIGH);
            baos.write((this.mMediaDestinationSelector >> 8) & 0xFF);
            baos.write(KEYWORD_ID_MEDIA_DESTINATION_SELECTOR_LOW);
            baos.write(this.mMediaDestinationSelector & 0xFF);
        }

        // One A0 pair is written per list entry, with VALUE_DEFAULT turned back into the byte
        // 0xFF.
        for (Integer value : this.mFixedMediumInformationLocalIDs) {
            baos.write(KEYWORD_ID_FIXED_MEDIUM_INFORMATION_LOCAL_ID);
            baos.write(AFPSpecialValues.replace(value, VALUE_DEFAULT, 0xFF));
        }

        if (this.mFixedPerforationCut != null) {
            baos.write(KEYWORD_ID_FIXED_PERFORATION_CUT);
            baos.write(this.mFixedPerforationCut);
        }

        if (this.mFixedSeparationCut != null) {
            baos.write(KEYWORD_ID_FIXED_SEPARATION_CUT);
            baos.write(this.mFixedSeparationCut);
        }

        // Each ID becomes B4 hh B5 ll, the inline layout the parser requires; for example, 0x1234
        // gives B4 12 B5 34.
        for (Integer id : this.mPresentationSubsystemSetupIDs) {
            baos.write(KEYWORD_ID_PRESENTATION_SUBSYSTEM_SETUP_ID_HIGH);
            baos.write((id >> 8) & 0xFF);
            baos.write(KEYWORD_ID_PRESENTATION_SUBSYSTEM_SETUP_ID_LOW);
            baos.write(id & 0xFF);
        }

        if (this.mOffsetStackEdgeMarkChange  != null) {
            baos.write(KEYWORD_ID_OFFSET_STACK_EDGE_MARK_CHANGE);
            baos.write(this.mOffsetStackEdgeMarkChange.mCode);
        }

        if (this.mMediumPreprintedFormOverlayLocalID != null) {
            baos.write(KEYWORD_ID_MEDIUM_PREPRINTED_FORM_OVERLAY);
            // Only the single kept value is written, so any repeated X'D2' dropped during parsing
            // does not reappear.
            baos.write(this.mMediumPreprintedFormOverlayLocalID);
        }

        if (this.mMediaSourceSelectionFormat != null) {
            baos.write(KEYWORD_ID_MEDIA_SOURCE_SELECTION_FORMAT);
            baos.write(this.mMediaSourceSelectionFormat.mCode);
        }

        if (this.mMediaSourceSelector != null) {
            baos.write(KEYWORD_ID_MEDIA_SOURCE_SELECTOR);
            baos.write(this.mMediaSourceSelector);
        }

        if (this.mMediaTypeLocalID != null) {
            // Written as E8 hh E9 ll for the same reason as the B4 pairs; 300 (0x012C) gives E8 01
            // E9 2C.
            baos.write(KEYWORD_ID_MEDIA_TYPE_LOCAL_ID_HIGH);
            baos.write((this.mMediaTypeLocalID  >> 8) & 0xFF);
            baos.write(KEYWORD_ID_MEDIA_TYPE_LOCAL_ID_LOW);
            baos.write(this.mMediaTypeLocalID & 0xFF);
        }

        if (this.mFormsFlash != null) {
            baos.write(KEYWORD_ID_FORMS_FLASH);
            baos.write(this.mFormsFlash.mCode);
        }

        // Repeatable keywords write one pair per entry in list order. The parser appends them in
        // that same order, so the lists come back unchanged on reparsing.
        for (Integer value: this.mMediumOverlayLocalIDs) {
            baos.write(KEYWORD_ID_MEDIUM_OVERLAY_LOCAL_ID);
            baos.write(value);
        }

        for (Integer value : this.mTextSuppressionLocalIDs) {
            baos.write(KEYWORD_ID_TEXT_SUPPRESSION_LOCAL_ID);
            baos.write(value);
        }

        if (this.mDuplexControl != null) {
            baos.write(KEYWORD_ID_DUPLEX_CONTROL);
            baos.write(this.mDuplexControl.mCode);
        }

        if (this.mPrintQualityControl != null) {
            baos.write(KEYWORD_ID_PRINT_QUALITY_CONTROL);
            // VALUE_DEFAULT is turned back into 0xFF before writing, so a printer-default setting
            // round-trips.
            baos.write(AFPSpecialValues.replace(this.mPrintQualityControl, VALUE_DEFAULT, 0xFF));
        }

        if (this.mConstantFormsControl != null) {
            baos.write(KEYWORD_ID_CONSTANTS_FORMS_CONTROL);
            baos.write(this.mConstantFormsControl.mCode);
        }

        if (this.mNUpFormatControl != null) {
            baos.write(KEYWORD_ID_NUP_FORMAT_CONTROL);
            baos.write(this.mNUpFormatControl.mCode);
        }

        // The payload is the ID byte, the 0xFF byte and the keyword pairs written above, in that
        // order.
        return new de.dorrevia.mtext.afpbox.sf.raw.StructuredField(0xD3A788, 0, null, baos.toByteArray());
    }

    /**
     * Performs a self-validation.
     *
     * @throws AFPDataException if any error is found.
     */
    public void validate() throws AFPDataException {
        // Valid IDs are 1 to 127; for example, 0 and 128 both fail.
        if (this.mMediumModificationControlID == 0 || this.mMediumModificationControlID > 127) {
            throw new AFPDataException(String.format("Invalid Medium Modification Control ID: %s", this.mMediumModificationControlID));
        }
        // Keywords X'A1' and X'A2' accept only the value 0. Null means the keyword is absent and
        // is allowed.
        if (this.mFixedPerforationCut != null) {
            if (this.mFixedPerforationCut != 0) {
                throw new AFPDataException(String.format("Invalid Medium Modification Control: "
                        + "Invalid fixed perforation cut value: %s.", this.mFixedPerforationCut));
            }
        }
        if (this.mFixedSeparationCut != null) {
            if (this.mFixedSeparationCut != 0) {
                throw new AFPDataException(String.format("Invalid Medium Modification Control: "
                        + "Invalid fixed separation cut value: %s.", this.mFixedSeparationCut));
            }
        }
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // Only the control ID is always printed. Every other entry is added only when its field is
        // non-null or its list is non-empty, each entry starting on its own indented line.
        builder.append("MediumModificationControl [");
        builder.append("\n    mediumModificationControlID=");
        builder.append(this.mMediumModificationControlID);
        if (this.mHorizontalPrintAdjustment != null) {
            builder.append(",\n    horizontalPrintAdjustment=");
            builder.append(this.mHorizontalPrintAdjustment);
        }
        if (this.mMediaDestinationSelector != null) {
            builder.append(",\n    mediaDestinationSelector=");
            // The two-byte destination selector is printed in four-digit hex form, for example
            // 0x1234, while the one-byte source selector below uses the two-digit form.
            builder.append(FormatUtil.formatHex4Digit(this.mMediaDestinationSelector));
        }
        if (!this.mFixedMediumInformationLocalIDs.isEmpty()) {
            builder.append(",\n    fixedMediumInformationLocalIDs=");
            // List entries print through the list's own toString, so a printer-default entry shows
            // as -1 here, unlike the print quality control below.
            builder.append(this.mFixedMediumInformationLocalIDs);
        }
        if (this.mFixedPerforationCut != null) {
            builder.append(",\n    fixedPerforationCut=");
            builder.append(this.mFixedPerforationCut);
        }
        if (this.mFixedSeparationCut != null) {
            builder.append(",\n    fixedSeparationCut=");
            builder.append(this.mFixedSeparationCut);
        }
        if (!this.mPresentationSubsystemSetupIDs.isEmpty()) {
            builder.append(",\n    presentationSubsystemSetupIDs=");
            builder.append(this.mPresentationSubsystemSetupIDs);
        }
        if (this.mOffsetStackEdgeMarkChange != null) {
            builder.append(",\n    offsetStackEdgeMarkChange=");
            builder.append(this.mOffsetStackEdgeMarkChange);
        }
        if (this.mMediumPreprintedFormOverlayLocalID != null) {
            builder.append(",\n    mediumPreprintedFormOverlayLocalID=");
            builder.append(this.mMediumPreprintedFormOverlayLocalID);
        }
        if (this.mMediaSourceSelectionFormat != null) {
            builder.append(",\n    mediaSourceSelectionFormat=");
            builder.append(this.mMediaSourceSelectionFormat);
        }
        if (this.mMediaSourceSelector != null) {
            builder.append(",\n    mediaSourceSelector=");
            builder.append(FormatUtil.formatHex2Digit(this.mMediaSourceSelector));
        }
        if (this.mMediaTypeLocalID != null) {
            builder.append(",\n    mediaTypeLocalID=");
            builder.append(this.mMediaTypeLocalID);
        }
        if (this.mFormsFlash != null) {
            builder.append(",\n    formsFlash=");
            builder.append(this.mFormsFlash);
        }
        if (!this.mMediumOverlayLocalIDs.isEmpty()) {
            builder.append(",\n    mediumOverlayLocalIDs=");
            builder.append(this.mMediumOverlayLocalIDs);
        }
        if (!this.mTextSuppressionLocalIDs.isEmpty()) {
            builder.append(",\n    textSuppressionLocalIDs=");
            builder.append(this.mTextSuppressionLocalIDs);
        }
        if (this.mDuplexControl != null) {
            builder.append(",\n    duplexControl=");
            builder.append(this.mDuplexControl);
        }
        if (this.mPrintQualityControl != null) {
            builder.append(",\n    printQualityControl=");
            // Comparing the Integer with the int constant unboxes it, so this is a numeric test.
            // The ternary mixes Integer and String, so append receives an Object and prints
            // either.
            builder.append(this.mPrintQualityControl != VALUE_DEFAULT
                    ? this.mPrintQualityControl  : "PRINTER_DEFAULT");
        }
        if (this.mConstantFormsControl != null) {
            builder.append(",\n    constantFormsControl=");
            builder.append(this.mConstantFormsControl);
        }
        if (this.mNUpFormatControl != null) {
            builder.append(",\n    nUpFormatControl=");
            builder.append(this.mNUpFormatControl);
        }
        builder.append("\n]");

        return builder.toString();
    }

}
