/*
 * Mutable holder for an access token, a refresh token and their expiry values, filled by the
 * constructor and changed afterwards through setters.
 */
package de.dorrevia.mtext.oidc;

public class OIDCTokenInfo {

    private String mAccessToken = null;
    /**
     * Expiry values are nullable Integers; unboxing a null one into an int throws
     * NullPointerException, so callers must check first.
     */
    private Integer mAccessTokenExpiresIn = null;
    private String mRefreshToken = null;
    private Integer mRefreshTokenExpiresIn = null;

    /**
     * Arguments are stored as given, with no null or range checks.
     */
    public OIDCTokenInfo(String accessToken, Integer accessTokenExpireIn, String refreshToken, Integer refreshTokenExpiresIn) {
        mAccessToken = accessToken;
        mAccessTokenExpiresIn = accessTokenExpireIn;
        mRefreshToken = refreshToken;
        mRefreshTokenExpiresIn = refreshTokenExpiresIn;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public Integer getAccessTokenExpiresIn() {
        return mAccessTokenExpiresIn;
    }

    public void setAccessTokenExpiresIn(Integer accessTokenExpires) {
        mAccessTokenExpiresIn = accessTokenExpires;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    public Integer getRefreshTokenExpiresIn() {
        return mRefreshTokenExpiresIn;
    }

    public void setRefreshTokenExpiresIn(Integer refreshTokenExpires) {
        mRefreshTokenExpiresIn = refreshTokenExpires;
    }
}
