/*
 * Edits a `PageLayouts` value that holds four optional page slots (first, front, back, default)
 * and a parent reference. `changeValue`, `addChildValue` and `deleteChild` each copy the current
 * slots and replace the one named, with the new value, a factory default or null. They then build
 * a new value through `createPageLayouts` and hand it to `applyValue`. Menu items come from
 * `mPropertyNames` and are disabled once their page slot is set. The order of those names also
 * decides where a newly added child row is placed.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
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

/**
 * The {@link PageLayouts} stores the layouts for several different pages.
 * 
 */
public class PageLayoutsPropertyObject extends ParentedPropertyObject<PageLayouts> implements ISingleTemplateTypeListAbstractPropertyObject
{
	/**
	 * Child names in their display order, used both for the menu and for computing insertion
	 * positions.
	 */
	private List<String> mPropertyNames;

	public PageLayoutsPropertyObject(IStyleObject parent, Property property, PageLayouts propertyValue)
	{
		super(parent, property, propertyValue);
		mPropertyNames = PropertyValuesNames.getPageLayoutsPropertiesListNames();

	}

	/**
	 * When the current value is null, every slot not being changed becomes null.
	 */
	@Override
	public void changeValue(PropertyValueObject child, String columnName, Object value, List<Integer> sourceObjectPath)
	{
		PageLayouts objectValue = getValue();

		String parentRef = columnName.equals("PageLayoutsParent")
				? (String)value : (objectValue != null) ? objectValue.getParentRef() : null;

		PageLayout first = columnName.equals("FirstPage")
				? (PageLayout)value : (objectValue != null) ? objectValue.getLocalFirst() : null;

		PageLayout back = columnName.equals("BackPage")
				? (PageLayout)value : (objectValue != null) ? objectValue.getLocalBack() : null;

		PageLayout front = columnName.equals("FrontPage")
				? (PageLayout)value : (objectValue != null) ? objectValue.getLocalFront() : null;

		PageLayout defaultLayout = columnName.equals("DefaultPage")
				? (PageLayout)value : (objectValue != null) ? objectValue.getLocalDefault() : null;


		// The arguments follow `createPageLayouts`' order of first, front, back, default, which
		// differs from the order the locals are built in.
		applyValue(createPageLayouts(parentRef, first, front, back, defaultLayout), sourceObjectPath);
	}



	public void createMenuItems(Menu menu)
	{
		for (String propertyValueName : mPropertyNames)
			addMenuItem(menu, propertyValueName);
	}


	private void addMenuItem(Menu menu, String properyValueName)
	{
		MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
		menuItem.setText(Messages.getString("StyleView." + properyValueName + "Property"));
		menuItem.setData(properyValueName);
		menuItem.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				MenuItem selectedMenuItem = (MenuItem)e.widget;
				Object data = selectedMenuItem.getData();

				if (data != null && data instanceof String)
					addChildValue((String)data);
			}
		});
		// The enabled state is fixed when the menu is built; names other than the four page slots
		// are always enabled.
		menuItem.setEnabled(!isChildPropertyValueSet(properyValueName));
	}

	/**
	 * The named slot gets a fresh `PageLayout` from the factory with null data, and the parent
	 * reference and other slots are kept. An unknown name rebuilds the value unchanged.
	 */
	public void addChildValue(String propertyValueName)
	{
		PageLayout defaultValue = DefaultValueFactories.createDefaultValue(PageLayout.class, null);

		PageLayouts objectValue = getValue();

		PageLayout first = propertyValueName.equals("FirstPage")
				? defaultValue : (objectValue != null) ? objectValue.getLocalFirst() : null;

		PageLayout front = propertyValueName.equals("FrontPage")
				? defaultValue : (objectValue != null) ? objectValue.getLocalFront() : null;

		PageLayout back = propertyValueName.equals("BackPage")
				? defaultValue : (objectValue != null) ? objectValue.getLocalBack() : null;

		PageLayout defaultLayout = propertyValueName.equals("DefaultPage")
				? defaultValue : (objectValue != null) ? objectValue.getLocalDefault() : null;

		List<Integer> path = StyleTreeModelUtils.createPathToParentPropertyObject(this);
		// The path ends at the row position the new child will occupy among the existing children.
		path.add(getChildIndexByName(propertyValueName));

		applyValue(createPageLayouts(objectValue != null ? objectValue.getParentRef() : null, first, front, back, defaultLayout), path);
	}



	/**
	 * Returns true only for the four page slot names, when the matching local layout is non-null.
	 * Every other case, including a null value, returns false.
	 */
	private boolean isChildPropertyValueSet(String propertyValueName)
	{
		PageLayouts value = getValue();

		if (value != null)
		{
			// only the separate page layouts are checked here

			if ("FirstPage".equals(propertyValueName))
			{

				if (value.getLocalFirst() != null)
					return true;
				else
					return false;

			}
			else if ("BackPage".equals(propertyValueName))
			{
				if (value.getLocalBack() != null)
					return true;
				else
					return false;

			}
			else if ("FrontPage".equals(propertyValueName))
			{
				if (value.getLocalFront() != null)
					return true;
				else
					return false;

			}
			else if ("DefaultPage".equals(propertyValueName))
			{
				if (value.getLocalDefault() != null)
					return true;
				else
					return false;
			}

		}

		return false;

	}

	/**
	 * Determines the index of the child with the given name.
	 */
	public int getChildIndexByName(String name)
	{
		// Returns the position of the first child whose name sorts after the given name in
		// `mPropertyNames`, or the child count if none does. For example, if the name sits at
		// position 2 and the children sit at 0, 1 and 3, it returns 2. A name missing from the
		// list gets -1, so it lands before any listed child.
		int index = 0;

		// get position in list where a property of this name has to be placed 
		int expectedIndex = mPropertyNames.indexOf(name);
		for (int i = 0; i < getChildren().size(); i++)
		{
			index = i;
			PropertyValueObject child = getChildren().get(i);

			int expectedChildIndex = mPropertyNames.indexOf(child.getName());
			if (expectedChildIndex > expectedIndex)
				return index;
		}

		return getChildren().size();
	}

	@Override
	public void deleteChild(PropertyValueObject propertyValueObject)
	{
		PageLayouts objectValue = getValue();

		String propertyValueName = propertyValueObject.getName();

		PageLayout first = propertyValueName.equals("FirstPage")
				? null : (objectValue != null) ? objectValue.getLocalFirst() : null;

		PageLayout front = propertyValueName.equals("FrontPage")
				? null : (objectValue != null) ? objectValue.getLocalFront() : null;

		PageLayout back = propertyValueName.equals("BackPage")
				? null : (objectValue != null) ? objectValue.getLocalBack() : null;

		PageLayout defaultLayout = propertyValueName.equals("DefaultPage")
				? null : (objectValue != null) ? objectValue.getLocalDefault() : null;


		// The path ends at this object, with no child index, because the removed row no longer
		// exists.
		List<Integer> path = StyleTreeModelUtils.createPathToParentPropertyObject(this);
		applyValue(createPageLayouts(objectValue != null
				? objectValue.getParentRef() : null, first, front, back, defaultLayout), path);
	}

	@Override
	public Object getChildDefaultValue(String propertyValueName)
	{
		// there do not exist any default children
		return null;
	}

	/**
	 * Any exception from setting the parent reference is ignored. Each slot is set as given, and a
	 * null clears that slot.
	 */
	private PageLayouts createPageLayouts(String parentRef, PageLayout first, PageLayout front, PageLayout back, PageLayout defaultLayout)
	{
		PageLayouts.Builder builder = PageLayouts.builder();
		try
		{
			builder.setParentRef(parentRef);
		}
		catch (Exception e)
		{
			// ignore
		}

		builder.setLocalFirst(first);
		builder.setLocalBack(back);
		builder.setLocalFront(front);
		builder.setLocalDefault(defaultLayout);

		return builder.build();
	}

}
