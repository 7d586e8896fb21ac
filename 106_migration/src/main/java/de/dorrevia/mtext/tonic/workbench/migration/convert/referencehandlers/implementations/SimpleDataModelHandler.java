/*
 * Keeps data provider segments in an insertion-ordered map keyed by parameter definition name.
 * Putting an existing key replaces its segment, and lookups match keys exactly and
 * case-sensitively. getDefinitions returns the map itself, so changes a caller makes to it show up
 * in every later lookup.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers.implementations;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Context;
import de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers.DataModelHandler;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.DataProviderSegment;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class SimpleDataModelHandler implements DataModelHandler {

    private final HashMap<String, DataProviderSegment> mDataProviderSegments;
    private final static Log LOG = LogFactory.getLog(SimpleDataModelHandler.class);
    /**
     * Protected so subclasses can use the report handler and the base stack.
     */
    protected final Context mContext;


    public SimpleDataModelHandler(final Context context) {
        super();
        // A LinkedHashMap makes getDefinitions iterate in first-insertion order; replacing a key
        // keeps its original position.
        mDataProviderSegments = new LinkedHashMap<>();
        mContext = context;
    }

    public void put(final String tonicParamDefName, final DataProviderSegment providerSegment) {
        LOG.trace(String.format("Processing> Storing DataModel reference key=%s, DataProviderSegement=%s", tonicParamDefName, providerSegment));
        mDataProviderSegments.put(tonicParamDefName, providerSegment);
    }

    public boolean containsProviderRoot(final String providerRoot)
    {
        return mDataProviderSegments.containsKey(providerRoot);
    }

    public DataProviderSegment get(final String providerRoot)
    {
        // Returns null both for an unknown key and for a key stored with a null segment;
        // containsProviderRoot tells the two apart.
        return mDataProviderSegments.getOrDefault(providerRoot, null);
    }

    public HashMap<String, DataProviderSegment> getDefinitions()
    {
        return mDataProviderSegments;
    }
}
