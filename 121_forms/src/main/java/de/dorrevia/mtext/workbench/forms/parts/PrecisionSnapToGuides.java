package de.dorrevia.mtext.workbench.forms.parts;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.SnapToGuides;

/**
 * 
 * SnapToGuides whose snap threshold is scaled by the given precision.
 * 
 */
public class PrecisionSnapToGuides extends SnapToGuides {

    public PrecisionSnapToGuides(GraphicalEditPart container, double precision)
    {
        super(container);
        // For example, precision 2 gives a threshold of 10.002.
        setThreshold(5.001 * precision);
    }
}
