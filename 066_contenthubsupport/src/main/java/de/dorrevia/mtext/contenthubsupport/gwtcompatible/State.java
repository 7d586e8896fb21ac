/*
 * Enumerates twelve states; SupportConstants lists every one except DELETED among its visible
 * resource states.
 */
package de.dorrevia.mtext.contenthubsupport.gwtcompatible;

public enum State
{
    ACTIVE,
    DELETED,
    PUBLISH_REQUESTED,
    PUBLISH_PROCESSING,
    PUBLISH_STAGED,
    PUBLISH_COMMITED,
    CONFLICT_PUBLISH,
    ACTIVE_CHECKOUT,
    ACTIVE_RESTORED,
    BLOCKED_PUBLISH,
    CONFLICT_UNLOCK,
    BLOCKED_UNLOCK
}
