/*
 * Model node pairing an authentication ID with a private key string; both fields are null until
 * set and are stored without any check on their content.
 */
package de.dorrevia.moms.configuration.model.upload.provider;

import de.dorrevia.moms.configuration.model.Node;

public class Authentication extends Node {
	private static final long serialVersionUID = 1L;

	private String authenticationID;

	private String privateKey;

	public String getAuthenticationID() {
		return authenticationID;
	}

	public void setAuthenticationID(String authenticationID) {
		this.authenticationID = authenticationID;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}
}
