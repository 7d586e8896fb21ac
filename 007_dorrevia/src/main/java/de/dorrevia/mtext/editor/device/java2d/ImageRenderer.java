/*
 * Draws a rendered image into a Graphics2D area through a single affine transform. The transform
 * scales the image to the target box and, for a non-zero angle, rotates it about the box centre.
 */
package de.dorrevia.mtext.editor.device.java2d;

import de.dorrevia.mtext.util.math.Geometry;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;

/**
 * The main class to render an image.
 *  
 */
public class ImageRenderer
{
	/**
	 * Observer whose imageUpdate returns false, which under the ImageObserver contract asks for no
	 * further updates.
	 */
	protected final ImageObserver mObserver = createObserver();
	
	private static ImageObserver createObserver()
	{
		return new ImageObserver()
					{
						@Override
						public boolean imageUpdate(Image img, 
																			 int infoflags,
																			 int x, int y, 
																			 int width, int height)
						{
							return false;
						}
					};					
	}
	
	/**
	 * Renders an image into the graphics area, scaled to the given size
	 * and rotated by the given angle in degrees.
	 */
	public void renderImage(Graphics2D g2d, 
						 RenderedImage image,
						 int originX, int originY,
						 int width, int height,
						 int rotation,
						 boolean print)
	{
		AffineTransform at = new AffineTransform();
		// With a rotation, the box is replaced by the result of Geometry.getInnerRectangleSize,
		// given the image's height-to-width ratio, and the image is turned about that box's
		// centre.
		if (rotation != 0)
		{
			Rectangle rect = Geometry.getInnerRectangleSize( 
																					new Rectangle(originX, originY, width, height), 
																					rotation, 
						((double)image.getHeight()) / image.getWidth());
			originX = rect.x;
			originY = rect.y;
			width = rect.width;
			height = rect.height;
			// The angle is negated because Java2D's y axis points down, so a positive angle turns
			// clockwise on screen.
			at.rotate(-rotation * Math.PI / 180.0, 
								originX + width / 2, 
								originY + height / 2);					   
		}
		// Transforms added later act on the image first: points are scaled, then moved to the
		// origin, then rotated. Example: a 200 by 100 image in a 400 by 100 box scales by 2 and 1.
		at.translate(originX, originY);
		at.scale((double)width / image.getWidth(), 
							(double)height / image.getHeight());
		g2d.drawRenderedImage(image, at);
	}
}
