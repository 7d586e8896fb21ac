/*
 * Justifies a line by widening its inter-word spaces on top of left alignment. At line end it may
 * split a lone multi-word text command so that there are two pieces to spread. WordSpacingHelper
 * then sets a per-space width on the commands after the last tab. The left formatter places
 * everything, and afterwards the last visible command, with the command before it if it is a
 * hyphen, and any trailing spaces are pinned to the right edge. Lines that are not finished are
 * only left-aligned.
 */
package de.dorrevia.mtext.tonic.format.line.alignment;

import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineContributionCommand;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.HyphenCommand;
import de.dorrevia.mtext.tonic.format.command.line.TabCommand;
import de.dorrevia.mtext.tonic.format.command.line.TextCommand;
import de.dorrevia.mtext.tonic.format.command.line.TrailingSpacesCommand;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.line.helpers.HorizontalSpacingOperators;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;

public class AlignmentJustifiedFormatter extends AlignmentLeftFormatter {
	private final WordSpacingHelper mWordSpacing = new WordSpacingHelper();

	AlignmentJustifiedFormatter(LineFormatterContext lineContext) {
		super(lineContext);
	}

	public void formatAlignment(final TonicFormatter formatter, final CommandList.LineCommandCollection commands, boolean isLineEnd) {
		// Done here because the left formatter does not split trailing spaces; the returned
		// command is needed later to pin it to the right edge.
		TrailingSpacesCommand trailingSpaces = handleTrailingSpaces(commands, isLineEnd);

		boolean isPositionFormatted = false;
		if (isLineEnd) {
			// Splitting happens before spacing is measured, so the new command is included in the
			// range that receives word spacing.
			splitSingleCommandIfPossible(commands);

			final boolean moveLastToRight = mWordSpacing.evaluateAndSetWordSpacing(commands);
			// Left positioning must come first, because the right-edge moves overwrite positions
			// it set.
			super.formatAlignment(formatter, commands, isLineEnd);

			isPositionFormatted = true;

			if (moveLastToRight) {
				tryToMoveLastCommandToRight(commands, trailingSpaces);
			}
		}

		if (!isPositionFormatted) {
			super.formatAlignment(formatter, commands, isLineEnd);
		}
	}

	/**
	 * Only lines with at least two visible commands are adjusted; a trailing hyphen is moved
	 * together with its preceding command only when the hyphen is at index 2 or later.
	 */
	private void tryToMoveLastCommandToRight(CommandList.LineCommandCollection commands, final TrailingSpacesCommand trailingSpaces) {
		int lastVisibleIndexInLine = getLastVisibleContentIndex(commands);
		if (lastVisibleIndexInLine > 0) {

			final AbstractLineContributionCommand lastCommand = commands.get(lastVisibleIndexInLine);

			if (lastCommand instanceof HyphenCommand) {
				if (lastVisibleIndexInLine - 1 > 0) {
					final AbstractLineContributionCommand beforeHyphenCommand = commands.get(lastVisibleIndexInLine - 1);
					moveHyphenCommandToRight(beforeHyphenCommand, lastCommand);
				}
			}
			else {
				moveCommandToRight(lastCommand);
			}

			if (trailingSpaces != null) {
				moveCommandToRight(trailingSpaces);
			}
		}
	}

	private void moveHyphenCommandToRight(AbstractLineContributionCommand beforeHyphenCommand, AbstractLineContributionCommand hyphenCommand) {

		moveCommandToRight(hyphenCommand);

		int xPosition = mLineContext.getLineWidth() - hyphenCommand.getWidth() - beforeHyphenCommand.getWidth();
		xPosition -= beforeHyphenCommand.getSpanContext().getElementHandler().getMBPIn(Orientation.RIGHT);
		setPositionPoint(beforeHyphenCommand, xPosition);
	}

	private void moveCommandToRight(AbstractLineContributionCommand lastCommand) {
		// Aligns the command's right edge plus its span's right margin, border and padding with
		// the line width, so width 120 on a 1000 line with MBP 5 gives x 875.
		int xPosition = mLineContext.getLineWidth() - lastCommand.getWidth();
		xPosition -= lastCommand.getSpanContext().getElementHandler().getMBPIn(Orientation.RIGHT);
		setPositionPoint(lastCommand, xPosition);
	}

	private void splitSingleCommandIfPossible(CommandList<AbstractLineContributionCommand> commands) {

		// Splits only when the last visible command is at index 0, or is a hyphen at index 1 that
		// follows a single command at index 0.
		final int lastIndexInLine = getLastVisibleContentIndex(commands);
		if (lastIndexInLine == 0) {
			splitCommand(commands, lastIndexInLine);
		} else {
			final AbstractLineContributionCommand lastCommand = commands.get(lastIndexInLine);
			if (lastCommand instanceof HyphenCommand) {
				if (lastIndexInLine - 1 == 0) {
					splitCommand(commands, lastIndexInLine - 1);
				}
			}
		}
	}

	public void splitCommand(final CommandList<AbstractLineContributionCommand> commands, int commandIndex) {

		final AbstractLineContributionCommand lastCommand = commands.get(commandIndex);
		// Single-word and non-text commands are left unchanged; otherwise the popped last word
		// becomes a new TextCommand inserted directly after the original, with the line view's RTL
		// flag passed to popLastWord.
		if (lastCommand.hasMoreThanOneWord()) {
			if (lastCommand instanceof TextCommand) {
				final TextCommand affectedCommand = (TextCommand) lastCommand;

				final TextCommand lastWord = affectedCommand.popLastWord(mLineContext.getLineView().isRtl());

				commands.add(commandIndex + 1, lastWord);
			}
		}

	}

	class WordSpacingHelper {
		/**
		 * Returns true only when spacing was assigned. Nothing changes when the last tab sits at
		 * or after the last visible command, which includes the case of no visible content with -1
		 * against -1.
		 */
		public boolean evaluateAndSetWordSpacing(CommandList.LineCommandCollection commands) {
			boolean moveLastVisibleViewToRight = false;

			final int lastIndex = getLastVisibleContentIndex(commands);

			final int indexOfLastTab = findIndexOfLastTabInLine(commands);
			if (indexOfLastTab < lastIndex) {
				final int firstUpdatedIndex = (indexOfLastTab + 1);

				final int allCommandsOverallWidth = commands.getCommandsOverallWidth();
				final CommandList.LineCommandCollection updatedCommands = (CommandList.LineCommandCollection) commands.getCommandsInRange(firstUpdatedIndex, lastIndex);
				final HorizontalSpacingOperators mergedOperators = updatedCommands.mergeSpacingOperators();
				final int mergedOperatorsSpacesCount = mergedOperators.getSpacesCount();
				// With no spaces in the range there is nothing to widen, and this check also keeps
				// the division below from dividing by zero.
				if (mergedOperatorsSpacesCount > 0) {
					final int allWhiteSpaceWidth = countAllWhiteSpaceWidth(allCommandsOverallWidth, updatedCommands.getCommandsOverallWidth(), mergedOperators.getBlockWidth());
					final double wordSpacingValue = (double) allWhiteSpaceWidth / mergedOperatorsSpacesCount;
					assignWordSpacing(updatedCommands, wordSpacingValue);
					moveLastVisibleViewToRight = true;
				}
			}

			return moveLastVisibleViewToRight;
		}

		private void assignWordSpacing(CommandList<AbstractLineContributionCommand> commandsInRange, double wordSpacingValue) {
				for (AbstractLineContributionCommand contentCommand: commandsInRange) {
					contentCommand.setWordSpacing(wordSpacingValue);
				}
		}

		private int countAllWhiteSpaceWidth(int allCommandsOverallWidth, int updatedCommandsOverallWidth, int updatedCommandsBlockWidth) {
			// w1 is the line's free room; w2 adds the part of the range's width that is not block
			// width.
			int w1 = mLineContext.getLineWidth() - allCommandsOverallWidth - mLineContext.getLineSpansHorizontalMBRSum();
			int w2 = w1 + updatedCommandsOverallWidth - updatedCommandsBlockWidth;
			return w2;
		}

		private int findIndexOfLastTabInLine(CommandList<AbstractLineContributionCommand> commands) {
			int indexOfLastTab = -1;

			// Scans the whole list, including trailing spaces commands, and returns -1 when there
			// is no tab.
			for (int i = commands.size() - 1; i >= 0; i--) {
				AbstractLineContributionCommand lineChild = commands.get(i);
				if (lineChild instanceof TabCommand) {
					indexOfLastTab = i;
					break;
				}
			}
			return indexOfLastTab;
		}
	}
}
