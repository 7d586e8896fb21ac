/*
 * Gathers the mutable state of one line while factories build it: the horizontal cursor, the line
 * height and top margin, the spans already placed with their summed horizontal margin, border,
 * padding and spacing, the collected line commands, the current tab, and one-shot flags for
 * numbering and inline notes. lineSpanAllocation feeds the span sum that getCurrentXPosition adds
 * to the raw cursor, updateLineMetricsIfNeeded raises the height and top margin, and
 * popLineCommands hands the commands out and empties the collection. The line height, top margin
 * and above-label increment only ever rise.
 */
package de.dorrevia.mtext.tonic.format.configuration;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SpanWrapProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpacingResolution;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpanWrap;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.LevelDefinition;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.LineHorizontalOverflowInfo;
import de.dorrevia.mtext.tonic.format.PartialFormatterLine;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineContributionCommand;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.LineCommand;
import de.dorrevia.mtext.tonic.format.command.line.TabCommand;
import de.dorrevia.mtext.tonic.format.command.line.UnwrappedSpanCompoundCommand;
import de.dorrevia.mtext.tonic.format.dimension.SpacingProviderImpl;
import de.dorrevia.mtext.tonic.format.dimension.StyleDimensionHandler;
import de.dorrevia.mtext.tonic.format.line.TabsHandler;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The processing context for factories building a line. 
 * It provides access to the currently processed line and
 * keeps the formatter commands being added by the factories.
 */
public class LineFormatterContext implements Context {

    /*
     * to layout a span, the container height is needed for the calculation
     * of the span view height. Span views can be dynamic (flexible) so there
     * are no restrictions for there height => in that case this default height
     * is used.
     */
	public static final int DEFAULT_SPANVIEW_HEIGHT = 14172;

	private final int mLineWidth;
	private final LineView mLineView;
	private final FontMetricsManager mFontManager;
	private int mLineHeight;
	private CommandList.LineCommandCollection mCurrentLineCommands;
	private TabCommand mCurrentTab;
	private TabsHandler mTabsHandler;
	private int mLineXPosition;
	private int mFirstLineIndentation;
	/**
	 * Horizontal margin, border and padding of every registered span plus the resolved spacing
	 * between neighbouring spans.
	 */
	private int mLineSpansHorizontalMBRSum;
	/**
	 * Font metrics with the greatest line height seen so far; null until updateLineMetricsIfNeeded
	 * first runs.
	 */
	private FontMetricsContainer mMaxFontMetrics;
	private boolean mIsFirstLine;
	private boolean mIsFollowedByNextLine;
	private boolean mIsParBreakRequested;
	private Span mSpan;
	private int mMaxTopMargin;
	private final FormatterConfigurationFacade mFormatterCfg;
	private Level mNumberingLevel;
	private boolean mIsNumberingProcessed;
	/**
	 * Span and part-instance pairs already counted, so each pair adds its margins to the sum only
	 * once.
	 */
	private final List<SpanWithInstance> mLineSpans;
	private String mNoteId;
	private boolean mIsInlineNoteProcessed;
	private PartialFormatterLine.LineBoundaryHandler mBoundaryHandler;
	private char mLastChar = ' ';
	/**
	 * Space-after of the most recently registered span, combined with the next span's
	 * space-before.
	 */
	private Spacing mSpaceAfterPrevious;
	private LineHorizontalOverflowInfo mlineHorizontalOverflowInfo;
	private int mAboveLabelContentSizeIncrement;

	/**
	 * Pair key whose equality and hash use both the span and the instance, so the same Span
	 * reached through two different part instances is registered twice.
	 */
	private static class SpanWithInstance {
		private final Span mSpan;
		private final AbstractPartInstance<?> mInstance;
		SpanWithInstance(Span span, AbstractPartInstance<?> instance) {
			mSpan = span;
			mInstance = instance;
		}
		@Override
		public int hashCode() {
			return Objects.hash(mInstance, mSpan);
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof SpanWithInstance other)) {
				return false;
			}
			return Objects.equals(mInstance, other.mInstance) &&
					Objects.equals(mSpan, other.mSpan);
		}
	}

	public LineFormatterContext(int lineWidth, LineView lineView,
	                            FormatterConfigurationFacade formatterCfg, FontMetricsManager fontManager,
		LineHorizontalOverflowInfo lineHorizontalOverflowInfo) {
		mLineWidth = lineWidth;
		mLineView = lineView;
		mFontManager = fontManager;
		mFormatterCfg = formatterCfg;
		// Starts with an empty collection so that commands can be added and popLineCommands called
		// before any setter runs.
		setCurrentLineCommands(new CommandList.LineCommandCollection());
		mLineSpans = new ArrayList<>();
		mlineHorizontalOverflowInfo = lineHorizontalOverflowInfo;
	}

	/**
	 * Example: a raw position of 1000 with span margins summing to 300 gives a cursor of 1300.
	 */
	public int getCurrentXPosition() {
		// mLineXPosition is the position without span margins,
		// add the sum of span margins to get the real cursor position
		return mLineXPosition + getLineSpansHorizontalMBRSum();
	}

	public void setCurrentXPosition(int position) {
		mLineXPosition = position;
	}

	public void increaseXPositionBy(int positionIncrement) {
		mLineXPosition += positionIncrement;
	}

	public int getLineWidth() {
		return mLineWidth;
	}

	/**
	 * Can go negative once content passes the line end, for example width 10000 with cursor 10300
	 * gives -300.
	 */
	public int getAvailableSpaceHorizontal() {
		return getLineWidth() - getCurrentXPosition();
	}

	public LineView getLineView() {
		return mLineView;
	}

	public Span getSpan() {
		return mSpan;
	}

	public void setSpan(Span span) {
		mSpan = span;
	}

	public boolean isFollowedByNextLine() {
		return mIsFollowedByNextLine;
	}

	public void setFollowedByNextLine(boolean isFollowedByNextLine) {
		mIsFollowedByNextLine = isFollowedByNextLine;
	}

	public boolean isFirstLine() {
		return mIsFirstLine;
	}

	public void setFirstLine(boolean isFirstLine) {
		mIsFirstLine = isFirstLine;
	}

	public Level getNumberingLevel() {
		return mNumberingLevel;
	}

	/**
	 * Null-safe: returns null when no numbering level is set.
	 */
	public LevelDefinition getNumberingLevelDefinition() {
		return mNumberingLevel == null ? null : mNumberingLevel.getDefinition();
	}

	public void setNumberingLevel(Level numberingLevel) {
		mNumberingLevel = numberingLevel;
	}

	/**
	 * True only while a level is set and numbering has not yet been marked processed, so numbering
	 * is emitted once per context.
	 */
	public boolean isNumberingProcessingDesired() {
		return mNumberingLevel != null && !mIsNumberingProcessed;
	}

	public void setIsNumberingProcessed(boolean isNumberingProcessed) {
		mIsNumberingProcessed = isNumberingProcessed;
	}

	public FormatterConfigurationFacade getFormatterConfiguration() {
		return mFormatterCfg;
	}

	public int getLineHeight() {
		return mLineHeight;
	}

	/**
	 * Keeps the metrics with the larger line height; ties keep the earlier metrics because the
	 * comparison is strict.
	 */
	public void updateLineMetricsIfNeeded(FontMetricsContainer fontMetrics,
	                                      StyleDimensionHandler elementHandler) {

		if (mMaxFontMetrics == null) {
			mMaxFontMetrics = fontMetrics;
		} else if (mMaxFontMetrics.getLineHeight() < fontMetrics.getLineHeight()) {
			mMaxFontMetrics = fontMetrics;
		}

		// add vertical margin/border/padding of the span
		int verticalMBR = elementHandler.getMBPIn(Orientation.VERTICAL);
		// Height candidate is this span's font line height plus its vertical margin, border and
		// padding, for example 12000 plus 400 gives 12400; only a larger value replaces the
		// current height.
		updateLineHeightIfNeeded(fontMetrics.getLineHeight() + verticalMBR);

		int topMargin = elementHandler.getMargin(Orientation.TOP);
		if (topMargin > mMaxTopMargin) {
			mMaxTopMargin = topMargin;
		}
	}

	/**
	 * Note: Returns only the margin of the currently processed line.
	 */
	public int getMaxTopMargin() {
		return mMaxTopMargin;
	}

	/**
	 * Only raises the height, which starts at 0; smaller values are ignored.
	 */
	public void updateLineHeightIfNeeded(int lineHeight) {
		if (lineHeight > mLineHeight) {
			mLineHeight = lineHeight;
		}
	}

	public FontMetricsContainer getMaxFontMetrics() {
		return mMaxFontMetrics;
	}

	public CommandList.LineCommandCollection getCurrentLineCommands() {
		return mCurrentLineCommands;
	}

	public void setCurrentLineCommands
			(CommandList.LineCommandCollection currentLineCommands) {
		mCurrentLineCommands = currentLineCommands;
	}

	public TabsHandler getTabsHandler() {
		return mTabsHandler;
	}

	public void setTabsHandler(TabsHandler tabsHandler) {
		mTabsHandler = tabsHandler;
	}

	public TabCommand getCurrentTab() {
		return mCurrentTab;
	}

	public void setCurrentTab(TabCommand currentTab) {
		mCurrentTab = currentTab;
	}

	public FontMetricsManager getFontManager() {
		return mFontManager;
	}

	public int getFirstLineIndentation() {
		return mFirstLineIndentation;
	}

	public void setFirstLineIndentation(int firstLineIndentation) {
		mFirstLineIndentation = firstLineIndentation;
	}

	public int getLineSpansHorizontalMBRSum() {
		return mLineSpansHorizontalMBRSum;
	}

	public void addLineSpansHorizontalMBRSum(int spanHorizontalMBRSum) {
		mLineSpansHorizontalMBRSum += spanHorizontalMBRSum;
	}

	/**
	 * Registers a span for its current part instance and adds its horizontal margin, border and
	 * padding plus any spacing to the running sum; a pair already registered adds nothing.
	 */
	public void lineSpanAllocation(SpanOffsetContext spanContext) {

		Span span = spanContext.getSpan();
		SpanWithInstance spanWithInstance =
				new SpanWithInstance(span,spanContext.getCurrentInstance());

		// A PartInstancePath for the span's instance is pushed for the duration of the work, and
		// the finally block pops it so the registry stays balanced even if an exception is thrown.
		ContextRegistry.getInstance().push(PartInstancePath.class,
				new PartInstancePath(spanContext.getCurrentInstance()));
		try {
			if (!mLineSpans.contains(spanWithInstance)) {
				boolean first = mLineSpans.isEmpty();
				mLineSpans.add(spanWithInstance);

				int horizontalMBR = spanContext.getElementHandler()
						.getMBPIn(Orientation.HORIZONTAL);
				SpanStyle style = span.getStyle();
				// The first span on the line gets no spacing before it; only later spans combine
				// their space-before with the previous span's space-after.
				if (!first) {
					Spacing spaceBefore = style.getSpaceBefore();
					int before = spaceBefore == null ? 0 : spaceBefore.getDistance().getMpt();
					int afterPrevious = mSpaceAfterPrevious == null ? 0 :
							mSpaceAfterPrevious.getDistance().getMpt();

					// Spacing is resolved whenever either side is non-zero, for example a
					// space-before of 0 with a previous space-after of 200 is still resolved.
					if (!(before == 0 && afterPrevious == 0)) {
						SpacingResolution beforeResolution =
								Spacing.getResolution(spaceBefore);

						SpacingResolution afterPreviousResolution =
								Spacing.getResolution(mSpaceAfterPrevious);

						int add =
								SpacingProviderImpl.resolveSpacingContract(afterPrevious, before,
										afterPreviousResolution, beforeResolution);

						horizontalMBR += add;
					}
				}
				// Updated for every newly registered span, the first included, so the next span
				// pairs with it.
				mSpaceAfterPrevious = style.getSpaceAfter();
				this.addLineSpansHorizontalMBRSum(horizontalMBR);
			}
		} finally {
			ContextRegistry.getInstance().pop(PartInstancePath.class);
		}
	}

	public boolean isLineSpanRegistered(Span span,
			AbstractPartInstance<?> forInstance) {

		return mLineSpans.contains(new SpanWithInstance(span, forInstance));
	}

	/**
	 * Returns the format commands found for this line and flushes them.
	 */
	public CommandList<LineCommand> popLineCommands() {

		// The export is built from the current collection before it is cleared, and the emptied
		// collection is then reused for further commands.
		CommandList<LineCommand> exportedCommands = new CommandList<>(mCurrentLineCommands);
		mCurrentLineCommands.clear();

		return exportedCommands;
	}

	public String getNoteId() {
		return mNoteId;
	}

	public void setNoteId(String noteId) {
		mNoteId = noteId;
	}

	public boolean isNoteInlineProcessingDesired() {
		return mNoteId != null && !mIsInlineNoteProcessed;
	}

	/**
	 * Nothing in this class sets the flag back to false, so inline note processing is requested at
	 * most once per context.
	 */
	public void setInlineNoteProcessed() {
		mIsInlineNoteProcessed = true;
	}

	public boolean isParBreakRequested() {
		return mIsParBreakRequested;
	}

	public void setIsParBreakRequested(boolean isParBreakRequested) {
		mIsParBreakRequested = isParBreakRequested;
	}

	/**
	 * Registers last command for this line as successor of the current tab, if any.
	 * @param lastCommand is the last command for the line
	 */
	public void registerLastCommand(AbstractLineContributionCommand lastCommand) {
		// Does nothing when no tab is active.
		if (mCurrentTab != null) {
			mCurrentTab.addSuccessor(lastCommand);
		}
	}

	public PartialFormatterLine.LineBoundaryHandler getBoundaryHandler() {
		return mBoundaryHandler;
	}

	public void setBoundaryHandler(PartialFormatterLine.LineBoundaryHandler boundaryHandler) {
		mBoundaryHandler = boundaryHandler;
	}

	public char getLastChar() {
		return mLastChar;
	}

	public void setLastChar(char lastChar) {
		this.mLastChar = lastChar;
	}

	/**
	 * Truncation applies only when the text is not wrapped and the overflow mode is TRUNCATE;
	 * wrapping needs both the paragraph and the current span's wrap property, so setSpan must have
	 * been called first.
	 */
	private boolean shouldTruncateLine() {
		boolean wrapped = mlineHorizontalOverflowInfo
			.isParagraphWrapped() && SpanWrap.isWrapped(
			getSpan().getStyle().getProperty(SpanWrapProperties.WRAP));
		if (!wrapped) {
			return (mlineHorizontalOverflowInfo.getHorizontalOverflow() ==
				HorizontalOverflow.TRUNCATE);
		}
		return false;
	}

	/**
	 * An unwrapped compound command that fits the line is never truncated, for example width 8000
	 * on a 10000 line returns false, while width 12000 falls through to the general rule.
	 */
	public boolean shouldTruncateLine(AbstractLineContributionCommand command) {
		if (command instanceof UnwrappedSpanCompoundCommand &&
			(command.getWidth() <= getLineWidth())) {
			return false;
		}
		return shouldTruncateLine();
	}

	public LineHorizontalOverflowInfo getLineHorizontalOverflowInfo() {
		return mlineHorizontalOverflowInfo;
	}

	/**
	 * Keeps only the largest increment reported for the line.
	 */
	public void updateInlineFieldAboveLabelIncrementIfNeeded(int aboveLabelContentSizeIncrement) {
		if (aboveLabelContentSizeIncrement > mAboveLabelContentSizeIncrement) {
			mAboveLabelContentSizeIncrement = aboveLabelContentSizeIncrement;
		}
	}

	public int getAboveLabelContentSizeIncrement() {
		return mAboveLabelContentSizeIncrement;
	}

}
