/*
 * Sends request bytes to a server by HTTP POST through a Jakarta REST client and hands back the
 * reply body as an in-memory stream. communicate checks a Client out of RESTClientPool, calls
 * communicate0 in a retry loop with jittered sleeps, and checks the client back in on every path.
 * When the pool has no client, createClient builds one; this may first run an OIDC login and then
 * registers the configured component classes. The login blocks the caller until the provider's
 * token callback fires. The static SWITCH_CLASSLOADER flag is shared by every talker and is
 * written both by the constructor and by a successful lookup close.
 */
package de.dorrevia.mtext.client.talker.rest;

import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.client.talker.ClientTalker;
import de.dorrevia.mtext.client.talker.ServiceLookup;
import de.dorrevia.mtext.clientserver.RequestDataWriter;
import de.dorrevia.mtext.clientserver.TaskResultSetReader;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.oidc.OIDCAuthSupport;
import de.dorrevia.mtext.oidc.OIDCAuthSupportInstance;
import de.dorrevia.mtext.oidc.OIDCFeature;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.Options;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.SneakyThrows;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.BindException;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@SuppressFBWarnings("PREDICTABLE_RANDOM")
public class RESTClientTalker extends ClientTalker implements ClientTalker.SupportCallAuth {

    /**
     * Builds the Client with connect and read timeouts taken from the options, in milliseconds.
     * close writes the lookup's mSwitchClassloader back into the shared static flag only when
     * mSuccess is set. Later lookups pass that value to their super constructor.
     */
    private static class RESTServiceLookup extends ServiceLookup<Client> {

        private final RESTTalkerOptions mOptions;

        public RESTServiceLookup(RESTTalkerOptions options) {
            super(SWITCH_CLASSLOADER);
            mOptions = options;
        }

        @Override
        protected Client createImpl() {
            ClientBuilder builder = ClientBuilder.newBuilder();
            builder.connectTimeout(mOptions.getConnectTimeout(), TimeUnit.MILLISECONDS);
            builder.readTimeout(mOptions.getReadTimeout(), TimeUnit.MILLISECONDS);
            return builder.build();
        }

        @Override
        public void close() {
            if (mSuccess) {
                SWITCH_CLASSLOADER = mSwitchClassloader;
            }
            super.close();
        }

        @Override
        public ServiceLookup switchClassloader() {
            return super.switchClassloader();
        }
    }

    /**
     * Shared by all talkers and read by each new RESTServiceLookup. The last constructor given a
     * non-null option value decides it for everyone.
     */
    private static volatile boolean SWITCH_CLASSLOADER = false;

    private final boolean mConnectActivationServer;

    private static final String RESOURCE = "/mtext-internal-connector/communicate";

    private OIDCFeature mFeature = null;
    private OIDCAuthSupport mAuthSupport = null;

    /**
     * Defaults used unless the options are RESTTalkerOptions, which override both the attempt
     * count and the interval in milliseconds.
     */
    private int mConnectRetryAttempts = 25;
    private int mConnectRetryInterval = 250;

    private static final Random RND = new Random(System.currentTimeMillis());

    /**
     * Returns a value within about 12.5% of retryInterval. For 250: 250/4 = 62, so rnd is 0..61,
     * and 250 - 31 + rnd gives 219..280 ms. retryInterval must be at least 4, or nextInt gets 0
     * and throws. The shared generator is used under its own lock.
     */
    private static int nextRandomInterval(int retryInterval) {
        // Create an interval in +- 12.5% range
        int rnd;
        synchronized (RND) {
            rnd = RND.nextInt(retryInterval / 4);
        }
        return retryInterval - retryInterval / 8 + rnd;
    }

    public RESTClientTalker(int id, TaskResultSetReader reader, RequestDataWriter writer, Options options,
            boolean connectActivationServer){
        super(id, reader, writer, options);
        // Every constructed talker bumps the pool's talker count, and cleanup decrements it, so
        // the two must stay paired.
        RESTClientPool.incTalkerCount();
        mConnectActivationServer = connectActivationServer;

        // Store options
        m_Options = options;
        // Only RESTTalkerOptions carry the REST settings. communicate and
        // initAuthenticationSupport cast m_Options to that type, so other option types keep the
        // defaults here but fail there.
        if (options instanceof RESTTalkerOptions restOptions) {
            Boolean switchClassloader = restOptions.getSwitchContextClassLoader();
            if (switchClassloader != null) {
                SWITCH_CLASSLOADER = switchClassloader;
            }
            mConnectRetryAttempts = restOptions.getMaxConnectionRetries();
            mConnectRetryInterval = restOptions.getConnectionRetryInterval();
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        RESTClientPool.decTalkerCount();
    }

    /**
     * Logs the options and the message, then always throws, so code after a call to it in the same
     * branch is never reached.
     */
    private void communicationError(RESTTalkerOptions options, String message)
            throws MTextRuntimeException, MTextCommunicationException {
        communicationErrorInternal(options);
        Debug.message(message, 1);
        throw new MTextCommunicationException("REST WebService Communication error: " + message);
    }

    private void communicationError(RESTTalkerOptions options, Throwable ex)
            throws MTextRuntimeException, MTextCommunicationException {
        communicationErrorInternal(options);
        Debug.reportException(ex.getMessage(), ex);
        throw new MTextCommunicationException("Communication error: " + ex.toString(), ex);
    }

    protected void reportProperty(String prop) {
        Debug.message(prop + "=" + System.getProperty(prop, ""), 2);
    }

    /**
     * Shared logging step for both communicationError overloads; null options are tolerated.
     */
    private void communicationErrorInternal(RESTTalkerOptions options) {
        Debug.message("Error connecting to MTextCS REST Web Service ", 1);
        if (null != options) {
            Debug.message(options.toString(), 1);
        }
    }

    private static final String NULL_RESPONSE_ERROR = "Illegal response from the application server.";

    private static final class RESTCommunicationException extends Exception {

        RESTCommunicationException(String message) {
            super(message);
        }
    }

    /**
     * Returns true only when no token is held yet, a component class implements OIDCFeature and an
     * OIDCAuthSupport service is found. Interfaces are matched by case-insensitive canonical name,
     * and only directly declared interfaces are checked. A later matching class replaces an
     * earlier one in mFeature. A class that cannot be found ends the scan with false. Any other
     * failure, such as a missing no-arg constructor, is thrown as a communication exception.
     */
    private boolean initAuthenticationSupport() {
        if ((OIDCAuthSupportInstance.getInstance().get() != null)
                && (OIDCAuthSupportInstance.getInstance().get().getOIDCTokenInfo() != null)) {
            Debug.message("Authentication should be already set/executed", 4);
            return false;
        }
        RESTTalkerOptions options = (RESTTalkerOptions) m_Options;
        List<String> componentClassList = options.getComponentClassList();
        if (componentClassList.isEmpty()) {
            // process will continue without authentication support
            Debug.message("Authentication should be already set/executed", 4);
            return false;
        }
        for (String componentClass : componentClassList) {
            try {
                Class<?> clazz = Class.forName(componentClass);
                for (Class<?> interf : clazz.getInterfaces()) {
                    if (interf.getCanonicalName().equalsIgnoreCase(OIDCFeature.class.getCanonicalName())) {
                        Constructor<?> conEmpty = clazz.getConstructor();
                        Object ob = conEmpty.newInstance();
                        mFeature = (OIDCFeature) ob;
                    }
                }
            } catch (ClassNotFoundException e) {
                Debug.reportException("Implementation of OIDCFeature " + componentClass
                        + " has not been found. Authentication support will be skipped.", e, 3);
                return false;
            } catch (Throwable e) {
                communicationError(options, e);
            }
        }
        if (mFeature == null) {
            Debug.message("No implementation of OIDCFeature has not been found. Authentication support will be skipped.", 3);
            return false;
        }
        // Only the first OIDCAuthSupport provider found on the service path is used.
        ServiceLoader<OIDCAuthSupport> loader = ServiceLoader.load(OIDCAuthSupport.class);
        Iterator<OIDCAuthSupport> iterator = loader.iterator();
        if (iterator.hasNext()) {
            mAuthSupport = iterator.next();
        }
        if (mAuthSupport == null) {
            Debug.message("No implementation of OIDCAuthSupport found. Authentication support will be skipped.", 3);
            return false;
        }
        boolean result = ((this.mFeature != null) && (this.mAuthSupport != null));
        Debug.message("Authentication " + (result ? " is prepared" : "will be skipped."), 4);
        return result;
    }

    private interface Sync {

        void enter();

        void exit();
    }

    /**
     * Must be created on the event dispatch thread, because of the assert. enter keeps dispatching
     * events while it waits. exit posts the loop exit through invokeLater. mFinished lets enter
     * skip the loop when the token callback has already fired.
     */
    static class SecondaryLoopSync implements Sync {

        private boolean mFinished;
        final SecondaryLoop mLoop = createSecondaryLoop();

        @Override
        public void enter() {
            if (!mFinished) {
                mLoop.enter();
            }
        }

        @Override
        public synchronized void exit() {
            mFinished = true;
            EventQueue.invokeLater(mLoop::exit);
        }

        private SecondaryLoop createSecondaryLoop() {
            assert EventQueue.isDispatchThread();
            EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
            return queue.createSecondaryLoop();
        }
    }

    /**
     * Blocks a non-UI thread until exit counts the latch down. On interrupt it restores the
     * interrupt flag and returns, even though no token has arrived.
     */
    static class CountdownLatchSync implements Sync {

        final CountDownLatch mLatch = new CountDownLatch(1);
        private boolean mFinished;

        @Override
        public void enter() {
            try {
                while (!mFinished) {
                    mLatch.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void exit() {
            mFinished = true;
            mLatch.countDown();
        }
    }

    /**
     * Chooses the wait style from the calling thread. The token request runs on a one-thread
     * executor, and its callback releases the wait before running the caller's callback. shutdown
     * lets the submitted task finish. The auth support is published globally before the caller
     * blocks in enter.
     */
    private void callAuthenticationSupport(Runnable callback) {
        Sync sync = EventQueue.isDispatchThread() ? new SecondaryLoopSync() : new CountdownLatchSync();
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.submit(() -> {
            mFeature.connectProviderForToken(() -> {
                sync.exit();
                if (callback != null) {
                    callback.run();
                }
            });
        });
        service.shutdown();
        OIDCAuthSupportInstance instance = OIDCAuthSupportInstance.getInstance();
        instance.set(mAuthSupport);
        sync.enter();
    }

    /**
     * A BindException or an HTTP client NoHttpResponseException counts as a transient connect
     * failure. The latter is matched by class name, so no compile dependency on that library is
     * needed.
     */
    private boolean shouldRetry(Throwable cause) {
        if (cause instanceof BindException) {
            return true;
        }
        if (cause != null && "org.apache.http.NoHttpResponseException".equals(cause.getClass().getName())) {
            // Typically: connection established, but close immediately without response
            return true;
        }

        return false;
    }

    @Override
    @SneakyThrows
    protected InputStream communicate(byte[] out) {
        RESTTalkerOptions options = (RESTTalkerOptions) m_Options;
        Client client = null;
        // try-with-resources closes the lookup after the client is checked out and used, which may
        // update the shared class-loader flag.
        try (RESTServiceLookup lookup = (RESTServiceLookup) new RESTServiceLookup(options).switchClassloader()) {
            client = RESTClientPool.checkout(() -> createClient(options, lookup));

            // See if we have a connect retry situation
            for (int i = 0; i < mConnectRetryAttempts; i++) {
                try {
                    return communicate0(client, out, options);
                } catch (RetryException retry) {
                    if (i + 1 == mConnectRetryAttempts) {
                        communicationError(options, retry);
                    }
                    // Fall-through
                } catch (ProcessingException ex) {
                    // Check if we need to retry
                    if (!shouldRetry(ex.getCause()) || i + 1 == mConnectRetryAttempts) {
                        communicationError(options, ex);
                    }
                }
                // Wait a while and re-attempt
                int sleep = nextRandomInterval(mConnectRetryInterval);
                Thread.sleep(sleep);
                Debug.message("Reattempting connection to " + options.getEndpointUrl() + " (" + (i + 1) + ") after " + sleep + " ms.", 3);
            }
        } catch (RESTCommunicationException ex) {
            communicationError(options, ex.getMessage());
        } catch (MTextCommunicationException e) {
            throw e;
        } catch (Exception e) {
            communicationError(options, e);
        } finally {
            // Runs on success, on error and on early return, so the pooled client always goes back
            // to the pool.
            if (client != null) {
                RESTClientPool.checkin(client);
            }
        }
        return null;
    }

    /**
     * Returns the first provider from the service path, or null when there is none or loading
     * fails. Each iterator call creates a fresh iterator over the providers.
     */
    private ForwardedTokenProvider getForwardedTokenProviderInstance() {
        try {
            ServiceLoader<ForwardedTokenProvider> loader = ServiceLoader.load(ForwardedTokenProvider.class);
            if (!loader.iterator().hasNext()) {
                return null;
            }
            return loader.iterator().next();
        } catch (ServiceConfigurationError | Exception e) {
            Debug.message("implementation of ForwardedTokenProvider was not found. " + "communication process will continue without security token in header", 4);
            return null;
        }
    }

    private static class RetryException extends Exception {

        public RetryException(String message) {
            super(message);
        }
    }

    @SneakyThrows
    private InputStream communicate0(Client client, byte[] out, RESTTalkerOptions options) throws RESTCommunicationException, IOException, RetryException {
        // A forwarded token is used only when no OIDC support instance is set, so OIDC login takes
        // precedence.
        String forwardedToken = null;

        /**
         * if no token was set by the OIDC support and a ForwardedTokenProvider is present, take the token from it
         */
        if (OIDCAuthSupportInstance.getInstance().get() == null) {
            ForwardedTokenProvider forwardedTokenProvider = getForwardedTokenProviderInstance();
            if (forwardedTokenProvider != null) {
                forwardedToken = "Bearer " + forwardedTokenProvider.provideTokenToForward();
            }
        }
        // connectActivationServer is sent as a query parameter on each request to the fixed
        // internal resource path.
        WebTarget webTarget = client.target(options.getEndpointUrl()).path(RESOURCE).queryParam("connectActivationServer", mConnectActivationServer);
        if (webTarget == null) {
            throw new RESTCommunicationException("Cannot establish connection to the server " + options.getEndpointUrl());
        }
        Response response = null;
        try {
            Invocation.Builder invocation = webTarget
                    .request(MediaType.APPLICATION_OCTET_STREAM).header("Authorization", forwardedToken);
            response = invocation
                    .post(Entity.entity(out, MediaType.APPLICATION_OCTET_STREAM));
            // 502, 503 and 504 raise RetryException, which communicate retries. Any other status
            // other than 200 throws through communicationError, so the return after it is not
            // reached.
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                switch (response.getStatus()) {
                case 502: // BAD_GATEWAY
                case 503: // SERVICE_UNAVAILABLE
                case 504: // GATEWAY_TIMEOUT
                    Debug.message("Received a response indicating a temporary server-side problem " + response, 3);
                    throw new RetryException(response.toString());
                default:
                    communicationError(options, "Server request failed with status: " + response.getStatusInfo());
                    return null;
                }
            }
            InputStream result = response.readEntity(InputStream.class);
            if (result == null) {
                throw new RESTCommunicationException(NULL_RESPONSE_ERROR);
            }

            // Get InputStream from newly created array to emulate a closed connection
            ByteArrayInputOutputStream copy = new ByteArrayInputOutputStream();
            copy.readFrom(result);
            return copy.toInputStream();
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Any OIDC login runs before the client is built, so the token exists before the first
     * request. Each component class is registered with the client. A class that fails to load
     * throws, so no partly configured client is returned to the pool.
     */
    private Client createClient(RESTTalkerOptions options, RESTServiceLookup lookup) {
        if (initAuthenticationSupport()) {
            callAuthenticationSupport(null);
        }
        Client c = lookup.create();
        List<String> componentClassList = options.getComponentClassList();
        for (String componentClass : componentClassList) {
            try {
                c.register(Class.forName(componentClass));
            } catch (Throwable e) {
                Debug.message("Cannot find component class with name: " + componentClass, 3);
                communicationError(options, e);
            }
        }
        return c;
    }

    /**
     * Expects an auth support instance to be set already, as callAuthenticationSupport does,
     * otherwise get() is null. Clears the held token, then repeats the blocking login.
     */
    @Override
    public void callAuth(Runnable callback) {
        OIDCAuthSupportInstance.getInstance().get().resetOIDCTokenInfo();
        callAuthenticationSupport(callback);
    }
}
