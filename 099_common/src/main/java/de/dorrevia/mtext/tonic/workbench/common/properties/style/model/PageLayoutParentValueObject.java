package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayoutRegionFilterOptions;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.workbench.common.properties.ParentLayoutFileDialogCellEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.ParentLayoutFileFilter;
import de.dorrevia.mtext.tonic.workbench.common.properties.ParentLayoutValidator;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Value object for parent of a PageLayout.
 * 
 */
public class PageLayoutParentValueObject extends PropertyValueObject<String>
{

	public PageLayoutParentValueObject(PropertyValueObjectParent parent, String value, String name)
	{
		super(parent, value, name);
	}

	@Override
	protected CellEditor constructCellEditor(Composite parent)
	{

		List<String> names = new ArrayList<String>();

		// Get the list of merged regions and pass their names to the validator
		PageLayout pageLayout = ((PageLayoutValueObject)this.getParent()).getValue();


		Region[] allRegions = pageLayout.getRegions(
				new PageLayoutRegionFilterOptions(PageLayoutRegionFilterOptions.RegionFilterOptions.MERGED_REGIONS));

		// only add regions that are not already present in the parent layout

		PageLayout parentLayout = pageLayout.getParent();

		// Without a parent layout every merged region name is passed to the validator.
		List<Region> regionsFromParent = (parentLayout != null) ? Arrays.asList(parentLayout.getRegions()) : new ArrayList<Region>();

		for (Region region : allRegions)
		{
			// Membership uses Region.equals against the parent's regions.
			if (regionsFromParent.contains(region))
				continue;

			String regionModelName = region.getName();
			names.add(regionModelName);
		}

		ParentLayoutFileFilter filter = new ParentLayoutFileFilter();
		ParentLayoutValidator validator = new ParentLayoutValidator(filter, names);

		// Only page layout resources can be picked, and the filter is shared with the validator.
		ParentLayoutFileDialogCellEditor result = new ParentLayoutFileDialogCellEditor(parent,
				new WorkbenchResourceType[] { WorkbenchResourceType.PAGE_LAYOUT }, true, false, false,
				filter)
		{

			@Override
			protected Object doGetValue()
			{
				Object val = super.doGetValue();

				// clearing the text field yields an empty string, which is treated as no parent (null)

				if (val != null && ((String)val).isEmpty())
					val = null;

				return val;
			}


		};

		result.setValidator(validator);
		return result;
	}


}
