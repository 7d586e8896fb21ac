package de.dorrevia.mtext.pclbox.paint.hpgl.paint;

import de.dorrevia.mtext.pclbox.paint.hpgl.stroke.HPGLStroke;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.util.Objects;

import org.apache.xmlgraphics.java2d.paint.TexturePaintFiltered;

/**
 * The paint definition that is used in HPGL as a result of the command "FT" if a hatch is used as
 * the filling method.
 */
public class HPGLHatchPaint implements PCLBoxPainter.PCLBoxPaint {
    /**
     * The hatch type.
     */
    public final HPGLHatchType mHatchType;

    /**
     * The line spacing for hatched lines [plu].
     */
    public final double mLineSpacing;

    /**
     * The stroke definition for hatched lines.
     */
    public final HPGLStroke mStroke;

    /**
     * The hatching color.
     */
    public final Color mColor;

    /**
     * Whether the background of the hatch texture is transparent or opaque white.
     */
    public final boolean mIsTransparent;

    /**
     * An additional transform that enables stretching the hatch pattern differently for x and y
     * axes.<br>
     * The <b>sx</b> factor stretches along the vector (<b>m00</b>, <b>m01</b>), the <b>sy</b> factor
     * stretches along the vector (<b>m10</b>, <b>m11</b>).
     */
    public final AffineTransform mAdditionalTransform;

    /**
     * The awt paint derivative matching to this instance of HPGLHatchPaint.
     */
    private HPGLHatchAWTPaint mAWTPaint = null;

    /**
     * Constructor.
     * @param hatchType the hatch type.
     * @param lineSpacing the line spacing [plu].
     * @param stroke the stroke definition for hatched lines.
     * @param color the hatching color.
     * @param isTransparent whether the background of the hatch texture is transparent or opaque
     *        white.
     * @param additionalTransform an additional transform that enables stretching the hatch pattern
     *        differently for x and y axes (it is copied).<br>
     *        The <b>sx</b> factor stretches along the vector (<b>m00</b>, <b>m01</b>), the
     *        <b>sy</b> factor stretches along the vector (<b>m10</b>, <b>m11</b>).<br>
     *        This additional transform is concatenated to the graphics transform at the moment of
     *        filling.
     */
    public HPGLHatchPaint(HPGLHatchType hatchType, double lineSpacing,
        HPGLStroke stroke, Color color, boolean isTransparent,
        AffineTransform additionalTransform) {
        // All four object arguments are required; only the line spacing and the transparency flag
        // may take any value.
        if (hatchType == null || stroke == null || color == null ||
            additionalTransform == null) {
            throw new IllegalArgumentException("Invalid arguments to the constructor" +
                " (probably null values).");
        }
        mHatchType = hatchType;
        mLineSpacing = lineSpacing;
        mStroke = stroke;
        mColor = color;
        mIsTransparent = isTransparent;
        // The transform is copied, so later changes by the caller cannot alter this paint's
        // equality, hash code or rendering.
        mAdditionalTransform = new AffineTransform(additionalTransform);
    }

    /**
     * Delivers a derived HPGLHatchPaint with an adapted value for the additional transform.<br>
     * All other properties are identical to this instance of HPGLHatchPaint.
     * @param additionalTransform the additional transform.
     * @return the derived HPGLHatchPaint.
     */
    public HPGLHatchPaint derive(AffineTransform additionalTransform) {
        // A new instance is built, so it starts with an empty AWT paint cache and copies the
        // transform again.
        return new HPGLHatchPaint(mHatchType, mLineSpacing, mStroke, mColor, mIsTransparent,
            additionalTransform);
    }

    /**
     * Delivers the additional transform (read-only, never modify the transform).<br>
     * The <b>sx</b> factor stretches along the vector (<b>m00</b>, <b>m01</b>), the <b>sy</b>
     * factor stretches along the vector (<b>m10</b>, <b>m11</b>).
     * @return an additional transform that enables stretching the hatch pattern differently for x
     *        and y axes.
     */
    public AffineTransform getAdditionalTransform() {
        // The internal instance is returned without a copy. Changing it would change equals and
        // hashCode of a paint that may already sit in a hash-based collection.
        return mAdditionalTransform;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Objects.hashCode(mHatchType);
        long temp;
        // doubleToLongBits keeps hashCode consistent with equals, which compares the same bit
        // patterns. So 0.0 and -0.0 differ, and NaN equals NaN.
        temp = Double.doubleToLongBits(mLineSpacing);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + Objects.hashCode(mStroke);
        result = prime * result + Objects.hashCode(mColor);
        result = prime * result + (mIsTransparent ? 1231 : 1237);
        result = prime * result + Objects.hashCode(mAdditionalTransform);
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
        final HPGLHatchPaint other = (HPGLHatchPaint) obj;
        // The hatch type is an enum, so identity comparison is sufficient.
        return mHatchType == other.mHatchType &&
            Double.doubleToLongBits(mLineSpacing) == Double.doubleToLongBits(other.mLineSpacing) &&
            Objects.equals(mStroke, other.mStroke) &&
            Objects.equals(mColor, other.mColor) &&
            mIsTransparent == other.mIsTransparent &&
            Objects.equals(mAdditionalTransform, other.mAdditionalTransform);
    }

    @Override
    public String toString() {
        return "HPGLHatchPaint [" +
            "\n    hatchType=" + mHatchType +
            ",\n    lineSpacing=" + mLineSpacing +
            ",\n    stroke=" + Objects.toString(mStroke).replace("\n", "\n    ") +
            ",\n    color=" + mColor +
            ",\n    isTransparent=" + mIsTransparent +
            ",\n    additionalTransform=" + mAdditionalTransform +
            "\n]";
    }

    @Override
    public HPGLHatchAWTPaint getAWTPaint(double userUnitInPixels, RenderingHints renderingHints) {
        // The texture depends on both the pixel scale and the rendering hints, so the cached AWT
        // paint is rebuilt when either differs from the last call. Callers alternating between
        // scales rebuild it on every call.
        if (mAWTPaint == null || mAWTPaint.mUserUnitInPixels != userUnitInPixels ||
                !Objects.equals(renderingHints, mAWTPaint.mRenderingHints)) {
            final BufferedImage texture = makeTexture(userUnitInPixels, renderingHints);
            mAWTPaint = new HPGLHatchAWTPaint(userUnitInPixels, renderingHints, texture);
        }
        return mAWTPaint;
    }

    /**
     * Generates the hatch texture in pixels for the given scale.
     * @param userUnitInPixels the current scale factor from user units to pixels.
     * @param renderingHints the rendering hints used for rendering.
     * @return the generated image.
     */
    private BufferedImage makeTexture(double userUnitInPixels, RenderingHints renderingHints) {
        switch (mHatchType) {
            case HATCH:
                return HPGLHatchTextures.makeHatchTexture(mLineSpacing, mStroke, mColor, mIsTransparent,
                    userUnitInPixels, renderingHints);
            case CROSS_HATCH:
                return HPGLHatchTextures.makeCrossHatchTexture(mLineSpacing, mStroke, mColor, mIsTransparent,
                    userUnitInPixels, renderingHints);
            default:
                // Only reached if a hatch type constant is added without a matching case here.
                throw new IllegalStateException("Corrupted code.");
        }
    }

    /** The type of the hatch operation.
     */
    public enum HPGLHatchType {
        HATCH, CROSS_HATCH
    }

    /**
     * An awt implementation derivative of this {@link HPGLHatchPaint}.<br>
     * The {@code xform} in the context creation function is the basic transform for the filling
     * process and is extended by the additional transform.<br>
     * The texture is mapped onto a rectangle of the texture size in user units.
     */
    public final class HPGLHatchAWTPaint extends TexturePaintFiltered {
        /**
         * The user unit scale factor in pixels.
         */
        private final double mUserUnitInPixels;

        /**
         * The rendering hints used on this instance.
         */
        private final RenderingHints mRenderingHints;

        /**
         * Constructor for hatch awt paint.
         * @param userUnitInPixels the current scale factor from user units to pixels.
         * @param renderingHints the rendering hints used to render this object.
         * @param texture the texture this paint delivers. (the texture object is not copied)
         */
        private HPGLHatchAWTPaint(double userUnitInPixels, RenderingHints renderingHints,
            BufferedImage texture) {
            // The anchor rectangle is the texture size converted back to user units, so one
            // texture pixel covers one device pixel at the scale it was made for. Example: a
            // 21-pixel texture at 0.25 pixels per user unit spans 84 user units.
            super(texture, new Rectangle2D.Double(0, 0, texture.getWidth() / userUnitInPixels,
                    texture.getHeight() / userUnitInPixels));
            mUserUnitInPixels = userUnitInPixels;
            mRenderingHints = renderingHints;
        }

        /**
         * @return the HPGLHatchPaint instance of this awt paint.
         */
        @SuppressWarnings("synthetic-access")
        public HPGLHatchPaint getHPGLHatchPaint() {
            return HPGLHatchPaint.this;
        }

        @Override
        public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
                AffineTransform xform, RenderingHints hints) {
            // The caller's transform is copied before concatenation so that it is left unmodified.
            final AffineTransform newTransform = new AffineTransform(xform);
            // Concatenation applies the additional transform first, in pattern space, and the
            // graphics transform after it.
            newTransform.concatenate(mAdditionalTransform);
            return super.createContext(cm, deviceBounds, MOCK_RECTANGLE_2D, newTransform, hints);
        }
    }

    private static final Rectangle2D MOCK_RECTANGLE_2D = new Rectangle();
}
