/*
 * Opens authenticated server connections, either with an explicit name and password or with a
 * default login taken from the configuration, and runs ping and readiness checks. Both connect
 * variants go through connectInternal, which builds options with setupOptions, opens a
 * ClientCommunication, sends an init task and turns the init return code into an exception or a
 * new MTextServerImpl. The two cache fields are handed to every server object this factory
 * creates, so those objects share them. setupOptions logs the option text in full once per JVM and
 * afterwards only when tracing is enabled.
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

public class ServerFactoryImpl extends FactoryImpl implements ServerFactory {

	/**
	 * Passed into each MTextServerImpl built here, so every connection from this factory instance
	 * works on the same resource provider caches.
	 */
	private final ResourceProviderCaches mResourceProviderCaches = new ResourceProviderCaches();
	
	private final UserCaches mUserCaches = new UserCaches();

	
	public MTextServer connect(String name, String password, Properties configuration)
		throws IllegalArgumentException, LoginFailedException, InsufficientPermissionsException, MTextException {
		
		// The credentials are checked before the default login is looked up, so bad input fails
		// without consulting any login provider.
		MTextFactoryUtil.checkLogin(name, password);
		try {
			// The default login is still resolved and passed along, but autoLogin is false; a
			// LoginException from the lookup is rethrown as LoginFailedException.
			return connectInternal(name, password, false, configuration, LoginProviderUtil.getDefaultLogin(configuration));
		} catch (LoginException e) {
			throw new LoginFailedException(e);
		}
	}

	public MTextServer connect(Properties configuration)
		throws IllegalArgumentException, LoginFailedException, InsufficientPermissionsException, MTextException {
		
		LoginResult defaultLogin;
		try {
			defaultLogin = LoginProviderUtil.getDefaultLogin(configuration);
		} catch (LoginException e) {
			throw new LoginFailedException(e);
		}
		// The default user name is used only when no login result exists; otherwise null is
		// passed, and a name is filled in later only for a Windows authentication result.
		String name = defaultLogin == null ?  LoginProviderUtil.getDefaultUser() : null;
		// No password is sent and autoLogin is true, so the server has to accept the login without
		// credentials from the caller.
		return connectInternal(name, null, true, configuration, defaultLogin);
	}
	
	public void ping(Properties properties) throws ClientConfigurationException, MTextCommunicationException {
		MTextOptions mtxOptions = setupOptions(properties);
		// The false flag selects a plain ping, and its return value is discarded; readinessCheck
		// passes true and returns the result.
		MTextFactoryUtil.ping(mtxOptions, false);
	}
	
	public ReadinessCheckResult readinessCheck(Properties properties)
		throws MTextCommunicationException, ClientConfigurationException {
		
		MTextOptions mtxOptions = setupOptions(properties);
		return MTextFactoryUtil.ping(mtxOptions, true);
	}
	
	private MTextServer connectInternal(String name, String password, boolean autoLogin, Properties configuration,
			LoginResult defaultLogin)
			throws IllegalArgumentException, LoginFailedException, InsufficientPermissionsException, MTextException {

		// The inherited termination check runs before any options are built or any connection is
		// opened.
		checkTerminated();
		
		MTextServerApiOptions mtxOptions = setupOptions(configuration);
		CommOptions mtxCommOptions = mtxOptions.getCommOptions();
		
		boolean connectInstaller = false;
		// When this property is true, the connection goes to the installer endpoint instead of the
		// regular communication type.
		if (MTextFactoryUtil.isPropertyTrue(configuration, "dorrevia.mtext.connectactivationserver")) {
			connectInstaller = true;
		}
		
		boolean autoCreateHomeFolder = true;
		// A technical user login turns off home folder auto-creation in the init request.
		if (MTextFactoryUtil.isPropertyTrue(configuration, "dorrevia.mtext.technicaluserlogin")) {
			autoCreateHomeFolder = false;
		}
		
		ClientCommunication comm = null;
		try {
			TaskResultSet results = null;
			
			// The Windows result is reduced to a plain user name and then dropped, so
			// MTextServerImpl later receives false for its default-login flag.
			if (defaultLogin instanceof WindowsAuthLoginResult) {
				name = ((WindowsAuthLoginResult) defaultLogin).getDecryptedUserName();
				defaultLogin = null;
			}
			
			if (connectInstaller) {
				comm = ClientCommunicationFactory.connect(mtxOptions.getInstallerCommOptions(), true);
				results = MTextFactoryUtil.sendInit(comm, name, password, autoLogin, autoCreateHomeFolder,
						isOffline());
			}
			else {
				// Only communication types 5 and 6 open a connection; any other type leaves
				// results null, which leads to the network error below.
				switch (mtxCommOptions.getCommType()) {
					case 5:
					case 6:
						comm = ClientCommunicationFactory.connect(mtxCommOptions, false);
						results = MTextFactoryUtil.sendInit(comm, name, password, autoLogin, autoCreateHomeFolder,
								isOffline());
						break;
				} 
			}
			
			if (results == null)
				throw new MTextException("ERROR: Cannot communicate with server. Network error or server is down.");
			// An empty result set carries the server's error text, which becomes the exception
			// message.
			if (results.getCount() == 0)
				throw new MTextException(results.getError());
			
			TaskResultInit initResult = (TaskResultInit) results.getResult(0);
			MTextServerImpl impl;
			// 999 means failed login and carries no detail, 1001 an invalid home folder, and 5000
			// a general error; any other code counts as success but still needs the server API
			// permission, plus the control center permission when checkusecontrolcenter is true.
			switch (initResult.getReturnCode()) {
				case 999:
					throw new LoginFailedException(); // we do not log this
				case 1001:
					throw new InvalidHomeFolderException(initResult.getError());
				case 5000:
					throw new MTextException(initResult.getError());
				default:
					if (!initResult.getUseServerApi())
						throw new InsufficientPermissionsException("Missing permission to use M/TEXT Server API");
					if (MTextFactoryUtil.isPropertyTrue(configuration, "dorrevia.mtext.checkusecontrolcenter") &&
							!initResult.getUseControlCenter())
						throw new InsufficientPermissionsException("Missing permission to use M/TEXT ControlCenter");
					
					// From here the connection belongs to the new server object together with the
					// options, the configuration and the shared caches.
					impl = new MTextServerImpl(comm, name, password, initResult,
							mtxOptions, configuration, mResourceProviderCaches, defaultLogin != null, autoLogin,
							mUserCaches);
					break;
			}
			
			return impl;
		}
		catch (MTextException e) {
			if (comm != null)
				comm.cleanup();
			throw e;
		}

	}
	
	/**
	 * Static flag, shared across all factory instances, that records whether the options have been
	 * logged yet.
	 */
	private static final AtomicBoolean CONFIG_LOGGED = new AtomicBoolean();
	
	private static MTextServerApiOptions setupOptions(Properties configuration) {
		MTextFactoryUtil.init();
		MTextServerApiOptions mtxOptions = new MTextServerApiOptions();
		mtxOptions.setLogName("MTextClient");
		// Context defaults are loaded first and the caller's properties are applied after them; a
		// null configuration keeps the defaults only.
		mtxOptions.loadFromContext();
		if (configuration != null)
			mtxOptions.setProperties(configuration);
		
		// getAndSet returns false for the first caller only, which logs at level 4; later calls
		// log only when tracing is on, at level 5.
		boolean repeatedLog = CONFIG_LOGGED.getAndSet(true);
		if (!repeatedLog || Debug.isTraceEnabled())
			Debug.messageFormated(mtxOptions.toString(), repeatedLog ? 5 : 4);
		
		return mtxOptions;
	}
	
}
