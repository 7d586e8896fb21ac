/*
 * Parses a Medium Descriptor structured field into unit settings, medium size, flags and an
 * optional orientation triplet. The constructor reads a fixed 13-byte block through a
 * RepeatableSFAccessor wrapper. It then parses triplets with SFTripletUtil from that same wrapper
 * and keeps any MediumOrientationTriplet found.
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
	 * Bit mask for the highest bit of mDescriptorFlags.
	 */
	public static final int FLAG_PASS_MEDIUM_ORIENTATION_TO_CUT_SHEET_PRINTERS = 0b10000000;

	public UnitBase mUnitBaseX;
	public UnitBase mUnitBaseY;
	public int mUnitsPerUnitBaseX;
	public int mUnitsPerUnitBaseY;
	public Integer mSizeX;
	public Integer mSizeY;
	public int mDescriptorFlags;
	public MediumOrientationTriplet mMediumOrientationTriplet;

	public MediumDescriptor(final StructuredFieldAccessor sfAccessor) throws IOException {
		super(13870728, sfAccessor);

		StructuredFieldAccessor rsfAccessor = RepeatableSFAccessor.fromAccessor(sfAccessor);
		final byte[] rawData = new byte[13];
		try (InputStream in = rsfAccessor.getSegmentedDataAsStream()) {
			int read = StreamUtil.readUntilDone(in, rawData);
			// Fewer than 13 bytes cannot hold the fixed part, so the data is rejected.
			if (read < 13) {
				throw new AFPDataException("Error reading Medium Descriptor: Too short.");
			}
		}
		mUnitBaseX = UnitBase.fromCode(ByteArrayUtil.getByte(rawData, 0));
		mUnitBaseY = UnitBase.fromCode(ByteArrayUtil.getByte(rawData, 1));
		mUnitsPerUnitBaseX = ByteArrayUtil.getWord(rawData, 2);
		mUnitsPerUnitBaseY = ByteArrayUtil.getWord(rawData, 4);
		// Sizes are three-byte signed values at offsets 6 and 9, mapped through
		// AFPWeirdIntegers.decodeSigned into Integer fields.
		mSizeX = AFPWeirdIntegers.decodeSigned(ByteArrayUtil.get3BytesSigned(rawData, 6));
		mSizeY = AFPWeirdIntegers.decodeSigned(ByteArrayUtil.get3BytesSigned(rawData, 9));
		mDescriptorFlags = ByteArrayUtil.getByte(rawData, 12);

		final ParsedTripletInfo parsedTripletInfo = SFTripletUtil.readAndParse(rsfAccessor);
		// If several orientation triplets are present, the last one wins; other triplet types are
		// ignored.
		for (final AbstractParsedTriplet triplet : parsedTripletInfo.mTriplets) {
			if (triplet instanceof MediumOrientationTriplet mediumOrientationTriplet) {
				mMediumOrientationTriplet = mediumOrientationTriplet;
			}
		}
	}

	public MediumOrientationTriplet.MediumOrientation getMediumOrientation() {
		// A missing orientation triplet is reported as portrait.
		return mMediumOrientationTriplet != null ? mMediumOrientationTriplet.mMediumOrientation : MediumOrientationTriplet.MediumOrientation.PORTRAIT;
	}

	@Override
	public String toString() {
		// Units print as 1/n * base, so 240 units per base shows as 1/240; flags print as two hex
		// digits.
		return String.format("MediumDescriptor [unitX = 1/%s * %s, unitY = 1/%s * %s, sizeX=%s, sizeY=%s, flags=X'%02x', %s]",
				mUnitsPerUnitBaseX, mUnitBaseX, mUnitsPerUnitBaseY, mUnitBaseY, mSizeX, mSizeY, mDescriptorFlags, mMediumOrientationTriplet);
	}
}
