/*
 * Keeps MTextClient instances in one static synchronized list, filled by register and shrunk by
 * unregister, so isLast can tell whether a client is the only one left.
 */
package de.dorrevia.mtext.api.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MTextClientRegistry
{
    private static List<MTextClient> CLIENT_REGISTRY = 
        Collections.synchronizedList(new ArrayList<MTextClient>());
    
    public static void register(MTextClient client)
    {
        CLIENT_REGISTRY.add(client);
    }
    
    public static void unregister(MTextClient client)
    {
        CLIENT_REGISTRY.remove(client);
    }
    
    public static boolean isLast(MTextClient client)
    {
        // Locking the list keeps size and get consistent against concurrent changes; a client
        // registered twice gives size 2, so it is not last.
        synchronized (CLIENT_REGISTRY)
        {
            if (CLIENT_REGISTRY.size() == 1
                    && CLIENT_REGISTRY.get(0).equals(client))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }
}
