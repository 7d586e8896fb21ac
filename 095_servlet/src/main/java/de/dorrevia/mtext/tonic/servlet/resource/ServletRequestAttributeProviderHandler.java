/*
 * Keeps one shared list of `ServletRequestAttributeProvider` implementations, discovered through
 * `ServiceLoader` when the single enum constant is created. It then hands each request to every
 * provider that reports support for it. Discovery runs once, so the list stays fixed for the life
 * of the enum.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.tonic.servlet.ServletRequestAttributeProvider;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

public enum ServletRequestAttributeProviderHandler
{
	INSTANCE;

	private final List<ServletRequestAttributeProvider> mProviders = new ArrayList<>();
	private ServletRequestAttributeProviderHandler()
	{
		final ServiceLoader<ServletRequestAttributeProvider> loader
			= ServiceLoader.load(ServletRequestAttributeProvider.class);
		final Iterator<ServletRequestAttributeProvider> iterator = loader.iterator();
		while (iterator.hasNext())
		{
			mProviders.add(iterator.next());
		}
	}

	public void handleRequest(ServletRequest request, ServletResponse response,
		List<AutoCloseable> resources, ServletRequestAttributeProvider.AccessCheck accessCheck)
		throws ServletException, IOException
	{
		// Providers run in `ServiceLoader` discovery order, and every supporting provider is
		// called, not only the first. Each one receives the same request, response, resources list
		// and access check.
		for(ServletRequestAttributeProvider provider : mProviders)
		{
			if (provider.isSupported(request))
			{
				provider.inject(request, response, resources, accessCheck);
			}
		}
	}
}
