/*
 * Static entry point that hands out and releases Context objects keyed by a resource locator
 * string, passing each call straight to ContextFactoryImpl.
 */
package de.dorrevia.util.context;

import de.dorrevia.util.context.impl.ContextFactoryImpl;

import java.util.Iterator;

public final class ContextFactory
{
	public static Context getInstance(String resourceLocator) throws ContextException
	{
		return (ContextFactoryImpl.getInstance(resourceLocator));
	}
	
	public static void releaseInstance(String resourceLocator)
	{
		ContextFactoryImpl.releaseInstance(resourceLocator);
	}
	
	/**
	 * Unlike the two static calls above, this needs a ContextFactory instance.
	 */
	public Iterator<String> getContextResourceLocators()
	{
		return (ContextFactoryImpl.getContextResourceLocators());
	}
}
