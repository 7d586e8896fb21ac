/*
 * Models the authentication settings of a Git host or repository as a small class tree that
 * Jackson reads and writes polymorphically. The JSON property "type" picks the subclass, and each
 * subclass constructor writes the matching GitAuthType into the shared base field, so getType
 * agrees with the runtime class unless setType later changes it. Static carries one access token;
 * OAuth carries a client id, a client secret and the three URIs of an OAuth flow.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * All supported authentications mechanisms
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type",
        visible = true
)
@JsonSubTypes({
        // Because the type id is an existing, visible property, Jackson reads "type" to choose
        // Static for STATIC or OAuth for OAUTH and then also passes that value on to setType;
        // NOT_CONFIGURED has no subtype listed.
        @JsonSubTypes.Type(value = GitAuth.Static.class, name = "STATIC"),
        @JsonSubTypes.Type(value = GitAuth.OAuth.class, name = "OAUTH")
})
public class GitAuth {

    /**
     * Specifies the used type of authentication.
     */
    private GitAuthType mType;

    // Private, so only the nested subclasses can call it, and each one passes its own fixed type.
    private GitAuth(GitAuthType type) {
        mType = type;
    }

    /**
     * Creates invalid object. The type variable has to be filled out with
     * {@link GitAuth#setType(GitAuthType)}
     */
    private GitAuth() {
        mType = null;
    }

    public GitAuthType getType() {
        return mType;
    }

    // Overwrites the type set by the subclass constructor; nothing here checks that the new value
    // matches the subclass.
    public void setType(GitAuthType type) {
        mType = type;
    }

    public static class Static extends GitAuth {
        /**
         * The access token for the static git configuration
         */
        private String mStaticAccessToken;

        public Static(String accessToken) {
            super(GitAuthType.STATIC);
            mStaticAccessToken = accessToken;
        }

        /**
         * Starts with an empty token rather than null, giving Jackson a no-argument instance to
         * fill through the setters.
         */
        public Static() {
            super(GitAuthType.STATIC);
            mStaticAccessToken = "";
        }

        public String getStaticAccessToken() {
            return mStaticAccessToken;
        }

        public void setStaticAccessToken(String token) {
            mStaticAccessToken = token;
        }
    }

    public static class OAuth extends GitAuth {

        /**
         * OAUTH specific client secret
         */
        private String mClientSecret;
        /**
         * OAUTH specific client id
         */
        private String mClientId;
        /**
         * OAUTH specific access token uri
         */
        private String mHostAccessTokenUri;
        /**
         * OAUTH specific auth uri
         */
        private String mHostAuthUri;
        /**
         * URI the Content Hub has registered at the OAuth provider
         */
        private String mContentHubRedirectUri;

        /**
         * Arguments come in the order client id, secret, token URI, auth URI, redirect URI; the
         * leading two are both plain strings and easy to swap.
         */
        public OAuth(String clientId, String secret, String hostAccessTokenUri, String hostAuthUri, String contentHubRedirectUri) {
            super(GitAuthType.OAUTH);
            mClientSecret = secret;
            mClientId = clientId;
            mHostAccessTokenUri = hostAccessTokenUri;
            mHostAuthUri = hostAuthUri;
            mContentHubRedirectUri = contentHubRedirectUri;
        }

        /**
         * All five strings start empty rather than null.
         */
        public OAuth() {
            super(GitAuthType.OAUTH);
            mClientSecret = "";
            mClientId = "";
            mHostAccessTokenUri = "";
            mHostAuthUri = "";
            mContentHubRedirectUri = "";
        }

        public String getClientSecret() {
            return mClientSecret;
        }

        public void setClientSecret(String clientSecret) {
            mClientSecret = clientSecret;
        }

        public String getClientId() {
            return mClientId;
        }

        public void setClientId(String clientId) {
            mClientId = clientId;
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

        public String getContentHubRedirectUri() {
            return mContentHubRedirectUri;
        }

        public void setContentHubRedirectUri(String contentHubRedirectUri) {
            mContentHubRedirectUri = contentHubRedirectUri;
        }
    }
}
