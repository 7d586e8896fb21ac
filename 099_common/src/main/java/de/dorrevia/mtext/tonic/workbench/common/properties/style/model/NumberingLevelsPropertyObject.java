/*
 * Edits a numbering `Levels` value as a list of child rows. Every change, addition or deletion
 * copies the current level list, changes one entry, wraps the result in a new `Levels` and passes
 * it to `applyValue` with a path to the affected row. The popup menu offers three level kinds, and
 * choosing one calls `addChildValue`. That method appends a default `Level` whose number comes
 * from `StyleTreeModelUtils` and whose definition class matches the kind. `DefaultValueData`
 * carries that number and class to the default value factory.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.ImageDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SymbolDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreeModelUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.DefaultValueFactories;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class NumberingLevelsPropertyObject extends ParentedPropertyObject<Levels> implements ITemplateTypeListAbstractPropertyObject
{
	public NumberingLevelsPropertyObject(IStyleObject parent, Property property, Levels propertyValue)
	{
		super(parent, property, propertyValue);
	}

	/**
	 * Child rows must be in the same order and count as `getLevels()`, because index i of the
	 * children is used to read level i.
	 */
	public void changeValue(PropertyValueObject child, String columnName, Object value, List<Integer> sourceObjectPath)
	{
		Levels objectValue = getValue();
		List<Level> levels = new ArrayList<Level>(objectValue.getLevels());
		List<Level> newLevels = new ArrayList<Level>();
		List<PropertyValueObject> children = getChildren();
		for (int i = 0; i < children.size(); i++)
		{
			// The edited row takes the new value, cast to `Level`, and every other row keeps its
			// current level.
			if (children.get(i).equals(child))
			{
				newLevels.add((Level)value);
			}
			else
			{
				newLevels.add(levels.get(i));
			}
		}

		applyValue(new Levels(newLevels), sourceObjectPath);
	}

	public void addChildValue(String propertyValueName)
	{
		List<Level> result = new ArrayList<Level>();

		Levels levels = getValue();
		// A null current value is treated as an empty list, so the new level becomes the only
		// entry.
		if (levels != null)
		{
			for (Level level : levels.getLevels())
			{
				result.add(level);
			}
		}

		Class levelDefinitionClazz = null;
		// Any other name leaves the definition class null and passes it on to the factory as null.
		switch (propertyValueName)
		{
		case "TextLevel":
			levelDefinitionClazz = TextDefinition.class;
			break;
		case "ImageLevel":
			levelDefinitionClazz = ImageDefinition.class;
			break;
		case "SymbolLevel":
			levelDefinitionClazz = SymbolDefinition.class;
			break;
		}

		// The number is computed from the value before the append, so it reflects only the
		// existing levels.
		int firstPossibleLevelNumber = StyleTreeModelUtils.getFirstPossibleLevelNumber(this.getValue());

		result.add(DefaultValueFactories.createDefaultValue(Level.class,
				new NumberingLevelsPropertyObject.DefaultValueData(firstPossibleLevelNumber, levelDefinitionClazz)));

		List<Integer> path = StyleTreeModelUtils.createPathToParentPropertyObject(this);
		// The path points at the appended entry: with two existing levels, `result` holds three
		// and index 2 is added.
		path.add(result.size() - 1);
		this.applyValue(new Levels(result), path);
	}


	/**
	 * No child kind has a default value here, so every name yields null.
	 */
	public Object getChildDefaultValue(String propertyValueName)
	{
		return null;
	}


	public void createMenuItems(Menu menu)
	{
		addMenuItem(menu, "TextLevel");
		addMenuItem(menu, "ImageLevel");
		addMenuItem(menu, "SymbolLevel");
	}

	/**
	 * The label comes from the message key "StyleView." + name + "Property", for example
	 * "StyleView.TextLevelProperty". The name is also stored as item data so the listener can read
	 * it back and pass it to `addChildValue`.
	 */
	private void addMenuItem(Menu menu, String properyValueName)
	{
		MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
		menuItem.setText(Messages.getString(
				"StyleView." + properyValueName + "Property"));
		menuItem.setData(properyValueName);
		menuItem.addSelectionListener(new SelectionAdapter()
		{

			public void widgetSelected(SelectionEvent e)
			{
				MenuItem selectedMenuItem = (MenuItem)e.widget;

				Object data = selectedMenuItem.getData();
				if (data != null && data instanceof String)
				{
					addChildValue((String)data);

				}

			}
		});

	}


	/**
	 * Simple POJO which holds both the level number and the level type information
	 * 
	 */
	public class DefaultValueData
	{
		private Class mLevelDefinitnionClazz;
		private Integer mNumber;


		/**
		 * Holds the level number and the definition class, which `addChildValue` passes to
		 * `DefaultValueFactories` when creating a `Level`.
		 */
		protected DefaultValueData(Integer number, Class levelDefinitionClazz)
		{
			mNumber = number;
			mLevelDefinitnionClazz = levelDefinitionClazz;
		}

		public Class getLevelDefinitnionClazz()
		{
			return mLevelDefinitnionClazz;
		}

		public Integer getNumber()
		{
			return mNumber;
		}
	}

	/**
	 * Rows are compared by identity, and the remaining rows' values are rebuilt in order. The path
	 * ends at this object rather than a child index, since the deleted row no longer exists.
	 */
	public void deleteChild(PropertyValueObject propertyValueObject)
	{
		List<Level> result = new ArrayList<Level>();

		for (PropertyValueObject child : mChildren)
		{
			if (child != propertyValueObject)
			{
				result.add((Level)child.getValue());

			}
		}
		List<Integer> path = StyleTreeModelUtils.createPathToParentPropertyObject(this);
		this.applyValue(new Levels(result), path);

	}




}
