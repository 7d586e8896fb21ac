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
 * Rasterizes a Barcode4J barcode into a 1-bit bitmap. A measuring pass first picks a pixel grid on
 * which every bar edge falls on a pixel boundary, so the bars keep exact widths without
 * anti-aliasing.
 */
public class ImageConverterBarcode4JRendered extends AbstractImageConverter
{
    // Tolerance (if inputs are regarded equal) measured in millipoints.
    private static final double TOLERANCE_MPT = 1.0;

    // Scaling factor between millipoints and inches.
    private static final double INCH_MPTS = 72 * 1000.0;

    @Override
    public Image convert(Image src, Map hints) throws ImageException, IOException
    {
        // Create a Graphics2D converter and convert from barcode image to Graphics2D image.
        ImageConverterBarcode4JG2D g2dConverter = new ImageConverterBarcode4JG2D();
        // The cast holds only while ImageConverterBarcode4JG2D returns an ImageGraphics2D.
        ImageGraphics2D g2dImage = (ImageGraphics2D)g2dConverter.convert(src, hints);

        // Get image size and target dimension in millipoints.
        ImageSize size = g2dImage.getInfo().getSize();
        Dimension dimensionMpt = size.getDimensionMpt();

        // Get the resolution optimizer.
        BarcodeResolutionOptimizer barcodeResolutionOptimizer = new BarcodeResolutionOptimizer(TOLERANCE_MPT);

        // Run the barcode painter with the resolution optimizer to get the data for the best resolution.
        Rectangle area = new Rectangle(dimensionMpt);
        // This first paint only measures. Both paints use the same area at origin 0,0, so the
        // measured edges match the later real paint. Text, images, stroked, rounded, curved or
        // diagonal shapes throw here and abort the conversion.
        g2dImage.getGraphics2DImagePainter().paint(barcodeResolutionOptimizer.mGraphics2D, area);

        // Get the calculated resolution and offset.
        double stepXMpt = barcodeResolutionOptimizer.getStepX();
        double stepYMpt = barcodeResolutionOptimizer.getStepY();
        double offsetXMpt = barcodeResolutionOptimizer.getOffsetX();
        double offsetYMpt = barcodeResolutionOptimizer.getOffsetY();

        // Check if the calculated resolution is bigger than the target resolution.
        // If yes then fall back to target resolution.
        boolean checkResolutionOnReuse = false;
        // The hint is in dots per inch. At 300 dpi one pixel is 72000 / 300 = 240 mpt. An
        // optimizer step of 100 mpt (720 dpi) is finer than that, so it is replaced.
        Number resolution = (Number)hints.get(ImageProcessingHints.TARGET_RESOLUTION);
        if (resolution != null)
        {
            // Calculate the target resolution in millipoints and check if the resolutions
            // calculated by the barcode optimizer exceed it.
            double resolutionStepMpt = INCH_MPTS / resolution.doubleValue();
            // A smaller step means a finer grid. After the fallback the grid no longer follows the
            // bar edges, so the offsets are dropped and the image is flagged to be checked again
            // on reuse.
            if (stepXMpt < resolutionStepMpt || stepYMpt < resolutionStepMpt)
            {
                // Set the resolution to the desired one and set the offsets to zero.
                stepXMpt = resolutionStepMpt;
                stepYMpt = resolutionStepMpt;
                offsetXMpt = 0.0;
                offsetYMpt = 0.0;

                // Mark this image to be rerendered upon reuse with resolution hints.
                checkResolutionOnReuse = true;
            }
        }

        // Update image size.
        size.setResolution(INCH_MPTS / stepXMpt, INCH_MPTS / stepYMpt);
        // Pixels follow from the millipoint size and the new resolution. For example, 36000 mpt
        // wide at a 240 mpt step is 300 dpi and 150 px.
        size.calcPixelsFromSize();

        // Create the target bitmap buffer image.
        int widthPx = size.getWidthPx();
        int heightPx = size.getHeightPx();
        BufferedImage bufferedImage = null;
        Barcode barcode = ((BarcodeImageData)src.getInfo().getCustomObjects().
                get(ImagePreloaderBarcode.IMAGE_DATA_KEY)).getSource();
        // Transparent barcodes only differ in the color table; both variants are 1 bit per pixel.
        if (barcode.isTransparent() == true)
        {
            // For transparent barcodes create an image with mono color table.
            byte[] arr = {0, (byte)0xff};
            // Index 0 is black and index 1 is white; the last argument makes white the transparent
            // index.
            IndexColorModel colorModel = new IndexColorModel(1, 2, arr, arr, arr, 1);
            bufferedImage = new BufferedImage(widthPx, heightPx,
                                              BufferedImage.TYPE_BYTE_BINARY,
                                              colorModel);
        }
        else
        {
            // For non transparent barcodes create an image with b/w color table.
            bufferedImage = new BufferedImage(widthPx, heightPx, BufferedImage.TYPE_BYTE_BINARY);
        }

        // Set the background color for the whole image to white.
        java.awt.Graphics2D g2d = bufferedImage.createGraphics();
        try {
            g2d.setBackground(Color.WHITE);
            // For the transparent variant the white fill maps to the transparent index, so the
            // background is see-through.
            g2d.clearRect(0, 0, widthPx, heightPx);

            // Scale and translate the Graphics2D result.
            g2d.scale(1.0 / stepXMpt, 1.0 / stepYMpt);
            // The translate comes after the scale, so the offset is in millipoints. A point p lands
            // on pixel (p - offset) / step, which puts edge offset + k * step exactly on pixel k.
            g2d.translate(-offsetXMpt, -offsetYMpt);

            // Paint barcode to the bitmap buffer image.
            g2dImage.getGraphics2DImagePainter().paint(g2d, area);
        } finally {
            g2d.dispose();
        }

        // Create a new ImageRendered.
        return new ImageRendered(src.getInfo(), bufferedImage, checkResolutionOnReuse);
    }

    @Override
    public ImageFlavor getSourceFlavor()
    {
        // Convert only from Barcode4J into a rendered image.
        return ImageBarcode4J.BARCODE_BARCODE4J_IMAGE_FLAVOR;
    }

    @Override
    public ImageFlavor getTargetFlavor()
    {
        return ImageFlavor.RENDERED_IMAGE;
    }

    @Override
    public int getConversionPenalty()
    {
        // The image loader pipeline prefers conversion paths with a lower total penalty.
        return 11;
    }
}
