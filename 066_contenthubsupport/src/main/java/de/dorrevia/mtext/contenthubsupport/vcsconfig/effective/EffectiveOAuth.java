package de.dorrevia.mtext.contenthubsupport.vcsconfig.effective;

/**
 * This class is used to store the values used for OAuth.
 *
 * @see [EffectiveConfig]
 */
public class EffectiveOAuth extends EffectiveAuth {
    /**
     * The client secret needed for authentication
     */
    private String mClientSecret;

    /**
     * The client ID needed for authentication
     */
    private String mClientID;

    /**
     * URI for access
     */
    private String mHostAccessTokenUri;

    /**
     * URI for authentication
     */
    private String mHostAuthUri;

    /**
     * Redirect URI of the ContentHub
     */
    private String mContentHubRedirectUri;

    /**
     * Argument order is clientSecret before clientID. Swapping the two strings still compiles, so
     * check call sites.
     */
    public EffectiveOAuth(EffectiveAuthInfo authInfo, String clientSecret, String clientID, String hostAccessTokenUri, String hostAuthUri,
                          String contentHubRedirectUri) {
        // authInfo goes to EffectiveAuth, where it is final. The five OAuth values are stored here
        // and may each be null.
        super(authInfo);
        mClientSecret = clientSecret;
        mClientID = clientID;
        mHostAccessTokenUri = hostAccessTokenUri;
        mHostAuthUri = hostAuthUri;
        mContentHubRedirectUri = contentHubRedirectUri;
    }

    public String getClientSecret() {
        return mClientSecret;
    }

    public void setClientSecret(String clientSecret) {
        mClientSecret = clientSecret;
    }

    public String getClientID() {
        return mClientID;
    }

    public void setClientID(String clientID) {
        mClientID = clientID;
    }

    public String getHostAccessTokenUri() {
        return mHostAccessTokenUri;
    }

    public void setHostAccessTokenUri(String hostAccessTokenUri) {
        mHostAccessTokenUri = hostAccessTokenUri;
    }

    public String getHostAuthUri() {
        return mHostAuthUri;
    }

    public void setHostAuthUri(String hostAuthUri) {
        mHostAuthUri = hostAuthUri;
    }

    public String getRedirectUri() {
        return mContentHubRedirectUri;
    }

    public void setContentHubRedirectUri(String contentHubRedirectUri) {
        mContentHubRedirectUri = contentHubRedirectUri;
    }

    /**
     * A null secret prints as "null", while any set secret, even an empty one, prints "****". The
     * client ID and URIs appear in plain text.
     */
    @Override
    public String toString() {
        // the client secret is masked so it does not end up in logs
        return "Client secret: " + (mClientSecret == null ? null : "****") + ", Client ID: " + mClientID + ", Endpoint access: " + mHostAccessTokenUri
                + ", Endpoint auth: " + mHostAuthUri + ", Redirect URI: " + mContentHubRedirectUri;
    }
}
