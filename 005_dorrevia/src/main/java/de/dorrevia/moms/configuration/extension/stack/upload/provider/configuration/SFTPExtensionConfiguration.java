package de.dorrevia.moms.configuration.extension.stack.upload.provider.configuration;

import java.io.Serializable;

/**
 * 
 * This is a extension configuration to Upload Resources on a Server via SFTP.
 *
 */
public class SFTPExtensionConfiguration extends AbstractUploadProviderExtensionConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;	
	
	
	/**
	 * The ID within the Authentication-Configuration in the mOms which should be used for the Transport
	 */
	private String mAuthenticationID;
	
	/**
	 * 
	 * @return the ID of the Private-Key Authentication which is stored in the moms under Administration-Configuration
	 */
	public String getAuthenticationID ()
	{
		// Holds only an ID that refers to an authentication entry, not the authentication data
		// itself. It is null until set.
		return mAuthenticationID;
	}
	
	/**
	 * 
	 * @param authenticationID the ID of the Private-Key Authentication which is stored in the moms under Administration-Configuration
	 */
	public void setAuthenticationID ( String authenticationID )
	{
		// Stores the ID as given, without checking that such an entry exists.
		mAuthenticationID = authenticationID;
	}
}
