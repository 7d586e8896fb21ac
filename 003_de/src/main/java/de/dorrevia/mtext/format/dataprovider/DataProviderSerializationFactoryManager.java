package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.docstore.content.AbstractContentData;
import de.dorrevia.mtext.docstore.content.ContentDataReader;
import de.dorrevia.mtext.docstore.content.ContentDataReader.AttributeValue;
import de.dorrevia.mtext.docstore.content.ContentDataWriter;
import de.dorrevia.mtext.docstore.content.ContentDataWriter.ContentDataOutputException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The manager class role allows getting the serialization factory for a specific data provider class. Further on it is
 * used to serialize/deserialize a data provider instance wrapped by an content data object.
 *
 */
public final class DataProviderSerializationFactoryManager
{
	private static final String ATTR_PROVIDER_CLASS = "providerClass";

	/**
	 * The element name that is used to store the serialized data provider.
	 */
	public static final String DATA_PROVIDER_ELEMENT = "SerializedDataProvider";
	
	/**
	 * All access goes through synchronized(FACTORIES), including the registrations in the static
	 * block.
	 */
	private static final Map<Class<? extends DataProvider>, DataProviderSerializationFactory> FACTORIES = new HashMap<Class<? extends DataProvider>, DataProviderSerializationFactory>();
	
	static
	{
		// Only these two provider classes have dedicated factories. Every other class falls back
		// to the generic factory.
		register(DataModelNodeInstance.class, new DataModelNodeInstanceSerializationFactory());
		register(MetadataNodeInstance.class, new MetadataNodeInstanceSerializationFactory());
		
		// the generic data provider factory is managed, but do not displays by registry reading. Reading is always
		// performed by using the standard serialization factory class from the serialized data provider class name.
		// to avoid misunderstanding any definition of its own generic serialization factory is avoided.
	}
	
	private static void register(Class<? extends DataProvider> providerClass, DataProviderSerializationFactory factory)
	{
		synchronized(FACTORIES)
		{
			FACTORIES.put(providerClass, factory);
		}
	}
	
	public static DataProviderSerializationFactory getSerializationFactory(Class<? extends DataProvider> providerClass)
	{
		DataProviderSerializationFactory factory = null;
		synchronized(FACTORIES)
		{
			factory = FACTORIES.get(providerClass);
		}
		if(factory == null)
		{
			// Logs the fallback at level 5 and uses the shared generic instance, so unregistered
			// classes still serialize.
			Debug.message("No serialization factory registered for data provider class " + providerClass + ", using generic serialization factory.", 5);
			factory = GenericDataProviderSerializationFactory.getInstance();
		}
		return factory;
	}

	public static DataProvider deserialize(AbstractContentData content, IResourceProvider resourceProvider) throws IOException
	{
		ContentDataReader data = content.createReader();
		Class<? extends DataProvider> providerClass;
		try
		{
			AttributeValue providerClassStr = data.readAttribute(ATTR_PROVIDER_CLASS);
			// The providerClass attribute is read first because serialize writes it before the
			// factory's own content.
			if(providerClassStr.isEmpty())
				throw new IOException("Provider class empty");
			// The named class is loaded without initialising it and must be a DataProvider.
			Class<?> loadedClass = Class.forName(providerClassStr.getValue(), false, DataProviderSerializationFactoryManager.class.getClassLoader());
			if(!DataProvider.class.isAssignableFrom(loadedClass))
				throw new IOException("Provider class is not a data provider: " + providerClassStr.getValue());
			providerClass = loadedClass.asSubclass(DataProvider.class);
		}
		catch (ClassNotFoundException e)
		{
			throw new IOException(e);
		}
		DataProviderSerializationFactory factory = getSerializationFactory(providerClass);
		return factory.deserialize(providerClass, data, resourceProvider);
	}
	
	public static void serialize(DataProvider provider, AbstractContentData outputData) throws IOException
	{
		Class<? extends DataProvider> providerClass = provider.getClass();
		try
		{
			DataProviderSerializationFactory factory = getSerializationFactory(providerClass);
			ContentDataWriter output = outputData.createWriter(DATA_PROVIDER_ELEMENT);
			try
			{
				output.writeAttribute(ATTR_PROVIDER_CLASS, providerClass.getName());
				factory.serialize(provider, output);
			}
			finally
			{
				// Closed in finally so the writer is released even when the factory fails.
				output.close();
			}
		}
		catch(ContentDataOutputException e)
		{
			throw new IOException(e);
		}
	}
}
