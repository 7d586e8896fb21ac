package de.dorrevia.mtext.tonic.format.marker;

import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;

/**
 * Identifies one instance of a marker scope: the scope together with the id of the partial
 * formatter (or the logical document or section) that opened it. Markers are grouped by it.
 */
public class ScopeInstanceId {

    private final MarkerScope mScope;
    private final String mInstanceId;

    public ScopeInstanceId(MarkerScope scope, String instanceId) {
        mScope = scope;
        mInstanceId = instanceId;
    }

    public MarkerScope getScope() {
        return mScope;
    }

    @Override
    public int hashCode() {
        return 31 * (mScope == null ? 0 : mScope.hashCode()) + (mInstanceId == null ? 0 : mInstanceId.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ScopeInstanceId)) {
            return false;
        }
        ScopeInstanceId other = (ScopeInstanceId) obj;
        return mScope == other.mScope
                && (mInstanceId == null ? other.mInstanceId == null : mInstanceId.equals(other.mInstanceId));
    }

    @Override
    public String toString() {
        return mScope + ":" + mInstanceId;
    }
}
