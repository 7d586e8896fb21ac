package de.dorrevia.mspell;

/**
 * Exception that indicates that the dictionary for the requested
 * locale was not found.
 *
 */
public class DictionaryNotFoundException extends MSpellException
{
	/**
	 * Fixed so serialized instances stay compatible. As a subclass of MSpellException, catching
	 * MSpellException catches this too.
	 */
	private static final long serialVersionUID=6443765816611758322L;

	/**
	 * Constructs an instance of <code>DictionaryNotFoundException</code> with the specified detail message.
	 * @param message the detail message.
	 */
	public DictionaryNotFoundException(String message)
	{
		super(message);
	}

	/**
	 * Constructs an instance of <code>DictionaryNotFoundException</code> with the specified cause.
	 * @param cause the cause.
	 */
	public DictionaryNotFoundException(Exception cause)
	{
		super(cause);
	}

	/**
	 * Constructs an instance of <code>DictionaryNotFoundException</code> with the specified detail message and cause.
	 * @param message the detail message.
	 * @param cause the cause.
	 */
	public DictionaryNotFoundException(String message,Exception cause)
	{
		super(message,cause);
	}

}
