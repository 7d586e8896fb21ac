/*
 * Connects to an activation server with the internal API enabled: it marks the connection
 * properties, delegates to the public MTextFactory and casts the result. Loading the class
 * registers the client talkers first, and a static flag set by close makes every later connect
 * call fail.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.api.InsufficientPermissionsException;
import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.client.talker.ClientTalkerRegistrar;

import java.util.Properties;

public class MTextFactory
{
  static
  {
    // Runs once when the class loads, before any connect call can run.
    ClientTalkerRegistrar.register();
  }

  /**
   * Static, so one close on any instance blocks connects for the whole class.
   */
  private static boolean mTerminated = false;

  public static final String INIT_INTERNAL_API = "dorrevia.env.mtext.internalapi.activation";

  public static final String IS_OFFLINE = "dorrevia.env.mtext.internalapi.offline";
  
  public static MTextActivationServer connect(String pUser,
                                              String pPassword,
                                              Properties pProperties)
    throws IllegalArgumentException, LoginFailedException,
           InsufficientPermissionsException, MTextException
  {
    if (mTerminated)
      throw new MTextException("MTextFactory has already been closed.");

    if (pProperties == null)
    {
      pProperties = new Properties();
    }
    // An explicit value from the caller, even false, is kept; only a missing key becomes true, and
    // the caller's Properties object itself is modified.
    if (!pProperties.containsKey(INIT_INTERNAL_API))
    {
      pProperties.setProperty(INIT_INTERNAL_API, Boolean.TRUE.toString());
    }
    // Throws ClassCastException if the public factory returns a server that does not implement
    // this interface.
    return (MTextActivationServer) de.dorrevia.mtext.api.activation.MTextFactory.connect(pUser,
                                                            pPassword,
                                                            pProperties);
  }

  public static MTextActivationServer connect(Properties pProperties)
    throws IllegalArgumentException, LoginFailedException,
           InsufficientPermissionsException, MTextException
  {
    if (mTerminated)
      throw new MTextException("MTextFactory has already been closed.");

    if (pProperties == null)
    {
      pProperties = new Properties();
    }

    if (!pProperties.containsKey(INIT_INTERNAL_API))
    {
      pProperties.setProperty(INIT_INTERNAL_API, Boolean.TRUE.toString());
    }

    return (MTextActivationServer)
      de.dorrevia.mtext.api.activation.MTextFactory.connect(pProperties);
  }

  public void close()
  {
    mTerminated = true;
  }

}
