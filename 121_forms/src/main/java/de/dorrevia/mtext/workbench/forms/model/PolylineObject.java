/*
 * Open multi-point line variant of PolyObject, with an open default syntax and isPolygon false.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.GrfPolygonSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;

/**
 * Modell-Objekt fuer eine Polyline
 *
 */
public class PolylineObject
	extends PolyObject {

	public PolylineObject() {
		this((GrfPolygonSyntax)null);
	}

	public PolylineObject(GrfPolygonSyntax element) {
		super(element);
	}

	/*
	 * @see PolyObject.createDefaultData
	 */
	ISyntaxElement createDefaultData() {
		// This is the same open syntax LineObject uses. ModelFactory tells the two apart only by
		// point count, so an open shape with exactly two points becomes a LineObject.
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
		return Messages.getString("PolylineObject.DISPLAY_NAME"); //$NON-NLS-1$
	}

}
