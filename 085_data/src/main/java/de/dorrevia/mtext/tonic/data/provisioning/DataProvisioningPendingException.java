package de.dorrevia.mtext.tonic.data.provisioning;

/**
 * Signals that the run continues asynchronously rather than failing. The constructors are
 * package-private, so only this package raises it.
 */
public class DataProvisioningPendingException extends DataProvisioningException
{
	/**
	 * A data provisioning operation is going to be executed asynchronously.
	 *
	 * @param name The data provisioning name.
	 * @param message The exception hint.
	 * @param cause of the exception.
	 */
	DataProvisioningPendingException(String name, String message, Throwable cause)
	{
		super(name, message, cause);
	}

	/**
	 * A data provisioning operation is going to be executed asynchronously.
	 *
	 * @param name The data provisioning name.
	 * @param message The exception hint.
	 */
	DataProvisioningPendingException(String name, String message)
	{
		super(name, message);
	}
}
