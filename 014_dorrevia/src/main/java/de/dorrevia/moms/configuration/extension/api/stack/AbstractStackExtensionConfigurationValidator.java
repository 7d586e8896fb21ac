package de.dorrevia.moms.configuration.extension.api.stack;

import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for stack extension validators. Subclasses register, per stack event type and optional
 * group name, the parameters, user data keys and resources the extension reads or writes. The
 * getters return those lists, keyed the same way.
 */
public abstract class AbstractStackExtensionConfigurationValidator extends AbstractExtensionConfigurationValidator
		implements StackExtensionConfigurationValidator {
	
	protected static final String XML_ATTR_PARAMETER_TYPE = "parameterType";
	protected static final String XML_ATTR_PARAMETER_NAME = "parameterName";
	 
	protected String name;

	/**
	 * This is a flat list that is not keyed by event. Duplicates are kept, and the getter returns
	 * this same list, so changes made by a caller show up here.
	 */
	private List<String> momsParametersToSelect = new ArrayList<>();
	
	public void addMomsParameterToSelect(String paramaterName) {
		momsParametersToSelect.add(paramaterName);
	}
	
	protected void addMomsParametersToSelect(List<String> parameterName) {
		momsParametersToSelect.addAll(parameterName);
	}
	
	@Override
	public List<String> getDocumentParametersToSelect() {
		return momsParametersToSelect;
	}
	
	@Override
	public List<String> getGroupChangeCausingSortParameterNames() {
		// Returns null rather than an empty list, so callers must check for null.
		return null;
	}

	/**
	 * The passed list is ignored here. Subclasses that need the common stack extensions override
	 * this method.
	 */
	@Override
	public void setCommonStackExtensionConfigurations(List<CommonStackExtensionConfiguration> commonSec) {
	}
	
	@Override
	public boolean canRunParallel() {
		return true;
	}


	@Override
	public boolean executeInNewPass() {
		return false;
	}


	@Override
	public boolean executeNextExtensionInNewPass() {
		return false;
	}
	
	/**
	 * If a validator uses resources or changes them somehow, this values can be used to automatically resolve parameter dependencies.
	 */
	private void addResourceNameForEvent(String resourceName, int stackEventTyp, String groupName,
			Map<StackEvent, List<String>> eventResources) {
		// The key is a newly created StackEvent. A lookup only finds this entry when the factory
		// yields an equal event for the same type and group name.
		StackEvent stackEvent = StackEvent.getEventFactory().createEvent(stackEventTyp, groupName);
		List<String> resourceNames = eventResources.get(stackEvent);
		if(resourceNames == null) {
			// The first name for an event creates its list and later names are appended. Insertion
			// order is kept and duplicates are not removed.
			eventResources.put(stackEvent, resourceNames = new ArrayList<>());
		}
		resourceNames.add(resourceName);		
	}
	
	/**
	 * 
	 * @param stackEventType
	 * @param eventResources
	 * @return A list containing the names of all resources specified by the given stackEventType. If there were no resource specified by the stackEventType, null is returned.
	 * The order the resource names for an event were specified in the configuration validator is kept.
	 */
	private List<String> getResourceNamesForEvent(int stackEventType,  Map<StackEvent, List<String>> eventResources) {
		// The lookup uses the group set via setGroupName, not a group passed by the caller. Call
		// setGroupName before any getter, or group-specific entries are not found.
		StackEvent stackEvent = StackEvent.getEventFactory().createEvent(stackEventType, groupNameForResourceValidation);

		List<String> resourceNames = eventResources.get(stackEvent);
		
		// for group events without an entry for the group, fall back to the event registered without group name
		if(resourceNames == null && stackEvent.isGroupEvent()) {
			// Example: a name registered with EVENT_TYPE_GROUP_START and a null group, then
			// queried while the group is "X". There is no entry for "X", so the ungrouped list is
			// returned. Events for which isGroupEvent is false get no fallback.
			stackEvent = StackEvent.getEventFactory().createEvent(stackEventType, null);
			resourceNames = eventResources.get(stackEvent);
		}		
		
		// May be null. This is the stored list itself, so changes made by the caller affect later
		// lookups.
		return resourceNames;
	}
	
	/**
	 * There is one map per kind of name. All of them share the event-keyed registration and the
	 * group fallback above.
	 */
	private Map<StackEvent, List<String>> requestedParameterNames = new HashMap<>();
	
	public void addRequestedParameterName(String parameterName, int stackEventTyp) {
		addRequestedParameterName(parameterName, stackEventTyp, null);
	}
	
	public void addRequestedParameterName(String paramaterName, int stackEventTyp, String groupName) {
		addResourceNameForEvent(paramaterName, stackEventTyp, groupName, requestedParameterNames);
	}
	
	public void addRequestedParameterNames(List<String> paramaterName, int stackEventTyp) {
		addRequestedParameterNames(paramaterName, stackEventTyp, null);
	}

	public void addRequestedParameterNames(List<String> paramaterName, int stackEventTyp, String groupName) {
		for(String parameterName : paramaterName)
			addRequestedParameterName(parameterName, stackEventTyp, groupName);
	}
	
	@Override
	public List<String> getParameterNamesOfRequestedParameters(int stackEventType) {
		return getResourceNamesForEvent(stackEventType, requestedParameterNames);
	}
	
	private Map<StackEvent, List<String>> storedParameterNames = new HashMap<StackEvent, List<String>>();
	
	public void addStoredParameterName(String parameterName, int stackEventType) {
		addStoredParameterName(parameterName, stackEventType, null);
	}
	
	public void addStoredParameterName(String parameterName, int stackEventType, String groupName) {
		addResourceNameForEvent(parameterName, stackEventType, groupName, storedParameterNames);
	}

	/**
	 * @param stackEventType
	 * @return A list containing the names of all parameters specified by the given stackEventType. If there were no parameters specified by the stackEventType, null is returned.
	 * The order the parameter names for an event were specified in the configuration validator is kept. A parameter for a given event can be added by calling
	 * addStoredParameterName.  
	 */
	public List<String> getParametersNamesOfStoredParameters(int stackEventType) {
		return getResourceNamesForEvent(stackEventType, storedParameterNames);
	}
	
	private Map<StackEvent, List<String>> keyNamesOfRequestedUserData = new HashMap<StackEvent, List<String>>();
	
	protected void addKeyNameOfRequestedUserData(String keyName, int stackEventType) {
		addKeyNameOfRequestedUserData(keyName, stackEventType, null);
	}
	
	protected void addKeyNameOfRequestedUserData(String keyName, int stackEventType, String groupName) {
		addResourceNameForEvent(keyName, stackEventType, groupName, keyNamesOfRequestedUserData);
	}
	
	public List<String> getKeyNamesOfRequestedUserData(int stackEventType) {
		return getResourceNamesForEvent(stackEventType, keyNamesOfRequestedUserData);		
	}
	
	private Map<StackEvent, List<String>> keyNamesOfStoredUserData = new HashMap<StackEvent, List<String>>();

	protected void addKeyNameOfStoredUserData(String keyName, int stackEventType) {
		addKeyNameOfStoredUserData(keyName, stackEventType, null);
	}
	
	protected void addKeyNameOfStoredUserData(String keyName, int stackEventType, String groupName) {
		addResourceNameForEvent(keyName, stackEventType, groupName, keyNamesOfStoredUserData);
	}

	/**
	 * @param stackEventType
	 * @return A list containing the names of all user data keys specified by the given stackEventType. If there were no keys specified by the stackEventType, null is returned.
	 * The order the key names for an event were specified in the configuration validator is kept. A key for a given event can be added by calling
	 * addKeyNameOfStoredUserData.  
	 */
	public List<String> getKeyNamesOfStoredUserData(int stackEventType) {
		return getResourceNamesForEvent(stackEventType, keyNamesOfStoredUserData);		
	}
		

	private Map<StackEvent, List<String>> namesOfPersistentStoredResources = new HashMap<StackEvent, List<String>>();
	
	public void addNameOfPersistentStoredResources(String resourceName, int stackEventType) {
		addNameOfPersistentStoredResources(resourceName, stackEventType, null);
	}
	
	public void addNameOfPersistentStoredResources(String resourceName, int stackEventType, String groupName) {
		addResourceNameForEvent(resourceName, stackEventType, groupName, namesOfPersistentStoredResources);
	}

	/**
	 * @param stackEventType
	 * @return A list containing the names of all resources which are stored during processing for the given stackEventType. If there were no resource specified 
	 * by the stackEventType, null is returned.
	 * The order the resource names for an event were specified in the configuration validator is kept. A resource for a given event can be added by calling
	 * addNameOfPersistentStoredResources 
	 * 
	 */
	public List<String> getResourceNamesOfPersistentStoredResources(int stackEventType) {
		return getResourceNamesForEvent(stackEventType, namesOfPersistentStoredResources);		
	}
	

	private Map<StackEvent, List<String>> namesOfRequestedResources = new HashMap<StackEvent, List<String>>();
	
	public void addNameOfRequestedResources(String resourceName, int stackEventType) {
		addNameOfRequestedResources(resourceName, stackEventType, null);
	}
	
	public void addNameOfRequestedResources(String resourceName, int stackEventType, String groupName) {
		addResourceNameForEvent(resourceName, stackEventType, groupName, namesOfRequestedResources);
	}

	/**
	 * @param stackEventType
	 * @return A list containing the names of all resources which are requested during processing for the given stackEventType. If there were no resource specified 
	 * by the stackEventType, null is returned.
	 * The order the resource names for an event were specified in the configuration validator is kept. A resource for a given event can be added by calling
	 * addNameOfRequestedResources 
	 */
	public List<String> getResourceNamesOfRequestedResources(int stackEventType) {
		return getResourceNamesForEvent(stackEventType, namesOfRequestedResources);		
	}
	
	
	private Map<StackEvent, List<String>> namesOfTransientPutResources = new HashMap<StackEvent, List<String>>();
	
	public void addNameOfTransientPutResources(String resourceName, int stackEventType) {
		addNameOfTransientPutResources(resourceName, stackEventType, null);
	}
	
	public void addNameOfTransientPutResources(String resourceName, int stackEventType, String groupName) {
		addResourceNameForEvent(resourceName, stackEventType, groupName, namesOfTransientPutResources);
	}

	/**
	 * @param stackEventType
	 * @return A list containing the names of all resources which are stored (put) during processing for the given stackEventType. If there were no resource specified 
	 * by the stackEventType, null is returned.
	 * The order the resource names for an event were specified in the configuration validator is kept. A resource for a given event can be added by calling
	 * addNameOfTransientPutResources 
	 * 
	 */
	public List<String> getResourceNamesOfTransientPutResources(int stackEventType) {
		return getResourceNamesForEvent(stackEventType, namesOfTransientPutResources);		
	}
	
	private Map<StackEvent, List<String>> momsParameterToUpdate = new HashMap<StackEvent, List<String>>();
	
	public void addMomsParameterToUpdate(String parameterName, int stackEventType) {
		addMomsParameterToUpdate(parameterName, stackEventType, null);
	}
	
	protected void addMomsParameterToUpdate(String parameterName, int stackEventType, String groupName) {
		addResourceNameForEvent(parameterName, stackEventType, groupName, momsParameterToUpdate);
	}
	
	@Override
	public List<String> getMomsParametersToUpdate(int stackEventType) {
		return getResourceNamesForEvent(stackEventType, momsParameterToUpdate);		
	}


	private List<String> groupNames = new ArrayList<String>();
	private List<String> groupNamesForGroupStartEvent = new ArrayList<String>();
	private List<String> groupNamesForGroupEndEvents = new ArrayList<String>();
	
	@Deprecated
	protected void addGroupName(String groupName) {
		groupNames.add(groupName);
	}
	
	protected void addGroupNameForGroupStartEvent(String groupName) {
		groupNamesForGroupStartEvent.add(groupName);
	}
	
	protected void addGroupNameForGroupEndEvent(String groupName) {
		groupNamesForGroupEndEvents.add(groupName);
	}

	/**
	 * @return A list containing all group names registered via addGroupName(); empty if no group names were registered.  
	 */
	@Override
	public Collection<String> getGroupNames() {
		return groupNames;
	}

	@Override
	public Collection<String> getGroupNamesForGroupStartEvents() {
		return groupNamesForGroupStartEvent;
	}

	@Override
	public Collection<String> getGroupNamesForGroupEndEvents() {
		return groupNamesForGroupEndEvents;
	}

	
	/**
	 * Keyed by the plain event type. The group name plays no part here and there is no fallback,
	 * and the getter returns null for types never added.
	 */
	private Map<Integer, List<String>> stackRunParametersToUpdate = new HashMap<>();
	
	protected void addStackRunParameterToUpdate(String parameterName, int stackEventType) {
		List<String> parameterNames = stackRunParametersToUpdate.get(stackEventType);
		if(parameterNames == null)
			stackRunParametersToUpdate.put(stackEventType, parameterNames = new ArrayList<String>());
		parameterNames.add(parameterName);
	}
	
	/**
	 * @param stackEventType
	 * @return A list containing the names of all StackRun parameters written by this StackExtension at the given stackEventType.
	 * The order the parameter names for an event were specified in the configuration validator is kept.
	 * 
	 */
	public List<String> getStackRunParametersToUpdate(int stackEventType)  { 
		return stackRunParametersToUpdate.get(stackEventType);
	}
	
	/**
	 * Same scheme as stackRunParametersToUpdate: keyed by event type only.
	 */
	private Map<Integer, List<String>> collectFileParametersToUpdate = new HashMap<>();
	/**
	 * The group used by every StackEvent-keyed getter. It is null until setGroupName is called, so
	 * until then only ungrouped entries are found.
	 */
	protected String groupNameForResourceValidation;
	 
	protected void addCollectFileParameterToUpdate(String parameterName, int stackEventType) {
		List<String> parameterNames = collectFileParametersToUpdate.get(stackEventType);
		if(parameterNames == null)
			collectFileParametersToUpdate.put(stackEventType, parameterNames = new ArrayList<String>());
		parameterNames.add(parameterName);
	}
	
	/**
	 * @param stackEventType
	 * @return A list containing the names of all CollectFile parameters written by this StackExtension at the given stackEventType.
	 * The order the parameter names for an event were specified in the configuration validator is kept.
	 * 
	 */
	public List<String> getCollectFileParametersToUpdate(int stackEventType) { 
		return collectFileParametersToUpdate.get(stackEventType);
	}

	@Override
	public final void setName(String name) {
		this.name = name;
	}
	
	public void setGroupName(String groupName) {
		groupNameForResourceValidation = groupName;
	}
}
