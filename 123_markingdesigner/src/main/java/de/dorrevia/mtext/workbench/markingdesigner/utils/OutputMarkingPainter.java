/*
 * Draws a barcode-like output marking as a row of vertical lines, one slot per input byte, so a
 * PDF or image renderer can paint it into a given area. paint scales the unrotated marking size to
 * the area and rotates by the orientation, which is rounded down to a quarter turn. It then draws
 * the lines, plus an optional shifted duplicate row. The static size helpers make the image big
 * enough for the lines, their thickness and the duplicate shift, and callers can use them to
 * reserve space before painting.
 */
package de.dorrevia.mtext.workbench.markingdesigner.utils;

import de.dorrevia.moms.documentprocessor.operation.outputmarking.OutputMarkingMetadata;
import de.dorrevia.moms.documentprocessor.operation.outputmarking.OutputMarkingOperation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.apache.xmlgraphics.java2d.Graphics2DImagePainter;

public class OutputMarkingPainter implements Graphics2DImagePainter
{
    private OutputMarkingOperation mOutputMarkingOperation;

    public OutputMarkingPainter(OutputMarkingOperation operation)
    {
        mOutputMarkingOperation = operation;
    }

    @Override
    public Dimension getImageSize()
    {
        return getOutputMarkingImageSizeRotated(mOutputMarkingOperation);
    }

    /**
     * Draws one vertical line for each byte. A nonzero byte is drawn unless invert is set, and
     * invert draws only the zero bytes. The step between slots is lineDistance times scaleX,
     * rounded. For example, bytes [1,0,1] with distance 1000 and scaleX 0.01 give lines at x and
     * x+20, and the zero still advances x.
     */
    private void drawMarkingLines(Graphics2D g2d, boolean invert, int x, int y, double scaleX, double scaleY)
    {
        int currentX = x;
        byte[] inputData = mOutputMarkingOperation.getInputData();
        int y2 = y + (int)Math.round((mOutputMarkingOperation.getMetadata().getLineLength()) * scaleY);
        for(int i = 0; i < inputData.length; i++)
        {
            if((inputData[i] != 0 && !invert) || (inputData[i] == 0 && invert))
            {
                g2d.drawLine(currentX, y, currentX, y2);
            }

            currentX += (int)Math.round(mOutputMarkingOperation.getMetadata().getLineDistance() * scaleX);
        }
    }

    @Override
    public void paint(Graphics2D g2d, Rectangle2D area)
    {
        // The image size and scale factors below map marking units onto the target area, whose
        // top-left becomes the origin.
        g2d.translate(area.getX(), area.getY());
        Dimension areaSize = area.getBounds().getSize();
        Dimension imageSize = getImageSize();
        double scaleX = (double)(areaSize.width) / (double)(imageSize.width);
        double scaleY = (double)(areaSize.height) / (double)(imageSize.height);
        //scale
        AffineTransform scaleTransform = AffineTransform.getScaleInstance(scaleX, scaleY);

        //paint output marking
        g2d.setColor(Color.BLACK);

        //calculate position
        OutputMarkingMetadata metadata = mOutputMarkingOperation.getMetadata();
        // Stroke width is lineThickness divided by 1000; it is not multiplied by scaleX or scaleY.
        g2d.setStroke(new BasicStroke(metadata.getLineThickness() / 1000f));

        double rotation = getRotation();
        Rectangle bounds = calculateRotatedBounds(new Rectangle(
                new Point(0, 0),
                getOutputMarkingImageSize(mOutputMarkingOperation)),
                rotation);
        // The scaled bounds of the rotated, unscaled marking give the offset that keeps the
        // rotated lines inside the area. For orientation 90 the rectangle (0,0,w,h) turns into x
        // from 0 to h and y from -w to 0, so y becomes +w (scaled).
        bounds = scaleTransform.createTransformedShape(bounds).getBounds();
        double x = -(double)bounds.getX();
        double y = -(double)bounds.getY();

        // The rotation pivots on the offset point, so the duplicate drawn below is shifted in the
        // rotated frame.
        g2d.rotate(rotation, x, y);
        drawMarkingLines(g2d, metadata.getInvert(), (int)Math.round(x), (int)Math.round(y), scaleX, scaleY);

        // A null duplicate flag counts as false. The copy uses its own invert flag, which defaults
        // to false and not to the main invert.
        if(metadata.getDuplicate() != null && metadata.getDuplicate())
        {
            x = metadata.getDuplicateShiftX() == null ? x : x + metadata.getDuplicateShiftX() * scaleX;
            y = metadata.getDuplicateShiftY() == null ? y : y + metadata.getDuplicateShiftY() * scaleY;

            boolean invert = (metadata.getDuplicateInvert() == null ? false : metadata.getDuplicateInvert());
            drawMarkingLines(g2d, invert, (int)Math.round(x), (int)Math.round(y), scaleX, scaleY);
        }
    }

    /**
     * Rotates only the far corner (w,h) and takes absolute values. Because the orientation is a
     * multiple of 90, this swaps or keeps width and height: at 90, (w,h) becomes about (h,-w),
     * giving h by w.
     */
    public static Dimension getOutputMarkingImageSizeRotated(OutputMarkingOperation operation)
    {
        Dimension dimension = getOutputMarkingImageSize(operation);

        //rotate
        AffineTransform transform = AffineTransform.getRotateInstance((Math.PI * (-correctOrientationValue(operation.getLocation().getOrientation()) / 180.0f)));
        Point2D rotated = transform.transform(new Point2D.Double(dimension.width, dimension.height), null);

        Dimension result = new Dimension(Math.abs((int)Math.round(rotated.getX())), Math.abs((int)Math.round(rotated.getY())));
        return result;
    }

    public static Dimension getOutputMarkingImageSize(OutputMarkingOperation operation)
    {
        int linesCount = operation.getInputData().length;
        OutputMarkingMetadata metadata = operation.getMetadata();
        int width = metadata.getLineDistance() * (linesCount - 1) + metadata.getLineThickness() * 2;
        // A duplicate row widens and heightens the image by its shift, so the copy fits.
        if(metadata.getDuplicate() != null && metadata.getDuplicate())
        {
            if(metadata.getDuplicateShiftX() != null)
            {
                width += metadata.getDuplicateShiftX();
            }
        }

        int height = metadata.getLineLength();
        if(metadata.getDuplicate() != null && metadata.getDuplicate())
        {
            if(metadata.getDuplicateShiftY() != null)
            {
                height += metadata.getDuplicateShiftY();
            }
        }

        //size
        Dimension imageSize = new Dimension(width, height);

        return imageSize;
    }

    private double getRotation()
    {
        // Converts the rounded orientation in degrees to radians and negates it, so 90 gives -π/2.
        double result = Math.PI * -correctOrientationValue(mOutputMarkingOperation.getLocation().getOrientation()) / 180.0;
        return result;
    }

    private static Rectangle calculateRotatedBounds(Rectangle bounds, double angle)
    {
        AffineTransform rotate = AffineTransform.getRotateInstance(angle);
        Shape result = rotate.createTransformedShape(bounds);
        // Returns the integer box that encloses the rotated rectangle, with a min corner that is
        // usually negative.
        return result == null ? bounds : result.getBounds();
    }

    /** Rounds the orientation down to a multiple of 90 degrees; values outside 0..359 become 0. */
    public static int correctOrientationValue(int value)
    {
        if(value >= 0 && value < 360)
        {
            // Integer division rounds down, so 135 gives 1 quarter and returns 90.
            int quarters = value / 90;
            return quarters * 90;
        }
        return 0;
    }
}
