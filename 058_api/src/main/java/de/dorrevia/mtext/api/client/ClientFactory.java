package de.dorrevia.mtext.api.client;

import de.dorrevia.mtext.api.ClientConfigurationException;
import de.dorrevia.mtext.api.InsufficientPermissionsException;
import de.dorrevia.mtext.api.InvalidHomeFolderException;
import de.dorrevia.mtext.api.InvalidUserConfigurationException;
import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.ReadinessCheckResult;
import de.dorrevia.util.context.Context;

import java.util.Properties;

public interface ClientFactory
{
    /**
     * Connects to the MText server using the specified user name and password. A new MText
     * instance is created on the server side and the corresponding user credentials are set
     * within the configuration{@link Properties} instance.
     * 
     * @param userName
     *            the MText user name that is set as user credentials
     * @param password
     *            the MText user password that is set as user credentials
     * @param configuration
     *            (optional) the configuration values used for adjusting the client configuration.
     *            The values used from the configuration are to find
     *            {@link ClientConfigurationFactory configuration} for details on the supported
     *            configuration options.
     * @return the requested MText client root instance
     * @throws IllegalArgumentException
     *             if the userName parameter is empty or the password parameter is null
     * @throws LoginFailedException
     *             if no MText instance could be created
     * @throws MTextCommunicationException
     *             in case of communication problems
     * @throws MTextException
     */
    MTextClient connect (String userName, String password, Properties configuration)
        throws IllegalArgumentException, LoginFailedException,
            InsufficientPermissionsException, MTextException, InvalidUserConfigurationException, InvalidHomeFolderException;

    /**
     * Connects to the MText server using the user credentials specified within the configuration
     * internally. If no user credentials are specified, the user credentials configured on the
     * client machine are used as default. A new MText instance is created on the server side.
     * 
     * @param configuration
     *            optional values used for adjusting the client configuration. The values used from
     *            the configuration are to find in {@link ClientConfigurationFactory configuration}
     *            for details on the supported configuration options.
     * @return the requested MText client root instance
     * @throws IllegalArgumentException
     * @throws LoginFailedException
     *             if no MText instance could be created
     * @throws MTextCommunicationException
     *             in case of communication problems
     * @throws MTextException
     */
    MTextClient connect (Properties configuration) throws IllegalArgumentException, LoginFailedException,
            InsufficientPermissionsException, MTextException, InvalidUserConfigurationException, InvalidHomeFolderException;

    /**
     * Pings the MText server. If the MText server cannot be reached, a
     * {@link MTextCommunicationException} or {@link ClientConfigurationException} is thrown.
     * 
     * @param configuration
     *            optional values used for adjusting the client configuration. The values used from
     *            the configuration are to find in {@link ClientConfigurationFactory configuration}
     *            for details on the supported configuration options.
     * @throws MTextCommunicationException
     *             if the MText server cannot be reached
     * @throws ClientConfigurationException
     *             if the MText server configuration is corrupt and the communication with the
     *             server thus fails
     */
    void ping (Properties configuration) throws MTextCommunicationException, ClientConfigurationException;

    
    /**
     * Performs a readiness check on the MText server. In addition to the ping functionality, the
     * server internally checks the connection to the <i>dataflow management system</i>.
     * 
     * @param configuration
     *            optional values used for adjusting the client configuration. The values used from
     *            the configuration are to find in {@link ClientConfigurationFactory configuration}
     *            for details on the supported configuration options.
     * @return the result of server's readiness check which provides the details on the
     *         <i>dataflow management system</i> connectivity
     * @throws MTextCommunicationException
     *             if the MText server cannot be reached
     * @throws ClientConfigurationException
     *             if the MText server configuration is corrupt and the communication with the
     *             server thus fails
     */
     ReadinessCheckResult readinessCheck (Properties configuration) throws MTextCommunicationException, ClientConfigurationException;

    /**
     * Disposes this {@link ClientFactory} instance and the associated {@link MTextClient} root
     * instances.
     */
    void close ();

    /**
     * Finds here all mtext client properties.
     * 
     * @return all allowed environmental properties which are part of the application context
     */
    Properties getPropertiesFromContext (Context context);

    /**
     * Finds here optional mtext client properties for the given section 'sectionPath'. If that
     * section is missing, no properties will be created.
     * 
     * @param sectionPath
     *            the context path to the section where the properties are stored
     * @return all allowed environmental properties which are part of the application context
     */
    Properties getPropertiesFromContext (Context context, String[] sectionPath);
}
