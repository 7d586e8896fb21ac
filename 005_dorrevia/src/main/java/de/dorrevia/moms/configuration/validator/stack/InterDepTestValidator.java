/*
 * Reads the attributes of one XML configuration element into fields that describe how a test
 * extension reads or writes a single named resource. The stack then queries those fields, event by
 * event, to learn which resources, runtime parameters, user data or document parameters the
 * extension requests or stores. configure or validateConfiguration must run before any query,
 * because every query reads the fields they fill. setGroupName supplies the current group name
 * that group start and end events are matched against. createStackExtensionConfiguration goes the
 * other way: it writes the same attribute names into a new element and wraps it in a
 * StackExtension that names this validator.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.api.stack.StackEventExtension;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.transform.URIResolver;

import org.exolab.castor.types.AnyNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each instance holds the state of one configured extension; a repeated validateConfiguration call
 * overwrites only the fields whose attributes are present and non-empty, so earlier values survive
 * for the others.
 */
public class InterDepTestValidator implements StackExtensionConfigurationValidator
{
	/**
	 * Chooses which family of query methods returns resourceName; NONE, like an unset null field,
	 * matches no branch in any query, so every query then returns null or an empty map.
	 */
	public enum ResourceType
	{
		NONE,
		PERSISTENT_RESOURCE, // primary resources
		TRANSIENT_RESOURCE, // temporary resources
		PARAMETER, // runtime parameters
		USER_DATA, // user data
		MOMS_PARAMETER // moms documents parameters
	}

	/**
	 * Stays empty until configure runs or validateConfiguration gets a non-null
	 * extensionConfiguration; it prefixes every recorded configuration issue.
	 */
	private String parentInfo = ""; // used to store extension and stack name for info messages

	/**
	 * Kept when the resourceName attribute is absent or empty; the factory method always writes
	 * "R" instead.
	 */
	private String resourceName = "R1"; // the default resource name
	/**
	 * An empty array makes getEventsToCall report all event types, yet isActiveEvent then matches
	 * nothing, so every per-event query returns null.
	 */
	private int[] eventsToCall = new int[0]; // events's to be called on extension execution
	private boolean runParallel; // whether the extension can be executed in parallel with others

	private boolean executeInNewPass; // whether the extension can executed in new pass
	
	private boolean executeNextExtensionInNewPass;
	
	/**
	 * Null until configured or set; a null type matches no query branch.
	 */
	private ResourceType resourceType;

	/**
	 * Compared with groupNameForResourceMethods for group events 7 and 8, and passed to
	 * ResourceScope.get when a scope name is read.
	 */
	private String groupName;

	private boolean throwExceptionIfResourceNotFound = true;
	
	private String expectedValue;

	private Set<Integer> documentNumbers; // on document level if documentNumbers is set, then only for these documents the test will be performed, else
											// for all documents
	
	public enum GetOrPut
	{
		GET, PUT
	};

	/**
	 * PUT unless configured, so the store-side queries answer by default and the request-side ones
	 * return null.
	 */
	private GetOrPut getOrPut = GetOrPut.PUT;

	// fields to store group name or tag name to be used for the next calls to resource methods
	private String groupNameForResourceMethods;

	/**
	 * Null unless the scopeName attribute is given; while it is null, every getScopesOf method
	 * returns an empty map.
	 */
	private ResourceScope resourceScope;
	
	private static final String XML_ATTR_RESOURCE_NAME = "resourceName";
	private static final String XML_ATTR_RESOURCE_TYPE = "resourceType";
	private static final String XML_ATTR_EVENTS_TO_CALL = "eventsToCall";
	private static final String XML_ATTR_GET_OR_PUT = "getOrPut";
	private static final String XML_ATTR_RUN_PARALLEL = "runParallel";
	private static final String XML_ATTR_EXECUTE_IN_NEW_PASS = "executeInNewPass";
	private static final String XML_ATTR_EXECUTE_NEXT_EXTENSION_IN_NEW_PASS = "executeNextExtensionInNewPass";
	private static final String XML_ATTR_GROUP_NAME = "groupName";
	private static final String XML_ATTR_THROW_EXCEPTION_IF_RESOURCE_NOT_FOUND = "throwExceptionIfResourceNotFound";
	private static final String XML_ATTR_SCOPE_NAME = "scopeName";
	private static final String XML_ATTR_DOCUMENT_NUMBERS = "documentNos";
	private static final String EXTENSION_CLASS_NAME = "de.dorrevia.moms.server.stack.extension.extensions.interdeptest.InterDepTest";

	/**
	 * Validates outside the normal validation pass: it builds parentInfo from the simple class
	 * name, gathers issues into a fresh list and throws only when one of them is an error, so
	 * warnings alone pass silently.
	 */
	public void configure(Element configElement, ParameterValidator parameterValidator, Stack stack, String extensionClassName)
			throws ConfigurationException
	{
		parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
				ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName), stack.getName());
		Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<InvalidConfigurationInfo>();
		// Passing a null extensionConfiguration keeps the parentInfo built above, since
		// validateConfiguration overwrites it only for a non-null one.
		validateConfiguration(configElement, new NodeResolver(), null, parameterValidator, null, invalidConfigurationInfos, stack, null);
		if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos))
		{
			throw new ConfigurationException(MessageFormat.format("Invalid configuration of extension {0}: {1}.", parentInfo,
					InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
		}
	}

	/**
	 * Reads the attributes in a fixed order. Unknown enum names make valueOf throw
	 * IllegalArgumentException, and non-numeric document numbers make parseInt throw
	 * NumberFormatException; such exceptions leave this method and are not recorded in
	 * invalidConfigurationInfos.
	 */
	@Override
	public void validateConfiguration(Element configElement, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration,
			ParameterValidator parameterValidator, PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration configuration)
	{
		String value;
		if (extensionConfiguration != null){ 
			parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
					extensionConfiguration.getName(), stack.getName());
		}
		// Without an element, one error is recorded and every field keeps its previous or default
		// value.
		if (configElement == null)
		{
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("noConfigurationElementPassed"),
					nodeResolver.resolveNode(extensionConfiguration, null)));
			return;
		}

		value = configElement.getAttribute(XML_ATTR_RESOURCE_NAME);
		if (value != null && !value.equals(""))
		{
			resourceName = value;
		}

		value = configElement.getAttribute(XML_ATTR_RESOURCE_TYPE);
		if (value != null && !value.equals(""))
		{
			resourceType = getResourceType(value);
		}

		value = configElement.getAttribute(XML_ATTR_EVENTS_TO_CALL);
		if (value != null && !value.equals(""))
		{
			eventsToCall = getEventsFromString(value);
		}

		value = configElement.getAttribute(XML_ATTR_GET_OR_PUT);
		if (value != null && !value.equals(""))
		{
			// valueOf is case-sensitive, so only the exact texts "GET" and "PUT" are accepted.
			getOrPut = GetOrPut.valueOf(value);
		}

		value = configElement.getAttribute(XML_ATTR_RUN_PARALLEL);
		if (value != null && !value.equals(""))
		{
			// parseBoolean yields true only for "true" in any letter case; any other text gives
			// false.
			runParallel = Boolean.parseBoolean(value);
		}

		value = configElement.getAttribute(XML_ATTR_EXECUTE_IN_NEW_PASS);
		if (value != null && !value.equals(""))
		{
			executeInNewPass = Boolean.parseBoolean(value);
		}

		value = configElement.getAttribute(XML_ATTR_EXECUTE_NEXT_EXTENSION_IN_NEW_PASS);
		if (value != null && !value.equals(""))
		{
			executeNextExtensionInNewPass = Boolean.parseBoolean(value);
		}

		value = configElement.getAttribute(XML_ATTR_GROUP_NAME);
		if (value != null && !value.equals(""))
		{
			this.groupName = value;
		}

		value = configElement.getAttribute(XML_ATTR_THROW_EXCEPTION_IF_RESOURCE_NOT_FOUND);
		if (value != null && !value.equals(""))
		{
			throwExceptionIfResourceNotFound = Boolean.parseBoolean(value);
		}
		
		value = configElement.getAttribute("expectedValue");
		if (value != null && !value.equals(""))
		{
			expectedValue = value;
		}
		
		// Must come after the groupName attribute, because the scope is built from the groupName
		// value current at this point, which is null if no group name was ever set.
		value = configElement.getAttribute(XML_ATTR_SCOPE_NAME);
		if (value != null && !value.equals(""))
		{
			resourceScope = ResourceScope.get(ResourceScope.ScopeName.valueOf(value), groupName);
		}
		
		// Splits on commas only and does not trim, so "3,5" gives {3, 5} while "3, 5" fails on "
		// 5"; repeated numbers collapse in the set.
		value = configElement.getAttribute(XML_ATTR_DOCUMENT_NUMBERS);
		if (value != null && !value.equals(""))
		{
			documentNumbers = new HashSet<>();
			String[] documentNos = value.split(",");
			Arrays.stream(documentNos).forEach(s -> documentNumbers.add(Integer.parseInt(s)));
		}
	}

	/**
	 * Create a StackExtension with this Validator and the InterDepTest extension class
	 * @param name The name of the extension (optional, can be null)
	 * @param resourceType The resource type to test
	 * @param eventsToCall The events on which the extension is to be called
	 * @param canRunParallel Whether the extension can run in parallel with other extensions in same event and execution pass
	 * @param executeInNewPass Whether the extension can be executed in a new execution pass 
	 * @param groupName The name of the affected group on group start and group end events
	 * @param throwExceptionIfResourceNotFound Whether an exception is to be thrown if the resource will not be found
	 */
	public static StackExtension createStackExtensionConfiguration(String name,
	                                                               ResourceType resourceType,
	                                                               int[] eventsToCall,
	                                                               GetOrPut getOrPut,
	                                                               boolean canRunParallel,
	                                                               boolean executeInNewPass,
	                                                               boolean executeNextExtensionInNewPass,
	                                                               String groupName,
	                                                               boolean throwExceptionIfResourceNotFound)
	{
		// The element is built as a Castor AnyNode and carries the same attribute names that
		// validateConfiguration reads back.
		AnyNode extensionConfig = new AnyNode(Node.ELEMENT_NODE, "ExtensionConfiguration", null, null, null);
		extensionConfig.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, XML_ATTR_RESOURCE_NAME, null, null, "R"));
		extensionConfig.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, XML_ATTR_RESOURCE_TYPE, null, null, resourceType.toString()));
		StringBuilder sb = new StringBuilder();
		for (int eventType : eventsToCall)
		{
			if (sb.length() > 0)
			{
				sb.append(',');
			}
			// Each event number is turned into its name through StackEventExtension.types, and a
			// prefix as long as "EVENT_TYPE_" (11 characters) is cut off; names are joined by
			// commas, which getEventsFromString splits on.
			sb.append(StackEventExtension.types.getU(eventType).substring("EVENT_TYPE_".length()));
		}
		extensionConfig.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, XML_ATTR_EVENTS_TO_CALL, null, null, sb.toString()));
		extensionConfig.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, XML_ATTR_GET_OR_PUT, null, null, getOrPut.toString()));
		extensionConfig.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, XML_ATTR_RUN_PARALLEL, null, null, String.valueOf(canRunParallel)));
		extensionConfig.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, XML_ATTR_EXECUTE_IN_NEW_PASS, null, null, String.valueOf(executeInNewPass)));
		extensionConfig.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, XML_ATTR_EXECUTE_NEXT_EXTENSION_IN_NEW_PASS, null, null, String.valueOf(executeNextExtensionInNewPass)));
		// A null group name writes no attribute, so validation later leaves groupName at null.
		if (groupName != null)
		{
			extensionConfig.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, XML_ATTR_GROUP_NAME, null, null, groupName));
		}
		// No scopeName, expectedValue or documentNos attribute is written, so extensions built
		// here have no resource scope, no expected value and no document filter.
		extensionConfig.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, XML_ATTR_THROW_EXCEPTION_IF_RESOURCE_NOT_FOUND, null, null,
				String.valueOf(throwExceptionIfResourceNotFound)));
		
		StackExtension ret = new StackExtension();
		ret.setClassName(EXTENSION_CLASS_NAME);
		ret.setValidatorClassName(InterDepTestValidator.class.getName());
		ret.setExtensionConfiguration(extensionConfig);
		// Without a name, the StackExtension keeps whatever name it was created with.
		if (name != null)
		{
			ret.setName(name);
		}
		return ret;
	}

	/**
	 * Needs the exact constant name, for example "USER_DATA"; any other text throws
	 * IllegalArgumentException.
	 */
	private ResourceType getResourceType(String resourceType)
	{
		return ResourceType.valueOf(resourceType);
	}

	/**
	 * Parse the given events separated by comma or space
	 */
	private int[] getEventsFromString(String eventsString)
	{
		// Consecutive delimiters yield no empty tokens, so "START, END" gives [0, 1]; unknown
		// names are kept as -1, which matches no real event.
		List<Integer> allEvents = new ArrayList<Integer>();

		// split events by comma or space
		StringTokenizer tokenizer = new StringTokenizer(eventsString, ", ");
		while (tokenizer.hasMoreElements())
		{
			allEvents.add(getEventFromString(tokenizer.nextToken()));
		}

		// transform int list to an array
		int[] eventsArray = new int[allEvents.size()];
		int nextIndex = 0;
		for (Integer eventType : allEvents)
		{
			eventsArray[nextIndex++] = eventType;
		}
		return eventsArray;
	}

	/**
	 * Map the given event name to its event type number
	 */
	private int getEventFromString(String eventType)
	{
		// Matching is exact and case-sensitive; isActiveEvent treats the numbers 7 and 8 returned
		// here as group events.
		if (eventType.equals("BEFORE_DOCUMENT_SELECT"))
		{
			return 6;
		}
		else if (eventType.equals("DOCUMENT_CALCULATE_ADDITIONAL_SHEETS"))
		{
			return 3;
		}
		else if (eventType.equals("START"))
		{
			return 0;
		}
		else if (eventType.equals("DOCUMENT_COLLECTION_START"))
		{
			return 4;
		}
		else if (eventType.equals("DOCUMENT"))
		{
			return 2;
		}
		else if (eventType.equals("GROUP_START"))
		{
			return 7;
		}
		else if (eventType.equals("GROUP_END"))
		{
			return 8;
		}
		else if (eventType.equals("DOCUMENT_COLLECTION_END"))
		{
			return 5;
		}
		else if (eventType.equals("END"))
		{
			return 1;
		}
		else if (eventType.equals("FINAL_END"))
		{
			return 9;
		}
		else
		{
			return -1; // unknown type of event
		}
	}

	@Override
	public boolean canRunParallel()
	{
		return runParallel;
	}

	@Override
	public boolean executeInNewPass()
	{
		return executeInNewPass;
	}

	@Override
	public boolean executeNextExtensionInNewPass()
	{
		return executeNextExtensionInNewPass;
	}

	@Override
	public int[] getEventsToCall()
	{
		// Returns the configured array itself rather than a copy, so a caller changing it changes
		// what isActiveEvent checks.
		if (eventsToCall.length > 0)
		{
			return eventsToCall;
		}

		// copy all allowed types
		int[] ret = new int[StackEventExtension.types.getTs().size()];
		int nextIndex = 0;
		for (Integer type : StackEventExtension.types.getTs())
		{
			ret[nextIndex++] = type;
		}
		return ret;
	}

	@Override
	public List<String> getDocumentParametersToSelect()
	{
		// this extension doesn't need any document parameter on any event
		return null;
	}

	@Override
	public List<String> getGroupChangeCausingSortParameterNames()
	{
		// this extension doesn't need to cause group change
		return null;
	}
	
	@Override
	public void setCommonStackExtensionConfigurations(List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations)
	{
	}
	
	@Override
	public void setURIResolver(URIResolver uriResolver)
	{
	}

	/**
	 * With no group name configured, this is a one-element list that holds null, not an empty
	 * list.
	 */
	@Override
	public List<String> getGroupNames()
	{
		// this extension belongs to a group
		return Arrays.asList(groupName);
	}

	@Override
	public Collection<String> getGroupNamesForGroupStartEvents()
	{
		return null; // not interested in group start events
	}

	@Override
	public Collection<String> getGroupNamesForGroupEndEvents()
	{
		return null; // not interested in group end events
	}

	public String getResourceName()
	{
		return resourceName;
	}

	public void setResourceName(String primaryResource)
	{
		this.resourceName = primaryResource;
	}

	public boolean isRunParallel()
	{
		return runParallel;
	}

	public void setRunParallel(boolean runSingle)
	{
		this.runParallel = runSingle;
	}

	public boolean isExecuteInNewPass()
	{
		return executeInNewPass;
	}

	public void setExecuteInNewPass(boolean useNewExecutionPass)
	{
		this.executeInNewPass = useNewExecutionPass;
	}

	public boolean isExecuteNextExtensionInNewPass() 
	{
		return executeNextExtensionInNewPass;
	}

	public void setExecuteNextExtensionInNewPass(boolean executeNextExtensionInNewPass) 
	{
		this.executeNextExtensionInNewPass = executeNextExtensionInNewPass;
	}

	public ResourceType getResourceType()
	{
		return resourceType;
	}

	public void setResourceType(ResourceType resourceType)
	{
		this.resourceType = resourceType;
	}

	public String getGroupName()
	{
		return groupName;
	}

	/**
	 * Leaves groupName unchanged and stores the value that isActiveEvent compares for group
	 * events, so it must be called before querying events 7 or 8.
	 */
	@Override
	public void setGroupName(String tagName)
	{
		this.groupNameForResourceMethods = tagName;
	}

	public GetOrPut getGetOrPut()
	{
		return getOrPut;
	}

	public void setGetOrPut(GetOrPut getOrPut)
	{
		this.getOrPut = getOrPut;
	}

	public Serializable getConfigurationObject()
	{
		return null;
	}

	/**
	 * Decide if the given event is enabled in configuration
	 */
	public boolean isActiveEvent(int event)
	{
		for (int eventToCall : eventsToCall)
		{
			if (eventToCall == event)
			{
				if (eventToCall == 7 || eventToCall == 8) // group start or group end event, which carries a group name
				{
					if (groupName == null)
					{
						return false; // group name not set in configuration, so the extension will not act in any group start/end event
					}
					else
					{
						return groupName.equals(groupNameForResourceMethods);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Every resource query follows this pattern: the direction check comes first, then the event
	 * and the resource type; for instance GET, USER_DATA and an active event give [resourceName],
	 * while the same settings with PUT give null.
	 */
	@Override
	public List<String> getKeyNamesOfRequestedUserData(int event)
	{
		if (getOrPut != GetOrPut.GET)
		{
			return null;
		}
		if (isActiveEvent(event) && resourceType == ResourceType.USER_DATA)
		{
			return Arrays.asList(resourceName);			
		}
		else
		{
			return null; // no user data requested
		}
	}

	/**
	 * Store side of user data: answers only for PUT, with the same event and type checks.
	 */
	@Override
	public List<String> getKeyNamesOfStoredUserData(int event)
	{
		if (getOrPut != GetOrPut.PUT)
		{
			return null;
		}

		if (isActiveEvent(event) && resourceType == ResourceType.USER_DATA)
		{
			return Arrays.asList(resourceName);
		}
		else
		{
			return null; // no user data to put
		}
	}

	/**
	 * Request side of runtime parameters, answering only for GET with PARAMETER.
	 */
	@Override
	public List<String> getParameterNamesOfRequestedParameters(int event)
	{
		if (getOrPut != GetOrPut.GET)
		{
			return null;
		}
		if (isActiveEvent(event) && resourceType == ResourceType.PARAMETER)
		{
			return Arrays.asList(resourceName);			
		}
		else
		{
			return null; // no parameter requested
		}
	}

	/**
	 * Store side of runtime parameters, answering only for PUT with PARAMETER.
	 */
	@Override
	public List<String> getParametersNamesOfStoredParameters(int event)
	{
		if (getOrPut != GetOrPut.PUT)
		{
			return null;
		}

		if (isActiveEvent(event) && resourceType == ResourceType.PARAMETER)
		{
			return Arrays.asList(resourceName);
		}
		else
		{
			return null; // no parameter stored
		}
	}

	/**
	 * Persistent and transient stores are reported by separate methods, whereas requests for both
	 * share getResourceNamesOfRequestedResources.
	 */
	@Override
	public List<String> getResourceNamesOfPersistentStoredResources(int event)
	{
		if (getOrPut != GetOrPut.PUT)
		{
			return null;
		}

		if (isActiveEvent(event) && resourceType == ResourceType.PERSISTENT_RESOURCE)
		{
			return Arrays.asList(resourceName);
		}
		else
		{
			return null; // no resource stored
		}
	}

	/**
	 * Covers both resource types in one request, so a GET of a transient resource is reported here
	 * too.
	 */
	@Override
	public List<String> getResourceNamesOfRequestedResources(int event)
	{
		if (getOrPut != GetOrPut.GET)
		{
			return null;
		}

		if (isActiveEvent(event) && (resourceType == ResourceType.PERSISTENT_RESOURCE || resourceType == ResourceType.TRANSIENT_RESOURCE))
		{
			return Arrays.asList(resourceName);
		}
		else
		{
			return null; // no resource requested
		}
	}

	/**
	 * Store side of transient resources, answering only for PUT with TRANSIENT_RESOURCE.
	 */
	@Override
	public List<String> getResourceNamesOfTransientPutResources(int event)
	{
		if (getOrPut != GetOrPut.PUT)
		{
			return null;
		}

		if (isActiveEvent(event) && resourceType == ResourceType.TRANSIENT_RESOURCE)
		{
			return Arrays.asList(resourceName);
		}
		else
		{
			return null; // no transient resource stored
		}
	}

	public boolean isThrowExceptionIfResourceNotFound()
	{
		return throwExceptionIfResourceNotFound;
	}

	/**
	 * This class has no GET query for MOMS_PARAMETER, so such a configuration set to GET reports
	 * nothing.
	 */
	@Override
	public List<String> getMomsParametersToUpdate(int event)
	{
		if (getOrPut != GetOrPut.PUT)
		{
			return null;
		}

		if (isActiveEvent(event) && resourceType == ResourceType.MOMS_PARAMETER)
		{
			return Arrays.asList(resourceName);
		}
		else
		{
			return null; // no parameter stored
		}
	}

	@Override
	public List<String> getCollectFileParametersToUpdate(int event)
	{
		return null;
	}

	@Override
	public List<String> getStackRunParametersToUpdate(int event)
	{
		return null;
	}

	/**
	 * Ignores the given name; parentInfo is built only from the configuration and the stack.
	 */
	@Override
	public final void setName(String name)
	{
	}
	
	/**
	 * Null unless the expectedValue attribute was configured with a non-empty value.
	 */
	public String getExpectedValue() 
	{
		return expectedValue;
	}
	
	/**
	 * Builds a new map with one entry, the configured scope mapped to a set that holds only
	 * resourceName.
	 */
	private Map<ResourceScope, Set<String>> createResourceScopesMap()
	{
		Map<ResourceScope, Set<String>> ret = new HashMap<>();
		Set<String> resourceNames = new HashSet<>();
		resourceNames.add(getResourceName());
		ret.put(resourceScope, resourceNames);
		return ret;
	}
	
	/**
	 * Answers only for PUT with a configured scope and a persistent or transient resource;
	 * otherwise it returns the shared immutable empty map.
	 */
	@Override
	public Map<ResourceScope, Set<String>> getScopesOfResources()
	{
		if (resourceScope == null || GetOrPut.PUT != getOrPut || !(resourceType == ResourceType.PERSISTENT_RESOURCE || resourceType == ResourceType.TRANSIENT_RESOURCE))
			return Collections.EMPTY_MAP;
		return createResourceScopesMap();
	}

	/**
	 * Same rule as for resources, but only for PARAMETER.
	 */
	@Override
	public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters()
	{
		if (resourceScope == null || GetOrPut.PUT != getOrPut || resourceType != ResourceType.PARAMETER)
			return Collections.EMPTY_MAP;
		return createResourceScopesMap();
	}

	/**
	 * Same rule as for resources, but only for USER_DATA.
	 */
	@Override
	public Map<ResourceScope, Set<String>> getScopesOfUserData()
	{
		if (resourceScope == null || GetOrPut.PUT != getOrPut || resourceType != ResourceType.USER_DATA)
			return Collections.EMPTY_MAP;
		return createResourceScopesMap();
	}

	/**
	 * Without a configured filter no document is skipped; with documentNos "3,5", document 4 is
	 * skipped and documents 3 and 5 are not.
	 */
	public boolean skipDocument(int documentNumber) 
	{
		return documentNumbers != null && !documentNumbers.contains(documentNumber);
	}
}
