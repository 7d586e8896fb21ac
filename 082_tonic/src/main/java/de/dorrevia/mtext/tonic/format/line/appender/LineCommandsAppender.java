/*
 * Fills the current line from a list of pending line commands. Each pending command is offered to
 * a LineCastingContainer, and the candidates it accepts then have their line allocation evaluated
 * until the container reports that the line width is exceeded or the line is finished. When a line
 * finishes with overflowing content, which collaborators record through setExceedingContent, that
 * content is resolved by hyphenation, by rough word splitting, or by replacing an overflowing tab
 * with one that fills the line. Placed commands go into the line collection taken from the
 * LineFormatterContext and are then post-allocated. Once the line is finished, further calls
 * return immediately.
 */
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

public class LineCommandsAppender {
	/** Hyphenable text command causes line overlapping */
	private AbstractLineContributionCommand mExceedingContent;

	private final CommandAllocationContext mAllocationContext;

	private final LineFormatterContext mLineContext;

	/**
	 * The line collection the context returned when this appender was built;
	 * addLineCommandWithPostAllocation adds every placed command here.
	 */
	private CommandList.LineCommandCollection mCurrentLine;

	/** Is true if line was terminated by overlapping element */
	private boolean mIsLineFinished;

	public LineCommandsAppender(CommandAllocationContext allocationContext) {
		super();
		mAllocationContext = allocationContext;
		mLineContext = mAllocationContext.getLineContext();
		mCurrentLine = mLineContext.getCurrentLineCommands();
	}

	/**
	 * Adds command list candidates into current line.
	 */
	public void includeLineCommands(CommandList<LineCommand> pendingCommands, String defferedFor) throws CommandLoadException {
		// A finished line takes nothing more, so a later call leaves the pending list and the last
		// tab untouched.
		if (mIsLineFinished) {
			return;
		}

		boolean deferredFormatting = mAllocationContext.isDferredFormatting();
		LineCastingContainer lineCasting = new LineCastingContainer(this, pendingCommands);
		int index = 0;
		while (index < pendingCommands.size()) {
			LineCommand command = pendingCommands.get(index);
			// The next sibling lets a command judge its casting against what follows; the last
			// command gets null.
			this.prepareLineCandidate(lineCasting, command, (index + 1 < pendingCommands.size()) ? pendingCommands.get(index + 1) : null);

			this.processLineCandidates(lineCasting, deferredFormatting, mLineContext, defferedFor);
			if (lineCasting.isFinished()) {
				break;
			}
			// A removed pending command shifts the list, so the scan restarts at 0. With [A,B,C],
			// removing A puts B at index 0, and an increment would skip B.
			if (lineCasting.isPendingCommandRemoved()) {
				index = 0;
			} else {
				index += 1;
			}
			lineCasting.clearIsPendingCommandRemoved();
		}
		// This runs even after the break for a finished line, so the last open tab is measured
		// before the line closes.
		this.finishLastTab();
	}

	private void prepareLineCandidate(LineCastingContainer lineCasting, LineCommand command, LineCommand nextSibling) throws CommandLoadException {
		try {
			if (command.involveCommandIntoCasting(lineCasting, nextSibling)) {
				lineCasting.addLineCandidate(command);
			}
		} catch (CommandException e) {
			// Wraps the failure so the caller learns which command could not be cast.
			throw new CommandLoadException(command, "Command line casting failed for " + command, e);
		}
	}

	private void processLineCandidates(LineCastingContainer lineCasting, boolean deferredFormatting, LineFormatterContext lineContext, String deferredFor)
			throws CommandLoadException {
		// Line allocation of single elements
		CommandList<LineCommand> candidates = lineCasting.getLineCandidates();
		// Evaluation stops at the first overflow; candidates not yet evaluated are discarded by
		// the clear below.
		for (int i = 0; i < candidates.size() && !lineCasting.isLineWidthExceeded(); i++) {
			LineCommand candidate = candidates.get(i);
			candidate.evaluateLineAllocation(lineCasting, deferredFormatting, lineContext, deferredFor);
			// Each evaluated candidate leaves the pending list when the container allows it, which
			// raises the flag that makes includeLineCommands rescan.
			lineCasting.removePendingCommandIfPossible(candidate);
		}
		if (lineCasting.isFinished()) {
			// Resolution must come before setFollowedByNextLine(true), because
			// resolveExceedingContent returns early once that flag is set.
			this.resolveExceedingContent(lineCasting);
			mLineContext.setFollowedByNextLine(true);
			mIsLineFinished = true;
		}
		candidates.clear();
	}

	/**
	 * Only a TextCommand with trailing spaces qualifies, and only if its block width plus
	 * remaining horizontal MBP fits the space. For example, block width 900, MBP 100 and available
	 * space 950 give 1000 > 950, so it returns false without copying.
	 */
	boolean fitsWithoutTrailingSpaces(AbstractLineContributionCommand contentCommand) {
		if (!contentCommand.hasTrailingSpaces()) {
			return false;
		}
		if (!(contentCommand instanceof TextCommand)) {
			return false;
		}
		int blockWidth = contentCommand.getContext().getSpacingOperators().getBlockWidth();
		int requiredSize = blockWidth + contentCommand.getRemainingHorizontalMBP(mLineContext);
		if (requiredSize > mLineContext.getAvailableSpaceHorizontal()) {
			return false;
		}
		return this.addIntoLineWithDividedTrailingSpaces((TextCommand) contentCommand);
	}

	/**
	 * Resolves content exceeding the line width by hyphenation, rough splitting of long words or replacement of an exceeding tab.
	 */
	private void resolveExceedingContent(LineCastingContainer lineCasting) {
		// Nothing is resolved unless the width was exceeded or if the line is already marked as
		// continuing on a next line.
		if (!lineCasting.isLineWidthExceeded()) {
			return;
		}
		if (mLineContext.isFollowedByNextLine()) {
			return;
		}

		// Composition commands must leave the line and the pending list before a handler is built
		// over their container.
		this.prepareLineForHyphenation(lineCasting);
		HyphenationHandler hyphenation = this.createHyphenationHandler();
		if (hyphenation == null) {

			// Only the composition, text and unwrapped span cases have handlers; for anything else
			// only a tab can still be replaced.
			this.resolveExceedingTabIfPresent(lineCasting);
			return;
		}

		int availableSpace = mLineContext.getAvailableSpaceHorizontal();
		// Space left for the overflowing piece without its own margin, border and padding; for
		// example, 5000 minus 200 gives 4800.
		availableSpace -= mExceedingContent.getRemainingHorizontalMBP(mLineContext);

		if (mLineContext.shouldTruncateLine(mExceedingContent)) {
			// The unwrapped span handler rewrites the compound's sub-commands in place, so the
			// compound itself goes onto the line and leaves the pending list.
			if (hyphenation instanceof UnwrappedSpanHyphenationHandler) {
				hyphenation.splitRoughlyLongWord(availableSpace);
				this.addLineCommandWithPostAllocation(mExceedingContent);
				lineCasting.getPending().remove(mExceedingContent);
			} else {
				hyphenation.splitRoughlyLongWord(availableSpace);
				CommandList<AbstractLineContributionCommand> currentLineCommands = hyphenation.getCurrentLineCommands();
				if (currentLineCommands != null) {
					for (AbstractLineContributionCommand command : currentLineCommands) {
						this.addLineCommandWithPostAllocation(command);
					}
				}
			}
			return;
		}

		// Outside truncation, unwrapped spans are never hyphenated.
		if (hyphenation instanceof UnwrappedSpanHyphenationHandler) {

			this.resolveExceedingTabIfPresent(lineCasting);
			return;
		}

		boolean isHyphenationUsed = hyphenation.processHyphenation(availableSpace);
		if (!isHyphenationUsed) {
			// The rough split runs only on an empty line, so a word too wide for the whole line
			// still yields some content.
			if (mCurrentLine.isEmpty()) {
				// Simply truncate line position for very large words,
				// which protrudes over line length
				hyphenation.splitRoughlyLongWord(availableSpace);
			}
		}

		// Append allocated content for current line
		CommandList<AbstractLineContributionCommand> currentLineCommands = hyphenation.getCurrentLineCommands();
		if (currentLineCommands != null) {
			for (AbstractLineContributionCommand command : currentLineCommands) {
				this.addLineCommandWithPostAllocation(command);
			}
		}

		// The part for the next line replaces the overflowing command at the front of the pending
		// list, and mExceedingContent is cleared.
		CommandList<AbstractLineContributionCommand> nextLineCommands = hyphenation.getNextLineCommands();
		if (nextLineCommands != null) {
			// Remove previous element and add pre-evaluated allocation
			// commands into pending collection
			lineCasting.getPending().remove(mExceedingContent);
			lineCasting.getPending().addCommands(0, nextLineCommands);
			mExceedingContent = null;
		}
	}

	private HyphenationHandler createHyphenationHandler() {
		// Composition membership is checked first, so a text command inside a composition gets the
		// composition handler.
		if (mExceedingContent.isCompositionMember()) {
			CompositionContainer container = mExceedingContent.getCompositionContainer();

			return CompositionHyphenationHandler.createHyphenationHandler(container, mAllocationContext, container.getHyphens(), mCurrentLine.isEmpty());
		}

		if (mExceedingContent instanceof TextCommand) {
			return TextHyphenationHandler.createHyphenationHandler((TextCommand) mExceedingContent, mAllocationContext);
		}

		if (mExceedingContent instanceof UnwrappedSpanCompoundCommand) {
			return UnwrappedSpanHyphenationHandler.createHyphenationHandler((UnwrappedSpanCompoundCommand) mExceedingContent, mAllocationContext);
		}

		return null;
	}

	private void prepareLineForHyphenation(LineCastingContainer lineCasting) {
		// Each container command found on the line is removed and the x position moves back by its
		// width. Widths 300 and 200 move it back by 500.
		if (mExceedingContent.isCompositionMember()) {
			// Prepare allocation results for hyphenation and
			// remove previous composition commands from current line
			// as only new result is appended
			CompositionContainer container = mExceedingContent.getCompositionContainer();
			CommandList<AbstractLineContributionCommand> list = container.getCommands();

			CommandList.LineCommandCollection currentCommands = mLineContext.getCurrentLineCommands();
			for (AbstractLineContributionCommand command : list) {
				boolean isCommandContained = currentCommands.contains(command);
				if (isCommandContained) {
					currentCommands.remove(command);

					int xSize = command.getWidth();
					mLineContext.increaseXPositionBy(-xSize);
				}
				lineCasting.getPending().remove(command);
			}
		}
	}

	private void resolveExceedingTabIfPresent(LineCastingContainer lineCasting) {
		// The new tab keeps the original tab's type and underline style but sits at the line
		// width. After pre-allocation, x advances by the available space minus its remaining MBP
		// (1200 minus 0 gives 1200), so the line is filled.
		if (mExceedingContent instanceof TabCommand) {
			// Replace original tab with new result filling
			// full allocation block occupying current line
			UnitValue newTabPosition = PropertiesFactory.createUnitValueInMPT(mLineContext.getLineWidth());

			Tab originalTab = ((TabCommand) mExceedingContent).getTab();
			Tab newTab = new Tab(newTabPosition, originalTab.getTabType(), originalTab.getUnderlineStyle());
			TabCommand newTabCommand = CommandFactory.createTabCommand(newTab, mExceedingContent.getSpanContext(), ((TabCommand) mExceedingContent).getSpanItemId());
			newTabCommand.linePreAllocation(mAllocationContext);

			int remainingXSize = mLineContext.getAvailableSpaceHorizontal() - newTabCommand.getRemainingHorizontalMBP(mLineContext);
			mLineContext.increaseXPositionBy(remainingXSize);

			this.addLineCommandWithPostAllocation(newTabCommand);
			lineCasting.getPending().remove(mExceedingContent);
			mExceedingContent = null;
		}
	}

	/**
	 * This must be set before an overflowing finished line is resolved, since the resolve path
	 * reads it directly.
	 */
	void setExceedingContent(AbstractLineContributionCommand exceedingContent) {
		mExceedingContent = exceedingContent;
	}

	/**
	 * The command is copied, so the original stays unchanged. If the copy without its trailing
	 * spaces fits, the copy goes onto the line unless it is expired, followed by a trailing spaces
	 * command built with the original text length. Otherwise nothing is added.
	 */
	private boolean addIntoLineWithDividedTrailingSpaces(TextCommand textCommand) {
		int originalTextLength = textCommand.getText().length();
		TextCommand commandCopy = CommandFactory.createTextCommandCopy(textCommand);
		String spaces = commandCopy.popTrailingSpaces();
		if (commandCopy.fitsIntoLine(mAllocationContext)) {
			if (!commandCopy.isExpired()) {
				this.addLineCommandWithPostAllocation(commandCopy);
			}
			this.addLineCommandWithPostAllocation(CommandFactory.createTrailingSpacesCommandFrom(spaces, commandCopy, originalTextLength));
			return true;
		} else {
			return false;
		}
	}

	void addLineCommandWithPostAllocation(AbstractLineContributionCommand contentCommand) {
		// The command joins the line first, so post-allocation sees it already placed.
		mCurrentLine.add(contentCommand);
		contentCommand.linePostAllocation(mAllocationContext);
	}

	/**
	 * Finishes measurement of last tab element on current line in order last tab is not included into following lines.
	 */
	private void finishLastTab() {
		TabCommand lastTab = mLineContext.getCurrentTab();
		if (lastTab != null) {
			lastTab.finishLastTabFromContext(mLineContext);
		}
	}

	CommandList.LineCommandCollection getCurrentLine() {
		return mCurrentLine;
	}

	CommandAllocationContext getAllocationContext() {
		return mAllocationContext;
	}
}
