/*
 * Creates RESTClientTalker instances and their REST-specific options for the talker registry,
 * where register adds one factory under the key 5.
 */
package de.dorrevia.mtext.client.talker.rest;

import de.dorrevia.mtext.client.talker.ClientTalker;
import de.dorrevia.mtext.client.talker.ClientTalkerFactory;
import de.dorrevia.mtext.client.talker.ClientTalkerRegistry;
import de.dorrevia.mtext.client.talker.CommOptions;
import de.dorrevia.mtext.client.talker.ServerType;
import de.dorrevia.mtext.client.talker.TalkerOptions;

public class RESTClientTalkerFactory implements ClientTalkerFactory {

    /**
     * The constructor is private, so this method is the only way an instance reaches the registry.
     */
    public static void register() {
        ClientTalkerRegistry.getInstance().register(5, new RESTClientTalkerFactory());
    }

    private RESTClientTalkerFactory() {
    }

    @Override
    public ClientTalker createTalker(CommOptions commOptions, boolean connectActivationServer) throws Exception {
        return new RESTClientTalker(commOptions.getID(), commOptions.getReader(), commOptions.getWriter(), commOptions.getTalkerOptions(), connectActivationServer);
    }

    @Override
    public TalkerOptions createTalkerOptions(ServerType serverType) {
        return new RESTTalkerOptions(serverType);
    }
}
