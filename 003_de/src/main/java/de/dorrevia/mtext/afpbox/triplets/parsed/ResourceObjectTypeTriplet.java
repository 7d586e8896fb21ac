/*
 * Models a triplet with ID 0x21 that holds a one-byte resource object type followed by a block of
 * constant bytes. The parsing constructor splits the raw content into the type byte and a copy of
 * the remaining bytes, and makeRawTripletContent joins them again with the type byte first. The
 * constant bytes are not interpreted here. They only take part in equality, hashing and the hex
 * dump in toString.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Arrays;
import java.util.Objects;

// @formatter:off
public final class ResourceObjectTypeTriplet extends AbstractParsedTriplet {
    public static enum ResourceObjectType {
        PRESENTATION_TEXT(0x02), GRAPHICS(0x03), BAR_CODE(0x05), IMAGE(0x06), CHARACTER_SET(0x40), CODE_PAGE(0x41), CODED_FONT(0x42),
        OBJECT_CONTAINER(0x92), DOCUMENT(0xA8), PAGE_SEGMENT(0xFB), OVERLAY(0xFC), RESERVED(0xFD), FORM_MAP(0xFE);
        final public int mCode;
        private ResourceObjectType(int code) {
            mCode = code;
            EnumCodes.register(mCode, this);
        }
        public static ResourceObjectType fromCode(int code) throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, ResourceObjectType.class);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

    private static final int MAX_DUMP_LENGTH = 32;

    // -----------------------------------------------------------------------------------------------------------------

    public ResourceObjectType mObjType;
    /**
     * Holds everything after the type byte, and its length varies: 7 bytes from the
     * single-argument constructor and at least 5 after parsing.
     */
    public byte[] mConstantData;

    // -----------------------------------------------------------------------------------------------------------------

    public ResourceObjectTypeTriplet(ResourceObjectTypeTriplet other) {
        // Copies the array so the new triplet does not see later changes to the source's bytes.
        this(other.mObjType, Arrays.copyOf(other.mConstantData, other.mConstantData.length));
    }

    public ResourceObjectTypeTriplet(ResourceObjectType objType) {
        // Seven zero bytes give 8-byte content, made of one type byte plus seven constant bytes.
        this(objType, new byte[7]);
    }

    /**
     * Stores the given array itself rather than a copy, and checks neither argument for null.
     */
    ResourceObjectTypeTriplet(ResourceObjectType objType, byte[] constantData) {
        super(0x21);
        mObjType = objType;
        mConstantData = constantData;
    }

    public ResourceObjectTypeTriplet(RawTriplet rawTriplet) throws AFPException {
        super(0x21, rawTriplet);
        // Content under 6 bytes is rejected, and content of exactly 6 bytes leaves 5 constant
        // bytes.
        if (rawTriplet.mContent.length < 6) {
            throw new AFPDataException("Illegal resource object type triplet length.");
        }
        mObjType = ResourceObjectType.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 0));
        // Copies from byte 1 to the end, so later changes to the raw triplet leave this object
        // unchanged.
        mConstantData = Arrays.copyOfRange(rawTriplet.mContent, 1, rawTriplet.mContent.length);
    }

    @Override
    public byte[] makeRawTripletContent(TripletContext tripletContext) throws AFPException {
        // The result is one byte longer than the constant data: the data is copied in from index
        // 1, and index 0 then receives the type code.
        byte[] data = new byte[mConstantData.length + 1];
        System.arraycopy(mConstantData, 0, data, 1, mConstantData.length);
        ByteArrayUtil.setByte(data, 0, mObjType.mCode);
        return data;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Arrays.hashCode(mConstantData);
        result = prime * result + ((mObjType == null) ? 0 : mObjType.hashCode());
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
        ResourceObjectTypeTriplet other = (ResourceObjectTypeTriplet) obj;
        return (Objects.equals(mObjType, other.mObjType) &&
                Arrays.equals(mConstantData, other.mConstantData));
    }

    @Override
    public String toString() {
        return "Resource Object Type Triplet" + " [" + mObjType + ", X'" + HexDataUtil.bytesToHexContinuous(mConstantData, MAX_DUMP_LENGTH) + "']";
    }
}
