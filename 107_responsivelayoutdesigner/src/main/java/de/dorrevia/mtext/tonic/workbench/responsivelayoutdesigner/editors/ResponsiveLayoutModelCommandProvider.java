/*
 * Each method returns a GEF Command instead of changing the model itself, so the caller decides
 * whether and when to execute it. Edits to grid columns and rows are expressed as replacing an old
 * GridColumn or GridRow value with a new one. A property change pairs a Property with its new
 * value, and regions are added without arguments and deleted by their ResponsiveRegionModel.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors;

import de.dorrevia.mtext.tonic.responsive.GridColumn;
import de.dorrevia.mtext.tonic.responsive.GridRow;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveRegionModel;

import org.eclipse.gef.commands.Command;

/** Interface to abstract the creation of commands acting on the complete responsive layout model. */
public interface ResponsiveLayoutModelCommandProvider {

   Command getAddColumnCommand();

   Command getAddRowCommand();

   Command getDeleteColumnCommand(GridColumn column);

   Command getDeleteRowCommand(GridRow row);

   Command getChangePropertyCommand(Property property, Object value);

   Command getAddRegionCommand();

   Command getDeleteRegionCommand(ResponsiveRegionModel responsiveRegionModel);

   Command getChangeGridColumnCommand(GridColumn oldColumn, GridColumn newColumn);

   Command getChangeGridRowCommand(GridRow oldRow, GridRow newRow);
}
