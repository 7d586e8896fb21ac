/*
 * Wraps one triplet adapter as a numbered entry in a triplet list. The label is its one-based
 * position and the value is the triplet's title. Its children, and whether it has any, come
 * straight from the wrapped adapter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets;

import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.Adapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.Property;

import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class TripletListElementAdapter extends Adapter implements Property
{
	private final AbstractTripletAdapter mTripletAdapter;
	private final int mIndex;
	
	public TripletListElementAdapter(AbstractTripletAdapter tripletAdapter, int index)
	{
		mTripletAdapter = tripletAdapter;
		mIndex = index;
	}
	
	@Override
	public List<? extends Property> getProperties()
	{
		return mTripletAdapter.getProperties();
	}

	@Override
	public String getPropertyName()
	{
		// Index 0 yields "Triplet 1". Unlike the other labels in these adapters, this text does
		// not come from Messages.
		return String.format("Triplet %d", mIndex + 1);
	}

	@Override
	public String getPropertyValue()
	{
		return mTripletAdapter.formatTripletTitle();
	}

	@Override
	public boolean hasProperties()
	{
		return mTripletAdapter.hasProperties();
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
