/*
 * Reuses the server factory's login and swaps only the session object. The override of
 * newMTextServer builds an MTextClientImpl from the same arguments. Both connect overloads cast
 * super's result to MTextClientImpl, which holds as long as super builds its session through that
 * method. Turning a context into properties is passed straight to MTextOptions.
 */
package de.dorrevia.mtext.client.impl.client;

import de.dorrevia.mtext.api.InsufficientPermissionsException;
import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.client.ClientFactory;
import de.dorrevia.mtext.client.MTextOptions;
import de.dorrevia.mtext.client.impl.server.MTextServerApiOptions;
import de.dorrevia.mtext.client.impl.server.MTextServerImpl;
import de.dorrevia.mtext.client.impl.server.ResourceProviderCaches;
import de.dorrevia.mtext.client.impl.server.ServerFactoryImpl;
import de.dorrevia.mtext.client.impl.server.UserCaches;
import de.dorrevia.mtext.client.talker.ClientCommunication;
import de.dorrevia.mtext.clientserver.TaskResultInit;
import de.dorrevia.util.context.Context;

import java.util.Properties;

/**
 * The interactive client's factory: logs in as the server client does and hands out
 * {@link MTextClientImpl} sessions, whose documents open in the desktop editor.
 */
public class ClientFactoryImpl extends ServerFactoryImpl implements ClientFactory
{
	@Override
	public MTextClientImpl connect( String name, String password, Properties configuration )
			throws IllegalArgumentException, LoginFailedException, InsufficientPermissionsException, MTextException
	{
		// If super.connect returned a server that newMTextServer below did not build, this cast
		// would throw ClassCastException.
		return (MTextClientImpl) super.connect( name, password, configuration );
	}

	@Override
	public MTextClientImpl connect( Properties configuration )
			throws IllegalArgumentException, LoginFailedException, InsufficientPermissionsException, MTextException
	{
		return (MTextClientImpl) super.connect( configuration );
	}

	@Override
	protected MTextServerImpl newMTextServer( ClientCommunication comm, String name, String password,
			TaskResultInit initResult, MTextServerApiOptions mtxOptions, Properties configuration,
			ResourceProviderCaches caches, boolean usingSSO, boolean autoLogin, UserCaches userCaches )
	{
		// Every argument, including the SSO and auto-login flags and both caches, is passed
		// through unchanged.
		return new MTextClientImpl( comm, name, password, initResult, mtxOptions, configuration,
				caches, usingSSO, autoLogin, userCaches );
	}

	public Properties getPropertiesFromContext( Context context )
	{
		return MTextOptions.getPropertiesFromContext( context );
	}

	public Properties getPropertiesFromContext( Context context, String[] sectionPath )
	{
		// This delegates unchanged; what sectionPath selects is decided by MTextOptions.
		return MTextOptions.getPropertiesFromContext( context, sectionPath );
	}
}
