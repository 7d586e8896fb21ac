/*
 * Models a triplet with ID 0x6C that names a resource object to include, together with an include
 * type, signed X and Y offsets and an optional rotation. It is built either from field values or
 * by parsing a RawTriplet's content, and makeRawTripletContent writes the same byte layout back.
 * Both directions convert the 8-byte object name through the charset of the TripletContext that is
 * passed in. The content is 15 bytes without a rotation and 17 bytes with one.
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

// @formatter:off
public final class ResourceObjectIncludeTriplet extends AbstractParsedTriplet {
    /**
     * Each constant registers its code with EnumCodes as it is created, and fromCode looks the
     * code up there. The AFPEnumException that fromCode may throw is passed on by the parsing
     * constructor.
     */
    public static enum ResourceObjectIncludeType {
        OVERLAY(0xDF), RETIRED_PRIVATE_USE(0x5F);
        final public int mCode;
        private ResourceObjectIncludeType(int code) {
            mCode = code;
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
    /**
     * Null means the optional rotation word is absent, and this choice decides between the 15-byte
     * and 17-byte content forms.
     */
    public AFPRotation mRotation;

    /**
     * Copies field by field, so the name String and the rotation reference are shared with the
     * source.
     */
    public ResourceObjectIncludeTriplet(ResourceObjectIncludeTriplet other) {
        this(other.mIncludeType, other.mObjectName, other.mOffsetX, other.mOffsetY, other.mRotation);
    }

    public ResourceObjectIncludeTriplet(ResourceObjectIncludeType includeType, String objectName, int offsetX, int offsetY, AFPRotation rotation) {
        super(0x6C);
        // Only the type and name are checked, and the rotation may be null.
        if (includeType == null || objectName == null) {
            throw new IllegalArgumentException("Null is not allowed here.");
        }
        mIncludeType = includeType;
        mObjectName = objectName;
        mOffsetX = offsetX;
        mOffsetY = offsetY;
        mRotation = rotation;
    }

    public ResourceObjectIncludeTriplet(RawTriplet rawTriplet, TripletContext tripletContext) throws AFPException {
        super(0x6C, rawTriplet);
        // Accepts exactly 15 or 17 bytes: fewer than 15 fails, 16 fails and more than 17 fails.
        // The layout is type at 0, name at 1 to 8, X at 9 to 11, Y at 12 to 14 and the rotation
        // word at 15 to 16.
        if (rawTriplet.mContent.length < 0x0F || rawTriplet.mContent.length == 0x10 || rawTriplet.mContent.length > 0x11) {
            throw new AFPDataException("Illegal Resource Object Include Triplet: Invalid length.");
        }
        mIncludeType = ResourceObjectIncludeType.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 0x00));
        mObjectName = ByteArrayUtil.getPaddedString(rawTriplet.mContent, 0x01, 8, tripletContext.mCharset);
        mOffsetX = ByteArrayUtil.get3BytesSigned(rawTriplet.mContent, 0x09);
        mOffsetY = ByteArrayUtil.get3BytesSigned(rawTriplet.mContent, 0x0C);
        // After the length check, a length of 17 means the rotation word is present, while with 15
        // bytes the rotation stays null.
        if (rawTriplet.mContent.length >= 17) {
            mRotation = AFPRotation.fromRaw(ByteArrayUtil.getWord(rawTriplet.mContent, 0x0F));
        } else {
            mRotation = null;
        }
    }

    @Override
    public byte[] makeRawTripletContent(TripletContext tripletContext) throws AFPException {
        // Sizes the array from mRotation so the written layout is one of the two lengths the
        // parsing constructor accepts.
        byte[] tripletContent = new byte[(mRotation != null) ? 17 : 15];
        ByteArrayUtil.setByte(tripletContent, 0x00, mIncludeType.mCode);
        ByteArrayUtil.setPaddedString(tripletContent, 0x01, 8, tripletContext.mCharset, mObjectName);
        ByteArrayUtil.set3Bytes(tripletContent, 0x09, mOffsetX);
        ByteArrayUtil.set3Bytes(tripletContent, 0x0C, mOffsetY);
        if (mRotation != null) {
            ByteArrayUtil.setWord(tripletContent, 0x0F, mRotation.toRaw());
        }
        return tripletContent;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Objects.hash(mIncludeType, mObjectName, mOffsetX, mOffsetY, mRotation);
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
        ResourceObjectIncludeTriplet other = (ResourceObjectIncludeTriplet) obj;
        return (mIncludeType == other.mIncludeType &&
                Objects.equals(mObjectName, other.mObjectName) &&
                mOffsetX == other.mOffsetX &&
                mOffsetY == other.mOffsetY &&
                Objects.equals(mRotation, other.mRotation));
    }

    @Override
    public String toString() {
        return "Resource Object Include Triplet [includeType=" + mIncludeType + ", objectName=" + mObjectName + ", offsetX=" + mOffsetX + ", offsetY=" + mOffsetY
                + ", rotation=" + mRotation + "]";
    }

}
