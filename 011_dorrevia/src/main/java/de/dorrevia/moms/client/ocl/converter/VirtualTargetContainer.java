/*
 * Gathers the state of a virtual target named by the command's alias: its member target ids, its
 * pages and its parameter settings. Each getter hands out the live mutable list rather than a
 * copy.
 */
package de.dorrevia.moms.client.ocl.converter;

import de.dorrevia.moms.client.ocl.model.VirtualTargetCmd;
import de.dorrevia.moms.controljob.model.Page;
import de.dorrevia.moms.controljob.model.Set;

import java.util.ArrayList;
import java.util.List;

public class VirtualTargetContainer extends BasicTargetStatusContainer {
	private final List<String> targetIds = new ArrayList<>();
	private final List<Page> pages = new ArrayList<>();
	private final List<Set> parameters = new ArrayList<>();
	

	public VirtualTargetContainer(VirtualTargetCmd virtualTargetCmd) {
		super(virtualTargetCmd.getAlias());
	}

	public List<String> getTargetIds() {
		return targetIds;
	}
	
	public List<Page> getPages() {
		return pages;
	}

	public List<Set> getParameters() {
		return parameters;
	}
	
	/**
	 * Finds an existing entry by a case-insensitive name match. A new name is inserted at index 0,
	 * so the most recently added parameter comes first. For an existing name, only the value is
	 * replaced, and only when the overwrite flag is true; otherwise the first setting wins.
	 */
	@Override
	public void setParameter(Set parameter, boolean overwriteAlreadySetParameters) {
		Set _parameter = null;
		for (Set __parameter : parameters) {
			if (__parameter.getParameter().equalsIgnoreCase(parameter.getParameter())) {
				_parameter = __parameter;
				break;
			}
		}
		if (_parameter == null) {
			parameters.add(0, parameter);
		} else if (overwriteAlreadySetParameters) {
			_parameter.setValue(parameter.getValue());
		}
	}
}
