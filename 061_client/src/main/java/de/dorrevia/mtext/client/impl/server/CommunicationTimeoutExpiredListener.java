package de.dorrevia.mtext.client.impl.server;

/**
 * Listener interface to monitor the timeout expiration of an
 * <code>MTextServer</code>.
 */
public interface CommunicationTimeoutExpiredListener {
    /** Called if the server timeout expired. */
    void onCommunicationTimeoutExpired();
}
