/*
 * Reads and writes the Medium Finishing Control structured field. The parsing constructor parses
 * the triplets first, sorting them into an optional object-offset triplet and an ordered list of
 * finishing-operation triplets. It then reads four fixed bytes from the start of the same data:
 * the flags, a reserved zero byte, the boundary condition and the scope. The value constructor
 * takes these parts directly. Both constructors, and internalToRawStructuredField before it
 * writes, run validateShallow. Writing reverses the parse: the four bytes come first, then the
 * offset triplet if present, then the finishing triplets in list order.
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
 * Structured Field X'D3A088' Medium Finishing Control.
 */
public final class MediumFinishingControl extends AbstractParsedStructuredField {
    /**
     * Holds bit masks for mMediumFinishingControlFlags; the private constructor keeps it from
     * being instantiated.
     */
    public static class MFCFlags {
        /**
         * This is the only flag bit that validateShallow lets through.
         */
        public static final int PROCESS_THIS_STRUCTURED_FIELD = 0x80;

        private MFCFlags() {}
    }

    /** The scope of the medium finishing control. */
    public enum MFCScope {
        PRINT_FILE_LEVEL(1),
        DOCUMENT_LEVEL_ALL_DOCUMENTS(2),
        DOCUMENT_LEVEL_SELECTED_DOCUMENT(3),
        MEDIUM_MAP_LEVEL_EACH_MEDIUM(4),
        MEDIUM_MAP_COLLECTION_OF_MEDIA(5),
        RETIRED_PRINT_JOB_MFC(6);

        public final int mCode;

        MFCScope(int theCode) {
            mCode = theCode;
            // Each constant registers its code with EnumCodes so that fromCode can map a data byte
            // back to the constant.
            EnumCodes.register(mCode, this);
        }

        public static MFCScope fromCode(int theCode) throws AFPEnumException {
            return EnumCodes.getEnumInstance(theCode, MFCScope.class);
        }
    }

    /** The boundary condition for a medium map level. */
    public enum MFCBoundaryConditions {
        NO_SHEET_COLLECTION(0),
        BEGIN_SHEET_COLLECTION(1),
        CONTINUE_SHEET_COLLECTION(2);

        public final int mCode;

        MFCBoundaryConditions(int theCode) {
            mCode = theCode;
            EnumCodes.register(mCode, this);
        }

        public static MFCBoundaryConditions fromCode(int theCode) throws AFPEnumException {
            return EnumCodes.getEnumInstance(theCode, MFCBoundaryConditions.class);
        }
    }

    /** Medium finishing control flag; bit X'80' is defined as process this structured  field */
    public int mMediumFinishingControlFlags;
    /** Boundary condition for the medium map level */
    public MFCBoundaryConditions mBoundaryConditionsForMediumMapLevel;
    /** A scope for the medium finishing control. */
    public MFCScope mScope;
    /** Optional object offset triplet; may be <code>null</code>. */
    public ObjectOffsetTriplet mObjectOffsetTriplet;
    /**
     * At least one finishing operation triplet (X'85' or X'8E') must be specified.
     * They are written in list order. Must not be <code>null</code>.
     */
    public List<AbstractFinishingOperationTriplet> mFinishingOperationTriplets;

    public MediumFinishingControl(StructuredFieldAccessor accessor) throws IOException {
        // 13869192 is the decimal form of X'D3A088'.
        super(13869192, accessor);
        // The list is created before the triplet loop so the loop can add to it and
        // validateShallow never sees null after parsing.
        mFinishingOperationTriplets = new ArrayList<>();

        RepeatableSFAccessor accessor2 = RepeatableSFAccessor.fromAccessor(accessor);
        ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(accessor2);
        // Triplets of any other type are ignored. If several object-offset triplets appear, the
        // last one is kept.
        for (AbstractParsedTriplet triplet : tripletInfo.mTriplets) {
            if (triplet instanceof ObjectOffsetTriplet) {
                mObjectOffsetTriplet = (ObjectOffsetTriplet) triplet;
            }
            else if (triplet instanceof AbstractFinishingOperationTriplet) {
                mFinishingOperationTriplets.add((AbstractFinishingOperationTriplet) triplet);
            }
        }

        // The fixed bytes are read from the start of the data, separately from the triplet parse
        // above; the repeatable accessor makes this second read possible.
        try (DataInputStream input = new DataInputStream(accessor2.getSegmentedDataAsStream())) {
            mMediumFinishingControlFlags = input.readUnsignedByte();
            if (input.readUnsignedByte() != 0) {
                throw new AFPDataException("Illegal Medium Finishing Control: Reserved byte must be zero.");
            }
            mBoundaryConditionsForMediumMapLevel = MFCBoundaryConditions.fromCode(input.readUnsignedByte());
            mScope = MFCScope.fromCode(input.readUnsignedByte());
        }
        catch (EOFException e) {
            throw new AFPDataException("Illegal Medium Finishing Control: Too short.");
        }
        validateShallow();
    }

    public MediumFinishingControl(
            int theMediumFinishingControlFlags,
            MFCBoundaryConditions theBoundaryConditionsForMediumMapLevel,
            MFCScope theScope,
            ObjectOffsetTriplet theObjectOffsetTriplet,
            List<AbstractFinishingOperationTriplet> theFinishingOperationTriplets)
    {
        super(13869192);
        mMediumFinishingControlFlags = theMediumFinishingControlFlags;
        mBoundaryConditionsForMediumMapLevel = theBoundaryConditionsForMediumMapLevel;
        mScope = theScope;
        mObjectOffsetTriplet = theObjectOffsetTriplet;
        // The caller's list reference is stored as is, so the caller's later changes to that list
        // are seen here, including by internalToRawStructuredField.
        mFinishingOperationTriplets = theFinishingOperationTriplets;
        // Turning the checked error into IllegalArgumentException lets callers build the field
        // from values without handling AFPException.
        try {
            validateShallow();
        }
        catch (AFPException e) {
            // Convert to unchecked exception.
            throw new IllegalArgumentException(e);
        }
    }


    private void validateShallow() throws AFPException {
        // The mask 0x7f covers the seven low bits. For example, 0x80 passes, while 0x81 fails
        // because 0x81 & 0x7f = 0x01.
        if ((mMediumFinishingControlFlags & 0x7f) != 0) {
            throw new AFPDataException("Illegal Medium Finishing Control: Reserved flags must be zero.");
        }
        if (mBoundaryConditionsForMediumMapLevel == null) {
            throw new AFPDataException("Illegal Medium Finishing Control: Boundary condition for medium map level must not be null.");
        }
        if (mScope == null) {
            throw new AFPDataException("Illegal Medium Finishing Control: Scope must not be null.");
        }
        // Only this combination is rejected: NO_SHEET_COLLECTION (code 0) together with
        // MEDIUM_MAP_COLLECTION_OF_MEDIA (code 5).
        if (mBoundaryConditionsForMediumMapLevel == MFCBoundaryConditions.NO_SHEET_COLLECTION &&
            mScope == MFCScope.MEDIUM_MAP_COLLECTION_OF_MEDIA)
        {
            throw new AFPDataException(String.format("Illegal Medium Finishing Control: Boundary conditions %s are not allowed in scope %s.",
                                                    mBoundaryConditionsForMediumMapLevel, mScope));
        }
        // Only the value constructor can pass a null list. This case throws
        // IllegalArgumentException rather than AFPDataException.
        if (mFinishingOperationTriplets == null) {   // Should never happen!
            throw new IllegalArgumentException("MediumFinishingControl.mFinishingOperationTriplets should never be null.");
        }
        if (mFinishingOperationTriplets.isEmpty()) {
            throw new AFPDataException("Illegal Medium Finishing Control: One of the finishing operation triplets X'85' or X'8E' is mandatory.");
        }
    }


    @Override protected StructuredField internalToRawStructuredField(TripletContext ctx) throws AFPException {
        // Validation runs again because the public fields may have been changed since
        // construction.
        validateShallow();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps the low 8 bits. For example, flags 0x80,
        // BEGIN_SHEET_COLLECTION and PRINT_FILE_LEVEL give the bytes 80 00 01 01, followed by the
        // triplets.
        buf.write(mMediumFinishingControlFlags);
        buf.write(0);
        buf.write(mBoundaryConditionsForMediumMapLevel.mCode);
        buf.write(mScope.mCode);
        try (RawTripletWriter writer = new RawTripletWriter(buf)) {
            if (mObjectOffsetTriplet != null) {
                writer.write(mObjectOffsetTriplet.toRawTriplet(ctx));
            }
            // List order is kept on output, and the list is non-empty here because validateShallow
            // has just passed.
            for (AbstractFinishingOperationTriplet triplet : mFinishingOperationTriplets) {
                writer.write(triplet.toRawTriplet(ctx));
            }
        }
        catch (AFPException e) {
            // An AFPException from converting a triplet is passed to the caller unchanged.
            throw e;
        }
        catch (IOException e) {
            // Should never happen!
            throw new IllegalStateException("Corrupted code.", e);
        }
        // The data is the four fixed bytes followed by the raw triplets gathered in buf.
        return new StructuredField(13869192, 0, null, buf.toByteArray());
    }


    @Override
    public String toString() {
        // Newlines inside the nested triplet output are re-indented so they line up under this
        // field. A missing offset triplet prints as "null" through Objects.toString.
        return "Medium Finishing Control [\n"
            +   "    mediumFinishingControlFlags = " + FormatUtil.formatHex2Digit(mMediumFinishingControlFlags) + ",\n"
            +   "    boundaryConditionsForMediumMapLevel = " + mBoundaryConditionsForMediumMapLevel + ",\n"
            +   "    scope = " + mScope + ",\n"
            +   "    objectOffsetTriplet = " + Objects.toString(mObjectOffsetTriplet).replace("\n", "\n        ") + ",\n"
            +   "    finishingOperationTriplets = " + FormatUtil.formatListPretty(mFinishingOperationTriplets).replace("\n", "\n    ") + "\n"
            + "]";
    }


}
