/*
 * Base model for line, polyline and polygon objects backed by a GrfPolygonSyntax. Reads convert
 * each syntax point to designer coordinates through computeDesignerPosition. Writes convert
 * designer values back through computeElementPosition and computeElementSize before changing the
 * syntax. setBounds rescales and moves every point to fit a new rectangle. setPoint and setPoints
 * take effect only when a parent vector graphic exists and is fixed size. Each write that happens
 * ends with fireSetBounds.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.editor.model.graf.Geometry;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.GrfPolygonSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfVectorGraphicSyntax;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Abstraktes Modell-Objekt fuer Polylines und Polygone
 *
 */
public abstract class PolyObject
	extends AbstractVectorGraphicChildObject {

	PolyObject(ISyntaxElement element) {
		super(element);
	}

	public void setBounds(Rectangle bounds) {
		GrfPolygonSyntax element = (GrfPolygonSyntax)getElement();

		// Alte Bounds
		de.dorrevia.mtext.editor.device.Rectangle originalBounds = element.getBounds();

		// The incoming rectangle is in designer coordinates and must be converted before it is
		// compared with the syntax bounds.
		Point position = computeElementPosition(bounds.x, bounds.y);
		Point size = computeElementSize(bounds.width, bounds.height);
		bounds = new Rectangle(position.x, position.y, size.x, size.y);

		// Minimalwert des Polygons
		Geometry.Vector2Dint originalMin = new Geometry.Vector2Dint(originalBounds.getLeft(), originalBounds.getTop());
		Geometry.Vector2Dint moveVector = new Geometry.Vector2Dint(bounds.x - originalMin.x(), bounds.y - originalMin.y());

		// Skalierungsfaktor aus neuer und alter Groesse, die alte Groesse mindestens 1
		float originalWidth = Math.max(originalBounds.getWidth(), 1);
		float originalHeight = Math.max(originalBounds.getHeight(), 1);

		Geometry.Vector2Dfloat scaleVector = new Geometry.Vector2Dfloat(bounds.width / originalWidth, bounds.height / originalHeight);

		// Verschiebung auf 0 + Scaling + Verschiebung auf original + Verschiebung auf neue Koordinaten
		Geometry.Matrix2DHfloat scale = Geometry.Matrix2DHfloat.createTranslationMatrix(new Geometry.Vector2Dint(-originalMin.x(), -originalMin.y()));
		scale = scale.multiply(Geometry.Matrix2DHfloat.createScaleMatrix(scaleVector));
		scale = scale.multiply(Geometry.Matrix2DHfloat.createTranslationMatrix(originalMin));

		Geometry.Matrix2DHfloat move = Geometry.Matrix2DHfloat.createTranslationMatrix(moveVector);
		element.transform(scale.multiply(move));

		fireSetBounds();
	}

	public Point[] getPoints() {
		GrfPolygonSyntax element = (GrfPolygonSyntax)getElement();

		int count = element.getCount();
		// The array length equals the syntax point count, so zero points give an empty array.
		Point[] result = new Point[count];

		for (int i = 0; i < count; i++) {
			de.dorrevia.mtext.editor.device.Point p = element.getPoint(i);
			result[i] = computeDesignerPosition(p.getX(), p.getY());
		}

		return result;
	}

	public int getPointCount() {
		GrfPolygonSyntax element = (GrfPolygonSyntax)getElement();
		return element.getCount();
	}

	/**
	 *
	 * @param index
	 */
	public Point getPoint(int index) {
		GrfPolygonSyntax element = (GrfPolygonSyntax)getElement();
		de.dorrevia.mtext.editor.device.Point p = element.getPoint(index);
		return computeDesignerPosition(p.getX(), p.getY());
	}

	/**
	 *
	 * @param value
	 * @param index
	 */
	public void setPoint(Point value, int index) {
		GrfVectorGraphicSyntax parentVectorGraphicSyntax = getParentVectorGraphicSyntax();
		// Without a parent, or if the parent is not fixed size, nothing changes and no event
		// fires.
		if (parentVectorGraphicSyntax != null && parentVectorGraphicSyntax.isFixedSize()) {
			value = computeElementPosition(value.x, value.y);

			GrfPolygonSyntax element = (GrfPolygonSyntax)getElement();
			element.setPoint(index, new de.dorrevia.mtext.editor.device.Point(value.x, value.y));

			fireSetBounds();
		}
	}

	/**
	 *
	 * @param points
	 */
	public void setPoints(PointList points) {
		GrfVectorGraphicSyntax parentVectorGraphicSyntax = getParentVectorGraphicSyntax();
		if (parentVectorGraphicSyntax != null && parentVectorGraphicSyntax.isFixedSize()) {
			GrfPolygonSyntax element = (GrfPolygonSyntax)getElement();

			// Each point is converted to element coordinates, and the whole array replaces the
			// syntax points at once, so the point count may change.
			int count = points.size();
			de.dorrevia.mtext.editor.device.Point[] parray = new de.dorrevia.mtext.editor.device.Point[count];
			for (int i = 0; i < count; i++) {
				Point point = points.getPoint(i);
				point = computeElementPosition(point.x, point.y);
				parray[i] = new de.dorrevia.mtext.editor.device.Point(point.x, point.y);
			}

			element.setPoints(parray);

			fireSetBounds();
		}
	}

	public abstract boolean isPolygon();

	/*
	 * @see AbstractVectorGraphicChildObject#updatePointsPosition
	 */
	public void updatePointsPosition(PointList points) {
		// Position updates go through setPoints, so they are subject to the same fixed-size check.
		setPoints(points);
	}

}
