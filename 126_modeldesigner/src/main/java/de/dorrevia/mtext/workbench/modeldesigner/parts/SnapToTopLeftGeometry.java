package de.dorrevia.mtext.workbench.modeldesigner.parts;

import java.util.Map;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.SnapToGeometry;

/**
 * Geometry snapping used together with the grid: only the left and top edges of the dragged
 * items snap, to the left and top edges of the other items. Centres and right or bottom edges are
 * left to the grid.
 */
public class SnapToTopLeftGeometry extends SnapToGeometry
{
    public SnapToTopLeftGeometry(GraphicalEditPart container)
    {
        super(container);
    }

    /**
     * The correction for the near (left or top) edge only; the threshold if it snaps nowhere.
     */
    protected double getCorrectionFor(Entry[] entries, Map extendedData, boolean vert, double near, double far)
    {
        return getCorrectionFor(entries, extendedData, vert, near, -1);
    }
}
