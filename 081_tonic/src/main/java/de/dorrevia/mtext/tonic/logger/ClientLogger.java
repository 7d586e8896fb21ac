/*
 * Sends log messages from the browser client to the server, filtered by one level held in a static
 * field and shared by all instances. The first logger constructed sets that level to WARN in
 * production mode and DEBUG otherwise. It then asks the server for the real level and swaps it in
 * when a 200 response carries the x-kw-log-level header. A message that passes shouldLog is
 * wrapped with the logger name, converted throwable, permutation and module name, then posted
 * through LoadRequestBuilder with the callback given at construction; request failures are only
 * written with GWT.log.
 */
package de.dorrevia.mtext.tonic.logger;

import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;

import de.dorrevia.mtext.tonic.resource.DefaultResponseCallback;
import de.dorrevia.mtext.tonic.resource.LoadRequestBuilder;
import de.dorrevia.mtext.tonic.resource.LogLevel;
import de.dorrevia.mtext.tonic.resource.RemoteLogContainer;
import de.dorrevia.mtext.tonic.resource.RemoteThrowableContainer;
import de.dorrevia.mtext.tonic.resource.serialize.impl.LogLevelConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;

public class ClientLogger implements Logger {

	/**
	 * Null only until the first constructor runs. It can change later, whenever the server's
	 * answer arrives, so the same message may be filtered differently before and after that point.
	 */
	private static LogLevel SERVER_LOG_LEVEL;
	
	private final RequestCallback mLogCallback;
	
	private final String mLoggerName;
	
	ClientLogger(RequestCallback logCallback, String loggerName) {
		// Without a callback, DefaultResponseCallback is used: it ignores responses and writes
		// transport errors with GWT.log.
		mLogCallback = logCallback != null ? logCallback : new DefaultResponseCallback();
		mLoggerName = loggerName;
		// Only the first construction triggers the server query. Later loggers reuse the shared
		// level, whether or not the answer has arrived.
		if (SERVER_LOG_LEVEL == null) {
			//Use production mode ? WARN : DEBUG per default until the server log level is known
			SERVER_LOG_LEVEL = GWT.isProdMode() ? LogLevel.WARN : LogLevel.DEBUG;
			initLogLevel();
		}
	}

	private RemoteLogContainer constructLogContainer(String message, LogLevel level, 
			Throwable t) {
		final RemoteThrowableContainer throwable = RemoteThrowableContainer.convertThrowableHierarchy(t);
		final String permutation = GWT.getPermutationStrongName();
		final String module = GWT.getModuleName();
		final RemoteLogContainer cnt = new RemoteLogContainer(message, level, mLoggerName, throwable, permutation, module);
		return cnt;
	}
	
	/**
	 * The single-argument debug and info gate on isDebugEnabled or isInfoEnabled before doLog,
	 * which then checks shouldLog as well.
	 */
	public void debug(String message) {
		if (isDebugEnabled()) {
			defaultMessage(message, LogLevel.DEBUG);
		}
	}

	public void info(String message) {
		if (isInfoEnabled()) {
			defaultMessage(message, LogLevel.INFO);
		}
	}

	public void warn(String message) {
		defaultMessage(message, LogLevel.WARN);
	}

	public void error(String message) {
		defaultMessage(message, LogLevel.ERROR);
	}

	public void fatal(String message) {
		defaultMessage(message, LogLevel.FATAL);
	}

	private void defaultMessage(String message, LogLevel level) {
		doLog(message, level, null);
	}
	
	private void doLog(String message, LogLevel level, Throwable t) {
		if (shouldLog(level)) {
			try {
				RemoteLogContainer log = constructLogContainer(message, level, t);
				LoadRequestBuilder.remoteLog(log, mLogCallback);
			} catch (RequestException e) {
				GWT.log("Client logger error: "+e.getMessage());
			}
		}
	}
	
	private void initLogLevel() {
		try {
			LoadRequestBuilder.getLogLevel(new RequestCallback() {
				@Override
				public void onResponseReceived(Request request, Response response) {
					if (response.getStatusCode() == 200) {
						response.getHeader("x-kw-log-level");
						final String header = response.getHeader("x-kw-log-level");
						if (header != null && !header.isEmpty()) {
							try {
								// If the header cannot be converted, the default level chosen in
								// the constructor stays in force.
								SERVER_LOG_LEVEL = new LogLevelConverter().deconvert(header);
							} catch (SerializationException e) {
								GWT.log("Client logger error: "+e.getMessage());
							}
						}
					}
				}
				@Override
				public void onError(Request request, Throwable exception) {
					GWT.log("Client logger error: "+exception.getMessage());
				}
			});
		} catch (RequestException e) {
			GWT.log("Client logger error: "+e.getMessage());
		}
	}

	/**
	 * Levels compare by enum ordinal: a level is logged when its ordinal is not below the
	 * threshold's ordinal. A null threshold falls back to WARN.
	 */
	protected boolean shouldLog(LogLevel level) {
		if (SERVER_LOG_LEVEL == null) {
			return LogLevel.WARN.ordinal() <= level.ordinal();
		}
		return SERVER_LOG_LEVEL.ordinal() <= level.ordinal();
	}
	
	/**
	 * The Throwable variants skip the isDebugEnabled/isInfoEnabled checks and rely on shouldLog
	 * alone.
	 */
	public void debug(String message, Throwable t) {
		doLog(message, LogLevel.DEBUG, t);
	}

	public void info(String message, Throwable t) {
		doLog(message, LogLevel.INFO, t);
	}

	public void warn(String message, Throwable t) {
		doLog(message, LogLevel.WARN, t);
	}

	@Override
	public void error(String message, Throwable t) {
		doLog(message, LogLevel.ERROR, t);
	}

	/**
	 * Uses exact comparisons, so debug is enabled only for a DEBUG threshold, and info only for
	 * DEBUG or INFO.
	 */
	public boolean isDebugEnabled() {
		return SERVER_LOG_LEVEL == LogLevel.DEBUG;
	}

	public boolean isInfoEnabled() {
		return SERVER_LOG_LEVEL == LogLevel.DEBUG || SERVER_LOG_LEVEL == LogLevel.INFO;
	}

	public void fatal(String message, Throwable t) {
		doLog(message, LogLevel.FATAL, t);
	}
}
