package de.dorrevia.stubs.gef;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.SnapToGeometry;

/**
 * Added to GEF's SnapToGeometry: a settable snap threshold. The merge step has the served snapping
 * read getThreshold() where it used the constant THRESHOLD; 0 (not set) stands for THRESHOLD.
 */
public class SnapToGeometryAdditions extends SnapToGeometry {

    private double threshold;

    SnapToGeometryAdditions(GraphicalEditPart container) {
        super(container);
    }

    protected double getThreshold() {
        return threshold == 0 ? THRESHOLD : threshold;
    }

    protected void setThreshold(double newThreshold) {
        threshold = newThreshold;
    }
}
