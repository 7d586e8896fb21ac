/*
 * Left-aligns a line by placing its commands in list order from x 0. Each command starts after the
 * previous command's line progress plus the edge and spacing increment from
 * getMBRPositionIncrement. The justified formatter reuses this positioning step after setting word
 * spacing.
 */
package de.dorrevia.mtext.tonic.format.line.alignment;

import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineContributionCommand;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.CommandPartInstanceState;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;

public class AlignmentLeftFormatter extends AbstractAlignmentFormatter {

	protected AlignmentLeftFormatter( LineFormatterContext lineContext )
	{
		super(lineContext);
	}

	/**
	 * Formats alignment for one specific line's commands
	 *
	 * @param formatter Containing formatter
	 * @param commands  Line command collection
	 */
	public void formatAlignment(final TonicFormatter formatter, final CommandList.LineCommandCollection commands, boolean isLineEndFormatting ) {

		// trailing spaces must not be treated in left alignment

		int xPosition = 0;

		final CommandPartInstanceState instanceState = new CommandPartInstanceState(formatter, commands);

		// For example, a first span with left MBP 4 and progress 100, followed by a second span
		// with left MBP 2, previous right MBP 4 and no spacing, gives x 4 and then 4 + 100 + 4 + 2
		// = 110.
		for (AbstractLineContributionCommand contentCommand : commands) {
			instanceState.push(contentCommand);

			// Each push is paired with a pop in finally, so the instance state matches the command
			// being positioned even when an exception occurs.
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
