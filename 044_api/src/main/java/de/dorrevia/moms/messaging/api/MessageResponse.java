/*
 * Marker type for responses; it extends Serializable, so every implementation is serializable.
 */
package de.dorrevia.moms.messaging.api;

import java.io.Serializable;

public interface MessageResponse extends Serializable
{
}
