/*
 * Gathers resource names reported while a stack is visited and records, per name, each kind and
 * availability it was seen with as bits of one int. getValidResourceNames returns the names whose
 * bits overlap a filter built from the two filter objects. visit accumulates into
 * allStackResources, the sorted name list is rebuilt lazily when queried, and reset clears both so
 * the visitor can serve another stack.
 */
package de.dorrevia.mtext.workbench.stackdesigner.views.model;

import de.dorrevia.moms.configuration.viewmodel.stack.ResourceVisitor;
import de.dorrevia.mtext.workbench.stackdesigner.views.model.ResourceTableDataBuilder.ResourceMainTypeFilter;
import de.dorrevia.mtext.workbench.stackdesigner.views.model.ResourceTableDataBuilder.ResourceMainTypeFilter.ResourceMainType;
import de.dorrevia.mtext.workbench.stackdesigner.views.model.ResourceTableDataBuilder.ResourceSubTypeFilter;
import de.dorrevia.mtext.workbench.stackdesigner.views.model.ResourceTableDataBuilder.ResourceSubTypeFilter.ResourceSubType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StackResourceVisitor implements ResourceVisitor {

	/**
	 * Per name, the OR of every pattern visit produced for it; entries only grow until reset.
	 */
	private Map<String, Integer> allStackResources = new HashMap<String, Integer>();
	/**
	 * Case-insensitively sorted copy of the map's keys, kept in step by checkResourceNames.
	 */
	private List<String> allResourceNames = new ArrayList<String>();
	
	/**
	 * Kind bits use the lowest three bits.
	 */
	private static final int RESOURCE = 1;
	private static final int PARAMETER = 2;
	private static final int USERDATA = 4;

	/**
	 * Multiplying the kind bits by one of these moves them into that mode's own three-bit group
	 * (shift 3, 6, 9 or 12), so each pattern carries kind and mode together.
	 */
	private static final int AVAILABLE = 8;
	private static final int PROVIDED = 64;
	private static final int REQUESTED = 512;
	private static final int MISSING = 4096;
	
	private ResourceMainTypeFilter resourceMainTypeFilter = new ResourceMainTypeFilter();
	private ResourceSubTypeFilter resourceSubTypeFilter = new ResourceSubTypeFilter();
	
	
	public ResourceMainTypeFilter getResourceMainTypeFilter() {
		return resourceMainTypeFilter;
	}

	public void setResourceMainTypeFilter(ResourceMainTypeFilter resourceMainTypeFilter) {
		this.resourceMainTypeFilter = resourceMainTypeFilter;
	}

	public ResourceSubTypeFilter getResourceSubTypeFilter() {
		return resourceSubTypeFilter;
	}

	public void setResourceSubTypeFilter(ResourceSubTypeFilter resourceSubTypeFilter) {
		this.resourceSubTypeFilter = resourceSubTypeFilter;
	}

	public void visit(ResourceType resourceType, AvailabilityMode availabilityMode, String resourceName) {
		// Null or empty names are ignored.
		if(resourceName == null || resourceName.length() == 0)
			return;

		int resourcePattern = 0;
		switch(resourceType) {
		case Resource:
			resourcePattern = resourcePattern | RESOURCE;
			break;
		case Parameter:
			resourcePattern = resourcePattern | PARAMETER;
			break;
		case UserData:
			resourcePattern = resourcePattern | USERDATA;
			break;
		}
		
		// Multiplication binds before OR, so the kind bit is copied into the mode group: Parameter
		// (2) seen as Requested gives 2 | 512*2 = 1026.
		switch(availabilityMode) {
		case Available:
			resourcePattern = resourcePattern | AVAILABLE * resourcePattern;
			break;
		case Provided:
			resourcePattern = resourcePattern | PROVIDED * resourcePattern;
			break;
		case Requested:
			resourcePattern = resourcePattern | REQUESTED * resourcePattern;
			break;
		case Missing:
			resourcePattern = resourcePattern | MISSING * resourcePattern;
			break;
		}

		if (!this.allStackResources.containsKey(resourceName)) {
			this.allStackResources.put(resourceName, resourcePattern);
		} 
		else {
			int pattern = this.allStackResources.get(resourceName);
			// The entry is rewritten only when the new pattern adds bits, e.g. 1026 followed by 9
			// becomes 1035.
			if ((pattern & resourcePattern) != resourcePattern) {
				pattern |= resourcePattern;
				this.allStackResources.put(resourceName, pattern);
			}
		}
	}
	
	public List<String> getValidResourceNames() {
		return getValidResourceNames(resourceMainTypeFilter, resourceSubTypeFilter);
	}

	/**
	 * The map only gains names until reset clears both collections. A size difference therefore
	 * means new names arrived, and the list is rebuilt and resorted.
	 */
	private void checkResourceNames() {
		if(allResourceNames.size() == 0 || allResourceNames.size() != allStackResources.size()) {
			allResourceNames.clear();
			allResourceNames.addAll(allStackResources.keySet());
			Collections.sort(allResourceNames, String.CASE_INSENSITIVE_ORDER);
		}
	}
	
	/**
	 * Builds the filter the same way visit builds patterns, using the bits of all enabled main
	 * types as the base for each enabled sub type.
	 */
	public List<String> getValidResourceNames(ResourceMainTypeFilter resourceMainTypeFilter, ResourceSubTypeFilter resourceSubTypeFilter) {
		
		checkResourceNames();

		List<String> validResourceNames = new ArrayList<String>();
		int filterPattern = 0;
		if(resourceMainTypeFilter.getFilter(ResourceMainType.RESOURCE))
			filterPattern = filterPattern | RESOURCE;
		if(resourceMainTypeFilter.getFilter(ResourceMainType.RUNTIME_PARAMETER))
			filterPattern = filterPattern | PARAMETER;
		if(resourceMainTypeFilter.getFilter(ResourceMainType.USER_DATA))
			filterPattern = filterPattern | USERDATA;

		int baseFilterPattern = filterPattern;
		if(resourceSubTypeFilter.getFilter(ResourceSubType.AVAILABLE))
			filterPattern = filterPattern | AVAILABLE * baseFilterPattern;
		if(resourceSubTypeFilter.getFilter(ResourceSubType.PROVIDED))
			filterPattern = filterPattern | PROVIDED * baseFilterPattern;
		if(resourceSubTypeFilter.getFilter(ResourceSubType.REQUESTED))
			filterPattern = filterPattern | REQUESTED * baseFilterPattern;
		if(resourceSubTypeFilter.getFilter(ResourceSubType.MISSING))
			filterPattern = filterPattern | MISSING * baseFilterPattern;
		
		// Example: the filter for Resource plus Available is 9. A name seen as Resource Available
		// (9) gives 9 & 9 = 9, which is above 7, so it is kept; one seen only as Parameter
		// Requested (1026) gives 0. With no main type enabled the filter is 0 and nothing matches.
		for(String resourceName : allResourceNames) {
			int resourcePattern = this.allStackResources.get(resourceName);
			// a match needs at least one availability bit, not only main type bits
			if((filterPattern & resourcePattern) > AVAILABLE - 1)
				validResourceNames.add(resourceName);
		}
		
		return validResourceNames;
	}
	
	public void reset() {
		allStackResources.clear();
		allResourceNames.clear();
	}
}
