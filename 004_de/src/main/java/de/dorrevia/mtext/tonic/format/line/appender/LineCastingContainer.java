package de.dorrevia.mtext.tonic.format.line.appender;

import de.dorrevia.mtext.tonic.format.command.Command;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineContributionCommand;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.LineCommand;
import de.dorrevia.mtext.tonic.format.command.line.TextCommand;
import de.dorrevia.mtext.tonic.format.configuration.Context;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

/**
 * Per-call state of one includeLineCommands pass: the candidates of the current step, the shared
 * pending list, an open composition and the finished / width-exceeded flags.
 */
public class LineCastingContainer implements Context
{
    private final LineCommandsAppender mLineAppender;

    private boolean isLineFinished;
    private boolean isLineWidthExceeded;

    // line candidates (commands that were casted into the line but their widths must
    // verified if they fit the current line)
    private CommandList<LineCommand> mLineCandidates = new CommandList<>();

    // list with still pending commands that should be casted to a line
    private CommandList<LineCommand> mPending;

    // current composition container that groups composition members
    private CompositionContainer mComposition;

    /**
     * Set by every removePending call; the appender reads it after each step to restart its scan
     * at index 0, then clears it.
     */
    private boolean mIsPendingCommandRemoved;

    LineCastingContainer(LineCommandsAppender lineAppender, CommandList<LineCommand> pendingCommands)
    {
        mLineAppender = lineAppender;
        // The caller's list object is kept, not copied, so every removal or insertion here changes
        // the list the appender is iterating over.
        mPending = pendingCommands;
    }

    public boolean isFinished()
    {
        // A width overflow counts as finished as well, so the appender's loop stops on either
        // flag.
        if (!isLineFinished && !isLineWidthExceeded) return false;
        return true;
    }

    public void addLineCandidate(LineCommand command)
    {
        mLineCandidates.add(command);
    }

    public void finishCompoundCommand(AbstractLineContributionCommand contentCommand)
    {
        // compound commands like composition that represent more than
        // one commands must be contained in the lines' commands while
        // the member commands not (they will be replaced by the compound
        // command). Pending command list, however, must contain all orig commands
        // to make the complete line content available to be processed
        if (mComposition == null) return;

        // Runs first so the closing command is part of the composition before its commands are
        // copied. It also removes that command from pending, which is added back below.
        if (contentCommand != null)
            moveToCompoundCommand(contentCommand);
        mLineCandidates.addCommands(mComposition.getCommands());
        // All members go back to the front of pending, in composition order, so the next scan
        // starts with the complete content.
        mPending.addCommands(0, mComposition.getCommands());
        // Closes the composition; a second call returns at once until createComposition opens a
        // new one.
        mComposition = null;
    }

    public LineCommand getLastLineContentCommand()
    {
        LineCommand lastCommand = Utils.getLastElementFrom(mLineCandidates);
        // Falls back to the last command already placed in the current line when no candidates are
        // waiting.
        if (lastCommand == null) lastCommand = Utils.getLastElementFrom(mLineAppender.getCurrentLine());
        return lastCommand;
    }

    public CommandList<LineCommand> getLineCandidates()
    {
        return mLineCandidates;
    }

    public CommandList<LineCommand> getPending()
    {
        return mPending;
    }

    public boolean isLineFinished()
    {
        return isLineFinished;
    }

    public boolean isLineWidthExceeded()
    {
        return isLineWidthExceeded;
    }

    public void setLineFinished(boolean isLineFinished)
    {
        this.isLineFinished = isLineFinished;
    }

    private void setLineWidthExceeded(boolean isLineWidthExceeded)
    {
        this.isLineWidthExceeded = isLineWidthExceeded;
    }

    public boolean hasComposition()
    {
        if (mComposition != null) return true;
        return false;
    }

    public void createComposition()
    {
        mComposition = new CompositionContainer();
    }

    public boolean isLastCommand(LineCommand command)
    {
        int size = mPending.size();
        // Compares by identity, and also answers true when pending is empty.
        if ((size != 0) && (mPending.get(size - 1) != command)) return false;
        return true;
    }

    public boolean isCurrentLineEmpty()
    {
        return mLineAppender.getCurrentLine().isEmpty();
    }

    public void moveToCompoundCommand(AbstractLineContributionCommand contentCommand)
    {
        // Requires an open composition (createComposition); with none, this throws a
        // NullPointerException.
        mComposition.add(contentCommand);
        removePending(contentCommand);
    }

    public void addLineCommandWithPostAllocation(AbstractLineContributionCommand contentCommand)
    {
        // add the current content command to the line and do post allocations (like for command replacing
        // an existing command
        mLineAppender.addLineCommandWithPostAllocation(contentCommand);
    }

    /**
     * Processes content command that does (or is expected to) exceed the current line.
     * This processing will handle any handling required for wrapping (next line).
     *
     * @param exceedingContent
     */
    public void processExceedingContent(AbstractLineContributionCommand exceedingContent)
    {
        // Marked as exceeding first; each branch below undoes this. If neither branch applies, the
        // command stays the exceeding content for resolveExceedingContent.
        mLineAppender.setExceedingContent(exceedingContent);
        setLineWidthExceeded(true);

        // if the command without its trailing spaces does fit the line (so
        // that adding it to the line will not yet exceed the line) ...
        if (mLineAppender.fitsWithoutTrailingSpaces(exceedingContent))
        {
            // ... the trailing space command itself will be added -> the line is finished
            mLineAppender.setExceedingContent(null);
            // fitsWithoutTrailingSpaces has already put the text and its spaces into the line, so
            // the line is closed instead of wrapped.
            setLineWidthExceeded(false);
            setLineFinished(true);
        }
        // if the command does not contain any other content than trailing spaces...
        else if ((exceedingContent.hasTrailingSpacesOnly()) && (exceedingContent instanceof TextCommand))
        {
            // The cast holds because the branch condition checked instanceof TextCommand.
            TextCommand textCommand = (TextCommand)exceedingContent;

            // ...add it to the line ...
            addLineCommandWithPostAllocation(CommandFactory.createTrailingSpacesCommand(textCommand.getContext(),
                    textCommand.getSpanItemId()));
            // Only a new trailing-spaces command built from the text's context and span id went
            // into the line, so the overflow is cleared.
            mLineAppender.setExceedingContent(null);
            setLineWidthExceeded(false);
            setLineFinished(true);
        }
    }

    public CommandAllocationContext getAllocationContext()
    {
        return mLineAppender.getAllocationContext();
    }

    /**
     * Removes the given command from the pending list unless the line width is exceeded.
     *
     * @param command
     */
    public void removePendingCommandIfPossible(Command command)
    {
        // if the line width is not exceeded...
        if (!isLineWidthExceeded) removePending(command);
    }

    /**
     * The flag is set even if the command was not in the list, which still makes the appender
     * restart its scan.
     */
    public void removePending(Command command)
    {
        mPending.remove(command);
        mIsPendingCommandRemoved = true;
    }

    boolean isPendingCommandRemoved()
    {
        return mIsPendingCommandRemoved;
    }

    /**
     * Called by the appender after every loop step so each step reports only its own removals.
     */
    void clearIsPendingCommandRemoved()
    {
        mIsPendingCommandRemoved = false;
    }
}
