/*
 * Models a triplet that pairs a resource type with a one-byte local identifier, converting between
 * those fields and a 2-byte raw content. Parsing reads the type code from byte 0 and the
 * identifier from byte 1, and writing puts them back at the same offsets.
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
		USAGE_DEPENDENT(0x00),
		PAGE_OVERLAY(0x02),
		CODED_FONT(0x05);

		public final int mCode;

		private ResourceType(int code) {
			mCode = code;
			// Registration lets fromCode map byte 0 of the content back to a constant.
			EnumCodes.register(mCode, this);
		}

		public static ResourceType fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, ResourceType.class);
		}
	}

	public ResourceType mResourceType;
	public int mResourceLocalID;

	public ResourceLocalIDTriplet(ResourceLocalIDTriplet triplet) {
		this(triplet.mResourceType, triplet.mResourceLocalID);
	}

	public ResourceLocalIDTriplet(ResourceType resourceType, int resourceLocalID) {
		super(36);
		// A null type would otherwise fail later at mResourceType.mCode when the content is built,
		// so it is rejected here.
		if (resourceType == null) {
			throw new IllegalArgumentException();
		}
		mResourceType = resourceType;
		mResourceLocalID = resourceLocalID;
	}

	public ResourceLocalIDTriplet(RawTriplet rawTriplet) throws AFPException {
		super(36, rawTriplet);
		if (rawTriplet.mContent.length != 2) {
			throw new AFPDataException("Illegal Resource Local Identifier Triplet.");
		}

		mResourceType = ResourceType.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 0));
		mResourceLocalID = ByteArrayUtil.getByte(rawTriplet.mContent, 1);
	}

	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		byte[] dst = new byte[2];
		dst[0] = (byte) mResourceType.mCode;
		// Both values are cast to byte, so only their low 8 bits are written; an ID of 0x1FE, for
		// example, comes out as 0xFE.
		dst[1] = (byte) mResourceLocalID;
		return dst;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + mResourceLocalID;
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
		if (!Objects.equals(mResourceType, other.mResourceType)) {
			return false;
		}
		if (mResourceLocalID != other.mResourceLocalID) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// The ID prints as two lowercase hex digits, so 5 prints as X'05' and 254 as X'fe'.
		return String.format("Resource Local Identifier Triplet [%s, X'%02x']", mResourceType, mResourceLocalID);
	}
}
