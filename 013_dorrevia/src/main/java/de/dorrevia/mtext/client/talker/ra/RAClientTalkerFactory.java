package de.dorrevia.mtext.client.talker.ra;

import de.dorrevia.mtext.client.talker.ClientTalker;
import de.dorrevia.mtext.client.talker.ClientTalkerFactory;
import de.dorrevia.mtext.client.talker.ClientTalkerRegistry;
import de.dorrevia.mtext.client.talker.CommOptions;
import de.dorrevia.mtext.client.talker.ServerType;
import de.dorrevia.mtext.client.talker.TalkerOptions;

/**
 * Creates a new instance of a RAClientTalker.
 */
public class RAClientTalkerFactory implements ClientTalkerFactory
{
  /** Register this class at the ClientTalkerRegistry. */
  public static void register() {
    ClientTalkerRegistry.getInstance().register(CommOptions.COMMTYPE_RA, new RAClientTalkerFactory());
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public ClientTalker createTalker(CommOptions commOptions, boolean connectActivationServer) throws Exception
  {
    return new RAClientTalker(
          commOptions.getID(), commOptions.getReader(), commOptions.getWriter(), 
          commOptions.getTalkerOptions(), connectActivationServer);
  }

  @Override
  public TalkerOptions createTalkerOptions(ServerType serverType) {
    // Because no talker options are returned, property-based detection skips this factory. It can
    // only win detection through isPreferred.
    return null;
  }

  @Override
  public boolean isPreferred() {
    // Test, if jakarta.resource.cci.Connection is available. If it is, use it
    // by default. Otherwise, use other default client talkers.
    try {
      // Returns true only if the jakarta CCI API can be loaded. Otherwise another factory becomes
      // the default.
      Class.forName("jakarta.resource.cci.Connection");
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }


} // class RAClientTalkerFactory.
