package de.dorrevia.mtext.api.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registry for client instances.
 */
public class MTextClientRegistry {

    // ~ Static fields/initializers =============================================
    /**
     * List of registered client instances.
     */
    private static List<MTextClient> CLIENT_REGISTRY =
        Collections.synchronizedList(new ArrayList<MTextClient>());
    
    // ~ Methods ================================================================
    /**
     * Register a client instance.
     * 
     * @param client The client instance to be registered
     */
    public static void register(MTextClient client) { CLIENT_REGISTRY.add(client); }

    /**
     * Unregister a client instance.
     * 
     * @param client The client instance to be unregistered
     */
    public static void unregister(MTextClient client) { CLIENT_REGISTRY.remove(client); }
    
    /**
     * Test if the client instance is the last remaining client instance.
     * 
     * @param client The client instance to be tested
     * @return <code>true</code> if the client instance is the last remaining client
     *         instance
     */
    public static boolean isLast(MTextClient client) {
        // An empty registry gives false. A client registered twice takes two entries, and
        // unregister removes one entry per call, so the client counts as last only once a single
        // entry remains.
        synchronized (CLIENT_REGISTRY) {
            if (CLIENT_REGISTRY.size() == 1 && CLIENT_REGISTRY.get(0).equals(client)) {
                return true;
            }
        }
        return false;
    }

}
