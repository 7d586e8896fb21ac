/*
 * Resolves overflow of an unwrapped span compound by truncating its sub-commands instead of
 * hyphenating; processHyphenation always returns false. splitRoughlyLongWord keeps the leading
 * sub-commands whose running width fits and cuts the first overflowing text command through the
 * base split. It then replaces the compound's sub-commands with the kept ones plus the base's
 * current-line pieces, and everything after is lost. The text hooks read mActiveCommand, which is
 * set only while that base split runs.
 */
package de.dorrevia.mtext.tonic.format.line.appender;

import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineCommand;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.LineCommand;
import de.dorrevia.mtext.tonic.format.command.line.TextCommand;
import de.dorrevia.mtext.tonic.format.command.line.UnwrappedSpanCompoundCommand;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;

import java.util.Collection;
import java.util.List;

/**
 * Hyphenation handler for unwrapped span text elements. Words are truncated loosing rest strings.
 * 
 */
public class UnwrappedSpanHyphenationHandler extends HyphenationHandler {
	/** Compound command owning unwrapped span text elements */
	private UnwrappedSpanCompoundCommand mInputCommand;

	/** Reference to currently processed text command */
	private TextCommand mActiveCommand;

	public UnwrappedSpanHyphenationHandler(UnwrappedSpanCompoundCommand command, CommandAllocationContext allocationContext) {
		super(command.getSpanContext(), allocationContext, null);
		mInputCommand = command;
	}

	@Override
	public boolean processHyphenation(int availableSpace) {
		return false;
	}

	@Override
	protected CharSequence getTextForHyphenation() {
		return mActiveCommand.getText();
	}

	@Override
	protected SpanOffsetContext getGeneralSpanContext() {
		return mActiveCommand.getSpanContext();
	}

	@Override
	protected Data getDataElement() {
		return mActiveCommand.getDataElement();
	}

	@Override
	protected int getCommandSpanItemId() {
		return mActiveCommand.getSpanItemId();
	}

	public static HyphenationHandler createHyphenationHandler(UnwrappedSpanCompoundCommand command, CommandAllocationContext allocationContext) {
		return new UnwrappedSpanHyphenationHandler(command, allocationContext);
	}

	@Override
	public void splitRoughlyLongWord(int availableSpace) {
		Collection<LineCommand> subCommands = mInputCommand.getSubCommands();
		List<LineCommand> resultedCommands = new CommandList<>();
		int width = 0;
		for (LineCommand lineCommand : subCommands) {
			// A sub-command that is not an AbstractLineCommand is skipped, and its width is not
			// counted.
			if (!(lineCommand instanceof AbstractLineCommand)) {
				continue;
			}

			int commandWidth = ((AbstractLineCommand) lineCommand).getWidth();
			width += commandWidth;

			// With available space 1000 and widths 400, 500 and 300, the running widths 400 and
			// 900 are kept. At 1200 the third item gets 300 - (1200 - 1000) = 100.
			if (width <= availableSpace) {
				resultedCommands.add(lineCommand);
			} else {
				// A non-text sub-command that overflows ends the scan without being cut or kept.
				if (lineCommand instanceof TextCommand) {
					mActiveCommand = (TextCommand) lineCommand;
					try {
						int itemAvaiableSpace = commandWidth - (width - availableSpace);
						super.splitRoughlyLongWord(itemAvaiableSpace);
					} finally {
						// Cleared even if the split throws, so the hooks never see a stale
						// command.
						mActiveCommand = null;
					}
				}
				break;
			}
		}
		// Pieces the base split left in mCurrentLineCommands follow the sub-commands that fit
		// whole.
		resultedCommands.addAll(mCurrentLineCommands);
		mInputCommand.updateSubCommands(resultedCommands);
	}

	@Override
	protected void initInvisibleChars(InputContainer input) {
		// Only reached during the base split, while mActiveCommand is set.
		input.setInvisibleChars(mActiveCommand.getInvisibleChars());
	}
}
