/*
 * Lazily reads the configuration elements of one extension point into a key-to-value map, with
 * subclasses supplying the point id, the key of each element and the value built from it. The map
 * is built once, on the first call to getElementMap, and stored in a volatile field. get, select
 * and getExtensions all go through that cached map. Entries keep registry order, and for each key
 * the first element wins.
 */
package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;

public abstract class AbstractExtensionResolver<KEY, VALUE> 
{
	/**
	 * Null means the map has not been read yet. The field is volatile so that the double-checked
	 * locking in getElementMap publishes a fully built map to other threads.
	 */
	private volatile Map<KEY,VALUE> mElementMap = null;

	protected abstract String getExtensionPointID();

	protected abstract VALUE createExtensionElement(IConfigurationElement element);

	protected abstract KEY getExtensionKey(IConfigurationElement element);

	/**
	 * Returns every element in registry order. Because the first element wins on a duplicate key,
	 * an override that reorders or filters these decides which element is kept.
	 */
	protected List<IConfigurationElement> getConfigurationElements(IExtensionPoint extensionPoint)
	{
		IConfigurationElement[] elements = extensionPoint.getConfigurationElements();
		return Arrays.asList(elements);
	}

	public Map<KEY, VALUE> getElementMap()
	{
		if (mElementMap == null)
		{
			synchronized (this)
			{
				// Double check avoids locking once the elements have been read
				if (mElementMap == null)
				{
					final String extensionPointId = getExtensionPointID();
					IExtensionPoint extensionPoint = ExtensionPointUtils.getExtensionPoint(extensionPointId);
					// A missing extension point caches an immutable empty map, so the lookup is
					// not retried on later calls.
					if (extensionPoint != null)
					{
						List<IConfigurationElement> elements = getConfigurationElements(extensionPoint);
						Map<KEY, VALUE> elementMap = new LinkedHashMap<KEY, VALUE>(elements.size());
						for (IConfigurationElement element : elements)
						{
							KEY key = getExtensionKey(element);
							// Overwrite is not possible, first win
							if (!elementMap.containsKey(key))
							{
								// createExtensionElement runs only for the first element with a
								// given key, so later duplicates are never instantiated.
								VALUE value = createExtensionElement(element);
								elementMap.put(key, value);
							}
						}
						// The field is assigned only after the local map is complete, so no thread
						// sees a partly filled map.
						mElementMap = elementMap;
					}
					else
						mElementMap = Collections.emptyMap();
				}
			}
		}
		// Returns the cached map instance itself, not a copy.
		return mElementMap;
	}

	public VALUE get(KEY key)
	{
		final VALUE object = getElementMap().get(key);
		return object;
	}

	public List<VALUE> select(IObjectFilter<VALUE> filter)
	{
		final Collection<VALUE> values = getElementMap().values();
		final int size = values.size();
		final List<VALUE> result = new ArrayList<VALUE>(size);
		for (final VALUE value : values)
		{
			final boolean selected = filter.isSelected(value);
			if (selected)
				result.add(value);
		}
		return result;
	}
	
	/**
	 * Copies the values into a new list in map order, so the caller may change the list without
	 * touching the cache.
	 */
	public List<VALUE> getExtensions()
	{	
		final Collection<VALUE> values = getElementMap().values();
		final List<VALUE> result = new ArrayList<VALUE>(values);
		return result;
	}
	
	protected final void syncExec(Runnable r)
	{
		CommonPlugin.syncExec(r);
	}
}
