/*
 * Positions a node handle on one point of its owner's shape by converting the model point to
 * screen units and then to absolute coordinates.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import org.eclipse.draw2d.AbstractLocator;
import org.eclipse.draw2d.geometry.Point;

/**
 * Locates a handle at a single point of a poly shape.
 */
public class PolyNodeLocator extends AbstractLocator {

	private final PolyEditorPart mOwner;
	
	private final int mIndex;
	
	public PolyNodeLocator(PolyEditorPart owner, int index) {
		this.mOwner = owner;
		this.mIndex = index;
	}
	
	final PolyEditorPart getOwner() {
		return mOwner;
	}

	final int getIndex() {
		return mIndex;
	}
	
	protected Point getReferencePoint() {
		Point p = getOwner().getPoint(getIndex());
		// Scales first, then translates, since the model point is still in model units.
		DesignerXYLayoutPolicy.modelToScreen(p);
		getOwner().translateToAbsolute(p);
		return p;
	}
	
}
