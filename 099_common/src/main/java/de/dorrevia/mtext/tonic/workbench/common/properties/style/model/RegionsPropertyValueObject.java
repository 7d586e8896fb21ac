/*
 * Edits a list of Region entries, with one child object for each entry, in the same order as the
 * list. Replacing, adding and deleting each build a new ArrayList and pass it to applyValue with a
 * path to the affected object. When the list belongs to a page layout, a new entry's default name
 * is chosen against the layout's merged regions instead of this list alone.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayoutRegionFilterOptions;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreeModelUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.DefaultValueFactories;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RegionsPropertyValueObject extends ParentedPropertyValueObject<Iterable<Region>>
		implements ITypeListAbstractPropertyObject {

	public RegionsPropertyValueObject(PropertyValueObjectParent parent, Iterable<Region> value, String name) {
		super(parent, value, name);
	}

	@Override
	public void changeValue(PropertyValueObject child, String name, Object value, List<Integer> sourceObjectPath) {
		// Replace region entry
		@SuppressWarnings("unchecked")
		List<Region> objectRegions = (List<Region>) getValue();
		List<Region> result = new ArrayList<>();
		List<PropertyValueObject> children = getChildren();
		// Position i of the children matches position i of the region list, so the changed child's
		// slot gets value and every other slot keeps its current region.
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i).equals(child)) {
				result.add((Region) value);
			} else {
				result.add(objectRegions.get(i));
			}
		}

		applyValue(result, sourceObjectPath);
	}

	@Override
	public Object getChildDefaultValue(String name) {	
		return null;
	}

	@Override
	public void addChildValue() {
		List<Region> result = new ArrayList<>();

		
		PropertyValueObjectParent parent = getParent();
		Iterable<Region> localRegions = getValue();
		Iterable<Region> allRegions;
		// Under a page layout, the new name is picked against the merged regions; otherwise it is
		// picked against this list only.
		if (parent instanceof PageLayoutValueObject) {
			Region[] pageLayoutRegions = ((PageLayoutValueObject)parent).getValue().getRegions(
					new PageLayoutRegionFilterOptions(new PageLayoutRegionFilterOptions.RegionFilterOptions[] {
							PageLayoutRegionFilterOptions.RegionFilterOptions.MERGED_REGIONS }));
			allRegions = Arrays.asList(pageLayoutRegions);
		} else {
			allRegions = localRegions;
		}
		
		
		// A null value starts an empty list, so the first region added is at index 0.
		if (localRegions != null) {
			for (Region childRegion : localRegions) {
				result.add(childRegion);
			}
		}
		
		// Add new entry
		result.add(DefaultValueFactories.createDefaultValue(Region.class, 
				StyleTreeModelUtils.getAavailableDefaultRegionName(allRegions)));

		// The path points at the new entry: with two existing regions, the new one is at index 2.
		List<Integer> path = StyleTreeModelUtils.createPathToParentPropertyObject(this);
		path.add(result.size() - 1);
		applyValue(result, path);

	}

	@Override
	public void deleteChild(PropertyValueObject propertyValueObject) {
		List<Region> result = new ArrayList<>();

		// Children are matched by identity. The path stops at this object because the deleted
		// entry no longer has an index.
		for (PropertyValueObject child : mChildren) {
			if (child == propertyValueObject) {
				// Do not append entry
			} else {
				result.add((Region) child.getValue());
			}
		}

		List<Integer> path = StyleTreeModelUtils.createPathToParentPropertyObject(this);
		applyValue(result, path);

	}

}
