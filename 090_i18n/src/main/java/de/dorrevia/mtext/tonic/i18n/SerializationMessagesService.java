/*
 * Declares two resource-not-found message texts; Instance.get() fetches the implementation from
 * the ServiceRegistry singleton.
 */
package de.dorrevia.mtext.tonic.i18n;

import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

public interface SerializationMessagesService {

	/**
	 * Looks up the implementation registered in the service registry.
	 */
	public static class Instance {
		/**
		 * Performs a fresh registry lookup on each call; nothing is cached here.
		 */
		public static SerializationMessagesService get() {
			final ServiceRegistry registry = ServiceRegistry.getInstance();
			final SerializationMessagesService service = registry.getService(SerializationMessagesService.class);
			return service;
		}
	}

	String ResourceNotFound_Relative(String name, String basePath);

	String ResourceNotFound_Absolute(String name);
}
