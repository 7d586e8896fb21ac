/*
 * Paints AFP content onto a Graphics2D through a G2DTransformHelper, which holds the G2D, the
 * current user-to-reference transform and the clip. setTransform, concatenateTransform and
 * setUnits replace that transform. pushTransform saves a copy on a stack and popTransform restores
 * it, so the two must be balanced. Each drawing call first asks the helper whether the result
 * could be visible, then switches the G2D to user-space mode and draws. Glyph runs are clipped to
 * the final clip and then, depending on the flags, drawn as AWT text through a G2D extension, as
 * per-word image fallbacks, or as filled shapes. Non-fatal errors go to an optional consumer.
 */
package de.dorrevia.mtext.format.extensions.afp.afpbox.g2d;

import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.foca.codepage.CharacterGIDRegistry;
import de.dorrevia.mtext.afpbox.internal.math.AFPVectorUtil;
import de.dorrevia.mtext.afpbox.paint.bcoca.AFPPaintBarCode;
import de.dorrevia.mtext.afpbox.paint.foca.font.AFPPaintFont;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPGlyphVectorUtil;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPPositionedGlyph;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.format.extensions.util.G2DTransformHelper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.fop.fonts.FontInfo;

/**
 * The G2D AFPBox painter implementation for MText G2DAFPBox renderer.
 */
public class MTextG2DAFPBoxPainter implements AFPBoxPainter {

    /**
     * Multiplied by the previous glyph's size: a gap at least this many glyph sizes from the
     * previous escapement point starts a new word in the image path.
     */
    private static final double GLYPH_VECTOR_FLUSH_THRESHOLD = 1.0;
    /**
     * Reference-point distances below this count as the same position, so such glyphs are treated
     * as overstrikes of the previous glyph.
     */
    private static final double TOLERANCE = 1e-6;

    /**
     * Enables G2D glyph vector to image conversion (according to the G2D graphics profile, glyph vectors are not always rendered)
     */
    public static final int FLAG_CONVERT_GLYPH_VECTORS_TO_IMAGES = 0x01;
    /**
     * Enables drawing G2D glyph vector as AWT text
     */
    public static final int FLAG_CONVERT_GLYPH_VECTORS_TO_TEXT = 0x02;
    /**
     * Enables G2D glyph vector to image conversion and drawing as AWT text
     */
    public static final int FLAGS_ALL_CONVERSIONS = FLAG_CONVERT_GLYPH_VECTORS_TO_IMAGES | FLAG_CONVERT_GLYPH_VECTORS_TO_TEXT;
    /**
     * Disable all known conversions
     */
    public static final int FLAGS_NO_CONVERSIONS = 0x00;

    /**
     * Owns the G2D and the current user-to-reference transform that every transform and drawing
     * method reads or replaces.
     */
    final G2DTransformHelper mG2DTransformHelper;
    /**
     * Null unless the G2D carries the extension rendering hint, and then text output is skipped.
     */
    final AFPImageAWTGlyphVectorBuilder mAWTGlyphVectorBuilder;
    /**
     * Bit set of the FLAG_* constants, tested in drawGlyphVector.
     */
    private final int mFlags;
    /**
     * May be null, in which case reportError drops the exception.
     */
    private final Consumer<Throwable> mErrorConsumer;

    /**
     * Stores nested coordinate systems
     */
    Deque<AffineTransform> mUserToReferenceTransformStack = new ArrayDeque<>();
    /**
     * Read once from the G2D's rendering hints; it is non-null whenever mAWTGlyphVectorBuilder is,
     * which is what doTryDrawGlyphVectorAsText relies on.
     */
    private AFPImageG2DExtension mAFPImageG2DExtension;

    /**
     * Track the coordinate systems
     * (G2D coordinate system, coordinate system of nested calls (e.g. pageSegment1->pageSegment2),
     * instruction coordinate system).
     *
     * @param g2d                          The G2D device
     * @param globalClipRectInReference    the clipping rect (in the reference coordinate system)
     * @param referenceToDeviceTransform   the reference to device transform (see {@link G2DTransformHelper#mReferenceToDeviceTransform})
     * @param pixelSizeInDevice            the nominal pixel size in user space
     * @param fontInfo                     a map relating between the FOP font names and the mtext fonts
     * @param fontNameMap                  a map relating between the mtext font names and the AFP fonts
     * @param onTheFlyAWTFontCache         a map for temporarily aliasing fonts
     * @param flags                        flags signalizing conversions used, see FLAG_*
     * @param errorConsumer                a consumer receiving non-blocking exceptions
     * @throws IOException if a problem occurs
     */
    public MTextG2DAFPBoxPainter(Graphics2D g2d,
                                 Rectangle2D globalClipRectInReference,
                                 AffineTransform referenceToDeviceTransform,
                                 double pixelSizeInDevice,
                                 FontInfo fontInfo,
                                 Map<String, String> fontNameMap,
                                 Map<AFPPaintFont, Font> onTheFlyAWTFontCache,
                                 int flags,
                                 Consumer<Throwable> errorConsumer) throws IOException {
        mG2DTransformHelper = new G2DTransformHelper(g2d, globalClipRectInReference, referenceToDeviceTransform, pixelSizeInDevice);
        // Cast from a rendering hint value; a hint of another type would throw ClassCastException
        // here.
        this.mAFPImageG2DExtension = (AFPImageG2DExtension)
                g2d.getRenderingHint(AFPImageRenderingHints.KEY_AFP_IMAGE_G2D_EXTENSION);
        this.mAWTGlyphVectorBuilder = mAFPImageG2DExtension != null ? new AFPImageAWTGlyphVectorBuilder(mG2DTransformHelper.mG2D,
                new AFPImageFontMapper(fontInfo, fontNameMap), onTheFlyAWTFontCache) : null;
        this.mFlags = flags;
        this.mErrorConsumer = errorConsumer;
    }

    /** {@inheritDoc} */
    @Override
    public void setTransform(AffineTransform transform) throws IOException {
        try {
            mG2DTransformHelper.setTransform(transform);
        } catch (IllegalArgumentException e) {
            // The helper's IllegalArgumentException is rethrown as an AFPAssortedException for the
            // painter's callers.
            throw new AFPAssortedException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void concatenateTransform(AffineTransform transform) throws IOException {
        // Works on a copy so the helper's current transform is replaced, not mutated. concatenate
        // applies the new transform first, so it acts in the current user space.
        AffineTransform resultTransform = new AffineTransform(mG2DTransformHelper.mUserToReferenceTransform);
        resultTransform.concatenate(transform);
        mG2DTransformHelper.setTransform(resultTransform);
    }

    /** {@inheritDoc} */
    @Override
    public void setUnits(double unitX, double unitY) throws IOException {
        AffineTransform resultTransform = new AffineTransform(mG2DTransformHelper.mUserToReferenceTransform);
        // Each axis is rescaled so its basis vector ends up exactly unitX or unitY long in
        // reference space, whatever scaling was there before, keeping rotation and shear. If the x
        // basis is 2 long and unitX is 0.5, sx is 0.25 and the new length is 0.5.
        double sx = unitX / Point2D.distance(0, 0, resultTransform.getScaleX(), resultTransform.getShearY());
        double sy = unitY / Point2D.distance(0, 0, resultTransform.getShearX(), resultTransform.getScaleY());
        resultTransform.scale(sx, sy);
        mG2DTransformHelper.setTransform(resultTransform);
    }

    /** {@inheritDoc} */
    @Override
    public void pushTransform() throws IOException {
        // A copy is pushed so later changes to the helper's transform cannot alter the saved
        // state.
        mUserToReferenceTransformStack.push(new AffineTransform(mG2DTransformHelper.mUserToReferenceTransform));
    }

    /** {@inheritDoc} */
    @Override
    public void popTransform() throws IOException {
        // An unbalanced pop is a caller error and fails loudly, not by silently keeping the
        // current transform.
        if (mUserToReferenceTransformStack.isEmpty()) {
            throw new IllegalStateException("Transform stack must not be empty at this moment.");
        }
        mG2DTransformHelper.setTransform(mUserToReferenceTransformStack.pop());
    }

    /** {@inheritDoc} */
    @Override
    public void setClipRect(Rectangle2D clipRect) throws IOException {
        mG2DTransformHelper.setClipRect(clipRect);
    }

    /** {@inheritDoc} */
    @Override
    public void draw(Shape path, Color color, BasicStroke stroke) throws IOException {
        // Skips the G2D work when the stroked path cannot touch the clip.
        if (!mG2DTransformHelper.isStrokePotentiallyVisible(path, stroke)) {
            return;
        }

        // Switches the G2D to the user coordinate system so path coordinates are interpreted as
        // given.
        mG2DTransformHelper.setG2DTransformMode(G2DTransformHelper.G2DTransformMode.USER);
        mG2DTransformHelper.mG2D.setColor(color);
        mG2DTransformHelper.mG2D.setStroke(stroke);
        mG2DTransformHelper.mG2D.draw(path);
    }

    /** {@inheritDoc} */
    @Override
    public void fill(Shape path, Paint paint) throws IOException {
        if (!mG2DTransformHelper.isFillPotentiallyVisible(path)) {
            return;
        }

        mG2DTransformHelper.setG2DTransformMode(G2DTransformHelper.G2DTransformMode.USER);
        mG2DTransformHelper.mG2D.setPaint(paint);
        mG2DTransformHelper.mG2D.fill(path);
    }

    /** {@inheritDoc} */
    @Override
    public void drawGlyphVector(List<AFPPositionedGlyph> glyphVector, Color color) throws IOException {
        // Glyph bounds are in user space, so the clip is fetched in user space too; glyphs whose
        // bounds miss it are dropped before any output path runs.
        final Rectangle2D finalClipRectInUser = mG2DTransformHelper.needFinalClipRectInUser();

        // strip invisible glyphs
        List<AFPPositionedGlyph> clippedGlyphVector = new ArrayList<>();
        for (AFPPositionedGlyph glyph : glyphVector) {
            Rectangle2D bounds = glyph.getBounds2D();
            if (bounds.intersects(finalClipRectInUser)) {
                clippedGlyphVector.add(glyph);
            }
        }

        // Text output does not replace the geometry: with the text flag alone, glyphs are also
        // filled as shapes, and with both flags they are also drawn as images.
        if ((mFlags & FLAG_CONVERT_GLYPH_VECTORS_TO_TEXT) != 0) {
            // decide if and how we can treat this as real AWT glyph vector
            doTryDrawGlyphVectorAsText(clippedGlyphVector, color);
        }

        if ((mFlags & FLAG_CONVERT_GLYPH_VECTORS_TO_IMAGES) != 0) {
            doDrawGlyphVectorAsImagesOptimized(clippedGlyphVector, color);
        } else {
            doDrawGlyphVectorAsShapes(clippedGlyphVector, color);
        }
    }

    private void doTryDrawGlyphVectorAsText(List<AFPPositionedGlyph> glyphVector,
                                            Color color) throws IOException {
        // Nothing to draw, or no extension is present to receive AWT glyph vectors.
        if (glyphVector.isEmpty() || mAWTGlyphVectorBuilder == null) {
            return; // not possible
        }

        // draw the glyphs of each font as a separate AWT glyph vector
        Set<AFPPaintFont> afpFonts = AFPGlyphVectorUtil.getFonts(glyphVector);
        // Glyphs are grouped per font because one AWT glyph vector carries a single font; a font
        // the builder cannot map yields null and is skipped.
        for (AFPPaintFont afpFont : afpFonts) {
            GlyphVector awtGlyphVector = mAWTGlyphVectorBuilder.extractAWTGlyphVector(glyphVector, afpFont);
            if (awtGlyphVector == null) {
                continue;
            }
            mG2DTransformHelper.setG2DTransformMode(G2DTransformHelper.G2DTransformMode.USER);
            mG2DTransformHelper.mG2D.setColor(color);
            // Drawn through the extension, after the user-space mode and colour have been set on
            // the shared G2D.
            mAFPImageG2DExtension.fillGlyphVector(awtGlyphVector);
        }
    }

    /**
     * Splits the glyph run into words and draws each word as one image-fallback fill. A glyph
     * joins the current word unless its reference point lies at least one glyph size
     * (GLYPH_VECTOR_FLUSH_THRESHOLD times the previous glyph's size) away from the previous
     * glyph's escapement point, in which case the word is flushed first. Whitespace glyphs are
     * skipped entirely and do not update the previous-glyph state.
     */
    private void doDrawGlyphVectorAsImagesOptimized(List<AFPPositionedGlyph> glyphVector,
                                               Color color) throws IOException {
        Point2D lastReferencePoint = new Point2D.Double();
        Point2D lastEscapementPoint = new Point2D.Double();
        Point2D incrementFromReference = new Point2D.Double();
        Point2D incrementFromEscapement = new Point2D.Double();
        double lastCharacterSize = 0;
        List<AFPPositionedGlyph> wordGlyphVector = new ArrayList<>();
        String lastCharacterGID = null;
        for (AFPPositionedGlyph glyph : glyphVector) {
            double transformDeterminantAbs = Math.abs(glyph.mTransform.getDeterminant());
            CharacterGIDRegistry.CharacterGIDEntry characterGIDEntry =
                    CharacterGIDRegistry.INSTANCE.getEntryByCharacterGID(glyph.mCharacterGID);
            // Skipped without updating the last points, so the gap a space leaves is measured from
            // the preceding visible glyph.
            if (Character.isWhitespace(characterGIDEntry.mUnicodeCodePoint)) {
                continue;
            }
            // Offset from the previous glyph's origin; near zero means this glyph overstrikes the
            // previous one.
            incrementFromReference.setLocation(
                    glyph.mReferencePoint.getX() - lastReferencePoint.getX(),
                    glyph.mReferencePoint.getY() - lastReferencePoint.getY());
            // Offset from where the previous glyph ended, the expected origin of the next glyph;
            // this is the spacing that decides word breaks.
            incrementFromEscapement.setLocation(
                    glyph.mReferencePoint.getX() - lastEscapementPoint.getX(),
                    glyph.mReferencePoint.getY() - lastEscapementPoint.getY());
            if (wordGlyphVector.isEmpty()
                    || AFPVectorUtil.norm(incrementFromReference) < TOLERANCE) {
                // An overstrike with the same character GID as the previous glyph is dropped, so a
                // duplicated glyph is not filled twice.
                if (!Objects.equals(glyph.mCharacterGID, lastCharacterGID)) {
                    wordGlyphVector.add(glyph);
                }
            } else {
                double adjustment =  AFPVectorUtil.norm(incrementFromEscapement);
                // A glyph whose transform scales both axes by 10 has determinant 100 and size 10,
                // so a gap of 10 or more units from the previous escapement point flushes the
                // word.
                if (adjustment >= GLYPH_VECTOR_FLUSH_THRESHOLD * lastCharacterSize) {
                    doDrawGlyphVectorAsImage(wordGlyphVector, color);
                    wordGlyphVector = new ArrayList<>();
                }
                wordGlyphVector.add(glyph);
            }
            lastReferencePoint.setLocation(glyph.mReferencePoint);
            lastEscapementPoint.setLocation(glyph.mEscapementPoint);
            // The square root of the absolute determinant is the mean scale of the glyph
            // transform, used as its size.
            lastCharacterSize = Math.sqrt(transformDeterminantAbs);
            lastCharacterGID = glyph.mCharacterGID;
        }
        // Flushes the last word; an empty word, e.g. when every glyph was whitespace or clipped,
        // draws nothing.
        doDrawGlyphVectorAsImage(wordGlyphVector, color);
    }

    private void doDrawGlyphVectorAsImage(List<AFPPositionedGlyph> glyphVector,
                                          Color color) throws IOException {
        if (glyphVector.isEmpty()) {
            return;
        }

        // The whole word is merged into one shape so the fallback produces one image per word, not
        // one per glyph.
        Shape shape = AFPGlyphVectorUtil.toShape(glyphVector);
        mG2DTransformHelper.fillViaImageFallback(
                shape,
                color,
                G2DTransformHelper.G2DDrawImageHandler.DEFAULT
        );
    }

    private void doDrawGlyphVectorAsShapes(List<AFPPositionedGlyph> glyphVector,
                                          Color color) throws IOException {
        if (glyphVector.isEmpty()) {
            return;
        }

        mG2DTransformHelper.setG2DTransformMode(G2DTransformHelper.G2DTransformMode.USER);
        mG2DTransformHelper.mG2D.setColor(color);
        mG2DTransformHelper.mG2D.fill(AFPGlyphVectorUtil.toShape(glyphVector));
    }

    /** {@inheritDoc} */
    @Override
    public void drawImage(BufferedImage image, AffineTransform transform) throws IOException {
        // The image rectangle is mapped through the image transform so visibility is tested on its
        // user-space bounds.
        Rectangle2D bounds = new Rectangle(image.getWidth(), image.getHeight());
        bounds = transform.createTransformedShape(bounds).getBounds2D();
        if (!mG2DTransformHelper.isFillPotentiallyVisible(bounds)) {
            return;
        }

        mG2DTransformHelper.setG2DTransformMode(G2DTransformHelper.G2DTransformMode.USER);
        mG2DTransformHelper.mG2D.drawRenderedImage(image, transform);
    }

    /** {@inheritDoc} */
    @Override
    public void drawBarCode(AFPPaintBarCode barCode) throws IOException {
    }

    /** {@inheritDoc} */
    @Override
    public void bypassToG2D(AFPBoxPainterG2DAction action, Rectangle2D boundingBox) throws IOException {
        // The action paints directly on the shared G2D in user-space mode.
        mG2DTransformHelper.setG2DTransformMode(G2DTransformHelper.G2DTransformMode.USER);
        action.paintTo(mG2DTransformHelper.mG2D);
    }

    @Override
    public void begin(StructuredFieldAccessor beginDocumentAccessor) throws IOException {
    }

    /** {@inheritDoc} */
    @Override
    public void end() throws IOException {
    }

    /** {@inheritDoc} */
    @Override
    public void reportError(Throwable exception) {
        // Errors are forwarded only when a consumer was supplied and are otherwise dropped.
        if (mErrorConsumer != null) {
            mErrorConsumer.accept(exception);
        }
    }

}
