/*
 * Measures the geometry of a barcode drawing to find a pixel grid that its edges fall on. A
 * painter draws into mGraphics2D, a Graphics2D subclass that draws nothing but turns every filled
 * shape into its transformed corner points. Each point is taken relative to the first point ever
 * drawn, and the x and y differences feed two separate calculators whose results become the
 * horizontal and vertical step sizes; the offsets then place that first point relative to the
 * grid. Painting must finish before the getters are read, and strokes, text, images, curves or
 * diagonal edges abort painting with an exception.
 */
package de.dorrevia.mtext.format.extensions.barcode.util;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * The first point and both calculators are only ever added to, and nothing here resets them, so
 * each measurement needs a fresh instance.
 */
public class BarcodeResolutionOptimizer
{
    /** Class that pretends to be Graphics2D so it can be used in barcode code. */
    public final Graphics2D mGraphics2D = new BarcodeResolutionOptimizerG2D();

    /** Tolerance (if inputs are regarded equal). */
    private final double mTolerance;

    /** GCD calculator for x-direction. */
    private final GCDCalculator mGCDCalculatorX;

    /** GCD calculator for y-direction. */
    private final GCDCalculator mGCDCalculatorY;

    /** First x-y-point where a drawing occurs. */
    private Point2D mFirstPoint = null;

    /**
     * The tolerance serves three roles: both calculators receive it, addShape uses it to decide
     * whether a line segment is diagonal, and calculateRemainder uses it as the smallest step it
     * will divide by.
     */
    public BarcodeResolutionOptimizer(double tolerance)
    {
        mTolerance = tolerance;
        mGCDCalculatorX = new GCDCalculator(tolerance);
        mGCDCalculatorY = new GCDCalculator(tolerance);
    }

    public double getOffsetX()
    {
        // The offset is the first drawn x reduced to the nearest multiple of the step, so it stays
        // within half a step of zero; with nothing drawn yet it is 0.0.
        return mFirstPoint != null ? calculateRemainder(mFirstPoint.getX(), getStepX()) : 0.0;
    }
    
    public double getOffsetY()
    {
        // Same reduction as getOffsetX, applied to the first point's y and the vertical step.
        return mFirstPoint != null ? calculateRemainder(mFirstPoint.getY(), getStepY()) : 0.0;
    }

    /**
     * Return optimal pixel step size (horizontal).
     * @return X pixel step size.
     */
    public double getStepX()
    {
        // The step is whatever the X calculator derived from every x difference added so far, so
        // it only reflects shapes painted before this call.
        return mGCDCalculatorX.getResult();
    }

    /**
     * Return optimal pixel step size (vertical).
     * @return Y pixel step size.
     */
    public double getStepY()
    {
        return mGCDCalculatorY.getResult();
    }

    private double calculateRemainder(double value, double step)
    {
        // A step below the tolerance counts as no usable grid: the value comes back unreduced
        // instead of being divided by a near-zero step, which could overflow the int cast.
        if (step < mTolerance)
        {
            return value;
        }
        // Rounding to the nearest multiple rather than truncating keeps the remainder between
        // minus and plus half a step. Example: value 1300 and step 500 give 2.6, rounded to 3,
        // remainder 1300 - 1500 = -200; value 1200 gives 2.4, rounded to 2, remainder 200.
        int numSteps = (int)Math.round(value / step);
        return value - numSteps * step;
    }

    /**
     * As an inner class, every instance, including those made by create(), writes into the same
     * enclosing optimizer's first point and calculators. Only the transform belongs to each
     * instance; paint, colour, clip, font and hint settings are discarded because only geometry
     * matters for the grid.
     */
    private class BarcodeResolutionOptimizerG2D extends Graphics2D
    {
        /** Current transformation matrix. */
        private final AffineTransform mTransform = new AffineTransform();

        /*
         * Methods with implementation.
         */

        @Override
        public void fill(Shape s)
        {
            // Any Shape is accepted here, but addShape rejects it if its outline has curved or
            // diagonal segments.
            addShape(s);
        }

        /**
         * Reports a hit for every rectangle and shape without testing anything.
         */
        @Override
        public boolean hit(Rectangle rect, Shape s, boolean onStroke)
        {
            return true;
        }

        @Override
        public void setComposite(Composite comp)
        {
        }

        @Override
        public void setPaint(Paint paint)
        {
        }

        @Override
        public void setStroke(Stroke s)
        {
        }

        @Override
        public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue)
        {
        }

        @Override
        public Object getRenderingHint(RenderingHints.Key hintKey)
        {
            return null;
        }

        @Override
        public void setRenderingHints(Map<?,?> hints)
        {
        }

        @Override
        public void addRenderingHints(Map<?,?> hints)
        {
        }

        @Override
        public RenderingHints getRenderingHints()
        {
            return null;
        }

        @Override
        public void translate(int x, int y)
        {
            // Transform calls accumulate as on a real Graphics2D, so addShape sees coordinates
            // after the painter's own scaling, translation and rotation.
            mTransform.translate(x, y);
        }

        @Override
        public void translate(double tx, double ty)
        {
            mTransform.translate(tx, ty);
        }

        @Override
        public void rotate(double theta)
        {
            mTransform.rotate(theta);
        }

        @Override
        public void rotate(double theta, double x, double y)
        {
            mTransform.rotate(theta, x, y);
        }

        @Override
        public void scale(double sx, double sy)
        {
            mTransform.scale(sx, sy);
        }

        @Override
        public void shear(double shx, double shy)
        {
            mTransform.shear(shx, shy);
        }

        @Override
        public void transform(AffineTransform Tx)
        {
            mTransform.concatenate(Tx);
        }

        @Override
        public void setTransform(AffineTransform Tx)
        {
            mTransform.setTransform(Tx);
        }

        @Override
        public AffineTransform getTransform()
        {
            // Returns a copy, so a caller that modifies the result leaves the measuring transform
            // unchanged; a painter can save it and restore it later through setTransform.
            return new AffineTransform(mTransform);
        }

        @Override
        public Paint getPaint()
        {
            return null;
        }

        @Override
        public Composite getComposite()
        {
            return null;
        }

        @Override
        public void setBackground(Color color)
        {
        }

        @Override
        public Color getBackground()
        {
            return null;
        }

        @Override
        public Stroke getStroke()
        {
            return null;
        }

        @Override
        public void clip(Shape s)
        {
        }

        @Override
        public FontRenderContext getFontRenderContext()
        {
            return null;
        }

        @Override
        public Graphics create()
        {
            // The clone starts with this transform and its own later changes stay local, but the
            // points it measures go into the shared optimizer state.
            BarcodeResolutionOptimizerG2D clone = new BarcodeResolutionOptimizerG2D();
            clone.mTransform.setTransform(mTransform);
            return clone;
        }

        @Override
        public Color getColor()
        {
            return null;
        }

        @Override
        public void setColor(Color c)
        {
        }

        @Override
        public void setPaintMode()
        {
        }

        @Override
        public Font getFont()
        {
            return null;
        }

        @Override
        public void setFont(Font font)
        {
        }

        @Override
        public FontMetrics getFontMetrics(Font f)
        {
            return null;
        }

        @Override
        public Rectangle getClipBounds()
        {
            return null;
        }

        @Override
        public void clipRect(int x, int y, int width, int height)
        {
        }

        @Override
        public void setClip(int x, int y, int width, int height)
        {
        }

        @Override
        public Shape getClip()
        {
            return null;
        }

        @Override
        public void setClip(Shape clip)
        {
        }

        @Override
        public void copyArea(int x, int y, int width, int height, int dx, int dy)
        {
        }

        @Override
        public void fillRect(int x, int y, int width, int height)
        {
            // An integer rectangle becomes a four-corner path, so each fillRect contributes its
            // corners like any other filled shape.
            addShape(new Rectangle(x, y, width, height));
        }

        @Override
        public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints)
        {
            Path2D path = new Path2D.Double();
            // The path starts at the last vertex and then visits every vertex in order, so the
            // final lineTo returns to that start and closes the polygon without a SEG_CLOSE. With
            // nPoints of zero the index nPoints - 1 is -1 and the array access throws.
            path.moveTo(xPoints[nPoints - 1], yPoints[nPoints - 1]);
            for (int i = 0; i < nPoints; i++)
            {
                path.lineTo(xPoints[i], yPoints[i]);
            }
            addShape(path);
        }

        /**
         * Nothing to release, and the shared measurements stay valid after a clone is disposed.
         */
        @Override
        public void dispose()
        {
        }

        /*
         * Methods that will result in an IllegalStateException.
         */

        @Override
        public void draw(Shape s)
        {
            // Every call from here down to drawImage that cannot be reduced to filled straight
            // edges throws IllegalStateException, aborting the painter's run instead of silently
            // leaving shapes out of the measurement.
            throw new IllegalStateException("Stroked shapes are not supported in barcodes.");
        }

        @Override
        public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs)
        {
            throw new IllegalStateException("Images are not supported in barcodes.");
        }

        @Override
        public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y)
        {
            throw new IllegalStateException("Images are not supported in barcodes.");
        }

        @Override
        public void drawRenderedImage(RenderedImage img, AffineTransform xform)
        {
            throw new IllegalStateException("Images are not supported in barcodes.");
        }

        @Override
        public void drawRenderableImage(RenderableImage img, AffineTransform xform)
        {
            throw new IllegalStateException("Images are not supported in barcodes.");
        }

        @Override
        public void drawString(String str, int x, int y)
        {
            throw new IllegalStateException("Texts are not supported in barcodes.");
        }

        @Override
        public void drawString(String str, float x, float y)
        {
            throw new IllegalStateException("Texts are not supported in barcodes.");
        }

        @Override
        public void drawString(AttributedCharacterIterator iterator, int x, int y)
        {
            throw new IllegalStateException("Texts are not supported in barcodes.");
        }

        @Override
        public void drawString(AttributedCharacterIterator iterator, float x, float y)
        {
            throw new IllegalStateException("Texts are not supported in barcodes.");
        }

        @Override
        public void drawGlyphVector(GlyphVector g, float x, float y)
        {
            throw new IllegalStateException("Texts are not supported in barcodes.");
        }

        @Override
        public GraphicsConfiguration getDeviceConfiguration()
        {
            throw new IllegalStateException("Method getDeviceConfiguration() is not supported in barcodes.");
        }

        @Override
        public void setXORMode(Color c1)
        {
            throw new IllegalStateException("Method setXORMode() is not supported in barcodes.");
        }

        @Override
        public void clearRect(int x, int y, int width, int height)
        {
            // Even clearing throws, so a painter that clears its background first cannot be
            // measured with this class.
            throw new IllegalStateException("Method clearRect() is not supported in barcodes.");
        }

        @Override
        public void drawLine(int x1, int y1, int x2, int y2)
        {
            throw new IllegalStateException("Stroked shapes are not supported in barcodes.");
        }

        @Override
        public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
        {
            throw new IllegalStateException("Stroked shapes are not supported in barcodes.");
        }

        @Override
        public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
        {
            throw new IllegalStateException("Rounded shapes are not supported in barcodes.");
        }

        @Override
        public void drawOval(int x, int y, int width, int height)
        {
            throw new IllegalStateException("Stroked shapes are not supported in barcodes.");
        }

        @Override
        public void fillOval(int x, int y, int width, int height)
        {
            throw new IllegalStateException("Rounded shapes are not supported in barcodes.");
        }

        @Override
        public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
        {
            throw new IllegalStateException("Stroked shapes are not supported in barcodes.");
        }

        @Override
        public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
        {
            throw new IllegalStateException("Rounded shapes are not supported in barcodes.");
        }

        @Override
        public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints)
        {
            throw new IllegalStateException("Stroked shapes are not supported in barcodes.");
        }

        @Override
        public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints)
        {
            throw new IllegalStateException("Stroked shapes are not supported in barcodes.");
        }

        @Override
        public boolean drawImage(Image img, int x, int y, ImageObserver observer)
        {
            throw new IllegalStateException("Images are not supported in barcodes.");
        }

        @Override
        public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer)
        {
            throw new IllegalStateException("Images are not supported in barcodes.");
        }

        @Override
        public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer)
        {
            throw new IllegalStateException("Images are not supported in barcodes.");
        }

        @Override
        public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor,
                                 ImageObserver observer)
        {
            throw new IllegalStateException("Images are not supported in barcodes.");
        }

        @Override
        public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1,
                                 int sx2, int sy2, ImageObserver observer)
        {
            throw new IllegalStateException("Images are not supported in barcodes.");
        }

        @Override
        public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1,
                                 int sx2, int sy2, Color bgcolor, ImageObserver observer)
        {
            throw new IllegalStateException("Images are not supported in barcodes.");
        }

        /**
         * Add a shape to be measured.
         * @param shape Shape to be added.
         */
        private void addShape(Shape shape)
        {
            // Both points start at the origin, so a path whose first segment is a LINETO without a
            // preceding MOVETO is checked against (0, 0).
            Point2D pathFirstPoint = new Point2D.Double(0, 0);
            Point2D pathLastPoint = new Point2D.Double(0, 0);
            // Iterating with mTransform yields coordinates in the transformed target space, which
            // is the space the step sizes are measured in.
            PathIterator pathIterator = shape.getPathIterator(mTransform);
            // Six slots fit the largest segment type, a cubic curve; only the first two are read,
            // since curves are rejected below.
            double[] coords = new double[6];
            while (!pathIterator.isDone())
            {
                int segment = pathIterator.currentSegment(coords);
                switch (segment)
                {
                    case PathIterator.SEG_MOVETO:
                        pathFirstPoint.setLocation(coords[0], coords[1]);
                        pathLastPoint.setLocation(pathFirstPoint);
                        addPoint(coords[0], coords[1]);
                        break;

                    case PathIterator.SEG_LINETO:
                        // A segment counts as diagonal only when x and y both move by more than
                        // the tolerance. Example with tolerance 1.0: from (0, 0) to (500, 0.5)
                        // passes as horizontal, while to (500, 2) throws. Note this throws
                        // IllegalArgumentException, unlike the other rejections.
                        if (Math.abs(coords[0] - pathLastPoint.getX()) > mTolerance &&
                            Math.abs(coords[1] - pathLastPoint.getY()) > mTolerance)
                        {
                            throw new IllegalArgumentException("Diagonal path segments are not " +
                                    "supported in barcodes.");
                        }
                        pathLastPoint.setLocation(coords[0], coords[1]);
                        // Only segment end points are recorded, so a rectangle path contributes
                        // its four corners.
                        addPoint(coords[0], coords[1]);
                        break;

                    case PathIterator.SEG_CLOSE:
                        // SEG_CLOSE adds no point, because the start it returns to was already
                        // recorded by its MOVETO.
                        pathLastPoint.setLocation(pathFirstPoint);
                        break;

                    default:
                        // SEG_QUADTO and SEG_CUBICTO end up here.
                        throw new IllegalStateException("Curved path segments are not supported " +
                                "in barcodes.");
                }

                pathIterator.next();
            }
        }

        private void addPoint(double x, double y)
        {
            // The very first point becomes the fixed reference for all later shapes and clones,
            // and it is never replaced.
            if (mFirstPoint == null)
            {
                mFirstPoint = new Point2D.Double(x, y);
            }

            // Differences rather than absolute coordinates go to the calculators, so the step
            // depends only on distances between points; the reference point itself contributes 0
            // to each. Example: x coordinates 1000, 1500 and 2750 give inputs 0, 500 and 1750.
            double dx = x - mFirstPoint.getX();
            double dy = y - mFirstPoint.getY();
            mGCDCalculatorX.addInput(dx);
            mGCDCalculatorY.addInput(dy);
        }
    }

}
