/*
 * Turns a list of parsed triplets into adapters once, in the constructor, and keeps two parallel
 * lists. The first holds the triplet adapters themselves, which tree code fetches through
 * getTripletAdapters. The second holds index-carrying TripletListElementAdapter wrappers, which
 * form this property's children. Invalid triplets get an InvalidTripletAdapter and are reported to
 * the structure error handler; all others go through TripletAdapterFactory. Because the children
 * exist from the start, createProperties has nothing to do.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets;

import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.InvalidTriplet;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.xdom.StringUtils;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.Adapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.StructureErrorHandler;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.Property;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.TripletAdapterFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class TripletListAdapter extends ObjectAdapter implements Property
{
	private final List<AbstractParsedTriplet> mTriplets;
	/**
	 * Same length and order as mTriplets: each triplet adds exactly one adapter here and one
	 * wrapper below.
	 */
	private final List<AbstractTripletAdapter> mTripletAdapters = new ArrayList<>();
	private final List<TripletListElementAdapter> mTripletElementAdapters = new ArrayList<>();
	
    public TripletListAdapter(List<AbstractParsedTriplet> triplets, TreeItem treeParent, StructureErrorHandler structureErrorHandler)
    {
    	super(triplets);
    	
		mTriplets = triplets;
		
		int index = 0;
		
        for (final AbstractParsedTriplet abstractParsedTriplet : mTriplets)
        {
        	final AbstractTripletAdapter tripletAdapter;
        	
        	// Invalid triplets still get an adapter and an index, so the numbering of later
        	// triplets does not skip them.
        	if (abstractParsedTriplet instanceof InvalidTriplet)
        	{
        		final InvalidTriplet invalidTriplet = (InvalidTriplet)abstractParsedTriplet;
        		tripletAdapter = new InvalidTripletAdapter(invalidTriplet, treeParent);
        		
        		// The error detail pairs the bracketed hex triplet ID with its name. Constructing
        		// this adapter again reports the same error again.
        		structureErrorHandler.handleStructureError("Error parsing triplet", String.format("[%s] %s", StringUtils.formatHexID(invalidTriplet.mTripletID), AbstractTripletAdapter.getTripletName(invalidTriplet.mTripletID)), invalidTriplet.mException);
        	}
        	else
        		tripletAdapter = TripletAdapterFactory.getAdapter(abstractParsedTriplet, treeParent);
        	
			mTripletAdapters.add(tripletAdapter);
			// Post-increment gives the first triplet index 0, which its wrapper shows as Triplet
			// 1.
			mTripletElementAdapters.add(new TripletListElementAdapter(tripletAdapter, index++));
        }
    }
    
	public List<AbstractTripletAdapter> getTripletAdapters()
	{
		return mTripletAdapters;
	}

	@Override
	public List<? extends Property> getProperties()
	{
		return mTripletElementAdapters;
	}

	@Override
	public String getPropertyName()
	{
		return Messages.getXDomCustomString("tripletInfo.tripletList");
	}

	@Override
	public String getPropertyValue()
	{
		return Adapter.formatSize(mTriplets.size());
	}

	@Override
	public boolean hasProperties()
	{
		// An empty list reports no properties, although getPropertyValue still shows its size.
		return !mTriplets.isEmpty();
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
