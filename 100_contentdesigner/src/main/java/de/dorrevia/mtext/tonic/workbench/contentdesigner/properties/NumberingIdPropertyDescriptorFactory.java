/*
 * Builds an editable combo-box descriptor whose choices are the ids of the numberings available to
 * a paragraph, in the order getAvailableNumberings returns them. For a model that is not a
 * ParObject the descriptor is still created, but it offers no choices.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ParObject;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class NumberingIdPropertyDescriptorFactory implements IPropertyDescriptorFactory
{
	public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName)
	{
		List<String> items = new ArrayList<String>();

		if (model instanceof ParObject)
		{
			List<Numbering> numberings = ((ParObject) model).getAvailableNumberings();

			// Numberings with duplicate ids would appear as duplicate entries, since nothing
			// filters them.
			for (Numbering numbering : numberings)
			{
				items.add(numbering.getId());
			}
		}
		return new EditableComboBoxPropertyDescriptor(id, displayName, items.toArray(new String[items.size()]));
	}
}
