package de.dorrevia.mtext.resource;

import javax.xml.transform.Source;

/**
 * The parsed configuration is cached as an untyped Object; readers must cast it to whatever type
 * was set.
 */
public interface IConfigurationResource extends IReferencableResource {
	/**
	 * @return the parsed configuration data (if already available).
	 */
	Object getParsedConfiguration();

	/**
	 * @param parsedConfiguration the implementation of the configuration data that has already
	 * been parsed for this resource.
	 */
	void setParsedConfiguration(final Object parsedConfiguration);

	/**
	 * Sets the configuration source of a this resource
	 */
	void setConfigurationSource(final Source configurationSource);

	/**
	 * Returns the original source for this resource
	 */
	Source getOriginalSource();
}
