/*
 * Reads and writes a structured field with code 0xD3A6AF: a 15-byte fixed part followed by
 * optional triplets, of which only a colour specification is kept. The fixed part holds the X and
 * Y unit bases, the units per unit base and three-byte unsigned page sizes. Serialization writes
 * that part first and appends the colour triplet when it is set. toAFPPresentationSpace copies the
 * units and sizes, but not the colour triplet, into a presentation-space object.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.layout.AFPPresentationSpace;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.ColorSpecificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class PageDescriptor extends AbstractParsedStructuredField {

	public UnitBase mUnitBaseX = UnitBase.TEN_INCHES;
	public UnitBase mUnitBaseY = UnitBase.TEN_INCHES;
	/**
	 * By default one unit is 1/3000 of UnitBase.TEN_INCHES on both axes.
	 */
	public int mUnitsPerUnitBaseX = 3000;
	public int mUnitsPerUnitBaseY = 3000;
	/**
	 * The sizes have no explicit default and start at zero, and they are stored as unsigned
	 * three-byte values in the raw field.
	 */
	public int mSizeX;
	public int mSizeY;

	public ColorSpecificationTriplet mColorSpecificationTriplet = null;

	public PageDescriptor() {
		super(0xD3A6AF);
	}

	public PageDescriptor(StructuredFieldAccessor sf) throws IOException {
		super(0xD3A6AF, sf);

		var rfa = RepeatableSFAccessor.fromAccessor(sf);

		// The wrapped accessor serves both this triplet parse and the fixed-field read below.
		// Other triplet types are dropped, and if the colour triplet is repeated the last one is
		// kept.
		var parsed = SFTripletUtil.readAndParse(rfa);
		for (var triplet : parsed.mTriplets)
			if (triplet instanceof ColorSpecificationTriplet cst)
				mColorSpecificationTriplet = cst;

		var in = rfa.getSegmentedDataAsStream();
		byte[] data = new byte[15];
		// A field shorter than 15 bytes throws. Bytes 12 to 14 of the fixed part are read but not
		// kept, and they are written back as zero.
		if (StreamUtil.readUntilDone(in, data) < data.length)
			throw new AFPDataException("Error reading Page Descriptor: Too short.");
		mUnitBaseX = UnitBase.fromCode(ByteArrayUtil.getByte(data, 0));
		mUnitBaseY = UnitBase.fromCode(ByteArrayUtil.getByte(data, 1));
		mUnitsPerUnitBaseX = ByteArrayUtil.getWord(data, 2);
		mUnitsPerUnitBaseY = ByteArrayUtil.getWord(data, 4);
		mSizeX = ByteArrayUtil.get3BytesUnsigned(data, 6);
		mSizeY = ByteArrayUtil.get3BytesUnsigned(data, 9);

	}

	@Override
	protected StructuredField internalToRawStructuredField(TripletContext context) {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			byte[] data = new byte[15];
			// Both unit bases must be non-null here, because their codes are read directly.
			ByteArrayUtil.setByte(data, 0, mUnitBaseX.mCode);
			ByteArrayUtil.setByte(data, 1, mUnitBaseY.mCode);
			ByteArrayUtil.setWord(data, 2, mUnitsPerUnitBaseX);
			ByteArrayUtil.setWord(data, 4, mUnitsPerUnitBaseY);
			ByteArrayUtil.set3Bytes(data, 6, mSizeX);
			ByteArrayUtil.set3Bytes(data, 9, mSizeY);

			baos.write(data);

			try (var trw = new RawTripletWriter(baos)) {
				if (mColorSpecificationTriplet != null)
					trw.write(mColorSpecificationTriplet.toRawTriplet(context));
			}
			return new StructuredField(0xD3A6AF, 0, null, baos.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		// With the defaults, unitX prints as 1/3000 followed by the string form of mUnitBaseX. The
		// colour triplet is appended only when present.
		return String.format("PageDescriptor [unitX = 1/%s * %s, unitY = 1/%s * %s, sizeX=%s, sizeY=%s%s]",
				mUnitsPerUnitBaseX, mUnitBaseX, mUnitsPerUnitBaseY, mUnitBaseY,
				mSizeX, mSizeY,
				mColorSpecificationTriplet != null ? ", " + mColorSpecificationTriplet : "");
	}

	/**
	 * mSizeX and mSizeY become the extents, and each call returns a new object unrelated to later
	 * changes of this descriptor.
	 */
	public AFPPresentationSpace toAFPPresentationSpace() {
		var pres = new AFPPresentationSpace();
		pres.mUnitBaseX = mUnitBaseX;
		pres.mUnitBaseY = mUnitBaseY;
		pres.mUnitsPerUnitBaseX = mUnitsPerUnitBaseX;
		pres.mUnitsPerUnitBaseY = mUnitsPerUnitBaseY;
		pres.mExtentX = mSizeX;
		pres.mExtentY = mSizeY;
		return pres;
	}
}
