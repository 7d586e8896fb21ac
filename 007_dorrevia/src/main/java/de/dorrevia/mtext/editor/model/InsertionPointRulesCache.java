/*
 * Loads insertion point rules files through a resource provider and keeps parsed results keyed
 * both by base folder plus rules name and by the resolved resource name. A lookup tries the key
 * map first, then loads the resource and tries the name map, and parses the file only when both
 * miss. Rules that are not cacheable are parsed again on every call. Each rules object is
 * localized to the requested locale before it is returned, except when there is no provider, where
 * a rules object allowing everything is built and never cached.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

/**
 * Caches read insertion point rule files.
 */
public class InsertionPointRulesCache
{
	private final InsertionPointRulesFactory mFactory = new InsertionPointRulesFactory();
	
	/**
	 * Keyed by the folder and rules name exactly as requested, after the ".mipr" suffix is added.
	 */
	private final HashMap<Key, InsertionPointRules> mCache = new HashMap<Key, InsertionPointRules>();
	
	/**
	 * Keyed by the loaded resource's own name, so different requests that reach the same file
	 * share one rules object.
	 */
	private final HashMap<DocumentName, InsertionPointRules> mResourceNameCache = new HashMap<DocumentName, InsertionPointRules>();
	
	private final IResourceProvider mResourceProvider;
	
	public InsertionPointRulesCache(IResourceProvider resourceProvider)
	{
		mResourceProvider = resourceProvider;
	}
	
	void reloadFilterLists()
	{
		// Covers every cached rules object, since each entry put into the name map is also put
		// into the key map.
		for (InsertionPointRules rule : mCache.values())
		{
			rule.reloadFilterList();
		}
	}
	
	public InsertionPointRules loadInsertionPoint(FolderName base, String rulesResource,
		Locale locale) throws ProviderException, ParserConfigurationException, SAXException,
		IOException
	{
		// Adds the suffix when missing, so "header" and "header.mipr" share one cache key.
		if (!rulesResource.endsWith(".mipr"))
			rulesResource += ".mipr";
		
		Key key = new Key(base, rulesResource);
		InsertionPointRules rules = mCache.get(key);
		if (rules != null)
		{
			if (mResourceProvider != null)
				rules.localize(mResourceProvider, locale);
			return rules;
		}
		
		// Without a provider nothing is ever put into the cache, so every call reaches this branch
		// and returns a new permissive object.
		if (mResourceProvider == null)
		{
			// Without a provider everything may be inserted
			InsertionPointRules.InsertionPointRulesData data = new InsertionPointRules.InsertionPointRulesData();
			data.setModelInsertionAllowed(true);
			data.setTextInsertionAllowed(true);
			return new InsertionPointRules(new DocumentName(base, rulesResource), data);
		}
		
		final IResource resource = mResourceProvider.loadResource(base,
			DocumentName.fromPath(rulesResource), ResourceType.GENERIC);
		
		// The same rules file may be reached through different folder names, so check by the
		// resource name if the insertion point rules file has been already loaded.
		rules = mResourceNameCache.get(resource.getName());
		if (rules != null)
		{
			// Entered under the new key as well, so the next request with the same folder and name
			// skips loading the resource.
			mCache.put(key, rules);
			rules.localize(mResourceProvider, locale);
			return rules;
		}
		
		// The provider is expected to return a StreamSource for generic resources; the cast fails
		// otherwise.
		StreamSource source = (StreamSource) resource.getSource();
		rules = mFactory.read(resource.getName(), source.getInputStream());
		// Rules whose filter contains '*' or '$' are stored in neither map, so they are loaded and
		// parsed anew on the next request.
		if (rules.isCacheable())
		{
			mCache.put(key, rules);
			mResourceNameCache.put(resource.getName(), rules);
		}
		rules.localize(mResourceProvider, locale);
		return rules;
	}
	
	/**
	 * Null-safe key of base folder and rules name; two keys are equal only when both parts are
	 * equal.
	 */
	private static class Key
	{
		private final FolderName mBase;
		
		private final String mRulesResource;
		
		public Key(FolderName base, String rulesResource)
		{
			mBase = base;
			mRulesResource = rulesResource;
		}
		
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			// Standard prime-31 combination, with 0 for a null part, consistent with equals.
			result = prime * result + ((mBase == null) ? 0 : mBase.hashCode());
			result = prime * result
				+ ((mRulesResource == null) ? 0 : mRulesResource.hashCode());
			return result;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Key other = (Key) obj;
			if (mBase == null)
			{
				if (other.mBase != null)
					return false;
			}
			else if (!mBase.equals(other.mBase))
				return false;
			if (mRulesResource == null)
			{
				if (other.mRulesResource != null)
					return false;
			}
			else if (!mRulesResource.equals(other.mRulesResource))
				return false;
			return true;
		}
	}
}
