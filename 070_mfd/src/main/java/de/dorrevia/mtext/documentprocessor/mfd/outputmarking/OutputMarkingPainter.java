/*
 * Draws an output marking as a row of vertical bars, one slot per input byte, turned to the
 * operation's orientation. Sizes come from the metadata in the marking's own units and are
 * reported in millipoints for image layout; the rotated size is shared with the preloader. In
 * paint, the graphics is first translated and scaled to the target area, then rotated, then the
 * lines are drawn once, and a second time shifted when duplicate is set.
 */
package de.dorrevia.mtext.documentprocessor.mfd.outputmarking;

import de.dorrevia.moms.documentprocessor.operation.outputmarking.OutputMarkingMetadata;
import de.dorrevia.moms.documentprocessor.operation.outputmarking.OutputMarkingOperation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.apache.xmlgraphics.java2d.Graphics2DImagePainter;
import org.apache.xmlgraphics.java2d.stroke.OutputMarkingStroke;

public class OutputMarkingPainter implements Graphics2DImagePainter {

    private OutputMarkingOperation mOutputMarkingOperation;

    public OutputMarkingPainter(OutputMarkingOperation outputMarkingOperation) {
        mOutputMarkingOperation = outputMarkingOperation;
    }

    /**
     * Returns the image size.
     * @return the image size (in millipoints)
     */
    @Override
    public Dimension getImageSize() {
        // Reports the rotated size, so the scale in paint relates the area to the marking as it
        // appears on the page.
        return getOutputMarkingImageSizeRotated(mOutputMarkingOperation);
    }

    /**
     * Each byte takes one slot lineDistance wide, starting at the shift. A bar is drawn when (byte
     * == 0) equals invert, so without invert nonzero bytes draw, and with invert zero bytes draw.
     * For example, bytes 1,0,1 with distance 10 and no invert draw at x 0 and 20.
     */
    private void drawMarkingLines(Graphics2D g2d, boolean invert, double shiftX, double shiftY) {
        byte[] inputData = mOutputMarkingOperation.getInputData();
        OutputMarkingMetadata metadata = mOutputMarkingOperation.getMetadata();
        int lineThickness = metadata.getLineThickness();
        int lineLength = metadata.getLineLength();
        int lineDistance = metadata.getLineDistance();

        g2d.setStroke(new OutputMarkingStroke(lineThickness));

        // The shift is rounded to whole units because drawLine takes int coordinates.
        int initialX1 = (int) Math.round(shiftX);
        int y1 = (int) Math.round(shiftY);
        int y2 = y1 + lineLength;

        int x = initialX1;
        for (int i = 0; i < inputData.length; i++) {
            if ((inputData[i] == 0) == invert) {
                g2d.drawLine(x, y1, x, y2);
            }
            x += lineDistance;
        }
    }

    /**
     * Paints the image using the given Graphics2D instance at the given position.
     *
     * @param g2d the Graphics2D instance to paint on
     * @param area the area in which to paint the image (in points)
     */
    @Override
    public void paint(Graphics2D g2d, Rectangle2D area) {
        Rectangle areaBounds = area.getBounds();
        Dimension areaSize = areaBounds.getSize();
        Dimension imageSize = getImageSize();
        // Scales from image units to the area, for example an area 50 wide and an image 50000 wide
        // give 0.001; the integer bounds from getBounds are used for the size.
        double scaleX = (double) areaSize.width / imageSize.width;
        double scaleY = (double) areaSize.height / imageSize.height;

        // Translation comes before scaling so the origin is in area units; rotation is last so it
        // works in marking units.
        g2d.translate(area.getX(), area.getY());
        g2d.setColor(Color.BLACK);
        g2d.scale(scaleX, scaleY);

        rotateMarking(g2d);

        OutputMarkingMetadata metadata = mOutputMarkingOperation.getMetadata();
        drawMarkingLines(g2d, metadata.getInvert(), 0, 0);

        Boolean duplicate = metadata.getDuplicate();
        if (duplicate != null && duplicate) {
            Integer duplicateShiftX = metadata.getDuplicateShiftX();
            Integer duplicateShiftY = metadata.getDuplicateShiftY();
            double shiftX = duplicateShiftX == null ? 0 : duplicateShiftX;
            double shiftY = duplicateShiftY == null ? 0 : duplicateShiftY;
            Boolean invert = metadata.getDuplicateInvert();
            // A missing duplicate invert flag counts as false and a missing shift as 0, so the
            // copy is drawn over the first pass.
            boolean doInvert = invert == null ? false : invert;
            drawMarkingLines(g2d, doInvert, shiftX, shiftY);
        }
    }

    private void rotateMarking(Graphics2D g2d) {
        // Rotates by minus the orientation around the origin, then shifts back so the unrotated
        // box lies again in the positive quadrant. For 90, a point (x,y) ends up at (y, w-x)
        // inside an h by w box; for 180 at (w-x, h-y); for 270 at (h-y, x).
        double rotation = getRotation();
        int rotationDegree = correctOrientationValue(this.mOutputMarkingOperation.getLocation().getOrientation());
        g2d.rotate(rotation, 0,0);
        Dimension markingSize = getOutputMarkingImageSize(mOutputMarkingOperation);
        switch (rotationDegree){
            case 0:
                //nothing
                break;
            case 90:
                g2d.translate(-markingSize.getWidth(), 0);
                break;
            case 180:
                g2d.translate(-markingSize.getWidth(), -markingSize.getHeight());
                break;
            case 270:
                g2d.translate(0, -markingSize.getHeight());
                break;
            default:
                throw new IllegalStateException("Illegal rotation angle.");
        }
    }

    /**
     * Rotates the corner (w,h) by minus the orientation and takes absolute values. At 90 degrees a
     * 22 by 50 marking gives 50 by 22; at 0 or 180 the size stays the same.
     */
    public static Dimension getOutputMarkingImageSizeRotated(OutputMarkingOperation outputMarkingOperation) {
        Dimension imageSize = getOutputMarkingImageSize(outputMarkingOperation);
        AffineTransform backToZeroAngle = AffineTransform.getRotateInstance(Math.PI * -correctOrientationValue(outputMarkingOperation.getLocation().getOrientation())/180);
        Point2D transform = backToZeroAngle.transform(new Point2D.Double(imageSize.width, imageSize.height), null);
        return new Dimension(Math.abs((int) Math.round(transform.getX())), Math.abs((int) Math.round(transform.getY())));
    }

    /**
     * The width runs from the first bar's left edge to the last bar's right edge: 3 bytes,
     * distance 10 and thickness 2 give 10*2+2 = 22. The duplicate shifts grow the box only when
     * duplicate is true.
     */
    public static Dimension getOutputMarkingImageSize(OutputMarkingOperation outputMarkingOperation) {
        int linesCount = outputMarkingOperation.getInputData().length;
        OutputMarkingMetadata metadata = outputMarkingOperation.getMetadata();
        int width = metadata.getLineDistance() * (linesCount - 1) + metadata.getLineThickness();
        if(metadata.getDuplicate() != null && metadata.getDuplicate()){
            if(metadata.getDuplicateShiftX() != null){
                width += metadata.getDuplicateShiftX();
            }
        }
        int height = metadata.getLineLength();
        if(metadata.getDuplicate() != null && metadata.getDuplicate()){
            if(metadata.getDuplicateShiftY() != null){
                height += metadata.getDuplicateShiftY();
            }
        }
        return new Dimension(width, height);
    }

    private double getRotation() {
        return Math.PI * -correctOrientationValue(mOutputMarkingOperation.getLocation().getOrientation()) / 180;
    }

    /**
     * Rounds down to a multiple of 90 within 0 to 359, so 135 becomes 90 and 359 becomes 270;
     * anything outside that range, negatives included, becomes 0.
     */
    public static int correctOrientationValue(int value) {
        if(value >= 0 && value < 360){
            int v = value / 90;
            return v * 90;
        } else
            return 0;
    }
}
