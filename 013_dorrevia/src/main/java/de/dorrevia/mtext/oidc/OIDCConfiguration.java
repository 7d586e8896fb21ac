package de.dorrevia.mtext.oidc;

import java.util.Properties;

/**
 * The OIDC settings of a server connection, read from the properties that the server
 * configuration's oidcSettings element gives (keys as its element names).
 */
public class OIDCConfiguration
{
	/** Where the server descriptor's property context keeps the OIDC properties. */
	public static final String[] SERVER_CONNECTOR_CONFIG_PATH = { "ServerConnector", "OIDC" };

	private Properties mProperties;

	public OIDCConfiguration(Properties properties)
	{
		mProperties = properties != null ? properties : new Properties();
	}

	/**
	 * Forgets the settings, so the configuration is no longer in use.
	 */
	public void reset()
	{
		mProperties = new Properties();
	}

	public boolean isUseOIDC()
	{
		return Boolean.parseBoolean(mProperties.getProperty("useOidc"));
	}

	public String getClientId()
	{
		return mProperties.getProperty("clientId");
	}

	public String getSecret()
	{
		return mProperties.getProperty("secret");
	}

	public String getEndpointUri()
	{
		return mProperties.getProperty("endpointUri");
	}

	public String getScope()
	{
		return mProperties.getProperty("scope");
	}

	public String getTokenUri()
	{
		return mProperties.getProperty("tokenUri");
	}

	public String getRedirectUri()
	{
		return mProperties.getProperty("redirectUri");
	}

	public String getAccesCode()
	{
		return mProperties.getProperty("accessCode");
	}
}
