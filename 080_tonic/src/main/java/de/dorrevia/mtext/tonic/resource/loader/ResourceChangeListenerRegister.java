/*
 * Declares registering a listener for a resource id and reporting the last activation date.
 */
package de.dorrevia.mtext.tonic.resource.loader;

import java.util.Date;

public interface ResourceChangeListenerRegister {

    void registerResourceListener(Object resourceId);

    Date getLastActivationDate();
}
