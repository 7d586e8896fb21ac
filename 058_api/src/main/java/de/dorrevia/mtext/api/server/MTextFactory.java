package de.dorrevia.mtext.api.server;

import de.dorrevia.mtext.api.ClientConfigurationException;
import de.dorrevia.mtext.api.InsufficientPermissionsException;
import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.ReadinessCheckResult;

import java.util.Properties;

/**
 * Used to create an {@link MTextServer} instance for programmatic access to mText.
 *
 * <p>The implementation of the {@link ServerFactory} interface is loaded as follows
 * (see {@link FactorySupport#findFactory(String, String)} for more details):</p>
 *
 * <ul>
 * <li>Uses the {@value #PROPERTY_SERVER_FACTORY} system property to find the factory name.</li>
 * <li>Defaults to {@value #DEFAULT_SERVER_FACTORY_NAME}</li>
 * </ul>
 */
public final class MTextFactory
{
    /**
     * System property that may name a different ServerFactory implementation class.
     */
    private static final String PROPERTY_SERVER_FACTORY = "de.dorrevia.mtext.api.client.ServerFactory";
    private static final String DEFAULT_SERVER_FACTORY_NAME = "de.dorrevia.mtext.client.impl.server.ServerFactoryImpl";

    /**
     * Created lazily on first use and then reused by every call in this class; assigned only while
     * holding the class lock.
     */
    private static ServerFactory mServerFactory = null;

    private static ServerFactory getServerFactory() throws MTextException
    {
        // The class lock makes concurrent first calls create only one factory.
        synchronized (MTextFactory.class)
        {
            // After a failed lookup the field stays null, so the next call tries the lookup again.
            if (mServerFactory == null)
            {
                try
                {
                    // Only a FactoryNotFoundException is converted below; if the loaded class does
                    // not implement ServerFactory, the cast throws an unchecked ClassCastException
                    // to the caller.
                    mServerFactory = (ServerFactory)FactorySupport.findFactory(PROPERTY_SERVER_FACTORY,
                        DEFAULT_SERVER_FACTORY_NAME);
                }
                catch (FactorySupport.FactoryNotFoundException e)
                {
                    // Keeps the message naming the class and keeps the original cause.
                    throw new MTextException(e.getMessage(), e);
                }
            }
        }
        // Once set, the field is not reassigned here, so this returns the instance created or
        // found inside the lock.
        return mServerFactory;
    }

    /**
     * Opens a connection to the server using the given user name, password, and properties.
     *
     * @param name
     *      Name of the user who shall be logged on, never null.
     * @param password
     *      Password of the user, null for credentials logon.
     * @param configuration
     *      Configuration properties as specified in the mText Java API documentation,
     *      an empty configuration can be provided, but never null.
     * @return The started server instance.
     * @throws IllegalArgumentException if the information passed to this method is incorrect or incomplete or if
     *      provided keys or values are invalid or conflict with each other.
     * @throws LoginFailedException if the user credentials are incorrect.
     * @throws InsufficientPermissionsException if the user has no permissions to use the server.
     * @throws MTextException if the login failed for other reasons.
     */
    public static MTextServer connect(String name, String password, Properties configuration)
        throws IllegalArgumentException, LoginFailedException, InsufficientPermissionsException,
        MTextException
    {
        // The first call may fail with an MTextException from the factory lookup before any login
        // is attempted.
        return getServerFactory().connect(name, password, configuration);
    }

    /**
     * Opens a connection to the server using the given user details and properties.
     *
     * @param configuration
     *      Configuration properties as specified in the mText Java API documentation,
     *      the properties must at least contain the user name.
     * @return The started server instance.
     * @throws IllegalArgumentException if the information passed to this method is incorrect or incomplete or if
     *      provided keys or values are invalid or conflict with each other.
     * @throws LoginFailedException if the user credentials are incorrect.
     * @throws InsufficientPermissionsException if the user has no permissions to use the server.
     * @throws MTextException if the login failed for other reasons.
     */
    public static MTextServer connect(Properties configuration)
        throws IllegalArgumentException, LoginFailedException, InsufficientPermissionsException, MTextException
    {
        // Same lazy factory lookup as the other connect; the configuration must carry the user
        // name itself.
        return getServerFactory().connect(configuration);
    }

    /**
     * Pings the mText REST API to test if the mText application is available under the given URL.
     * If the ping fails, an exception is thrown which holds a reason and a message for the error.
     * Using the configuration properties one can specify additional options that determine how and
     * to which mText application the ping is performed, but it can also be called without configuration
     * properties.
     *
     * @param configuration
     *      Configuration properties that may be null. If supplied, they must at least contain information
     *      for the server URL and may also contain configuration properties as described in the
     *      mText Java API documentation.
     * @throws ClientConfigurationException if the properties are invalid or conflict with each other.
     * @throws MTextCommunicationException if an mText application does not exist under the given base
     *      URL or if this mText application only supports the XSP API protocol, which is not supported
     *      by <code>de.dorrevia.mtext.api.client</code>, or if the mText application cannot be reached
     *      due to network problems.
     * @throws MTextException if the ping failed for other reasons
     */
    public static void ping(Properties configuration)
        throws ClientConfigurationException, MTextCommunicationException, MTextException
    {
        // Loads the factory if needed, so a lookup failure surfaces as MTextException even though
        // the ping reports reachability problems as MTextCommunicationException.
        getServerFactory().ping(configuration);
    }

    /**
     * Checks if there is a fully operational mText REST API instance listening on the given URL. This is the case if
     * this instance is properly registered in the Service Registry and has enough capacity left to serve further
     * clients. If that check fails, an exception is thrown with a reason and a message for the error. Using the
     * configuration properties one can tell how and to which mText application the service registry readiness check
     * is performed, but it can also be called without configuration properties.
     *
     * If the check succeeds, this method returns {@link ReadinessCheckResult#getApplicationBaseUrl()} as well as the
     * information contained in the response of the Service Registry.<br>
     * Example object:<br>
     * <code>readiness == {. baseUrl = "http://localhost:8080/mtext};</code><br>
     * Example JSON:<br>
     * <code>{getApplicationBaseUrl()="http://localhost:8080/mtext", ... }</code>
     *
     * If the service registry readiness check fails due to problems with the response of the Service Registry, for
     * example a corrupted or incomplete response, or due to problems with the configuration properties, this method
     * throws a {@link ClientConfigurationException}.<br>
     * If an mText application does not exist under the given base URL or if this mText application only supports the
     * XSP API protocol, which is not supported by <code>de.dorrevia.mtext.api.client</code>, or if the mText application
     * cannot be reached due to network problems, this method throws an {@link MTextCommunicationException}.
     *
     * @param configuration
     *      Configuration properties that may be null. If supplied, they must at least contain information
     *      for the global server URL and may also contain configuration properties as described in the
     *      mText Java API documentation. See {@link de.dorrevia.mtext.api.MTextProperties} for information on
     *      specifying configuration properties and on available configuration properties.
     * @returns an object with the most suitable mText instance under the given URL respecting the
     *      X-MTEXT-parameters and the ResponseCandidateFilter parameter.
     * @throws MTextCommunicationException if an mText application does not exist under the given base
     *      URL or if this mText application only supports the XSP API protocol, which is not supported
     *      by <code>de.dorrevia.mtext.api.client</code>, or if the mText application cannot be reached
     *      due to network problems.
     * @throws ClientConfigurationException if property retrieval failed due to configuration or conflicting
     *      configuration properties or due to a malformed response from the Service Registry or
     *      due to missing or invalid configuration properties.
     * @throws MTextException if the readiness check failed for other reasons
     */
    public static ReadinessCheckResult readinessCheck(Properties configuration)
        throws MTextCommunicationException, ClientConfigurationException, MTextException
    {
        // Loads the factory if needed; configuration may be null, as for ping.
        return getServerFactory().readinessCheck(configuration);
    }

    /**
     * Closes the factory releasing any resources allocated even if individually they have
     * not been closed first.
     */
    public static void close()
    {
        // Does not create a factory, so closing before any other call does nothing. The field is
        // not cleared, so later calls keep using the same factory instance after it has been
        // closed.
        if (mServerFactory != null)
            mServerFactory.close();
    }
}
