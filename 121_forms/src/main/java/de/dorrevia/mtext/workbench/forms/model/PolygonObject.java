/*
 * Closed-shape variant of PolyObject: its default syntax is created in polygon mode, and isPolygon
 * reports true.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.GrfPolygonSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;

/**
 * Modell-Objekt fuer ein Polygon
 *
 */
public class PolygonObject
	extends PolyObject {

	public PolygonObject() {
		this((GrfPolygonSyntax)null);
	}

	public PolygonObject(GrfPolygonSyntax element) {
		super(element);
	}

	/*
	 * @see PolyObject.createDefaultData
	 */
	ISyntaxElement createDefaultData() {
		// Passing true creates a closed shape. ModelFactory picks this class when the syntax is a
		// polygon and its point count is not two.
		return new GrfPolygonSyntax(true /* Polygon */);
	}

	/*
	 * @see PolyObject.isPolygon
	 */
	public boolean isPolygon() {
		return true;
	}

	/*
	 * @see SimpleObject.getDisplayName
	 */
	public String getDisplayName() {
		return Messages.getString("PolygonObject.DISPLAY_NAME"); //$NON-NLS-1$
	}

}
