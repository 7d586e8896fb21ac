/*
 * Checked client exception whose four constructors only forward to MTextException: no arguments, a
 * message, a message with one cause, or a message with a collection of causes.
 */
package de.dorrevia.mtext.api.client;

import de.dorrevia.mtext.api.MTextException;

import java.util.Collection;

public class MTextClientException
    extends MTextException
{
    public MTextClientException ()
    {
        super ();
    }
    
    public MTextClientException (String msg)
    {
        super (msg);
    }

    public MTextClientException (String msg, Throwable reason)
    {
        super (msg, reason);
    }
    public MTextClientException (String msg, Collection reasons)
    {
        super (msg, reasons);
    }

    
}
