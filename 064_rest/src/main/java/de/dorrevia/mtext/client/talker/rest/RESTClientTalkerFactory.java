/*
 * Creates REST talkers and their options for the client talker registry. register() adds a single
 * factory under key 5, and the private constructor means only register() makes one. Each created
 * talker receives its id, reader, writer and talker options from the given CommOptions.
 */
package de.dorrevia.mtext.client.talker.rest;

import de.dorrevia.mtext.client.talker.ClientTalker;
import de.dorrevia.mtext.client.talker.ClientTalkerFactory;
import de.dorrevia.mtext.client.talker.ClientTalkerRegistry;
import de.dorrevia.mtext.client.talker.CommOptions;
import de.dorrevia.mtext.client.talker.ServerType;
import de.dorrevia.mtext.client.talker.TalkerOptions;

public class RESTClientTalkerFactory implements ClientTalkerFactory {
  private RESTClientTalkerFactory() {
  }

  public static void register() {
    ClientTalkerRegistry.getInstance().register(5, new RESTClientTalkerFactory());
  }

  @Override
  public ClientTalker createTalker(final CommOptions commOptions, boolean connectActivationServer) throws Exception {
    return new RESTClientTalker(commOptions.getID(), commOptions.getReader(), commOptions.getWriter(),
        commOptions.getTalkerOptions(), connectActivationServer);
  }

  @Override
  public TalkerOptions createTalkerOptions(final ServerType serverType) {
    return new RESTTalkerOptions(serverType);
  }
}
