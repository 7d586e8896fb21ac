/*
 * Models a triplet with ID 0x1D that carries two rotations, one for the inline direction and one
 * for the baseline direction. Parsing reads two 2-byte words from 4-byte content through
 * AFPRotation.fromRaw. makeRawTripletContent writes them back with toRaw at the same offsets, 0
 * and 2.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

// @formatter:off
public final class TextOrientationTriplet extends AbstractParsedTriplet {
    public AFPRotation mRotationInline;
    public AFPRotation mRotationBaseline;

    // -----------------------------------------------------------------------------------------------------------------

    public TextOrientationTriplet(TextOrientationTriplet other) {
        this(other.mRotationInline, other.mRotationBaseline);
    }

    /**
     * Stores both rotations as given, without null checks, so callers must pass non-null values
     * because makeRawTripletContent and hashCode call methods on them.
     */
    public TextOrientationTriplet(AFPRotation rawRotationInline, AFPRotation rawRotationBaseline) {
        super(0x1D);
        mRotationInline = rawRotationInline;
        mRotationBaseline = rawRotationBaseline;
    }

    public TextOrientationTriplet(RawTriplet rawTriplet) throws AFPException {
        super(0x1D, rawTriplet);
        // Content must be exactly 4 bytes, with the inline word at offset 0 and the baseline word
        // at offset 2.
        if (rawTriplet.mContent.length != 4) {
            throw new AFPDataException("Illegal Text Orientation Triplet.");
        }
        mRotationInline = AFPRotation.fromRaw(ByteArrayUtil.getWord(rawTriplet.mContent, 0));
        mRotationBaseline = AFPRotation.fromRaw(ByteArrayUtil.getWord(rawTriplet.mContent, 2));
    }

    @Override
    protected byte[] makeRawTripletContent(TripletContext tripletContext) throws AFPException {
        // The fixed 4-byte layout mirrors the parsing constructor, so the inline word is written
        // first and the baseline word second.
        byte[] data = new byte[4];
        ByteArrayUtil.setWord(data, 0, mRotationInline.toRaw());
        ByteArrayUtil.setWord(data, 2, mRotationBaseline.toRaw());
        return data;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + mRotationBaseline.hashCode();
        result = prime * result + mRotationInline.hashCode();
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
        TextOrientationTriplet other = (TextOrientationTriplet) obj;
        // Compares the fields in a different order from hashCode, but both use the same two
        // rotations, so equal objects get equal hashes.
        return (Objects.equals(mRotationBaseline, other.mRotationBaseline) && Objects.equals(mRotationInline, other.mRotationInline));
    }

    @Override
    public String toString() {
        return "Text Orientation Triplet" + " [inline=" + mRotationInline + ", baseline=" + mRotationBaseline + "]";
    }

}
