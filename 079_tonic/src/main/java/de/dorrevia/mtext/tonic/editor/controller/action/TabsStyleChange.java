/*
 * Adds or removes a paragraph tab stop and returns the new TABS value, or NO_CHANGE when the edit
 * is rejected. An index of -1 selects adding; any other index removes that position. Adding checks
 * positions against the usable width from isInRange, which TabStyleChange also calls, and keeps
 * positions distinct.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PropertiesFactory;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TabsStyleChange extends AbstractStyleChange<Tabs, AlignIndentPropertyGroup>
{
	private final Par mPar;
	private final int mIndex;
	private final Tab mTab;
	private final int mParWidthMpt;
	
	public TabsStyleChange(Par par, Tab tab, int parWidthMpt)
	{
		this(par, -1, tab, parWidthMpt); // add...
	}
	
	public TabsStyleChange(Par par, int index)
	{
		// removeTab never reads the width passed here.
		this(par, index, null, Integer.MAX_VALUE); // remove...
	}
	
	private TabsStyleChange(Par par, int index, Tab tab, int parWidthMpt)
	{
		super(AlignIndentProperties.TABS);
		
		mPar = par;
		mIndex = index;
		mTab = tab;
		mParWidthMpt = parWidthMpt;
	}

	@Override
	public PropertyValues evaluateStyle()
	{
		return mIndex == -1 ? addTab(mPar, mTab) : removeTab(mPar, mIndex);
	}
	
	private PropertyValues addTab(Par par, Tab tab)
	{
		// A supplied tab is range-checked first; a null tab asks for a default or next tab
		// instead.
		if (tab != null && !isInRange(mPar, mParWidthMpt, tab.getPosition().getMpt()))
			return PropertyValues.NO_CHANGE;
		
		Tabs existing = par.getStyle().getTabs();
		
		List<Tab> newTabs = new ArrayList<Tab>();

		Tab newTab = null;
		
		// With no existing tabs, the default tab or the given one is used without a further range
		// check.
		if (existing == null || existing.isEmpty())
		{
			newTab = tab == null ? PropertiesFactory.createDefaultTab() : tab;
		}
		else
		{
			// Sorting changes the paragraph's own Tabs object in place, and createNextTab relies
			// on this order to find the last tab.
			existing.sort();
			
			addDistinctTabs(existing, newTabs);
			
			if (tab == null)
			{
				// add next tab
				newTab = createNextTab(existing);
				// The computed next tab can still fall past the usable width, so it is checked
				// here.
				if (!isInRange(mPar, mParWidthMpt, newTab.getPosition().getMpt()))
					return PropertyValues.NO_CHANGE;
			}
			else
			{
				// compare with other tabs
				if (containsTabOnPosition(existing, tab.getPosition()))
					return PropertyValues.NO_CHANGE; // tabs must be distinct
				
				newTab = tab;
			}
		}
		
		newTabs.add(newTab);
		
		Tabs tabs = new Tabs(newTabs);
		
		// Only a supplied tab can land between existing ones; a next tab is placed after the last
		// one, and a lone default needs no ordering.
		if (newTab == tab)
			tabs.sort();
		
		return createPropertyValue(tabs);
	}
	
	static boolean isInRange(Par par, int parWidthMpt, int positionMpt)
	{
		if (positionMpt < 0)
			return false; // tab stop must not have a negative position
		
		// Example: a width of 100000 with left indent 10000 and right indent 5000 gives max 85000,
		// so 85000 passes and 85001 fails.
		int max = getMaxTabPos(par, parWidthMpt);
		
		return positionMpt <= max;
	}

	private static int getMaxTabPos(Par par, int parWidthMpt)
	{
		// adjust position by indent from left and right
		UnitValue leftIndent = par.getStyle().getLeftIndent();
		UnitValue rightIndent = par.getStyle().getRightIndent();
		
		int max = parWidthMpt 
				- (leftIndent == null ? 0 : leftIndent.getMpt())
				- (rightIndent == null ? 0 : rightIndent.getMpt());
		
		return max;
	}

	private static void addDistinctTabs(Tabs existing, List<Tab> newTabs)
	{
		// Relies on UnitValue equals and hashCode; the first tab at each position is kept and
		// later duplicates are dropped.
		Set<UnitValue> occupiedPositions = new HashSet<UnitValue>();
		
		for (Tab tab : existing)
		{
			if (!occupiedPositions.contains(tab.getPosition()))
			{
				occupiedPositions.add(tab.getPosition());
				newTabs.add(tab);
			}
		}
	}
	
	private Tab createNextTab(Tabs existing)
	{
		Tab lastTab = existing.get(existing.size() - 1);
		
		Tab defaultTab = PropertiesFactory.createDefaultTab();

		int max = getMaxTabPos(mPar, mParWidthMpt);
		
		// maxPos is max minus 1000 mpt, converted to centimetres and back.
		UnitValue maxPos = UnitValue.valueOf(
				UnitValue.valueOf(max - 1000, UnitValue.Unit.MPT).getValue(UnitValue.Unit.CM), UnitValue.Unit.CM);
		
		UnitValue lastTabPos = lastTab.getPosition();
		
		UnitValue nextPos = UnitValue.valueOf(lastTabPos.getValue(UnitValue.Unit.CM) + 1.0, UnitValue.Unit.CM);
		
		// test at which position next tab stop will fit
		return new Tab(
				max <= nextPos.getMpt() && maxPos.getMpt() > lastTabPos.getMpt() 
				? maxPos
				: nextPos, 
				defaultTab.getTabType(), defaultTab.getUnderlineStyle());
	}

	private static boolean containsTabOnPosition(Tabs tabs, UnitValue position)
	{
		for (Tab tab : tabs)
		{
			if (tab.getPosition().equals(position))
				return true;
		}
		return false;
	}

	private PropertyValues removeTab(Par par, int index)
	{
		Tabs tabs = par.getStyle().getTabs();
		
		if (tabs == null || tabs.size() == 0)
			return PropertyValues.NO_CHANGE;
		
		List<Tab> newTabs = new ArrayList<Tab>();
		
		for (int i = 0; i < tabs.size(); i++)
		{
			Tab tab = tabs.get(i);
			
			// An index outside 0..size-1 removes nothing but still returns a new TABS value.
			if (i != index)
				newTabs.add(tab);
		}
		
		return createPropertyValue(PropertiesFactory.createTabs(newTabs));
	}
}
