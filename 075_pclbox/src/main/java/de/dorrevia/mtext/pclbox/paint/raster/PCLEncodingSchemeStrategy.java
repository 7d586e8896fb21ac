package de.dorrevia.mtext.pclbox.paint.raster;

import de.dorrevia.mtext.pclbox.exceptions.PCLException;
import de.dorrevia.mtext.pclbox.paint.color.PCLPalette;
import de.dorrevia.mtext.pclbox.paint.color.PCLPalettes;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;

/**
 * Class that describes the strategy of a given pixel encoding scheme, in particular the number of color planes to be combined
 * and the color model to be applied onto the resulting raster.
 */
public interface PCLEncodingSchemeStrategy {

    /**
     * Creates a new color model describing the combination of color and indices present in pixel encoding data to be interpreted.
     *
     * @return {@link ColorModel} describing the pixel data color mapping between pixel values and color
     */
    ColorModel createColorModel();

    /**
     * Getter for the number of color planes composing a pixel.
     *
     * @return number of color planes to be combined
     */
    int getNumberOfPlanes();

    /**
     * Creates a new pixel encoding strategy for the requested pixel encoding scheme.
     *
     * @param pPixelEncodingScheme requested pixel encoding scheme
     * @param pSourcePalette source palette of the pixel encoding
     * @param pTransparent flag indicating transparency
     * @return {@link PCLEncodingSchemeStrategy} describing the pixel encoding scheme
     * @throws PCLException in case of an erroneous encoding
     */
    static PCLEncodingSchemeStrategy of(int pPixelEncodingScheme, PCLPalette pSourcePalette, boolean pTransparent) throws PCLException {
        switch (pPixelEncodingScheme) {
            case IndexedByPlane.ID:
                // With one bit per index a single plane has the same layout as packed 1-bit
                // pixels, so the packed strategy is used.
                return pSourcePalette.getBitsPerIndex() == 1 ? new IndexedByPixel(pSourcePalette, pTransparent) : new IndexedByPlane(pSourcePalette, pTransparent);
            case IndexedByPixel.ID:
                return new IndexedByPixel(pSourcePalette, pTransparent);
            case DirectByPlane.ID:
                return new DirectByPlane(pSourcePalette, pTransparent);
            case DirectByPixel.ID:
                return new DirectByPixel(pSourcePalette.getColorSpace(), pTransparent);
            default:
                // Unknown schemes throw IllegalStateException rather than the declared
                // PCLException.
                throw new IllegalStateException("Pixel encoding scheme not supported: " + pPixelEncodingScheme);
        }
    }

    /**
     * Pixel encoding scheme (0) consisting in combining a color plane per bit of each pixel color index value.
     */
    class IndexedByPlane implements PCLEncodingSchemeStrategy {
        static final int ID = 0;
        private final PCLPalette mPalette;
        private final boolean mTransparent;

        /**
         * Creates a new pixel encoding strategy from information of pixel indices to corresponding colors in a palette.
         *
         * @param pPalette source palette
         * @param pTransparent flag indicating transparency
         */
        IndexedByPlane(PCLPalette pPalette, boolean pTransparent) {
            mPalette = pPalette.clone();
            mTransparent = pTransparent;
        }

        @Override
        public ColorModel createColorModel() {
            // One plane per index bit, so 1 to 8 planes. For example, 3 bits give 3 planes and
            // indices 0 to 7.
            if (getNumberOfPlanes() < 1 || getNumberOfPlanes() > 8)
                // Only 1 to 8 bits per index are supported
                throw new IllegalArgumentException(
                                String.format("Unsupported palette: bits per index = %d, pixel encoding scheme = %d", mPalette.getBitsPerIndex(), ID));
            // true selects the plane sample model.
            return new PCLIndexedColorModel(mPalette, true, mTransparent);
        }

        @Override
        public int getNumberOfPlanes() {
            return mPalette.getBitsPerIndex();
        }

    }

    /**
     * Pixel encoding scheme (1) consisting in combining indices of each pixel color to define the pixel value
     */
    class IndexedByPixel implements PCLEncodingSchemeStrategy {
        static final int ID = 1;
        private final PCLPalette mPalette;
        private final boolean mTransparent;

        /**
         * Creates a new pixel encoding strategy from information of pixel indices to corresponding colors in a palette.
         *
         * @param pPalette source palette
         * @param pTransparent flag indicating transparency
         */
        IndexedByPixel(PCLPalette pPalette, boolean pTransparent) {
            mPalette = pPalette.clone();
            mTransparent = pTransparent;
        }

        @Override
        public ColorModel createColorModel() {
            int lBitsPerIndex = mPalette.getBitsPerIndex();
            // Only widths that divide a byte evenly are accepted. 3 bits, valid by plane, is
            // rejected here.
            switch (lBitsPerIndex) {
                case 1:
                case 2:
                case 4:
                case 8:
                    return new PCLIndexedColorModel(mPalette, false, mTransparent);
            }
            throw new IllegalArgumentException(String.format("Unsupported palette: bits per index = %d, pixel encoding scheme = %d", lBitsPerIndex, ID));
        }

        @Override
        public int getNumberOfPlanes() {
            return 1;
        }

    }

    /**
     * Pixel encoding scheme (2) consisting in combining RGB direct color planes specific to the color space of the source palette.
     */
    class DirectByPlane implements PCLEncodingSchemeStrategy {
        static final int ID = 2;
        private final PCLPalette mPalette;
        private final boolean mTransparent;

        /**
         * Creates a new pixel encoding strategy from information of pixel indices to corresponding colors in a palette.
         *
         * @param pPalette color values will be transformed into the color space of that palette
         * @param pTransparent flag indicating transparency
         */
        DirectByPlane(PCLPalette pPalette, boolean pTransparent) throws PCLException {
            // Use the given palette to create an associated palette with the same color space but accepting three direct color planes
            mPalette = PCLPalettes.makeCIDPalette(pPalette.getColorSpace(), getNumberOfPlanes(), new int[] { 1, 1, 1 });
            mTransparent = pTransparent;
        }

        @Override
        public ColorModel createColorModel() {
            // The three planes combine into an index into the palette built in the constructor.
            return new PCLIndexedColorModel(mPalette, true, mTransparent);
        }

        /**
         * Must stay a constant, because the constructor calls it before any field is assigned.
         */
        @Override
        public int getNumberOfPlanes() {
            // RGB encoding with 1 bit per color
            return 3;
        }
    }

    /**
     * Pixel encoding scheme (3) consisting in combining indices of each pixel color to define the pixel value - this encoding scheme assumes that the source palette is an RGB direct
     * color space associated to the destination color space.
     */
    class DirectByPixel implements PCLEncodingSchemeStrategy {
        static final int ID = 3;
        private final ColorSpace mColorSpace;
        private final boolean mTransparent;

        /**
         * Creates a new pixel encoding strategy from information of pixel indices to corresponding colors in the given color space.
         *
         * @param pColorSpace color space associated to an RGB palette
         * @param pTransparent flag indicating transparency
         */
        DirectByPixel(ColorSpace pColorSpace, boolean pTransparent) {
            mColorSpace = pColorSpace;
            mTransparent = pTransparent;
        }

        @Override
        public ColorModel createColorModel() {
            // Transparent output turns white pixels transparent. Otherwise each component is one
            // opaque 8-bit byte.
            return mTransparent ? new PCLDirectColorModelTransparent(mColorSpace)
                                : new ComponentColorModel(mColorSpace, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        }

        @Override
        public int getNumberOfPlanes() {
            // All components are interleaved in a single plane.
            return 1;
        }

    }

}
