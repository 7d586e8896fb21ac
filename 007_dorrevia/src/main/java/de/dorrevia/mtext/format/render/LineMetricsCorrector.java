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
 * The main problem for which this class provides a solution is to have consistent
 * textwidth values for a specific text in order to establish a common reference
 * for textanchor attributes, because this is how MTEXT documentscan be specified.
 * 
 * In FOP, per default, the internal textwidth computation quite often disagrees with
 * what a real pdf viewer will report for the same text using the same font.
 * 
 * Our solution is to accumulate all necessary information about a text drawing that
 * is done by the output stage of fop and modify the real text drawing to make FOPs
 * textwidth calculation effectively agreeing with a conformant pdf viewer.
 * 
 * We apply the following two kinds of modification to all texts resulting from one
 * complete line (i.e. in our terms, a "chunk") :
 * 
 * <ol>
 * 	<li>We split the line in parts that are rendered with the same text positioning
 * 		point (indicated by textanchor="SpecificPoint")</li>
 * 	<li>And, to adjust a given textanchor, we update the x-position of the
 * 		DrawTextRequests and adapt the word-spacing of texts containing spaces.</li>
 * 	</ol>
 */
public class LineMetricsCorrector {

	/**
	 * The painter is the target of every font, structure pointer, hyperlink, text and fill call
	 * made when the queued requests are replayed.
	 */
	private final CommonPainter mPainter;
	
	/**
	 * Accumulated x shift, carried from one request to the next. It is reset only by RIGHT_ALIGN
	 * and LEFT_ALIGN requests, not by flushing, so it also carries into the next chunk.
	 */
	private int mTextWidthDiffRemainder = 0;
	
	private final List<DrawTextRequest> mDrawTextRequests = new ArrayList<DrawTextRequest>();
	
	/**
	 * Font settings queued since the last text request. The next request takes them over; anything
	 * left is applied when the requests are flushed.
	 */
	private List<DrawTextFontInfo> mPendingFontInfos = new ArrayList<DrawTextFontInfo>();

	/**
	 * The only request that appendTextDecoration can attach to. It is cleared on flush.
	 */
	private DrawTextRequest mLastDrawTextRequest;
	
	LineMetricsCorrector(CommonPainter painter) {
		mPainter = painter;
	}
	
	class MeasureInfo {
		
		int mRealWidth;
		
		int mRealWidthToDecSep;
		
		int mSpacesCount;
		
		int mDiff;
		
		DrawTextRequest mRequest;
		
		MeasureInfo(
			int realWidth, int realWidthToDecSep, 
			int spacesCount, DrawTextRequest request)
		{
			mRealWidth = realWidth;
			mRealWidthToDecSep = realWidthToDecSep;
			mSpacesCount = spacesCount;
			mRequest = request;
			// mDiff is computed once, when the request is first measured. Computing it also
			// changes the request's word spacing, so the real width is the one measured before
			// that change.
			mDiff = computeRealDiff();
		}
		
		/**
		 * compute difference between real text width and wanted text width, using an
		 * adapted textwidth, if spaces can be stretched
		 */
		private int computeRealDiff() {
			
			// Empty text, or text whose characters all measure zero, gets no correction.
			if (mRealWidth == 0) {
				return 0;
			}
			
			int result = mRealWidth - mRequest.mTextWidth;
			
			if (mSpacesCount > 0 && mRequest.mTextAnchor != Anchor.DEC) {
				
				int diff = result;

				// For JUST, the pending remainder is also absorbed by the spaces, so after a full
				// adjustment the result is minus the remainder, as it stood at measurement.
				if (mRequest.mTextAnchor == Anchor.JUST) {
					diff += mTextWidthDiffRemainder;
				}
				
				int minSpace;
				
				int spaceWidth = mRequest.mFont.getCharWidth(' ');
				
				/* spaces have a minimal width that can not be underrun. We use
				 * two third of the normal space as minimal width. This is only
				 * for minimizing the probability, where the given space width
				 * is so small, that a further shrinking would be discouraged. */
				minSpace = spaceWidth / 3 * 2;
				
				// get the necessary adjustment value for each space
				long spaceAdjust = Math.round((double) diff / mSpacesCount);
				
				// check if we can use the space adjustment without underrunning the minimal width
				if ((spaceWidth + mRequest.mWordSpacing - spaceAdjust) > minSpace) {
					// ok, we can go with a simple word-spacing adjustment
					mRequest.mWordSpacing -= spaceAdjust;
					result -= diff;
				}
				else {
					// we are using the minimal width instead, this means diff will not
					// completely be compensated...
					int minSpaceDiff = (spaceWidth - minSpace);
					// This overwrites the word spacing rather than adding to it, so every space
					// ends up exactly at minSpace. Only part of the difference is removed.
					result -= (minSpaceDiff + mRequest.mWordSpacing) * mSpacesCount;
					mRequest.mWordSpacing = -minSpaceDiff;
				}
			}
			
			return result;
		}
	}
	
	/**
	 * An instance of DrawTextFontInfo represents a font/fontcolor setting, that
	 * we wanted to have applied to an upcoming drawText call.
	 * 
	 * As unspecified font properties are taken from fops global state at the time, this is
	 * processed, we store all font properties, not only those that have actually been changed.
	 *
	 */
	static class DrawTextFontInfo
	{
		String mFontFamily = null;
		String mFontStyle = null;
		Integer mFontWeight = null;
		String mFontVariant = null;
		Integer mFontSize = null;
		Color mFontColor = null;
		
		public DrawTextFontInfo(
			String family, String style, Integer weight, String variant,
			Integer size, Color color)
		{
			mFontFamily = family;
			mFontStyle = style;
			mFontWeight = weight;
			mFontVariant = variant;
			mFontSize = size;
			mFontColor = color;
		}
		
		public DrawTextFontInfo() {
		}
	}
	
	/**
	 * An instance of TextDecorationRequest represents a rectangle that is to be drawn
	 * as text decoration for specific fill color.
	 */
	static class TextDecorationRequest 
	{
		public TextDecorationRequest(Rectangle rect, Paint fill) {
			mRectangle = rect;
			mFill = fill;
		}
		
		Paint mFill;
		Rectangle mRectangle;
	}
	
	class DrawTextRequest 
	{
		private int mX;
		private int mY;
		private int mTextWidth;
		private int mLetterSpacing;
		private int mWordSpacing;
		private int[] mDx;
		private String mText;
		private boolean mApplyCorrection;
		private Font mFont;
		private Anchor mTextAnchor;
		private MeasureInfo mMeasureInfo;
		private char mTextDecSep;
		private List<DrawTextFontInfo> mFontInfos = new ArrayList<DrawTextFontInfo>();
		private List<TextDecorationRequest> mTextDecorations = new ArrayList<TextDecorationRequest>();
		private String mStructurePointer;
		private Hyperlink mHyperlink;
		
		DrawTextRequest(int x, int y, int letterSpacing, int wordSpacing, int[] dx, 
				String text, Anchor anchor, boolean applyCorrection, int textWidth, char decSep, 
				Hyperlink hyperlink)
		{
			mX = x;
			mY = y;
			mLetterSpacing = letterSpacing;
			mWordSpacing = wordSpacing;
			mDx = dx;
			mText = text;
			mTextAnchor = anchor;
			// The font, the structure pointer and the pending font infos are captured when the
			// request is queued, not when it is drawn.
			mFont = mPainter.getCurrentFontInstance().getTargetSpecificFont();
			mApplyCorrection = applyCorrection;
			mTextWidth = textWidth;
			mTextDecSep = decSep;
			mFontInfos.addAll(mPendingFontInfos);
			mPendingFontInfos.clear();
			mStructurePointer = LineMetricsCorrector.this.mPainter.getStructurePointer();
			mHyperlink = hyperlink;
		}
		
		void adjustX(int widthDiff) {
			mX -= widthDiff;
		}
		
		void drawText() throws IFException {
			
			// Font settings queued before this text are replayed right before it, keeping their
			// original order relative to the text.
			applyFontInfoList(mFontInfos);
			
			// save current pointer, with which drawing is to be done...
			String origStructurePointer = mPainter.getStructurePointer();
			
			// ... and set the one to be used for this text drawing operation
			mPainter.setStructurePointer(mStructurePointer);
			
			mPainter.delegateSetTextWidth(mTextWidth, mTextAnchor, mTextDecSep);
			
			mPainter.delegateStartHyperlinkContent(mHyperlink);
			mPainter.delegateDrawText(mX, mY, mLetterSpacing, mWordSpacing, mDx, mText);
			mPainter.delegateEndHyperlinkContent();
			
			// restore original structurepointer
			mPainter.setStructurePointer(origStructurePointer);
			
			// Decorations are filled after the text, once the original structure pointer has been
			// restored.
			for (TextDecorationRequest decoration : mTextDecorations) {
				mPainter.delegateFillRect(decoration.mRectangle, decoration.mFill);
			}
		}
		
		MeasureInfo measureText() {
			
			if (mMeasureInfo == null) {

				int spaceCount = 0;
				int realWidth = 0;
				int realWidthToDecSep = 0;
				boolean pastDecSep = false;
				
				int charWidth;
				for (int i = 0; i < mText.length(); i++) {
					
					char c = mText.charAt(i);
					// This character is measured as a plain space, so it is counted and stretched
					// like one.
					if (c == '\uf020') {
						c = ' ';
					}
					
					if (c == '\t') {
						/* TODO: we need a generic solution to handle "preformatted"
						 * text -- which means, that linefeeds, spaces and tabulators
						 * are treated as "real" text characters and must be drawn with
						 * the current font properties. */
						charWidth = 0;
					} 
					else {
						charWidth = mFont.getCharWidth(c);
					}
					
					if (CharUtilities.isAdjustableSpace(c)) {
						spaceCount++;
						charWidth += mWordSpacing;
					}

					realWidth += charWidth;
					
					// The separator itself is excluded, because pastDecSep is set before its width
					// would be added.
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

		private boolean appendTextDecoration(Rectangle rect, Paint fill) 
		{
			boolean result = false;
			
			// A decoration is accepted only if it spans exactly this text's queued x and width.
			// The Rectangle object is kept and later moved in place.
			if (rect.x == mX && rect.width == mTextWidth) {
				mTextDecorations.add(new TextDecorationRequest(rect, fill));
				result = true;
			}
			
			return result;
		}

		/**
		 * adapts all text-decorations by the given deltas which are usually) caused
		 * by a textwidth correction
		 */
		public void updateDecorations(int positionDiff, int sizeDiff) 
		{
			for (TextDecorationRequest decoration : mTextDecorations)
			{
				Rectangle rect = decoration.mRectangle;
				rect.x += positionDiff;
				rect.width += sizeDiff;
			}
		}
	}
	
	class DrawTextChunk extends ArrayList<DrawTextRequest>
	{
		void updateAnchors() {
			
			int lastIndex = size() - 1;
			
			if (lastIndex > -1) {
				// After splitting, a chunk of LEFT texts keeps its first text fixed. In a CENTER
				// chunk, the first text is centred and the rest follow as LEFT. In a RIGHT chunk,
				// the last text is fixed.
				if (Anchor.LEFT.equals(get(0).mTextAnchor)) {
					get(0).mTextAnchor = Anchor.LEFT_ALIGN;
				}
				else if (Anchor.CENTER.equals(get(0).mTextAnchor)) {
					for (int i = 1; i <= lastIndex; i++) {
						get(i).mTextAnchor = Anchor.LEFT;
					}
				}
				else if (Anchor.RIGHT.equals(get(lastIndex).mTextAnchor)) {
					get(lastIndex).mTextAnchor = Anchor.RIGHT_ALIGN;
				}
			}
		}
		
		void drawTexts() throws IFException {
			for (DrawTextRequest dtr : this) {
				dtr.drawText();
			}
		}
		
		/**
		 * The copy is reversed for right-aligned chunks, so corrections run from the rightmost
		 * text outward. Drawing still uses the queued order.
		 */
		public List<DrawTextRequest> sortedCopy() {
		
			int size = size();
			List<DrawTextRequest> copy = new ArrayList<DrawTextRequest>();
			copy.addAll(this);
			
			// ... if necessary, reverse chunk...
			if (size > 0 && Anchor.RIGHT_ALIGN.equals(get(size - 1).mTextAnchor)) {
				Collections.reverse(copy);
			}
			
			return copy;
		}
		
		void applyMetricsCorrections() {
			
			double decSepRatio;
			
			// for centered texts, we have to sum up the correction values and need a remainder holder.
			int diff;
			
			for (DrawTextRequest dtr : sortedCopy()) {
				
				/* Some text drawings have a more or less complicated structure and cannot be
				 * treated as a single text characters chain that we know how to handle with
				 * respect to spaces-adjustment etc. Therefore, if the drawn test is flagged
				 * to have a "complicated" structure that stuff is handled outside... */
				if (!dtr.mApplyCorrection) {
					continue;
				}
				
				diff = 0;
				decSepRatio = 1.0;
				
				MeasureInfo mi = dtr.measureText();
				Anchor anchor = dtr.mTextAnchor;
				
				diff = computeRealDiff(dtr);
				
				if (anchor == Anchor.DEC && mi.mRealWidth != 0) {
					decSepRatio = (double) mi.mRealWidthToDecSep / mi.mRealWidth;
				}
				
				// Sign convention: diff = real width - wanted width, so a positive value means the
				// text is too wide.
				if (mTextWidthDiffRemainder != 0 || diff != 0) {
					switch (anchor) {
						case LEFT:
							dtr.mX += mTextWidthDiffRemainder;
							dtr.updateDecorations(mTextWidthDiffRemainder, diff);
							break;
						// Example: an earlier RIGHT_ALIGN text that was 40 too wide leaves a
						// remainder of 40. This text, with a diff of 10, moves left by 50.
						case RIGHT:
							// x is shifted by the difference plus the remainder of the previous texts
							dtr.mX -= diff + mTextWidthDiffRemainder;
							dtr.updateDecorations(-(diff + mTextWidthDiffRemainder), diff);
							break;
						case CENTER:
							// Example: a diff of 300 moves this text left by 150. The remainder
							// becomes -150, which shifts the following LEFT texts by the same
							// amount.
							int halfDiff = diff / 2;
							dtr.mX -= halfDiff;
							dtr.updateDecorations(-halfDiff, diff);
							diff = -halfDiff;
							break;
						case DEC:
							// we try to mimic center behaviour using a ratio of width before decimalseparator to total width
							double d = (diff * decSepRatio);
							dtr.mX -= d;
							dtr.updateDecorations((int) -d, diff);
							diff -= d;
							break;
						case RIGHT_ALIGN:
							// x changes, but must not be used for next adjustments
							dtr.mX -= diff;
							dtr.updateDecorations(-diff, diff);
							// The right edge stays fixed. Afterwards the remainder is exactly this
							// text's diff, which the earlier texts in the chunk then pick up.
							mTextWidthDiffRemainder = 0;
							break;
						case LEFT_ALIGN:
							// the simplest case, where the compensation can be used with the next chunk 
							// (as this is just about releasing the last remainder...).
							mTextWidthDiffRemainder = 0;
							dtr.updateDecorations(0, diff);
							break;
						case JUST:
							dtr.mX += mTextWidthDiffRemainder;
							dtr.updateDecorations(mTextWidthDiffRemainder, diff);
							break;
					}
				}
				
				mTextWidthDiffRemainder += diff;
			}
		}

		private int computeRealDiff(DrawTextRequest dtr) 
		{
			int result = 0;

			result += dtr.measureText().mDiff;
			
			// A centred text moves by half the width error of itself and the corrected texts after
			// it in the chunk.
			if (Anchor.CENTER.equals(dtr.mTextAnchor)) {
				// for centered output, we must also sum up the differences of the texts in this chunk
				List<DrawTextRequest> list = sortedCopy();
				for (int i = list.indexOf(dtr) + 1; i < list.size(); i++) {
					DrawTextRequest req = list.get(i);
					if (!req.mApplyCorrection)
						continue;
					result += req.measureText().mDiff;
				}
			}
			
			return result;
		}
	}
	
	/**
	 * Queues a text drawing request; it is drawn when the pending requests are flushed.
	 */
	public void addDrawTextRequest(
			final String text, final int x, final int y, final int letterSpacing, 
			final int wordSpacing, final int[] dx, 
			final boolean applyCorrection,
			final Anchor anchor, final int textWidth, char decSep, 
			final Hyperlink hyperlink)
	{	
		DrawTextRequest dtr = new DrawTextRequest(
			x, y, letterSpacing, wordSpacing, dx, text, anchor, applyCorrection, textWidth, decSep, hyperlink);
		mLastDrawTextRequest = dtr;
		mDrawTextRequests.add(dtr);
	}
	
	public void setDrawTextFontInfo(
			String family, String style, Integer weight, 
			String variant, Integer size, Color color)
	{
		mPendingFontInfos.add(new DrawTextFontInfo(family, style, weight, variant, size, color));
	}
	
	/**
	 * This method tries to find a subset of a list that shall be considered as a chain that can 
	 * be handled independent of other related drawing commands.
	 */
	private List<DrawTextChunk> splitPendingRequest() 
	{
		List<DrawTextChunk> result = new ArrayList<DrawTextChunk>();
		DrawTextChunk currentChunk = null;
		Anchor lastAnchor = null;
		
		for (DrawTextRequest dtr : mDrawTextRequests) {
			
			// Grouping uses the queued anchors. The anchors are rewritten only after all chunks
			// are formed.
			if (currentChunk == null || !belongsToCurrentChunk(lastAnchor, dtr.mTextAnchor)) {
				result.add(currentChunk = new DrawTextChunk());
			}
			currentChunk.add(dtr);
			lastAnchor = dtr.mTextAnchor;
		}
		
		for (DrawTextChunk chunk : result) {
			chunk.updateAnchors();
		}
		
		return result;
	}

	private boolean belongsToCurrentChunk(Anchor lastAnchor, Anchor currentAnchor) 
	{
		// A DEC text always starts its own chunk.
		if (lastAnchor == null) {
			return false;
		}
		
		if (Anchor.DEC.equals(currentAnchor)) {
			return false;
		}
		
		if (Anchor.LEFT_ALIGN.equals(lastAnchor) && Anchor.LEFT.equals(currentAnchor)) {
			return true;
		}
		
		if (Anchor.RIGHT.equals(lastAnchor) && Anchor.RIGHT_ALIGN.equals(currentAnchor)) {
			return true;
		}
		
		return lastAnchor.equals(currentAnchor);
	}

	public void flushPendingRequests() throws IFException {
	
		List<DrawTextChunk> chunks = splitPendingRequest();
		for (DrawTextChunk chunk : chunks) {
			// Chunks are corrected and drawn one at a time, in queue order, so the remainder left
			// by one chunk applies to the next.
			chunk.applyMetricsCorrections();
			chunk.drawTexts();
		}
		
		mDrawTextRequests.clear();
		mLastDrawTextRequest = null;
		
		// Font settings queued after the last text still reach the painter.
		flushPendingFontInfo();
	}

	public boolean hasPendingRequests() {
		return (mDrawTextRequests.size() > 0 || 
				mPendingFontInfos.size() > 0 || 
				mLastDrawTextRequest != null);
	}
	
	public void flushPendingFontInfo() throws IFException {
		applyFontInfoList(mPendingFontInfos);
		mPendingFontInfos.clear();
	}

	public boolean appendTextDecoration(Rectangle rect, Paint fill) 
	{
		return mLastDrawTextRequest != null && mLastDrawTextRequest.appendTextDecoration(rect, fill);
	}
	
	private void applyFontInfoList(List<DrawTextFontInfo> fontInfos) throws IFException {
		for (DrawTextFontInfo fontInfo : fontInfos) {
			mPainter.delegateSetFont(
					fontInfo.mFontFamily, fontInfo.mFontStyle, fontInfo.mFontWeight, 
					fontInfo.mFontVariant, fontInfo.mFontSize, fontInfo.mFontColor);
		}
	}
}
