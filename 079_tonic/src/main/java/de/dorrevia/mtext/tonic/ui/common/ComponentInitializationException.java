/*
 * Checked exception that carries only a message, raised when setting up a component fails.
 */
package de.dorrevia.mtext.tonic.ui.common;

public class ComponentInitializationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ComponentInitializationException(String message) {
		super(message);
	}
}
