package de.dorrevia.moms.configuration.validator.stack.stackvalidator;
import de.dorrevia.moms.configuration.extension.api.ValidatorCache;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.StackGroup;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.stack.Stack.DocumentDistributionMode;
import de.dorrevia.moms.configuration.model.stack.Stack.DocumentSelectionMode;
import de.dorrevia.moms.configuration.util.passedRuntimeParameters.PossibleValueListsValidator;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo.Severity;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.PersistenceConfigurationInternal;

import java.text.MessageFormat;

import javax.xml.transform.URIResolver;

/**
 * Validates the attributes of a single stack against the surrounding configuration and persistence
 * settings, collecting problems instead of stopping at the first one.
 */
public class StackValidator extends StackExtensionInterdependencyValidator
{

  private final static String XML_ATTR_PERSISTENCE_CONFIG_MODE = "mode";

  private final static String XML_ATTR_PERSISTENCE_CONFIG_GROUP_NAME = "groupName";

  private final static String XML_ATTR_PERSISTENCE_CONFIG_EXTENSION_TO_STORE_BEFORE_EVENT = "event";

  /**
   * This shares its value with the group name attribute, so both resolve the same attribute name.
   */
  private final static String XML_ATTR_PERSISTENCE_CONFIG_EXTENSION_TO_STORE_BEFORE_GROUP_NAME = XML_ATTR_PERSISTENCE_CONFIG_GROUP_NAME;

  private final static String XML_ATTR_PERSISTENCE_CONFIG_MAX_BULK_SIZE = "maxBulkSize";

  private final static String XML_ATTR_NAME_STACKNAME = "name";

  /**
   * The xml attribute name for the maximum size of a document collection in terms of document count.
   */
  private final static String XML_ATTR_NAME_MAXDOCCOLLECTIONDOCCOUNT = "maxDocumentCollectionDocumentCount";

  /**
   * The xml attribute name for the maximum size of a document collection in terms of sheet count.
   */
  private final static String XML_ATTR_NAME_MAXDOCCOLLECTIONSHEETCOUNT = "maxDocumentCollectionSheetCount";

  /**
   * The xml attribute name for the maximum size of the first document collection in terms of document
   * count.
   */
  private final static String XML_ATTR_NAME_MAXFIRSTDOCCOLLECTIONDOCCOUNT = "maxDocumentCollectionDocumentCount";

  /**
   * The xml attribute name for the maximum size of the first document collection in terms of sheet
   * count.
   */
  private final static String XML_ATTR_NAME_MAXFIRSTDOCCOLLECTIONSHEETCOUNT = "maxFirstDocumentCollectionSheetCount";

  /**
   * The xml attribute name for document distribution mode.
   */
  private final static String XML_ATTR_NAME_DOCUMENTDISTRIBUTIONMODE = "documentDistributionMode";

  /**
   * The xml attribute name for remove stack run mode.
   */
  private final static String XML_ATTR_NAME_REMOVESTACKRUNMODE = "removeStackRun";

  /**
   * The xml attribute name for tolerance.
   */
  private final static String XML_ATTR_NAME_TOLERANCE = "tolerance";

  /**
   * This has the same value as the stack name attribute; which element is meant depends on the
   * node it is resolved against.
   */
  private final static String XML_ATTR_NAME_SORTPARAMETERNAME = "name";

  /**
   * The xml attribute name for maxparallelstacks.
   */
  private final static String XML_ATTR_NAME_MAXPARALLELSTACKS = "maxParallelStacks";

  private final static String XML_ATTR_NAME_ONLINESTACKSLEEPSECONDS = "onlineStackSleepSeconds";

  private final static String XML_ATTR_NAME_ONLINESTACKCRONPATTERN = "onlineStackCronPattern";

  private final static String XML_ATTR_NAME_ALLOWTOUPDATEDOCUMENTS = "allowToUpdateDocuments";

  private final static String XML_ATTR_NAME_PERSIST_CONTROLJOB = "persistControlJob";

  private final static String XML_ATTR_NAME_ISREPRINTSTACK = "isReprintStack";

  /**
   * The xml attribute name for split document status.
   */
  private final static String XML_ATTR_NAME_SPLITDOCUMENTSTATUS = "splitDocumentStatus";

  /**
   * The xml attribute name for stack group.
   */
  private final static String XML_ATTR_NAME_STACKGROUP = "stackGroupID";

  /**
   * The xml attribute name for sort parameter.
   */
  public final static String XML_ATTR_SORTFIELD_NAME = "sortParameter";

  /**
   * The xml attribute name for group change.
   */
  public final static String XML_ATTR_GROUPCHANGE_NAME = "name";

  /**
   * The xml attribute name for split document status modification mode after stack interruption and
   * reset.
   */
  private final static String XML_ATTR_NAME_SPLIT_DOC_STAT_MODE_AFTER_STACK_IR = "splitDocStatModAfterStackIR";

  /**
   * The xml attribute name for split document status after stack error.
   */
  private final static String XML_ATTR_NAME_SPLIT_DOC_STATUS_AFTER_STACK_ERROR = "splitDocStatusAfterError";

  /**
   * The xml attribute name for split document status after stack interruption and reset.
   */
  private final static String XML_ATTR_NAME_SPLIT_DOC_STATUS_AFTER_STACK_INTERRUPTION = "splitDocStatusAfterInterruption";

  /**
   * The xml attribute name for split document status after unexpected stack interruption and reset.
   */
  private final static String XML_ATTR_NAME_SPLIT_DOC_STATUS_AFTER_STACK_UNEXPTECTED_INTERRUPTION = "splitDocStatusAfterUnexpectedInterruption";

  /**
   * The xml attribute name for split document status after server shutdown.
   */
  private final static String XML_ATTR_NAME_SPLIT_DOC_STATUS_AFTER_SERVER_SHUT_DOWN = "splitDocStatusAfterSrvShtdwn";

  /**
   * The xml attribute name for commit interval for multiupdate.
   */
  private final static String XML_ATTR_NAME_COMMIT_INTERVAL = "commitIntervalForMultiUpdate";

  /**
   * The xml attribute name for GroupNameToLimitDocumentCollection.
   */
  private final static String XML_ATTR_NAME_GROUP_NAME_TO_LIMIT_DOCUMENT_COLLECTION = "groupNameToLimitDocumentCollection";

  private Configuration configuration;

  private ParameterValidator parameterValidator;

  private PrintingParameterValidator printingParameterValidator;

  private URIResolver uriResolver;

  private ValidatorCache validatorCache;

  private PossibleValueListsValidator possibleValueListsValidator;

  /**
   * The maximum length of a stack name.
   */
  public final static int STACK_NAME_MAX_LENGTH = 40;

  /**
   * Runs every stack-level attribute check and appends one InvalidConfigurationInfo per violation
   * to invalidConfigurationInfos. Nothing returns early or throws here, so one stack can produce
   * several entries. Each entry carries the formatted stack name and the node resolved for the
   * offending attribute.
   */
  private void checkAttributes(Stack stack, PersistenceConfigurationInternal persistenceConfigurationInternal)
  {
    // Zero is accepted and only negative counts are rejected. The same rule applies to the three
    // limits that follow.
    if (stack.getMaxDocumentCollectionDocumentCount() < 0)
    {
      invalidConfigurationInfos
          .add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackName"), //$NON-NLS-1$
              stack.getName()), Severity.ERROR, Messages.getString("StackValidator.invalidMaxDocumentCollectionDocumentCount"), //$NON-NLS-1$
              nodeResolver.resolveNode(stack, XML_ATTR_NAME_MAXDOCCOLLECTIONDOCCOUNT)));
    }

    if (stack.getMaxDocumentCollectionSheetCount() < 0)
    {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackName"), //$NON-NLS-1$
          stack.getName()), Severity.ERROR, Messages.getString("StackValidator.invalidMaxDocumentCollectionSheetCount"), //$NON-NLS-1$
          nodeResolver.resolveNode(stack, XML_ATTR_NAME_MAXDOCCOLLECTIONSHEETCOUNT)));
    }

    if (stack.getMaxFirstDocumentCollectionDocumentCount() < 0)
    {
      invalidConfigurationInfos
          .add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackName"), //$NON-NLS-1$
              stack.getName()), Severity.ERROR, Messages.getString("StackValidator.invalidMaxFirstDocumentCollectionDocumentCount"), //$NON-NLS-1$
              nodeResolver.resolveNode(stack, XML_ATTR_NAME_MAXFIRSTDOCCOLLECTIONDOCCOUNT)));
    }

    if (stack.getMaxFirstDocumentCollectionSheetCount() < 0)
    {
      invalidConfigurationInfos
          .add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackName"), //$NON-NLS-1$
              stack.getName()), Severity.ERROR, Messages.getString("StackValidator.invalidMaxFirstDocumentCollectionSheetCount"), //$NON-NLS-1$
              nodeResolver.resolveNode(stack, XML_ATTR_NAME_MAXFIRSTDOCCOLLECTIONSHEETCOUNT)));
    }

    if (stack.getGroupNameToLimitDocumentCollection() != null)
    {
      // The name must match a group of this stack itself, as found by getGroupByName; a null name
      // means the limit is not configured.
      if (stack.getGroupByName(stack.getGroupNameToLimitDocumentCollection()) == null)
      {
        invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackName"), //$NON-NLS-1$
            stack.getName()), Severity.ERROR, MessageFormat.format(Messages.getString("StackValidator.invalidGroupNameToLimitDocumentCollection"),
            stack.getGroupNameToLimitDocumentCollection()), //$NON-NLS-1$
            nodeResolver.resolveNode(stack, XML_ATTR_NAME_GROUP_NAME_TO_LIMIT_DOCUMENT_COLLECTION)));
      }
    }

    // A distribution mode is demanded only when at least one collection limit, document count or
    // sheet count, is positive. With both at zero, the whole block is skipped, including the EQUAL
    // and tolerance checks.
    if ( (stack.getMaxDocumentCollectionDocumentCount() > 0) || (stack.getMaxDocumentCollectionSheetCount() > 0))
    {
      if (stack._getDocumentDistributionMode() == null)
      {
        invalidConfigurationInfos
            .add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackName"), //$NON-NLS-1$
                stack.getName()), Severity.ERROR, Messages.getString("StackValidator.invalidDocumentDistributionMode"), //$NON-NLS-1$
                nodeResolver.resolveNode(stack, XML_ATTR_NAME_DOCUMENTDISTRIBUTIONMODE)));
      }

      // EQUAL distribution is rejected only when both limits are positive at the same time. For
      // example, a document count of 100 with a sheet count of 0 still allows EQUAL.
      if ( (stack.getMaxDocumentCollectionDocumentCount() > 0) && (stack.getMaxDocumentCollectionSheetCount() > 0))
      {
        if (stack._getDocumentDistributionMode() == DocumentDistributionMode.EQUAL)
        {
          invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(Messages
              .getString("StackValidator.stackName"), stack.getName()), //$NON-NLS-1$
              Severity.ERROR, Messages.getString("StackValidator.documentDistributionModeEqualNotAllowed"),
              nodeResolver.resolveNode(stack, XML_ATTR_NAME_DOCUMENTDISTRIBUTIONMODE))); //$NON-NLS-1$
        }
      }

      // Tolerance is validated only for EQUAL mode and only inside the positive-limit block. A
      // negative tolerance in any other mode is accepted silently.
      if (stack._getDocumentDistributionMode() == DocumentDistributionMode.EQUAL)
      {
        if (stack.getTolerance() < 0)
        {
          invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(Messages
              .getString("StackValidator.stackName"), stack.getName()), Severity.ERROR, //$NON-NLS-1$
              Messages.getString("StackValidator.invalidTolerance"), nodeResolver.resolveNode(stack, XML_ATTR_NAME_TOLERANCE))); //$NON-NLS-1$
        }
      }
    }

    // Zero is accepted here, but the collection tolerance check below only applies when this value
    // is positive.
    if (stack.getMaxParallelStacks() < 0)
    {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackName"), //$NON-NLS-1$
          stack.getName()), Severity.ERROR, Messages.getString("StackValidator.invalidMaxParallelStacks"), //$NON-NLS-1$
          nodeResolver.resolveNode(stack, XML_ATTR_NAME_MAXPARALLELSTACKS)));
    }

    // The tolerance is a boxed value where null means not set, so the null test must come before
    // the comparison; unboxing null in "< 0" would throw NullPointerException. The value is
    // checked only when parallel stacks are positive and collections are processed in parallel, so
    // a negative tolerance goes unreported otherwise.
    if ( (stack.getMaxParallelStacks() > 0) && (stack.isProcessDocCollectionParallel()) && (stack.getMaxParallelCollectionTolerance() != null)
        && (stack.getMaxParallelCollectionTolerance() < 0))
    {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackName"), //$NON-NLS-1$
          stack.getName()), Severity.ERROR, Messages.getString("StackValidator.invalidMaxParallelCollectionTolerance"), //$NON-NLS-1$
          nodeResolver.resolveNode(stack, "maxParaColTol")));
    }

    // An empty stack group is treated the same as no group and skips the lookup. If the
    // configuration has no stack group list, any non-empty group is reported as unknown.
    if ( (stack.getStackGroup() != null) && (!stack.getStackGroup().equals("")))
    {
      boolean stackGroupFound = false;

      if (configuration.getStackGroups() != null)
      {
        for (StackGroup stackGroup : configuration.getStackGroups())
        {
          if (stackGroup.getGroupId().equals(stack.getStackGroup()))
          {
            stackGroupFound = true;
            // The first matching group id ends the search, so duplicate group ids do not cause
            // extra messages.
            break;
          }
        }
      }

      if (!stackGroupFound)
      {
        invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackName"), //$NON-NLS-1$
            stack.getName()), Severity.ERROR,
            MessageFormat.format(Messages.getString("StackValidator.invalidStackGroup"), stack.getStackGroup()), //$NON-NLS-1$
            nodeResolver.resolveNode(stack, XML_ATTR_NAME_STACKGROUP)));
      }
    }

    // This is only a warning. The node is resolved on the persistence configuration rather than on
    // the stack, so the message points at that element.
    if (stack.isAllowToUpdateDocumentsConfigured())
    {
      if (stack.getPersistenceConfiguration() != null)
      {
        invalidConfigurationInfos
            .add(new InvalidConfigurationInfo(
                MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), //$NON-NLS-1$
                Severity.WARNING,
                Messages
                    .getString("StackValidator.PersistenceConfig.modeSetSoStackAlloweToUpdateDocumentParametersIgnored"),
                nodeResolver.resolveNode(stack.getPersistenceConfiguration(), XML_ATTR_NAME_ALLOWTOUPDATEDOCUMENTS))); //$NON-NLS-1$
      }
    }

    // When split documents may not be updated, persisting the control job is an error.
    if (!persistenceConfigurationInternal.isAllowedToUpdateSplitDocuments())
    {
      if (stack.getPersistControlJob())
      {
        invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(Messages
            .getString("StackValidator.stackName"), stack.getName()), Severity.ERROR, //$NON-NLS-1$
            Messages.getString("StackValidator.forbitToUpdateDocumentsButStoreControljob"), //$NON-NLS-1$
            nodeResolver.resolveNode(stack, XML_ATTR_NAME_PERSIST_CONTROLJOB)));
      }
    }

    // Under the same restriction, allowing multiple instances is an error.
    if (!persistenceConfigurationInternal.isAllowedToUpdateSplitDocuments())
    {
      if (stack.isMultipleInstancesAllowed())
      {
        invalidConfigurationInfos
            .add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackName"), //$NON-NLS-1$
                stack.getName()), Severity.ERROR, Messages
                .getString("StackValidator.forbitToUpdateDocumentsButMultipleInstancesAllowed"), //$NON-NLS-1$
                nodeResolver.resolveNode(stack, "multipleInstancesAllowed")));
      }
    }

    // Running in parallel under this restriction only yields a warning. Reprint stacks are exempt,
    // and a value of exactly 1 is not reported.
    if (!persistenceConfigurationInternal.isAllowedToUpdateSplitDocuments())
    {
      if ( (stack.getMaxParallelStacks() > 1) && (!stack.isReprintStack()))
      {
        invalidConfigurationInfos
            .add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackName"), //$NON-NLS-1$
                stack.getName()), Severity.WARNING, Messages.getString("StackValidator.stackNoUpdateParamsButRunParallel"), //$NON-NLS-1$
                nodeResolver.resolveNode(stack, XML_ATTR_NAME_MAXPARALLELSTACKS)));
      }
    }

    // Each split-document status setting must be present, and a missing one is an error. For the
    // four status values that follow, "SET_ORIG_STATUS" is accepted as is; any other value goes to
    // checkSplitDocumentStatusAttribute with true as its last argument.
    if (stack.getSplitDocStatModAfterStackIR() == null)
    {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat
          .format(Messages.getString("StackValidator.stackName"), stack.getName()), //$NON-NLS-1$
          Severity.ERROR, Messages.getString("StackValidator.invalidSplitDocStatModAfterStackIR"), //$NON-NLS-1$
          nodeResolver.resolveNode(stack, XML_ATTR_NAME_SPLIT_DOC_STAT_MODE_AFTER_STACK_IR)));
    }

    if (stack.getSplitDocStatusAfterError() == null)
    {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat
          .format(Messages.getString("StackValidator.stackName"), stack.getName()), //$NON-NLS-1$
          Severity.ERROR, Messages.getString("StackValidator.invalidSplitDocStatusAfterStackError"), //$NON-NLS-1$
          nodeResolver.resolveNode(stack, XML_ATTR_NAME_SPLIT_DOC_STATUS_AFTER_STACK_ERROR)));
    }
    else if (!"SET_ORIG_STATUS".equals(stack.getSplitDocStatusAfterError()))
    {
      checkSplitDocumentStatusAttribute(stack, XML_ATTR_NAME_SPLIT_DOC_STATUS_AFTER_STACK_ERROR, stack.getSplitDocStatusAfterError(), true);
    }

    if (stack.getSplitDocStatusAfterInterruption() == null)
    {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(
          Messages.getString("StackValidator.stackName"), stack.getName()), Severity.ERROR, //$NON-NLS-1$
          Messages.getString("StackValidator.invalidSplitDocStatusAfterStackInterruption"), //$NON-NLS-1$
          nodeResolver.resolveNode(stack, XML_ATTR_NAME_SPLIT_DOC_STATUS_AFTER_STACK_INTERRUPTION)));
    }
    else if (!"SET_ORIG_STATUS".equals(stack.getSplitDocStatusAfterInterruption()))
    {
      checkSplitDocumentStatusAttribute(stack, XML_ATTR_NAME_SPLIT_DOC_STATUS_AFTER_STACK_INTERRUPTION, stack.getSplitDocStatusAfterInterruption(),
          true);
    }

    if (stack.getSplitDocStatusAfterUnexpectedInterruption() == null)
    {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat
          .format(Messages.getString("StackValidator.stackName"), stack.getName()), //$NON-NLS-1$
          Severity.ERROR, Messages.getString("StackValidator.invalidSplitDocStatModAfterStackIR"), //$NON-NLS-1$
          nodeResolver.resolveNode(stack, XML_ATTR_NAME_SPLIT_DOC_STATUS_AFTER_STACK_UNEXPTECTED_INTERRUPTION)));
    }
    else if (!"SET_ORIG_STATUS".equals(stack.getSplitDocStatusAfterUnexpectedInterruption()))
    {
      checkSplitDocumentStatusAttribute(stack, XML_ATTR_NAME_SPLIT_DOC_STATUS_AFTER_STACK_UNEXPTECTED_INTERRUPTION, stack
          .getSplitDocStatusAfterUnexpectedInterruption(), true);
    }

    if (stack.getSplitDocStatusAfterServerShutdown() == null)
    {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat
          .format(Messages.getString("StackValidator.stackName"), stack.getName()), //$NON-NLS-1$
          Severity.ERROR, Messages.getString("StackValidator.invalidSplitDocStatModAfterServerShutdown"), //$NON-NLS-1$
          nodeResolver.resolveNode(stack, XML_ATTR_NAME_SPLIT_DOC_STATUS_AFTER_SERVER_SHUT_DOWN)));
    }
    else if (!"SET_ORIG_STATUS".equals(stack.getSplitDocStatusAfterServerShutdown()))
    {
      checkSplitDocumentStatusAttribute(stack, XML_ATTR_NAME_SPLIT_DOC_STATUS_AFTER_SERVER_SHUT_DOWN, stack.getSplitDocStatusAfterServerShutdown(),
          true);
    }

    if (DocumentSelectionMode.MULTI_UPDATE_SELECT.equals(stack._getDocumentSelectionMode()))
    {
      // The commit interval must be at least 1 only in MULTI_UPDATE_SELECT mode; other selection
      // modes accept any value. Calling equals on the enum constant keeps a null selection mode
      // from throwing.
      if (stack.getCommitIntervalForMultiUpdate() < 1)
      {
        invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(Messages
            .getString("StackValidator.stackName"), stack.getName()), Severity.ERROR, //$NON-NLS-1$
            Messages.getString("StackValidator.invalidCommitIntervalForMultiUpdate"), //$NON-NLS-1$
            nodeResolver.resolveNode(stack, XML_ATTR_NAME_COMMIT_INTERVAL)));
      }
    }

    // A missing aborting behavior at server shutdown is an error.
    if (stack._getDocumentProcessingAbortingBehaviorAtServerShutdown() == null)
    {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(
          Messages.getString("StackValidator.stackName"), stack.getName()), Severity.ERROR, //$NON-NLS-1$
          Messages.getString("StackValidator.invalidDocumentProcessingAbortingBehaviorAtServerShutdown"), //$NON-NLS-1$
          nodeResolver.resolveNode(stack, "docProcAbortBehSrvShtdwn")));
    }

    // A missing remove-stack-run mode is an error.
    if (stack._getRemoveStackRunMode() == null)
    {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(
          Messages.getString("StackValidator.stackName"), stack.getName()), Severity.ERROR, //$NON-NLS-1$
          Messages.getString("StackValidator.invalidRemoveStackRunMode"), //$NON-NLS-1$
          nodeResolver.resolveNode(stack, XML_ATTR_NAME_REMOVESTACKRUNMODE)));
    }
  }

}
