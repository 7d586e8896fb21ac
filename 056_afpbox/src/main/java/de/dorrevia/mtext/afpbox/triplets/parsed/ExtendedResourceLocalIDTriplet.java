package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * A parsed <b>Extended Resource Local Identifier Triplet</b>.
 * <p>
 * This triplet associates a resource type and a local identifier with a resource.
 */
public final class ExtendedResourceLocalIDTriplet extends AbstractParsedTriplet {
	public ExtendedResourceType	mResourceType;
	public long					mResourceLocalID;

	/**
	 * Copy constructor
	 */
	public ExtendedResourceLocalIDTriplet(ExtendedResourceLocalIDTriplet triplet) {
		this(triplet.mResourceType, triplet.mResourceLocalID);
	}

	/**
	 * Trivial constructor.
	 * 
	 * @param resourceType
	 *            resource type identifier
	 * @param resourceLocalID
	 *            resource local identifier (unsigned DWORD)
	 */
	public ExtendedResourceLocalIDTriplet(ExtendedResourceType resourceType, long resourceLocalID) {
		super(0x22);

		// The local ID is written as a DWORD, so it must fit in 32 unsigned bits. 0xFFFFFFFFL is
		// accepted and 0x100000000L is rejected, as is a null type.
		if (resourceType == null || (resourceLocalID & 0xFFFFFFFF00000000L) != 0) {
			throw new IllegalArgumentException();
		}

		mResourceType = resourceType;
		mResourceLocalID = resourceLocalID;
	}

	/**
	 * Parsing constructor.
	 * 
	 * @param rawTriplet
	 *            triplet to be decoded
	 * @throws AFPException
	 *             if decoding fails
	 */
	public ExtendedResourceLocalIDTriplet(RawTriplet rawTriplet) throws AFPException {
		super(0x22, rawTriplet);

		// The layout is fixed: a 1-byte resource type at offset 0, then a 4-byte local ID at
		// offset 1.
		if (rawTriplet.mContent.length != 5) {
			throw new AFPDataException("Illegal Resource Local Identifier Triplet.");
		}

		// An unknown type byte fails here with AFPEnumException.
		mResourceType = ExtendedResourceType.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 0));
		mResourceLocalID = ByteArrayUtil.getDWord(rawTriplet.mContent, 1);
	}

	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		byte[] content = new byte[5];

		// These offsets mirror the parsing constructor, so parsing the written content gives back
		// equal fields.
		ByteArrayUtil.setByte(content, 0, mResourceType.mCode);
		ByteArrayUtil.setDWord(content, 1, mResourceLocalID);

		return content;
	}

	@Override
	public int hashCode() {
		return Objects.hash(mResourceType, mResourceLocalID);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!super.equals(obj) || getClass() != obj.getClass()) {
			return false;
		}

		ExtendedResourceLocalIDTriplet other = (ExtendedResourceLocalIDTriplet) obj;

		return Objects.equals(mResourceType, other.mResourceType) && mResourceLocalID == other.mResourceLocalID;
	}

	@Override
	public String toString() {
		// The local ID is shown as 8 hex digits. For example, 0x1A prints as X'0000001a'.
		return String.format("Extended Resource Local Identifier Triplet [%s, X'%08x']", mResourceType,
				mResourceLocalID);
	}

	/**
	 * Resource type identifier types.
	 */
	public enum ExtendedResourceType {
		/** Retired value */
		RETIRED_VALUE(0x30),
		/** Media Type Resource */
		MEDIA_TYPE_RESOURCE(0x40),
		/** Media Destination Resource */
		MEDIA_DESTINATION_RESOURCE(0x42);

		public final int mCode;

		private ExtendedResourceType(int code) {
			mCode = code;
			EnumCodes.register(mCode, this);
		}

		/**
		 * Get the constant object matching a given code.
		 * 
		 * @param code
		 *            internal code
		 * @return constant object
		 * @throws AFPEnumException
		 *             if the specified code does not match any supported value
		 */
		public static ExtendedResourceType fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, ExtendedResourceType.class);
		}
	}
}
