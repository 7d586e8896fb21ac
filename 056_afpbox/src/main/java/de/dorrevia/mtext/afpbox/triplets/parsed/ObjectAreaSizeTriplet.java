package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * Data class for Object Area Size triplet (X'4c').
 * 
 */
public final class ObjectAreaSizeTriplet extends AbstractParsedTriplet {

	/**
	 * Size type of object area size.
	 * 
	 */
	public static enum SizeType {
		/**
		 * Object area size.
		 * 
		 */
		OBJECT_AREA_SIZE(0x02);

		/**
		 * Unique code or number of the size type.
		 * 
		 */
		public final int mCode;

		/**
		 * Registers each constant under its code so fromCode can look it up.
		 */
		private SizeType(int code) {
			mCode = code;
			EnumCodes.register(mCode, this);
		}

		/**
		 * Get SizeType from code.
		 * 
		 * @param code the code of the object area size type.
		 * @return the SizeType instance.
		 * @throws AFPEnumException if a SizeType with the given code does not exist.
		 */
		public static SizeType fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, SizeType.class);
		}
	}

	/**
	 * Type of this object area size.
	 * 
	 */
	public SizeType mSizeType;
	
	/**
	 * Extent in X direction.
	 * 
	 */
	public int mExtentX;
	
	/**
	 * Extent in Y direction.
	 * 
	 */
	public int mExtentY;

	/**
	 * Copy constructor.
	 * 
	 * @param triplet the triplet to be copied.
	 */
	public ObjectAreaSizeTriplet(ObjectAreaSizeTriplet triplet) {
		// Goes through the private constructor, so the copy gets the same size-type null check.
		this(triplet.mSizeType, triplet.mExtentX, triplet.mExtentY);
	}	
	
	/**
	 * Construct Object Area Size Triplet of type {@link SizeType#OBJECT_AREA_SIZE}.
	 * 
	 * @param extentX extent in X direction.
	 * @param extentY extent in Y direction.
	 */
	public ObjectAreaSizeTriplet(int extentX, int extentY) {
		// OBJECT_AREA_SIZE is the only defined size type, so this is the only type public callers
		// can build.
		this(SizeType.OBJECT_AREA_SIZE, extentX, extentY);
	}

	/**
	 * Construct Object Area Size Triplet.
	 * 
	 * @param sizeType the type of the object area size.
	 * @param extentX extent in X direction.
	 * @param extentY extent in Y direction.
	 */
	private ObjectAreaSizeTriplet(SizeType sizeType, int extentX, int extentY) {
		// Private, so only the constructors of this class choose the size type.
		super(0x4c);
		
		if (sizeType == null) {
			throw new IllegalArgumentException();
		}
		
		mSizeType = sizeType;
		
		mExtentX = extentX;
		mExtentY = extentY;
	}

	/**
	 * Construct instance from raw triplet.
	 * 
	 * @param rawTriplet the raw triplet data instance.
	 * @throws AFPException if parsing fails or raw triplet data is invalid.
	 */
	public ObjectAreaSizeTriplet(RawTriplet rawTriplet) throws AFPException {
		super(0x4c, rawTriplet);

		// Seven bytes: the size type at 0, then two 3-byte extents at offsets 1 and 4.
		if (rawTriplet.mContent.length != 7) {
			throw new AFPDataException("Illegal Object Area Size Triplet.");
		}

		// load parameters.
		mSizeType = SizeType.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 0));
		
		// The extents are 3-byte unsigned values, so a parsed extent lies between 0 and
		// 16,777,215.
		mExtentX = ByteArrayUtil.get3BytesUnsigned(rawTriplet.mContent, 1);
		mExtentY = ByteArrayUtil.get3BytesUnsigned(rawTriplet.mContent, 4);
	}

	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		byte[] content = new byte[7];
		ByteArrayUtil.setByte(content, 0, mSizeType.mCode);
		
		ByteArrayUtil.set3Bytes(content, 1, mExtentX);
		ByteArrayUtil.set3Bytes(content, 4, mExtentY);
		return content;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + mExtentX;
		result = prime * result + mExtentY;
		// Hashes the same three fields that equals compares.
		result = prime * result + ((mSizeType == null) ? 0 : mSizeType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (super.equals(obj) && (getClass() == obj.getClass())) {
			ObjectAreaSizeTriplet other = (ObjectAreaSizeTriplet) obj;
			return Objects.equals(mSizeType, other.mSizeType) &&
					mExtentX == other.mExtentX &&
					mExtentY == other.mExtentY;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "Object Area Size Triplet [X=" + mExtentX + ", Y=" + mExtentY + "]";
	}
}
