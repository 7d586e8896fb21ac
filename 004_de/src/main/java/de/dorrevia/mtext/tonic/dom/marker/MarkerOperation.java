package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.serialize.Nullable;

/**
 * Possible operations on markers that should be applied on {@link AbstractMarkerRef}
 */
public enum MarkerOperation implements Nullable {
    CONCAT,
    SUM,
    SCRIPT;

    @Override
    public boolean isNull() {
        // CONCAT is the default operation, so it counts as the null value.
        return CONCAT.equals(this);
    }
}
