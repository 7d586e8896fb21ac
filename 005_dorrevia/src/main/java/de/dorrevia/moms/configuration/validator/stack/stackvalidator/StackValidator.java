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
import de.dorrevia.moms.configuration.extension.api.event.Event;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.stack.GroupingExtensionConfiguration;
import de.dorrevia.moms.configuration.model.select.EqualCondition;
import de.dorrevia.moms.configuration.model.stack.ExistingResource;
import de.dorrevia.moms.configuration.model.stack.InstantStack;
import de.dorrevia.moms.configuration.model.stack.ReprintStackName;
import de.dorrevia.moms.configuration.model.stack.SortParameter;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.dataprovider.runtime.model.status.SplitDocumentStatus;
import it.sauronsoftware.cron4j.InvalidPatternException;
import it.sauronsoftware.cron4j.Predictor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.model.stack.Persist;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.validator.SelectValidator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;
import de.dorrevia.moms.configuration.extension.api.stack.StackEventExtension;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.stack.NewPass;
import de.dorrevia.moms.configuration.model.stack.StackBase;
import de.dorrevia.moms.configuration.extension.api.ResourceNames;
import de.dorrevia.moms.configuration.model.ExtensionPack;
import de.dorrevia.moms.configuration.model.stack.CircularDependency;
import de.dorrevia.moms.configuration.model.stack.ExtensionPackReferenceBase;
import de.dorrevia.moms.configuration.validator.stack.CollectExtensionValidator;
import de.dorrevia.moms.configuration.validator.stack.CollectPRNExtensionValidator;
import de.dorrevia.moms.configuration.validator.stack.GroupValuesSaverValidator;
import de.dorrevia.moms.configuration.validator.stack.print.PrintDocumentExtensionValidator;
import de.dorrevia.moms.configuration.AnyNodeToElement;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.validator.ConfigurationValidator;
import de.dorrevia.moms.customerclassloader.CustomerClassLoader;
import java.util.Collection;
import org.w3c.dom.Element;

public class StackValidator extends StackExtensionInterdependencyValidator
{

  /**
   * Names of XML attributes; where this class uses them, they are passed to
   * nodeResolver.resolveNode together with a model object so that a message points at that
   * attribute.
   */
  private final static String XML_ATTR_PERSISTENCE_CONFIG_MODE = "mode";

  private final static String XML_ATTR_PERSISTENCE_CONFIG_GROUP_NAME = "groupName";

  private final static String XML_ATTR_PERSISTENCE_CONFIG_EXTENSION_TO_STORE_BEFORE_EVENT = "event";

  /**
   * Holds the same string as XML_ATTR_PERSISTENCE_CONFIG_GROUP_NAME, so both resolve the same
   * attribute name.
   */
  private final static String XML_ATTR_PERSISTENCE_CONFIG_EXTENSION_TO_STORE_BEFORE_GROUP_NAME = XML_ATTR_PERSISTENCE_CONFIG_GROUP_NAME;

  private final static String XML_ATTR_PERSISTENCE_CONFIG_MAX_BULK_SIZE = "maxBulkSize";

  /**
   * Attribute holding a stack's name; several other name constants below have the same value.
   */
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
  private final static String XML_ATTR_NAME_MAXFIRSTDOCCOLLECTIONDOCCOUNT = "maxFirstDocumentCollectionDocumentCount";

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
   * Same value as XML_ATTR_NAME_STACKNAME.
   */
  private final static String XML_ATTR_NAME_SORTPARAMETERNAME = "name";

  /**
   * The xml attribute name for maxparallelstacks.
   */
  private final static String XML_ATTR_NAME_MAXPARALLELSTACKS = "maxParallelStacks";

  /**
   * Attribute for the online stack sleep interval; checkOnlineStackAttributes resolves the same
   * literal string.
   */
  private final static String XML_ATTR_NAME_ONLINESTACKSLEEPSECONDS = "onlineStackSleepSeconds";

  /**
   * Attribute for the online stack cron pattern; checkOnlineStackAttributes resolves the same
   * literal string.
   */
  private final static String XML_ATTR_NAME_ONLINESTACKCRONPATTERN = "onlineStackCronPattern";

  /**
   * Attribute for the stack's allow-to-update-documents flag; the same literal is resolved when an
   * online or reprint stack breaks the update rule.
   */
  private final static String XML_ATTR_NAME_ALLOWTOUPDATEDOCUMENTS = "allowToUpdateDocuments";

  /**
   * Attribute for the persist-control-job flag, resolved when a read-only stack persists its
   * control job.
   */
  private final static String XML_ATTR_NAME_PERSIST_CONTROLJOB = "persistControlJob";

  /**
   * Attribute for the reprint flag; the same literal is resolved when an online stack is also a
   * reprint stack.
   */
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

  /**
   * Configuration whose stacks are checked. It is set by the constructor and replaced by
   * validateAllStacks, and most checks read it for stack groups, split document states, extension
   * packs and common extension configurations.
   */
  private Configuration configuration;

  /**
   * Looks up document, stack-run and collect-file parameters by name for the sort parameter and
   * extension parameter checks; it is also handed on to SelectValidator and to each extension
   * configuration validator.
   */
  private ParameterValidator parameterValidator;

  /**
   * Passed unchanged to each extension configuration validator when it validates its
   * configuration.
   */
  private PrintingParameterValidator printingParameterValidator;

  /**
   * Optional; when not null it is set on each loaded stack extension validator.
   */
  private URIResolver uriResolver;

  /**
   * Optional; when not null it is set on each loaded stack extension validator.
   */
  private ValidatorCache validatorCache;

  /**
   * Checks the runtime parameters of each validated stack against their possible-value lists.
   */
  private PossibleValueListsValidator possibleValueListsValidator;

  /**
   * The maximum length of a stack name.
   */
  public final static int STACK_NAME_MAX_LENGTH = 40;

  /**
   * Checks the plain attributes of one stack without looking at its extensions;
   * persistenceConfigurationInternal tells whether the stack may update split documents. Each
   * check adds its own entry and none stops the others, so one stack can collect many messages in
   * a single call.
   */
  private void checkAttributes(Stack stack, PersistenceConfigurationInternal persistenceConfigurationInternal)
  {
    // Zero passes the four count checks below; only negative values are errors. Positive
    // collection limits also switch on the distribution mode checks further down.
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

    // A group name given to limit document collections must be one of the stack's own groups as
    // found by getGroupByName; an unknown name is reported with the name itself.
    if (stack.getGroupNameToLimitDocumentCollection() != null)
    {
      if (stack.getGroupByName(stack.getGroupNameToLimitDocumentCollection()) == null)
      {
        invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackName"), //$NON-NLS-1$
            stack.getName()), Severity.ERROR, MessageFormat.format(Messages.getString("StackValidator.invalidGroupNameToLimitDocumentCollection"),
            stack.getGroupNameToLimitDocumentCollection()), //$NON-NLS-1$
            nodeResolver.resolveNode(stack, XML_ATTR_NAME_GROUP_NAME_TO_LIMIT_DOCUMENT_COLLECTION)));
      }
    }

    // A positive document or sheet limit means collections are limited, so a distribution mode is
    // then required. Example: document count 500 and sheet count 0 enters this block; both at 0
    // skip it entirely.
    if ( (stack.getMaxDocumentCollectionDocumentCount() > 0) || (stack.getMaxDocumentCollectionSheetCount() > 0))
    {
      if (stack._getDocumentDistributionMode() == null)
      {
        invalidConfigurationInfos
            .add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackName"), //$NON-NLS-1$
                stack.getName()), Severity.ERROR, Messages.getString("StackValidator.invalidDocumentDistributionMode"), //$NON-NLS-1$
                nodeResolver.resolveNode(stack, XML_ATTR_NAME_DOCUMENTDISTRIBUTIONMODE)));
      }

      // With both limits positive the EQUAL mode is rejected; with only one of them positive,
      // EQUAL is allowed and just its tolerance is checked below.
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

      // The tolerance is only checked for EQUAL; other distribution modes accept a negative
      // tolerance without a message.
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

    // A negative value is an error; 0 and 1 pass, and values above 1 trigger the
    // parallel-processing rules elsewhere in this class.
    if (stack.getMaxParallelStacks() < 0)
    {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackName"), //$NON-NLS-1$
          stack.getName()), Severity.ERROR, Messages.getString("StackValidator.invalidMaxParallelStacks"), //$NON-NLS-1$
          nodeResolver.resolveNode(stack, XML_ATTR_NAME_MAXPARALLELSTACKS)));
    }

    // A null tolerance means not set and is accepted. The tolerance is only checked when the stack
    // runs parallel stacks and processes document collections in parallel; the node is resolved
    // through the short attribute name maxParaColTol.
    if ( (stack.getMaxParallelStacks() > 0) && (stack.isProcessDocCollectionParallel()) && (stack.getMaxParallelCollectionTolerance() != null)
        && (stack.getMaxParallelCollectionTolerance() < 0))
    {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackName"), //$NON-NLS-1$
          stack.getName()), Severity.ERROR, Messages.getString("StackValidator.invalidMaxParallelCollectionTolerance"), //$NON-NLS-1$
          nodeResolver.resolveNode(stack, "maxParaColTol")));
    }

    // An empty stack group ID counts as not set. Otherwise it must equal the groupId of one of the
    // configuration's stack groups; when no stack groups are configured at all, any ID is
    // reported.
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

    // allowToUpdateDocuments only earns a warning here: once a persistence configuration element
    // exists, that element decides, and the message points at the attribute through the
    // persistence configuration node.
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

    // The next three blocks apply to stacks that may not update split documents: persisting the
    // control job and allowing multiple instances are errors, running parallel stacks only a
    // warning.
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

    if (!persistenceConfigurationInternal.isAllowedToUpdateSplitDocuments())
    {
      // Reprint stacks are exempt from the parallel warning. Example: maxParallelStacks 3 on a
      // read-only normal stack warns, on a read-only reprint stack it does not.
      if ( (stack.getMaxParallelStacks() > 1) && (!stack.isReprintStack()))
      {
        invalidConfigurationInfos
            .add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackName"), //$NON-NLS-1$
                stack.getName()), Severity.WARNING, Messages.getString("StackValidator.stackNoUpdateParamsButRunParallel"), //$NON-NLS-1$
                nodeResolver.resolveNode(stack, XML_ATTR_NAME_MAXPARALLELSTACKS)));
      }
    }

    // Each of the following status attributes must be set; a null value is an error pointing at
    // that attribute.
    if (stack.getSplitDocStatModAfterStackIR() == null)
    {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat
          .format(Messages.getString("StackValidator.stackName"), stack.getName()), //$NON-NLS-1$
          Severity.ERROR, Messages.getString("StackValidator.invalidSplitDocStatModAfterStackIR"), //$NON-NLS-1$
          nodeResolver.resolveNode(stack, XML_ATTR_NAME_SPLIT_DOC_STAT_MODE_AFTER_STACK_IR)));
    }

    // For the status-after attributes the value SET_ORIG_STATUS skips status parsing; any other
    // value must be a known split document status, and passing true lets WAIT_FOR_STACK_PROCESSING
    // through.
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

    // The commit interval only matters with MULTI_UPDATE_SELECT document selection; there it must
    // be at least 1, so 0 or a negative value is reported.
    if (DocumentSelectionMode.MULTI_UPDATE_SELECT.equals(stack._getDocumentSelectionMode()))
    {
      if (stack.getCommitIntervalForMultiUpdate() < 1)
      {
        invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(Messages
            .getString("StackValidator.stackName"), stack.getName()), Severity.ERROR, //$NON-NLS-1$
            Messages.getString("StackValidator.invalidCommitIntervalForMultiUpdate"), //$NON-NLS-1$
            nodeResolver.resolveNode(stack, XML_ATTR_NAME_COMMIT_INTERVAL)));
      }
    }

    // Both remaining enum-valued attributes are read through underscore getters, and a null result
    // is reported as an error.
    if (stack._getDocumentProcessingAbortingBehaviorAtServerShutdown() == null)
    {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(
          Messages.getString("StackValidator.stackName"), stack.getName()), Severity.ERROR, //$NON-NLS-1$
          Messages.getString("StackValidator.invalidDocumentProcessingAbortingBehaviorAtServerShutdown"), //$NON-NLS-1$
          nodeResolver.resolveNode(stack, "docProcAbortBehSrvShtdwn")));
    }

    if (stack._getRemoveStackRunMode() == null)
    {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(
          Messages.getString("StackValidator.stackName"), stack.getName()), Severity.ERROR, //$NON-NLS-1$
          Messages.getString("StackValidator.invalidRemoveStackRunMode"), //$NON-NLS-1$
          nodeResolver.resolveNode(stack, XML_ATTR_NAME_REMOVESTACKRUNMODE)));
    }
  }

	/**
	 * Checks the stack's own splitDocumentStatus attribute. Null or empty means not set and is
	 * accepted. Unlike the status-after attributes, false is passed, so both IN_STACK_PROCESSING
	 * and WAIT_FOR_STACK_PROCESSING are rejected here.
	 */
	private void checkSplitDocumentStatus(Stack stack)
	{
		if (stack.getSplitDocumentStatus() == null || stack.getSplitDocumentStatus().equals(""))
			return;
		
		checkSplitDocumentStatusAttribute(stack, "splitDocumentStatus", stack.getSplitDocumentStatus(), false);
	}

	/**
	 * Parses a status string against the configuration's split document states. A string the
	 * SplitDocumentStatus constructor rejects with IllegalArgumentException is reported with that
	 * exception's message. A parsed IN_STACK_PROCESSING is always rejected;
	 * WAIT_FOR_STACK_PROCESSING only when the flag is false, because && binds tighter than || in
	 * the condition.
	 */
	private void checkSplitDocumentStatusAttribute(Stack stack, String xmlAttributeName, String splitDocumentStatusStr, boolean allowStatusWaitForStackProcessing)
	{
		try
		{
			SplitDocumentStatus splitDocumentStatus = new SplitDocumentStatus(splitDocumentStatusStr, configuration.getSplitDocumentStates());
			if (splitDocumentStatus.equals(SplitDocumentStatus.IN_STACK_PROCESSING) ||
				splitDocumentStatus.equals(SplitDocumentStatus.WAIT_FOR_STACK_PROCESSING) && !allowStatusWaitForStackProcessing)
				invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("StackValidator.splitDocumentStatusNotAllowed"), splitDocumentStatusStr),
							nodeResolver.resolveNode(stack, xmlAttributeName)));
		}
		catch (IllegalArgumentException e)
		{
			invalidConfigurationInfos
				.add(new InvalidConfigurationInfo(
						MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages.getString("StackValidator.invalidSplitDocumentStatus"), e.getMessage()),
						nodeResolver.resolveNode(stack, xmlAttributeName)));
		}
	}

	/**
	 * Checks each group-change definition of the stack: its name must be set, and it must name a
	 * sort parameter that is also one of the stack's sort parameters. A group with neither set
	 * gets two errors.
	 */
	private void checkGroupChanges(Stack stack)
	{
		for (GroupingExtensionConfiguration group : stack.getGroups())
		{
			if (group.getGroupName() == null || group.getGroupName().equals(""))
				invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("StackValidator.groupChangeNameNotSet"),
							nodeResolver.resolveNode(group, "name")));

			// A null or empty sort parameter name takes the else branch and is reported as not
			// set; a set name that the stack does not sort by is reported with both the parameter
			// and the stack name.
			if (group.getGroupChangeCausingSortParameterName() != null && !group.getGroupChangeCausingSortParameterName().equals(""))
			{
				if (!isParameterSetAsStackSortfield(group.getGroupChangeCausingSortParameterName(), stack))
					invalidConfigurationInfos
						.add(new InvalidConfigurationInfo(
								MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
								InvalidConfigurationInfo.Severity.ERROR,
								MessageFormat.format(Messages.getString("StackValidator.groupChangeCausingSortParameterNameIsNoStackSortParameter"),
										group.getGroupChangeCausingSortParameterName(), stack.getName()),
								nodeResolver.resolveNode(group, "sortParameter")));
			}
			else
				invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("StackValidator.groupChangeCausingSortParameterNameNotSet"),
							nodeResolver.resolveNode(group, "sortParameter")));
		}
	}

	/**
	 * Returns true when one of the stack's sort parameters has exactly this name, compared case
	 * sensitively; a stack without sort parameters yields false.
	 */
	protected boolean isParameterSetAsStackSortfield(String parameterName, Stack stack)
	{
		if (stack.getSortParameters() != null)
			for(SortParameter sortParameter : stack.getSortParameters())
				if (sortParameter.getName().equals(parameterName))
					return true;
		
		return false;
	}

	// Online stack
	private void checkOnlineStackAttributes(Stack stack, PersistenceConfigurationInternal persistenceConfigurationInternal)
	{
		// A stack counts as online when its sleep seconds are positive or its cron pattern is
		// non-empty. Negative sleep seconds are always an error; 0 means the sleep interval is not
		// used.
		if (stack.getOnlineStackSleepSeconds() < 0)
			invalidConfigurationInfos
				.add(new InvalidConfigurationInfo(
						MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("StackValidator.invalidOnlinStackSleepSeconds"),
						nodeResolver.resolveNode(stack, "onlineStackSleepSeconds")));
		
		// Sleep seconds and cron pattern are alternatives: with a pattern set, a positive sleep
		// value is an error that points at both attributes. The pattern is then parsed with
		// cron4j.
		if ((stack.getOnlineStackCronPattern() != null) && (!stack.getOnlineStackCronPattern().equals("")))
		{
			if (stack.getOnlineStackSleepSeconds() > 0)
				invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("StackValidator.onlinStackSleepSecondsAndCronJobSet"),
							Arrays.asList(nodeResolver.resolveNode(stack, "onlineStackSleepSeconds"),
											nodeResolver.resolveNode(stack, "onlineStackCronPattern"))));
			try
			{
				// Constructing a cron4j Predictor parses the pattern and throws
				// InvalidPatternException when it is malformed; the instance itself is discarded.
				new Predictor(stack.getOnlineStackCronPattern());
			}
			catch (InvalidPatternException e)
			{
				invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("StackValidator.invalidOnlinStackCronPattern"),
							nodeResolver.resolveNode(stack, "onlineStackCronPattern")));
			}
		}
		
		// an online stack (sleep time or cron pattern set) must be allowed to update documents and must not be a reprint stack
		if ((stack.getOnlineStackSleepSeconds() > 0) ||
			((stack.getOnlineStackCronPattern() != null) && (!stack.getOnlineStackCronPattern().equals(""))))
		{
			// online stack must be allowed to update documents
			if (!persistenceConfigurationInternal.isAllowedToUpdateSplitDocuments())
				invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), 
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("StackValidator.onlineStackNotAllowedToUpdateDocuments"),
							stack.isAllowToUpdateDocumentsConfigured() ?
								nodeResolver.resolveNode(stack,  "allowToUpdateDocuments") :
								nodeResolver.resolveNode(stack.getPersistenceConfiguration(), "mode")));
			
			// An online stack may not also be a reprint stack. The update-rule error above points
			// at allowToUpdateDocuments when that attribute was configured on the stack, otherwise
			// at the persistence configuration's mode.
			if (stack.isReprintStack())
				invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), 
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("StackValidator.onlineStackIsReprintStack"),
							nodeResolver.resolveNode(stack,  "isReprintStack")));
		}
	}
	
	// Reprint stacks
	private void checkReprintStackAttributes(Stack stack, PersistenceConfigurationInternal persistenceConfigurationInternal)
	{
		// Only reprint stacks are checked. They must be read-only, must not persist the control
		// job, and must not list reprint stacks of their own; the update error points at the stack
		// attribute if configured there, otherwise at the persistence mode.
		if (stack.isReprintStack() == false)
			return;
		
		// check that allow to update documents is not set for reprint stacks
		if (persistenceConfigurationInternal.isAllowedToUpdateSplitDocuments())
			invalidConfigurationInfos
				.add(new InvalidConfigurationInfo(
						MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), 
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("StackValidator.reprintStackAllowedToUpdateDocuments"),
						stack.isAllowToUpdateDocumentsConfigured() ?
							nodeResolver.resolveNode(stack,  "allowToUpdateDocuments") :
							nodeResolver.resolveNode(stack.getPersistenceConfiguration(), "mode")));

		// Persisting the control job is an error for a reprint stack, independent of its update
		// permission.
		if (stack.getPersistControlJob() == true)
			invalidConfigurationInfos
				.add(new InvalidConfigurationInfo(
						MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), 
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("StackValidator.reprintStackAllowedToPersistControlJob"),
						nodeResolver.resolveNode(stack,  "persistControlJob")));
		
		// Each nested reprint stack name gets its own error pointing at that entry; two entries
		// give two messages.
		if (stack.getReprintStackNames() != null)
		{
			if (stack.getReprintStackNames().size() > 0)
			{
				for (ReprintStackName nestedReprintStack : stack.getReprintStackNames())
				{
					invalidConfigurationInfos
						.add(new InvalidConfigurationInfo(
								MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), 
								InvalidConfigurationInfo.Severity.ERROR,
								Messages.getString("StackValidator.reprintStackContainsReprintStacks"),
								nodeResolver.resolveNode(nestedReprintStack, "name")));
				}
			}
		}
	}

	/**
	 * Takes its collaborators directly; invalidConfigurationInfos and nodeResolver are inherited
	 * fields. The list is stored by reference, so messages added by this validator go into the
	 * caller's own list object.
	 */
	public StackValidator(List<InvalidConfigurationInfo> invalidConfigurationInfos,
						  NodeResolver nodeResolver,
						  ParameterValidator parameterValidator,
						  PrintingParameterValidator printingParameterValidator,
						  PossibleValueListsValidator possibleValueListsValidator,
						  Configuration configuration,
						  URIResolver uriResolver,
						  ValidatorCache validatorCache)
	{
		this.invalidConfigurationInfos = invalidConfigurationInfos;
		this.nodeResolver = nodeResolver;
		this.parameterValidator = parameterValidator;
		this.printingParameterValidator = printingParameterValidator;
		this.configuration = configuration;
		this.uriResolver  = uriResolver;			
		this.validatorCache = validatorCache;
		this.possibleValueListsValidator = possibleValueListsValidator;
	}

	/**
	 * Validates all stacks of the given configuration
	 * @param configuration to validate
	 */
	public void validateAllStacks(Configuration configuration)
	{
		// Replaces the configuration passed to the constructor; all later checks in this run read
		// this one.
		this.configuration = configuration;

		// These global checks run before the stack loop and are not restricted by the stackName
		// filter below.
		validateCommonStackExtensions();
		checkExtensionPackNames();
		
		// check that stack names are unique
		checkUniqueStackNames(configuration.getStacks());
		// Regular and instant stacks are checked as two separate lists, so this check does not
		// compare a regular stack's name with an instant stack's name.
		checkUniqueStackNames(configuration.getInstantStacks());
		
		// Put the reprint stacks to the end of the list.
		List<Stack> stacks = putReprintStacksToTheEnd(configuration.getStacks());
		// Each instant stack is turned into a Stack, with its condition added to the selection,
		// and validated like the others after the reprint stacks. The list is a new one, so the
		// configuration's own stack list is left unchanged.
		addStacksForInstantStacks(stacks, configuration.getInstantStacks());
		
		// the system property "stackName" restricts the validation to one stack
		String stackName = System.getProperty("stackName");
		// The value * is treated like no property at all, so all stacks are validated.
		if (stackName != null && stackName.equals("*"))
			stackName = null;
		
		if (stackName != null)
			System.out.println("Only stack " + stackName + " is validated.");
		
		// Each _validateStack call appends a StackValidatorExtensionContext, so after this loop
		// there is one context per validated stack, in the same order.
		for(Stack stack : stacks)
		{
			// only validates the selected stack, if one is set
			if ((stackName == null) || (stackName.equals(stack.getName())) || (stackName.equals("*")))
				_validateStack(stack);
		}
		
		// Instant-stack rules run over the configuration's instant stacks: each needs a condition
		// and no two may share one.
		validateInstantStacks(configuration.getInstantStacks());

		// Interdependency checks run per context only after all stacks are done; messages they
		// add, from the remembered list size onward, get the context's stack name.
		for (int i = 0; i < stackValidatorExtensionContexts.size(); i++)
		{
			int invalidConfiguirationInfosSize = invalidConfigurationInfos.size();
			StackValidatorExtensionContext stackValidatorExtensionContext = stackValidatorExtensionContexts.get(i);
			
			// only validates the selected stack, if one is set
			if ((stackName == null) || (stackName.equals(stackValidatorExtensionContext.stack.getName())))
			{
				validateExtensionInterdependencies(stackValidatorExtensionContext);
				setStackNameInInvalidConfigurationInfos(invalidConfigurationInfos, invalidConfiguirationInfosSize, stackValidatorExtensionContext.stack.getName());
			}
		}

		// merge duplicate entries and set the stack names
		mergeDuplicateInvalidConfigurationInfosAndSetStackNames();
	}

	/**
	 * Appends one Stack per instant stack to the given list. The instant stack's condition is
	 * copied field by field into a new EqualCondition, which is added to the selection conditions
	 * of the created stack.
	 */
	private void addStacksForInstantStacks(List<Stack> stacks, List<InstantStack> instantStacks)
	{
		for (InstantStack instantStack : instantStacks)
		{
			Stack stack = instantStack.createStackForInstantStack();
			
			// Without a condition nothing is added to the selection; validateInstantStack reports
			// that case later.
			if (instantStack.getCondition() != null)
			{
				EqualCondition condition = new EqualCondition();
				condition.setParameterName(instantStack.getCondition().getParameterName());
				condition.setValue(instantStack.getCondition().getValue());
				condition.setId(instantStack.getCondition().getId());
				
				stack.getSelect().getConditions().add(condition);
			}
			
			stacks.add(stack);
		}
	}

	/**
	 * Validates each instant stack of the configuration and reports conditions used by more than
	 * one. Conditions are HashMap keys, so sameness follows EqualCondition's equals and hashCode.
	 * The first stack with a condition keeps it; each later one with the same condition gets an
	 * error naming that first stack. Example: A, B and C with the same condition give errors on B
	 * and C, both naming A.
	 */
	private void validateInstantStacks(List<InstantStack> instantStacks)
	{
		Map<EqualCondition, String> conditionsOfAllInstantStacks = new HashMap<EqualCondition, String>(); // condition -> name of instant stack

		// Validate each instantStack separately
		for (InstantStack stack : configuration.getInstantStacks())
		{
			validateInstantStack(stack);
			
			if (stack.getCondition() != null)
			{
				String nameOfInstantStackUsingSameCondition = conditionsOfAllInstantStacks.get(stack.getCondition());
				if (nameOfInstantStackUsingSameCondition != null)
				{
					// We found an instant stack that uses the same condition as the current instant stack. This is an error, as
					// a document couldn't be uniquely sorted into a specific instant stack when using the same condition.
					invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("InstantStackValidator.stackName"), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("InstantStackValidator.sameConditionUsedByOtherStack"), stack.getCondition(), nameOfInstantStackUsingSameCondition),
							nodeResolver.resolveNode(stack, null)));
				}
				else
				{
					// No other instant stack uses the same condition. Remember it.
					conditionsOfAllInstantStacks.put(stack.getCondition(), stack.getName());
				}					
			}
		}
	}

	/**
	 * The only per-instant-stack rule here: a condition must be set; the error points at the
	 * instant stack element itself.
	 */
	private void validateInstantStack(InstantStack stack)
	{
		if (stack.getCondition() == null)
		{
			invalidConfigurationInfos
				.add(new InvalidConfigurationInfo(
						MessageFormat.format(Messages.getString("InstantStackValidator.stackName"), stack.getName()),
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("InstantStackValidator.conditionNotSet"),
						nodeResolver.resolveNode(stack, null)));
		}
	}

	/**
	 * Handles the resources to return of each instant stack together with the extension context at the same index.
	 */
	protected void validateInstantStackResourcesToReturn(List<InstantStack> instantStacks, List<StackValidatorExtensionContext> stackValidatorExtensionContexts)
	{
		// Pairs the two lists by index, so stackValidatorExtensionContexts must be at least as
		// long as instantStacks and in matching order; the i-th context is taken for the i-th
		// instant stack.
		for(int i = 0; i < instantStacks.size(); i++) 
		{
			InstantStack instantStack = instantStacks.get(i);
			StackValidatorExtensionContext stackValidatorExtensionContext = stackValidatorExtensionContexts.get(i);
			
			validateInstantStackResourcesToReturn(instantStack, stackValidatorExtensionContext);
		}
	}

	/**
	 * Builds the set of resource names available to an instant stack: the names of the stack's
	 * existing resources, four predefined names, and each name any extension puts persistently or
	 * transiently, at any event, before the passes, in the additional-sheet lists or in the normal
	 * passes.
	 */
	private void validateInstantStackResourcesToReturn(InstantStack instantStack, StackValidatorExtensionContext stackValidatorExtensionContext)
	{
		Set<String> allResources = new HashSet<String>();
		
		// First of all, copy all of the existing resources.
		if (stackValidatorExtensionContext.stack.getExistingResources() != null)
			for (ExistingResource existingResource : stackValidatorExtensionContext.stack.getExistingResources())
				allResources.add(existingResource.getName());
		
		// add the predefined resources
		allResources.add("ORIG_MCJ");
		allResources.add("SPLITTER_MCJ");
		allResources.add("STACK_MCJ");
		allResources.add("ORIG_DOC");
		
		// Put all resources that are put by extensions before all passes
		for (int putExtIdx = 0; putExtIdx < stackValidatorExtensionContext.extensionsBeforePasses.size(); putExtIdx++)
		{
			ExtensionResources putExtResources = stackValidatorExtensionContext.extensionsBeforePasses.get(putExtIdx);

			// copy the resources of all events
			copyResourcesOfAllEvents(putExtResources.putPersistentResources, allResources);
			copyResourcesOfAllEvents(putExtResources.putTransientResources, allResources);
		}
		
		// Put all resources that are put in the common pass
		for (int putPassIndex = 0; putPassIndex < stackValidatorExtensionContext.passesCas.size(); putPassIndex++)
		{
			for (int putExtIdx = 0; putExtIdx < stackValidatorExtensionContext.passesCas.get(putPassIndex).size(); putExtIdx++)
			{
				ExtensionResources putExtResources = stackValidatorExtensionContext.passesCas.get(putPassIndex).get(putExtIdx);
				
				// copy the resources of all events
				copyResourcesOfAllEvents(putExtResources.putPersistentResources, allResources);
				copyResourcesOfAllEvents(putExtResources.putTransientResources, allResources);
			}
		}

		// Put all resources that are put in normal passes
		for (int putPassIndex = 0; putPassIndex < stackValidatorExtensionContext.passes.size(); putPassIndex++)
		{
			for (int putExtIdx = 0; putExtIdx < stackValidatorExtensionContext.passes.get(putPassIndex).extensions.size(); putExtIdx++)
			{
				ExtensionResources putExtResources = stackValidatorExtensionContext.passes.get(putPassIndex).extensions.get(putExtIdx);
				
				// copy the resources of all events
				copyResourcesOfAllEvents(putExtResources.putPersistentResources, allResources);
				copyResourcesOfAllEvents(putExtResources.putTransientResources, allResources);
			}
		}
	}

	/**
	 * Adds the names stored under each event key to the target set; a null map adds nothing, and
	 * names put at several events collapse in the set.
	 */
	private void copyResourcesOfAllEvents(Map<StackEvent, Set<String>> putResources, Set<String> allResources)
	{
		if (putResources == null)
			return;
			
		for (Event event : putResources.keySet())
			allResources.addAll(putResources.get(event));
	}

  /**
   * Merges messages that carry an extension pack name and occur for several stacks into one
   * message, and rewrites the remaining messages with a pack name to include pack and stack name,
   * both through the stackValidator.createMergedMessage pattern.
   */
  private void mergeDuplicateInvalidConfigurationInfosAndSetStackNames() {
    // Only infos with an extension pack name are merged; duplicates share message and nodes.
    List<InvalidConfigurationInfo> invalidConfigurationInfosToRemove = new ArrayList<>();
    // Scans a copy so that the loop sees the original order while removals and additions happen on
    // the field's list.
    List<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<>(this.invalidConfigurationInfos);

    Map<InvalidConfigurationInfo, List<InvalidConfigurationInfo>> duplicateInvalidConfigurationInfosLists = new HashMap<>();
    for (int i = 0; i < invalidConfigurationInfos.size(); i++) {
      InvalidConfigurationInfo invalidConfigurationInfo = invalidConfigurationInfos.get(i);
      // An info already grouped as a duplicate of an earlier one is skipped, so each group is
      // keyed by its first occurrence. Example: A, B and C with equal message and nodes: at i=A
      // both B and C join A's group; B and C are then skipped as i.
      if (invalidConfigurationInfo.getExtensionPackName() == null || invalidConfigurationInfosToRemove.contains(invalidConfigurationInfo)) {
        continue;
      }
      for (int j = i + 1; j < invalidConfigurationInfos.size(); j++) {
        InvalidConfigurationInfo _invalidConfigurationInfo = invalidConfigurationInfos.get(j);
        // Later infos are matched only by localized message and node list; their own extension
        // pack name is not looked at.
        if (invalidConfigurationInfo.getLocalizedMessage().equals(_invalidConfigurationInfo.getLocalizedMessage()) &&
            invalidConfigurationInfo.getNodes().equals(_invalidConfigurationInfo.getNodes())) {
          // Both partners are marked for removal; the first one may be marked several times, which
          // does not change what removeAll removes.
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

    // removeAll drops each element that equals a marked one, so group members vanish from the
    // shared list before the merged messages are added.
    this.invalidConfigurationInfos.removeAll(invalidConfigurationInfosToRemove);

    // Remaining infos with a pack name get their message rewritten with pack and stack name. This
    // runs before the merged infos are appended, so those are not formatted twice.
    for (InvalidConfigurationInfo invalidConfigurationInfo : this.invalidConfigurationInfos) {
      if (invalidConfigurationInfo.getExtensionPackName() != null) {
        invalidConfigurationInfo.setLocalizedMessage(MessageFormat.format(Messages.getString("stackValidator.createMergedMessage"),
            invalidConfigurationInfo.getExtensionPackName(), invalidConfigurationInfo.getStackName(), invalidConfigurationInfo.getLocalizedMessage()));
      }
    }

    // One new info per group, carrying the first member's parent info, severity and nodes and the
    // joined stack names of all members, e.g. S1, S2, S3.
    for (InvalidConfigurationInfo invalidConfigurationInfo : duplicateInvalidConfigurationInfosLists.keySet()) {
      List<InvalidConfigurationInfo> duplicateInvalidConfigurationInfosList = duplicateInvalidConfigurationInfosLists.get(invalidConfigurationInfo);
      String stackNames = collectStackNames(duplicateInvalidConfigurationInfosList);
      final String message = MessageFormat.format(Messages.getString("stackValidator.createMergedMessage"),
          invalidConfigurationInfo.getExtensionPackName(), stackNames, invalidConfigurationInfo.getLocalizedMessage());
      this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(invalidConfigurationInfo.getParentInfo(),
          invalidConfigurationInfo.getSeverity(), message, invalidConfigurationInfo.getNodes()));
    }
  }

  /**
   * Joins the stack names in list order with a comma and a space, e.g. S1, S2; a null stack name
   * is appended as the text null by StringBuilder.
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

  /**
   * Runs all checks for one stack in a fixed order and returns the extension validators created
   * for it, including null entries for extensions whose validator could not be loaded. Selection
   * first, then attributes, sort parameters, online and reprint rules, split document status and
   * runtime parameters, then group changes and existing resources, then extensions, and the
   * persistence configuration last.
   */
  private List<StackExtensionConfigurationValidator> _validateStack(Stack stack) {
    // validate the select expression
    new SelectValidator(configuration, invalidConfigurationInfos, nodeResolver, parameterValidator,
        MessageFormat.format(Messages.getString("StackValidator.documentSelection"), stack.getName())).validate(stack.getSelect());

    // The internal persistence view is derived once and shared by the attribute, online, reprint,
    // extension and persistence checks, which all ask it whether the stack may update split
    // documents.
    PersistenceConfigurationInternal persistenceConfigurationInternal = PersistenceConfigurationInternal.getOrCreatePersistenceConfiguration(stack);

    checkAttributes(stack, persistenceConfigurationInternal);

    checkSortParameters(stack);
    checkOnlineStackAttributes(stack, persistenceConfigurationInternal);
    checkReprintStackAttributes(stack, persistenceConfigurationInternal);
    checkSplitDocumentStatus(stack);

    possibleValueListsValidator.validateRuntimeParameters(stack.getRuntimeParameters(),
        MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()));

    // Counts errors in the whole shared list before the group and existing-resource checks;
    // comparing after them tells whether those two checks added an error.
    int errorCount = InvalidConfigurationInfo.getErrors(invalidConfigurationInfos).size();
    checkGroupChanges(stack);
    // if there were errors during the group checks, the persistence configuration is not checked
    
    Map<String,ExistingResourceAndScope> existingResourcesAndScopes=checkExistingResources(stack);

    // Errors from checkExistingResources count here too, since it runs between the two counts.
    // Example: 3 errors before and 4 after skips the persistence check.
    boolean groupValidationErrorsExist = errorCount != InvalidConfigurationInfo.getErrors(invalidConfigurationInfos).size();
    List<StackExtensionConfigurationValidator> validators = new ArrayList<>();
    // validateExtensions must run before checkPersistenceConfiguration: it appends this stack's
    // extension context, which the persistence check then reads as the last context in the list.
    ExtensionAndPersist extensionAndPersist = validateExtensions(stack, validators, persistenceConfigurationInternal,existingResourcesAndScopes);
    if (!groupValidationErrorsExist) {
      checkPersistenceConfiguration(stack, extensionAndPersist, persistenceConfigurationInternal);
    }

    return validators;
  }

  /**
   * Checks the stack's existing-resource declarations and maps each accepted name to its resource
   * and scope. Returns null when the stack declares none; an empty map is possible when all are
   * rejected. Names must be non-blank and unique; a duplicate is reported and left out, keeping
   * the first.
   */
  private Map<String,ExistingResourceAndScope> checkExistingResources(Stack stack) {

    if (stack.getExistingResources() == null) {
      return null;
    }

    Set<String> existingResourceNames = new HashSet<>();
    Map<String,ExistingResourceAndScope> existingResourcesAndScopes=new HashMap<>();

    stack.getExistingResources().forEach(existingResource -> {
      // isBlank also rejects names made only of whitespace.
      if (existingResource.getName() == null || existingResource.getName().isBlank()) {
        invalidConfigurationInfos
          .add(new InvalidConfigurationInfo(
            MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
            InvalidConfigurationInfo.Severity.ERROR, Messages.getString("StackValidator.ExistingResource.nameNotSet"),
            nodeResolver.resolveNode(existingResource, "name")));
      } else if (existingResourceNames.contains(existingResource.getName())) {
        invalidConfigurationInfos
          .add(new InvalidConfigurationInfo(
            MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
            InvalidConfigurationInfo.Severity.ERROR,
            MessageFormat.format(Messages.getString("StackValidator.ExistingResource.nameDuplicate"),
              existingResource.getName()),
            nodeResolver.resolveNode(existingResource, "name")));
      } else {
        existingResourceNames.add(existingResource.getName());
        // The scope stays null unless one is derived below; null then goes into the map and means
        // no scope was determined.
        ResourceScope resourceScope=null;

        // Without a scope name, the availableAtEachDocument flag alone selects the DOCUMENT scope;
        // otherwise no scope is set.
        if (existingResource.getScopeName() == null || existingResource.getScopeName().isBlank()) {
          if (existingResource.isAvailableAtEachDocument()) {
            resourceScope = ResourceScope.DOCUMENT;
          }
        } else {

          // A non-blank scope name whose typed value from _getScopeName is null is reported as
          // invalid, quoting the raw text and the resource name.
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
            // A GROUP scope also needs a group name that is one of the stack's groups, and the
            // scope is built from both; other scope names need nothing more.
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
            // With an explicit scope name the availableAtEachDocument flag is an error, since that
            // flag only selects a scope when no name is given. The entry is still added below with
            // whatever scope was found.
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
        // Reached for each non-blank, unique name, even when its scope was rejected; the scope is
        // then null.
        existingResourcesAndScopes.put(
          existingResource.getName(),
          new ExistingResourceAndScope(existingResource, resourceScope));
      }

    });

    return existingResourcesAndScopes;
  }

  /**
   * Carries the Persist element and the first ordinary extension after it, plus facts gathered
   * while walking the passes: whether that extension was found in a normal pass, its events and
   * validator, whether it sits in the last pass, which extensions come after it at which events,
   * and which extensions have unknown events.
   */
  private static class ExtensionAndPersist {
    /**
     * The ordinary extension that follows the Persist element; matched against pass entries by
     * object identity.
     */
    private StackExtension stackExtension;
    /**
     * Validator of that extension, copied from its pass entry once the extension is found.
     */
    private StackExtensionConfigurationValidator validator;
    /**
     * The Persist element itself; several persistence errors point at it.
     */
    private Persist persist;
    /**
     * Extensions without a validator or without declared events; set by validateExtensions and
     * reported by checkPersistenceConfiguration.
     */
    private List<StackExtension> extensionsWithUnknownEvents;
    /**
     * Set true only when the extension is met inside a normal pass in
     * createExtensionEventListsAndExtensionAndPersistData.
     */
    private boolean extensionToStoreBeforeExists;
    /**
     * Empty until the extension is found, so later contains and stream calls work without a null
     * check.
     */
    private Set<StackEvent> eventsOfExtensionToStoreBefore = Collections.EMPTY_SET;
    /**
     * True when the extension sits in the last normal pass.
     */
    private boolean extensionToStoreBeforeRunsInLastPass;
    /**
     * For each pass event, the extensions that come after the Persist-following extension in pass
     * order, in its pass or later ones.
     */
    private Map<StackEvent, List<StackExtension>> eventsOfAllExtensionsAfterExtensionStoreBefore = new HashMap<>();

    public ExtensionAndPersist(StackExtension stackExtension, Persist persist) {
      this.stackExtension = stackExtension;
      this.persist = persist;
    }

  }

  /**
   * Adds one EventExtensionStruct for each event of the extension that is in the filter; events
   * outside the filter are ignored.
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

  /**
   * Asks the extension's validator, for this event's type, which MOMS parameters it updates, which
   * resources it stores persistently and which it puts transiently. Null or empty lists become an
   * empty set, and only STACK_MCJ membership is kept as flags.
   */
  private void addExtensionAndEventsWithParametersAndResourcesToMap(Map<StackEvent, List<EventExtensionStruct>> map,
                                                                    ExtensionResources extensionResources,
                                                                    StackEvent stackEvent) {
    List<EventExtensionStruct> eventExtensions = map.get(stackEvent);
    if (eventExtensions == null) {
      eventExtensions = new ArrayList<>();
      map.put(stackEvent, eventExtensions);
    }

    List<String> list = extensionResources.validator.getMomsParametersToUpdate(stackEvent.getEventType());
    Set<String> momsParameterNames = list != null && !list.isEmpty() ? new HashSet<>(list) : Collections.EMPTY_SET;
    list = extensionResources.validator.getResourceNamesOfPersistentStoredResources(stackEvent.getEventType());
    Set<String> persistentResourceNames = list != null && !list.isEmpty() ? new HashSet<>(list) : Collections.EMPTY_SET;
    list = extensionResources.validator.getResourceNamesOfTransientPutResources(stackEvent.getEventType());
    Set<String> transientResourceNames = list != null && !list.isEmpty() ? new HashSet<>(list) : Collections.EMPTY_SET;

    eventExtensions
        .add(new EventExtensionStruct(extensionResources.stackExtension, momsParameterNames, persistentResourceNames, transientResourceNames.contains("STACK_MCJ"), persistentResourceNames.contains("STACK_MCJ")));
  }

  /**
   * Same filter as above, but records only the extension, for maps where what is written does not
   * matter.
   */
  private void addExtensionAndEventsToMap(Map<StackEvent, List<StackExtension>> map,
                                          ExtensionResources extensionResources,
                                          Set<StackEvent> eventFilter) {
    for (StackEvent stackEvent : extensionResources.eventsToCall) {
      if (eventFilter.contains(stackEvent)) {
        addExtensionAndEventToMap(map, extensionResources.stackExtension, stackEvent);
      }
    }
  }

  /**
   * Creates the list for an event on first use; an extension added twice for the same event
   * appears twice.
   */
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

  /**
   * One entry per extension and event in the stack-wide event map, holding what that extension
   * writes at that event.
   */
  public static class EventExtensionStruct {
    private StackExtension stackExtension;
    private Set<String> momsParameterNames;
    private Set<String> persistentResourceNames;
    /**
     * True when STACK_MCJ is among the resources the extension puts transiently at the event.
     */
    private boolean putsResourceStackMCJ;
    /**
     * True when STACK_MCJ is among the resources the extension stores persistently at the event.
     */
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

  /**
   * Fills both maps from one context and, when a Persist exists, fills in extensionAndPersist.
   * eventsOfAllExtensionsOfStack gets each extension under its events allowed for the list it sits
   * in: before-pass, additional-sheet, pass or after-pass. eventsOfAllExtensionsOfLastPass gets
   * last-pass extensions under their pass events, plus each after-pass extension under FINAL_END.
   */
  private void createExtensionEventListsAndExtensionAndPersistData(ExtensionAndPersist extensionAndPersist,
                                                                   StackValidatorExtensionContext stackValidatorExtensionContext,
                                                                   Map<StackEvent, List<StackExtension>> eventsOfAllExtensionsOfLastPass,
                                                                   Map<StackEvent, List<EventExtensionStruct>> eventsOfAllExtensionsOfStack) {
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

    // Pass order matters: the Persist-following extension is found by identity, and only
    // extensions visited after it, in its pass or later passes, land in
    // eventsOfAllExtensionsAfterExtensionStoreBefore.
    for (int i = 0; i < stackValidatorExtensionContext.passes.size(); i++) {
      StackExtensionInterdependencyValidator.Pass pass = stackValidatorExtensionContext.passes.get(i);
      for (ExtensionResources extensionResources : pass.extensions) {
        addExtensionsAndEventsWithParametersAndResourcesToMap(eventsOfAllExtensionsOfStack, extensionResources,
            stackValidatorExtensionContext.getPassEvents());
        // Example: with 3 passes only the extensions of passes.get(2) go into the last-pass map.
        if (i == stackValidatorExtensionContext.passes.size() - 1) {
          addExtensionAndEventsToMap(eventsOfAllExtensionsOfLastPass, extensionResources,
              stackValidatorExtensionContext.getPassEvents());
        }

        // Without a Persist element only the two maps are filled.
        if (extensionAndPersist != null) {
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

      // After-pass extensions are filed under FINAL_END whatever after-pass events they declare.
      addExtensionAndEventToMap(eventsOfAllExtensionsOfLastPass, extensionResources.stackExtension,
          StackEvent.EVENT_TYPE_FINAL_END);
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
      // A null mode ends the check after one error, since all rules below depend on the mode.
      PersistenceConfigurationInternal.PersistenceMode persistenceMode = persistenceConfigurationInternal.getPersistenceMode();
      if (persistenceMode == null)
      {
         invalidConfigurationInfos.add(new InvalidConfigurationInfo(
            MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), //$NON-NLS-1$
            InvalidConfigurationInfo.Severity.ERROR,
            Messages.getString("StackValidator.PersistenceConfig.modeNotSetOrInvalid"), //$NON-NLS-1$
            nodeResolver.resolveNode(stack.getPersistenceConfiguration(), "mode"))); //$NON-NLS-1$
         return;
      }

      // Context of the last stack validator extension
      StackValidatorExtensionContext stackValidatorExtensionContext = stackValidatorExtensionContexts.get(
         stackValidatorExtensionContexts.size() - 1);
      // The context read above is the one validateExtensions appended for this stack, so its pass
      // count belongs to this stack.
      int passCount = stackValidatorExtensionContext.passes.size();

      Map<StackEvent, List<StackExtension>> eventsOfAllExtensionsOfLastPass = new HashMap<>();
      Map<StackEvent, List<EventExtensionStruct>> eventsOfAllExtensionsOfStack = new HashMap<>();
      createExtensionEventListsAndExtensionAndPersistData(extensionAndPersist, stackValidatorExtensionContext,
         eventsOfAllExtensionsOfLastPass, eventsOfAllExtensionsOfStack);

      // In each mode except DEFAULT_COMPATIBILITY, storing STACK_MCJ persistently is an error at
      // any event found in the stack-wide map.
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

      // With a Persist element, each of these problems blocks the persist event: compatibility
      // mode, group events not called separately, the following extension not found in a normal
      // pass or being the status setter, and extensions with unknown events. All are reported; the
      // flag only records that one occurred.
      if (extensionAndPersist != null)
      {
         boolean noPersistEventErrors = true;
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
            // The class name is compared as a string with the status setter extension's fully
            // qualified name.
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
         // Only an error-free Persist setup gives the context a persist event; createPersistEvent
         // may still return empty, which is set as is.
         if (noPersistEventErrors)
         {
            Optional<PersistEvent> persistEvent = createPersistEvent(persistenceMode, extensionAndPersist);
            stackValidatorExtensionContext.setPersistEvent(persistEvent);
         }
      }

      // For COLLECTION, GROUP and STACK at least one of storing data created before an error or
      // setting error status for all documents at continuation must be enabled.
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

      // Each mode now gets its own parallelism rule and event check. DOCUMENT, COLLECTION, STACK
      // and GROUP use checkPeristenceModeConsistencySet with a start and end event; PERFORMANCE,
      // DEFAULT and DEFAULT_COMPATIBILITY use checkPeristenceModeDefaultAndDocCount; the two
      // no-persisting modes have their own checks.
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
            checkPeristenceModeConsistencySet(stack, extensionAndPersist, stackValidatorExtensionContext, eventsOfAllExtensionsOfLastPass,
               eventsOfAllExtensionsOfStack, StackEvent.EVENT_TYPE_DOCUMENT, StackEvent.EVENT_TYPE_DOCUMENT);
            break;
         // COLLECTION rejects parallel collection processing with any pass count and uses the
         // collection start and end events as its span.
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
         // STACK rejects any maxParallelStacks above 1, whether or not collections run in
         // parallel.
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
         // GROUP needs the named group to exist on the stack. With one pass, parallel collections
         // are allowed only when group.isProcessInOnePstack() is true; with more passes they are
         // rejected outright, and a pass count of 0 skips both. The span is the group's type 7 and
         // type 8 events.
         case GROUP:
            String groupName = persistenceConfigurationInternal.getGroupName();
            if (groupName != null && !groupName.isEmpty())
            {
               GroupingExtensionConfiguration group = stack.getGroupByName(groupName);
               if (group != null)
               {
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
            // Independent of the checks above, GROUP needs group events called separately; this is
            // reported even when the group name is missing.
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
         // PERFORMANCE needs maxBulkSize of at least 1; null or 0 is an error. A positive document
         // limit below the bulk size is also an error, e.g. limit 100 with bulk size 500; limit 0
         // passes.
         case PERFORMANCE:
            if (     persistenceConfigurationInternal.getMaxBulkSize() != null
                  && persistenceConfigurationInternal.getMaxBulkSize() >= 1)
            {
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
            checkPeristenceModeDefaultAndDocCount(stack, extensionAndPersist, persistenceMode,
               stackValidatorExtensionContext, passCount, eventsOfAllExtensionsOfLastPass, eventsOfAllExtensionsOfStack);
            break;
         // The two default modes share the PERFORMANCE event rules, without the bulk size check.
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
         default:
            break;
      }
   }

   /**
    * Keeps only the events of the Persist-following extension with type 2, 8, 5 or 1, the fixed
    * types createPersistEvent assigns to the DOCUMENT, GROUP, COLLECTION and STACK modes; list
    * order follows the event set's iteration order.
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
    /**
     * Fully qualified class name compared with extensions' class names to find the status setter
     * extension.
     */
    private static final String STATUS_SETTER_EXTENSION = "de.dorrevia.moms.server.stack.extension.extensions.StatusSetterExtension";

    /**
     * Derives the event at which data is stored before the Persist-following extension runs.
     * Returns empty when that extension has no candidate event or the mode has no mapping.
     * DOCUMENT, COLLECTION, GROUP and STACK use a fixed type; PERFORMANCE and DEFAULT take the
     * single candidate's type, or, with several, the type named by the Persist's event attribute.
     */
    private Optional<PersistEvent> createPersistEvent(final PersistenceConfigurationInternal.PersistenceMode persistenceMode, final ExtensionAndPersist extensionAndPersist)
    {
        final List<StackEvent> extensionEvents = getEventCandidatesToStoreBeforeExtension(extensionAndPersist);
        if (extensionEvents.isEmpty())
            return Optional.empty();

        final boolean multipleExtensionEvents = extensionEvents.size() > 1;
        final Integer eventType;
        switch (persistenceMode)
        {
            case DOCUMENT:
                eventType = 2;
                break;
            case COLLECTION:
                eventType = 5;
                break;
            case PERFORMANCE:
            case DEFAULT:
                // Example: candidates of types 2 and 5 in DEFAULT mode let the Persist's event
                // attribute decide, converted by StackEventExtension.types.getT.
                eventType = multipleExtensionEvents ? StackEventExtension.types.getT(extensionAndPersist.persist.getEvent())
                        : extensionEvents.get(0).getEventType();
                break;
            case GROUP:
                eventType = 8;
                break;
            case STACK:
                eventType = 1;
                break;
            default:
                eventType = null;
                break;
        }
        final Integer persistEvent = eventType;
        if (persistEvent == null)
            return Optional.empty();

        // only group end events need a group name
        if (persistEvent.intValue() != 8)
            return Optional.of(new PersistEvent(extensionAndPersist.stackExtension, persistEvent, Optional.empty()));

        // Type 8 needs a group name: PERFORMANCE and DEFAULT take it from the Persist element when
        // there are several candidates, else from the single candidate; GROUP takes the first
        // candidate that is a group event. Without a name no persist event is produced.
        final String groupNameCandidate;
        switch (persistenceMode)
        {
            case PERFORMANCE:
            case DEFAULT:
                groupNameCandidate = multipleExtensionEvents ? extensionAndPersist.persist.getGroupName() : extensionEvents.get(0).getGroupName();
                break;
            case GROUP:
                groupNameCandidate = extensionEvents.stream().filter(StackEvent::isGroupEvent).map(StackEvent::getGroupName).findFirst().orElse(null);
                break;
            default:
                groupNameCandidate = null;
                break;
        }

        final String groupName = groupNameCandidate;
        return groupName == null ? Optional.empty() : Optional.of(new PersistEvent(extensionAndPersist.stackExtension, persistEvent, Optional.of(groupName)));
    }

    /**
     * Rules for NO_PERSISTING_COMPATIBILITY: no Persist element, no extension storing resources
     * persistently at any event, no MOMS parameter updates at the before-document-select event,
     * and no status setter extension anywhere. STACK_MCJ puts and parameter updates at other
     * events are not looked at here.
     */
    private void checkPersistenceModeNoPersistingCompatibility(final Stack stack, final ExtensionAndPersist extensionAndPersist, final Map<StackEvent, List<EventExtensionStruct>> eventsOfAllExtensionsOfStack)
    {
        if (extensionAndPersist != null)
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionAndPersist.stackExtension.getName(), stack.getName()), InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("StackValidator.PersistenceConfig.storeDataNotAllowedIfStackIsNotAllowedToStore"), nodeResolver.resolveNode(extensionAndPersist.persist, null)
            ));

        // Only one status setter is remembered, so at most one such error is reported however
        // often it is configured.
        StackExtension statusSetterExtension = null;
        for (final Map.Entry<StackEvent, List<EventExtensionStruct>> entry : eventsOfAllExtensionsOfStack.entrySet())
        {
            final StackEvent stackEvent = entry.getKey();
            for (final EventExtensionStruct eventExtensionStruct : entry.getValue())
            {
                if (eventExtensionStruct.persistentResourceNames.size() > 0)
                {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), eventExtensionStruct.stackExtension.getName(), stack.getName()),
                            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.storeResourcesNotAllowedIfStackIsNotAllowedToStore"),
                            eventExtensionStruct.stackExtension.getName(), eventExtensionStruct.persistentResourceNames, stackEvent),
                                                                  nodeResolver.resolveNode(eventExtensionStruct.stackExtension, null)
                    ));
                }
                if (stackEvent.equals(StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT) && eventExtensionStruct.momsParameterNames.size() > 0)
                {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), eventExtensionStruct.stackExtension.getName(), stack.getName()),
                            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.setMomsParametersNotAllowedIfStackIsNotAllowedToStore"),
                            eventExtensionStruct.stackExtension.getName(), eventExtensionStruct.momsParameterNames, stackEvent),
                                                                  nodeResolver.resolveNode(eventExtensionStruct.stackExtension, null)
                    ));
                }
                if (STATUS_SETTER_EXTENSION.equals(eventExtensionStruct.stackExtension.getClassName()))
                    statusSetterExtension = eventExtensionStruct.stackExtension;
            }
        }

        if (statusSetterExtension != null)
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), statusSetterExtension.getName(), stack.getName()),
                                                                       InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                    Messages.getString("StackValidator.PersistenceConfig.statusSetterExtensionNotAllowedIfStackIsNotAllowedToStore"), statusSetterExtension.getName()),
                                                                       nodeResolver.resolveNode(statusSetterExtension, null)
            ));
    }

    /**
     * Rules for NO_PERSISTING: the same Persist, stored-resource and status-setter rules as the
     * compatibility variant, plus no MOMS parameter updates and no STACK_MCJ puts at
     * before-document-select, additional-sheet calculation and final end.
     */
    private void checkPersistenceModeNoPersisting(final Stack stack, final ExtensionAndPersist extensionAndPersist, final Map<StackEvent, List<EventExtensionStruct>> eventsOfAllExtensionsOfStack)
    {
        if (extensionAndPersist != null)
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionAndPersist.stackExtension.getName(), stack.getName()), InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("StackValidator.PersistenceConfig.storeDataNotAllowedIfStackIsNotAllowedToStore"), nodeResolver.resolveNode(extensionAndPersist.persist, null)
            ));

        StackExtension statusSetterExtension = null;
        for (final Map.Entry<StackEvent, List<EventExtensionStruct>> entry : eventsOfAllExtensionsOfStack.entrySet())
        {
            final StackEvent stackEvent = entry.getKey();
            for (final EventExtensionStruct eventExtensionStruct : entry.getValue())
            {
                if (eventExtensionStruct.persistentResourceNames.size() > 0)
                {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), eventExtensionStruct.stackExtension.getName(), stack.getName()),
                            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.storeResourcesNotAllowedIfStackIsNotAllowedToStore"),
                            eventExtensionStruct.stackExtension.getName(), eventExtensionStruct.persistentResourceNames, stackEvent),
                                                                  nodeResolver.resolveNode(eventExtensionStruct.stackExtension, null)
                    ));
                }
                if (STATUS_SETTER_EXTENSION.equals(eventExtensionStruct.stackExtension.getClassName()))
                    statusSetterExtension = eventExtensionStruct.stackExtension;
            }
        }

        if (statusSetterExtension != null)
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), statusSetterExtension.getName(), stack.getName()),
                                                                       InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                    Messages.getString("StackValidator.PersistenceConfig.statusSetterExtensionNotAllowedIfStackIsNotAllowedToStore"), statusSetterExtension.getName()),
                                                                       nodeResolver.resolveNode(statusSetterExtension, null)
            ));

        // events outside a processing pass, where no moms parameters or stack resources may be set
        final StackEvent[] eventsToCheck = {
                StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT,
                StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS,
                StackEvent.EVENT_TYPE_FINAL_END
        };

        // Each of the three events is looked up in the stack-wide map; an event at which no
        // extension is called is skipped.
        for (final StackEvent stackEvent : eventsToCheck)
        {
            final List<EventExtensionStruct> eventExtensions = eventsOfAllExtensionsOfStack.get(stackEvent);
            if (eventExtensions != null)
                for (final EventExtensionStruct eventExtension : eventExtensions)
                {
                    if (eventExtension.momsParameterNames != null && eventExtension.momsParameterNames.size() > 0)
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), eventExtension.stackExtension.getName(),
                                                                                                        stack.getName()),
                                                                                   InvalidConfigurationInfo.Severity.ERROR,
                                                                                   MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionStoresMomsParametersOutsidePass"), eventExtension.stackExtension.getName(),
                                                                                                        eventExtension.momsParameterNames, stackEvent),
                                                                                   nodeResolver.resolveNode(eventExtension.stackExtension, null)
                        ));

                    if (eventExtension.putsResourceStackMCJ)
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), eventExtension.stackExtension.getName(),
                                                                                                        stack.getName()),
                                                                                   InvalidConfigurationInfo.Severity.ERROR,
                                                                                   MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionPutsResourceOutsidePass"), eventExtension.stackExtension.getName(), "STACK_MCJ",
                                                                                                        stackEvent),
                                                                                   nodeResolver.resolveNode(eventExtension.stackExtension, null)
                        ));
                }
        }
    }

	/**
	 * In persistenceModeDefault and persistenceModePerformance if an extension exists which is called before
	 * the data is stored the extensions that need this data must be called at the event where the extension stores the data
	 *
	 * - DEFAULT and PERFORMANCE mode
	 *   If msgr or msgrd is called  before the data is stored all extensions later at this event must not access (write and read) this data.
	 *
	 * - DEFAULT, PERFORMANCE and DOC_COUNT mode
	 *   If an extension wants to store parameters or resources then this must be done in last pass
	 *   If an extension is called before the data is stored then all extensions called later at this event must not access (write and read) this data.
	 *
	 * @param stack Current stack
	 * @param extensionAndPersist Data of event and extension stored in a list
	 * @param persistenceMode Currently stored persistence mode for stack.
	 * @param passCount Pass count of stack
	 */
	private void checkPeristenceModeDefaultAndDocCount(Stack stack, ExtensionAndPersist extensionAndPersist, PersistenceConfigurationInternal.PersistenceMode persistenceMode, StackValidatorGroupManager stackValidatorGroupManager, int passCount, Map<StackEvent, List<StackExtension>> eventsOfAllExtensionsOfLastPass, Map<StackEvent, List<EventExtensionStruct>> eventsOfAllExtensionsOfStack) {
		// Applies only when the Persist-following extension was found in a normal pass. First the
		// storing event is pinned down: no candidate type is an error, exactly one is taken as is,
		// and several need the Persist's event attribute.
		if (extensionAndPersist != null && extensionAndPersist.extensionToStoreBeforeExists) {
			List<StackEvent> eventCandidatesToStoreBeforeExtension = getEventCandidatesToStoreBeforeExtension(extensionAndPersist);

			StackEvent stackEvent = null;
			if (eventCandidatesToStoreBeforeExtension.size() < 1) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionAndPersist.stackExtension.getName(), stack.getName()),
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionToCallBeforeStoringIsNotCalledAtOneOfRequiredEvents"), extensionAndPersist.stackExtension.getName()),
						nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
			} else if (eventCandidatesToStoreBeforeExtension.size() > 1) {
				// With several candidates the configured event must parse, must have a group name
				// when it is type 8, and must be one of the candidates; otherwise stackEvent stays
				// null and the event checks further down are skipped.
				String event = extensionAndPersist.persist.getEvent();
				if (event == null) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("StackValidator.PersistenceConfig.Persist.eventNotConfigured"),
							nodeResolver.resolveNode(extensionAndPersist.persist, "event")));
				} else {
					try {
						// types.getT throws IllegalArgumentException for text it does not know;
						// the catch below reports that as an invalid event.
						int _event = StackEventExtension.types.getT(event);

						if (_event == 8 && extensionAndPersist.persist.getGroupName() == null) {
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(
									MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
									InvalidConfigurationInfo.Severity.ERROR,
									Messages.getString("StackValidator.PersistenceConfig.extensionToCallBeforeStoringGroupNameNotSet"),
									nodeResolver.resolveNode(extensionAndPersist.persist, "groupName")));
						} else {

							StackEvent _stackEvent = StackEvent.getEventFactory().createEvent(_event, extensionAndPersist.persist.getGroupName());
							// A null from the event factory leaves stackEvent null without a
							// message.
							if (_stackEvent != null) {
								if (!eventCandidatesToStoreBeforeExtension.contains(_stackEvent)) {
									invalidConfigurationInfos.add(new InvalidConfigurationInfo(
											MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionAndPersist.stackExtension.getName(), stack.getName()),
											InvalidConfigurationInfo.Severity.ERROR,
											MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionToCallBeforeStoringIsNotCalledAtConfiguredEvent"), extensionAndPersist.stackExtension.getName(), _stackEvent),
											nodeResolver.resolveNode(extensionAndPersist.persist, "event")));
								} else {
									stackEvent = _stackEvent;
								}
							}
						}
					} catch (IllegalArgumentException e) {
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(
								MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
								InvalidConfigurationInfo.Severity.ERROR,
								MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.Persist.invalidEvent"), event),
								nodeResolver.resolveNode(extensionAndPersist.persist, "event")));
					}
				}
			} else {
				stackEvent = eventCandidatesToStoreBeforeExtension.get(0);
			}

			// In PERFORMANCE mode a type 2 storing event needs at least two passes; one pass with
			// a type 2 event is an error, two passes are fine.
			if (persistenceMode == PersistenceConfigurationInternal.PersistenceMode.PERFORMANCE && stackEvent != null) {
				// Only valid if not document event or it's a document event and at least 2 passes exists
				int eventType = stackEvent.getEventType();
				if (eventType == 2 && passCount == 1) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionAndPersist.stackExtension.getName(), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionToCallBeforeStoringDocCountEventDocumentNotSupportedForSinglePass"), extensionAndPersist.stackExtension.getName()),
							nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
				}
			}
			// The extension must be in the last pass; only then are the per-event checks below
			// run.
			if (!extensionAndPersist.extensionToStoreBeforeRunsInLastPass) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionAndPersist.stackExtension.getName(), stack.getName()),
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionToCallBeforeStoringDoesNotRunInLastPass"), extensionAndPersist.stackExtension.getName()),
						nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
			} else if (stackEvent != null) {
				// No later extension may run at the storing event itself; the message points at
				// the first such extension.
				if (extensionAndPersist.eventsOfAllExtensionsAfterExtensionStoreBefore.containsKey(stackEvent)) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionAndPersist.stackExtension.getName(), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionToCallBeforeStoringSomeExtensionIsCalledAtSameEvent"), extensionAndPersist.stackExtension.getName(), stackEvent),
							nodeResolver.resolveNode(extensionAndPersist.eventsOfAllExtensionsAfterExtensionStoreBefore.get(stackEvent).get(0), null)));  // Click to first extension
				}

				// No last-pass extension may run at an event the manager orders after the storing
				// event; which one is named depends on set iteration order.
				StackExtension someExtensionCalledAfterExtensionToStoreBefore = getSomeExtensionsCalledAfterEvent(stackEvent, eventsOfAllExtensionsOfLastPass, stackValidatorGroupManager);
				if (someExtensionCalledAfterExtensionToStoreBefore != null) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionAndPersist.stackExtension.getName(), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionToCallBeforeStoringSomeExtensionIsCalledAtSuperEvent"), extensionAndPersist.stackExtension.getName()),
							nodeResolver.resolveNode(someExtensionCalledAfterExtensionToStoreBefore, null)));
				}

				// Check if stack extension stores some data until event where extension stores data
				List<String> list = extensionAndPersist.validator.getMomsParametersToUpdate(stackEvent.getEventType());
				// The extension itself may not update MOMS parameters, store resources
				// persistently, or put STACK_MCJ at the storing event's type.
				if (list != null && list.size() > 0) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionAndPersist.stackExtension.getName(), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionToCallBeforeStoringStoresMomsParameters"), extensionAndPersist.stackExtension.getName(), list),
							nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
				}
				list = extensionAndPersist.validator.getResourceNamesOfPersistentStoredResources(stackEvent.getEventType());
				if (list != null && list.size() > 0) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionAndPersist.stackExtension.getName(), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionToCallBeforeStoringStoresResources"), extensionAndPersist.stackExtension.getName(), list),
							nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
				}

				list = extensionAndPersist.validator.getResourceNamesOfTransientPutResources(stackEvent.getEventType());
				if (list != null && list.contains("STACK_MCJ")) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionAndPersist.stackExtension.getName(), stack.getName()),
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionToCallBeforeStoringPutsResource"), extensionAndPersist.stackExtension.getName(), "STACK_MCJ"),
							nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
				}
			}
		}

		// Whether or not a Persist exists, DEFAULT and PERFORMANCE forbid parameter updates,
		// persistent resources and STACK_MCJ puts at before-document-select, additional-sheet
		// calculation and final end. DEFAULT_COMPATIBILITY, the other mode calling this method,
		// checks persistent resources and parameter updates at before-document-select and
		// persistent resources at final end.
		if (persistenceMode == PersistenceConfigurationInternal.PersistenceMode.DEFAULT || persistenceMode == PersistenceConfigurationInternal.PersistenceMode.PERFORMANCE) {
			// Persistence mode default and performance: storing of parameters and resources outside the pass is not allowed
			StackEvent[] eventsToCheck = new StackEvent[] {
					StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT,
					StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS,
					StackEvent.EVENT_TYPE_FINAL_END
			};

			for (StackEvent stackEvent: eventsToCheck) {
				List<EventExtensionStruct> eventExtensions = eventsOfAllExtensionsOfStack.get(stackEvent);
				if (eventExtensions != null) {
					for (EventExtensionStruct eventExtension: eventExtensions) {
						if (eventExtension.momsParameterNames != null && eventExtension.momsParameterNames.size() > 0) {
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(
									MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), eventExtension.stackExtension.getName(), stack.getName()),
									InvalidConfigurationInfo.Severity.ERROR,
									MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionStoresMomsParametersOutsidePass"), eventExtension.stackExtension.getName(), eventExtension.momsParameterNames, stackEvent),
									nodeResolver.resolveNode(eventExtension.stackExtension, null)));
						}
						if (eventExtension.persistentResourceNames != null && eventExtension.persistentResourceNames.size() > 0) {
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(
									MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), eventExtension.stackExtension.getName(), stack.getName()),
									InvalidConfigurationInfo.Severity.ERROR,
									MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionStoresResourcesOutsidePass"), eventExtension.stackExtension.getName(), eventExtension.persistentResourceNames, stackEvent),
									nodeResolver.resolveNode(eventExtension.stackExtension, null)));
						}
						if (eventExtension.putsResourceStackMCJ) {
							invalidConfigurationInfos.add(new InvalidConfigurationInfo(
									MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), eventExtension.stackExtension.getName(), stack.getName()),
									InvalidConfigurationInfo.Severity.ERROR,
									MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionPutsResourceOutsidePass"), eventExtension.stackExtension.getName(), "STACK_MCJ", stackEvent),
									nodeResolver.resolveNode(eventExtension.stackExtension, null)));
						}
					}
				}
			}
		} else {
			// Analyze extensions called at the before document select event
			List<EventExtensionStruct> eventExtensions = eventsOfAllExtensionsOfStack.get(StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT);
			if (eventExtensions != null) {
				for (EventExtensionStruct eventExtension: eventExtensions) {
					if (eventExtension.persistentResourceNames != null && eventExtension.persistentResourceNames.size() > 0) {
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(
								MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), eventExtension.stackExtension.getName(), stack.getName()),
								InvalidConfigurationInfo.Severity.ERROR,
								MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionStoresResourcesOutsidePass"), eventExtension.stackExtension.getName(), eventExtension.persistentResourceNames, StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT),
								nodeResolver.resolveNode(eventExtension.stackExtension, null)));
					}

					if (eventExtension.momsParameterNames != null && eventExtension.momsParameterNames.size() > 0) {
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(
								MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), eventExtension.stackExtension.getName(), stack.getName()),
								InvalidConfigurationInfo.Severity.ERROR,
								MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionStoresMomsParametersOutsidePass"), eventExtension.stackExtension.getName(), eventExtension.momsParameterNames, StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT),
								nodeResolver.resolveNode(eventExtension.stackExtension, null)));
					}
				}
			}

			// Analyze extensions called at the final end event
			eventExtensions = eventsOfAllExtensionsOfStack.get(StackEvent.EVENT_TYPE_FINAL_END);
			if (eventExtensions != null) {
				for (EventExtensionStruct eventExtension: eventExtensions) {
					if (eventExtension.persistentResourceNames != null && eventExtension.persistentResourceNames.size() > 0) {
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(
								MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), eventExtension.stackExtension.getName(), stack.getName()),
								InvalidConfigurationInfo.Severity.ERROR,
								MessageFormat.format(Messages.getString("StackValidator.PersistenceConfig.extensionStoresResourcesOutsidePass"), eventExtension.stackExtension.getName(), eventExtension.persistentResourceNames, StackEvent.EVENT_TYPE_FINAL_END),
								nodeResolver.resolveNode(eventExtension.stackExtension, null)));
					}
				}
			}

		}
	}

    /**
     * Rules for modes that store at a start and end event pair. The stack must use FIN_STAT. A
     * Persist-following extension must be in the last pass, be the last extension at the end
     * event, write nothing there, have no status setter after the end event in the last pass, and
     * be called at the end event. Nothing may be written before the start or after the end event,
     * nor may the status setter run there.
     */
    private void checkPeristenceModeConsistencySet(Stack stack, ExtensionAndPersist extensionAndPersist,
            StackValidatorGroupManager stackValidatorGroupManager,
            Map<StackEvent, List<StackExtension>> eventsOfAllExtensionsOfLastPass,
            Map<StackEvent, List<EventExtensionStruct>> eventsOfAllExtensionsOfStack, StackEvent startEvent,
            StackEvent endEvent) {
        // Any other value is an error for these modes; the message points at the persistence mode.
        if (stack._getSplitDocStatModAfterStackIR() != Stack.SplitDocStatModAfterStackIR.FIN_STAT) {

            invalidConfigurationInfos.add(
                    new InvalidConfigurationInfo(MessageFormat.format(Messages.getString("StackValidator.stackName"),
                            stack.getName()), InvalidConfigurationInfo.Severity.ERROR,
                            Messages.getString("StackValidator.PersistenceConfig.splitDocStatModAfterStackIRNoSupported"),
                            nodeResolver.resolveNode(stack.getPersistenceConfiguration(), "mode")));
        }

        if (extensionAndPersist != null && extensionAndPersist.extensionToStoreBeforeExists) {
            if (!extensionAndPersist.extensionToStoreBeforeRunsInLastPass) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                extensionAndPersist.stackExtension.getName(), stack.getName()),
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString(
                                "StackValidator.PersistenceConfig.extensionToCallBeforeStoringDoesNotRunInLastPass"),
                                extensionAndPersist.stackExtension.getName()),
                        nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
            } else {
                if (extensionAndPersist.eventsOfAllExtensionsAfterExtensionStoreBefore.containsKey(endEvent)) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                    extensionAndPersist.stackExtension.getName(), stack.getName()),
                            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                                    Messages.getString(
                                            "StackValidator.PersistenceConfig.extensionToCallBeforeStoringSomeExtensionIsCalledAtSameEvent"),
                                    extensionAndPersist.stackExtension.getName(), endEvent),
                            nodeResolver.resolveNode(extensionAndPersist.eventsOfAllExtensionsAfterExtensionStoreBefore
                                    .get(endEvent).get(0), null)));
                }
                List<String> list = extensionAndPersist.validator.getMomsParametersToUpdate(endEvent.getEventType());
                if (list != null && list.size() > 0) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                    extensionAndPersist.stackExtension.getName(), stack.getName()),
                            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                                    Messages.getString(
                                            "StackValidator.PersistenceConfig.extensionToCallBeforeStoringStoresMomsParameters"),
                                    extensionAndPersist.stackExtension.getName(), list),
                            nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
                }

                list = extensionAndPersist.validator.getResourceNamesOfPersistentStoredResources(endEvent.getEventType());
                if (list != null && list.size() > 0) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                    extensionAndPersist.stackExtension.getName(), stack.getName()),
                            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                                    Messages.getString(
                                            "StackValidator.PersistenceConfig.extensionToCallBeforeStoringStoresResources"),
                                    extensionAndPersist.stackExtension.getName(), list),
                            nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
                }

                list = extensionAndPersist.validator.getResourceNamesOfTransientPutResources(endEvent.getEventType());
                if (list != null && list.contains("STACK_MCJ")) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                    extensionAndPersist.stackExtension.getName(), stack.getName()),
                            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                                    Messages.getString(
                                            "StackValidator.PersistenceConfig.extensionToCallBeforeStoringPutsResource"),
                                    extensionAndPersist.stackExtension.getName(), "STACK_MCJ"),
                            nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
                }

                StackExtension statusSetterExtension =
                        getSpecificExtensionCalledAfterEvent("de.dorrevia.moms.server.stack.extension.extensions.StatusSetterExtension",
                                endEvent, eventsOfAllExtensionsOfLastPass, stackValidatorGroupManager);
                if (statusSetterExtension != null) {
                    invalidConfigurationInfos
                            .add(new InvalidConfigurationInfo(
                                    MessageFormat.format(
                                            Messages.getString("StackValidator.stackAndExtensionName"),
                                            statusSetterExtension.getName(), stack.getName()),
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    MessageFormat.format(
                                            Messages.getString(
                                                    "StackValidator.PersistenceConfig.extensionToCallAfterStoringIsNotAllowed"),
                                            statusSetterExtension.getName()),
                                    nodeResolver.resolveNode(statusSetterExtension, null)));
                }
            }

            // Checked whether or not the extension is in the last pass: its declared events must
            // include the end event.
            if (!extensionAndPersist.eventsOfExtensionToStoreBefore.contains(endEvent)) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                extensionAndPersist.stackExtension.getName(), stack.getName()),
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString(
                                "StackValidator.PersistenceConfig.extensionToCallBeforeStoringDoesIsNotCalledAtEvent"),
                                extensionAndPersist.stackExtension.getName(), endEvent),
                        nodeResolver.resolveNode(extensionAndPersist.stackExtension, null)));
            }
        }

        // Each extension that stores information to mom's and is called before the starter of the consistency set
        // is not allowed
        Set<StackEvent> eventsToCheck = new HashSet<>(stackValidatorGroupManager.getEventsBeforeEvent(startEvent));
        // Events come from the manager's list of events before the start event, copied into a
        // HashSet, so messages may appear in any order.
        for (StackEvent stackEvent : eventsToCheck) {
            List<EventExtensionStruct> eventExtensions = eventsOfAllExtensionsOfStack.get(stackEvent);

            if (eventExtensions != null) {
                for (EventExtensionStruct eventExtension : eventExtensions) {
                    if (eventExtension.momsParameterNames != null && eventExtension.momsParameterNames.size() > 0) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                        eventExtension.stackExtension.getName(), stack.getName()),
                                InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                                        Messages.getString(
                                                "StackValidator.PersistenceConfig.extensionToCallBeforeConsistencySetStarterStoresMomsParameters"),
                                        eventExtension.stackExtension.getName(), eventExtension.momsParameterNames,
                                        startEvent, stackEvent),
                                nodeResolver.resolveNode(eventExtension.stackExtension, null)));
                    }
                    if (eventExtension.persistentResourceNames != null && eventExtension.persistentResourceNames.size() > 0) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                        eventExtension.stackExtension.getName(), stack.getName()),
                                InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString(
                                        "StackValidator.PersistenceConfig.extensionToCallBeforeConsistencySetStarterStoresResources"),
                                        eventExtension.stackExtension.getName(), eventExtension.persistentResourceNames,
                                        startEvent, stackEvent),
                                nodeResolver.resolveNode(eventExtension.stackExtension, null)));
                    }
                    if (eventExtension.putsResourceStackMCJ) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                        eventExtension.stackExtension.getName(), stack.getName()),
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(Messages.getString(
                                        "StackValidator.PersistenceConfig.extensionToCallBeforeConsistencySetStarterPutsResource"),
                                        eventExtension.stackExtension.getName(), "STACK_MCJ", startEvent, stackEvent),
                                nodeResolver.resolveNode(eventExtension.stackExtension, null)));
                    }

                }
            }
        }

        // Each extension that stores information to mom's and is called after the end of the consistency set
        // is not allowed
        eventsToCheck = new HashSet<>(stackValidatorGroupManager.getEventsAfterEvent(endEvent));
        // Mirror image for events after the end event; messages name the end event and the
        // offending event.
        for (StackEvent stackEvent : eventsToCheck) {
            List<EventExtensionStruct> eventExtensions = eventsOfAllExtensionsOfStack.get(stackEvent);

            if (eventExtensions != null) {
                for (EventExtensionStruct eventExtension : eventExtensions) {
                    if (eventExtension.momsParameterNames != null && eventExtension.momsParameterNames.size() > 0) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                        eventExtension.stackExtension.getName(), stack.getName()),
                                InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                                        Messages.getString(
                                                "StackValidator.PersistenceConfig.extensionToCallAfterConsistencySetStarterStoresMomsParameters"),
                                        eventExtension.stackExtension.getName(), eventExtension.momsParameterNames,
                                        endEvent, stackEvent),
                                nodeResolver.resolveNode(eventExtension.stackExtension, null)));
                    }
                    if (eventExtension.persistentResourceNames != null && eventExtension.persistentResourceNames.size() > 0) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                        eventExtension.stackExtension.getName(), stack.getName()),
                                InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString(
                                        "StackValidator.PersistenceConfig.extensionToCallAfterConsistencySetStarterStoresResources"),
                                        eventExtension.stackExtension.getName(), eventExtension.persistentResourceNames,
                                        endEvent, stackEvent),
                                nodeResolver.resolveNode(eventExtension.stackExtension, null)));
                    }
                    if (eventExtension.putsResourceStackMCJ) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                        eventExtension.stackExtension.getName(), stack.getName()),
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(Messages.getString(
                                        "StackValidator.PersistenceConfig.extensionToCallAfterConsistencySetStarterPutsResource"),
                                        eventExtension.stackExtension.getName(), "STACK_MCJ", endEvent, stackEvent),
                                nodeResolver.resolveNode(eventExtension.stackExtension, null)));
                    }

                }
            }
        }

        // The StatusSetterExtension is not allowed to be called before the consistency set started
        StackExtension statusSetterExtension =
                getSpecificExtensionCalledBeforeEvent2("de.dorrevia.moms.server.stack.extension.extensions.StatusSetterExtension",
                        startEvent, eventsOfAllExtensionsOfStack, stackValidatorGroupManager);
        if (statusSetterExtension != null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                            statusSetterExtension.getName(), stack.getName()),
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString(
                            "StackValidator.PersistenceConfig.extensionToCallBeforeConsistencySetStartedNotAllowed"),
                            statusSetterExtension.getName(), startEvent),
                    nodeResolver.resolveNode(statusSetterExtension, null)));
        }

        // The StatusSetterExtension is not allowed to be called after the consistency set is stored
        statusSetterExtension =
                getSpecificExtensionCalledAfterEvent2("de.dorrevia.moms.server.stack.extension.extensions.StatusSetterExtension",
                        endEvent, eventsOfAllExtensionsOfStack, stackValidatorGroupManager);
        if (statusSetterExtension != null) {
            invalidConfigurationInfos
                    .add(new InvalidConfigurationInfo(
                            MessageFormat.format(
                                    Messages.getString("StackValidator.stackAndExtensionName"),
                                    statusSetterExtension.getName(), stack.getName()),
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(
                                    Messages.getString(
                                            "StackValidator.PersistenceConfig.extensionToCallAfterConsistencySetStoredIsNotAllowed"),
                                    statusSetterExtension.getName()),
                            nodeResolver.resolveNode(statusSetterExtension, null)));
        }
    }

    /**
     * Returns the first listed extension at an event the manager orders after the given one, or
     * null. Events are visited in HashSet order, so with several matches which extension comes
     * back is not fixed.
     */
    public static StackExtension getSomeExtensionsCalledAfterEvent(StackEvent event,
            Map<StackEvent, List<StackExtension>> allExtensionEvents,
            StackValidatorGroupManager stackValidatorGroupManager) {
        Set<StackEvent> eventsToCheck = new HashSet<>(stackValidatorGroupManager.getEventsAfterEvent(event));
        for (StackEvent eventToCheck : eventsToCheck) {
            if (allExtensionEvents.containsKey(eventToCheck)) {
                return allExtensionEvents.get(eventToCheck).get(0);
            }
        }
        return null;
    }

    /**
     * Like the method above, but returns only an extension whose class name equals the given one
     * exactly, searching the StackExtension map.
     */
    public static StackExtension getSpecificExtensionCalledAfterEvent(String extensionClassName, StackEvent event,
            Map<StackEvent, List<StackExtension>> allExtensionEvents,
            StackValidatorGroupManager stackValidatorGroupManager) {
        Set<StackEvent> eventsToCheck = new HashSet<>(stackValidatorGroupManager.getEventsAfterEvent(event));
        for (StackEvent eventToCheck : eventsToCheck) {
            if (allExtensionEvents.containsKey(eventToCheck)) {
                for (StackExtension stackExtension : allExtensionEvents.get(eventToCheck)) {
                    if (stackExtension.getClassName().equals(extensionClassName)) {
                        return stackExtension;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same after-event search over the stack-wide EventExtensionStruct map, returning the matching
     * struct's extension.
     */
    public static StackExtension getSpecificExtensionCalledAfterEvent2(String extensionClassName, StackEvent event,
            Map<StackEvent, List<EventExtensionStruct>> allExtensionEvents,
            StackValidatorGroupManager stackValidatorGroupManager) {
        Set<StackEvent> eventsToCheck = new HashSet<>(stackValidatorGroupManager.getEventsAfterEvent(event));
        for (StackEvent eventToCheck : eventsToCheck) {
            if (allExtensionEvents.containsKey(eventToCheck)) {
                for (EventExtensionStruct eventExtensionStruct : allExtensionEvents.get(eventToCheck)) {
                    if (eventExtensionStruct.stackExtension.getClassName().equals(extensionClassName)) {
                        return eventExtensionStruct.stackExtension;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches events the manager orders before the given event in the StackExtension map.
     */
    public static StackExtension getSpecificExtensionCalledBeforeEvent(String extensionClassName, StackEvent event,
            Map<StackEvent, List<StackExtension>> allExtensionEvents,
            StackValidatorGroupManager stackValidatorGroupManager) {
        Set<StackEvent> eventsToCheck = new HashSet<>(stackValidatorGroupManager.getEventsBeforeEvent(event));
        for (StackEvent eventToCheck : eventsToCheck) {
            if (allExtensionEvents.containsKey(eventToCheck)) {
                for (StackExtension stackExtension : allExtensionEvents.get(eventToCheck)) {
                    if (stackExtension.getClassName().equals(extensionClassName)) {
                        return stackExtension;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Before-event search over the stack-wide EventExtensionStruct map; used to find a status
     * setter before a span starts.
     */
    public static StackExtension getSpecificExtensionCalledBeforeEvent2(String extensionClassName, StackEvent event,
            Map<StackEvent, List<EventExtensionStruct>> allExtensionEvents,
            StackValidatorGroupManager stackValidatorGroupManager) {
        Set<StackEvent> eventsToCheck = new HashSet<>(stackValidatorGroupManager.getEventsBeforeEvent(event));
        for (StackEvent eventToCheck : eventsToCheck) {
            if (allExtensionEvents.containsKey(eventToCheck)) {
                for (EventExtensionStruct eventExtensionStruct : allExtensionEvents.get(eventToCheck)) {
                    if (eventExtensionStruct.stackExtension.getClassName().equals(extensionClassName)) {
                        return eventExtensionStruct.stackExtension;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Validates a non reprint stack
     *
     * @param stack Stack to be validated
     * @return List of Validators which were created for the extensions in the stack
     * @throws IllegalArgumentException If a reprint stack was passed
     */
    public List<StackExtensionConfigurationValidator> validateNonReprintStack(Stack stack) throws IllegalArgumentException
    {
        // Reprint stacks are refused here, as the exception text says, because their original
        // stack's resources would be unknown.
        if (stack.isReprintStack())
            throw new IllegalArgumentException(
                    "Validating reprint stack is not supported by this method because resources of the original stack are unknown.");

        // The cast selects the Configuration overload for the null argument; with a null
        // configuration no original stack is looked up.
        return this.validateStackOrReprintStack(stack, (Configuration)null);
    }

    /**
     * Validates a stack or a reprint stack
     *
     * @param stack         Stack or reprint stack to be validated
     * @param configuration Configuration used to find the original stack of a reprint stack, may be null
     * @return List of Validators which were created for the extensions in the stack
     */
    public List<StackExtensionConfigurationValidator> validateStackOrReprintStack(Stack stack, Configuration configuration)
    {
        Stack reprintStackOriginalStack = null;
        // Only a reprint stack with a configuration gets its original stack looked up; otherwise
        // null is passed on and only the stack itself is checked.
        if (stack.isReprintStack() && configuration != null)
        {
            reprintStackOriginalStack = this.findFirstOriginalStackForReprintStack(stack.getName(), configuration);
        }

        return this.validateStackOrReprintStack(stack, reprintStackOriginalStack);
    }

    /**
     * Validates a stack or a reprint stack
     *
     * @param stack                  Stack or reprint stack to be validated
     * @param reprintOriginalStack original stack for reprint stack, validated first if not null
     * @return List of Validators which were created for the extensions in the stack
     */
    public List<StackExtensionConfigurationValidator> validateStackOrReprintStack(Stack stack, Stack reprintOriginalStack)
    {
        // The original stack is validated first as a non-reprint stack, so its messages and
        // context come before those of the reprint stack.
        if (stack.isReprintStack() && reprintOriginalStack != null)
        {
            this.validateNonReprintStack(reprintOriginalStack);
        }

        List<StackExtensionConfigurationValidator> validators = this._validateStack(stack);

        // Contexts accumulate over calls; the first one whose stack has this name is used and the
        // loop stops there.
        for(StackValidatorExtensionContext stackValidatorExtensionContext : this.stackValidatorExtensionContexts)
        {
            if(stackValidatorExtensionContext.stack.getName().equals(stack.getName()))
            {
                this.validateExtensionInterdependencies(stackValidatorExtensionContext);
                break;
            }
        }

        return validators;
    }

    /**
     * Returns the first non-reprint stack, in configuration order, that lists the given name among
     * its reprint stack names, or null. Names are matched case sensitively.
     */
    private Stack findFirstOriginalStackForReprintStack(String name, Configuration configuration)
    {
        for(Stack stack : configuration.getStacks())
        {
            // Find original stack for a reprint stack
            if (!stack.isReprintStack() && stack.getReprintStackNames() != null && stack.getReprintStackNames().size() >= 1)
            {
                for (ReprintStackName reprintStackName : stack.getReprintStackNames())
                {
                    if (name.equals(reprintStackName.getName()))
                    {
                        return stack;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Each sort parameter must name a known document parameter that is indexed; an unknown name
     * and an unindexed parameter get different errors pointing at the sort parameter's name.
     */
    private void checkSortParameters(Stack stack)
    {
        if (stack.getSortParameters() == null)
        {
            return;
        }

        for (SortParameter sortParameter : stack.getSortParameters())
        {
            Parameter parameter = this.parameterValidator.getParameter(sortParameter.getName());
            if (parameter == null)
            {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
                        Severity.ERROR, Messages.getString("StackValidator.invalidSortParameterName"),
                        nodeResolver.resolveNode(sortParameter, "name")));
            } else if (!parameter.getIndexed())
            {
                this.invalidConfigurationInfos.add(
                        new InvalidConfigurationInfo(
                                MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
                                Severity.ERROR,
                                MessageFormat.format(Messages.getString("StackValidator.sortParameterNotIndexed"),
                                                     parameter.getName()),
                                nodeResolver.resolveNode(sortParameter, "name")));
            }
        }
    }

    /**
     * Compares names in one list case-insensitively through upper case: Daily and DAILY collide
     * and the message shows DAILY. Names longer than 40 after upper-casing are errors and not
     * added to the set, so two equal long names give two length errors but no duplicate error.
     * Null or empty names are errors.
     */
    private void checkUniqueStackNames(List<? extends StackBase> stacks)
    {
        Set<String> names = new HashSet<>();
        for (StackBase stack : stacks)
        {
            String name = (stack.getName() == null) ? null : stack.getName().toUpperCase();
            if (name != null && !name.equals(""))
            {
                if (name.length() <= STACK_NAME_MAX_LENGTH)
                {
                    if (names.contains(name))
                    {
                        // Points at both the duplicate and the first stack found by upper-case
                        // name among the configuration's regular stacks.
                        this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                null,
                                Severity.ERROR,
                                MessageFormat.format(Messages.getString("StackValidator.duplicateStackName"), name),
                                Arrays.asList(nodeResolver.resolveNode(stack, "name"),
                                              nodeResolver.resolveNode(this.getStackByName(name), "name"))
                        ));
                    }
                    else
                    {
                        names.add(name);
                    }
                }
                else
                {
                    this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            null,
                            Severity.ERROR,
                            MessageFormat.format(Messages.getString("StackValidator.stackNameExceedsMaxLength"), name,
                                                 STACK_NAME_MAX_LENGTH),
                            Arrays.asList(nodeResolver.resolveNode(stack, "name"))
                    ));
                }
            }
            else
            {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        null,
                        Severity.ERROR,
                        Messages.getString("StackValidator.emptyStackName"),
                        nodeResolver.resolveNode(stack, "name")
                ));
            }
        }
    }

    /**
     * Gets a stack by its upper case name
     *
     * @param name name of the stack to find
     * @return stack, or null if not found
     */

    private Stack getStackByName(String name)
    {
        // Compares each upper-cased stack name with the already upper-cased argument and returns
        // the first match.
        for (Stack stack : this.configuration.getStacks())
        {
            if (stack.getName().toUpperCase().equals(name))
            {
                return stack;
            }
        }
        return null;
    }

    /**
     * Builds this stack's extension context and appends it to the inherited list, resolves
     * extensions through extension packs, creates and runs their configuration validators while
     * assigning passes, records the extension order, adds the pass summary info, runs
     * per-extension parameter and resource checks, checks collect-file parameters, locates the
     * Persist element and validates resource scopes. Returns the Persist data or null.
     */
    private ExtensionAndPersist validateExtensions(Stack stack, List<StackExtensionConfigurationValidator> validators,
                                                   PersistenceConfigurationInternal persistenceConfigurationInternal,
                                                   Map<String, ExistingResourceAndScope> existingResourcesAndScopes)
    {
        StackValidatorExtensionContext stackValidatorExtensionContext = new StackValidatorExtensionContext(stack, nodeResolver, invalidConfigurationInfos);
        stackValidatorExtensionContexts.add(stackValidatorExtensionContext);

        List<StackExtension> stackExtensions = this.getStackExtensionsFromConfiguration(stack);
        List<ExtensionAndValidator> extensionAndValidators = this.createValidatorsAndAssignToPasses(stack, validators, stackValidatorExtensionContext, stackExtensions);
        this.setStackExtensionSequenceList(extensionAndValidators, stackValidatorExtensionContext);

        this.createPassInfos(stack, stackValidatorExtensionContext);

        for (ExtensionAndValidator extensionAndValidator : extensionAndValidators)
        {
            this.checkExtensionsMomsParametersToSelect(extensionAndValidator, stack.getName());
            this.checkExtensionsMomsParametersToUpdate(extensionAndValidator, stack, persistenceConfigurationInternal);
            this.checkExtensionsStackRunParametersToUpdate(extensionAndValidator, stack.getName());
            this.checkExtensionsGroupingSortParameters(extensionAndValidator, stack);
            this.checkExtensionPersistResources(extensionAndValidator, stack, persistenceConfigurationInternal);
        }

        this.checkExtensionsCollectFileParametersToUpdate(extensionAndValidators, stack.getName());

        ExtensionAndPersist extensionAndPersist = this.checkAndGetExtensionAndPersist(stackExtensions, stack);
        if (null != extensionAndPersist)
        {
            // Only computed when a Persist exists, since only the persistence check reads it.
            extensionAndPersist.extensionsWithUnknownEvents = this.getExtensionsWithUnknownEvents(stackExtensions, extensionAndValidators, validators);
        }

        // The scope validator is kept in an inherited field; the existing resources may be null
        // and are wrapped in an Optional.
        this.resourceScopeValidator = new ResourceScopeValidator(invalidConfigurationInfos, stackValidatorExtensionContext,
                                                                              nodeResolver, extensionAndValidators, Optional.ofNullable(existingResourcesAndScopes));
        this.resourceScopeValidator.validate();

        return extensionAndPersist;
    }

    /**
     * The validators list runs in parallel with the stackExtensions that are neither NewPass nor
     * Persist. A null validator marks the matching extension. Extensions whose eventsToCall is
     * empty are added after those.
     */
    private List<StackExtension> getExtensionsWithUnknownEvents(List<StackExtension> stackExtensions,
                                                                List<ExtensionAndValidator> extensionAndValidators,
                                                                List<StackExtensionConfigurationValidator> validators)
    {
        List<StackExtension> extensionsWithUnknownEvents = new ArrayList<>();

        // validatorIndex advances only for extensions that got an entry in validators, keeping
        // both lists in step.
        int validatorIndex = 0;
        for (StackExtension stackExtension : stackExtensions)
        {
            if (stackExtension instanceof NewPass || stackExtension instanceof Persist)
            {
                continue;
            }
            if (null == validators.get(validatorIndex))
            {
                extensionsWithUnknownEvents.add(stackExtension);
            }
            validatorIndex++;
        }

        for (ExtensionAndValidator extensionAndValidator : extensionAndValidators)
        {
            // Extensions with an empty event array were added to extensionAndValidators but never
            // placed in any pass list.
            if (extensionAndValidator.eventsToCall.length == 0)
            {
                extensionsWithUnknownEvents.add(extensionAndValidator.stackExtension);
            }
        }

        return extensionsWithUnknownEvents;
    }

    /**
     * Finds the Persist element and the first ordinary extension after it. [A, Persist, B, C]
     * gives (B, Persist); [A, Persist] reports that nothing follows and returns null; a second
     * Persist is reported and returns null at once. A Persist right before a NewPass is reported
     * but the search goes on, so [Persist, NewPass, B] returns (B, Persist) with one error.
     */
    private ExtensionAndPersist checkAndGetExtensionAndPersist(List<StackExtension> stackExtensions, Stack stack)
    {
        Persist persist = null;
        StackExtension stackExtension = null;

        boolean extensionWithUnknownEventsExists = false;
        for (int i = 0; i < stackExtensions.size(); ++i)
        {
            StackExtension currentStackExtension = stackExtensions.get(i);
            if (currentStackExtension instanceof NewPass)
            {
                // Make sure that no Persist is before NewPass
                if (i > 0 && stackExtensions.get(i - 1) instanceof Persist)
                {
                    this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
                            Severity.ERROR, Messages.getString(
                            "StackValidator.PersistenceConfig.persistBeforeNewPassNotAllowed"),
                            nodeResolver.resolveNode(currentStackExtension, null))
                    );
                }
                continue;
            } else if (currentStackExtension instanceof Persist)
            {
                // Use first Persist
                if (persist != null)
                {
                    // Show error if multiple Persist are configured
                    this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
                            Severity.ERROR,
                            Messages.getString(
                                    "StackValidator.PersistenceConfig.multiplePersistElementsNotAllowed"),
                            nodeResolver.resolveNode(currentStackExtension, null)));
                    return null;
                } else
                {
                    persist = (Persist)currentStackExtension;
                }
            } else if (persist != null && stackExtension == null)
            {
                stackExtension = currentStackExtension;
            }
        }

        if (persist != null && stackExtension == null)
        {
            // Show error if no extension follows the Persist
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()),
                    Severity.ERROR,
                    Messages.getString("StackValidator.PersistenceConfig.noExtensionExistsAfterPersist"),
                    nodeResolver.resolveNode(persist, null)));
            return null;
        }

        // No Persist at all is a normal case and gives null without a message.
        if (persist == null)
        {
            return null;
        }

        return new ExtensionAndPersist(stackExtension, persist);
    }

    /**
     * Records the order of extensions that passed configuration validation; extensions without a
     * validator or with validation errors are not in it.
     */
    private void setStackExtensionSequenceList(List<ExtensionAndValidator> extensionAndValidators, StackValidatorExtensionContext stackValidatorExtensionContext)
    {
        List<StackExtension> stackExtensions = new ArrayList<>();
        for (ExtensionAndValidator extensionAndValidator : extensionAndValidators)
        {
            stackExtensions.add(extensionAndValidator.stackExtension);
        }

        stackValidatorExtensionContext.setStackExtensionSequenceList(stackExtensions);
    }

    /**
     * Builds one INFO message describing where extensions run. Example: a stack header followed by
     * BDS: X, CAS: Z, 1p: A,B, 2: C, FE: D, where the number is the pass index from 1, p marks a
     * parallel pass, and names come from createPassInfoExtensionName.
     */
    private void createPassInfos(Stack stack, StackValidatorExtensionContext stackValidatorExtensionContext)
    {
        StringBuilder info = new StringBuilder(
                MessageFormat.format(Messages.getString("StackValidator.createPassInfos.stackName"), stack.getName()));
        boolean addComma = false;

        if (stackValidatorExtensionContext.extensionsBeforePasses.size() > 0)
        {
            boolean first = true;
            for (ExtensionResources extensionResources : stackValidatorExtensionContext.extensionsBeforePasses)
            {
                // Only before-pass extensions whose validator lists event type 6 are shown.
                if (!this.conatinsEventType(extensionResources.validator.getEventsToCall(), 6))
                {
                    continue;
                }

                if (first)
                {
                    info.append(" BDS:");
                }

                first = false;

                info.append((addComma ? ",":" ") + this.createPassInfoExtensionName(extensionResources.stackExtension));
                addComma = true;
            }
        }

        List<ExtensionResources> allCasExtensions = new ArrayList<>();
        stackValidatorExtensionContext.passesCas.forEach(extensions -> allCasExtensions.addAll(extensions));

        if (allCasExtensions.size() > 0)
        {
            boolean first = true;
            for (ExtensionResources extensionResources : allCasExtensions)
            {
                if (!this.conatinsEventType(extensionResources.validator.getEventsToCall(), 3))
                {
                    continue;
                }

                if (first)
                {
                    // The section label gets a leading comma when something came before, and the
                    // comma flag is reset so the first name follows with a space.
                    info.append((addComma ? "," : " ") + " CAS:");
                    addComma = false;
                }

                first = false;

                info.append((addComma ? "," : " ") + this.createPassInfoExtensionName(extensionResources.stackExtension));
                addComma = true;
            }
        }

        for (int i = 0; i < stackValidatorExtensionContext.passes.size(); ++i)
        {
            StackExtensionInterdependencyValidator.Pass pass = stackValidatorExtensionContext.passes.get(i);

            // Each pass starts with its number, e.g. a comma and 2p: for a parallel second pass
            // after earlier names, or just a space for the first item.
            info.append((addComma ? ", " : " ") + (i + 1) + (pass.runParallel ? "p" : "") + ":");
            addComma = false;
            for (ExtensionResources extensionResources : pass.extensions)
            {
                info.append((addComma ? "," : " ") + this.createPassInfoExtensionName(extensionResources.stackExtension));
                addComma = true;
            }
        }

        if (stackValidatorExtensionContext.extensionsAfterPasses.size() > 0)
        {
            boolean first = true;
            for (ExtensionResources extensionResources : stackValidatorExtensionContext.extensionsAfterPasses)
            {
                if (!this.conatinsEventType(extensionResources.validator.getEventsToCall(), 9))
                {
                    continue;
                }

                if (first)
                {
                    info.append((addComma ? ",":" ") + " FE:");
                    addComma = false;
                }

                first = false;

                info.append((addComma ? ",":" ") + this.createPassInfoExtensionName(extensionResources.stackExtension));
                addComma = true;
            }
        }

        invalidConfigurationInfos.add(new InvalidConfigurationInfo(null, Severity.INFO, info.toString(),
                                                                   nodeResolver.resolveNode(stack)));
    }

    /**
     * Linear search of an int array for one event type.
     */
    private boolean conatinsEventType(int[] eventTypes, int eventType)
    {
        for (int _eventType : eventTypes)
        {
            if (_eventType == eventType)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses name(SimpleClass) when a name is set and differs from the simple class name ignoring
     * case, else only the simple class name. Example: name sorter with class SortExtension gives
     * sorter(SortExtension); name sortextension gives SortExtension.
     */
    private String createPassInfoExtensionName(StackExtension stackExtension)
    {
        if (stackExtension._getName() != null && !"".equals(stackExtension._getName()) && !stackExtension.getSimpleClassName()
                .equalsIgnoreCase(stackExtension._getName()))
        {
            return stackExtension._getName() + "(" + stackExtension.getSimpleClassName() + ")";
        } else
        {
            return stackExtension.getSimpleClassName();
        }
    }

    /**
     * Checks if parameters to update for collect file are known parameters
     * @param extensionAndValidators All extension and Validators
     * @param stackName Name of stack to be checked
     */
    private void checkExtensionsCollectFileParametersToUpdate(List<ExtensionAndValidator> extensionAndValidators, String stackName)
    {
        // Positions are indices into extensionAndValidators and -1 means not seen; the collect
        // position is the last CollectExtension or CollectPRNExtension found.
        int positionOfCollectExtension = -1;
        int positionOfLastExtensionSettingCollectFileParameter = -1;
        int i = 0;
        ExtensionAndValidator extensionAndValidatorOfLastExtensionSettingCollectFileParameter = null;
        for (ExtensionAndValidator extensionAndValidator : extensionAndValidators)
        {
            if (extensionAndValidator.stackExtension.getClassName().equals("de.dorrevia.moms.server.stack.extension.extensions.CollectExtension") ||
                extensionAndValidator.stackExtension.getClassName().equals("de.dorrevia.moms.server.stack.extension.extensions.CollectPRNExtension"))
            {
                positionOfCollectExtension = i;
            }

            for (int eventType : extensionAndValidator.eventsToCall)
            {
                List<String> parameterNames = extensionAndValidator.validator.getCollectFileParametersToUpdate(eventType);
                if (parameterNames != null && parameterNames.size() >= 1)
                {
                    positionOfLastExtensionSettingCollectFileParameter = i;
                    extensionAndValidatorOfLastExtensionSettingCollectFileParameter = extensionAndValidator;

                    // Setting collect-file parameters at event type 6 or 1 is an error, named by
                    // StackEvent.getEventTypeString.
                    if (eventType == 6 || eventType == 1)
                    {
                        this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                MessageFormat.format(
                                        Messages.getString("StackValidator.stackAndExtensionName"),
                                        extensionAndValidator.stackExtension.getName(), stackName), Severity.ERROR,
                                MessageFormat.format(
                                        Messages.getString("StackValidator.stackExtSetsCollectFileParameterAtWrongEvent"),
                                        StackEvent.getEventTypeString(eventType)),
                                nodeResolver.resolveNode(extensionAndValidator.stackExtension, null)));
                    }

                    for (String parameterName : parameterNames)
                    {
                        // Each name must be a persistent parameter of the collect-file parameter
                        // validator.
                        if (this.parameterValidator.getCollectFileParameterValidator()
                                .getPersistentParameter(parameterName) == null)
                        {
                            // Parameter does not exist
                            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                    MessageFormat.format(
                                            Messages.getString("StackValidator.stackAndExtensionName"),
                                            extensionAndValidator.stackExtension.getName(), stackName),
                                    Severity.ERROR, MessageFormat.format(
                                    Messages.getString(
                                            "StackValidator.stackExtNeedsUnknownCollectFileParameter"),
                                    parameterName),
                                    nodeResolver.resolveNode(extensionAndValidator.stackExtension, null)));
                        }
                    }
                }
            }
            i++;
        }

        // The last setter must come before the last collect extension. Setter at index 0 with
        // collect at 2 passes; collect at 0 with setter at 1 fails; no collect extension (-1)
        // fails for any setter.
        if (extensionAndValidatorOfLastExtensionSettingCollectFileParameter != null &&
            positionOfLastExtensionSettingCollectFileParameter > positionOfCollectExtension)
        {
            // show error : extension sets collectfile parameters but collect extension is not configured or configured after extension
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                         extensionAndValidatorOfLastExtensionSettingCollectFileParameter.stackExtension.getName(), stackName), Severity.ERROR,
                    Messages.getString("StackValidator.stackExtSetsCollectFileParameterButNoCollectExtension"),
                    nodeResolver.resolveNode(extensionAndValidatorOfLastExtensionSettingCollectFileParameter.stackExtension, null)));
        }
    }
    /**
     * Pairs an extension pack with the override extension reported as a multiple override, for the
     * warning built after resolution.
     */
    private static class ExtensionPackAndStackExtension {
        private ExtensionPack extensionPack;
        private StackExtension stackExtension;

        private ExtensionPackAndStackExtension(ExtensionPack extensionPack, StackExtension stackExtension) {
            this.extensionPack = extensionPack;
            this.stackExtension = stackExtension;
        }
    }

    // ///////////////////////////////////////////////////////
    // Methods dealing with StackExtensionValidator directly

    private void checkExtensionsStackRunParametersToUpdate(ExtensionAndValidator extensionAndValidator, String stackName) {
        // Each stack-run parameter an extension updates at any of its events must be known to the
        // stack-run parameter validator; an event with no list is skipped.
        for (int eventType : extensionAndValidator.eventsToCall) {
            List<String> parameterNames = extensionAndValidator.validator.getStackRunParametersToUpdate(eventType);

            if (parameterNames == null || parameterNames.size() < 1) {
                continue;
            }

            // event gets checked, stack run parameters could be examined
            for (String parameterName : parameterNames) {
                if (parameterValidator.getStackRunParameterValidator().getPersistentParameter(parameterName) == null) {
                    // parameter is not found
                    invalidConfigurationInfos
                            .add(new InvalidConfigurationInfo(
                                    MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), //$NON-NLS-1$
                                            extensionAndValidator.stackExtension.getName(), stackName),
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    MessageFormat.format(Messages.getString("StackValidator.stackExtNeedsUnknownStackRunParameter"), //$NON-NLS-1$
                                            parameterName),
                                    nodeResolver.resolveNode(extensionAndValidator.stackExtension, null)));
                }
            }
        }
    }

    /**
     * Collects all resource names the extension stores persistently over its events, then checks
     * length and prefix of each; a name stored at two events is checked twice.
     */
    private void checkExtensionPersistResources(ExtensionAndValidator extensionAndValidator, Stack stack,
            PersistenceConfigurationInternal persistenceConfigurationInternal) {
        List<String> allPersistedStoredResourceNames = new ArrayList<>();
        for (int eventType : extensionAndValidator.eventsToCall) {
            List<String> resourceNames = extensionAndValidator.validator
                    .getResourceNamesOfPersistentStoredResources(eventType);

            if (resourceNames == null || resourceNames.size() == 0) {
                continue;
            }

            // event gets checked, resource names could be examined
            allPersistedStoredResourceNames.addAll(resourceNames);
        }

        // use large max length only if stack gets update-only
        int resourceNameMaxLength = (stack.getPersistenceConfiguration() == null
                || (persistenceConfigurationInternal.getPersistenceMode() == PersistenceConfigurationInternal.PersistenceMode.DEFAULT_COMPATIBILITY
                        || persistenceConfigurationInternal.getPersistenceMode() == PersistenceConfigurationInternal.PersistenceMode.DEFAULT
                        || persistenceConfigurationInternal.getPersistenceMode() == PersistenceConfigurationInternal.PersistenceMode.NO_PERSISTING_COMPATIBILITY))
                                ? ResourceNames.MAX_RESOURCE_NAME_LENGTH
                                : ResourceNames.MAX_UNCOMMITTED_RESOURCE_NAME_LENGTH;

        // The limit is MAX_RESOURCE_NAME_LENGTH without a persistence configuration element or in
        // DEFAULT_COMPATIBILITY, DEFAULT or NO_PERSISTING_COMPATIBILITY mode, and
        // MAX_UNCOMMITTED_RESOURCE_NAME_LENGTH in each other mode, including a null mode.
        for (String resourceName : allPersistedStoredResourceNames) {

            if (resourceName.length() > resourceNameMaxLength) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), //$NON-NLS-1$
                                extensionAndValidator.stackExtension.getName(), stack.getName()),
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("StackValidator.stackExtPersistResourceNameTooLong"),
                                resourceName, Integer.valueOf(resourceNameMaxLength)),
                        nodeResolver.resolveNode(extensionAndValidator.stackExtension, null)));
            }
            // The UCR__ prefix is rejected regardless of length, so one name can get both errors.
            if (resourceName.startsWith("UCR__")) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), //$NON-NLS-1$
                                extensionAndValidator.stackExtension.getName(), stack.getName()),
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("StackValidator.stackExtPersistResourceNameNotAllowed"),
                                resourceName, "UCR__"),
                        nodeResolver.resolveNode(extensionAndValidator.stackExtension, null)));
            }
        }
    }

    /**
     * Each document parameter the extension selects must be a known parameter; a null list means
     * nothing to check.
     */
    private void checkExtensionsMomsParametersToSelect(ExtensionAndValidator extensionAndValidator, String stackName) {
        List<String> documentParametersToSelect = extensionAndValidator.validator.getDocumentParametersToSelect();
        if (documentParametersToSelect == null) {
            return;
        }

        for (String parameterName : documentParametersToSelect) {
            if (parameterValidator.getParameter(parameterName) == null) {
                // parameter is not found
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), //$NON-NLS-1$
                                extensionAndValidator.stackExtension.getName(), stackName),
                        InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                                Messages.getString("StackValidator.stackExtNeedsUnknownDokumentParameter"), //$NON-NLS-1$
                                parameterName),
                        nodeResolver.resolveNode(extensionAndValidator.stackExtension, null)));
            }
        }
    }

    /**
     * For each event, each updated MOMS parameter must exist, must not be a read-only system
     * parameter unless exempt, and must not be a stack sort parameter. On a stack that may not
     * update split documents the names are gathered for one warning at the end.
     */
    private void checkExtensionsMomsParametersToUpdate(ExtensionAndValidator extensionAndValidator, Stack stack,
            PersistenceConfigurationInternal persistenceConfiguration) {
        int[] eventTypes = extensionAndValidator.eventsToCall;
        if (eventTypes == null) {
            return; // eventsToCall not known => no checks on MOMS parameters
        }

        List<String> momsParametersToUpdateOfAllEvents = new ArrayList<>();
        for (int eventType : eventTypes) {
            List<String> momsParametersToUpdate = extensionAndValidator.validator.getMomsParametersToUpdate(eventType);

            if (momsParametersToUpdate == null || momsParametersToUpdate.size() < 1) {
                // no parameters are updated
                continue;
            }

            // event gets checked, moms parameters could be examined
            if (!persistenceConfiguration.isAllowedToUpdateSplitDocuments()) {
                // stack is completely read-only
                momsParametersToUpdateOfAllEvents.addAll(momsParametersToUpdate);
            }

            for (String parameterName : momsParametersToUpdate) {

                // Exempt from the read-only system rule: KW_COLLECTFILE_ID for
                // CollectExtensionValidator, any parameter for CollectPRNExtensionValidator,
                // KW_SPOOLER_ID for PrintDocumentExtensionValidator, and the four KW_GROUP_
                // parameters for GroupValuesSaverValidator. Validators are compared by exact class
                // name, so subclasses get no exemption.
                Parameter parameter = parameterValidator.getParameter(parameterName);
                if (parameter == null) {
                    // parameter is not found
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), //$NON-NLS-1$
                                    extensionAndValidator.stackExtension.getName(), stack.getName()),
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(
                                    Messages.getString("StackValidator.stackExtNeedsUnknownDokumentParameter"), //$NON-NLS-1$
                                    parameterName),
                            nodeResolver.resolveNode(extensionAndValidator.stackExtension, null)));
                } else {
                    // parameter is found
                    if (parameter.getSystem() && !parameter.isEditable() && 
                            !(
                                parameter.getName().equals("KW_COLLECTFILE_ID") && 
                                extensionAndValidator.validator.getClass().getName().equals(CollectExtensionValidator.class.getName())
                            ) && !extensionAndValidator.validator.getClass().getName().equals(CollectPRNExtensionValidator.class.getName()) &&
                                
                            !(parameter.getName().equals("KW_SPOOLER_ID") && 
                                extensionAndValidator.validator.getClass().getName().equals(PrintDocumentExtensionValidator.class.getName())
                            ) && 
                                
                            !((parameter.getName().equals("KW_GROUP_DOCS")  
                                    || parameter.getName().equals("KW_GROUP_SHEETS")  
                                    || parameter.getName().equals("KW_GROUP_POS") 
                                    || parameter.getName().equals("KW_GROUP_ID")) && 
                                    extensionAndValidator.validator.getClass().getName().equals(GroupValuesSaverValidator.class.getName())
                            )                                
                                
                        ) {
                        // a readonly system Parameter is written
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), //$NON-NLS-1$
                                        extensionAndValidator.stackExtension.getName(), stack.getName()),
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(
                                        Messages.getString("StackValidator.stackExtWritesReadonlyMomsParameter"), //$NON-NLS-1$
                                        parameterName),
                                nodeResolver.resolveNode(extensionAndValidator.stackExtension, null)));
                    }
                    // Writing a parameter the stack sorts by is an error even when that parameter
                    // is editable.
                    if (isSortParameter(parameterName, stack)) {
                        // a Sort Parameter is written
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), //$NON-NLS-1$
                                        extensionAndValidator.stackExtension.getName(), stack.getName()),
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(
                                        Messages.getString("StackValidator.stackExtWritesSortParameter"), //$NON-NLS-1$
                                        parameterName),
                                nodeResolver.resolveNode(extensionAndValidator.stackExtension, null)));
                    }
                }
            }
        }
        // One warning lists all names gathered over all events, duplicates included; a parameter
        // updated at two events appears twice.
        if (momsParametersToUpdateOfAllEvents.size() > 0) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    // The MOMS Parameter is never written
                    MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), //$NON-NLS-1$
                            extensionAndValidator.stackExtension.getName(), stack.getName()),
                    InvalidConfigurationInfo.Severity.WARNING, MessageFormat.format(
                            Messages.getString("StackValidator.stackExtWritesMomsParamButStackIsReadonly"), //$NON-NLS-1$
                            momsParametersToUpdateOfAllEvents),
                    nodeResolver.resolveNode(extensionAndValidator.stackExtension, null)));
        }
    }

    /**
     * Each group-change sort parameter named by the validator must be one of the stack's sort
     * parameters; a null list means nothing to check.
     */
    private void checkExtensionsGroupingSortParameters(ExtensionAndValidator extensionAndValidator, Stack stack) {
        List<String> sortParameters = extensionAndValidator.validator.getGroupChangeCausingSortParameterNames();
        if (sortParameters == null) {
            return; // no checks needed
        }

        for (String parameterName : sortParameters) {
            if (!isSortParameter(parameterName, stack)) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), //$NON-NLS-1$
                                extensionAndValidator.stackExtension.getName(), stack.getName()),
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("StackValidator.stackExtNeedsUnknownSortParameter"),
                                parameterName),
                        nodeResolver.resolveNode(extensionAndValidator.stackExtension, null)));
            }
        }
    }

    /**
     * Same exact-name test as isParameterSetAsStackSortfield, returning false for a stack without
     * sort parameters.
     */
    private boolean isSortParameter(String parameterName, Stack stack) {
        if (stack.getSortParameters() == null) {
            return false;
        }
        for (SortParameter sortParameter : stack.getSortParameters()) {
            if (sortParameter.getName().equals(parameterName)) {
                return true;
            }
        }
        return false;
    }

    // ///////////////////////////////////////////////////////
    // resolving extension packs

    /**
     * Returns the stack extensions of the given stack, resolved against the
     * extension packs of the configuration.
     *
     * Problems found while resolving are added to
     * {@code invalidConfigurationInfos} for this stack.
     */
    private List<StackExtension> getStackExtensionsFromConfiguration(Stack stack) {
        // Resolution problems are collected by the listener during stack.getStackExtensions and
        // reported afterwards by kind, in this order: no extensions, unresolved packs, unresolved
        // overrides, name collisions, multiple overrides as a warning, circular dependencies.
        final List<ExtensionPackReferenceBase> unresolvedExtensionPackReferences = new ArrayList<>();
        final List<StackExtension> unresolvedExtensionOverrides = new ArrayList<>();
        final List<StackExtension> overrideExtensionNameCollisions = new ArrayList<>();
        final List<ExtensionPackAndStackExtension> multipleOverrides = new ArrayList<>();
        final List<CircularDependency> circularDependencies = new ArrayList<>();

        Stack.ExtensionPackResolverListener extensionPackResolverListener = new Stack.ExtensionPackResolverListener() {

            @Override
            public void addUnresolvedExtensionPack(ExtensionPackReferenceBase extensionPackReference) {
                unresolvedExtensionPackReferences.add(extensionPackReference);
            }

            @Override
            public void setExtensionPackForExtension(StackExtension stackExtension, ExtensionPack extensionPack) {
                // Records which pack each extension came from in the inherited
                // stackExtensionPackMap.
                stackExtensionPackMap.put(stackExtension, extensionPack);
            }

            @Override
            public void addUnresolvedExtensionOverride(StackExtension stackExtension) {
                unresolvedExtensionOverrides.add(stackExtension);
            }

            @Override
            public void addMultipleOverrides(ExtensionPack extensionPack, StackExtension stackExtensionOfReference) {
                multipleOverrides.add(new ExtensionPackAndStackExtension(extensionPack, stackExtensionOfReference));
            }

            @Override
            public void addExtensionOverrideNameCollision(StackExtension stackExtension) {
                overrideExtensionNameCollisions.add(stackExtension);
            }

            @Override
            public void addCircularDependency(ExtensionPack extensionPack, String dependencyChain) {
                circularDependencies.add(new CircularDependency(extensionPack, dependencyChain));

            }
        };
        List<StackExtension> stackExtensions = stack.getStackExtensions(configuration.getExtensionPacks(),
                extensionPackResolverListener);

        // An empty result is an error, but the empty list is still returned and the later steps
        // run on it.
        if (stackExtensions.size() == 0) {
            // stack without extensions
            invalidConfigurationInfos
                    .add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), // //$NON-NLS-1$
                            InvalidConfigurationInfo.Severity.ERROR, Messages
                                    .getString("StackValidator.stackContainsNoExtensions"),
                            nodeResolver.resolveNode(stack, null)));
        }
        if (unresolvedExtensionPackReferences.size() > 0) {
            for (ExtensionPackReferenceBase extensionPackReference : unresolvedExtensionPackReferences) {
                // A reference without a pack name is reported as not set; one with a name is
                // reported as not found.
                if (extensionPackReference.getExtensionPackName() == null
                        || extensionPackReference.getExtensionPackName().length() < 1) {
                    // extension pack name not set
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), // //$NON-NLS-1$
                            InvalidConfigurationInfo.Severity.ERROR,
                            Messages.getString("StackValidator.extensionPackNameNotSet"), // //$NON-NLS-1$
                            nodeResolver.resolveNode(extensionPackReference, "extensionPackName"))); // //$NON-NLS-1$
                } else {
                    // extension pack not found in configuration
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), // //$NON-NLS-1$
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("StackValidator.extensionPackNotFound"), // //$NON-NLS-1$
                                    extensionPackReference.getExtensionPackName()),
                            nodeResolver.resolveNode(extensionPackReference, "extensionPackName"))); // //$NON-NLS-1$
                }
            }
        }

        if (unresolvedExtensionOverrides.size() > 0) {
            for (StackExtension stackExtension : unresolvedExtensionOverrides) {
                // An override without a name is reported as not set; a named one is reported as
                // not found, quoting class and name.
                if (stackExtension._getName() == null || stackExtension._getName().length() <= 0) {
                    // extension name not set
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), // //$NON-NLS-1$
                            InvalidConfigurationInfo.Severity.ERROR,
                            Messages.getString("StackValidator.extensionNameNotSet"), // //$NON-NLS-1$
                            nodeResolver.resolveNode(stackExtension, "name"))); // //$NON-NLS-1$
                } else {
                    // extension not found in configuration
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), // //$NON-NLS-1$
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("StackValidator.extensionOverrideByNameNotFound"), // //$NON-NLS-1$
                                    stackExtension.getClassName(), stackExtension._getName()),
                            nodeResolver.resolveNode(stackExtension, "name"))); // //$NON-NLS-1$
                }
            }
        }

        if (overrideExtensionNameCollisions.size() > 0) {
            for (StackExtension stackExtension : overrideExtensionNameCollisions) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), // //$NON-NLS-1$
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("StackValidator.extensionOverrideNameCollision"), // //$NON-NLS-1$
                                stackExtension._getName()),
                        nodeResolver.resolveNode(stackExtension, "name"))); // //$NON-NLS-1$
            }
        }
        if (multipleOverrides.size() > 0) {
            for (ExtensionPackAndStackExtension item : multipleOverrides) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), // //$NON-NLS-1$
                        InvalidConfigurationInfo.Severity.WARNING,
                        MessageFormat.format(Messages.getString("StackValidator.extensionOverrideMultipleExtensions"), // //$NON-NLS-1$
                                item.stackExtension._getName(), item.extensionPack.getName()),
                        nodeResolver.resolveNode(item.stackExtension, "name"))); // //$NON-NLS-1$
            }
        }
        if (circularDependencies.size() > 0) {
            for (CircularDependency circularDependency : circularDependencies) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("StackValidator.stackName"), stack.getName()), // //$NON-NLS-1$
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("StackValidator.extensionPackWithCircularDependency"), // //$NON-NLS-1$
                                circularDependency.getExtensionPack().getName(), circularDependency.getDependencyChain()),
                        nodeResolver.resolveNode(circularDependency.getExtensionPack(), null)));

            }

        }

        return stackExtensions;
    }

    /**
     * Creates validators for all the stack extensions of the stack.
     * 
     * @param stack the stack
     * @param validators for returning the validators for the later steps
     * @param stackValidatorExtensionContext object for collecting the information about the different passes, used later for
     *            the validation of the interdependencies of the stack extensions
     * @param stackExtensions all the stack extensions of the stack
     * @return the list with the information of all the stack extensions of the stack
     */
    private List<ExtensionAndValidator> createValidatorsAndAssignToPasses(Stack stack,
            List<StackExtensionConfigurationValidator> validators,
            StackValidatorExtensionContext stackValidatorExtensionContext, List<StackExtension> stackExtensions)
    {
        List<ExtensionAndValidator> extensionAndValidators = new ArrayList<ExtensionAndValidator>();
        // Carried over from the previous pass-event extension; true at the start so the first one
        // never counts as a change.
        boolean previousExtensionCanRunParallel = true;
        // Set by a NewPass element or by an extension asking for its successor in a new pass; it
        // is replaced only when the next pass-event extension is placed.
        boolean executeNextExtensionInNewPass = false;
        Pass currentPass = null;
        // The current additional-sheet list; a new one starts with the first such extension and
        // whenever a new pass began.
        List<ExtensionResources> currentPassCreateAdditionalSheets = null;

        for (StackExtension stackExtension : stackExtensions)
        {
            // NewPass and Persist elements never get validators; NewPass only steers pass creation
            // and Persist is handled by checkAndGetExtensionAndPersist.
            if ((Object) stackExtension instanceof NewPass)
            {
                executeNextExtensionInNewPass = true;
                continue;
            }
            else if ((Object) stackExtension instanceof Persist) // for the later steps ignore Persist elements
            {
                continue;
            }

            StackExtensionConfigurationValidator validator = loadStackExtensionConfigurationValidator(stackExtension,
                    stack.getName());
            // A null validator is added too, so validators stays in step with the non-NewPass,
            // non-Persist extensions, which getExtensionsWithUnknownEvents relies on.
            validators.add(validator);

            if (validator == null)
            {
                continue;
            }

            if (uriResolver != null)
            {
                validator.setURIResolver(uriResolver);
            }

            if (validatorCache != null)
            {
                validator.setValidatorCache(validatorCache);
            }

            validator.setName(stackExtension.getName());

            List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations = this.configuration
                    .getCommonStackExtensionConfigurations();
            if (commonStackExtensionConfigurations != null)
            {
                validator.setCommonStackExtensionConfigurations(commonStackExtensionConfigurations);
            }

            Element extensionConfiguration = getElementFromExtensionConfiguration(stackExtension, stack.getName());
            // Messages added from here on belong to this extension; the finally block stamps them
            // with stack name and pack name, also on the continue paths.
            int invalidConfigurationInfosSize = invalidConfigurationInfos.size();

            try
            {
                validator.validateConfiguration(extensionConfiguration, nodeResolver, stackExtension, parameterValidator,
                        printingParameterValidator, invalidConfigurationInfos, stack, configuration);

                // An extension whose configuration has errors is left out of
                // extensionAndValidators and of all pass lists.
                if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos,
                        invalidConfigurationInfosSize))
                {
                    continue;
                }

                ExtensionAndValidator extensionAndValidator = new ExtensionAndValidator(stackExtension, validator);
                extensionAndValidators.add(extensionAndValidator);

                //validate event types
                if (!validateEventTypes(stackExtension, validator, stack.getName(), extensionAndValidator.eventsToCall))
                {
                    // With no or unknown event types the extension stays in extensionAndValidators
                    // but is not placed in any pass list.
                    continue;
                }

                int[] events = extensionAndValidator.eventsToCall;

                // An extension can land in several lists at once: before-pass, a pass, an
                // additional-sheet list and after-pass, one per group of its event types.
                if (containsBeforePassEvents(events))
                {
                    stackValidatorExtensionContext.extensionsBeforePasses.add(//
                            new ExtensionResources(validator, false, stackExtension, stack.getName(), nodeResolver,
                                    invalidConfigurationInfos, stack.isReprintStack(), true,
                                    extensionAndValidator.eventsToCall));
                }

                boolean newPassStarted = false;
                if (containsPassEvents(events))
                {
                    // create new parallel pass if needed
                    if (isStartNewPass(currentPass == null, stack, validator, previousExtensionCanRunParallel,
                            executeNextExtensionInNewPass))
                    {
                        // isStartNewPass is true while currentPass is null, so currentPass is set
                        // before the add below. The pass runs parallel only when the stack allows
                        // more than one parallel stack, processes collections in parallel and this
                        // validator can run parallel.
                        newPassStarted = true;
                        currentPass = new Pass(stack.getMaxParallelStacks() > 1 && validator.canRunParallel()
                                && stack.isProcessDocCollectionParallel());
                        stackValidatorExtensionContext.passes.add(currentPass);
                    }

                    ExtensionResources extensionResources = new ExtensionResources(validator, true, stackExtension,
                            stack.getName(), nodeResolver, invalidConfigurationInfos, stack.isReprintStack(), true,
                            extensionAndValidator.eventsToCall);
                    currentPass.extensions.add(extensionResources);
                    // Only pass-event extensions update the two flags, so extensions without pass
                    // events leave them for the next pass extension.
                    previousExtensionCanRunParallel = validator.canRunParallel();
                    executeNextExtensionInNewPass = validator.executeNextExtensionInNewPass();
                }
                else
                {
                    // Without pass events, a pending new-pass request still opens a new
                    // additional-sheet list, while the flag stays set for the next pass extension.
                    newPassStarted = executeNextExtensionInNewPass;
                }

                // put all the ci_createAdditionalSheet extensions to a new pass
                if (containsCreateAdditionalSheetEvent(events))
                {
                    // Example, with no extension asking for a new pass itself: A with pass and
                    // type 3 events starts pass 1 and list 1; B alike joins both; after a NewPass
                    // element, C alike opens pass 2 and list 2.
                    if (newPassStarted || currentPassCreateAdditionalSheets == null)
                    {
                        currentPassCreateAdditionalSheets = new ArrayList<ExtensionResources>();
                        stackValidatorExtensionContext.passesCas.add(currentPassCreateAdditionalSheets);
                    }

                    ExtensionResources extensionResources = new ExtensionResources(validator, false, stackExtension,
                            stack.getName(), nodeResolver, invalidConfigurationInfos, stack.isReprintStack(), true,
                            extensionAndValidator.eventsToCall);
                    currentPassCreateAdditionalSheets.add(extensionResources);
                }

                if (containsAfterPassEvents(events))
                {
                    stackValidatorExtensionContext.extensionsAfterPasses.add(//
                            new ExtensionResources(validator, false, stackExtension, stack.getName(), nodeResolver,
                                    invalidConfigurationInfos, stack.isReprintStack(), true,
                                    extensionAndValidator.eventsToCall));
                }

                if (containsGroupEvents(events))
                {
                    // Extensions with group event type 7 or 8 must name groups that exist on the
                    // stack.
                    validateDocumentGroups(stackExtension, validator, stack);
                }
            }
            finally
            {
                setStackNameInInvalidConfigurationInfos(invalidConfigurationInfos, invalidConfigurationInfosSize,
                        stack.getName());
                setExtensionPackNameInInvalidConfigurationInfos(invalidConfigurationInfos,
                        invalidConfigurationInfosSize, stackExtension);
            }
        }

        return extensionAndValidators;
    }

    /**
     * Check if a new pass should be created for the current extension
     * 
     * @param firstPass true means this is the first pass
     * @param stack the current stack
     * @param stackEventExtension the stack extension
     * @param previousExtensionCanRunParallel value from the previous extension
     * @param executeNextExtensionInNewPass value from the previous extension
     * @return true means a new pass must be created for the current extension, else the current extension can be added
     *         to the current pass
     */
    public static boolean isStartNewPass(boolean firstPass, Stack stack, StackEventExtension stackEventExtension,
            boolean previousExtensionCanRunParallel, boolean executeNextExtensionInNewPass)
    {
        // A new pass starts for the first pass extension, when the parallel capability changes on
        // a parallel stack, when this extension must run in a new pass, or when the previous one
        // asked for it. Example without such requests: with maxParallelStacks 4 and parallel
        // collections, parallel A and B share pass 1 and non-parallel C starts pass 2; with
        // maxParallelStacks 1 all three share one pass.
        return firstPass
                || (stack.getMaxParallelStacks() > 1 && stack.isProcessDocCollectionParallel() && stackEventExtension
                        .canRunParallel() != previousExtensionCanRunParallel) || stackEventExtension
                .executeInNewPass() || executeNextExtensionInNewPass;
    }

    /**
     * Sets the stack name on each info from startIndex to the current end of the list.
     */
    private void setStackNameInInvalidConfigurationInfos(List<InvalidConfigurationInfo> invalidConfigurationInfos,
            int startIndex, String stackName)
    {
        for (int i = startIndex; i < invalidConfigurationInfos.size(); i++)
        {
            invalidConfigurationInfos.get(i).setStackName(stackName);
        }
    }

    /**
     * Validate the group names. At least one group name must be specified for at least one of the group events. The group
     * names must be existing group names of the stack.
     * 
     * @param stackExtension the stack extension from the configuration
     * @param validator the validator for the stack extension
     * @param stack the stack
     */
    private void validateDocumentGroups(StackExtension stackExtension, StackExtensionConfigurationValidator validator,
            Stack stack)
    {
        // Group names come from the start and end event lists; the general getGroupNames list is
        // used only when both give none.
        Set<String> documentGroupNames = new HashSet<String>();

        // first from the document group names for the document group events
        Collection<String> groupNames = validator.getGroupNamesForGroupStartEvents();
        if (groupNames != null)
        {
            documentGroupNames.addAll(groupNames);
        }

        groupNames = validator.getGroupNamesForGroupEndEvents();
        if (groupNames != null)
        {
            for (String groupName : groupNames)
            {
                if (!documentGroupNames.contains(groupName))
                {
                    documentGroupNames.add(groupName);
                }
            }
        }

        // fallback if no group names specified for at least one of the document group events
        if (documentGroupNames.size() < 1)
        {
            groupNames = validator.getGroupNames();
            if (groupNames != null && groupNames.size() > 0)
            {
                documentGroupNames.addAll(groupNames);
            }
        }

        // No group name at all is an error and ends the check before the existence test.
        if (documentGroupNames.size() < 1)
        {
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(//
                    Messages.getString("StackValidator.stackAndExtensionName"), stackExtension.getName(), stack //$NON-NLS-1$
                            .getName()), InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString("StackValidator.stackExtConfigValidatorNoGroups"), //$NON-NLS-1$
                            stackExtension.getValidatorClassName()), this.nodeResolver.resolveNode(stackExtension,
                            "validatorClassName"))); //$NON-NLS-1$
            return;
        }

        for (String groupName : documentGroupNames)
        {
            if (stack.getGroupByName(groupName) == null)
            {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(//
                        Messages.getString("StackValidator.stackAndExtensionName"), stackExtension.getName(), stack //$NON-NLS-1$
                                .getName()), InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("StackValidator.stackExtConfigValidatorInvalidGroup"), //$NON-NLS-1$
                                stackExtension.getValidatorClassName(), groupName), this.nodeResolver.resolveNode(
                                stackExtension, "validatorClassName"))); //$NON-NLS-1$
            }
        }
    }

    /** Check if any of the document group events is contained in the events. */
    private boolean containsGroupEvents(int[] events)
    {
        // True as soon as type 7 or 8 is found, the two types GROUP mode builds its start and end
        // events from.
        for (int event : events)
        {
            if (event == 7)
                return true;
            else if (event == 8)
                return true;
        }

        return false;
    }

    /**
     * Validates each common stack extension configuration. Names must be unique per extension
     * class, so the same name under two classes is fine; a duplicate is reported and not
     * validated. Validators get a null stack.
     */
    private void validateCommonStackExtensions()
    {
        if (this.configuration.getCommonStackExtensionConfigurations() == null)
        {
            return;
        }

        Map<String, List<String>> extensionNames = new HashMap<String, List<String>>();

        for (CommonStackExtensionConfiguration commonStackExtensionConfiguration : this.configuration
                .getCommonStackExtensionConfigurations())
        {
            String extensionClassName = commonStackExtensionConfiguration.getClassName();
            String extensionName = commonStackExtensionConfiguration.getName();

            // Example: two entries of class X named a give one error; X named a and Y named a give
            // none.
            List<String> names = extensionNames.get(extensionClassName);
            if (names == null)
            {
                extensionNames.put(extensionClassName, names = new ArrayList<String>());
            }

            if (names.contains(extensionName))
            {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(//
                        null,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("StackValidator.commonExtensionNameNoUnique"), //$NON-NLS-1$
                                extensionClassName, extensionName), this.nodeResolver.resolveNode(
                                commonStackExtensionConfiguration, null)));
                continue;
            }

            names.add(extensionName);

            // The stack name placed in messages is the localized label for common configurations.
            StackExtensionConfigurationValidator validator = loadStackExtensionConfigurationValidator(
                    commonStackExtensionConfiguration,
                    Messages.getString("StackValidator.commonStackExtensionConfiguration")); //$NON-NLS-1$
            if (validator == null)
            {
                continue;
            }

            Element extensionConfiguration = getElementFromExtensionConfiguration(commonStackExtensionConfiguration,
                    Messages.getString("StackValidator.commonStackExtensionConfiguration")); //$NON-NLS-1$
            validator.validateConfiguration(extensionConfiguration, this.nodeResolver,
                    commonStackExtensionConfiguration, this.parameterValidator, this.printingParameterValidator,
                    this.invalidConfigurationInfos, null, this.configuration);
        }

    }

    /**
     * Get for a stack or common stack extension the configuration as a DOM {@link Element}.
     * 
     * @param extensionConfiguration the stack or common stack extension configuration
     * @param stackName the name of the stack
     * @return the DOM {@link Element} or <code>null</code> if no configuration exists or the configuration cannot be
     *         converted
     */
    private Element getElementFromExtensionConfiguration(ExtensionConfiguration extensionConfiguration, String stackName)
    {
        // A missing configuration element gives null without a message, and the validator then
        // receives null.
        Object configurationNode = extensionConfiguration.getExtensionConfiguration();
        if (configurationNode == null)
        {
            return null;
        }

        try
        {
            return AnyNodeToElement.getElement(configurationNode);
        }
        catch (ConfigurationException e)
        {
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(//
                    Messages.getString("StackValidator.stackAndExtensionName"), extensionConfiguration.getName(), //$NON-NLS-1$
                    stackName), InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString("StackValidator.stackExtInvalidConfiguration"), //$NON-NLS-1$
                            extensionConfiguration.getName(), e.getClass().getName(),
                            e.getMessage() == null ? Messages.getString("notAvailable") : e.getMessage()),
                    this.nodeResolver.resolveNode(extensionConfiguration, null)));
            return null;
        }

    }

    /**
     * Check if all the event types specified by the stack extension are valid.
     * 
     * @param stackExtension the stack extension from the configuration
     * @param validator the validator for the stack extension
     * @param stackName for using in a message
     * @param events the types of the events specified by the stack extension
     * @return <code>true</code> if the events are OK, otherwise <code>false</code>
     */
    private boolean validateEventTypes(StackExtension stackExtension, StackExtensionConfigurationValidator validator,
            String stackName, int[] events)
    {
        // Accepts types 0 to 9 only; an empty or null array is an error, and the first unknown
        // type stops the check with a single message.
        if (events == null || events.length == 0)
        {
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(//
                    Messages.getString("StackValidator.stackAndExtensionName"), stackExtension.getName(), stackName), //$NON-NLS-1$
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString("StackValidator.stackExtConfigValidatorNoEvents"), //$NON-NLS-1$
                            stackExtension.getValidatorClassName()), this.nodeResolver.resolveNode(stackExtension,
                            "validatorClassName"))); //$NON-NLS-1$
            return false;
        }

        for (int eventType : events)
        {
            switch (eventType)
            {
                // known stack event types
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    break;
                default:
                    this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(//
                            Messages.getString("StackValidator.stackAndExtensionName"), stackExtension.getName(), //$NON-NLS-1$
                            stackName), InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("StackValidator.stackExtConfigValidatorEventTypeUnknown"), //$NON-NLS-1$
                                    stackExtension.getValidatorClassName(), eventType), this.nodeResolver.resolveNode(
                                    stackExtension, "validatorClassName"))); //$NON-NLS-1$
                    return false;
            }
        }

        return true;
    }

    /**
     * Load the {@link StackExtensionConfigurationValidator} for the stack extension. If the
     * {@link StackExtensionConfigurationValidator} cannot be loaded then corresponding messages are added to
     * {@link #invalidConfigurationInfos}.
     * 
     * @param extensionConfiguration the stack extension from the configuration
     * @param stackName for using in a message
     * @return the validator for the stack extension
     */
    private StackExtensionConfigurationValidator loadStackExtensionConfigurationValidator(
            ExtensionConfiguration extensionConfiguration, String stackName)
    {
        // An extension without a class name gets an error and no validator.
        if (extensionConfiguration.getClassName() == null || extensionConfiguration.getClassName().equals("")) //$NON-NLS-1$
        {
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(//
                    Messages.getString("StackValidator.stackName"), stackName), InvalidConfigurationInfo.Severity.ERROR, //$NON-NLS-1$
                    Messages.getString("StackValidator.stackExtConfigExtensionClassNameEmpty"), //$NON-NLS-1$
                    this.nodeResolver.resolveNode(extensionConfiguration, "validatorClassName"))); //$NON-NLS-1$
            return null;
        }

        // Resolution order: the configured validator class, then the one registered for the
        // extension class, then the extension class name plus Validator, e.g. pkg.FooExtension
        // gives pkg.FooExtensionValidator.
        String validatorClassName = extensionConfiguration.getValidatorClassName();
        if (validatorClassName == null || validatorClassName.equals("")) //$NON-NLS-1$
        {
            // get the validator name registered for the extension class
            validatorClassName = ConfigurationValidator
                    .getExtensionValidatorClassNameByExtensionClassName(extensionConfiguration.getClassName());

            // if not found, calculate the validator class name from the extension class name
            if (validatorClassName == null || validatorClassName.equals("")) //$NON-NLS-1$
            {
                try
                {
                    validatorClassName = extensionConfiguration.getClassName() + "Validator"; //$NON-NLS-1$
                    // Loading probes whether the derived class exists; when it does not, null is
                    // returned without a message, so the extension simply has no validator.
                    CustomerClassLoader.get().loadClass(validatorClassName);
                }
                catch (Exception e)
                {
                    return null;
                }
            }

            // The resolved name is written back onto the configuration, so later lookups and
            // messages use it.
            extensionConfiguration.setValidatorClassName(validatorClassName);
        }

        try
        {
            // NoClassDefFoundError is caught as well, since it is an Error and not an Exception;
            // any load failure becomes a message and a null result.
            return (StackExtensionConfigurationValidator) CustomerClassLoader.get().createClassInstance(
                    validatorClassName);
        }
        catch (Exception | NoClassDefFoundError e)
        {
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(MessageFormat.format(//
                    Messages.getString("StackValidator.stackAndExtensionName"), extensionConfiguration.getName(), //$NON-NLS-1$
                    stackName), InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString("StackValidator.stackExtConfigValidatorLoadFailed"), //$NON-NLS-1$
                            validatorClassName, e.getClass().getName(),
                            e.getMessage() == null ? Messages.getString("notAvailable") : e.getMessage()), //$NON-NLS-1$
                    this.nodeResolver.resolveNode(extensionConfiguration, "validatorClassName"))); //$NON-NLS-1$
            return null;
        }
    }

    /**
     * Check if the validator declares one or more OnBeforePass events.
     * 
     * @param events the event types declared by the validator
     * @return <code>true</code> if one or more OnBeforePass events are present
     */
    private boolean containsBeforePassEvents(int[] events)
    {
        for (int event : events)
        {
            if (event == 6)
                return true;
        }
        return false;
    }

    /**
     * Check if the validator declares the <code>ci_createAdditionalSheet</code> event type.
     * 
     * @param events the event types declared by the validator
     * @return <code>true</code> if the event is present
     */
    private boolean containsCreateAdditionalSheetEvent(int[] events)
    {
        for (int event : events)
        {
            if (event == 3)
                return true;
        }
        return false;
    }

    /**
     * Check if the validator declares one or more OnAfterPass events.
     * 
     * @param events the event types declared by the validator
     * @return <code>true</code> if one or more OnAfterPass events are present
     */
    private boolean containsAfterPassEvents(int[] events)
    {
        for (int event : events)
        {
            if (event == 9)
                return true;
        }
        return false;
    }

    /**
     * Check if the validator declares one or more events for a document pass.
     * 
     * @param events the event types declared by the validator
     * @return <code>true</code> if one or more events for a document pass are present
     */
    private boolean containsPassEvents(int[] events)
    {
        // Any type other than 6, 3 and 9 counts as a pass event: {6, 9} gives false, {6, 2} gives
        // true.
        for (int event : events)
        {
            if (event != 6
                    && event != 3
                    && event != 9)
                return true;
        }
        return false;
    }

    /**
     * Put the reprint stacks to the end of the list.
     * 
     * @param stacks the current list (e.g. from the configuration)
     * @return the new list with the reprint stacks as the last items of the list
     */
    private List<Stack> putReprintStacksToTheEnd(List<Stack> stacks)
    {
        // Keeps the relative order within both groups: [R1, A, R2, B] with R1 and R2 reprint
        // stacks becomes [A, B, R1, R2].
        List<Stack> sortedStacks = new ArrayList<Stack>(stacks.size());
        List<Stack> reprintStacks = new ArrayList<Stack>();

        for (Stack stack : stacks)
        {
            if (stack.isReprintStack())
            {
                reprintStacks.add(stack);
                continue;
            }

            sortedStacks.add(stack);
        }

        sortedStacks.addAll(reprintStacks);

        return sortedStacks;
    }

    /**
     * Attribute resolved for extension pack name errors.
     */
    private final String XML_ATTR_NAME_EXTENSIONPACK_NAME = "name";

    /**
     * Extension pack names must be set and unique, compared case sensitively; the first occurrence
     * is kept and each later duplicate reported. A null pack list skips the check.
     */
    private void checkExtensionPackNames()
    {
        final List<ExtensionPack> extensionPacks = this.configuration.getExtensionPacks();
        final Set<String> names = new HashSet<String>();

        if (extensionPacks == null)
        {
            return;
        }

        for (final ExtensionPack extensionPack : extensionPacks)
        {
            final String name = extensionPack.getName();

            if (name == null || name.isEmpty())
            {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(//
                        null,
                        InvalidConfigurationInfo.Severity.ERROR,
                        Messages.getString("StackValidator.ExtensionPack.nameNotSet"), //$NON-NLS-1$
                        this.nodeResolver.resolveNode(extensionPack, XML_ATTR_NAME_EXTENSIONPACK_NAME)));

                continue;
            }

            if (names.contains(name))
            {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(//
                        null,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("StackValidator.ExtensionPack.nameNotUnique"), //$NON-NLS-1$
                                name), this.nodeResolver.resolveNode(extensionPack, XML_ATTR_NAME_EXTENSIONPACK_NAME)));

                continue;
            }

            names.add(name);
        }
    }

}
