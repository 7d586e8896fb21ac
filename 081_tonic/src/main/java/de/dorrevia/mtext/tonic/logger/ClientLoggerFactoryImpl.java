/*
 * Hands out ClientLogger instances through one lazily created factory. Each logger receives the
 * callback currently set by setLoggerCallback. Loggers created earlier keep the callback they were
 * given, and before any call to setLoggerCallback they receive null, which ClientLogger replaces
 * with its default.
 */
package de.dorrevia.mtext.tonic.logger;

import com.google.gwt.http.client.RequestCallback;

import de.dorrevia.mtext.tonic.utils.shared.logger.ClientLoggerFactory;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;

public class ClientLoggerFactoryImpl implements ClientLoggerFactory {
	
	private static ClientLoggerFactoryImpl instance;

	private RequestCallback mLoggerCallback;
	
	/**
	 * The logger is named after this factory's own class, not after the caller.
	 */
	public Logger getLogger() {
		return getLogger(getClass().getName());
	}

	public void setLoggerCallback(RequestCallback loggerCallback) {
		this.mLoggerCallback = loggerCallback;
	}

	/**
	 * Double-checked creation, so concurrent first calls still build only one instance.
	 */
	public static ClientLoggerFactoryImpl get() {
		if(instance == null) {
			synchronized (ClientLoggerFactoryImpl.class) {
				if(instance == null)
					instance = new ClientLoggerFactoryImpl();
			}
		}
		return instance;
	}

	public Logger getLogger(String loggerName) {
		return new ClientLogger(mLoggerCallback, loggerName);
	}

	public Logger getLogger(Class<?> loggerClass) {
		return getLogger(loggerClass.getName());
	}
}
