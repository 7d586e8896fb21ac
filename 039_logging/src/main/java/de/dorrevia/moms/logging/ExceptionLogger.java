package de.dorrevia.moms.logging;

import de.dorrevia.logging.Level;
import de.dorrevia.logging.Log;

import jakarta.ejb.EJBException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ExceptionLogger {
	
	/**
	 * Logs with the full stack trace and returns t unchanged, so callers can write "throw
	 * logException(...)".
	 */
	public static <T extends Throwable> T logException(T t, Log logger, Level level) {
		return logException(t, logger, level, true);
	}
	
	/**
	 * Same as logException but without the stack trace: only the class name and message are
	 * logged.
	 */
	public static <T extends Throwable> T infoException(T t, Log logger, Level level) {
		return logException(t, logger, level, false);
	}
	
	/**
	 * Logs the exception {@code t} via {@code logger} with {@code level} ({@link Level#ERROR} if {@code level} is null), optionally including its full stack trace,
	 * and returns it. Nothing is thrown.
	 */
	public static <T extends Throwable> T logException(T t, Log logger, Level level, boolean logStackTrace) {		
		if (logger != null) {
			// Any Throwable from the logger is caught, so logging never replaces or hides the
			// exception being reported.
			try {
				if (logStackTrace) {
					logger.log(level == null ? Level.ERROR : level, getExceptionMessage(t), t);
				} else {
					logger.log(level == null ? Level.ERROR : level, getExceptionMessage(t));
				}
			} catch(Throwable e) {
				// making sure that the stack trace of the root-case is printed, too, even if there is an exception within the logging framework:
				e.printStackTrace();
				t.printStackTrace();
			}
		} else {
			// Without a logger, the output goes to the console: the stack trace to stderr, the
			// message alone to stdout.
			if (logStackTrace) {
				t.printStackTrace();
			} else {
				System.out.println(getExceptionMessage(t));
			}
		}
		return t;
	}
	
	/**
	 * Logs the exception {@code t} alongside its log message as well as {@code cause} (and its full stack trace) via {@code logger} with {@code level} 
	 * ({@link Level#ERROR} if {@code level} is null) and returns {@code t}. Neither {@code t} itself nor {@code cause} or any other exception upstream is thrown.
	 */
	public static <T extends Throwable> T logException(T t, Throwable cause, Log logger, Level level) {
		if (logger != null) {
			try {
				// Only t's type and message appear as text; the stack trace written is that of
				// cause, not of t.
				logger.log(level == null ? Level.ERROR : level, getExceptionMessage(t), cause);				
			} catch(Throwable e) {
				// making sure that all stack traces are printed SOMEHOW, even if there is an exception within the logging framework:
				e.printStackTrace();
				t.printStackTrace();
				cause.printStackTrace();
			}
		} else {
			// making sure that all stack traces are printed SOMEHOW
			System.err.println(getExceptionMessage(t));
			cause.printStackTrace();
		}
		return t;
	}
	
	public static String getExceptionMessage(Throwable t) {
		// Example: "java.lang.IllegalStateException: boom", or just the class name when the
		// message is null.
		return t.getClass().getName() + (t.getMessage() == null ? "" : ": " + t.getMessage()); 
	}
	
	/**
	 * Logs {@code t} via {@code logger} with {@code level} ({@link Level#ERROR} if {@code level} is null) and the given message and returns it.
	 * @param message Message for the logger
	 */
	public static <T extends Throwable> T logException(String message, T t, Log logger, Level level) {
		if (logger != null) {
			try {
				logger.log(level == null ? Level.ERROR : level, message, t);
			} catch(Throwable e) {
				// making sure that the stack trace of the root-case is printed, too, even if there is an exception within the logging framework:
				e.printStackTrace();
				t.printStackTrace();
			}
		} else {
			System.err.println(message);
			t.printStackTrace();
		}
		return t;
	}
	
	/**
	 * Logs the exception {@code _e} including its full stack trace via {@code logger} and returns an {@link EJBException} with the message of 
	 * the exception as well as the type and message of its direct cause.
	 */
	public static EJBException logEJBException(Exception _e, Log logger, Level level) {
		return logEJBException(_e, logger, level, true);
	}
	
	public static EJBException infoEJBException(Exception _e, Log logger, Level level) {
		return logEJBException(_e, logger, level, false);
	}
	
	/**
	 * Logs the exception {@code e} via {@code logger}, optionally including its full stack trace, and returns an {@link EJBException} with the message of 
	 * the exception as well as the type and message of its direct cause.
	 */
	public static EJBException logEJBException(Exception e, Log logger, Level level, boolean logStackTrace) {
		// Logging happens before the wrapper is built, so the original exception is recorded even
		// though only its text is carried on.
		logException(e, logger, level, logStackTrace);
		String message = e.getMessage();
		Throwable e1 = e.getCause();
		// Example: message "x" with cause IOException("disk") gives "x IOException disk"; with no
		// cause the result ends in a trailing space.
		String throwableMessage = e1 == null ? "" : e1.getClass().getSimpleName() + " " + (e1.getMessage() != null ? e1.getMessage() : "");
		return new EJBException(message + " " + throwableMessage);
	}
	
	/**
	 * Returns the messages (or simple class names if there is no message) of {@code e} and its causes, separated by ';' and starting with the innermost cause,
	 * as far as they fit into {@code maxExceptionMessageLength} characters.
	 */
	public static String getStringFromException(int maxExceptionMessageLength, Throwable e) {
		List<String> exceptionMessages = new ArrayList<String>();
		Throwable cause = e;
		if (cause.getMessage() == null || cause.getMessage().equals("")) {
			exceptionMessages.add(cause.getClass().getSimpleName());
		} else {
			exceptionMessages.add(cause.getMessage());
		}
		// Stops when a throwable names itself as its cause; a longer cause cycle is not checked
		// here.
		while (cause.getCause() != null && cause.getCause() != cause) {
			cause = cause.getCause();
			if (cause.getMessage() == null || cause.getMessage().equals("")) {
				exceptionMessages.add(cause.getClass().getSimpleName());
			} else {
				exceptionMessages.add(cause.getMessage());
			}
		}
		
		// starting with the innermost cause, counting as many messages as fit into the max. length:
		int errorMessageCount = 0;
		int length = 0;
		for (int i = exceptionMessages.size() - 1; i >= 0; i--) {
			String msg = exceptionMessages.get(i);
			int _length = msg.length();
			// Each message is charged one extra character for its separator. Example: with max 10,
			// inner "abc" takes 4 and outer "defgh" takes 6, so both fit as "abc;defgh".
			if (length + _length + 1 > maxExceptionMessageLength) {
				break;
			}
			errorMessageCount++;
			length += _length + 1;
		}
			
		StringBuilder errorMsg = new StringBuilder();
		if (errorMessageCount == 0) {
			if (exceptionMessages.size() > 0) {
				// not even the innermost message fits, so it is truncated to the max. length:
				errorMsg.append(exceptionMessages.get(exceptionMessages.size() - 1).substring(0, maxExceptionMessageLength));
			}
		} else {
			for (int i = exceptionMessages.size() - 1, j = 0; i >= 0 && j < errorMessageCount; i--, j++) {
				String msg = exceptionMessages.get(i);
				errorMsg.append((j > 0 ? ";" : "") + msg);
			}
		}
		return errorMsg.toString();
	}
	
	private static String handleUnsupportedEncodingException(final UnsupportedEncodingException ux, final String origMsg, final Throwable origCause, final int maxLength) {
		String newMsg = "Failed to convert error message to bytes for ensuring max. byte length of " + maxLength + ".";
		Exception ex = new IllegalArgumentException(newMsg + " Msg: " + origMsg, ux);
		ex.printStackTrace();
		origCause.printStackTrace();
		// The returned text never exceeds maxLength characters.
		return newMsg.substring(0, newMsg.length() > maxLength ? maxLength : newMsg.length());
	}
}
