/*
 * Forwards each removal to the object that owns the data: deferred lines go to the
 * DeferredFormatter, notes to the NotesManager, and markers and marker references to the
 * MarkersManager. Null ids and null or empty marker records return early.
 */
package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.format.command.line.MarkerRefCommand;
import de.dorrevia.mtext.tonic.format.marker.MarkersManager;
import de.dorrevia.mtext.tonic.format.marker.NotesManager;
import de.dorrevia.mtext.tonic.format.marker.ScopeInstanceIdRecords;

public class FormatterCleanupImpl implements FormatterCleanup {

	private DeferredFormatter mDeferredFormatter;
	private MarkersManager mMarkersManager;
	private NotesManager mNotesManager;

	private FormatterCleanupImpl(DeferredFormatter deferredFormatter, MarkersManager markersManager, NotesManager notesManager) {
		mDeferredFormatter = deferredFormatter;
		mMarkersManager = markersManager;
		mNotesManager = notesManager;
	}

	/**
	 * Instances are only made through this factory. The three collaborators are stored as given,
	 * with no null check.
	 */
	public static FormatterCleanup create(DeferredFormatter deferredFormatter, MarkersManager markersManager, NotesManager notesManager) {
		return new FormatterCleanupImpl(deferredFormatter, markersManager, notesManager);
	}

	@Override
	public void removeDefferedLine(Long deferredLineId) {
		if (deferredLineId == null) {
			return;
		}

		mDeferredFormatter.removeCommand(deferredLineId);
	}

	@Override
	public void removeNote(String noteId) {
		if (noteId == null) {
			return;
		}

		mNotesManager.removeNote(noteId);
	}

	@Override
	public void removeMarker(ScopeInstanceIdRecords markerRecords) {
		if (markerRecords == null || markerRecords.isEmpty()) {
			return;
		}

		mMarkersManager.removeMarker(markerRecords);
	}

	@Override
	public void removeMarkerRef(MarkerRefCommand command) {
		// Unlike the other removals, this one has no guard: the command goes straight to the
		// MarkersManager, null or not.
		mMarkersManager.removeMarkerRef(command);
	}

}
