/*
 * Context entry that supplies the SourceTrack enabled on source-tracking inputs while reading.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.serialize.context.Context;

public interface DeserializedSourceTrackContext extends Context {
	public SourceTrack getSourceTrack ();
}
