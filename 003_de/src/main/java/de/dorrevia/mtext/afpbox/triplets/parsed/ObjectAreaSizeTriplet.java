/*
 * Models a triplet that holds an object area's X and Y extents, and converts it between fields and
 * a 7-byte raw content. The public constructors always use the single size type OBJECT_AREA_SIZE,
 * while the RawTriplet constructor checks the content length and then decodes each field.
 * makeRawTripletContent writes the fields back at the same offsets: byte 0 is the size type code,
 * bytes 1 to 3 are the X extent and bytes 4 to 6 are the Y extent.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

public final class ObjectAreaSizeTriplet extends AbstractParsedTriplet {

	public enum SizeType {
		OBJECT_AREA_SIZE(0x02); // only available value

		public final int mCode;

		private SizeType(int code) {
			mCode = code;
			// Each constant registers its code when it is constructed, which is what lets fromCode
			// map a raw byte back to this enum.
			EnumCodes.register(mCode, this);
		}

		public static SizeType fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, SizeType.class);
		}
	}

	public SizeType mSizeType;
	public int mExtentX;
	public int mExtentY;

	/**
	 * Copies all three fields; a null argument fails with NullPointerException while the arguments
	 * are evaluated, before the base constructor runs.
	 */
	public ObjectAreaSizeTriplet(ObjectAreaSizeTriplet triplet) {
		this(triplet.mSizeType, triplet.mExtentX, triplet.mExtentY);
	}

	public ObjectAreaSizeTriplet(int extentX, int extentY) {
		this(SizeType.OBJECT_AREA_SIZE, extentX, extentY);
	}

	/**
	 * Reached only through the two public constructors; the null check matters for the copy
	 * constructor, whose source field is public and may hold null.
	 */
	private ObjectAreaSizeTriplet(SizeType sizeType, int extentX, int extentY) {
		super(76);
		if (sizeType == null) {
			throw new IllegalArgumentException();
		}
		mSizeType = sizeType;
		mExtentX = extentX;
		mExtentY = extentY;
	}

	public ObjectAreaSizeTriplet(RawTriplet rawTriplet) throws AFPException {
		super(76, rawTriplet);

		// Any length other than exactly 7 is rejected before decoding, so the fixed offsets below
		// stay inside the array.
		if (rawTriplet.mContent.length != 7) {
			throw new AFPDataException("Illegal Object Area Size Triplet.");
		}

		mSizeType = SizeType.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 0));
		mExtentX = ByteArrayUtil.get3BytesUnsigned(rawTriplet.mContent, 1);
		mExtentY = ByteArrayUtil.get3BytesUnsigned(rawTriplet.mContent, 4);
	}

	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		// The array is sized to exactly the 7 bytes that the parsing constructor accepts, so
		// written content parses back.
		byte[] dst = new byte[7];
		ByteArrayUtil.setByte(dst, 0, mSizeType.mCode);
		ByteArrayUtil.set3Bytes(dst, 1, mExtentX);
		ByteArrayUtil.set3Bytes(dst, 4, mExtentY);
		return dst;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + mExtentX;
		result = prime * result + mExtentY;
		result = prime * result + ((mSizeType == null) ? 0 : mSizeType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj) || getClass() != obj.getClass()) {
			return false;
		}
		ObjectAreaSizeTriplet other = (ObjectAreaSizeTriplet) obj;
		if (!Objects.equals(mSizeType, other.mSizeType)) {
			return false;
		}
		if (mExtentX != other.mExtentX) {
			return false;
		}
		if (mExtentY != other.mExtentY) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "Object Area Size Triplet [X=" + mExtentX + ", Y=" + mExtentY + "]";
	}
}
