/*
 * Splits a composition of line contribution commands at a line break, sending each command, or a
 * fragment of it, either to the current line or to the next one. The constructor captures the
 * container's combined text, its live command list and its soft-hyphen flag, then picks one of two
 * strategies. Text-only hyphenation runs the inherited input evaluation over the joined text of
 * the text commands and maps the hyphenation result back onto individual commands. Mixed-command
 * hyphenation places whole commands by width and hyphenates only the first one that does not fit.
 * Placed commands are removed from the shared list, so what remains at the end is what moves to
 * the next line.
 */
package de.dorrevia.mtext.tonic.format.line.appender;

import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineContributionCommand;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.HyphenCommand;
import de.dorrevia.mtext.tonic.format.command.line.TextCommand;
import de.dorrevia.mtext.tonic.format.command.line.UnwrappedSpanCompoundCommand;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationResult;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.proptypes.CharIndices;

public class CompositionHyphenationHandler extends HyphenationHandler
{
    /**
     * The container's own list, not a copy; removing a placed command here also removes it from
     * the container.
     */
    private final CommandList<AbstractLineContributionCommand> mCommands;
    private final String mTextForHyphenation;
    private final boolean mIsCurrentLineEmpty;
    private final HyphenationStrategy mStrategy;
    /**
     * Set only while processHyphenationResult handles the text command being split; getDataElement
     * and getCommandSpanItemId read it during that window.
     */
    private TextCommand mProcessingCommand;
    private boolean mContainRenderedSoftHyphen = false;

    public CompositionHyphenationHandler( CompositionContainer container, CommandAllocationContext allocationContext,
            CharIndices hyphens, boolean isCurrentLineEmpty )
    {
        super( container.getSpanContext(), allocationContext, hyphens );

        mIsCurrentLineEmpty = isCurrentLineEmpty;
        mTextForHyphenation = container.getTextContent();
        mCommands = container.getCommands();
        mContainRenderedSoftHyphen = container.isContainRenderedSoftHyphen();

        // Chosen once, from the commands present at construction; it has to come after
        // mContainRenderedSoftHyphen is set because recognizeStrategy reads that flag.
        mStrategy = recognizeStrategy();
    }

    public static HyphenationHandler createHyphenationHandler( CompositionContainer container,
            CommandAllocationContext allocationContext, boolean isCurrentLineEmpty )
    {
        return new CompositionHyphenationHandler( container, allocationContext, null, isCurrentLineEmpty );
    }

    public static HyphenationHandler createHyphenationHandler( CompositionContainer container,
            CommandAllocationContext allocationContext, CharIndices hyphens, boolean isCurrentLineEmpty )
    {
        return new CompositionHyphenationHandler( container, allocationContext, hyphens, isCurrentLineEmpty );
    }

    interface HyphenationStrategy
    {
        boolean processHyphenation( int availableSpace );
    }

    /**
     * Feeds text commands into one InputContainer in list order, stops at the first one whose
     * evaluation fails or asks to skip the rest, then runs hyphenation on the gathered input.
     */
    class TextOnlyHyphenation implements HyphenationStrategy
    {
        @Override
        public boolean processHyphenation( int availableSpace )
        {
            InputContainer input = new InputContainer( availableSpace );
            for ( Object element : mCommands )
            {
                AbstractLineContributionCommand command = (AbstractLineContributionCommand)element;
                boolean isSuccessful = true;
                if ( command instanceof TextCommand )
                {
                    input.setCurrentTextItem( ((TextCommand)command).getText() );
                    input.setSpanContext( command.getSpanContext() );
                    // Only the first word joiner position found is kept; once the input holds a
                    // non-negative value, later text commands cannot overwrite it.
                    if ( ((TextCommand)command).getWordJoinerPosition() > -1 && input.getWordJoinerPosition() < 0 )
                    {
                        input.setWordJoinerPosition( ((TextCommand)command).getWordJoinerPosition() );
                    }
                    isSuccessful = evaluateInputCommand( input );
                    if ( isSuccessful && !input.isSkipNextCompositionItems() )
                    {
                        continue;
                    }
                }
                else if ( command instanceof HyphenCommand )
                {
                    // Hyphen command widths are subtracted only while space remains, and the walk
                    // goes on to the next command.
                    if ( input.getAvailableSpace() > 0 )
                    {
                        input.decrementAvailableSpace( command.getWidth() );
                    }
                    continue;
                }
                else if ( command instanceof UnwrappedSpanCompoundCommand )
                {
                    // When hyphenation is allowed, the span's first word is appended to the input
                    // text; if the span continues wrapping and the max break index is not before
                    // the current text end, the break is first held before the current position.
                    // In either case the walk then stops.
                    if ( input.isHyphenationAllowed() )
                    {
                        UnwrappedSpanCompoundCommand unw = (UnwrappedSpanCompoundCommand)command;
                        if ( unw.isWrapContinue() && input.getMaxBreakIndex() >= input.getText().length() )
                        {
                            input.ensureMaxBreakBeforeCurrentPosition();
                        }
                        input.appendText( unw.getFirstWord() );
                    }
                }
                else
                {
                    continue;
                }
                // Reached after a failed or skip-requesting text command or after an unwrapped
                // span; no further commands are evaluated.
                break;
            }
            processHyphenationInput( input );
            // Leftovers stay in the list only when this composition placed nothing on the current
            // line and that line was already empty; otherwise the remaining commands are queued
            // for the next line.
            if ( !(isCurrentLineCommandEmpty() && mIsCurrentLineEmpty) )
            {
                moveUnprocessedCommandsToNextLine();
                if ( mContainRenderedSoftHyphen )
                {
                    CompositionContainer newCompositionContainer = new CompositionContainer();
                    for ( AbstractLineContributionCommand command : mCommands )
                    {
                        newCompositionContainer.add( command );
                    }
                }
            }
            // Succeeds only if at least one command or fragment landed on the current line.
            return !isCurrentLineCommandEmpty();
        }
    }

    /**
     * Places whole commands while each one is strictly narrower than the space left; the first one
     * that is not gets hyphenated only if nothing has been placed yet, otherwise it is left for
     * the next line.
     */
    class MixedCommandsHyphenation implements HyphenationStrategy
    {
        @Override
        public boolean processHyphenation( int availableSpace )
        {
            int currentAvailableSpace = availableSpace;
            // E.g. with space 100 and widths 30, 50 and 40: 30 fits and leaves 70, 50 fits and
            // leaves 20, and 40 does not fit; because the current line already holds commands, the
            // 40 is not split.
            for ( int i = 0; i < mCommands.size(); i++ )
            {
                final AbstractLineContributionCommand compositionElement = mCommands.get( i );
                final int commandSize = compositionElement.getWidth();
                if ( commandSize < currentAvailableSpace )
                {
                    moveCommandToCurrentLine( compositionElement );
                    currentAvailableSpace -= commandSize;
                    // Removing the placed command shifts the list left, so the index steps back to
                    // read the new element at the same position.
                    i--;
                }
                else
                {
                    // The part instance path is pushed so that the hyphenation check and the split
                    // run for this command's instance, and the finally block pops it even if
                    // either one throws.
                    if ( mCurrentLineCommands == null )
                    {
                        ContextRegistry.getInstance().push( PartInstancePath.class,
                                new PartInstancePath( compositionElement.getSpanContext().getCurrentInstance() ) );
                        try
                        {
                            if ( isHyphenationEnabledForContent( compositionElement.getSpanContext().getSpan() ) )
                            {
                                splitExceedingElement( compositionElement, currentAvailableSpace );
                            }
                        }
                        finally
                        {
                            ContextRegistry.getInstance().pop( PartInstancePath.class );
                        }
                    }
                    break;
                }
            }

            // Unplaced commands move only when something landed on the current line; otherwise
            // they stay in the list.
            if ( !isCurrentLineCommandEmpty() )
            {
                moveUnprocessedCommandsToNextLine();
            }
            return !isCurrentLineCommandEmpty();
        }

    }

    /**
     * Rendered soft hyphens combined with known hyphen positions force text-only handling.
     * Otherwise any command that is neither text nor an unwrapped span selects the mixed strategy,
     * and a list holding only those two kinds, or none, stays text-only.
     */
    private HyphenationStrategy recognizeStrategy()
    {
        if ( mContainRenderedSoftHyphen && hasHyphens() )
        {
            return new TextOnlyHyphenation();
        }
        for ( AbstractLineContributionCommand command : mCommands )
        {
            if ( !(command instanceof TextCommand) && !(command instanceof UnwrappedSpanCompoundCommand) )
            {
                return new MixedCommandsHyphenation();
            }
        }
        return new TextOnlyHyphenation();
    }

    @Override
    public boolean processHyphenation( int availableSpace )
    {
        return mStrategy.processHyphenation( availableSpace );
    }

    /**
     * Does nothing for compositions; invisible characters are passed per command, via
     * getInvisibleChars, when the fragments are created.
     */
    @Override
    protected void initInvisibleChars( InputContainer input )
    {}

    /**
     * Process the hyphenation result to split the current text element
     */
    @Override
    protected boolean processHyphenationResult( HyphenationResult hyphenationResult, InputContainer input )
    {
        if ( hyphenationResult.isValidHyphenation() )
        {
            String preBreakText = hyphenationResult.getPreBreak();
            // Counts the pre-break length down by each text command's length to find the command
            // that holds the break; non-text commands met before it are moved to the current line
            // whole.
            int currentLineRemainingLength = preBreakText.length();
            for ( int i = 0; i < mCommands.size(); i++ )
            {
                final AbstractLineContributionCommand command = mCommands.get( i );
                if ( command instanceof TextCommand )
                {
                    mProcessingCommand = (TextCommand)command;
                    try
                    {
                        final CharSequence commandText = ((TextCommand)command).getText();
                        currentLineRemainingLength -= commandText.length();
                        // E.g. pre-break "abcde" over the texts "ab" and "cdefg": after "ab" the
                        // count is 3, so "ab" moves whole and preBreakText becomes "cde"; after
                        // "cdefg" the count is -2, so that command is split. A count of exactly 0
                        // also takes the split branch, with an empty post-break part.
                        if ( currentLineRemainingLength > 0 )
                        {
                            moveCommandToCurrentLine( command );
                            preBreakText = preBreakText.substring( commandText.length() );
                            i--;
                            continue;
                        }
                        else
                        {
                            final SpanOffsetContext spanContext = command.getSpanContext();
                            int exceedingCommandOffset = spanContext.getSpanOffset();
                            // The amount of pre-break text consumed by earlier commands, which is
                            // where this command starts in the combined text; in the example
                            // above, 5 - 3 = 2.
                            int initialIndex = hyphenationResult.getPreBreak().length() - preBreakText.length();
                            int wordJoinerPosition = mProcessingCommand.getWordJoinerPosition();
                            // -1 means no word joiner, so only a set position is shifted by the
                            // command's start.
                            if ( wordJoinerPosition > -1 ) wordJoinerPosition += initialIndex;
                            addCurrentLineCommand( preBreakText, initialIndex, exceedingCommandOffset,
                                    hyphenationResult.isHyphenNeeded(), spanContext, wordJoinerPosition,
                                    mProcessingCommand.getInvisibleChars() );

                            // Hyphen positions up to one character past the pre-break part each
                            // advance the source offset at which the next-line fragment starts.
                            final CharIndices hyphensUntilNextLineContent = loadWordHyphensInRange( 0,
                                    preBreakText.length() + 1 );
                            final int nextLineCmdOffset = exceedingCommandOffset + preBreakText.length()
                                    + hyphensUntilNextLineContent.size();

                            String postBreakText = hyphenationResult.getPostBreak();
                            // The composition's post-break text is cut to this command's leftover,
                            // whose length is the negated count; in the example, abs(-2) = 2 gives
                            // "fg". A count of 0 yields an empty string, so no next-line fragment
                            // is added.
                            postBreakText = postBreakText.substring( 0, Math.abs( currentLineRemainingLength ) );
                            if ( Utils.isNotEmpty( postBreakText ) )
                            {
                                addNextLineCommand( postBreakText,
                                        preBreakText.length() + hyphensUntilNextLineContent.size(), nextLineCmdOffset,
                                        hyphensUntilNextLineContent.size(), spanContext,
                                        mProcessingCommand.getWordJoinerPosition(),
                                        mProcessingCommand.getInvisibleChars() );
                            }
                            // The split command is replaced by its fragments; later commands stay
                            // in mCommands for the caller to move on.
                            mCommands.remove( command );
                        }
                    }
                    finally
                    {
                        mProcessingCommand = null;
                    }
                    // At most one text command is split per result.
                    break;
                }
                else
                {
                    // Non-text commands before the split are moved whole, and the index steps back
                    // because of the removal.
                    moveCommandToCurrentLine( command );
                    i--;
                }
            }
        }
        return hyphenationResult.isValidHyphenation();
    }

    /**
     * Same width walk as the mixed strategy, but an exceeding element is passed to
     * splitExceedingElement even when the current line already holds commands, and leftovers are
     * always queued for the next line.
     */
    @Override
    public void splitRoughlyLongWord( int availableSpace )
    {
        int currentAvailableSpace = availableSpace;
        for ( int i = 0; i < mCommands.size(); i++ )
        {
            final AbstractLineContributionCommand compositionElement = mCommands.get( i );
            final int commandSize = compositionElement.getWidth();
            if ( commandSize < currentAvailableSpace )
            {
                moveCommandToCurrentLine( compositionElement );
                currentAvailableSpace -= commandSize;
                i--;
            }
            else
            {
                splitExceedingElement( compositionElement, currentAvailableSpace );
                break;
            }
        }
        moveUnprocessedCommandsToNextLine();
    }

    private void moveCommandToCurrentLine( final AbstractLineContributionCommand compositionElement )
    {
        addCurrentLineCommand( compositionElement );
        mCommands.remove( compositionElement );
    }

    private void moveUnprocessedCommandsToNextLine()
    {
        if ( !mCommands.isEmpty() )
        {
            final CommandList<AbstractLineContributionCommand> nextLineCommands = getNextLineCommands();
            // With rendered soft hyphens, a hyphen command at the head of the leftovers is dropped
            // when the next line has no commands yet, so the next line does not open with it.
            if ( mContainRenderedSoftHyphen && (nextLineCommands == null || nextLineCommands.isEmpty()) )
            {
                AbstractLineContributionCommand firstCommandToMove = mCommands.get( 0 );
                if ( firstCommandToMove instanceof HyphenCommand )
                {
                    mCommands.remove( firstCommandToMove );
                }
            }
            // Commands are queued for the next line but not removed from mCommands.
            for ( AbstractLineContributionCommand compositionElement : mCommands )
            {
                addNextLineCommand( compositionElement );
            }
        }
    }

    private void splitExceedingElement( AbstractLineContributionCommand compositionElement, int availableSpace )
    {
        if ( mCurrentLineCommands != null )
        {
            final AbstractLineContributionCommand lastElement = Utils.getLastElementFrom( mCurrentLineCommands );
            if ( lastElement instanceof HyphenCommand )
            { // last command already single hyphen
                return;
            }
        }
        // Only text commands are split; any other exceeding command stays in mCommands untouched.
        if ( compositionElement instanceof TextCommand )
        {
            final HyphenationHandler hyphenation = TextHyphenationHandler.createHyphenationHandler(
                    (TextCommand)compositionElement, mAllocationContext );
            executeHyphenation( compositionElement, availableSpace, hyphenation );
        }
    }

    private void executeHyphenation( AbstractLineContributionCommand compositionElement, int availableSpace,
            HyphenationHandler hyphenation )
    {
        // A rough split is tried only when regular hyphenation placed nothing and the line was
        // empty before this composition.
        final boolean isHyphenationUsed = hyphenation.processHyphenation( availableSpace );
        if ( !isHyphenationUsed && mIsCurrentLineEmpty )
        {
            hyphenation.splitRoughlyLongWord( availableSpace );
        }
        final CommandList<AbstractLineContributionCommand> offeredCurrentLineCommand = hyphenation.getCurrentLineCommands();
        // Without a current-line part nothing is taken over, and compositionElement stays in
        // mCommands.
        if ( offeredCurrentLineCommand == null ) return;
        for ( AbstractLineContributionCommand command : offeredCurrentLineCommand )
        {
            addCurrentLineCommand( command );
        }
        final CommandList<AbstractLineContributionCommand> nextLineCommand = hyphenation.getNextLineCommands();
        if ( nextLineCommand != null )
        {
            for ( AbstractLineContributionCommand command : nextLineCommand )
            {
                // Each next-line fragment is taken out of mCommands before being queued, so
                // moveUnprocessedCommandsToNextLine does not queue it a second time.
                mCommands.remove( command );
                addNextLineCommand( command );
            }
        }
        mCommands.remove( compositionElement );
    }

    @Override
    protected String getTextForHyphenation()
    {
        return mTextForHyphenation;
    }

    private boolean isCurrentLineCommandEmpty()
    {
        return Utils.isEmpty( mCurrentLineCommands );
    }

    @Override
    protected Data getDataElement()
    {
        if ( mProcessingCommand != null )
        {
            return mProcessingCommand.getDataElement();
        }
        return null;
    }

    @Override
    protected int getCommandSpanItemId()
    {
        return mProcessingCommand.getSpanItemId();
    }

    @Override
    protected SpanOffsetContext getGeneralSpanContext()
    {
        // Uses whichever command is currently first in the shared list, and that changes as
        // commands are placed and removed.
        return mCommands.getFirst().getSpanContext();
    }

}
