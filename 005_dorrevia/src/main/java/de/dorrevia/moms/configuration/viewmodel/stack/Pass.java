/*
 * Collects one pass's extension events, sorted by the stack event they belong to: start, dc start,
 * group start per group name, document, group end per group name, dc end and end. Group lists live
 * in two maps keyed by group name and are created on first access, so any lookup registers the
 * group. toString prints the buckets in that nesting order, with the group ends listed in reverse.
 */
package de.dorrevia.moms.configuration.viewmodel.stack;

import de.dorrevia.moms.configuration.extension.api.event.StackEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Pass
{
	private boolean runParallel;
	private List<ExtensionEvent> startExtensionEvents = new ArrayList<ExtensionEvent>();
	private List<ExtensionEvent> dcStartExtensionEvents = new ArrayList<ExtensionEvent>();
	/**
	 * A HashMap, so its key order is unspecified; groupNames supplies the display order when it is
	 * filled.
	 */
	private Map<String,List<ExtensionEvent>> groupStartExtensionEventsMap = new HashMap<String,List<ExtensionEvent>>();
	private List<ExtensionEvent> documentExtensionEvents = new ArrayList<ExtensionEvent>();
	private Map<String, List<ExtensionEvent>> groupEndExtensionEventsMap = new HashMap<String,List<ExtensionEvent>>();
	private List<ExtensionEvent> dcEndExtensionEvents = new ArrayList<ExtensionEvent>();
	private List<ExtensionEvent> endExtensionEvents = new ArrayList<ExtensionEvent>();
	/**
	 * Ordered group names, filled by callers through getGroupNames; when left empty, toString
	 * falls back to the map keys.
	 */
	private List<String> groupNames = new ArrayList<String>();
	
	Pass(boolean runParallel)
	{
		this.runParallel = runParallel;
	}

	@Override
	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("runParallel: ").append(runParallel).append(", extensions events: \n");
		stringBuilder.append(StackEvent.getEventTypeString(0)).append(": ").append(getStartExtensionEvents()).append("\n");
		stringBuilder.append(StackEvent.getEventTypeString(4)).append(": ").append(getDcStartExtensionEvents()).append("\n");
		// With groupNames ["a","b"], the start lines come out as a then b, and the end loop below
		// prints b then a. Because this goes through the creating getter, a listed name with no
		// events yet gets an empty list added to the map.
		List<String> _groupNames = groupNames.isEmpty()?new ArrayList<String>(groupStartExtensionEventsMap.keySet()):groupNames;
		for (String groupName : _groupNames) 
			stringBuilder.append(StackEvent.getEventTypeString(7)).append(" ").append(groupName).append(": ").append(getGroupStartExtensionEvents(groupName)).append("\n");
		stringBuilder.append(StackEvent.getEventTypeString(2)).append(": ").append(getDocumentExtensionEvents()).append("\n");
		// Without groupNames, the end keys come from the end map's own unspecified order and are
		// then walked backwards, so they need not mirror the start lines.
		_groupNames = groupNames.isEmpty()?new ArrayList<String>(groupEndExtensionEventsMap.keySet()):groupNames;
		for (int i = _groupNames.size()-1; i >=0; i--) 
		{
			String groupName = _groupNames.get(i);
			stringBuilder.append(StackEvent.getEventTypeString(8)).append(" ").append(groupName).append(": ").append(getGroupEndExtensionEvents(groupName)).append("\n");
		}
		stringBuilder.append(StackEvent.getEventTypeString(5)).append(": ").append(getDcEndExtensionEvents()).append("\n");
		stringBuilder.append(StackEvent.getEventTypeString(1)).append(": ").append(getEndExtensionEvents());
		return stringBuilder.toString();
	}
	
	public boolean isRunParallel() {
		return runParallel;
	}
	public List<ExtensionEvent> getStartExtensionEvents() {
		return startExtensionEvents;
	}
	public List<ExtensionEvent> getDcStartExtensionEvents() {
		return dcStartExtensionEvents;
	}
	public List<ExtensionEvent> getGroupStartExtensionEvents(String groupName) {
		return crateAndGetGroupExtensionEvents(groupStartExtensionEventsMap, groupName);
	}
	/**
	 * Looks up the group's list and, if it is absent, stores a new empty list under the name, so
	 * callers always get a live list to add to; a null name becomes an ordinary map key.
	 */
	private List<ExtensionEvent> crateAndGetGroupExtensionEvents(
			Map<String, List<ExtensionEvent>> groupExtensionEventsMap,
			String groupName)
	{
		List<ExtensionEvent> extensionEvents = groupExtensionEventsMap.get(groupName);
		if (extensionEvents == null)
		{
			extensionEvents = new ArrayList<ExtensionEvent>();
			groupExtensionEventsMap.put(groupName, extensionEvents);
		}
		return extensionEvents;
	}
	public List<ExtensionEvent> getDocumentExtensionEvents() {
		return documentExtensionEvents;
	}
	public List<ExtensionEvent> getGroupEndExtensionEvents(String groupName) {
		return crateAndGetGroupExtensionEvents(groupEndExtensionEventsMap, groupName);
	}
	public List<ExtensionEvent> getDcEndExtensionEvents() {
		return dcEndExtensionEvents;
	}
	public List<ExtensionEvent> getEndExtensionEvents() {
		return endExtensionEvents;
	}
	public List<String> getGroupNames() {
		return groupNames;
	}
	
}
