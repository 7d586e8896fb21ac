/*
 * Receives one typed response, waiting up to the given timeout; close when done.
 */
package de.dorrevia.moms.messaging.api;

public interface MessageReceiver<T extends MessageResponse> extends AutoCloseable
{
    T receive(long timeout) throws MomsMessagingException;
}
