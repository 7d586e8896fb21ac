/*
 * Opens sessions to the activation server and creates activation package builders. Both connect
 * variants first ask LoginProviderUtil for a default login result, turning a LoginException into
 * LoginFailedException. They then pass control to connectInternal, which assembles the client
 * options, opens a ClientCommunication and sends the init request. It then maps the init return
 * code either to an exception or to a new MTextActivationServerImpl. close only sets a flag that
 * makes later connect calls fail, and does not touch servers already returned.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.InsufficientPermissionsException;
import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.activation.ActivationFactory;
import de.dorrevia.mtext.api.activation.ActivationPackageBuilder;
import de.dorrevia.mtext.api.activation.ActivationPackageType;
import de.dorrevia.mtext.api.activation.MTextActivationServer;
import de.dorrevia.mtext.client.MTextFactoryUtil;
import de.dorrevia.mtext.client.impl.server.MTextServerApiOptions;
import de.dorrevia.mtext.client.talker.ClientCommunication;
import de.dorrevia.mtext.client.talker.ClientCommunicationFactory;
import de.dorrevia.mtext.client.talker.ClientTalkerRegistrar;
import de.dorrevia.mtext.clientserver.TaskResultInit;
import de.dorrevia.mtext.clientserver.TaskResultSet;
import de.dorrevia.mtext.loginproviderutil.LoginProviderUtil;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.muser.sso.LoginResult;

import java.io.OutputStream;
import java.util.Properties;

import javax.security.auth.login.LoginException;

public class ActivationFactoryImpl implements ActivationFactory {

	/**
	 * Set by close and checked at the start of connectInternal, so every connect attempt after
	 * close throws MTextException.
	 */
	private boolean mTerminated;
	
	static {
		// Runs once when the class is loaded, so the talker registration happens before any
		// connect call can open a communication.
		ClientTalkerRegistrar.register();
	}
	
	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.api.activation.ActivationFactory#connect(java.lang.String, java.lang.String, java.util.Properties)
	 */
	@Override
	public MTextActivationServer connect(String name, String password, Properties configuration)
			throws IllegalArgumentException, LoginFailedException,
			InsufficientPermissionsException, MTextException {
		// The explicit credentials are validated before any login provider is consulted; what is
		// rejected is decided in MTextFactoryUtil.
		MTextFactoryUtil.checkLogin(name, password);

		LoginResult result;
		try {
			result = LoginProviderUtil.getDefaultLogin(configuration);
		} catch (LoginException e) {
			throw new LoginFailedException(e);
		}
		
		// autoLogin is false here, so the given name and password go into the init request.
		return connectInternal(name, password, false, configuration, result);
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.api.activation.ActivationFactory#connect(java.util.Properties)
	 */
	@Override
	public MTextActivationServer connect(Properties configuration)
			throws IllegalArgumentException, LoginFailedException,
			InsufficientPermissionsException, MTextException {

		LoginResult result;
		try {
			result = LoginProviderUtil.getDefaultLogin(configuration);
		} catch (LoginException e) {
			throw new LoginFailedException(e);
		}
		
		// A user name is looked up only when no login provider result exists; otherwise the name
		// stays null. The password is null in both cases and autoLogin is true.
		String name = null;
		if (result == null) {
			name = LoginProviderUtil.getDefaultUser();
		}
		
		return connectInternal(name, null, true, configuration, result);
	}

	private MTextActivationServer connectInternal(String name, String password, boolean autoLogin,
			Properties configuration, LoginResult loginResult)
			throws IllegalArgumentException, LoginFailedException,
			InsufficientPermissionsException, MTextException {
		if (mTerminated) {
			throw new MTextException("MTextFactory has already been closed.");
		}

		// The options are filled in order: the log name, then the values from the context, then
		// the caller's properties, so the passed properties are applied last.
		MTextServerApiOptions mtxOptions = new MTextServerApiOptions();
		mtxOptions.setLogName("MTextClient");
		mtxOptions.loadFromContext();
		mtxOptions.setProperties(configuration);
		Debug.messageFormated(mtxOptions.toString(), 4);

		ClientCommunication comm = null;

		TaskResultSet results = null;

		// The home folder is created automatically unless the property
		// dorrevia.mtext.technicaluserlogin is true.
		boolean autoCreateHomeFolder = true;
		if (MTextFactoryUtil.isPropertyTrue(configuration, "dorrevia.mtext.technicaluserlogin")) {
			autoCreateHomeFolder = false;
		}
		boolean offline = MTextFactoryUtil.isPropertyTrue(configuration, "dorrevia.env.mtext.internalapi.offline");

		comm = ClientCommunicationFactory.connect(mtxOptions.getInstallerCommOptions(), true);

		// send init and receives response
		results = MTextFactoryUtil.sendInit(comm, name, password, autoLogin, autoCreateHomeFolder, offline);
		// A null result set is treated as a transport failure. A set with no results carries the
		// server's error text instead.
		if (results == null) {
			throw new MTextException("ERROR: Cannot communicate with server. Network error or server is down.");
		}
		if (results.getCount() == 0) {
			throw new MTextException(results.getError());
		}
		
		// The first result is expected to be the init result; any other type fails here with a
		// ClassCastException.
		TaskResultInit initResult = (TaskResultInit) results.getResult(0);
		// Only the return codes 999 and 5000 are treated as failures. Any other value continues to
		// the permission checks.
		switch(initResult.getReturnCode()) {
		case 999:
			/* login failed */
			throw new LoginFailedException();
		case 5000:
			/* server connection failed */
			throw new MTextException(initResult.getError());
		default:
			/* connection is established */
			if (!initResult.getUseServerApi()) {
				throw new InsufficientPermissionsException("Missing permission to use M/TEXT Server API");
			}
			// By default the ControlCenter right is required. If the configuration's Caller entry
			// is an object whose class name, compared as a string, is the BriefcaseEngine class,
			// the Client API right is required instead.
			boolean checkControlCenterRight = true;
			boolean checkClientApi = false;
			if (configuration != null) {
				Object caller = configuration.get("dorrevia.env.mtext.api.Caller");
				if (caller != null && caller.getClass().getName().equals("de.dorrevia.mtext.offline.briefcase.BriefcaseEngine")) {
					checkControlCenterRight = false;
					checkClientApi = true;
				}
			}
			if (checkControlCenterRight && !initResult.getUseControlCenter()) {
				throw new InsufficientPermissionsException("Missing permission to use M/TEXT ControlCenter");
			}
			if (checkClientApi && !initResult.getUseClientApi()) {
				throw new InsufficientPermissionsException("Missing permission to use M/TEXT Client API");
			}
			
			// The server gets the login id from the init result rather than the passed name. The
			// flag loginResult != null tells it whether a login provider result was present.
			MTextActivationServerImpl server = new MTextActivationServerImpl(comm, 
					initResult.getLoginId(), 
					password, 
					initResult, 
					mtxOptions, 
					configuration, 
					loginResult != null,
					autoLogin);
			return server;
		}
	}
	
	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.api.activation.ActivationFactory#close()
	 */
	@Override
	public void close() {
		// This only marks the factory as closed; it closes no communication.
		mTerminated = true;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.api.activation.ActivationFactory#newActivationPackageBuilder(java.lang.String, java.lang.String, de.dorrevia.mtext.api.activation.ActivationPackageType)
	 */
	@Override
	public ActivationPackageBuilder newActivationPackageBuilder(String projectName,
			String version, ActivationPackageType packageType) {
		// This builder collects the finished archive in memory, which is what lets
		// finishActivationPackage return a package.
		return new ActivationPackageBuilderImpl(projectName, version, packageType);
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.api.activation.ActivationFactory#newActivationPackageBuilder(java.io.OutputStream, java.lang.String, java.lang.String, de.dorrevia.mtext.api.activation.ActivationPackageType)
	 */
	@Override
	public ActivationPackageBuilder newActivationPackageBuilder(OutputStream output,
			String projectName, String version, ActivationPackageType packageType) {
		// This builder writes the archive to output, and its finishActivationPackage throws
		// BuilderContentNotAvailableException, so finishStream is the way to finish it.
		return new ActivationPackageBuilderImpl(output, projectName, version, packageType);
	}
	
}
