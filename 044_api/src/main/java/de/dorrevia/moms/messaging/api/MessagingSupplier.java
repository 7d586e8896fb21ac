/*
 * Like java.util.function.Supplier, but get may throw the checked MomsMessagingException.
 */
package de.dorrevia.moms.messaging.api;

@FunctionalInterface
public interface MessagingSupplier<T>
{
    T get() throws MomsMessagingException;
}
