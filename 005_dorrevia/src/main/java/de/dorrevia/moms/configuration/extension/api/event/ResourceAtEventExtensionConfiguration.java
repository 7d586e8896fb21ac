package de.dorrevia.moms.configuration.extension.api.event;

import de.dorrevia.moms.configuration.extension.api.dynval.Parameter;
import de.dorrevia.moms.configuration.extension.api.dynval.ParameterType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Basic class for event based extensions with access to resources.
 */
public class ResourceAtEventExtensionConfiguration extends EventExtensionConfiguration {

	private static final long serialVersionUID = 1L;

	/**
	 * Stores the resource name and whether the resource is stored
	 * persistent or not
	 */
	public static class Resource implements Serializable {

		private static final long serialVersionUID = 1L;

		private String name;

		private boolean storePersistent;

		public Resource(String name, boolean storePersistent) {
			this.name = name;
			this.storePersistent = storePersistent;
		}


		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the storePersistent
		 */
		public boolean isStorePersistent() {
			return storePersistent;
		}
	}


	/**
	 * The maps are keyed by Event, so lookups depend on Event's equals and hashCode. Lists are
	 * created on first add, so getters return null for events never added.
	 */
	private Map<Event, List<Parameter>> parametersToRead = new HashMap<Event, List<Parameter>>();

	private Map<Event, List<Parameter>> parametersToWrite = new HashMap<Event, List<Parameter>>();

	private Map<Event, List<Resource>> resourcesToRead = new HashMap<Event, List<Resource>>();

	private Map<Event, List<Resource>> resourcesToWrite = new HashMap<Event, List<Resource>>();

	private Map<Event, List<String>> momsParametersToUpdate = new HashMap<Event, List<String>>();


	/**
	 * @param eventType
	 *            the event
	 * 
	 * @return the parameters for which the values should be read before call
	 *         the extension
	 */
	public List<Parameter> getParametersToRead(Event eventType) {
		return parametersToRead.get(eventType);
	}

	/**
	 * @return the parameters which should be read for events
	 */
	public Map<Event, List<Parameter>> getEventParametersToRead() {
		// Returns the live map, not a copy.
		return parametersToRead;
	}

	/**
	 * @param eventType
	 *            the event
	 * 
	 * @return the parameters whose values were changed as result of the
	 *         extension call
	 */
	public List<Parameter> getParametersToWrite(Event eventType) {
		return parametersToWrite.get(eventType);
	}

	public void addParameterToRead(Event eventType, Parameter parameter) {
		addEventParameter(eventType, parameter, parametersToRead);
	}

	public void addParameterToWrite(Event eventType, Parameter parameter) {
		addEventParameter(eventType, parameter, parametersToWrite);
	}

	/**
	 * Entries are appended in call order without removing duplicates.
	 */
	private void addEventParameter(Event eventType, Parameter parameter, Map<Event, List<Parameter>> eventParameters) {
		List<Parameter> parameters = eventParameters.get(eventType);
		if (parameters == null) {
			parameters = new ArrayList<Parameter>();
			eventParameters.put(eventType, parameters);
		}
		parameters.add(parameter);
	}

	public void addResourceNameToRead(Event eventType, Resource resource) {
		addEventResource(eventType, resource, resourcesToRead);
	}

	public void addResourceNameToWrite(Event eventType, Resource resource) {
		addEventResource(eventType, resource, resourcesToWrite);
	}

	private void addEventResource(Event eventType, Resource resource, Map<Event, List<Resource>> eventResources) {
		List<Resource> resourceNames = eventResources.get(eventType);
		if (resourceNames == null) {
			resourceNames = new ArrayList<Resource>();
			eventResources.put(eventType, resourceNames);
		}
		resourceNames.add(resource);
	}

	/**
	 * @param eventType
	 *            the event
	 * @return the resources which should be read and provided to the extension
	 */
	public List<Resource> getResourcesToRead(Event eventType) {
		return resourcesToRead.get(eventType);
	}

	/**
	 * @param eventType
	 *            the event
	 * @return the resources the extension wants to write (persistent or
	 *         transient, depending on the store-persistent attribute)
	 */
	public List<Resource> getResourcesToWrite(Event eventType) {
		return resourcesToWrite.get(eventType);
	}

	/**
	 * @param resources
	 *            the resources to filter
	 * @return the resource names which should be stored persistent
	 */
	public List<String> getPersistentResourceNames(List<Resource> resources) {
		if (resources == null) {
			return null;
		}
		List<String> resourceNames = new ArrayList<String>();
		for (Resource resource : resources) {
			if (resource.isStorePersistent()) {
				resourceNames.add(resource.getName());
			}
		}
		return resourceNames;
	}

	/**
	 * @param resources
	 *            the resources to filter
	 * @return the resource names which should be only stored transient
	 */
	public List<String> getTransientResourceNames(List<Resource> resources) {
		if (resources == null) {
			return null;
		}
		List<String> resourceNames = new ArrayList<String>();
		for (Resource resource : resources) {
			if (!resource.isStorePersistent()) {
				resourceNames.add(resource.getName());
			}
		}
		return resourceNames;
	}

	/**
	 * @param resources
	 *            the resources
	 * @return the names of all passed resources
	 */
	public List<String> getResourceNames(List<Resource> resources) {
		if (resources == null) {
			return null;
		}
		List<String> resourceNames = new ArrayList<String>();
		for (Resource resource : resources) {
			resourceNames.add(resource.getName());
		}
		return resourceNames;
	}

	/**
	 * @param parameters
	 *            the parameters to filter
	 * @return the names of the runtime parameters
	 */
	public List<String> getParameterNames(List<Parameter> parameters) {
		// Null in, null out. OMS parameters are dropped, so the result holds only runtime
		// parameter names.
		if (parameters == null) {
			return null;
		}
		List<String> parameterNames = new ArrayList<String>();
		for (Parameter parameter : parameters) {
			if (parameter.getType().equals(ParameterType.RUNTIME)) {
				parameterNames.add(parameter.getName());
			}
		}
		return parameterNames;
	}

	/**
	 * Argument order is name then event, the reverse of the other add methods. Duplicate names are
	 * kept.
	 */
	public void addMomsParameterToUpdate(String parameterName, Event eventType) {
		List<String> parameterNames = momsParametersToUpdate.get(eventType);
		if (parameterNames == null) {
			this.momsParametersToUpdate.put(eventType, parameterNames = new ArrayList<String>());
		}
		parameterNames.add(parameterName);
	}

	public List<String> getMomsParametersToUpdate(Event eventType) {
		return this.momsParametersToUpdate.get(eventType);
	}

}
