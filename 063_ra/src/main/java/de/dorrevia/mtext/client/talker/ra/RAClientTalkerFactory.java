/*
 * Registers the resource-adapter talker with the talker registry under key 6, and builds talkers
 * from the communication options plus the activation-server flag.
 */
package de.dorrevia.mtext.client.talker.ra;

import de.dorrevia.mtext.client.talker.ClientTalker;
import de.dorrevia.mtext.client.talker.ClientTalkerFactory;
import de.dorrevia.mtext.client.talker.ClientTalkerRegistry;
import de.dorrevia.mtext.client.talker.CommOptions;
import de.dorrevia.mtext.client.talker.ServerType;
import de.dorrevia.mtext.client.talker.TalkerOptions;

public class RAClientTalkerFactory implements ClientTalkerFactory
{
	/**
	 * Nothing here calls this, so the registry offers this transport only after some caller runs
	 * it.
	 */
	public static void register()
	{
		ClientTalkerRegistry.getInstance().register(6, new RAClientTalkerFactory());
	}

	public ClientTalker createTalker(CommOptions commOptions, boolean connectActivationServer) throws Exception
    {
		return new RAClientTalker(commOptions.getID(), commOptions.getReader(), commOptions.getWriter(), commOptions.getTalkerOptions(), connectActivationServer);
    }

	public TalkerOptions createTalkerOptions(ServerType serverType)
	{
		// Gives no talker-specific options for any server type.
		return null;
	}

	public boolean isPreferred()
	{
		try
		{
			// Preferred only when the Jakarta Connector API can be loaded; any Exception while
			// loading it yields false.
			Class.forName("jakarta.resource.cci.Connection");
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}

}
