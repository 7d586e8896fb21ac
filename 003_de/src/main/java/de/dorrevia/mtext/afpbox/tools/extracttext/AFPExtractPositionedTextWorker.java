package de.dorrevia.mtext.afpbox.tools.extracttext;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.foca.codepage.CharacterGIDRegistry;
import de.dorrevia.mtext.afpbox.internal.math.AFPVectorUtil;
import de.dorrevia.mtext.afpbox.layout.AFPBoxTransformHandler;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.obj.AFPBoxObjectLayer;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.paint.PaintPageSFHandler;
import de.dorrevia.mtext.afpbox.paint.PaintResourceGroupSFHandler;
import de.dorrevia.mtext.afpbox.paint.bcoca.AFPPaintBarCode;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPGlyphVectorUtil;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPPositionedGlyph;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginNamedPageGroup;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummary;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummaryPageBuilder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * <p>
 * The {@code AFPExtractPositionedTextWorker} extracts a character, its position and its rotation
 * from an AFP file. It will try to keep the characters in order, but that depends on the structure
 * of the AFP file.
 * </p>
 * <p>
 * The extracted characters are passed to the handler, which is also notified about spaces and line
 * breaks.
 * </p>
 * <p>
 * The extractor can handle four angles: 0, 90, 180, 270.
 * </p>
 */
public class AFPExtractPositionedTextWorker
    {

    public final static int DEFAULT_PAINT_CONTEXT_FLAGS = 15;

    /**
     * Tolerance to compare two positions using cross product of two (normalized) directions.
     */
    private static final double TOLERANCE_POSITION = 1E-6;

    // ------------------------------------------------------------------------

    private final AFPExtractPositionedTextConfig mConfig;

    private final AFPProcessor mProcessor;

    private final AFPPaintContext mContext;

    private final AFPExtractPositionedTextHandler mHandler;

    private final AFPSummaryPageBuilder mSummaryPageBuilder;

    // ------------------------------------------------------------------------

    /**
     * Creates a {@code AFPExtractPositionedTextWorker}.
     * 
     * @param in The input stream from where to read the AFP file.
     * @param context The context used for the extraction process.
     * @param config A configuration that controls the extraction process.
     * @param handler The handler which receives the positioned characters.
     */
    public AFPExtractPositionedTextWorker(InputStream in, AFPPaintContext context, AFPExtractPositionedTextConfig config,
            AFPExtractPositionedTextHandler handler) throws IOException
        {
        this(AFPBoxObjectLayer.newAFPProcessor(in), context, config, handler);
        }

    /**
     * Creates a {@code AFPExtractPositionedTextWorker}.
     * 
     * @param processor A processor that reads the AFP file.
     * @param context The context used for the extraction process.
     * @param config A configuration that controls the extraction process.
     * @param handler The handler which receives the positioned characters.
     */
    public AFPExtractPositionedTextWorker(AFPProcessor processor, AFPPaintContext context,
            AFPExtractPositionedTextConfig config, AFPExtractPositionedTextHandler handler) throws IOException
        {
        mProcessor = processor;
        mContext = context;
        mConfig = config;
        mHandler = handler;

        // One summary page builder serves the whole run, so resource groups and medium maps seen
        // earlier are still known when later pages are summarized.
        mSummaryPageBuilder = new AFPSummaryPageBuilder();
        }

    // ------------------------------------------------------------------------

    /**
     * Runs the worker.
     */
    public void run() throws IOException
        {
        // A single handler instance receives every structured field, so its document flag and the
        // summary builder state carry across the whole file.
        mProcessor.processAll(new AFPExtractPositionedTextSFHandler());
        }

    // ========================================================================

    /**
     * {@code AFPExtractPositionedTextSFHandler} processes structured fields of AFP files and extract
     * the characters from the paint operations.
     */
    private final class AFPExtractPositionedTextSFHandler implements AFPProcessor.StructuredFieldHandler
        {
        /**
         * Structured fields other than resource groups are ignored until a {@code BDT} has been
         * read.
         */
        private boolean mIsDocument = false;

        // ------------------------------------------------------------------------

        @Override
        public void onStructuredField(int typeID, AFPProcessor processor) throws IOException
            {
            // Resource groups go to the shared context and summary builder whether or not a BDT
            // has been seen, so resources that come before the document are registered too.
            if(typeID == 13871302) // BRG
                {
                processor.processObject(new PaintResourceGroupSFHandler(mContext, mSummaryPageBuilder));
                }
            else if(typeID == 13871272) // BDT
                {
                mIsDocument = true;
                }
            else
                {
                // Before a BDT, every field other than BRG is dropped, including pages and medium
                // maps.
                if(mIsDocument == false)
                    return;

                // Medium maps reach the summary builder in file order, so a page can only use the
                // maps that came before it.
                if(typeID == 13871308) // BMM
                    {
                    mSummaryPageBuilder.inlineMediumMap(processor);
                    }
                else if(typeID == 13872076) // IMM
                    {
                    mSummaryPageBuilder.invokeMediumMap(processor);
                    }
                else if(typeID == 13871277) // BNG
                    {
                    handleBeginNamedPageGroup(processor);
                    }
                else if(typeID == 13871533) // ENG
                    {
                    handleEndNamedPageGroup(processor);
                    }
                if(typeID == 13871279) // BPG
                    {
                    handlePage(processor);
                    }
                }
            }

        private void handleBeginNamedPageGroup(AFPProcessor processor) throws IOException
            {
            BeginNamedPageGroup beginNamedPageGroup = new BeginNamedPageGroup(processor);
            // The group name reaches the handler before any page of the group, so begin and end
            // calls wrap the pages between them.
            mHandler.beginNamedPageGroup(beginNamedPageGroup.mName);
            }

        private void handleEndNamedPageGroup(AFPProcessor processor) throws IOException
            {
            mHandler.endNamedPageGroup();
            }

        /**
         * Builds the page DOM, reports beginPage, paints the page through a text-extracting
         * painter, then reports endPage. A new painter per page means duplicate filtering and
         * last-position state start empty on each page, so no space or line break is ever derived
         * across a page boundary.
         */
        private void handlePage(AFPProcessor processor) throws IOException
            {
            // ... generate DOM (Document Object Model) for the page content.

            AFPObjectNode pageDOM = AFPBoxDOMLayer.buildDOM(processor);
            mHandler.beginPage(pageDOM.getName());

            // ... then create a summary for the page which is used during the paint process

            AFPSummary.AFPSummaryPage summaryPage = mSummaryPageBuilder.buildPage(pageDOM);

            // ... create a painter
            // ... extract text from painter operations

            AFPPaintContext childContext = new AFPPaintContext(mContext);
            AFPExtractPositionedTextPainter painter = new AFPExtractPositionedTextPainter();

            // Glyphs reach the handler during this call, so every glyph of the page is reported
            // before endPage.
            pageDOM.newAFPProcessor().processObject(new PaintPageSFHandler(painter, childContext, summaryPage));
            mHandler.endPage();
            }

        @Override
        public void close() throws IOException
            {
            // This callback is the only place the handler is closed.
            mHandler.close();
            }
        }

    // ========================================================================

    /**
     * Extracts characters and their positions from paint operations.
     */
    private final class AFPExtractPositionedTextPainter implements AFPBoxPainter
        {
        /**
         * This mProcessor is the painter's own field and hides the worker's AFP processor of the
         * same name.
         */
        private AFPExtractPositionedTextPainter()
            {
            mProcessor = new AFPExtractPositionedTextProcessor();
            }

        // ------------------------------------------------------------------------

        /**
         * The transform used to calculate the world coordinates from local coordinates in paint
         * operations.
         */
        private AffineTransform mTransform = new AffineTransform();

        /**
         * The function handler which handles the transformation.
         * <p>
         * The transform handler is also used to handle the transform stack.
         * </p>
         */
        private AFPBoxTransformHandler mTransformHandler = new AFPBoxTransformHandler.ApplyToTransform(mTransform);

        /**
         * The current clip rectangle in world coordinates.
         */
        private Rectangle2D mClipRect = makeDefaultClipRect();

        /**
         * This state is per painter, and so per page: the duplicate filter and the spacing and
         * line state.
         */
        private AFPExtractPositionedTextProcessor mProcessor;

        // ------------------------------------------------------------------------
        //

        @Override
        public void setTransform(AffineTransform transform) throws IOException
            {
            // The transform handler was built around mTransform, which the clip and glyph code
            // read directly. Assigning a new object to that field would detach it from the
            // handler.
            mTransformHandler.setTransform(transform);
            }

        @Override
        public void concatenateTransform(AffineTransform transform) throws IOException
            {
            mTransformHandler.concatenateTransform(transform);
            }

        @Override
        public void setUnits(double unitX, double unitY) throws IOException
            {
            mTransformHandler.setUnits(unitX, unitY);
            }

        @Override
        public void pushTransform() throws IOException
            {
            mTransformHandler.pushTransform();
            }

        @Override
        public void popTransform() throws IOException
            {
            mTransformHandler.popTransform();
            }

        @Override
        public void setClipRect(Rectangle2D clipRect) throws IOException
            {
            // A null clip falls back to a copy of the configured clip, or to no clip when none is
            // configured.
            if(clipRect == null)
                {
                mClipRect = makeDefaultClipRect();
                return;
                }

            // The clip is mapped to world coordinates and replaced by its axis-aligned bounds, so
            // a rotated clip admits everything inside that box.
            mClipRect = mTransform.createTransformedShape(clipRect).getBounds2D();

            if(mConfig.mClipRect != null)
                {
                // The configured clip stays an outer limit: text outside it is dropped even when
                // the page clip is larger. The result is written into mClipRect. If the two do not
                // overlap, the result is empty and contains is false for every point.
                Rectangle2D.intersect(mClipRect, mConfig.mClipRect, mClipRect);
                }
            }

        private Rectangle2D makeDefaultClipRect()
            {
            // This is a copy, so the painter never shares the config's rectangle object.
            return mConfig.mClipRect != null ? (Rectangle2D)mConfig.mClipRect.clone() : null;
            }

        /**
         * Only glyphs carry text; lines, fills, images and bar codes are ignored.
         */
        @Override
        public void draw(Shape path, Color color, BasicStroke stroke) throws IOException
            {
            }

        @Override
        public void fill(Shape path, Paint paint) throws IOException
            {
            }

        /**
         * Draws a sequence of glyphs.
         * <p>
         * This applies the drawing transform (i.e. {@code mTransform}) to the positions and
         * transforms of the glyphs.
         * </p>
         * <p>
         * White space characters are skipped.
         * </p>
         * <p>
         * If the character is not inside the clip rectangle (if present), it will be ignored.
         * </p>
         */
        @Override
        public void drawGlyphVector(List<AFPPositionedGlyph> glyphVector, Color color) throws IOException
            {
            // After this call, glyph points and transforms are in world coordinates, the same
            // space as the clip rectangle.
            AFPGlyphVectorUtil.applyTransform(glyphVector, mTransform);

            for(AFPPositionedGlyph glyph : glyphVector)
                {
                CharacterGIDRegistry.CharacterGIDEntry characterGIDEntry = CharacterGIDRegistry.INSTANCE
                        .getEntryByCharacterGID(glyph.mCharacterGID);

                // Whitespace glyphs are never passed on; the processor derives spaces from the
                // gaps between visible glyphs instead.
                if(Character.isWhitespace(characterGIDEntry.mUnicodeCodePoint))
                    // ... skip white space characters.
                    continue;

                // Clipped glyphs are dropped before the duplicate filter, so they also have no
                // effect on spacing or line breaks.
                if(isCharacterIntersectingClipRect(glyph) == false)
                    continue;

                // ... AFP files may contain the same character multiple times. The processor
                // will try to filter these out.
                mProcessor.handleGlyph(glyph);
                }
            }

        /**
         * Tests if the center of the character (or more precisely square between glyph drawing
         * system points (0, 0) and (1, 1) has a position inside the clip rectangle.
         */
        private boolean isCharacterIntersectingClipRect(AFPPositionedGlyph glyph)
            {
            // Without a clip rectangle every glyph is kept.
            if(mClipRect == null)
                return true;

            // The glyph transform maps the glyph's unit square to world space, so (0.5, 0.5)
            // becomes the cell center. A glyph that is partly outside the clip is kept or dropped
            // by this one point.
            Point2D glyphCenter = new Point2D.Double(0.5, 0.5);
            glyph.mTransform.transform(glyphCenter, glyphCenter);

            return mClipRect.contains(glyphCenter);
            }

        @Override
        public void drawImage(BufferedImage image, AffineTransform transform) throws IOException
            {
            }

        @Override
        public void drawBarCode(AFPPaintBarCode barCode) throws IOException
            {
            }

        @Override
        public void bypassToG2D(AFPBoxPainter.AFPBoxPainterG2DAction action, Rectangle2D boundingBox)
            {
            }

        @Override
        public void begin(StructuredFieldAccessor accessor) throws IOException
            {
            }

        @Override
        public void end() throws IOException
            {
            }

        @Override
        public void reportError(Throwable exception)
            {
            }
        }

    // ========================================================================

    /**
     * Basic algorithmic logic for extracting positioned characters and extract the
     * {@code space} and {@code newLine} operations.
     */
    private final class AFPExtractPositionedTextProcessor
        {
        /**
         * This is only the initial capacity; the set grows beyond it.
         */
        private final static int DEFAULT_CLEANUP_MAP_CAPACITY = 16 * 1024;

        private AFPRotation mLastInlineRotation = null;
        private Point2D mLastReferencePoint = null;
        private Point2D mLastEscapementPoint = null;
        /**
         * Zero until the first glyph that has a direction; glyphs without a direction also store
         * zero.
         */
        private double mLastCharacterWidth = 0.0;

        /**
         * Set to keep track of characters that were already processed. In an AFP file the same
         * character might be present multiple times on one page.
         */
        private Set<AFPPositionedGlyph> mCleanupRecords = new HashSet<>(DEFAULT_CLEANUP_MAP_CAPACITY);

        // ------------------------------------------------------------------------

        /**
         * Passes the character to the handler, preceded by a rotation change, space or new line
         * notification where needed.
         */
        public void handleGlyph(AFPPositionedGlyph glyph) throws IOException
            {
            // add returns false for a glyph equal to one already handled on this page. Such a
            // repeat is dropped before it can produce a space or line break.
            if(mCleanupRecords.add(glyph) == false)
                return;

            char[] chars = readCharsFromGlyph(glyph);
            Point2D inlineDirection = calculateInlineDirection(glyph);
            double thisCharacterWidth = 0.0;

            // A glyph whose escapement and transform both give a zero direction keeps the previous
            // rotation and gets width 0. Its cross product below is 0, so it counts as the same
            // line, and its dot product is 0, so no space is emitted.
            if(inlineDirection.getX() != 0.0 || inlineDirection.getY() != 0.0)
                {
                // Throws IllegalStateException for a direction that is not a multiple of 90
                // degrees, which ends the run.
                AFPRotation inlineRotation = calculateRotation(inlineDirection);
                thisCharacterWidth = getCharacterWidth(glyph, inlineDirection);

                if(Objects.equals(mLastInlineRotation, inlineRotation) == false)
                    {
                    // A rotation change clears the last points, so no space or newline is computed
                    // across rotations. The first glyph of each page always gets here, because
                    // mLastInlineRotation starts as null.
                    mHandler.setTextRotation(inlineRotation);
                    mLastInlineRotation = inlineRotation;
                    mLastReferencePoint = null;
                    mLastEscapementPoint = null;
                    }
                }

            // Null for the first glyph of a page or after a rotation change; that glyph is
            // reported with nothing before it.
            Point2D incrementFromReference = mLastReferencePoint != null //
                    ? new Point2D.Double(
                            glyph.mReferencePoint.getX() - mLastReferencePoint.getX(),
                            glyph.mReferencePoint.getY() - mLastReferencePoint.getY()) : null;

            if(incrementFromReference != null)
                {
                // mLastEscapementPoint is always set together with mLastReferencePoint, so it is
                // present whenever incrementFromReference is.
                Point2D incrementFromEscapement = new Point2D.Double(
                        glyph.mReferencePoint.getX() - mLastEscapementPoint.getX(),
                        glyph.mReferencePoint.getY() - mLastEscapementPoint.getY());

                // With a unit direction, the cross product is the perpendicular offset from the
                // previous glyph's baseline in world units. Any offset of 1E-6 or more starts a
                // new line, including a jump back up. A move backwards along the same baseline
                // stays on the line.
                if(Math.abs(AFPVectorUtil.cross(incrementFromReference, inlineDirection)) < TOLERANCE_POSITION)
                    {
                    //
                    // we are on the same line
                    //

                    double adjustmentInline = AFPVectorUtil.dot(incrementFromEscapement, inlineDirection);
                    // The gap runs from the previous glyph's escapement point to this reference
                    // point. Example: with threshold 0.27 and widths 10 and 12, the average is 11,
                    // so a gap above 2.97 emits a space. A negative gap from overlapping glyphs
                    // never does.
                    double avgCharacterWidth = 0.5 * (mLastCharacterWidth + thisCharacterWidth);

                    if(adjustmentInline > mConfig.mSpaceThreshold * avgCharacterWidth)
                        mHandler.space();
                    }
                else
                    {
                    //
                    // this character must be on a new line
                    //

                    mHandler.newLine();
                    }
                }

            // Points are stored only after the glyph is reported, so the next glyph is compared
            // against this one.
            mHandler.glyph(chars, glyph);
            mLastReferencePoint = glyph.mReferencePoint;
            mLastEscapementPoint = glyph.mEscapementPoint;
            mLastCharacterWidth = thisCharacterWidth;
            }

        /**
         * Maps a normalized direction vector to one of the four supported rotations.
         */
        private AFPRotation calculateRotation(Point2D vector)
            {
            // A component within 1E-6 of zero counts as zero, so small rounding errors still map
            // to an axis. A zero vector would give ROTATION_0, but handleGlyph never passes one.
            if(Math.abs(vector.getY()) < TOLERANCE_POSITION)
                {
                //
                // check if horizontal and find out which direction
                // (0 or 180)
                //

                if(vector.getX() >= 0.0)
                    return AFPRotation.ROTATION_0;
                //
                return AFPRotation.ROTATION_180;
                }

            //
            // check if vertical and find out which direction (90 or
            // 270)
            //

            if(Math.abs(vector.getX()) < TOLERANCE_POSITION)
                {
                if(vector.getY() >= 0.0)
                    return AFPRotation.ROTATION_90;
                //
                return AFPRotation.ROTATION_270;
                }

            //
            // The only possibility left is that the angles is not a multiple of
            // 90, so that reading the texts make no sense, for this reason we
            // have an exception here.
            //

            throw new IllegalStateException("Only multiples of 90 degrees are allowed for text rotation.");
            }

        private char[] readCharsFromGlyph(AFPPositionedGlyph glyph)
            {
            CharacterGIDRegistry.CharacterGIDEntry characterGIDEntry = CharacterGIDRegistry.INSTANCE
                    .getEntryByCharacterGID(glyph.mCharacterGID);

            // ...normalize the result, otherwise we will
            // later get a ligature like "fi" as one character instead of
            // two separate characters.

            String tmp = new String(Character.toChars(characterGIDEntry.mUnicodeCodePoint));

            // NFKC can turn one code point into several chars, and toChars already gives two chars
            // outside the BMP. Callers therefore get arrays of any length.
            tmp = Normalizer.normalize(tmp, Normalizer.Form.NFKC);

            return tmp.toCharArray();
            }

        /**
         * Estimates the width of the character in the inline direction. It returns the larger value
         * of the b-space and the escapement width. The escapement width is the width in the inline
         * direction between the positions before and after the character. The b-space width is the
         * width in the inline direction between left and right boundary of the character bounding
         * rectangle.
         * 
         * @param glyph The glyph that is being processed.
         */
        private double getCharacterWidth(AFPPositionedGlyph glyph, Point2D inlineDirection) throws AFPException
            {
            // Taking the larger value keeps the width useful when one measure is zero, such as a
            // glyph whose escapement equals its reference point.
            return Math.max(getCharacterBSpace(glyph, inlineDirection), getCharacterAdvance(glyph, inlineDirection));
            }

        /**
         * Estimates the b-space width of a character, i.e. the projection the character bounding
         * rectangle in the inline direction. The size of the glyph in the drawing coordinate system
         * is [0..1] x [0..1]. The transform present in the glyph can be used to project the glyph
         * to world space (w). The inline dimension will be the maximum out of the vector with
         * components (w(1, 0) - w(0,0)) and the vector (w(0, 1) - w(0, 0)) where w(x, y) is the
         * vector (x * transform[0] + y * transform[2], x * transform[1] + y * transform[3]).
         * 
         * @param glyph The glyph that is being processed.
         */
        private double getCharacterBSpace(AFPPositionedGlyph glyph, Point2D inlineDirection) throws AFPException
            {
            // These are the projections of the glyph's unit x and y edges onto the inline
            // direction. Example: a pure scale of 10 with direction (1, 0) gives 10 and 0, so the
            // b-space is 10.
            double widthProjection = Math
                    .abs(inlineDirection.getX() * glyph.mTransform.getScaleX()
                            + inlineDirection.getY() * glyph.mTransform.getShearY());

            double heightProjection = Math
                    .abs(inlineDirection.getX() * glyph.mTransform.getShearX()
                            + inlineDirection.getY() * glyph.mTransform.getScaleY());

            return Math.max(widthProjection, heightProjection);
            }

        /**
         * Estimates the escapement width of a character, i.e. the projection of the vector between
         * its position before and after the character is rendered.
         * 
         * @param glyph The glyph that is being processed.
         */
        private double getCharacterAdvance(AFPPositionedGlyph glyph, Point2D inlineDirection) throws AFPException
            {
            Point2D advance = new Point2D.Double(glyph.mEscapementPoint.getX() - glyph.mReferencePoint.getX(),
                    glyph.mEscapementPoint.getY() - glyph.mReferencePoint.getY());

            // The absolute value keeps the width positive when the escapement runs against the
            // inline direction.
            return Math.abs(inlineDirection.getX() * advance.getX() + inlineDirection.getY() * advance.getY());
            }

        /**
         * Finds out the direction vector from glyph reference point to glyph escapement point
         * (normalized and in world coordinates).
         */
        private Point2D calculateInlineDirection(AFPPositionedGlyph glyph)
            {
            Point2D direction = new Point2D.Double(glyph.mEscapementPoint.getX() - glyph.mReferencePoint.getX(),
                    glyph.mEscapementPoint.getY() - glyph.mReferencePoint.getY());

            // A zero-length escapement, not only an absent one, takes this fallback.
            if(direction.getX() == 0.0 && direction.getY() == 0.0)
                // ... for "missing" escapement points we will use
                // transform[0], transform[1].
                direction = new Point2D.Double(glyph.mTransform.getScaleX(), glyph.mTransform.getShearY());

            double norm = AFPVectorUtil.norm(direction);

            // If the fallback is zero as well, the zero vector is returned as is, and handleGlyph
            // tests for it.
            if(norm > 0.0)
                {
                double invNorm = 1.0 / norm;
                direction.setLocation(direction.getX() * invNorm, direction.getY() * invNorm);
                }

            return direction;
            }
        }

    // ========================================================================

    /**
     * The configuration of the extracted text worker who controls the text extraction process.
     */
    static public final class AFPExtractPositionedTextConfig
        {
        /**
         * The clip rectangle in world coordinates - the default being {@code null} - meaning that
         * the worker does include text in any part of the page.
         */
        public Rectangle2D mClipRect = null;

        /**
         * The threshold when to insert a space character.
         * 
         * @see AFPExtractTextWorker.AFPExtractTextConfig#mSpaceThreshold
         */
        public double mSpaceThreshold = 0.27;
        }
    }
