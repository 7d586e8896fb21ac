package de.dorrevia.mtext.swtcomponents.colorpicker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.swt.XvfbDisplay;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The hue bar paints its gradient over the whole bar, also after the bar has grown. The bar is made
 * with SWT on the Xvfb display that the surefire configuration names; skipped where Xvfb is missing.
 */
class HueBarTest {

    @Test
    void aBarThatGrewAfterItsFirstPaintIsFilledToTheBottom() throws Exception {
        XvfbDisplay.start();
        Display display = new Display();
        try {
            HueBar bar = new HueBar(new Shell(display), SWT.NONE);
            bar.setSize(20, 60);
            paint(bar);
            bar.setSize(20, 120);
            // The lowest sixth of the bar runs from yellow to red, so it has no blue; the white
            // under the bar has.
            assertEquals(0, pixel(paint(bar), 10, 110).blue);
        } finally {
            display.dispose();
        }
    }

    /** Paints the bar onto a white image of its size. */
    private static ImageData paint(HueBar bar) {
        Image image = new Image(bar.getDisplay(), bar.getSize().x, bar.getSize().y);
        GC gc = new GC(image);
        try {
            gc.setBackground(bar.getDisplay().getSystemColor(SWT.COLOR_WHITE));
            gc.fillRectangle(image.getBounds());
            Event event = new Event();
            event.gc = gc;
            bar.notifyListeners(SWT.Paint, event);
        } finally {
            gc.dispose();
        }
        ImageData data = image.getImageData();
        image.dispose();
        return data;
    }

    private static RGB pixel(ImageData data, int x, int y) {
        return data.palette.getRGB(data.getPixel(x, y));
    }
}
