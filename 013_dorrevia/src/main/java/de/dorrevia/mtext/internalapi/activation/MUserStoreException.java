package de.dorrevia.mtext.internalapi.activation;

/**
 * Exception to indicate an internal store error occured. This exception may be
 * advisable if the store can sustaining errors on backend.
 */
public class MUserStoreException extends MUserRuntimeException
{
	/**
	 * This exception may be advisable if the store can sustaining errors on
	 * backend.
	 * 
	 * @param error - the error message.
	 */
	public MUserStoreException(String error)
	{
		// Checked exception; a store that fails on its backend reports it to the caller through
		// this type.
		super(error);
	}
}
