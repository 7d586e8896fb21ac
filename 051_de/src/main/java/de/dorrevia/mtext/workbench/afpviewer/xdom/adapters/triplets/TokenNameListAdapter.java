/*
 * Groups a list of token names under one property whose value is the list size. It expands into
 * one TokenNameAdapter per name.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets;

import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.Adapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.AdapterWithProperties;

import java.util.List;

public class TokenNameListAdapter extends AdapterWithProperties
{
	private final List<String> mTokenNames;
	
	public TokenNameListAdapter(List<String> tokenNames)
	{
		mTokenNames = tokenNames;
	}

	@Override
	public String getPropertyName()
	{
		return Messages.getXDomCustomString("tripletInfo.tokenNames");
	}

	@Override
	public String getPropertyValue()
	{
		return Adapter.formatSize(mTokenNames.size());
	}

	@Override
	public boolean hasProperties()
	{
		// A null or empty list reports no properties, so the entry does not expand.
		return mTokenNames != null && !mTokenNames.isEmpty();
	}

	@Override
	public boolean addPropertiesToParent()
	{
		return false;
	}

	@Override
	public void createProperties()
	{
		// The counter gives each child its zero-based list position; for example, three names
		// yield indices 0, 1 and 2.
		int i = 0;
		for(final String tokenName : mTokenNames)
		{
			mBuilder.add(new TokenNameAdapter(i, tokenName));
			i++;
		}
	}
}
