/*
 * Leaf property for one token name. Its label is its one-based position and its value is the name
 * string itself. It has no children and no custom descriptor.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets;

import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.Adapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.Property;

import java.util.Collections;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class TokenNameAdapter extends Adapter implements Property
{
	private final String mValue;
	/**
	 * Zero-based. TokenNameListAdapter passes the list position and the label adds one, so index 2
	 * reads as token name 3.
	 */
	private final int mIndex;
	
	public TokenNameAdapter(int index, String value)
	{
		mValue = value;
		mIndex = index;
	}
	
	@Override
	public List<Property> getProperties()
	{
		return Collections.emptyList();
	}

	@Override
	public String getPropertyName()
	{
		return String.format("%s %d", Messages.getXDomCustomString("tripletInfo.tokenName"), mIndex + 1);
	}

	@Override
	public String getPropertyValue()
	{
		return mValue;
	}

	@Override
	public boolean hasProperties()
	{
		return false;
	}

	@Override
	public boolean addPropertiesToParent()
	{
		return false;
	}

	@Override
	public void createProperties()
	{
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
