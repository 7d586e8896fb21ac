/*
 * Like java.util.function.Consumer, but accept may throw the checked MomsMessagingException.
 */
package de.dorrevia.moms.messaging.api;

@FunctionalInterface
public interface MessagingConsumer<T>
{
    void accept(T t) throws MomsMessagingException;
}
