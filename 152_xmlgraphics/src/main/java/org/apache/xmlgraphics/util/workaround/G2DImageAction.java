package org.apache.xmlgraphics.util.workaround;

import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;

/** An image drawing task for {@link G2DWrapper}. */
public class G2DImageAction {

	/** The image to draw */
	public RenderedImage image;
	/** A transform applied to the image. */
	public AffineTransform at;

	private G2DImageAction(RenderedImage image, AffineTransform at) {
		this.image = image;
		this.at = at;
	}

	public static G2DImageAction create(RenderedImage image, AffineTransform at) {
		return new G2DImageAction(image, at);
	}

	/** Estimate the smallest factor by which this transform would possibly resize an image. (could be a bit smaller if the transform has some shear elements etc...) */
	double estimateTransformScaleFactor() {
		double m00 = at.getScaleX();
		double m01 = at.getShearY();
		double m10 = at.getShearX();
		double m11 = at.getScaleY();

		// length of unit X-vector (1, 0) transformed by this transformation
		double lenUnitXTransform = Math.sqrt(m00 * m00 + m01 * m01);

		// length of unit Y-vector (0, 1) transformed by this transformation
		double lenUnitYTransform = Math.sqrt(m10 * m10 + m11 * m11);

		return Math.min(lenUnitXTransform, lenUnitYTransform);
	}

}
