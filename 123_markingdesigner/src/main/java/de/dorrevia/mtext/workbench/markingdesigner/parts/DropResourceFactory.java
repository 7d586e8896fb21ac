/*
 * Drop command factory that returns null for every resource and location, so drops onto the
 * designer yield no command.
 */
package de.dorrevia.mtext.workbench.markingdesigner.parts;

import de.dorrevia.mtext.workbench.common.dnd.IDropResourceCommandFactory;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;

public class DropResourceFactory implements IDropResourceCommandFactory {

  public Command processResource(EditPart target, Object resource, Point location) {
    return null;
  }  
}
