package de.dorrevia.mtext.api.activation;

import de.dorrevia.mtext.api.InsufficientPermissionsException;
import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.api.MTextException;

import java.io.OutputStream;
import java.util.Properties;

/**
 * This factory builds various kind of activation objects which are used when MText is used on an activation
 * server or when MText is used remotely via REST.
 *
 */
public class MTextFactory
{
    /**
     * Our actual factory instance which delegates our calls to the underlying implementation
     */
    private static ActivationFactory mClientFactory = null;

    /**
     * Returns our factory which delegates our functionality to an underlying
     * implementation.
     */
    private static ActivationFactory getMTextFactory() {
        // Loaded on first use and then kept. Every static method here goes through this one
        // instance.
        if (mClientFactory == null) {
            try {
                // The system property of the same name can point to another implementation.
                // Otherwise the client implementation is loaded reflectively, so this class needs
                // no compile-time link to it.
                mClientFactory = (ActivationFactory) FactorySupport.findFactory(
                        "de.dorrevia.mtext.api.activation.ActivationFactory",
                        "de.dorrevia.mtext.client.impl.activation.ActivationFactoryImpl");
            } catch (FactorySupport.FactoryNotFoundException e) {
                // A missing or failing implementation surfaces as an unchecked
                // IllegalStateException that keeps the original cause. Callers therefore see no
                // extra checked exception.
                throw new IllegalStateException(e);
            }
        }
        return mClientFactory;
    }

    public static MTextActivationServer connect(String name, String password, Properties configuration)
            throws IllegalArgumentException, LoginFailedException, InsufficientPermissionsException, MTextException
    {
        return getMTextFactory().connect(name, password, configuration);
    }

    public static MTextActivationServer connect(Properties configuration)
            throws IllegalArgumentException, LoginFailedException, InsufficientPermissionsException, MTextException
    {
        return getMTextFactory().connect(configuration);
    }

    /**
     * mClientFactory is not reset here, so later calls keep using the same factory instance.
     */
    public static void close()
    {
        getMTextFactory().close();
    }

    public static ActivationPackageBuilder newActivationPackageBuilder(
            String projectName, String version, ActivationPackageType packageType)
    {
        return getMTextFactory().newActivationPackageBuilder(projectName, version, packageType);
    }

    public static ActivationPackageBuilder newActivationPackageBuilder(
            OutputStream output, String projectName, String version, ActivationPackageType packageType)
    {
        return getMTextFactory().newActivationPackageBuilder(output, projectName, version, packageType);
    }


}
