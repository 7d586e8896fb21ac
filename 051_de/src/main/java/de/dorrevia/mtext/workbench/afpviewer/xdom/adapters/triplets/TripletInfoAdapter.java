/*
 * Property node for a structured field's parsed triplet information. The constructor turns the
 * parsed info into four child adapters: the triplet list, the token-name charset, the token names
 * and the repeating groups. createProperties adds them to the builder, and public getters let
 * other code reach each child directly. Unlike RepeatingGroupElementAdapter, it does not make
 * itself the tree parent; the caller's treeParent is handed on to the triplet list and the
 * repeating groups.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.AdapterWithProperties;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.StructureErrorHandler;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.Property;

public class TripletInfoAdapter extends AdapterWithProperties implements Property
{
	private final TripletListAdapter mTripletListAdapter;
	private final RepeatingGroupAdapter mRepeatingGroupAdapter;
	private final TokenNameListAdapter mTokenNameListAdapter;
	private final TokenNameCharsetAdapter mTokenNameCharsetAdapter;

	public TripletInfoAdapter(ParsedTripletInfo parsedTripletInfo, TreeItem treeParent, StructureErrorHandler structureErrorHandler, AFPNode afpNode)
	{
		// Building the triplet list creates all its adapters immediately and reports any invalid
		// triplet to structureErrorHandler at this point.
		mTripletListAdapter = new TripletListAdapter(parsedTripletInfo.mTriplets, treeParent, structureErrorHandler);
		mTokenNameCharsetAdapter = new TokenNameCharsetAdapter(parsedTripletInfo.mTokenNameCharset);
		mTokenNameListAdapter = new TokenNameListAdapter(parsedTripletInfo.mTokenNames);
		mRepeatingGroupAdapter = new RepeatingGroupAdapter(parsedTripletInfo.mRepeatingGroups, treeParent, structureErrorHandler, afpNode);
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
	public boolean addPropertiesToParent()
	{
		return false;
	}

	@Override
	public void createProperties()
	{
		// Children are added in this order: token names, triplets, charset, then repeating groups.
		mBuilder.add(getTokenNameListAdapter());
		mBuilder.add(getTripletListAdapter());
		mBuilder.add(getTokenNameCharsetAdapter());
		mBuilder.add(getRepeatingGroupAdapter());
	}

	public TripletListAdapter getTripletListAdapter()
	{
		return mTripletListAdapter;
	}
	
	public RepeatingGroupAdapter getRepeatingGroupAdapter()
	{
		return mRepeatingGroupAdapter;
	}
	
	public TokenNameListAdapter getTokenNameListAdapter()
	{
		return mTokenNameListAdapter;
	}
	
	public TokenNameCharsetAdapter getTokenNameCharsetAdapter()
	{
		return mTokenNameCharsetAdapter;
	}
}
