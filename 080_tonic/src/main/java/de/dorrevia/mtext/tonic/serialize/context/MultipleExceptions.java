package de.dorrevia.mtext.tonic.serialize.context;

import java.util.ArrayList;
import java.util.List;

public class MultipleExceptions extends Exception {

	// The collected exceptions.
	private final List<Exception> mExceptions;

	/**
	 * Constructs a new MultipleExceptions.
	 *
	 */
	public <E extends Exception> MultipleExceptions(String message, List<E> exceptions) {
		super(message);
		// Copied, so later changes to the caller's list, such as clearExceptions, leave getReasons
		// unchanged.
		mExceptions = new ArrayList<Exception>(exceptions);
	}

	/** Returns all collected exceptions at once.
	 *
	 * @return the list of collected exceptions.
	 */
	public Iterable<Exception> getReasons() {
		return mExceptions;
	}
}
