/*
 * Unchecked client exception whose three constructors only forward no arguments, a message, or a
 * message with cause to MTextRuntimeException.
 */
package de.dorrevia.mtext.api.client;

import de.dorrevia.mtext.api.MTextRuntimeException;

public class MTextClientRuntimeException
    extends MTextRuntimeException
{
    public MTextClientRuntimeException ()
    {
        super();
    }

    public MTextClientRuntimeException (String msg)
    {
        super(msg);
    }

    public MTextClientRuntimeException (String msg, Throwable reason)
    {
        super (msg, reason);
    }

}
