/*
 * Buffers text-drawing calls for a line and replays them with corrected positions and word
 * spacing, so that the width the font metrics give for each string matches the width handed to the
 * renderer. Requests and font changes are queued first; font changes queued before a request move
 * into it, and decorations can attach to the latest request. flushPendingRequests splits the queue
 * into chunks of compatible anchors, rewrites the anchors at chunk edges, then corrects and draws
 * each chunk through the painter's delegate methods. mTextWidthDiffRemainder carries the width
 * difference not yet absorbed from one request to the next, across chunks.
 */
package de.dorrevia.mtext.format.render;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.fop.fonts.Font;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFTextWidthAwarePainter.Anchor;
import org.apache.fop.render.intermediate.extensions.Hyperlink;
import org.apache.fop.util.CharUtilities;

/**
 * Maps DrawText-Requests with possible 'target cursor'-Positioning to Print Output.
 *
 */

public class LineMetricsCorrector {

    /**
     * Painter that supplies the current font and structure pointer and receives every replayed
     * call.
     */
    private final CommonPainter mPainter;
    /**
     * Running difference between measured and target width that is not yet absorbed; positive
     * means the text so far is wider than planned, so following LEFT or JUST requests are pushed
     * right by it. Only the LEFT_ALIGN and RIGHT_ALIGN cases zero it, not a flush.
     */
    private int mTextWidthDiffRemainder = 0;
    /**
     * Requests in the order they were added, held until flushPendingRequests draws and clears
     * them.
     */
    private final List<DrawTextRequest> mDrawTextRequests = new ArrayList<DrawTextRequest>();
    /**
     * Font changes recorded since the last request; the next request takes them over, and a flush
     * replays any that are left.
     */
    private List<DrawTextFontInfo> mPendingFontInfos = new ArrayList<DrawTextFontInfo>();

    /**
     * The only request that text decorations can attach to; cleared on flush.
     */
    private DrawTextRequest mLastDrawTextRequest;

    LineMetricsCorrector(CommonPainter painter) {
        this.mPainter = painter;
    }

    /**
     * Cached measurement of one request; building it also adjusts that request's word spacing, so
     * measuring changes what is later drawn.
     */
    class MeasureInfo
    {
        int mRealWidth;
        int mRealWidthToDecSep;
        int mSpacesCount;
        /**
         * Width difference left after the word-spacing adjustment; applyMetricsCorrections moves
         * the text by this amount.
         */
        int mDiff;
        DrawTextRequest mRequest;

        MeasureInfo(int realWidth, int realWidthToDecSep, int spacesCount, DrawTextRequest request) {
            mRealWidth = realWidth;
            mRealWidthToDecSep = realWidthToDecSep;
            mSpacesCount = spacesCount;
            mRequest = request;
            mDiff = computeRealDiff();
        }

        /**
         * Aktuelle Abweichung zwischen berechneter Breite des Strings und an Renderer gesendeter Breite.
         *
         * @return die nach Anpassung des WordSpacing verbleibende Differenz.
         */
        private int computeRealDiff() {

            // Text with zero measured width, e.g. only tabs, yields no correction and leaves the
            // word spacing alone.
            if(mRealWidth == 0)
                return 0;

            // Positive when the font metrics give a wider string than the renderer was told.
            int result = mRealWidth - mRequest.mTextWidth;

            if(mSpacesCount > 0 && mRequest.mTextAnchor != Anchor.DEC) {
                // Bei Dezimaltab wird der 'Rest' linksbündig geschrieben und bei zentrierter Ausrichtung wird er am
                // Stück gesammelt.

                int diff = result;
                if(mRequest.mTextAnchor == Anchor.JUST) {
                    // Bei Justify wird zusätzlich der Remainder auf die Spaces verteilt.
                    diff += mTextWidthDiffRemainder;
                }

                // Each space may shrink to no less than two thirds of its font width; the division
                // is done first, e.g. a space width of 278 gives 278/3 = 92, times 2 = 184.
                int spaceWidth = mRequest.mFont.getCharWidth(' ');
                int minSpace = spaceWidth / 3 * 2;
                long spaceAdjust = Math.round(diff / (double) mSpacesCount);
                // Adjust only if the resulting space stays wider than minSpace, e.g. space width
                // 3000, word spacing 0 and diff 1000 over 4 spaces: 3000 - 250 = 2750 > 2000, so
                // the word spacing becomes -250.
                if(spaceWidth + mRequest.mWordSpacing - spaceAdjust > minSpace) {
                    // Allen Spaces um spaceAdjust verstärken.
                    // adjusted word-spacing = word-spacing + adjust und der Diff Wert wird anteilig kleiner.
                    // Bei 20 Chars, 4 Leerzeichen und -5mpt diff verstärken, d.h., adjust = (negativer) diff / 4
                    mRequest.mWordSpacing -= spaceAdjust;
                    // Leaves 0 for non-JUST anchors; for JUST it leaves minus the remainder folded
                    // into diff, which cancels the remainder once it is added back.
                    result -= diff;
                } else {
                    // Per Leerzeichen maximale Verstärkungsgrenze wird ausgereizt.
                    // Diff wird in der nächsten Runde wieder aufkommen.
                    int minSpaceDiff = spaceWidth - minSpace;
                    // Only the shrink actually applied is subtracted, e.g. space width 3000,
                    // minSpace 2000, word spacing 0, 4 spaces and diff 6000 leave 6000 - 1000 * 4
                    // = 2000, with the word spacing set to -1000.
                    result -= (minSpaceDiff + mRequest.mWordSpacing) * mSpacesCount;
                    mRequest.mWordSpacing = -minSpaceDiff;
                }
            }
            return result;
        }
    }

    /**
     * Arguments of one setFont call, kept so it can be replayed unchanged on the painter; null
     * fields are passed on as null.
     */
    static class DrawTextFontInfo
    {
        String mFontFamily = null;
        String mFontStyle = null;
        Integer mFontWeight = null;
        String mFontVariant = null;
        Integer mFontSize = null;
        Color mFontColor = null;

        public DrawTextFontInfo(String fontFamily, String fontStyle, Integer fontWeight, String fontVariant, Integer fontSize, Color fontColor) {
            mFontFamily = fontFamily;
            mFontStyle = fontStyle;
            mFontWeight = fontWeight;
            mFontVariant = fontVariant;
            mFontSize = fontSize;
            mFontColor = fontColor;
        }

        public DrawTextFontInfo() {
        }
    }

    /**
     * One fill-rectangle call tied to a request and drawn after its text.
     */
    static class TextDecorationRequest
    {
        Paint mFill;
        Rectangle mRectangle;

        public TextDecorationRequest(Rectangle rect, Paint fill) {
            mRectangle = rect;
            mFill = fill;
        }
    }

    /**
     * One buffered drawText call holding the width, anchor and decimal separator the renderer will
     * get, plus the font, font changes, structure pointer and hyperlink that were current when it
     * was queued.
     */
    class DrawTextRequest
    {
        private int mX;
        private int mY;
        /**
         * Target width sent to the renderer; the measured width is compared against it.
         */
        private int mTextWidth;
        private int mLetterSpacing;
        /**
         * Changed by MeasureInfo when the spaces absorb part of the width difference.
         */
        private int mWordSpacing;
        private int[] mDx;
        private String mText;
        /**
         * When false, applyMetricsCorrections leaves the request untouched and it adds nothing to
         * the remainder.
         */
        private boolean mApplyCorrection;
        private Font mFont;
        private Anchor mTextAnchor;
        private MeasureInfo mMeasureInfo;
        private char mTextDecSep;
        private List<DrawTextFontInfo> mFontInfos = new ArrayList<DrawTextFontInfo>();
        private List<TextDecorationRequest> mTextDecorations = new ArrayList<TextDecorationRequest>();
        private String mStructurePointer;
        private Hyperlink mHyperlink;

        DrawTextRequest(int x, int y, int letterSpacing, int wordSpacing, int[] dx, String text, Anchor anchor,
                        boolean applyCorrection, int textWidth, char decSep, Hyperlink hyperlink) {

            this.mX = x;
            this.mY = y;
            this.mLetterSpacing = letterSpacing;
            this.mWordSpacing = wordSpacing;
            this.mDx = dx;
            this.mText = text;
            this.mTextAnchor = anchor;
            // The font is captured now because the painter's current font may change before the
            // request is drawn.
            this.mFont = mPainter.getCurrentFontInstance().getTargetSpecificFont();
            this.mApplyCorrection = applyCorrection;
            this.mTextWidth = textWidth;
            this.mTextDecSep = decSep;
            // Font changes queued before this request belong to it and are replayed right before
            // it is drawn.
            mFontInfos.addAll(mPendingFontInfos);
            // Zur "aktuellen Font" machen.
            mPendingFontInfos.clear();
            // Captured so the text is tagged with the structure element current when it was
            // queued, not the one current at flush time.
            mStructurePointer = mPainter.getStructurePointer();
            mHyperlink = hyperlink;
        }

        void adjustX(int widthDiff) {
            mX -= widthDiff;
        }

        /**
         * Font changes are replayed first, and the structure pointer is swapped in only for the
         * width, hyperlink and text calls. It is restored before the decorations are filled, so
         * decorations go out under the painter's own pointer.
         */
        void drawText() throws IFException {
            applyFontInfoList(mFontInfos);
            String origStructurePointer = mPainter.getStructurePointer();
            mPainter.setStructurePointer(mStructurePointer);
            mPainter.delegateSetTextWidth(mTextWidth, mTextAnchor, mTextDecSep);
            mPainter.delegateStartHyperlinkContent(mHyperlink);
            mPainter.delegateDrawText(mX, mY, mLetterSpacing, mWordSpacing, mDx, mText);
            mPainter.delegateEndHyperlinkContent();
            mPainter.setStructurePointer(origStructurePointer);
            for(TextDecorationRequest tdr : mTextDecorations) {
                mPainter.delegateFillRect(tdr.mRectangle, tdr.mFill);
            }
        }

        /**
         * Measures once and caches the result, so the remainder used for JUST is the value at the
         * first call, even if it changes later.
         */
        MeasureInfo measureText() {
            if(mMeasureInfo == null) {
                int spaceCount = 0;
                int realWidth = 0;
                int realWidthToDecSep = 0;
                boolean pastDecSep = false;
                for (int i = 0; i < mText.length(); ++i) {
                    char c = mText.charAt(i);

                    // Wird wie ein normales Leerzeichen gemessen.
                    if (c == '\uf020') {
                        c = ' ';
                    }

                    int charWidth;
                    if (c == '\t') {
                        // Tab darf offenbar nicht gemessen werden.
                        charWidth = 0;
                    } else {
                        charWidth = mFont.getCharWidth(c);
                    }

                    // Adjustable spaces are counted for the word-spacing adjustment, and their
                    // width includes the current word spacing.
                    if(CharUtilities.isAdjustableSpace(c)) {
                        ++spaceCount;
                        charWidth += mWordSpacing;
                    }

                    realWidth += charWidth;
                    // For DEC, the width before the first decimal separator (the separator
                    // excluded) is summed separately; without a separator it equals realWidth.
                    if (mTextAnchor == Anchor.DEC) {
                        if (c == mTextDecSep) {
                            pastDecSep = true;
                        }

                        if (!pastDecSep) {
                            realWidthToDecSep += charWidth;
                        }
                    }
                }

                mMeasureInfo = new MeasureInfo(realWidth, realWidthToDecSep, spaceCount, this);
            }
            return mMeasureInfo;
        }

        /**
         * Accepts a decoration only if it spans exactly the uncorrected request, with the same x
         * and the same target width; the Rectangle object itself is stored and later shifted in
         * place.
         */
        private boolean appendTextDecoration(Rectangle rect, Paint fill) {
            if(rect.x != this.mX || rect.width != this.mTextWidth) {
                return false;
            }

            mTextDecorations.add(new TextDecorationRequest(rect, fill));
            return true;
        }

        /**
         * Moves each decoration by positionDiff and widens it by sizeDiff, so it follows the
         * corrected text and its measured width.
         */
        public void updateDecorations(int positionDiff, int sizeDiff) {
            for(TextDecorationRequest tdr : this.mTextDecorations) {
                tdr.mRectangle.x += positionDiff;
                tdr.mRectangle.width += sizeDiff;
            }
        }
    }

    /**
     * Anchor kann bei benachbarten DrawText-Requests unterschiedlich sein und muss angepasst werden:
     *
     *  LEFT am Anfang -> bekommt LEFT_ALIGN
     *  CENTER am Anfang -> alle folgenden bekommen LEFT
     *  RIGHT am Ende -> bekommt RIGHT_ALIGN
     *
     */
    class DrawTextChunk extends ArrayList<DrawTextRequest>
    {
        /**
         * Runs after splitting, so chunks are formed from the incoming anchors. E.g. LEFT, LEFT
         * becomes LEFT_ALIGN, LEFT, and CENTER, CENTER becomes CENTER, LEFT; the RIGHT check is
         * reached only when the first anchor is neither LEFT nor CENTER.
         */
        void updateAnchors() {
            int lastIndex = this.size() -1;
            if(lastIndex > -1) {

                if(Anchor.LEFT.equals(get(0).mTextAnchor)) {
                    get(0).mTextAnchor = Anchor.LEFT_ALIGN;
                } else if(Anchor.CENTER.equals(get(0).mTextAnchor)) {
                    // Alle anderen sind LEFT
                    for(int i= 1; i <= lastIndex; i++) {
                        get(i).mTextAnchor = Anchor.LEFT;
                    }
                    return;
                } else if(Anchor.RIGHT.equals(get(lastIndex).mTextAnchor)) {
                    get(lastIndex).mTextAnchor = Anchor.RIGHT_ALIGN;
                }
            }
        }

        /**
         * Draws in list order, not in correction order.
         */
        void drawTexts() throws IFException {
            for(DrawTextRequest dtr : this) {
                dtr.drawText();
            }
        }

        /**
         * Gives the correction order: reversed when the chunk ends in RIGHT_ALIGN, so
         * right-anchored text is corrected from its fixed right edge leftwards; the chunk itself
         * keeps its order.
         */
        public List<DrawTextRequest> sortedCopy() {
            int size = this.size();
            List<DrawTextRequest> copy = new ArrayList<DrawTextRequest>();
            copy.addAll(this);
            if(size > 0 && Anchor.RIGHT_ALIGN.equals(this.get(size - 1).mTextAnchor)) {
                Collections.reverse(copy);
            }
            return copy;
        }

        void applyMetricsCorrections() {
            Anchor anchor;
            double decSepRatio;

            // Endet der Chunk mit RIGHT_ALIGN, wird von rechts nach links korrigiert.
            List<DrawTextRequest> copy = sortedCopy();

            for(DrawTextRequest dtr : copy) {
                // Skipped requests neither move nor change the remainder.
                if(!dtr.mApplyCorrection)
                    continue;

                int diff = 0;
                decSepRatio = 1;
                MeasureInfo mi = dtr.measureText();
                anchor = dtr.mTextAnchor;
                // For CENTER this includes the diffs of the corrected requests after it.
                diff = computeRealDiff(dtr);

                // Share of the measured width that lies before the decimal separator; zero-width
                // text keeps the ratio at 1.
                if(anchor == Anchor.DEC && mi.mRealWidth != 0) {
                    decSepRatio = (double)mi.mRealWidthToDecSep / mi.mRealWidth;
                }

                // With no remainder and no own diff there is nothing to move, and since diff is 0
                // the remainder stays unchanged.
                if(mTextWidthDiffRemainder != 0 || diff != 0) {
                    switch(anchor) {
                        case LEFT:
                            // Der Remainder wird addiert, um ihn auszugleichen.
                            dtr.mX += mTextWidthDiffRemainder;
                            // Decorations follow the shift and grow by this request's own diff.
                            dtr.updateDecorations(mTextWidthDiffRemainder, diff);
                            break;
                        case JUST:
                            // Der Remainder wird addiert, um ihn auszugleichen.
                            dtr.mX += mTextWidthDiffRemainder;
                            dtr.updateDecorations(mTextWidthDiffRemainder, diff);
                            break;
                        case LEFT_ALIGN:
                            // Nichts zu tun
                            mTextWidthDiffRemainder = 0;
                            dtr.updateDecorations(0, diff);
                            break;

                        case CENTER:
                            // Wird anteilig auf den 2. String angerechnet.
                            int halfDiff = diff / 2;
                            dtr.mX -= halfDiff;
                            dtr.updateDecorations(-halfDiff, diff);

                            diff = -halfDiff;
                            break;

                        case DEC:
                            // Der Anteil vor dem Dezimaltrennzeichen verschiebt den Text, der Rest wird weitergereicht.
                            double d = diff * decSepRatio;
                            dtr.mX = (int) (dtr.mX - d);

                            dtr.updateDecorations((int) -d, diff);

                            diff = (int) (diff - d);
                            break;

                        case RIGHT:
                            // Each right-anchored request moves left by its own diff plus the
                            // diffs of the requests to its right, which the reversed order handled
                            // first. E.g. RIGHT_ALIGN with diff 40, then RIGHT with diff 10, move
                            // 40 and 50.
                            dtr.mX -= diff + mTextWidthDiffRemainder;
                            dtr.updateDecorations(-(diff + mTextWidthDiffRemainder), diff);
                            break;
                        case RIGHT_ALIGN: // = LAST JUST ;-)
                            // The right edge stays fixed, so the whole diff goes to the left and
                            // earlier remainders are dropped.
                            dtr.mX -= diff;
                            dtr.updateDecorations(-diff, diff);
                            mTextWidthDiffRemainder = 0;
                            break;
                    }
                }

                // Carries what this request did not absorb to the next one in correction order.
                mTextWidthDiffRemainder += diff;
            }
        }

        private int computeRealDiff(DrawTextRequest dtr) {
            int result = dtr.measureText().mDiff;

            // A centered chunk is shifted as a whole, so the diffs of the corrected requests after
            // dtr in sort order are added to its own.
            if(Anchor.CENTER.equals(dtr.mTextAnchor)) {
                // Diff. der ab dtr liegenden DrawText-Requests wird mit angerechnet.
                List<DrawTextRequest> list = sortedCopy();
                for(int i = list.indexOf(dtr) + 1; i < list.size(); i++) {
                    DrawTextRequest req = list.get(i);
                    if(!req.mApplyCorrection)
                        continue;
                    // Measuring later requests here caches their MeasureInfo and applies their
                    // word-spacing change at this point.
                    result += req.measureText().mDiff;
                }
                return result;
            }

            return result;
        }
    }

    /**
     * Queues one text call, which is not drawn until flushPendingRequests.
     */
    public void addDrawTextRequest(String text, int x, int y, int letterSpacing, int wordSpacing, int[] dx,
                            boolean applyCorrection, Anchor anchor, int textWidth, char decSep, Hyperlink hyperlink) {
        // The new request takes over the pending font changes and the painter's current font.
        DrawTextRequest dtr = new DrawTextRequest(x, y, letterSpacing, wordSpacing, dx, text, anchor, applyCorrection, textWidth, decSep, hyperlink);
        // Decorations added from now on can attach only to this request.
        mLastDrawTextRequest = dtr;
        mDrawTextRequests.add(dtr);
    }

    public void setDrawTextFontInfo(String fontFamily, String fontStyle, Integer fontWeight, String fontVariant, Integer fontSize, Color fontColor) {
        mPendingFontInfos.add(new DrawTextFontInfo(fontFamily, fontStyle, fontWeight, fontVariant, fontSize, fontColor));
    }

    /**
     * Groups consecutive requests, starting a new chunk at the first request and wherever
     * belongsToCurrentChunk rejects the anchor pair, then rewrites the edge anchors of each chunk.
     */
    private List<DrawTextChunk> splitPendingRequest() {
        List<DrawTextChunk> result = new ArrayList<DrawTextChunk>();
        DrawTextChunk currentChunk = null;
        Anchor lastAnchor = null;
        for(DrawTextRequest dtr : mDrawTextRequests) {

            if(currentChunk == null || !belongsToCurrentChunk(lastAnchor, dtr.mTextAnchor)) {
                result.add(currentChunk = new DrawTextChunk());
            }

            currentChunk.add(dtr);
            lastAnchor = dtr.mTextAnchor;
        }

        for(DrawTextChunk chunk : result) {
            chunk.updateAnchors();
        }

        return result;
    }

    /**
     * Equal anchors stay together, as do LEFT_ALIGN followed by LEFT and RIGHT followed by
     * RIGHT_ALIGN; each DEC request forms a chunk of its own.
     */
    private boolean belongsToCurrentChunk(Anchor lastAnchor, Anchor currentAnchor) {
        if(lastAnchor == null)
            return false;

        if(Anchor.DEC.equals(currentAnchor))
            return false;

        if(Anchor.LEFT_ALIGN.equals(lastAnchor) && Anchor.LEFT.equals(currentAnchor))
            return true;

        if(Anchor.RIGHT.equals(lastAnchor) && Anchor.RIGHT_ALIGN.equals(currentAnchor))
            return true;

        return lastAnchor.equals(currentAnchor);
    }

    /**
     * Each chunk is corrected and drawn before the next one is corrected, so a chunk's correction
     * sees the remainder left by earlier chunks.
     */
    public void flushPendingRequests() throws IFException {

        List<DrawTextChunk> chunks = splitPendingRequest();

        // Korrigiert dann die Positionen innerhalb eines Chunks.
        for(DrawTextChunk chunk : chunks) {
            chunk.applyMetricsCorrections();
            chunk.drawTexts();
        }

        mDrawTextRequests.clear();
        mLastDrawTextRequest = null;
        // Font changes queued after the last request have no request to carry them and go to the
        // painter directly.
        flushPendingFontInfo();
    }

    /**
     * Also true when only font changes are queued.
     */
    public boolean hasPendingRequests()
    {
        if(mDrawTextRequests.size() <= 0 && mPendingFontInfos.size() <= 0 && mLastDrawTextRequest == null)
            return false;

        return true;
    }

    public void flushPendingFontInfo() throws IFException {
        applyFontInfoList(mPendingFontInfos);
        mPendingFontInfos.clear();
    }

    /**
     * Returns false and queues nothing when no request was added since the last flush or the
     * rectangle does not match that request.
     */
    public boolean appendTextDecoration(Rectangle rect, Paint fill) {
        if(mLastDrawTextRequest != null) {
            if(mLastDrawTextRequest.appendTextDecoration(rect, fill)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Replays the font changes in the order they were recorded.
     */
    private void applyFontInfoList(List<DrawTextFontInfo> fontInfos) throws IFException {
        for(DrawTextFontInfo dtfi : fontInfos) {
            mPainter.delegateSetFont(dtfi.mFontFamily, dtfi.mFontStyle, dtfi.mFontWeight, dtfi.mFontVariant, dtfi.mFontSize, dtfi.mFontColor);
        }
    }
}
