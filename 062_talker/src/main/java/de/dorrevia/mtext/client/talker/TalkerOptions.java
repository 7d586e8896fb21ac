package de.dorrevia.mtext.client.talker;

import de.dorrevia.mtext.util.misc.Options;

import java.util.Properties;

/**
 * Defines options which are used by the TalkerFactory and its talker to setup the communication.
 *
 */
public abstract class TalkerOptions extends Options {



	/** server type mServerType */
	ServerType mServerType;

	/**
	 * @param propertyPrefix the prefix which the talker options should use
	 * @param serverType the server type the talker instances should use
	 */
	protected TalkerOptions(String propertyPrefix, ServerType serverType) {
		super(propertyPrefix);
		// Kept for the talker instances; CommOptions passes its own server type when asking
		// factories for options.
		mServerType = serverType;
	}

	/**
	 * Return the server type the talker instances should use.
	 * @return the serverType
	 */
	public ServerType getServerType() {
		return mServerType;
	}

	/**
	 * Checks, if this {@code TalkerFactory} is the preferred talker to be used in the environment set up with
	 * given Properties.
	 * 
	 * @param props the Properties to be used while checking
	 * @return true if the talker is preferred; the default implementation returns false
	 */
	public boolean isPreferredFor(Properties props) {
		// Never preferred by default. CommOptions sets itself as parent before calling this, so
		// overrides can read its prefix and properties.
		return false;
	}
}
