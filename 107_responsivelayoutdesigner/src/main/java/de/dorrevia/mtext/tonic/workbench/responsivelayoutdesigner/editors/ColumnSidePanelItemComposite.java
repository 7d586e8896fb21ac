/*
 * Shows one grid column's responsive value in a side panel item and applies edits to it. The
 * getters turn the column's current number and unit into strings. The edit methods do not change
 * the column in place: each builds a new GridColumn and runs a ChangeGridColumnAction against the
 * editor with the old and new column. Deletion runs a RemoveColumnAction in the same way.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors;

import de.dorrevia.mtext.tonic.responsive.GridColumn;
import de.dorrevia.mtext.tonic.responsive.ResponsiveValue;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions.ChangeGridColumnAction;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions.RemoveColumnAction;

import org.eclipse.swt.widgets.Composite;

/**
 * Helper composite for providing a side panel item composite, controlling the responsive value
 * and unit of a grid column.
 */
public class ColumnSidePanelItemComposite extends SidePanelItemComposite<GridColumn>
{
	/**	Create the side panel item composite passing the style as parameter.	*/
	public ColumnSidePanelItemComposite(Composite parent, int style, GridColumn item,
			ResponsiveLayoutDesignerGraphicalEditor editor)
	{
		super(parent, style, item, editor);
	}

	protected String getUnit()
	{
		ResponsiveValue value = mItem.getResponsiveValue();
		return value.getResponsiveUnit().getUnit();
	}

	protected String getValue()
	{
		ResponsiveValue value = mItem.getResponsiveValue();
		// Double.toString always gives a decimal form, so 2 shows as "2.0" and 0.5 as "0.5".
		return Double.toString(value.getValue());
	}

	protected void deleteItem()
	{
		RemoveColumnAction removeAction = new RemoveColumnAction(mEditor, mItem);
		removeAction.run();
	}

	protected void valueModified(double newValue)
	{
		// Only the responsive value is set on the builder; the current unit is carried over
		// unchanged.
		GridColumn.Builder gridColumnBuilder = GridColumn.builder();
		GridColumn newGridColumn = gridColumnBuilder.setResponsiveValue(
				new ResponsiveValue(newValue, mItem.getResponsiveValue().getResponsiveUnit())).build();
		ChangeGridColumnAction action = new ChangeGridColumnAction(mEditor, mItem, newGridColumn);
		action.run();
	}

	protected void unitModified(ResponsiveValue.ResponsiveUnit unit)
	{
		GridColumn.Builder gridColumnBuilder = GridColumn.builder();
		// Choosing AUTO gives the shared auto value. For any other unit, a column that was auto
		// starts from that unit's default value. A column that already had a number keeps it, so
		// 3.0 in one unit becomes 3.0 in the new unit.
		GridColumn newGridColumn = gridColumnBuilder.setResponsiveValue(ResponsiveValue.ResponsiveUnit.AUTO.equals(unit) ?
				ResponsiveValue.RESPONSIVE_AUTO :
						new ResponsiveValue(ResponsiveValue.RESPONSIVE_AUTO.equals(mItem.getResponsiveValue()) ?
								unit.getDefaultValue() : mItem.getResponsiveValue().getValue(), unit)).build();
		ChangeGridColumnAction action = new ChangeGridColumnAction(mEditor, mItem, newGridColumn);
		action.run();
	}
}
