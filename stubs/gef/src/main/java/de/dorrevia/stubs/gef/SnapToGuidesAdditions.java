package de.dorrevia.stubs.gef;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.SnapToGuides;

/**
 * Added to GEF's SnapToGuides: a settable snap threshold. The merge step has the served snapping
 * read getThreshold() where it used the constant THRESHOLD; 0 (not set) stands for THRESHOLD.
 * The request keys of the attached guides under their newer names (the same keys).
 */
public class SnapToGuidesAdditions extends SnapToGuides {

    public static final String PROPERTY_VERTICAL_GUIDE = KEY_VERTICAL_GUIDE;

    public static final String PROPERTY_HORIZONTAL_GUIDE = KEY_HORIZONTAL_GUIDE;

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
