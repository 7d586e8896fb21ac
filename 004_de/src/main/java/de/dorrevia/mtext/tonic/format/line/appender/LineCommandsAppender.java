package de.dorrevia.mtext.tonic.format.line.appender;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PropertiesFactory;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineContributionCommand;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.LineCommand;
import de.dorrevia.mtext.tonic.format.command.line.TabCommand;
import de.dorrevia.mtext.tonic.format.command.line.TextCommand;
import de.dorrevia.mtext.tonic.format.command.line.UnwrappedSpanCompoundCommand;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.exception.CommandLoadException;

/**
 * Appends line commands to successively create the line while also taking
 * into account line width (wrapping lines, hyphenation, optimizing).
 *
 */
public class LineCommandsAppender
{
    private final CommandAllocationContext mAllocationContext;
    private final LineFormatterContext mLineContext;

    private CommandList.LineCommandCollection mCurrentLine;

    private AbstractLineContributionCommand mExceedingContent;

    /**
     * Set once the line is finished and never cleared in this class, so later includeLineCommands
     * calls return without work.
     */
    private boolean mIsLineFinished;

    public LineCommandsAppender(CommandAllocationContext allocationContext)
    {
        mAllocationContext = allocationContext;
        mLineContext = mAllocationContext.getLineContext();
        // The current line collection is taken once here and used for the appender's whole life.
        mCurrentLine = mLineContext.getCurrentLineCommands();
    }

    /**
     * Appends as many commands as possible to the current line. After
     * the return, the pending commands list will contain all commands
     * that did not fit any more.
     *
     * @param pendingCommands
     */
    public void includeLineCommands(CommandList<LineCommand> pendingCommands, String defferedFor)
            throws CommandLoadException
    {
        if (mIsLineFinished) return;

        boolean deferredFormatting = mAllocationContext.isDferredFormatting();

        // A new container per call, so candidates, composition and flags start empty.
        LineCastingContainer lineCasting = new LineCastingContainer(this, pendingCommands);

        // for all commands that are still pending and contribute to the line...
        for (int index = 0; index < pendingCommands.size(); )
        {
            // The index is advanced in the body. After any removal it returns to 0, because
            // removals shift positions and members may have been reinserted at the front.
            LineCommand command = pendingCommands.get(index);

            // check if any lookahead command is required...
            LineCommand lookaheadSibling = (index + 1 < pendingCommands.size()? pendingCommands.get(index + 1) : null);
            // The lookahead is null for the last pending command.
            prepareLineCandidate(lineCasting, command, lookaheadSibling);

            // process input commands into the line (this will also increase xPosition
            // within the line context
            processLineCandidates(lineCasting, deferredFormatting, mLineContext, defferedFor);

            // if the line is finished...
            if (lineCasting.isFinished()) break;

            // if a command was removed from the pending command list...
            if (lineCasting.isPendingCommandRemoved())
            {
                // ... restart from the beginning of the pending list
                index = 0;
            }
            else
            {
                // ...continue with the next command
                index++;
            }

            // ... and clear the modification flag
            lineCasting.clearIsPendingCommandRemoved();
        }

        // Runs whether the loop stopped on a finished line or ran out of commands.
        finishLastTab();
    }

    /**
     * Processes the input command. The container will hold all read data for further processing
     * afterwards (i.e. in processLineCandidates method).
     *
     * @param lineCasting
     * @param command
     * @param nextSibling
     * @throws CommandLoadException
     */
    private void prepareLineCandidate(LineCastingContainer lineCasting, LineCommand command,
                                      LineCommand nextSibling)
        throws CommandLoadException
    {
        try
        {
            // Only commands accepted here become candidates; the rest are handled inside the
            // casting call itself.
            if (command.involveCommandIntoCasting(lineCasting, nextSibling))
            {
                // ...and add it as line input to allow lookahead optimizations
                lineCasting.addLineCandidate(command);
            }
        }
        catch (CommandException ce)
        {
            // Wraps the failure together with the command that caused it.
            throw new CommandLoadException(command, "Command line casting failed for " + command, ce);
        }
    }

    /**
     * This method processes line commands (accumulated in the internal line input list by
     * commands being casted to the line casting container) and cast them to the current line
     * of the line context.
     * <p>
     * All commands within the line input list will be cleared after calling this method.
     * <p>
     *
     * @param lineCasting container for current line level commands casting data.
     * @param lineContext
     * @param deferredFormatting
     * @throws de.dorrevia.mtext.tonic.format.exception.CommandLoadException
     */
    private void processLineCandidates(LineCastingContainer lineCasting,
                                       boolean deferredFormatting, LineFormatterContext lineContext, String deferredFor)
            throws CommandLoadException
    {
        CommandList<LineCommand> lineCandidates = lineCasting.getLineCandidates();
        // Stops at the first candidate that exceeds the line. That candidate and all later ones
        // are never removed from pending, so they carry over to the next line.
        for (int i = 0; (i < lineCandidates.size()) && !lineCasting.isLineWidthExceeded(); i++)
        {
            LineCommand candidate = lineCandidates.get(i);

            // evaluate line allocation (custom processing of commands that require
            // allocation information of succeeding commands, optimizations, wrapping)
            candidate.evaluateLineAllocation(lineCasting, deferredFormatting, lineContext, deferredFor);

            // if line width is not yet exceeded, we can try to remove the
            // candidate from the pending list (so that the next lines' pending
            // list will not contain any candidates that have already been casted into
            // the line
            lineCasting.removePendingCommandIfPossible(candidate);
        }

        // check if the line is finished or its width is exceeded
        if (lineCasting.isFinished())
        {
            // handle exceeding content (handle line result for outside lines formatting phase)
            resolveExceedingContent(lineCasting);

            // mark that this line is followed by a next line
            mLineContext.setFollowedByNextLine(true);
            // Set after resolveExceedingContent, which checks isFollowedByNextLine; setting it
            // before would skip resolving.
            mIsLineFinished = true;
        }

        // after the whole commands list has been processed clear
        // the processed input list so that the list may then be filled
        // by the next "cycle" again.
        lineCandidates.clear();
    }

    boolean fitsWithoutTrailingSpaces(AbstractLineContributionCommand contentCommand)
    {
        if (contentCommand.hasTrailingSpaces() && (contentCommand instanceof TextCommand))
        {
            // Only text with trailing spaces is tried. For example, block width 1200 plus
            // remaining MBP 300 needs 1500, so this fits when at least 1500 is available.
            int blockWidth = contentCommand.getContext().getSpacingOperators().getBlockWidth();
            int requiredSize = blockWidth + contentCommand.getRemainingHorizontalMBP(mLineContext);
            if (requiredSize <= mLineContext.getAvailableSpaceHorizontal())
            {
                // A true result means the text and its spaces were already added to the line.
                return addIntoLineWithDividedTrailingSpaces((TextCommand)contentCommand);
            }
        }
        return false;
    }

    private void resolveExceedingContent(LineCastingContainer lineCasting)
    {
        // Runs only for a width overflow on a line not yet marked as followed by a next line.
        if (lineCasting.isLineWidthExceeded() && !mLineContext.isFollowedByNextLine())
        {
            // Composition members are taken out of the line and pending before the handler is
            // built from the exceeding content.
            prepareLineForHyphenation(lineCasting);

            // create the hyphenation handler based on the exceeding content provided
            HyphenationHandler hyphenation = createHyphenationHandler();
            // No handler exists for content that is neither a composition member, text nor an
            // unwrapped span; only an exceeding tab is handled then.
            if (hyphenation == null)
            {
                resolveExceedingTabIfPresent(lineCasting);
                return;
            }

            // the hyphenation handlers work with the available space, so the remaining
            // MBP must be cut from it
            int availableSpace = mLineContext.getAvailableSpaceHorizontal();
            // For example, 5000 available minus a remaining MBP of 400 leaves 4600 for the
            // handler.
            availableSpace -= mExceedingContent.getRemainingHorizontalMBP(mLineContext);

            // if the content that exceeds a whole line (or at least the available line space)
            boolean shouldTruncateLine = mLineContext.shouldTruncateLine(mExceedingContent);
            if (shouldTruncateLine)
            {
                // here, the word is too long and must be cut...
                if (hyphenation instanceof UnwrappedSpanHyphenationHandler)
                {
                    // ... cut the word but add it into the same line again
                    hyphenation.splitRoughlyLongWord(availableSpace);
                    // The split span stays in this line and leaves pending; mExceedingContent
                    // stays set.
                    addLineCommandWithPostAllocation(mExceedingContent);
                    lineCasting.getPending().remove(mExceedingContent);
                }
                else
                {
                    // ... cut the word
                    hyphenation.splitRoughlyLongWord(availableSpace);
                    // Only the current-line part is added here; pending is not changed in this
                    // branch.
                    CommandList<AbstractLineContributionCommand> currentLineCommands = hyphenation.getCurrentLineCommands();

                    // if we have any result ...
                    if (currentLineCommands != null)
                    {
                        // ... flush the prepared commands...
                        for (AbstractLineContributionCommand command : currentLineCommands)
                            addLineCommandWithPostAllocation(command);
                    }
                }
            }
            // if splitting a word in two parts is not required...
            else
            {
                // unwrapped spans are not hyphenated here -> only an exceeding tab is resolved
                if (hyphenation instanceof UnwrappedSpanHyphenationHandler)
                {
                    resolveExceedingTabIfPresent(lineCasting);
                    return;
                }

                // if the current line is empty (i.e. this is the first command
                // that exceeds the line) and we could not use hyphenation
                // to resolve the suboptimal line width for the first word...
                boolean isHyphenationUsed = hyphenation.processHyphenation(availableSpace);
                // A rough split is forced only when the line is empty. Otherwise the word moves to
                // the next line as a whole.
                if (!isHyphenationUsed)
                {
                    // -> cut the word (as there is no other chance to be able to do a cut there later on (within
                    // this line), it is done immediately
                    if (mCurrentLine.isEmpty())
                    {
                        hyphenation.splitRoughlyLongWord(availableSpace);
                    }
                }

                // flush and apply all commands that have been prepared for the current line
                // in the hyphenationHandler
                CommandList<AbstractLineContributionCommand> currentLineCommands = hyphenation.getCurrentLineCommands();
                if (currentLineCommands != null)
                {
                    for (AbstractLineContributionCommand command : currentLineCommands)
                        addLineCommandWithPostAllocation(command);
                }

                // apply all commands prepared for the next line (if the current line does not fit
                // to the line
                CommandList<AbstractLineContributionCommand> nextLineCommands = hyphenation.getNextLineCommands();
                if (nextLineCommands != null)
                {
                    // if there are next line commands, we process them in the next line again -> replace the current
                    // longword by its parts.
                    lineCasting.getPending().remove(mExceedingContent);
                    // The parts go to the front of pending in order, so the next line starts with
                    // them.
                    lineCasting.getPending().addCommands(0, nextLineCommands);
                    // Cleared because the original command has been replaced by its parts.
                    mExceedingContent = null;
                }
            }
        }
    }

    private HyphenationHandler createHyphenationHandler()
    {
        // Checked first, so a text that belongs to a composition uses the composition handler.
        if (mExceedingContent.isCompositionMember())
        {
            CompositionContainer container = mExceedingContent.getCompositionContainer();
            return CompositionHyphenationHandler.createHyphenationHandler(container, mAllocationContext,
                    container.getHyphens(), mCurrentLine.isEmpty());
        }
        else if (mExceedingContent instanceof TextCommand)
            return TextHyphenationHandler.createHyphenationHandler((TextCommand)mExceedingContent, mAllocationContext);
        else if (mExceedingContent instanceof UnwrappedSpanCompoundCommand)
            return UnwrappedSpanHyphenationHandler.createHyphenationHandler((UnwrappedSpanCompoundCommand)mExceedingContent,
                mAllocationContext);
        return null;
    }

    private void prepareLineForHyphenation(LineCastingContainer lineCasting)
    {
        // A member already in the line is removed and x moves back by its width; a width of 800
        // moves x back by 800. Every member also leaves pending.
        if (mExceedingContent.isCompositionMember())
        {
            CompositionContainer container = mExceedingContent.getCompositionContainer();

            CommandList<AbstractLineContributionCommand> commands = container.getCommands();
            CommandList.LineCommandCollection currentLineCommands = mLineContext.getCurrentLineCommands();
            for(AbstractLineContributionCommand command : commands)
            {
                boolean isCommandContained = currentLineCommands.contains(command);

                // if the command is already in the current line
                if (isCommandContained)
                {
                    // ...remove it from the current line commands
                    currentLineCommands.remove(command);
                    int xSize = command.getWidth();
                    mLineContext.increaseXPositionBy(-xSize);
                }

                // ...remove it from the pending commands
                lineCasting.getPending().remove(command);
            }
        }
    }

    private void resolveExceedingTabIfPresent(LineCastingContainer lineCasting)
    {
        if (mExceedingContent instanceof TabCommand)
        {
            // create a new tab at line end with the original tab's type and underline style
            UnitValue newTabPosition = PropertiesFactory.createUnitValueInMPT(mLineContext.getLineWidth());
            Tab originalTab = ((TabCommand)mExceedingContent).getTab();
            Tab newTab = new Tab(newTabPosition, originalTab.getTabType(), originalTab.getUnderlineStyle());
            TabCommand newTabCommand = CommandFactory.createTabCommand(newTab, mExceedingContent.getSpanContext(),
                    ((TabCommand)mExceedingContent).getSpanItemId());
            // Pre-allocation has to run before its remaining MBP is read below.
            newTabCommand.linePreAllocation(mAllocationContext);

            // Fills the line up to its end. For example, 3000 available minus an MBP of 200
            // advances x by 2800.
            int remainingXSize = mLineContext.getAvailableSpaceHorizontal() - newTabCommand.getRemainingHorizontalMBP(mLineContext);
            mLineContext.increaseXPositionBy(remainingXSize);
            addLineCommandWithPostAllocation(newTabCommand);
            lineCasting.getPending().remove(mExceedingContent);
            mExceedingContent = null;
        }
    }

    void setExceedingContent(AbstractLineContributionCommand exceedingContent)
    {
        mExceedingContent = exceedingContent;
    }

    private boolean addIntoLineWithDividedTrailingSpaces(TextCommand textCommand)
    {
        // save original text length before the trailing spaces are popped from the copy
        int originalTextLength = textCommand.getText().length();

        // split the text command into the trailing spaces part and command ...
        TextCommand commandCopy = CommandFactory.createTextCommandCopy(textCommand);
        String spaces = commandCopy.popTrailingSpaces();

        // ... check if the now shortened command now fits into the line dimensions ...
        if (commandCopy.fitsIntoLine(mAllocationContext))
        {
            // ... add the command part ...
            if (!commandCopy.isExpired()) addLineCommandWithPostAllocation(commandCopy);

            // ... and then the spaces as copied command
            addLineCommandWithPostAllocation(CommandFactory.createTrailingSpacesCommandFrom(spaces,
                    commandCopy, originalTextLength));
            return true;
        }

        // False means nothing was added to the line.
        return false;
    }

    void addLineCommandWithPostAllocation(AbstractLineContributionCommand contentCommand)
    {
        // add the current content command to the line and do post allocations (like for command replacing
        // an existing command
        mCurrentLine.add(contentCommand);
        // Post allocation runs after the command is in the line, so it can see that line.
        contentCommand.linePostAllocation(mAllocationContext);
    }

    private void finishLastTab()
    {
        TabCommand lastTab = mLineContext.getCurrentTab();
        // Only runs while a tab is current in the line context.
        if (lastTab != null) lastTab.finishLastTabFromContext(mLineContext);
    }

    CommandList.LineCommandCollection getCurrentLine()
    {
        return mCurrentLine;
    }

    CommandAllocationContext getAllocationContext()
    {
        return mAllocationContext;
    }

}
