/*
 * Resource loader that can be told which resources were used, and reports through
 * needsNotifications whether it wants such calls.
 */
package de.dorrevia.mtext.tonic.resource.loader;

import de.dorrevia.mtext.resource.DocumentName;

public interface ResourceUseNotificationReciever extends ResourceLoader {

    boolean needsNotifications();

    void resourceUsed(DocumentName scriptName);
}
