/*
 * Collects the M/TEXT client settings: the log name, the activation package split size and two
 * sets of communication options, one for the M/TEXT server and one for the activation server. Both
 * option sets are registered as sub-options of the base Options. Settings come either from
 * properties through setLocalFromProperties or from a context searched in the MTEXTCLIENT section,
 * which an environment suffix can narrow. The Defaults property is applied to both communication
 * option sets alike, and setting the log name re-initialises Debug output. toString renders the
 * settings back under the MTextClient section, with one subsection per server.
 */
package de.dorrevia.mtext.client;

import de.dorrevia.mtext.client.talker.CommOptions;
import de.dorrevia.mtext.client.talker.DefaultConfiguration;
import de.dorrevia.mtext.client.talker.ServerType;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.DefaultContextFactory;
import de.dorrevia.mtext.util.misc.Options;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;

import java.util.Properties;

/**
 * Holds the options of the M/TEXT client.
 */
public abstract class MTextOptions extends Options {
	/**
	 * Prefix used to locate environment variables for properties.
	 */
	public static final String PROPERTY_PREFIX = "dorrevia.env.mtextclient.";

	/**
	 * Resource locator used by the no-argument loaders, and by getPropertiesFromContext when it is
	 * given no context.
	 */
	public static final String MTEXTOPTIONS_URL = "file:ini:mtextclient.ini";

	/**
	 * The default section to search for a default context.
	 */
	private static final String SEARCHED_SECTION = "MTEXTCLIENT";

	/**
	 * The client options section.
	 */
	public static final String SECTION_MTEXTCLIENT = "MTextClient";

	/**
	 * The MText options subsection.
	 */
	private static final String SECTION_MTEXT = "MText";

	/**
	 * The installer options subsection.
	 */
	private static final String SECTION_INSTALLER = "ActivationServer";

	/**
	 * Prefix used to locate environment variables for mtext server properties.
	 */
	private static final String MTEXT_PREFIX = "mtext.";

	/**
	 * Prefix used to locate environment variables for mtext installer server properties.
	 */
	private static final String INSTALLER_PREFIX = "activationserver.";

	/**
	 * Name of property.
	 */
	private static final String PROPERTY_NAME_DEFAULTS = "Defaults";

	/**
	 * Name of property.
	 */
	private static final String PROPERTY_NAME_LOGNAME = "LogName";

	/**
	 * Name of property.
	 */
	private static final String PROPERTY_NAME_ACTSPLITSIZE = "ActivationPackageSplitSize";

	/**
	 * Options for the M/TEXT server connection; their own keys are read with the "mtext." prefix.
	 */
	protected CommOptions mCommOptions;

	/**
	 * Options for the activation server connection, read with the "activationserver." prefix.
	 */
	protected CommOptions mInstallerCommOptions;

	protected String mLogName;

	/**
	 * Kept as text, like every value read from properties; it starts as "-1" and is stored and
	 * returned without being parsed.
	 */
	protected String mActivationPackageSplitSize = Integer.toString(-1);

	public MTextOptions() {
		super(PROPERTY_PREFIX);
		mCommOptions = new CommOptions(ServerType.MTEXT_SERVER, MTEXT_PREFIX);
		mInstallerCommOptions = new CommOptions(ServerType.ACTIVATION_SERVER, INSTALLER_PREFIX);
		addSubOptions(mCommOptions);
		addSubOptions(mInstallerCommOptions);
		// Runs last, after both communication option sets exist and are registered.
		init();
	}

	public void init() {
	}

	protected void setLocalFromProperties(Properties prop) {
		if (prop != null) {
			// A missing Defaults key yields "", which the next check tells apart from an
			// unrecognised value.
			String defaults = getProperty(prop, getPropertyPrefix() + PROPERTY_NAME_DEFAULTS, "");
			DefaultConfiguration defaultConfig = DefaultConfiguration.fromString(defaults);
			// An unknown non-empty value such as "foo" maps to NONE and is only logged; NONE is
			// still applied, so loading goes on.
			if (defaultConfig == DefaultConfiguration.NONE && defaults.isEmpty() == false) {
				Debug.message("Unsupported Defaults value specified: " + defaults + " - "
						+ "autodetecting the client communication type.", 3);
			}
			// Both servers share one defaults choice.
			mCommOptions.setDefaultConfig(defaultConfig);
			mInstallerCommOptions.setDefaultConfig(defaultConfig);
			// The current log name is the fallback, so an absent key keeps the old name, yet
			// setLogName still runs and calls Debug.init again.
			setLogName(getProperty(prop, getPropertyPrefix() + PROPERTY_NAME_LOGNAME, mLogName));
			setActivationPackageSplitSize(getProperty(prop, getPropertyPrefix() + PROPERTY_NAME_ACTSPLITSIZE,
					mActivationPackageSplitSize));
		}
	}

	/**
	 * @return Returns the logName.
	 */
	public String getLogName() {
		return mLogName;
	}

	/**
	 * @param logName
	 *            The logName to set.
	 */
	public void setLogName(String logName) {
		mLogName = logName;
		// Debug is re-initialised on every call, even when the name has not changed.
		Debug.init(mLogName);
	}

	/**
	 * @return Returns the activation package split size.
	 */
	public String getActivationPackageSplitSize() {
		return mActivationPackageSplitSize;
	}

	/**
	 * @param size
	 *            The size to set.
	 */
	public void setActivationPackageSplitSize(String size) {
		mActivationPackageSplitSize = size;
	}

	public CommOptions getCommOptions() {
		return mCommOptions;
	}

	public CommOptions getInstallerCommOptions() {
		return mInstallerCommOptions;
	}

	public void loadFromContext(String resourceLocator) {
		Context defaultContext = null;
		// A failure to obtain the default context is only logged, and loading continues with a
		// null default context.
		try {
			defaultContext = DefaultContextFactory.getInstance();
		} catch (ContextException e) {
			Debug.message("Unable to load default options.", 2);
		} catch (Throwable e) {
			// Only for unexpected throwables is the cause itself logged, before the common
			// message.
			Debug.message(e.toString(), 2);
			Debug.message("Unable to load default options.", 2);
		}
		super.loadFromContext(new String[] { SEARCHED_SECTION }, resourceLocator, defaultContext);
	}

	public void loadFromContext(String resourceLocator, String env) {
		Context defaultContext = null;
		try {
			defaultContext = DefaultContextFactory.getInstance();
		} catch (ContextException e) {
			Debug.message("Unable to load default options.", 2);
		} catch (Throwable e) {
			Debug.message(e.toString(), 2);
			Debug.message("Unable to load default options.", 2);
		}
		// Searches an environment-specific section; for example, env "test" gives
		// "MTEXTCLIENT.test".
		super.loadFromContext(new String[] { SEARCHED_SECTION + "." + env }, resourceLocator, defaultContext);
	}

	public void loadFromContext() {
		loadFromContext(MTEXTOPTIONS_URL);
	}

	public void loadFromEnvContext(String env) {
		loadFromContext(MTEXTOPTIONS_URL, env);
	}

	public static Properties getPropertiesFromContext(Context context) {
		return getPropertiesFromContext(context, new String[] { SEARCHED_SECTION });
	}

	public static Properties getPropertiesFromContext(Context context, String path[]) {
		// Without a context, the client ini file at MTEXTOPTIONS_URL is located instead.
		if (context == null) {
			context = locateContext(MTEXTOPTIONS_URL);
		}
		// A null path becomes an empty one rather than failing.
		if (path == null) {
			path = new String[0];
		}
		return getPropertiesFromContext(path, PROPERTY_PREFIX, context);
	}

	public String toString(String rootPath) {
		StringBuffer result = new StringBuffer();

		// Keys are written under "MTextClient", and server options under "MTextClient.MText" and
		// "MTextClient.ActivationServer".
		String path = SECTION_MTEXTCLIENT;

		prop2String(result, path, PROPERTY_NAME_LOGNAME, mLogName);
		prop2String(result, path, PROPERTY_NAME_ACTSPLITSIZE, mActivationPackageSplitSize);
		if (mCommOptions != null) {
			result.append(mCommOptions.toString(path + "." + SECTION_MTEXT));
		}
		if (mInstallerCommOptions != null) {
			result.append(mInstallerCommOptions.toString(path + "." + SECTION_INSTALLER));
		}
		return result.toString();
	}

}
