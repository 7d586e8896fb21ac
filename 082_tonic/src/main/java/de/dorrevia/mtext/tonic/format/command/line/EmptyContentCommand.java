/*
 * Text command with no data element and no pending word that never merges, and that takes part in
 * line casting only as the casting's last command.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.format.command.context.WordCommandContext;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.line.appender.LineCastingContainer;

public class EmptyContentCommand extends TextCommand {

	EmptyContentCommand(WordCommandContext contentContext, int spanItemId) {
		super(contentContext, false, null, spanItemId);
	}

	@Override
	public boolean isMergeable() {
		return false;
	}

	@Override
	public boolean involveCommandIntoCasting(LineCastingContainer lineCasting, LineCommand nextSibling) throws CommandException {
		if (lineCasting.isLastCommand(this)) {
			return super.involveCommandIntoCasting(lineCasting, nextSibling);
		}
		// Anywhere else in the casting it takes itself out of the pending commands and reports
		// that it was not involved.
		lineCasting.removePending(this);
		return false;
	}
}
