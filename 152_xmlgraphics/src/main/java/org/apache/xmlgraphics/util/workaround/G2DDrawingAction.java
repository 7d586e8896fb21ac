package org.apache.xmlgraphics.util.workaround;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/** A shape drawing task for {@link G2DWrapper}. */
public class G2DDrawingAction {

	/** The shape to draw */
	public Shape shape;
	/** Whether to fill or draw the shape */
	public boolean fill;
	/** The stroke to use, ignored if {@link #fill} is true. */
	public Stroke stroke;
	/** The paint to use. */
	public Paint paint;
	/** A transform applied to the shape. */
	public AffineTransform at;

	/**
	 * Fields stay public and mutable after creation.
	 */
	private G2DDrawingAction(Shape shape, boolean fill, Stroke stroke, Paint paint, AffineTransform at) {
		this.shape = shape;
		this.fill = fill;
		this.stroke = stroke;
		this.paint = paint;
		this.at = at;
	}

	public static G2DDrawingAction createDraw(Shape shape, Stroke stroke, Paint paint, AffineTransform at) {
		return new G2DDrawingAction(shape, false, stroke, paint, at);
	}

	/**
	 * A fill action never has a stroke, and the stroke stays null.
	 */
	public static G2DDrawingAction createFill(Shape shape, Paint paint, AffineTransform at) {
		return new G2DDrawingAction(shape, true, null, paint, at);
	}
}
