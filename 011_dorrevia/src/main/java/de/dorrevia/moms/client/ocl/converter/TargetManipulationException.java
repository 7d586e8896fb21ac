package de.dorrevia.moms.client.ocl.converter;

/**
 * <p>Exception thrown if something goes wrong during target manipulation.
 *
 */
public class TargetManipulationException extends Exception {
	
	/**
	 * Fixed so the serialized form stays compatible while the class has no extra fields.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @see Exception#Exception()
	 */
	public TargetManipulationException() {
		// A checked exception, so every caller of the handling methods must catch or declare it.
		super();
	}

	/**
	 * @param message for an exception.
	 * 
	 * @see Exception#Exception(String)
	 */
	public TargetManipulationException(String message) {
		super(message);
	}

	/**
	 * @param cause of an exception.
	 * 
	 * @see Exception#Exception(Throwable)
	 */
	public TargetManipulationException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * @param message for an exception.
	 * @param cause of an exception.
	 * 
	 * @see Exception#Exception(String, Throwable)
	 */
	public TargetManipulationException(String message, Throwable cause) {
		super(message, cause);
	}

}
