/*
 * Declares removal operations for deferred lines, notes, marker records and marker references,
 * each taking the id or object to remove.
 */
package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.format.command.line.MarkerRefCommand;
import de.dorrevia.mtext.tonic.format.marker.ScopeInstanceIdRecords;

public interface FormatterCleanup {

	void removeDefferedLine(Long deferredLineId);

	void removeNote(String noteId);

	void removeMarker(ScopeInstanceIdRecords markerRecords);

	void removeMarkerRef(MarkerRefCommand markerRefCommand);

}
