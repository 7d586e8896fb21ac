/*
 * Links generated markers of consecutive spans, so that a run of same-named markers within one
 * container part instance becomes a start marker followed by continuations. spanStart is meant to
 * be called per span in document order, because the last marker and its instance carry over
 * between calls; a span without a marker, or clear, ends the run.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ParPartInstance;

/**
 * Resolves generated marker.
 */
public class GeneratedMarkerResolver {
	private Marker mLastGeneratedMarker;
	private AbstractPartInstance mLastGeneratedMarkerInstance;

	public void spanStart(Span element, AbstractPartInstance currentInstance) {
		Marker marker = element.getGeneratedMarker();
		if (marker != null) {
			// find container part instance using parent stack
			ParPartInstance parPartInstance = null;
			// Walks up through ParPartInstance parents, keeping the innermost one; it stops at a
			// non-paragraph ancestor or at a top-level paragraph instance, which then identifies
			// the container.
			while (currentInstance instanceof ParPartInstance) {
				if (parPartInstance == null) {
					parPartInstance = (ParPartInstance) currentInstance;
				}
				Element parent = currentInstance.getParent();
				if (!(parent instanceof AbstractPartInstance)) {
					break; // current instance is top level!
				}
				currentInstance = (AbstractPartInstance) parent;
			}
			
			// Example: spans A and B in one container both carry marker x; on B, A gets
			// hasContinuation, B becomes a continuation, and B's paragraph records no new start.
			if (mLastGeneratedMarker != null && mLastGeneratedMarker.getName().equals(marker.getName())
					&& mLastGeneratedMarkerInstance == currentInstance) {
				// automatisch generierter Marker wird fortgesetzt
				if (parPartInstance != null) {
					parPartInstance.clearGeneratedMarkerStart(); // Marker nicht als Start vormerken
				}
				marker.setContinuation(true);
				marker.setHasContinuation(false);
				// set "hasContinuation" for last marker
				mLastGeneratedMarker.setHasContinuation(true);
				mLastGeneratedMarker = marker;
			} else {
				mLastGeneratedMarker = marker;
				mLastGeneratedMarkerInstance = currentInstance;
				mLastGeneratedMarker.setHasContinuation(false);
				mLastGeneratedMarker.setContinuation(false);
				if (parPartInstance != null) {
					parPartInstance.addGeneratedMarkerStart(marker.getName());
				}
			}

		} else {
			mLastGeneratedMarker = null;
			mLastGeneratedMarkerInstance = null;
		}
	}

	public void clear() {
		mLastGeneratedMarker = null;
		mLastGeneratedMarkerInstance = null;
	}
}
