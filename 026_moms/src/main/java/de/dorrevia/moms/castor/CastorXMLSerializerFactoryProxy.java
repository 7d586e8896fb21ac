/*
 * Gives Castor an XML serializer factory by trying several Xerces-based factory classes in a fixed
 * order and delegating to the first one that works. A candidate counts only if it can be
 * instantiated and returns both an output format and a serializer. The winning class is kept in a
 * static field that all proxies share, so later proxies instantiate it directly without probing
 * again. Each proxy chooses its delegate once, when its field initializer runs during
 * construction.
 */
package de.dorrevia.moms.castor;

import java.util.ArrayList;
import java.util.List;

import org.exolab.castor.xml.OutputFormat;
import org.exolab.castor.xml.Serializer;
import org.exolab.castor.xml.XMLSerializerFactory;
import org.exolab.castor.xml.XercesJDK5XMLSerializerFactory;
import org.exolab.castor.xml.XercesXMLSerializerFactory;
import org.exolab.castor.xml.wls8.WeblogicXercesXMLSerializerFactory;

public class CastorXMLSerializerFactoryProxy implements XMLSerializerFactory
{
	private static final Class<XMLSerializerFactory>[] FACTORIES = new Class[] {
			XercesXMLSerializerFactory.class,
			XercesJDK5XMLSerializerFactory.class,
			WeblogicXercesXMLSerializerFactory.class
	};
	
	private static Class<XMLSerializerFactory> lastUsedXMLSerializerFactoryClass = null;
	
	/**
	 * Returns null on any failure. A null output format is rejected without recording a message,
	 * while a thrown exception or error records its message, or its class name when the message is
	 * empty.
	 */
	private static <T extends XMLSerializerFactory> T tryToGetFactory(Class<T> factoryClass, List<String> exceptionMessages)
	{
		try
		{
			T factory = factoryClass.newInstance();
			OutputFormat outputFormat = factory.getOutputFormat();
			if ( outputFormat == null)
				return null;
			Serializer serializer = factory.getSerializer();
			if ( serializer != null)
				return factory;
		}
		catch (Exception | Error e)
		{
			if ( exceptionMessages != null)
				exceptionMessages.add( e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() : e.getClass().getName());
		}
		return null;
	}
	
	public static  XMLSerializerFactory lookupFactoryClass()
	{
		List<String> exceptionMessages = new ArrayList<String>();
		
		for ( int i=0; i < FACTORIES.length; i++)
		{
			XMLSerializerFactory factory = tryToGetFactory( FACTORIES[i], exceptionMessages);
			if ( factory != null)
			{
				lastUsedXMLSerializerFactoryClass = FACTORIES[i];
				return factory;
			}
		}
		
		// Reached only when no candidate succeeded; the list holds the messages of whatever was
		// thrown, in candidate order.
		throw new RuntimeException( "None of cerces XMLSerializerFactory candidates could have been loaded (" + exceptionMessages + ")");
	}
	
	private XMLSerializerFactory getFactory()
	{
		if ( lastUsedXMLSerializerFactoryClass == null)
			return lookupFactoryClass();
		try
		{
			return lastUsedXMLSerializerFactoryClass.newInstance();
		}
		catch (Exception e)
		{
			// If the cached class can no longer be instantiated, the full probe runs again and may
			// replace the cached class.
			return lookupFactoryClass();
		}
	}
	
	private final XMLSerializerFactory factory = getFactory();
	
	@Override
	public OutputFormat getOutputFormat()
	{
		return factory.getOutputFormat();
	}
	
	@Override
	public Serializer getSerializer()
	{
		return factory.getSerializer();
	}
}
