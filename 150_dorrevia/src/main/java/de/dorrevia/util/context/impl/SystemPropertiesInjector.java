package de.dorrevia.util.context.impl;

import de.dorrevia.jni.util.JNIUtil;
import de.dorrevia.jni.util.library.JNIUtilException;
import de.dorrevia.util.context.Context;

/**
 * Makes the operating system dependant variables available as system properties with the context prefix
 * {@link Context#PROPERTIES_PREFIX}, so that context lookups and <code>${name}</code> variables in context values
 * find them.
 * <p>
 * The values come from the native library <code>jniutil</code> ({@link JNIUtil}). Where the library is not present
 * (or may not be loaded) nothing is injected. A system property that is already set is never overwritten.
 */
public final class SystemPropertiesInjector {

	/** The system property that gets the system root directory. */
	public static final String SYSTEM_ROOT = Context.PROPERTIES_PREFIX + "systemroot";

	private static boolean injected;

	private SystemPropertiesInjector() {
	}

	/**
	 * Injects the operating system dependant variables into the system properties. Only the first call does the work.
	 */
	public static synchronized void injectVariablesIntoSystemProperties() {
		if (injected) {
			return;
		}
		injected = true;
		if (!JNIUtil.checkPermission()) {
			return;
		}
		final String systemRoot;
		try {
			systemRoot = JNIUtil.getSystemRootDirectory();
		} catch (JNIUtilException ex) {
			// native library not available on this system: nothing to inject
			return;
		}
		if (systemRoot != null && System.getProperty(SYSTEM_ROOT) == null) {
			System.setProperty(SYSTEM_ROOT, systemRoot);
		}
	}
}
