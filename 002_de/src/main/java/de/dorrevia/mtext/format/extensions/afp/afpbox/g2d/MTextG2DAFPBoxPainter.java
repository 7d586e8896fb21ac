/*
 * Paints AFP content onto a Graphics2D and leaves transform and clip tracking to a
 * G2DTransformHelper, which is switched to user transform mode before each drawing call. The
 * optional extension is read from the Graphics2D rendering hint at construction, and only then is
 * a glyph vector builder created for drawing glyphs as real text. Glyph runs are first culled
 * against the final clip rectangle. Depending on the flags, they may then also be emitted as text,
 * and are finally painted either as per-word image fallbacks or as filled shapes. pushTransform
 * and popTransform keep a stack of copies of the user-to-reference transform, so each pop needs an
 * earlier matching push.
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
 * Implements an AFP sheet painter that paints to a Graphics2D.
 */
public class MTextG2DAFPBoxPainter implements AFPBoxPainter {
    /**
     * Multiplier on the previous glyph's character size: a gap at least this large from the
     * previous escapement point starts a new image. With 1.0 and a size of 10, a gap of 10 or more
     * splits the word.
     */
    private static final double GLYPH_VECTOR_FLUSH_THRESHOLD = 1.0;
    /**
     * Reference-point distance below which a glyph counts as sitting at the same spot as the
     * previous one.
     */
    private static final double TOLERANCE = 1e-6;

    final G2DTransformHelper mG2DTransformHelper;
    final AFPImageAWTGlyphVectorBuilder mAWTGlyphVectorBuilder;

    /**
     * Bit 1 selects image painting and bit 2 adds text output; text output does not replace image
     * or shape painting but runs before it.
     */
    public static final int FLAG_CONVERT_GLYPH_VECTORS_TO_IMAGES = 0b00000000_00000000_00000000_00000001;
    public static final int FLAG_CONVERT_GLYPH_VECTORS_TO_TEXT = 0b00000000_00000000_00000000_00000010;
    public static final int FLAGS_ALL_CONVERSIONS = FLAG_CONVERT_GLYPH_VECTORS_TO_IMAGES | FLAG_CONVERT_GLYPH_VECTORS_TO_TEXT;
    public static final int FLAGS_NO_CONVERSIONS = 0;

    /**
     * Null when no extension is registered under the hint key; text output is then skipped.
     */
    private AFPImageG2DExtension mAFPImageG2DExtension;
    private final int mFlags;
    private final Consumer<Throwable> mErrorConsumer;

    public MTextG2DAFPBoxPainter( Graphics2D g2D, Rectangle2D referenceClipRectangle, AffineTransform referenceToDeviceTransform, double pixelSizeInDevice,
                                  FontInfo fontInfo, Map<String, String> fontReplacements,
                                  Map<AFPPaintFont, Font> onTheFlyAWTFontCache, int flags, Consumer<Throwable> errorConsumer ) throws IOException {
        mG2DTransformHelper = new G2DTransformHelper( g2D, referenceClipRectangle, referenceToDeviceTransform, pixelSizeInDevice );
        mAFPImageG2DExtension = (AFPImageG2DExtension)g2D.getRenderingHint( AFPImageRenderingHints.KEY_AFP_IMAGE_G2D_EXTENSION );
        // The builder exists only together with the extension, so a non-null builder also
        // guarantees a non-null extension in doTryDrawGlyphVectorAsText.
        mAWTGlyphVectorBuilder = mAFPImageG2DExtension == null ? null : new AFPImageAWTGlyphVectorBuilder( mG2DTransformHelper.mG2D,
                        new AFPImageFontMapper( fontInfo, fontReplacements ), onTheFlyAWTFontCache );
        this.mFlags = flags;
        this.mErrorConsumer = errorConsumer;
    }

    /**
     * Holds saved copies of the user-to-reference transform, pushed by pushTransform and restored
     * by popTransform.
     */
    Deque<AffineTransform> mUserToReferenceTransformStack = new ArrayDeque<>();

    /**
     * Replaces the user-to-reference transform outright; an IllegalArgumentException from the
     * helper is rethrown wrapped in AFPAssortedException.
     */
    public void setTransform( AffineTransform transform ) throws IOException {
        try {
            mG2DTransformHelper.setTransform( transform );
        }
        catch ( IllegalArgumentException e ) {
            throw new AFPAssortedException( e );
        }
    }

    public void concatenateTransform( AffineTransform transform ) throws IOException {
        // Works on a copy so the helper's current transform is not changed in place; concatenate
        // applies the new transform to user coordinates before the existing one.
        AffineTransform resultTransform = new AffineTransform( mG2DTransformHelper.mUserToReferenceTransform );
        resultTransform.concatenate( transform );
        mG2DTransformHelper.setTransform( resultTransform );
    }

    public void setUnits( double xUnitAlt, double yUnitAlt ) throws IOException {
        AffineTransform resultTransform = new AffineTransform( mG2DTransformHelper.mUserToReferenceTransform );
        // Each factor divides the wanted unit by the length of the current x or y axis vector, so
        // one user unit ends up that long. With a current x scale of 2, no shear and xUnitAlt 0.5,
        // sx is 0.25 and the resulting x scale is 0.5.
        double sx = xUnitAlt / Point2D.distance( 0, 0, resultTransform.getScaleX(), resultTransform.getShearY() );
        double sy = yUnitAlt / Point2D.distance( 0, 0, resultTransform.getShearX(), resultTransform.getScaleY() );
        resultTransform.scale( sx, sy );
        mG2DTransformHelper.setTransform( resultTransform );
    }

    @Override
    public void pushTransform() throws IOException {
        // A copy is pushed so that later transform changes cannot alter the saved state.
        mUserToReferenceTransformStack.push( new AffineTransform( mG2DTransformHelper.mUserToReferenceTransform ) );
    }

    @Override
    public void popTransform() throws IOException {
        // A pop without a matching earlier push fails here instead of leaving the transform
        // unchanged.
        if ( mUserToReferenceTransformStack.isEmpty() )
            throw new IllegalStateException( "Transform stack must not be empty at this moment." );

        mG2DTransformHelper.setTransform( mUserToReferenceTransformStack.pop() );
    }

    @Override
    public void setClipRect( Rectangle2D clipRect ) throws IOException {
        mG2DTransformHelper.setClipRect( clipRect );
    }

    public void draw( Shape path, Color color, BasicStroke stroke ) throws IOException {
        // Returns before touching the Graphics2D, so color and stroke stay as they were when
        // nothing is drawn.
        if ( !mG2DTransformHelper.isStrokePotentiallyVisible( path, stroke ) )
            return;

        mG2DTransformHelper.setG2DTransformMode( G2DTransformHelper.G2DTransformMode.USER );
        // Color and stroke are set on the shared Graphics2D and remain in effect after this call.
        mG2DTransformHelper.mG2D.setColor( color );
        mG2DTransformHelper.mG2D.setStroke( stroke );
        mG2DTransformHelper.mG2D.draw( path );
    }

    public void fill( Shape path, Paint paint ) throws IOException {
        if ( !mG2DTransformHelper.isFillPotentiallyVisible( path ) )
            return;

        mG2DTransformHelper.setG2DTransformMode( G2DTransformHelper.G2DTransformMode.USER );
        mG2DTransformHelper.mG2D.setPaint( paint );
        mG2DTransformHelper.mG2D.fill( path );
    }

    public void drawGlyphVector( List<AFPPositionedGlyph> glyphVector, Color color ) throws IOException {
        // We always have to clip the parts of the glyph vector that are not even potentially in the visible clip rect.
        // This is because in subsequent steps there is never checked if something is in or out visible clip rect.
        Rectangle2D finalClipRectInUser = mG2DTransformHelper.needFinalClipRectInUser();
        // Keeps glyphs whose bounding box only touches the clip, so partly visible glyphs are
        // still painted whole.
        List<AFPPositionedGlyph> clippedGlyphVector = new ArrayList<>();
        for ( AFPPositionedGlyph glyph : glyphVector ) {
            Rectangle2D bounds = glyph.getBounds2D();
            if ( bounds.intersects( finalClipRectInUser ) )
                clippedGlyphVector.add( glyph );
        }

        // The text path runs in addition to the image or shape path below, so with the text flag
        // set the glyphs are still painted visibly.
        if ( ( mFlags & FLAG_CONVERT_GLYPH_VECTORS_TO_TEXT ) != 0 )
            doTryDrawGlyphVectorAsText( clippedGlyphVector, color );

        if ( ( mFlags & FLAG_CONVERT_GLYPH_VECTORS_TO_IMAGES ) != 0 )
            doDrawGlyphVectorAsImagesOptimized( clippedGlyphVector, color );
        else
            doDrawGlyphVectorAsShapes( clippedGlyphVector, color );
    }

    /**
     * The glyphs are converted to an AWT glyph vector per font and filled as text
     * through the G2D extension in the specified color.
     */
    private void doTryDrawGlyphVectorAsText( List<AFPPositionedGlyph> glyphVector, Color color ) throws IOException {
        // Does nothing for an empty run or when no extension, and therefore no builder, is
        // available.
        if ( glyphVector.isEmpty() || mAWTGlyphVectorBuilder == null )
            return;

        // One AWT glyph vector is built per font in the run; the builder may return null for a
        // font, and that font's glyphs are then not output as text.
        Set<AFPPaintFont> afpFonts = AFPGlyphVectorUtil.getFonts( glyphVector );
        for ( AFPPaintFont afpFont : afpFonts ) {
            GlyphVector awtGlyphVector = mAWTGlyphVectorBuilder.extractAWTGlyphVector( glyphVector, afpFont );
            if ( awtGlyphVector == null )
                continue;

            mG2DTransformHelper.setG2DTransformMode( G2DTransformHelper.G2DTransformMode.USER );
            mG2DTransformHelper.mG2D.setColor( color );
            mAFPImageG2DExtension.fillGlyphVector( awtGlyphVector );
        }
    }

    /**
     * All glyph vectors are converted to images.
     * Whitespace glyphs are skipped, and consecutive glyphs belonging to a word are folded into one image;
     * a new image is started when the gap to the previous glyph's escapement point reaches the character size.
     */
    private void doDrawGlyphVectorAsImagesOptimized( List<AFPPositionedGlyph> glyphVector, Color color ) throws IOException {
        // These points are reused on every iteration; the last reference and escapement points
        // start at the origin, and the word starts empty.
        Point2D lastReferencePoint = new Point2D.Double();
        Point2D lastEscapementPoint = new Point2D.Double();
        Point2D incrementFromReference = new Point2D.Double();
        Point2D incrementFromEscapement = new Point2D.Double();

        double lastCharacterSize = 0;
        List<AFPPositionedGlyph> wordGlyphVector = new ArrayList<>();
        String lastCharacterGID = null;
        for ( AFPPositionedGlyph glyph : glyphVector ) {
            // The absolute determinant is the area scale of the glyph transform; its square root
            // below serves as character size, so a 12 by 12 scale gives 144 and a size of 12.
            double transformDeterminantAbs = Math.abs( glyph.mTransform.getDeterminant() );
            CharacterGIDRegistry.CharacterGIDEntry characterGIDEntry =
                            CharacterGIDRegistry.INSTANCE.getEntryByCharacterGID( glyph.mCharacterGID );
            // Whitespace is skipped without updating the last-glyph state, so the next gap is
            // measured from the last non-whitespace glyph.
            if ( Character.isWhitespace( characterGIDEntry.mUnicodeCodePoint ) ) {
                continue;
            }

            incrementFromReference.setLocation( glyph.mReferencePoint.getX() - lastReferencePoint.getX(),
                            glyph.mReferencePoint.getY() - lastReferencePoint.getY() );
            incrementFromEscapement.setLocation( glyph.mReferencePoint.getX() - lastEscapementPoint.getX(),
                            glyph.mReferencePoint.getY() - lastEscapementPoint.getY() );

            // This branch is taken for a glyph that moved away from the previous reference point
            // while a word is open. Otherwise, which covers the first glyph or one at the same
            // spot, the glyph is added only if its GID differs from the last, so a glyph repeated
            // at the same spot is dropped.
            if ( !wordGlyphVector.isEmpty() && !( AFPVectorUtil.norm( incrementFromReference ) < TOLERANCE ) ) {
                double adjustment = AFPVectorUtil.norm( incrementFromEscapement );
                // With a last size of 10 and the previous escapement at (100,0), a glyph at
                // (112,0) gives 12 and flushes the word before starting a new one. A glyph at
                // (103,0) gives 3 and joins the current word.
                if ( adjustment >= GLYPH_VECTOR_FLUSH_THRESHOLD * lastCharacterSize ) {
                    doDrawGlyphVectorAsImage( wordGlyphVector, color );
                    wordGlyphVector = new ArrayList<>();
                }

                wordGlyphVector.add( glyph );
            }
            else if ( !Objects.equals( glyph.mCharacterGID, lastCharacterGID ) ) {
                wordGlyphVector.add( glyph );
            }

            // Records this glyph as the reference for the gap and overlap tests of the next
            // non-whitespace glyph.
            lastReferencePoint.setLocation( glyph.mReferencePoint );
            lastEscapementPoint.setLocation( glyph.mEscapementPoint );
            lastCharacterSize = Math.sqrt( transformDeterminantAbs );
            lastCharacterGID = glyph.mCharacterGID;
        }

        // Flushes the last word; an empty list, for example when every glyph was whitespace, is
        // ignored by the callee.
        doDrawGlyphVectorAsImage( wordGlyphVector, color );
    }

    private void doDrawGlyphVectorAsImage( List<AFPPositionedGlyph> glyphVector, Color color ) throws IOException {
        if ( glyphVector.isEmpty() )
            return;

        // All glyphs of one word are merged into a single shape, so each word costs one image
        // fallback instead of one per glyph.
        Shape shape = AFPGlyphVectorUtil.toShape( glyphVector );
        mG2DTransformHelper.fillViaImageFallback( shape, color, G2DTransformHelper.G2DDrawImageHandler.DEFAULT );
    }

    /**
     * All glyph vectors are converted to a shape, then filled in color.
     */
    private void doDrawGlyphVectorAsShapes( List<AFPPositionedGlyph> glyphVector, Color color ) throws IOException {
        if ( glyphVector.isEmpty() )
            return;

        mG2DTransformHelper.setG2DTransformMode( G2DTransformHelper.G2DTransformMode.USER );
        mG2DTransformHelper.mG2D.setColor( color );
        mG2DTransformHelper.mG2D.fill( AFPGlyphVectorUtil.toShape( glyphVector ) );
    }

    public void drawImage( BufferedImage image, AffineTransform imageTransform ) throws IOException {
        // The image's pixel rectangle starting at (0,0) is mapped through its transform, and the
        // bounding box of the result is tested for visibility in user space.
        Rectangle2D bounds = new Rectangle( image.getWidth(), image.getHeight() );
        bounds = imageTransform.createTransformedShape( bounds ).getBounds2D();
        if ( !mG2DTransformHelper.isFillPotentiallyVisible( bounds ) )
            return;

        mG2DTransformHelper.setG2DTransformMode( G2DTransformHelper.G2DTransformMode.USER );
        mG2DTransformHelper.mG2D.drawRenderedImage( image, imageTransform );
    }

    public void drawBarCode( AFPPaintBarCode barCode ) throws IOException {
    }

    @Override
    public void bypassToG2D( AFPBoxPainterG2DAction action, Rectangle2D boundingBox ) throws IOException {
        // User mode is set first so the action draws in the current user coordinates.
        mG2DTransformHelper.setG2DTransformMode( G2DTransformHelper.G2DTransformMode.USER );
        action.paintTo( mG2DTransformHelper.mG2D );
    }

    public void begin( StructuredFieldAccessor obtainStructureAccessor ) throws IOException {
    }

    public void end() throws IOException {
    }

    public void reportError( Throwable exception ) {
        // With a null consumer, reported errors are silently dropped.
        if (mErrorConsumer != null)
            mErrorConsumer.accept(exception);
    }
}
