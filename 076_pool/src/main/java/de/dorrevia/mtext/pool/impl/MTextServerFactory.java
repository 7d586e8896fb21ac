package de.dorrevia.mtext.pool.impl;

import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.pool.MTextConnectionAttributes;

/**
 * Interface for making the M/TEXT connection.
 * Normal used is {@link DefaultMTextServerFactory}
 */
public interface MTextServerFactory {

    /** Create the M/TEXT connection with the given credentials */
    MTextServer connect(MTextConnectionAttributes connectionAttributes) throws MTextException;

    /** Close the used connections */
    void close();

}
