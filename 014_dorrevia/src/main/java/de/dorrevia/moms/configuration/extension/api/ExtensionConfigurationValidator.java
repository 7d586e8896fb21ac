package de.dorrevia.moms.configuration.extension.api;

import javax.xml.transform.URIResolver;

/** 
 * Interface to set AND/OR configuration validation.
 */
public interface ExtensionConfigurationValidator {
	/**
	 * This methods allows the extension configuration 
	 * validation to resolve "xref:" urls of their own XSD schema.
	 * @param uriResolver
	 */
	public void setURIResolver( URIResolver uriResolver );

	/**
	 * Does nothing by default; implementations that use a validator cache override it.
	 */
	public default void setValidatorCache(ValidatorCache validatorCache) {
	}

}
