/*
 * Maps resource events to the subclass callback formatterConfigurationChanged. A name matches when
 * it ends with the configuration document's name, and in an array each matching name triggers its
 * own call. Cache invalidation always triggers one call.
 */
package de.dorrevia.notifications.client.resource;

import de.dorrevia.mtext.resource.ConfigurationResourceUtils;

public abstract class FormatterConfigurationChangedListener implements ResourceChangedListener
{
	public void resourceChanged(String resourceName)
	{
		if (resourceName.endsWith(ConfigurationResourceUtils.MTEXT_CONFIGURATION_DOCUMENT_NAME.getName()))
		{
			formatterConfigurationChanged();
		}
	}

	public void resourceChanged(String[] resourceNames)
	{
		for (int i = 0; i < resourceNames.length; i++)
		{
			resourceChanged(resourceNames[i]);
		}
	}
	
	public void resourceCacheInvalidated()
	{
		formatterConfigurationChanged();
	}

	protected abstract void formatterConfigurationChanged();
}
