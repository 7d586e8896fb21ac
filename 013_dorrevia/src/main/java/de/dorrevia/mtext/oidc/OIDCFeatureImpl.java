/*
 * Plugs OIDC bearer authentication into a JAX-RS client and runs the browser-style
 * authorization-code login. The configuration and the single BearerAuthFilter are static, so they
 * are shared by every instance. configureOIDC must be called before connectProviderForToken or
 * before a token refresh needs the configuration. connectProviderForToken exchanges the code from
 * the redirect for tokens and then updates the filter's expiry times. resetOIDC and the reset
 * listener set those times to 0, so the next request refreshes or fails.
 */
package de.dorrevia.mtext.oidc;

import de.dorrevia.mtext.util.debug.Debug;

import jakarta.ws.rs.core.Feature;
import jakarta.ws.rs.core.FeatureContext;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class OIDCFeatureImpl implements Feature, OIDCFeature
{
  private static OIDCConfiguration mOIDCCofiguration = null;

  private static BearerAuthFilter mAuthFilter;

  /**
   * Registration errors are only printed, and the method returns true in every case.
   */
  @Override
  public boolean configure(final FeatureContext context)
  {
    try
    {
      context.register(getAuthFilter());
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }

    return true;
  }

  /**
   * The filter is created lazily and only once. If no OIDCAuthSupport is available yet, the method
   * returns null and tries again on the next call. The reset listener keeps the filter's expiry
   * times in step when the support object discards its tokens.
   */
  private BearerAuthFilter getAuthFilter()
  {
    if (mAuthFilter == null)
    {
      try {
        OIDCAuthSupport oidcAuthSupport = OIDCAuthSupportInstance.getInstance().get();
        if (oidcAuthSupport != null)
        {
          oidcAuthSupport.setResetTokenListener(() -> {
            if (mAuthFilter != null)
              mAuthFilter.updateExpires(null);
          });
          mAuthFilter = new BearerAuthFilter(oidcAuthSupport, this);
        }
      }
      catch (Exception e)
      {
        Debug.message(e.getMessage(), 2);
        e.printStackTrace();
      }
    }
    return mAuthFilter;
  }

  /**
   * Expects a URL that has a query part. Keys keep their first-seen order, and repeated keys
   * collect all their values. For example, "a=1&a=2&b=" gives {a=[1, 2], b=[null]}. A pair that
   * starts with "=" is kept undecoded as the key, with a null value.
   */
  public static Map<String, List<String>> splitQuery(URL url) throws UnsupportedEncodingException
  {
    final Map<String, List<String>> query_pairs = new LinkedHashMap<>();
    String[] pairs = url.getQuery().split("&");
    for (String pair : pairs)
    {
      int idx = pair.indexOf("=");
      String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
      if (!query_pairs.containsKey(key))
      {
        query_pairs.put(key, new LinkedList<String>());
      }
      String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;
      query_pairs.get(key).add(value);
    }
    return query_pairs;
  }

  /**
   * The callback runs after a successful token exchange and also when the redirect has no code
   * parameter. A malformed redirect URL or a decoding error only logs the problem, and the
   * callback does not run.
   */
  @Override
  public void connectProviderForToken(Runnable callback)
  {
    OIDCAuthSupport oidcAuthSupport = OIDCAuthSupportInstance.getInstance().get();
    if (oidcAuthSupport != null)
    {
      String authUri = oidcAuthSupport.generateAuthUri(mOIDCCofiguration.getEndpointUri(), mOIDCCofiguration.getRedirectUri(), mOIDCCofiguration.getClientId(), mOIDCCofiguration.getScope());

      oidcAuthSupport.authenticate(authUri, mOIDCCofiguration.getRedirectUri(), url -> {
        try
        {
          Map<String, List<String>> params = splitQuery(new URL(url));
          List<String> accessCodes = params.get(mOIDCCofiguration.getAccesCode());
          if (accessCodes == null || accessCodes.isEmpty())
          {
            Debug.message("redirect URI contains no access code parameter.", 2);
            callback.run();
            return;
          }
          // If the parameter appears more than once, only the first code is used.
          String accessCode = accessCodes.get(0);
          oidcAuthSupport.obtainToken(mOIDCCofiguration.getTokenUri(), mOIDCCofiguration.getRedirectUri(), mOIDCCofiguration.getClientId(), mOIDCCofiguration.getSecret(), accessCode);

          if (mAuthFilter != null)
          {
            mAuthFilter.updateExpires(OIDCAuthSupportInstance.getInstance().get().getOIDCTokenInfo());
          }
          callback.run();
        }
        catch (UnsupportedEncodingException | MalformedURLException e)
        {
          Debug.message(e.getMessage(), 2);
          e.printStackTrace();
        }
      });
    }
  }

  /**
   * Replaces the configuration for all instances. Null is rejected with IllegalArgumentException.
   */
  public static void configureOIDC(Properties oidcProperties)
  {
    if (oidcProperties != null)
    {
      mOIDCCofiguration = new OIDCConfiguration(oidcProperties);
    }
    else
    {
      throw new IllegalArgumentException("configuration OIDC parameters are null.");
    }
  }

  public OIDCConfiguration getOIDCCofiguration()
  {
    return mOIDCCofiguration;
  }

  public static void resetOIDC()
  {
    if (mOIDCCofiguration != null)
    {
      mOIDCCofiguration.reset();
    }
    if (mAuthFilter != null)
    {
      mAuthFilter.updateExpires(null);
    }
  }
}
