/*
 * Collects exceptions reported during a context-scoped operation into a list created on first use.
 * Callers can then test whether any were collected, check whether any HandleableException is
 * fatal, build a length-capped message, or fold them into one exception. The static
 * ensureExceptionHandler pushes a fresh collector into the ContextRegistry when none is registered
 * for ContextExceptionHandler.
 */
package de.dorrevia.mtext.tonic.serialize.context;

import de.dorrevia.mtext.tonic.exception.ExceptionWithID;
import de.dorrevia.mtext.tonic.exception.HandleableException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ContextExceptionCollector implements ContextExceptionHandler {
	protected List<Exception> mExceptions;
	
	public ContextExceptionCollector() {
	}
	
	/**
	 * The given list is stored as is, so exceptions added later also land in the caller's list.
	 */
	public ContextExceptionCollector(List<Exception> exception) {
		this.mExceptions = exception;
	}

	public void handleUncategorizedException(Exception e) {
		if (mExceptions == null) {
			mExceptions = new ArrayList<Exception>();
		}
		mExceptions.add(e);
	}
	
	public boolean hasExceptions() {
		return mExceptions != null && !mExceptions.isEmpty();
	}

	public boolean hasFatalErrors() {
		for (Exception e : getAllExceptions()) {
			if (e instanceof HandleableException) {
				if (((HandleableException)e).isFatal()) {
					return true;
				}
			}
		}
		return false;	
	}

	public Iterable<Exception> getAllExceptions() {
		return mExceptions == null ? Collections.<Exception>emptyList() : mExceptions;
	}
	
	public void clearExceptions() {
		if (mExceptions != null) {
			mExceptions.clear();
		}
	}
	
	public void removeAll(Collection<Exception> toRemove) {
		if (mExceptions != null) {
			mExceptions.removeAll(toRemove);
		}
	}
	
	public String constructErrorMessage(String summary, String andMore) {
		return constructErrorMessage(mExceptions, summary, andMore);
	}
	
	/**
	 * Returns null when nothing was collected and the single exception unchanged when there is
	 * one. Otherwise it returns a MultipleExceptions that also carries every collected exception
	 * as suppressed.
	 */
	public Exception unwind(String message) {
		if (mExceptions == null || mExceptions.size() == 0) {
			return null;
		}
		if (mExceptions.size() == 1) {
			return mExceptions.get(0);
		}
		MultipleExceptions result = new MultipleExceptions(message, mExceptions);
		for (Exception ex : mExceptions) {
			result.addSuppressed(ex);
		}
		
		return result;
	}
	
	public static <E extends Exception> String constructErrorMessage(List<E> exceptions, String summary, String andMore) {
		if (Utils.isEmpty(exceptions)) {
			return null;
		}
		
		// The summary runs straight into the first message with no separator. Later messages start
		// on a new line.
		final StringBuilder result = new StringBuilder(summary);
		for (int i = 0; i < exceptions.size(); i++) {
			Exception exception = exceptions.get(i);
			if (i > 0) {
				result.append("\n");
			}
			String message = exception.getMessage();
			if (exception instanceof ExceptionWithID) {
				message += " (" + ((ExceptionWithID)exception).getId() + ")";
			}
			result.append(message);
			// The length test runs after appending, so the text can exceed 255 characters. For
			// example, if the first two messages reach 300, andMore follows the second and the
			// rest are dropped. Nothing is added after the last message.
			if (result.length() > 255 && i < exceptions.size() - 1) {
				result.append(andMore);
				break;
			}
		}
		
		return result.toString();
	}
	
	/**
	 * Returns true only when it pushed a new collector, so the caller can tell whether it added an
	 * entry.
	 */
	public static boolean ensureExceptionHandler() {
		ContextExceptionHandler handler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
		if (handler == null) {
			ContextRegistry.getInstance().push(ContextExceptionHandler.class, new ContextExceptionCollector());
			return true;
		}
		return false;
	}
}
