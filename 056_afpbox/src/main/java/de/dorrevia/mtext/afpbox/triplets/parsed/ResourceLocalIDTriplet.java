/*
 * Pairs a resource type with a one-byte local identifier and converts them to and from a two-byte
 * triplet payload. Byte 0 carries the resource type code and byte 1 the identifier. Type codes are
 * looked up through the EnumCodes registry that the enum constructor fills.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

public final class ResourceLocalIDTriplet extends AbstractParsedTriplet {
	public static final int LOCAL_ID_UNDEFINED = 0xFE;

	public enum ResourceType {
		USAGE_DEPENDENT	(  0),
		PAGE_OVERLAY	(  2),
		CODED_FONT		(  5);
		public final int mCode;
		private ResourceType(int code) {
			this.mCode = code;
			// Registering the code lets fromCode resolve byte 0 of raw content back to this
			// constant.
			EnumCodes.register(mCode, this);
		}
		public static ResourceType fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, ResourceType.class);
		}
	}
	
	public ResourceType	mResourceType;
	public int			mResourceLocalID;
	
	public ResourceLocalIDTriplet(ResourceLocalIDTriplet triplet) {
		this(triplet.mResourceType, triplet.mResourceLocalID);
	}
	
	public ResourceLocalIDTriplet(ResourceType resourceType, int resourceLocalID) {
		super(36);
		// A null type is refused up front because makeRawTripletContent reads its code without a
		// check.
		if (resourceType == null) {
			throw new IllegalArgumentException();
		}
		mResourceType = resourceType;
		mResourceLocalID = resourceLocalID;
	}
	
	public ResourceLocalIDTriplet(RawTriplet rawTriplet) throws AFPException {
		super(36, rawTriplet);
		// Payloads other than exactly two bytes are rejected before any field is decoded.
		if (rawTriplet.mContent.length != 2) {
			throw new AFPDataException("Illegal Resource Local Identifier Triplet.");
		}
		mResourceType = ResourceType.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 0));
		mResourceLocalID = ByteArrayUtil.getByte(rawTriplet.mContent, 1);
	}

	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		byte[] content = new byte[2];
		content[0] = (byte) mResourceType.mCode;
		// Only the low 8 bits of the identifier are kept, so 0x1FE is written as 0xFE.
		content[1] = (byte) mResourceLocalID;
		return content;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + mResourceLocalID;
		// The null branch covers the public field being cleared after construction; the
		// constructors themselves never leave it null.
		result = prime * result + ((mResourceType == null) ? 0 : mResourceType.hashCode());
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
		ResourceLocalIDTriplet other = (ResourceLocalIDTriplet) obj;
		return Objects.equals(mResourceType, other.mResourceType) && mResourceLocalID == other.mResourceLocalID;
	}

	@Override
	public String toString() {
		// The identifier is printed as two hex digits, so local ID 5 appears as X'05'.
		return String.format("Resource Local Identifier Triplet [%s, X'%02x']", mResourceType, mResourceLocalID);
	}
}
