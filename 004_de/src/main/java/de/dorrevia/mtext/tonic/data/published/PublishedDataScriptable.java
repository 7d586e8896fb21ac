package de.dorrevia.mtext.tonic.data.published;

import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Represents published data nodes in all data scopes. Provides access to
 * it's different scopes as separate scriptables via dynamic properties.
 */
public class PublishedDataScriptable extends AbstractScriptable {
	/** 
	 * The name by which the published data is available in the
	 * root scriptable. 
	 */
	public static final String PUBLISHED_DATA = "$publishedData";
	
	private final EnumMap<PublishedDataScope,PublishedDataScopeScriptable> mScopeScriptables = new EnumMap<PublishedDataScope,PublishedDataScopeScriptable>( PublishedDataScope.class );
	private final String[] mScopeKeywords;
	
	public PublishedDataScriptable(EnumMap<PublishedDataScope,PublishedDataScopeScriptable> scopeScriptables) {
		List<String> scopes = new ArrayList<String>();
		// Names are listed in enum declaration order, whether or not a scriptable was supplied for
		// that scope.
		for (PublishedDataScope scope : PublishedDataScope.values()) {
			scopes.add( scope.getKeyword() );
		}
		mScopeKeywords = scopes.toArray( new String[scopes.size()] );
		// putAll copies the entries, so later changes to the caller's map are not seen here. A
		// scope with no entry resolves to null.
		mScopeScriptables.putAll( scopeScriptables );
	}
	
	@Override
	public Properties getDynamicProperties() {
		return mProperties;
	}
	
	private final Properties mProperties = new Properties() {
		@Override
		public String[] getNames() {
			// Returns the internal array itself, so callers must not modify it.
			return mScopeKeywords;
		}

		@Override
		public Object get(Scriptable obj, String name) {
			PublishedDataScope scope = PublishedDataScope.fromKeyword( name );
			// Unknown keywords and scopes without a scriptable both yield null.
			return scope == null ? null : mScopeScriptables.get( scope );
		}		
	};
}
