/*
 * Model object for a straight line, kept as an open polygon syntax whose first and second points
 * are the start and end. Reads go through getPoints in designer coordinates. Each setter writes
 * one point and then fires a set-bounds notification.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.GrfPolygonSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;

import org.eclipse.draw2d.geometry.Point;

/**
 * Modell-Objekt fuer eine Linie
 *
 */
public class LineObject
	extends PolyObject {

	public LineObject() {
		this((GrfPolygonSyntax)null);
	}

	public LineObject(GrfPolygonSyntax element) {
		super(element);
	}

	/*
	 * @see PolyObject.createDefaultData
	 */
	ISyntaxElement createDefaultData() {
		return new GrfPolygonSyntax(false /* Open line */);
	}

	/*
	 * @see PolyObject.isPolygon
	 */
	public boolean isPolygon() {
		return false;
	}

	/*
	 * @see SimpleObject.getDisplayName
	 */
	public String getDisplayName() {
		return Messages.getString("LineObject.DISPLAY_NAME"); //$NON-NLS-1$
	}

	public Point getStartPoint() {
		Point[] points = getPoints();
		// Any point count other than two returns null, so callers must handle null.
		if (points.length == 2)
			return points[0];

		// Unerlaubter Zustand
		return null;
	}

	public void setStartPoint(Point point) {
		// setPoint writes only inside a fixed-size parent vector graphic, but fireSetBounds below
		// runs in every case.
		setPoint(point, 0);
		fireSetBounds();
	}

	public Point getEndPoint() {
		Point[] points = getPoints();
		if (points.length == 2)
			return points[1];

		// Unerlaubter Zustand
		return null;
	}

	public void setEndPoint(Point point) {
		setPoint(point, 1);
		fireSetBounds();
	}

}
