/*
 * Property node for a triplet type ID with no value of its own. It expands into two leaf
 * properties: the type's name and its hex form.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets;

import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.xdom.StringUtils;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.AdapterWithProperties;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.Property;

public class TripletTypeAdapter extends AdapterWithProperties implements Property
{
	private final int mTripletTypeID;

	public TripletTypeAdapter(int tripletTypeID)
	{
		mTripletTypeID = tripletTypeID;
	}
	
	@Override
	public String getPropertyName()
	{
		return Messages.getXDomCustomString("tripletType.title");
	}

	@Override
	public String getPropertyValue()
	{
		return null;
	}

	@Override
	public boolean addPropertiesToParent()
	{
		return false;
	}

	@Override
	public void createProperties()
	{
		// The name comes from AbstractTripletAdapter.getTripletName and the hex form from
		// StringUtils.formatHexID. Both are derived from the same stored ID.
		mBuilder.add(new LeafProperty("tripletType.typeid.name", AbstractTripletAdapter.getTripletName(mTripletTypeID)));
		mBuilder.add(new LeafProperty("tripletType.typeid.hex", StringUtils.formatHexID(mTripletTypeID)));
	}
}
