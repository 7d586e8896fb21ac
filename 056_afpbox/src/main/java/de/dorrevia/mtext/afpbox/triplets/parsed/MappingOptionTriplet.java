/*
 * Represents the Mapping Option triplet (ID 4), whose single content byte selects one MapValue.
 * Parsing requires exactly one byte and converts it with MapValue.fromCode. makeRawTripletContent
 * writes the chosen constant's code back as that one byte.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * This class represents the TRIPLET element of type 4 (Mapping Option).
 */
public final class MappingOptionTriplet extends AbstractParsedTriplet {

    /**
     * Each constant registers its code with EnumCodes in its constructor so that fromCode can find
     * it. A byte no constant uses, such as 0x40, makes fromCode throw AFPEnumException.
     */
    public enum MapValue {
        POSITION(0x00),
        POSITION_AND_TRIM(0x10),
        SCALE_TO_FIT(0x20),
        CENTER_AND_TRIM(0x30),
        MIGRATION_MAPPING_POINT_TO_PEL(0x41),
        MIGRATION_MAPPING_POINT_TO_PEL_DOUBLE_DOT(0x42),
        MIGRATION_MAPPING_REPLICATE_AND_TRIM(0x50),
        SCALE_TO_FILL(0x60),
        UP3I_PRINT_DATA_MAPPING(0x70);

        public final int mCode;

        private MapValue(int code) {
            mCode = code;

            EnumCodes.register(mCode, this);
        }

        public static MapValue fromCode(int code) throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, MapValue.class);
        }
    }

    public MapValue mMapValue;

    public MappingOptionTriplet(MappingOptionTriplet triplet) {
        this(triplet.mMapValue);
    }

    public MappingOptionTriplet(MapValue mapValue) {
        super(4);
        // A null value is rejected because makeRawTripletContent reads its code.
        if (mapValue == null) {
            throw new IllegalArgumentException();
        }
        mMapValue = mapValue;
    }

    public MappingOptionTriplet(RawTriplet rawTriplet) throws AFPException {
        super(4, rawTriplet);

        // Any length other than one byte throws an AFPDataException, so empty content fails here
        // rather than at the read below.
        if (rawTriplet.mContent.length != 1) {
            throw new AFPDataException("Illegal Mapping Option Triplet.");
        }
        mMapValue = MapValue.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 0));
    }

    @Override
    protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
        byte[] rawTripletContent = new byte[1];
        // Every code is at most 0x70, so the cast to byte keeps it unchanged.
        rawTripletContent[0] = (byte) mMapValue.mCode;

        return rawTripletContent;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((mMapValue == null) ? 0 : mMapValue.hashCode());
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

        MappingOptionTriplet other = (MappingOptionTriplet) obj;

        return Objects.equals(mMapValue, other.mMapValue);
    }

    @Override
    public String toString() {
        return "Mapping Option Triplet [" + mMapValue + "]";
    }
}
