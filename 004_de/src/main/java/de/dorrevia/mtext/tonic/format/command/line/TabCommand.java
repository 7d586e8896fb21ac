package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.dom.style.proptypes.DecimalFormatSymbols;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TabType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnderlineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.format.command.context.OffsetCommandContext;
import de.dorrevia.mtext.tonic.format.configuration.DecimalFormatSymbolsContext;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.line.appender.CommandAllocationContext;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;
import de.dorrevia.mtext.tonic.format.line.helpers.HorizontalSpacingOperators;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.proptypes.Point;
import de.dorrevia.mtext.tonic.view.symbols.Symbol;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;
import de.dorrevia.mtext.tonic.view.symbols.TabSymbolView;

public class TabCommand extends SymbolCommand {
	private Tab mTab;

	/**
	 * The horizontal position of the line when this tab was pre-allocated.
	 */
	private int mInitialXPosition;

	/**
	 * A list containing the succesor commands for this tab command if tab type is not {@link TabType#LEFT}, which means
	 * that the the tab stops have to be added after the count of subsequent element sizes.
	 */
	private CommandList.LineCommandCollection mSuccessors;

	/**
	 * The decimal format symbols for decimal tab commands.
	 */
	private DecimalFormatSymbols mDecimalFormat;

	/**
	 * The {@link SpanView} for underline tab views.
	 */
	private SpanView mUnderlineView;

	/**
	 * Constructor.
	 *
	 * @param contentContext the span context for the span used as source for the formatting properties
	 * @param tab            the tab descriptor of the tab stop
	 * @param spanItemId     the id of the span item
	 */
	protected TabCommand(OffsetCommandContext contentContext, Tab tab, int spanItemId) {
		super(contentContext, Symbol.TAB, spanItemId);
		setTab(tab);
	}

	@Override
	public void linePreAllocation(CommandAllocationContext allocationContext) {
		final LineFormatterContext lineContext = allocationContext.getLineContext();
		//Save initial x position for later use
		mInitialXPosition = lineContext.getCurrentXPosition();
		// Record the x position before updateTabSize, which measures from it, and before the
		// symbol allocation in super moves the line position.
		updateTabSize(lineContext, false);
		//The following call with its operators is due to this background:<br/>
		//To add implicit whitespace created by tabs the line formatter needs to know the width of the tab,
		//anyway; so handle this with the normal way for a symbol
		super.linePreAllocation(allocationContext);
	}

	@Override
	public void linePostAllocation(CommandAllocationContext allocationContext) {
		//Finish prior tab size calculation
		finishLastTabFromContext(allocationContext.getLineContext());
		// Finish the previous tab first, so its implicit whitespace is on the line before this
		// tab's own allocation runs. Only then does this tab become the current one.
		super.linePostAllocation(allocationContext);
		allocationContext.getLineContext().setCurrentTab(this);
	}

	@Override
	protected void setViewProperties() {
		super.setViewProperties();
		if (mUnderlineView != null) {
			// The underline keeps its own left position, which was set from the tab type, and only
			// takes over the tab's top.
			mUnderlineView.setPosition(mUnderlineView.getLeft(), getTop());
		}
		((TabSymbolView)mCreatedView).setUnderlineStyle(mTab.getUnderlineStyle());
	}

	@Override
	protected SymbolView doCreateContentView(ViewFactory viewFactory, LineFormatterContext lineContext) {
		TabSymbolView result = (TabSymbolView)super.doCreateContentView(viewFactory, lineContext);
		result.setTabType(mTab.getTabType());
		result.setDecimalFormat(mDecimalFormat);
		UnderlineStyle underlineStyle = mTab.getUnderlineStyle();
		if (underlineStyle != null) {
			UnderlineStyleHandler underline = new UnderlineStyleHandler();
			String content = underline.chooseTabContent(underlineStyle);
			if (content != null) {
				mUnderlineView = underline.appendTabUnderlineContent(viewFactory, lineContext, content);
			}
		}
		return result;
	}

	@Override
	public void applyFont(Font font) {
		super.applyFont(font);
		if (mUnderlineView != null) {
			ViewPropertiesHandler.setFont(mUnderlineView, font);
		}
	}

	/**
	 * Sets the model of the tab command.
	 *
	 * @param tab the new tab model
	 */
	protected void setTab(Tab tab) {
		mTab = tab;
		//Read decimal format symbols if decimal tab
		if (mTab != null && TabType.DECIMAL.equals(mTab.getTabType()) && mDecimalFormat == null) {
			mDecimalFormat = DecimalFormatSymbolsContext.getInstance().getDecimalFormatSymbols(getSpanContext().getSpan());
		}
	}

	/**
	 * Returns the tab descriptor for this tab stop.
	 *
	 * @return the tab descriptor
	 */
	public Tab getTab() {
		return mTab;
	}

	/**
	 * Finishes the last tab of the specified line context to resolve/apply the successors.
	 *
	 * @param lineContext the line context
	 */
	public void finishLastTabFromContext(LineFormatterContext lineContext) {
		TabCommand previousTab = lineContext.getCurrentTab();
		if (previousTab != null) {
			//Finish the size calculation for the tab; this call may already add implicit
			//whitespace to the current line; before starting with the current tab stop
			previousTab.updateTabSize(lineContext, true);
			lineContext.setCurrentTab(null);
		}
	}

	/**
	 * Adds the specified element to this tab stops successor collection.<br/>
	 * This is used when the tab stops is not of type {@link TabType#LEFT} and the tab size depends on the space
	 * consumed by the subsequent elements added after the tab stop till the next tab stop.
	 *
	 * @param successor the command added subsequently to this tab stop
	 */
	public void addSuccessor(AbstractLineContributionCommand successor) {
		// Left tabs ignore successors because their size does not depend on what follows. A
		// command that is already present is not added again.
		if (!TabType.LEFT.equals(mTab.getTabType())) {
			final CommandList.LineCommandCollection successors = getSuccessors();
			if (!successors.contains(successor)) {
				successors.add(successor);
			}
		}
	}

	/**
	 * Returns the collection for the successors of this tab stops.
	 *
	 * @return the successor collection
	 */
	private CommandList.LineCommandCollection getSuccessors() {
		if (mSuccessors == null) {
			mSuccessors = new CommandList.LineCommandCollection();
		}
		return mSuccessors;
	}

	/**
	 * Updates the size of tab.<br/>
	 * The tab size is calculated for the final update or for tabs of type {@link TabType#LEFT}, otherwise it is zero.
	 * On the final update, or if there are successors, the current x position of the line is increased by the change
	 * of the tab size.
	 *
	 * @param lineContext the line formatter context for the current line
	 * @param finalUpdate indicates if tab size update is invoked for the last update (<code>true</code>) or not
	 *                    (<code>false</code>)
	 */
	private void updateTabSize(LineFormatterContext lineContext, boolean finalUpdate) {
		if (mSuccessors != null) {
			//Remove successors, that are completely filled
			mSuccessors.removeExpired();
		}

		int tabSize;
		// Only a left tab's size is known up front. Right, centered and decimal tabs stay at zero
		// until the final update, because their size depends on the width of what follows them.
		if (finalUpdate || mTab.getTabType() == TabType.LEFT) {
			//Calculate tab size only if requested or for left tabs
			tabSize = getTabCurrentSize(lineContext);
		} else {
			//Size is zero as long as the successor collection isn't parsed completely
			tabSize = 0;
		}
		// The delta is measured against the current width, so repeated updates move the line by
		// the change only and never add the whole tab size twice.
		int tabSizeDelta = tabSize - getWidth();
		// Correction is the room left on the line after applying the delta. A negative value means
		// the tab would push its successors past the line width.
		int correction = lineContext.getLineWidth() - lineContext.getCurrentXPosition() - tabSizeDelta;
		// Shrink the tab by the overflow so the successors still fit. Example: line width 10000, x
		// 9000, delta 1500 gives a correction of -500, so the tab shrinks by 500 and x ends at
		// 10000.
		if (Utils.isNotEmpty(mSuccessors) && correction < 0) {
			//Directly after this tab must be a command that is not identified as being succeeding
			//(to increase the x position when adding it to the line)
			//Actually  the tab size has to be reduced by 'correction'
			tabSize += correction;
			tabSizeDelta += correction;
		}
		HorizontalSpacingOperators spacingOperators = getContext().getSpacingOperators();
		// Reset first so block widths from earlier updates of this tab do not pile up.
		spacingOperators.resetSpacingValue();
		//Comment: Suppose that a tab stop is completed filled (i.e. there is no implicit whitespace
		//between it and the next tab stop); so the line formatter wouldn't be synchron any longer
		//with the position of the tab stop in the view if the width gets calculated
		//So the following call adds this implicit whitespace
		spacingOperators.addBlockWidth(tabSize);
		updateSize();
		// Once the delta is applied, the successors are cleared so their width is not subtracted
		// again on a later update.
		if (finalUpdate || Utils.isNotEmpty(mSuccessors)) {
			//If there are successors the x position of the line must be increased
			lineContext.increaseXPositionBy(tabSizeDelta);
			if (mSuccessors != null) {
				//Created outer whitespace doesn't have to be considered any longer
				mSuccessors.clear();
			}
		}
	}

	/**
	 * Returns the current tab size considering its position and subsequent stuff.
	 *
	 * @return the current tab size
	 */
	private int getTabCurrentSize(LineFormatterContext lineContext) {
		UnitValue position = mTab.getPosition();
		final int tabTargetPosition = position.getMpt();
		// Example for a right tab at 5000 mpt with an initial x of 2000, no indentation and
		// successors 1200 wide: 5000 - 2000 - 1200 = 1800. If the content already passes the stop,
		// the size is clamped to 0.
		final int tabSize = Math.max(0, tabTargetPosition - mInitialXPosition -
				getTabSizeSubtrahendForSuccessors() - lineContext.getFirstLineIndentation());
		return tabSize;
	}

	/**
	 * Returns the width to subtract from the tab width to consider subsequent elements of the tab.
	 *
	 * @return the width to subtract from the calculated tab size width
	 */
	private int getTabSizeSubtrahendForSuccessors() {
		if (Utils.isEmpty(mSuccessors)) {
			return 0;
		}
		int subtrahend = 0;
		switch (mTab.getTabType()) {
			case RIGHT:
				//Subtract the width of all subsequent elements
				subtrahend = getSuccessors().getCommandsOverallWidth();
				break;

			case DECIMAL:
				//The width of all elements until the first '<decimal separator>' within the subsequent text
				subtrahend = countDecimalSubtrahend();
				break;

			case CENTERED:
				//The width of the half of all subsequent elements
				subtrahend = getSuccessors().getCommandsOverallWidth() / 2;
				break;

			default:
				//TabType.LEFT
				//nothing to reduce
				break;
		}
		return subtrahend;
	}

	/**
	 * Returns the width to subtract to reach the decimal separator.
	 *
	 * @return the subtrahend to subtract to reach the decimal separator
	 * @see TabType#DECIMAL
	 */
	private int countDecimalSubtrahend() {
		int subtrahend = 0;
		// Widths add up in order until the first text holding the separator. If no successor holds
		// one, the sum of all widths is used, so the tab aligns like a right tab.
		for (AbstractLineContributionCommand successor : getSuccessors()) {
			if (successor instanceof TextCommand) {
				Integer result = getSizeUntilDecimalSeparator((TextCommand)successor);
				if (result != null) {
					subtrahend += result.intValue();
					return subtrahend;
				}
			}
			//Successor doesn't contain decimal, increase subtrahend
			subtrahend += successor.getWidth();
		}
		return subtrahend;
	}

	/**
	 * Returns the width of the specified text command until the first occurence of the decimal separator.
	 *
	 * @param command the command to analyze
	 * @return the specified command's width until decimal separator or <code>null</code> if no decimal separator is
	 * contained within it
	 */
	private Integer getSizeUntilDecimalSeparator(TextCommand command) {
		CharSequence viewValue = command.getText();
		int separatorIndex = indexOfSeparator(viewValue, mDecimalFormat.getDecimalSeparator());
		if (separatorIndex > -1) {
			FontMetricsContainer fontMetrics = getSpanContext().getFontMetrics();
			// The width covers only the characters before the separator, so the separator itself
			// starts at the tab position.
			return fontMetrics.getTotalWordWidth(viewValue, 0, separatorIndex);
		}
		return null;
	}

	/**
	 * Returns the index of the first occurrence of <code>separator</code> in the specified character sequence.
	 *
	 * @param text      the text to analyze
	 * @param separator the separator to search
	 * @return the separators index within <code>text</code> or -1 if not found
	 */
	private static int indexOfSeparator(CharSequence text, char separator) {
		int len = text.length();
		for (int i = 0;i < len;i++) {
			// Only the first occurrence counts, so text with several separators aligns on the
			// first one.
			if (text.charAt(i) == separator) {
				return i;
			}
		}
		return -1;
	}


	@Override
	public String getLocalizedName() {
		return FormatterMessagesService.Instance.get().lineElementTabStop();
	}

	@Override
	public void remove(LineExecutionContext executionContext, ViewFactory viewFactory) {
		super.remove(executionContext, viewFactory);
		//Remove underline span if set
		if (mUnderlineView != null) {
			viewFactory.remove(mUnderlineView);
			// Clear the reference so a repeated remove or applyFont does not touch the removed
			// view.
			mUnderlineView = null;
		}
	}

	//<editor-fold defaultstate="collapsed" desc=" INNER CLASS UnderlineStyleHandler ">
	private class UnderlineStyleHandler {
		private final int mWidth, mHeight;
		private final FontMetricsContainer mFontMetrics;

		/**
		 * Width, height and metrics are captured when the handler is created, that is, at view
		 * creation. Later size changes of the tab do not resize the underline.
		 */
		UnderlineStyleHandler() {
			mWidth = getWidth();
			mHeight = getHeight();
			mFontMetrics = getSpanContext().getFontMetrics();
		}

		String chooseTabContent(UnderlineStyle underlineStyle) {
			final String content;
			switch (underlineStyle) {
				case LINE:
					content = "_";
					break;

				case DOUBLE:
					content = "=";
					break;

				case DOTS:
					content = ".";
					break;

				case STARS:
					content = "*";
					break;

				default:
					content = null;
					break;
			}
			return content;
		}

		/**
		 * Appends and returns a new span that represents the underline effect of this tab stop.
		 *
		 * @param viewFactory the factory to create the view
		 * @param lineContext the line context to which the span will be appended
		 * @param content     the content of the span
		 * @return the new view
		 */
		SpanView appendTabUnderlineContent(ViewFactory viewFactory, LineFormatterContext lineContext, String content) {
			String finalContent = fillSpanContent(content, mFontMetrics.getTotalWordWidth(content));
			SpanView spanView = viewFactory.appendSpan(lineContext.getLineView(), getSpanContext(), true, finalContent, mSpanItemId);
			setUnderlineDimensions(spanView);
			return spanView;
		}

		/**
		 * Fills the specified content up to the width of this tab stops width.
		 *
		 * @param content      the original content
		 * @param contentWidth the width of a single repetition
		 * @return the extended content
		 */
		private String fillSpanContent(String content, int contentWidth) {
			// Integer division fills only whole repetitions, and any remainder stays empty.
			// Example: a tab 1000 wide with a 300-wide character gives 3 repetitions, 900 in
			// total.
			int contentRepetition = mWidth / contentWidth;
			StringBuilder sb = new StringBuilder();
			for (int i = 0;i < contentRepetition;i++) {
				sb.append(content);
			}
			return sb.toString();
		}

		void setUnderlineDimensions(SpanView spanView) {
			int contentXSize = mFontMetrics.getTotalWordWidth(spanView.getValue(false));
			spanView.setSize(Point.valueOf(contentXSize, mHeight));
			//Set x position of span depending on tab type
			int tabXPosition = TabCommand.this.getLeft();
			int underlineXPosition;
			switch (getTab().getTabType()) {
				case RIGHT:
				case DECIMAL:
					//Adjust to right border
					underlineXPosition = tabXPosition + mWidth - contentXSize;
					break;

				case CENTERED:
					//Adjust into center
					underlineXPosition = (mWidth - contentXSize) / 2 + tabXPosition;
					break;

				default:
					//TabType.LEFT
					underlineXPosition = tabXPosition;
					break;
			}
			//Set view dimensions
			spanView.setPosition(Point.valueOf(underlineXPosition, TabCommand.this.getTop()));
		}
	}
	//</editor-fold>
}
