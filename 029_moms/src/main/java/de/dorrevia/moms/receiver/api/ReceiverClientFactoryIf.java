/*
 * Supplies ReceiverClient instances, can be closed without IOException, and reports whether the
 * service is local.
 */
package de.dorrevia.moms.receiver.api;

import de.dorrevia.moms.service.client.common.MomsServiceException;

import java.io.Closeable;

public interface ReceiverClientFactoryIf extends Closeable {
    ReceiverClient getInstance() throws MomsServiceException;

    void close();

    boolean isServiceLocal();
}
