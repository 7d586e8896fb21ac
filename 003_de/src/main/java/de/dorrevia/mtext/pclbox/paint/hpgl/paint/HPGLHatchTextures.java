/*
 * Builds the small tile images that hatch paints repeat across a fill, for single-direction
 * hatching and for cross hatching. Each public method converts the line spacing and the dash
 * pattern length from user units to pixels. It then has HPGLHatchParameters.approximate choose a
 * tile size and a spacing that fit that tile, creates a white or transparent tile with newTexture,
 * and draws horizontal lines into it, plus vertical lines for cross hatching. Both draw methods
 * use prepareGraphics2D for color and hints, and makeAdaptedStrokes for two pixel-scaled strokes
 * that take turns from line to line.
 */
package de.dorrevia.mtext.pclbox.paint.hpgl.paint;

import de.dorrevia.mtext.pclbox.paint.hpgl.stroke.HPGLStroke;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

/**
 * A small utility class, which collects static methods for generating the texture images of various HPGL hatch types.
 */
class HPGLHatchTextures {
    /**
     * Tolerance passed as the last argument to every HPGLHatchParameters.approximate call in this
     * class.
     */
    private static final double MAX_RELATIVE_ERROR = 0.03;

    private HPGLHatchTextures() {}

    public static BufferedImage makeHatchTexture(double lineSpacing, HPGLStroke stroke, Color color, boolean isTransparent,
                                                 double userUnitInPixels, RenderingHints renderingHints) {
        boolean isDashing = (stroke.mDashPatternDefinition != null);
        // With a dash pattern, the tile spans two line spacings, because neighbouring lines use
        // different strokes and the dashes only repeat after two lines. For example, a spacing of
        // 5 user units at 2 pixels per unit gives 20 pixels to approximate instead of 10.
        int dashingMultiplier = (isDashing) ? 2 : 1;
        HPGLHatchParameters spacingParameters = HPGLHatchParameters.approximate(dashingMultiplier * lineSpacing * userUnitInPixels, 0.0,
                HPGLHatchTextures.MAX_RELATIVE_ERROR);
        // Without dashing, fixed parameters replace the approximation, since an undashed
        // horizontal line looks the same at every x.
        HPGLHatchParameters dashParameters = (isDashing) ?
                HPGLHatchParameters.approximate(stroke.mPatternLength * userUnitInPixels, 0.0, HPGLHatchTextures.MAX_RELATIVE_ERROR) :
                new HPGLHatchParameters(2, 2.0, 0.0, 0.0);

        BufferedImage texture = HPGLHatchTextures.newTexture(dashParameters.mTextureSize, spacingParameters.mTextureSize,
                isTransparent);

        // Dividing by the multiplier gives the distance between single lines. If approximate
        // returned 20 in the example above, the lines end up 10 pixels apart.
        double adaptedLineSpacing = spacingParameters.mMainFeatureSize / dashingMultiplier;
        double adaptedDashPatternLength = dashParameters.mMainFeatureSize;

        HPGLHatchTextures.drawHorizontalHatching(texture, adaptedLineSpacing, adaptedDashPatternLength, stroke, color,
                userUnitInPixels, renderingHints);

        return texture;
    }

    public static BufferedImage makeCrossHatchTexture(double lineSpacing, HPGLStroke stroke, Color color, boolean isTransparent,
                                                      double userUnitInPixels, RenderingHints renderingHints) {
        boolean isDashing = (stroke.mDashPatternDefinition != null);
        int dashingMultiplier = (isDashing) ? 2 : 1;
        // A single approximation fits both the spacing and the dash pattern length, because the
        // square tile serves both line directions.
        HPGLHatchParameters parameters = HPGLHatchParameters.approximate(dashingMultiplier * lineSpacing * userUnitInPixels,
                (isDashing) ? stroke.mPatternLength * userUnitInPixels : 0.0, HPGLHatchTextures.MAX_RELATIVE_ERROR);

        BufferedImage texture = HPGLHatchTextures.newTexture(parameters.mTextureSize, parameters.mTextureSize, isTransparent);

        double adaptedLineSpacing = parameters.mMainFeatureSize / dashingMultiplier;
        // The cross feature size returned with the spacing becomes the dash pattern length in both
        // directions.
        double adaptedDashPatternLength = parameters.mCrossFeatureSize;

        HPGLHatchTextures.drawHorizontalHatching(texture, adaptedLineSpacing, adaptedDashPatternLength, stroke, color,
                userUnitInPixels, renderingHints);
        HPGLHatchTextures.drawVerticalHatching(texture, adaptedLineSpacing, adaptedDashPatternLength, stroke, color,
                userUnitInPixels, renderingHints);

        return texture;
    }

    // Internal helpers
    private static BufferedImage newTexture(int width, int height, boolean isTransparent) {
        // A new TYPE_INT_ARGB image starts with every pixel fully transparent, so no fill is
        // needed.
        if (isTransparent) {
            return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
        else {
            // A white background is only needed if transparency isn't needed
            BufferedImage texture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = texture.createGraphics();

            try {
                g2d.setColor(Color.WHITE);
                g2d.fillRect(0, 0, width, height);
            }
            finally {
                g2d.dispose();
            }

            return texture;
        }
    }

    private static void drawHorizontalHatching(BufferedImage texture, double lineSpacing, double dashPatternLength, HPGLStroke stroke,
                                               Color color, double userUnitInPixels, RenderingHints renderingHints) {
        // For example, a height of 20 and a spacing of 10 give 2, so the loop draws lines at y 0,
        // 10 and 20. The line on the bottom edge supplies the half of the stroke that the line at
        // y 0 loses above the tile, so the seam matches when tiles repeat.
        int numLines = (int) Math.round(texture.getHeight() / lineSpacing);
        // The line runs from one tile width left of the image to two widths right of it, so its
        // ends and caps fall outside the image.
        Shape line = new Line2D.Double(-texture.getWidth(), 0.0, 2 * texture.getWidth(), 0.0);

        Stroke[] adaptedStrokes = HPGLHatchTextures.makeAdaptedStrokes(stroke, dashPatternLength, line, userUnitInPixels,
                renderingHints);

        Graphics2D g2d = HPGLHatchTextures.prepareGraphics2D(texture, color, renderingHints);

        try {
            for (int i = 0; i <= numLines; i++) {
                // Even lines use the first stroke and odd lines the second, whose dash pattern is
                // shifted by half its length.
                g2d.setStroke(adaptedStrokes[i % 2]);
                g2d.draw(line);

                // Translations add up on the same graphics, so each line sits one spacing below
                // the one before.
                g2d.translate(0.0, lineSpacing);
            }
        }
        finally {
            g2d.dispose();
        }
    }

    private static void drawVerticalHatching(BufferedImage texture, double lineSpacing, double dashPatternLength, HPGLStroke stroke,
                                             Color color, double userUnitInPixels, RenderingHints renderingHints) {
        int numLines = (int) Math.round(texture.getWidth() / lineSpacing);
        Shape line = new Line2D.Double(0.0, -texture.getHeight(), 0.0, 2 * texture.getHeight());

        Stroke[] adaptedStrokes = HPGLHatchTextures.makeAdaptedStrokes(stroke, dashPatternLength, line, userUnitInPixels,
                renderingHints);

        Graphics2D g2d = HPGLHatchTextures.prepareGraphics2D(texture, color, renderingHints);

        try {
            for (int i = 0; i <= numLines; i++) {
                g2d.setStroke(adaptedStrokes[i % 2]);
                g2d.draw(line);

                g2d.translate(lineSpacing, 0.0);
            }
        }
        finally {
            g2d.dispose();
        }
    }

    /**
     * The caller must dispose the returned graphics. Null hints leave the graphics at its
     * defaults.
     */
    private static Graphics2D prepareGraphics2D(BufferedImage texture, Color color, RenderingHints renderingHints) {
        Graphics2D g2d = texture.createGraphics();

        g2d.setColor(color);
        if (renderingHints != null) {
            g2d.setRenderingHints(renderingHints);
        }

        return g2d;
    }

    /**
     * Both strokes take the width converted to pixels and are resolved at scale 1.0, since the
     * tile is drawn in pixels. Negative line types are made positive, and a missing line type
     * stays null. The two strokes differ only in their last constructor argument, which is half
     * the dash pattern length for the second.
     */
    private static Stroke[] makeAdaptedStrokes(HPGLStroke stroke, double dashPatternLength, Shape line, double userUnitInPixels,
                                               RenderingHints renderingHints) {
        // The texture image must be created using scale 1:1 because hatch dimensions must not be scaled.
        float scaledWidth = (float) (stroke.mWidth * userUnitInPixels);
        Integer adaptedLineType = (stroke.mLineType != null) ? Math.abs(stroke.mLineType) : null;

        Stroke[] adaptedStrokes = {
                new HPGLStroke(scaledWidth, stroke.mLineEnd, stroke.mLineJoin, stroke.mMiterLimit, adaptedLineType,
                        (float) dashPatternLength, stroke.mDashPatternDefinition, 0.0f).getAWTStroke(line, 1.0, renderingHints),
                new HPGLStroke(scaledWidth, stroke.mLineEnd, stroke.mLineJoin, stroke.mMiterLimit, adaptedLineType,
                        (float) dashPatternLength, stroke.mDashPatternDefinition,
                        (float) dashPatternLength / 2.0f).getAWTStroke(line, 1.0, renderingHints)
        };

        return adaptedStrokes;
    }
}
