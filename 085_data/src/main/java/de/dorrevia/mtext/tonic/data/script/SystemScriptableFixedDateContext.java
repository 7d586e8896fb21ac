/*
 * Registry context carrying the date that SystemScriptable copies into its FixedDate property at
 * construction; without it no FixedDate property exists.
 */
package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.serialize.context.Context;

import java.util.Date;

public class SystemScriptableFixedDateContext implements Context
{
    private Date mFixedDate;

    public SystemScriptableFixedDateContext(Date fixedDate)
    {
        this.mFixedDate = fixedDate;
    }

    public Date getFixedDate()
    {
        return this.mFixedDate;
    }
}
