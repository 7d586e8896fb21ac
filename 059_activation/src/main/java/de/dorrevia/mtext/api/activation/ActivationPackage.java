package de.dorrevia.mtext.api.activation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * An activation package which can be used to import MText resources.
 *
 */
public interface ActivationPackage
{
    /**
     * Returns an InputStream which reads all the data of the activation package. This stream
     * has to be closed via close().
     */
    InputStream getInputStream()
            throws IOException;

    /**
     * On the builder, a null activation date means unlimited validity.
     */
    Date getActivationDate();

    ActivationPackageType getPackageType();

    ActivationPackageDependencies getDependencies();

    String getName();

    String getVersion();

    public String getNameAndVersion();
}
