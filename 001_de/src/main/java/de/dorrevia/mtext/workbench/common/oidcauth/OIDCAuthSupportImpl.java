/*
 * Runs an OpenID Connect authorization-code login in an embedded JxBrowser window, then exchanges
 * or refreshes tokens over HTTP. generateAuthUri builds the authorization URL with fresh random
 * state and nonce values. authenticate loads that URL in a hidden SWT shell and shows the shell
 * once a navigation finishes. When the browser is redirected to the redirect URI with a matching
 * state, authenticate passes the redirect URL to the caller. obtainToken and refreshToken post
 * form data with a Basic header to the token endpoint and store the parsed result in
 * mOIDCTokenInfo, which getOIDCTokenInfo returns and resetOIDCTokenInfo clears. The browser engine
 * is created lazily and closed after each accepted redirect, so the next authenticate call builds
 * a fresh one.
 */
package de.dorrevia.mtext.workbench.common.oidcauth;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.Language;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationRedirected;
import com.teamdev.jxbrowser.view.swt.BrowserView;

import de.dorrevia.mtext.oidc.CommunicationTimeoutExpiredException;
import de.dorrevia.mtext.oidc.OIDCAuthSupport;
import de.dorrevia.mtext.oidc.OIDCTokenInfo;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.json.JSONException;
import org.json.JSONObject;

public class OIDCAuthSupportImpl implements OIDCAuthSupport {
    private static final String JXBROWSER_LICENCE_KEY =
            "YOUR_JXBROWSER_LICENSE_KEY";
    /**
     * Browser from the latest authenticate call; each call replaces it, and it is not set back to
     * null when the engine closes.
     */
    private Browser mBrowser = null;
    /**
     * Created on first use and set back to null once an accepted redirect closes it, so null means
     * the next authenticate must create a new engine.
     */
    private Engine mEngine = null;
    /**
     * Null until a token request succeeds, and null again after resetOIDCTokenInfo; a failed
     * request leaves the previous value in place.
     */
    private OIDCTokenInfo mOIDCTokenInfo = null;
    /**
     * Optional callback run after the token info is cleared; when it is null, nothing is notified.
     */
    private Runnable mResetTokenListener;

    @Override
    public String generateAuthUri(String endpointUri, String redirectUri,
            String clientId, String scope) {
        // A new builder per call means each generated URL carries new random state and nonce
        // values, and authenticate later compares that state against the redirect.
        return new AccessCodeRequestBuilder()
                .setClientID(clientId)
                .setEndpointURI(endpointUri)
                .setRedirectUri(redirectUri)
                .setScope(scope)
                .build();
    }

    @Override
    public void authenticate(String authUri, String redirectUri,
            Consumer<String> authResponseConsumer) {
        try {
            // All widget and engine work runs later on the SWT UI thread, so this method returns
            // before the page loads and the result arrives only through authResponseConsumer; the
            // surrounding try covers scheduling the runnable, not exceptions thrown while it runs.
            Display.getDefault().asyncExec(() -> {
                IPath stateLocation = CommonPlugin.getInstance()
                        .getStateLocation();
                // The engine keeps its profile in a jxbrowser folder under the plugin's state
                // location and is reused across calls until an accepted redirect closes it.
                if (mEngine == null) {
                    mEngine = createEngine(Paths.get(stateLocation.toOSString() + "\\jxbrowser"));
                }
                // A new browser is opened for each call; earlier browsers stay open on the engine
                // until it is closed after an accepted redirect.
                mBrowser = mEngine.newBrowser();

                Display display = PlatformUI.getWorkbench().getDisplay();
                Shell shell = new Shell(display);
                shell.setText("");
                shell.setLayout(new FillLayout());

                BrowserView browserView = BrowserView.newInstance(shell,
                        mBrowser);
                browserView.setLayoutData(new GridData(16777232, SWT.CENTER,
                        true, true));

                browserView.pack();
                browserView.layout();
                shell.layout(true, true);
                shell.pack(true);

                // The shell is laid out but stays hidden until the NavigationFinished listener
                // below shows it.
                shell.setVisible(false);

                mBrowser.navigation().loadUrl(authUri);

                // when the page has finished loading; it makes the shell visible
                mBrowser.navigation().on(NavigationFinished.class, event -> {
                    // The listener moves to the SWT UI thread before touching the shell, since SWT
                    // widgets may only be used there; the disposed check skips a shell that the
                    // redirect handler has already closed.
                    Display.getDefault().asyncExec(() -> {
                        if (!shell.isDisposed()) {
                            shell.setVisible(true);
                            shell.open();
                        }
                    });
                });

                // a redirect to the redirect URI carries the authorization response
                mBrowser.navigation().on(NavigationRedirected.class, event -> {
                    String destinationUrl = event.destinationUrl();
                    if (destinationUrl.startsWith(redirectUri)
                            && isExpectedState(authUri, destinationUrl)) {
                        try {
                            Display.getDefault().asyncExec(() -> {
                                // Closing every browser and then the engine releases the embedded
                                // browser, and nulling mEngine makes the next authenticate create
                                // a new engine.
                                if (mEngine != null && !mEngine.isClosed()) {
                                    for ( Browser browser : mEngine.browsers() ) {
                                        browser.close();
                                    }
                                    mEngine.close();
                                    mEngine = null;
                                }
                                // The consumer runs only while the shell is still open, so a
                                // window that is already closed yields no callback; the consumer
                                // receives the full redirect URL with its code and state
                                // parameters.
                                if (!shell.isDisposed()) {
                                    shell.setVisible(false);
                                    shell.close();

                                    authResponseConsumer.accept(destinationUrl);
                                }
                            });
                        } catch (Exception e) {
                            CommonPlugin.logError(this.getClass(), e.getMessage(), e);
                            e.printStackTrace();
                        }
                    }
                });
            });
        } catch (Exception e) {
            CommonPlugin.logError(this.getClass(), e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Returns true when authUri has no state parameter, so the check is skipped for URLs without
     * one. Otherwise the response must carry an identical decoded state, and a response with no
     * state fails because equals(null) is false.
     */
    private static boolean isExpectedState(String authUri, String responseUrl) {
        String expected = getUrlParameter(authUri, "state");
        if (expected == null) {
            return true;
        }
        return expected.equals(getUrlParameter(responseUrl, "state"));
    }

    private static String getUrlParameter(String url, String name) {
        int start = url.indexOf('?');
        if (start < 0) {
            start = url.indexOf('#');
        }
        if (start < 0) {
            return null;
        }
        for (String pair : url.substring(start + 1).split("[&#]")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1),
                        StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /**
     * Builds a hardware-accelerated engine whose profile lives under userDataDir. If JxBrowser has
     * a Language for the default locale, the engine uses it; an unsupported locale leaves the
     * engine's own default.
     */
    protected static Engine createEngine(Path userDataDir) {
        EngineOptions.Builder engineBuilder =
                EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
                        .userDataDir(userDataDir)
                        .licenseKey(JXBROWSER_LICENCE_KEY);
        Locale locale = Locale.getDefault();
        Optional<Language> languageOptional = Language.of(locale);
        Language language = languageOptional.orElse(null);
        if (language != null) {
            engineBuilder.language(language);
        }
        Engine engine = Engine.newInstance(engineBuilder.build());
        return engine;
    }

    @Override
    public OIDCTokenInfo getOIDCTokenInfo() {
        return mOIDCTokenInfo;
    }

    @Override
    public void obtainToken(String tokenUri, String redirectUri,
            String clientID, String secret, String accessCode) {
        // Setting the access code after the grant type clears any refresh token, so the form
        // carries grant_type, code and redirect_uri, plus client_id only when no secret is given.
        TokenRequestBuilder tokenRequestBuilder =
                new TokenRequestBuilder().setEndpointURI(tokenUri)
                        .setRedirectUri(redirectUri).setClientID(clientID)
                        .setSecret(secret)
                        .setGrantType(TokenRequestBuilder.GrantType.AUTHORIZATION_CODE)
                        .setAccessCode(accessCode);
        HttpClient tokenHttpClient =
                HttpClient.newBuilder().version(HttpClient.Version.HTTP_2)
                        .build();
        HttpRequest tokenRequest = HttpRequest.newBuilder()
                .POST(HttpRequest.BodyPublishers
                        .ofString(tokenRequestBuilder.buildFormData()))
                .uri(URI.create(tokenRequestBuilder.buildURI())).setHeader(
                        "Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8")
                .setHeader("Authorization",
                        tokenRequestBuilder.getHTTPAuthorizationHeader())
                .build();

        HttpResponse<String> tokenResponse = null;
        try {
            tokenResponse = tokenHttpClient.send(tokenRequest,
                    HttpResponse.BodyHandlers.ofString());

            // Any status other than 200 becomes an exception carrying the formatted response, and
            // the catch below reports it just like network or JSON errors. mOIDCTokenInfo then
            // stays unchanged, so callers see the outcome only through getOIDCTokenInfo.
            if (tokenResponse.statusCode() != 200) {
                throw new RuntimeException(formatResponse(tokenResponse));
            }
            JSONObject jsonObject = new JSONObject(tokenResponse.body());
            mOIDCTokenInfo = getOIDCTokenInfo(jsonObject);
        } catch (Exception ex) {
            Debug.reportException(
                    "Error while sending authorization request:", ex, 2);
        }
    }

    /**
     * Multi-line summary of status, URI, HTTP version, all headers and body, used as the message
     * of the non-200 exception.
     */
    public static String formatResponse(HttpResponse<String> response) {
        return String.format(
                "Status: %d\nURI: %s\nVersion: %s\nHeaders: %s\nBody:\n%s\n",
                response.statusCode(), response.uri(), response.version(),
                response.headers().map(), response.body());
    }

    @Override
    public void refreshToken(String tokenUri, String redirectUri,
            String clientID, String secret, String refreshToken) {
        // Same request shape as obtainToken, but setRefreshToken clears the access code, so the
        // form sends refresh_token instead of code.
        TokenRequestBuilder tokenRequestBuilder =
                new TokenRequestBuilder().setEndpointURI(tokenUri)
                        .setRedirectUri(redirectUri).setClientID(clientID)
                        .setSecret(secret)
                        .setGrantType(TokenRequestBuilder.GrantType.REFRESH_TOKEN)
                        .setRefreshToken(refreshToken);
        HttpClient tokenHttpClient =
                HttpClient.newBuilder().version(HttpClient.Version.HTTP_2)
                        .build();
        HttpRequest tokenRequest = HttpRequest.newBuilder()
                .POST(HttpRequest.BodyPublishers
                        .ofString(tokenRequestBuilder.buildFormData()))
                .uri(URI.create(tokenRequestBuilder.buildURI())).setHeader(
                        "Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8")
                .setHeader("Authorization",
                        tokenRequestBuilder.getHTTPAuthorizationHeader())
                .build();

        HttpResponse<String> tokenResponse = null;
        try {
            tokenResponse = tokenHttpClient.send(tokenRequest,
                    HttpResponse.BodyHandlers.ofString());

            if (tokenResponse.statusCode() != 200) {
                throw new RuntimeException(formatResponse(tokenResponse));
            }
            JSONObject jsonObject = new JSONObject(tokenResponse.body());
            // When the response has no refresh_token, the token just sent is stored again, so the
            // saved info keeps a usable refresh token instead of the empty string that
            // getOIDCTokenInfo would otherwise store.
            if (!jsonObject.has("refresh_token")) {
                jsonObject.put("refresh_token", refreshToken);
            }
            mOIDCTokenInfo = getOIDCTokenInfo(jsonObject);
        } catch (Exception ex) {
            Debug.reportException(
                    "Error while sending authorization request:", ex, 2);
        }
    }

    /**
     * refresh_expires_in and refresh_token are optional and default to 0 and an empty string. A
     * missing access_token or expires_in throws JSONException, which the calling method's catch
     * reports.
     */
    private OIDCTokenInfo getOIDCTokenInfo(JSONObject jsonObject) {
        int refresh_expired_in = 0;
        try {
            refresh_expired_in = jsonObject.getInt("refresh_expires_in");
        } catch (JSONException e) {
            refresh_expired_in = 0;
        }
        String refreshToken = "";
        try {
            refreshToken = jsonObject.getString("refresh_token");
        } catch (JSONException e) {
            refreshToken = "";
        }

        return new OIDCTokenInfo(jsonObject.getString("access_token"),
                jsonObject.getInt("expires_in"), refreshToken,
                refresh_expired_in);
    }

    @Override
    public void resetOIDCTokenInfo() {
        // The token is cleared before the listener runs, so a listener that reads getOIDCTokenInfo
        // already sees null.
        mOIDCTokenInfo = null;
        if (mResetTokenListener != null) {
            mResetTokenListener.run();
        }
    }

    @Override
    public void setResetTokenListener(Runnable listener) {
        mResetTokenListener = listener;
    }

    @Override
    public CommunicationTimeoutExpiredException createCommunicationTimeoutExpiredException() {
        return new CommunicationTimeoutExpiredException(Messages.getString("CommunicationTimeoutExpired.message"));
    }

    /**
     * Collects the token request parameters. The access code and the refresh token exclude each
     * other, because each setter clears the other, so whichever was set last goes into the form.
     */
    static class TokenRequestBuilder {
        /**
         * Each constant carries the grant_type value written into the form body.
         */
        public static enum GrantType {
            AUTHORIZATION_CODE("authorization_code"), REFRESH_TOKEN(
                    "refresh_token");

            String mValue;

            GrantType(String value) {
                mValue = value;
            }

            public String getValue() {
                return mValue;
            }
        }

        private String mEndpointURI;
        private String mRedirectUri;
        private String mClientID;
        private String mSecret;
        private String mAccessCode;
        private GrantType mGrantType;
        private String mRefreshToken;

        public TokenRequestBuilder() {
        }

        public TokenRequestBuilder setEndpointURI(String endpointURI) {
            mEndpointURI = endpointURI;
            return this;
        }

        public TokenRequestBuilder setRedirectUri(String redirectUri) {
            mRedirectUri = redirectUri;
            return this;
        }

        public TokenRequestBuilder setClientID(String clientID) {
            mClientID = clientID;
            return this;
        }

        public TokenRequestBuilder setSecret(String secret) {
            mSecret = secret;
            return this;
        }

        public TokenRequestBuilder setAccessCode(String accessCode) {
            mRefreshToken = null;
            mAccessCode = accessCode;

            return this;
        }

        public TokenRequestBuilder setGrantType(GrantType grantType) {
            mGrantType = grantType;
            return this;
        }

        public TokenRequestBuilder setRefreshToken(String refreshToken) {
            mAccessCode = null;
            mRefreshToken = refreshToken;
            return this;
        }

        /**
         * The endpoint is used as given, with no parameters added, because all request data
         * travels in the form body.
         */
        public String buildURI() {
            StringBuilder sb = new StringBuilder();
            sb.append(mEndpointURI);
            return sb.toString();
        }

        public String buildFormData() {
            StringBuilder sb = new StringBuilder();
            sb.append("grant_type=" + mGrantType.getValue() + "&");
            if (mAccessCode != null) {
                sb.append("code=" + URLEncoder.encode(mAccessCode, StandardCharsets.UTF_8) + "&");
            }
            sb.append("redirect_uri=" + URLEncoder.encode(mRedirectUri) + "&");
            if (mRefreshToken != null) {
                sb.append("refresh_token=" + URLEncoder.encode(mRefreshToken, StandardCharsets.UTF_8) + "&");
            }
            // With a secret, the client is identified only by the Basic header; without one,
            // client_id is added here as well, and the header is sent in both cases.
            if (mSecret == null && mClientID != null) {
                sb.append("client_id=" + URLEncoder.encode(mClientID, StandardCharsets.UTF_8) + "&");
            }
            return sb.toString();
        }

        /**
         * Joins the URL-encoded client id and secret with ':' and base64-encodes the result. A
         * null or blank secret leaves just the client id followed by ':'. Example: client app with
         * secret s3 gives Basic YXBwOnMz.
         */
        public String getHTTPAuthorizationHeader() {
            StringBuilder sb = new StringBuilder();
            try {
                sb.append(URLEncoder.encode(mClientID, "UTF-8"));
                sb.append(':');
                if (mSecret != null && mSecret.trim().length() > 0) {
                    sb.append(URLEncoder.encode(mSecret, "UTF-8"));
                }
                return "Basic " + Base64.getEncoder()
                        .encodeToString(sb.toString().getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                return "";
            }
        }
    }

    /**
     * Builds the authorization request URL; each instance owns one SecureRandom that supplies the
     * state and the nonce.
     */
    static class AccessCodeRequestBuilder {
        /**
         * 32 random bytes encode to 43 URL-safe base64 characters without padding.
         */
        public static final int DEFAULT_BYTE_LENGTH = 32;

        protected final SecureRandom mSecureRandom = new SecureRandom();

        private String mEndpointURI;
        private String mRedirectUri;
        private String mClientID;
        private String mScope;

        public AccessCodeRequestBuilder() {
        }

        public AccessCodeRequestBuilder setEndpointURI(String endpointURI) {
            mEndpointURI = endpointURI;
            return this;
        }

        public AccessCodeRequestBuilder setRedirectUri(String redirectUri) {
            mRedirectUri = redirectUri;
            return this;
        }

        public AccessCodeRequestBuilder setClientID(String clientID) {
            mClientID = clientID;
            return this;
        }

        public AccessCodeRequestBuilder setScope(String scope) {
            mScope = scope;
            return this;
        }

        /**
         * Parameters are appended after a '?', so mEndpointURI must not already contain a query.
         * getScope makes sure the scope includes openid, state and nonce are drawn fresh on every
         * call, and the result ends with '&'.
         */
        public String build() {
            StringBuilder sb = new StringBuilder();
            sb.append(mEndpointURI);
            sb.append("?");
            sb.append("scope=" + URLEncoder.encode(getScope(mScope), StandardCharsets.UTF_8) + "&");
            sb.append("response_type=code&");
            sb.append("redirect_uri=" + URLEncoder.encode(mRedirectUri) + "&");
            sb.append("state=" + getIdentifier(DEFAULT_BYTE_LENGTH) + "&");
            sb.append("nonce=" + getIdentifier(DEFAULT_BYTE_LENGTH) + "&");
            sb.append("client_id=" + mClientID + "&");
            return sb.toString();
        }

        /**
         * Rejects lengths below 1, then fills that many random bytes and encodes them as URL-safe
         * base64 without padding, so the value can sit in the query without escaping.
         */
        private String getIdentifier(int byteLength) {
            if (byteLength < 1) {
                throw new IllegalArgumentException(
                        "The byte length must be a positive integer");
            }

            byte[] bytes = new byte[byteLength];
            mSecureRandom.nextBytes(bytes);

            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(bytes);
        }
    }

    /**
     * Makes sure openid is requested. The check ignores case and matches anywhere in the string,
     * so "email profile" becomes "openid email profile", "OpenID email" is kept as is, and null
     * yields "openid".
     */
    private static String getScope(String scope) {
        if (scope != null) {
            return scope.toLowerCase().contains("openid") ? scope
                    : "openid " + scope;
        }
        return "openid";
    }
}
