/*
 * Loads insertion point rules resources (".mipr") through a resource provider and keeps those that
 * can be cached. Lookups go first by base folder and requested name, then by the resolved resource
 * name, so different requests that load the same resource share one rules object; only when both
 * miss is the resource parsed by the factory. Each returned rules object is localized for the
 * caller's locale, because cached objects are shared across locales. With no provider, a
 * permissive rule set is built on each call and never cached.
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

public class InsertionPointRulesCache
	{
	//--------------------------------------------------------------------------
	// Member Fields
	//--------------------------------------------------------------------------
	private final InsertionPointRulesFactory mFactory = new InsertionPointRulesFactory();
	/**
	 * Maps base folder and requested name to rules; each value here is also held in
	 * mResourceNameCache under its resource name.
	 */
	private final HashMap<Key,InsertionPointRules> mCache = new HashMap<>();
	/**
	 * Maps the name the provider reports for a loaded resource to its rules, so requests with a
	 * different base or name that resolve to the same resource reuse one object.
	 */
	private final HashMap<DocumentName,InsertionPointRules> mResourceNameCache = new HashMap<>();
	private final IResourceProvider mResourceProvider;
	
	//--------------------------------------------------------------------------
	// Construction
	//--------------------------------------------------------------------------
	public InsertionPointRulesCache(IResourceProvider resourceProvider)
		{
		mResourceProvider = resourceProvider;
		}

	//--------------------------------------------------------------------------
	// Method
	//--------------------------------------------------------------------------
	void reloadFilterLists()
		{
		// Clears the loaded filter list of each cached rules object so that the next loadFilter
		// call queries the provider again; since both maps hold the same objects, this covers all
		// of them.
		for (InsertionPointRules rule : mCache.values())
			rule.reloadFilterList();
		}
	
	public InsertionPointRules loadInsertionPoint(FolderName base,
			String rulesResource, Locale locale) throws ProviderException,
				ParserConfigurationException, SAXException, IOException
		{
		// The suffix is added before the key is built, so "letters" and "letters.mipr" share one
		// cache entry; the check is case-sensitive.
		if (!rulesResource.endsWith(".mipr"))
			{
			rulesResource = rulesResource + ".mipr";
			}

		Key key = new Key(base, rulesResource);
		InsertionPointRules rules = mCache.get(key);
		if (rules != null)
			{
			// Cached rules are shared, so they are localized again for this caller; localize
			// returns early when the locale is unchanged.
			if (mResourceProvider != null)
				rules.localize(mResourceProvider, locale);
			return rules;
			}
		
		if (mResourceProvider == null)
			{
			InsertionPointRules.InsertionPointRulesData data = new InsertionPointRules.InsertionPointRulesData();
			// Without a provider no rules file can be read, so text and model insertion are both
			// allowed and the result is not cached.
			data.setModelInsertionAllowed(true);
			data.setTextInsertionAllowed(true);
			return new InsertionPointRules(new DocumentName(base, rulesResource), data);
			}

		IResource resource = mResourceProvider.loadResource(base,
				DocumentName.fromPath(rulesResource), ResourceType.GENERIC);
		// A different key may already have loaded the same resource; in that case its rules are
		// registered under this key as well.
		rules = mResourceNameCache.get(resource.getName());
		if (rules != null)
			{
			mCache.put(key, rules);
			rules.localize(mResourceProvider, locale);
			return rules;
			}
		
		StreamSource source = (StreamSource)resource.getSource();
		// The provider's source is cast to StreamSource, so any other source type throws
		// ClassCastException here.
		rules = mFactory.read(resource.getName(), source.getInputStream());
		// Rules whose filter is not cacheable are read again on every call and are never stored in
		// either map.
		if (rules.isCacheable())
			{
			mCache.put(key, rules);
			mResourceNameCache.put(resource.getName(), rules);
			}
		
		rules.localize(mResourceProvider, locale);
		return rules;
		}
	
	//--------------------------------------------------------------------------
	// Inner class
	//--------------------------------------------------------------------------
	private static class Key
		{
		//----------------------------------------------------------------------
		// Member Fields
		//----------------------------------------------------------------------
		private final FolderName mBase;
		private final String mRulesResource;
		
		//----------------------------------------------------------------------
		// Construction
		//----------------------------------------------------------------------
		public Key(FolderName base, String rulesResource)
			{
			mBase = base;
			mRulesResource = rulesResource;
			}

		//----------------------------------------------------------------------
		// Methods
		//----------------------------------------------------------------------
		@Override
		public int hashCode()
			{
			final int prime = 31;
			int result = 1;
			// Hashes both fields, each null-safe, in line with equals, which requires both the
			// folder and the rules name to be equal or both null.
			result = prime * result + ( (mBase == null) ? 0 : mBase.hashCode());
			result = prime * result + ( (mRulesResource == null) ? 0 : mRulesResource.hashCode());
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
			Key other = (Key)obj;
			if (mBase == null)
				{
				if (other.mBase != null)
					return false;
				}
			else
				{
				if (!mBase.equals(other.mBase))
					return false;
				}
			if (mRulesResource == null)
				{
				if (other.mRulesResource != null)
					return false;
				}
			else
				{
				if (!mRulesResource.equals(other.mRulesResource))
					return false;
				}
			return true;
			}
		}
	}
