/*
 * Writes error entries to the platform log of the bundle that contains this interface, tagging
 * each entry with the calling class's name as its plug-in id.
 */
package de.dorrevia.afpviewer.standalone.rcp.application;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public interface Logger {
	/**
	 * Interface fields are implicitly static and final, and are set once when the interface is
	 * first used.
	 */
	Bundle BUNDLE = FrameworkUtil.getBundle(Logger.class);
	ILog LOG = Platform.getLog(BUNDLE);

	static void logError(Class clazz, String message, Throwable e) {
		LOG.log(new Status(IStatus.ERROR, clazz.getName(), message, e));
	}

	static void logError(Class clazz, String message) {
		LOG.log(new Status(IStatus.ERROR, clazz.getName(), message));
	}
}
