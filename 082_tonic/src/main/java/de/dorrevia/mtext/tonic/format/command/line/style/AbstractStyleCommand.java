/*
 * Base for style commands that alter one line command, held in mCommand, when executed against a
 * line formatter context.
 */
package de.dorrevia.mtext.tonic.format.command.line.style;

import de.dorrevia.mtext.tonic.format.command.Command;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineCommand;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;

public abstract class AbstractStyleCommand implements Command<LineFormatterContext> {
	protected AbstractLineCommand mCommand;

	AbstractStyleCommand(AbstractLineCommand manipulatedCommand) {
		mCommand = manipulatedCommand;
	}

}
