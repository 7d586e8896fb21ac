/*
 * Keeps one cached static section per normalized model URI and destination, shared through a
 * single instance. Lookups compare the section's stored global timestamp with the one found in the
 * resource provider chain and replace the section when they differ. Whenever a section leaves the
 * cache, by eviction, replacement or explicit removal, its dispose listener is taken off its
 * formatter factory.
 */
package de.dorrevia.mtext.format.statics;

import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.docstore.provider.DefaultResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.docstore.provider.TimestampResourceProvider;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import java.util.Date;
import java.util.Objects;

import org.apache.xmlgraphics.image.loader.util.ImageUtil;
import org.apache.xmlgraphics.image.loader.util.URIUtil;

/**
 * Registry for all currently instantiated static sections.
 */
public class StaticSectionRegistry
{
	/**
	 * Cache key; two keys are equal when both URI and destination are equal, with null matching
	 * only null.
	 */
	private static class Key
	{
		private final String mURI;
		private final String mDestination;
		
		public Key(String uri, String destination)
		{
			super();
			mURI = uri;
			mDestination = destination;
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((mDestination == null) ? 0 : mDestination.hashCode());
			result = prime * result + ((mURI == null) ? 0 : mURI.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null)
			{
				return false;
			}
			if (getClass() != obj.getClass())
			{
				return false;
			}
			Key other = (Key)obj;
			if (mDestination == null)
			{
				if (other.mDestination != null)
				{
					return false;
				}
			}
			else if (!mDestination.equals(other.mDestination))
			{
				return false;
			}
			if (mURI == null)
			{
				if (other.mURI != null)
				{
					return false;
				}
			}
			else if (!mURI.equals(other.mURI))
			{
				return false;
			}
			return true;
		}
	}
	
	private final static int DEFAULT_CACHE_SIZE = 1024;

	private static final StaticSectionRegistry mInstance = new StaticSectionRegistry();

	private final DummyUserInformationProvider mUserInformationProvider = new DummyUserInformationProvider();
	private final Cache<Key, StaticSection> mCache;
	
	private StaticSectionRegistry()
	{
		super();

		int cacheSize;
		try
		{
			// Capacity comes from the StaticSectionCacheSize setting; a read error is reported and
			// the default of 1024 is used.
			cacheSize = SerieMContext.getInstance().getInteger(new String[]{"M/TEXT"}, "StaticSectionCacheSize", DEFAULT_CACHE_SIZE);
		}
		catch (ContextException ex)
		{
			Debug.reportException("Error reading StaticSectionCacheSize", ex);
			cacheSize = DEFAULT_CACHE_SIZE;
		}
		
		mCache = new Cache<Key, StaticSection>(cacheSize) {
			@Override
			protected void cacheEntryRemoved(Key name, StaticSection content)
			{
				super.cacheEntryRemoved(name, content);
				// Detaches the dispose listener of an evicted section so the factory no longer
				// calls back into it.
				content.removeListeners();
			}
		};
	}
	
	public StaticSection getStaticSection(String uri, String destination, IResourceProvider resourceProvider)
	{
		Key key = generateKey(uri, destination);
		
		StaticSection section = mCache.find(key);
		Date globalTimestamp = getGlobalTimestamp(resourceProvider);
		
		// A cached section is reused only if its timestamp equals the current one, both being null
		// included; otherwise a new section replaces it under the same key.
		if (section == null || !Objects.equals(globalTimestamp, section.getGlobalTimestamp()))
		{
			// The replaced section loses its dispose listener, so disposing its factory later
			// cannot remove the new section.
			if (section != null)
				section.removeListeners();

			section = new StaticSection(this, uri, destination, globalTimestamp);
			mCache.add(key, section);
		}
		
		return section;
	}
	
	private Key generateKey(String uri, String destination)
	{
		return new Key(normalizeUri(uri), destination);
	}

	private String normalizeUri(String uri)
	{
		// Stripping these parameters maps URIs that differ only in them to one key; timestamp
		// changes are instead detected by comparing stored timestamps.
		uri = URIUtil.normalizeURI(uri);
		
		// StaticSections are cached per model and destination only, not per these parameters.
		uri = ImageUtil.removeParameterFromURI(uri, "hash");
		uri = ImageUtil.removeParameterFromURI(uri, "globalTs");
		uri = ImageUtil.removeParameterFromURI(uri, "staticSectionGlobalTs");
		
		return uri;
	}

	public DocumentUserInformationProvider getUserInformation()
	{
		return mUserInformationProvider;
	}
	
	public static StaticSectionRegistry getInstance()
	{
		return mInstance;	
	}
	
	/**
	 * Walks the decorator chain and returns the timestamp of the first TimestampResourceProvider
	 * or DefaultResourceProvider met; returns null once it reaches a provider that is not a
	 * decorator, including a null provider.
	 */
	static Date getGlobalTimestamp(IResourceProvider resourceProvider)
	{
		while (resourceProvider instanceof ResourceProviderDecorator)
		{
			if (resourceProvider instanceof TimestampResourceProvider)
				return ((TimestampResourceProvider)resourceProvider).getTimestamp();
			if (resourceProvider instanceof DefaultResourceProvider)
				return ((DefaultResourceProvider)resourceProvider).getTimestamp();

			resourceProvider = ((ResourceProviderDecorator)resourceProvider).getDecorated();
		}

		return null;
	}

	/**
	 * Rebuilds the key from the section's own URI and destination, which normalizes the same way
	 * as getStaticSection.
	 */
	void remove(StaticSection staticSection)
	{
		Key key = generateKey(staticSection.getURI(), staticSection.getDestination());
		mCache.remove(key);
		staticSection.removeListeners();
	}
}
