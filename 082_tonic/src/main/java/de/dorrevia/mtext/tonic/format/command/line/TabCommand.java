/*
 * Lays out a tab stop within a line and sizes it so that the content after it lines up with the
 * tab position. In pre-allocation the tab records the line's current x position and takes a
 * provisional size. In post-allocation it finalizes the previous tab held by the line context and
 * then registers itself there as the current tab. Commands added as successors of a non-left tab
 * are subtracted from its size according to its alignment, and the size is recomputed until the
 * next finishing call. A repeated fill character can be drawn across the tab as a separate span
 * view.
 */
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
     * The x position of the line at which the tab starts.
     */
    private int mInitialXPosition;
    /**
     * Command which are affected by this tab command..
     */
    private CommandList.LineCommandCollection mSuccessors;

    /**
     * Decimal separator symbols for the tab's span. They are fetched once in setTab, and only for
     * decimal tabs, so the field stays null for other tab types.
     */
    private DecimalFormatSymbols mDecimalFormat;

    /**
     * Span view holding the fill characters. It is null when the tab has no fill style or after
     * remove, which is why applyFont and setViewProperties check it.
     */
    private SpanView mUnderlineView;

    /**
     * setTab runs after the super constructor because it reads the span context to look up the
     * decimal symbols.
     */
    protected TabCommand(OffsetCommandContext contentContext, Tab tab, int spanItemId) {
        super(contentContext, Symbol.TAB, spanItemId);
        setTab(tab);
    }

    @Override
    public void linePreAllocation(CommandAllocationContext allocationContext) {
        LineFormatterContext lineContext = allocationContext.getLineContext();
        // The starting x must be captured before updateTabSize, because getTabCurrentSize measures
        // the distance from it to the tab position.
        this.mInitialXPosition = lineContext.getCurrentXPosition();
        // This is a provisional update: a left tab gets its full size now, while other types get
        // zero until their successors are known.
        updateTabSize(lineContext, false);

        super.linePreAllocation(allocationContext);
    }

    @Override
    public void linePostAllocation(CommandAllocationContext allocationContext) {
        // The previous tab on the line is closed before this one takes its place in the context,
        // so the context keeps only one open tab.
        finishLastTabFromContext(allocationContext.getLineContext());

        super.linePostAllocation(allocationContext);

        // Registering after super lets later commands on the line find this tab as the current one
        // until the next tab or finishing call.
        allocationContext.getLineContext().setCurrentTab(this);
    }

    @Override
    protected void setViewProperties() {
        super.setViewProperties();

        if (mUnderlineView != null) {
            // Keeps the horizontal position computed in setUnderlineDimensions and only aligns the
            // fill span's top with the tab.
            mUnderlineView.setPosition(mUnderlineView.getLeft(), getTop());
        }

        ((TabSymbolView) mCreatedView).setUnderlineStyle(mTab.getUnderlineStyle());
    }

    @Override
    protected SymbolView doCreateContentView(ViewFactory viewFactory,
            LineFormatterContext contextCtrl) {
        TabSymbolView result =
                (TabSymbolView) super.doCreateContentView(viewFactory, contextCtrl);

        result.setTabType(mTab.getTabType());
        result.setDecimalFormat(mDecimalFormat);

        // The handler captures the tab's width and height at this moment, so the fill is sized to
        // the tab as laid out when the view is created.
        UnderlineStyle underlineStyle = mTab.getUnderlineStyle();
        if (underlineStyle != null) {
            UnderlineStyleHandler underline = new UnderlineStyleHandler();
            String content = underline.chooseTabContent(underlineStyle);

            if (content != null) {
                mUnderlineView = underline.appendTabUnderlineContent(viewFactory, contextCtrl, content);
            }
        }

        return result;
    }

    @Override
    public void applyFont(Font font) {
        // The fill span gets the same font as the tab symbol.
        super.applyFont(font);

        if (mUnderlineView != null) {
            ViewPropertiesHandler.setFont(mUnderlineView, font);
        }
    }

    protected void setTab(Tab tab) {
        this.mTab = tab;

        // The symbols are looked up only while the field is still null, so a later setTab call
        // keeps the first symbols.
        if (mTab != null && TabType.DECIMAL.equals(mTab.getTabType()) && mDecimalFormat == null) {
            this.mDecimalFormat = DecimalFormatSymbolsContext.getInstance().getDecimalFormatSymbols(
                    getSpanContext().getSpan());
        }
    }

    public Tab getTab() {
        return mTab;
    }

    public void finishLastTabFromContext(LineFormatterContext lineContext) {
        TabCommand previousTab = lineContext.getCurrentTab();

        if (previousTab != null) {
            previousTab.updateTabSize(lineContext, true);
            lineContext.setCurrentTab(null);
        }
    }

    public void addSuccessor(AbstractLineContributionCommand successor) {
        // Left tabs ignore successors, since their size does not depend on the content that
        // follows. Any successor is added only once.
        if (!TabType.LEFT.equals(mTab.getTabType())) {
            CommandList.LineCommandCollection successors = getSuccessors();

            if (!successors.contains(successor)) {
                successors.add(successor);
            }
        }
    }

    private CommandList.LineCommandCollection getSuccessors() {
        if (mSuccessors == null) {
            mSuccessors = new CommandList.LineCommandCollection();
        }
        return mSuccessors;
    }

    private void updateTabSize(LineFormatterContext lineContext, boolean finalUpdate) {
        if (mSuccessors != null) {
            // Expired successors are dropped first so their widths no longer reduce the tab size.
            mSuccessors.removeExpired();
        }

        int tabSize;
        if (finalUpdate || mTab.getTabType() == TabType.LEFT) {
            // Tab handling with success or left aligned tabs require the content to be incorporated into
            // the final size of the tab
            tabSize = getTabCurrentSize(lineContext);
        }
        else {
            tabSize = 0;
        }

        // This is the difference between the new size and the width the command currently holds,
        // which is what the line's x position has to move by.
        int tabSizeDelta = tabSize - getWidth();

        // Make sure that no content is drawn over the right border of
        // the paragraph.
        // There may be contributions after the tab contribution which were already assigned a size
        // to the current line. Making the tab greater, may cause the trailing content to be drawn over
        // the right bound of the line.
        int correction = lineContext.getLineWidth() - lineContext.getCurrentXPosition() - tabSizeDelta;

        // Applied only when successors exist. Example: line width 20000, current x 18000 and a
        // delta of 5000 from a width of 0 give a correction of -3000, so the tab shrinks from 5000
        // to 2000 and x moves by 2000.
        if (Utils.isNotEmpty(mSuccessors) && correction < 0) {
            tabSize += correction;
            tabSizeDelta += correction;
        }

        HorizontalSpacingOperators spacingOperators = getContext().getSpacingOperators();
        // The spacing value is reset before the block width is added, so repeated updates replace
        // the tab's width instead of adding to it before updateSize runs.
        spacingOperators.resetSpacingValue();
        spacingOperators.addBlockWidth(tabSize);

        updateSize();

        if (finalUpdate || Utils.isNotEmpty(mSuccessors)) {
            // Without successors, a non-final update leaves x untouched. Clearing the successors
            // afterwards means the next computation starts from an empty list.
            lineContext.increaseXPositionBy(tabSizeDelta);

            // Reset the successors, now the tab size is complete. This way the successors can
            // be removed from the line context.
            if (mSuccessors != null) {
                mSuccessors.clear();
            }
        }
    }


    /**
     * The size is the gap from the tab's starting x to the tab position, minus the alignment share
     * and the first-line indentation, clamped at zero. Example: position 10000, start 2000,
     * indentation 0 and a right tab with 3000 of successors give 5000. A centered tab subtracts
     * 1500 and gives 6500. A start of 12000 gives 0.
     */
    private int getTabCurrentSize(LineFormatterContext lineContext) {
        UnitValue position = mTab.getPosition();
        int tabTargetPosition = position.getMpt();

        // Calculate the current size of the tab
        int tabSize = Math.max(0, tabTargetPosition
                - mInitialXPosition - getTabSizeSubtrahendForSuccessors()
                - lineContext.getFirstLineIndentation());

        return tabSize;
    }

    private int getTabSizeSubtrahendForSuccessors() {
        if (Utils.isEmpty(mSuccessors)) {
            return 0;
        }

        int subtrahend = 0;
        // Left and other types subtract nothing. Right subtracts the whole successor width so the
        // content ends at the tab position, and centered subtracts half so the content is centered
        // on it.
        switch (mTab.getTabType()) {
            case RIGHT:
                subtrahend = getSuccessors().getCommandsOverallWidth();
                break;
            case CENTERED:
                subtrahend = getSuccessors().getCommandsOverallWidth() / 2;
                break;
            case DECIMAL:
                subtrahend = countDecimalSubtrahend();
                break;
            default:
                break;
        }
        return subtrahend;
    }

    private int countDecimalSubtrahend() {
        int subtrahend = 0;

        // Successors are walked in order. The first text containing the separator contributes only
        // the width before it and ends the loop. If no text contains it, every successor counts
        // fully, as for a right tab. Example: successors "EUR " and "12.50" add the full width of
        // the first and the width of "12".
        for (AbstractLineContributionCommand successor : getSuccessors()) {
            // Determine the subtrahend. From TextCommands, only the
            // size up to the decimal separator has to be counted.
            if (successor instanceof TextCommand) {
                Integer result = getSizeUntilDecimalSeparator((TextCommand) successor);

                if (result != null) {
                    subtrahend += result.intValue();
                    break;
                }
            }

            // Commands before the decimal separator count with their full width.
            subtrahend += successor.getWidth();
        }

        return subtrahend;
    }

    private Integer getSizeUntilDecimalSeparator(TextCommand command) {
        CharSequence viewValue = command.getText();

        // Only the first occurrence of the separator counts. This path is reached only for decimal
        // tabs, for which setTab loaded the symbols.
        int separatorIndex = indexOfSeparator(viewValue, mDecimalFormat.getDecimalSeparator());

        if (separatorIndex > -1) {
            FontMetricsContainer fontMetrics = getSpanContext().getFontMetrics();

            return fontMetrics.getTotalWordWidth(viewValue, 0, separatorIndex);
        }
        else {
            // Returns null rather than zero, so the caller can tell a text without a separator
            // from one whose separator sits at index 0.
            return null;
        }
    }

    private static int indexOfSeparator(CharSequence text, char separator) {
        for (int i = 0, len = text.length(); i < len; i++) {
            if (text.charAt(i) == separator) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Created on each view creation; it snapshots the tab's current width, height and font metrics
     * for the fill span.
     */
    private class UnderlineStyleHandler {
        private final int mWidth;
        private final int mHeight;

        private final FontMetricsContainer mFontMetrics;

        UnderlineStyleHandler() {
            mWidth = getWidth();
            mHeight = getHeight();

            mFontMetrics = getSpanContext().getFontMetrics();
        }


        String chooseTabContent(UnderlineStyle underlineStyle) {
            String content;

            switch (underlineStyle) {
                case DOUBLE:
                    content = "=";
                    break;
                case LINE:
                    content = "_";
                    break;
                case DOTS:
                    content = ".";
                    break;
                case STARS:
                    content = "*";
                    break;
                default:
                    // Styles without a mapped character yield null, and no fill view is created
                    // for them.
                    content = null;
                    break;
            }

            return content;
        }

        SpanView appendTabUnderlineContent(ViewFactory viewFactory, LineFormatterContext contextCtrl,
                String content) {
            // Determine how often to repeat the content
            String finalContent = fillSpanContent(content, mFontMetrics.getTotalWordWidth(content));

            // Add the span to the line
            SpanView spanView = viewFactory.appendSpan(contextCtrl.getLineView(),
                    getSpanContext(), true, finalContent, mSpanItemId);

            // Set x position and size of the of the span
            setUnderlineDimensions(spanView);

            return spanView;
        }

        private String fillSpanContent(String content, final int contentWidth) {
            // Integer division leaves a gap narrower than one character: a width of 5000 with a
            // 600-wide character gives 8 repetitions covering 4800.
            int contentRepetition = mWidth / contentWidth;

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < contentRepetition; i++) {
                sb.append(content);
            }

            return sb.toString();
        }

        void setUnderlineDimensions(SpanView spanView) {
            // Measured from the text actually placed, so the span is only as wide as the whole
            // repetitions, not the full tab.
            int contentXSize = mFontMetrics.getTotalWordWidth(spanView.getValue(false));
            spanView.setSize(Point.valueOf(contentXSize, mHeight));

            // Calculate the x - position of the span.
            int tabXPosition = getLeft();

            // Calculate the correct position of the underline depending on the tab type.
            int underlineXPosition;

            // Example with left 1000, tab width 5000 and fill width 4800: right and decimal place
            // the fill at 1200, centered at 1100, and left at 1000.
            switch (getTab().getTabType()) {
                case RIGHT:
                case DECIMAL:
                    // Right and decimal alignment result in a right alignment of the tab element, so the
                    // underline has to be drawn right aligned, too.
                    underlineXPosition = tabXPosition + mWidth - contentXSize;
                    break;
                case CENTERED:
                    underlineXPosition = ((mWidth - contentXSize) / 2) + tabXPosition;
                    break;
                default:
                    underlineXPosition = tabXPosition;
                    break;
            }

            spanView.setPosition(Point.valueOf(underlineXPosition, getTop()));
        }
    }

    @Override
    public String getLocalizedName() {
        return FormatterMessagesService.Instance.get().lineElementTabStop();
    }

    @Override
    public void remove(LineExecutionContext lineCxtCtrl, ViewFactory viewFactory) {
        super.remove(lineCxtCtrl, viewFactory);

        if (mUnderlineView != null) {
            // Nulling the field keeps applyFont and setViewProperties from touching a removed
            // view.
            viewFactory.remove(mUnderlineView);
            mUnderlineView = null;
        }
    }
}
