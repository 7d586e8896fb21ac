/*
 * Sends each request byte array as an HTTP POST of octet-stream data to the configured endpoint
 * plus a fixed path, and returns the body as an in-memory stream. Clients come from
 * RESTClientPool, and each talker's construction and cleanup adjust the pool's talker count.
 * Before a new client is built, OIDC authentication may run and block until the provider calls
 * back. Otherwise, a bearer token from a ForwardedTokenProvider found by ServiceLoader is sent.
 * Status codes 502 to 504 and some connection errors are retried with a jittered delay, and every
 * other failure ends in an MTextCommunicationException.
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
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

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

/**
 * The Class RESTClientTalker.
 */
@SuppressFBWarnings("PREDICTABLE_RANDOM")
public class RESTClientTalker extends ClientTalker
                              implements ClientTalker.SupportCallAuth {

  /**
   * Static, so the last value set by any talker's options, or by a successful lookup's close,
   * applies to all later lookups.
   */
  private static volatile boolean SWITCH_CLASSLOADER = false;

  /** The connect activation server. */
  private final boolean mConnectActivationServer;

  /** The Constant RESOURCE. */
  private static final String RESOURCE = "/mtext-internal-connector/communicate";

  private OIDCFeature mFeature = null;

  private OIDCAuthSupport mAuthSupport = null;

  /** The Constant RND. */
  private static final Random RND = new Random(System.currentTimeMillis());

  /** The Constant NULL_RESPONSE_ERROR. */
  private static final String NULL_RESPONSE_ERROR = "Illegal response from the application server.";

  private static int nextRandomInterval(int retryInterval) {
    // randomize between +- 12.5%
    synchronized (RND) {
      // With 250 ms, nextInt(62) yields 0 to 61, so the result is 219 to 280 ms. The interval must
      // be at least 4, because nextInt needs a positive bound.
      var rnd = RND.nextInt(retryInterval / 4);
      return retryInterval - (retryInterval / 8) + rnd;
    }
  }

  /**
   * Instantiates a new REST client talker.
   *
   * @param id the id
   * @param reader the reader
   * @param writer the writer
   * @param options the options
   * @param connectActivationServer the connect activation server
   */
  public RESTClientTalker(
      int id,
      TaskResultSetReader reader,
      RequestDataWriter writer,
      Options options,
      boolean connectActivationServer) {
    super(id, reader, writer, options);
    // Paired with decTalkerCount in cleanup, so the pool's talker count must be released there.
    RESTClientPool.incTalkerCount();
    mConnectActivationServer = connectActivationServer;

    m_Options = options;
    // Options of any other type keep the defaults of 25 attempts and 250 ms.
    if (options instanceof final RESTTalkerOptions restOptions) {
      final Boolean switchClassloader = restOptions.getSwitchContextClassLoader();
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
   * Communication error.
   *
   * @param options the options
   * @param message the message
   * @throws MTextRuntimeException the m text runtime exception
   * @throws MTextCommunicationException the m text communication exception
   */
  private void communicationError(RESTTalkerOptions options, String message)
      throws MTextRuntimeException, MTextCommunicationException {
    // Always ends by throwing, so callers never continue past a call to this method.
    communicationErrorInternal(options);
    Debug.message(message, 1);

    throw new MTextCommunicationException("REST WebService Communication error: " + message);
  }

  /**
   * Communication error.
   *
   * @param options the options
   * @param ex the ex
   * @throws MTextRuntimeException the m text runtime exception
   * @throws MTextCommunicationException the m text communication exception
   */
  private void communicationError(RESTTalkerOptions options, Throwable ex)
      throws MTextRuntimeException, MTextCommunicationException {
    communicationErrorInternal(options);
    Debug.reportException(ex.getMessage(), ex);

    throw new MTextCommunicationException("Communication error: " + ex.toString(), ex);
  }

  /**
   * Report system property. (string-)value is "" for non-existing
   *
   * @param prop name of the system-property
   */
  protected void reportProperty(String prop) {
    Debug.message(prop + "=" + System.getProperty(prop, ""), 2);
  }

  /**
   * Communication error internal.
   *
   * @param options the options
   */
  private void communicationErrorInternal(RESTTalkerOptions options) {
    Debug.message("Error connecting to MTextCS REST Web Service ", 1);
    if (options != null) {
      Debug.message(options.toString(), 1);
    }
  }

  /**
   * The Class RESTServiceLookup implementation.
   */
  private static class RESTServiceLookup extends ServiceLookup<Client> {
    /** The options. */
    private final RESTTalkerOptions mOptions;

    /**
     * Instantiates a new REST service lookup.
     *
     * @param options the options
     */
    public RESTServiceLookup(RESTTalkerOptions options) {
      // The current shared flag decides whether this lookup starts by switching the context class
      // loader.
      super(SWITCH_CLASSLOADER);
      mOptions = options;
    }

    @Override
    protected Client createImpl() {
      final ClientBuilder builder = ClientBuilder.newBuilder();
      builder.connectTimeout((long) mOptions.getConnectTimeout(), TimeUnit.MILLISECONDS);
      builder.readTimeout((long) mOptions.getReadTimeout(), TimeUnit.MILLISECONDS);
      return builder.build();
    }

    @Override
    public void close() {
      // Only a successful lookup writes its class-loader choice back to the shared flag, so later
      // lookups start with it.
      if (mSuccess) SWITCH_CLASSLOADER = mSwitchClassloader;
      super.close();
    }

    @Override
    public ServiceLookup switchClassloader() {
      return super.switchClassloader();
    }
  }

  /**
   * The Class RESTCommunicationException.
   *
   * <p>This Exception is thrown for REST communication errors.
   */
  private static final class RESTCommunicationException extends Exception {

    /**
     * Instantiates a new rest exception.
     *
     * @param message the message
     */
    RESTCommunicationException(String message) {
      super(message);
    }
  }

  private interface Sync {
    void enter();

    void exit();
  }

  /**
   * Initializes the authentication support: looks up an OIDCFeature implementation among the
   * configured component classes and an OIDCAuthSupport implementation via ServiceLoader.
   *
   * @return true, if successful
   */
  private boolean initAuthenticationSupport() {
    // Runs only when there is no auth-support instance yet, or when that instance holds no token
    // info. Otherwise authentication is taken as already done, and false is returned.
    if (OIDCAuthSupportInstance.getInstance().get() == null
        || OIDCAuthSupportInstance.getInstance().get().getOIDCTokenInfo() == null) {
      // get component class
      final RESTTalkerOptions options = (RESTTalkerOptions) m_Options;
      final List<String> componentClassList = options.getComponentClassList();
      // An empty component list gives false without any lookup.
      if (!componentClassList.isEmpty()) {
        for (final String componentClass : componentClassList) {
          try {
            final Class<?> clazz = Class.forName(componentClass);
            // find OIDCFeature implementations
            for (final Class<?> interf : clazz.getInterfaces()) {
              if (interf.getCanonicalName().equalsIgnoreCase(OIDCFeature.class.getCanonicalName())) {
                final Constructor<?> conEmpty = clazz.getConstructor();
                final Object newObject = conEmpty.newInstance();
                mFeature = (OIDCFeature) newObject;
              }
            }
          } catch (final ClassNotFoundException e) {
            Debug.reportException(
                "Implementation of OIDCFeature "
                    + componentClass
                    + " has not been found. Authentication support will be skipped.",
                e,
                3);
            // A missing class stops the search at once, even if later classes in the list could
            // still be found.
            return false;
          } catch (final Throwable e) {
            // Any other failure, such as a missing no-argument constructor, throws out of this
            // method.
            communicationError(options, e);
          }
        }

        if (mFeature == null) {
          Debug.message(
              "No implementation of OIDCFeature has not been found."
                  + " Authentication support will be skipped.",
              3);
          return false;
        }

        // Only the first provider found is used.
        final ServiceLoader<OIDCAuthSupport> loader = ServiceLoader.load(OIDCAuthSupport.class);
        final Iterator<OIDCAuthSupport> iterator = loader.iterator();
        if (iterator.hasNext()) {
          mAuthSupport = iterator.next();
        }
        if (mAuthSupport == null) {
          Debug.message(
              "No implementation of OIDCAuthSupport found."
                  + " Authentication support will be skipped.",
              3);
          return false;
        }

        final boolean result = (mFeature != null && mAuthSupport != null);
        Debug.message("Authentication " + (result ? " is prepared" : "will be skipped."), 4);
        return result;
      }
    }
    Debug.message("Authentication should be already set/executed", 4);
    return false;
  }

  /**
   * Used on the event dispatch thread. Waiting here keeps events pumping, so the UI stays
   * responsive while authentication runs.
   */
  static class SecondaryLoopSync implements Sync {
    private boolean mFinished;

    final SecondaryLoop mLoop = createSecondaryLoop();

    @Override
    public void enter() {
      // If exit already ran, entering is skipped, since no later exit would end the loop.
      if (!mFinished) mLoop.enter();
    }

    @Override
    public synchronized void exit() {
      mFinished = true;
      // Queued on the event dispatch thread, so it runs only once the loop has been entered.
      EventQueue.invokeLater(mLoop::exit);
    }

    /**
     * Creates a secondary loop and verifies we are in the EDT.
     *
     * @return the secondary loop
     */
    private SecondaryLoop createSecondaryLoop() {
      assert EventQueue.isDispatchThread();
      final EventQueue queue =
          Toolkit.getDefaultToolkit().getSystemEventQueue();
      return queue.createSecondaryLoop();
    }
  }

  static class CountdownLatchSync implements Sync {
    final CountDownLatch mLatch = new CountDownLatch(1);
    private boolean mFinished;

    @Override
    public void enter() {
      // Waits until exit has set the flag. An interrupt restores the interrupt status and returns
      // without waiting any longer.
      try {
        while (!mFinished) mLatch.await();
      } catch (final InterruptedException e) {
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
   * Call authentication support.
   *
   * @param callback the callback
   */
  private void callAuthenticationSupport(final Runnable callback) {
    // The waiting strategy must suit the caller's thread, because blocking the dispatch thread
    // with a latch would freeze event handling.
    final Sync sync =
        EventQueue.isDispatchThread() ?
            new SecondaryLoopSync() :
            new CountdownLatchSync();

    // The provider call runs on its own thread, so that this thread is free to block in
    // sync.enter.
    final ExecutorService service = Executors.newSingleThreadExecutor();
    service
        .submit(
            () -> {
              try {
                mFeature.connectProviderForToken(
                    () -> {
                      sync.exit();
                      if (callback != null) callback.run();
                    });
              } catch (final Throwable e) {
                // A failed provider call releases the waiting caller too.
                Debug.reportException("Authentication provider call failed.", e);
                sync.exit();
              }
            });
    // Lets the submitted task finish and then lets the executor's thread end, so each call leaves
    // no thread behind.
    service.shutdown();

    final OIDCAuthSupportInstance instance = OIDCAuthSupportInstance.getInstance();
    // The auth support is published before blocking, so code that runs during authentication can
    // reach it.
    instance.set(mAuthSupport);

    // block until the authentication callback has been called
    sync.enter();
  }

  private int mConnectRetryAttempts = 25;
  private int mConnectRetryInterval = 250;

  private boolean shouldRetry(Throwable cause) {
    if (cause instanceof BindException) return true;
    // Matched by class name, so no class from that HTTP library is needed at compile time.
    if (cause != null && "org.apache.http.NoHttpResponseException".equals(cause.getClass().getName())) return true;
    return false;
  }

  /**
   * Communicate.
   *
   * @param out the out
   * @return the input stream
   */
  @Override
  protected InputStream communicate(byte[] out) {
    final RESTTalkerOptions options = (RESTTalkerOptions) m_Options;

    Client client = null;
    // The lookup is closed when the method leaves, which lets a successful class-loader choice be
    // kept.
    try (var lookup = ((RESTServiceLookup) new RESTServiceLookup(options).switchClassloader())) {
      // The factory, and with it authentication, runs only when no idle client is available.
      client = RESTClientPool.checkout(() -> createClient(options, lookup));
      // Each failed attempt that may be retried sleeps a jittered interval before the next one.
      // The last attempt, or any error that may not be retried, throws instead.
      for (int i = 0; i < mConnectRetryAttempts; i++) {
        try {
          final InputStream resStream = communicate0(client, out, options);
          return resStream;
        } catch (RetryException e) {
          if (i + 1 == mConnectRetryAttempts) {
            communicationError(options, e);
          }
        } catch (final ProcessingException e) {
          if (!shouldRetry(e.getCause()) || i + 1 == mConnectRetryAttempts)
            communicationError(options, e);
        }
        var sleep = nextRandomInterval(mConnectRetryInterval);
        // An interrupt during the sleep is caught below and reported as a communication error.
        Thread.sleep(sleep);
        Debug.message(
            "Reattempting connection to "
                + options.getEndpointUrl()
                + " ("
                + (i + 1)
                + ") after "
                + sleep
                + " ms.",
            3);
      }
    } catch (RESTCommunicationException ex) {
      communicationError(options, ex.getMessage());
    } catch (final MTextCommunicationException e) {
      // Passed on unchanged, so it is not wrapped a second time by the general handler below.
      throw e;
    } catch (final Exception ex) {
      communicationError(options, ex);
    } finally {
      // The client goes back to the pool on every exit path, success or failure.
      if (client != null) RESTClientPool.checkin(client);
    }
    // Reached only when the attempt count is zero or less, because then the loop body never runs.
    return null;
  }

  private ForwardedTokenProvider getForwardedTokenProviderInstance() {
    try {
      ServiceLoader<ForwardedTokenProvider> loader =
          ServiceLoader.load(ForwardedTokenProvider.class);
      // A missing provider means no Authorization token is forwarded.
      if (!loader.iterator().hasNext()) return null;

      return loader.iterator().next();
    } catch (ServiceConfigurationError|Exception ex) {
      Debug.message(
          "implementation of ForwardedTokenProvider was not found."
              + " communication process will continue without security token in header",
          4);
      return null;
    }
  }

  private static class RetryException extends Exception {
    public RetryException(String string) {
      super(string);
    }
  };

  private InputStream communicate0(Client client, byte[] out, RESTTalkerOptions options)
      throws RESTCommunicationException, IOException, RetryException {
    String forwardedToken = null;

    // A forwarded token is used only when no OIDC auth support has been set.
    if (OIDCAuthSupportInstance.getInstance().get() == null) {
      var forwardedTokenProvider = getForwardedTokenProviderInstance();
      if (forwardedTokenProvider != null)
        forwardedToken = "Bearer " + forwardedTokenProvider.provideTokenToForward();
    }
    final WebTarget webTarget =
        client.target(options.getEndpointUrl()).path(RESOURCE)
            .queryParam("connectActivationServer", mConnectActivationServer);
    if (webTarget == null) {
      throw new RESTCommunicationException(
          "Cannot establish connection to the server " + options.getEndpointUrl());
    }
    final Invocation.Builder invocationBuilder =
        webTarget.request(MediaType.APPLICATION_OCTET_STREAM)
            .header(HttpHeaders.AUTHORIZATION, forwardedToken);
    // The body is copied into memory, so the returned stream stays readable after
    // try-with-resources closes the response.
    try (var response =
        invocationBuilder.post(Entity.entity(out, MediaType.APPLICATION_OCTET_STREAM))) {
      if (response.getStatus() == Response.Status.OK.getStatusCode()) {
        final InputStream result = response.readEntity(InputStream.class);
        if (result == null) {
          throw new RESTCommunicationException("Illegal response from the application server.");
        }
        final ByteArrayInputOutputStream copy = new ByteArrayInputOutputStream();
        copy.readFrom(result);
        return copy.toInputStream();
      } else {
        switch (response.getStatus()) {
          // These gateway and availability statuses count as temporary, and communicate retries
          // them.
          case 502:
          case 503:
          case 504:
            Debug.message("Received a response indicating a temporary server-side problem "
                + response, 3);
            throw new RetryException(response.toString());
        }
        // Any other status throws, so the return below is not reached from either branch.
        communicationError(options, "Server request failed with status: " + response.getStatusInfo());
      }
    }
    return null;
  }

  /**
   * Creates the client.
   *
   * @param options the options
   * @param lookup the service lookup
   * @return the client
   */
  private Client createClient(RESTTalkerOptions options, RESTServiceLookup lookup) {
    // Authentication is done before the client is built, blocking until the provider calls back.
    if (initAuthenticationSupport()) {
      callAuthenticationSupport(null);
    }
    final Client c = lookup.create();

    final List<String> componentClassList = options.getComponentClassList();
    for (final String componentClass : componentClassList) {
      try {
        // Each configured component class is registered on the client; a class that cannot be
        // found aborts the creation with a communication error.
        c.register(Class.forName(componentClass));
      } catch (final Throwable e) {
        Debug.message("Cannot find component class with name: " + componentClass, 3);
        communicationError(options, e);
      }
    }

    return c;
  }

  @Override
  public void callAuth(Runnable callback) {
    // Needs an auth-support instance that is already set. The token info is cleared first, so the
    // new run fetches a fresh token.
    OIDCAuthSupportInstance.getInstance().get().resetOIDCTokenInfo();
    callAuthenticationSupport(callback);
  }
}
