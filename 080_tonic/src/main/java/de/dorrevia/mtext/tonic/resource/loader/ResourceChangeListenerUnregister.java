/*
 * Declares removing the listener registered for a resource id.
 */
package de.dorrevia.mtext.tonic.resource.loader;

public interface ResourceChangeListenerUnregister {

    void unregisterResourceListener(Object resourceId);
}
