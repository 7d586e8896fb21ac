package de.dorrevia.mtext.contenthubsupport.vcsconfig.effective;

/**
 * This class is used to store the value used for authentication with a static access token.
 *
 * @see [EffectiveConfig]
 */
public class EffectiveStaticAuth extends EffectiveAuth {
    /**
     * The static access token
     */
    private final String mStaticAccessToken;

    public EffectiveStaticAuth(EffectiveAuthInfo authInfo, String staticAccessToken) {
        super(authInfo);
        mStaticAccessToken = staticAccessToken;
    }

    public String getStaticAccessToken() {
        return mStaticAccessToken;
    }

    /**
     * The token is not shown.
     */
    @Override
    public String toString() {
        return "EffectiveStaticAuth [authInfo=" + getAuthInfo() + "]";
    }
}
