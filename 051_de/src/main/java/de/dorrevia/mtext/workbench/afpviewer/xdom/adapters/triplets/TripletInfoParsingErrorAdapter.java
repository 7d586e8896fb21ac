/*
 * Property with the same title as TripletInfoAdapter but no value, no children and no custom
 * descriptor. It implements Property directly rather than extending an adapter base, so every
 * method returns a fixed answer and createProperties does nothing.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets;

import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.Property;

import java.util.Collections;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class TripletInfoParsingErrorAdapter implements Property
{
	@Override
	public List<? extends Property> getProperties()
	{
		return Collections.emptyList();
	}

	@Override
	public boolean hasProperties()
	{
		return false;
	}

	@Override
	public void createProperties()
	{
	}

	@Override
	public boolean addPropertiesToParent()
	{
		return false;
	}

	@Override
	public String getPropertyName()
	{
		return Messages.getXDomCustomString("tripletInfo.title");
	}

	@Override
	public String getPropertyValue()
	{
		return null;
	}

	@Override
	public boolean hasCustomPropertyDescriptor()
	{
		return false;
	}

	@Override
	public IPropertyDescriptor getCustomPropertyDescriptor(String category)
	{
		return null;
	}
}
