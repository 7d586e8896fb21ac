package de.dorrevia.moms.configuration.validator.stack.stackvalidator;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.GroupingExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Persist;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.stack.PersistenceConfigurationInternal;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Checks a stack's persistence configuration against the events of its stack extensions and adds
 * every problem found to invalidConfigurationInfos. It does not stop at the first problem.
 */
public class StackValidator extends StackExtensionInterdependencyValidator
{
   /**
    * Contains the extension to store data before and the persistence config
    */
   private static class ExtensionAndPersist
   {
      /** The stack extension which stores data to persistence ressources */
      private StackExtension            stackExtension;
      /** The validator for the stack extension */
      private StackExtensionConfigurationValidator  validator;
      /** The persist configuration */
      private Persist                   persist;
      /**
       * Stays null until filled. Null is treated the same as an empty list.
       */
      private List<StackExtension> extensionsWithUnknownEvents;
      /** true, if the extension to be executed before store exists */
      private boolean       extensionToStoreBeforeExists;
      /** Events of the extension that must store data */
      private Set<StackEvent> eventsOfExtensionToStoreBefore = Collections.EMPTY_SET;
      /** true, if the extension to execute before store is executed in the last pass */
      private boolean       extensionToStoreBeforeRunsInLastPass;
      /** Events not equal to the events of the last pass of all other stack extensions */
      private Map<StackEvent, List<StackExtension>> eventsOfAllExtensionsAfterExtensionStoreBefore =
         new HashMap<>();

      /**
       * The remaining fields keep their defaults until the caller fills them.
       */
      public ExtensionAndPersist(StackExtension stackExtension, Persist persist)
      {
         this.stackExtension = stackExtension;
         this.persist = persist;
      }
   }

   /**
    * Contains a pair out of stack extension and moms parameter name.<br>
    * Used in a list of all moms parameters used by any stack extension.
    */
   public static class EventExtensionStruct
   {
      /** The associated stack extension */
      private StackExtension               stackExtension;
      /** The name of the moms parameters the associated stack extension uses */
      private Set<String>   momsParameterNames;
      /** The names of the persistent resources the associated stack extension uses */
      private Set<String>   persistentResourceNames;
      /** true, if the extension puts the resource stack and collection journal during a persist event */
      private boolean                      putsResourceStackMCJ;
      /** true, if the extension stores the resource stack and collection journal during the persist phase */
      private boolean                      storesResourceStackMcj;

      public EventExtensionStruct(StackExtension stackExtension, Set<String> momsParameterNames,
         Set<String> persistentResourceNames, boolean putsResourceStackMCJ,
         boolean storesResourceStackMcj)
      {
         this.stackExtension = stackExtension;
         this.momsParameterNames = momsParameterNames;
         this.persistentResourceNames = persistentResourceNames;
         this.putsResourceStackMCJ = putsResourceStackMCJ;
         this.storesResourceStackMcj = storesResourceStackMcj;
      }

   }

   /**
    * Check the persistence configuration of a stack
    *
    * @param stack the stack
    * @param extensionAndPersist the extension to store data before and its persist configuration, may be null
    * @param persistenceConfigurationInternal the persistence configuration
    */
   private void checkPersistenceConfiguration(Stack stack,
      ExtensionAndPersist extensionAndPersist,
      PersistenceConfigurationInternal persistenceConfigurationInternal)
   {
      PersistenceConfigurationInternal.PersistenceMode persistenceMode = persistenceConfigurationInternal.getPersistenceMode();
      // A null mode is reported and the method returns at once. The switch below would throw a
      // NullPointerException on a null enum, and every later check depends on the mode.
      if (persistenceMode == null)
      {
         invalidConfigurationInfos.add(new InvalidConfigurationInfo(
            MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), //$NON-NLS-1$
            InvalidConfigurationInfo.Severity.ERROR,
            Messages.getString("StackValidator.PersistenceConfig.modeNotSetOrInvalid"), //$NON-NLS-1$
            nodeResolver.resolveNode(stack.getPersistenceConfiguration(), "mode"))); //$NON-NLS-1$
         // Nothing else is checked and no persist event is set for this stack.
         return;
      }

      // Context of the last stack validator extension
      StackValidatorExtensionContext stackValidatorExtensionContext = stackValidatorExtensionContexts.get(
         stackValidatorExtensionContexts.size() - 1);
      int passCount = stackValidatorExtensionContext.passes.size();

      Map<StackEvent, List<StackExtension>> eventsOfAllExtensionsOfLastPass = new HashMap<>();
      Map<StackEvent, List<EventExtensionStruct>> eventsOfAllExtensionsOfStack = new HashMap<>();
      // Only stackExtension and persist are set by the ExtensionAndPersist constructor. The flags
      // and lists read from it below are not, so this call must run before any of the store-before
      // checks.
      createExtensionEventListsAndExtensionAndPersistData(extensionAndPersist, stackValidatorExtensionContext,
         eventsOfAllExtensionsOfLastPass, eventsOfAllExtensionsOfStack);

      // Storing STACK_MCJ is rejected in every mode except DEFAULT_COMPATIBILITY. One error is
      // added per event an extension is listed under, so an extension found under two events
      // yields two errors.
      if (persistenceMode != PersistenceConfigurationInternal.PersistenceMode.DEFAULT_COMPATIBILITY)
      {
         eventsOfAllExtensionsOfStack.forEach((stackEvent, list) ->
         {
            list.forEach(e ->
            {
               if (e.storesResourceStackMcj)
               {
                  invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                     MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                        e.stackExtension.getName(), stack.getName()), //$NON-NLS-1$
                     InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                        Messages.getString("StackValidator.PersistenceConfig.extensionStoresStackMcj"), //$NON-NLS-1$
                        e.stackExtension.getName(), "STACK_MCJ",
                        stackEvent),
                     nodeResolver.resolveNode(e.stackExtension, null)));
               }
            });
         });
      }

      // Without an extension to store data before, all store-before checks are skipped and no
      // persist event is set.
      if (extensionAndPersist != null)
      {
         // Every store-before check runs and reports its own error, so one stack can collect
         // several. The persist event is created only if none of them failed; otherwise the
         // context keeps whatever persist event it already had.
         boolean noPersistEventErrors = true;
         // In DEFAULT_COMPATIBILITY this is the opposite of the STACK_MCJ rule above: STACK_MCJ
         // storing is not reported, but any store-before configuration is.
         if (persistenceMode == PersistenceConfigurationInternal.PersistenceMode.DEFAULT_COMPATIBILITY)
         {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
               MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                  extensionAndPersist.stackExtension.getName(), stack.getName()), //$NON-NLS-1$
               InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                  Messages.getString("StackValidator.PersistenceConfig.storeDataNotAllowedForPersistenceModeCompatibility"), //$NON-NLS-1$
                  extensionAndPersist.stackExtension.getName()),
               nodeResolver.resolveNode(extensionAndPersist.persist)));
            noPersistEventErrors = false;
         }
         if (!stack.isCallExtensionGroupEventsSeparately())
         {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
               MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), //$NON-NLS-1$
               InvalidConfigurationInfo.Severity.ERROR,
               Messages.getString("StackValidator.PersistenceConfig.storeDataNotAllowedForCallingGroupsNotSeparately"), //$NON-NLS-1$
               nodeResolver.resolveNode(extensionAndPersist.persist)));
            noPersistEventErrors = false;
         }
         if (!extensionAndPersist.extensionToStoreBeforeExists)
         {
            invalidConfigurationInfos
               .add(new InvalidConfigurationInfo(
                  MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                     extensionAndPersist.stackExtension.getName(), stack.getName()), //$NON-NLS-1$
                  InvalidConfigurationInfo.Severity.ERROR,
                  MessageFormat.format(
                     Messages.getString("StackValidator.PersistenceConfig.extensionToCallBeforeStoringNotExists"), //$NON-NLS-1$
                     extensionAndPersist.stackExtension.getName()),
                  nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
            noPersistEventErrors = false;
         }
         else
         {
            // This check runs only when the extension to store before exists. The class is matched
            // by its exact fully qualified name, so a subclass or a renamed class does not match.
            if (extensionAndPersist.stackExtension.getClassName().equals(
               "de.dorrevia.moms.server.stack.extension.extensions.StatusSetterExtension"))
            {
               invalidConfigurationInfos
                  .add(new InvalidConfigurationInfo(
                     MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                        extensionAndPersist.stackExtension.getName(), stack.getName()), //$NON-NLS-1$
                     InvalidConfigurationInfo.Severity.ERROR,
                     MessageFormat.format(
                        Messages.getString("StackValidator.PersistenceConfig.extensionToCallAfterStoringIsNotAllowed"), //$NON-NLS-1$
                        extensionAndPersist.stackExtension.getName()),
                     nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
               noPersistEventErrors = false;
            }
         }
         // A null list and an empty list both pass. Only one error is reported, and it points at
         // the first listed extension, even when several have unknown events.
         if (extensionAndPersist.extensionsWithUnknownEvents != null && extensionAndPersist.extensionsWithUnknownEvents.size() > 0)
         {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
               MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                  extensionAndPersist.stackExtension.getName(), stack.getName()), //$NON-NLS-1$
               InvalidConfigurationInfo.Severity.ERROR,
               MessageFormat.format(
                  Messages.getString("StackValidator.PersistenceConfig.extensionWithUnknownEvents"), //$NON-NLS-1$
                  extensionAndPersist.stackExtension.getName()),
               nodeResolver.resolveNode(extensionAndPersist.extensionsWithUnknownEvents.get(0), null)));
            noPersistEventErrors = false;
         }
         if (noPersistEventErrors)
         {
            Optional<PersistEvent> persistEvent = createPersistEvent(persistenceMode, extensionAndPersist);
            // The Optional is stored as returned, including when it is empty.
            stackValidatorExtensionContext.setPersistEvent(persistEvent);
         }
      }

      // In these three modes, at least one of the two continuation flags must be set. Both false
      // is an error.
      if (persistenceMode == PersistenceConfigurationInternal.PersistenceMode.COLLECTION
         || persistenceMode == PersistenceConfigurationInternal.PersistenceMode.GROUP
         || persistenceMode == PersistenceConfigurationInternal.PersistenceMode.STACK)
      {
         if (!persistenceConfigurationInternal.isStoreDataCreatedBeforeErrorAtContinuation()
            && !persistenceConfigurationInternal.isSetErrorStatusForAllDocsAtContinuation())
         {
            invalidConfigurationInfos
               .add(new InvalidConfigurationInfo(
                  MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), //$NON-NLS-1$
                  InvalidConfigurationInfo.Severity.ERROR,
                  Messages.getString("StackValidator.PersistenceConfig.nonStoringOfResourcesNotAllowed"), //$NON-NLS-1$
                  nodeResolver.resolveNode(stack.getPersistenceConfiguration(), "storeCurrentData")));
         }
      }

      switch (persistenceMode)
      {
         case DOCUMENT:
            // doc end requires non parallel processing!
            if (passCount > 1 && stack.getMaxParallelStacks() > 1 && stack.isProcessDocCollectionParallel())
            {
               invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                  MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), //$NON-NLS-1$
                  InvalidConfigurationInfo.Severity.ERROR,
                  Messages.getString("StackValidator.PersistenceConfig.documentEndEndRequiresNonParallelProssing"), //$NON-NLS-1$
                  nodeResolver.resolveNode(stack.getPersistenceConfiguration(), "mode")));  //$NON-NLS-1$
            }
            // Start and end events are the same document event in this mode.
            checkPeristenceModeConsistencySet(stack, extensionAndPersist, stackValidatorExtensionContext, eventsOfAllExtensionsOfLastPass,
               eventsOfAllExtensionsOfStack, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT);
            break;
         case COLLECTION:
            // collection end requires non parallel processing!
            if (stack.getMaxParallelStacks() > 1 && stack.isProcessDocCollectionParallel())
            {
               invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                  MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), //$NON-NLS-1$
                  InvalidConfigurationInfo.Severity.ERROR,
                  Messages.getString("StackValidator.PersistenceConfig.collectionEndRequiresNonParallelProssing"), //$NON-NLS-1$
                  nodeResolver.resolveNode(stack.getPersistenceConfiguration(), "mode")));  //$NON-NLS-1$
            }
            checkPeristenceModeConsistencySet(stack, extensionAndPersist, stackValidatorExtensionContext, eventsOfAllExtensionsOfLastPass,
               eventsOfAllExtensionsOfStack, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START, StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END);
            break;
         case STACK:
            // stack end requires non parallel processing!
            if (stack.getMaxParallelStacks() > 1)
            {
               invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                  MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), //$NON-NLS-1$
                  InvalidConfigurationInfo.Severity.ERROR,
                  Messages.getString("StackValidator.PersistenceConfig.modeStackEndRequiresNonParallelProssing"), //$NON-NLS-1$
                  nodeResolver.resolveNode(stack.getPersistenceConfiguration(), "mode")));  //$NON-NLS-1$
            }
            checkPeristenceModeConsistencySet(stack, extensionAndPersist, stackValidatorExtensionContext, eventsOfAllExtensionsOfLastPass,
               eventsOfAllExtensionsOfStack, StackEvent.EVENT_TYPE_START, StackEvent.EVENT_TYPE_END);
            break;
         case GROUP:
            String groupName = persistenceConfigurationInternal.getGroupName();
            if (groupName != null && !groupName.isEmpty())
            {
               GroupingExtensionConfiguration group = stack.getGroupByName(groupName);
               if (group != null)
               {
                  // With one pass, parallel processing is allowed if the group is processed in one
                  // pstack. With more passes it is not allowed at all. A pass count of 0 reaches
                  // the else branch, but the inner test skips it.
                  if (passCount == 1)
                  {
                     if (stack.getMaxParallelStacks() > 1
                        && stack.isProcessDocCollectionParallel()
                        && !group.isProcessInOnePstack())
                     {
                        // group end requires group non parallel processing!
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                           MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), //$NON-NLS-1$
                           InvalidConfigurationInfo.Severity.ERROR,
                           MessageFormat.format(Messages.getString(
                              "StackValidator.PersistenceConfig.modeAfterGroupEndRequiresGroupNonParallelProssing"), //$NON-NLS-1$
                              groupName),
                           nodeResolver.resolveNode(stack.getPersistenceConfiguration(), "groupName"))); //$NON-NLS-1$
                     }
                  }
                  else
                  {
                     if (passCount > 1)
                     {
                        if (stack.getMaxParallelStacks() > 1
                           && stack.isProcessDocCollectionParallel())
                        {
                           // group end requires collection non parallel processing!
                           invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                              MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), //$NON-NLS-1$
                              InvalidConfigurationInfo.Severity.ERROR,
                              MessageFormat.format(Messages.getString(
                                 "StackValidator.PersistenceConfig.modeAfterGroupEndRequiresCollectionNonParallelProssing"), //$NON-NLS-1$
                                 groupName),
                              nodeResolver.resolveNode(stack.getPersistenceConfiguration(), "groupName"))); //$NON-NLS-1$
                        }
                     }
                  }
                  // Consistency is checked only for an existing group. The start and end events
                  // are built from the group name.
                  checkPeristenceModeConsistencySet(stack, extensionAndPersist, stackValidatorExtensionContext, eventsOfAllExtensionsOfLastPass,
                     eventsOfAllExtensionsOfStack,
                     StackEvent.getEventFactory().createEvent(7, groupName),
                     StackEvent.getEventFactory().createEvent(8, groupName));
               }
               else
               {
                  invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                     MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), //$NON-NLS-1$
                     InvalidConfigurationInfo.Severity.ERROR,
                     MessageFormat.format(Messages.getString(
                        "StackValidator.PersistenceConfig.groupNotExists"), groupName), //$NON-NLS-1$
                     nodeResolver.resolveNode(stack.getPersistenceConfiguration(), "groupName"))); //$NON-NLS-1$
               }
            }
            else
            {
               invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                  MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), //$NON-NLS-1$
                  InvalidConfigurationInfo.Severity.ERROR,
                  Messages.getString("StackValidator.PersistenceConfig.groupNameNotSet"), //$NON-NLS-1$
                  nodeResolver.resolveNode(stack.getPersistenceConfiguration(), "groupName"))); //$NON-NLS-1$
            }
            // This runs even when the group name is missing or unknown, so it can be reported
            // together with those errors.
            if (!stack.isCallExtensionGroupEventsSeparately())
            {
               invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                  MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), //$NON-NLS-1$
                  InvalidConfigurationInfo.Severity.ERROR,
                  MessageFormat.format(Messages.getString(
                     "StackValidator.PersistenceConfig.callingGroupsNotSeparatelyNotSupported"), groupName), //$NON-NLS-1$ 
                  nodeResolver.resolveNode(stack.getPersistenceConfiguration(), "groupName"))); //$NON-NLS-1$ 
            }
            break;
         case PERFORMANCE:
            // A missing bulk size or one below 1 is an error, and the collection-size comparison
            // is then skipped.
            if (     persistenceConfigurationInternal.getMaxBulkSize() != null
                  && persistenceConfigurationInternal.getMaxBulkSize() >= 1)
            {
               // A non-positive document collection limit means no comparison is made. For
               // example, a limit of 50 with bulk size 100 is an error, while a limit of 0 with
               // bulk size 100 is not.
               if (stack.getMaxDocumentCollectionDocumentCount() > 0
                  && stack.getMaxDocumentCollectionDocumentCount() < persistenceConfigurationInternal.getMaxBulkSize())
               {
                  invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                     MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), //$NON-NLS-1$
                     InvalidConfigurationInfo.Severity.ERROR,
                     Messages.getString("StackValidator.PersistenceConfig.maxBulkSizeExceedsDocumentDollectionSizeLimit"), //$NON-NLS-1$
                     nodeResolver.resolveNode(stack.getPersistenceConfiguration(), "maxBulkSize"))); //$NON-NLS-1$ 
               }
            }
            else
            {
               invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                  MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), //$NON-NLS-1$
                  InvalidConfigurationInfo.Severity.ERROR,
                  Messages.getString("StackValidator.PersistenceConfig.countNotSetOrInvalid"), //$NON-NLS-1$ 
                  nodeResolver.resolveNode(stack.getPersistenceConfiguration(), "maxBulkSize"))); //$NON-NLS-1$ 
            }
            // This runs whether or not the bulk size checks above reported errors.
            checkPeristenceModeDefaultAndDocCount(stack, extensionAndPersist, persistenceMode,
               stackValidatorExtensionContext, passCount, eventsOfAllExtensionsOfLastPass, eventsOfAllExtensionsOfStack);
            break;
         // DEFAULT and DEFAULT_COMPATIBILITY share the checks that PERFORMANCE runs after its bulk
         // size checks.
         case DEFAULT:
         case DEFAULT_COMPATIBILITY:
            checkPeristenceModeDefaultAndDocCount(stack, extensionAndPersist, persistenceMode,
               stackValidatorExtensionContext, passCount, eventsOfAllExtensionsOfLastPass, eventsOfAllExtensionsOfStack);
            break;
         case NO_PERSISTING:
            checkPersistenceModeNoPersisting(stack, extensionAndPersist,
               eventsOfAllExtensionsOfStack);
            break;
         case NO_PERSISTING_COMPATIBILITY:
            checkPersistenceModeNoPersistingCompatibility(stack, extensionAndPersist,
               eventsOfAllExtensionsOfStack);
            break;
         // Any other mode gets only the mode-independent checks above.
         default:
            break;
      }
   }

   /**
    * Returns a new list holding only the events of the store-before extension with one of the four
    * listed types. The list is empty if no events were set, since the field defaults to an empty
    * set.
    */
   private static List<StackEvent> getEventCandidatesToStoreBeforeExtension(ExtensionAndPersist extensionAndPersist)
   {
      return extensionAndPersist.eventsOfExtensionToStoreBefore.stream()
         .filter(stackEvent ->
         {
            int eventType = stackEvent.getEventType();
            return eventType == 2
               || eventType == 8
               || eventType == 5
               || eventType == 1;
         })
         .collect(Collectors.toList());
   }

}
