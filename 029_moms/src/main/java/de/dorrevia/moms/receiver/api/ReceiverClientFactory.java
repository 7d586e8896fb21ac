package de.dorrevia.moms.receiver.api;

import de.dorrevia.moms.service.client.common.MomsServiceException;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Hands out the receiver client factory of this process: the first ReceiverClientFactoryIf
 * registered as a service (META-INF/services/de.dorrevia.moms.receiver.api.ReceiverClientFactoryIf)
 * by the moms server's client library. Without one, getInstance reports that no receiver service
 * is configured.
 */
public final class ReceiverClientFactory
{
	private static ReceiverClientFactoryIf factory;

	private ReceiverClientFactory()
	{
	}

	public static synchronized ReceiverClientFactoryIf get()
	{
		if (factory == null)
		{
			Iterator<ReceiverClientFactoryIf> it = ServiceLoader.load(ReceiverClientFactoryIf.class).iterator();
			factory = it.hasNext() ? it.next() : new NoReceiverClientFactory();
		}
		return factory;
	}

	/**
	 * Used when no receiver client factory is registered.
	 */
	private static final class NoReceiverClientFactory implements ReceiverClientFactoryIf
	{
		@Override
		public ReceiverClient getInstance() throws MomsServiceException
		{
			throw new MomsServiceException("No receiver service is configured: no " + ReceiverClientFactoryIf.class.getName()
				+ " is registered.");
		}

		@Override
		public void close()
		{
		}

		@Override
		public boolean isServiceLocal()
		{
			return false;
		}
	}
}
