/*
 * Moves a line command vertically for raised or lowered script. It first switches the command to
 * its style-related font, then shifts its top by the amount the subclass computes. The left edge
 * stays unchanged.
 */
package de.dorrevia.mtext.tonic.format.command.line.style;

import de.dorrevia.mtext.tonic.format.command.line.AbstractLineCommand;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;

public abstract class ScriptStyleCommand extends AbstractStyleCommand {

	ScriptStyleCommand(AbstractLineCommand manipulatedCommand) {
		super(manipulatedCommand);
	}

	@Override
	public void execute(LineFormatterContext context) {

		// change font and move vertical position
		FontMetricsContainer fontMetrics = mCommand.getSpanContext().getFontMetrics();
		mCommand.applyFont(fontMetrics.getStyleRelatedFont());

		int verticalPositionMove = calculateVerticalPositionMove();
		// Y grows downward here, so a positive move lowers the text and a negative one raises it.
		mCommand.setPosition(mCommand.getLeft(), mCommand.getTop() + verticalPositionMove);
	}

	protected abstract int calculateVerticalPositionMove();
}
