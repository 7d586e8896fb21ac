/*
 * Holds a barcode as a raster image, together with its position, the Barcode it is rendered from,
 * the original Barcode and a resolver that renders the image on demand. getImageInternal asks the
 * resolver for the image. Before that, it forces unset tile sizes on the source to 1; afterwards,
 * it rescales the result and its metadata to the source's width and height. Equality and hashing
 * rest only on position and source, and the inline URI is built from the original barcode's ID.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Point;

import java.awt.Dimension;
import java.awt.image.RenderedImage;
import java.io.IOException;

import org.apache.xmlgraphics.util.bitmap.BitmapImageUtil;

public class BarcodeImageData extends RasterImageData {

    /**
     * Stored in mgraf units; getPositionTwips converts each coordinate on every call.
     */
    private final Point mPosition;

    /**
     * The source barcode.
     */
    private Barcode mSource;

    /**
     * The original barcode.
     */
    private Barcode mOriginal;

    private BarcodeImageResolver mResolver;

    public static final String INLINE_BARCODE_PROTOCOL = "barcode:";

    public static final String INLINE_BARCODE_PREFIX = INLINE_BARCODE_PROTOCOL + "//";

    public BarcodeImageData(RenderedImage image,
            int width,
            int height,
            int resolution,
            Point position) {
        // The horizontal and vertical resolution both take the single resolution argument.
        mMetadata = new BitmapImageMetadata(width, height, resolution, resolution);
        mPosition = new Point(position);
        mImage = image;
    }

    Point getPositionMGraf() {
        return mPosition;
    }

    public Point getPositionTwips() {
        return new Point(Constants.mgrafToTwips(mPosition.getX()),
            Constants.mgrafToTwips(mPosition.getY()));
    }

    public BarcodeImageResolver getResolver() {
        return mResolver;
    }

    @Override
    protected RenderedImage getImageInternal(int pixelSizeX, int pixelSizeY) {
        RenderedImage image = getImageInternal();
        // Scaling happens only when the resolved size differs from the requested pixel size; a
        // null image is returned as null.
        if (image != null && (pixelSizeX != image.getWidth() || pixelSizeY != image.getHeight())) {
            image = BitmapImageUtil.scaleImage(image, new Dimension(pixelSizeX, pixelSizeY));
        }
        return image;
    }

    @Override
    protected RenderedImage getImageInternal() {
        BarcodeImageResolver resolver = getResolver();

        // Without a resolver nothing can be rendered, so null is returned.
        if (resolver == null) {
            return null;
        }

        //
        // resolve image
        //

        int x = mSource.getTileSizeX();
        int y = mSource.getTileSizeY();

        // The original x and y stay in locals: a non-positive tile size is set to 1 on the source
        // before rendering, and the locals decide below whether the result is rescaled. Because
        // the source keeps the new value, a later call sees tile size 1 and skips the rescale.
        if (x <= 0) {
            mSource.setTileSizeX(1);
            mImageAquired = true;
        }

        if (y <= 0) {
            mSource.setTileSizeY(1);
            mImageAquired = true;
        }

        RenderedImage image = resolver.resolveImage(this);

        //
        // reevaluate size and resolution
        //

        if (x <= 0 || y <= 0) {
            int width = mSource.getWidth();
            int height = mSource.getHeight();
            int resolution = mSource.getResolution();

            // A positive source width is converted to pixels with rounding: width 5080 at
            // resolution 300 gives 5080 * 300 / 2540 = 600. Otherwise, or when only the Y tile
            // size was unset, getPixelWidth() is kept.
            if (width > 0 && x <= 0) {
                width = (int) ((width * resolution) / 2540.0 + 0.5);
            } else {
                width = getPixelWidth();
            }

            if (height > 0 && y <= 0) {
                height = (int) ((height * resolution) / 2540.0 + 0.5);
            } else {
                height = getPixelHeight();
            }

            setImageMetadata(new BitmapImageMetadata(width, height, resolution, resolution));

            image = BitmapImageUtil.scaleImage(image, new Dimension(width, height));
        }

        return image;
    }

    public int getBarcodeHeight() {
        return mMetadata.getHeight();
    }

    public int getBarcodeWidth() {
        return mMetadata.getWidth();
    }

    public Barcode getSource() {
        return mSource;
    }

    public void setSource(Barcode source) {
        mSource = source;
    }

    public Barcode getOriginal() {
        return mOriginal;
    }

    public void setOriginal(Barcode original) {
        mOriginal = original;
    }

    public void setImage(RenderedImage image) {
        mImage = image;
    }

    @Override
    protected BitmapImageMetadata getMetadataInternal() throws IOException {
        return mMetadata;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("<")
            .append("bcd")
            .append(" w=")
            .append(getWidth())
            .append(" h=")
            .append(getHeight())
            .append("/>");

        return builder.toString();
    }

    /**
     * Uses the same two fields as equals, so equal objects hash alike; image, metadata, original
     * and resolver play no part.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mPosition == null) ? 0 : mPosition.hashCode());
        result = prime * result + ((mSource == null) ? 0 : mSource.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        BarcodeImageData other = (BarcodeImageData) obj;

        if (mPosition == null) {
            if (other.mPosition != null) {
                return false;
            }
        } else if (!mPosition.equals(other.mPosition)) {
            return false;
        }

        if (mSource == null) {
            if (other.mSource != null) {
                return false;
            }
        } else if (!mSource.equals(other.mSource)) {
            return false;
        }

        return true;
    }

    public void setResolver(BarcodeImageResolver resolver) {
        mResolver = resolver;
    }

    /**
     * Returns the inline barcode URI of the original barcode.
     */
    public String getUri() {
        return getUri(getOriginal());
    }

    /**
     * Returns the barcode URI in the format required by MText.
     * 
     * @return the URI of the original barcode
     * 
     * @throws MTextFormatException if the original barcode has no ID
     */
    public String checkUri() throws MTextFormatException {
        // Fails when the original barcode's ID is null or empty; otherwise it returns the same URI
        // as getUri().
        Barcode barcode = getOriginal();
        String id = barcode.getProps().getId();
        if (id == null || id.isEmpty()) {
            throw new MTextFormatException(MTextFormattingErrorType.BARCODE_ERROR,
                    "An inline barcode definition must always specify an ID in the .OCL BAR BEGIN command.",
                    Localizator.getMessage("INLINE_BARCODE_ID_MISSING"));
        }
        return getUri(barcode);
    }

    public static String getUri(Barcode barcode) {
        String id = barcode.getProps().getId();
        // There is no ID check here, so a null ID is appended as the text null.
        return INLINE_BARCODE_PREFIX + id;
    }
}
