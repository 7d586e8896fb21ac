package de.dorrevia.mtext.oidc;

import java.util.function.Consumer;

public interface OIDCAuthSupport {

    /**
     * Generates a URI that then can later be redirected to and authenticate a user.
     */
    String generateAuthUri(String endpointUri, String redirectUri, String clientId, String scope);

    /**
     * Delegates with a null scope, so implementations of the four-argument form must accept null.
     */
    default String generateAuthUri(String endpointUri, String redirectUri, String clientId) {
        return generateAuthUri(endpointUri, redirectUri, clientId, null);
    }

    /**
     * Takes the given URI, requests the authentication from a user and then calls the given
     * callback with the result.
     */
    void authenticate(String uri, String redirectUri, Consumer<String> callback);

    void setResetTokenListener(Runnable listener);

    OIDCTokenInfo getOIDCTokenInfo();

    /**
     * Resets the current OIDC token info.
     */
    void resetOIDCTokenInfo();

    void obtainToken(String tokenUri, String code, String redirectUri, String clientId, String clientSecret);

    void refreshToken(String tokenUri, String refreshToken, String redirectUri, String clientId, String clientSecret);

    /**
     * Returns the exception rather than throwing it, so the caller decides where and whether to
     * throw.
     */
    CommunicationTimeoutExpiredException createCommunicationTimeoutExpiredException();
}
