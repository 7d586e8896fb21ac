/*
 * Keeps four string lists of names: required, provided, available and missing. Each list starts
 * empty and its getter returns the live list, so callers add names directly.
 */
package de.dorrevia.moms.configuration.viewmodel.stack;

import java.util.ArrayList;
import java.util.List;

public class ExtensionEventResources
{
	private List<String> requiredResources = new ArrayList<String>();
	private List<String> providedResources = new ArrayList<String>();
	private List<String> availableResources = new ArrayList<String>();
	private List<String> missingResources = new ArrayList<String>();

	@Override
	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("required: "+requiredResources).append(", provided: ").append(providedResources);
		stringBuilder.append(", available: ").append(availableResources);
		stringBuilder.append(", missing: ").append(missingResources);
		return stringBuilder.toString();
	}

	/**
	 * Returns the list that toString labels "required".
	 */
	public List<String> getRequestedResources() {
		return requiredResources;
	}
	public List<String> getProvidedResources() {
		return providedResources;
	}
	public List<String> getAvailableResources() {
		return availableResources;
	}
	public List<String> getMissingResources() {
		return missingResources;
	}
	
}
