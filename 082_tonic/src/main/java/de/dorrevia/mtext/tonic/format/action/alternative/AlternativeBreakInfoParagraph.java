/*
 * Decides how a paragraph that reaches a page or container break is redistributed while honouring
 * orphan and widow line counts. The paragraph formatter registers each laid-out line through
 * addLine. When the break is resolved, perform takes one of two paths. It can clear the whole
 * paragraph and queue a delayed action that reformats it from its start. Or it can remove only the
 * trailing lines and queue an action that resumes formatting at the first removed line.
 * getContentSize follows the same decision, so the height that will move can be measured before
 * perform runs, and the option bits set by the setters steer that decision.
 */
package de.dorrevia.mtext.tonic.format.action.alternative;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.DelegatingDOMVisitor;
import de.dorrevia.mtext.tonic.format.PartialFormatterParagraph;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.PropertyAwareDelayedAction;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.propgroup.FormattingProcessProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class AlternativeBreakInfoParagraph extends AbstractAlternativeBreakInfo<PartialFormatterParagraph>
{
    /**
     * Minimum number of lines that must stay at the start of the paragraph (orphans) and move with
     * its end (widows); the widow count also seeds the requested item amount.
     */
    private final int mOrphans;
    private final int mWidows;
    /**
     * Parallel lists: the line view and its format position share an index, in the order addLine
     * received them.
     */
    private final List<LineView> mLines = new ArrayList<LineView>();
    private final List<LineFormatPosition> mLinePositions = new ArrayList<LineFormatPosition>();
    /**
     * Bit set of the option constants below; the constructor and setters only add bits, none
     * clears them.
     */
    private int mOptions;
    private final static int WIDOW_REFORMAT = 1;
    private final static int IGNORE_WIDOW_ORPHAN_TREATMENT = 1 << 1;
    private final static int AVOID_BREAK_BEFORE_PARAGRAPH = 1 << 2;
    private final static int PARAGRAPH_CONTINUATION = 1 << 3;
    private final static int KEEP_WITH_PREVIOUS = 1 << 4;

    public AlternativeBreakInfoParagraph(Par par, int orphans, int widows, boolean keepWithPrevious,
                                         PartialFormatterParagraph parFormatter)
    {
        super(par, parFormatter);
        mOrphans = orphans;
        mWidows = widows;
        // The lines requested to move start at the widow count; setIgnoreWidowOrphanTreatment
        // later resets this to zero.
        setRequestedItemsAmount(mWidows);
        if (keepWithPrevious)
            mOptions |= KEEP_WITH_PREVIOUS;
    }

    private boolean is(int option)
    {
        // A plain bit test; > 0 suffices because every option constant is a single positive bit.
        return (mOptions & option) > 0;
    }

    /**
     * Determines if the paragraph shall be kept with the previous block element, for instance another paragraph
     */
    @Override
    public boolean isKeepWithPrevious()
    {
        // Keeping with the previous block only applies when the whole paragraph would move; on a
        // partial break the first lines stay behind, so this returns false.
        return is(KEEP_WITH_PREVIOUS) && isBreakBeforeParagraph();
    }

    @Override
    public void perform(TonicFormatter formatter, ViewFactory factory, Stack<DelayedAction> actions)
    {
        // With no registered lines there is nothing to move and no action is queued.
        if (mLines.isEmpty()) return;

        // For a widow reformat the whole paragraph moves only when more lines exist than are
        // requested and orphans/widows force it; otherwise it always splits. Example: 3 lines with
        // 3 requested takes the partial break even if orphans/widows fail. Without widow reformat
        // the orphan/widow rule alone chooses.
        if (is(WIDOW_REFORMAT) && isBreakBeforeParagraph() && mRequestedItemsAmount < mLines.size())
            breakBeforeParagraph(actions);
        else if (is(WIDOW_REFORMAT))
            partialBreak(new BreakContainerOptions(), actions);
        else if (isBreakBeforeParagraph())
            breakBeforeParagraph(actions);
        else
            partialBreak(new BreakContainerOptions(), actions);
    }

    /**
     *
     * @return the height of the content considering the amount of space necessary for orphan and widowless lines
     */
    @Override
    public int getContentSize()
    {
        int height = 0;
        if (mLines.isEmpty()) return height;

        // Same branch order as perform, so the measured height is what perform will move: the full
        // paragraph content for a break before it, otherwise only the trailing lines.
        if (is(WIDOW_REFORMAT) && isBreakBeforeParagraph() && mRequestedItemsAmount < mLines.size())
            return mFormatter.getContentSize();
        else if (is(WIDOW_REFORMAT))
            height = getPartialBreakContentSize();
        else if (isBreakBeforeParagraph())
            height = mFormatter.getContentSize();
        else
            height = getPartialBreakContentSize();
        return height;
    }

    private int getPartialBreakContentSize()
    {
        // First line to move: the last mRequestedItemsAmount lines, or only the last line when
        // none are requested, clamped to 0 when more are requested than exist. Example: 5 lines
        // with 2 requested gives index0 = 3.
        int index0 = mRequestedItemsAmount > 0 ? mLines.size() - mRequestedItemsAmount : mLines.size() - 1;
        if (index0 < 0) index0 = 0;
        int index1 = mLines.size() - 1;
        // Trailing lines already detached from the view tree are skipped; the height runs from the
        // top of the first moved line to the bottom of the last attached one, e.g.
        // lines[4].getMaxY() - lines[3].getTop().
        while(index1 >= 0 && mLines.get(index1).getParent() == null)
            --index1;
        // If every line from index0 on is detached, there is nothing left to measure.
        if (index1 >= index0)
        {
            return mLines.get(index1).getMaxY() - mLines.get(index0).getTop();
        }
        else
            return 0;
    }

    private void breakBeforeParagraph(Stack<DelayedAction> actions)
    {
        // The current content is discarded before the action is queued, so the paragraph is laid
        // out again from its first line in the next container.
        getFormatter().restoreCaseCorrection();
        clearContent();
        actions.push(wrap(new PropertyAwareDelayedAction()
        {
            @Override
            public void run(TonicFormatter formatter, BreakContainerOptions breakOptions,
                            Stack<DelayedAction> actions) throws DOMVisitorException
            {
                // The paragraph stops being a continued element, and the broken-element marker is
                // removed so the visitor formats it as a fresh paragraph; the user data must hold
                // property values under the formatter name.
                if (breakOptions != null)
                {
                    breakOptions.removeContinuedElement(getElementGeneratedId());
                }
                Map userData = mFormatter.getBreakManager().createNamedBreakUserData(breakOptions);
                PropertyValues pvs = (PropertyValues)userData.get(mFormatter.getName());
                pvs.remove(FormattingProcessProperties.BROKEN_ELEMENT);
                getElement().accept(formatter.getDomVisitor(), userData);
                // Spacing before is re-enabled only after the paragraph has been laid out.
                if (breakOptions != null)
                    breakOptions.setShouldOmitSpacingBefore(false);
            }

            @Override
            public boolean hasBreakRestriction()
            {
                return AlternativeBreakInfoParagraph.this.hasBreakRestriction();
            }

            @Override
            public Element getTargetElement()
            {
                return AlternativeBreakInfoParagraph.this.getElement();
            }
        }));
    }

    private void partialBreak(final BreakContainerOptions breakOptions, Stack<DelayedAction> actions)
    {
        // These options are captured by the queued action and passed as break user data, so the
        // resumed part is formatted as a partial break without spacing before.
        breakOptions.setShouldOmitSpacingBefore(true);
        breakOptions.setIsPartialBreak(true);
        // Start of the moved lines, raised to mOrphans when fewer lines would stay behind,
        // provided some lines still move. Example: 4 lines, 3 requested and 2 orphans give index0
        // = 1, raised to 2, so two lines stay and two move. An index0 of 0 is not raised.
        int index0 = mRequestedItemsAmount > 0 ? mLines.size() - mRequestedItemsAmount : mLines.size() - 1;
        if (index0 > 0 && index0 < mOrphans && mOrphans < mLines.size())
            index0 = mOrphans;
        int startIndex = index0 < 0 ? 0 : index0;

        int size = 0;
        // Only lines still attached to a parent are removed and counted; their summed heights are
        // subtracted from the formatter content size afterwards.
        for (int i = startIndex; i < mLines.size(); ++i)
        {
            LineView lineView = mLines.get(i);
            if (lineView.getParent() != null)
            {
                size += ViewPropertiesHandler.getSizeY(lineView);
                mFormatter.removeView(lineView);
                mFormatter.lineRemoved();
            }
        }
        mFormatter.removeEmptyBoxIfNeeded();
        decrementFormatterContentSize(size);

        // The lines are removed; formatting resumes on the next page at the first removed line.
        if (startIndex >= mLinePositions.size()) return;
        ViewPropertiesHandler.setToxic(mFormatter.getView()); // no more changes allowed: used here because line removal has
                                                             // altered view structure
        final LineFormatPosition first = mLinePositions.get(startIndex);
        actions.push(wrap(new PropertyAwareDelayedAction()
        {
            @Override
            public void run(TonicFormatter formatter, BreakContainerOptions options,
                    Stack<DelayedAction> actions) throws DOMVisitorException
            {
                // Wraps the normal DOM visitor. Spans before the one holding the first moved line
                // are skipped, that span is formatted from the saved line position as a paragraph
                // continuation, and later spans are visited normally.
                DelegatingDOMVisitor domVisitor = new DelegatingDOMVisitor(formatter.getDomVisitor())
                {
                    boolean mFound;

                    @Override
                    public DOMVisitorResult visitSpanStart(Span element, Map data) throws DOMVisitorException
                    {
                        if (!mFound)
                        {
                            // Spans are matched by reference against the span stored in the line
                            // position.
                            if (first.getSpan() != element)
                                return DOMVisitorResult.CONTINUE;

                            mFound = true;
                            if (getTarget() instanceof PartialFormatterParagraph)
                            {
                                PartialFormatterParagraph pfParagraph = (PartialFormatterParagraph)getTarget();
                                pfParagraph.getRebreakInfo().setParagraphContinuation();
                                pfParagraph.formatSpan(pfParagraph.createLineFormatter(false, element), first);
                                return DOMVisitorResult.CONTINUE;
                            }
                        }
                        return super.visitSpanStart(element, data);
                    }
                };
                // The user data comes from the captured partial-break options, not from the
                // options passed to run; those only get spacing before re-enabled afterwards.
                formatter.visitWithFilter(getTargetElement(), domVisitor,
                        mFormatter.getBreakManager().createNamedBreakUserData(breakOptions));
                if (options != null)
                    options.setShouldOmitSpacingBefore(false);
            }

            @Override
            public boolean hasBreakRestriction()
            {
                return AlternativeBreakInfoParagraph.this.hasBreakRestriction();
            }

            @Override
            public Element getTargetElement()
            {
                return AlternativeBreakInfoParagraph.this.getElement();
            }
        }));
    }

    public void addLine(LineFormatPosition info, LineView lineView)
    {
        // A line view that is already registered is ignored, which keeps both lists aligned and
        // free of duplicates.
        if (!mLines.contains(lineView))
        {
            mLines.add(lineView);
            mLinePositions.add(info);
        }
    }

    private boolean isBreakBeforeParagraph()
    {
        // Any of these three options suppresses a break before the paragraph, whatever the line
        // counts are.
        if (is(IGNORE_WIDOW_ORPHAN_TREATMENT) || is(AVOID_BREAK_BEFORE_PARAGRAPH) || is(PARAGRAPH_CONTINUATION))
                return false;

        return isOrphansWidowsBreakBeforeParagraphRequired();
    }

    private boolean isOrphansWidowsBreakBeforeParagraphRequired()
    {
        int linesCount = mLines.size();
        int requestedWidowKindItems;
        if (is(WIDOW_REFORMAT))
            requestedWidowKindItems = mRequestedItemsAmount;
        else
            requestedWidowKindItems = mWidows;
        // True when the lines cannot hold both the orphans and the widow-kind count. Example:
        // orphans 2, widows 2 and 3 lines give 2 + 2 > 3, so the whole paragraph must move. For a
        // widow reformat the requested amount replaces the widow count.
        return mOrphans > linesCount || requestedWidowKindItems > linesCount
                        || mOrphans + requestedWidowKindItems > linesCount;
    }

    @Override
    public boolean isActive()
    {
        // With AVOID_BREAK_BEFORE_PARAGRAPH set, the alternative is disabled instead of moving the
        // whole paragraph when orphans/widows cannot be met.
        if (is(AVOID_BREAK_BEFORE_PARAGRAPH) && isOrphansWidowsBreakBeforeParagraphRequired())
            return false;
        return super.isActive();
    }

    @Override
    public boolean hasBreakRestriction()
    {
        // Keep-with-next or keep-together on the paragraph formatter also restrict the break.
        return super.hasBreakRestriction() || mFormatter.isKeepWithNext() || mFormatter.isKeepTogether();
    }

    public void setIsWidowReformat()
    {
        mOptions |= WIDOW_REFORMAT;
        setIsSameContainerTarget(true);
    }

    @Override
    public int getAvailableItemsAmount()
    {
        // Counts the registered line positions, one per added line.
        return mLinePositions.size();
    }

    @Override
    public boolean checkWillKeepTogether()
    {
        // The paragraph is kept together exactly when it would be moved as a whole.
        return isBreakBeforeParagraph();
    }

    /**
     * Avoids a break before the paragraph. If the orphans and widows cannot be preserved,
     * <B>isActive</B> then returns false.
     */
    public void setAvoidBreakBeforeParagraph()
    {
        mOptions |= AVOID_BREAK_BEFORE_PARAGRAPH;
    }

    /**
     * Disables the orphan/widow treatment: no break before the paragraph and no requested lines.
     */
    public void setIgnoreWidowOrphanTreatment()
    {
        mOptions |= IGNORE_WIDOW_ORPHAN_TREATMENT;
        // With no requested lines, getPartialBreakContentSize and partialBreak fall back to the
        // last line only (index size - 1).
        mRequestedItemsAmount = 0;
    }

    /**
     * Marks the paragraph as continuation of a partially broken paragraph, so no break before it is done.
     */
    public void setParagraphContinuation()
    {
        mOptions |= PARAGRAPH_CONTINUATION;
    }
}
