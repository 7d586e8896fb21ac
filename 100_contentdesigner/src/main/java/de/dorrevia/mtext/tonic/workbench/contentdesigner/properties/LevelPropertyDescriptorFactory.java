/*
 * Produces an editable combo box descriptor whose choices are the levels a paragraph model
 * reports, each shown as its decimal string.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ParObject;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class LevelPropertyDescriptorFactory implements IPropertyDescriptorFactory
{
	public LevelPropertyDescriptorFactory()
	{
	}

	public IPropertyDescriptor createPropertyDescriptor(Object model, Property id,
		String displayName)
	{
		List<String> items = new ArrayList<String>();
		// Any model that is not a ParObject gets an empty choice list, so the combo then offers no
		// predefined entries.
		if (model instanceof ParObject)
		{
			List<Integer> levels = ((ParObject)model).getAvailableLevels();
			for (Integer level : levels)
			{
				items.add(String.valueOf(level));
			}
		}
		
		return new EditableComboBoxPropertyDescriptor(id, displayName,  items.toArray(new String[items.size()]));
	}

}
