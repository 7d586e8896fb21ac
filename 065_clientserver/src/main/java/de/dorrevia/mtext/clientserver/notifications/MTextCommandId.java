/*
 * Defines two further CommandId constants, ids 2 and 13; the private constructor keeps other code
 * from making more instances, and MTextNotificationClient compares incoming ids against these.
 */
package de.dorrevia.mtext.clientserver.notifications;

import de.dorrevia.notifications.api.CommandId;

/**
 * Adds additional commansId constants valid for MText.
 */
public class MTextCommandId extends CommandId
{
    private static final int ID_MTEXTSTATISTICS = 2;
    private static final int ID_REFRESHPACKHEADERCACHE = 13;
    
    private MTextCommandId(int id)
    {
        super(id);
    }
    
    public static final CommandId MTEXTSTATISTICS = new MTextCommandId(ID_MTEXTSTATISTICS);
    public static final CommandId REFRESHPACKHEADERCACHE = new MTextCommandId(ID_REFRESHPACKHEADERCACHE);
}
