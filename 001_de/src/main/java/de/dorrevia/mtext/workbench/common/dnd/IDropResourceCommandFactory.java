package de.dorrevia.mtext.workbench.common.dnd;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;

/**
 * Interface for command creation based on a dropped resource.
 */
public interface IDropResourceCommandFactory {
	/**
	 * Return null to pass the item, a resource or a dropped variable, on to the next factory.
	 */
	Command processResource(EditPart targetPart, Object resource, Point location);
}
