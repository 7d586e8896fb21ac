/*
 * Tracks one component's four edges for a form-style layout. getInitialBounds reads the current
 * bounds into edge locations, moveEdge shifts an edge and possibly the opposite one, and
 * setFinalBounds writes the locations back as bounds. Edge locations are inclusive pixel
 * coordinates, so a width is right minus left plus one.
 */
package de.dorrevia.mtext.editor.device.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

class FormComponent {
	Component component;
	// edges: 0 = top, 1 = left, 2 = bottom, 3 = right
	EdgeConstraint[] constraints = new EdgeConstraint[4];
	
	FormComponent(Component component) {
		this.component = component;
		constraints[0] = new EdgeConstraint(1);
		constraints[1] = new EdgeConstraint(1);
		constraints[2] = new EdgeConstraint(-1);
		constraints[3] = new EdgeConstraint(-1);
	}

	// get initial locations
	void getInitialBounds(Dimension minSize) {
		Rectangle bounds = component.getBounds();
		// Bounds are first grown to minSize; a null minSize imposes no minimum. Example: x 10 and
		// width 30 give left 10 and right 39.
		if (minSize == null) minSize = new Dimension(0, 0);
		if (bounds.width < minSize.width) bounds.width = minSize.width;
		if (bounds.height < minSize.height) bounds.height = minSize.height;
		constraints[0].location = bounds.y;
		constraints[1].location = bounds.x;
		constraints[2].location = bounds.y + bounds.height - 1;
		constraints[3].location = bounds.x + bounds.width  - 1;
	}

	// move component to final place
	void setFinalBounds() {
		int x = constraints[1].location;
		int y = constraints[0].location;
		// Inverse of getInitialBounds: left 10 and right 39 give width 30.
		int w = constraints[3].location - x + 1;
		int h = constraints[2].location - y + 1;
		component.setBounds(x, y, w, h);
	}

	// the moveEdge operation
	void moveEdge(int edge, int where, boolean recompute)
	throws ResizeDimensionException {
		// Edge XOR 2 picks the opposite edge. If that edge moves too, the component is shifted by
		// diff. Otherwise, with recompute set, a negative diff times the opposite edge's factor
		// throws before anything moves, with -delta as the first argument for left or right and
		// the second for top or bottom. Example: right edge 39 moved to 35 with left factor 1
		// gives delta -4 and ResizeDimensionException(4, 0).
		int diff = where - constraints[edge].location;
		int oppositeEdge = edge ^ 2;		// 0 -> 2, 1 -> 3, 2 -> 0, 3 -> 1
		if(shouldMoveToo(oppositeEdge)) {
			constraints[oppositeEdge].location += diff;
		} else if (recompute) {
			int delta = diff * constraints[oppositeEdge].factor;
			if (delta < 0) {
				if ((edge != 0) && (edge != 2)) {
					throw new ResizeDimensionException(-delta, 0);
				} else {
					throw new ResizeDimensionException(0, -delta);
				}
			}
		}
		constraints[edge].location += diff;		// do it.
	}

	// This method determines if this component should move too 
	// in a move of an edge at this end.

	boolean shouldMoveToo(int edge) {
		// Returns false only for an attached edge (type not 0) in state 2 that is not a type-2
		// attachment to this same component; every other case moves.
		int attachmentType = constraints[edge].attachmentType;
		if ((attachmentType != 0) && (constraints[edge].state == 2)
				&& ((attachmentType != 2) || (constraints[edge].component != this)))
			return false;
		return true;
	}
}
