/*
 * Finds which login provider class the configuration names, creates it by reflection and runs its
 * login, or takes a result handed in through a Properties map. getLoginProviderClassName reads a
 * LoginProvider key from the default context. getDefaultLoginProvider installs the JAAS
 * configuration from that same context before it loads the class. getDefaultLogin chains these two
 * and turns a missing result into an exception. The Properties helpers store either a class name
 * or an object, which getDefaultLogin(Properties) checks in that order.
 */
package de.dorrevia.mtext.loginproviderutil;

import de.dorrevia.mtext.api.ClientConfigurationException;
import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.DefaultContextFactory;
import de.dorrevia.mtext.util.security.Security;
import de.dorrevia.mtext.util.security.SerieMJAASConfiguration;
import de.dorrevia.muser.sso.LoginProvider;
import de.dorrevia.muser.sso.LoginResult;
import de.dorrevia.muser.sso.MUserResolvingLoginProvider;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;

import java.util.Properties;

import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginException;

/**
 * Utility methods for login providers
 * 
 */
public class LoginProviderUtil {
	public static final String LOGIN_PROVIDER_OBJ = "LoginProviderObj";
	public static final String LOGIN_PROVIDER = "LoginProvider";

	/**
	 * Changes the given map in place, or makes a new one when it is null. A null or empty class
	 * name leaves any existing LoginProvider entry untouched.
	 */
	public static Properties getLoginProviderProps(Properties props, String loginProviderClassName) {
		if (props == null)
			props = new Properties();
		if (!StringUtilities.isEmpty(loginProviderClassName))
			props.put(LOGIN_PROVIDER, loginProviderClassName);
		return props;
	}

	public static Properties getLoginProviderProps(Properties props) {
		// If the mtextCS lookup finds nothing or finds "NONE", the map keeps whatever
		// LoginProvider entry it already had.
		return getLoginProviderProps(props, getLoginProviderClassName(LoginProviderType.mtextCS));
	}

	public static Properties getLoginProviderProps() {
		return getLoginProviderProps(null);
	}

	/**
	 * Builds a fresh map on each call. Properties is a Hashtable, so a null object makes put throw
	 * NullPointerException.
	 */
	public static Properties getLoginProviderObjProps(Object loginProviderObj) {
		Properties props = new Properties();
		props.put(LOGIN_PROVIDER_OBJ, loginProviderObj);
		return props;
	}

	public enum LoginProviderType {
		mtextCS, offlineClient, tonicServlet, integrationAdapter
	}

	/**
	 * Determines the configured login provider class name for the given login
	 * type. Returns null if it is configured as "NONE" or the configuration
	 * cannot be loaded.
	 * 
	 */
	public static String getLoginProviderClassName(LoginProviderType loginType) {
		String providerClass = null;
		try {
			Context context = DefaultContextFactory.getInstance();
			String opt = null;
			// Only tonicServlet and integrationAdapter have a section of their own to check first.
			// mtextCS and offlineClient go straight to the shared chain below.
			switch (loginType) {
			case tonicServlet:
				opt = context.getString(new String[] { "TONIC" }, LOGIN_PROVIDER, null);
				break;
			case integrationAdapter:
				opt = context.getString(new String[] { "IntegrationAdapter" }, LOGIN_PROVIDER, null);
				break;
			default:
				break;
			}
			// Falls back to MTEXT/CS, or to MTEXT/CS/Offline for the offline client, and then to
			// SerieM with "" as the default. For example, a tonicServlet lookup with no TONIC,
			// MTEXT/CS or SerieM entry ends with "" and not null.
			if (opt == null) {
				String[] sections;
				if (loginType == LoginProviderType.offlineClient)
					sections = new String[] { "MTEXT", "CS", "Offline" };
				else
					sections = new String[] { "MTEXT", "CS" };
				opt = context.getString(sections, LOGIN_PROVIDER, null);
				if (opt == null)
					opt = context.getString(new String[] { "SerieM" }, LOGIN_PROVIDER, "");
			}

			providerClass = opt;
			// Only "NONE", in any letter case, becomes null here. An empty string from the SerieM
			// default passes through, so callers test the result with StringUtilities.isEmpty.
			if (providerClass == null)
				providerClass = null;
			else if ("NONE".equalsIgnoreCase(providerClass))
				providerClass = null;
		} catch (ContextException cfie) {
			// A context failure is logged and becomes null, so callers treat it the same as "no
			// provider configured".
			Debug.message("Unable to load default options.", 2);
			providerClass = null;
		}

		return providerClass;
	}

	public static MUserResolvingLoginProvider getDefaultResolvingLoginProvider(String providerClass)
			throws ClientConfigurationException {
		// A provider that exists but does not implement MUserResolvingLoginProvider counts as a
		// configuration error.
		LoginProvider loginProvider = getDefaultLoginProvider(providerClass);

		if (loginProvider == null)
			return null;
		else if (!(loginProvider instanceof MUserResolvingLoginProvider))
			throw new ClientConfigurationException(
					"Configured login provider must implement MUserResolvingLoginProvider!");
		else
			return (MUserResolvingLoginProvider) loginProvider;
	}

	public static LoginProvider getDefaultLoginProvider(String providerClass) throws ClientConfigurationException {
		try {
			// first initialize JAAS Configuration
			try {
				// Sets the process-wide JAAS Configuration before any provider is created. A
				// context failure is wrapped as ClientConfigurationException.
				initJAASConf();
			} catch (ContextException iee) {
				throw new ClientConfigurationException(iee.getMessage(), iee);
			}

			// The class needs a no-argument constructor that can be reached. Lookup and creation
			// failures become an unchecked IllegalArgumentException naming the class, and a class
			// that is not a LoginProvider fails on the cast with ClassCastException.
			Class<?> loginProviderClass = Class.forName(providerClass);
			LoginProvider loginProvider = (LoginProvider) loginProviderClass.newInstance();
			return loginProvider;
		} catch (ClassNotFoundException cnfe) {
			throw new IllegalArgumentException("ClassNotFoundException encountered when "
					+ "instantiating login provider \"" + providerClass + "\" (" + cnfe.getMessage() + ")", cnfe);
		} catch (InstantiationException ine) {
			throw new IllegalArgumentException("InstantiationException encountered when "
					+ "instantiating login provider \"" + providerClass + "\" (" + ine.getMessage() + ")", ine);
		} catch (IllegalAccessException iae) {
			throw new IllegalArgumentException("IllegalAccessException encountered when "
					+ "instantiating login provider \"" + providerClass + "\" (" + iae.getMessage() + ")", iae);
		}
	}

	public static LoginResult getDefaultLogin(String providerClass) throws ClientConfigurationException, LoginException {
		LoginProvider loginProvider = getDefaultLoginProvider(providerClass);
		// A null result from login() is reported as MTextCommunicationException, so a successful
		// return always carries a result.
		LoginResult loginResult = loginProvider == null ? null : loginProvider.login();
		if (loginResult == null)
			throw new MTextCommunicationException("Login failed, given login provider didn't return valid result!");
		else
			return loginResult;
	}

	public static LoginResult getDefaultLogin(Properties configuration)
			throws ClientConfigurationException, LoginException {
		// The order is: an object entry, then a class-name entry, then the configured mtextCS
		// provider. An object entry is cast and returned as the LoginResult itself, without any
		// login.
		if (configuration != null && configuration.containsKey(LOGIN_PROVIDER_OBJ))
			return (LoginResult) configuration.get(LOGIN_PROVIDER_OBJ);
		else if (configuration != null && configuration.containsKey(LOGIN_PROVIDER))
			return getDefaultLogin(configuration.getProperty(LOGIN_PROVIDER));
		else {
			String loginProviderClassName = getLoginProviderClassName(LoginProviderType.mtextCS);
			if (!StringUtilities.isEmpty(loginProviderClassName))
				return getDefaultLogin(loginProviderClassName);
		}
		// Reached only when no map entry applies and no provider name is configured.
		return null;
	}

	/**
	 * Installs the JAAS configuration from the default context if it
	 * contains a JAAS section.
	 * 
	 */
	private static void initJAASConf() throws ContextException {
		initJAASConf(new SerieMJAASConfiguration(DefaultContextFactory.getInstance()));
	}

	private static void initJAASConf(SerieMJAASConfiguration conf) {
		// When the context has no JAAS section, the existing global Configuration stays in place.
		if (conf.isJAASSectionFound())
			Configuration.setConfiguration(conf);
	}

	/**
	 * Returns the user name as determined by the security configuration.
	 * 
	 */
	public static String getDefaultUser() throws LoginFailedException {
		String name = null;
		Security security = new Security();
		try {
			// Installs the JAAS configuration before Security is asked for the user name. Context,
			// login and security exceptions are all wrapped as LoginFailedException.
			SerieMJAASConfiguration conf = new SerieMJAASConfiguration(DefaultContextFactory.getInstance());
			initJAASConf(conf);
			name = security.getLoggedinUsername();

			return name;
		} catch (ContextException | LoginException | SecurityException ex) {
			throw new LoginFailedException(ex.getMessage(), ex);
		}
	}

}
