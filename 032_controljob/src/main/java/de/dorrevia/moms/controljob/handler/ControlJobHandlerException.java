/*
 * Checked exception that ControlJobHandler throws for missing sheets or pages, occupied page slots
 * and failed splits.
 */
package de.dorrevia.moms.controljob.handler;

public class ControlJobHandlerException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public ControlJobHandlerException(String message) {
		super(message);		
	}
	
	public ControlJobHandlerException(Throwable cause) {
		super(cause);
	}	
	
	public ControlJobHandlerException(String message, Throwable cause) {
		super(message, cause);		
	}
}
