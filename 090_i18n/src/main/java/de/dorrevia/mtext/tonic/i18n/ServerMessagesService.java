/*
 * Declares a single message text for when no target is defined; Instance.get() fetches the
 * implementation from the ServiceRegistry singleton.
 */
package de.dorrevia.mtext.tonic.i18n;

import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

public interface ServerMessagesService {

	/**
	 * Looks up the implementation registered in the service registry.
	 */
	public static class Instance {
		/**
		 * Each call repeats the registry lookup.
		 */
		public static ServerMessagesService get() {
			final ServiceRegistry registry = ServiceRegistry.getInstance();
			final ServerMessagesService service = registry.getService(ServerMessagesService.class);
			return service;
		}
	}

	String noTargetDefined();

}
