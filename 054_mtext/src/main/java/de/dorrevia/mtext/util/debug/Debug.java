package de.dorrevia.mtext.util.debug;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;

/**
 * Static logging front end: uses LOGGER when set, otherwise writes to the console filtered by
 * VERBOSE.
 */
public class Debug {
	/** Lowest extend of logging; equal to EL_NONE. */
	public static final int EL_MIN = 0;
	/** Highest extend of logging; equal to EL_ALL. */
	public static final int EL_MAX = 7;
	/** All logging levels. */
	public static final int EL_ALL = 7;
	/** Fine detailed tracing: eg method invocations */
	public static final int EL_TRACELOW = 6;
	/** Normal tracing: eg enter/exit methods. */
	public static final int EL_TRACE = 5;
	/** Informational messages: eg server startup. */
	public static final int EL_INFO = 4;
	/** Warnings: eg connection not established. */
	public static final int EL_WARNING = 3;
	/** Errors: eg executable not found. */
	public static final int EL_ERROR = 2;
	/** Fatal errors, eg couldnt allocate memory, couldnt load license file, etc.. */
	public static final int EL_FATAL = 1;
	/** No logging at all. */
	public static final int EL_NONE = 0;
	/** Default logging level. */
	public static final int EL_DEFAULT = EL_NONE;

	/**
	 * Indexed by level 0 to 7; levels outside that range get entry 0.
	 */
	private static final String[] LEVEL_NAMES = { "LOG: ", "FATAL: ", "ERROR: ", "WARNING: ", "INFO: ", "TRACE: ",
			"TRACELOW: ", "LOGALL: " };

	private static volatile ILogger LOGGER;

	// actual name; null if no log set
	private static volatile String LOG_NAME = null;

	// console verbosity when no logger is set, default is EL_WARNING
	private static int VERBOSE = EL_WARNING;

	static {
		// Runs at class load, so a logger exists before the first message. An unset property
		// passes null as the log name.
		final String prop = "de_dorrevia_mtext_log";
		String logName = System.getProperty(prop);
		setLog(createLog(logName));
	}

	private static ILogger createLog(String logName) {
		try {
			return DorreViaLogger.createLog(logName);
		}
		catch (Throwable ignored) {
			message("createLog failed: " + ignored.toString(), EL_ERROR);
			// A null logger sends all later output to the console.
			return null;
		}
	}

	/**
	 * Set the log name in an application; only the first call with a non-empty name takes effect.
	 * 
	 * @param logName
	 *            the log name.
	 */
	public static void init(String logName) {
		// The class-load logger does not set LOG_NAME, so the first init call with a name still
		// replaces it.
		if (logName != null && logName.length() > 0 && LOG_NAME == null) {
			LOG_NAME = logName;
			setLog(createLog(logName));
		}
	}

	private static String mServerImplementationVersion = "";

	private static String mClientImplementationVersion = "";

	public static void setServerImplementationVersion(String implVersion) {
		mServerImplementationVersion = implVersion;
	}

	public static void setClientImplementationVersion(String implVersion) {
		mClientImplementationVersion = implVersion;
	}

	public static boolean isTraceEnabled() {
		if (LOGGER != null) {
			return LOGGER.isDebugEnabled();
		}
		// Without a logger, tracing is on only if VERBOSE is at least EL_TRACE; the default
		// EL_WARNING leaves it off.
		return (VERBOSE >= EL_TRACE);
	}

	private static String priorityName(int priority) {
		if (priority < 0) {
			return LEVEL_NAMES[0];
		}
		if (priority >= LEVEL_NAMES.length) {
			return LEVEL_NAMES[0];
		}
		return LEVEL_NAMES[priority];
	}

	public static void message(String s, int priority) {
		if (LOGGER != null) {
			LOGGER.log(priority, s);
		}
		else {
			// Levels up to EL_ERROR, including 0 and negatives, always go to stderr. Higher levels
			// go to stdout only up to VERBOSE.
			if (priority <= EL_ERROR) {
				System.err.print(priorityName(priority));
				System.err.println(s);
			}
			else if (priority <= VERBOSE) {
				System.out.print(priorityName(priority));
				System.out.println(s);
			}
		}
	}

	public static void messageFormated(String s, int priority) {
		// Each line is logged as its own message; empty input logs nothing.
		BufferedReader reader = new BufferedReader(new StringReader(s));
		try {
			String line = reader.readLine();
			while (line != null) {
				message(line, priority);
				line = reader.readLine();
			}
		}
		catch (IOException ioex) {
			message("Message formated error: " + ioex.toString(), EL_ERROR);
		}
	}

	@SuppressFBWarnings("ERRMSG")
	public static void reportException(String message, Throwable e, int priority) {
		if (LOGGER != null) {
			LOGGER.log(priority, message, e);
		}
		else {
			if (priority <= EL_ERROR) {
				System.err.print(priorityName(priority));
				System.err.println(message);
				if (e != null) {
					e.printStackTrace(System.err);
				}
			}
			else if (priority <= VERBOSE) {
				System.out.print(priorityName(priority));
				System.out.println(message);
				if (e != null) {
					e.printStackTrace(System.err);
				}
			}
		}

		// Each cause and suppressed exception is reported again, recursively and at the same
		// priority.
		if (e != null) {
			Throwable cause = e.getCause();
			if (cause != null) {
				reportException("Caused by", cause, priority);
			}

			Throwable[] suppressed = e.getSuppressed();
			for (Throwable s : suppressed) {
				reportException("Suppressed exception", s, priority);
			}
		}
	}

	public static void reportException(String message, Throwable e) {
		reportException(message, e, EL_ERROR);
	}

	public static void reportServerImplementationVersion(int priority) {
		message("Server implementation version: " + mServerImplementationVersion, priority);
	}

	public static void reportClientImplementationVersion(int priority) {
		message("Client implementation version: " + mClientImplementationVersion, priority);
	}

	/**
	 * Follows getCause() to the root and logs only its class and message, without a stack trace.
	 * cause must not be null.
	 */
	public static void warnException(String message, Throwable cause) {
		// scan to last cause
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}

		String msg = String.format("%s Caused by %s: %s", message, cause.getClass().getName(), cause.getMessage());
		message(msg, EL_WARNING);
	}

	public static ILogger getLog() {
		return LOGGER;
	}

	public static void setLog(ILogger log) {
		LOGGER = log;
	}

	/*
	 * prints the stack of all threads (must be at least Java 1.5).
	 */
	public static void reportThreads() {
		// Any failure ends the listing quietly, possibly partway through.
		try {
			int cnt = Thread.activeCount();
			Thread[] threads = new Thread[cnt];
			// activeCount is only an estimate; enumerate returns how many threads were copied and
			// drops any that do not fit.
			cnt = Thread.enumerate(threads);

			// Alle Stack Traces suchen
			Class threadClass = Thread.class;
			Method getStackTrace;
			try {
				// Looked up by reflection, so a runtime without the method logs a warning instead
				// of failing.
				getStackTrace = threadClass.getMethod("getStackTrace", new Class[] {});
			}
			catch (NoSuchMethodException nsm) {
				message("Unable to list threads. Please use at least java version 1.5.", EL_WARNING);
				return;
			}
			message("Listing of threads.", EL_WARNING);
			for (int i = 0; i < cnt; i++) {
				message("========= " + threads[i] + " =========", EL_WARNING);
				StackTraceElement[] trace = (StackTraceElement[]) getStackTrace.invoke(threads[i], new Object[] {});
				for (int j = 0; j < trace.length; j++) {
					message(trace[j].toString(), EL_WARNING);
				}
			}
		}
		catch (Throwable ignored) {
			// ignore any errors
		}
	}

	/**
	 * OutputStream that logs one message per written line, at a fixed level.
	 */
	private static class ScriptLogger extends OutputStream {
		private final int mLogLevel;

		private final ByteArrayOutputStream mLine;

		ScriptLogger(int logLevel) {
			mLine = new ByteArrayOutputStream();
			mLogLevel = logLevel;
		}

		/**
		 * @see java.io.OutputStream#write(int)
		 */
		@Override
		public void write(int b) throws IOException {
			// '\n' ends a line and '\r' is dropped, so LF and CRLF input give the same lines.
			switch (b) {
			case '\n':
				writeLine();
				break;
			case '\r':
			break;

			default:
			mLine.write(b);
			}
		}

		@Override
		public void flush() throws IOException {
			// Bytes are decoded only at line end, so UTF-8 characters split across writes decode
			// correctly. A flush with nothing pending logs nothing.
			if (mLine.size() > 0) {
				writeLine();
			}
		}

		private void writeLine() throws IOException {
			String text = new String(mLine.toByteArray(), "UTF-8");
			Debug.message(text, mLogLevel);
			mLine.reset();
		}

		@Override
		public void close() throws IOException {
			flush();
			super.close();
		}
	}

	public static OutputStream createLogStream(int logLevel) {
		return new ScriptLogger(logLevel);
	}

	public static String getSimpleClassName(Class clazz) {
		String className = clazz.getName();
		int idx = className.lastIndexOf('.');
		// e.g. java.util.Map$Entry gives Map$Entry; a name without a package is returned whole.
		return idx > -1 ? className.substring(idx + 1) : className;
	}
}
