/*
 * Models a triplet that counts the preceding objects of a given type, and converts it to and from
 * raw content. The count is a long stored as one or two 4-byte words: the 6-byte form holds the
 * low word at offset 2, and the 10-byte form adds the high word at offset 6. Byte 0 holds the
 * object type code. Writing picks the short form whenever the count is below 2^32.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

public final class ObjectOffsetTriplet extends AbstractParsedTriplet {

	public enum ObjectTypeCounted {

		DOCUMENT(0xA8),
		PAGE_OR_PAGINATED_OBJECT(0xAF);

		public final int mCode;

		private ObjectTypeCounted(int code) {
			mCode = code;
			EnumCodes.register(mCode, this);
		}

		public static ObjectTypeCounted fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, ObjectTypeCounted.class);
		}
	}

	public ObjectTypeCounted mObjectType;
	/**
	 * A long is used because the 10-byte form can carry counts beyond 32 bits.
	 */
	public long mNumPrecedingObjects;

	public ObjectOffsetTriplet(ObjectOffsetTriplet triplet) {
		this(triplet.mObjectType, triplet.mNumPrecedingObjects);
	}

	public ObjectOffsetTriplet(ObjectTypeCounted objectType, long numPrecedingObjects) {
		super(90);
		if (objectType == null) {
			throw new IllegalArgumentException();
		}
		mObjectType = objectType;
		mNumPrecedingObjects = numPrecedingObjects;
	}

	public ObjectOffsetTriplet(RawTriplet rawTriplet) throws AFPException {
		super(90, rawTriplet);

		int length = rawTriplet.mContent.length;
		// Only the 6-byte and 10-byte forms are accepted; byte 1 is never read.
		if (length != 6 && length != 10) {
			throw new AFPDataException("Illegal Object Offset Triplet.");
		}

		mObjectType = ObjectTypeCounted.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 0));

		long lsDWord = ByteArrayUtil.getDWord(rawTriplet.mContent, 2);
		long hsDWord = length >= 10 ? ByteArrayUtil.getDWord(rawTriplet.mContent, 6) : 0;
		// For a 6-byte content the high word is zero, so the count is just the low word.
		mNumPrecedingObjects = (hsDWord << 32) | lsDWord;
	}

	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		// Example: 5,000,000,000 is 0x12A05F200, which is at least 2^32, so 10 bytes are written
		// with low word 0x2A05F200 and high word 0x1.
		int len = mNumPrecedingObjects < 0x100000000L ? 6 : 10;
		byte[] dst = new byte[len];
		ByteArrayUtil.setByte(dst, 0, mObjectType.mCode);
		ByteArrayUtil.setDWord(dst, 2, (int) mNumPrecedingObjects);
		if (len >= 10) {
			ByteArrayUtil.setDWord(dst, 6, (int) (mNumPrecedingObjects >>> 32));
		}
		return dst;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Objects.hash(mObjectType);
		// Folds the long into an int by XORing its two 32-bit halves.
		result = prime * result + (int) (mNumPrecedingObjects ^ (mNumPrecedingObjects >>> 32));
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
		ObjectOffsetTriplet other = (ObjectOffsetTriplet) obj;
		if (!Objects.equals(mObjectType, other.mObjectType)) {
			return false;
		}
		if (mNumPrecedingObjects != other.mNumPrecedingObjects) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "Object Offset Triplet [" + mObjectType + " " + mNumPrecedingObjects + "]";
	}
}
