package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * Provides an Extended Resource Local ID Triplet (X'22').
 * 
 * The Resource Local ID triplet provides an unsigned local identifier that can be assigned to a resource.
 */
public final class ExtendedResourceLocalIDTriplet extends AbstractParsedTriplet {

	/**
	 * Extended Resource Type used by an Extended Resource Local Identifier triplet (X'22').
	 */
	public enum ExtendedResourceType {

		/** Retired Value (X'30') */
		RETIRED_VALUE(0x30),

		/**
		 * Media Type Resource (MT:NAME).
		 */
		MEDIA_TYPE_RESOURCE(0x40),

		/**
		 * Media Destination Resource (MED:NAME).
		 */
		MEDIA_DESTINATION_RESOURCE(0x42), //

		;

		/**
		 * Each type code registers with EnumCodes while the enum is initialised, so that fromCode
		 * can resolve it.
		 */
		public final int mCode;

		private ExtendedResourceType(int code) {
			mCode = code;
			EnumCodes.register(mCode, this);
		}

		public static ExtendedResourceType fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, ExtendedResourceType.class);
		}
	}

	/** the extended type of the resource. */
	public ExtendedResourceType mResourceType;

	/** the local identifier of the resource. */
	public long mResourceLocalID;

	/**
	 * Copy constructor.
	 * 
	 * @param other
	 *            the ExtendedResourceLocalIDTriplet to copy; must not be null
	 */
	public ExtendedResourceLocalIDTriplet(ExtendedResourceLocalIDTriplet other) {
		this(other.mResourceType, other.mResourceLocalID);
	}

	/**
	 * Creates an ExtendedResourceLocalIDTriplet with the given type and local identifier.
	 * 
	 * @param resourceType
	 *            the type of the resource;
	 * @param resourceLocalID
	 *            the local identifier of the resource. Must be between 0x00000000 and 0xffffffff.
	 * @throws IllegalArgumentException
	 *             if the given resourceType is null
	 * @throws IllegalArgumentException
	 *             if the given resourceLocalID is outside the valid range (between 0x00000000 and 0xffffffff)
	 */
	public ExtendedResourceLocalIDTriplet(ExtendedResourceType resourceType, long resourceLocalID) {
		super(0x22);
		// The mask rejects any bit above bit 31. This means -1L and 0x100000000L both throw, while
		// 0xffffffffL is accepted.
		if ((resourceType == null) || ((resourceLocalID & 0xffffffff00000000L) != 0))
			throw new IllegalArgumentException();

		mResourceType = resourceType;
		mResourceLocalID = resourceLocalID;
	}

	/**
	 * Create a new ExtendedResourceLocalIDTriplet from a given RawTriplet.
	 * 
	 * @param rawTriplet
	 *            the raw triplet to create the new triplet from
	 * @throws AFPException
	 *             if the raw triplet is not valid ExtendedResourceLocalIDTriplet
	 */
	public ExtendedResourceLocalIDTriplet(RawTriplet rawTriplet) throws AFPException {
		super(0x22, rawTriplet);
		// The content is 5 bytes: one type byte followed by a 4-byte local ID.
		if (rawTriplet.mContent.length != 5)
			throw new AFPDataException("Illegal Resource Local Identifier Triplet.");

		// Any type byte without a registered ExtendedResourceType makes fromCode fail.
		mResourceType = ExtendedResourceType.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 0));
		mResourceLocalID = ByteArrayUtil.getDWord(rawTriplet.mContent, 1);
	}

	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		byte[] content = new byte[5];

		// mResourceType is public. If it is set to null after construction, this line throws a
		// NullPointerException.
		ByteArrayUtil.setByte(content, 0, mResourceType.mCode);
		// The local ID fills bytes 1 to 4, right after the type byte.
		ByteArrayUtil.setDWord(content, 1, mResourceLocalID);

		return content;
	}

	@Override
	public int hashCode() {
		return Objects.hash(mResourceType, mResourceLocalID);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (super.equals(obj) && getClass() == obj.getClass()) {
			ExtendedResourceLocalIDTriplet other = (ExtendedResourceLocalIDTriplet) obj;

			// Objects.equals lets a null resource type match another null one instead of throwing.
			return Objects.equals(mResourceType, other.mResourceType) && (mResourceLocalID == other.mResourceLocalID);
		} else
			return false;
	}

	@Override
	public String toString() {
		// The ID is printed with at least eight hex digits, so 0x2A shows as X'0000002a'.
		return String.format("Extended Resource Local Identifier Triplet [%s, X'%08x']", mResourceType, mResourceLocalID);
	}
}
