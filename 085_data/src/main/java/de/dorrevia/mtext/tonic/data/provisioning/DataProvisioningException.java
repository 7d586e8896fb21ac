/*
 * Data error carrying the name of the provisioning it concerns; toString shows the class name,
 * that name in parentheses and the message, e.g. ...DataProvisioningException(orders) timeout.
 */
package de.dorrevia.mtext.tonic.data.provisioning;

import de.dorrevia.mtext.tonic.data.DataException;

public class DataProvisioningException extends DataException
{
	private final String mName;

	public DataProvisioningException(String name, String message)
	{
		super(message);
		mName = name;
	}

	public DataProvisioningException(String name, String message, Throwable cause)
	{
		super(message, cause);
		mName = name;
	}

	public String getName()
	{
		return mName;
	}

	@Override
	public String toString()
	{
		return getClass().getName() + "(" + mName + ") " + getMessage();
	}
}
