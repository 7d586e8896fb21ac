package de.dorrevia.moms.mdo.logging;

import de.dorrevia.moms.mdo.exceptions.ApplicationException;

import java.util.Vector;

/**
 * This class acts as a special wrapper for application exception log items
 */
public class LogItemWrapper extends Vector<ApplicationException> {
	/**
	 * Make compiler warnings for missing serialVersionUID constants stop
	 */
	private static final long serialVersionUID = 2978447218186577615L;

	/**
	 * Error code shared by all items of the wrapping vector data structure
	 * (restricted to only 1 application error code)
	 */
	private int key = -1;

	/**
	 * Creates a log item wrapper for application exception log items sharing
	 * the error code of the given one
	 * 
	 * @param e
	 *            managed application exception log item
	 */
	public LogItemWrapper(ApplicationException e) {
		super();
		add(e);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Vector#add(java.lang.Object)
	 */
	@Override
	public boolean add(ApplicationException e) {
		// Null items are rejected and the vector is left unchanged.
		if (e == null) {
			return false;
		}
		// The first accepted item fixes the wrapper's error code. Items with any other code are
		// then refused with false.
		if (key == -1) {
			key = e.getErrorCode();
		} else if (key != e.getErrorCode()) {
			return false;
		}
		super.add(e);
		return true;
	}
}
