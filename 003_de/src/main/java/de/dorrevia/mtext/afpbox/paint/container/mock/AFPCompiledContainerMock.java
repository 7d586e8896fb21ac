/*
 * Stands in for a compiled container, drawing a visible placeholder wherever the object is
 * included. It reports no pages and refuses to make a default include object. On each include it
 * reports an error with the stored message, then fills the object area red and draws the stored
 * text lines in white, centred and scaled to fit. Each placement value is resolved per include:
 * first from the include object, then from the descriptor and position held here, then from fixed
 * defaults.
 */
package de.dorrevia.mtext.afpbox.paint.container.mock;

import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.layout.AFPPresentationSpace;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.layout.AFPUnitUtil;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.paint.AFPPresentationSpaceUtil;
import de.dorrevia.mtext.afpbox.paint.container.AFPContainerCompiler;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.afpbox.triplets.parsed.MeasurementUnitsTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectAreaSizeTriplet;

import java.awt.Color;
import java.awt.Font;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

final public class AFPCompiledContainerMock
    extends AFPContainerCompiler.AbstractAFPCompiledContainer
{
    //
    // Constants
    //

    final private static double BASE_FONT_SIZE_PT = 12.0;
    /**
     * Serves only as a template: makeTextOutline derives a resized copy, so the size 10 here never
     * reaches the output.
     */
    final private static Font FONT = new Font( "Monospaced", Font.BOLD, 10 );

    //
    // Members
    //

    final public ObjectAreaDescriptor mObjectAreaDescriptor;
    /**
     * This and the descriptor may be null; onIncludeObject then uses its built-in defaults for
     * every value they would supply.
     */
    final public ObjectAreaPosition mObjectAreaPosition;
    /**
     * Inserted after the object name in the error reported on every include.
     */
    final public String mErrorMessage;
    /**
     * Drawn one entry per row; null or empty entries become a single space, but the array itself
     * is iterated and must be non-null.
     */
    final public String[] mLines;

    //
    // Construction
    //

    public AFPCompiledContainerMock( ObjectAreaDescriptor objectAreaDescriptor, ObjectAreaPosition objectAreaPosition,
                                     String errorMessage, String[] lines )
    {
        mObjectAreaDescriptor = objectAreaDescriptor;
        mObjectAreaPosition = objectAreaPosition;
        mErrorMessage = errorMessage;
        mLines = lines;
    }

    //
    // AbstractAFPCompiledContainer interface
    //

    @Override
    public int getNumPages( AFPPaintContext paintContext ) throws IOException
    {
        // With zero pages, no page index is valid, which is why makeDefaultIncludeObject throws.
        return 0;
    }

    @Override
    public IncludeObject makeDefaultIncludeObject( String resourceName, int pageIndex, AFPPaintContext paintContext )
    {
        // There are no pages, so a default include object cannot be created.

        throw new IllegalStateException( "Mock compiled container contains no pages." );
    }

    @Override
    public void onIncludeObject( IncludeObject includeObject, AFPBoxPainter painter, AFPPaintContext paintContext )
        throws IOException
    {
        ObjectAreaDescriptor objectAreaDescriptor = new ObjectAreaDescriptor();
        // The fallback units use a ten-inch base with ten times the reference DPI per base, so one
        // unit is one reference pixel; at 300 DPI that is 3000 units per ten inches.
        objectAreaDescriptor.mMeasurementUnitsTriplet = ( includeObject.mMeasurementUnitsTriplet != null )
                ? includeObject.mMeasurementUnitsTriplet
                : ( ( mObjectAreaDescriptor != null )
                        ? mObjectAreaDescriptor.mMeasurementUnitsTriplet
                        : new MeasurementUnitsTriplet( UnitBase.TEN_INCHES, UnitBase.TEN_INCHES,
                                                       (int)Math.round( 10.0 * paintContext.mReferenceDPI ),
                                                       (int)Math.round( 10.0 * paintContext.mReferenceDPI ) ) );

        // The fallback size is 300 by 300 units, which under the fallback units at 300 DPI is a
        // one-inch square.
        objectAreaDescriptor.mObjectAreaSizeTriplet = ( includeObject.mObjectAreaSizeTriplet != null )
                ? includeObject.mObjectAreaSizeTriplet
                : ( ( mObjectAreaDescriptor != null )
                        ? mObjectAreaDescriptor.mObjectAreaSizeTriplet
                        : new ObjectAreaSizeTriplet( 300, 300 ) );

        ObjectAreaPosition objectAreaPosition = new ObjectAreaPosition();

        objectAreaPosition.mObjectAreaOffsetX = ( includeObject.mObjectAreaOffsetX != null )
                ? (int)includeObject.mObjectAreaOffsetX
                : ( ( mObjectAreaPosition != null ) ? mObjectAreaPosition.mObjectAreaOffsetX : 0 );

        objectAreaPosition.mObjectAreaOffsetY = ( includeObject.mObjectAreaOffsetY != null )
                ? (int)includeObject.mObjectAreaOffsetY
                : ( ( mObjectAreaPosition != null ) ? mObjectAreaPosition.mObjectAreaOffsetY : 0 );

        // The fallback rotations of 0 for X and 90 for Y describe unrotated axes.
        objectAreaPosition.mObjectAreaRotationX = ( includeObject.mObjectAreaRotationX != null )
                ? includeObject.mObjectAreaRotationX
                : ( ( mObjectAreaPosition != null ) ? mObjectAreaPosition.mObjectAreaRotationX : AFPRotation.ROTATION_0 );

        objectAreaPosition.mObjectAreaRotationY = ( includeObject.mObjectAreaRotationY != null )
                ? includeObject.mObjectAreaRotationY
                : ( ( mObjectAreaPosition != null ) ? mObjectAreaPosition.mObjectAreaRotationY : AFPRotation.ROTATION_90 );

        objectAreaPosition.mObjectOffsetX = ( includeObject.mContentOffsetX != null )
                ? (int)includeObject.mContentOffsetX
                : ( ( mObjectAreaPosition != null ) ? mObjectAreaPosition.mObjectOffsetX : 0 );

        objectAreaPosition.mObjectOffsetY = ( includeObject.mContentOffsetY != null )
                ? (int)includeObject.mContentOffsetY
                : ( ( mObjectAreaPosition != null ) ? mObjectAreaPosition.mObjectOffsetY : 0 );

        // Object rotations are never read from the include object, only from the stored position
        // or the unrotated fallback.
        objectAreaPosition.mObjectRotationX = ( mObjectAreaPosition != null ) ? mObjectAreaPosition.mObjectRotationX : AFPRotation.ROTATION_0;
        objectAreaPosition.mObjectRotationY = ( mObjectAreaPosition != null ) ? mObjectAreaPosition.mObjectRotationY : AFPRotation.ROTATION_90;

        // The presentation space is built from the resolved values, and its transform maps
        // object-area units onto the painter.
        AFPPresentationSpace presentationSpace = AFPPresentationSpaceUtil.getObjectAreaPresentationSpace( objectAreaDescriptor, objectAreaPosition );

        // The error is reported before any drawing, so the failure is recorded even if painting
        // then throws.
        painter.reportError( new AFPAssortedException( String.format( "Error including object %s: %s", includeObject.mObjectName, mErrorMessage ) ) );

        // The push and pop bracket keeps the transform and clip changes of this include from
        // leaking to later painting.
        painter.pushTransform();
        {
            presentationSpace.applyTransform( painter, paintContext.mReferenceDPI );

            painter.setClipRect( null );

            int width = objectAreaDescriptor.mObjectAreaSizeTriplet.mExtentX;
            int height = objectAreaDescriptor.mObjectAreaSizeTriplet.mExtentY;

            // The box spans the area from its origin in object-area units, the same units
            // makeTextOutline fits the text to.
            Rectangle2D rect = new Rectangle2D.Double( 0, 0, width, height );

            painter.fill( rect, Color.RED );

            // Fill text at the center.

            Shape outline = makeTextOutline( objectAreaDescriptor );

            painter.fill( outline, Color.WHITE );
        }
        painter.popTransform();
    }

    //
    // Operations
    //

    private Shape makeTextOutline( ObjectAreaDescriptor objectAreaDescriptor ) throws IOException
    {
        // Gives the size of one vertical unit in points, e.g. 1/300 inch times 72 is 0.24 pt.
        double unitSizePt = AFPUnitUtil.unitSizeInches( objectAreaDescriptor.mMeasurementUnitsTriplet.mUnitBaseY,
                                                        objectAreaDescriptor.mMeasurementUnitsTriplet.mUnitsPerUnitBaseY ) * 72.0;

        // The font size is expressed in area units so the text is nominally 12 pt tall, e.g. 12 /
        // 0.24 gives 50 units.
        float fontSizePixels = (float)( BASE_FONT_SIZE_PT / unitSizePt );

        Font font = FONT.deriveFont( fontSizePixels );

        // Uses an identity transform with antialiasing and fractional metrics, so outlines are
        // measured in the same units as the font size.
        FontRenderContext frc = new FontRenderContext( null, RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
                                                       RenderingHints.VALUE_FRACTIONALMETRICS_ON );

        Path2D outline = new Path2D.Double();
        // Accumulates the vertical pen position across lines: each line moves down by its ascent
        // to reach its baseline.
        AffineTransform currentTransform = new AffineTransform();

        for( String line : mLines )
        {
            if( line == null || line.isEmpty() )
            {
                line = " "; // don't let TextLayout break with empty text
            }

            TextLayout textLayout = new TextLayout( line, font, frc );

            currentTransform.translate( 0, textLayout.getAscent() );

            Shape s = textLayout.getOutline( currentTransform );

            // Passing false keeps each line's glyphs as separate subpaths rather than joining them
            // to the previous outline.
            outline.append( s, false );

            // Descent plus leading moves the pen from this baseline to the top of the next line.
            currentTransform.translate( 0.0, textLayout.getDescent() + textLayout.getLeading() );
        }

        Rectangle2D bounds = outline.getBounds2D();

        double scaleX = objectAreaDescriptor.mObjectAreaSizeTriplet.mExtentX / bounds.getWidth();
        double scaleY = objectAreaDescriptor.mObjectAreaSizeTriplet.mExtentY / bounds.getHeight();

        // Fitting never enlarges the text, and 0.95 leaves a 5% margin; e.g. bounds 600 by 150 in
        // a 300 by 300 area give scale 0.95 times 0.5, that is 0.475, while bounds 100 by 50 give
        // scale 1.
        double scale = Math.min( 1.0, 0.95 * Math.min( scaleX, scaleY ) );

        // The translation moves the scaled bounds' centre to the area centre; e.g. width 300,
        // bounds 0 to 100 at scale 1 give 0.5 times (300 minus 100), that is 100, so the text
        // spans 100 to 200.
        AffineTransform transform = new AffineTransform( scale, 0,
                                                         0, scale,
                                                         0.5 * ( objectAreaDescriptor.mObjectAreaSizeTriplet.mExtentX -
                                                                 ( bounds.getMinX() + bounds.getMaxX() ) * scale ),
                                                         0.5 * ( objectAreaDescriptor.mObjectAreaSizeTriplet.mExtentY -
                                                                 ( bounds.getMinY() + bounds.getMaxY() ) * scale ) );

        return transform.createTransformedShape( outline );
    }
}
