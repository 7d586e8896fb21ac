/*
 * A GEF creation request that also carries a fixed point list, which only code in this package can
 * read back through getPoints.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.requests.CreateRequest;

public class PolyCreateRequest extends CreateRequest {
	private final PointList mPoints;
	public PolyCreateRequest(PointList points) {
		mPoints = points;
	}
	public PolyCreateRequest(Object type, PointList points) {
		super(type);
		mPoints = points;
	}
	final PointList getPoints() {
		return mPoints;
	}
}
