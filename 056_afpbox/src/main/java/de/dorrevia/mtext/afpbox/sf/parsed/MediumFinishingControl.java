/*
 * Reads and writes a Medium Finishing Control structured field, whose data is four fixed bytes
 * (flags, a reserved zero byte, a boundary-condition code and a scope code) followed by triplets.
 * Parsing first reads the triplets, keeping the object offset triplet and the finishing operation
 * triplets and dropping any other kind, then reads the fixed bytes from the segmented data. Both
 * constructors and the serializer run the same shallow validation, so a field that breaks its
 * rules is rejected when built and again when written. The nested enums turn code bytes into
 * constants through EnumCodes.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractFinishingOperationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectOffsetTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Representation of a Medium Finishing Control (MFC) structured field.
 */
public final class MediumFinishingControl extends AbstractParsedStructuredField {

    /**
     * Flag bits from the first data byte. Validation rejects any of the low seven bits (mask
     * 0x7F), so only 0x80 may be set: 0x80 passes, 0x81 fails.
     */
    public int mMediumFinishingControlFlags;
    public MFCBoundaryConditions mBoundaryConditionsForMediumMapLevel;
    public MFCScope mScope;
    /**
     * Optional triplet; written before the finishing operation triplets.
     */
    public ObjectOffsetTriplet mObjectOffsetTriplet;
    /**
     * Must be non-null and non-empty when validated, and is written in list order. The initial
     * list is filled by the parsing constructor; the value constructor assigns the caller's list
     * instead.
     */
    public List<AbstractFinishingOperationTriplet> mFinishingOperationTriplets = new ArrayList<>();

    /**
     * Validates at once and wraps any AFPException in an IllegalArgumentException, so a bad value
     * fails here with an unchecked exception rather than on write.
     */
    public MediumFinishingControl(int flags,
             MFCBoundaryConditions boundaryConditionsForMediumMapLevel, MFCScope scope
            , ObjectOffsetTriplet objectOffsetTriplet,
            List<AbstractFinishingOperationTriplet> finishingOperationTriplets)
    {
        super(0xD3A088);

        mMediumFinishingControlFlags = flags;
        mBoundaryConditionsForMediumMapLevel = boundaryConditionsForMediumMapLevel;
        mScope = scope;

        mObjectOffsetTriplet = objectOffsetTriplet;
        mFinishingOperationTriplets = finishingOperationTriplets;

        // Validation as safety measure.
        try {
            validateShallow();
        }
        catch (AFPException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Fills the triplet fields first, then the fixed bytes, and validates the result before
     * returning.
     */
    public MediumFinishingControl(StructuredFieldAccessor sfAccessor) throws IOException {
        super(0xD3A088, sfAccessor);

        // The same accessor is read twice below, first for the triplets and then for the fixed
        // data bytes.
        RepeatableSFAccessor repeatableSFAccessor = RepeatableSFAccessor.fromAccessor(sfAccessor);
        ParsedTripletInfo parsedTripletInfo = SFTripletUtil.readAndParse(repeatableSFAccessor);

        // If more than one object offset triplet is present, the last one wins; triplets of any
        // other type are not kept.
        for (AbstractParsedTriplet triplet : parsedTripletInfo.mTriplets) {
            if (triplet instanceof ObjectOffsetTriplet) {
                mObjectOffsetTriplet = (ObjectOffsetTriplet) triplet;
            }
            else if (triplet instanceof AbstractFinishingOperationTriplet)
            {
                mFinishingOperationTriplets.add((AbstractFinishingOperationTriplet)triplet);
            }
        }

        try (DataInputStream dataIs = new DataInputStream(repeatableSFAccessor.getSegmentedDataAsStream())) {
            mMediumFinishingControlFlags = dataIs.readUnsignedByte();
            int fc2 = dataIs.readUnsignedByte();
            // The second byte is reserved, so any non-zero value makes the field invalid.
            if (fc2 != 0x0) {
                throw new AFPDataException("Illegal Medium Finishing Control: Reserved byte must be zero.");
            }
            // An unknown code makes fromCode throw an AFPEnumException, which propagates out of
            // this constructor.
            mBoundaryConditionsForMediumMapLevel = MFCBoundaryConditions.fromCode(dataIs.readUnsignedByte());
            mScope = MFCScope.fromCode(dataIs.readUnsignedByte());
        }
        catch (EOFException e)
        {
            // Fewer than four data bytes end the stream early; the EOFException is turned into a
            // data error.
            throw new AFPDataException("Illegal Medium Finishing Control: Too short.");
        }

        validateShallow();
    }

    /**
     * Checks only this field's own values, not the contents of its triplets. A null triplet list
     * is treated as a programming error (IllegalArgumentException), while every other failure is
     * an AFPDataException.
     */
    private void validateShallow() throws AFPException {
        if ((mMediumFinishingControlFlags & 0x007F) != 0x0) {
            throw new AFPDataException("Illegal Medium Finishing Control: Reserved flags must be zero.");
        }
        if( mBoundaryConditionsForMediumMapLevel == null)
        {
            throw new AFPDataException("Illegal Medium Finishing Control: Boundary condition for medium map level must not be null.");
        }
        if( mScope == null)
        {
            throw new AFPDataException("Illegal Medium Finishing Control: Scope must not be null.");
        }
        // The one forbidden pair: boundary code 0x0 with scope code 0x5. For example, the data
        // bytes 80 00 00 05 fail here.
        if( mBoundaryConditionsForMediumMapLevel == MFCBoundaryConditions.NO_SHEET_COLLECTION &&
                mScope == MFCScope.MEDIUM_MAP_COLLECTION_OF_MEDIA)
        {
            throw new AFPDataException(String.format("Illegal Medium Finishing Control: Boundary conditions %s are not allowed in scope %s.",
                    mBoundaryConditionsForMediumMapLevel, mScope));
        }
        if( mFinishingOperationTriplets == null)
        {
            throw new IllegalArgumentException("MediumFinishingControl.mFinishingOperationTriplets should never be null.");
        }
        if( mFinishingOperationTriplets.isEmpty() )
        {
            throw new AFPDataException("Illegal Medium Finishing Control: One of the finishing operation triplets X'85' or X'8E' is mandatory.");
        }
    }

    /**
     * Validates again before writing, because the public fields may have been changed after
     * construction.
     */
    @Override
    protected StructuredField internalToRawStructuredField(TripletContext tripletContext) throws AFPException {
        // We do not trust the attributes, because the values might have changed.
        validateShallow();

        // Data
        ByteArrayOutputStream dataBaos = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps only the low eight bits of each value.
        dataBaos.write(mMediumFinishingControlFlags);
        dataBaos.write(0);
        dataBaos.write(mBoundaryConditionsForMediumMapLevel.mCode);
        dataBaos.write(mScope.mCode);

        // Triplets
        try (RawTripletWriter tripletWriter = new RawTripletWriter(dataBaos)) {
            // The object offset triplet, when present, always comes before the finishing operation
            // triplets.
            if (mObjectOffsetTriplet != null) {
                tripletWriter.write(mObjectOffsetTriplet.toRawTriplet(tripletContext));
            }
            for (AbstractFinishingOperationTriplet finishingOperationTriplet : mFinishingOperationTriplets) {
                tripletWriter.write(finishingOperationTriplet.toRawTriplet(tripletContext));
            }
        } catch (AFPException afpe) {
            throw afpe;
        } catch (IOException ioe) {
            // Writing to an in-memory stream is not expected to fail, so an IOException here is
            // reported as an illegal state rather than as data.
            throw new IllegalStateException("Corrupted code.", ioe);
        }

        // Result
        StructuredField rawSF = new StructuredField(0xD3A088,
                0, null, dataBaos.toByteArray());
        return rawSF;
    }

    @Override
    public String toString() {
        // Nested triplet output is re-indented so that its lines line up under this field's own
        // entries.
        return "Medium Finishing Control [" +
                "\n    mediumFinishingControlFlags = " + FormatUtil.formatHex2Digit(mMediumFinishingControlFlags) +
                ",\n    boundaryConditionsForMediumMapLevel = " + mBoundaryConditionsForMediumMapLevel +
                ",\n    scope = " + mScope +
                ",\n    objectOffsetTriplet = " + Objects.toString(mObjectOffsetTriplet).replace("\n", "\n        ") +
                ",\n    finishingOperationTriplets = " + FormatUtil.formatListPretty(mFinishingOperationTriplets).replace("\n", "\n    ") +
                "\n]";
    }

    /**
     * Boundary condition for the medium map level, stored in the third data byte.
     */
    public enum MFCBoundaryConditions
    {
        /**
         * No sheet collection.
         */
        NO_SHEET_COLLECTION(0x0),

        /**
         * Begin sheet collection.
         */
        BEGIN_SHEET_COLLECTION(0x1),

        /**
         * Continue sheet collection.
         */
        CONTINUE_SHEET_COLLECTION(0x2)
        ;

        /**
         * Code byte.
         */
        public final int mCode;

        MFCBoundaryConditions(int code) {
            mCode = code;
            // Each constant registers its code while the enum is initialized, which is what lets
            // fromCode map a byte back to a constant.
            EnumCodes.register(mCode, this);
        }

        public static MFCBoundaryConditions fromCode(int value) throws AFPEnumException
        {
            return EnumCodes.getEnumInstance(value, MFCBoundaryConditions.class);
        }
    }

    /**
     * Scope of the finishing command, stored in the fourth data byte; there is no constant for
     * code 0x0.
     */
    public enum MFCScope
    {
        /**
         * Print-file level command
         */
        PRINT_FILE_LEVEL(0x1)

        /**
         * Document level command, "all-document" scope
         */
        ,DOCUMENT_LEVEL_ALL_DOCUMENTS(0x2),

        /**
         * Document level command, "selected-documents" scope
         */
        DOCUMENT_LEVEL_SELECTED_DOCUMENT(0x3),

        /**
         * Medium-Map level command
         */
        MEDIUM_MAP_LEVEL_EACH_MEDIUM(0x4),

        /**
         * Collection-of-media scope
         */
        MEDIUM_MAP_COLLECTION_OF_MEDIA(0x5),

        /**
         * Retired Print Job MFC command
         */
        RETIRED_PRINT_JOB_MFC(0x6)
        ;

        /**
         * Code byte.
         */
        public final int mCode;

        MFCScope(int code) {
            mCode = code;
            EnumCodes.register(mCode, this);
        }

        public static MFCScope fromCode(int value) throws AFPEnumException
        {
            return EnumCodes.getEnumInstance(value, MFCScope.class);
        }
    }

    /**
     * Bit masks for mMediumFinishingControlFlags; the private constructor keeps this holder from
     * being instantiated.
     */
    public static class MFCFlags
    {
        /**
         * The following MFC structured field shall be processed. Otherwise, the structured field is ignored.
         */
        public static final int PROCESS_THIS_STRUCTURED_FIELD = 0x00000080;

        private MFCFlags()  {
        }
    }

}
