package de.dorrevia.logging.log4j.jcl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Commons logging factory that hands out its logs through {@link LogAdapter}, so that each log4j
 * context a commons logging log is taken from gets the dorrevia configuration. Registered in
 * META-INF/services/org.apache.commons.logging.LogFactory.
 */
public class LogFactoryImpl extends LogFactory {
	// ==========================================================================
	// Fields
	// ==========================================================================

	private final LogAdapter adapter = new LogAdapter();

	private final Map<String, Object> attributes = new ConcurrentHashMap<>();

	// ==========================================================================
	// Methods
	// ==========================================================================

	@Override
	public Log getInstance(final String name) {
		return adapter.getLogger(name);
	}

	@Override
	public Log getInstance(final Class<?> clazz) {
		return getInstance(clazz.getName());
	}

	@Override
	public void release() {
		adapter.close();
	}

	@Override
	public Object getAttribute(final String name) {
		return attributes.get(name);
	}

	@Override
	public String[] getAttributeNames() {
		return attributes.keySet().toArray(new String[0]);
	}

	@Override
	public void removeAttribute(final String name) {
		attributes.remove(name);
	}

	@Override
	public void setAttribute(final String name, final Object value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}
}
