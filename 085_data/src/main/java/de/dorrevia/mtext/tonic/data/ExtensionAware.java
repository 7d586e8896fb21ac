/*
 * Adds no members of its own to SourceTrack.SourceTrackAware.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.serialize.SourceTrack;

public interface ExtensionAware extends SourceTrack.SourceTrackAware {
}
