/*
 * Right-aligns a line by splitting off trailing spaces at line end and then walking the commands
 * from last to first, starting at the line width. Each command's x is found by subtracting its
 * edge increment and its line progress.
 */
package de.dorrevia.mtext.tonic.format.line.alignment;

import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineContributionCommand;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.CommandPartInstanceState;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;

public class AlignmentRightFormatter extends AbstractAlignmentFormatter {

	protected AlignmentRightFormatter( LineFormatterContext lineContext ) {
		super(lineContext);
	}

	public void formatAlignment(TonicFormatter formatter, CommandList.LineCommandCollection commands, boolean isLineEnd) {
		handleTrailingSpaces(commands, isLineEnd);

		int xPosition = mLineContext.getLineWidth();

		final CommandPartInstanceState instanceState = new CommandPartInstanceState(formatter, commands);

		// In this reverse walk the recorded previous span is the one to the right, so the
		// subtracted increment holds the current span's left MBP, that right-hand span's right MBP
		// and the spacing between them.
		for (int i = commands.size() - 1; i >= 0; i--) {
			AbstractLineContributionCommand contentCommand = commands.get(i);

			instanceState.push(contentCommand);

			try {
				SpanOffsetContext spanContext = contentCommand.getSpanContext();

				xPosition -= getMBRPositionIncrement(spanContext);

				xPosition -= contentCommand.getLineProgress();

				setPositionPoint(contentCommand, xPosition);

				setLastSpanContext(spanContext);
			}
			finally {
				instanceState.pop(contentCommand);
			}
		}
	}
}
