package de.dorrevia.moms.client.ocl.converter;

/**
 * Raised for invalid page operations: an alias already used by another type, an unknown status, or
 * switching off an undefined replace.
 */
public class PageOpManipulationException 
	extends Exception
{
	/** id for serialization */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public PageOpManipulationException() {
		super();
	}

	/**
	 * Constructor
	 * @param aMessage detail message
	 */
	public PageOpManipulationException(final String aMessage) {
		super(aMessage);
	}

	/**
	 * Constructor
	 * @param aCause underlying cause
	 */
	public PageOpManipulationException(final Throwable aCause) {
		super(aCause);
	}

	/**
	 * Constructor
	 * @param aMessage detail message
	 * @param aCause underlying cause
	 */
	public PageOpManipulationException(final String aMessage, final Throwable aCause) {
		super(aMessage, aCause);
	}
}
