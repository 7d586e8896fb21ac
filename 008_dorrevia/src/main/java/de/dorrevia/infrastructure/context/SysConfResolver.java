/*
 * Resolves configuration entries through Configuration.getInstance() and caches each result by
 * entry name in a static synchronized map that all callers share, so later lookups skip
 * resolution. If resolving throws, it prints the message (or the exception class name when there
 * is none) to standard error and returns the descriptor's default value without caching it.
 */
package de.dorrevia.infrastructure.context;

import de.dorrevia.base.configuration.Configuration;
import de.dorrevia.base.configuration.ConfigurationEntryDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SysConfResolver {
	private static Map<String, Object> resolvedParameters = Collections.synchronizedMap(new HashMap<String, Object>());

	public static <T> T resolveNoEx(ConfigurationEntryDescriptor<T> entryDescriptor) {
		T value = (T) resolvedParameters.get(entryDescriptor.getName());
		// A cached null counts as a miss, so an entry that resolves to null is resolved again on
		// every call.
		if (value != null) {
			return value;
		}

		try {
			value = Configuration.getInstance().resolve(entryDescriptor);
			resolvedParameters.put(entryDescriptor.getName(), value);
			return value;
		} catch (Exception e) {
			System.err.println("Error resolving configuration parameter: "
					+ (e.getMessage() == null ? e.getClass().getName() : e.getMessage()) + ".");
			return entryDescriptor.getDefaultValue();
		}
	}

}
