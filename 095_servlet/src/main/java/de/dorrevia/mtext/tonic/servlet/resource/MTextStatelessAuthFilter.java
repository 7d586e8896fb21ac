/*
 * Authenticates each HTTP request bound for the resource, ui, info, formio and analyze endpoints,
 * then checks out a pooled M/TEXT connection and puts its server object on the request for the
 * rest of the chain. The process method resolves credentials from a configured login provider or
 * an encrypted username, a security token, user and password parameters, or the credentials
 * cookie, and builds MTextConnectionAttributes from whichever applies. Failures are routed through
 * resolveUnauthorized, which writes an XML error, forwards UI GET requests to the login page, or
 * passes login page requests on. Cleanup actions for the request are collected in a list and run
 * after the chain returns, or when an async request completes. Optional statistics count requests
 * and log an averaged duration.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.api.ClientConfigurationException;
import de.dorrevia.mtext.api.InsufficientPermissionsException;
import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.api.LoginRevalidateException;
import de.dorrevia.mtext.client.WindowsAuthLoginResult;
import de.dorrevia.mtext.contenthubsupport.ContentHubInitError;
import de.dorrevia.mtext.loginproviderutil.LoginProviderUtil;
import de.dorrevia.mtext.pool.MTextConnectionAttributes;
import de.dorrevia.mtext.pool.PooledConnection;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.serialize.DOMSerializationStrategy;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.XMLSerializer;
import de.dorrevia.mtext.tonic.utils.server.logger.ServerLoggerFactory;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.misc.PasswordEncryptor;
import de.dorrevia.mtext.util.token.WebToken;
import de.dorrevia.mtext.util.token.WebTokenException;
import de.dorrevia.mtext.util.token.WebTokenExpiredException;
import de.dorrevia.mtext.util.token.WebTokenFactory;
import de.dorrevia.muser.sso.LoginProvider;
import de.dorrevia.muser.sso.LoginResult;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.security.auth.login.LoginException;
import javax.xml.stream.XMLStreamException;

/**
 * Servlet container filter which authenticates requests using credentials from the URL parameters, a security token,
 * the credentials cookie or a configured login provider, and provides a pooled M/TEXT connection as request attribute.
 */
@SuppressWarnings("WeakerAccess")
@WebFilter(urlPatterns = { "/mtext/app/resource/*", "/mtext/app/ui/*", "/mtext/app/info/*", "/mtext/app/formio/*", "/mtext/app/analyze/*" },
           asyncSupported = true)
public class MTextStatelessAuthFilter
    implements Filter
{
    // Only a cookie with this name whose path is null or "/" is read as the encrypted credentials.
    public static final String CREDENTIALS_COOKIE = "de.dorrevia.mtext.credentials";
    // Request attribute holding the server object of the checked-out pooled connection; a
    // registered cleanup removes it again.
    public static final String MTEXT_SERVER_ATTRIBUTE = "de.dorrevia.mtext.tonic.Instance";

    // Set to TRUE when the request was authenticated with a security token, either given in the
    // request or flagged in the credentials cookie, and to null otherwise.
    public static final String MTEXT_USING_SECURITY_TOKEN = "de.dorrevia.mtext.tonic.UseSecurityToken";
    // Raw token string as given in the request; null when credentials came from the cookie.
    public static final String MTEXT_SECURITY_TOKEN =
            "de.dorrevia.mtext.tonic.SecurityToken";
    // The "docName" user property of the token, compared by checkWebTokenDocumentName against the
    // document being accessed.
    public static final String MTEXT_SECURITY_TOKEN_DOCNAME =
            "de.dorrevia.mtext.tonic.SecurityTokenDocName";

    // Set to TRUE when the cookie was used while requireSecurityToken is configured, and cleared
    // when credentials came from parameters or a token.
    public static final String MTEXT_SECURITY_TOKEN_REQUIRED_AND_NOT_SPECIFIED =
            "de.dorrevia.mtext.tonic.SecurityTokenNotSpecified";

    private final static Logger LOGGER = ServerLoggerFactory.get().getLogger();

    // Marks requests whose credentials came from parameters, so resolveUnauthorized answers them
    // with an XML error instead of a redirect to the login page.
    private static final String MTEXT_CREDENTIALS_SPECIFIED_IN_URL =
            "de.dorrevia.mtext.tonic.CredentialsSpecifiedInURL";

    // Enabled only by the statisticsEnabled init parameter.
    private boolean mStatisticsEnabled;

    // Counts only requests whose filter chain returned normally; shared by all threads using this
    // filter instance.
    private AtomicLong mRequestCount = new AtomicLong(0);
    // Running average in milliseconds, read and written only inside synchronized(this).
    private long mAvgTime;
    // Sum of request times since the last statistics log; reset to zero each time a log line is
    // written.
    private AtomicLong mTotalTime = new AtomicLong(0);
    // Number of requests per statistics period; init can override the default of 2000.
    private long mRequestsBetweenStats = 2000;

    // From the "Tonic" setting requireSecurityToken, default false; when true, requests need a
    // token, or a cookie flagged as token-based.
    private boolean mUseSecurityTokenOnly;

    // Created on first use by getElementSerializer and then reused for all error bodies.
    private static XMLSerializer mElementSerializer;
    // Set through setRootContextSupplier; while null, getRootContext returns null.
    private static Supplier<String> mRootContextSupplier;

    private static XMLSerializer getElementSerializer() {
        if (mElementSerializer == null) {
            mElementSerializer = new XMLSerializer(new DOMSerializationStrategy());
        }
        return mElementSerializer;
    }

    // Reads three "Tonic" settings in turn; if a ContextException occurs, the remaining settings
    // are not applied and keep their defaults.
    public MTextStatelessAuthFilter() {
        try {
            mUseSecurityTokenOnly = SerieMContext.getInstance().
                    getBoolean(new String[] {"Tonic"}, "requireSecurityToken", false);

            CookieUtil.setAddSameSiteNone(SerieMContext.getInstance().
                    getBoolean(new String[]{"Tonic"}, "cookiesSameSiteNone", true));

            CookieUtil.setCookiesSecure(SerieMContext.getInstance().
                    getString(new String[]{"Tonic"}, "cookiesSecure", "auto"));
        } catch (ContextException cfe) {
            // ignore
        }
    }

    @Override public void destroy() {

    }

    /**
     * Container for the authentication parameters contained in the request
     */
    static class AuthParameters {
        private String mUsernameEncrypted;
        private String mPasswordPlain;
        private String mPassword;
        private String mSecurityToken;
        private String mUser;

        /**
         * For a form-encoded POST only the query string is parsed and getParameter is never
         * called, so the form body stays unread for later consumers and body fields are not used
         * for login.
         */
        AuthParameters(HttpServletRequest request) {
            if("POST".equals(request.getMethod()) && request.getContentType() != null
                    && request.getContentType().startsWith(MediaType.APPLICATION_FORM_URLENCODED)) {
                extractParameters(request.getQueryString());
            } else {
                mUsernameEncrypted = request.getParameter("usernameEncrypted");
                mPasswordPlain = request.getParameter("passwordplain");
                mPassword = request.getParameter("password");
                mSecurityToken = request.getParameter("securitytoken");
                mUser = request.getParameter("user");
            }
        }

        /**
         *
         * @return the encrypted username from the request, null if not present
         */
        String getUsernameEncrypted() {
            return mUsernameEncrypted;
        }

        String getPasswordPlain() {
            return mPasswordPlain;
        }

        String getPassword() {
            return mPassword;
        }

        String getSecurityToken() {
            return mSecurityToken;
        }

        String getUser() {
            return mUser;
        }

        /**
         * Extract form url encoded parameters from the request
         *
         * @param queryParameters contents of the QueryString
         */
        void extractParameters(String queryParameters) {
            // Splits on '&' and hands each segment on; for "user=a&password=x%3D&flag" the loop
            // handles "user=a" and "password=x%3D", and the trailing check handles "flag". A
            // trailing '&' adds nothing, and "&&" passes an empty segment.
            if(queryParameters != null && queryParameters.length() > 0) {
                int prev = 0;
                int next = queryParameters.indexOf('&');
                while(next > -1) {
                    processKeyValuePair(queryParameters.substring(prev, next));
                    prev = next + 1;
                    next = queryParameters.indexOf('&', prev);
                }
                if(prev < queryParameters.length()) {
                    processKeyValuePair(queryParameters.substring(prev));
                }
            }
        }

        /**
         * Create a key value pair from a "key=value" string.
         *
         * @param pair single key value pair
         */
        void processKeyValuePair(String pair) {
            // A key needs at least one character before '='; "user=" gives a null value, "=x" or a
            // pair without '=' is kept undecoded as the key with a null value, and so matches none
            // of the cases. A later duplicate key overwrites the earlier value.
            int idx = pair.indexOf("=");
            try {
                String key = idx > 0 ? URLDecoder.decode( pair.substring( 0, idx ), "UTF-8" ) : pair;
                String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode( pair.substring( idx + 1 ), "UTF-8" ) : null;
                switch (key) {
                    case "usernameEncrypted":
                        mUsernameEncrypted = value;
                        break;
                    case "passwordplain":
                        mPasswordPlain = value;
                        break;
                    case "password":
                        mPassword = value;
                        break;
                    case "securitytoken":
                        mSecurityToken = value;
                        break;
                    case "user":
                        mUser = value;
                        break;
                    default:
                        break;
                }
            } catch (UnsupportedEncodingException e) {
                LOGGER.warn("Error processing parameters", e);
            }
        }
    }

    // Maps authentication failures thrown by process, including those from downstream filters and
    // the login provider, to a response. A root cause of InsufficientPermissionsException or
    // LoginException gives 403, LoginFailedException or LoginRevalidateException gives 401, and
    // any other ServletException is rethrown.
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
    throws IOException, ServletException
    {
        try {
            process(request, response, filterChain);
        } catch(ServletException e) {
            Throwable rootCause = Utils.getRootCause(e);
            if((rootCause instanceof InsufficientPermissionsException || rootCause instanceof LoginException)) {
                boolean useLoginProvider = !Utils.isEmpty(LoginProviderUtil.getLoginProviderClassName(LoginProviderUtil.LoginProviderType.tonicServlet));
                resolveUnauthorized(request, response, useLoginProvider, filterChain, HttpURLConnection.HTTP_FORBIDDEN);
            } else  if(rootCause instanceof LoginFailedException || rootCause instanceof LoginRevalidateException) {
                boolean useLoginProvider = !Utils.isEmpty(LoginProviderUtil.getLoginProviderClassName(LoginProviderUtil.LoginProviderType.tonicServlet));
                resolveUnauthorized(request, response, useLoginProvider, filterChain, HttpURLConnection.HTTP_UNAUTHORIZED);
            } else {
                throw e;
            }
        }
    }

    @SuppressFBWarnings({"SECHOC", "SECIC"})
    private void process(ServletRequest request, ServletResponse response, FilterChain filterChain)
    throws ServletException, IOException
    {

        // The start time is taken only when statistics are enabled, since only the statistics
        // block reads it.
        long start = 0;
        if(mStatisticsEnabled) {
            start = System.currentTimeMillis();
        }

        if (request instanceof HttpServletRequest) {

            HttpServletRequest httpRequest = (HttpServletRequest) request;
            HttpServletResponse httpResponse = (HttpServletResponse) response;

            String credentialsEncrypted = null;
            String user = null;
            String pwd = null;
            Cookie credentialsCookie = null;

            Cookie[] cookies = httpRequest.getCookies();

            AuthParameters auth = new AuthParameters(httpRequest);
            // A login provider is in use when a class name is configured for the tonicServlet
            // type.
            boolean useLoginProvider =
                    !Utils.isEmpty(LoginProviderUtil.getLoginProviderClassName(LoginProviderUtil.LoginProviderType.tonicServlet));
            LoginResult loginResult=null;
            String userNameEncrypted = auth.getUsernameEncrypted();
            if(useLoginProvider) {
                try {
                    final LoginProvider loginProvider =
                            LoginProviderUtil.getDefaultLoginProvider(
                                    LoginProviderUtil.getLoginProviderClassName(
                                            LoginProviderUtil.LoginProviderType.tonicServlet));
                    // A configured class that yields no provider leaves loginResult null while
                    // useLoginProvider stays true.
                    loginResult= loginProvider==null?null:loginProvider.login();
                } catch (ClientConfigurationException | LoginException e) {
                    throw new ServletException( "Failed to login using the configured login provider.", e );
                }
            } else if(!Utils.isEmpty(userNameEncrypted)) {
                // Without a provider, an encrypted username is treated as a Windows login; a login
                // cookie with empty user and password is prepared for the response, and
                // useLoginProvider is set so a missing credentials cookie does not reject the
                // request.
                loginResult = new WindowsAuthLoginResult(userNameEncrypted);
                NewCookie[] newCookie = AbstractLoginServlet.createLoginCookie(getClass(), "", "", userNameEncrypted, auth.getSecurityToken()!=null);
                request.setAttribute("de.dorrevia.mtext.tonic.authCookies", newCookie);
                useLoginProvider=true;
            }

            WebToken securityToken = null;
            String securityTokenStr = auth.getSecurityToken();
            if (!StringUtilities.isEmpty(securityTokenStr)) {
                // Token validity is checked only for UI requests; on failure checkSecurityToken
                // has already written the error response, so processing stops here.
                securityToken = checkSecurityToken(response, securityTokenStr, isUIServlet(httpRequest));
                if (securityToken == null) {
                    return;
                }
            }
            pwd = auth.getPasswordPlain();
            String passwordParam = auth.getPassword();
            CredentialsCookieManager.Credentials decryptedCredentials = null;
            // The cookie is consulted only when no token was given and either the user or both
            // password parameters are missing; for example "user=alice" without any password falls
            // through to the cookie.
            if( (securityToken == null) && ((auth.getUser() == null) ||
                    (passwordParam == null && pwd == null))) {
                if(cookies != null) {
                    for(Cookie cookie : cookies) {
                        String id = cookie.getName();
                        if(CREDENTIALS_COOKIE.equals( id ) && ( cookie.getPath() == null || cookie.getPath().equals("/"))) {
                            credentialsEncrypted = cookie.getValue();
                            break;
                        }
                    }
                }
                // With neither a cookie nor a provider there is nothing to authenticate with, so
                // the request is answered with 401.
                if(credentialsEncrypted == null && !useLoginProvider) {
                    resolveUnauthorized(request, response, useLoginProvider, filterChain, HttpURLConnection.HTTP_UNAUTHORIZED);
                    return;
                }
                if(credentialsEncrypted != null) {
                    try {
                        decryptedCredentials = CredentialsCookieManager.getInstance().decrypt( credentialsEncrypted );
                        user = decryptedCredentials.getLoginId();
                        pwd = decryptedCredentials.getPassword();
                        userNameEncrypted = decryptedCredentials.getEncryptedUserName();
                        request.setAttribute(MTEXT_USING_SECURITY_TOKEN,
                                (decryptedCredentials.getUseSecurityToken() ? Boolean.TRUE : null));
                        // The cookie holds no token string or document name, so stale values on
                        // the request are cleared.
                        request.setAttribute(MTEXT_SECURITY_TOKEN_DOCNAME, null);
                        request.setAttribute(MTEXT_SECURITY_TOKEN, null);
                        // Under requireSecurityToken the request is only marked here; the check
                        // after this block rejects it unless the cookie is flagged as token-based.
                        if (mUseSecurityTokenOnly) {
                            request.setAttribute(MTEXT_SECURITY_TOKEN_REQUIRED_AND_NOT_SPECIFIED,
                                    Boolean.TRUE);
                        } else if (decryptedCredentials.getUseSecurityToken() &&
                                   isUIServlet(httpRequest)) {
                            // A token-based cookie is not enough for UI requests, which need a
                            // fresh token; the flag is cleared before rejecting.
                            request.setAttribute(MTEXT_USING_SECURITY_TOKEN, null);
                            resolveUnauthorized(request, response, useLoginProvider,
                                    filterChain, HttpURLConnection.HTTP_UNAUTHORIZED);
                            return;
                        }
                        // A cookie with no login id but an encrypted username stands for a Windows
                        // login.
                        if(Utils.isEmpty(user) && !Utils.isEmpty(userNameEncrypted)) {
                            loginResult = new WindowsAuthLoginResult(userNameEncrypted);
                        }
                    } catch(IOException ioe) {
                        // An undecryptable cookie means 401 without a provider; with a provider
                        // the cookie is deleted on the client (max age 0, path "/") and the
                        // provider result is used instead.
                        if(!useLoginProvider) {
                            resolveUnauthorized(request, response, useLoginProvider, filterChain, HttpURLConnection.HTTP_UNAUTHORIZED);
                            return;
                        } else {
                            credentialsCookie = new Cookie(CREDENTIALS_COOKIE, null);
                            credentialsCookie.setPath("/");
                            credentialsCookie.setMaxAge(0);
                            httpResponse.addCookie(credentialsCookie);
                        }
                    }
                }
            } else {
                // Credentials come from the parameters or the token; the marker makes later
                // failures answer with an XML error rather than a login redirect.
                request.setAttribute(MTEXT_CREDENTIALS_SPECIFIED_IN_URL, true);
                // The encoded "password" parameter takes precedence over "passwordplain"; a value
                // that cannot be decoded gives 401.
                if(passwordParam!=null) {
                    try {
                        pwd = PasswordEncryptor.decode( passwordParam );
                    } catch(NumberFormatException nfe) {
                        LOGGER.warn( "Unable to decrypt the password for user " + auth.getUser() );
                        resolveUnauthorized(request, response, useLoginProvider, filterChain, HttpURLConnection.HTTP_UNAUTHORIZED);
                        return;
                    }
                }
                if (securityToken != null) {
                    // The token supplies login id and password, but when a login result already
                    // exists both are set to empty strings.
                    user = loginResult != null ? "" : securityToken.getLoginId();
                    pwd = loginResult != null ? "" :securityToken.getPassword();
                } else {
                    user = auth.getUser();
                }
                request.setAttribute(MTEXT_SECURITY_TOKEN_DOCNAME,
                        (securityToken != null ? securityToken.getUserProperties().get("docName"): null));
                request.setAttribute(MTEXT_USING_SECURITY_TOKEN,
                        (securityToken != null ? Boolean.TRUE: null));
                request.setAttribute(MTEXT_SECURITY_TOKEN, (securityToken != null ?
                        securityTokenStr : null));
                request.setAttribute(MTEXT_SECURITY_TOKEN_REQUIRED_AND_NOT_SPECIFIED, null);
                // A login cookie for the resolved credentials is prepared and left on the request
                // for the response.
                NewCookie[] newCookies = AbstractLoginServlet.createLoginCookie(this.getClass(), user, pwd, "", securityToken!=null);
                request.setAttribute("de.dorrevia.mtext.tonic.authCookies", newCookies);
            }

            // Enforces requireSecurityToken: passes only with a token in the request or a cookie
            // flagged as token-based, otherwise answers 403 with an XML error.
            if (mUseSecurityTokenOnly && (securityToken == null) &&
                    ((decryptedCredentials == null) ||
                            !decryptedCredentials.getUseSecurityToken())) {
                setErrorResponse(response, HttpURLConnection.HTTP_FORBIDDEN, new ErrorMessage(ErrorMessage.Code.UNAUTHORIZED, ErrorMessage.Subcode.SECURITY_TOKEN_ERROR, "Security token required and not found in request!"));
                return;
            }

            // user and pwd may be null when only a login result authenticates the request.
            MTextConnectionAttributes attr = new MTextConnectionAttributes( user, pwd, loginResult );

            // Collects cleanup actions in registration order; they run once, after the chain or on
            // failure while attributes are being added.
            List<AutoCloseable> resources = new ArrayList<>();
            try {
                addRequestAttributesCloseResourcesOnError(request, response, attr, resources);
            } catch (ServletException e) {
                // A ContentHubInitError cause ends the request here without a status change or
                // rethrow.
                if (e.getCause() instanceof ContentHubInitError) {
                    return;
                }
                Throwable rootCause = Utils.getRootCause(e);
                if(rootCause instanceof InsufficientPermissionsException) {
                    resolveUnauthorized(request, response, useLoginProvider, filterChain, HttpURLConnection.HTTP_FORBIDDEN);
                    return;
                } else if (rootCause instanceof LoginRevalidateException || rootCause instanceof LoginFailedException) {
                    resolveUnauthorized(request, response, useLoginProvider, filterChain, HttpURLConnection.HTTP_UNAUTHORIZED);
                    return;
                }
                // Other failures set 401 and are still rethrown, so doFilter sees them again and
                // rethrows them unless their root cause is one it maps.
                resolveUnauthorized(request, response, useLoginProvider, filterChain, HttpURLConnection.HTTP_UNAUTHORIZED);
                throw e;
            }

            try {
                filterChain.doFilter(request, response);
            } finally {
                // For async requests closing is deferred to a listener, so the connection stays
                // checked out until the async work completes.
                if (request.isAsyncStarted()) {
                    request.getAsyncContext().addListener(new ClosingAsyncListener(() -> closeResources(resources)));
                } else {
                    closeResources(resources);
                }
            }

            // Every mRequestsBetweenStats requests the period average is folded into the running
            // average; with 2000 requests and 100000 ms in total the first period gives 50 ms, and
            // a following period of 30 ms gives (50 + 30) / 2 = 40 ms.
            if(mStatisticsEnabled) {
                long time = System.currentTimeMillis() - start;
                long requestCount = mRequestCount.incrementAndGet();
                long totalTime = mTotalTime.addAndGet( time );
                if((requestCount % mRequestsBetweenStats) == 0) {
                    long avgTime;
                    synchronized (this) {
                        if(mAvgTime == 0) {
                            mAvgTime = totalTime / mRequestsBetweenStats;
                        } else {
                            mAvgTime = (mAvgTime + (totalTime / mRequestsBetweenStats)) / 2;
                        }
                        avgTime = mAvgTime;
                        mTotalTime.set( 0 );
                    }
                    LOGGER.info( "Requests: " + requestCount + " Avg: " + avgTime + "ms" );
                }
            }
        }
    }

    // Runs cleanup for whatever was registered before an exception and rethrows it; the rethrow of
    // Exception compiles because only the declared checked exceptions can reach it.
    private void addRequestAttributesCloseResourcesOnError(ServletRequest request, ServletResponse response,
            MTextConnectionAttributes attr, List<AutoCloseable> resources)
            throws ServletException, IOException {
        try {
            addRequestAttributes(request, response, attr, resources);
        } catch (Exception e) {
            closeResources(resources);
            throw e;
        }
    }

    // Each action is closed on its own, and a failure is only logged so the remaining actions
    // still run.
    private void closeResources(List<AutoCloseable> resources) {
        for (AutoCloseable resource : resources) {
            try {
                resource.close();
            } catch (Exception e) {
                LOGGER.error("Cannot close resource", e);
            }
        }
    }

    // Each step registers its cleanup right after acquiring, so a failure in a later step still
    // checks the connection back in; overriders must register their own cleanup in resources the
    // same way.
    protected void addRequestAttributes(ServletRequest request, ServletResponse response,
            MTextConnectionAttributes attr, List<AutoCloseable> resources) throws ServletException, IOException {

        // set open mtext server object
        PooledConnection pooledMText = ConnectionPoolInstance.INSTANCE.checkout( attr );
        resources.add(()->ConnectionPoolInstance.INSTANCE.checkin(pooledMText));

        request.setAttribute( MTEXT_SERVER_ATTRIBUTE, pooledMText.getMTextServer() );
        resources.add(()->request.removeAttribute(MTEXT_SERVER_ATTRIBUTE));

        ServletRequestAttributeProviderHandler.INSTANCE.handleRequest(request, response, resources, null);
    }

    // Returns null after writing an error response: 403 for an expired token, 500 for any other
    // token error; the caller must stop processing on null.
    private static WebToken checkSecurityToken(ServletResponse response,
                                               String securityTokenStr, boolean checkValidity) throws IOException, ServletException {
        WebToken securityToken;
        try
        {
            WebTokenFactory webTokenFactory= WebTokenFactory.get();
            securityToken=webTokenFactory.getTokenFromExternalFormat(securityTokenStr);
            if (
                    checkValidity) {
                securityToken.checkValidity();
            }
        }
        catch (WebTokenExpiredException wtee)
        {
            LOGGER.warn("Security token already expired.", wtee);
            setErrorResponse(response, HttpURLConnection.HTTP_FORBIDDEN, new ErrorMessage(ErrorMessage.Code.UNAUTHORIZED, ErrorMessage.Subcode.SECURITY_TOKEN_ERROR, "Security token expired."));
            return null;
        }
        catch (WebTokenException wte)
        {
            LOGGER.warn("Failed to process security token.", wte);
            setErrorResponse(response, HttpURLConnection.HTTP_INTERNAL_ERROR, new ErrorMessage(ErrorMessage.Code.UNAUTHORIZED, ErrorMessage.Subcode.SECURITY_TOKEN_ERROR, "Security token required and not found in request!"));
            return null;
        }
        return securityToken;
    }

    /**
     * Handles an unauthorized request. Requests to the login page are passed on to the filter chain instead, to
     * avoid a recursive login.
     */
    protected void resolveUnauthorized(ServletRequest servletRequest, ServletResponse response, boolean useLoginProvider, FilterChain filterChain,
            int status) throws
        ServletException, IOException
    {
        // With a login provider this only logs and sets the status. Without one, parameter
        // credentials get an XML 401, login page requests go on down the chain, GET requests to UI
        // servlets are forwarded to the login page, and POST uploads get an XML 401 body. Unless
        // one of the first two cases returned early, the request is logged and the status is set
        // afterwards.
        if (servletRequest instanceof HttpServletRequest)
        {
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            if (!useLoginProvider) {
                Object credentialsInParameter=servletRequest.getAttribute(MTEXT_CREDENTIALS_SPECIFIED_IN_URL);
                if (credentialsInParameter != null && (Boolean)credentialsInParameter) {
                    setErrorResponse(
                            response, HttpURLConnection.HTTP_UNAUTHORIZED, new ErrorMessage(ErrorMessage.Code.UNAUTHORIZED, ErrorMessage.Subcode.INSUFFICIENT_RIGHTS, "Login specified in URL failed."));
                    return;
                }
                String path = request.getPathInfo();
                // Passing the request on avoids forwarding the login page to itself when its own
                // authentication fails.
                if (path != null && path.contains("ui/login")) {
                    // prevent infinity recursion on login failure
                    LOGGER.warn("Trying to avoid nested auth filter call "  + path);
                    filterChain.doFilter(request, response);
                    return;
                }
                if ("GET".equalsIgnoreCase(request.getMethod())) {
                    resolveUnauthorizedGetRequest(request, response);

                } else if ("POST".equalsIgnoreCase(request.getMethod())) {
                    resolveUnauthorizedPostRequest(request, response);
                }
            }
            LOGGER.warn("Unauthorized request to \"" + request.getRequestURI() + "\".");
        }
        setUnauthorized(response, status);
    }

    /**
     * Forwards an unauthorized GET request to a UI servlet to the login page.
     */
    @SuppressFBWarnings("SECSFDR")
    private void resolveUnauthorizedGetRequest(HttpServletRequest request, ServletResponse response)
            throws
            ServletException, IOException
    {
        // Only UI servlet requests are forwarded; other GET requests get nothing written here
        // apart from the status set by the caller.
        if(isUIServlet(request))
        {
            ServletContext uiContext=request.getServletContext();
            if (uiContext != null)
            {
                String newRequest=getLoginPath();
                // The forward is marked as a GET so the login page handles it as a plain page
                // request.
                request.setAttribute("jakarta.servlet.forward.request_method", "GET");

                uiContext.getRequestDispatcher(newRequest).forward(request, response);
                return;
            }
            else
            {
                LOGGER.warn("Expected Root \"mtext\" ServletContext not found.");
            }
        }
    }

    private void resolveUnauthorizedPostRequest(HttpServletRequest request, ServletResponse response)
            throws IOException, ServletException {
        String requestURI = request.getRequestURI();
        // Only POSTs whose URI contains the upload path get an XML 401 body; other POSTs receive
        // only the status.
        boolean isUploadPath = requestURI.contains(getUploadPath());
        if(isUploadPath) {
            setErrorResponse(response, HttpURLConnection.HTTP_UNAUTHORIZED,
                    new ErrorMessage(ErrorMessage.Code.UNAUTHORIZED, null, null));
        }
    }

    protected String getLoginPath() {
        return Utils.concat("/", getRootContext(),"app", "ui",
                "login");
    }

    protected static String getRootContext() {
        // Null until setRootContextSupplier is called, so getLoginPath depends on that call having
        // happened.
        return mRootContextSupplier != null ? mRootContextSupplier.get() : null;
    }

    public static void setRootContextSupplier(Supplier<String> rootContextSupplier) {
        MTextStatelessAuthFilter.mRootContextSupplier = rootContextSupplier;
    }

    protected String getUploadPath() {
        return Utils.concat("/", "mtext", "app", "resource", "upload");
    }

    // Sets only the status and writes no body; non-HTTP responses are left unchanged.
    private static void setUnauthorized(ServletResponse response, int status)
    {
        if (response instanceof HttpServletResponse) {
            ((HttpServletResponse)response).setStatus(status);
        }
    }

    public void init(FilterConfig filterConfig)
    throws ServletException
    {
        // Boolean.valueOf enables statistics only for "true" in any case; any other value leaves
        // them off.
        String statistics = filterConfig.getInitParameter( "de.dorrevia.mtext.tonic.statisticsEnabled" );
        if(statistics != null) {
            if(Boolean.valueOf( statistics )) {
                mStatisticsEnabled = true;
            }
        }
        String requestBetweenStats = filterConfig.getInitParameter( "de.dorrevia.mtext.tonic.requestsBetweenStats" );
        if(requestBetweenStats != null) {
            try {
               // A non-numeric value keeps the default of 2000.
               mRequestsBetweenStats = Integer.parseInt( requestBetweenStats );
            } catch(NumberFormatException nfe) {
                // ignore
            }
        }
    }

    // Builds the 403 answer for operations that are not allowed under a security token.
    public static Response getSecurityTokenErrorResponse()
    throws SerializationException, XMLStreamException
    {
        return buildErrorResponse(Response.Status.FORBIDDEN,
            new ErrorMessage(ErrorMessage.Code.UNAUTHORIZED,
                             ErrorMessage.Subcode.SECURITY_TOKEN_ERROR,
                             "Not allowed to call this method when using " +
                               "security token."));
    }

    // Returns null when access is allowed; the document is checked only when the token carried a
    // "docName" property, and a mismatch gives a 403 response.
    public static Response checkWebTokenDocumentName(HttpServletRequest httpRequest,
                                                     String docName)
    throws SerializationException, XMLStreamException
    {
        String docNameInToken=(String)
                 httpRequest.getAttribute(MTEXT_SECURITY_TOKEN_DOCNAME);
        if (docNameInToken != null &&
            !ResourceLoaderServletUtil.isMatchingDocumentPath(docName,
                                                              docNameInToken))
        {
            return buildErrorResponse(Response.Status.FORBIDDEN,
                new ErrorMessage(ErrorMessage.Code.UNAUTHORIZED,
                                 ErrorMessage.Subcode.SECURITY_TOKEN_ERROR,
                                 "Document '" + docName + "' does not match " +
                                   "document name used in security token '" +
                                   docNameInToken + "'"));
        }
        return null;
    }

    public static Response buildErrorResponse(Response.Status status, ErrorMessage error)
    throws SerializationException, XMLStreamException
    {
        return buildErrorResponse(MediaType.APPLICATION_XML_TYPE, status, error);
    }

    // Serializes the error as the entity and sets must-revalidate, no-cache and no-store so the
    // error is not cached.
    public static Response buildErrorResponse(MediaType mime, Response.Status status, ErrorMessage err)
    throws SerializationException, XMLStreamException
    {
        Response.ResponseBuilder resp = Response.status(status);
        resp.type(mime);
        CacheControl cc = new CacheControl();
        cc.setMustRevalidate(true);
        cc.setNoCache(true);
        cc.setNoStore(true);
        resp.cacheControl(cc);
        resp.entity( getElementSerializer().write(err).toByteArray() );
        return resp.build();
    }

    // Writes the serialized error through the response writer and then sets the status;
    // serialization failures are wrapped in a ServletException.
    @SuppressFBWarnings({"SECX", "SECXSS2"}) public static void setErrorResponse(ServletResponse response, int status,
            ErrorMessage err)
            throws IOException, ServletException {

        response.setContentType( "application/xml" );
        PrintWriter writer = response.getWriter();
        try {
            writer.write(getElementSerializer().write(err). toString(StandardCharsets.UTF_8));
        } catch(SerializationException | XMLStreamException sev) {
            throw new ServletException( sev );
        }

        if (response instanceof HttpServletResponse) {
            ((HttpServletResponse)response).setStatus(status);
        }
    }

    // Marker searched for anywhere in the request URI by isUIServlet.
    final static String UI = Utils.concat("/", "ui");

    // Requests for exportDocumentPopup and formIOForm are not counted as UI servlets even though
    // their URIs contain the UI marker, so they skip the UI token check and the login page
    // forward.
    @SuppressWarnings("WeakerAccess") public static boolean isUIServlet(HttpServletRequest httpRequest) {
        String requestURI = httpRequest.getRequestURI();
        if(requestURI.contains(UI + "/exportDocumentPopup") || requestURI.contains(UI + "/formIOForm")) {
            return false;
        }
        return httpRequest.getRequestURI().contains(UI);
    }
}
