package de.dorrevia.moms.configuration.validator.stack.stackvalidator;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.stack.Persist;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.util.passedRuntimeParameters.PossibleValueListsValidator;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.SelectValidator;
import de.dorrevia.moms.configuration.validator.stack.PersistenceConfigurationInternal;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StackValidator extends StackExtensionInterdependencyValidator {

  private Configuration configuration;
  private ParameterValidator parameterValidator;
  private PossibleValueListsValidator possibleValueListsValidator;

  private void mergeDuplicateInvalidConfigurationInfosAndSetStackNames() {
    // Only infos with an extension pack name are merged; duplicates share message and nodes.
    List<InvalidConfigurationInfo> invalidConfigurationInfosToRemove = new ArrayList<>();
    // The loop works on a snapshot because this.invalidConfigurationInfos is changed by removeAll
    // and add further down.
    List<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<>(this.invalidConfigurationInfos);

    Map<InvalidConfigurationInfo, List<InvalidConfigurationInfo>> duplicateInvalidConfigurationInfosLists = new HashMap<>();
    for (int i = 0; i < invalidConfigurationInfos.size(); i++) {
      InvalidConfigurationInfo invalidConfigurationInfo = invalidConfigurationInfos.get(i);
      // Infos already placed in a group are skipped. Three equal infos therefore give one group
      // keyed by the first, not a second group keyed by the second.
      if (invalidConfigurationInfo.getExtensionPackName() == null || invalidConfigurationInfosToRemove.contains(invalidConfigurationInfo)) {
        continue;
      }
      for (int j = i + 1; j < invalidConfigurationInfos.size(); j++) {
        InvalidConfigurationInfo _invalidConfigurationInfo = invalidConfigurationInfos.get(j);
        if (invalidConfigurationInfo.getLocalizedMessage().equals(_invalidConfigurationInfo.getLocalizedMessage()) &&
            invalidConfigurationInfo.getNodes().equals(_invalidConfigurationInfo.getNodes())) {
          // Both the first and the later duplicate leave the list. One combined info per group is
          // added back at the end.
          invalidConfigurationInfosToRemove.add(invalidConfigurationInfo);
          invalidConfigurationInfosToRemove.add(_invalidConfigurationInfo);

          List<InvalidConfigurationInfo> duplicateInvalidConfigurationInfosList = duplicateInvalidConfigurationInfosLists.get(invalidConfigurationInfo);
          if (duplicateInvalidConfigurationInfosList == null) {
            duplicateInvalidConfigurationInfosList = new ArrayList<InvalidConfigurationInfo>();
            duplicateInvalidConfigurationInfosList.add(invalidConfigurationInfo);
            duplicateInvalidConfigurationInfosLists.put(invalidConfigurationInfo, duplicateInvalidConfigurationInfosList);
          }
          duplicateInvalidConfigurationInfosList.add(_invalidConfigurationInfo);
        }
      }
    }

    // Originals of every merged group are removed before the prefixing loop below, and merged
    // entries are added only after it. This order keeps any message from being wrapped in the
    // merged format twice.
    this.invalidConfigurationInfos.removeAll(invalidConfigurationInfosToRemove);

    for (InvalidConfigurationInfo invalidConfigurationInfo : this.invalidConfigurationInfos) {
      if (invalidConfigurationInfo.getExtensionPackName() != null) {
        // The merged format receives the extension pack name, the stack name or names, and the
        // original message, in that order.
        invalidConfigurationInfo.setLocalizedMessage(MessageFormat.format(Messages.getString("stackValidator.createMergedMessage"),
            invalidConfigurationInfo.getExtensionPackName(), invalidConfigurationInfo.getStackName(), invalidConfigurationInfo.getLocalizedMessage()));
      }
    }

    for (InvalidConfigurationInfo invalidConfigurationInfo : duplicateInvalidConfigurationInfosLists.keySet()) {
      List<InvalidConfigurationInfo> duplicateInvalidConfigurationInfosList = duplicateInvalidConfigurationInfosLists.get(invalidConfigurationInfo);
      String stackNames = collectStackNames(duplicateInvalidConfigurationInfosList);
      final String message = MessageFormat.format(Messages.getString("stackValidator.createMergedMessage"),
          invalidConfigurationInfo.getExtensionPackName(), stackNames, invalidConfigurationInfo.getLocalizedMessage());
      // Each group becomes one info whose stack argument lists every member. For example, equal
      // infos from stacks S1 and S2 give "S1, S2".
      this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(invalidConfigurationInfo.getParentInfo(),
          invalidConfigurationInfo.getSeverity(), message, invalidConfigurationInfo.getNodes()));
    }
  }

  /**
   * Names are joined with ", " in list order, so the group key's stack comes first. A
   * single-element list gives just that name.
   */
  private String collectStackNames(List<InvalidConfigurationInfo> invalidConfigurationInfos) {
    StringBuilder stringBuilder = new StringBuilder();
    for (InvalidConfigurationInfo invalidConfigurationInfo : invalidConfigurationInfos) {
      if (stringBuilder.length() > 0) {
        stringBuilder.append(", ");
      }
      stringBuilder.append(invalidConfigurationInfo.getStackName());
    }
    return stringBuilder.toString();
  }

  private List<StackExtensionConfigurationValidator> _validateStack(Stack stack) {
    // validate the select expression
    new SelectValidator(configuration, invalidConfigurationInfos, nodeResolver, parameterValidator,
        MessageFormat.format(Messages.getString("StackValidator.documentSelection"), stack.getName())).validate(stack.getSelect());

    PersistenceConfigurationInternal persistenceConfigurationInternal = PersistenceConfigurationInternal.getOrCreatePersistenceConfiguration(stack);

    checkAttributes(stack, persistenceConfigurationInternal);

    checkSortParameters(stack);
    checkOnlineStackAttributes(stack, persistenceConfigurationInternal);
    checkReprintStackAttributes(stack, persistenceConfigurationInternal);
    checkSplitDocumentStatus(stack);

    possibleValueListsValidator.validateRuntimeParameters(stack.getRuntimeParameters(),
        MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()));

    // Error count taken before the group checks. It is used to detect errors added by them.
    int errorCount = InvalidConfigurationInfo.getErrors(invalidConfigurationInfos).size();
    checkGroupChanges(stack);
    // if there were errors during the group checks, the persistence configuration is not checked
    
    Map<String,ExistingResourceAndScope> existingResourcesAndScopes=checkExistingResources(stack);

    // This compares against the count taken before checkGroupChanges, so errors from
    // checkExistingResources also count here and also suppress the persistence check.
    // validateExtensions still runs either way.
    boolean groupValidationErrorsExist = errorCount != InvalidConfigurationInfo.getErrors(invalidConfigurationInfos).size();
    List<StackExtensionConfigurationValidator> validators = new ArrayList<>();
    ExtensionAndPersist extensionAndPersist = validateExtensions(stack, validators, persistenceConfigurationInternal,existingResourcesAndScopes);
    if (!groupValidationErrorsExist) {
      checkPersistenceConfiguration(stack, extensionAndPersist, persistenceConfigurationInternal);
    }

    return validators;
  }

  private Map<String,ExistingResourceAndScope> checkExistingResources(Stack stack) {

    // Null is returned, not an empty map, when the stack declares no existing resources. Callers
    // must allow for this.
    if (stack.getExistingResources() == null) {
      return null;
    }

    Set<String> existingResourceNames = new HashSet<>();
    Map<String,ExistingResourceAndScope> existingResourcesAndScopes=new HashMap<>();

    stack.getExistingResources().forEach(existingResource -> {
      // Null or blank names are reported and the resource is left out of the result map.
      if (existingResource.getName() == null || existingResource.getName().isBlank()) {
        invalidConfigurationInfos
          .add(new InvalidConfigurationInfo(
            MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
            InvalidConfigurationInfo.Severity.ERROR, Messages.getString("StackValidator.ExistingResource.nameNotSet"),
            nodeResolver.resolveNode(existingResource, "name")));
      } else if (existingResourceNames.contains(existingResource.getName())) {
        // Only the first resource with a given name is kept. Later ones are reported as
        // duplicates.
        invalidConfigurationInfos
          .add(new InvalidConfigurationInfo(
            MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
            InvalidConfigurationInfo.Severity.ERROR,
            MessageFormat.format(Messages.getString("StackValidator.ExistingResource.nameDuplicate"),
              existingResource.getName()),
            nodeResolver.resolveNode(existingResource, "name")));
      } else {
        existingResourceNames.add(existingResource.getName());
        ResourceScope resourceScope=null;

        // Without a scope name, the scope is DOCUMENT only if the resource is available at each
        // document. Otherwise it stays null.
        if (existingResource.getScopeName() == null || existingResource.getScopeName().isBlank()) {
          if (existingResource.isAvailableAtEachDocument()) {
            resourceScope = ResourceScope.DOCUMENT;
          }
        } else {

          // A scope name is set here but is not recognised as a ResourceScope.ScopeName.
          if (existingResource._getScopeName() == null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
              MessageFormat.format(
                Messages.getString("StackValidator.stackName"), stack.getName()),
              InvalidConfigurationInfo.Severity.ERROR,
              MessageFormat.format(
                Messages.getString("StackValidator.ExistingResource.invalidScopeName"),
                   existingResource.getScopeName(),
                   existingResource.getName()),
                nodeResolver.resolveNode(existingResource, "scope-name"))
            );
          } else {
            // GROUP scope needs a group name that refers to a group of this same stack.
            if (ResourceScope.ScopeName.GROUP == existingResource._getScopeName()) {
              if (existingResource.getGroupName() == null || existingResource.getGroupName().isBlank()) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                  MessageFormat.format(
                    Messages.getString("StackValidator.stackName"), stack.getName()),
                  InvalidConfigurationInfo.Severity.ERROR,
                  MessageFormat.format(
                    Messages.getString("StackValidator.ExistingResource.groupNameNoSet"),
                       existingResource.getName()),
                    nodeResolver.resolveNode(existingResource, "scope-name"))
                );
              } else if (stack.getGroupByName(existingResource.getGroupName()) == null) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                  MessageFormat.format(
                    Messages.getString("StackValidator.stackName"), stack.getName()),
                  InvalidConfigurationInfo.Severity.ERROR,
                  MessageFormat.format(
                    Messages.getString("StackValidator.ExistingResource.groupDoesNotExist"),
                       existingResource.getGroupName(), existingResource.getName()),
                    nodeResolver.resolveNode(existingResource, "scope-group-name"))
                );
              } else {
                resourceScope = ResourceScope.get(existingResource._getScopeName(), existingResource.getGroupName());
              }
            } else {
              resourceScope = ResourceScope.get(existingResource._getScopeName());
            }
            // An explicit scope combined with availability at each document is an error. The scope
            // computed above is still kept.
            if (existingResource.isAvailableAtEachDocument()) {
              invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                MessageFormat.format(
                  Messages.getString("StackValidator.stackName"), stack.getName()),
                InvalidConfigurationInfo.Severity.ERROR,
                MessageFormat.format(
                  Messages.getString("StackValidator.ExistingResource.availAbleAtEachDocumentButInvalidScope"),
                     existingResource.getName()),
                  nodeResolver.resolveNode(existingResource, "scope-name"))
              );
            }
          }
        }
        // Every uniquely named resource is recorded, even when its scope check failed. In that
        // case the scope is null.
        existingResourcesAndScopes.put(
          existingResource.getName(),
          new ExistingResourceAndScope(existingResource, resourceScope));
      }

    });

    return existingResourcesAndScopes;
  }

  /**
   * Tracks the extension that stores before a persist. It records where that extension runs and
   * which pass extensions follow it.
   */
  private static class ExtensionAndPersist {
    private StackExtension stackExtension;
    private StackExtensionConfigurationValidator validator;
    private Persist persist;
    private List<StackExtension> extensionsWithUnknownEvents;
    private boolean extensionToStoreBeforeExists;
    /**
     * The raw empty set is immutable. It is replaced, never added to, once the extension is found.
     */
    private Set<StackEvent> eventsOfExtensionToStoreBefore = Collections.EMPTY_SET;
    private boolean extensionToStoreBeforeRunsInLastPass;
    private Map<StackEvent, List<StackExtension>> eventsOfAllExtensionsAfterExtensionStoreBefore = new HashMap<>();

    public ExtensionAndPersist(StackExtension stackExtension, Persist persist) {
      this.stackExtension = stackExtension;
      this.persist = persist;
    }

  }

  /**
   * Only events contained in the phase's filter are added for this extension.
   */
  private void addExtensionsAndEventsWithParametersAndResourcesToMap(Map<StackEvent, List<EventExtensionStruct>> map,
                                                                     ExtensionResources extensionResources,
                                                                     Set<StackEvent> eventFilter) {
    for (StackEvent stackEvent : extensionResources.eventsToCall) {
      if (eventFilter.contains(stackEvent)) {
        addExtensionAndEventsWithParametersAndResourcesToMap(map, extensionResources, stackEvent);
      }
    }
  }

  private void addExtensionAndEventsWithParametersAndResourcesToMap(Map<StackEvent, List<EventExtensionStruct>> map,
                                                                    ExtensionResources extensionResources,
                                                                    StackEvent stackEvent) {
    // Each event's list is created on first use, so it keeps the order in which extensions were
    // added.
    List<EventExtensionStruct> eventExtensions = map.get(stackEvent);
    if (eventExtensions == null) {
      eventExtensions = new ArrayList<>();
      map.put(stackEvent, eventExtensions);
    }

    List<String> list = extensionResources.validator.getMomsParametersToUpdate(stackEvent.getEventType());
    // Null or empty lists become the shared immutable empty set, which must not be modified later.
    Set<String> momsParameterNames = list != null && !list.isEmpty() ? new HashSet<>(list) : Collections.EMPTY_SET;
    list = extensionResources.validator.getResourceNamesOfPersistentStoredResources(stackEvent.getEventType());
    Set<String> persistentResourceNames = list != null && !list.isEmpty() ? new HashSet<>(list) : Collections.EMPTY_SET;
    list = extensionResources.validator.getResourceNamesOfTransientPutResources(stackEvent.getEventType());
    Set<String> transientResourceNames = list != null && !list.isEmpty() ? new HashSet<>(list) : Collections.EMPTY_SET;

    // STACK_MCJ is flagged as put when it appears among transient resources, and as stored when it
    // appears among persistent ones.
    eventExtensions
        .add(new EventExtensionStruct(extensionResources.stackExtension, momsParameterNames, persistentResourceNames, transientResourceNames.contains("STACK_MCJ"), persistentResourceNames.contains("STACK_MCJ")));
  }

  private void addExtensionAndEventsToMap(Map<StackEvent, List<StackExtension>> map,
                                          ExtensionResources extensionResources,
                                          Set<StackEvent> eventFilter) {
    for (StackEvent stackEvent : extensionResources.eventsToCall) {
      if (eventFilter.contains(stackEvent)) {
        addExtensionAndEventToMap(map, extensionResources.stackExtension, stackEvent);
      }
    }
  }

  private void addExtensionAndEventToMap(Map<StackEvent, List<StackExtension>> map,
                                         StackExtension stackExtension,
                                         StackEvent stackEvent) {
    List<StackExtension> eventExtensions = map.get(stackEvent);
    if (eventExtensions == null) {
      eventExtensions = new ArrayList<>();
      map.put(stackEvent, eventExtensions);
    }

    eventExtensions.add(stackExtension);
  }

  public static class EventExtensionStruct {
    private StackExtension stackExtension;
    private Set<String> momsParameterNames;
    private Set<String> persistentResourceNames;
    private boolean putsResourceStackMCJ;
    private boolean storesResourceStackMcj;

    public EventExtensionStruct(StackExtension stackExtension, Set<String> momsParameterNames,
                                Set<String> persistentResourceNames, boolean putsResourceStackMCJ, boolean storesResourceStackMcj) {
      this.stackExtension = stackExtension;
      this.momsParameterNames = momsParameterNames;
      this.persistentResourceNames = persistentResourceNames;
      this.putsResourceStackMCJ = putsResourceStackMCJ;
      this.storesResourceStackMcj = storesResourceStackMcj;
    }

  }

  private void createExtensionEventListsAndExtensionAndPersistData(ExtensionAndPersist extensionAndPersist,
                                                                   StackValidatorExtensionContext stackValidatorExtensionContext,
                                                                   Map<StackEvent, List<StackExtension>> eventsOfAllExtensionsOfLastPass,
                                                                   Map<StackEvent, List<EventExtensionStruct>> eventsOfAllExtensionsOfStack) {
    // Phases are added in execution order: before passes, CAS passes, regular passes, then after
    // passes.
    for (ExtensionResources extensionResources : stackValidatorExtensionContext.extensionsBeforePasses) {
      addExtensionsAndEventsWithParametersAndResourcesToMap(eventsOfAllExtensionsOfStack, extensionResources,
          stackValidatorExtensionContext.getEventsBeforePass());
    }

    for (List<ExtensionResources> extensionRessourcesList : stackValidatorExtensionContext.passesCas) {
      for (ExtensionResources extensionResources : extensionRessourcesList) {
        addExtensionsAndEventsWithParametersAndResourcesToMap(eventsOfAllExtensionsOfStack, extensionResources,
            stackValidatorExtensionContext.getEventsCas());
      }
    }

    for (int i = 0; i < stackValidatorExtensionContext.passes.size(); i++) {
      StackExtensionInterdependencyValidator.Pass pass = stackValidatorExtensionContext.passes.get(i);
      for (ExtensionResources extensionResources : pass.extensions) {
        addExtensionsAndEventsWithParametersAndResourcesToMap(eventsOfAllExtensionsOfStack, extensionResources,
            stackValidatorExtensionContext.getPassEvents());
        // Extensions of the final regular pass are also recorded as last-pass extensions.
        if (i == stackValidatorExtensionContext.passes.size() - 1) {
          addExtensionAndEventsToMap(eventsOfAllExtensionsOfLastPass, extensionResources,
              stackValidatorExtensionContext.getPassEvents());
        }

        // Null means no store-before extension has to be tracked.
        if (extensionAndPersist != null) {
          // Matching is by reference identity. Once matched, the extension's events, validator and
          // last-pass status are captured.
          if (extensionAndPersist.stackExtension == extensionResources.stackExtension) {
            extensionAndPersist.extensionToStoreBeforeExists = true;
            extensionAndPersist.eventsOfExtensionToStoreBefore = extensionResources.eventsToCall;
            extensionAndPersist.extensionToStoreBeforeRunsInLastPass = i == stackValidatorExtensionContext.passes.size() - 1;
            extensionAndPersist.validator = extensionResources.validator;
          } else if (extensionAndPersist.extensionToStoreBeforeExists) {
            addExtensionAndEventsToMap(extensionAndPersist.eventsOfAllExtensionsAfterExtensionStoreBefore,
                extensionResources, stackValidatorExtensionContext.getPassEvents());
          }
        }
      }
    }

    for (ExtensionResources extensionResources : stackValidatorExtensionContext.extensionsAfterPasses) {
      addExtensionsAndEventsWithParametersAndResourcesToMap(eventsOfAllExtensionsOfStack, extensionResources,
          stackValidatorExtensionContext.getEventsAfterPass());

      // Every after-pass extension is counted as part of the last pass under EVENT_TYPE_FINAL_END,
      // whatever events it declares.
      addExtensionAndEventToMap(eventsOfAllExtensionsOfLastPass, extensionResources.stackExtension,
          StackEvent.EVENT_TYPE_FINAL_END);
    }

  }

}
