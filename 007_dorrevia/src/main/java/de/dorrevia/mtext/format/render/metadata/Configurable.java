/*
 * Lets a component read its settings from an Avalon Configuration under a given base attribute
 * name.
 */
package de.dorrevia.mtext.format.render.metadata;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public interface Configurable {

	void configure(Configuration declaredConfiguration, String baseAttributeName) throws ConfigurationException;
}
