package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.Command;

/** Interface to abstract the creation of commands acting on a single responsive region. */
public interface ResponsiveRegionModelCommandProvider {
   Command createChangeResponsiveRegionNameCommand(String name);

   /**
    * Takes draw2d Point, not the SWT Point used by the region side panel.
    */
   Command createSetBoundsCommand(Point boundsMovePoint, Point locationByBoundsMove);
}
