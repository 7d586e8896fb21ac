/*
 * Answers isOnJVM through the registered PlatformProvider service; with no service registered the
 * answer is false.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

public abstract class PlatformProvider {

	protected abstract boolean isJVMPlatform();
	
	public static boolean isOnJVM() {
		PlatformProvider service = ServiceRegistry.getInstance().getService(PlatformProvider.class);
		return service != null && service.isJVMPlatform();
	}
	
}
