/*
 * Holds the state for casting one line through a LineCommandsAppender: the candidate commands for
 * the line, the pending-command list it was built with, and an optional composition that groups
 * commands into one compound unit. A composition is opened with createComposition, filled through
 * moveToCompoundCommand and closed by finishCompoundCommand, which hands its commands to the
 * candidates and to the head of the pending list. The line counts as done once it is marked
 * finished or its width is exceeded, and processExceedingContent decides which of the two applies.
 */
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
 * Used as context for passing properties, command candidates etc... to allocators.
 *
 */
public class LineCastingContainer implements Context {

	private final LineCommandsAppender mLineAppender;
	private boolean isLineFinished;
	private boolean isLineWidthExceeded;

	private CommandList<LineCommand> mLineCandidates = new CommandList<>();
	/**
	 * The list passed in by the caller, so removals and insertions here change the caller's
	 * pending commands.
	 */
	private CommandList<LineCommand> mPending;
	private CompositionContainer mComposition;
	/**
	 * Set by every removePending call and reset only through clearIsPendingCommandRemoved.
	 */
	private boolean mIsPendingCommandRemoved;

	LineCastingContainer(LineCommandsAppender lineAppender, CommandList<LineCommand> pendingCommands) {
		mLineAppender = lineAppender;
		mPending = pendingCommands;
	}

	public boolean isFinished() {
		return isLineFinished || isLineWidthExceeded;
	}

	public void addLineCandidate(LineCommand command) {
		mLineCandidates.add(command);
	}

	public void finishCompoundCommand(AbstractLineContributionCommand contentCommand) {
		// Without an open composition there is nothing to close, and contentCommand is ignored.
		if (mComposition == null) {
			return;
		}
		if (contentCommand != null) {
			moveToCompoundCommand(contentCommand);
		}
		mLineCandidates.addCommands(mComposition.getCommands());
		// Inserting at index 0 puts the composition's commands, in their order, ahead of every
		// other pending command.
		mPending.addCommands(0, mComposition.getCommands());
		// Clearing it makes hasComposition false until createComposition is called again.
		mComposition = null;
	}

	public LineCommand getLastLineContentCommand() {
		LineCommand lineCommand = Utils.getLastElementFrom(mLineCandidates);
		// Fall back to look up last added command
		if (lineCommand == null) {
			lineCommand = Utils.getLastElementFrom(mLineAppender.getCurrentLine());
		}
		return lineCommand;
	}

	public CommandList<LineCommand> getLineCandidates() {
		return mLineCandidates;
	}

	public CommandList<LineCommand> getPending() {
		return mPending;
	}

	public boolean isLineFinished() {
		return isLineFinished;
	}

	public boolean isLineWidthExceeded() {
		return isLineWidthExceeded;
	}

	public void setLineFinished(boolean isLineFinished) {
		this.isLineFinished = isLineFinished;
	}

	private void setLineWidthExceeded(boolean isLineWidthExceeded) {
		this.isLineWidthExceeded = isLineWidthExceeded;
	}

	public boolean hasComposition() {
		return mComposition != null;
	}

	public void createComposition() {
		mComposition = new CompositionContainer();
	}

	public boolean isLastCommand(LineCommand command) {
		int size = mPending.size();
		// Compares by identity, and an empty pending list counts as the command being last.
		return size == 0
				|| mPending.get(size - 1) == command;
	}

	public boolean isCurrentLineEmpty() {
		return mLineAppender.getCurrentLine().isEmpty();
	}

	public void moveToCompoundCommand(AbstractLineContributionCommand contentCommand) {
		// Requires createComposition first, since mComposition is null otherwise.
		mComposition.add(contentCommand);
		removePending(contentCommand);
	}

	public void addLineCommandWithPostAllocation(AbstractLineContributionCommand contentCommand) {
		mLineAppender.addLineCommandWithPostAllocation(contentCommand);
	}

	public void processExceedingContent(AbstractLineContributionCommand exceedingContent) {
		// The content is first recorded as exceeding; both branches below undo this and finish the
		// line instead, otherwise the line stays width-exceeded.
		mLineAppender.setExceedingContent(exceedingContent);
		setLineWidthExceeded(true);
		// content that fits without its trailing spaces finishes the line
		if (mLineAppender.fitsWithoutTrailingSpaces(exceedingContent)) {
			mLineAppender.setExceedingContent(null);
			setLineWidthExceeded(false);
			setLineFinished(true);
		} else if (exceedingContent.hasTrailingSpacesOnly() && exceedingContent instanceof TextCommand) {
			TextCommand textCommand = (TextCommand) exceedingContent;
			//FIXME add trailing spaces according to next line..
			addLineCommandWithPostAllocation(CommandFactory.createTrailingSpacesCommand(textCommand.getContext(), textCommand.getSpanItemId()));
			mLineAppender.setExceedingContent(null);
			setLineWidthExceeded(false);
			setLineFinished(true);
		}
	}

	public CommandAllocationContext getAllocationContext() {
		return mLineAppender.getAllocationContext();
	}

	/**
	 * There are maybe situations, when adding the command is prohibited, but it
	 * is still allowed to remove it.
	 */
	public void removePendingCommandIfPossible(Command command) {
		// Once the width is exceeded, the pending list is left untouched.
		if (!isLineWidthExceeded) {
			removePending(command);
		}
	}

	/**
	 * This method may be used from within all commands.
	 */
	public void removePending(Command command) {
		mPending.remove(command);
		// Set even when the command was not in the list.
		mIsPendingCommandRemoved = true;
	}

	boolean isPendingCommandRemoved() {
		return mIsPendingCommandRemoved;
	}

	void clearIsPendingCommandRemoved() {
		mIsPendingCommandRemoved = false;
	}


}
