/*
 * Works as a JAX-RS client filter on both requests and responses, and puts an OIDC bearer token on
 * each outgoing request. Before every request it compares stored expiry times, kept in epoch
 * seconds, with the current time. If the access token has expired and the refresh token has not,
 * it refreshes through the shared OIDCAuthSupport; if both have expired, it clears the token info
 * and aborts. On a 401 response to a bearer-authenticated request, it clears the token info, and
 * the next request then has to obtain a new one.
 */
package de.dorrevia.mtext.oidc;

import de.dorrevia.mtext.util.StringUtilities;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.client.ClientResponseFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.List;

public final class BearerAuthFilter implements ClientRequestFilter, ClientResponseFilter
{
  private static final String AUTH_HEADER_PREFIX = "Bearer ";

  OIDCAuthSupport mOidcAuthSupport;
  /**
   * Absolute expiry in epoch seconds; 0 means already expired.
   */
  private long mAccessTokenExpires;
  private long mRefresTokenExpires;
  private OIDCFeatureImpl mOidcFeature;

  public BearerAuthFilter(OIDCAuthSupport oidcAuthSupport, OIDCFeatureImpl oidcFeature)
  {
    mOidcAuthSupport = oidcAuthSupport;
    updateExpires(oidcAuthSupport.getOIDCTokenInfo());
    mOidcFeature = oidcFeature;
  }

  /**
   * Converts relative lifetimes into absolute times. For example, at second 1000 an access
   * lifetime of 300 gives 1300. Null token info sets both times to 0, so the next request counts
   * as expired.
   */
  public void updateExpires(OIDCTokenInfo oidcTokenInfo)
  {
    if (oidcTokenInfo != null)
    {
      mAccessTokenExpires = currentTime() + oidcTokenInfo.getAccessTokenExpiresIn();
      // a refresh token lifetime of 0 means it never expires
      if (oidcTokenInfo.getRefreshTokenExpiresIn() == 0)
      {
        mRefresTokenExpires = Long.MAX_VALUE;
      }
      else
      {
        mRefresTokenExpires = currentTime() + oidcTokenInfo.getRefreshTokenExpiresIn();
      }
    }
    else
    {
      mAccessTokenExpires = 0;
      mRefresTokenExpires = 0;
    }
  }

  /**
   * The comparison is strict, so a token is still treated as valid during the very second it
   * expires.
   */
  public boolean isAccesTokenExpired()
  {
    if (mAccessTokenExpires < currentTime())
    {
      return true;
    }
    return false;
  }

  /**
   * A missing token info or an empty refresh token counts as expired, whatever the stored expiry
   * time says.
   */
  public boolean isRefreshTokenExpired()
  {
    boolean refreshTokenIsEmpty =
        mOidcAuthSupport.getOIDCTokenInfo() != null ? StringUtilities.isEmpty(mOidcAuthSupport.getOIDCTokenInfo().getRefreshToken()) : true;
    if (refreshTokenIsEmpty || mRefresTokenExpires < currentTime())
    {
      return true;
    }
    return false;
  }

  private long currentTime()
  {
    return System.currentTimeMillis() / 1000;
  }

  /**
   * If token info is still missing after the refresh step, an IOException aborts the request, so
   * no request is ever sent without an Authorization header.
   */
  @Override
  public void filter(ClientRequestContext requestContext) throws IOException
  {
    if (isAccesTokenExpired())
    {
      if (isRefreshTokenExpired())
      {
        mOidcAuthSupport.resetOIDCTokenInfo();
        throw mOidcAuthSupport.createCommunicationTimeoutExpiredException();
      }
      else
      {
        OIDCConfiguration oidcCofiguration = mOidcFeature.getOIDCCofiguration();
        mOidcAuthSupport.refreshToken(oidcCofiguration.getTokenUri(), oidcCofiguration.getRedirectUri(), oidcCofiguration.getClientId(), oidcCofiguration.getSecret(), mOidcAuthSupport.getOIDCTokenInfo().getRefreshToken());
        // Takes the expiry times from the refreshed token info; without this, every later request
        // would try to refresh again.
        updateExpires(mOidcAuthSupport.getOIDCTokenInfo());
      }
    }

    if (mOidcAuthSupport.getOIDCTokenInfo() != null)
    {
      requestContext.getHeaders().add(HttpHeaders.AUTHORIZATION, AUTH_HEADER_PREFIX + mOidcAuthSupport.getOIDCTokenInfo().getAccessToken());
    }
    else
    {
      throw new IOException("Failed to generate access token, aborting client request.");
    }
  }

  /**
   * Token info is cleared only for 401 responses whose request carried a Bearer header. Other
   * authorization schemes are ignored.
   */
  @Override
  public void filter(final ClientRequestContext requestContext, final ClientResponseContext responseContext)
  {
    if (Response.Status.UNAUTHORIZED.getStatusCode() == responseContext.getStatus())
    {
      final List<Object> headers = requestContext.getHeaders().get(HttpHeaders.AUTHORIZATION);
      if (headers != null)
      {
        for (final Object header : headers)
        {
          if (header instanceof String)
          {
            final String headerValue = (String) header;
            if (headerValue.startsWith(AUTH_HEADER_PREFIX))
            {
              mOidcAuthSupport.resetOIDCTokenInfo();
            }
          }
        }
      }
    }
  }

}
