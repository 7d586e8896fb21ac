/*
 * GEF command with no members of its own, so all of its behaviour comes from Command.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import org.eclipse.gef.commands.Command;

public class CheckVectorGraphicSizeCommand extends Command {
}
