/*
 * Parses a Medium Descriptor structured field from a raw accessor. The first 13 data bytes are
 * read into fixed fields: two unit-base codes, two units-per-base words, two 3-byte signed sizes
 * and one flag byte. The triplets that follow are then parsed, and the last medium-orientation
 * triplet among them is kept. getMediumOrientation reports that triplet's orientation, or portrait
 * when none was present.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.AFPWeirdIntegers;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MediumOrientationTriplet;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.IOException;
import java.io.InputStream;

public final class MediumDescriptor extends AbstractParsedStructuredField {

    /**
     * Bit mask for mDescriptorFlags; nothing in this class tests it.
     */
    public static final int FLAG_PASS_MEDIUM_ORIENTATION_TO_CUT_SHEET_PRINTERS = 0x80;

    // Locally defined units of measure.
    public UnitBase mUnitBaseX;
    public UnitBase mUnitBaseY;
    // Units of measurement per given unit base.
    public int mUnitsPerUnitBaseX;
    public int mUnitsPerUnitBaseY;
    // Medium size in page units in the X/Y direction, respectively, read as 3-byte signed binary numbers.
    public Integer mSizeX;
    public Integer mSizeY;
    /**
     * Raw byte 12 of the field data.
     */
    public int mDescriptorFlags;
    /** May be <code>null</code> which means: Defaulting of the medium orientation object is used,
     *  see {@link MediumOrientationTriplet.MediumOrientation}
     */
    public MediumOrientationTriplet mMediumOrientationTriplet;


    public MediumDescriptor(StructuredFieldAccessor accessor) throws IOException {
        // Structured field X'D3A688' Medium Descriptor.
        super(13870728, accessor);

        // The accessor is wrapped so that its segmented data can be read twice: once for the fixed
        // 13 bytes here, and again by SFTripletUtil.readAndParse below.
        RepeatableSFAccessor accessor2 = RepeatableSFAccessor.fromAccessor(accessor);
        // Offsets 0 and 1 hold the unit bases, 2–3 and 4–5 the units per base, 6–8 and 9–11 the
        // sizes, and 12 the flags, which gives 13 bytes.
        byte[] buf = new byte[13];
        try (InputStream is = accessor2.getSegmentedDataAsStream()) {
            int readSize = StreamUtil.readUntilDone(is, buf);
            // Data shorter than 13 bytes is rejected before any field is decoded, so the getters
            // at fixed offsets below stay inside the buffer.
            if (readSize < buf.length) {
                throw new AFPDataException("Error reading Medium Descriptor: Too short.");
            }
        }
        mUnitBaseX = UnitBase.fromCode(ByteArrayUtil.getByte(buf, 0));
        mUnitBaseY = UnitBase.fromCode(ByteArrayUtil.getByte(buf, 1));
        mUnitsPerUnitBaseX = ByteArrayUtil.getWord(buf, 2);
        mUnitsPerUnitBaseY = ByteArrayUtil.getWord(buf, 4);
        mSizeX = AFPWeirdIntegers.decodeSigned(ByteArrayUtil.get3BytesSigned(buf, 6));
        mSizeY = AFPWeirdIntegers.decodeSigned(ByteArrayUtil.get3BytesSigned(buf, 9));
        mDescriptorFlags = ByteArrayUtil.getByte(buf, 12);

        ParsedTripletInfo parsedTripletInfo = SFTripletUtil.readAndParse(accessor2);
        // Only MediumOrientationTriplet instances are kept. If several appear, each one overwrites
        // the previous, so the last one wins; all other triplet types are dropped.
        for (AbstractParsedTriplet triplet : parsedTripletInfo.mTriplets) {
            if (triplet instanceof MediumOrientationTriplet) {
                mMediumOrientationTriplet = (MediumOrientationTriplet) triplet;
            }
        }
    }

    /**
     * A missing orientation triplet yields PORTRAIT rather than null, so callers always get a
     * value.
     */
    public MediumOrientationTriplet.MediumOrientation getMediumOrientation() {
        return mMediumOrientationTriplet != null
            ? mMediumOrientationTriplet.mMediumOrientation
            : MediumOrientationTriplet.MediumOrientation.PORTRAIT;
    }


    @Override
    public String toString() {
        // Units print as a fraction of the base; for example, 1440 units per base prints "1/1440 *
        // " followed by the unit base.
        return String.format(
                "MediumDescriptor [unitX = 1/%s * %s, unitY = 1/%s * %s, sizeX=%s, sizeY=%s, flags=X'%02x', %s]",
                mUnitsPerUnitBaseX, mUnitBaseX, mUnitsPerUnitBaseY, mUnitBaseY, mSizeX, mSizeY, mDescriptorFlags,
                mMediumOrientationTriplet);
    }


}
