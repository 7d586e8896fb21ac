/*
 * Reports whether code runs on the JVM by asking the service registry for a PlatformProvider; with
 * none registered, the answer is false.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

public abstract class PlatformProvider
{
	protected abstract boolean isJVMPlatform();

	public static boolean isOnJVM()
	{
		PlatformProvider service = ServiceRegistry.getInstance().getService(PlatformProvider.class);
		if (service != null)
		{
			return service.isJVMPlatform();
		}
		return false;
	}
}
