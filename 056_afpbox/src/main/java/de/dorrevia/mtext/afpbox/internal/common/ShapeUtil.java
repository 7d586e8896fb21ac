/*
 * Finds the point where a shape's outline ends by walking its path segments with an identity
 * transform. An empty path gives (0, 0).
 */
package de.dorrevia.mtext.afpbox.internal.common;

import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;

public class ShapeUtil {
	private static final AffineTransform IDENTITY;
	static {
		IDENTITY = new AffineTransform();
	}


	private ShapeUtil() {
		// nothing here
	}
	
	public static Point getLastPointOf(Shape shape) {
		// closePoint holds the start of the current subpath, where SEG_CLOSE returns.
		Point closePoint = new Point();
		Point lastPoint = new Point();
		double coords[] = new double[6];
		PathIterator it = shape.getPathIterator(IDENTITY);
		while (!it.isDone()) {
			int segment = it.currentSegment(coords);
			switch (segment) {
			case PathIterator.SEG_MOVETO:
				// setLocation with doubles rounds to whole-number coordinates.
				closePoint.setLocation(coords[0], coords[1]);
				lastPoint.setLocation(closePoint);
				break;
			case PathIterator.SEG_LINETO:
				lastPoint.setLocation(coords[0], coords[1]);
				break;
			case PathIterator.SEG_QUADTO:
				// A quadratic segment gives a control point and then its end point, so the end is
				// in coords[2..3]; for a cubic it is in coords[4..5].
				lastPoint.setLocation(coords[2], coords[3]);
				break;
			case PathIterator.SEG_CUBICTO:
				lastPoint.setLocation(coords[4], coords[5]);
				break;
			case PathIterator.SEG_CLOSE:
				lastPoint.setLocation(closePoint);
				break;
			default:
				// PathIterator defines only the five segment types handled above.
				throw new IllegalStateException();
			}
			it.next();
		}
		return lastPoint;
	}

}
