/*
 * Turns a Barcode4J barcode into a 1-bit raster image in two painting passes. The source is first
 * converted to a Graphics2D image by ImageConverterBarcode4JG2D. Painting that once into a
 * BarcodeResolutionOptimizer yields a step size and offset in millipoints, which may be coarsened
 * to the hinted target resolution. The step then fixes the pixel size, and a second paint draws
 * the barcode scaled so one step covers one pixel. The Barcode stored by ImagePreloaderBarcode
 * under IMAGE_DATA_KEY decides whether white pixels are transparent.
 */
package de.dorrevia.mtext.format.extensions.barcode;

import de.dorrevia.mtext.editor.model.Barcode;
import de.dorrevia.mtext.editor.model.BarcodeImageData;
import de.dorrevia.mtext.format.extensions.barcode.util.BarcodeResolutionOptimizer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageProcessingHints;
import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageConverter;
import org.apache.xmlgraphics.image.loader.impl.ImageGraphics2D;
import org.apache.xmlgraphics.image.loader.impl.ImageRendered;

/**
 * Converter which takes the results of {@link ImageConverterBarcode4JG2D} and renders them into a monochrome image.
 * The resolution is derived from the barcode's geometry and limited by the target resolution, if one is given.
 */
public class ImageConverterBarcode4JRendered extends AbstractImageConverter {

    private static final double TOLERANCE_MPT = 1.0;

    /**
     * Millipoints per inch: 72 points times 1000.
     */
    private static final double INCH_MPTS = 72000.0;

    public Image convert(Image src, Map hints) throws ImageException, IOException {

        ImageConverterBarcode4JG2D g2dConverter = new ImageConverterBarcode4JG2D();
        ImageGraphics2D g2dImage = (ImageGraphics2D) g2dConverter.convert(src, hints);

        ImageSize size = g2dImage.getInfo().getSize();

        Dimension dimensionMpt = size.getDimensionMpt();

        //determine the optimal resolution for the barcode
        BarcodeResolutionOptimizer barcodeResolutionOptimizer = new BarcodeResolutionOptimizer(
                TOLERANCE_MPT);

        Rectangle area = new Rectangle(dimensionMpt);

        // This first paint only feeds the optimizer, whose step and offset are read right after
        // it.
        g2dImage.getGraphics2DImagePainter().paint(barcodeResolutionOptimizer.mGraphics2D, area);

        double stepXMpt = barcodeResolutionOptimizer.getStepX();
        double stepYMpt = barcodeResolutionOptimizer.getStepY();
        double offsetXMpt = barcodeResolutionOptimizer.getOffsetX();
        double offsetYMpt = barcodeResolutionOptimizer.getOffsetY();

        boolean checkResolutionOnReuse = false;

        Number resolution = (Number) hints.get(ImageProcessingHints.TARGET_RESOLUTION);
        if (resolution != null) {
            // Example: a 300 dpi target gives 72000 / 300 = 240 mpt per pixel; if the optimizer
            // proposed 100 mpt in either direction, both steps become 240 and the offsets are
            // dropped, so the raster is never finer than the target. A proposed 500 mpt is kept
            // and gives 144 dpi.
            double resolutionStepMpt = INCH_MPTS / resolution.doubleValue();
            if (stepXMpt < resolutionStepMpt || stepYMpt < resolutionStepMpt) {
                stepXMpt = resolutionStepMpt;
                stepYMpt = resolutionStepMpt;
                offsetXMpt = 0.0;
                offsetYMpt = 0.0;
                checkResolutionOnReuse = true;
            }
        }

        // Sets the resolution on the G2D image's own ImageSize, from which the pixel width and
        // height then follow.
        size.setResolution(INCH_MPTS / stepXMpt, INCH_MPTS / stepYMpt);
        size.calcPixelsFromSize();
        int widthPx = size.getWidthPx();
        int heightPx = size.getHeightPx();

        Barcode barcode = ((BarcodeImageData) src.getInfo().getCustomObjects().get(
                ImagePreloaderBarcode.IMAGE_DATA_KEY)).getSource();

        BufferedImage bufferedImage;

        if (barcode.isTransparent()) {
            byte[] palette = new byte[] { 0, (byte) 0xff };
            // Two-entry palette with black at index 0 and white at index 1, where index 1 is the
            // transparent one.
            IndexColorModel colorModel = new IndexColorModel(1, 2, palette, palette, palette, 1);
            bufferedImage = new BufferedImage(widthPx, heightPx, BufferedImage.TYPE_BYTE_BINARY,
                    colorModel);
        } else {
            bufferedImage = new BufferedImage(widthPx, heightPx, BufferedImage.TYPE_BYTE_BINARY);
        }

        Graphics2D g2d = bufferedImage.createGraphics();
        try {
            // Clearing to white first leaves every area the barcode does not paint white, or
            // see-through with the transparent palette.
            g2d.setBackground(Color.WHITE);
            g2d.clearRect(0, 0, widthPx, heightPx);
            // Scaling by 1/step turns one step of millipoints into one pixel; the translate, in
            // millipoint units after scaling, shifts by the optimizer's offset, which is zero when
            // the target resolution set the step.
            g2d.scale(1.0 / stepXMpt, 1.0 / stepYMpt);
            g2d.translate(-offsetXMpt, -offsetYMpt);
            g2dImage.getGraphics2DImagePainter().paint(g2d, area);
        } finally {
            g2d.dispose();
        }

        // The flag is true only when the target resolution replaced the optimizer's steps.
        return new ImageRendered(src.getInfo(), bufferedImage, checkResolutionOnReuse);
    }

    public ImageFlavor getSourceFlavor() {
        return ImageBarcode4J.BARCODE_BARCODE4J_IMAGE_FLAVOR;
    }

    public ImageFlavor getTargetFlavor() {
        return ImageFlavor.RENDERED_IMAGE;
    }

    public int getConversionPenalty() {
        return 11;
    }

}
