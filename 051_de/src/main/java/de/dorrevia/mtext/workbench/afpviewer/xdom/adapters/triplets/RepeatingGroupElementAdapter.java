/*
 * Presents one element of a parsed repeating group in two ways: as a node in the viewer tree and
 * as an expandable property entry. The constructor wraps the group's token-name charset, token
 * names and triplets in three child adapters. createProperties exposes all three of them, while
 * the tree shows only the triplet adapters as children. The triplet list is built with this
 * element as its tree parent, so each triplet adapter links back here.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedRepeatingGroupInfo;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.AdapterWithProperties;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.StructureErrorHandler;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;

import java.util.List;

import org.eclipse.jface.viewers.StyledString;

public class RepeatingGroupElementAdapter extends AdapterWithProperties implements TreeItem
{
	/**
	 * Message key prefix. Its text plus the one-based index forms the label.
	 */
	private static final String ID_PREFIX = "tripletInfo.repeatingGroupElement";
	
	private final ParsedRepeatingGroupInfo mParsedRepeatingGroupInfo;
	
	/**
	 * Zero-based position within the repeating group. The label shows it one-based, and equals and
	 * hashCode use it.
	 */
	private final int mIndex;
	
	private final TokenNameCharsetAdapter mTokenNameCharsetAdapter;
	private final TokenNameListAdapter mTokenNameListAdapter;
	private final TripletListAdapter mTripletListAdapter;
	private final TreeItem mTreeParent;
	private final AFPNode mAFPNode;
	
	public RepeatingGroupElementAdapter(ParsedRepeatingGroupInfo parsedRepeatingGroupInfo, int index, TreeItem treeParent, StructureErrorHandler structureErrorHandler, AFPNode afpNode)
	{
		mTreeParent = treeParent;
		mParsedRepeatingGroupInfo = parsedRepeatingGroupInfo;
		mAFPNode = afpNode;
		
		mTokenNameCharsetAdapter = new TokenNameCharsetAdapter(mParsedRepeatingGroupInfo.mTokenNameCharset);
		mTokenNameListAdapter = new TokenNameListAdapter(mParsedRepeatingGroupInfo.mTokenNames);
		// Passing this makes this element the tree parent of every triplet adapter the list
		// creates. Invalid triplets are reported to structureErrorHandler here, during
		// construction.
		mTripletListAdapter = new TripletListAdapter(mParsedRepeatingGroupInfo.mTriplets, this, structureErrorHandler);
		
		mIndex = index;
	}

	@Override
	public String getPropertyName()
	{
		// For index 0 the label is the text for ID_PREFIX followed by " 1".
		return String.format("%s %d", Messages.getXDomCustomString(ID_PREFIX), mIndex + 1);
	}

	@Override
	public String getPropertyValue()
	{
		return null;
	}

	@Override
	public boolean hasProperties()
	{
		// True if any of the three child adapters has something to show.
		return mTokenNameCharsetAdapter.hasProperties() || mTokenNameListAdapter.hasProperties() || mTripletListAdapter.hasProperties();
	}

	@Override
	public List<? extends TreeItem> getTreeChildren()
	{
		return mTripletListAdapter.getTripletAdapters();
	}

	@Override
	public String getTreeIconName()
	{
		return "xdom/font-awesome_4-7-0_circle-thin_12_4_e67e22_none-3.png"; //$NON-NLS-1$
	}

	@Override
	public StyledString getTreeItemName(LabelBuilder builder)
	{
		return new StyledString(getPropertyName());
	}

	@Override
	public boolean hasTreeChildren()
	{
		// Checks the same list that getTreeChildren returns, so the two answers always agree.
		return !mTripletListAdapter.getTripletAdapters().isEmpty();
	}

	@Override
	public boolean addPropertiesToParent()
	{
		return false;
	}

	@Override
	public void createProperties()
	{
		// Children are added in this order: charset, token names, then triplets.
		mBuilder.add(mTokenNameCharsetAdapter);
		mBuilder.add(mTokenNameListAdapter);
		mBuilder.add(mTripletListAdapter);
	}
	
	@Override
	public TreeItem getTreeParent()
	{
		return mTreeParent;
	}

	/**
	 * Identity is the AFP node plus the index. The parsed group info and the parent are ignored,
	 * so equals and hashCode must keep using the same two fields.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mAFPNode == null) ? 0 : mAFPNode.hashCode());
		result = prime * result + mIndex;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RepeatingGroupElementAdapter other = (RepeatingGroupElementAdapter)obj;
		if (mAFPNode == null)
		{
			if (other.mAFPNode != null)
				return false;
		}
		else if (!mAFPNode.equals(other.mAFPNode))
			return false;
		if (mIndex != other.mIndex)
			return false;
		return true;
	}
}
