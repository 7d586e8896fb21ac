/*
 * Sets up the coordinate system for a presentation text object from its descriptor. applyTransform
 * builds an AFPPresentationSpace at zero offset in normal orientation, using the descriptor's unit
 * bases and extents, and has it apply its own transform. It then mirrors the y-axis across the
 * text height. getUnitsPerInch and getClipRect read the same descriptor, so
 * mPresentationTextDataDescriptor must be assigned before any of the three methods is called.
 */
package de.dorrevia.mtext.afpbox.paint.ptoca;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.layout.AFPBoxTransformHandler;
import de.dorrevia.mtext.afpbox.layout.AFPPresentationSpace;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.layout.AFPUnitUtil;
import de.dorrevia.mtext.afpbox.layout.AbstractAFPPresentationSpace;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractPresentationTextDataDescriptor;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * PTOCA presentation space.
 */
final class PTOCAPresentationSpace extends AbstractAFPPresentationSpace
{
  /**
   * Read by every overridden method without a null check, so it must be set before the space is
   * used.
   */
  public AbstractPresentationTextDataDescriptor mPresentationTextDataDescriptor;

  /**
   * The flip concatenated last maps y to extentY - y; with extentY 1000, y 0 lands on 1000 and y
   * 1000 on 0.
   */
  @Override
  public void applyTransform( AFPBoxTransformHandler transformHandler, double dpi ) throws IOException
  {
    // setup a presentation space in unpositioned normal orientation
    AFPPresentationSpace aps = new AFPPresentationSpace();
    aps.mUnitBaseX = this.mPresentationTextDataDescriptor.mUnitBaseX;
    aps.mUnitBaseY = this.mPresentationTextDataDescriptor.mUnitBaseY;
    aps.mUnitsPerUnitBaseX = this.mPresentationTextDataDescriptor.mUnitsPerUnitBaseX;
    aps.mUnitsPerUnitBaseY = this.mPresentationTextDataDescriptor.mUnitsPerUnitBaseY;
    // Zero offsets place the text space's origin at the origin of the setup space.
    aps.mOffsetX = 0;
    aps.mOffsetY = 0;
    // Inline 0 and baseline 90 is the normal orientation: inline advances along x and baseline
    // along y.
    aps.mRotationX = AFPRotation.ROTATION_0;
    aps.mRotationY = AFPRotation.ROTATION_90;
    aps.mExtentX = this.mPresentationTextDataDescriptor.mExtentX;
    aps.mExtentY = this.mPresentationTextDataDescriptor.mExtentY;

    // apply the setup transformation
    aps.applyTransform( transformHandler, dpi );

    // flip the y-axis over the text extent
    transformHandler.concatenateTransform( new AffineTransform( 1.0, 0.0, 0.0, -1.0, 0.0, this.mPresentationTextDataDescriptor.mExtentY ) );
  }

  @Override
  public Point2D getUnitsPerInch() throws AFPException
  {
    // Each axis gets its own resolution from its unit base and its units per unit base.
    double unitsPerInchX = AFPUnitUtil.unitsPerInch( this.mPresentationTextDataDescriptor.mUnitBaseX, this.mPresentationTextDataDescriptor.mUnitsPerUnitBaseX );
    double unitsPerInchY = AFPUnitUtil.unitsPerInch( this.mPresentationTextDataDescriptor.mUnitBaseY, this.mPresentationTextDataDescriptor.mUnitsPerUnitBaseY );
    return new Point2D.Double( unitsPerInchX, unitsPerInchY );
  }

  @Override
  public Rectangle2D getClipRect() throws AFPException
  {
    // The clip is the full text extent in descriptor units, anchored at the origin.
    return new Rectangle( 0, 0, this.mPresentationTextDataDescriptor.mExtentX, this.mPresentationTextDataDescriptor.mExtentY );
  }
}
