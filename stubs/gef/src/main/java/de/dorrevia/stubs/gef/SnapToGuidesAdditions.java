package de.dorrevia.stubs.gef;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.SnapToGuides;

/**
 * Added to GEF's SnapToGuides: a settable snap threshold. The merge step has the served snapping
 * read getThreshold() where it used the constant THRESHOLD; 0 (not set) stands for THRESHOLD.
 */
public class SnapToGuidesAdditions extends SnapToGuides {

    private double threshold;

    SnapToGuidesAdditions(GraphicalEditPart container) {
        super(container);
    }

    protected double getThreshold() {
        return threshold == 0 ? THRESHOLD : threshold;
    }

    protected void setThreshold(double newThreshold) {
        threshold = newThreshold;
    }
}
