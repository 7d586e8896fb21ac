package de.dorrevia.mtext.tonic.utils.search;

/**
 * An exception thrown during searching resources. Indicates that a resource was not available.
 */
public class ResourceNotAvailableException extends Exception {
	
	public ResourceNotAvailableException(String messaege) {
		super(messaege);
	}
	
	/**
	 * Keeps the cause, such as the IOException from a failed config load.
	 */
	public ResourceNotAvailableException(String messaege, Throwable t) {
		super(messaege, t);
	}
	
	private static final long serialVersionUID = 1L;
	
}
