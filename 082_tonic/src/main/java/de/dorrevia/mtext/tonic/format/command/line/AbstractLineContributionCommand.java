/*
 * Base for commands that take up room on a line, sized from their context: width comes from the
 * spacing operators' overall block width and height from the span's font metrics. During casting a
 * command's width is refreshed and it is tested against the remaining space. If it fits, it is
 * added with post-allocation, which records its span, advances the x position by its width and
 * registers it as last; otherwise it goes to the exceeding-content handling. Pending commands are
 * gathered into compositions, and flags on each command steer content merging, expiry and deferred
 * formatting.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.format.command.context.ContentCommandContext;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.dimension.MutableDimensionContainer;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.helper.FormatterUtils;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.format.line.appender.CommandAllocationContext;
import de.dorrevia.mtext.tonic.format.line.appender.CompositionContainer;
import de.dorrevia.mtext.tonic.format.line.appender.LineCastingContainer;
import de.dorrevia.mtext.tonic.format.line.helpers.HorizontalSpacingOperators;
import de.dorrevia.mtext.tonic.format.line.loader.CommandCollection;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;

public abstract class AbstractLineContributionCommand<C extends ContentCommandContext<S>, S extends SpanOffsetContext> extends MutableDimensionContainer implements LineContributionCommand
{

    private C mContext;

    /**
     * Stays null unless setWordSpacing runs on a command with spaces.
     */
    protected UnitValue mWordSpacing;
    /**
     * Read through isPending to decide whether involveCommandIntoCasting moves the command into a
     * composition.
     */
    protected boolean mPending;
    private boolean mExpired; // set to true once the command is no longer needed due to content merging
    /**
     * Two commands merge only when this flag is the same on both.
     */
    private boolean mIsFormatterBasedContent;
    /**
     * Non-null exactly while the command belongs to a composition, as isCompositionMember reports.
     */
    private CompositionContainer mCompositionId;

    protected AbstractLineContributionCommand(C contentContext)
    {
        // The context is assigned first because computeWidth and computeHeight both read it to
        // give the initial size.
        mContext = contentContext;
        setPosition(0, 0);
        setSize(computeWidth(), computeHeight());
    }

    // ---  Command

    @Override
    public void evaluateLineAllocation(LineCastingContainer lineCasting, boolean deferredFormatting, LineFormatterContext lineContext, String deferredFor)
    {
        if (fitsIntoLine(lineCasting.getAllocationContext()))
        {
            lineCasting.addLineCommandWithPostAllocation(this);
        } else
        {
            lineCasting.processExceedingContent(this);
            // If the content still exceeds the line during deferred formatting, a
            // lineContentTooBig error for deferredFor goes to the global handler and the command
            // is placed anyway.
            if (lineCasting.isLineWidthExceeded() && deferredFormatting)
            {
                Span span = lineContext.getSpan();
                String message = FormatterMessagesService.Instance.get().lineContentTooBig(deferredFor);
                ElementException.globalHandler(new ElementException(span, message));
                lineCasting.addLineCommandWithPostAllocation(this);
            }
        }
    }

    public boolean isCenterVertically()
    {
        return false;
    }

    @Override
    public void execute(LineExecutionContext executionContext) throws CommandException
    {
        // The base step only requests deferred formatting when a subclass asks for it.
        enableDeferredFormattingFlagIfNeeded(executionContext);
    }

    @Override
    public void linePreAllocation(CommandAllocationContext allocationContext)
    {
        updateSize();
    }

    @Override
    public boolean fitsIntoLine(CommandAllocationContext allocationContext)
    {
        // Refreshing the width first lets word spacing or merged operators count.
        linePreAllocation(allocationContext);
        LineFormatterContext lineContext = allocationContext.getLineContext();
        // Horizontal MBP is added only while the span instance is not yet registered on the line.
        // Example: width 40 and MBP 6 against 45 free does not fit, but 40 fits once the span is
        // registered; a size of 0 or less fits even with no space left.
        int occupiedSize = getWidth() + getRemainingHorizontalMBP(lineContext);
        return (occupiedSize <= lineContext.getAvailableSpaceHorizontal()) || (occupiedSize <= 0);
    }

    @Override
    public void linePostAllocation(CommandAllocationContext allocationContext)
    {
        LineFormatterContext lineContext = allocationContext.getLineContext();
        // The span is recorded before the x position moves on by getLineProgress, which is the
        // width unless overridden.
        lineContext.lineSpanAllocation(getSpanContext());
        lineContext.increaseXPositionBy(getLineProgress());
        lineContext.registerLastCommand(this);
    }

    @Override
    public int getLineProgress()
    {
        return getWidth();
    }

    public int getOverallBlockWidth()
    {
        return getContext().getSpacingOperators().getOverallBlockWidth();
    }

    // ---  commands

    void mergeSpacingOperators(HorizontalSpacingOperators operators)
    {
        HorizontalSpacingOperators indexItemOperators = getContext().getSpacingOperators();
        // Folds this command's operators into the given ones without touching this command's size.
        operators.mergeWithOperators(indexItemOperators);
    }

    // ---  Composition

    @Override
    public boolean involveCommandIntoCasting(LineCastingContainer lineCasting, LineCommand nextSibling) throws CommandException
    {
        boolean addCommandIntoCandidates = true;
        // Example: pending A and B followed by sociable C. A, not last, opens a composition and
        // moves in, B joins it, and C closes it as its last member; none of the three becomes a
        // candidate.
        if (isPending())
        {
            if (lineCasting.hasComposition())
            {
                lineCasting.moveToCompoundCommand(this);
                addCommandIntoCandidates = false;
            } else
            {
                // A pending command that is last and not yet in a composition is not moved and
                // stays a candidate.
                if (isCompositionMember() || !lineCasting.isLastCommand(this))
                {
                    lineCasting.createComposition();
                    lineCasting.moveToCompoundCommand(this);
                    addCommandIntoCandidates = false;
                }
            }
            // A pending command that is last closes any open composition with no extra member.
            if (lineCasting.isLastCommand(this))
            {
                lineCasting.finishCompoundCommand(null);
            }
        } else
        {
            if (lineCasting.hasComposition())
            {
                // A sociable command joins the composition as it closes; any other command closes
                // it and stays a separate candidate.
                if (isSociable())
                {
                    lineCasting.finishCompoundCommand(this);
                    addCommandIntoCandidates = false;
                } else
                {
                    lineCasting.finishCompoundCommand(null);
                    addCommandIntoCandidates = true;
                }
            }
        }
        return addCommandIntoCandidates;
    }

    // ---  dimensions

    public void lineMetricsUpdate(LineFormatterContext lineContext)
    {
        S spanContext = getSpanContext();
        lineContext.updateLineMetricsIfNeeded(spanContext.getFontMetrics(), spanContext.getElementHandler());
    }

    public void updateSize()
    {
        int sizeX = computeWidth();
        // Only the width is recomputed; the height already set is kept.
        setSize(sizeX, getSizeY());
    }

    protected int computeWidth()
    {
        return mContext.getSpacingOperators().getOverallBlockWidth();
    }

    public void updateBackgroundSize(boolean firstOnLine, boolean lastOnLine)
    {
    }

    public int getSizeY()
    {
        int ySize;
        // Before a size is set this falls back to computeHeight.
        if (isSizeInitialized())
        {
            ySize = getHeight();
        } else
        {
            ySize = computeHeight();
        }
        return ySize;
    }

    protected int computeHeight()
    {
        return FormatterUtils.getLineHeight(mContext.getSpanContext().getFontMetrics());
    }

    public int getRemainingHorizontalMBP(LineFormatterContext lineContext)
    {
        // Returns 0 when the line context already has this span instance registered; otherwise it
        // returns the full horizontal MBP from the element handler.
        if (lineContext.isLineSpanRegistered(getSpanContext().getSpan(), getSpanContext().getCurrentInstance()))
        {
            return 0;
        } else
        {
            return getSpanContext().getElementHandler().getMBPIn(Orientation.HORIZONTAL);
        }
    }

    public S getSpanContext()
    {
        return getSpanContext(this);
    }

    protected S getSpanContext(AbstractLineContributionCommand<C, S> command)
    {
        return command.getContext().getSpanContext();
    }

    public C getContext()
    {
        return mContext;
    }

    public int getSpacesCount()
    {
        // Defaults for subclasses: with no spaces setWordSpacing does nothing, and while
        // isMergeable is false passContentTo returns false.
        return 0;
    }

    public boolean hasTrailingSpaces()
    {
        return false;
    }

    public boolean hasTrailingSpacesOnly()
    {
        return false;
    }

    public boolean hasMoreThanOneWord()
    {
        return false;
    }

    public boolean isHyphenable()
    {
        return false;
    }

    public boolean isSociable()
    {
        return false;
    }

    public boolean isMergeable()
    {
        return false;
    }

    public boolean isPending()
    {
        return mPending;
    }

    // ---  text accumulation

    /**
     * Checks whether the content of this command can be merged into the given previous command. This requires both commands to be
     * mergeable and of the same formatter based content kind, and is never the case during designer formatting.
     */
    public boolean passContentTo(AbstractLineContributionCommand command, boolean designerFormatting)
    {
        return !designerFormatting && command != null && command.isMergeable() && isMergeable() && command.isFormatterBasedContent() == isFormatterBasedContent();
    }

    // ---  word spacing

    public void setWordSpacing(double wordSpacingValue)
    {
        // With no spaces the call is ignored, so mWordSpacing stays null and the view gets no word
        // spacing. Otherwise the value is stored as an MPT UnitValue, widens the operators' spaces
        // and refreshes the width.
        if (getSpacesCount() > 0)
        {
            mWordSpacing = UnitValue.valueOf(wordSpacingValue, UnitValue.Unit.MPT);
            getContext().getSpacingOperators().setExtendedSpaceWidth(wordSpacingValue);
            updateSize();
        }
    }

    // ---  positions

    public LineFormatPosition getFormatPositions()
    {
        return getSpanContext().getFormatPosition();
    }

    // ---  view

    public abstract void remove(LineExecutionContext executionContext, ViewFactory viewFactory);

    public boolean isExpired()
    {
        return mExpired;
    }

    public void setExpired()
    {
        // Set by CommandUtil.mergeContentCommands on commands whose content passed to an earlier
        // one; nothing shown clears it.
        mExpired = true;
    }

    public boolean isFormatterBasedContent()
    {
        return mIsFormatterBasedContent;
    }

    public void setIsFormatterBasedContent(boolean isFormatterBasedContent)
    {
        mIsFormatterBasedContent = isFormatterBasedContent;
    }


    // ---  context aware

    private void enableDeferredFormattingFlagIfNeeded(LineExecutionContext executionContext)
    {
        if (isDeferredFormattingNeeded())
        {
            // The request names this command via getLocalizedName.
            executionContext.getLineCommand().setDeferredFormattingRequest(getLocalizedName());
        }
    }

    protected boolean isDeferredFormattingNeeded()
    {
        return false;
    }

    // ---  Composition

    public boolean isCompositionMember()
    {
        return mCompositionId != null;
    }

    public CompositionContainer getCompositionContainer()
    {
        return mCompositionId;
    }

    public void setCompositionContainer(CompositionContainer compositionId)
    {
        mCompositionId = compositionId;
    }

    @Override
    public void register(CommandCollection target)
    {
        // Registers only this command in the target collection.
        target.add(this);
    }

}
