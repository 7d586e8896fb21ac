/*
 * Holds settings for a resource taken from a URL parameter: its name, type, persistence and reload
 * behaviour, on top of the inherited single-event setting. getEventsToCall and getResourceType
 * derive their results from these fields at call time.
 */
package de.dorrevia.moms.configuration.extension.stack;

import java.io.Serializable;

public class UrlResourceProviderConfiguration extends SingleEventConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	private DynamicTypedParameter url;
	private String resourceName;
	private String resourceType;

	/**
	 * If true, the resource will be made persistent
	 */
	private boolean storePersistent;

	/**
	 * If true, the resource will be read before each CAS document
	 */
	private boolean loadAtEachCasDocument;

	public DynamicTypedParameter getUrl()
	{
		return url;
	}

	public void setUrl(DynamicTypedParameter url)
	{
		this.url = url;
	}

	public String getResourceName()
	{
		return resourceName;
	}

	public void setResourceName(String resourceName)
	{
		this.resourceName = resourceName;
	}

	/**
	 * An explicitly set event wins; otherwise storePersistent gives {3}, and anything else gives
	 * {3, 0}.
	 */
	public int[] getEventsToCall()
	{
		if (isEventConfigured())
		{
			return new int[]
			{ getEvent() };
		}
		if (storePersistent)
		{
			return new int[]
			{ 3 };
		}
		return new int[]
		{ 3, 0 };
	}

	public static String UNKNWON_RESOURCE_TYPE = "dat";

	/**
	 * A set or earlier-derived type wins. Otherwise the text after the last dot is used:
	 * "files/report.pdf" gives "pdf", which is stored in resourceType so later calls return it for
	 * any URL. Null, no dot or a trailing dot give "dat" without storing anything.
	 */
	public String getResourceType(String urlString)
	{
		if (resourceType != null)
		{
			return resourceType;
		}
		if (urlString == null)
		{
			return UNKNWON_RESOURCE_TYPE;
		}
		int indexOfDot = urlString.lastIndexOf('.');
		if (indexOfDot == -1 || indexOfDot == (urlString.length() - 1))
		{
			return UNKNWON_RESOURCE_TYPE;
		}
		return resourceType = urlString.substring(indexOfDot + 1);
	}

	public boolean isStorePersistent()
	{
		return storePersistent;
	}

	public void setStorePersistent(boolean storePersistent)
	{
		this.storePersistent = storePersistent;
	}

	public boolean isLoadAtEachCasDocument()
	{
		return loadAtEachCasDocument;
	}

	public void setLoadAtEachCasDocument(boolean loadAtEachCasDocument)
	{
		this.loadAtEachCasDocument = loadAtEachCasDocument;
	}
}
