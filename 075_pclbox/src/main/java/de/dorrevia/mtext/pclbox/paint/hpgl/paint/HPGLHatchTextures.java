package de.dorrevia.mtext.pclbox.paint.hpgl.paint;

import de.dorrevia.mtext.pclbox.paint.hpgl.stroke.HPGLStroke;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

/** Factory for awt pattern textures for HPGL hatch and cross-hatch.
 * @see HPGLStroke
 */
class HPGLHatchTextures {
    /**
     * The maximum relative error for the quantisation of the texture pattern and its features to
     * integer values.
     * @see HPGLHatchParameters
     */
    private static final double MAX_RELATIVE_ERROR = 0.03;

    /**
     * Denial for the default constructor.
     */
    private HPGLHatchTextures() {
    }

    /**
     * Generator method for a hatch pattern texture with horizontal lines.<br>
     * The dimensions of the texture are derived from the line spacing, the stroke parameters and
     * the scale.
     * @param lineSpacing the line spacing [plu].
     * @param stroke the HPGL stroke definition of needed lines.
     * @param color the hatching color.
     * @param isTransparent whether the texture background is transparent or opaque white.
     * @param userUnitInPixels the current scale factor from user units to pixels.
     * @param renderingHints the rendering hints used for rendering.
     * @return the generated texture.
     */
    public static BufferedImage makeHatchTexture(double lineSpacing, HPGLStroke stroke, Color color,
            boolean isTransparent, double userUnitInPixels, RenderingHints renderingHints) {
        // information, if a dash pattern is defined - this has impacts on the hatching definition.
        final boolean isDashing = stroke.mDashPatternDefinition != null;

        // with a dash pattern the texture holds two lines, one of them with phase-shifted dashes
        final int dashingMultiplier = isDashing ? 2 : 1;

        // spacing parameters in the vertical dimension
        final HPGLHatchParameters spacingParameters =
            HPGLHatchParameters.approximate(dashingMultiplier * lineSpacing * userUnitInPixels,
                // no cross feature
                0.0, MAX_RELATIVE_ERROR);

        // the dash pattern length along the hatch lines determines the texture width
        final HPGLHatchParameters dashParameters = isDashing ?
                // with dash pattern length
                HPGLHatchParameters.approximate(stroke.mPatternLength * userUnitInPixels,
                        // no cross feature
                        0.0, MAX_RELATIVE_ERROR) :
                // without dashing a texture width of 2 pixels is sufficient
                new HPGLHatchParameters(2, 2.0, 0.0, 0.0);

        // The width follows the dash pattern length. Without dashing, 2 pixels suffice because a
        // horizontal line looks the same in every column. The height follows the doubled line
        // spacing.
        final BufferedImage texture = newTexture(dashParameters.mTextureSize,
                // the texture height is given by the line spacing
                spacingParameters.mTextureSize, isTransparent);

        // Dividing by the multiplier undoes the doubling, so with dashing the texture holds
        // exactly two lines per repeat. Example: 40 plu at 0.25 pixels per plu is 10 pixels,
        // doubled to 20. The approximation keeps 20, and the adapted spacing is 10.
        final double adaptedLineSpacing = spacingParameters.mMainFeatureSize / dashingMultiplier;
        final double adaptedDashPatternLength = dashParameters.mMainFeatureSize;

        drawHorizontalHatching(texture, adaptedLineSpacing, adaptedDashPatternLength,
                stroke, color, userUnitInPixels, renderingHints);

        return texture;
    }

    /**
     * Generator method for a cross-hatch pattern texture.<br>
     * The texture is square, so line spacing and dash pattern length are approximated together
     * and used in both dimensions.
     * @param lineSpacing the line spacing [plu].
     * @param stroke the HPGL stroke definition of needed lines.
     * @param color the hatching color.
     * @param isTransparent whether the texture background is transparent or opaque white.
     * @param userUnitInPixels the current scale factor from user units to pixels.
     * @param renderingHints the rendering hints used for rendering.
     * @return the generated texture.
     */
    public static BufferedImage makeCrossHatchTexture(double lineSpacing, HPGLStroke stroke, Color color,
            boolean isTransparent, double userUnitInPixels, RenderingHints renderingHints) {
        // information, if a dash pattern is defined
        final boolean isDashing = stroke.mDashPatternDefinition != null;

        // with a dash pattern the texture holds two lines, one of them with phase-shifted dashes
        final int dashingMultiplier = isDashing ? 2 : 1;

        // The texture is square, so one size must fit a whole number of doubled line spacings and
        // of dash pattern lengths at once. Both line directions reuse the same adapted values.
        final HPGLHatchParameters parameters = HPGLHatchParameters.approximate(
            dashingMultiplier * lineSpacing * userUnitInPixels,
            isDashing ? stroke.mPatternLength * userUnitInPixels : 0.0,
            MAX_RELATIVE_ERROR);

        final BufferedImage texture =
                newTexture(parameters.mTextureSize, parameters.mTextureSize, isTransparent);

        final double adaptedLineSpacing = parameters.mMainFeatureSize / dashingMultiplier;
        final double adaptedDashPatternLength = parameters.mCrossFeatureSize;

        drawHorizontalHatching(texture, adaptedLineSpacing, adaptedDashPatternLength,
                stroke, color, userUnitInPixels, renderingHints);
        drawVerticalHatching(texture, adaptedLineSpacing, adaptedDashPatternLength,
                stroke, color, userUnitInPixels, renderingHints);

        return texture;
    }

    /**
     * Generates an initialized texture with options for transparency.
     * @param width  the texture width [pixel].
     * @param height the texture height [pixel].
     * @param isTransparent whether the new texture should support transparency.
     * @return the prepared texture.
     */
    private static BufferedImage newTexture(int width, int height, boolean isTransparent) {
        if (isTransparent) {
            // A new ARGB image is fully transparent, so no background fill is needed.
            return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
        // A new RGB image starts black, so the opaque variant is filled white before the lines are
        // drawn.
        final BufferedImage texture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2d = texture.createGraphics();
        try {
            g2d.setColor(Color.WHITE);
            g2d.fillRect(0, 0, width, height);
        } finally {
            g2d.dispose();
        }
        return texture;
    }

    /**
     * Draws horizontal lines into a texture.
     * @param texture the destination image.
     * @param lineSpacing the vertical distance between lines [pixel].
     * @param spacingLength the dash pattern length [pixel].
     * @param stroke the HPGL stroke definition of needed lines.
     * @param color the hatching color.
     * @param userUnitInPixels the current scale factor from user units to pixels.
     * @param renderingHints the rendering hints used for rendering.
     */
    private static void drawHorizontalHatching(BufferedImage texture, double lineSpacing,
        double spacingLength, HPGLStroke stroke, Color color, double userUnitInPixels,
        RenderingHints renderingHints) {
        // the number of lines to draw
        final int numLines = (int) Math.round(texture.getHeight() / lineSpacing);

        // The line runs one texture width past both edges, so its caps fall outside the texture.
        // The texture width is a whole number of dash pattern lengths, so the dash phase at x = 0
        // matches the one at the right edge.
        final Shape line = new Line2D.Double(- texture.getWidth(), 0, 2 * texture.getWidth(), 0);

        // phase-shifted stroke definitions for even and odd line numbers
        final Stroke[] strokes =
                makeAdaptedStrokes(stroke, spacingLength, line, userUnitInPixels, renderingHints);

        final Graphics2D g2d = prepareGraphics2D(texture, color, renderingHints);
        try {
            // The bound is inclusive. The extra line at the bottom edge supplies the part of the
            // stroke that the top line loses above y = 0. With dashing numLines is even, so the
            // bottom line uses the same phase as the top one.
            for (int i = 0; i <= numLines; i++) {
                g2d.setStroke(strokes[i % 2]);
                g2d.draw(line);
                // The translation accumulates on the graphics context, so line i is drawn at i
                // times the spacing.
                g2d.translate(0, lineSpacing);
            }
        } finally {
            g2d.dispose();
        }
    }

    /**
     * Draws vertical lines into a texture.
     * @param texture the destination image.
     * @param lineSpacing the horizontal distance between lines [pixel].
     * @param spacingLength the dash pattern length [pixel].
     * @param stroke the HPGL stroke definition of needed lines.
     * @param color the hatching color.
     * @param userUnitInPixels the current scale factor from user units to pixels.
     * @param renderingHints the rendering hints used for rendering.
     */
    private static void drawVerticalHatching(BufferedImage texture, double lineSpacing,
        double spacingLength, HPGLStroke stroke, Color color, double userUnitInPixels,
        RenderingHints renderingHints) {
        // the number of lines to draw
        final int numLines = (int) Math.round(texture.getWidth() / lineSpacing);

        // As in the horizontal case, the line extends one texture height past both edges. This
        // keeps the caps outside and makes the dash phase match at both edges.
        final Shape line = new Line2D.Double(0, - texture.getHeight(), 0, 2 * texture.getHeight());

        // phase-shifted stroke definitions for even and odd line numbers
        final Stroke[] strokes =
                makeAdaptedStrokes(stroke, spacingLength, line, userUnitInPixels, renderingHints);

        final Graphics2D g2d = prepareGraphics2D(texture, color, renderingHints);
        try {
            // The bound is inclusive for the same reason as for horizontal lines: the right-edge
            // line completes the stroke cut off at x = 0.
            for (int i = 0; i <= numLines; i++) {
                g2d.setStroke(strokes[i % 2]);
                g2d.draw(line);
                g2d.translate(lineSpacing, 0);
            }
        } finally {
            g2d.dispose();
        }
    }

    /**
     * Constructs a graphics context for drawing the hatch lines in the functions
     * {@code drawHorizontalHatching()} and {@code drawVerticalHatching()}.
     * @param texture the pre-allocated destination image.
     * @param color the drawing color of the hatching lines.
     * @param renderingHints the rendering hints used for rendering.
     * @return the 2d graphics context.
     */
    private static Graphics2D prepareGraphics2D(BufferedImage texture, Color color, RenderingHints renderingHints) {
        final Graphics2D g2d = texture.createGraphics();

        g2d.setColor(color);

        // Without hints the context keeps its default rendering settings.
        if (renderingHints != null) {
            g2d.setRenderingHints(renderingHints);
        }

        return g2d;
    }

    /**
     * Creates two AWT strokes from the provided stroke definition. The strokes differ in their
     * phase by a half dash pattern length. The dash pattern length is set to the parameter
     * {@code dashPatternLength}, the phase of the first stroke is 0.
     * @param stroke the stroke definition.
     * @param dashPatternLength the dash pattern length [pixel].
     * @param line the line model needed for AWT stroking.
     * @param userUnitInPixels the current scale factor from user units to pixels.
     * @param renderingHints the rendering hints used for rendering.
     * @return an array of two shifted strokes.
     */
    private static Stroke[] makeAdaptedStrokes(HPGLStroke stroke, double dashPatternLength,
        Shape line, double userUnitInPixels, RenderingHints renderingHints) {
        // the stroke width scaled to the current drawing space
        final float scaledWidth = (float) (stroke.mWidth * userUnitInPixels);

        // Only the absolute value of the line type is passed on; a missing line type stays null.
        final Integer adaptedLineType =
                stroke.mLineType != null ? Integer.valueOf(Math.abs(stroke.mLineType.intValue())) : null;

        // The width is already in pixels, so the AWT strokes are built with a scale of 1.0. The
        // second stroke is shifted by half a pattern length so that dashes on adjacent lines
        // alternate.
        final Stroke[] strokes = new Stroke[] {
                // two strokes out of the same stroke definition with shifted phase
                new HPGLStroke(scaledWidth, stroke.mLineEnd, stroke.mLineJoin, stroke.mMiterLimit,
                    adaptedLineType, (float) dashPatternLength, stroke.mDashPatternDefinition, 0)
                        .getAWTStroke(line, 1.0, renderingHints),
                new HPGLStroke(scaledWidth, stroke.mLineEnd, stroke.mLineJoin, stroke.mMiterLimit,
                    adaptedLineType, (float) dashPatternLength, stroke.mDashPatternDefinition,
                    (float) dashPatternLength / 2).getAWTStroke(line, 1.0, renderingHints) };

        return strokes;
    }
}
