package de.dorrevia.mspell;

/**
 * Main M/SPELL exception.
 *
 */
public class MSpellException extends Exception
{
	/**
	 * Base checked exception of M/SPELL. The constructors take Exception, not Throwable, so an
	 * Error cannot be the cause.
	 */
	private static final long serialVersionUID=-4107499412112403063L;

	/**
	 * Constructs an instance of <code>MSpellException</code> with the specified detail message.
	 * @param message the detail message.
	 */
	public MSpellException(String message)
	{
		super(message);
	}

	/**
	 * Constructs an instance of <code>MSpellException</code> with the specified cause.
	 * @param cause the cause.
	 */
	public MSpellException(Exception cause)
	{
		super(cause);
	}

	/**
	 * Constructs an instance of <code>MSpellException</code> with the specified detail message and cause.
	 * @param message the detail message.
	 * @param cause the cause.
	 */
	public MSpellException(String message,Exception cause)
	{
		super(message,cause);
	}

}
