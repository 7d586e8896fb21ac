package de.dorrevia.mtext.workbench.afpviewer.afp.search;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPPositionedGlyph;
import de.dorrevia.mtext.afpbox.tools.extracttext.AFPExtractPositionedTextHandler;
import de.dorrevia.mtext.afpbox.tools.extracttext.AFPExtractPositionedTextWorker;
import de.dorrevia.mtext.workbench.afpviewer.afp.search.AFPSearchHandler.AFPSearchMatchArea;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

/**
 * Streams the document text through one normalizer and a Rabin-Karp window and reports each match
 * as areas to the handler.
 */
public final class AFPSearchWorker {

	/**
	 * Unchecked so it can leave the extraction callbacks, which only declare IOException; it
	 * propagates out of run().
	 */
	@SuppressWarnings("serial")
	public class SearchCancelledException extends RuntimeException {}

	/**
	 * Strictly-less bound on the distance from one glyph's escapement point to the next glyph's
	 * reference point.
	 */
	public static final int MAXIMUM_GLYPH_JOINING_DISTANCE = 5;

	public static final int DEFAULT_PAINT_CONTEXT_FLAGS = 15;

	private final String mPattern;
	private final String mNormalizedPattern;
	private final AFPObjectNode mAFP;
	private final AFPPaintContext mContext;
	private final AFPSearchHandler mHandler;
	private final AFPSearchConfig mConfig;
	private final AFPSearchNormalizer mSearchNormalizer;

	/**
	 * Written by stop(), possibly from another thread, and read once per glyph, space or line
	 * break.
	 */
	private volatile boolean mExitWorker;

	/**
	 * Creates a new worker which can be started to search for the given pattern. The result is returned by the given
	 * {@code handler}.
	 * 
	 * @param pattern
	 *            the pattern to search for, must not be empty string
	 * @param afp
	 *            a parsed AFP
	 * @param context
	 *            a proper paint context for the given AFP
	 * @param config
	 *            a configuration which is used to handle special search cases and control the search
	 * @param handler
	 *            receives resulting areas while worker processes the AFP document
	 */
	public AFPSearchWorker(String pattern, AFPObjectNode afp, AFPPaintContext context, AFPSearchConfig config,
			AFPSearchHandler handler) {
		if (pattern.isEmpty())
			throw new IllegalArgumentException("Empty string is not allowed as pattern to search.");

		mPattern = pattern;
		mAFP = afp;
		mConfig = config;
		mContext = context;
		mHandler = handler;

		// Do the setup.
		mNormalizedPattern = AFPSearchNormalizer.normalizeString(mPattern, mConfig);
		// Can happen for a non-empty pattern, e.g. a lone hyphen with hyphen collapsing on, or
		// only chars without an ASCII part when accents are ignored.
		if (mNormalizedPattern.isEmpty()) {
			throw new IllegalArgumentException("The normalized pattern is empty.");
		}
		// Separate from the pattern normalization because its flags carry over from glyph to glyph
		// of the text stream.
		mSearchNormalizer = new AFPSearchNormalizer(mConfig);
	}

	/**
	 * Causes a search worker to stop.<br>
	 * <br>
	 * This method (stop) returns immediately, but the worker will not stop synchronously.<br>
	 * Once the search worker checks this flag, it will stop.
	 * 
	 * @see #getExitWorker()
	 */
	public void stop() {
		mExitWorker = true;
	}

	/**
	 * @return the status of the 'exit worker' flag.
	 * @see #stop()
	 */
	public boolean getExitWorker() {
		return mExitWorker;
	}

	/**
	 * Runs the search. The search result will be provided to the handler which was set by constructor.
	 * 
	 * @throws IOException
	 *             if reading the AFP file failed
	 */
	public void run() throws IOException {
		// Configure AFPExtractPositionedTextWorker.
		AFPExtractPositionedTextWorker.AFPExtractPositionedTextConfig extractPositionedTextConfig = new AFPExtractPositionedTextWorker.AFPExtractPositionedTextConfig();
		extractPositionedTextConfig.mSpaceThreshold = mConfig.mSpaceThreshold;

		// Provide own AFPExtractPositionedTextHandler to receive text to search.
		AFPSearchExtractPositionedTextHandler extractPositionedTextHandler = new AFPSearchExtractPositionedTextHandler();

		// Use AFPExtractPositionedTextWorker to paint the whole document.
		AFPExtractPositionedTextWorker extractPositionedTextWorker = new AFPExtractPositionedTextWorker(
				mAFP.newAFPProcessor(), mContext, extractPositionedTextConfig, extractPositionedTextHandler);
		// Blocks until the whole document is processed or SearchCancelledException is thrown.
		extractPositionedTextWorker.run();
	}

	/**
	 * Method combines all {@link AFPGlyphWindowElement elements} in the given {@code glyphWindow} to a collection of
	 * {@link AFPSearchMatchArea}. Note that elements on different pages or with different text orientation will result
	 * in different areas. If two elements are too far away (too many whitespaces in between) they also will result in
	 * different areas.
	 * 
	 * @param glyphWindow
	 *            the current search window to convert into areas
	 * @return returns a collection of {@link AFPSearchMatchArea}, never {@code null}
	 */
	private static List<AFPSearchMatchArea> convertGlyphWindowToAreas(Deque<AFPGlyphWindowElement> glyphWindow) {
		List<AFPSearchMatchArea> mAreas = new ArrayList<>();

		AFPSearchMatchArea currentArea = null;
		AFPGlyphWindowElement lastGlyphWindowElement = null;
		// A glyph yielding several chars appears several times in a row as the same element; the
		// identity check adds its glyph only once.
		for (AFPGlyphWindowElement glyphWindowElement : glyphWindow) {
			// lastGlyphWindowElement is not updated for glyph-less elements, but the area reset
			// makes that irrelevant.
			if (glyphWindowElement.mGlyph == null || glyphWindowElement == lastGlyphWindowElement) {
				if (glyphWindowElement.mGlyph == null)
				{
					// Current glyph window element represents an artificially created element to handle whitespaces.
					// This breaks the rectangular selection area. Thus we have to start a new area later.
					currentArea = null;
				}
				continue;
			}

			if (currentArea == null) {
				// First area is always a new area.
				currentArea = newSearchMatchArea(glyphWindowElement);
				mAreas.add(currentArea);
			} else if (glyphWindowElement.mPageNumber == currentArea.mPageNumber
					&& Objects.equals(glyphWindowElement.mInlineRotation, currentArea.mInlineRotation)
					&& isJoiningGlyph(lastGlyphWindowElement, glyphWindowElement)) {
				// The previously considered glyph element can be part of the current area.
				currentArea.mBoundingBox.add(glyphWindowElement.mGlyph.getBounds2D());
				currentArea.mGlyphs.add(glyphWindowElement.mGlyph);
			} else {
				// The current glyph element is too far away from current area, start a new search area.
				currentArea = newSearchMatchArea(glyphWindowElement);
				mAreas.add(currentArea);
			}

			lastGlyphWindowElement = glyphWindowElement;
		}

		return mAreas;
	}

	/**
	 * Checks the {@link AFPSearchWorker#MAXIMUM_GLYPH_JOINING_DISTANCE} to check if the given {@code laterGlyph} is a
	 * joining glyph of the {@code prevousGLyph}.
	 */
	private static boolean isJoiningGlyph(AFPGlyphWindowElement prevousElement, AFPGlyphWindowElement currentElement) {
		AFPPositionedGlyph prevousGLyph = prevousElement.mGlyph;
		AFPPositionedGlyph laterGlyph = currentElement.mGlyph;

		if (prevousGLyph == null || laterGlyph == null)
			return false;

		// Glyphs farther apart, e.g. in different columns or lines, start a new area.
		if (prevousGLyph.mEscapementPoint.distance(laterGlyph.mReferencePoint) < MAXIMUM_GLYPH_JOINING_DISTANCE)
			return true;

		return false;
	}

	private static AFPSearchMatchArea newSearchMatchArea(AFPGlyphWindowElement glyphWindowElement) {
		AFPSearchMatchArea area = new AFPSearchMatchArea();
		area.mPageNumber = glyphWindowElement.mPageNumber;
		area.mInlineRotation = glyphWindowElement.mInlineRotation;
		area.mBoundingBox = glyphWindowElement.mGlyph.getBounds2D();
		area.mGlyphs = new ArrayList<>();
		area.mGlyphs.add(glyphWindowElement.mGlyph);
		return area;
	}

	private final class AFPSearchExtractPositionedTextHandler implements AFPExtractPositionedTextHandler {

		private final RabinKarpSearch mRabinKarpSearch;

		// Glyph elements kept in step with the text window of the Rabin-Karp search.
		private final Deque<AFPGlyphWindowElement> mGlyphWindow;

		private int mPageNumber;
		private AFPRotation mInlineRotation;

		private AFPSearchExtractPositionedTextHandler() {
			mRabinKarpSearch = new RabinKarpSearch(mNormalizedPattern);
			mGlyphWindow = new ArrayDeque<>(mNormalizedPattern.length());
		}

		@Override
		public void beginNamedPageGroup(String name) throws IOException {
			// Not used.
		}

		@Override
		public void endNamedPageGroup() throws IOException {
			// Not used.
		}

		@Override
		public void beginPage(String pageName) throws IOException {
			// Counter starts at 0, so the first page is 1.
			mPageNumber++;
			mHandler.pageStarted(mPageNumber);
		}

		/**
		 * The line break puts a separator between pages in the search text, unless a dropped
		 * trailing hyphen swallows it.
		 */
		@Override
		public void endPage() throws IOException {
			// Adding new line to avoid falsely listed search area.
			newLine();
		}

		@Override
		public void setTextRotation(AFPRotation inlineRotation) throws IOException {
			mInlineRotation = inlineRotation;

			// Adding new line to avoid falsely listed search area.
			newLine();
		}

		@Override
		public void glyph(char[] chars, AFPPositionedGlyph glyph) throws IOException {
			handleGeneralizedGlyph(chars, glyph);
		}

		@Override
		public void space() throws IOException {
			// Spaces and line breaks enter the window as elements without a glyph; they can match
			// a space in the pattern but split the areas.
			handleGeneralizedGlyph(CHARS_WHITESPACE, null);
		}

		@Override
		public void newLine() throws IOException {
			handleGeneralizedGlyph(CHARS_LINE_FEED, null);
		}

		private void handleGeneralizedGlyph(char[] chars, AFPPositionedGlyph glyph) throws IOException {
			if (mExitWorker)
				throw new SearchCancelledException();

			// Each glyph is manually collected in a rolling window to allow processing of hyphenation and artifical
			// whitespaces.
			AFPGlyphWindowElement glyphWindowElement = new AFPGlyphWindowElement(mPageNumber, mInlineRotation, glyph);

			for (int i = 0; i < chars.length; i++) {
				char c = chars[i];
				c = mSearchNormalizer.normalizeChar(c);
				if (c != AFPSearchNormalizer.CHAR_IGNORE) {
					// Ignored chars enter neither window, so the text window and glyph deque stay
					// aligned char for char.
					rollWindows(c, glyphWindowElement);
					if (mRabinKarpSearch.matches()) {
						// Overlapping occurrences are each reported, e.g. "AA" twice in "AAA".
						reportMatch();
					}
				}
			}
		}

		private void rollWindows(char c, AFPGlyphWindowElement glyphWindowElement) {
			// Maintain text window.
			mRabinKarpSearch.appendText(c);

			// Maintain glyph window by using deque.
			if (mGlyphWindow.size() >= mNormalizedPattern.length()) {
				mGlyphWindow.removeFirst();
			}
			mGlyphWindow.addLast(glyphWindowElement);
		}

		private void reportMatch() throws IOException {
			List<AFPSearchMatchArea> mAreas = convertGlyphWindowToAreas(mGlyphWindow);
			mHandler.matchFound(mAreas);
		}

		@Override
		public void close() throws IOException {
			// Closes the search handler whenever the extraction closes this handler.
			mHandler.close();
		}
	}

	private static final class AFPGlyphWindowElement {
		public final int mPageNumber;
		public final AFPRotation mInlineRotation;
		public final AFPPositionedGlyph mGlyph;

		public AFPGlyphWindowElement(int pageNumber, AFPRotation inlineRotation, AFPPositionedGlyph glyph) {
			mPageNumber = pageNumber;
			mInlineRotation = inlineRotation;
			mGlyph = glyph;
		}
	}

	private static final char[] CHARS_WHITESPACE = { ' ' };
	private static final char[] CHARS_LINE_FEED = { '\n' };
}
