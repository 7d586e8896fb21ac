/*
 * Registry context carrying the output destination that SystemScriptable copies into its
 * Destination property at construction; without it "preview" is used.
 */
package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.serialize.context.Context;

public class SystemScriptableDestinationContext implements Context
{
    private String mDestination;

    public SystemScriptableDestinationContext(String destination)
    {
        this.mDestination = destination;
    }

    public String getDestination()
    {
        return this.mDestination;
    }
}
