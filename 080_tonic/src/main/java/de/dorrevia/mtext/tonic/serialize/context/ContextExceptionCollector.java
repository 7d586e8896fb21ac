package de.dorrevia.mtext.tonic.serialize.context;

import de.dorrevia.mtext.tonic.exception.ExceptionWithID;
import de.dorrevia.mtext.tonic.exception.HandleableException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Collects exceptions into a list that is created on first use, so a collector that receives
 * nothing holds no list.
 */
public class ContextExceptionCollector implements ContextExceptionHandler {

	/**
	 * A list of all exceptions, which happened during resource loading.<br/>
	 * Must be cleared after use.
	 */
	protected List<Exception> mExceptions;

	/**
	 * Constructs a new instance of ContextExceptionCollector.
	 */
	public ContextExceptionCollector() {
	}

	/**
	 * Constructs a new instance of ContextExceptionCollector.
	 * 
	 * @param exception
	 *            the list, into which the exceptions are collected.
	 */
	public ContextExceptionCollector(List<Exception> exception) {
		// The given list is kept as is, not copied, so collected exceptions are added to the
		// caller's list.
		mExceptions = exception;
	}

	@Override
	public void handleUncategorizedException(Exception e) {
		if (mExceptions == null) {
			mExceptions = new ArrayList<Exception>();
		}
		mExceptions.add(e);
	}

	/**
	 * @return true, if and only if at least one exception has been collected.
	 */
	public boolean hasExceptions() {
		return mExceptions != null && !mExceptions.isEmpty();
	}

	/**
	 * @return true, if and only if at least one SerializeException occurred, which
	 *         is not non-fatal.
	 */
	public boolean hasFatalErrors() {
		// Only HandleableException can be fatal; collected exceptions of any other type never make
		// this true.
		for (Exception e: getAllExceptions()) {
			if (e instanceof HandleableException && ((HandleableException)e).isFatal()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a list or exceptions, which happened during resource loading.
	 * 
	 * @return a list or exceptions, which happened during resource loading.
	 */
	public Iterable<Exception> getAllExceptions() {
		return mExceptions == null ? Collections.emptyList() : mExceptions;
	}

	/**
	 * Removes all exceptions from list of all exceptions, which occurred.
	 */
	public void clearExceptions() {
		if (mExceptions != null) {
			mExceptions.clear();
		}
	}

	/**
	 * Removes all specified exceptions from list of all exceptions, which occurred.
	 */
	public void removeAll(Collection<Exception> toRemove) {
		if (mExceptions != null) {
			mExceptions.removeAll(toRemove);
		}
	}

	public String constructErrorMessage(String summary, String andMore) {
		return constructErrorMessage(mExceptions, summary, andMore);
	}

	/**
	 * Returns null when nothing was collected and the exception itself when there is one.
	 * Otherwise it returns a MultipleExceptions that also carries each exception as suppressed.
	 */
	public Exception unwind(String message) {
		if (mExceptions == null || mExceptions.size() == 0) {
			return null;
		} else
			if (mExceptions.size() == 1) {
				return mExceptions.get(0);
			} else {
				MultipleExceptions result = new MultipleExceptions(message, mExceptions);
				for (Exception ex: mExceptions) {
					result.addSuppressed(ex);
				}
				return result;
			}
	}

	/**
	 * Generates an error message listing all contained exceptions.
	 * 
	 * @param summary
	 *            is a summarizing message, for the whole list of exceptions. e.g.
	 *            "Errors during (de)serialization".
	 * @param andMore
	 *            is an additional message, which is put at the end of the list, in
	 *            case this list is cropped, because the string got too long. e.g.
	 *            "\nand more..."
	 * 
	 * @return error message listing all contained exceptions.
	 */
	public static <E extends Exception> String constructErrorMessage(List<E> exceptions, String summary,
			String andMore) {

		// An empty list yields null, not the bare summary.
		if (Utils.isEmpty(exceptions)) {
			return null;
		}

		StringBuilder result = new StringBuilder(summary);
		for (int i = 0; i < exceptions.size(); i++) {
			Exception exception = exceptions.get(i);

			if (i > 0) {
				result.append("\n");
			}

			String message = exception.getMessage();
			if (exception instanceof ExceptionWithID) {
				message += " (" + ((ExceptionWithID) exception).getId() + ")";
			}
			result.append(message);

			// The length is checked after appending, so the text can pass 255 by one message plus
			// andMore. E.g. with a short summary and three 150-char messages, the second passes
			// 255, andMore is added and the third is dropped.
			if (result.length() > 255) {
				// andMore is added only when messages remain unlisted.
				if (i < exceptions.size() - 1) {
					result.append(andMore);
				}
				break;
			}
		}

		return result.toString();
	}

	/**
	 * Makes sure, that there is a ContextExceptionHandler pushed in the
	 * ContextRegistry. If there is no ContextExceptionHandler in the
	 * ContextRegistry, it pushes a new ContextExceptionCollector. Must be popped
	 * afterwards by the caller, when return true.
	 * 
	 * @return true, if and only if a new ContextExceptionHandler has been created.
	 *         The new created ContextExceptionHandler must be popped afterwards by
	 *         the caller.
	 */
	public static boolean ensureExceptionHandler() {
		ContextExceptionHandler handler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
		if (handler == null) {
			// True is returned only when the handler is pushed here, so only then may the caller
			// pop it; popping otherwise would remove an outer handler.
			ContextRegistry.getInstance().push(ContextExceptionHandler.class, new ContextExceptionCollector());
			return true;
		} else {
			return false;
		}
	}
}
