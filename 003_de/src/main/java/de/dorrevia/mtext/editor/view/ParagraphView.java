/*
 * Lays out one model paragraph as a column of line views and paints it. reformat rebuilds the
 * whole paragraph; partialReformat continues from where a page break split it. Both first ask
 * usePreviousReformat whether the cached lines can be kept. Otherwise reformatLoop creates one
 * LineView per line and calls formatLine, which pulls atomic views from the ViewFactory through a
 * LineFormatState cursor, places words and tabs, hyphenates a word that overflows and justifies
 * the line. Around the lines it adds command box lines, a bullet, space before and after and frame
 * insets, and it reports changed areas to the FormattedState as render regions. insertPageBreak
 * moves trailing lines into a continuation ParagraphView, and the remaining methods map document
 * offsets to lines and collect the notes referenced from lines.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.CaseCorrectionType;
import de.dorrevia.mtext.editor.model.CommandBox;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.Drift;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.GraphicsBulletData;
import de.dorrevia.mtext.editor.model.HyphenationForbid;
import de.dorrevia.mtext.editor.model.InlineTab;
import de.dorrevia.mtext.editor.model.InsertionPointStart;
import de.dorrevia.mtext.editor.model.LeafElement;
import de.dorrevia.mtext.editor.model.Letter;
import de.dorrevia.mtext.editor.model.LineSpacing;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormattingErrorType;
import de.dorrevia.mtext.editor.model.ModelEndMark;
import de.dorrevia.mtext.editor.model.ModelMark;
import de.dorrevia.mtext.editor.model.ModelStartMark;
import de.dorrevia.mtext.editor.model.NoCaseCorrectionMarker;
import de.dorrevia.mtext.editor.model.NoHyphenationMarkerPosition;
import de.dorrevia.mtext.editor.model.NoteInstance;
import de.dorrevia.mtext.editor.model.NoteReferenceMarker;
import de.dorrevia.mtext.editor.model.NoteType;
import de.dorrevia.mtext.editor.model.OnOffType;
import de.dorrevia.mtext.editor.model.OverflowType;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.ParagraphStartMarker;
import de.dorrevia.mtext.editor.model.ResolvedParagraphProperties;
import de.dorrevia.mtext.editor.model.SpaceResolution;
import de.dorrevia.mtext.editor.model.TabStop;
import de.dorrevia.mtext.editor.model.Table;
import de.dorrevia.mtext.editor.model.TableCell;
import de.dorrevia.mtext.editor.model.TableRow;
import de.dorrevia.mtext.editor.model.TopLineDistanceMarker;
import de.dorrevia.mtext.editor.model.Variable;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.format.util.TableCellUtil;
import de.dorrevia.mtext.format.util.UnitConvert;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.apache.fop.render.intermediate.BorderPainter;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.traits.BorderProps;
import org.apache.fop.traits.RuleStyle;

public class ParagraphView extends FormattedView implements PagebreakableView, NoteContainer {

	/**
	 * Model paragraph shown by this view; continuation views made by insertPageBreak share the
	 * same paragraph.
	 */
	Paragraph mParagraph;

	/**
	 * Line holding the bullet characters and a trailing blank; formatBullet only builds it for the
	 * part that shows the paragraph start.
	 */
	private LineView mBulletView = null;
	/**
	 * Numbering value used for the current bullet, compared in formatBullet to decide whether the
	 * bullet must be rebuilt; Integer.MIN_VALUE for bullet types without numbering.
	 */
	private int mPreviousBulletValue = Integer.MIN_VALUE;
	/**
	 * Copy of every line taken by insertPageBreak while this view still showed the whole
	 * paragraph; usePreviousReformat puts it back so an unchanged paragraph is rejoined without
	 * reformatting.
	 */
	private ArrayListEx mFormattedLines;
	/**
	 * Height of the paragraph at the moment insertPageBreak split it, before the trailing lines
	 * were removed.
	 */
	private int mFormattedHeight;
	private boolean mShowParagraphEnd;
	/**
	 * Index of the first paragraph line this view shows: 0 for the part with the paragraph start,
	 * the split index for a continuation view.
	 */
	private int mFirstLineNr;
	/**
	 * Top space worked out by calcTopSpace in the last formatting pass, reduced by formatBoxStart
	 * when a box start line is drawn into it.
	 */
	private int mSpaceBefore;
	/**
	 * Resolved space after; -1 means not yet resolved, and getSpaceAfter resolves it on demand.
	 */
	private int mSpaceAfter = -1;
	/**
	 * Set by closeBox when it appended a synthetic box end line, so checkAddedBoxEnd can remove
	 * that line before the cached lines are reused.
	 */
	private boolean mAddedBoxEnd;
	private boolean mContainsPrintableChild = false;
	/**
	 * Sum of the heights of all CommandBoxLineView children, kept by childAdded; used as the
	 * height of an invisible paragraph.
	 */
	private int mSumCommandBoxLineViewHeight = 0;
	/**
	 * Top line distance read from a TopLineDistanceMarker during formatting, handed to the
	 * FormattedState again when cached lines are reused.
	 */
	private Integer mCachedTopLineDistance;
	/**
	 * Case correction this paragraph consumed in its last formatting pass, or null when none was
	 * applied.
	 */
	private CaseCorrectionType mCaseCorrectionApplied;
	/**
	 * Set when the view was reparented after a case correction had been applied; outside height
	 * calculation it prevents reuse of the cached lines.
	 */
	private boolean mReaplyCaseCorrection;
	/**
	 * Change counter of the paragraph at the last formatting pass; -1 means the view was never
	 * formatted or must be reformatted.
	 */
	private int mLastFormatted;
	/**
	 * Inner column width used in the last formatting pass, compared on the next pass to detect
	 * width changes.
	 */
	private int mSectionWidth;
	/**
	 * Insertion point records this view registered with the FormattedState, kept so they can be
	 * unregistered before reformatting or when lines are removed.
	 */
	private ArrayList<FormattedState.InsertionPointInfo> mInsertionPointPositions;
	private boolean mUnderlineThroughTabs;
	private boolean mContainsMLEMarks;
	/**
	 * Extra area the paragraph frame covers outside the view bounds, as computed by reformatLoop;
	 * null when the frame needs no extra area.
	 */
	private Rectangle mFrameInsets;

	/**
	 * mLastFormatted starts at -1 so the first reformat never takes the reuse path; calling
	 * setParent runs this class's override, which leaves mReaplyCaseCorrection false because no
	 * case correction has been applied yet.
	 */
	ParagraphView(FormattedView parent, Paragraph paragraph) {
		super(parent);
		this.mParagraph = paragraph;
		setParent(parent);
		mLastFormatted = -1;
	}

	/**
	 * When the view is moved after a case correction other than NONE was applied, the flag makes
	 * usePreviousReformat refuse the cached lines (outside height calculation), so the correction
	 * is applied afresh under the new parent.
	 */
	void setParent(FormattedView value) {
		super.setParent(value);
		this.mReaplyCaseCorrection = mCaseCorrectionApplied != null
				&& !CaseCorrectionType.NONE.equals(mCaseCorrectionApplied);
		mCaseCorrectionApplied = null;
	}

	public void updateOffsets(int start, int end) {
		// The shift is computed before super.updateOffsets changes the view start offset. Example:
		// paragraph now starts at 105 while the view still starts at 100, so diff is 5 and every
		// line, shown or snapshot, moves its offsets by 5.
		int diff = this.mParagraph.getStartOffset() - this.getDocumentStartOffset();
		super.updateOffsets(start, end);

		if (diff == 0) {
			return;
		}

		int childCount = this.getChildCount();

		for (int i = 0; i < childCount; i++) {
			LineView lv = (LineView) this.getChild(i);
			lv.moveOffset(diff);
		}

		// Lines saved by insertPageBreak are shifted too, so they still match the document if
		// usePreviousReformat restores them.
		if (this.mFormattedLines != null) {
			for (int i = 0; i < this.mFormattedLines.size(); i++) {
				LineView lv = (LineView) this.mFormattedLines.get(i);
				lv.moveOffset(diff);
			}
		}
	}

	/**
	 * Index is relative to the paragraph, not a document offset.
	 */
	protected Element getElement(int index) {
		return this.mParagraph.getChild(index);
	}

	/**
	 * Cursor and word buffer that survive across successive formatLine calls for one paragraph.
	 * elementIndex is the next paragraph child to convert, currentViews holds atomic views already
	 * converted but not yet placed, and currentWord holds the views of the word being built.
	 * currentWordPositions has one bit per word view telling whether that view advances the
	 * document offset; currentWordStartIndex and currentWordEndIndex are the document offsets the
	 * word covers.
	 */
	private static class LineFormatState {

		int elementIndex;
		int elementCount;
		int startOffset;
		int currentWordStartIndex;
		int currentWordEndIndex;
		ArrayList currentWord = new ArrayList();
		BitSet currentWordPositions = new BitSet();
		ArrayList<View> currentViews = new ArrayList<>();
		/**
		 * Width available to the current line; reformatLoop sets it per line and formatLine may
		 * change it for a conditional paragraph.
		 */
		int maxWidth;
		private final Hyphenation mHyphenation;
		private Boolean mHasDecimalTab;
		private ParagraphStartMarker mConditionalParagraph;
		private int mConditionalLineNr = 0;
		private boolean mSpaceAfterUsed;
		private final int mSectionWidth;
		/**
		 * Column width taken from the section definition rather than from the formatting state;
		 * reformatLoop compares both when the right indent is calculated.
		 */
		private int mOrigSectionWidth;
		private boolean mInsideModel;
		/**
		 * Progresses from NONE to IMMEDIATE on a HyphenationForbid marker and to WORD at the next
		 * non-phantom view; passed to the ViewFactory when elements are converted.
		 */
		private NoHyphenationMarkerPosition mNoHyphenationWord = NoHyphenationMarkerPosition.NONE;

		LineFormatState(Hyphenation hyphenation, int sectionWidth, int originalSectionWidth, boolean insideModel) {
			mHyphenation = hyphenation;
			this.mSectionWidth = sectionWidth;
			this.mOrigSectionWidth = originalSectionWidth;
			this.mInsideModel = insideModel;
		}

		/**
		 * Width of the views of the pending word, which formatLine uses as the starting x of the
		 * next line when a word is carried over.
		 */
		int getCurrentWidth() {
			int result = 0;
			int cnt = this.currentWord.size();
			for (int i = 0; i < cnt; i++) {
				View v = (View) this.currentWord.get(i);
				result += v.getWidth();
			}
			return result;
		}

		void addLetter(View v) {
			this.currentWord.add(v);
			// formatLine updates currentWordEndIndex to the element position after each added
			// view, so only the first view produced from an element finds the end index behind
			// that position and gets its bit set; later views of the same element add no document
			// offset.
			this.currentWordPositions.set(this.currentWord.size() - 1,
					this.currentWordEndIndex < this.startOffset + this.elementIndex);
			switch (this.mNoHyphenationWord) {
			case NONE:
				if (v instanceof HyphenationMarkView && v.getElement() instanceof HyphenationForbid) {
					this.mNoHyphenationWord = NoHyphenationMarkerPosition.IMMEDIATE;
				}
				break;
			case IMMEDIATE:
				if (!v.isPhantom()) {
					this.mNoHyphenationWord = NoHyphenationMarkerPosition.WORD;
				}
				break;
			default:
				break;
			}
		}

		/**
		 * Called after the word was placed on a line; the next word starts where this one ended.
		 */
		void clearWord() {
			this.currentWordStartIndex = this.currentWordEndIndex;
			this.currentWord.clear();
			this.currentWordPositions.clear();
			this.mNoHyphenationWord = NoHyphenationMarkerPosition.NONE;
		}

		/**
		 * Appends the unplaced word views to currentViews, behind any views already pending there,
		 * so the next formatLine call consumes them again.
		 */
		void revertWord() {
			this.currentViews.addAll(this.currentWord);
			this.currentWord.clear();
			this.currentWordPositions.clear();
			this.mNoHyphenationWord = NoHyphenationMarkerPosition.NONE;
		}

		/**
		 * Drops the first count views, which have just been placed on a line, advancing the start
		 * offset once per set bit, then shifts the remaining bits down by count. Example: bits
		 * 1,0,1 and count 2 advance the start by one and leave bit 0 set for the remaining view.
		 */
		void cropWord(int count) {
			for (int i = 0; i < count; i++) {
				this.currentWord.remove(0);
				if (this.currentWordPositions.get(i)) {
					this.currentWordStartIndex++;
				}
				this.currentWordPositions.set(i, this.currentWordPositions.get(i + count));
			}
			int siz = this.currentWordPositions.size() - count;
			for (int i = count; i < siz; i++) {
				this.currentWordPositions.set(i, this.currentWordPositions.get(i + count));
			}
		}

		/**
		 * Collects the text after a tab up to and including the next tab stop or any view with a
		 * break candidate of 500 or more; formatLine measures it to position the tab.
		 */
		void readToNextTab(ViewFactory factory, FormattedView paragraph, ArrayList<View> result) {
			readToNext(factory, paragraph, result, view -> view.isTabStop() || view.breakCandidate() >= 500);
		}

		void readToNextBlank(ViewFactory factory, FormattedView paragraph, ArrayList<View> result) {
			readToNext(factory, paragraph, result, view -> view.isTabStop() || view.isBlank() || view.breakCandidate() >= 500);
		}

		/**
		 * Pending views are copied first; further elements are converted into result through a
		 * local index, so elementIndex does not move and the same elements are converted again
		 * when the line really consumes them.
		 */
		void readToNext(ViewFactory factory, FormattedView paragraph, ArrayList<View> result, Predicate<View> endCondition) {
			for (int i = 0; i < this.currentViews.size(); i++) {
				View view = this.currentViews.get(i);
				result.add(view);

				if (endCondition.test(view)) {
					return;
				}
			}

			int j = this.elementIndex;
			int wordLen = result.size();
			while (j < this.elementCount) {
				Element element = paragraph.getElement(j);
				int added = factory.modelToAtomicViews(element, result, true, false, this.isNoHyphenationWord(), false, null);
				j++;

				for (int i = 0; i < added; i++) {
					View view = result.get(wordLen + i);
					if (endCondition.test(view)) {
						// Only the views up to and including the one that ended the scan are kept;
						// the rest of that element's views are dropped.
						trim(result, wordLen + i + 1);
						return;
					}
				}
				wordLen += added;
			}
		}

		private void trim(ArrayList<View> result, int size) {
			for (int i = result.size() - 1; i >= size; i--) {
				result.remove(i);
			}
		}

		/**
		 * Looks only at the next unconverted element, so a blank that is itself still pending in
		 * currentViews is not seen.
		 */
		boolean isFollowedByBlank(Paragraph paragraph) {
			if (this.elementIndex < this.elementCount) {
				Element e = paragraph.getChild(this.elementIndex);
				if (e instanceof Letter) {
					char c = ((Letter) e).getCharacter();
					if (c == ' ' || c == '\t') {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * The result is cached for the life of this state, so the paragraph is asked once per
		 * formatting pass.
		 */
		boolean hasDecimalTabStop(Paragraph paragraph) {
			if (this.mHasDecimalTab == null) {
				this.mHasDecimalTab = paragraph.hasDecimalTabStop() ? Boolean.TRUE : Boolean.FALSE;
			}
			return this.mHasDecimalTab;
		}

		/**
		 * A word made only of zero-width views (marks, invisible blanks) counts as not visible.
		 */
		boolean currentWordVisible() {
			int cnt = this.currentWord.size();
			for (int i = 0; i < cnt; i++) {
				View v = (View) this.currentWord.get(i);
				if (v.getWidth() > 0) {
					return true;
				}
			}
			return false;
		}

		/**
		 * The scan stops at the next ParagraphStartMarker, so only the rest of the current
		 * conditional paragraph is considered.
		 */
		boolean hasMoreVisibleElements(Paragraph paragraph) {
			for (int i = this.elementIndex; i < this.elementCount; i++) {
				Element e = paragraph.getChild(i);
				if (e.isVisible()) {
					return true;
				}
				if (e instanceof ParagraphStartMarker) {
					return false;
				}
			}
			return false;
		}

		/**
		 * True when another conditional paragraph marker or a visible protected element still
		 * follows; used to decide whether this is the last conditional paragraph and should get
		 * the space after.
		 */
		boolean hasMoreConditionalParagraphs(Paragraph paragraph) {
			for (int i = this.elementIndex; i < this.elementCount; i++) {
				Element e = paragraph.getChild(i);
				if (e instanceof ParagraphStartMarker) {
					return true;
				}
				if (e.isVisible() && e.isProtected()) {
					return true;
				}
			}
			return false;
		}

		boolean isConditionalParagraph() {
			if (this.mConditionalParagraph != null) {
				return true;
			}
			return false;
		}

		ParagraphStartMarker getConditionalParagraph() {
			return this.mConditionalParagraph;
		}

		/**
		 * Resets the conditional line counter; spaceAfterUsed records that a line already carries
		 * the space after, so reformatLoop does not add it again at the end.
		 */
		void setConditionalParagraph(ParagraphStartMarker conditionalParagraph, boolean spaceAfterUsed) {
			this.mConditionalParagraph = conditionalParagraph;
			this.mConditionalLineNr = 0;
			this.mSpaceAfterUsed = spaceAfterUsed;
		}

		/**
		 * Returns the counter before incrementing it, so the first call yields 0.
		 */
		int nextConditionalLineNr() {
			int result = this.mConditionalLineNr;
			this.mConditionalLineNr++;
			return result;
		}

		int getSectionWidth() {
			return mSectionWidth;
		}

		public int getOrigSectionWidth() {
			return mOrigSectionWidth;
		}

		public boolean isSpaceAfterUsed() {
			return mSpaceAfterUsed;
		}

		public boolean isInsideModel() {
			return mInsideModel;
		}

		public void setInsideModel(boolean insideModel) {
			this.mInsideModel = insideModel;
		}

		NoHyphenationMarkerPosition isNoHyphenationWord() {
			return mNoHyphenationWord;
		}
	}

	/**
	 * Measures the views from fromPosition up to the next tab stop or line end. result[0] is the
	 * width up to the end of the last view that is neither blank nor phantom; result[1] is the
	 * width before the first non-digit other than the thousands separator that follows a digit, or
	 * result[0] when there is none. Example: glyphs "1,234.5" of width 10 each with ',' as
	 * separator give result[1]=50 and result[0]=70.
	 */
	static void widthToNextTab(List line, int fromPosition, char thousandSeparator, boolean searchDecimalTab, int[] result) {
		result[1] = 0;
		result[0] = 0;
		int pos = 0;
		int lastCharPos = 0;
		int cnt = line.size();
		boolean number = false;
		for (int i = fromPosition; i < cnt; i++) {
			View v = (View) line.get(i);
			if (v.isTabStop() || v.breakCandidate() >= 500) {
				break;
			}
			// result[1] stays 0 until a separator is found, so only the first decimal position
			// counts; GlyphView elements are treated as Letters here.
			if (searchDecimalTab && result[1] == 0 && v instanceof GlyphView) {
				Letter l = (Letter) v.getElement();
				char c = l.getCharacter();
				if (c >= '0' && c <= '9') {
					number = true;
				} else if (number && c != thousandSeparator) {
					result[1] = pos;
				}
			}
			pos += v.getWidth();
			if (!v.isBlank() && !v.isPhantom()) {
				lastCharPos = pos;
			}
		}
		result[0] = lastCharPos;
		if (result[1] == 0) {
			result[1] = lastCharPos;
		}
	}

	/**
	 * Formats one line of the paragraph.
	 *
	 * @return true, if there are more elements in the paragraph
	 */
	boolean formatLine(ViewFactory factory, LineFormatState state, FormattedState formattedState, ParagraphAlign align, Locale locale, int leftIndent,
			int secondWord, int lineWidth, LineView line, ResolvedParagraphProperties parProperties, boolean bulletParagraph) {
		// x is the running position relative to the left indent; it starts at the width of a word
		// carried over from the previous line. charPos remembers x after the last ordinary view
		// and is used when text runs through empty tabs.
		int x = state.getCurrentWidth();
		int charPos = x;
		boolean go = true;
		boolean forced = false;
		boolean softBreak = false;
		int[] wordWidth = null;
		int tabCount = 0;
		boolean skipWord = false;
		boolean hadBlank = false;
		// A carried-over word with nothing visible counts as if a blank preceded it.
		boolean previousWasBlank = !state.currentWordVisible();
		int addForTab = 0;
		boolean conditionalBreak = false;

		boolean reduceMultipleBlanks = parProperties.getReduceMultipleBlanks();
		boolean removeBlanksInfrontPunctuation = parProperties.getRemoveBlanksInfrontPunctuation();

		// Multiple blanks are only skipped at line start when no word is carried over; afterwards
		// the flag is recomputed after every placed view.
		boolean skipMultipleBlanks = reduceMultipleBlanks && state.currentWord.size() == 0;
		int lastBlankWidth = 0;
		boolean hyphenationOn = isHyphenationOn(locale, parProperties);
		boolean lineContinuation = false;
		boolean foundNoBreakTab = false;
		// The loop ends when elements and pending views are exhausted or when a view ends the line
		// and clears go.
		while (go && (state.elementIndex < state.elementCount || state.currentViews.size() > 0)) {
			int count = state.currentViews.size();
			// A new element is converted only when no views are pending, and a single element may
			// produce several atomic views.
			if (count == 0) {
				boolean hasMoreElements = state.elementIndex + 1 < state.elementCount;
				Element element = this.getElement(state.elementIndex);
				boolean needsBlankAtModelMark = false;
				// Elements with type ident 8 are handled as ModelMark. lineContinuation
				// accumulates over directly following marks and is reset by any other element; a
				// blank is requested at the mark only when none of them continues the line and
				// visible text follows.
				if (!previousWasBlank && hasMoreElements && 8 == element.getType().getIdent()) {
					lineContinuation |= ((ModelMark) element).isLineContinuation();
					needsBlankAtModelMark = !lineContinuation && this.needBlankBeforeNextElement(state);
				} else {
					lineContinuation = false;
				}
				// Model marks and case correction markers are handled before conversion, so the
				// case correction returned for this element is applied to its own views.
				checkNoCaseCorrection(formattedState, state, element);
				checkNoteReference(element, line, formattedState);
				CaseCorrectionType caseCorrection = checkAndApplyCaseCorrection(formattedState, state, element);

				count = factory.modelToAtomicViews(element, state.currentViews, needsBlankAtModelMark, skipMultipleBlanks, state.isNoHyphenationWord(),
						!formattedState.isCalculationHeight(), caseCorrection);
				state.elementIndex++;
			}
			for (int i = 0; i < count; i++) {
				// Each pass takes the head of currentViews; it is removed further down unless a
				// pending conditional break keeps it for the next line.
				View v = state.currentViews.get(0);
				char currentChar = v instanceof GlyphView ? ((GlyphView) v).getCharacter() : 0;
				// A blank that is followed, after further blanks, by one of the punctuation marks
				// is replaced by an invisible blank.
				if (removeBlanksInfrontPunctuation && currentChar == ' ' && existsPunctuationInFuture(state, state.elementIndex)) {
					v = InvisibleBlankView.INVISIBLE_BLANK_INSTANCE;
				}
				// lastBlankWidth sums the trailing blanks, so the overflow check below ignores
				// them; invisible views leave the sum unchanged.
				if (v.isBlank()) {
					lastBlankWidth += v.getWidth();
				} else if (!(v instanceof InvisibleView)) {
					lastBlankWidth = 0;
				}
				Element e = v.getElement();
				if (e instanceof TopLineDistanceMarker) {
					TopLineDistanceMarker marker = (TopLineDistanceMarker) e;
					this.mCachedTopLineDistance = marker.getTopLineDistance();
					formattedState.setTopLineDistance(this.mCachedTopLineDistance);
				}
				// Inline start views are repainted at their absolute position, and insertion
				// points are registered with the state and remembered here so a later reformat can
				// unregister them.
				if (v instanceof InlineStartView) {
					((InlineStartView) v).repaint(line.getAbsLeft() + x, line.getAbsTop(), formattedState);
					if (v.getElement() instanceof InsertionPointStart) {
						FormattedState.InsertionPointInfo ipInfo = formattedState.addInsertionPointPosition((InsertionPointStart) v.getElement(), line);
						if (ipInfo != null) {
							if (mInsertionPointPositions == null) {
								mInsertionPointPositions = new ArrayList<>();
							}
							mInsertionPointPositions.add(ipInfo);
						}
					}
				}
				if (v instanceof MleMarkView) {
					mContainsMLEMarks = true;
				}
				if (v instanceof NoCaseCorrectionMarkerView) {
					((NoCaseCorrectionMarkerView) v).setVisible(this.mShowParagraphEnd);
				}
				int breakCandidate = v.breakCandidate();
				boolean nobreakTab = false;
				// A tab with break candidate 100 is positioned like any tab (400) but afterwards
				// gets 100 back, and foundNoBreakTab makes the pending word go back into
				// currentViews at the end of the line.
				if (breakCandidate == 100 && v.isTabStop()) {
					breakCandidate = 400;
					nobreakTab = true;
					foundNoBreakTab = true;
				}
				// With hyphenation off, a '-' that still fits the line becomes a 300 candidate, so
				// the line may break after it, unless the word starts with a HyphenationForbid
				// marker.
				if (!hyphenationOn && currentChar == '-' && (x + v.getWidth()) <= state.maxWidth && !isForbiddenHyphenation(state.currentWord)) {
					breakCandidate = 300;
				}
				// Once a 460 candidate has occurred, the next visible view is left at the head of
				// currentViews and gets candidate 500, so the line ends before it and the next
				// line starts with it.
				if (conditionalBreak && breakCandidate < 500 && e.isVisible()) {
					breakCandidate = 500;
				} else {
					// A 600 candidate after content inserts a '\r' view in front; the removal
					// below then takes the '\r', which ends the line, while the original view
					// stays pending for the next line.
					if (breakCandidate == 600 && (x > 0 || state.currentWordVisible())) {
						LeafElement le = (LeafElement) e;
						v = factory.getCharView('\r', le.getFont());
						state.currentViews.add(0, v);
						breakCandidate = v.breakCandidate();
					} else if (breakCandidate == 320 && (x > 0 || state.currentWordVisible())) {
						if ((x + v.getWidth()) > state.maxWidth) {
							LeafElement le = (LeafElement) v.getElement();
							v = factory.getCharView('\r', le.getFont());
							state.currentViews.add(0, v);
							softBreak = true;
							breakCandidate = 500;
						} else {
							breakCandidate = 300;
						}
					} else if (breakCandidate == 450 && e instanceof ParagraphStartMarker && !bulletParagraph && state.hasMoreVisibleElements(this.mParagraph)) {
						ParagraphStartMarker marker = (ParagraphStartMarker) e;
						if (x <= 0 && !state.currentWordVisible()) {
							// Example: first line indent 0 and left indent 567 make secondWord
							// 567, so the first blank can become an automatic tab to 567.
							leftIndent = marker.getFirstLineIndent();
							int normalLeft = marker.getLeftIndent(1);
							if (normalLeft > leftIndent) {
								secondWord = normalLeft;
							} else {
								secondWord = -1;
							}
							int rightIndent = marker.getRightIndent();

							lineWidth = this.mSectionWidth - leftIndent - rightIndent;
							state.maxWidth = lineWidth;
							line.setLeft(leftIndent);

							state.setConditionalParagraph(marker, false);
							state.nextConditionalLineNr();
						} else {
							breakCandidate = 500;
							int spaceAfter = parProperties.getSpaceAfter();
							boolean applySpaceAfter = (spaceAfter > 0) && !state.hasMoreConditionalParagraphs(this.mParagraph);
							state.setConditionalParagraph(marker, applySpaceAfter);
							if (applySpaceAfter) {
								line.setSpaceAfter(spaceAfter);
							}
						}
					}
					state.currentViews.remove(0);
					if (breakCandidate == 460 && (x > 0 || state.currentWordVisible())) {
						conditionalBreak = true;
						previousWasBlank = true;
					}
					// For a 300 candidate that is a real glyph other than '-', the first blank of
					// the line may become an automatic tab to secondWord when the text so far ends
					// before it and no further blank follows. Example: leftIndent 0, secondWord
					// 567 and a first word 300 wide turn the blank into a tab to 567.
					if (breakCandidate == 300 && currentChar != '-' && currentChar != 0) {
						// No automatic tab when the blank comes from the paragraph's first
						// element.
						if (state.elementIndex == 1) {
							secondWord = -1;
						}

						if (secondWord > (x + leftIndent) && !state.isFollowedByBlank(this.mParagraph)
								&& (!this.mParagraph.isExplicit() || parProperties.getFirstIndentCompatibility())) {
							Letter l = (Letter) e;
							v = factory.newAutomaticTabView(secondWord, l);
							breakCandidate = 400;
							secondWord = -1;
						}
						hadBlank = true;
						previousWasBlank = true;
					} else {
						// Any non-break view after a blank cancels secondWord, so only the first
						// blank of the line can become the automatic tab.
						if (hadBlank) {
							secondWord = -1;
						}
						if (previousWasBlank && e.isVisible()) {
							previousWasBlank = false;
						}
					}
					// Tabs measure the text up to the next tab, pick a TabStop and move x
					// directly, instead of adding the tab view's width.
					if (breakCandidate == 400) {
						previousWasBlank = true;
						if (wordWidth == null) {
							wordWidth = new int[2];
						}
						ArrayList word = new ArrayList();
						state.readToNextTab(factory, this, word);
						boolean hasDecimal = state.hasDecimalTabStop(this.mParagraph);
						char separator = hasDecimal ? this.mParagraph.getDocument().getThousandSeparator(line.getDocumentStartOffset()) : 0;

						widthToNextTab(word, 0, separator, hasDecimal, wordWidth);
						TabStop tab;
						if (v instanceof AutomaticTabView) {
							tab = ((AutomaticTabView) v).getTabStop();
							tabCount++;
						} else {
							Letter tabLetter = (Letter) e;

							// addForTab is 1 right after a tab and 0 after other views, and it is
							// added to the position used to look up the next tab stop.
							int currentPos = leftIndent + x + addForTab;
							if (tabLetter instanceof InlineTab) {
								TabStop inlinetabStop = ((InlineTab) tabLetter).getTabStop();
								// An inline tab already behind the current position is replaced by
								// a left tab at the current position.
								if (currentPos > inlinetabStop.getPosition()) {
									tab = new TabStop(currentPos, TabStop.LEFT);
								} else {
									tab = inlinetabStop;
								}
							} else {
								// For a protected tab with text through empty tabs, the lookup
								// starts from charPos, the position after the last ordinary view.
								boolean textThroughTabs = tabLetter.isProtected() && parProperties.isTextThroughEmptyTabs();
								tab = this.mParagraph.getTabStopAt(tabCount, textThroughTabs ? leftIndent + charPos : currentPos, wordWidth);
								tabCount++;
							}
							v = factory.newTabView(tab, tabLetter);
						}
						((TabView) v).setVisible(this.mShowParagraphEnd);

						skipWord = true;
						// Type 1 moves x to the tab and lets the following views add their widths.
						// The other types set x to where the measured text will end and keep
						// skipWord set, so the following views up to the next tab add no width
						// again: type 2 at the tab, type 3 half the text width past it, type 4 the
						// text width minus the width before the decimal position past it. Example:
						// type 4 at 2000, leftIndent 0, widths {70,50} gives x 2020.
						switch (tab.getType().getId()) {
						case 1:
							x = tab.getPosition() - leftIndent;
							skipWord = false;
							break;

						case 2:
							x = tab.getPosition() - leftIndent;
							break;

						case 3:
							x = (tab.getPosition() + (wordWidth[0] / 2)) - leftIndent;
							break;

						case 4:
							x = (tab.getPosition() + wordWidth[0]) - wordWidth[1] - leftIndent;
							break;
						}
						addForTab = 1;
						if (nobreakTab) {
							breakCandidate = 100;
						}
					} else {
						// While skipWord is set, x is already at the end of the text behind the
						// last tab, so widths are not added twice.
						if (!skipWord) {
							x += v.getWidth();
							charPos = x;
						}
						addForTab = 0;
					}
					state.addLetter(v);
					// After each view the word end offset moves to the current element position,
					// which feeds the position bit of the next added view.
					state.currentWordEndIndex = state.startOffset + state.elementIndex;
				}
				// Break candidates of 300 and more hand the finished word to the line and start a
				// new word.
				if (breakCandidate >= 300) {
					line.addAll(state.currentWord, state.currentWordPositions);
					line.setDocumentEndOffset(state.currentWordEndIndex);
					state.clearWord();
				}

				// Overflow ends the line as a soft break; it only counts as forced when
				// unconverted elements remain.
				if ((x - lastBlankWidth) > state.maxWidth) {
					go = false;
					if (state.elementIndex < state.elementCount) {
						forced = true;
					}
					softBreak = true;
					break;
				} else if (breakCandidate >= 500) {
					go = false;
					forced = true;
					skipWord = false;
					break;
				}
				skipMultipleBlanks = reduceMultipleBlanks && previousWasBlank;
			}
		}
		// A word still pending here either caused the overflow or is carried over. When the line
		// is too wide, the text frame overflow rule is applied first and hyphenation is tried
		// next.
		if (state.currentWord.size() > 0) {
			if (x > state.maxWidth && breakCandidate() != 300) {
				// In text frames that truncate or report errors the line keeps everything but the
				// last view and formatting of the paragraph stops.
				if (!checkTextFrameHorizontalOverflow(line, state)) {
					line.updateJustification();

					return false;
				}

				// A hyphenation point must lie before the last view, which is the one that
				// overflowed.
				int breakBefore = state.currentWord.size() - 1;
				ArrayList word = new ArrayList();
				word.addAll(state.currentWord);
				// The word is extended up to the next blank so the hyphenator sees the whole word,
				// not only the part that fits.
				state.readToNextBlank(factory, this, word);

				int lastHypPos = -1;
				if (hyphenationOn) {
					state.mHyphenation.setWord(word, locale);
					int hypPosCount = state.mHyphenation.getCount();
					if (hypPosCount > 0) {
						for (int i = 0; i < hypPosCount; i++) {
							int nextPos = state.mHyphenation.getPosition(i);
							// The loop stops at the first position at or past breakBefore; the
							// last earlier position whose view allows a line break wins.
							if (nextPos >= breakBefore) {
								break;
							}

							View v = (View) state.currentWord.get(nextPos);
							if (!v.isDisableLineBreak()) {
								lastHypPos = nextPos;
							}
						}
					}
				}

				// Position 0 is not used. Views up to the hyphenation point go onto the line, and
				// the set position bits are counted to advance the line end offset.
				if (lastHypPos > 0) {
					int addedPositions = 0;
					Letter lastLetter = null;
					for (int i = 0; i <= lastHypPos; i++) {
						boolean isNext = state.currentWordPositions.get(i);
						View v = (View) state.currentWord.get(i);
						Element e = v.getElement();
						if (e instanceof Letter) {
							lastLetter = (Letter) e;
						} else if (v instanceof HyphenationMarkView && ((HyphenationMarkView) v).isVisible()) {
							lastLetter = null;
						}
						line.add(v, isNext);
						if (isNext) {
							addedPositions++;
						}
					}

					if (lastLetter != null) {
						char c = lastLetter.getCharacter();
						// A soft hyphen or a real '-' as last letter already ends the line with a
						// hyphen, so no mark is added.
						if ('\u00AD' != c && '-' != c) {
							View hyphenationMark = factory.getHyphenationMark(lastLetter);
							line.add(hyphenationMark, false);
							line.setHyphenated(true);
						}
					}

					line.setDocumentEndOffset(line.getDocumentEndOffset() + addedPositions);
					// The rest of the word stays pending and becomes the start of the next line.
					state.cropWord(lastHypPos + 1);
				}
			} else {
				line.addAll(state.currentWord, state.currentWordPositions);
				line.setDocumentEndOffset(state.currentWordEndIndex);
				state.clearWord();
			}

			// A line that is still empty (a single word wider than the line without hyphenation
			// point) gets all but the last view of the word, so formatting always advances.
			// Example: a 5-view word puts 4 views on the line and carries one over; a 1-view word
			// is placed whole.
			if (line.getWidth() == 0) {
				int len = state.currentWord.size();
				if (len > 1) {
					int addedPositions = 0;
					for (int i = 0; i < len - 1; i++) {
						boolean isNext = state.currentWordPositions.get(i);
						View v = (View) state.currentWord.get(i);
						line.add(v, isNext);
						if (isNext) {
							addedPositions++;
						}
					}
					line.setDocumentEndOffset(line.getDocumentEndOffset() + addedPositions);
					state.cropWord(len - 1);

				} else {
					line.addAll(state.currentWord, state.currentWordPositions);
					line.setDocumentEndOffset(state.currentWordEndIndex);
					state.clearWord();
				}
			}
		}


		// Eventuell bei einer echten leeren Zeile (ohne Schriftinformation)
		// die
		// Zeilenhöhe einfach auf die Zeilenhöhe setzen
		if (line.getHeight() == 0) {
			// The paragraph font's line spacing serves as height for a line without any
			// font-bearing views.
			line.mHeight = this.mParagraph.getFont().getLineSpacing();
		}

		// The word behind a no-break tab goes back into currentViews to be placed again on the
		// next line.
		if (foundNoBreakTab) {
			state.revertWord();
		}

		boolean result;
		if (forced) {
			// Falls per forced true abgebrochen wird, befinden sich noch Elemente im wort, was
			// nicht
			// berücksichtigt wird.
			// Auf solchen Wörtern kann man die Umbruchregeln nicht anwenden, da man ihnen
			// genau genommen
			// kein Ende
			// zuweisen kann
			// Solche Wörter können sich ergeben, wenn Blanks hintereinanderstehen und
			// direkt hinter diesen Blanks der Zeilenumbruch stattfinden muss.
			// In folgendem Beispiel gilt das für die Zeile "1?"
			// "Bay_____
			// BSAVsoz
			// BS____
			// BaoEEC_adys
			// 1? adf_gertaaaAAE
			result = true;
		} else {
			// Without a forced end, more lines follow only when a word was carried over.
			result = state.currentWord.size() > 0;
		}
		// The paragraph end mark goes only on the last line, and only when paragraph marks are
		// shown and the paragraph is not invisible.
		if (!result && this.mShowParagraphEnd) {
			if (!isInvisibleParagraph(line)) {
				line.add(factory.getParagraphEndMark(this.mParagraph.getFont()), true);
			}
		}
		line.justify(align, lineWidth, leftIndent, softBreak, false);
		return result;
	}

	/**
	 * True when the word starts with a HyphenationForbid marker view.
	 */
	private boolean isForbiddenHyphenation(ArrayList<View> currentWord) {
		if (currentWord != null && currentWord.size() > 0 && currentWord.get(0) instanceof HyphenationMarkView
				&& ((HyphenationMarkView) currentWord.get(0)).getElement() instanceof HyphenationForbid) {
			return true;
		}
		return false;
	}

	/**
	 * For note references the note views are created or linked to the current line before the
	 * element is converted.
	 */
	private void checkNoteReference(Element element, LineView line, FormattedState formattedState) {
		if (element != null && ElementType.NOTE_REFERENCE.equals(element.getType())) {
			NoteReferenceMarker noteReference = (NoteReferenceMarker) element;

			createNoteInstanceView(formattedState, noteReference, line);
		}
	}

	private boolean isPunctuation(char c) {
		switch (c) {
		case '!':
		case ',':
		case '.':
		case ':':
		case ';':
		case '?':
			return true;
		default:
			return false;
		}
	}

	/**
	 * Looks for the first non-blank character after the current blank: first in the pending views
	 * after the head, then in the paragraph children from startIndex, reading variables letter by
	 * letter. Invisible elements and non-glyph views are skipped; the result is true only when
	 * that character is one of ! , . : ; ?
	 */
	private boolean existsPunctuationInFuture(LineFormatState state, int startIndex) {
		for (int i = 1; i < state.currentViews.size(); i++) {
			View v = state.currentViews.get(i);
			if (v instanceof GlyphView) {
				char c = ((GlyphView) v).getCharacter();
				if (c != ' ') {
					return isPunctuation(c);
				}
			}
		}

		if (startIndex < this.mParagraph.getLength()) {
			for (int index = startIndex; index < this.mParagraph.getChildCount(); index++) {
				Element e = this.mParagraph.getChild(index);
				if (e.isVisible()) {
					if (e instanceof Letter) {
						char c = ((Letter) e).getCharacter();
						if (c != ' ') {
							return isPunctuation(c);
						}
					} else if (e instanceof Variable) {
						Letter[] letters = ((Variable) e).getLetters();
						for (int j = 0; j < letters.length; j++) {
							char c = letters[j].getCharacter();
							if (c != ' ') {
								return isPunctuation(c);
							}
						}
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Hyphenation is off for the locale marked as no-hyphenation or when the paragraph property is
	 * OFF.
	 */
	private boolean isHyphenationOn(Locale locale, ResolvedParagraphProperties parProperties) {
		if (Constants.NO_HYPHENATION_LOCALE.equals(locale) || OnOffType.OFF.equals(parProperties.getHyphenation())) {
			return false;
		}
		return true;
	}

	/**
	 * Tracks whether formatting is inside a model between start and end marks; a
	 * NoCaseCorrectionMarker sets the pending correction to NONE, which
	 * checkAndApplyCaseCorrection ignores.
	 */
	private void checkNoCaseCorrection(FormattedState formatterState, LineFormatState state, Element element) {
		if (element instanceof ModelEndMark) {
			state.setInsideModel(false);
		}

		if (element instanceof ModelStartMark) {
			state.setInsideModel(true);
		}

		if (element instanceof NoCaseCorrectionMarker) {
			formatterState.setNextCaseCorrection(CaseCorrectionType.NONE);
		}
	}

	/**
	 * A pending case correction is consumed by the first printable letter, or by a variable with a
	 * printable letter. It is kept in mCaseCorrectionApplied and returned only when plain markers
	 * are handled, formatting is inside a model, the element is a variable or the paragraph starts
	 * with one, and this view shows the paragraph start; otherwise it is only cleared.
	 */
	private CaseCorrectionType checkAndApplyCaseCorrection(FormattedState formattedState, LineFormatState state, Element element) {
		CaseCorrectionType nextCaseCorrection = formattedState.getNextCaseCorrection();

		if (nextCaseCorrection != null && !CaseCorrectionType.NONE.equals(nextCaseCorrection)) {
			boolean apply = false;
			if (ElementType.LETTER.equals(element.getType()) && ((Letter) element).isPrintable()) {
				apply = true;
			} else if (ElementType.VARIABLE.equals(element.getType())) {
				Variable v = (Variable) element;
				Letter[] letters = v.getLetters();
				for (Letter letter : letters) {
					if (letter.isPrintable()) {
						apply = true;
						break;
					}
				}
			}

			if (apply) {
				if (getDocumentView().getViewFactory().isHandlePlainMarkers() || state.isInsideModel()
						|| ElementType.VARIABLE.equals(element.getType()) || this.mParagraph.getStartsWithVariable() == Boolean.TRUE) {
					this.mCaseCorrectionApplied = nextCaseCorrection;
					formattedState.setNextCaseCorrection(null);
					if (isShowingParagraphStart()) {
						return nextCaseCorrection;
					}
				} else {
					formattedState.setNextCaseCorrection(null);
				}
			}
		}
		return null;
	}


	/**
	 * Scans past the model mark: a following Letter with break candidate 300 or more needs no
	 * extra blank, the first other visible element does.
	 */
	private boolean needBlankBeforeNextElement(LineFormatState state) {
		for (int i = state.elementIndex + 1; i < state.elementCount; i++) {
			Element element = this.getElement(i);
			if (element instanceof Letter) {
				int breakCandidate = GlyphView.breakCandidate((Letter) element);
				if (breakCandidate >= 300) {
					return false;
				}
			}
			if (element.isVisible()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null-safe equality: two nulls are equal, null and a value are not.
	 */
	private boolean compareObjects(Object o1, Object o2) {
		if (o1 == null) {
			if (o2 == null) {
				return true;
			}
			return false;
		}
		return o1.equals(o2);
	}

	/**
	 * Null and NONE are treated as the same, so a paragraph without correction matches a state
	 * whose correction is NONE.
	 */
	private boolean compareCaseCorrection(CaseCorrectionType current, CaseCorrectionType previous) {
		if (current == null || CaseCorrectionType.NONE.equals(current)) {
			if (previous == null || CaseCorrectionType.NONE.equals(previous)) {
				return true;
			}
			// Achtung, folgende Situation: 0(nono) - 1(CC) - 2(CC) - 3(N) - 4(n) - 5(CC)
			// Wenn 2 editiert wird, wendet Absatz 1 keine CC an, da in 3 noCC gilt
			// Absatz 0 hat nextCC=noCC, da 1 nur reformatiert wird
			// Absatz 1 hat nextCC=CC, da 2 nur reformiert wird
			// Absatz 2+3 liest leere nextCC
			// Absatz 4 liest CC
			return false;
		}
		return current.equals(previous);
	}

	/**
	 * Decides whether the lines from the last pass can stay. As a side effect it stores whether
	 * paragraph marks are shown, so the next call compares against this one. Reuse needs no forced
	 * reformat, an unchanged paragraph, the same column and width, the same top space, space
	 * before not ignored and no notes in the lines.
	 */
	private boolean usePreviousReformat(FormattedState formattedState, int currentColumn, int sectionWidth, boolean partialReformat,
			ResolvedParagraphProperties parProperties) {
		DocumentView documentView = getDocumentView();
		boolean showParagraphEnd = !documentView.getVisibilityFilter().isHidden(ElementType.PARAGRAPH);
		boolean showParagraphUnchanged = showParagraphEnd == this.mShowParagraphEnd;
		this.mShowParagraphEnd = showParagraphEnd;

		if (!formattedState.isForcedReformat() && this.mLastFormatted == this.mParagraph.getLastChange() && currentColumn == getColumn()
				&& sectionWidth == this.mSectionWidth
				&& calcTopSpace(formattedState, resolveSpaceBefore(parProperties.getSpaceBefore()), parProperties) == this.mSpaceBefore
				&& !formattedState.isIgnoreParagraphSpaceBefore() && !containsNotes(formattedState)) {
			if (!formattedState.isCalculationHeight()) {
				if (this.mReaplyCaseCorrection) {
					return false;
				}
				// Outside height calculation, reuse is refused when the case correction must be
				// reapplied, or when none was applied and the pending correction differs from it.
				if (this.mCaseCorrectionApplied == null && !compareCaseCorrection(this.mCaseCorrectionApplied, formattedState.getNextCaseCorrection())) {
					return false;
				}
			}

			// Lines saved by insertPageBreak are put back, rejoining a paragraph that had been
			// split, with the height it had before the split.
			if (this.mFormattedLines != null) {
				this.mViews = this.mFormattedLines;
				this.mHeight = this.mFormattedHeight;
				this.mFormattedLines = null;
				this.setDocumentEndOffset(this.mParagraph.getEndOffset());
			}

			// The bullet is run again without force, so its numbering field is registered and the
			// bullet is only rebuilt when its value or position changed.
			if (!BulletType.NONE.equals(parProperties.getBulletType())) {
				formatBullet(parProperties.getBulletType(), getDocumentView().getViewFactory(), formattedState, false, partialReformat, parProperties);
			}

			// A box start with no parameters is resolved to the box command before it; the cached
			// lines are kept only if that box is still the one in effect.
			CommandBoxLineView boxStart = (CommandBoxLineView) getBoxStart(parProperties.getBoxStart());
			if (boxStart != null) {
				CommandBox prev = (CommandBox) boxStart.getCommandBoxView().getElement();
				if (prev.getParameterCount() == 0) {
					prev = boxStart.getPreviousBoxCommand();
				}

				CommandBox current = CommandBoxView.findPreviousBox(this.mParagraph.getBoxStart());
				if (!compareObjects(prev, current)) {
					return false;
				}
			}
			// Even with all checks passed, a change in paragraph mark visibility makes formatLine
			// run again, since the end marks and tab visibility depend on it.
			return showParagraphUnchanged;
		}

		return false;
	}

	public void reformat(FormattedState formattedState) {
		// A full reformat always shows the paragraph from its first line.
		this.mFirstLineNr = 0;
		int currentColumn = formattedState.getCurrentColumn();
		int sectionWidth = getColumnWidth(formattedState);
		int origSectionWidth = getOrigColumnWidth(currentColumn);
		ResolvedParagraphProperties parProperties = this.mParagraph.getResolvedParagraphProperties();

		// On the reuse path the synthetic box end is removed, offsets are shifted and the state
		// effects of formatting (top line distance, space before, case correction, descents,
		// insertion points) are reproduced.
		if (usePreviousReformat(formattedState, currentColumn, sectionWidth, false, parProperties)) {
			checkAddedBoxEnd();
			int startOffset = this.mParagraph.getStartOffset();
			updateOffsets(startOffset, startOffset + this.mParagraph.getLength());
			formattedState.setTopLineDistance(this.mCachedTopLineDistance);
			setIgnoreSpaceBefore(formattedState);
			if (!isInvisibleParagraph(null) && !formattedState.isCalculationHeight()) {
				formattedState.setNextCaseCorrection(parProperties.getNextCaseCorrection());
			}
			checkLineDescents(formattedState);
			if (mInsertionPointPositions != null) {
				formattedState.addInsertionPointPositions(mInsertionPointPositions);
			}
			return;
		}

		// Full path: cached results are invalidated and insertion points from the last pass are
		// unregistered before the lines are built again.
		this.mReaplyCaseCorrection = false;
		this.mUnderlineThroughTabs = parProperties.isUnderlineThroughTabs();
		this.mSpaceAfter = -1; // invalidate calculated space after
		this.mCachedTopLineDistance = null;
		this.mContainsPrintableChild = false;
		this.mContainsMLEMarks = false;
		if (mInsertionPointPositions != null) {
			for (FormattedState.InsertionPointInfo ip : mInsertionPointPositions) {
				formattedState.removeInsertionPointPosition(ip);
			}
		}
		mInsertionPointPositions = null;
		this.mFormattedLines = null;
		int startOffset = this.mParagraph.getStartOffset();
		updateOffsets(startOffset, startOffset + this.mParagraph.getLength());

		// Model-aligned paragraphs start formatting as if inside a model.
		LineFormatState state = new LineFormatState(getDocumentView().getHyphenation(), sectionWidth, origSectionWidth, this.mParagraph.isModelAligned());

		state.startOffset = getDocumentStartOffset();
		state.currentWordStartIndex = state.startOffset;

		// When the correction applied last time differs from the pending one, the old one is put
		// back so this paragraph consumes it again.
		if (this.mCaseCorrectionApplied != null && !compareCaseCorrection(this.mCaseCorrectionApplied, formattedState.getNextCaseCorrection())) {
			formattedState.setNextCaseCorrection(this.mCaseCorrectionApplied);
		}

		reformatLoop(formattedState, state, currentColumn, false, parProperties);
		setIgnoreSpaceBefore(formattedState);

		// Invisible paragraphs and height calculations leave the pending case correction
		// untouched.
		if (!isInvisibleParagraph(null) && !formattedState.isCalculationHeight()) {
			formattedState.setNextCaseCorrection(parProperties.getNextCaseCorrection());
		}
	}

	/**
	 * Width from the section definition with the column index clamped; compared with the state's
	 * width when the right indent is calculated.
	 */
	private int getOrigColumnWidth(int currentColumn) {
		return this.mParagraph.getDocumentSection().getInnerColumnWidth(checkCurrentColumn(currentColumn));
	}

	private int getColumnWidth(FormattedState formattedState) {
		return formattedState.getInnerColumnWidth();
	}

	/**
	 * Clamps to a valid column: with 2 columns, 3 becomes 1 and -1 becomes 0.
	 */
	private int checkCurrentColumn(int currentColumn) {
		return Math.max(0, Math.min(currentColumn, this.mParagraph.getDocumentSection().getColumnCount() - 1));
	}

	/**
	 * Continues a paragraph after a page break: formatting starts at this view's start offset
	 * instead of the paragraph start.
	 */
	public void partialReformat(FormattedState formattedState, DocumentSectionReformatData data, boolean afterPagebreak) {
		int currentColumn = formattedState.getCurrentColumn();
		int sectionWidth = getColumnWidth(formattedState);
		int origSectionWidth = getOrigColumnWidth(currentColumn);
		ResolvedParagraphProperties parProperties = this.mParagraph.getResolvedParagraphProperties();

		if (usePreviousReformat(formattedState, currentColumn, sectionWidth, true, parProperties)) {
			checkAddedBoxEnd();
			formattedState.setTopLineDistance(this.mCachedTopLineDistance);
			setIgnoreSpaceBefore(formattedState);
			checkLineDescents(formattedState);
			if (!formattedState.isCalculationHeight()) {
				formattedState.setNextCaseCorrection(this.mParagraph.getNextCaseCorrection());
			}
			return;
		}

		this.mCachedTopLineDistance = null;
		LineFormatState state = new LineFormatState(getDocumentView().getHyphenation(), sectionWidth, origSectionWidth, this.mParagraph.isModelAligned());
		state.startOffset = this.mParagraph.getStartOffset();
		// Example: paragraph at 100 and this part at 140 give elementIndex 40.
		state.elementIndex = getDocumentStartOffset() - state.startOffset;
		state.currentWordStartIndex = state.startOffset + state.elementIndex;

		setDocumentEndOffset(this.mParagraph.getEndOffset());
		// The correction this paragraph consumed is made pending again, so the continuation
		// applies the same correction.
		formattedState.setNextCaseCorrection(this.mCaseCorrectionApplied);
		if (mInsertionPointPositions != null) {
			for (FormattedState.InsertionPointInfo info : mInsertionPointPositions) {
				formattedState.removeInsertionPointPosition(info);
			}
			mInsertionPointPositions.clear();
		}
		reformatLoop(formattedState, state, currentColumn, true, parProperties);
		setIgnoreSpaceBefore(formattedState);
	}

	/**
	 * Once a paragraph has height, following paragraphs honor their space before again.
	 */
	private void setIgnoreSpaceBefore(FormattedState formattedState) {
		if (getHeight() > 0) {
			formattedState.setIgnoreParagraphSpaceBefore(false);
			formattedState.setAddFirstColumnSpaceBefore(false);
		}
	}

	/**
	 * The synthetic box end from closeBox is dropped before cached lines are reused; closeBox adds
	 * it again if needed.
	 */
	private void checkAddedBoxEnd() {
		if (this.mAddedBoxEnd) {
			this.removeLine(this.getChildCount() - 1);
			this.mAddedBoxEnd = false;
		}
	}

	private void reformatLoop(FormattedState formattedState, LineFormatState state, int currentColumn, boolean partialReformat,
			ResolvedParagraphProperties parProperties) {
		this.mSectionWidth = state.getSectionWidth();
		this.mFormattedLines = null;
		// Recording the change counter lets usePreviousReformat detect later edits.
		this.mLastFormatted = this.mParagraph.getLastChange();
		// Old lines are kept to find the first line that differs, and their sizes serve as
		// capacity hints.
		ArrayList oldViews = this.mViews;
		int oldCount = oldViews.size();
		int oldPos = 0;
		this.mViews = new ArrayListEx();
		mBulletView = null;

		int changeTop = 0;

		boolean frameInsetChanged = false;
		// Frame insets are derived from an empty rectangle: x and y are kept only when negative,
		// width and height only when positive, and a nonzero result is grown by 1000 on each side.
		// Example: x -20 and width 40 give width 20, then x -1020 and width 2020.
		Rectangle frameInsets = BorderFrameHandler.computeInsets(new Rectangle(0, 0, 0, 0), this.mParagraph.getFrameTop(), this.mParagraph.getFrameBottom(),
				this.mParagraph.getFrameLeft(), this.mParagraph.getFrameRight(), BorderFrameHandler.IncludeBorderWidth.GROW);

		if (frameInsets.x != 0) {
			frameInsets.width += frameInsets.x;
		}
		if (frameInsets.y != 0) {
			frameInsets.height += frameInsets.y;
		}

		if (frameInsets.x > 0) {
			frameInsets.x = 0;
		}

		if (frameInsets.y > 0) {
			frameInsets.y = 0;
		}

		if (frameInsets.width < 0) {
			frameInsets.width = 0;
		}

		if (frameInsets.height < 0) {
			frameInsets.height = 0;
		}

		if (frameInsets.x == 0 && frameInsets.y == 0 && frameInsets.width == 0 && frameInsets.height == 0) {
			frameInsets = null;
		} else {
			frameInsets.grow(1000, 1000);
		}

		// The old bounds include the old insets when they change, so the repaint region covers the
		// area of the old frame.
		if (this.mFrameInsets == null) {
			frameInsetChanged = frameInsets != null;
		} else {
			frameInsetChanged = !this.mFrameInsets.equals(frameInsets);
		}

		de.dorrevia.mtext.editor.device.Rectangle oldBounds;
		if (frameInsetChanged && this.mFrameInsets != null) {
			oldBounds = new de.dorrevia.mtext.editor.device.Rectangle(getAbsLeft() + this.mFrameInsets.x, getAbsTop() + this.mFrameInsets.y,
					getWidth() - this.mFrameInsets.x + this.mFrameInsets.width, getHeight() - this.mFrameInsets.y + this.mFrameInsets.height);
		} else {
			oldBounds = new de.dorrevia.mtext.editor.device.Rectangle(getAbsLeft(), getAbsTop(), getWidth(), getHeight());
		}

		this.mFrameInsets = frameInsets;

		boolean changed = false;

		this.mHeight = 0;
		this.mWidth = 0;
		this.mSumCommandBoxLineViewHeight = 0;

		ParagraphAlign align = this.mParagraph.getAlign();
		state.elementCount = this.getElementCount();
		int leftIndent;
		int lineNr = this.mFirstLineNr;
		this.setColumn(formattedState.getCurrentColumn());

		int secondWord;
		boolean doContinue = true;
		Locale locale = parProperties.getLocale();

		ViewFactory factory = getDocumentView().getViewFactory();
		int spaceBefore = resolveSpaceBefore(parProperties.getSpaceBefore());
		// Height starts with the top space; lines are placed below it.
		this.mHeight = calcTopSpace(formattedState, spaceBefore, parProperties);
		this.mSpaceBefore = this.mHeight;
		// A box start line marks the paragraph as changed from the top, so line comparison is
		// skipped.
		changed = formatBoxStart(state, partialReformat, factory, spaceBefore, parProperties);

		// The area of the previous bullet is queued for repaint before the bullet is dropped and
		// rebuilt.
		if (mBulletView != null) {
			formattedState.addRenderRegion(mBulletView.getAbsLeft(), mBulletView.getAbsTop(), mBulletView.getWidth(), mBulletView.getHeight());
		}
		mBulletView = null;

		BulletType bulletType = parProperties.getBulletType();
		formatBullet(bulletType, factory, formattedState, true, partialReformat, parProperties);

		LineSpacing lineSpacing = parProperties.getLineSpacing();
		while (doContinue) {
			leftIndent = parProperties.getLeftIndent(lineNr);
			secondWord = -1;
			// On the first line a bullet pushes the text to the normal left indent or past the
			// bullet, whichever is larger, with a gap of 3 units after a graphics bullet; without
			// a bullet a hanging indent sets secondWord.
			if (lineNr == 0) {
				int normalLeft = parProperties.getLeftIndent(1);
				if (!BulletType.NONE.equals(bulletType) && mBulletView != null) {
					if (BulletType.GRAPHICS.equals(bulletType)) {
						int bulletRight = mBulletView.getRelRight();
						leftIndent = normalLeft;
						if (bulletRight > leftIndent) {
							leftIndent = bulletRight + Constants.mtextToTwipsX(3, false);
						}
					} else {
						int bulletRight = mBulletView.getRelRight();
						leftIndent = normalLeft;
						if (bulletRight > leftIndent)
							leftIndent = bulletRight;
					}
				} else if (normalLeft > leftIndent) {
					secondWord = normalLeft;
				}
			}
			int rightIndent;
			// Inside a conditional paragraph its marker decides alignment and indents for this
			// line.
			if (state.isConditionalParagraph()) {
				ParagraphStartMarker marker = state.getConditionalParagraph();
				align = marker.getAlign();
				int conditionalLineNr = state.nextConditionalLineNr();
				rightIndent = marker.getRightIndent(conditionalLineNr);
				leftIndent = marker.getLeftIndent(conditionalLineNr);
				int normalLeft = marker.getLeftIndent();
				secondWord = -1;
				if (normalLeft > leftIndent) {
					secondWord = normalLeft;
				}
			} else {
				rightIndent = parProperties.getRightIndent(lineNr);
			}
			// With a calculated right indent, the right indent grows by the difference between the
			// state's column width and the section's own column width. Example: 9000 against 8000
			// adds 1000, leaving the line width of an 8000-wide column.
			Boolean indentRightCalculated = (Boolean) parProperties.getPropertyValue("INDENT_RIGHT_CALCULATED");
			if (indentRightCalculated != null && indentRightCalculated) {
				rightIndent += (this.mSectionWidth - state.getOrigSectionWidth());
			}
			int lineWidth = this.mSectionWidth - leftIndent - rightIndent;
			state.maxWidth = lineWidth;
			if (lineWidth + leftIndent > this.mWidth) {
				this.mWidth = lineWidth + leftIndent;
			}

			LineView line = new LineView(this, state.currentWordStartIndex);
			if (!changed && oldPos < oldCount) {
				int cnt = ((LineView) oldViews.get(oldPos)).getChildCount();
				line.ensureCapacity(cnt);
			}

			line.setLeft(leftIndent);
			line.setTop(this.mHeight);

			// The line is added before formatting so its parent links exist; childAdded is called
			// again afterwards because only then does the line contain text.
			this.addChild(line);

			doContinue = this.formatLine(factory, state, formattedState, align, locale, leftIndent, secondWord, lineWidth, line, parProperties,
					!BulletType.NONE.equals(bulletType));
			// A fixed spacing replaces the line height; other spacing types derive it from the
			// natural height. The bullet line follows the height of the line.
			if (lineSpacing != null && !LineSpacing.LineSpacingType.DEFAULT.equals(lineSpacing.getType())) {
				if (LineSpacing.LineSpacingType.FIX.equals(lineSpacing.getType())) {
					line.setHeight(lineSpacing.getValue());
				} else {
					line.setHeight(lineSpacing.getValue(line.getHeight()));
				}
				if (mBulletView != null) {
					mBulletView.setHeight(line.getHeight());
				}
			}

			childAdded(line);

			// The first line's metrics are passed to a graphics bullet. Without tabs and for
			// alignment values 3 and 4 the bullet is moved to sit just left of the text.
			if (lineNr == 0 && this.mBulletView != null) {
				if (this.mBulletView instanceof GraphicsBulletView) {
					GraphicsBulletData bulletData = ((GraphicsBulletView) this.mBulletView).getGrData();
					bulletData.setLineDescent(line.getDescent());
					bulletData.setLineCapHeight(line.getCapHeight());
					boolean canComputePosition = line.containsText(true);
					bulletData.setLineHeight(canComputePosition ? line.getHeight() : (line.getHeight() / 2));
				}

				if (!line.isHasTabs()) {
					switch (align.value()) {
					case 3:
					case 4:
						int bulletLeft = line.getRelLeft() - this.mBulletView.getWidth();
						if (BulletType.GRAPHICS.equals(bulletType))
							bulletLeft = bulletLeft - Constants.mtextToTwipsX(3, false);
						this.mBulletView.setLeft(bulletLeft);
						break;

					default:
						break;
					}
				}
			}

			lineNr++;

			// Without line spacing the bullet font's line spacing is a minimum height, and a
			// character bullet's descent a minimum descent.
			if (!BulletType.NONE.equals(bulletType)) {
				if (lineSpacing == null) {
					line.setHeight(Math.max(line.getHeight(), parProperties.getBulletFont().getLineSpacing()));
				}
				if (this.mBulletView != null && this.mBulletView instanceof CharacterBulletView) {
					line.setDescent(Math.max(line.getDescent(), this.mBulletView.getDescent()));
				}
			}

			// The first line that differs from the old line at the same index sets changeTop;
			// later lines are not compared.
			if (!changed) {
				if (oldPos < oldCount) {
					changed = !line.lineEquals(oldViews.get(oldPos));
					oldPos++;
				} else {
					changed = true;
				}
				if (changed) {
					changeTop = line.getRelTop();
				}
			}
			// Lines that carry a conditional paragraph's space after add it here.
			this.mHeight += line.getHeight() + line.getSpaceAfter();
		}
		// The paragraph space after is added unless a conditional paragraph already put it on a
		// line.
		if (!state.isSpaceAfterUsed()) {
			if (mSpaceAfter == -1) {
				mSpaceAfter = this.resolveSpaceAfter(parProperties.getSpaceAfter());
			}
			this.mHeight += mSpaceAfter;
		}
		formatBoxEnd(state, factory, parProperties);
		// An invisible paragraph only keeps its spacing and box lines as height.
		if (this.isInvisibleParagraph(null)) {
			this.mHeight = this.mSpaceBefore + this.getSpaceAfter() + this.mSumCommandBoxLineViewHeight;
		}
		int left = getAbsLeft();
		int right = getWidth() + getAbsLeft();
		int top = getAbsTop();
		int bottom = getAbsBottom();
		if (frameInsetChanged && this.mFrameInsets != null) {
			left += this.mFrameInsets.x;
			top += this.mFrameInsets.y;
			right += this.mFrameInsets.width - this.mFrameInsets.x;
			bottom += this.mFrameInsets.height - this.mFrameInsets.y;
		}
		if (!frameInsetChanged) {
			top += changeTop;
		}
		// The render region spans both old and new bounds, so a shrinking paragraph also repaints
		// the area it no longer covers.
		left = Math.min(oldBounds.getLeft(), left);
		int width = Math.max(oldBounds.getWidth() + oldBounds.getLeft(), right) - left;
		top = Math.min(oldBounds.getTop(), top - changeTop);
		int height = Math.max(oldBounds.getBottom(), bottom) - top;
		formattedState.addRenderRegion(left, top, width, height);
	}

	/**
	 * Only text frames, overlayed section views, with ERROR or TRUNCATE overflow are handled: the
	 * last word view is dropped, the rest placed, and for ERROR an error is added to the document.
	 * Returns false to stop the paragraph.
	 */
	private boolean checkTextFrameHorizontalOverflow(LineView line, LineFormatState state) {
		if (mParent instanceof DocumentSectionView && ((DocumentSectionView) mParent).isOverlayed()) {
			DocumentSection ds = (DocumentSection) mParent.getElement();
			OverflowType hOverflow = ds.getHorizontalOverflow();
			if (OverflowType.ERROR.equals(hOverflow) || OverflowType.TRUNCATE.equals(hOverflow)) {
				state.currentWord.remove(state.currentWord.size() - 1);
				line.addAll(state.currentWord, state.currentWordPositions.get(0, state.currentWordPositions.size() - 1));
				line.setDocumentEndOffset(state.currentWordEndIndex - 1);
				state.clearWord();
				if (OverflowType.ERROR.equals(hOverflow)) {
					MTextFormatException ex = new MTextFormatException(MTextFormattingErrorType.TEXT_FRAME_HORIZONTAL_OVERFLOW_ERROR,
							"Paragraph width exceeded defined text frame's width", getDocumentView().getViewFactory()
									.getResourceString("ViewStringsTEXT_FRAME_HORIZONTAL_OVERFLOW_ERROR"));
					((Document) getDocumentView().getElement()).addError(ex, false);
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * The box end line is placed below the text and may widen the paragraph.
	 */
	private void formatBoxEnd(LineFormatState state, ViewFactory factory, ResolvedParagraphProperties parProps) {
		CommandBox box = parProps.getBoxEnd();
		if (box != null) {
			LineView line = new CommandBoxLineView(this, state.currentWordStartIndex, false);
			line.setTop(this.mHeight);
			line.add(factory.newBoxView(box), false);
			this.addChild(line);
			this.mHeight += line.getHeight();
			int lineWidth = line.getWidth();
			state.maxWidth = Math.max(state.maxWidth, lineWidth);
			if (lineWidth > this.mWidth) {
				this.mWidth = lineWidth;
			}
		}
	}

	/**
	 * In partial reformat a parameterless box start falls back to the box command before it. When
	 * there is space before, the box line is moved up into it and grows by it, and mSpaceBefore
	 * shrinks accordingly. Example: space before 240 moves the line up 240, adds 240 to its height
	 * and leaves mSpaceBefore 0.
	 */
	private boolean formatBoxStart(LineFormatState state, boolean partialReformat, ViewFactory factory, int spaceBefore, ResolvedParagraphProperties parProps) {
		CommandBox box = parProps.getBoxStart();
		if (box != null) {
			LineView line = new CommandBoxLineView(this, state.currentWordStartIndex, false);
			line.setTop(this.mHeight);
			if (partialReformat && box.getParameterCount() == 0) {
				CommandBox previous = CommandBoxView.findPreviousBox(box);
				if (previous != null) {
					box = previous;
				}
			}

			line.add(factory.newBoxView(box), false);
			this.addChild(line);
			this.mHeight += line.getHeight();
			if (this.mSpaceBefore > 0) {
				line.setTop(line.getRelTop() - spaceBefore);
				line.setHeight(line.getHeight() + spaceBefore);
				line.setDescent(spaceBefore);
				this.mSpaceBefore -= spaceBefore;
			}

			int lineWidth = line.getWidth();
			state.maxWidth = lineWidth;
			if (lineWidth > this.mWidth) {
				this.mWidth = lineWidth;
			}
			return true;
		}
		return false;
	}

	/**
	 * Shifts the line by the difference between its descent and the previous line's descent and
	 * grows the height by the same amount; the first nonzero descent seen is also stored in the
	 * state.
	 */
	private void repositionBaseline(FormattedState state, LineView line) {
		if (isInvisibleParagraph(null) || isPhantom()) {
			return;
		}

		int descent = line.getDescent();
		if (descent == 0) {
			return;
		}

		if (state.getFirstLineDescent() == -1) {
			state.setFirstLineDescent(descent);
		}

		if (state.getPrevLineDescent() != -1) {
			int descdiff = descent - state.getPrevLineDescent();
			line.setTop(line.getRelTop() + descdiff);
			this.mHeight += descdiff;
			state.setDescentHeightIncrease(descdiff);
		}
		state.setPrevLineDescent(descent);
	}

	/**
	 * A loaded paragraph with no printable line and no bullet counts as invisible; lastLine lets a
	 * line that is not yet registered by childAdded be checked.
	 */
	public boolean isInvisibleParagraph(LineView lastLine) {
		boolean containsPrintable = this.mContainsPrintableChild;
		if (!containsPrintable && lastLine != null) {
			containsPrintable = lastLine.lineContainsText(true);
		}

		if (this.mParagraph.isLoaded() && !containsPrintable && mBulletView == null) {
			return true;
		}
		return false;
	}

	/**
	 * At the paragraph start outside table cells a top line distance applies: the paragraph
	 * property wins, else the pending value from the state, which is consumed. If the distance is
	 * below the current page position it replaces the space before. Example: distance 1440 at
	 * position 1000 gives 440.
	 */
	private int calcTopSpace(FormattedState formattedState, int spaceBefore, ResolvedParagraphProperties parProps) {
		int result = 0;
		Integer topLin = parProps.getTopLineDistance();
		boolean topLinUsed = false;
		if (isShowingParagraphStart() && !(getParagraph().getParentElement() instanceof TableCell)) {
			if (topLin == null) {
				topLin = formattedState.getTopLineDistance();
			}
			formattedState.setTopLineDistance(null);

			if (topLin != null) {
				HeightCounter hc = formattedState.sectionHeightCounter();

				int current = 0;
				if (hc != null) {
					current = hc.getCurrentPositionOnPage();
				}

				int lines = topLin.intValue() - current;

				if (lines > 0) {
					result += lines;
					topLinUsed = true;
				}
			}
		}

		// Space before is dropped when the state says to ignore it, or replaced by the first
		// column value.
		if (formattedState.isIgnoreParagraphSpaceBefore()) {
			spaceBefore = 0;
		} else if (formattedState.isAddFirstColumnSpaceBefore()) {
			spaceBefore = formattedState.getFirstColumnSpaceBefore();
		}

		if (!topLinUsed || !isShowingParagraphStart()) {
			result = spaceBefore;
		}

		return result;
	}

	public boolean isShowingParagraphStart() {
		if (this.mFirstLineNr == 0) {
			return true;
		}
		return false;
	}

	public LineView getBoxStart() {
		CommandBox boxStart = this.mParagraph.getBoxStart();
		return this.getBoxStart(boxStart);
	}

	/**
	 * Returns the first box line among the children; with a single box line getBoxStart and
	 * getBoxEnd return the same line.
	 */
	protected LineView getBoxStart(CommandBox boxStart) {
		if (boxStart != null) {
			int size = this.getChildCount();
			for (int i = 0; i < size; i++) {
				View v = this.getChild(i);
				if (v instanceof LineView && ((LineView) v).isBoxLine()) {
					return (LineView) v;
				}
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * Also searches when closeBox added a synthetic box end, even if the paragraph has none.
	 */
	public LineView getBoxEnd() {
		if (this.mParagraph.getBoxEnd() != null || this.mAddedBoxEnd) {
			int size = this.getChildCount();
			for (int i = size - 1; i >= 0; --i) {
				View v = this.getChild(i);
				if (v instanceof LineView && ((LineView) v).isBoxLine()) {
					return (LineView) v;
				}
			}
		} else {
			return null;
		}
		return null;
	}

	public void render(Device device, de.dorrevia.mtext.editor.device.Rectangle clipRect, int x, int y, boolean selected) {
		if (this.isPhantom() || this.isTruncated()) {
			return;
		}

		x += this.mLeft;
		y += this.mTop;

		// Outside the clip only the box start and end lines are handed to render; bullet, frame
		// and text lines are skipped.
		if (!clipRect.checkIntersection(x, y, getWidth(), this.getHeight())) {
			LineView boxStart = this.getBoxStart();
			if (boxStart != null) {
				boxStart.render(device, clipRect, x, y, selected);
			}
			LineView boxEnd = this.getBoxEnd();
			if (boxEnd != null) {
				boxEnd.render(device, clipRect, x, y, selected);
			}

			return;
		}

		// Drawing order is bullet, frame, then lines, so text lies above the frame lines.
		if (this.mBulletView != null) {
			this.mBulletView.render(device, clipRect, x, y, selected);
		}

		renderFrame(device, clipRect, x, y);

		int size = this.getChildCount();
		for (int i = 0; i < size; i++) {
			View v = this.getChild(i);
			v.render(device, clipRect, x, y, selected);
		}
	}

	/**
	 * Missing or negative insets count as 0.
	 */
	private int getInset(Border border) {
		if (border == null) {
			return 0;
		}

		Integer inset = border.getInset();
		if (inset == null) {
			return 0;
		}

		int value = (int) inset;
		return value > 0 ? value : 0;
	}

	/**
	 * Draws the frame background, then selection or highlight bands filling the margins: one over
	 * the space before, one left and one right of each line, and one over the space after, each
	 * depending on the state of the offset at that edge.
	 */
	public void renderBackground(Device device, de.dorrevia.mtext.editor.device.Rectangle clipRect, int x, int y, boolean selected, boolean selectable) {
		if (this.isPhantom() || this.isTruncated()) {
			return;
		}

		x += this.mLeft;
		y += this.mTop;
		if (!clipRect.checkIntersection(x, y, getWidth(), this.getHeight())) {
			return;
		}

		renderFrameBackground(device, clipRect, x, y);

		int leftInset = getInset(this.mParagraph.getFrameLeft());
		int topInset = getInset(this.mParagraph.getFrameTop());
		int bottomInset = getInset(this.mParagraph.getFrameBottom());
		int rightInset = getInset(this.mParagraph.getFrameRight());
		int posy = y;

		ViewFactoryColors viewColors = getDocumentView().getViewFactory().getColors();
		Color highlightColor = viewColors.getHighlightBgColor(selected);

		int childCount = this.getChildCount();

		FormattedView parent = this.getParent();
		int maxWidth = getWidth();
		// In a text frame the band width is limited so it stays inside the parent section: the
		// outer width for an absolute horizontal anchor, the inner width otherwise, minus the
		// frame's left position.
		if (parent.isOverlayed()) {
			FormattedView superParent = parent.getParent();
			Element superElement = superParent.getElement();
			Element element = parent.getElement();
			if (element instanceof DocumentSection && superElement instanceof DocumentSection) {
				DocumentSection section = (DocumentSection) element;
				DocumentSection superSection = (DocumentSection) superElement;
				Anchor anchor = section.getTextFrameAnchor();
				if (anchor.getHorizontal().isAbsolute()) {
					maxWidth = Math.min(maxWidth, superSection.getOuterWidth() - parent.getRelLeft());
				} else {
					maxWidth = Math.min(maxWidth, superSection.getInnerWidth() - parent.getRelLeft());
				}
			}
		}
		// Bands extend over the frame insets and start at the smaller of first line and left
		// indent.
		int xs = x - leftInset;
		int ws = maxWidth + leftInset + rightInset;
		int relLeftS = 0;

		if (childCount > 0) {
			relLeftS = Math.min(this.mParagraph.getLeftIndent(0), this.mParagraph.getLeftIndent(1));
			xs += relLeftS;
			ws -= relLeftS;
		}

		if (this.mSpaceBefore > 0 || topInset > 0) {
			// The space-before band follows the position one before the paragraph start, unless
			// the paragraph begins at its parent's start.
			int startOfs = this.mParagraph.getStartOffset();
			AbstractDocumentPart parentElement = this.mParagraph.getParent();
			if (parentElement != null) {
				int parentStart = parentElement.getStartOffset();
				if (startOfs > parentStart) {
					--startOfs;
				}
			}
			Point spaceBefore = new Point(posy - topInset, this.mSpaceBefore + topInset);

			if (isPositionSelected(startOfs)) {
				adjustSpaceBeforeHighlightArea(spaceBefore);
				device.drawSelectionRectangle(xs, spaceBefore.x, ws, spaceBefore.y);
			} else {
				int highOffset = startOfs;
				// For model-aligned paragraphs highlighting is checked just past a leading model
				// start mark, skipping leading end marks and paragraph start markers.
				if (this.mParagraph.isModelAligned()) {
					int cnt = this.mParagraph.getChildCount();
					for (int i = 0; i < cnt; i++) {
						Element e = this.mParagraph.getChild(i);
						if (e instanceof ModelStartMark) {
							highOffset = startOfs + i + 1;
							break;
						} else if (!(e instanceof ModelEndMark) && !(e instanceof ParagraphStartMarker)) {
							break;
						}
					}
				}
				if (isPositionHighlighted(highOffset)) {
					adjustSpaceBeforeHighlightArea(spaceBefore);
					device.drawHighlightRectangle(highlightColor, xs, spaceBefore.x, ws, spaceBefore.y);
				}
			}
		}

		FormattedView fv;
		for (int i = 0; i < childCount; i++) {
			View v = this.getChild(i);
			int ofs;
			int startOfs;
			int left = 0;
			if (v instanceof FormattedView) {
				fv = (FormattedView) v;
				posy = y + fv.getRelTop();
				// The last line uses its end offset, others the last position on the line, so the
				// right band follows the line's final character.
				if (i == childCount - 1) {
					ofs = fv.getDocumentEndOffset();
				} else {
					ofs = fv.getDocumentEndOffset() - 1;
				}
				left = fv.getRelLeft(); // Beachtung von Einzügen für
				// den ersten Absatz
				startOfs = fv.getDocumentStartOffset();
			} else {
				ofs = this.getDocumentEndOffset();
				startOfs = this.getDocumentStartOffset();
			}

			if (selectable && !isInvisibleParagraph(null)) {
				if (isPositionSelected(startOfs)) {
					device.drawSelectionRectangle(xs, posy, left - relLeftS + leftInset, v.getHeight());
				} else if (isPositionHighlighted(startOfs)) {
					device.drawHighlightRectangle(highlightColor, xs, posy, left - relLeftS + leftInset, v.getHeight());
				}
			}

			v.renderBackground(device, clipRect, x, y, selected, selectable);

			if (selectable && !isInvisibleParagraph(null)) {

				if (isPositionSelected(ofs)) {
					int x1 = x + left + v.getWidth();
					device.drawSelectionRectangle(x1, posy, x + maxWidth - x1 + rightInset, v.getHeight());
				} else if (isPositionHighlighted(ofs)) {
					int x1 = x + left + v.getWidth();
					device.drawHighlightRectangle(highlightColor, x1, posy, x + maxWidth - x1 + rightInset, v.getHeight());
				}
			}

			posy += v.getHeight();
		}

		int ofs = this.getDocumentEndOffset() - 1;
		if (selectable && !isInvisibleParagraph(null)) {
			// The space-after band runs from below the last line to the paragraph bottom plus the
			// bottom inset.
			Point spaceAfter = new Point(posy, y + this.getHeight() - posy + bottomInset);
			if (isPositionSelected(ofs)) {
				adjustSpaceAfterHighlightArea(spaceAfter);
				device.drawSelectionRectangle(xs, spaceAfter.x, ws, spaceAfter.y);
			} else if (isPositionHighlighted(ofs)) {
				adjustSpaceAfterHighlightArea(spaceAfter);
				device.drawHighlightRectangle(highlightColor, xs, spaceAfter.x, ws, spaceAfter.y);
			}
		}
	}

	/**
	 * Invisible sibling paragraphs are skipped; the band then shrinks by the previous paragraph's
	 * bottom inset so it stays off that frame. Example: band at 100 with height 300 and inset 40
	 * becomes 140 with height 260.
	 */
	private void adjustSpaceBeforeHighlightArea(Point spaceBefore) {
		View sibling = this.mParent.getPrevSameClassSibling(this);
		while (sibling != null && ParagraphView.isInvisibleParagraph(sibling)) {
			sibling = this.mParent.getPrevSameClassSibling(sibling);
		}
		if (sibling instanceof ParagraphView) {
			int siblingBottomInset = getInset(((ParagraphView) sibling).mParagraph.getFrameBottom());
			spaceBefore.x += siblingBottomInset;
			spaceBefore.y -= siblingBottomInset;
		}
	}

	/**
	 * Same for the band after the paragraph, shrunk by the next paragraph's top inset.
	 */
	private void adjustSpaceAfterHighlightArea(Point spaceAfter) {
		View sibling = this.mParent.getNextSameClassSibling(this);
		while (sibling != null && ParagraphView.isInvisibleParagraph(sibling)) {
			sibling = this.mParent.getNextSameClassSibling(sibling);
		}
		if (sibling instanceof ParagraphView) {
			int siblingTopInset = getInset(((ParagraphView) sibling).mParagraph.getFrameTop());
			spaceAfter.y -= siblingTopInset;
		}
	}

	/**
	 * Adapts model borders to FOP border painting on the device. A missing type becomes SIMPLE, a
	 * missing colour black and a missing width the default width; the point width is multiplied by
	 * 1000 and converted to area units.
	 */
	public static BorderFrameHandler.BorderPainter createBorderPainter(Device device) {
		BorderFrameHandler.BorderPainter result = new BorderFrameHandler.BorderPainter() {

			private BorderProps getBorderProps(Border border) {
				if (border == null) {
					return null;
				}

				Border.BorderType type = border.getType();
				if (type == null) {
					type = Border.BorderType.SIMPLE;
				}

				Color color = border.getColor() != null ? border.getColor() : Color.BLACK;

				Integer width = border.getWidth();
				LineWidth lineWidth = width == null ? LineWidth.DEFAULT : new LineWidth((int) width);
				int borderWidth = UnitConvert.viewLengthToArea(Math.round(lineWidth.getPointWidth() * 1000.0F));
				return new BorderProps(TableCellUtil.getBorderStyle(type), borderWidth, SwingDeviceUtil.colorToAwtColor(color), 0);
			}

			@Override
			public void drawBorderLines(Rectangle rect, Border top, Border bottom, Border left, Border right) throws IFException {
				FopBorderPainter borderPainter = new FopBorderPainter(device);
				try {
					borderPainter.drawBorders(rect, getBorderProps(top), getBorderProps(bottom), getBorderProps(left), getBorderProps(right));
				} catch (IOException e) {
					// IOExceptions from the painter are rethrown as IFException, which the render
					// methods catch.
					throw new IFException("Border painter failed", e);
				}
			}

			@Override
			public void fillBackground(Rectangle rect, Color color) {
				device.fillRectangleSolid(color, rect.x, rect.y, rect.width, rect.height);
			}

		};
		return result;
	}

	/**
	 * Draws each FOP border segment as a single device line; drawLine is left empty so only
	 * drawBorderLine output appears.
	 */
	private static class FopBorderPainter extends BorderPainter {

		private final Device mDevice;

		public FopBorderPainter(Device device) {
			this.mDevice = device;
		}

		@Override
		public void drawLine(Point start, Point end, int width, java.awt.Color color, RuleStyle style) throws IOException {
		}

		@Override
		protected void drawBorderLine(int x1, int y1, int x2, int y2, boolean horz, boolean startOrBefore, int style, java.awt.Color color) throws IOException {
			// Style codes 31, 36, 37 and 133 map to dash, dot and solid pens; every other code
			// returns without drawing.
			PenStyle ps = null;
			switch (style) {
			case 31:
				ps = PenStyle.PS_DASH;
				break;

			case 36:
				ps = PenStyle.PS_DOT;
				break;

			case 37:
			case 133:
				ps = PenStyle.PS_SOLID;
				break;

			default:
				return;
			}

			// The segment's thickness becomes the pen width and the line end is pulled back by it.
			// Example: a horizontal segment from y 0 to y 20 gives width 20 and ends 20 before x2.
			int lineWidth = horz ? Math.abs(y2 - y1) : Math.abs(x2 - x1);
			LineWidth lw = new LineWidth(lineWidth, LineWidth.LineWidthUnit.ABSOLUTE);

			if (horz) {
				this.mDevice.drawLine(SwingDeviceUtil.awtColorToColor(color), lw, ps, x1, y1, x2 - lineWidth, y1, true);
			} else {
				this.mDevice.drawLine(SwingDeviceUtil.awtColorToColor(color), lw, ps, x1, y1, x1, y2 - lineWidth, true);
			}
		}

	}

	private void renderFrame(Device device, de.dorrevia.mtext.editor.device.Rectangle clipRect, int x, int y) {
		BorderFrameHandler frameHandler = new BorderFrameHandler(createBorderPainter(device));

		try {
			// The frame starts at the smaller of left and first indent, and its width is measured
			// from there.
			int leftIndent = 0;
			if (this.mParagraph.getLeftIndent() != null) {
				leftIndent = this.mParagraph.getLeftIndent();
			}
			if (this.mParagraph.getFirstIndent() != null && leftIndent > this.mParagraph.getFirstIndent()) {
				leftIndent = this.mParagraph.getFirstIndent();
			}

			int height = this.getHeight();
			// Adjustments move the frame out of or into the spacing; the size never drops below
			// the border widths.
			int frameTopAdjustment = this.getFrameTopAdjustment();
			y -= frameTopAdjustment;
			height += frameTopAdjustment;
			height += this.getFrameBottomAdjustment();

			int width = this.getWidth() - leftIndent;

			int minHeight = calculateMinimumFrameHeight();
			if (height < minHeight) {
				height = minHeight;
			}

			int minWidth = calculateMinimumFrameWidth();
			if (width < minWidth) {
				width = minWidth;
			}

			frameHandler.handleFrameBorders(new Rectangle(x + leftIndent, y, width, height), this.mParagraph.getFrameTop(), this.mParagraph.getFrameBottom(),
					this.mParagraph.getFrameLeft(), this.mParagraph.getFrameRight());
		} catch (IFException e) {
			// Nothing to do
		}
	}

	/**
	 * No background without a colour or with colour NONE; otherwise the same rectangle as
	 * renderFrame is filled.
	 */
	private void renderFrameBackground(Device device, de.dorrevia.mtext.editor.device.Rectangle clipRect, int x, int y) {
		Color backgroundColor = this.mParagraph.getFrameBackgroundColor();
		if (backgroundColor == null || Color.NONE.equals(backgroundColor)) {
			return;
		}

		Border top = this.mParagraph.getFrameTop();
		Border bottom = this.mParagraph.getFrameBottom();
		Border left = this.mParagraph.getFrameLeft();
		Border right = this.mParagraph.getFrameRight();

		BorderFrameHandler frameHandler = new BorderFrameHandler(createBorderPainter(device));

		try {
			int leftIndent = 0;
			if (this.mParagraph.getLeftIndent() != null) {
				leftIndent = this.mParagraph.getLeftIndent();
			}
			if (this.mParagraph.getFirstIndent() != null && leftIndent > this.mParagraph.getFirstIndent()) {
				leftIndent = this.mParagraph.getFirstIndent();
			}

			int height = this.getHeight();
			int frameTopAdjustment = this.getFrameTopAdjustment();
			y -= frameTopAdjustment;
			height += frameTopAdjustment;
			height += this.getFrameBottomAdjustment();

			frameHandler.handleFrameBackground(new Rectangle(x + leftIndent, y, this.getWidth() - leftIndent, height), top, bottom, left, right,
					backgroundColor);
		} catch (IFException e) {
			// Nothing to do
		}
	}

	public DocumentView getDocumentView() {
		return this.mParent.getDocumentView();
	}

	public Element getElement() {
		return this.mParagraph;
	}

	public Paragraph getParagraph() {
		return this.mParagraph;
	}

	/**
	 * Coordinates accumulate this view's offset; null when the paragraph has no lines.
	 */
	public ColorRectangle modelToViewPosition(int documentPosition, Drift drift, int parentLeft, int parentTop) {
		FormattedView line = this.findLine(documentPosition, drift);
		parentTop += this.mTop;
		parentLeft += this.mLeft;
		return line == null ? null : line.modelToViewPosition(documentPosition, drift, parentLeft, parentTop);
	}

	/**
	 * Expects a line to be found; findLine only returns null for a view without children.
	 */
	public ViewPosition modelToView(int documentPosition, Drift drift) {
		FormattedView line = this.findLine(documentPosition, drift);
		return line.modelToView(documentPosition, drift);
	}

	public FormattedView modelToFormattedView(int documentPosition, Drift drift, boolean phantomView) {
		FormattedView fv = this.findLine(documentPosition, drift);
		return fv == null ? this : fv.modelToFormattedView(documentPosition, drift, phantomView);
	}

	private FormattedView findLine(int documentPosition, Drift drift) {
		int size = this.getChildCount();
		if (size == 0) {
			return null;
		}
		int from;
		for (from = 0; from < size; from++) {
			if (!(this.getChild(from) instanceof CommandBoxLineView)) {
				break;
			}
		}
		for (; size > from; size--) {
			if (!(this.getChild(size - 1) instanceof CommandBoxLineView)) {
				break;
			}
		}

		for (int i = from; i < size; i++) {
			View v = this.getChild(i);
			if (v instanceof FormattedView) {
				FormattedView fv = (FormattedView) v;
				int endOffset = fv.getDocumentEndOffset();
				boolean endOffsetCond;
				if (Drift.TOP.equals(drift)) {
					endOffsetCond = endOffset >= documentPosition;
				} else {
					endOffsetCond = (i == size - 1) ? endOffset >= documentPosition : endOffset > documentPosition;
				}

				if (endOffsetCond && fv.getDocumentStartOffset() <= documentPosition) {
					if (fv.getChildCount() > 0) {
						View lastChild = fv.getChild(fv.getChildCount() - 1);
						if (fv.getDocumentEndOffset() == documentPosition && lastChild.isPhantom()) {
							continue;
						}
					}
					return fv;
				}
			}
		}
		// Without a match the last remaining line is returned; when every child is a box line that
		// is the last box line.
		return (FormattedView) this.getChild(size - 1);
	}

	/**
	 * minDistance is both input and output: each line narrows it, and the closest line's result is
	 * kept.
	 */
	ViewPosition getViewAtPosition(int x, int y, Distance minDistance, int range) {
		int count = this.getChildCount();
		ViewPosition result = null;
		Distance currentDistance = new VerticalPriorityDistance(minDistance);

		x -= this.mLeft;
		y -= this.mTop;

		for (int i = 0; i < count; i++) {
			View v = this.getChild(i);
			if (v instanceof FormattedView) {
				FormattedView fv = (FormattedView) v;
				ViewPosition res = fv.getViewAtPosition(x, y, minDistance, range);
				if (res != null && minDistance.isCloserOrEqual(currentDistance)) {
					result = res;
					currentDistance.setDistance(minDistance);
				}
			}
		}

		minDistance.setDistance(currentDistance);
		return result;
	}

	/**
	 * Returns the last offset of every text line except the last one, since the last line does not
	 * end in a break. Example: box, three lines, box gives two entries.
	 */
	public int[] getLineBreaks(int documentPosition) {
		int count = this.getChildCount();
		int from;
		for (from = 0; from < count; from++) {
			View v = this.getChild(from);
			if (v instanceof LineView && !((LineView) v).isBoxLine()) {
				break;
			}
		}
		int to;
		for (to = count - 1; to >= from; to--) {
			View v = this.getChild(to);
			if (v instanceof LineView && !((LineView) v).isBoxLine()) {
				break;
			}
		}
		count = to - from;
		if (count <= 0) {
			return new int[0];
		}
		int[] result = new int[count];
		int idx = 0;
		for (int i = from; i < to; i++) {
			View v = this.getChild(i);
			if (v instanceof LineView && !((LineView) v).isBoxLine()) {
				if (idx == count) {
					break;
				}
				result[idx] = ((LineView) v).getDocumentEndOffset() - 1;
				idx++;
			}
		}
		// Box lines between text lines reduce the count, so the array is cut to the entries
		// filled.
		if (idx < count) {
			int[] res = new int[idx];
			System.arraycopy(result, 0, res, 0, idx);
			return res;
		}
		return result;
	}

	void addLine(LineView line) {
		this.addLine(this.getChildCount(), line);
	}

	/**
	 * Grows the width to the line's right edge and adds its height.
	 */
	void addLine(int index, LineView line) {
		int w = line.getWidth() + line.getRelLeft();
		if (w > this.mWidth) {
			this.mWidth = w;
		}
		mHeight += line.getHeight();
		this.addChild(index, line);
	}

	/**
	 * Keeps the lines up to childIndex and moves the rest into a new continuation view starting at
	 * that line. While this view still shows the paragraph start it first snapshots all lines and
	 * moves clones, so the snapshot stays intact for usePreviousReformat. The continuation repeats
	 * the box start and takes over the space after; this view is closed with a box end.
	 */
	public FormattedView insertPageBreak(int childIndex, HeightCounter hc, FormattedState state) {
		boolean original = this.isShowingParagraphStart();
		if (original) {
			this.mFormattedLines = (ArrayListEx) this.mViews.clone();
		}

		this.mFormattedHeight = mHeight;

		// Splitting after the last line creates nothing, but the snapshot and height are still
		// recorded.
		if (childIndex == this.getChildCount()) {
			return null;
		}
		LineView nextLine = (LineView) this.getChild(childIndex);

		int documentIndex = nextLine.getDocumentStartOffset();
		this.setDocumentEndOffset(documentIndex);

		ParagraphView result = new ParagraphView(this.mParent, this.mParagraph);
		result.updateOffsets(documentIndex, this.mParagraph.getEndOffset());
		// The continuation starts counting lines at the split index, so it does not show the
		// paragraph start.
		result.mFirstLineNr = childIndex;
		result.mLastFormatted = this.mLastFormatted;
		result.mSectionWidth = this.mSectionWidth;

		int cnt = this.getChildCount();
		int linTop = 0;

		CommandBox boxStart = this.mParagraph.getBoxStart();
		ViewFactory factory = getDocumentView().getViewFactory();

		if (boxStart != null) {
			LineView line = new CommandBoxLineView(result, documentIndex, false);
			line.setTop(linTop);
			line.add(factory.newBoxView(boxStart), false);
			result.addLine(line);
			linTop += line.getHeight();
		}

		for (int i = childIndex; i < cnt; i++) {
			LineView lv = (LineView) this.getChild(i);
			if (original) {
				lv = (LineView) lv.clone();
			}
			lv.setTop(linTop);
			lv.setParent(result);
			result.addLine(lv);
			linTop += lv.getHeight();
		}
		result.mHeight += this.getSpaceAfter(); // Berücksichtigung von spaceafter

		// Removing the lines also unregisters their insertion points.
		this.removeLines(childIndex, cnt, state);

		this.mViews.trimToSize();
		this.closeBox(hc);

		// Paragraphs that must be reformatted after a header lose their formatted state.
		if (this.mParagraph.isNeedReformatAfterHeader()) {
			this.resetLastFormatted();
		}

		return result;
	}

	LineView removeLine(int childIndex) {
		LineView lv = (LineView) this.getChild(childIndex);
		int linHeight = lv.getHeight();
		this.removeChild(childIndex);
		mHeight -= linHeight;
		return lv;
	}

	/**
	 * Subtracts each removed line's height and drops its insertion points before the range is
	 * removed.
	 */
	public void removeLines(int fromIndex, int toIndex, FormattedState state) {
		for (int i = fromIndex; i < toIndex; i++) {
			LineView lv = (LineView) this.getChild(i);
			mHeight -= lv.getHeight();
			if (mInsertionPointPositions != null) {
				removeInsertionPoints(state, lv);
			}
		}
		super.removeRange(fromIndex, toIndex);
	}

	private void removeInsertionPoints(FormattedState state, LineView lv) {
		for (int j = 0; j < mInsertionPointPositions.size(); j++) {
			FormattedState.InsertionPointInfo ip = mInsertionPointPositions.get(j);
			if (ip.getLine() == lv) {
				mInsertionPointPositions.remove(j);
				// The index steps back after a removal so the next entry is not skipped.
				j--;
				state.removeInsertionPointPosition(ip);
			}
		}
	}

	/**
	 * Uses the paragraph's own box start or the last box command before the paragraph. Appends a
	 * synthetic BOX_END line above the space after, unless the last line is already a box line,
	 * and adds its height to the counter.
	 */
	public void closeBox(HeightCounter hc) {
		CommandBox boxStart = this.mParagraph.getBoxStart();
		if (boxStart == null) {
			Document document = (Document) this.getDocumentView().getElement();
			boxStart = document.getCommands().findPreviousBoxCommand(null, this.mParagraph.getDocumentOffset());
		}
		if (boxStart != null) {
			LineView lastLine = (LineView) this.getLastItem();
			if (lastLine != null && lastLine.isBoxLine()) {
				return;
			}

			LineView line = new CommandBoxLineView(this, this.getDocumentEndOffset(), false);
			line.setTop(this.mHeight - this.getSpaceAfter()); // Berücksichtigung von spaceafter
			line.add(new CommandBoxView(new CommandBox(null, this.mParagraph.getElementFont(), CommandBox.BOX_END, null, null), boxStart), false);
			this.addLine(line);
			if (hc != null) {
				hc.add(line.getHeight(), false);
			}
			this.mAddedBoxEnd = true;
		}
	}

	private void addBulletChars(ViewFactory vf, String chars, FontData font) {
		for (int i = 0; i < chars.length(); i++) {
			// Only the first bullet character advances the document position.
			mBulletView.add(vf.getCharView(chars.charAt(i), font), i == 0);
		}
	}

	private void insertBulletField(String value) {
		getDocumentView().addNumberingField(mParagraph.getStartOffset(), value);
	}

	/**
	 * Only for the part with the paragraph start, a bullet type other than NONE and a visible
	 * paragraph. Types 2 to 6 take the next numbering value; other types keep Integer.MIN_VALUE.
	 */
	private void formatBullet(BulletType style, ViewFactory vf, FormattedState state, boolean force, boolean partialReformat,
			ResolvedParagraphProperties propertyResolver) {
		if (this.mFirstLineNr > 0) {
			return;
		}

		if (BulletType.NONE.equals(style)) {
			return;
		}

		if (this.mParagraph.isInvisibleParagraph()) {
			return;
		}
		FontData font = propertyResolver.getBulletFont();
		int top = this.mBulletView == null ? this.mHeight : this.mBulletView.getRelTop();

		int newBulletVal = Integer.MIN_VALUE;

		int level = propertyResolver.getBulletLevel();
		switch (style.getIdent()) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			newBulletVal = this.mParagraph.nextNumberingValue(state.getNumberingState(), style, level);
			break;
		}

		String bulletValue = this.mParagraph.getBulletValue(state.getNumberingState(), newBulletVal, level);

		// Without force, an unchanged value at an unchanged position only registers the numbering
		// field again.
		if (!force && newBulletVal == this.mPreviousBulletValue && this.mBulletView != null && this.mBulletView.getRelTop() == top) {
			this.insertBulletField(bulletValue);
			return;
		}

		if (BulletType.GRAPHICS.equals(style)) {
			this.mBulletView = new GraphicsBulletView(this, getDocumentStartOffset(), false, propertyResolver.getBulletGraphicsData());
		} else {
			this.mBulletView = new CharacterBulletView(this, getDocumentStartOffset(), false);
		}
		this.mBulletView.setLeft(propertyResolver.getLeftIndent(0));
		this.mBulletView.setTop(top);
		this.mPreviousBulletValue = newBulletVal;
		addBulletChars(vf, bulletValue, font);
		insertBulletField(bulletValue);
		// The blank after the bullet uses the paragraph default font, else the font of the first
		// visible child other than the last, else the element font, resized to the bullet font's
		// size, spacing and style.
		FontData blankFont = null;

		blankFont = this.mParagraph.getDefaultFont();
		if (blankFont == null) {
			for (int i = 0; i < this.mParagraph.getChildCount() - 1; i++) {
				Element e = this.mParagraph.getChild(i);
				if (e.isVisible()) {
					blankFont = e.getFont();
					break;
				}
			}
		}
		if (blankFont == null) {
			blankFont = this.mParagraph.getElementFont();
		}
		blankFont = blankFont.getModified(null, null, null, font.getPointSize(), font.getLineSpacing(), -1, null, null, font.getStyle(),
				4095 - font.getStyle(), null, null);
		mBulletView.add(vf.getCharView(' ', blankFont), false);

		state.addRenderRegion(mBulletView.getAbsLeft(), mBulletView.getAbsTop(), mBulletView.getWidth(), mBulletView.getHeight());
	}

	/**
	 * Returns the paragraph change counter at the last formatting pass.
	 */
	int getFormattedState() {
		return this.mLastFormatted;
	}

	public int getPartId() {
		return this.mParagraph.getPartId();
	}

	/**
	 * Repaints the space-before band when the range covers the paragraph start, the bullet, the
	 * lines, and the area below the last line when the range covers the paragraph end.
	 */
	void repaint(int startPosition, int endPosition, Device device, int x, int y) {
		int leftInset = getInset(this.mParagraph.getFrameLeft());
		int topInset = getInset(this.mParagraph.getFrameTop());
		int bottomInset = getInset(this.mParagraph.getFrameBottom());
		int rightInset = getInset(this.mParagraph.getFrameRight());

		int documentStartOffset = this.getDocumentStartOffset();
		if ((this.mSpaceBefore > 0 || topInset > 0) && startPosition <= documentStartOffset && endPosition >= documentStartOffset) {
			device.repaint(x + getRelLeft() - leftInset, y - topInset, getWidth() + leftInset + rightInset, this.mSpaceBefore + topInset);
		}
		if (this.mBulletView != null && startPosition <= documentStartOffset) {
			mBulletView.repaint(startPosition, endPosition, device, x + this.mLeft, y + this.mTop);
		}
		super.repaint(startPosition, endPosition, device, x, y);

		int documentEndOffset = this.getDocumentEndOffset();
		if (startPosition <= documentEndOffset && endPosition >= documentEndOffset) {
			int bot = 0;
			int count = getChildCount();
			if (count > 0) {
				bot = ((FormattedView) getChild(count - 1)).getRelBottom();
			}
			device.repaint(x + getRelLeft() - leftInset, y + bot, getWidth() + leftInset + rightInset, getHeight() - bot + bottomInset);
		}
	}

	void getUsedTabstops(int documentPosition, Collection result) {
		// The snapshot holds every line of a split paragraph, so tab stops from all parts are
		// listed.
		if (this.mFormattedLines != null) {
			for (int i = 0; i < this.mFormattedLines.size(); i++) {
				LineView lv = (LineView) this.mFormattedLines.get(i);
				lv.listTabstops(result);
			}
		} else {
			int cnt = this.getChildCount();
			for (int i = 0; i < cnt; i++) {
				View v = this.getChild(i);
				if (v instanceof LineView) {
					((LineView) v).listTabstops(result);
				}
			}
		}
	}

	/**
	 * A split view reports the larger of its height before the split and its current height.
	 */
	int getFormattedHeight() {
		return this.mFormattedHeight > this.mHeight ? this.mFormattedHeight : this.mHeight;
	}

	/**
	 * Invisible paragraphs take no hits unless they hold insertion points or MLE marks. Only lines
	 * within searchRange of y are asked, and a line must be strictly closer to win.
	 */
	DocumentPosition viewPositionToModel(int x, int y, int searchRange, Distance minDistance, boolean isLast) {
		if (this.isInvisibleParagraph(null) && !containsInsertionPointStart() && !this.mContainsMLEMarks) {
			return null;
		}

		int count = this.getChildCount();
		DocumentPosition result = new DocumentPosition(this.getDocumentStartOffset());

		x -= this.mLeft;
		y -= this.mTop;

		Distance currentDistance = new VerticalPriorityDistance(minDistance);
		for (int i = 0; i < count; i++) {
			View v = this.getChild(i);
			if (v instanceof FormattedView) {
				FormattedView fv = (FormattedView) v;
				if (!fv.isPhantom() && fv.getRelTop() <= y + searchRange && fv.getRelBottom() > y - searchRange) {
					DocumentPosition res = fv.viewPositionToModel(x, y, searchRange, minDistance, i == count - 1);
					if (res != null && res.getPosition() > -1 && minDistance.isCloser(currentDistance)) {
						result = res;
						currentDistance.setDistance(minDistance);
					}
				}
			}
		}

		// A click below the last line at the paragraph end moves on to the next position.
		if (result.getPosition() == this.getDocumentEndOffset() - 1 && y >= this.getHeight()) {
			result.setNextPosition(result.getPosition() + 1);
		}
		// A point inside this view counts as distance 0, with an extra value of 1 inside a text
		// frame.
		if ((x >= 0) && (this.getWidth() > x) && (y >= 0) && (y < this.getHeight())) {
			currentDistance = new VerticalPriorityDistance(0, 0, getParent().isOverlayed() ? 1 : 0);
		}
		minDistance.setDistance(currentDistance);
		return result;
	}

	public Layer getLayer() {
		return Layer.TEXT;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Layer getBackgroundLayer() {
		return Layer.BACKGROUND;
	}

	ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult) throws ViewVisitorException {
		return handler.handleParagraphEnd(this, currentResult);
	}

	ViewVisitorResult startVisit(ViewVisitor handler) throws ViewVisitorException {
		return handler.handleParagraphStart(this);
	}

	/**
	 * Lines are bound to the next view when the parent binds lines, or when bind-with-next is set
	 * and there is no break after. Otherwise, if the parent has children bound to their
	 * predecessor, the next visible non-overlayed sibling decides; a sibling that is not a
	 * FormattedView gives false.
	 */
	boolean isBindWithNext() {
		boolean result = this.mParent.isBindLines()
				|| Boolean.TRUE.equals(this.mParagraph.getBindWithNext()) && BreakType.NONE.equals(this.mParagraph.getBreakAfter());
		if (!result && this.mParent.hasBindWithPrevious()) {
			int idx = this.mParent.getChildIndexBwd(this);
			if (idx > -1) {
				int count = this.mParent.getChildCount();
				for (int i = idx + 1; i < count; i++) {
					View child = this.mParent.getChild(i);
					if (!child.isOverlayed() && !isInvisibleParagraph(child)) {
						if (child instanceof FormattedView) {
							return ((FormattedView) child).isBindWithPrevious();
						}
						return result;
					}
				}
			} else {
				return result;
			}
		}
		return result;
	}

	/**
	 * Uses the model flag, not the formatted content as the instance method does.
	 */
	public static boolean isInvisibleParagraph(View nextSibling) {
		if (nextSibling instanceof ParagraphView && ((ParagraphView) nextSibling).getParagraph().isInvisibleParagraph()) {
			return true;
		}
		return false;
	}

	boolean isBindWithPrevious() {
		return Boolean.TRUE.equals(this.mParagraph.getBindWithPrevious());
	}

	/**
	 * The paragraph's own setting or the parent's bind requirement.
	 */
	boolean isBindLines() {
		boolean parentNeedBindLine = this.mParent.isBindLines();
		return Boolean.TRUE.equals(this.mParagraph.getBindLines() || parentNeedBindLine);
	}

	public boolean isUnderlineThroughTabs() {
		return mUnderlineThroughTabs;
	}

	public LineView getBulletView() {
		return mBulletView;
	}

	int getSpaceBefore() {
		return this.mSpaceBefore;
	}

	/**
	 * When the frame does not run through the spacing it starts below the space before. With a
	 * negative top inset and less applied space than configured, the frame is moved by the
	 * difference. Example: configured 240 and applied 0 give 240.
	 */
	public int getFrameTopAdjustment() {
		if (mParagraph.getFrameThroughSpacing() == Boolean.FALSE) {
			return -getSpaceBefore();
		} else {
			Border top = mParagraph.getFrameTop();
			if (top != null && top.getInset() != null) {
				int shift = (int) mParagraph.getSpaceBefore() - getSpaceBefore();
				int topInset = (int) top.getInset();
				if (topInset < 0 && shift > 0) {
					return shift;
				}
			}
		}
		return 0;
	}

	/**
	 * Without frame through spacing the frame ends above the space after.
	 */
	public int getFrameBottomAdjustment() {
		if (this.mParagraph.getFrameThroughSpacing() == Boolean.FALSE) {
			return -getSpaceAfter();
		}
		return 0;
	}

	int getConfiguredSpaceBefore() {
		return this.mParagraph.getSpaceBefore();
	}

	/**
	 * Explicit paragraphs default to the shared constant, others to 0.
	 */
	public int getOrphans() {
		Integer orphans = mParagraph.getOrphans();
		int defaultOrphans = this.mParagraph.isExplicit() ? Paragraph.EXPLICIT_PAR_DEFAULT_ORPHANS_WIDOWS : 0;
		return orphans == null ? defaultOrphans : orphans.intValue();
	}

	/**
	 * When the parent reports previous-widows settings, the next sibling's value can raise this
	 * paragraph's widows.
	 */
	public int getWidows() {
		Integer widows = mParagraph.getWidows();
		int defaultWidows = this.mParagraph.isExplicit() ? Paragraph.EXPLICIT_PAR_DEFAULT_ORPHANS_WIDOWS : 0;
		int result = widows == null ? defaultWidows : widows.intValue();
		if (mParent.hasPrevWidows()) {
			View nextSibling = mParent.getNextSibling(this);
			if (nextSibling instanceof FormattedView) {
				result = Math.max(result, ((FormattedView) nextSibling).getPrevWidows());
			}
		}
		return result;
	}

	public int getPrevWidows() {
		Integer prevWidows = mParagraph.getPrevWidows();
		return prevWidows == null ? 0 : prevWidows.intValue();
	}

	public int getMinSpace(FormattedState formattedState) {
		Integer minHeight = this.mParagraph.getMinimumSpace();
		return minHeight == null ? 0 : minHeight.intValue();
	}

	CaseCorrectionType getCaseCorrectionApplied() {
		return this.mCaseCorrectionApplied;
	}

	@Override
	public void addChild(View view) {
		super.addChild(view);
		childAdded(view);
	}

	@Override
	public void addChild(int index, View view) {
		super.addChild(index, view);
		childAdded(view);
	}

	/**
	 * CommandBoxLineView heights are summed and any line with printable text marks the paragraph
	 * as containing text.
	 */
	private void childAdded(View view) {
		if (view instanceof CommandBoxLineView) {
			this.mSumCommandBoxLineViewHeight += view.getHeight();
		}
		if (view instanceof LineView && ((LineView) view).lineContainsText(true)) {
			this.mContainsPrintableChild = true;
		}
	}

	/**
	 * With empty lines not ignored, an unloaded explicit paragraph counts as containing text if
	 * any non-box line has height.
	 */
	public boolean containsText(boolean ignoreEmptyLines) {
		if (this.mContainsPrintableChild) {
			return true;
		}
		if (this.mBulletView != null) {
			return true;
		}
		if (ignoreEmptyLines) {
			return false;
		}

		if (!this.mParagraph.isLoaded() && this.mParagraph.isExplicit()) {
			for (int i = 0; i < getChildCount(); i++) {
				View v = this.getChild(i);
				if (!(v instanceof CommandBoxLineView) && v.getHeight() > 0) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Formats in calculation mode; the finally block resets the flag even when formatting fails.
	 * Partial reformat is used only when the view was formatted before and the paragraph is
	 * unchanged.
	 */
	public int calculateMinUnbreakedHeight(FormattedState formattedState, DocumentSectionReformatData data, boolean usePartialReformat) {
		formattedState.setCalculationHeight(true);
		try {
			if (usePartialReformat && this.mLastFormatted > 0) {
				if (this.mLastFormatted == this.mParagraph.getLastChange()) {
					partialReformat(formattedState, data, false);
				} else {
					this.reformat(formattedState);
				}
			} else {
				this.reformat(formattedState);
			}
		} finally {
			formattedState.setCalculationHeight(false);
		}
		// Bound lines cannot be split, so the whole height plus notes is needed.
		if (isBindLines())
			return this.getFormattedHeight() + getNotesHeight(formattedState);

		int height = this.getSpaceBefore();
		LineView boxStart = this.getBoxStart();
		if (boxStart != null) {
			height += boxStart.getHeight();
		}

		// Otherwise the minimum is the space before, the box start and the first max(1, orphans)
		// lines with their notes; a continuation needs only one line and no space.
		int minLines = Math.max(1, this.getOrphans());
		if (!this.isShowingParagraphStart()) {
			minLines = 1;
			height = 0;
		}

		// nur Höhe der Mindestzeilenanzahl berechnen
		int max = Math.min(this.getChildCount(), minLines);

		for (int i = 0; i < max; i++) {
			LineView line = (LineView) this.getChild(i);
			if (line.isBoxLine()) {
				continue;
			}
			height += line.getFormattedHeight() + line.getFooterHeight(formattedState);
		}

		// Mindesthöhe berücksichtigen
		boolean addSpaceAfter = true;
		// A paragraph with fewer lines than orphans plus widows cannot be split, so its whole
		// height is required. Example: orphans 2, widows 2 and three lines need the full height.
		if (this.mFirstLineNr == 0) {
			int lines = 0;
			for (int j = 0; j < this.getChildCount(); j++) {
				LineView line = (LineView) this.getChild(j);
				if (!line.isBoxLine()) {
					lines++;
				}
				if (lines >= this.getOrphans() + this.getWidows()) {
					break;
				}
			}

			if (lines < this.getOrphans() + this.getWidows()) {
				height = this.getFormattedHeight() + this.getFooterHeight(formattedState);
				addSpaceAfter = false;
			}
		}

		if (!this.isShowingParagraphStart()) {
			return height;
		}

		if (addSpaceAfter) {
			LineView boxEnd = this.getBoxEnd();
			if (boxEnd != null) {
				height += boxEnd.getHeight();
			}

			height += this.getSpaceAfter();
		}

		// The paragraph's minimum space is a lower bound.
		return Math.max(height, this.getMinSpace(formattedState));
	}

	/**
	 * A zero-height paragraph in a table, a table row or an optional section is treated as
	 * phantom, as is any truncated one.
	 */
	public boolean isPhantom() {
		AbstractDocumentPart parent = this.mParagraph.getParent();
		if ((this.mHeight == 0
				&& (parent instanceof Table || parent instanceof TableRow || parent instanceof DocumentSection && ((DocumentSection) parent).isOptional()))
				|| isTruncated()) {
			return true;
		}
		return false;
	}

	/**
	 * Records the first nonzero descent of a non-box line when the state has none yet, and the
	 * last such descent as the previous line descent.
	 */
	public void checkLineDescents(FormattedState state) {
		if (isInvisibleParagraph(null) || isPhantom()) {
			return;
		}

		int childCount = this.getChildCount();
		int descent = 0;
		int idx = 0;
		LineView line;

		if (state.getFirstLineDescent() == -1) {
			for (; idx < childCount; idx++) {
				line = (LineView) this.getChild(idx);
				descent = line.getDescent();
				if (!line.isBoxLine() && descent != 0) {
					break;
				}
			}
			if (idx < childCount) {
				state.setFirstLineDescent(descent);
			}
		}

		for (idx = childCount - 1; idx >= 0; idx--) {
			line = (LineView) this.getChild(idx);
			descent = line.getDescent();
			if (!line.isBoxLine() && descent != 0) {
				break;
			}
		}
		if (idx >= 0) {
			state.setPrevLineDescent(descent);
		}
	}

	/**
	 * Resolved once and cached; reformat resets the cache to -1.
	 */
	int getSpaceAfter() {
		if (mSpaceAfter == -1) {
			this.mSpaceAfter = this.resolveSpaceAfter(this.mParagraph.getSpaceAfter());
		}

		return mSpaceAfter;
	}

	@Override
	SpaceResolution getSpaceAfterResolution() {
		return this.mParagraph.getSpaceAfterResolution();
	}

	@Override
	SpaceResolution getSpaceBeforeResolution() {
		return this.mParagraph.getSpaceBeforeResolution();
	}

	public boolean isSpaceAfterOverwritten() {
		// A missing model value counts as 0.
		int paragraphSpaceAfter = this.mParagraph.getSpaceAfter() != null ? this.mParagraph.getSpaceAfter() : 0;
		int spaceAfter = getSpaceAfter();
		if (spaceAfter != paragraphSpaceAfter) {
			// Achtung: Unterdrückung der Anzeige bei Seitenumbruch verbogen -> Nachfolgetabellenzeilen, die an die
			// Mindesthöhe gechnitten
			// wurden, führen wegen "spaceAfter = 0" eben auch zu spaceAfter != paragraphSpaceAfter)
			return true;
		}
		return false;
	}

	@Override
	int getSpaceBeforeCorrection() {
		// A top line distance or a box start removes the space-before correction.
		if (this.mParagraph.getTopLineDistance() != null || this.mParagraph.getBoxStart() != null) {
			return 0;
		}
		return super.getSpaceBeforeCorrection();
	}

	public void resetLastFormatted() {
		if (this.mParagraph.isNeedReformatAfterHeader()) {
			this.mLastFormatted = -1;
		}
	}

	public boolean isNeedsResetLastFormatted() {
		return this.mParagraph == null ? false : this.mParagraph.isNeedReformatAfterHeader();
	}

	/**
	 * For each referenced note not yet in the footnote or endnote view, a note instance is created
	 * for the current page and column, formatted, linked to the line and registered. Footnotes are
	 * always registered, endnotes only outside height calculation. Notes already shown are linked
	 * and their number copied to the reference.
	 */
	private void createNoteInstanceView(FormattedState state, NoteReferenceMarker noteReference, LineView currentLine) {
		FootnoteView footnoteView = state.getFootnoteView();
		FootnoteView endnoteView = state.getEndnoteView();

		for (int i = 0; i < noteReference.getNoteItemCount(); i++) {
			String referencedNoteId = noteReference.getReferencedNoteId(i);
			NoteReferenceMarker.ReferencedNoteItem referencedNoteItem = noteReference.getReferencedNoteItem(i);
			if (!footnoteView.contains(referencedNoteId) && !endnoteView.contains(referencedNoteId)) {
				ColumnInsetState columnInsetState = state.getColumnInsetState();
				// Note views are formatted in header/footer mode with the backup column insets;
				// the finally block restores both.
				state.setInsideHeaderFooter(true);
				state.setHasNotes(true);
				try {
					if (state.getBackupColumnInsetState() != null) {
						state.setColumnInsetState(state.getBackupColumnInsetState());
					}

					String noteNumber = noteReference.getNoteNumber(i, !state.isCalculationHeight());
					NoteInstance note = getDocumentView().getNoteInstanceProvider().createNoteInstance(state.getPageNum(), state.getCurrentColumn(),
							referencedNoteId, noteReference.getDocumentOffset(), noteNumber);

					// The first note of each kind gets the section's separator; the endnote
					// separator only outside height calculation.
					if (endnoteView.isEmpty() && NoteType.END_NOTE.equals(note.getDefinition().getType()) && !state.isCalculationHeight()) {
						note.addNoteSeparator(this.mParagraph.getParentTopLevelSection().getEndnoteSeparator());
					}
					if (footnoteView.isEmpty() && NoteType.FOOT_NOTE.equals(note.getDefinition().getType())) {
						note.addNoteSeparator(this.mParagraph.getParentTopLevelSection().getFootnoteSeparator());
					}

					ViewFactory viewFactory = getDocumentView().getViewFactory();
					NoteInstanceView noteView = (NoteInstanceView) viewFactory.modelToView(getParentTopLevelSectionView(), note);
					noteView.reformat(state);
					noteView.setNoteReferenceMarker(noteReference);
					currentLine.addReferencedNote(noteView, noteReference, state);

					noteView.setNoteNumber(noteNumber);
					note.setNoteNumber(noteNumber);

					referencedNoteItem.setNoteInstanceView(noteView);

					if (NoteType.FOOT_NOTE.equals(note.getDefinition().getType())) {
						footnoteView.addReferencedNoteInstanceView(noteView);
					} else {
						if (!state.isCalculationHeight()) {
							endnoteView.addReferencedNoteInstanceView(noteView);
						}
					}
				} finally {
					state.setInsideHeaderFooter(false);
					state.setColumnInsetState(columnInsetState);
				}
			} else {
				NoteInstanceView noteInstanceView = footnoteView.getNoteInstanceView(referencedNoteId);
				if (noteInstanceView == null) {
					noteInstanceView = endnoteView.getNoteInstanceView(referencedNoteId);
				}

				currentLine.addReferencedNote(noteInstanceView, noteReference, state);
				String alreadyAssignNoteNumber = noteInstanceView.getNoteNumber();
				noteReference.setNoteNumber(i, alreadyAssignNoteNumber);
				referencedNoteItem.setNoteInstanceView(noteInstanceView);
			}

			// For auto-numbered notes the smallest numeric number since the page break is tracked;
			// non-numeric numbers are ignored.
			if (this.getParagraph().getDocument().getNoteManager().getNoteDefition(referencedNoteId).isAutoNumbering()) {
				try {
					int noteNumber = Integer.parseInt(noteReference.getNoteNumber(i, false));
					if (state.getFirstNoteNumberAfterPageBreak() == -1 || noteNumber < state.getFirstNoteNumberAfterPageBreak()) {
						state.setFirstNoteNumberAfterPageBreak(noteNumber);
					}
				} catch (NumberFormatException e) {
					// Ignore
				}
			}
		}
	}

	/**
	 * Walks up until the next parent is the document view.
	 */
	public DocumentSectionView getParentTopLevelSectionView() {
		FormattedView parent = getParent();
		while (!(parent.getParent() instanceof DocumentView)) {
			parent = parent.getParent();
		}
		return (DocumentSectionView) parent;
	}

	/**
	 * Every child is treated as a LineView.
	 */
	public List<NoteInstanceView> getReferencedNotes() {
		List<NoteInstanceView> result = new ArrayList<>();
		for (int i = 0; i < getChildCount(); i++) {
			LineView lineView = (LineView) getChild(i);
			result.addAll(lineView.getReferencedNotes());
		}
		return result;
	}

	public void propagateNotes(DocumentSectionView parent, HeightCounter hc, FormattedState state) {
		List<NoteInstanceView> notes = getReferencedNotes();
		if (!notes.isEmpty()) {
			for (NoteInstanceView noteView : notes) {
				state.propageNoteInstanceView(parent, noteView, hc);
			}
		}
	}

	public void releaseNoteViews(FormattedState formattedState) {
		for (int i = 0; i < getChildCount(); i++) {
			View lineView = this.getChild(i);
			if (lineView instanceof NoteContainer) {
				((NoteContainer) lineView).releaseNoteViews(formattedState);
			}
		}
	}

	/**
	 * The footer height of a paragraph is the height of the notes its lines reference.
	 */
	public int getFooterHeight(FormattedState formattedState) {
		return getNotesHeight(formattedState);
	}

	public int getNotesHeight(FormattedState formattedState) {
		int notesHeight = 0;
		for (int j = 0; j < this.getChildCount(); j++) {
			LineView line = (LineView) this.getChild(j);
			notesHeight += line.getFooterHeight(formattedState);
		}

		return notesHeight;
	}

	public boolean containsNotes(FormattedState formattedState) {
		for (int j = 0; j < this.getChildCount(); j++) {
			LineView line = (LineView) this.getChild(j);
			if (!line.getReferencedNotes().isEmpty()) {
				return true;
			}
		}

		return false;
	}


	/**
	 * The paragraph stays truncated only when every child is truncated too, checked with
	 * coordinates relative to this view.
	 */
	public boolean checkTruncated(int ypos, int ypos2, VerticalAlignment al) {
		boolean truncated = super.checkTruncated(ypos, ypos2, al);

		if (truncated) {
			for (View child : this.getChildren()) {
				FormattedView fvChild = (FormattedView) child;
				truncated &= fvChild.checkTruncated(ypos - getRelTop(), ypos2 - getRelTop(), al);
			}

			setTruncated(truncated);
			return truncated;
		}
		return truncated;
	}

	/**
	 * True once any insertion point was recorded, even if the list is empty now.
	 */
	public boolean containsInsertionPointStart() {
		if (mInsertionPointPositions != null) {
			return true;
		}
		return false;
	}

	public int calculateMinimumFrameHeight() {
		List<Border> borders = Arrays.asList(mParagraph.getFrameTop(), mParagraph.getFrameBottom());
		return calculateMinimumFrameDimension(borders);
	}

	public int calculateMinimumFrameWidth() {
		List<Border> borders = Arrays.asList(mParagraph.getFrameLeft(), mParagraph.getFrameRight());
		return calculateMinimumFrameDimension(borders);
	}

	/**
	 * Converts each border width to points and then twips and keeps the largest; missing borders
	 * and widths count as 0.
	 */
	private static int calculateMinimumFrameDimension(List<Border> borders) {
		int result = 0;
		for (Border border : borders) {
			if (border != null && border.getWidth() != null) {
				LineWidth lw = new LineWidth((int) border.getWidth());
				result = Math.max(result, Constants.pointToTwipsI(lw.getPointWidth()));
			}
		}
		return result;
	}
}
