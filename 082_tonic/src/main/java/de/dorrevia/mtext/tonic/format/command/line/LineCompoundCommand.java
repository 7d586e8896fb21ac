/*
 * Renders one line window and manages its deferred reformatting. execute merges the line's content
 * commands, makes a trailing hyphen visible, updates each command's line metrics and the line
 * alignment, then advances the parent formatter's y position unless a deferred reformat is
 * running. After that it executes every command inside its own part-instance state. A
 * LineExecutionContext must be set through setExecutionContext before execute or
 * setDefferedReformat is called. Deferred requests collect their reasons, and
 * enableDeferredFormattingIfNeeded registers the line with a DeferredFormatter and tags its view
 * cleanup with the deferred line id.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.format.PartialFormatterLine;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.command.CommandUtil;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.dimension.ElementSizeManager;
import de.dorrevia.mtext.tonic.format.dimension.SharedSizeRegister;
import de.dorrevia.mtext.tonic.format.dimension.UnfinishedElementSharedSizeManager;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.helper.DeferredFormatter;
import de.dorrevia.mtext.tonic.format.line.alignment.AlignmentFormatter;
import de.dorrevia.mtext.tonic.format.line.alignment.AlignmentFormatterRegister;
import de.dorrevia.mtext.tonic.view.ViewCleanup;
import de.dorrevia.mtext.tonic.view.ViewFactory;

import java.util.List;

/**
 * Command to construct the graphical representation of the
 * {@link LineFormatterContext current line window}.
 */
public class LineCompoundCommand {
    /**
     * Shared line state; execute replaces its current command list with the merged one.
     */
    private final LineFormatterContext mLineContext;
    private final ElementSizeManager mSizeManager;
    private final AlignmentFormatter mAlignmentFormatter;
    private boolean mIsDeferredFormattingRequest;
    /**
     * Reasons for the deferred request, joined with ", "; it stays null until the first request.
     */
    private StringBuilder mDeferredFor;
    private Long mDeferredLineId;
    private LineExecutionContext mExecutionContext;

    public LineCompoundCommand(LineFormatterContext lineContext,
                               SharedSizeRegister sizeRegister) {
        mLineContext = lineContext;
        mAlignmentFormatter = new AlignmentFormatterRegister(lineContext);

        String sizeManagerId = "line";

        // With a shared size register, the sizes recorded under the id "line" go through an
        // UnfinishedElementSharedSizeManager; without one, a standalone ElementSizeManager is
        // used.
        if (sizeRegister != null) {
            mSizeManager = new UnfinishedElementSharedSizeManager(sizeRegister, sizeManagerId);
        } else {
            mSizeManager = new ElementSizeManager(sizeManagerId);
        }
    }

    public void setExecutionContext(LineExecutionContext executionContext) {
        mExecutionContext = executionContext;
    }

    /**
     * This writes through to the execution context, so setExecutionContext must have been called
     * first.
     */
    public void setDefferedReformat(boolean value) {
        mExecutionContext.setDefferedReformat(value);
    }

    /**
     * Renders the commands of the current line.
     */
    public void execute() {
        // Merge content commands and consider how a trailing hyphen should be shown
        CommandList.LineCommandCollection lineCommands = mLineContext.getCurrentLineCommands();
        TonicFormatter formatter = getFormatter();
        // Merging returns a new collection, which must be stored back before formatLineContent,
        // because that method and the execute loop read the commands from the line context.
        lineCommands = CommandUtil.mergeContentCommands(lineCommands, formatter.isDesignerFormatting());
        showHyphen(lineCommands);
        mLineContext.setCurrentLineCommands(lineCommands);
        formatLineContent();
        PartialFormatterLine lineFormatter = mExecutionContext.getParentFormatter();

        // The y position advances by the line height only in a normal run, not during a deferred
        // reformat.
        if (!mExecutionContext.isDefferedReformat()) {
            // Update y position for parent formatter based on line height plus line spacing
            lineFormatter.updateLineYPositionBasedOnSpacing(mLineContext.getLineHeight());
        }

        // Update current size of content
        mSizeManager.setContentSize(mLineContext.getLineHeight());

        try {
            // Each command is pushed before it executes and popped in finally, so it runs with its
            // own part-instance state even when it throws.
            CommandPartInstanceState instanceState = new CommandPartInstanceState(formatter, mLineContext.getCurrentLineCommands());

            for (AbstractLineContributionCommand command: mLineContext.getCurrentLineCommands()) {
                instanceState.push(command);

                try {
                    command.execute(mExecutionContext);
                } catch (CommandException e) {
                    // A CommandException is passed to the global element handler with the span's
                    // parent paragraph, and the loop goes on with the next command.
                    Par par = (Par) (Object) mLineContext.getSpan().getParentContentElement();
                    ElementException.globalHandler(new ElementException(par, e.getLocalizedMessage(), e));
                } finally {
                    instanceState.pop(command);
                }
            }
        } finally {
            // Size records are finished even if an unchecked exception leaves the loop.
            mSizeManager.finishSizeRecords();
        }
    }

    /**
     * Deletes the expired content of current line.
     */
    public void removeExpiredContent(ViewFactory viewFactory) {
        CommandList<AbstractLineContributionCommand> lineCommands = mLineContext.getCurrentLineCommands();

        int commandIndex = 0;

        // remove is called on every command, but the index advances only for commands that stay.
        // Example: for [A expired, B], A is dropped at index 0, B moves to index 0 and is checked
        // next.
        while (commandIndex < lineCommands.size()) {
            AbstractLineContributionCommand evaluatedCommand = lineCommands.get(commandIndex);
            evaluatedCommand.remove(mExecutionContext, viewFactory);

            if (evaluatedCommand.isExpired()) {
                lineCommands.remove(evaluatedCommand);
            } else {
                commandIndex++;
            }
        }
    }

    /**
     * Write hyphen command to line if require.
     *
     * @param lineCommands current line commands
     */
    private void showHyphen(CommandList.LineCommandCollection lineCommands) {

        if (!lineCommands.isEmpty()) {
            LineCommand lastCommand = (LineCommand) lineCommands.get(lineCommands.size() - 1);

            if (lastCommand instanceof HyphenCommand) {
                // A line that holds only a hyphen gets an empty content command in front of it and
                // the hyphen is not made visible; otherwise the trailing hyphen is shown.
                if (lineCommands.size() == 1) {
                    EmptyContentCommand emptyContentCommand = CommandFactory.createEmptyContentCommand(((HyphenCommand) lastCommand).getSpanContext(), ((HyphenCommand) lastCommand).getSpanItemId());
                    lineCommands.add(0, emptyContentCommand);
                } else {
                    ((HyphenCommand) lastCommand).setVisible(true);
                }
            }
        }
    }

    /**
     * Formats the content of {@link #mLineContext the line}.
     */
    private void formatLineContent() {
        CommandList.LineCommandCollection commands = mLineContext.getCurrentLineCommands();

        // Update the line metrics for each command
        TonicFormatter formatter = getFormatter();
        CommandPartInstanceState instanceState = new CommandPartInstanceState(formatter, commands);

        for (AbstractLineContributionCommand command: commands) {
            instanceState.push(command);

            try {
                // Metrics for all commands are updated before the alignment, which works on the
                // finished line.
                command.lineMetricsUpdate(mLineContext);
            } finally {
                instanceState.pop(command);
            }
        }

        // Evaluate the line alignment
        mAlignmentFormatter.formatAlignment(formatter, commands, mLineContext.isFollowedByNextLine());
    }

    /**
     * In case the markup expression was not completely rendered the command
     * adds itself to formatter to evaluate the size of Element it belongs to.
     *
     * @param deferredformatter container
     */
    public void enableDeferredFormattingIfNeeded(DeferredFormatter deferredformatter) {

        // This does nothing unless setDeferredFormattingRequest was called.
        if (mIsDeferredFormattingRequest) {
            deferredformatter.register(this);

            // The line view's cleanup context is assumed to be a LineViewCleanup.
            ViewCleanup.LineViewCleanup cleanupContext = (ViewCleanup.LineViewCleanup) mLineContext.getLineView().needCleanupContext();
            cleanupContext.setDeferredLineId(mDeferredLineId);
        }
    }

    /**
     * Signalizes that new formatting run is requested.
     *
     * @param info why deferred reformatting is requested
     */
    public void setDeferredFormattingRequest(String info) {
        // Once set, the flag is not cleared in this class.
        mIsDeferredFormattingRequest = true;

        if (mDeferredFor == null) {
            mDeferredFor = new StringBuilder(info);
        } else {
            mDeferredFor.append(", ").append(info);
        }
    }

    public String getDeferredFor() {
        // Returns an empty string when no request was made.
        return mDeferredFor == null ? "" : mDeferredFor.toString();
    }

    public boolean isDeferredFormattingRequest() {
        return mIsDeferredFormattingRequest;
    }

    public LineFormatterContext getLineContext() {
        return mLineContext;
    }

    void includeMarkerCommands(AbstractLineContributionCommand targetCommand, List<AbstractLineContributionCommand> commands) {
        CommandList<AbstractLineContributionCommand> lineCommands = mLineContext.getCurrentLineCommands();
        int pendingIndex = lineCommands.indexOf(targetCommand);
        // The given commands are inserted just before the target command, so they execute ahead of
        // it.
        lineCommands.addAll(pendingIndex, commands);
    }

    public Long getDeferredLineId() {
        return mDeferredLineId;
    }

    public void setDeferredLineId(Long deferredLineId) {
        mDeferredLineId = deferredLineId;
    }

    public TonicFormatter getFormatter() {
        // Returns null until an execution context is set.
        return mExecutionContext == null ? null : mExecutionContext.getFormatter();
    }
}
