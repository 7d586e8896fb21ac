/*
 * Describes an included resource object by type, 8-byte name, X and Y offsets and an optional
 * rotation, and converts it to and from raw triplet content. Parsing needs a TripletContext
 * because the name is decoded with the context charset. Encoding uses the same charset, so both
 * sides should be given matching contexts. The payload is 15 bytes without rotation and 17 with
 * it; a null rotation selects the shorter form.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

public final class ResourceObjectIncludeTriplet extends AbstractParsedTriplet {
	public enum ResourceObjectIncludeType { 
		OVERLAY(0xDF),
		RETIRED_PRIVATE_USE(0x5F);
		public final int mCode;
		private ResourceObjectIncludeType(int code) {
			this.mCode = code;
			EnumCodes.register(mCode, this);
		}
		public static ResourceObjectIncludeType fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, ResourceObjectIncludeType.class);
		}
	}
	
	public ResourceObjectIncludeType mIncludeType;
	public String mObjectName;
	public int mOffsetX;
	public int mOffsetY;
	public AFPRotation mRotation;

	public ResourceObjectIncludeTriplet(ResourceObjectIncludeTriplet triplet) {
		this(triplet.mIncludeType, triplet.mObjectName, triplet.mOffsetX, triplet.mOffsetY, triplet.mRotation);
	}

	public ResourceObjectIncludeTriplet(ResourceObjectIncludeType includeType,
											String objectName, 
											int offsetX, 
											int offsetY,
											AFPRotation rotation) {
		super(108);
		// Type and name are required because encoding reads both. The offsets and rotation are not
		// checked, and a null rotation is allowed.
		if (includeType == null || objectName == null) {
			throw new IllegalArgumentException("Null is not allowed here.");
		}
		mIncludeType = includeType;
		mObjectName = objectName;
		mOffsetX = offsetX;
		mOffsetY = offsetY;
		mRotation = rotation;
	}
	
	public ResourceObjectIncludeTriplet(RawTriplet rawTriplet,
											TripletContext context) throws AFPException {
		super(108, rawTriplet);
		// Only lengths 15 and 17 pass: 14 is too short, 16 would cut the rotation word in half,
		// and 18 or more is too long.
		if (rawTriplet.mContent.length < 15 || rawTriplet.mContent.length == 16 || rawTriplet.mContent.length > 17) {
			throw new AFPDataException("Illegal Resource Object Include Triplet: Invalid length.");
		}
		mIncludeType = ResourceObjectIncludeType.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 0));
		// Bytes 1 to 8 hold the padded name, bytes 9 to 11 and 12 to 14 hold the signed 24-bit X
		// and Y offsets, and bytes 15 to 16 hold the rotation.
		mObjectName = ByteArrayUtil.getPaddedString(rawTriplet.mContent, 1, 8, context.mCharset);
		mOffsetX = ByteArrayUtil.get3BytesSigned(rawTriplet.mContent, 9);
		mOffsetY = ByteArrayUtil.get3BytesSigned(rawTriplet.mContent, 12);
		if (rawTriplet.mContent.length >= 17) {
			mRotation = AFPRotation.fromRaw(ByteArrayUtil.getWord(rawTriplet.mContent, 15));
		} else {
			// A 15-byte payload carries no rotation, which is kept as null so that re-encoding
			// also yields 15 bytes.
			mRotation = null;
		}
	}

	@Override
	public byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		// The array size follows the rotation: null gives 15 bytes, otherwise 17, mirroring the
		// parsing constructor.
		byte[] content = new byte[(mRotation != null) ? 17 : 15];
		ByteArrayUtil.setByte(content, 0, mIncludeType.mCode);
		ByteArrayUtil.setPaddedString(content, 1, 8, context.mCharset, mObjectName);
		ByteArrayUtil.set3Bytes(content, 9, mOffsetX);
		ByteArrayUtil.set3Bytes(content, 12, mOffsetY);
		if (mRotation != null) {
			ByteArrayUtil.setWord(content, 15, mRotation.toRaw());
		}
		return content;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		return prime * result + Objects.hash(mIncludeType, mObjectName, mOffsetX, mOffsetY, mRotation);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj) || getClass() != obj.getClass()) {
			return false;
		}
		ResourceObjectIncludeTriplet other = (ResourceObjectIncludeTriplet) obj;
		return Objects.equals(mIncludeType, other.mIncludeType) &&
			   Objects.equals(mObjectName, other.mObjectName) &&
			   mOffsetX == other.mOffsetX &&
			   mOffsetY == other.mOffsetY &&
			   Objects.equals(mRotation, other.mRotation);
	}

	@Override
	public String toString() {
		return "Resource Object Include Triplet [includeType=" + mIncludeType + ", objectName=" + mObjectName
				+ ", offsetX=" + mOffsetX + ", offsetY=" + mOffsetY + ", rotation=" + mRotation + "]";
	}
}
