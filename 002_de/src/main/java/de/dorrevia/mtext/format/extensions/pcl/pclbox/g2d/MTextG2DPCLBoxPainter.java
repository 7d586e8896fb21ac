/*
 * Paints PCL drawing operations onto a Java2D Graphics2D, routing every call through a
 * G2DTransformHelper that holds the current transform, clip and transform mode. setTransform and
 * setLogicalOperation change state that later draw, fill, glyph and image calls read, so they must
 * come before the operations they should affect. Shapes, fills and images are skipped when the
 * helper reports them invisible; otherwise they are painted in user space, with fills and images
 * passing through merge-control helpers that apply the current logical operation. Glyph vectors
 * are clipped first and then, depending on the flags and paint, drawn as AWT text, as a rasterized
 * image or as shapes.
 */
package de.dorrevia.mtext.format.extensions.pcl.pclbox.g2d;

import de.dorrevia.mtext.format.extensions.pcl.pclbox.fonts.PCLFontAWT;
import de.dorrevia.mtext.format.extensions.util.G2DTransformHelper;
import de.dorrevia.mtext.pclbox.exceptions.PCLAssortedException;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLFont;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLUnboundFont;
import de.dorrevia.mtext.pclbox.paint.fonts.glyphvector.PCLPositionedCharacter;
import de.dorrevia.mtext.pclbox.paint.mergecontrol.PCLLogicalOperation;
import de.dorrevia.mtext.pclbox.paint.mergecontrol.PCLLogicalOperations;
import de.dorrevia.mtext.pclbox.paint.mergecontrol.PCLMergeControlHelperForRaster;
import de.dorrevia.mtext.pclbox.paint.mergecontrol.PCLMergeControlHelperForShape;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;
import de.dorrevia.mtext.pclbox.paint.painters.PCLPaintGlyphVectorHelper;
import de.dorrevia.mtext.pclbox.paint.pcl.pattern.PCLColorPaint;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontTriplet;

public final class MTextG2DPCLBoxPainter implements PCLBoxPainter {

    /**
     * Paint handed to the raster helper when glyphs are converted to an image. The glyph color
     * itself goes to fillViaImageFallback.
     */
    private static final PCLBoxPaint PAINT_BLACK = new PCLColorPaint(Color.BLACK);

    /**
     * Convert glyph vectors to images.
     */
    public static final int FLAG_CONVERT_GLYPH_VECTORS_TO_IMAGES = 0x01;

    /**
     * Convert glyph vectors to text.
     */
    public static final int FLAG_CONVERT_GLYPH_VECTORS_TO_TEXT = 0x02;

    /**
     * Combination of {@link #FLAG_CONVERT_GLYPH_VECTORS_TO_IMAGES}
     * and {@link #FLAG_CONVERT_GLYPH_VECTORS_TO_TEXT}
     */
    public static final int FLAGS_ALL_CONVERSIONS = 0x03;

    /**
     * No special conversions.
     */
    public static final int FLAGS_NO_CONVERSIONS = 0x0000;

    /**
     * Package-visible field. Its mG2D is the target context, and its user-to-pixel transform feeds
     * mUserUnitInPixels.
     */
    final G2DTransformHelper mG2DTransformHelper;

    /**
     * Null when the Graphics2D carries no KEY_PCL_IMAGE_G2D_EXTENSION hint; glyph-to-text output
     * is then unavailable.
     */
    private final PCLImageG2DExtension mPCLImageG2DExtension;
    /**
     * Built only when the extension is present, so it is null exactly when mPCLImageG2DExtension
     * is null. doTryDrawGlyphVectorAsText checks it before any use.
     */
    final PCLImageAWTGlyphVectorBuilder mAWTGlyphVectorBuilder;
    private final int mFlags;
    /**
     * Pixels per device unit, the reciprocal of pixelSizeInDevice; a pixel size of 0.5 gives 2.0.
     */
    private final double mDeviceUnitInPixels;
    private final RenderingHints mRenderingHints;

    /**
     * Pixels per user unit. It starts equal to mDeviceUnitInPixels, is recomputed on every
     * setTransform, and scales strokes and merge-control painting.
     */
    private double mUserUnitInPixels;
    /**
     * Current raster operation, starting at the default. Glyph-to-text output is attempted only
     * while it equals the default.
     */
    private PCLLogicalOperation mLogicalOperation;

    /**
     * @param g2d
     *         Target graphics context.
     * @param globalClipRectInReference
     *         Global maximum clip rectangle.
     * @param referenceToDeviceTransform
     *         Transform from reference space to device space.
     * @param pixelSizeInDevice
     *         Size of an (x,y)-pixel in device space.
     * @param fontInfo
     *         {@link FontInfo} used to build AWT glyph vectors.
     * @param mapPrinterFontsToTriplets
     *         Map of printer fonts to font triplets.
     * @param onTheFlyAWTFontCache
     *         On-the-fly fonts to be used for converting glyph vectors to AWT text.
     * @param flags
     *         Flags that enable certain conversions, e.g. replace glyph vectors by images.
     */
    public MTextG2DPCLBoxPainter(Graphics2D g2d,
                                 Rectangle2D globalClipRectInReference,
                                 AffineTransform referenceToDeviceTransform,
                                 double pixelSizeInDevice,
                                 FontInfo fontInfo,
                                 Map<PCLUnboundFont, FontTriplet> mapPrinterFontsToTriplets,
                                 Map<PCLFont, PCLFontAWT> onTheFlyAWTFontCache,
                                 int flags) throws IOException {
        mG2DTransformHelper = new G2DTransformHelper(g2d, globalClipRectInReference, referenceToDeviceTransform, pixelSizeInDevice);

        // The extension arrives as a rendering-hint value on the Graphics2D; a value of another
        // type would fail the cast.
        this.mPCLImageG2DExtension = (PCLImageG2DExtension) g2d.getRenderingHint(PCLImageRenderingHints.KEY_PCL_IMAGE_G2D_EXTENSION);

        this.mAWTGlyphVectorBuilder = (mPCLImageG2DExtension != null) ? new PCLImageAWTGlyphVectorBuilder(mG2DTransformHelper.mG2D, fontInfo, mapPrinterFontsToTriplets, onTheFlyAWTFontCache) : null;
        this.mFlags = flags;
        // Read once here and passed to every stroke and merge-control helper.
        this.mRenderingHints = g2d.getRenderingHints();

        // For example, a pixelSizeInDevice of 0.25 gives 4.0 pixels per device unit.
        mDeviceUnitInPixels = 1.0 / pixelSizeInDevice;
        mUserUnitInPixels = mDeviceUnitInPixels;
        mLogicalOperation = PCLLogicalOperations.DEFAULT_LOGICAL_OPERATION;
    }

    @Override
    public void setTransform(AffineTransform transform) throws IOException {
        try {
            mG2DTransformHelper.setTransform(transform);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the helper is rethrown wrapped in
            // PCLAssortedException. In that case mUserUnitInPixels keeps its previous value.
            throw new PCLAssortedException(e);
        }
        // The square root of the absolute determinant is the geometric mean of the axis scales and
        // ignores rotation and flips. For example, scales 2 and 8 give sqrt(16) = 4 pixels per
        // user unit.
        mUserUnitInPixels = Math.sqrt(Math.abs(mG2DTransformHelper.mUserToPixelsTransform.getDeterminant()));
    }

    @Override
    public void setLogicalOperation(PCLLogicalOperation logicalOperation) {
        this.mLogicalOperation = logicalOperation;
    }

    @Override
    public void setClipRect(Rectangle2D clipRect) throws IOException {
        mG2DTransformHelper.setClipRect(clipRect);
    }

    @Override
    public void draw(Shape path, Color color, PCLBoxStroke stroke) throws IOException {
        // The AWT stroke is built first because the visibility test takes it. Strokes that are not
        // BasicStroke skip the test and are always drawn.
        final Stroke awtStroke = stroke.getAWTStroke(path, mUserUnitInPixels, mRenderingHints);

        if ((awtStroke instanceof BasicStroke) && !mG2DTransformHelper.isStrokePotentiallyVisible(path, (BasicStroke) awtStroke)) {
            return;
        }

        // USER mode lets the Graphics2D transform the user-space path. SrcOver replaces whatever
        // composite was set before.
        mG2DTransformHelper.setG2DTransformMode(G2DTransformHelper.G2DTransformMode.USER);
        mG2DTransformHelper.mG2D.setColor(color);
        mG2DTransformHelper.mG2D.setStroke(awtStroke);
        mG2DTransformHelper.mG2D.setComposite(AlphaComposite.SrcOver);
        mG2DTransformHelper.mG2D.draw(path);
    }

    @Override
    public void fill(Shape path, PCLBoxPaint texturePaint) throws IOException {
        // Invisible fills return before the mode switch. Otherwise the merge-control helper
        // applies mLogicalOperation together with the texture.
        if (!mG2DTransformHelper.isFillPotentiallyVisible(path)) {
            return;
        }

        mG2DTransformHelper.setG2DTransformMode(G2DTransformHelper.G2DTransformMode.USER);
        PCLMergeControlHelperForShape helper = new PCLMergeControlHelperForShape(mLogicalOperation, texturePaint);
        helper.fill(mG2DTransformHelper.mG2D, path, mUserUnitInPixels, mRenderingHints);
    }

    @Override
    public void drawGlyphVector(List<PCLPositionedCharacter> glyphVector, PCLBoxPaint texturePaint, Color strokeColor) throws IOException {
        // Characters with no bounding box, or none touching the final user-space clip, are
        // dropped. Every later step works only on the survivors.
        final Rectangle2D finalClipRectInUser = mG2DTransformHelper.needFinalClipRectInUser();

        List<PCLPositionedCharacter> clippedGlyphVector = new ArrayList<>();

        for (PCLPositionedCharacter positionedCharacter : glyphVector) {
            final Rectangle2D bounds = positionedCharacter.getBoundingBox();

            if ((bounds != null) && bounds.intersects(finalClipRectInUser)) {
                clippedGlyphVector.add(positionedCharacter);
            }
        }

        // Runs first and may empty the list through image conversion, in which case the shape pass
        // below is skipped. If clipping left nothing, the text and image steps return at once.
        doTryDrawGlyphVectorSimpleColor(clippedGlyphVector, texturePaint, strokeColor);

        if (!clippedGlyphVector.isEmpty()) {
            doDrawGlyphVectorAsShapes(clippedGlyphVector, texturePaint, strokeColor);
        }
    }

    private void doTryDrawGlyphVectorSimpleColor(List<PCLPositionedCharacter> clippedGlyphVector, PCLBoxPaint texturePaint, Color strokeColor) throws IOException {
        // Only a plain color fill without an outline qualifies. Patterns, or a non-null stroke
        // color, go straight to the shape pass.
        if (!(texturePaint instanceof PCLColorPaint) || (strokeColor != null)) {
            return;
        }

        // Casts the AWT paint of a color paint to Color, passing scale 1.0 and no hints.
        final Color textureColor = (Color) texturePaint.getAWTPaint(1.0, null);

        // Text output does not empty the list. Unless image conversion also runs, the same glyphs
        // are painted again as shapes afterwards.
        if ((mFlags & FLAG_CONVERT_GLYPH_VECTORS_TO_TEXT) != 0) {
            doTryDrawGlyphVectorAsText(clippedGlyphVector, textureColor);
        }

        // Image conversion replaces the shapes: clearing the list makes drawGlyphVector skip
        // doDrawGlyphVectorAsShapes. With both flags set, text is drawn and then the image as
        // well.
        if ((mFlags & FLAG_CONVERT_GLYPH_VECTORS_TO_IMAGES) != 0) {
            doDrawGlyphVectorAsImage(clippedGlyphVector, textureColor);
            clippedGlyphVector.clear();
        }
    }

    private void doTryDrawGlyphVectorAsText(List<PCLPositionedCharacter> glyphVector, Color color) throws IOException {
        // Text is attempted only with a builder and the default logical operation. Otherwise
        // nothing is drawn here, and the later steps still run.
        if ((glyphVector.isEmpty())
                || (mAWTGlyphVectorBuilder == null)
                || !Objects.equals(mLogicalOperation, PCLLogicalOperations.DEFAULT_LOGICAL_OPERATION)) {
            return;
        }

        // Configured fonts are tried before on-the-fly fonts, and both receive the full glyph
        // list.
        doTryDrawGlyphVectorAsTextConfiguredFonts(glyphVector, color);
        doTryDrawGlyphVectorAsTextOnTheFlyFonts(glyphVector, color);
    }

    private void doTryDrawGlyphVectorAsTextConfiguredFonts(List<PCLPositionedCharacter> glyphVector, Color color) throws IOException {
        final Set<PCLUnboundFont> pclUnboundFonts = PCLGlyphVectorUtil.getUnboundFonts(glyphVector);

        for (PCLUnboundFont pclUnboundFont : pclUnboundFonts) {
            // A null AWT glyph vector means the builder produced nothing for this font, and the
            // font is skipped.
            GlyphVector awtGlyphVector = mAWTGlyphVectorBuilder.extractAWTGlyphVectorConfiguredFont(glyphVector, pclUnboundFont);

            if (awtGlyphVector == null) {
                continue;
            }

            // Mode, color and composite are set on the shared Graphics2D before each extension
            // fill.
            mG2DTransformHelper.setG2DTransformMode(G2DTransformHelper.G2DTransformMode.USER);
            mG2DTransformHelper.mG2D.setColor(color);
            mG2DTransformHelper.mG2D.setComposite(AlphaComposite.SrcOver);
            mPCLImageG2DExtension.fillGlyphVector(awtGlyphVector);
        }
    }

    private void doTryDrawGlyphVectorAsTextOnTheFlyFonts(List<PCLPositionedCharacter> glyphVector, Color color) throws IOException {
        final Set<PCLFont> pclFonts = PCLGlyphVectorUtil.getFonts(glyphVector);

        for (PCLFont pclFont : pclFonts) {
            // Same pattern as the configured-font pass, iterating every distinct font instead of
            // only the bound ones.
            GlyphVector awtGlyphVector = mAWTGlyphVectorBuilder.extractAWTGlyphVectorOnTheFlyFont(glyphVector, pclFont);

            if (awtGlyphVector == null) {
                continue;
            }

            mG2DTransformHelper.setG2DTransformMode(G2DTransformHelper.G2DTransformMode.USER);
            mG2DTransformHelper.mG2D.setColor(color);
            mG2DTransformHelper.mG2D.setComposite(AlphaComposite.SrcOver);
            mPCLImageG2DExtension.fillGlyphVector(awtGlyphVector);
        }
    }

    private void doDrawGlyphVectorAsImage(List<PCLPositionedCharacter> glyphVector, Color color) throws IOException {
        if (glyphVector.isEmpty()) {
            return;
        }

        final Shape shape = convertGlyphVectorToShape(glyphVector);

        // The glyph outlines are filled through an image. The raster step paints with black, uses
        // the current logical operation, and scales by device units rather than user units.
        mG2DTransformHelper.fillViaImageFallback(shape, color, (g2d, image, transform) -> {
            PCLMergeControlHelperForRaster helper = new PCLMergeControlHelperForRaster(mLogicalOperation, PAINT_BLACK);
            helper.drawImage(g2d, image, transform, mDeviceUnitInPixels, mRenderingHints);
        });
    }

    private static Shape convertGlyphVectorToShape(List<PCLPositionedCharacter> glyphVector) throws IOException {
        final Path2D path = new Path2D.Double();

        for (PCLPositionedCharacter positionedGlyph : glyphVector) {
            // connect=false keeps each glyph outline as separate subpaths, so no line segments
            // join neighbouring glyphs.
            path.append(positionedGlyph.toShape(), false);
        }

        return path;
    }

    private void doDrawGlyphVectorAsShapes(List<PCLPositionedCharacter> glyphVector, PCLBoxPaint texturePaint, Color strokeColor) throws IOException {
        mG2DTransformHelper.setG2DTransformMode(G2DTransformHelper.G2DTransformMode.USER);
        // A new helper per call picks up the current user scale, logical operation and hints.
        new PCLPaintGlyphVectorHelper(this.mG2DTransformHelper.mG2D, mUserUnitInPixels, mLogicalOperation, mRenderingHints).drawGlyphVector(glyphVector, texturePaint, strokeColor);
    }

    @Override
    public void drawImage(BufferedImage image, AffineTransform transform, PCLBoxPaint texturePaint) throws IOException {
        // The image's pixel rectangle is mapped through its transform, and the axis-aligned bounds
        // of the result are tested. A rotated image is therefore judged by its enclosing box.
        Rectangle2D bounds = new Rectangle(image.getWidth(), image.getHeight());
        bounds = transform.createTransformedShape(bounds).getBounds2D();

        if (!mG2DTransformHelper.isFillPotentiallyVisible(bounds)) {
            return;
        }

        mG2DTransformHelper.setG2DTransformMode(G2DTransformHelper.G2DTransformMode.USER);
        PCLMergeControlHelperForRaster helper = new PCLMergeControlHelperForRaster(mLogicalOperation, texturePaint);
        // Unlike the glyph image fallback, which scales by device units, this path scales the
        // merge control by user units.
        helper.drawImage(mG2DTransformHelper.mG2D, image, transform, mUserUnitInPixels, mRenderingHints);
    }
}
