package de.dorrevia.mtext.tonic.data.published;

import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Script object giving access to data received from other documents. 
 *
 */
public class PublishedDataScriptable extends AbstractScriptable {
    /**
     * Name of variable representing the published data exchange.
     */
    public static final String PUBLISHED_DATA = "$publishedData";

    /**
     * Scopes missing from the constructor's map resolve to null when a script reads them.
     */
    private final EnumMap<PublishedDataScope, PublishedDataScopeScriptable> mScopeScriptables =
        new EnumMap<PublishedDataScope, PublishedDataScopeScriptable>(PublishedDataScope.class);
    
    private final String[] mScopeKeywords;
    
    private final Properties mProperties = new Properties() {
        
        @Override
        public String[] getNames() {
            return mScopeKeywords;
        }
        
        @Override
        public Object get(Scriptable scriptable, String name) {
            // Script names are scope keywords, so "logicalDocument" maps to LOGICALDOCUMENT.
            // Unknown names give null, and a null name throws in fromKeyword.
            PublishedDataScope scope = PublishedDataScope.fromKeyword(name);
            return scope == null? null : mScopeScriptables.get(scope);
        }
    };

    /**
     * Creates the scriptable for the published data.
     * 
     * @param scopeScriptables	the script objects for the different scopes of received published data.
     */
    public PublishedDataScriptable(EnumMap<PublishedDataScope, PublishedDataScopeScriptable> scopeScriptables) {
    	List<String> keywords = new ArrayList<String>();
    	// Every scope is listed, including scopes without an entry in the map. getNames can
    	// therefore offer a name whose value is null.
    	for (PublishedDataScope scope : PublishedDataScope.values()) {
    		keywords.add(scope.getKeyword());
    	}
    	mScopeKeywords = keywords.toArray(new String[keywords.size()]); 
    	// Entries are copied into this object's own map, so later changes to the caller's map are
    	// not seen here.
    	mScopeScriptables.putAll(scopeScriptables);
    }
    
    @Override
    public Properties getDynamicProperties() {
        return mProperties;
    }
}
