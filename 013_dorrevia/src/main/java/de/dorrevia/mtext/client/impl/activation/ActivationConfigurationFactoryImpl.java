/*
 * Adds to the inherited ConfigurationFactoryImpl a newSynchronizationConfiguration method that
 * returns a fresh SynchronizationConfiguration on every call.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.activation.ActivationConfigurationFactory;
import de.dorrevia.mtext.client.impl.server.ConfigurationFactoryImpl;
import de.dorrevia.mtext.client.impl.server.SynchronizationConfiguration;

public class ActivationConfigurationFactoryImpl extends ConfigurationFactoryImpl implements
		ActivationConfigurationFactory {

	@Override
	public Configuration newSynchronizationConfiguration() {
		return new SynchronizationConfiguration();
	}

}
