/*
 * Raises a command for superscript by half the font ascent, with font switching inherited.
 */
package de.dorrevia.mtext.tonic.format.command.line.style;

import de.dorrevia.mtext.tonic.format.command.line.AbstractLineCommand;

public class SuperscriptStyleCommand extends ScriptStyleCommand {

	SuperscriptStyleCommand(AbstractLineCommand manipulatedCommand) {
		super(manipulatedCommand);
	}

	@Override
	protected int calculateVerticalPositionMove() {
		int ascent = mCommand.getSpanContext().getFontMetrics().getAscent();
		// Ascent 21 gives -10.5, truncated toward zero to -10, so the text moves up 10.
		return (int) (ascent * (-0.5));
	}

	@Override
	public String getLogInfo() {
		return "Superscript";
	}
}
