package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.PrinterDevice;
import de.dorrevia.mtext.editor.device.java2d.Graphics2DDevice;
import de.dorrevia.mtext.editor.device.java2d.ImageRendererNotAvailableException;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.RasterImageData;

import java.awt.Graphics;
import java.awt.image.RenderedImage;
import java.awt.print.PageFormat;

import javax.print.PrintService;

/**
 * An implementation of {@link PrinterDevice} based on Java2D.
 * 
 */
public class Graphics2DPrinterDevice extends Graphics2DDevice implements PrinterDevice {
    private static final long serialVersionUID = 811326522580860149L;

    /**
     * Logical pixels per inch. Force this value to 72.0.
     */
    private final static double LOG_PIXELS = 72.0;

    /**
     * Pixels per inch. We use Java2D here so this value is always 72.0.
     */
    private final static double INCH = 72.0;

    /**
     * The factor of a scale to map a unit to another scale. Of course this value
     * is 1.0 in our case.
     */
    private final static double DEVICE_FONT_SCALE = 1.0;

    PrintService mPrintService;

    /**
     * With 1440 twips per inch this factor is 0.05, so 1440 twips map to 72 pixels. X and Y use
     * the same factor.
     */
    private static final double TWIPS_TO_PIXELS_X =
            LOG_PIXELS * Constants.twipsToInch(1.0);

    private static final double TWIPS_TO_PIXELS_Y =
            LOG_PIXELS * Constants.twipsToInch(1.0);

    /**
     * Offset for the top page area which is left blank.
     */
    double mTopOffsetPixels;

    /**
     * Offset for the left page area which is left blank.
     */
    double mLeftOffsetPixels;

    public Graphics2DPrinterDevice() {
        super(UI.getInstance().getJava2DFontManager());
    }

    /**
     * Sets the origin offset for the page.
     * 
     * @param xofs
     *            left extra offset in pixels.
     * @param yofs
     *            top extra offset in pixels.
     */
    public void setOriginOffset(double xofs, double yofs) {
        // The offsets apply only to absolute conversions; the Dif conversions ignore them.
        mTopOffsetPixels = yofs;
        mLeftOffsetPixels = xofs;
    }

    @Override
    public void doPrint(Graphics graphics, PageFormat pageFormat) {
        // TODO: adapt orientation to always paint in page portrait and rotated
        // page.
        // --> we need to adapt all coordinate transformation.
        double xofs = pageFormat.getImageableX();
        double yofs = pageFormat.getImageableY();
        setOriginOffset(xofs, yofs);
        paint(graphics);
    }

    @Override
    public void drawImage(int x, int y, int width, int height, int rotation, ImageData imageData)
            throws ImageRendererNotAvailableException {

        // Image data that is not raster data draws nothing on this device.
        if (imageData instanceof RasterImageData) {
            // TODO: find a better solution instead of adjusting zero to a
            // value.. maybe outside of this method?
            if (width <= 0) {
                // A size of zero or less is raised to 1 so that the ratios below stay positive.
                width = 1;
            }
            if (height <= 0) {
                height = 1;
            }

            // preserve aspect ratio independent of current view.
            double oriW = imageData.getWidth();
            double oriH = imageData.getHeight();

            // The image is scaled to fit the box and centered along the longer side. For example,
            // a 200x100 box with a 50x50 image gives wr=4 and hr=2. The width becomes 100 and x
            // moves right by 50.
            double wr = width / oriW;
            double hr = height / oriH;
            if (wr > hr) {
                // use height as limit. shift to center.
                int newWidth = (int) (hr * oriW);
                x += (width - newWidth) / 2;
                width = newWidth;
            }
            else {
                // use width as limit.
                int newHeight = (int) (wr * oriH);
                y += (height - newHeight) / 2;
                height = newHeight;
            }
            double deviceWidth = twipsToDeviceXDif(width);
            double deviceHeight = twipsToDeviceYDif(height);

            RenderedImage image = ((RasterImageData) imageData).getImage();
            // Without an image, a cross is drawn over the box; its corners are still in twips.
            if (image != null) {
                getImageRenderer().renderImage(mGraphics2D, image,
                        twipsToDeviceXInt(x), twipsToDeviceYInt(y), (int) deviceWidth, (int) deviceHeight,
                        rotation, true);
            }
            else {
                // no image showable (loading error)
                drawLine(Color.BLACK, x, y, x + width, y + height);
                drawLine(Color.BLACK, x, y + height, x + width, y);
            }
        }
    }

    @Override
    protected double getDeviceFontSizeScale() {
        return DEVICE_FONT_SCALE;
    }

    @Override
    protected Color getDeviceFontColor(Color color, FontData font) {
        // use the font color instead of the given color attribute.
        return font.getColor();
    }

    @Override
    public boolean isPrinter() {
        return true;
    }

    @Override
    public double twipsToDeviceX(int x) {
        // Example: x=1440 with a left offset of 36 gives 72+36=108.
        double res = x * TWIPS_TO_PIXELS_X + mLeftOffsetPixels;
        return res;
    }

    @Override
    public double twipsToDeviceXDif(int x) {
        double res = x * TWIPS_TO_PIXELS_X;
        return res;
    }

    @Override
    public double twipsToDeviceY(int y) {
        double res = y * TWIPS_TO_PIXELS_Y + mTopOffsetPixels;
        return res;
    }

    @Override
    public double twipsToDeviceYDif(int y) {
        double res = y * TWIPS_TO_PIXELS_Y;
        return res;
    }

    @Override
    public int deviceToTwipsX(double x) {
        // Inverse of twipsToDeviceX. The int cast truncates toward zero.
        double res = (x - mLeftOffsetPixels) / TWIPS_TO_PIXELS_X;
        return (int) res;
    }

    @Override
    public int deviceToTwipsXDif(double x) {
        double res = x / TWIPS_TO_PIXELS_X;
        return (int) res;
    }

    @Override
    public int deviceToTwipsY(double y) {
        double res = (y - mTopOffsetPixels) / TWIPS_TO_PIXELS_Y;
        return (int) res;
    }

    @Override
    public int deviceToTwipsYDif(double y) {
        double res = y / TWIPS_TO_PIXELS_Y;
        return (int) res;
    }

    @Override
    public int getVisibleHeight() {
        // TODO find the visible height in twips
        return 0;
    }

    @Override
    public int getVisibleWidth() {
        // TODO find the visible width in twips
        return 0;
    }

    @Override
    public void setZoom(double value) {
    }

    @Override
    public void setDocumentWidth(int documtentWidth) {
    }

    @Override
    public int getLeftShiftTwips() {
        // TODO find the left shift in twips.
        return 0;
    }
}
