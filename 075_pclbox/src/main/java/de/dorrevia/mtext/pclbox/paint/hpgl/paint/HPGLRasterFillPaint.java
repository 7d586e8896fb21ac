package de.dorrevia.mtext.pclbox.paint.hpgl.paint;

import de.dorrevia.mtext.pclbox.paint.color.PCLPalette;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;

import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.util.Objects;

import org.apache.xmlgraphics.java2d.paint.TexturePaintFiltered;

/**
 * Provides a {@link #getAWTPaint(double, RenderingHints)} implementation for the fill definition
 * produced by the RF (raster fill) command.
 */
public final class HPGLRasterFillPaint implements PCLBoxPainter.PCLBoxPaint {
    /**
     * The constant dpi of all raster fills.
     */
    private static final int RASTER_FILL_DPI = 300;

    /**
     * The raster fill (abstract, non-scaled raster texture) definition.
     */
    public final HPGLRasterFill mRasterFill;

    /**
     * The current palette.
     */
    public final PCLPalette mPalette;

    /**
     * The currently active pen number.
     */
    public final int mCurrentPenIndex;

    /**
     * The OR-able bit marker for several activated features.
     * @see HPGLRasterFill#FLAG_TRANSPARENT
     * @see HPGLRasterFill#FLAG_USE_CURRENT_PEN
     */
    public final int mFlags;

    /**
     * The awt paint derivative matching to this instance of HPGLRasterFillPaint.
     */
    private HPGLRasterFillAWTPaint mAWTPaint = null;

    /**
     * Constructor.
     * @param rasterFill raster fill (texture) definition.
     * @param palette the current palette.
     * @param currentPenIndex the index of the currently active pen.
     * @param flags the OR-able flags for several activated features.
     */
    public HPGLRasterFillPaint(HPGLRasterFill rasterFill, PCLPalette palette, int currentPenIndex, int flags) {
        // The pen index and flags are not checked.
        if (rasterFill == null || palette == null) {
            throw new IllegalArgumentException("Null is not allowed here.");
        }

        mRasterFill = rasterFill;
        mPalette = palette;
        mCurrentPenIndex = currentPenIndex;
        mFlags = flags;
    }

    @Override
    public HPGLRasterFillAWTPaint getAWTPaint(double userUnitInPixels, RenderingHints renderingHints) {
        // Scale and rendering hints are ignored because the texture does not depend on them, so it
        // is built once on first use and reused.
        if (mAWTPaint == null) {
            mAWTPaint = new HPGLRasterFillAWTPaint();
        }
        return mAWTPaint;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Objects.hashCode(mRasterFill);
        result = prime * result + Objects.hash(mPalette);
        result = prime * result + mCurrentPenIndex;
        result = prime * result + mFlags;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final HPGLRasterFillPaint other = (HPGLRasterFillPaint) obj;
        // Equality of the palettes depends on the palette's own equals implementation.
        return Objects.equals(mRasterFill, other.mRasterFill)
                && Objects.equals(mPalette, other.mPalette)
                && mCurrentPenIndex == other.mCurrentPenIndex
                && mFlags == other.mFlags;
    }

    @Override
    public String toString() {
        // Every line break in the built text, including those inside the raster fill's output,
        // gets four spaces of indentation. The closing bracket is appended afterwards, unindented.
        return new StringBuilder("HPGLRasterFillPaint [")
                .append("\nrasterFill=")
                .append(mRasterFill)
                .append(", \npalette=")
                .append(mPalette)
                .append(", \ncurrentPenIndex=")
                .append(mCurrentPenIndex)
                .append(", \nflags=")
                .append(mFlags)
                .toString()
                .replace("\n", "\n    ")
                + "\n]";
    }

    /**
     * The AWT implementation derivative of this {@link HPGLRasterFillPaint}.<br>
     * It does not depend on the scale, so a single instance is kept.
     */
    public final class HPGLRasterFillAWTPaint extends TexturePaintFiltered {
        /**
         * The texture scale factor from raster fill pixels to user units.
         */
        private static final double TEXTURE_SCALE = 3.3866666666666667;

        /**
         * Constructor.
         */
        private HPGLRasterFillAWTPaint() {
            // The texture uses the palette, pen index and flags held by the outer paint. The
            // anchor rectangle scales each raster pixel into user units, for example 8 pixels ×
            // TEXTURE_SCALE ≈ 27.09 user units.
            super(mRasterFill.makeTexture(mPalette, mCurrentPenIndex, mFlags),
                    new Rectangle2D.Double(0, 0, mRasterFill.mWidth * TEXTURE_SCALE, mRasterFill.mHeight * TEXTURE_SCALE));
        }

        /**
         * @return the HPGLRasterFillPaint instance of this awt paint.
         */
        @SuppressWarnings("synthetic-access")
        public HPGLRasterFillPaint getHPGLRasterFillPaint() {
            return HPGLRasterFillPaint.this;
        }
    }
}
