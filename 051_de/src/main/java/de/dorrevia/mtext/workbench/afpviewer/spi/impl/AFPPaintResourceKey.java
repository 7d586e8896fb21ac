/*
 * Value key pairing a resource name with its object type for caching loaded resources. Two keys
 * are equal only when both names match, null included, and both types are the same constant.
 * hashCode uses the same two fields, so map lookups agree with equals.
 */
package de.dorrevia.mtext.workbench.afpviewer.spi.impl;

import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;

import java.util.Objects;

class AFPPaintResourceKey {
    public final String mName;
    public final ResourceObjectTypeTriplet.ResourceObjectType mType;

    public AFPPaintResourceKey(String name, ResourceObjectTypeTriplet.ResourceObjectType type) {
        mName = name;
        mType = type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mName, mType);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // plain key.
        if (obj == null || getClass() != obj.getClass())
            return false;
        AFPPaintResourceKey other = (AFPPaintResourceKey) obj;
        if (!Objects.equals(mName, other.mName) || mType != other.mType)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "AFPPaintResourceKey [" + FormatUtil.formatString(mName) + ", " + mType + "]";
    }
}
