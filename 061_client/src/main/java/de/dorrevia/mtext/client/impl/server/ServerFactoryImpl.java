/*
 * Opens server sessions from a configuration Properties object. Both connect variants first
 * resolve a default login through LoginProviderUtil, then hand off to connectInternal. It loads
 * options, opens a ClientCommunication, sends the init request and maps the init result's return
 * code and permission flags to exceptions. It then wraps the open connection in an MTextServerImpl
 * built by the overridable newMTextServer. ping and readinessCheck share setupOptions but only
 * call MTextFactoryUtil.ping. Sessions created by one factory instance all receive the same
 * ResourceProviderCaches and UserCaches objects.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.ClientConfigurationException;
import de.dorrevia.mtext.api.InsufficientPermissionsException;
import de.dorrevia.mtext.api.InvalidHomeFolderException;
import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.ReadinessCheckResult;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.api.server.ServerFactory;
import de.dorrevia.mtext.client.FactoryImpl;
import de.dorrevia.mtext.client.MTextFactoryUtil;
import de.dorrevia.mtext.client.MTextOptions;
import de.dorrevia.mtext.client.WindowsAuthLoginResult;
import de.dorrevia.mtext.client.talker.ClientCommunication;
import de.dorrevia.mtext.client.talker.ClientCommunicationFactory;
import de.dorrevia.mtext.client.talker.CommOptions;
import de.dorrevia.mtext.clientserver.TaskResultInit;
import de.dorrevia.mtext.clientserver.TaskResultSet;
import de.dorrevia.mtext.loginproviderutil.LoginProviderUtil;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.muser.sso.LoginResult;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.security.auth.login.LoginException;

public class ServerFactoryImpl extends FactoryImpl implements ServerFactory
{
	/**
	 * Passed to every MTextServerImpl this factory creates, so its sessions share one set of
	 * resource provider caches.
	 */
	private final ResourceProviderCaches mResourceProviderCaches = new ResourceProviderCaches();

	/**
	 * Shared the same way as the resource provider caches: one instance for all sessions of this
	 * factory.
	 */
	private final UserCaches mUserCaches = new UserCaches();

	public MTextServer connect( String name, String password, Properties configuration ) throws IllegalArgumentException,
			LoginFailedException, InsufficientPermissionsException, MTextException
	{
		// The explicit credentials are checked before any login provider is consulted.
		MTextFactoryUtil.checkLogin( name, password );
		try
		{
			LoginResult defaultLogin = LoginProviderUtil.getDefaultLogin( configuration );
			return connectInternal( name, password, false, configuration, defaultLogin );
		}
		catch (LoginException e)
		{
			// A LoginException from the provider lookup surfaces to callers as
			// LoginFailedException.
			throw new LoginFailedException( e );
		}
	}

	public MTextServer connect( Properties configuration ) throws IllegalArgumentException,
			LoginFailedException, InsufficientPermissionsException, MTextException
	{
		LoginResult defaultLogin;

		try 
		{
			defaultLogin = LoginProviderUtil.getDefaultLogin( configuration );
		}
		catch (LoginException e)
		{
			throw new LoginFailedException( e );
		}
		
		// The default user name is used only when no default login result exists. Otherwise the
		// name stays null, and the password is always null with autoLogin set to true.
		String name = defaultLogin == null ? LoginProviderUtil.getDefaultUser() : null;
		return connectInternal( name, null, true, configuration, defaultLogin);
	}

	public void ping( Properties configuration ) throws ClientConfigurationException,
			MTextCommunicationException
	{
		MTextOptions mtxOptions = setupOptions( configuration );
		// The same ping call as readinessCheck, but with false and its result discarded.
		MTextFactoryUtil.ping( mtxOptions, false );
	}

	public ReadinessCheckResult readinessCheck( Properties configuration ) throws MTextCommunicationException,
			ClientConfigurationException
	{
		MTextOptions mtxOptions = setupOptions( configuration );
		return MTextFactoryUtil.ping( mtxOptions, true );
	}

	private MTextServer connectInternal( String name, String password, boolean autoLogin,
			Properties configuration, LoginResult defaultLogin ) throws IllegalArgumentException,
			LoginFailedException, InsufficientPermissionsException, MTextException
	{
		// Fails before any options are loaded or any connection is opened.
		checkTerminated();
		MTextServerApiOptions mtxOptions = setupOptions( configuration );
		CommOptions mtxCommOptions = mtxOptions.getCommOptions();
		boolean connectInstaller = false;
		if (MTextFactoryUtil.isPropertyTrue( configuration, "dorrevia.mtext.connectactivationserver" ))
		{
			connectInstaller = true;
		}
		// A technical user login disables automatic creation of the home folder in the init
		// request.
		boolean autoCreateHomeFolder = true;
		if (MTextFactoryUtil.isPropertyTrue( configuration, "dorrevia.mtext.technicaluserlogin" ))
		{
			autoCreateHomeFolder = false;
		}
		MTextServerImpl impl;
		ClientCommunication comm = null;
		try
		{
			TaskResultSet results = null;
			// A Windows authentication result only supplies the user name. Clearing defaultLogin
			// makes the usingSSO argument passed to newMTextServer false.
			if (defaultLogin instanceof WindowsAuthLoginResult)
			{
				name = ((WindowsAuthLoginResult) defaultLogin).getDecryptedUserName();
				defaultLogin = null;
			}
			if (connectInstaller)
			{
				comm = ClientCommunicationFactory.connect( mtxOptions.getInstallerCommOptions(), true );
				results = MTextFactoryUtil.sendInit( comm, name, password, autoLogin, autoCreateHomeFolder, isOffline() );
			}
			else
			{
				// Only comm types 5 and 6 open a connection. Any other type leaves results null,
				// so the check below throws the network error.
				switch (mtxCommOptions.getCommType())
				{
					case 5:
					case 6:
						comm = ClientCommunicationFactory.connect( mtxCommOptions, false );
						results = MTextFactoryUtil.sendInit( comm, name, password, autoLogin, autoCreateHomeFolder, isOffline() );
						break;
				}
			}
			if (results == null)
				throw new MTextException( "ERROR: Cannot communicate with server. Network error or server is down." );
			// An empty result set carries its error text in the set itself rather than in an init
			// result.
			if (results.getCount() == 0)
				throw new MTextException( results.getError() );
			TaskResultInit initResult = (TaskResultInit) results.getResult( 0 );
			// Return codes not listed here fall through to the permission checks.
			switch (initResult.getReturnCode())
			{
			case 999:
				throw new LoginFailedException( );
			case 1001:
				throw new InvalidHomeFolderException( initResult.getError( ));
			case 5000:
				throw new MTextException( initResult.getError( ));
			}
			if (!initResult.getUseServerApi())
				throw new InsufficientPermissionsException( "Missing permission to use M/TEXT Server API" );
			// The ControlCenter permission is enforced only when the configuration property asks
			// for it.
			if (MTextFactoryUtil.isPropertyTrue(configuration, "dorrevia.mtext.checkusecontrolcenter") &&
				!initResult.getUseControlCenter())
				throw new InsufficientPermissionsException( "Missing permission to use M/TEXT ControlCenter" );
			impl = newMTextServer( comm, name, password, initResult, mtxOptions, configuration,
					mResourceProviderCaches, defaultLogin != null, autoLogin, mUserCaches );
		}
		catch (MTextException e)
		{
			// The connection is released on an MTextException only if one was opened; comm is
			// still null when no comm type matched.
			if (comm != null)
				comm.cleanup();
			throw e;
		}
		return impl;
	}

	/**
	 * Creates the session of a successful login; the interactive client's factory creates its own.
	 */
	protected MTextServerImpl newMTextServer( ClientCommunication comm, String name, String password,
			TaskResultInit initResult, MTextServerApiOptions mtxOptions, Properties configuration,
			ResourceProviderCaches caches, boolean usingSSO, boolean autoLogin, UserCaches userCaches )
	{
		return new MTextServerImpl( comm, name, password, initResult, mtxOptions, configuration,
				caches, usingSSO, autoLogin, userCaches );
	}

	/**
	 * Static, so it is shared by all factory instances. The first setupOptions call logs the
	 * options at level 4, and later calls log at level 5 only when tracing is enabled.
	 */
	private final static AtomicBoolean CONFIG_LOGGED = new AtomicBoolean();
	
	private static MTextServerApiOptions setupOptions( Properties configuration )
	{
		MTextFactoryUtil.init();
		MTextServerApiOptions mtxOptions = new MTextServerApiOptions();
		mtxOptions.setLogName( "MTextClient" );
		mtxOptions.loadFromContext();
		// Configuration properties are applied after loadFromContext. A null configuration leaves
		// only the context values.
		if (configuration != null)
			mtxOptions.setProperties( configuration );
		boolean repeatedLog = CONFIG_LOGGED.getAndSet( true );
		if (!repeatedLog || Debug.isTraceEnabled())
		{
			Debug.messageFormated( mtxOptions.toString(), repeatedLog ? 5 : 4 );
		}
		return mtxOptions;
	}
}
