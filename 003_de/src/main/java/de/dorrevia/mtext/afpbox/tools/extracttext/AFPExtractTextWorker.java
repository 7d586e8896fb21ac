package de.dorrevia.mtext.afpbox.tools.extracttext;

import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPPositionedGlyph;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The {@code AFPExtractTextWorker} extracts text from an AFP file. It will try to keep the text in
 * order, but that depends on the structure of the AFP file.
 * <p>
 * The extractor can handle four angles: 0, 90, 180, 270.
 * </p>
 */
public final class AFPExtractTextWorker
    {
    /**
     * The paint context flags used by the extract text worker.
     */
    public final static int DEFAULT_PAINT_CONTEXT_FLAGS = 15;

    // ------------------------------------------------------------------------

    /**
     * The configuration of the extracted text worker who controls the text extraction process.
     */
    static public final class AFPExtractTextConfig
        {
        /**
         * The clip rectangle in world coordinates. It must be set; the worker rejects the default
         * {@code null}.
         */
        public Rectangle2D mClipRect = null;

        /**
         * The rotation of the text that is extracted. Text in any other rotation is ignored.
         */
        public AFPRotation mInlineRotation = AFPRotation.ROTATION_0;

        /**
         * The threshold when to insert a space character. It will be compared with the difference
         * between the escapement point of a character and the reference point of the next
         * character, projected to the inline direction.
         * <p>
         * If the difference is larger than
         * {@code mSpaceThreshold * 0.5 * (width0 + width1)} where {@code width0} belongs to the
         * first character and {@code width1} belongs to the second character, then a space will be
         * generated in the text sequence. The width of a character is the larger value of its
         * b-space and its escapement.
         * </p>
         * <p>
         * The b-space is the projection of the glyph bounding rectangle to the inline direction.
         * </p>
         * <p>
         * The escapement is the projection of the characters position difference to the inline
         * direction.
         * </p>
         */
        public double mSpaceThreshold = 0.27;
        }

    // ------------------------------------------------------------------------

    private final AFPExtractTextConfig mConfig;

    /**
     * The stream is only read once run hands it to the positioned-text worker.
     */
    private final InputStream mIn;

    private final AFPPaintContext mContext;

    private final AFPExtractTextHandler mHandler;

    // ------------------------------------------------------------------------

    /**
     * Creates a {@code AFPExtractTextWorker}.
     * 
     * @param in The input stream from where to read the AFP file.
     * @param context The context used for the extraction process.
     * @param config A configuration that controls the extraction process.
     * @param handler The handler which receives text lines.
     */
    public AFPExtractTextWorker(InputStream in, AFPPaintContext context, AFPExtractTextConfig config,
            AFPExtractTextHandler handler) throws IOException
        {
        mIn = in;
        mContext = context;
        mConfig = config;
        mHandler = handler;

        // A clip rectangle is required here, although the positioned-text worker also runs without
        // one.
        if(mConfig.mClipRect == null)
            throw new AFPAssortedException("Invalid extract text config: Missing clip rectangle.");

        if(mConfig.mInlineRotation == null)
            throw new AFPAssortedException("Invalid extract text config: Missing inline rotation.");
        }

    // ------------------------------------------------------------------------

    /**
     * Runs the worker.
     */
    public void run() throws IOException
        {
        AFPExtractPositionedTextWorker.AFPExtractPositionedTextConfig extractPositionedTextConfig = new AFPExtractPositionedTextWorker.AFPExtractPositionedTextConfig();

        // The same rectangle object is passed on; the painter only reads it or clones it.
        extractPositionedTextConfig.mClipRect = mConfig.mClipRect;
        extractPositionedTextConfig.mSpaceThreshold = mConfig.mSpaceThreshold;

        // This adapter collects glyphs into lines and drops those not in mConfig.mInlineRotation.
        AFPExtractPositionedTextHandler extractPositionedTextHandler = new AFPExtractTextExtractPositionedTextHandler();

        AFPExtractPositionedTextWorker extractPositionedTextWorker = new AFPExtractPositionedTextWorker(mIn, mContext,
                extractPositionedTextConfig, extractPositionedTextHandler);

        extractPositionedTextWorker.run();
        }

    // ========================================================================

    /**
     * The {@link AFPExtractPositionedTextHandler} used for converting positioned characters to
     * text.
     */
    private final class AFPExtractTextExtractPositionedTextHandler implements AFPExtractPositionedTextHandler
        {
        /**
         * Null until the first setTextRotation. Because the constructor rejects a null configured
         * rotation, glyphs and spaces that arrive before it are dropped.
         */
        private AFPRotation mCurrentInlineRotation = null;

        private AFPExtractTextLinesBuilder mLinesBuilder = new AFPExtractTextLinesBuilder();

        @Override
        public void beginNamedPageGroup(String groupName) throws IOException
            {
            mHandler.beginNamedPageGroup(groupName);
            }

        @Override
        public void endNamedPageGroup() throws IOException
            {
            mHandler.endNamedPageGroup();
            }

        @Override
        public void beginPage(String pageName) throws IOException
            {
            mHandler.beginPage(pageName);
            }

        @Override
        public void endPage() throws IOException
            {
            // Lines are flushed and reset per page, so no line ever spans two pages.
            List<String> lines = mLinesBuilder.getResultAndReset();
            mHandler.text(lines);
            mHandler.endPage();
            }

        @Override
        public void setTextRotation(AFPRotation inlineRotation)
            {
            // Flushing on every rotation change keeps text of different rotations out of one line.
            mLinesBuilder.newLine();
            mCurrentInlineRotation = inlineRotation;
            }

        @Override
        public void glyph(char[] chars, AFPPositionedGlyph glyph) throws IOException
            {
            if(Objects.equals(mCurrentInlineRotation, mConfig.mInlineRotation) == false)
                // ... text in a rotation different than the inline rotation is ignored
                return;

            mLinesBuilder.append(chars);
            }

        @Override
        public void space() throws IOException
            {
            if(Objects.equals(mCurrentInlineRotation, mConfig.mInlineRotation) == false)
                // ... text in a rotation different than the inline rotation is ignored
                return;

            mLinesBuilder.append(' ');
            }

        @Override
        public void newLine() throws IOException
            {
            // Not filtered by rotation: a break from ignored text only flushes the current line,
            // and empty lines are never stored.
            mLinesBuilder.newLine();
            }

        @Override
        public void close() throws IOException
            {
            mHandler.close();
            }
        }

    // ========================================================================

    /**
     * A lines builder that can be used for collecting characters to build lines and to generate a
     * list of lines.
     */
    static final class AFPExtractTextLinesBuilder
        {
        private List<String> mLines = new ArrayList<>();

        private StringBuilder mCurrentLine = new StringBuilder();

        // ------------------------------------------------------------------------

        public void append(char[] chars)
            {
            mCurrentLine.append(chars);
            }

        /**
         * True only when nothing has been collected since the last reset.
         */
        public boolean isEmpty()
            {
            if(mLines.isEmpty() && mCurrentLine.length() == 0)
                return true;

            return false;
            }

        public void append(char c)
            {
            mCurrentLine.append(c);
            }

        public void newLine()
            {
            flushLine();
            }

        public List<String> getResultAndReset()
            {
            flushLine();

            // The old list goes to the caller and a new one is started, so the caller owns the
            // result.
            List<String> result = mLines;

            mLines = new ArrayList<String>();

            return result;
            }

        private void flushLine()
            {
            // Empty lines are never stored, so repeated line breaks do not produce blank lines.
            if(mCurrentLine.length() > 0)
                mLines.add(mCurrentLine.toString());
            mCurrentLine = new StringBuilder();
            }
        }
    }
