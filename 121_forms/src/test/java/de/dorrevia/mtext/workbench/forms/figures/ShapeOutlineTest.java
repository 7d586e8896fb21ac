/*
 * Pixel tests for two forms figures painted through ScaledGraphics as a zoomed page paints them.
 * Each test opens the Xvfb display and paints one figure into a 100×100 image, with graphics
 * scaled by the inverse of PRECISION. It then samples single pixels of the image data. Images, GCs
 * and the display are disposed in the tests themselves.
 */
package de.dorrevia.mtext.workbench.forms.figures;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.workbench.common.device.ScaledGraphics;
import de.dorrevia.mtext.workbench.common.parts.AbstractXYLayoutPolicy;
import de.dorrevia.mtext.workbench.forms.XvfbDisplay;


import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/**
 * A rectangle on the forms page, whose coordinates and line width are PRECISION times finer than
 * pixels, is painted at 100 % zoom as the page's ScalablePane paints it: a 4 pixel outline around
 * its white fill. SWT runs on the Xvfb display that the surefire configuration names; skipped
 * where Xvfb is missing.
 */
class ShapeOutlineTest {

    @Test
    void theOutlineKeepsItsWidthOnTheZoomedPage() throws Exception {
        Display swt = XvfbDisplay.open();
        Image image = new Image(swt, 100, 100);
        try {
            GC gc = new GC(image);
            // ScaledGraphics wraps the GC's SWTGraphics; the following scale call brings the finer
            // figure coordinates back to pixels.
            ScaledGraphics graphics = new ScaledGraphics(new SWTGraphics(gc), AbstractXYLayoutPolicy.PRECISION);
            graphics.scale(1 / AbstractXYLayoutPolicy.PRECISION);
            RoundedRectangleEx shape = new RoundedRectangleEx();
            // Zero corner dimensions make the rounded rectangle a plain rectangle, so its left
            // edge is a straight vertical line.
            shape.setCornerDimensions(new Dimension(0, 0));
            // Bounds 20000..80000 in figure units cover pixels 20 to 80 of the image, with the
            // centre at pixel 50.
            shape.setBounds(new Rectangle(20000, 20000, 60000, 60000));
            shape.setBackgroundColor(swt.getSystemColor(SWT.COLOR_WHITE));
            shape.setForegroundColor(swt.getSystemColor(SWT.COLOR_BLACK));
            shape.setLineWidthFloat(4);
            shape.paint(graphics);
            graphics.dispose();
            // Graphics and GC are disposed before the pixels are read from the image.
            gc.dispose();

            ImageData data = image.getImageData();
            RGB white = new RGB(255, 255, 255);
            assertEquals(white, data.palette.getRGB(data.getPixel(50, 50)), "fill");
            // Pixel 21 lies just inside the left edge at 20, within the 4-pixel outline.
            assertEquals(new RGB(0, 0, 0), data.palette.getRGB(data.getPixel(21, 50)), "outline");
            // Pixel 26 lies beyond a 4-pixel outline starting at the edge; a wider outline would
            // paint it black.
            assertEquals(white, data.palette.getRGB(data.getPixel(26, 50)), "fill beside the outline");
        } finally {
            image.dispose();
            swt.dispose();
        }
    }

    @Test
    void aPieSliceEndingAtZeroDegreesKeepsItsRadius() throws Exception {
        Display swt = XvfbDisplay.open();
        Image image = new Image(swt, 100, 100);
        try {
            GC gc = new GC(image);
            ScaledGraphics graphics = new ScaledGraphics(new SWTGraphics(gc), AbstractXYLayoutPolicy.PRECISION);
            graphics.scale(1 / AbstractXYLayoutPolicy.PRECISION);
            // the quarter from 6 o'clock to 3 o'clock: start 270, extent 90
            Arc arc = new Arc();
            arc.setAngles(270, 90);
            arc.setBounds(new Rectangle(20000, 20000, 60000, 60000));
            arc.setBackgroundColor(swt.getSystemColor(SWT.COLOR_WHITE));
            arc.setForegroundColor(swt.getSystemColor(SWT.COLOR_BLACK));
            arc.setLineWidthFloat(2);
            arc.paint(graphics);
            graphics.dispose();
            gc.dispose();

            ImageData data = image.getImageData();
            // The centre is at (50,50) and the 3 o'clock edge at (80,50), so (65,50) lies halfway
            // along the radius to 3 o'clock. It is black only if that radius is drawn.
            assertEquals(new RGB(0, 0, 0), data.palette.getRGB(data.getPixel(65, 50)), "radius to 3 o'clock");
        } finally {
            // The image is disposed before the display that created it.
            image.dispose();
            swt.dispose();
        }
    }
}
