package de.dorrevia.mtext.workbench.common.dnd;

import de.dorrevia.mtext.workbench.common.syntax.AtomUsesSyntax;

import org.eclipse.gef.commands.Command;

/**
 * Command for updating the start position values of a nested uses syntax.
 */
public class UpdateUsesPositionCommand extends Command {
	private AtomUsesSyntax mSyntax;

	public UpdateUsesPositionCommand(AtomUsesSyntax syntax) {
		mSyntax = syntax;
	}
	
	/**
	 * Positions are recomputed from the root of the syntax each time this runs.
	 */
	public void execute() {
		DropDataModelUtils.updateUsesSyntaxPosition(mSyntax, mSyntax.getRoot());
	}
}
