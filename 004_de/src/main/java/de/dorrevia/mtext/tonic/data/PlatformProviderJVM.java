/*
 * Registers a PlatformProvider for the JVM platform that always answers true, so isOnJVM() returns
 * true wherever it is registered.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service(value = PlatformProvider.class, platform = Service.Platform.JVM)
public class PlatformProviderJVM extends PlatformProvider
{
	@Override
	protected boolean isJVMPlatform()
	{
		return true;
	}
}
