package de.dorrevia.mtext.workbench.common.parts;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.SnapToGeometry;

public class PrecisionSnapToGeometry extends SnapToGeometry {

	/**
	 * With precision 2.0 the snap threshold becomes 10.0002.
	 */
	public PrecisionSnapToGeometry(GraphicalEditPart container, double precision) {
		super(container);
		// Snap threshold slightly above five times the precision
		setThreshold(5.0001*precision);
	}

}
