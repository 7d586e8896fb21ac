package de.dorrevia.mtext.tonic.format.command.line.style;

import de.dorrevia.mtext.tonic.format.command.line.AbstractLineCommand;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;

public class SubscriptStyleCommand extends ScriptStyleCommand {

	SubscriptStyleCommand(AbstractLineCommand manipulatedCommand) {
		super(manipulatedCommand);
	}

	@Override
	public void execute(LineFormatterContext context) {
		// This runs after the move so the bottom edge uses the lowered top.
		super.execute(context);

		// also the line height can be affected since the subscript position
		// shall be included into line height!
		int bottomYPosition = mCommand.getTop() + mCommand.getHeight();
		// add margin, border and padding
		bottomYPosition += mCommand.getSpanContext().getElementHandler().getMBPIn(Orientation.BOTTOM);

		// The line only grows, so a lowered subscript can make the line taller.
		context.updateLineHeightIfNeeded(bottomYPosition);
	}

	@Override
	protected int calculateVerticalPositionMove() {
		int ascent = mCommand.getSpanContext().getFontMetrics().getAscent();
		// Moves down a third of the ascent, truncated, e.g. ascent 12 gives 4.
		return (int) (ascent * 0.3333333333333333);
	}

	@Override
	public String getLogInfo() {
		return "Subscript";
	}
}
