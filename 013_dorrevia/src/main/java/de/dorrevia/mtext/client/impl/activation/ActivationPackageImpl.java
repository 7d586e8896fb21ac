/*
 * Pairs an activation package's metadata, passed to the superclass, with an input stream that
 * carries the package content.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.activation.ActivationPackage;
import de.dorrevia.mtext.api.activation.ActivationPackageType;
import de.dorrevia.mtext.clientserver.updates.ProjectPackageDependencies;

import java.io.InputStream;
import java.util.Date;

/**
 * The representation of an activation package.
 */
public class ActivationPackageImpl
        extends AbstractActivationPackageImpl
        implements ActivationPackage
{
    private final InputStream mInStream;

    public ActivationPackageImpl( String name, String versionLabel,
                                  InputStream in, Date date,
                                  ActivationPackageType type,
                                  ProjectPackageDependencies dependencies )
    {

        super( date, type, dependencies, name, versionLabel );
        // The stream is kept as given; it is never opened, read or closed here, so the code that
        // reads it is responsible for closing it.
        mInStream = in;
    }

    public InputStream getInputStream()
    {
        return mInStream;
    }
}
