package de.dorrevia.mtext.unpaintable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class UnpaintableProcessorTest {

	/** A device that paints everything except fills with a paint. */
	private static final class NoPaintAcceptor implements UnpaintableAcceptor {
		public void setRenderingHints(RenderingHints renderingHints) {}
		public boolean isRenderingHintForEvaluationState(RenderingHints.Key hintKey) { return false; }
		public boolean isStrokeSupported(Stroke stroke, Paint paint, Composite composite) { return true; }
		public boolean isShapeSupported(Shape shape, Stroke stroke) { return true; }
		public boolean isPaintSupported(Paint paint, Composite composite) { return false; }
		public boolean isImageSupported(Image image, AffineTransform transform, Composite composite) { return true; }
		public boolean isImageClippingSupported(Image image) { return true; }
		public boolean isRenderedImageSupported(RenderedImage image, AffineTransform transform, Composite composite) { return true; }
		public boolean isRenderedImageClippingSupported(RenderedImage image) { return true; }
		public boolean isRenderableImageSupported(RenderableImage image, AffineTransform transform, Composite composite) { return true; }
		public boolean isRenderableImageClippingSupported(RenderableImage image) { return true; }
	}

	@Test
	void keepsTheTargetTransformAndClipAfterRasterizing() throws IOException {
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();
		g2d.scale(2, 2);
		g2d.setClip(new Rectangle(0, 0, 40, 40));
		AffineTransform transform = g2d.getTransform();

		UnpaintableSource source = target -> {
			target.setColor(Color.RED);
			target.fillRect(5, 5, 10, 10);
		};
		UnpaintableProcessor.process(new UnpaintableProcessor.UnpaintableRequest(new Rectangle(0, 0, 40, 40), source,
				new NoPaintAcceptor(), g2d));

		// The caller goes on drawing in its own coordinates and clip.
		assertEquals(transform, g2d.getTransform());
		assertEquals(new Rectangle(0, 0, 40, 40), g2d.getClipBounds());
		g2d.dispose();
	}
}
