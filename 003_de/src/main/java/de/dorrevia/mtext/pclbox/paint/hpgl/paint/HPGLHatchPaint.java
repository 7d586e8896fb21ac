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
 * Paint for HPGL hatch fills. Its AWT paint differs from a plain {@link TexturePaintFiltered} like described below:
 * <ul>
 *     <li>
 *         The texture image is created for the graphics context's user unit size in pixels and rendering hints
 *         ({@link #makeTexture(double, RenderingHints)}). It is cached and only recreated if one of these changes.
 *     </li>
 *
 *     <li>
 *         The additional transformation ({@link #mAdditionalTransform}) is concatenated to the context transformation
 *         in {@link HPGLHatchAWTPaint#createContext(ColorModel, Rectangle, Rectangle2D, AffineTransform, RenderingHints)},
 *         so the hatch's content scales with it. See also {@link #derive(AffineTransform)}.
 *     </li>
 * </ul>
 */
public class HPGLHatchPaint implements PCLBoxPainter.PCLBoxPaint {
    /**
     * Dummy rectangle passed to
     * {@link TexturePaintFiltered#createContext(ColorModel, Rectangle, Rectangle2D, AffineTransform, RenderingHints)}.
     */
    private static final Rectangle2D MOCK_RECTANGLE_2D = new Rectangle();

    /**
     * HATCH draws horizontal lines only; CROSS_HATCH also draws vertical lines at the same spacing
     * (see makeTexture).
     */
    public enum HPGLHatchType {
        HATCH,
        CROSS_HATCH
    }

    /**
     * @see HPGLHatchType
     */
    public final HPGLHatchType mHatchType;
    public final double mLineSpacing;
    public final HPGLStroke mStroke;
    public final Color mColor;
    public final boolean mIsTransparent;
    public final AffineTransform mAdditionalTransform;

    /**
     * Holds the last AWT paint built. It is replaced when the pixel size or the rendering hints
     * change, and it is left out of equals and hashCode.
     */
    private HPGLHatchAWTPaint mAWTPaint = null;

    /**
     * Creates a new {@link HPGLHatchPaint}.
     *
     * @param hatchType Also see {@link HPGLHatchType}.
     * @param lineSpacing Distance between the hatch lines in user units.
     * @param stroke Stroke of the hatch lines.
     * @param color Color of the hatch lines.
     * @param isTransparent Whether the background between the hatch lines is transparent.
     * @param additionalTransform Additional transformation applied to this {@link HPGLHatchPaint} before
     *                            rendering.
     *
     * @see #derive(AffineTransform)
     */
    public HPGLHatchPaint(HPGLHatchType hatchType, double lineSpacing, HPGLStroke stroke, Color color, boolean isTransparent,
                          AffineTransform additionalTransform) {
        // Only the reference arguments are checked; lineSpacing is accepted as given, including
        // zero or negative values.
        if (hatchType == null || stroke == null || color == null || additionalTransform == null) {
            throw new IllegalArgumentException("Invalid arguments to the constructor (probably null values).");
        }

        this.mHatchType = hatchType;
        this.mLineSpacing = lineSpacing;
        this.mStroke = stroke;
        this.mColor = color;
        this.mIsTransparent = isTransparent;
        // Copied so that later changes to the caller's transform do not alter this paint, its
        // equals or its hashCode.
        this.mAdditionalTransform = new AffineTransform(additionalTransform);
    }

    /**
     * Creates a derived {@link HPGLHatchPaint}.
     * The new instance will have the same {@link HPGLHatchType}, line spacing, line stroke, color and transparency, but
     * the given additional transformation instead of the current one.
     *
     * @param newAdditionalTransform The additional transformation of the new instance.
     *
     * @see #HPGLHatchPaint(HPGLHatchType, double, HPGLStroke, Color, boolean, AffineTransform)
     */
    public HPGLHatchPaint derive(AffineTransform newAdditionalTransform) {
        // The constructor copies the new transform. The cached AWT paint is not carried over, so
        // the derived paint builds its own texture on first use.
        return new HPGLHatchPaint(this.mHatchType, this.mLineSpacing, this.mStroke, this.mColor, this.mIsTransparent,
                newAdditionalTransform);
    }

    /**
     * @return The additional transformation which this {@link HPGLHatchPaint} maintains.
     */
    public AffineTransform getAdditionalTransform() {
        // This is the instance held by this paint, not a copy; changing it alters rendering,
        // equals and hashCode.
        return this.mAdditionalTransform;
    }

    @Override
    public int hashCode() {
        // Uses the same fields that equals compares. The spacing is hashed from its bit pattern
        // and the boolean with the constants Boolean.hashCode uses, so both stay consistent with
        // equals.
        final int prime = 31;
        int result = 1;
        result = prime * result +
                 Objects.hashCode(this.mHatchType);
        long temp;
        temp = Double.doubleToLongBits(this.mLineSpacing);
        result = prime * result +
                 (int) (temp ^ (temp >>> 32));
        result = prime * result +
                 Objects.hashCode(this.mStroke);
        result = prime * result +
                 Objects.hashCode(this.mColor);
        result = prime * result +
                 (this.mIsTransparent ? 1231 : 1237);
        result = prime * result +
                 Objects.hashCode(this.mAdditionalTransform);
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
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        HPGLHatchPaint other = (HPGLHatchPaint) obj;
        if (this.mHatchType != other.mHatchType) {
            return false;
        }
        // Comparing bit patterns makes NaN equal to itself and 0.0 unequal to -0.0, which matches
        // hashCode.
        if (Double.doubleToLongBits(this.mLineSpacing) != Double.doubleToLongBits(other.mLineSpacing)) {
            return false;
        }
        if (!Objects.equals(this.mStroke, other.mStroke)) {
            return false;
        }
        if (!Objects.equals(this.mColor, other.mColor)) {
            return false;
        }
        if (this.mIsTransparent != other.mIsTransparent) {
            return false;
        }
        if (!Objects.equals(this.mAdditionalTransform, other.mAdditionalTransform)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "HPGLHatchPaint [\n    hatchType=" +
               this.mHatchType +
               ",\n    lineSpacing=" +
               this.mLineSpacing +
               ",\n    stroke=" +
               Objects.toString(this.mStroke).replace("\n", "\n    ") +
               ",\n    color=" +
               this.mColor +
               ",\n    isTransparent=" +
               this.mIsTransparent +
               ",\n    additionalTransform=" +
               this.mAdditionalTransform +
               "\n]";
    }

    /**
     * Texture paint with some modifications,
     * see {@link HPGLHatchPaint} and {@link TexturePaintFiltered}.
     */
    public final class HPGLHatchAWTPaint extends TexturePaintFiltered {
        private final double mUserUnitInPixels;
        private final RenderingHints mRenderingHints;

        /**
         * @see TexturePaintFiltered#TexturePaintFiltered(BufferedImage, Rectangle2D)
         */
        private HPGLHatchAWTPaint(double userUnitInPixels, RenderingHints renderingHints, BufferedImage texture) {
            // The anchor rectangle is the texture size in user units, so one texture pixel covers
            // 1/userUnitInPixels units. For example, a 40 x 20 pixel texture at 4 pixels per unit
            // tiles every 10 x 5 units.
            super(texture, new Rectangle2D.Double(0.0, 0.0,
                                                  texture.getWidth() / userUnitInPixels,
                                                  texture.getHeight() / userUnitInPixels));
            this.mUserUnitInPixels = userUnitInPixels;
            this.mRenderingHints = renderingHints;
        }

        /**
         * @return The {@link HPGLHatchPaint} which was converted to this {@link HPGLHatchAWTPaint}.
         *
         * @see HPGLHatchPaint#getAWTPaint(double, RenderingHints)
         */
        public HPGLHatchPaint getHPGLHatchPaint() {

            return HPGLHatchPaint.this;
        }

        /**
         * Modified to support scaling of the texture content correctly to all resolutions.
         * See {@link HPGLHatchPaint}.
         *
         * @see TexturePaintFiltered#createContext(ColorModel, Rectangle, Rectangle2D, AffineTransform, RenderingHints)
         */
        @Override
        public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform,
                                          RenderingHints hints) {
            // The transform is copied first so the caller's transform is left unchanged.
            // Concatenating applies the additional transform before the context transform, so the
            // tile and its lines scale with it.
            AffineTransform newTransform = new AffineTransform(xform);
            newTransform.concatenate(HPGLHatchPaint.this.mAdditionalTransform);

            return super.createContext(cm, deviceBounds, HPGLHatchPaint.MOCK_RECTANGLE_2D, newTransform, hints);
        }
    }

    /**
     * @see PCLBoxPainter.PCLBoxPaint#getAWTPaint(double, RenderingHints)
     */
    @Override
    public HPGLHatchAWTPaint getAWTPaint(double userUnitInPixels, RenderingHints renderingHints) {
        // The texture must be re-created for a new user units size or for new rendering hints.
        if (this.mAWTPaint == null ||
            this.mAWTPaint.mUserUnitInPixels != userUnitInPixels ||
            !Objects.equals(renderingHints, this.mAWTPaint.mRenderingHints)) {
            // Reached when nothing is cached, when the pixel size differs even slightly, or when
            // the hints differ (null matches null). The previous texture is then discarded.
            BufferedImage texture = this.makeTexture(userUnitInPixels, renderingHints);
            this.mAWTPaint = new HPGLHatchAWTPaint(userUnitInPixels, renderingHints, texture);
        }

        return this.mAWTPaint;
    }

    /**
     * Creates the texture image of the hatching.
     *
     * @param userUnitInPixels Size of a user unit in pixels.
     * @param renderingHints   The graphics context's rendering hints.
     *
     * @return The texture image.
     */
    private BufferedImage makeTexture(double userUnitInPixels, RenderingHints renderingHints) {
        // Every enum constant has a case, so the exception below is reached only if a hatch type
        // is added without one.
        switch (this.mHatchType) {
            case HATCH:
                return HPGLHatchTextures.makeHatchTexture(this.mLineSpacing, this.mStroke, this.mColor, this.mIsTransparent,
                        userUnitInPixels, renderingHints);
            case CROSS_HATCH:
                return HPGLHatchTextures.makeCrossHatchTexture(this.mLineSpacing, this.mStroke, this.mColor, this.mIsTransparent,
                        userUnitInPixels, renderingHints);
        }

        throw new IllegalStateException("Corrupted code.");
    }
}
