/*
 * Contract for filling a scope stack of records and creating an ID for a marker scope.
 */
package de.dorrevia.mtext.tonic.format.marker;

import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;

public interface ScopeAware {

    void fillScopeStack(ScopeInstanceIdRecords records);
    ScopeInstanceId createScopeInstanceId(MarkerScope markerScope);

}
