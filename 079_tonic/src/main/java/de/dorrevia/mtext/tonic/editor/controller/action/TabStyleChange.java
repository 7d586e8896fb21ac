/*
 * Replaces one tab stop of a paragraph with an edited tab taken from a grid action parameter, then
 * sorts the rebuilt list into a new TABS value. The parameter's key is the index to replace, and
 * its payload must be a Tab.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.ui.common.GridActionParameter;

import java.util.ArrayList;
import java.util.List;

public class TabStyleChange extends AbstractStyleChange<Tabs, AlignIndentPropertyGroup>
{
	private final Par mPar;
	private final GridActionParameter mParameter;
	private final int mParWidthMpt;
	
	public TabStyleChange(Par par, GridActionParameter parameter, int parWidthMpt)
	{
		super(AlignIndentProperties.TABS);
		
		mPar = par;
		mParameter = parameter;
		mParWidthMpt = parWidthMpt;
	}

	@Override
	public PropertyValues evaluateStyle()
	{
		return changeTab(mPar, mParameter);
	}
	
	private PropertyValues changeTab(Par par, GridActionParameter parameter)
	{
		Tab edited = (Tab) parameter.getParameter();
		
		// The range is only enforced for a positive paragraph width, so a width of 0 lets any
		// position pass; a rejected position yields NO_CHANGE.
		if (mParWidthMpt > 0 && !TabsStyleChange.isInRange(par, mParWidthMpt, edited.getPosition().getMpt()))
			return PropertyValues.NO_CHANGE;
			
		Tabs tabs = par.getStyle().getTabs();
		
		int index = parameter.getKey();

		List<Tab> newTabs = new ArrayList<Tab>();
		
		for (int i = 0; i < tabs.size(); i++)
		{
			Tab tab = tabs.get(i);
			
			// If the key matches no index, for example key 5 on three tabs, every old tab is kept
			// and the edited one is dropped.
			if (i == index)
				newTabs.add(edited);
			else
				newTabs.add(tab);
		}
		
		Tabs sortedDistinctTabs = new Tabs(newTabs);
		sortedDistinctTabs.sort();
		
		return createPropertyValue(sortedDistinctTabs);
	}	
}
