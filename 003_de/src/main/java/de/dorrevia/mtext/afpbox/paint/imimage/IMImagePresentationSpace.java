/*
 * Sets up the coordinate system and clip for an IM image. applyTransform fills a temporary
 * AFPPresentationSpace with the input descriptor's unit base, resolution and size and the output
 * control's rotation, and lets it apply its transform. It then concatenates a scale by the image
 * mapping point sizes plus an offset scaled the same way. getClipRect returns the image's pixel
 * bounds, and getUnitsPerInch always throws. Both public fields must be set before applyTransform
 * or getClipRect is called, since both read them without null checks.
 */
package de.dorrevia.mtext.afpbox.paint.imimage;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageInputDescriptor;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageOutputControl;
import de.dorrevia.mtext.afpbox.layout.AFPBoxTransformHandler;
import de.dorrevia.mtext.afpbox.layout.AFPPresentationSpace;
import de.dorrevia.mtext.afpbox.layout.AbstractAFPPresentationSpace;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * Presentation space for IM Image.
 */
public final class IMImagePresentationSpace extends AbstractAFPPresentationSpace {
	public IMImageOutputControl mIMImageOutputControl;
	public IMImageInputDescriptor mIMImageInputDescriptor;
	
	@Override
	public Point2D getUnitsPerInch() throws AFPException {
		throw new IllegalStateException("getUnitsPerInch is not supported for IMImagePresentationSpace().");
	}

	@Override
	public void applyTransform(final AFPBoxTransformHandler transformHandler, final double dpi) throws IOException {
		// A temporary space reuses the general presentation-space transform logic; the input
		// descriptor's resolution supplies its units per unit base.
		final AFPPresentationSpace presentationSpace = new AFPPresentationSpace();
		presentationSpace.mUnitBaseX = mIMImageInputDescriptor.mUnitBaseX;
		presentationSpace.mUnitBaseY = mIMImageInputDescriptor.mUnitBaseY;
		
		presentationSpace.mUnitsPerUnitBaseX = mIMImageInputDescriptor.mResolutionX;
		presentationSpace.mUnitsPerUnitBaseY = mIMImageInputDescriptor.mResolutionY;
		presentationSpace.mOffsetX = 0;
		presentationSpace.mOffsetY = 0;
		// The extent is pixel count times point size, so 100 pixels with a point size of 2 gives
		// an extent of 200 units.
		presentationSpace.mExtentX = mIMImageInputDescriptor.mSizeX * mIMImageOutputControl.mImageMappingX.mPointSize;
		presentationSpace.mExtentY = mIMImageInputDescriptor.mSizeY * mIMImageOutputControl.mImageMappingY.mPointSize;
		presentationSpace.mRotationX = mIMImageOutputControl.mRotationX;
		presentationSpace.mRotationY = mIMImageOutputControl.mRotationY;
		presentationSpace.applyTransform(transformHandler, dpi);
		
		// Image mapping X/Y and offset are concatenated onto the transform handler
		final AffineTransform additionalTransform = new AffineTransform(
			  mIMImageOutputControl.mImageMappingX.mPointSize,	0,
			  0,												mIMImageOutputControl.mImageMappingY.mPointSize,
			  mIMImageOutputControl.mOffsetX * mIMImageOutputControl.mImageMappingX.mPointSize,
			  mIMImageOutputControl.mOffsetY * mIMImageOutputControl.mImageMappingY.mPointSize);
		
		// The matrix maps pixel (x, y) to (x * pointSizeX + offsetX * pointSizeX, y * pointSizeY +
		// offsetY * pointSizeY). With point size 2 and offset 5, pixel 3 lands at 6 + 10 = 16.
		transformHandler.concatenateTransform(additionalTransform);
	}
	
	@Override
	public Rectangle2D getClipRect() throws AFPException {
		// The clip is in image pixels, matching the coordinates drawn after the concatenated
		// transform.
		return new Rectangle(0, 0, mIMImageInputDescriptor.mSizeX, mIMImageInputDescriptor.mSizeY);
	}
}
