/*
 * Centres a line. At line end the trailing spaces are first split off. The starting x is half the
 * room left after the commands' total width and the line spans' horizontal MBR sum, and the
 * commands are then placed left to right as in the left formatter.
 */
package de.dorrevia.mtext.tonic.format.line.alignment;

import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineContributionCommand;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.CommandPartInstanceState;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;

public class AlignmentCenterFormatter extends AbstractAlignmentFormatter {

	AlignmentCenterFormatter( LineFormatterContext lineContext )
	{
		super(lineContext);
	}

	public void formatAlignment(final TonicFormatter formatter, final CommandList.LineCommandCollection commands, boolean isLineEnd) {

		handleTrailingSpaces(commands, isLineEnd);

		final int commandsOverallWidth = commands.getCommandsOverallWidth();
		// For example, line width 1000, commands 600 and MBR sum 40 give (1000 - 600 - 40) / 2 =
		// 180; the division truncates, and the result is negative when the content is wider than
		// the line.
		int xPosition = (mLineContext.getLineWidth() - commandsOverallWidth - mLineContext.getLineSpansHorizontalMBRSum()) / 2;

		final CommandPartInstanceState instanceState = new CommandPartInstanceState(formatter, commands);

		for (AbstractLineContributionCommand contentCommand : commands) {
			instanceState.push(contentCommand);

			// The try/finally keeps every push matched by a pop even if positioning throws.
			try {
				SpanOffsetContext spanContext = contentCommand.getSpanContext();

				xPosition += getMBRPositionIncrement(spanContext);

				setPositionPoint(contentCommand, xPosition);

				xPosition += contentCommand.getLineProgress();

				setLastSpanContext(spanContext);
			}
			finally {
				instanceState.pop(contentCommand);
			}
		}
	}
}
