/*
 * Represents the MO:DCA Interchange Set triplet (ID 24), made of an interchange set type and an
 * interchange set identifier, each held as an enum constant. Parsing requires exactly 3 content
 * bytes: a type code byte at offset 0 followed by an identifier word at offset 1. Each code is
 * mapped to its constant through EnumCodes. makeRawTripletContent writes the constants' codes back
 * to the same positions.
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
 * This class represents the TRIPLET element of type 24 (MO:DCA Interchange Set).
 */
public final class MODCAInterchangeSetTriplet extends AbstractParsedTriplet {

    /**
     * Each constant registers its code with EnumCodes as it is created, so fromCode can look it
     * up. A code with no matching constant makes fromCode throw AFPEnumException.
     */
    public enum ISType {
        PRESENTATION(0x01);

        public final int mCode;

        private ISType(int code) {
            mCode = code;

            EnumCodes.register(mCode, this);
        }

        public static ISType fromCode(int code) throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, ISType.class);
        }
    }

    /**
     * Identifier codes are word-sized values such as 0x0d00, stored at content offset 1.
     */
    public enum ISID {
        MODCA_IS_1(0x0900),
        MODCA_IS_2(0x0c00),
        MODCA_IS_3(0x0d00);

        public final int mCode;

        private ISID(int code) {
            mCode = code;

            EnumCodes.register(mCode, this);
        }

        public static ISID fromCode(int code) throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, ISID.class);
        }

        @Override
        public String toString() {
            // The switch names every constant, so the IllegalStateException below is reached only
            // if a constant is added without its own case here.
            switch (this) {
            case MODCA_IS_1:
                return "MO:DCA IS/1";
            case MODCA_IS_2:
                return "MO:DCA IS/2 (retired)";
            case MODCA_IS_3:
                return "MO:DCA IS/3";
            }

            throw new IllegalStateException();
        }
    }

    public ISType mISType;
    public ISID mISID;

    public MODCAInterchangeSetTriplet(MODCAInterchangeSetTriplet triplet) {
        this(triplet.mISType, triplet.mISID);
    }

    public MODCAInterchangeSetTriplet(ISType isType, ISID isID) {
        super(24);
        // Nulls are rejected because makeRawTripletContent reads mCode from both fields.
        if (isType == null || isID == null) {
            throw new IllegalArgumentException();
        }
        mISType = isType;
        mISID = isID;
    }

    public MODCAInterchangeSetTriplet(RawTriplet rawTriplet) throws AFPException {
        super(24, rawTriplet);

        if (rawTriplet.mContent.length != 3) {
            throw new AFPDataException("Illegal MO:DCA Interchange Set Triplet.");
        }
        // An unregistered code in either position fails the whole parse with the AFPEnumException
        // thrown by fromCode.
        mISType = ISType.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 0));
        mISID = ISID.fromCode(ByteArrayUtil.getWord(rawTriplet.mContent, 1));
    }

    @Override
    protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
        byte[] rawTripletContent = new byte[3];

        ByteArrayUtil.setByte(rawTripletContent, 0, mISType.mCode);
        ByteArrayUtil.setWord(rawTripletContent, 1, mISID.mCode);

        return rawTripletContent;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((mISID == null) ? 0 : mISID.hashCode());
        result = prime * result + ((mISType == null) ? 0 : mISType.hashCode());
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

        MODCAInterchangeSetTriplet other = (MODCAInterchangeSetTriplet) obj;

        return Objects.equals(mISID, other.mISID) && Objects.equals(mISType, other.mISType);
    }

    @Override
    public String toString() {
        return "MO:DCA Interchange Set Triplet [" + mISType + ", " + mISID + "]";
    }
}
