package de.dorrevia.mtext.api.client;

import de.dorrevia.mtext.api.ClientConfigurationException;
import de.dorrevia.mtext.api.InsufficientPermissionsException;
import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.ReadinessCheckResult;
import de.dorrevia.util.context.Context;

import java.util.Properties;

/**
 * Static entry point. Each call delegates to a ClientFactory that is created on first use and then
 * kept.
 */
public final class MTextFactory
{
    /**
     * A system property named like the ClientFactory interface may name another implementation;
     * otherwise the default implementation class is loaded. A lookup failure is rethrown as
     * MTextException with the original exception as its cause. After a failure the field stays
     * null, so the next call tries the lookup again.
     */
    private static ClientFactory getClientFactory () throws MTextException
    {
        if (mClientFactory == null)
        {
            try
            {
                mClientFactory = (ClientFactory)FactorySupport.findFactory (
                    "de.dorrevia.mtext.api.client.ClientFactory",
                    "de.dorrevia.mtext.client.impl.client.ClientFactoryImpl");
            }
            catch (FactorySupport.FactoryNotFoundException ex)
            {
                throw new MTextException (ex.getMessage (), ex);
            }
        }
        return mClientFactory;
    }

    /**
     * These connect overloads declare fewer exceptions than ClientFactory's, so the extra ones
     * declared there must be subtypes of these or unchecked.
     */
    public static MTextClient connect (String userName, String password,
        Properties clientConfiguration) throws IllegalArgumentException,
        LoginFailedException, InsufficientPermissionsException, MTextException
    {
        return getClientFactory().connect (userName, password, clientConfiguration);
    }

    public static MTextClient connect (Properties clientConfiguration)
        throws IllegalArgumentException, LoginFailedException,
        InsufficientPermissionsException, MTextException
    {
        return getClientFactory().connect (clientConfiguration);
    }

    public static void ping (Properties clientConfiguration)
        throws MTextCommunicationException, ClientConfigurationException, MTextException
    {
        getClientFactory().ping (clientConfiguration);
    }
    
    

    /**
     * Performs a readiness check on the MText server. In addition to the ping functionality, the
     * server internally checks the connection to the <i>dataflow management system</i>.
     * 
     * @param clientConfiguration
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
     public static ReadinessCheckResult readinessCheck (Properties clientConfiguration) throws MTextCommunicationException, ClientConfigurationException, MTextException
     {
         return getClientFactory().readinessCheck(clientConfiguration);
     }

    
    /**
     * Does nothing before the first lookup. The cached factory stays set after closing, so later
     * calls go to the same instance.
     */
    public static void close ()
    {
        if (mClientFactory != null)
        {
            mClientFactory.close ();
        }
    }

    public static Properties getPropertiesFromContext (Context context)
        throws MTextException
    {
        return getClientFactory().getPropertiesFromContext (context);
    }

    public static Properties getPropertiesFromContext (Context context,
        String[] basePath) throws MTextException
    {
        return getClientFactory().getPropertiesFromContext (context, basePath);
    }

    private static ClientFactory mClientFactory = null;
    /**
     * Configuration parameter for the local cache mode.
     * 
     * The following modes are supported:
     * <ul>
     * <li> Default </li>
     * <li> MemoryUpdateAutomatically </li>
     * <li> MemoryUpdateAlways</li>
     * <li> MemoryUpdateNever </li>
     * <li> LocalPackageActivation </li>
     * </ul>
     */
    public static final String LOCAL_CACHE_MODE = "localCacheMode";
    
    /**
     * Values for LOCAL_CACHE_MODE. They are lowerCamelCase strings, unlike the capitalised mode
     * names listed above.
     */
    public static final String CACHE_MODE_DEFAULT = "default";
    public static final String CACHE_MODE_MEMORY_UPDATE_AUTOMATICALLY = "memoryUpdateAutomatically";
    public static final String CACHE_MODE_MEMORY_UPDATE_ALWAYS = "memoryUpdateAlways";
    public static final String CACHE_MODE_MEMORY_UPDATE_NEVER = "memoryUpdateNever";
    
    public static final String CACHE_MODE_LOCAL_PACKAGE_ACTIVATION = "localPackageActivation";
    
    
}
