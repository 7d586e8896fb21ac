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
public interface ActivationFactory
{
    /**
     * Implemented by the class that MTextFactory loads reflectively. Each static MTextFactory
     * method delegates to the matching method here.
     */
    public MTextActivationServer connect(String name, String password, Properties configuration)
            throws IllegalArgumentException, LoginFailedException, InsufficientPermissionsException, MTextException;

    public MTextActivationServer connect(Properties configuration)
            throws IllegalArgumentException, LoginFailedException, InsufficientPermissionsException, MTextException;

    /**
     * Reached through MTextFactory.close, which acts on the one factory instance shared by all
     * callers.
     */
    void close();

    public ActivationPackageBuilder newActivationPackageBuilder(
            String projectName, String version, ActivationPackageType packageType);

    public ActivationPackageBuilder newActivationPackageBuilder(
            OutputStream output, String projectName, String version, ActivationPackageType packageType);

}
