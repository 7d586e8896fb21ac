/*
 * Models a triplet that pairs a counted object type with a count of preceding objects, and
 * converts between that form and raw triplet content. The raw constructor decodes a 6- or 10-byte
 * payload. makeRawTripletContent picks the shorter form whenever the count fits in 32 bits, so the
 * two stay symmetric for counts from 0 to 0xFFFFFFFF. Object type codes are resolved through the
 * EnumCodes registry that the enum constructor fills.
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
			this.mCode = code;
			// Each constant registers its code here so fromCode can map a raw byte back to the
			// constant.
			EnumCodes.register(mCode, this);
		}
		public static ObjectTypeCounted fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, ObjectTypeCounted.class);
		}
	}
	
	public ObjectTypeCounted mObjectType;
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
		// Only two sizes are accepted: 6 bytes (type, an unread byte 1, low 32 bits at offset 2)
		// or 10 bytes (the same plus high 32 bits at offset 6).
		if (length != 6 && length != 10) {
			throw new AFPDataException("Illegal Object Offset Triplet.");
		}
		mObjectType = ObjectTypeCounted.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 0));
		long lsDWord = ByteArrayUtil.getDWord(rawTriplet.mContent, 2);
		long hsDWord = 0;
		if (length >= 10) {
			hsDWord = ByteArrayUtil.getDWord(rawTriplet.mContent, 6);
		}
		// The high and low halves are joined, so 0x00000001 and 0x2A05F200 give 5,000,000,000.
		mNumPrecedingObjects = hsDWord << 32 | lsDWord;
	}

	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		// Counts above 0xFFFFFFFF need the 10-byte form. For 5,000,000,000 the low dword
		// 0x2A05F200 goes to offset 2 and the high dword 1 to offset 6, while byte 1 stays zero.
		int length = (mNumPrecedingObjects <= 0xFFFFFFFFL) ? 6 : 10;
		byte[] content = new byte[length];
		ByteArrayUtil.setByte(content, 0, mObjectType.mCode);
		ByteArrayUtil.setDWord(content, 2, (int) mNumPrecedingObjects);
		if (length >= 10) {
			ByteArrayUtil.setDWord(content, 6, (int) (mNumPrecedingObjects >>> 32));
		}
		return content;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Objects.hash(mObjectType);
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
		return Objects.equals(mObjectType, other.mObjectType) && mNumPrecedingObjects == other.mNumPrecedingObjects;
	}

	@Override
	public String toString() {
		return "Object Offset Triplet [" + mObjectType + " " + mNumPrecedingObjects + "]";
	}
}
