/*
 * Reports a value outside its bounds; all three numbers print as doubles, e.g. "Number of Copies
 * (0.0) is out of range 1.0,99.0".
 */
package de.dorrevia.mtext.fop.render;

import org.apache.fop.render.intermediate.IFException;

public class OutOfRangeException extends IFException {

	private static final long serialVersionUID = -6408302328938078255L;

	double min, max, value;

	public OutOfRangeException(String message, double value, double min, double max) {
		super(message + " (" + value + ") is out of range " + min + "," + max, null);
		this.value = value;
		this.min = min;
		this.max = max;
	}
}
