/*
 * Models a columns property as a list of column-definition children, one per column. Each edit
 * rebuilds the whole ColumnsDefinition and passes it to applyValue with a path to the affected
 * node. For this to work, the list of children must stay aligned by index with the columns of the
 * current value.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreeModelUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.DefaultValueFactories;

import java.util.ArrayList;
import java.util.List;

public class ColumnsDefinitionPropertyObject extends
		ParentedPropertyObject<ColumnsDefinition> implements
		ITypeListAbstractPropertyObject
{
	public ColumnsDefinitionPropertyObject(IStyleObject parent, Property property,
			ColumnsDefinition propertyValue)
	{
		super(parent, property, propertyValue);
	}

	public void changeValue(PropertyValueObject child, String name, Object value,
			List<Integer> sourceObjectPath)
	{
		ColumnsDefinition objectValue = getValue();
		ItemList<ColumnDefinition> columns = objectValue.getColumns();
		List<ColumnDefinition> newColumns = new ArrayList<ColumnDefinition>();
		List<PropertyValueObject> children = getChildren();
		for (int i = 0; i < children.size(); i++)
		{
			// The edited child is found by equals. Every other position copies the column at the
			// same index from the current value.
			if (children.get(i).equals(child))
			{
				newColumns.add((ColumnDefinition) value);
			}
			else
			{
				newColumns.add(columns.get(i));
			}
		}

		applyValue(new ColumnsDefinition(newColumns), sourceObjectPath);
	}

	public void addChildValue()
	{
		List<ColumnDefinition> result = new ArrayList<ColumnDefinition>();

		ColumnsDefinition columnsDefinition = getValue();
		if (columnsDefinition != null)
		{
			for (ColumnDefinition childRegion : columnsDefinition.getColumns())
			{
				result.add(childRegion);
			}
		}

		// The new column is appended at the end with the factory default, and the path gets its
		// index, which is the size minus one.
		result.add(DefaultValueFactories.createDefaultValue(ColumnDefinition.class, null));
		List<Integer> path = StyleTreeModelUtils.createPathToParentPropertyObject(this);
		path.add(Integer.valueOf(result.size() - 1));
		applyValue(new ColumnsDefinition(result), path);
	}

	public void deleteChild(PropertyValueObject propertyValueObject)
	{
		List<ColumnDefinition> result = new ArrayList<ColumnDefinition>();

		for (PropertyValueObject child : mChildren)
		{
			// Children are compared by identity, so only that exact child object is dropped. The
			// rest are rebuilt from the children's own values.
			if (child != propertyValueObject)
			{
				result.add((ColumnDefinition) child.getValue());
			}
		}

		List<Integer> path = StyleTreeModelUtils.createPathToParentPropertyObject(this);
		// Removing the last column yields null instead of an empty ColumnsDefinition.
		applyValue(result.isEmpty() ? null : new ColumnsDefinition(result), path);
	}

	public Object getChildDefaultValue(String name)
	{
		return null;
	}
}
