/*
 * Converts an Include Object structured field between its raw bytes and public fields. The reading
 * constructor first takes a 27-byte fixed part from the segmented data: object type, two area
 * offsets, two rotations, two content offsets and a coordinate-system byte. It then hands the same
 * accessor to SFTripletUtil.readAndParse, which supplies the object name and the triplets.
 * internalToRawStructuredField rebuilds the same 27-byte layout and appends the kept triplets in a
 * fixed order. A read-then-write round trip therefore keeps field values, but may reorder triplets
 * and drops those not kept, such as FQNTriplet.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.AFPWeirdIntegers;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ColorSpecificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MappingOptionTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MeasurementUnitsTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectAreaSizeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectOffsetTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class IncludeObject extends AbstractParsedStructuredField {
    /**
     * These are the fixed-part values. The no-argument constructor leaves them null, so they must
     * be set before writing; the writer dereferences mObjectType without a null check.
     */
    public String mObjectName;
    public ObjectType mObjectType;
    public Integer mObjectAreaOffsetX;
    public Integer mObjectAreaOffsetY;
    public AFPRotation mObjectAreaRotationX;
    public AFPRotation mObjectAreaRotationY;
    public Integer mContentOffsetX;
    public Integer mContentOffsetY;

    /**
     * Each constant registers its code with EnumCodes while it is being constructed. fromCode
     * looks the code up in that registry to turn the byte read at offset 9 back into a constant.
     */
    public enum ObjectType {
        PAGE_SEGMENT(0x5f),
        OTHER_OBJECT_DATA(0x92),
        GRAPHICS(0xbb),
        BAR_CODE(0xeb),
        IMAGE(0xfb);

        public final int mCode;

        ObjectType(int code) {
            mCode = code;
            EnumCodes.register(mCode, this);
        }

        public static ObjectType fromCode(int code) throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, ObjectType.class);
        }
    }

    /**
     * These are optional triplets. Null means the triplet was absent on read, and it is skipped on
     * write. If the input holds several triplets of one kind, the last one read wins.
     */
    public ObjectClassificationTriplet mObjectClassificationTriplet = null;
    public MeasurementUnitsTriplet mMeasurementUnitsTriplet = null;
    public MappingOptionTriplet mMappingOptionTriplet = null;
    public ObjectAreaSizeTriplet mObjectAreaSizeTriplet = null;
    public ColorSpecificationTriplet mColorSpecificationTriplet = null;
    public ObjectOffsetTriplet mObjectOffsetTriplet = null;

    /**
     * Leaves every field null, so the caller fills in the values before converting to a raw field.
     */
    public IncludeObject() {
        super(0xd3afc3);
    }

    public IncludeObject(StructuredFieldAccessor sfAccessor) throws IOException {
        super(0xd3afc3, sfAccessor);

        // The wrapped accessor is read twice: first as a stream for the fixed part below, then by
        // readAndParse for the name and the triplets. The original sfAccessor is not used again
        // after this line.
        StructuredFieldAccessor sfAccessor2 = RepeatableSFAccessor.fromAccessor(sfAccessor);
        InputStream inputStream = sfAccessor2.getSegmentedDataAsStream();

        byte[] buf = new byte[27];
        // readUntilDone must deliver all 27 bytes. A shorter field is rejected rather than parsed
        // from a partly filled buffer.
        if (StreamUtil.readUntilDone(inputStream, buf) < buf.length) {
            throw new AFPDataException("Error reading Include Object: Too short.");
        }

        // Bytes 0 to 8 are not decoded here, because the name comes from the triplet parse. Byte 9
        // holds the object type. Three-byte signed area offsets sit at 10 and 13, two-byte
        // rotations at 16 and 18, and content offsets at 20 and 23.
        mObjectType = ObjectType.fromCode(ByteArrayUtil.getByte(buf, 9));
        mObjectAreaOffsetX = AFPWeirdIntegers.decodeSigned(ByteArrayUtil.get3BytesSigned(buf, 10));
        mObjectAreaOffsetY = AFPWeirdIntegers.decodeSigned(ByteArrayUtil.get3BytesSigned(buf, 13));
        mObjectAreaRotationX = AFPRotation.fromRaw(ByteArrayUtil.getWord(buf, 16));
        mObjectAreaRotationY = AFPRotation.fromRaw(ByteArrayUtil.getWord(buf, 18));
        mContentOffsetX = AFPWeirdIntegers.decodeSigned(ByteArrayUtil.get3BytesSigned(buf, 20));
        mContentOffsetY = AFPWeirdIntegers.decodeSigned(ByteArrayUtil.get3BytesSigned(buf, 23));
        // Byte 26 must equal 1. Any other value, for example 0x02, throws with the message
        // "Unknown coordinate system X'02'."
        int cS = ByteArrayUtil.getByte(buf, 26);
        if (cS != 1) {
            throw new AFPDataException(String.format("Unknown coordinate system X'%02x'.", cS));
        }

        ParsedTripletInfo pti = SFTripletUtil.readAndParse(sfAccessor2);
        // The first token name becomes the object name, so the parse result must hold at least one
        // token name.
        mObjectName = pti.mTokenNames.get(0);
        // Triplet types not matched by any branch are dropped, just like FQNTriplet.
        for (AbstractParsedTriplet pt : pti.mTriplets) {
            if (pt instanceof ObjectClassificationTriplet) {
                mObjectClassificationTriplet = (ObjectClassificationTriplet) pt;
            } else if (pt instanceof MeasurementUnitsTriplet) {
                mMeasurementUnitsTriplet = (MeasurementUnitsTriplet) pt;
            } else if (pt instanceof FQNTriplet) {
                // -- Ignored (not written back).
            } else if (pt instanceof MappingOptionTriplet) {
                mMappingOptionTriplet = (MappingOptionTriplet) pt;
            } else if (pt instanceof ObjectAreaSizeTriplet) {
                mObjectAreaSizeTriplet = (ObjectAreaSizeTriplet) pt;
            } else if (pt instanceof ColorSpecificationTriplet) {
                mColorSpecificationTriplet = (ColorSpecificationTriplet) pt;
            } else if (pt instanceof ObjectOffsetTriplet) {
                mObjectOffsetTriplet = (ObjectOffsetTriplet) pt;
            }
        }
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException {
        // Uses the same 27-byte layout the reader expects. The name is padded into the first 8
        // bytes using the context charset, and byte 8 is not set, so it stays zero.
        byte[] sfData = new byte[27];
        ByteArrayUtil.setPaddedString(sfData, 0, 8, context.mCharset, mObjectName);
        ByteArrayUtil.setByte(sfData, 9, mObjectType.mCode);
        ByteArrayUtil.set3Bytes(sfData, 10, AFPWeirdIntegers.encode(mObjectAreaOffsetX));
        ByteArrayUtil.set3Bytes(sfData, 13, AFPWeirdIntegers.encode(mObjectAreaOffsetY));
        ByteArrayUtil.setWord(sfData, 16, AFPRotation.toRaw(mObjectAreaRotationX));
        ByteArrayUtil.setWord(sfData, 18, AFPRotation.toRaw(mObjectAreaRotationY));
        ByteArrayUtil.set3Bytes(sfData, 20, AFPWeirdIntegers.encode(mContentOffsetX));
        ByteArrayUtil.set3Bytes(sfData, 23, AFPWeirdIntegers.encode(mContentOffsetY));
        // The coordinate-system byte is always 1, the only value the reading constructor accepts.
        ByteArrayUtil.setByte(sfData, 26, 1);

        try {
            // The triplets follow the fixed part in one buffer. The order below is fixed, whatever
            // order they were read in.
            try (ByteArrayOutputStream sfDataOS = new ByteArrayOutputStream()) {
                sfDataOS.write(sfData);
                try (RawTripletWriter tw = new RawTripletWriter(sfDataOS)) {
                    if (mObjectClassificationTriplet != null) {
                        tw.write(mObjectClassificationTriplet.toRawTriplet(context));
                    }
                    if (mMeasurementUnitsTriplet != null) {
                        tw.write(mMeasurementUnitsTriplet.toRawTriplet(context));
                    }
                    if (mMappingOptionTriplet != null) {
                        tw.write(mMappingOptionTriplet.toRawTriplet(context));
                    }
                    if (mObjectAreaSizeTriplet != null) {
                        tw.write(mObjectAreaSizeTriplet.toRawTriplet(context));
                    }
                    if (mColorSpecificationTriplet != null) {
                        tw.write(mColorSpecificationTriplet.toRawTriplet(context));
                    }
                    if (mObjectOffsetTriplet != null) {
                        tw.write(mObjectOffsetTriplet.toRawTriplet(context));
                    }
                }

                // toByteArray is called only after the triplet writer's try-with-resources block
                // has closed it.
                return new StructuredField(mTypeID, 0, null, sfDataOS.toByteArray());
            }
        } catch (IOException e) {
            // Both streams work in memory. Any IOException is reported as an unchecked
            // IllegalStateException rather than an AFPException.
            throw new IllegalStateException("Corrupted code.");
        }
    }
}
