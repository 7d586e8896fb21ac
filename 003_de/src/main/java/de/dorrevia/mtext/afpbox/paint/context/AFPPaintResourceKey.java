/*
 * Immutable name-and-type pair that serves as the hash key for the raw and compiled resource
 * caches. Two keys are equal when the names are equal, with nulls allowed, and the type is the
 * same enum constant.
 */
package de.dorrevia.mtext.afpbox.paint.context;

import static de.dorrevia.mtext.afpbox.internal.common.FormatUtil.formatString;

import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet.ResourceObjectType;

import java.util.Objects;

class AFPPaintResourceKey {
    public final String mName;
    public final ResourceObjectType mType;

    public AFPPaintResourceKey(String name, ResourceObjectType type) {
        mName = name;
        mType = type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mName, mType);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Comparing getClass means an instance of a subclass never equals a plain key.
        if (obj == null || getClass() != obj.getClass()) return false;
        AFPPaintResourceKey other = (AFPPaintResourceKey) obj;
        return Objects.equals(mName, other.mName) && mType == other.mType;
    }

    @Override
    public String toString() {
        return "AFPPaintResourceKey [" + formatString(mName) + ", " + mType + "]";
    }
}
