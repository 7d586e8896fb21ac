/*
 * Checks the Authentication entries of a configuration: each needs an id and a private key, and
 * ids must be unique. A fresh ConfigurationErrorAdder per entry binds the result collection, that
 * entry and the resolver, so the checks name only a message key and an attribute. Keys here are
 * full keys, not prefixed.
 */
package de.dorrevia.moms.configuration.validator;

import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.upload.provider.Authentication;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AuthenticationValidator {

	public static final String XML_ATTR_AUTHENTICATION_ID = "authenticationID";
	public static final String AUTHENTICATION_ID_NOT_SET = "Authentication.AuthenticationID.notSet";
	public static final String AUTHENTICATION_ALIASNAME_DUPLICATED = "Authentication.AuthenticationID.duplicated";	
	public static final String XML_ATTR_PRIVATE_KEY = "privateKey";
	public static final String PRIVATE_KEY_NF = "Authentication.privatekey.nf";
	
	/**
	 * Returns at once when the configuration has no authentication list; the configuration itself
	 * must be non-null.
	 */
	public void validateFtpServerUsers(Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Configuration configuration, NodeResolver nodeResolver) {
		List<Authentication> authentications = configuration.getAuthentications();
		if (authentications == null) {
			return;
		}
		
		Set<String> authenticationsAliasnames = new HashSet<String>();
		for (Authentication authentication : authentications) {
			// A new adder for every entry, so each error resolves to the node of the entry being
			// checked.
			ConfigurationErrorAdder configurationErrorAdder = new ConfigurationErrorAdder(invalidConfigurationInfos, authentication, nodeResolver);
			validateAuthentication(configurationErrorAdder);		
			// Null or empty ids were already reported as not set and are kept out of the duplicate
			// check.
			if (authentication.getAuthenticationID() != null && authentication.getAuthenticationID().length() > 0) {
				// Only later repeats of an id are flagged, and the message is not formatted with
				// the id. Passing false gives the same entry as the two-argument form.
				if (!authenticationsAliasnames.add(authentication.getAuthenticationID())) {
					configurationErrorAdder.addInvalidConfigurationError(AUTHENTICATION_ALIASNAME_DUPLICATED, XML_ATTR_AUTHENTICATION_ID, false);
				}
			}
		}
	}
	
	private void validateAuthentication(ConfigurationErrorAdder configurationErrorAdder) {
		Authentication authentication = configurationErrorAdder.getAuthentication();
		if (authentication.getAuthenticationID() == null || authentication.getAuthenticationID().isEmpty()) {
			configurationErrorAdder.addInvalidConfigurationError(AUTHENTICATION_ID_NOT_SET, XML_ATTR_AUTHENTICATION_ID);
		}
		// A missing key goes through the attributeIsMissing variant. Unlike the missing-id error
		// above, it also passes the attribute name and true to the InvalidConfigurationInfo
		// constructor.
		if (authentication.getPrivateKey() == null || authentication.getPrivateKey().isEmpty()) {	
			configurationErrorAdder.addInvalidConfigurationError(PRIVATE_KEY_NF, XML_ATTR_PRIVATE_KEY, true);
		}
	}
		
	/**
	 * Helper bound to one entry; create one per entry and do not reuse it across entries.
	 */
	private class ConfigurationErrorAdder {

        private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
        private Authentication authentication;
        private NodeResolver nodeResolver;

        public ConfigurationErrorAdder(Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
        		Authentication authentication, NodeResolver nodeResolver) {
            this.invalidConfigurationInfos = invalidConfigurationInfos;
            this.authentication = authentication;
            this.nodeResolver = nodeResolver;
        }

        public Authentication getAuthentication() {
            return authentication;
        }

        private void addInvalidConfigurationError(String errorMessagePropertieName, String attributeName) {
        	invalidConfigurationInfos
        			.add(new InvalidConfigurationInfo(null, InvalidConfigurationInfo.Severity.ERROR,
        					Messages.getString(errorMessagePropertieName), nodeResolver.resolveNode(authentication, attributeName)));
        }

        private void addInvalidConfigurationInfo(String errorMessagePropertieName, String attributeName) {
        	invalidConfigurationInfos
        			.add(new InvalidConfigurationInfo(null, InvalidConfigurationInfo.Severity.INFO,
        					Messages.getString(errorMessagePropertieName), nodeResolver.resolveNode(authentication, attributeName)));
        }
        
        /**
         * With true it builds the six-argument InvalidConfigurationInfo that also carries the
         * attribute name and the flag; with false it matches the two-argument method.
         */
        private void addInvalidConfigurationError(String errorMessagePropertieName, String attributeName, boolean attributeIsMissing) {
        	if (attributeIsMissing) {
        		invalidConfigurationInfos
    				.add(new InvalidConfigurationInfo(null, InvalidConfigurationInfo.Severity.ERROR, Messages
    						.getString(errorMessagePropertieName), nodeResolver.resolveNode(authentication, attributeName),
    						attributeName, true));
        	} else {
        		invalidConfigurationInfos
    				.add(new InvalidConfigurationInfo(null, InvalidConfigurationInfo.Severity.ERROR,
    						Messages.getString(errorMessagePropertieName), nodeResolver.resolveNode(authentication, attributeName)));	
        	}
        }
        
    }
}
