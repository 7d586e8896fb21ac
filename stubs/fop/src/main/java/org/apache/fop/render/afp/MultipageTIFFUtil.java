package org.apache.fop.render.afp;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.ImageRawStream;
import org.apache.xmlgraphics.util.MimeConstants;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"),
 * written from its callers: turns images into TIFF for native embedding in AFP.
 */
public final class MultipageTIFFUtil {

    private MultipageTIFFUtil() {
    }

    /**
     * Converts an image into a one-page opaque TIFF: transparent pixels are put on the background
     * color (white if none is given).
     * @param info the image information of the image (URI, size)
     * @param image the image
     * @param compression the TIFF compression (an ImageIO compression type such as "PackBits"),
     *        or null for none
     * @param background the background color, or null
     * @return the TIFF image
     * @throws IOException if the TIFF can't be written
     */
    public static ImageRawStream convertToTIFFOpaque(ImageInfo info, RenderedImage image,
            String compression, Color background) throws IOException {
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        try {
            g.setColor(background != null ? background : Color.WHITE);
            g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
            g.drawRenderedImage(image, null);
        } finally {
            g.dispose();
        }

        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("tiff");
        if (!writers.hasNext()) {
            throw new IOException("No TIFF image writer available");
        }
        ImageWriter writer = writers.next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            if (compression != null) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionType(compression);
            }
            writer.write(null, new IIOImage(rgb, null, null), param);
        } finally {
            writer.dispose();
            ios.close();
        }

        ImageInfo tiffInfo = new ImageInfo(info.getOriginalURI(), MimeConstants.MIME_TIFF);
        tiffInfo.setSize(info.getSize());
        return new ImageRawStream(tiffInfo, ImageFlavor.RAW_TIFF,
                new ByteArrayInputStream(out.toByteArray()));
    }
}
