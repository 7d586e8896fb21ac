/*
 * Models the Image Resolution triplet (ID 154) as a unit base and a resolution count for each of
 * the x and y axes. An instance is built from values, by copying another instance, or by parsing a
 * raw triplet's 8-byte content. makeRawTripletContent writes the fields back to the same byte
 * positions the parser reads them from. equals and hashCode combine the superclass state with all
 * four fields.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * This class represents the TRIPLET element of type 154 (Image Resolution).
 */
public final class ImageResolutionTriplet extends AbstractParsedTriplet {

    /**
     * Unit base for the x axis. The value and copy constructors reject null, and the parser
     * decodes it from content byte 2.
     */
    public UnitBase mUnitBaseX;
    public UnitBase mUnitBaseY;
    /**
     * Resolution count for the x axis, read as the word at content offset 4. toString shows it as
     * the denominator of the pixel size.
     */
    public int mResolutionX;
    public int mResolutionY;

    public ImageResolutionTriplet(ImageResolutionTriplet triplet) {
        this(triplet.mUnitBaseX, triplet.mUnitBaseY, triplet.mResolutionX, triplet.mResolutionY);
    }

    public ImageResolutionTriplet(UnitBase unitBaseX, UnitBase unitBaseY, int resolutionX, int resolutionY) {
        super(154);
        if (unitBaseX == null || unitBaseY == null) {
            // Nulls are rejected here because makeRawTripletContent reads the code of both unit
            // bases.
            throw new IllegalArgumentException();
        }
        mUnitBaseX = unitBaseX;
        mUnitBaseY = unitBaseY;
        mResolutionX = resolutionX;
        mResolutionY = resolutionY;
    }

    public ImageResolutionTriplet(RawTriplet rawTriplet) throws AFPException {
        super(154, rawTriplet);

        // The content must be exactly 8 bytes, or an AFPDataException is thrown. Bytes 0 and 1 are
        // not read.
        if (rawTriplet.mContent.length != 8) {
            throw new AFPDataException("Illegal ImageResolution Triplet.");
        }

        mUnitBaseX = UnitBase.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 2));
        mUnitBaseY = UnitBase.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 3));
        mResolutionX = ByteArrayUtil.getWord(rawTriplet.mContent, 4);
        mResolutionY = ByteArrayUtil.getWord(rawTriplet.mContent, 6);
    }

    @Override
    protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
        // A new Java array starts zeroed, so bytes 0 and 1, which are never set, are written as
        // zero.
        byte[] rawTripletContent = new byte[8];

        ByteArrayUtil.setByte(rawTripletContent, 2, mUnitBaseX.mCode);
        ByteArrayUtil.setByte(rawTripletContent, 3, mUnitBaseY.mCode);
        ByteArrayUtil.setWord(rawTripletContent, 4, mResolutionX);
        ByteArrayUtil.setWord(rawTripletContent, 6, mResolutionY);

        return rawTripletContent;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((mUnitBaseX == null) ? 0 : mUnitBaseX.hashCode());
        result = prime * result + ((mUnitBaseY == null) ? 0 : mUnitBaseY.hashCode());
        result = prime * result + mResolutionX;
        result = prime * result + mResolutionY;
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

        ImageResolutionTriplet other = (ImageResolutionTriplet) obj;

        return Objects.equals(mUnitBaseX, other.mUnitBaseX) &&
                Objects.equals(mUnitBaseY, other.mUnitBaseY) &&
                mResolutionX == other.mResolutionX &&
                mResolutionY == other.mResolutionY;
    }

    @Override
    public String toString() {
        // For example, mResolutionX = 240 gives "pixelX = 1/240 * " followed by the string form of
        // the x unit base.
        return String.format("Image Resolution Triplet [pixelX = 1/%s * %s, pixelY = 1/%s * %s]",
                mResolutionX, mUnitBaseX, mResolutionY, mUnitBaseY);
    }
}
