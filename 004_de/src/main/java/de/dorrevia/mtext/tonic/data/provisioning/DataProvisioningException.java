/*
 * A data exception that also carries the name of the provisioning involved.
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
        // Name "orders" with message "timeout" gives the class name followed by "(orders)
        // timeout".
        return getClass().getName() + "(" + mName + ") " + getMessage();
    }
}
