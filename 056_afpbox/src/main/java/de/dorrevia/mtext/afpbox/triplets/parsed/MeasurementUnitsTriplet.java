/*
 * Represents the Measurement Units triplet (ID 75), which holds a unit base and a count of units
 * per unit base for each of the x and y axes. Parsing requires exactly 6 content bytes: the unit
 * base codes in bytes 0 and 1, then the two counts as words at offsets 2 and 4.
 * makeRawTripletContent writes the same layout. Unlike the Image Resolution layout, no leading
 * bytes come before the unit bases.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * This class represents the TRIPLET element of type 75 (Measurement Units).
 */
public final class MeasurementUnitsTriplet extends AbstractParsedTriplet {

    /**
     * Unit base for the x axis, decoded by UnitBase.fromCode from content byte 0.
     */
    public UnitBase mUnitBaseX;
    public UnitBase mUnitBaseY;
    /**
     * Count of units per x unit base, read as the word at offset 2.
     */
    public int mUnitsPerUnitBaseX;
    public int mUnitsPerUnitBaseY;

    public MeasurementUnitsTriplet(MeasurementUnitsTriplet triplet) {
        this(triplet.mUnitBaseX, triplet.mUnitBaseY, triplet.mUnitsPerUnitBaseX, triplet.mUnitsPerUnitBaseY);
    }

    public MeasurementUnitsTriplet(UnitBase unitBaseX, UnitBase unitBaseY, int unitsPerUnitBaseX,
            int unitsPerUnitBaseY) {
        super(75);
        // Both unit bases must be non-null because makeRawTripletContent uses their codes.
        if (unitBaseX == null || unitBaseY == null) {
            throw new IllegalArgumentException();
        }
        mUnitBaseX = unitBaseX;
        mUnitBaseY = unitBaseY;
        mUnitsPerUnitBaseX = unitsPerUnitBaseX;
        mUnitsPerUnitBaseY = unitsPerUnitBaseY;
    }

    public MeasurementUnitsTriplet(RawTriplet rawTriplet) throws AFPException {
        super(75, rawTriplet);

        // Any length other than 6 throws an AFPDataException before any byte is read.
        if (rawTriplet.mContent.length != 6) {
            throw new AFPDataException("Illegal Measurement Units Triplet.");
        }

        mUnitBaseX = UnitBase.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 0));
        mUnitBaseY = UnitBase.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 1));
        mUnitsPerUnitBaseX = ByteArrayUtil.getWord(rawTriplet.mContent, 2);
        mUnitsPerUnitBaseY = ByteArrayUtil.getWord(rawTriplet.mContent, 4);
    }

    @Override
    protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
        byte[] rawTripletContent = new byte[6];

        ByteArrayUtil.setByte(rawTripletContent, 0, mUnitBaseX.mCode);
        ByteArrayUtil.setByte(rawTripletContent, 1, mUnitBaseY.mCode);
        ByteArrayUtil.setWord(rawTripletContent, 2, mUnitsPerUnitBaseX);
        ByteArrayUtil.setWord(rawTripletContent, 4, mUnitsPerUnitBaseY);

        return rawTripletContent;

    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((mUnitBaseX == null) ? 0 : mUnitBaseX.hashCode());
        result = prime * result + ((mUnitBaseY == null) ? 0 : mUnitBaseY.hashCode());
        result = prime * result + mUnitsPerUnitBaseX;
        result = prime * result + mUnitsPerUnitBaseY;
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

        MeasurementUnitsTriplet other = (MeasurementUnitsTriplet) obj;

        return Objects.equals(mUnitBaseX, other.mUnitBaseX) &&
                Objects.equals(mUnitBaseY, other.mUnitBaseY) &&
                mUnitsPerUnitBaseX == other.mUnitsPerUnitBaseX &&
                mUnitsPerUnitBaseY == other.mUnitsPerUnitBaseY;
    }

    @Override
    public String toString() {
        // For example, 1440 units per base on x gives "unitX = 1/1440 * " followed by the string
        // form of the x unit base.
        return String.format("Measurement Units Triplet [unitX = 1/%s * %s, unitY = 1/%s * %s]",
                mUnitsPerUnitBaseX, mUnitBaseX, mUnitsPerUnitBaseY, mUnitBaseY);
    }
}
