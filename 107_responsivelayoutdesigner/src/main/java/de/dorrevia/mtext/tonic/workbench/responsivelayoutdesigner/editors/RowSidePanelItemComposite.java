/*
 * One side panel entry for a single GridRow, which reads the row's value and unit for display and
 * turns the user's edits into actions. Every edit builds a new GridRow holding only the new
 * responsive value and runs a ChangeGridRowAction that pairs it with the current row. Deletion
 * runs a RemoveRowAction. Each action is created and run at once, without passing through an
 * action registry.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors;

import static de.dorrevia.mtext.tonic.responsive.ResponsiveValue.RESPONSIVE_AUTO;

import de.dorrevia.mtext.tonic.responsive.GridRow;
import de.dorrevia.mtext.tonic.responsive.ResponsiveValue;
import de.dorrevia.mtext.tonic.responsive.ResponsiveValue.ResponsiveUnit;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions.ChangeGridRowAction;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions.RemoveRowAction;

import org.eclipse.swt.widgets.Composite;

public class RowSidePanelItemComposite extends SidePanelItemComposite<GridRow> {

   public RowSidePanelItemComposite(Composite parent, int style, GridRow item,
      ResponsiveLayoutDesignerGraphicalEditor editor) {
      super(parent, style, item, editor);
   }

   @Override
   protected String getUnit() {
      return mItem.getResponsiveValue().getResponsiveUnit().getUnit();
   }

   @Override
   protected String getValue() {
      // Always gives a decimal form: a value of 12 is shown as "12.0".
      return Double.toString(mItem.getResponsiveValue().getValue());
   }

   @Override
   protected void deleteItem() {
      RemoveRowAction removeAction = new RemoveRowAction(mEditor, mItem);
      removeAction.run();
   }

   @Override
   protected void valueModified(double value) {
      // The current unit is kept and only the number changes, so entering 40 for a row of 25 in
      // some unit gives 40 in that same unit.
      GridRow.Builder gridRowBuilder = GridRow.builder();
      GridRow newGridRow = gridRowBuilder
         .setResponsiveValue(new ResponsiveValue(value, mItem.getResponsiveValue().getResponsiveUnit())).build();
      ChangeGridRowAction action = new ChangeGridRowAction(mEditor, mItem, newGridRow);
      action.run();
   }

   @Override
   protected void unitModified(ResponsiveUnit unit) {
      GridRow.Builder gridRowBuilder = GridRow.builder();
      // Three cases: switching to AUTO gives RESPONSIVE_AUTO with no number; leaving AUTO for
      // another unit starts at that unit's default value, because the auto value has no number
      // worth keeping; switching between two non-auto units keeps the number, so 25 in one unit
      // becomes 25 in the other.
      GridRow newGridRow = gridRowBuilder.setResponsiveValue(ResponsiveUnit.AUTO.equals(unit) ? RESPONSIVE_AUTO
         : new ResponsiveValue(RESPONSIVE_AUTO.equals(mItem.getResponsiveValue()) ? unit.getDefaultValue()
            : mItem.getResponsiveValue().getValue(), unit)).build();
      ChangeGridRowAction action = new ChangeGridRowAction(mEditor, mItem, newGridRow);
      action.run();
   }
}
