/*
 * Guide snapping whose threshold grows with the given precision.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.SnapToGuides;

public class PrecisionSnapToGuides extends SnapToGuides {

    public PrecisionSnapToGuides(GraphicalEditPart container, double precision) {
        super(container);
        // For example, a precision of 2 gives a threshold of 10.002.
        setThreshold(5.001*precision);
    }
}
