/*
 * Stores data provider segments under a parameter definition name; containsProviderRoot and get
 * look up the same keys that put stored.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers;

import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.DataProviderSegment;

import java.util.HashMap;

public interface DataModelHandler {

    void put(String tonicParamDefName, DataProviderSegment dataProviderSegment);

    boolean containsProviderRoot(String providerRoot);

    DataProviderSegment get(String providerRoot);

    HashMap<String, DataProviderSegment> getDefinitions();
}
