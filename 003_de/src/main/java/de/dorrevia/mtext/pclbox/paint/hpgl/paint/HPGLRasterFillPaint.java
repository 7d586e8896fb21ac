/*
 * Turns an HPGLRasterFill into an AWT texture paint by pairing it with the palette, current pen
 * index and flags needed to color its pen numbers. The inner paint renders the texture once, when
 * it is constructed, and anchors it so that each raster pixel covers TEXTURE_SCALE user units. For
 * example, an 8 by 8 raster tiles a square of about 27.09 user units. getAWTPaint creates that
 * paint on its first call and returns the same instance after that.
 */
package de.dorrevia.mtext.pclbox.paint.hpgl.paint;

import de.dorrevia.mtext.pclbox.paint.color.PCLPalette;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;

import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.util.Objects;

import org.apache.xmlgraphics.java2d.paint.TexturePaintFiltered;

/**
 * Wrapper class for an {@link HPGLRasterFill} which converts it into a paint object which can directly be used
 * within AWT graphics contexts.
 */
public final class HPGLRasterFillPaint implements PCLBoxPainter.PCLBoxPaint {
    /**
     * Resolution of raster fill images in dpi.
     */
    private static final int RASTER_FILL_DPI = 300;

    public final HPGLRasterFill mRasterFill;
    public final PCLPalette mPalette;
    public final int mCurrentPenIndex, mFlags;

    /**
     * Created lazily by getAWTPaint and kept for the life of this object.
     */
    private HPGLRasterFillAWTPaint mAWTPaint = null;

    public HPGLRasterFillPaint(HPGLRasterFill rasterFill, PCLPalette palette, int currentPenIndex, int flags) {
        // The pen index and flags are not checked; they are passed unchanged to
        // HPGLRasterFill.makeTexture.
        if ((rasterFill == null) || (palette == null)) {
            throw new IllegalArgumentException("Null is not allowed here.");
        }

        this.mRasterFill = rasterFill;
        this.mPalette = palette;
        this.mCurrentPenIndex = currentPenIndex;
        this.mFlags = flags;
    }

    /**
     * Texture paint of the raster fill, see {@link HPGLRasterFillPaint}.
     */
    public final class HPGLRasterFillAWTPaint extends TexturePaintFiltered {
        /**
         * Scale factor from raster fill pixels to user units.
         */
        private static final double TEXTURE_SCALE = 3.3866666666666667;

        /**
         * @see TexturePaintFiltered#TexturePaintFiltered(BufferedImage, Rectangle2D)
         */
        private HPGLRasterFillAWTPaint() {
            // The tile image is built from the outer paint's fields at this point, so each AWT
            // paint holds one fixed rendering of the pen numbers in palette colors.
            super(HPGLRasterFillPaint.this.mRasterFill.makeTexture(HPGLRasterFillPaint.this.mPalette,
                    HPGLRasterFillPaint.this.mCurrentPenIndex, HPGLRasterFillPaint.this.mFlags),
                    new Rectangle2D.Double(0.0, 0.0, HPGLRasterFillPaint.this.mRasterFill.mWidth * HPGLRasterFillAWTPaint.TEXTURE_SCALE,
                            HPGLRasterFillPaint.this.mRasterFill.mHeight * HPGLRasterFillAWTPaint.TEXTURE_SCALE));
        }

        /**
         * @return The {@link HPGLRasterFillPaint} which was converted to this {@link HPGLRasterFillAWTPaint}.
         *
         * @see HPGLRasterFillPaint#getAWTPaint(double, RenderingHints)
         */
        public HPGLRasterFillPaint getHPGLRasterFillPaint() {
            return HPGLRasterFillPaint.this;
        }
    }

    /**
     * Returns the cached {@link HPGLRasterFillAWTPaint} instance, creating it on first use.
     */
    @Override
    public HPGLRasterFillAWTPaint getAWTPaint(double userUnitInPixels, RenderingHints renderingHints) {
        // Unlike the hatch paint, this cache ignores both arguments, because the anchor rectangle
        // depends only on the raster dimensions and TEXTURE_SCALE.
        if (this.mAWTPaint == null) {
            this.mAWTPaint = new HPGLRasterFillAWTPaint();
        }

        return this.mAWTPaint;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result +
                 Objects.hashCode(this.mRasterFill);
        // Objects.hash with a single argument wraps it in an array, so this term is 31 plus the
        // palette's hash code. It still agrees with the Objects.equals check in equals.
        result = prime * result +
                 Objects.hash(this.mPalette);
        result = prime * result +
                 this.mCurrentPenIndex;
        result = prime * result +
                 this.mFlags;
        return result;
    }

    /**
     * Two paints are equal only if they are the same class with equal raster fills, equal
     * palettes, and the same pen index and flags. The cached AWT paint is not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }

        HPGLRasterFillPaint other = (HPGLRasterFillPaint) obj;
        if (!Objects.equals(this.mRasterFill, other.mRasterFill)) {
            return false;
        }
        if (!Objects.equals(this.mPalette, other.mPalette)) {
            return false;
        }
        if (this.mCurrentPenIndex != other.mCurrentPenIndex) {
            return false;
        }
        if (this.mFlags != other.mFlags) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        String customString = "\nrasterFill=" +
                              this.mRasterFill +
                              ", \npalette=" +
                              this.mPalette +
                              ", \ncurrentPenIndex=" +
                              this.mCurrentPenIndex +
                              ", \nflags=" +
                              this.mFlags;

        // Indents every line of the field list by four spaces, including multi-line field strings
        // such as the raster fill's pixel grid.
        return "HPGLRasterFillPaint [" + customString.replace("\n", "\n    ") + "\n]";
    }
}
