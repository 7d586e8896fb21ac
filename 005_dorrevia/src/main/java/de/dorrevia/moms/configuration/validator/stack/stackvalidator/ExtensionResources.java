/*
 * Collects, for one stack extension, the resource, parameter and user-data names it stores at each
 * stack event. It turns the validator's integer event list into StackEvent objects and then
 * queries the validator once per event. The main constructor fills the put maps for either pass
 * events or non-pass events only. When asked to validate, it adds errors to a shared collection:
 * stored parameters that clash with stack runtime parameter names and, for reprint stacks,
 * persistent stores of reserved document resources. The copy constructor shares the validator,
 * resolver, error collection and event set, but gives every map fresh sets, so a copy's sets can
 * change without touching the original's.
 */
package de.dorrevia.moms.configuration.validator.stack.stackvalidator;

import de.dorrevia.moms.configuration.extension.api.ResourceNames;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.stack.StackRuntimeParameterNames;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class will be used by a {@link StackValidatorExtensionContext} contained in a
 * {@link StackExtensionInterdependencyValidator.Pass}
 *
 */
class ExtensionResources {
    /**
     * Queried for event types and names; it holds a group name as state, so setGroupName must come
     * before any name query for a group event.
     */
    StackExtensionConfigurationValidator validator;
    StackExtension stackExtension;
    /**
     * Name of the stack, used in validation messages.
     */
    String stackName;
    /**
     * Events than contains all events this extension will be called.
     */
    Set<StackEvent> eventsToCall;
    /**
     * Resolves the configuration node reported in validation messages.
     */
    private NodeResolver nodeResolver;

    /**
     * Errors are appended here; the collection is passed in and shared with copies, so every
     * instance built from the same source reports into one collection.
     */
    private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
    /**
     * Parameters that will be set when <code><i>StackEvent</i></code>
     * <code> is executed.</code>
     * <br><br>
     * <code>Key: <i>StackEvent</i>, Value: Set of parameter names that will be set</code>
     */
    Map<StackEvent, Set<String>> putPersistentResources = new HashMap<>();
    /**
     * Same shape as putPersistentResources, for transient resources, stored parameters and
     * user-data keys; an event with no names has no entry, so get returns null rather than an
     * empty set.
     */
    Map<StackEvent, Set<String>> putTransientResources = new HashMap<>();
    Map<StackEvent, Set<String>> putParameters = new HashMap<>();
    Map<StackEvent, Set<String>> putUserData = new HashMap<>();

    /**
     * Parameters that will be available while <code>StackEvent</code> is executed.
     * <br>
     * <code>Key: <i>StackEvent</i>, Value: Set of parameter names that will be available</code>
     */
    Map<StackEvent, Set<String>> availablePersistentResources = new HashMap<>();
    /**
     * Same key/value shape for transient resources, parameters and user data; the main constructor
     * leaves these and the missing maps empty, while the copy constructor deep-copies them.
     */
    Map<StackEvent, Set<String>> availableTransientResources = new HashMap<>();
    Map<StackEvent, Set<String>> avalableParameters = new HashMap<>();
    Map<StackEvent, Set<String>> availableUserData = new HashMap<>();

    /**
     * Parameters that will not be available while <code>StackEvent</code> is executed.
     * <br>
     * <code>Key: <i>StackEvent</i>, Value: Set of parameter names that will not be available</code>
     */
    Map<StackEvent, Set<String>> missingResources = new HashMap<>();
    Map<StackEvent, Set<String>> missingParameters = new HashMap<>();
    Map<StackEvent, Set<String>> missingUserData = new HashMap<>();

    /**
     * When true and validation is on, the main constructor checks persistent stores against
     * REPRINT_STACK_READONLY_RESOURCES.
     */
    boolean isReprintStack ;

    /**
     * References are shared, including the eventsToCall set and the error collection, while each
     * map gets its own per-event sets.
     */
    ExtensionResources(ExtensionResources extensionResources)
    {
      // Copy reference vars to ensure all used vars will be set.
      validator = extensionResources.validator;
      stackExtension = extensionResources.stackExtension;
      stackName = extensionResources.stackName;
      nodeResolver = extensionResources.nodeResolver;
      invalidConfigurationInfos = extensionResources.invalidConfigurationInfos;
      isReprintStack = extensionResources.isReprintStack;
      // The event set itself is shared, not copied, so a change to it shows in both instances.
      eventsToCall = extensionResources.eventsToCall;

      // Deep copy of the resource maps
      cloneExtensionResources(putPersistentResources, extensionResources.putPersistentResources);
      cloneExtensionResources(putTransientResources, extensionResources.putTransientResources);
      cloneExtensionResources(putParameters, extensionResources.putParameters);
      cloneExtensionResources(putUserData, extensionResources.putUserData);

      cloneExtensionResources(availablePersistentResources, extensionResources.availablePersistentResources);
      cloneExtensionResources(availableTransientResources, extensionResources.availableTransientResources);
      cloneExtensionResources(avalableParameters, extensionResources.avalableParameters);
      cloneExtensionResources(availableUserData, extensionResources.availableUserData);

      cloneExtensionResources(missingResources, extensionResources.missingResources);
      cloneExtensionResources(missingParameters, extensionResources.missingParameters);
      cloneExtensionResources(missingUserData, extensionResources.missingUserData);
    }

    /**
     * Puts a new HashSet per event into dest, filled with src's names; the StackEvent keys are the
     * same objects, and an entry already in dest under an equal key is replaced.
     */
    private void cloneExtensionResources(Map<StackEvent, Set<String>> dest, Map<StackEvent, Set<String>> src)
    {
      for(StackEvent event : src.keySet())
      {
        dest.put(event, new HashSet<>(src.get(event)));
      }
    }

    /**
     * createPassesForPassEvents picks which events get put maps: only pass events when true, only
     * non-pass events when false; eventsToCall still holds every converted event in both cases,
     * and validate turns on error reporting.
     */
    ExtensionResources(StackExtensionConfigurationValidator sv, boolean createPassesForPassEvents, StackExtension stackExtension, String stackName, NodeResolver nodeResolver, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, boolean isReprintStack,
      boolean validate, int[] eventsToCall)
    {
      this.validator = sv;
      this.stackExtension = stackExtension;
      this.stackName = stackName;
      this.nodeResolver = nodeResolver;
      this.invalidConfigurationInfos = invalidConfigurationInfos;
      this.isReprintStack = isReprintStack;
      // Must run after validator is assigned, because the conversion asks the validator for group
      // names.
      this.eventsToCall = convertIntegerEvents(eventsToCall);

      if(!createPassesForPassEvents)
      {
        for(StackEvent event : this.eventsToCall)
        {
          if(!event.isPassEvent())
            addAndValidateEventParameters(event, validate);
        }
      }
      else
      {
        for(StackEvent event : this.eventsToCall)
        {
          if(event.isPassEvent())
            addAndValidateEventParameters(event, validate);
        }
      }

      // Runs over every event in eventsToCall, but only the events chosen above have persistent
      // entries, so the others stop at the null check.
      if(validate && isReprintStack)
        checkIfReprintStackExtensionStoresPersistentDocumentResources();
    }

    /**
     * Types 7 and 8 become one StackEvent per group name, and any other type maps through
     * StackEvent.getEvent; the result is a HashSet, so equal events are stored once. Example: with
     * start-event group names [A, B], input {7} yields StackEvent(7, A) and StackEvent(7, B).
     */
    private Set<StackEvent> convertIntegerEvents(int[] intEvents)
    {
      Collection<String> groupGroupStartEventNamesList = null;
      Collection<String> groupGroupEndEventNamesList = null;

      Set<StackEvent> events = new HashSet<StackEvent>();

      for(int eventType : intEvents)
      {
        // 7: group start event
        if(eventType == 7)
        {
          // Each group name list is fetched at most once per call and reused when the type
          // repeats; a null or empty dedicated list falls back to getGroupNames.
          if(groupGroupStartEventNamesList == null)
          {
            groupGroupStartEventNamesList = validator.getGroupNamesForGroupStartEvents();
            if(groupGroupStartEventNamesList == null || groupGroupStartEventNamesList.size() < 1)
              groupGroupStartEventNamesList = validator.getGroupNames();
          }

          for(String groupName : groupGroupStartEventNamesList)
          {
            events.add(new StackEvent(eventType, groupName));
          }
        }
        // 8: group end event
        else if(eventType == 8)
        {
          if(groupGroupEndEventNamesList == null)
          {
            groupGroupEndEventNamesList = validator.getGroupNamesForGroupEndEvents();
            if(groupGroupEndEventNamesList == null || groupGroupEndEventNamesList.size() < 1)
              groupGroupEndEventNamesList = validator.getGroupNames();
          }

          for(String groupName : groupGroupEndEventNamesList)
          {
            events.add(new StackEvent(eventType, groupName));
          }
        }
        else
        {
          events.add(StackEvent.getEvent(eventType));
        }
      }
      return events;
    }

    /**
     * Fills the put maps for one event; the queries take only the integer type, so setGroupName is
     * called first so that they apply to this event's group. A null or empty list from the
     * validator leaves no map entry for that category.
     */
    private void addAndValidateEventParameters(StackEvent eventType, boolean validate)
    {
      List<String> _parameterNames;
      if(eventType.isGroupEvent())
        validator.setGroupName(eventType.getGroupName());

      Set<String> parameterNames = new HashSet<String>();
      if((_parameterNames = validator.getResourceNamesOfPersistentStoredResources(eventType.getEventType())) != null)
      {
        if(_parameterNames.size() > 0)
        {
          // The set is stored before it is filled; it is the same object, so the names still end
          // up in the map.
          putPersistentResources.put(eventType, parameterNames);
          for(String parameterName : _parameterNames)
          {
            parameterNames.add(parameterName);
          }
        }
      }

      if((_parameterNames = validator.getResourceNamesOfTransientPutResources(eventType.getEventType())) != null)
      {
        if(_parameterNames.size() > 0)
        {
          // A new set is needed per category, because the previous one is already stored under
          // this event.
          parameterNames = new HashSet<String>();
          putTransientResources.put(eventType, parameterNames);
          for(String parameterName : _parameterNames)
          {
            parameterNames.add(parameterName);
          }
        }
      }
      
      if((_parameterNames = validator.getParametersNamesOfStoredParameters(eventType.getEventType())) != null)
      {
        if(_parameterNames.size() > 0)
        {
          parameterNames = new HashSet<String>();
          putParameters.put(eventType, parameterNames);
          for(String parameterName : _parameterNames)
          {
            parameterNames.add(parameterName);
            if(validate)
            {
              // A stored parameter whose name is a predefined stack runtime parameter is reported
              // as an ERROR against the extension's node, once per clashing name.
              if(StackRuntimeParameterNames.STACK_RUNTIME_PARAMETER_NAMES.contains(parameterName))
              {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(Messages
                  .getString("StackValidator.stackAndExtensionName"), stackExtension.getName(), stackName),
                  InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                    .getString("StackValidator.extensionWritesPredifinedStackRuntimeParameter"), parameterName),
                    nodeResolver.resolveNode(stackExtension, null)));
              }
            }
          }
        }
      }

      if((_parameterNames = validator.getKeyNamesOfStoredUserData(eventType.getEventType())) != null)
      {
        if(_parameterNames.size() > 0)
        {
          parameterNames = new HashSet<String>();
          putUserData.put(eventType, parameterNames);
          for(String parameterName : _parameterNames)
          {
            parameterNames.add(parameterName);
          }
        }
      }
    }

    /**
     * Returns <code>true</code> if resources should be checked on position
     * change.
     *
     * @param resourceName name of resource to check.
     * @return Returns <code>true</code> if resources should be checked on position
     * change.
     */
    @SuppressWarnings("unused")
    private boolean reloadResourceOnPositionChange(String resourceName)
    {
      for(String _resourceName : ResourceNames.RESOURCE_NAMES)
      {
        if(resourceName.equals(_resourceName))
          return true;
      }
      return false;
    }

    private void checkIfReprintStackExtensionStoresPersistentDocumentResources()
    {
      for(StackEvent event : eventsToCall)
      {
        checkIfReprintStackExtensionStoresPersistentDocumentResources(event);
      }
    }

    /**
     * Names that a reprint stack extension must not store persistently; any match at any called
     * event is reported as an error.
     */
    private static List<String> REPRINT_STACK_READONLY_RESOURCES = Arrays.asList(new String[] {
      "ORIG_MCJ",
      "ORIG_DOC",
      "SPLITTER_MCJ",
      "STACK_MCJ",
      "PREV_OR_CURR_STACK_MCJ",
      "STACK_INTERPRETED_DOC",
      "PREV_OR_CURR_STACK_INTERPRETED_DOC",
      "STACK_PRN"
    });

    /**
     * Reports one error per reserved name stored persistently at this event; events without
     * persistent stores have no map entry and return at once.
     */
    private void checkIfReprintStackExtensionStoresPersistentDocumentResources(StackEvent eventType)
    {
      Set<String> resourceNames = putPersistentResources.get(eventType);

      if(resourceNames == null)
        return;

      for(String resourceName : resourceNames)
      {
        if(REPRINT_STACK_READONLY_RESOURCES.contains(resourceName))
        {
          invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(Messages
            .getString("StackValidator.stackAndExtensionName"), stackExtension.getName(), stackName),
            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
              .getString("StackValidator.reprintStackExtensionStoresPersistenResources"), resourceName),
              nodeResolver.resolveNode(stackExtension, null)));
        }
      }
    }
  }
