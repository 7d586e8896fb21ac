/*
 * Models a borders property in the style tree in which each side is a separate child value. Every
 * edit rebuilds a whole Borders value from the current one and hands it to applyValue, with a path
 * that locates the edited node. Sides are picked by the exact names "Top", "Right", "Left" and
 * "Bottom". createMenuItems offers one item per name in mPropertyNames, and choosing an item calls
 * addChildValue.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.PropertyValuesNames;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreeModelUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.DefaultValueFactories;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class BordersPropertyObject extends ParentedPropertyObject<Borders> implements
		ISingleTemplateTypeListAbstractPropertyObject
{
	/**
	 * The order of this list decides the menu order and, through getChildIndexByName, where a
	 * newly added child is placed among its siblings.
	 */
	private List<String> mPropertyNames = PropertyValuesNames
			.getIndentsPropertiesListNames();

	public BordersPropertyObject(IStyleObject parent, Property property,
			Borders propertyValue)
	{
		super(parent, property, propertyValue);
	}

	public void changeValue(PropertyValueObject child, String name, Object value,
			List<Integer> sourceObjectPath)
	{
		// If there is no current value, the three sides not being edited become null. A name
		// matching none of the four sides copies every side unchanged.
		Borders objectValue = getValue();

		LineStyle top = name.equals("Top") ? (LineStyle) value
				: objectValue != null ? objectValue.getTop() : null;
		LineStyle right = name.equals("Right") ? (LineStyle) value
				: objectValue != null ? objectValue.getRight() : null;
		LineStyle left = name.equals("Left") ? (LineStyle) value
				: objectValue != null ? objectValue.getLeft() : null;
		LineStyle bottom = name.equals("Bottom") ? (LineStyle) value
				: objectValue != null ? objectValue.getBottom() : null;
		// The constructor takes the sides as left, top, right, bottom, which is not the order the
		// locals are built in.
		applyValue(new Borders(left, top, right, bottom), sourceObjectPath);
	}

	public void addChildValue(String propertyValueName)
	{
		LineStyle defaultValue = DefaultValueFactories.createDefaultValue(
				LineStyle.class, null);
		Borders objectValue = getValue();
		LineStyle top = propertyValueName.equals("Top") ? defaultValue
				: objectValue != null ? objectValue.getTop() : null;
		LineStyle right = propertyValueName.equals("Right") ? defaultValue
				: objectValue != null ? objectValue.getRight() : null;
		LineStyle left = propertyValueName.equals("Left") ? defaultValue
				: objectValue != null ? objectValue.getLeft() : null;
		LineStyle bottom = propertyValueName.equals("Bottom") ? defaultValue
				: objectValue != null ? objectValue.getBottom() : null;
		// The path points at this property object and then at the index the new child will occupy,
		// so the tree can locate the added node.
		List<Integer> path = StyleTreeModelUtils.createPathToParentPropertyObject(this);
		path.add(Integer.valueOf(getChildIndexByName(propertyValueName)));
		applyValue(new Borders(left, top, right, bottom), path);
	}

	public void createMenuItems(Menu menu)
	{
		for (String propertyValueName : mPropertyNames)
		{
			addMenuItem(menu, propertyValueName);
		}
	}

	private void addMenuItem(Menu menu, final String properyValueName)
	{
		// The label comes from the message key "StyleView.<name>Property". The raw name is kept as
		// item data so the listener knows which side to add.
		MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
		menuItem.setText(Messages.getString("StyleView." + properyValueName
				+ "Property"));
		menuItem.setData(properyValueName);
		menuItem.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				MenuItem selectedMenuItem = (MenuItem) e.widget;
				Object data = selectedMenuItem.getData();
				if (data != null && data instanceof String)
				{
					addChildValue((String) data);
				}
			}
		});
		// The item for a side that is already set is disabled, so the same side cannot be added
		// twice.
		menuItem.setEnabled(!isChildPropertyValueSet(properyValueName));
	}

	/**
	 * Returns true only when a value exists and its named side is non-null. A null value or an
	 * unknown name gives false.
	 */
	private boolean isChildPropertyValueSet(String propertyValueName)
	{
		if (getValue() != null)
		{
			if ("Top".equals(propertyValueName))
			{
				if (getValue().getTop() != null)
				{
					return true;
				}

				return false;
			}
			else if ("Right".equals(propertyValueName))
			{
				if (getValue().getRight() != null)
				{
					return true;
				}

				return false;
			}
			else if ("Left".equals(propertyValueName))
			{
				if (getValue().getLeft() != null)
				{
					return true;
				}

				return false;
			}
			else if ("Bottom".equals(propertyValueName))
			{
				if (getValue().getBottom() != null)
				{
					return true;
				}

				return false;
			}
		}

		return false;
	}

	/**
	 * Returns the index of the first child whose name comes later in mPropertyNames, or the child
	 * count if none does. Example: with names A, B, C and children A and C, adding B gives
	 * expectedIndex 1. Child A has 0 and is skipped, and child C has 2 > 1, so 1 is returned.
	 */
	public int getChildIndexByName(String name)
	{
		int index = 0;
		int expectedIndex = mPropertyNames.indexOf(name);
		for (int i = 0; i < getChildren().size(); i++)
		{
			index = i;
			PropertyValueObject child = getChildren().get(i);
			int expectedChildIndex = mPropertyNames.indexOf(child.getName());
			if (expectedChildIndex > expectedIndex)
			{
				return index;
			}
		}

		return getChildren().size();
	}

	public void deleteChild(PropertyValueObject propertyValueObject)
	{
		// The current value must be non-null here, because its sides are read without a check.
		Borders objectValue = getValue();

		String propertyValueName = propertyValueObject.getName();

		LineStyle top = propertyValueName.equals("Top") ? null
				: objectValue.getTop();
		LineStyle right = propertyValueName.equals("Right") ? null
				: objectValue.getRight();
		LineStyle left = propertyValueName.equals("Left") ? null
				: objectValue.getLeft();
		LineStyle bottom = propertyValueName.equals("Bottom") ? null
				: objectValue.getBottom();

		// Unlike addChildValue, this path stops at this property object, because the removed child
		// no longer has a position.
		List<Integer> path = StyleTreeModelUtils.createPathToParentPropertyObject(this);
		applyValue(new Borders(left, top, right, bottom), path);
	}

	public Object getChildDefaultValue(String name)
	{
		// No side has its own default, so every name gets null.
		return null;
	}
}
