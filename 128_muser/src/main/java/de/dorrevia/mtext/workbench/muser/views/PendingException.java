/*
 * Checked exception with no message or cause, created only through its no-argument constructor.
 */
package de.dorrevia.mtext.workbench.muser.views;

public class PendingException extends Exception 
{

	public PendingException() 
	{
		super();
	}

}
