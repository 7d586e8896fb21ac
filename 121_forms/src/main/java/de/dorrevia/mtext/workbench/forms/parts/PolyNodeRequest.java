/*
 * Carries one point move: the owning part, the point's index and the drag delta. The delta stays
 * null until the tracker sets it on its first update.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.requests.LocationRequest;

/**
 * Request used for polynodes.
 */
class PolyNodeRequest extends LocationRequest {

	private final int mIndex;
	
	private final PolyEditorPart mSource;
	
	private Dimension mDelta;
	
	public PolyNodeRequest(Object type, PolyEditorPart source, int index) {
		super(type); 
		mSource = source;
		mIndex = index;
	}

	final int getIndex() {
		return mIndex;
	}

	final PolyEditorPart getSource() {
		return mSource;
	}

	final Dimension getDelta() {
		return mDelta;
	}

	final void setDelta(Dimension delta) {
		this.mDelta = delta;
	}
}
