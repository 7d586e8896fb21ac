package de.dorrevia.mtext.api.server;

import de.dorrevia.mtext.api.ClientConfigurationException;
import de.dorrevia.mtext.api.InsufficientPermissionsException;
import de.dorrevia.mtext.api.InvalidHomeFolderException;
import de.dorrevia.mtext.api.InvalidUserConfigurationException;
import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.ReadinessCheckResult;

import java.util.Properties;

/**
 * Used to create {@link MTextServer} instances for programmatic access to mText.
 */
public interface ServerFactory
{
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
     * @throws InvalidHomeFolderException if the URL specified in the HOME_FOLDER property does not exist or does
     *      not point to an accessible mTextProfiles directory.
     * @throws InvalidUserConfigurationException if the user specific Java API configuration properties is incorrect
     *      in grammar or invalid.
     * @throws MTextException if the login failed for other reasons.
     */
    MTextServer connect(String name, String password, Properties configuration)
        throws IllegalArgumentException, LoginFailedException, InsufficientPermissionsException,
               InvalidHomeFolderException, MTextException, InvalidUserConfigurationException;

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
     * @throws InvalidHomeFolderException if the URL specified in the HOME_FOLDER property does not exist or does
     *      not point to an accessible mTextProfiles directory.
     * @throws InvalidUserConfigurationException if the user specific Java API configuration properties is incorrect
     *      in grammar or invalid.
     * @throws MTextException if the login failed for other reasons.
     */
    MTextServer connect(Properties configuration)
        throws IllegalArgumentException, LoginFailedException, InsufficientPermissionsException,
               InvalidHomeFolderException, MTextException, InvalidUserConfigurationException;

    /**
     * Pings the mText REST API to test if the mText application is available under the given URL.
     * If the ping fails, an exception is thrown which holds a reason and a message for the error.
     * Using the configuration properties one can specify additional options that determine how and
     * to which mText application the ping is performed, but it can also be called without
     * configuration properties.
     *
     * @param configuration
     *      Configuration properties that may be null. If supplied, they must at least contain information
     *      for the global server URL and may also contain configuration properties as described in the
     *      mText Java API documentation. See {@link de.dorrevia.mtext.api.MTextProperties} for information on
     *      specifying configuration properties and on available configuration properties.
     * @throws MTextCommunicationException if an mText application does not exist under the given base
     *      URL or if this mText application only supports the XSP API protocol, which is not supported
     *      by <code>de.dorrevia.mtext.api.client</code>, or if the mText application cannot be reached
     *      due to network problems.
     * @throws ClientConfigurationException if property retrieval failed due to configuration or conflicting
     *      configuration properties or due to a malformed response from the Service Registry or
     *      due to missing or invalid configuration properties.
     */
    void ping(Properties configuration) throws ClientConfigurationException, MTextCommunicationException;

    /**
     * Checks if there is a fully operational mText REST API instance listening on the given URL. This is the case if
     * this instance is properly registered in the Service Registry and has enough capacity left to serve further
     * clients. If that check fails, an exception is thrown with a reason and a message for the error. Using the
     * configuration properties one can tell how and to which mText application the service registry readiness check is
     * performed, but it can also be called without configuration properties.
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
     *      mText Java API documentation.
     *
     * @returns an {@link ReadinessCheckResult} for the most suitable property object under the given URL respecting the
     *      X-MTEXT-parameters and the most suitable mText instance under the given URL respecting the X-MTEXT-parameters
     * @throws MTextCommunicationException if an mText application does not exist under the given base
     *      URL or if this mText application only supports the XSP API protocol, which is not supported
     *      by <code>de.dorrevia.mtext.api.client</code>, or if the mText application cannot be reached
     *      due to network problems.
     * @throws ClientConfigurationException if property retrieval failed due to configuration or conflicting
     *      configuration properties or due to a malformed response from the Service Registry or
     *      due to missing or invalid configuration properties.
     */
    ReadinessCheckResult readinessCheck(Properties configuration) throws MTextCommunicationException,
        ClientConfigurationException;

    /**
     * Closes the factory releasing any resources allocated even if individually they have
     * not been closed first.
     */
    void close();
}
