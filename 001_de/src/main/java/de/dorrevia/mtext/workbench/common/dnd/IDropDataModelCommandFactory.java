/*
 * Declares one callback that builds a GEF command for a data model node dropped from a file onto
 * an edit part at a point.
 */
package de.dorrevia.mtext.workbench.common.dnd;

import de.dorrevia.mtext.format.datamapping.DataModelNode;

import org.eclipse.core.resources.IFile;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;

public interface IDropDataModelCommandFactory {
	Command processDataModelNode(EditPart targetPart, DataModelNode mappingRoot, IFile source, Point location);
}
