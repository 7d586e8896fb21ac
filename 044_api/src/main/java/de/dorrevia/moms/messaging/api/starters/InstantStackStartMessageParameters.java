/*
 * Marker type for start-message parameters; implementations must be Serializable.
 */
package de.dorrevia.moms.messaging.api.starters;

import java.io.Serializable;

public interface InstantStackStartMessageParameters extends Serializable
{
}
