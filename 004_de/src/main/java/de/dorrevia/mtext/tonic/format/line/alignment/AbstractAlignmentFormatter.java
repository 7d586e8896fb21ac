package de.dorrevia.mtext.tonic.format.line.alignment;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpacingResolution;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineContributionCommand;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.TextCommand;
import de.dorrevia.mtext.tonic.format.command.line.TrailingSpacesCommand;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.dimension.SpacingProviderImpl;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;

/**
 * Keeps the previous span context and its space-after between calls. getMBRPositionIncrement and
 * setLastSpanContext must therefore run in line order.
 */
public abstract class AbstractAlignmentFormatter implements AlignmentFormatter
{
    /** the current line context */
    protected final LineFormatterContext mLineContext;
    private SpanOffsetContext mLastSpanContext;
    private Spacing mSpaceAfterPrevious;

    protected AbstractAlignmentFormatter(LineFormatterContext lineContext)
    {
        mLineContext = lineContext;
    }

    /**
     * Handles a potential trailing spaces splitting.
     *
     * @param commands the line commands to process for handling of trailing spaces
     * @param isLineEnd a flag to indicate if the current alignment formatting is done for a regular line end or an
     *        automatic line break by exceeding the line width
     *
     * @return null if no splitting is done or the inserted {@link TrailingSpacesCommand} instance
     */
    protected TrailingSpacesCommand handleTrailingSpaces(CommandList<AbstractLineContributionCommand> commands,
            boolean isLineEnd)
    {
        TrailingSpacesCommand trailingSpaces = null;
        
        int lastIndexInLine = getLastVisibleContentIndex(commands);
        // Only a regular line end splits off spaces. The index is -1 for an empty line or one
        // holding only trailing-space commands.
        if(isLineEnd && lastIndexInLine >= 0)
        {
            AbstractLineContributionCommand lastCommand = commands.get(lastIndexInLine);
            if(lastCommand.hasTrailingSpaces() && lastCommand instanceof TextCommand)
            {
                TextCommand affectedCommand = ((TextCommand)lastCommand);
                // The length must be read before popTrailingSpaces shortens the text.
                int originalLength = affectedCommand.getText().length();
                String spaces = affectedCommand.popTrailingSpaces();
                trailingSpaces = CommandFactory.createTrailingSpacesCommandFrom(spaces, affectedCommand,
                        originalLength);
                // Appended after the last content command, so later calls to
                // getLastVisibleContentIndex skip it.
                commands.add(trailingSpaces);
                // A text command that reports itself expired after the spaces are removed is taken
                // out of the line.
                if(lastCommand.isExpired())
                    commands.remove(lastCommand);
            }
        }
        return trailingSpaces;
    }

    protected void setPositionPoint(AbstractLineContributionCommand command, int xPosition)
    {
        int yPosition = getYPosition(command);
        // Vertical border padding is added on top of the baseline-based offset.
        yPosition += command.getSpanContext().getElementHandler().getVerticalBorderPadding(false);

        command.setPosition(xPosition, yPosition);
    }

    private int getYPosition(AbstractLineContributionCommand command)
    {
        int yPosition;
        FontMetricsContainer commandMetrics = command.getSpanContext().getFontMetrics();
        int lineHeightDelta = mLineContext.getLineHeight() - commandMetrics.getLineHeight();
        if(lineHeightDelta == 0)
        {
            // the same lineheight as all commands in line
            yPosition = commandMetrics.getPositionCorrection();
            // The height is reduced by the same amount the command moves, so its lower edge stays
            // in place.
            if(yPosition != 0)
                // correct height if necessary
                command.setSize(command.getWidth(), command.getHeight() - yPosition);
        }
        else
        {
            FontMetricsContainer maxFontMetrics = mLineContext.getMaxFontMetrics();
            if(command.isCenterVertically())
                // center the command based on the baseline difference to the largest font
                yPosition = (maxFontMetrics.getBaseLine() - commandMetrics.getBaseLine()) / 2;
            else
                yPosition = maxFontMetrics.getBaseLine() - commandMetrics.getBaseLine();
        }

        // add line top margin
        yPosition += mLineContext.getMaxTopMargin();
        return yPosition;
    }

    /**
     * Returns -1 if the list is empty or holds only trailing-space commands.
     */
    protected int getLastVisibleContentIndex(CommandList<AbstractLineContributionCommand> commands)
    {
        int lastIndex = -1;
        for(int i=commands.size()-1; i>=0; i--)
        {
            AbstractLineContributionCommand command = (AbstractLineContributionCommand)commands.get(i);
            if(!(command instanceof TrailingSpacesCommand))
            {
                lastIndex = i;
                break;
            }
        }
        return lastIndex;
    }


    /**
     * Determines if the given span is equal to the last stored span context object.
     *
     * @param span the span to test
     * @param instance the part instance to test
     *
     * @return TRUE if both items point to the same span context object
     */
    private boolean isLastSpanEqualTo(Span span, AbstractPartInstance<?> instance)
    {
        // The span is compared with equals, but the instance by identity.
        if(mLastSpanContext == null || !span.equals(mLastSpanContext.getSpan())
                || instance != mLastSpanContext.getCurrentInstance())
            return false;
        return true;
    }

    /**
     * Determines the position increment for the current span's content based on the MBP-In of the span, the MBP-Out of
     * the last span and an optional spacing condition between both spans.
     *
     * @return the increment value to add to the current x position
     */
    protected int getMBRPositionIncrement(SpanOffsetContext spanContext)
    {
        int positionIncrement = 0;

        Span span = spanContext.getSpan();
        // Margins and spacing apply only where the content moves to another span or instance.
        // Within the same span the increment is 0.
        if(!isLastSpanEqualTo(span, spanContext.getCurrentInstance()))
        {
            // Adds the current span's left-side value, then the previous span's right-side value.
            positionIncrement += spanContext.getElementHandler().getMBPIn(Orientation.LEFT);
            if(mLastSpanContext != null)
            {
                positionIncrement += mLastSpanContext.getElementHandler().getMBPIn(Orientation.RIGHT);

                SpanStyle style = span.getStyle();

                // determine values in mpt
                Spacing spaceBefore = style.getSpaceBefore();
                // Missing spacings count as 0. Resolutions are only looked up when at least one
                // spacing is nonzero.
                int before = spaceBefore == null ? 0 : spaceBefore.getDistance().getMpt();
                int afterPrevious = mSpaceAfterPrevious == null ? 0 : mSpaceAfterPrevious.getDistance().getMpt();
                if(before != 0 || afterPrevious != 0)
                {
                    // determine resolutions
                    SpacingResolution beforeResolution = Spacing.getResolution(spaceBefore);
                    SpacingResolution afterPreviousResolution = Spacing.getResolution(mSpaceAfterPrevious);

                    // resolve priority
                    positionIncrement += SpacingProviderImpl.resolveSpacingContract(afterPrevious, before,
                            afterPreviousResolution, beforeResolution);
                }
            }
        }
        return positionIncrement;
    }

    protected void setLastSpanContext(SpanOffsetContext lastSpanContext)
    {
        mLastSpanContext = lastSpanContext;
        // Space-after is read at the moment the context is set. The context must not be null.
        mSpaceAfterPrevious = lastSpanContext.getSpan().getStyle().getSpaceAfter();
    }
}
