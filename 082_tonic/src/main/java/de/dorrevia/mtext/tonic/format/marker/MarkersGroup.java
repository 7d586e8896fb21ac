/*
 * Holds, in insertion order, the marker commands registered under one scope instance id.
 * getMarkers returns the live list, so MarkersManager removes entries from it directly.
 */
package de.dorrevia.mtext.tonic.format.marker;

import de.dorrevia.mtext.tonic.format.command.Command;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains all markers for specific {@link MarkerScope} and {@link ScopeInstanceId}
 *
 */
public class MarkersGroup {

    private final List<Command<?>> mMarkers;

    private final ScopeInstanceId mScopeInstanceId;

    /**
     * Groups are created lazily by MarkersManager when the first marker for an id is registered.
     */
    MarkersGroup(ScopeInstanceId scopeInstanceId) {
        mScopeInstanceId = scopeInstanceId;
        mMarkers = new ArrayList<>();
    }


    public void addMarker(Command<?> markerCommand) {
        mMarkers.add(markerCommand);
    }

    public List<Command<?>> getMarkers() {
        return mMarkers;
    }

    public ScopeInstanceId getScopeInstanceId() {
        return mScopeInstanceId;
    }

    @Override
    public String toString() {
        return "ScopeGroup [mScopeGroupId=" + mScopeInstanceId + ", mMarkers=" + mMarkers + "]";
    }
}
