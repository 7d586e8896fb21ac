/*
 * Validates a stack-starter extension configuration held in an XML DOM element and records each
 * problem as an InvalidConfigurationInfo entry in a shared collection instead of stopping at the
 * first one. validateConfiguration stores its collaborators in fields, uses Castor to unmarshal
 * the element into a StackStarterConfiguration, and then checks every configured stack to start:
 * the target stack, the start id, the start event, the error action, the optional selection, the
 * start parameters and the runtime parameters passed to the target. While checking, it fills
 * instance lists of requested document parameters and of runtime parameter names keyed by
 * StackEvent, which the interface getters return later. configure wraps this and throws a
 * ConfigurationException when errors were recorded. The getters that delegate to
 * stackStarterConfiguration only work after a successful unmarshal.
 */
package de.dorrevia.moms.configuration.validator.stack.stackstarter;

import de.dorrevia.moms.castor.CastorMappingFactory;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.DateParser;
import de.dorrevia.moms.configuration.extension.api.dynval.BaseParameter;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.GroupingExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.archive.model.BasicArchiveConfiguration;
import de.dorrevia.moms.configuration.extension.stack.file.model.BasicFileConfiguration;
import de.dorrevia.moms.configuration.extension.stack.stackstarter.RuntimeParameterName;
import de.dorrevia.moms.configuration.extension.stack.stackstarter.StackStartParameter;
import de.dorrevia.moms.configuration.extension.stack.stackstarter.StackStarterConfiguration;
import de.dorrevia.moms.configuration.extension.stack.stackstarter.StackToStart;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.PassedRuntimeParameter;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.SelectValidator;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.URIResolver;

import org.exolab.castor.xml.Unmarshaller;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each instance keeps state between calls: the start-id list and the requested-name lists only
 * grow, and nothing in this class clears them, so one instance should validate one configuration.
 */
public class StackStarterExtensionValidator implements
  StackExtensionConfigurationValidator
{
  /**
   * Tag of the root element that getObjectFromDomElement must find exactly once, and the node name
   * used when an error is reported against the whole configuration.
   */
  private static  String     ATTR_NAME_OF_STACKSTARTER_ROOT       = "StackStarterConfiguration";
  
  /**
   * The ATTR_ constants below are attribute names passed to nodeResolver.resolveNode so that each
   * error points at the attribute that caused it; none of them is used to read XML directly.
   */
  private static  String     ATTR_NAME_OF_EVENT_TYPE              = "stackStartEvent";
  private static  String     ATTR_NAME_OPTIONAL                   = "optional";
  private static  String     ATTR_NAME_OF_ACTION_IN_CASE_OF_ERROR = "actionInCaseOfError";
  private static  String     ATTR_NAME_OF_STACKNAME               = "stackName";
  private static  String 	ATTR_NAME_OF_STACKSTART_ID		= "stackStartId";
  /**
   * The names from here to ATTR_DEFAULT_VALUE_TYPE belong to a single StackStartParameter entry
   * and locate errors found by validateStackStartParameter.
   */
  private static  String     ATTR_NAME_OF_PARAMETER               = "parameter-name";
  private static  String     ATTR_FORMAT_VALUE                    = "format-value";
  private static  String     ATTR_DATA_TYPE                       = "data-type";
  private static  String     ATTR_DATA_CONDITION_PARAMETER_NAME   = "condition-parameter-name";
  private static  String     ATTR_LOCALE_INPUT                    = "locale-input";
  private static  String     ATTR_DATA_FORMAT_INPUT               = "data-format-input";
  private static  String     ATTR_LOCALE_OUTPUT                   = "locale-output";
  private static  String     ATTR_DATA_FORMAT_OUTPUT              = "data-format-output";
  private static  String     ATTR_USE_DEFAULT                     = "use-default";
  private static  String     ATTR_DEFAULT_VALUE                   = "default-value";
  private static  String     ATTR_DEFAULT_VALUE_TYPE              = "parameter-type-of-default-value";
  private static  String     ATTR_TYPE_OF_PARAMETER               = "parameter-type";
  private static  String ATTR_NAME_OF_DOC_GROUP_NAME             = "groupName";
  private static  String ATTR_ALIAS_NAME                         = "alias-name";
  /**
   * Prefix naming the extension and the stack, attached to every recorded entry; configure sets it
   * first, and validateConfiguration replaces it only when it receives an extension configuration.
   */
  private String            parentInfo;
  /**
   * Result of the Castor unmarshal; stays null until validateConfiguration unmarshals
   * successfully, and the delegating getters near the end of the class dereference it.
   */
  private StackStarterConfiguration              stackStarterConfiguration;
  /**
   * Stored by validateConfiguration so that every private check can turn a model object and an
   * attribute name into an error location.
   */
  private NodeResolver                           nodeResolver;
  /**
   * The caller's collection, stored by reference, so every entry added by this class, and by the
   * SelectValidator it creates, ends up in the caller's list.
   */
  private Collection<InvalidConfigurationInfo>   invalidConfigurationInfos;

  /**
   * Source of the defined M/OMS parameters; getParameter returning null is treated as "parameter
   * does not exist".
   */
  private ParameterValidator parameterValidator;
  
  /**
   * Document parameter names, added without duplicates, from start parameters, default values and
   * aliases of type M/OMS-Parameter; getDocumentParametersToSelect returns this list.
   */
  private List<String> listOfRequestedMomsParameterNames = new ArrayList<>();
  /**
   * Runtime parameter names each starter needs, grouped by the StackEvent that starts it; filled
   * only through addRequestedParameter, where a group event is keyed together with its group name.
   */
  private Map<StackEvent, List<String>> listOfRequestedParameterNamesFromExtensionContext = new HashMap<>();
  /**
   * Fixed-size list from Arrays.asList, returned unchanged for every event type by
   * getParametersNamesOfStoredParameters.
   */
  private List<String> listOfStoredParameterNamesInExtensionContext = Arrays
      .asList(new String[] { "RuntimeDate", "ArchiveDate" });
  /**
   * Names and values of constant parameters collected during validation; only printLists reads
   * this list.
   */
  private List<String> listOfDefinedConstParameterNames = new ArrayList<String>();
  /**
   * Created lazily and reused by getUnmarshaller, so the Castor setup is done at most once per
   * instance when it succeeds.
   */
  private Unmarshaller unmarshaller = null;
  /**
   * Global configuration, used to look up target stacks by name and handed to SelectValidator and
   * DateParser.
   */
  private Configuration configuration;
  /**
   * Start ids accepted so far across all starters of this instance; the first occurrence of an id
   * is kept and every later one is reported as a duplicate.
   */
  private List<String> stackStartIds = new ArrayList<>();
  /**
   * Group name given through setGroupName; getParameterNamesOfRequestedParameters combines it with
   * a group event type to rebuild the key used in the requested-parameter map.
   */
  private String groupName;

  /**
   * No setup is needed here; all state comes from configure or validateConfiguration.
   */
  public StackStarterExtensionValidator() {
  }

  /**
   * Runs the full validation into a new private list, then turns any recorded error into one
   * ConfigurationException whose message contains parentInfo and the collected errors.
   */
  public void configure(org.w3c.dom.Element _element, ParameterValidator _parameterValidator, Stack _stack,
      String _extensionClassName,
      CommonStackExtensionConfiguration _commonStackExtensionConfiguration, Configuration _configuration)
    throws ConfigurationException
  {
    // Computed before validation because the call below passes a null extension configuration,
    // which leaves this value in place.
    parentInfo                   = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
        ExtensionConfiguration.getExtensionSimpleClassName(_extensionClassName), _stack.getName());
    // The new list becomes this.invalidConfigurationInfos inside validateConfiguration, so the
    // check below reads the field and not a local variable.
    validateConfiguration(_element, new NodeResolver(), null, _parameterValidator, null,
        new ArrayList<InvalidConfigurationInfo>(), _stack, _configuration);
    
    // Whether an entry counts as an error is decided by InvalidConfigurationInfo; if no entry
    // qualifies, configure returns normally even when entries were recorded.
    if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(this.invalidConfigurationInfos) == true)
    {
      throw new ConfigurationException((MessageFormat.format(Messages
          .getString("StackStarterExtensionValidator.throwConfigurationException"), parentInfo, InvalidConfigurationInfo
          .getErrors(this.invalidConfigurationInfos))));
    }
  }

  /**
   * Entry point shared with external callers: it stores its arguments in fields, because every
   * helper reads them from there, and reports problems by adding entries to
   * _invalidConfigurationInfos instead of throwing.
   */
  public void validateConfiguration(org.w3c.dom.Element _element, NodeResolver _nodeResolver,
      ExtensionConfiguration _extensionConfiguration, ParameterValidator _parameterValidator,
      PrintingParameterValidator printingParameterValidator, Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
      Stack _stack,
      Configuration _configuration)
  {
    // These assignments must come first; every later step, including the early returns, writes to
    // these fields.
    this.invalidConfigurationInfos           = _invalidConfigurationInfos;
    this.nodeResolver                        = _nodeResolver;
    this.parameterValidator                  = _parameterValidator;
    this.configuration                       = _configuration;
    // When an extension configuration is present, its name replaces the simple class name that
    // configure put into the message prefix.
    if (_extensionConfiguration != null)
    {
      this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
          _extensionConfiguration.getName(), _stack.getName());
    }
    // Without an element, nothing can be unmarshalled; one error is recorded and
    // stackStarterConfiguration keeps its previous value, which is null on a first call.
    if (_element == null)
    {
      this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo,
          InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
              .getString("StackValidator.stackExtNoConfiguration"), this.getClass().getName()), _nodeResolver
              .resolveNode(_extensionConfiguration, null)));
      return;
    }

    // getObjectFromDomElement does not read the current field value passed as its first argument;
    // the returned object replaces the field.
    try {
      // This creates the configuration object from a DOM Element.
      this.stackStarterConfiguration = (StackStarterConfiguration) this.getObjectFromDomElement((Object)this.stackStarterConfiguration, _element,
          ATTR_NAME_OF_STACKSTARTER_ROOT);
    } catch (Exception e)

    {
      // Any failure, such as a missing or repeated root tag or a Castor error, becomes a single
      // error, and validation stops because the checks below dereference the configuration.
      this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
          InvalidConfigurationInfo.Severity.ERROR, 
          MessageFormat.format( Messages.getString("StackStarterExtensionValidator.notPossibleToGetConfigObjectViaCastor"), 
            e.toString()),
          _nodeResolver.resolveElement(_element, ATTR_NAME_OF_STACKSTARTER_ROOT)
       )
      );
      
      return;
    }
    
    // Runtime exceptions raised by the detailed checks are caught here and recorded as one more
    // error; entries already added before the exception stay in the collection.
    try
    {
      this.validateStackStartersConfiguration(_element, _stack);
    }
    catch(Exception e)
    {
      this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
          InvalidConfigurationInfo.Severity.ERROR, 
          MessageFormat.format( Messages.getString("StackStarterExtensionValidator.notPossibleToExecuteTheValidation"), 
            e.toString()),
          _nodeResolver.resolveNode(this.stackStarterConfiguration, ATTR_NAME_OF_STACKSTARTER_ROOT)
       )
      );
    }
    return;
  }
  
  /**
   * An absent or empty list of stacks to start is one error. Otherwise each starter is checked in
   * list order, and that order decides which of two equal start ids is reported as the duplicate.
   */
  private void validateStackStartersConfiguration( org.w3c.dom.Element _element, Stack _stack)
  {
    if ((this.stackStarterConfiguration.getListOfStacksToStart()) == null
        || (this.stackStarterConfiguration.getListOfStacksToStart().size() == 0))
    {
      this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
          parentInfo,
          InvalidConfigurationInfo.Severity.ERROR,
          Messages.getString("StackStarterExtensionValidator.noStackStartersDefined"),
          nodeResolver.resolveNode(stackStarterConfiguration, ATTR_NAME_OF_STACKSTARTER_ROOT) ));
    }
    else
    {
      // The index loop calls the getter on every step, so the list is read from the configuration
      // each time and not copied.
      for (int i = 0; i < this.stackStarterConfiguration.getListOfStacksToStart().size(); i++)
      {
        this.validateStackStarter(this.stackStarterConfiguration.getListOfStacksToStart().get(i), _stack, _element);
      }
    }
  }



  /**
   * Checks one starter in a fixed order. helpStack stays null unless the named target is another
   * stack found in the configuration, and eventType stays null if any event problem is found; both
   * nulls turn off later checks that depend on them.
   */
  private void validateStackStarter(StackToStart _stackStarter, Stack _stack, org.w3c.dom.Element _element)
  {
    Stack helpStack = null;
    String      value;
    value = _stackStarter.getStackName();

    // A missing or empty stack name is reported, and the target lookup is skipped, so no
    // required-parameter check runs for this starter.
    if (value == null || value.equals(""))
    {
      this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
          parentInfo,
          InvalidConfigurationInfo.Severity.ERROR,
          MessageFormat.format(Messages.getString("StackStarterExtensionValidator.notSetNameOfStack"), ""),
          nodeResolver.resolveNode(_stackStarter, ATTR_NAME_OF_STACKNAME) ));

    }
    else
    {
      // A starter may start its own stack only when multiple instances are allowed; helpStack is
      // not set in that case, so the target's runtime parameters are not compared.
      if (value.equals(_stack.getName()))
      {
        if (!_stackStarter.getMultipleInstancesAllowed())
        {
          this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
              parentInfo,
              InvalidConfigurationInfo.Severity.ERROR,
              MessageFormat.format(
                  Messages.getString("StackStarterExtensionValidator.ownNameOfStackDefined"), value),
              nodeResolver.resolveNode(_stackStarter, ATTR_NAME_OF_STACKNAME) ));
        }
      }
      else
      {
        // The target is looked up in the global configuration, so any defined stack, not only the
        // current one, can be started.
        helpStack = this.configuration.getStackByName( value);

        if( helpStack == null)
        {
          this.invalidConfigurationInfos.add(new InvalidConfigurationInfo( 
              parentInfo,
              InvalidConfigurationInfo.Severity.ERROR, 
              MessageFormat.format(
                  Messages.getString("StackStarterExtensionValidator.nameOfStackNotDefined"),
                  value),
              nodeResolver.resolveNode(_stackStarter, ATTR_NAME_OF_STACKNAME))); 
        }
      }
    }

    // The start id is optional; a null or empty id skips both the uniqueness and the character
    // checks.
    value = _stackStarter.getStackStartId();
    if( value != null && value.length() > 0)
    {
      // For example, two starters both with id "A": the first adds "A" to stackStartIds and the
      // second is reported. A duplicate is never added again, so a third "A" is reported as well.
      if( this.stackStartIds.contains( value))
      {
        this.invalidConfigurationInfos.add(new InvalidConfigurationInfo( 
            parentInfo,
            InvalidConfigurationInfo.Severity.ERROR, 
            MessageFormat.format(
                Messages.getString("StackStarterExtensionValidator.stackStartIdAlreadyExists"),
                value),
            nodeResolver.resolveNode(_stackStarter, ATTR_NAME_OF_STACKSTART_ID))); 
      }
      else
      {
        this.stackStartIds.add( value);
      }
      
      // The character check is independent of the duplicate check, so an id such as "a b" used
      // twice produces two errors on the second starter.
      if( value.indexOf(',') > -1 || value.indexOf(' ') > -1)
      {
        this.invalidConfigurationInfos.add(new InvalidConfigurationInfo( 
            parentInfo,
            InvalidConfigurationInfo.Severity.ERROR, 
            MessageFormat.format(
                Messages.getString("StackStarterExtensionValidator.stackStartIdInvalidCharacter"),
                value),
            nodeResolver.resolveNode(_stackStarter, ATTR_NAME_OF_STACKSTART_ID))); 
      }
    }
    
    // The start event must be named and must appear in VALID_VALUES_FOR_STACK_START_EVENTS; only
    // the last branch resolves it to a StackEvent.
    value = _stackStarter.getStackStartEvent();
    StackEvent eventType = null;
    if (value == null || value.equals(""))
    {
      this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
          parentInfo,
          InvalidConfigurationInfo.Severity.ERROR,
          MessageFormat.format(
              Messages.getString("StackStarterExtensionValidator.notSetStackStartEvent"),
              _stackStarter.getStackName()),
              nodeResolver.resolveNode(_stackStarter, ATTR_NAME_OF_EVENT_TYPE) ));
    }
    else if (!StackStarterConfiguration.VALID_VALUES_FOR_STACK_START_EVENTS.contains(value))
    {
      this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
          parentInfo,
          InvalidConfigurationInfo.Severity.ERROR,
          MessageFormat.format(
              Messages.getString("StackStarterExtensionValidator.invalidStackStartEvent"),
              value,
              StackStarterConfiguration.VALID_VALUES_FOR_STACK_START_EVENTS),
              nodeResolver.resolveNode(_stackStarter, ATTR_NAME_OF_EVENT_TYPE)));
    }
    else
    {
      // The map value is unboxed to int, so the contains check above must accept only names that
      // this map also holds, or the unboxing would fail on a missing entry.
      int _eventType = StackStarterConfiguration.STACK_START_EVENTS_TO_INT_EVENTS.get(value);
      // event types 7 and 8 are group events and need a group name
      if( _eventType == 7 || _eventType == 8 )
      {
        // Group events need a non-empty group name, and that group must exist in the current stack
        // (_stack), not in the target stack.
        if( _stackStarter.getGroupName() != null && _stackStarter.getGroupName().length() >= 1)
        {
          GroupingExtensionConfiguration group = _stack.getGroupByName( _stackStarter.getGroupName());
          if( group == null)
          {
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo( 
                parentInfo,
                InvalidConfigurationInfo.Severity.ERROR, 
                MessageFormat.format(
                    Messages.getString("StackValidator.groupChangeNotExists"), 
                    _stackStarter.getGroupName(), _stack.getName()),
                nodeResolver.resolveNode( _stackStarter, ATTR_NAME_OF_DOC_GROUP_NAME))); 
          }
          else
          {
            // The key combines event type and group name, which matches how
            // getParameterNamesOfRequestedParameters builds its key from the group name set
            // through setGroupName.
            eventType = new StackEvent( _eventType, group.getGroupName()); 
          }
        }
        else
        {
          invalidConfigurationInfos.add(new InvalidConfigurationInfo(
              parentInfo,
              InvalidConfigurationInfo.Severity.ERROR,
              Messages.getString("StackStarterExtensionValidator.groupNameNotSet"),
              nodeResolver.resolveNode(_stackStarter, ATTR_NAME_OF_DOC_GROUP_NAME),
              ATTR_NAME_OF_DOC_GROUP_NAME,
              true));
        }
      }
      else
      {
        // Non-group events are resolved by type alone through StackEvent.getEvent.
        eventType = StackEvent.getEvent( _eventType);
      }
    }
    
    // The error action is required and must be one of
    // VALID_VALUES_FOR_STACKSTART_ACTION_IN_CASE_OF_ERROR; it does not affect any later check.
    value = _stackStarter.getActionInCaseOfError();
    if (value == null || value.equals(""))
    {
      this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
          parentInfo,
          InvalidConfigurationInfo.Severity.ERROR,
          MessageFormat.format( 
              Messages.getString("StackStarterExtensionValidator.notSetActionInCaseOfError"), ""),
              nodeResolver.resolveNode(_stackStarter, ATTR_NAME_OF_ACTION_IN_CASE_OF_ERROR) ));
    }
    else if (!StackStarterConfiguration.VALID_VALUES_FOR_STACKSTART_ACTION_IN_CASE_OF_ERROR.contains(value))
    {
      this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
          parentInfo,
          InvalidConfigurationInfo.Severity.ERROR,
          MessageFormat.format(
              Messages.getString("StackStarterExtensionValidator.invalidActionInCaseOfError"),
              value,
              StackStarterConfiguration.VALID_VALUES_FOR_STACKSTART_ACTION_IN_CASE_OF_ERROR),
              nodeResolver.resolveNode(_stackStarter, ATTR_NAME_OF_ACTION_IN_CASE_OF_ERROR)));
    }
    
    // A document selection is optional; SelectValidator writes into the same collection, so its
    // findings appear together with this starter's own entries.
    if( _stackStarter.getSelect() != null)
    {
      SelectValidator selectValidator = new SelectValidator(
          configuration,
          invalidConfigurationInfos,
          nodeResolver,
          parameterValidator,
          MessageFormat.format( 
              Messages.getString("StackStarterExtensionValidator.newDocumentSelection"),
              _stackStarter.getStackName(),
              _stack.getName()));
      selectValidator.validate( _stackStarter.getSelect());
    }
    
    // Start parameters are checked only when the event resolved, because the runtime names they
    // request are stored under that event.
    if( eventType != null)
    {
    // Now Check if StackStartParameters are given
    if (_stackStarter.getListOfStackStarterParameters() != null && _stackStarter.getListOfStackStarterParameters().size() > 0)
      {
        validateStackStartParameters(_stackStarter.getStackName(), _stackStarter.getListOfStackStarterParameters(),
            _element, eventType );
      }
    }
    
    // The list of document parameters is shared by the whole instance, so names requested by
    // earlier starters also trigger this warning when this starter's event is
    // EVENT_TYPE_BEFORE_DOCUMENT_SELECT.
    if( listOfRequestedMomsParameterNames.size() > 0 && 
        StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT.equals( eventType))
    {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(
          parentInfo,
          InvalidConfigurationInfo.Severity.WARNING,
          MessageFormat.format( 
              Messages.getString("StackStarterExtensionValidator.warningEventIsNoDocumentEventToAccessDocumentParameters"),
              _stackStarter.getStackName()),
              nodeResolver.resolveNode(_stackStarter, ATTR_NAME_OF_EVENT_TYPE)));
    }

    // Runs even when eventType or helpStack is null; names requested in that case are stored under
    // a null key, which HashMap accepts, and no declared target type can be found.
    validateRuntimeParametersToBePassed( _stackStarter, helpStack, eventType);
    
    // Only a resolved other stack has runtime parameters that can be compared with what this
    // starter passes.
    if( helpStack != null)
    {
      validateRequiredRuntimeParameter( _stackStarter, helpStack);
    }
  }

  

  /**
   * For every runtime parameter the starter passes, the name must be set; its alias then decides
   * the check. A missing or M/OMS-Parameter alias type must name an existing parameter,
   * Runtime-Parameter requests the alias under the event, Constant-Parameter must convert to the
   * target's type, and any other type is an error. Without an alias, the name itself is requested.
   */
  private void validateRuntimeParametersToBePassed(StackToStart _stackStarter, Stack stackToStart, StackEvent eventType)
  {
    for (RuntimeParameterName  parameterName : _stackStarter.getRuntimeParameterNames())
    {
      // trim makes a name made only of blanks count as unset; continue skips the later checks for
      // this entry.
      if( parameterName.getName() == null || parameterName.getName().trim().length() == 0)
      {
        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
            parentInfo,
            InvalidConfigurationInfo.Severity.ERROR,
            MessageFormat.format( 
                Messages.getString("StackStarterExtensionValidator.RuntimeParameterToPass.nameNotSet"),
                _stackStarter.getStackName()),
                nodeResolver.resolveNode(parameterName, null), "name",
                true));
        
        continue;
      }
      
      PassedRuntimeParameter rtParam = getPassedRuntimeParameter( stackToStart, parameterName.getName());
      if( rtParam == null)
      {
        rtParam = new PassedRuntimeParameter();
        rtParam.setName( parameterName.getName());
        rtParam.setType( "Character");
      }

      // Only a null alias counts as "no alias"; an empty alias string still goes through the
      // alias-type checks.
      String alias = parameterName.getAliasName();
      if (alias != null)
      {
        String type = parameterName.getAliasType();
        // A null or blank type is handled by the first condition, so the equals calls in the later
        // branches never run on null.
        if (type == null || type.trim()
            .length() == 0 || type.equals("M/OMS-Parameter") )
        {
          // The alias must name a defined parameter; when it does, it becomes a document parameter
          // that the starter needs.
          if( parameterValidator.getParameter(alias) == null)
          {            
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                parentInfo,
                InvalidConfigurationInfo.Severity.ERROR,
                MessageFormat.format( 
                    Messages.getString("ParameterSetterValidator.momsParameterNameNotExists"),
                    alias),
                    nodeResolver.resolveNode(parameterName, ATTR_ALIAS_NAME)));  
          }
          else
          {
            if( !this.listOfRequestedMomsParameterNames.contains( alias))
            {
              // ok parameter exists and not yet used
              this.listOfRequestedMomsParameterNames.add( alias);
            }
          }
        } 
        else if (type.equals( "Runtime-Parameter" ) )
        {
          // Optional runtime aliases are not requested, so no runtime value is required for them
          // under the event.
          if( parameterName.isOptional() == false)
          {
            this.addRequestedParameter( alias, eventType);
          }
        }  
        else if (type.equals( "Constant-Parameter" ) )
        {          
          validateConstantAliasParameterDataType(parameterName, rtParam);
        } 
        else
        {
          invalidConfigurationInfos.add(new InvalidConfigurationInfo(
              parentInfo,
              InvalidConfigurationInfo.Severity.ERROR,
              MessageFormat.format( 
                  Messages.getString("DynamicValueValidator.invalidParameterType"),
                  alias),
                  nodeResolver.resolveNode(parameterName, ATTR_ALIAS_NAME)));
        }
      }
      else
      {
        // Without an alias, the starter passes the parameter of the same name, and only a
        // non-optional one is requested under the event.
        if( parameterName.isOptional() == false)
        {
          this.addRequestedParameter( parameterName.getName(), eventType);
        }
      }
    }
  }

  /**
   * Linear search of the target's declared runtime parameters by exact, case-sensitive name; the
   * first match wins, and a null stack or list yields null.
   */
  private PassedRuntimeParameter getPassedRuntimeParameter(Stack stackToStart, String name)
  {
    if(stackToStart == null || stackToStart.getRuntimeParameters() == null)
    {
      return null;
    }
    
    for( PassedRuntimeParameter p : stackToStart.getRuntimeParameters())
    {
      if( p.getName().equals( name))
      {
        return p;
      }
    }
    
    return null;
  }

  /**
   * Validates the type of an RuntimeParameterToPass with alias type Constant-Parameter
   * and the type of the target parameter which should be used.
   * 
   * @param parameterToPass The RuntimeParameterToPass
   * @param runtimeParam The target parameter configuration.
   */
  private void validateConstantAliasParameterDataType(RuntimeParameterName parameterToPass, PassedRuntimeParameter runtimeParam )
  {
    // The alias holds the constant text. A DateParser is built only for Date targets and is passed
    // as null otherwise; a null result or any exception from the conversion becomes an error
    // pointing at the alias attribute.
    String constValue = parameterToPass.getAliasName();
    try
    {
      DateParser dateParser = null;
      if( runtimeParam.getJavaType().equals( Date.class))
      {
        dateParser = new DateParser( this.configuration);
      }
      Serializable result = BaseParameter.getNativeParameterValue(constValue, runtimeParam.getJavaType(), dateParser);
      if( result == null)
      {
        this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
            parentInfo,
            InvalidConfigurationInfo.Severity.ERROR,
            MessageFormat.format( 
                Messages.getString( "StackStarterExtensionValidator.RuntimeParameterToPass.conversionFailed"),
                constValue, runtimeParam.getType()),
                nodeResolver.resolveNode(parameterToPass, ATTR_ALIAS_NAME)));        
      }
    }
    catch(Exception e)
    {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(
          parentInfo,
          InvalidConfigurationInfo.Severity.ERROR,
          MessageFormat.format( 
              Messages.getString( "StackStarterExtensionValidator.RuntimeParameterToPass.generalException"),
              constValue, e.getMessage()),
              nodeResolver.resolveNode(parameterToPass, ATTR_ALIAS_NAME)));
    }
  }

  /**
   * Check all runtime parameter which are defined in the stack 
   * that they are defined in the starter if they are not optional.
   * 
   * @param starter
   * @param stack
   */
  private void validateRequiredRuntimeParameter(
      StackToStart starter, 
      Stack stack)
  {
    // Nothing to compare when the target stack or its runtime-parameter list is absent.
    if( stack == null || stack.getRuntimeParameters() == null)
    {
      return;
    }
    // For each required parameter of the target, the starter's list is scanned for the same exact
    // name. For example, if the target requires "X" and the starter does not list it,
    // parameterNotDefined is reported; if the starter lists "X" with optional set,
    // parameterNotOptional is reported.
    for( PassedRuntimeParameter stackRuntimeParameter : stack.getRuntimeParameters())
    {
      if( stackRuntimeParameter.isOptional() == false)
      {
        RuntimeParameterName matchingParameter = null;
        for( RuntimeParameterName starterRuntimeParameterName : starter.getRuntimeParameterNames())
        {
          // Only the first entry with a matching name is used; later entries with the same name
          // are not examined.
          if( stackRuntimeParameter.getName().equals( starterRuntimeParameterName.getName()) == true)
          {
            // found parameter
            matchingParameter = starterRuntimeParameterName;
            break;
          }
        }
        // This error points at the starter's RuntimeParameterNames collection as a whole, because
        // no single entry exists to point at.
        if( matchingParameter == null)
        {
          // parameter not found
          invalidConfigurationInfos.add(new InvalidConfigurationInfo(
              parentInfo,
              InvalidConfigurationInfo.Severity.ERROR,
              MessageFormat.format( 
                  Messages.getString( "StackStarterExtensionValidator.RuntimeParameterToPass.parameterNotDefined"),
                  stack.getName(), stackRuntimeParameter.getName()),
                  nodeResolver.resolveNode(starter, "RuntimeParameterNames", null)));
        }
        else if( matchingParameter.isOptional())
        {
          // parameter is passed as optional
          invalidConfigurationInfos.add(new InvalidConfigurationInfo(
              parentInfo,
              InvalidConfigurationInfo.Severity.ERROR,
              MessageFormat.format( 
                  Messages.getString( "StackStarterExtensionValidator.RuntimeParameterToPass.parameterNotOptional"),
                  stack.getName(), matchingParameter.getName()),
                  nodeResolver.resolveNode(matchingParameter, ATTR_NAME_OPTIONAL)));
        }
      }
    }
  }

  /**
   * Checks each start parameter in list order with the same target name and event; the element
   * argument is only passed along.
   */
  private void validateStackStartParameters( String _stackName, List<StackStartParameter> _listOfStackStartParameter, org.w3c.dom.Element _element, StackEvent _eventType)
  {
    for (int i = 0; i < _listOfStackStartParameter.size(); i++)
    {
      this.validateStackStartParameter(_stackName, _listOfStackStartParameter.get(i), _element, _eventType);
    }
  }

  /**
   * Writes the collected name lists to standard output under three headings.
   */
  private void printLists()
  {
    System.out.println("M/OMS-Parameter: ");
    System.out.println("================");
    for (int i = 0; i < this.listOfRequestedMomsParameterNames.size(); i++)
    {
      System.out.println("Nr." + (i + 1) + ": " + this.listOfRequestedMomsParameterNames.get(i));
    }
    System.out.println("");
    System.out.println("Runtime-Parameter: ");
    System.out.println("==================");
    for (int i = 0; i < this.listOfRequestedParameterNamesFromExtensionContext.size(); i++)
    {
      System.out.println("Nr." + (i + 1) + ": " + this.listOfRequestedParameterNamesFromExtensionContext.get(i));
    }
    
    System.out.println("");
    System.out.println("Const-Parameter: ");
    System.out.println("================");
    for (int i = 0; i < this.listOfDefinedConstParameterNames.size(); i++)
    {
      System.out.println("Nr." + (i + 1) + ": " + this.listOfDefinedConstParameterNames.get(i));
    }
  }
  /**
   * Returns the unmarshalled configuration, or null if validateConfiguration never unmarshalled
   * one.
   */
  public Serializable getConfigurationObject()
  {
    return this.stackStarterConfiguration;
  }

  /**
   * Returns null instead of an empty list when no document parameter was requested, otherwise the
   * instance's own list.
   */
  public List<String> getDocumentParametersToSelect()
  {
    if (listOfRequestedMomsParameterNames.size() == 0)
    {
      return null;
    }
    return listOfRequestedMomsParameterNames;
  }

  /**
   * This extension reports no sort parameters that cause a group change.
   */
  @Override
  public List<String> getGroupChangeCausingSortParameterNames()
  {
    return null;
  }

  /**
   * No user data is requested or stored, for any event type.
   */
  public List<String> getKeyNamesOfRequestedUserData(int _eventType)
  {
    return null;
  }

  public List<String> getKeyNamesOfStoredUserData(int _eventType)
  {
    return null;
  }

  /**
   * Rebuilds the key used by validateStackStarter: group event types are combined with the group
   * name from setGroupName, so that must be set to the right group first. Returns null when
   * nothing was requested under that key.
   */
  public List<String> getParameterNamesOfRequestedParameters(int _eventType)
  {
    StackEvent event;
    // event types 7 and 8 are group events and are keyed with the group name
    if (_eventType == 7
        || _eventType == 8)
    {
      event = new StackEvent( _eventType, groupName);
    }
    else
    {
      event = StackEvent.getEvent(_eventType);
    }
    return this.listOfRequestedParameterNamesFromExtensionContext.get(event);
  }

  /**
   * The same fixed list is returned whatever event type is asked for.
   */
  public List<String> getParametersNamesOfStoredParameters(int _eventType)
  {
    return this.listOfStoredParameterNamesInExtensionContext;
  }

  /**
   * No resources are stored, requested or put, for any event type.
   */
  public List<String> getResourceNamesOfPersistentStoredResources(int _eventType)
  {
    return null;
  }

  public List<String> getResourceNamesOfRequestedResources(int _eventType)
  {
    return null;
  }

  public List<String> getResourceNamesOfTransientPutResources(int _eventType)
  {
    return null;
  }

  /**
   * Common stack extension configurations are not used by this validator.
   */
  public void setCommonStackExtensionConfigurations(
      java.util.List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations) 
  {
    // do nothing
  }
  
  /**
   * Delegates to the unmarshalled configuration, so this and the delegating getters below throw a
   * NullPointerException if no configuration was unmarshalled.
   */
  @Override
  public boolean canRunParallel()
  {
    return this.stackStarterConfiguration.getCanRunParallel();
  }

  @Override
  public boolean executeInNewPass()
  {
    return this.stackStarterConfiguration.getExecuteInNewPass();
  }

  @Override
  public boolean executeNextExtensionInNewPass()
  {
    return this.stackStarterConfiguration.getExecuteNextExtensionInNewPass();
  }

  /**
   * The event numbers come straight from the unmarshalled configuration, without any check here.
   */
  @Override
  public int[] getEventsToCall()
  {
    return this.stackStarterConfiguration.getEventsToCall();
  }
  
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Gets an object from the DOM-Element. In this case StackStarterConfiguration.
  // Throws a ConfigurationException if the element is missing, occurs more than once
  // or cannot be unmarshalled.
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private final Object getObjectFromDomElement(Object _requestedObject, Element _element,
      String _tagNameOfElement) throws ConfigurationException
  {

    // logToConsole is fixed to false, so the System.err calls below do not run and the thrown
    // messages are the only output.
    Object _localObjectFromDomElement = null;
    boolean logToConsole = false;
    
    // getElementsByTagName searches all descendants in document order, not only direct children,
    // so a nested element with the same tag also counts toward the exactly-one rule.
    NodeList nodeList = _element.getElementsByTagName(_tagNameOfElement);
    int lengthOfNodeList = nodeList.getLength();
    // Zero matches and more than one match give different messages, but both throw a
    // ConfigurationException before any unmarshalling is tried.
    if (lengthOfNodeList != 1)
    {
      if (lengthOfNodeList == 0)
      {
        String logMsg = "Element [" + _element.toString() + "] does contain zero child element "
            + _tagNameOfElement + ".";
        if (logToConsole)
        {
          System.err.println(logMsg);
        }
        throw new ConfigurationException(logMsg);
      }
      else
      {
        String logMsg = "Element [" + _element.toString() + "] does contain too much (\'" + lengthOfNodeList
            + "') child elements, but it should contain only one child-element.";
        if (logToConsole)
        {
          System.err.println(logMsg);
        }
        throw new ConfigurationException(logMsg);
      }
    }
    // From here on _element is the matched node, so the unmarshaller and the error messages work
    // on that node and not on the element passed in.
    _element = (Element) nodeList.item(0);
    try
    {
      // Creating the unmarshaller can fail; that failure is caught below and wrapped again with
      // the tag name.
      Unmarshaller unmarshaller = this.getUnmarshaller(_element, logToConsole);
      _localObjectFromDomElement = unmarshaller.unmarshal(_element);
      // The ConfigurationException thrown for a null result is caught by the catch below, so the
      // caller receives it wrapped inside an "Error getting" exception.
      if (_localObjectFromDomElement == null)
      {
        String logMsg = "No" + _tagNameOfElement + " present in DOM Element [" + _element.toString() + "].";
        if (logToConsole)
        {
          System.err.println(logMsg);
        }
        throw new ConfigurationException(logMsg);
      }
    }
    catch (Exception e)
    {
      // Every failure in the try block, including the one thrown just above, is rethrown with the
      // original exception kept as its cause.
      String logMsg = "Error getting " + _tagNameOfElement + " from DOM element [" + _element.toString()
          + "]. Error: " + e.toString();
      if (logToConsole)
      {
        System.err.println(logMsg);
      }
      throw new ConfigurationException(logMsg, e);
    }
    return (_localObjectFromDomElement);
  } // end getObjectFromDomElement

  /**
   * Gets the cached Unmarshaller of this validator. Creates one, if there is none.
   * 
   * @param _element
   *          The Element, from which information about this step here should be extracted.
   * @param _logToConsole
   *          Boolean for logging control.
   * @return Returns "this.unmarshaller" Unmarshaller, for extracting an Object out of DOM-Element.
   * @throws ConfigurationException
   */
  private Unmarshaller getUnmarshaller(Element _element, boolean _logToConsole)
      throws ConfigurationException
  {

    // logMsg is filled only when creating the unmarshaller fails.
    String logMsg = null;
    // If creation fails, the field stays null, so the next call tries again instead of reusing a
    // broken unmarshaller.
    if (this.unmarshaller == null)
    {
      try
      {
        Unmarshaller localUnmarshaller = CastorMappingFactory.getConfigurationUnmarshaller();
        // Ignoring unknown elements and attributes lets XML that the Castor mapping does not
        // describe still unmarshal into the known fields.
        localUnmarshaller.setIgnoreExtraElements(true);
        localUnmarshaller.setIgnoreExtraAttributes(true);
        this.unmarshaller = localUnmarshaller;
      }
      catch (Exception e)
      {
        logMsg = "Error it was not possible to create a Unmarshaller. Error: " + e.toString();
        if (_logToConsole)
        {
          System.err.println(logMsg);
        }
        throw new ConfigurationException(logMsg, e);
      }
    }
    return (this.unmarshaller);
  } // end getUnmarshaller

  /**
   * Looks up a named data-type list in BasicFileConfiguration.MAP_OF_DATATYPE_LIST; an unknown
   * name throws IllegalArgumentException, which during validation ends up in the catch in
   * validateConfiguration.
   */
  private List<String> getListOfDataType(String _nameOfDataTypeList)
  {
    if (BasicFileConfiguration.MAP_OF_DATATYPE_LIST.containsKey(_nameOfDataTypeList))
    {
      return BasicFileConfiguration.MAP_OF_DATATYPE_LIST.get(_nameOfDataTypeList);
    }
    else
    {
      throw new IllegalArgumentException(_nameOfDataTypeList
          + " not mapped in BasicFileConfiguration.MAP_OF_DATATYPE_LIST.");
    }
  }

  /**
   * Tries the given map first and falls back to the static map; in this class the given map is
   * always that same static map, so the fallback meets the same keys and throws for a missing
   * name.
   */
  private List<String> getListOfDataType(String _nameOfDataTypeList, Map<String, List<String>> _mapOfDataTypeList)
  {
    if (_mapOfDataTypeList.containsKey(_nameOfDataTypeList))
    {
      return _mapOfDataTypeList.get(_nameOfDataTypeList);
    }
    else
    {
      return this.getListOfDataType(_nameOfDataTypeList);
    }
  }

  
  ////// Stacksstarter-specific Methods //////
  private void validateStackStartParameter(String _stackName, StackStartParameter _stackStartParameter,
      org.w3c.dom.Element _element, StackEvent _eventType) 
  {
    // helpParameter is the M/OMS parameter named by the entry, and helpParameterAsDefaultValue is
    // the one named by its default value.
    Parameter helpParameter = null;
    Parameter helpParameterAsDefaultValue = null;
    String value = null;
    // Becomes true only when a boolean input format string is accepted; together with
    // useDefaultAndDefaultValueNotNull it enables the default-value check at the end.
    boolean validBooleanFormatStringInput = false;
    boolean useDefaultAndDefaultValueNotNull = false;
    Boolean boolUseDefaultValue = false;
    String defaultValue = null;
    Boolean boolFormatValue = null;
    String formatStringInput = null;
    String formatStringOutput = null;
    // Holds the type read last, from the parameter itself or from its default, and the formatting
    // checks further down test whichever was read last.
    String dataTypeParameter = "not-set";
    // checkDataType marks a valid type for the parameter itself and checkDataTypeBecauseDefault
    // one for its default; either enables the formatting checks.
    boolean checkDataType = false;
    boolean checkDataTypeBecauseDefault = false;
    Map<String, List<String>> mapOfDataTypeList = BasicFileConfiguration.MAP_OF_DATATYPE_LIST;

    // A condition parameter is optional for every parameter type, but when it is named it must
    // exist in the parameter validator.
    if (_stackStartParameter.getConditionParameterName() != null && _stackStartParameter.getConditionParameterName().length() > 0 && parameterValidator.getParameter(_stackStartParameter.getConditionParameterName()) == null )
    {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(
          parentInfo,
          InvalidConfigurationInfo.Severity.ERROR,
          MessageFormat.format(
              Messages.getString("StackStarterExtensionValidator.StackStartParameter.Runtime.conditionParameterDoesNotExist"),
              _stackStartParameter.getConditionParameterName(),
              _stackName),
              nodeResolver.resolveNode(_stackStartParameter, ATTR_DATA_CONDITION_PARAMETER_NAME)));
    }
    
    // A missing format flag is reported and then treated as false, so the later unboxing in if
    // statements cannot fail and the formatting checks are skipped.
    boolFormatValue = _stackStartParameter.getFormatValue();
    if (boolFormatValue == null)
    {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(
          parentInfo,
          InvalidConfigurationInfo.Severity.ERROR,
          MessageFormat
          .format(Messages
              .getString("StackStarterExtensionValidator.StackStartParameter.Formatting.notSetFlagFormatValue"),
              _stackStartParameter.getNameOfParameter(),
              _stackName),
              nodeResolver.resolveNode(_stackStartParameter, ATTR_FORMAT_VALUE)));
      boolFormatValue = false;
    }
    
    // The parameter type must match one of the three BasicArchiveConfiguration keys, compared
    // without regard to case; otherwise none of the type-specific checks run.
    String typeOfParameter = _stackStartParameter.getTypeOfParameter();
    if (typeOfParameter == null || typeOfParameter.equals(""))
    {
      this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
          InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
              .getString("StackStarterExtensionValidator.StackStartParameter.notSetParameterType"), _stackStartParameter
              .getNameOfParameter(), _stackName), nodeResolver.resolveNode(_stackStartParameter, ATTR_TYPE_OF_PARAMETER)));

    }
    else if (!typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER)
      && !typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_CONST_PARAMETER)
      && !typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER))
    {
      this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
          InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
              .getString("StackStarterExtensionValidator.StackStartParameter.invalidParameterType"), _stackStartParameter
              .getNameOfParameter(), _stackName, typeOfParameter, BasicArchiveConfiguration.VALID_KEYS_OF_PARAMETER_TYPES),
          nodeResolver.resolveNode(_stackStartParameter, ATTR_TYPE_OF_PARAMETER)));
    }
    else
    {

      String parameterName = _stackStartParameter.getNameOfParameter();

      // For an M/OMS parameter, the name must exist and its declared type must be set and appear,
      // lowercased, in the ALL_VALID_DATATYPES list.
      if (typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER))
      {
        if (parameterName == null || parameterName.equals(""))
        {
          invalidConfigurationInfos.add(new InvalidConfigurationInfo(
              parentInfo,
              InvalidConfigurationInfo.Severity.ERROR,
              MessageFormat.format(
                  Messages.getString("StackStarterExtensionValidator.StackStartParameter.Moms.notSetParameterName"),
                  _stackName),
                  nodeResolver.resolveNode(_stackStartParameter,ATTR_NAME_OF_PARAMETER)));
          checkDataType = false;
        }
        else
        {
          helpParameter = this.parameterValidator.getParameter(parameterName);
          if (helpParameter == null)
          {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                InvalidConfigurationInfo.Severity.ERROR,
                MessageFormat.format(Messages
                    .getString("StackStarterExtensionValidator.StackStartParameter.Moms.invalidParameterNameDoesNotExist"),
                    _stackStartParameter.getNameOfParameter(),
                    _stackName,
                    parameterName),
                    nodeResolver.resolveNode(_stackStartParameter, ATTR_NAME_OF_PARAMETER)));
            checkDataType = false;
          }
          else
          {
            dataTypeParameter = helpParameter.getType();
            // An unset type leaves checkDataType at its initial false, so this parameter gets no
            // formatting checks.
            if (dataTypeParameter == null || dataTypeParameter.equals(""))
            {
              invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                  parentInfo,
                  InvalidConfigurationInfo.Severity.ERROR,
                  MessageFormat.format(Messages
                      .getString("StackStarterExtensionValidator.StackStartParameter.Moms.notSetDataTyp"), helpParameter
                      .getName(),
                      _stackName),
                      nodeResolver.resolveNode(_stackStartParameter, ATTR_DATA_TYPE)));
            }
            else if (!this.getListOfDataType("ALL_VALID_DATATYPES", mapOfDataTypeList).contains(
                dataTypeParameter.toLowerCase()))
            {
              checkDataType = false;
              invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                  parentInfo,
                  InvalidConfigurationInfo.Severity.ERROR,
                  MessageFormat.format(Messages
                      .getString("StackStarterExtensionValidator.StackStartParameter.Moms.invalidDataTyp"), helpParameter
                      .getName(),
                      _stackName,
                      dataTypeParameter,
                      this.getListOfDataType("ALL_VALID_DATATYPES", mapOfDataTypeList)),
                      nodeResolver.resolveNode(_stackStartParameter, ATTR_DATA_TYPE)));
            }
            else
            {
              checkDataType = true;
            }

          }
          // The name is added whenever it is non-empty, even if the parameter lookup above failed,
          // so an unknown name still reaches the document-parameter list.
          if(!listOfRequestedMomsParameterNames.contains(parameterName))
          {
            listOfRequestedMomsParameterNames.add(parameterName);
          }
        }
        
      }
      else if (typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER))
      {
        // A runtime parameter must name a condition parameter; its existence was already checked
        // at the start of this method.
        if (_stackStartParameter.getConditionParameterName() == null || _stackStartParameter.getConditionParameterName().length() < 1)
        {
          this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
              parentInfo,
              InvalidConfigurationInfo.Severity.ERROR, 
              MessageFormat.format(Messages
                  .getString("StackStarterExtensionValidator.StackStartParameter.Runtime.conditionParameterTypeNotSet"),
                  parameterName, 
                  _stackName), 
              nodeResolver.resolveNode(_stackStartParameter, ATTR_DATA_CONDITION_PARAMETER_NAME),
              ATTR_DATA_CONDITION_PARAMETER_NAME,
              true));
        }
        if (parameterName == null || parameterName.equals(""))
        {
          invalidConfigurationInfos.add(new InvalidConfigurationInfo(
              parentInfo,
              InvalidConfigurationInfo.Severity.ERROR,
              MessageFormat.format(
                  Messages.getString("StackStarterExtensionValidator.StackStartParameter.Runtime.notSetParameterName"),
                  _stackName),
                  nodeResolver.resolveNode(_stackStartParameter, ATTR_NAME_OF_PARAMETER)));
          checkDataType = false;
        }
        else
        {
          // The runtime parameter's own data-type attribute is checked only when formatting is
          // requested, because only the formatting checks use it.
          if (boolFormatValue)
          {
            dataTypeParameter = _stackStartParameter.getDataType();
            if (dataTypeParameter == null || dataTypeParameter.equals(""))
            {
              invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                  parentInfo,
                  InvalidConfigurationInfo.Severity.ERROR,
                  MessageFormat
                  .format(
                      Messages
                      .getString("StackStarterExtensionValidator.StackStartParameter.Runtime.notSetDataTyp"),
                      parameterName,
                      _stackName),
                      nodeResolver.resolveNode(_stackStartParameter, ATTR_DATA_TYPE)));
              checkDataType = false;
            }
            else if (!this.getListOfDataType("ALL_VALID_DATATYPES", mapOfDataTypeList).contains(
                dataTypeParameter.toLowerCase()))
            {
              checkDataType = false;
              invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                  parentInfo,
                  InvalidConfigurationInfo.Severity.ERROR,
                  MessageFormat.format(Messages
                      .getString("StackStarterExtensionValidator.StackStartParameter.Runtime.invalidDataTyp"),
                      parameterName,
                      _stackName,
                      dataTypeParameter,
                      parameterName,
                      this.getListOfDataType("ALL_VALID_DATATYPES", mapOfDataTypeList)),
                      nodeResolver.resolveNode(_stackStartParameter, ATTR_DATA_TYPE)));
            }
            else
            {
              checkDataType = true;
            }

          }
          // The name is requested under the starter's event whether or not formatting is on;
          // addRequestedParameter ignores a name already present.
          this.addRequestedParameter( parameterName, _eventType);
        }

      }
      else if (typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_CONST_PARAMETER))
      {
        // A constant parameter's name is collected, and its value must come from a non-empty
        // default value; constants never enable the formatting checks.
        parameterName = _stackStartParameter.getNameOfParameter();
        if (parameterName == null || parameterName.equals(""))
        {
          invalidConfigurationInfos.add(new InvalidConfigurationInfo(
              parentInfo,
              InvalidConfigurationInfo.Severity.ERROR,
              MessageFormat.format(
                  Messages.getString("StackStarterExtensionValidator.StackStartParameter.Constant.notSetParameterName"),
                  _stackName),
                  nodeResolver.resolveNode(_stackStartParameter, ATTR_NAME_OF_PARAMETER)));
        }
        else
        {
          if (!this.listOfDefinedConstParameterNames.contains(parameterName))
          {
            listOfDefinedConstParameterNames.add(parameterName);
          }
        }
        defaultValue = _stackStartParameter.getDefaultValue();
        if (defaultValue == null || defaultValue.equals(""))
        {
          invalidConfigurationInfos.add(new InvalidConfigurationInfo(
              parentInfo,
              InvalidConfigurationInfo.Severity.ERROR,
              MessageFormat.format(
                  Messages.getString("StackStarterExtensionValidator.StackStartParameter.Constant.notSetValue"),
                  _stackName,
                  _stackStartParameter.getNameOfParameter()),
                  nodeResolver.resolveNode(_stackStartParameter, ATTR_DEFAULT_VALUE),
                  ATTR_DEFAULT_VALUE,
                  true));
        }
        checkDataType = false;
      }

    }

    // The use-default flag is required. When it is true, the default value must be non-null and
    // carry a default type that is one of the three parameter keys.
    boolUseDefaultValue = _stackStartParameter.getUseDefaultValue();
    if (boolUseDefaultValue == null)
    {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(
          parentInfo,
          InvalidConfigurationInfo.Severity.ERROR,
          MessageFormat
              .format(
                  Messages
                      .getString("StackStarterExtensionValidator.StackStartParameter.notSetUseDefault"),
                      _stackName,
                      _stackStartParameter.getNameOfParameter()),
                      nodeResolver.resolveNode( _stackStartParameter, ATTR_USE_DEFAULT)));
    }
    else if (boolUseDefaultValue)
    {
      defaultValue = _stackStartParameter.getDefaultValue();
      // Only null is rejected at this level; an empty default is caught later for M/OMS and
      // runtime default types but passes for a constant default.
      if (defaultValue == null)
      {
        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
            parentInfo,
            InvalidConfigurationInfo.Severity.ERROR,
            MessageFormat
                .format(
                    Messages
                        .getString("StackStarterExtensionValidator.StackStartParameter.default.notSetDefaultValue"),
                        _stackName,
                        _stackStartParameter.getNameOfParameter()),
                        nodeResolver.resolveNode(_stackStartParameter, ATTR_DEFAULT_VALUE),
                        ATTR_DEFAULT_VALUE,
                        true));
        useDefaultAndDefaultValueNotNull = false;
      }
      else
      {
        // Set before the default's type is checked, so the boolean default check at the end
        // depends only on a non-null default and a valid boolean input format.
        useDefaultAndDefaultValueNotNull = true;
        String typeOfParameterDefaultValue = _stackStartParameter.getTypeOfDefaultParameter();
        if (typeOfParameterDefaultValue == null || typeOfParameterDefaultValue.equals(""))
        {
          invalidConfigurationInfos.add(new InvalidConfigurationInfo(
              parentInfo,
              InvalidConfigurationInfo.Severity.ERROR,
              MessageFormat
                  .format(
                      Messages
                          .getString("StackStarterExtensionValidator.StackStartParameter.default.notSetValueParameterType"),
                          _stackStartParameter.getNameOfParameter(),
                          _stackName,
                          typeOfParameterDefaultValue,
                          _stackStartParameter.getDefaultValue(),
                          BasicArchiveConfiguration.VALID_KEYS_OF_PARAMETER_TYPES),
                          nodeResolver.resolveNode(_stackStartParameter, ATTR_DEFAULT_VALUE_TYPE),
                          ATTR_DEFAULT_VALUE_TYPE,
                          true));
        }
        else if (!typeOfParameterDefaultValue.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER)
            && !typeOfParameterDefaultValue.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_CONST_PARAMETER)
            && !typeOfParameterDefaultValue.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER))
        {
          invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
              InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                  .getString("StackStarterExtensionValidator.StackStartParameter.default.invalidDataTyp"),
                  _stackStartParameter
                      .getNameOfParameter(), _stackName, typeOfParameterDefaultValue,
                      BasicArchiveConfiguration.VALID_KEYS_OF_PARAMETER_TYPES),
                      nodeResolver.resolveNode(_stackStartParameter, ATTR_DEFAULT_VALUE_TYPE)));
        }
        else
        {

          String parameterNameAsDefaultValue = null;

          // For an M/OMS default, the default value is a parameter name and is checked the same
          // way as an M/OMS parameter itself; it overwrites dataTypeParameter with that
          // parameter's type.
          if (typeOfParameterDefaultValue.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER))
          {
            parameterNameAsDefaultValue = defaultValue;

            if (parameterNameAsDefaultValue == null || parameterNameAsDefaultValue.equals(""))
            {
              checkDataTypeBecauseDefault = false;
              invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                  parentInfo,
                  InvalidConfigurationInfo.Severity.ERROR,
                  MessageFormat
                  .format(
                      Messages
                      .getString("StackStarterExtensionValidator.StackStartParameter.Moms.default.notSetParameterName"),
                      _stackStartParameter.getNameOfParameter(),
                      _stackName),
                      nodeResolver.resolveNode(_stackStartParameter, ATTR_DEFAULT_VALUE),
                      ATTR_DEFAULT_VALUE,
                      true));
            }
            else
            {
              helpParameterAsDefaultValue = this.parameterValidator.getParameter(parameterNameAsDefaultValue);
              if (helpParameterAsDefaultValue == null)
              {
                checkDataTypeBecauseDefault = false;
                invalidConfigurationInfos
                .add(new InvalidConfigurationInfo(
                    parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat
                    .format(
                        Messages
                        .getString("StackStarterExtensionValidator.StackStartParameter.Moms.default.invalidParameterNameDoesNotExist"),
                        _stackStartParameter
                            .getNameOfParameter(),
                            _stackName,
                            parameterNameAsDefaultValue),
                            nodeResolver.resolveNode(_stackStartParameter, ATTR_DEFAULT_VALUE)));
              }
              else
              {
                dataTypeParameter = helpParameterAsDefaultValue.getType();
                if (dataTypeParameter == null || dataTypeParameter.equals(""))
                {
                  checkDataTypeBecauseDefault = false;
                  invalidConfigurationInfos
                  .add(new InvalidConfigurationInfo(
                      parentInfo,
                      InvalidConfigurationInfo.Severity.ERROR,
                      MessageFormat
                      .format(
                          Messages
                          .getString("StackStarterExtensionValidator.StackStartParameter.Moms.default.notSetDataTyp"),
                          _stackStartParameter
                              .getNameOfParameter(),
                              _stackName,
                              parameterNameAsDefaultValue),
                              nodeResolver.resolveNode(_stackStartParameter, ATTR_DEFAULT_VALUE)));
                }
                else if (!this.getListOfDataType("ALL_VALID_DATATYPES", mapOfDataTypeList).contains(
                    dataTypeParameter.toLowerCase()))
                {
                  checkDataTypeBecauseDefault = false;
                  invalidConfigurationInfos
                  .add(new InvalidConfigurationInfo(
                      parentInfo,
                      InvalidConfigurationInfo.Severity.ERROR,
                      MessageFormat
                      .format(
                          Messages
                          .getString("StackStarterExtensionValidator.StackStartParameter.Moms.default.invalidDataTyp"),
                          _stackStartParameter
                              .getNameOfParameter(),
                              _stackName,
                              dataTypeParameter,
                              parameterNameAsDefaultValue,
                              this.getListOfDataType("ALL_VALID_DATATYPES", mapOfDataTypeList)),
                              nodeResolver.resolveNode(_stackStartParameter, ATTR_DEFAULT_VALUE)));
                }
                else
                {
                  checkDataTypeBecauseDefault = true;
                }

              }
              // Like the main M/OMS branch, the default's name is added even when the lookup above
              // failed.
              if(!listOfRequestedMomsParameterNames.contains(parameterNameAsDefaultValue))
              {
            	  listOfRequestedMomsParameterNames.add(parameterNameAsDefaultValue);
              }
            }

          }
          else if (typeOfParameterDefaultValue.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER))
          {
            // For a runtime default, the default value names a runtime parameter that is requested
            // under the event; its type comes from the entry's own data-type attribute, checked
            // only when formatting is on.
            parameterNameAsDefaultValue = defaultValue;

            if (parameterNameAsDefaultValue == null || parameterNameAsDefaultValue.equals(""))
            {
              checkDataTypeBecauseDefault = false;
              invalidConfigurationInfos
              .add(new InvalidConfigurationInfo(
                  parentInfo,
                  InvalidConfigurationInfo.Severity.ERROR,
                  MessageFormat
                  .format(
                      Messages
                      .getString("StackStarterExtensionValidator.StackStartParameter.Runtime.default.notSetParameterName"),
                      _stackStartParameter
                          .getNameOfParameter(),
                          _stackName),
                          nodeResolver.resolveNode(_stackStartParameter, ATTR_DEFAULT_VALUE),
                          ATTR_DEFAULT_VALUE,
                          true));
            }
            else
            {

              if (boolFormatValue)
              {
                dataTypeParameter = _stackStartParameter.getDataType();
                if (dataTypeParameter == null || dataTypeParameter.equals(""))
                {
                  checkDataTypeBecauseDefault = false;
                  invalidConfigurationInfos
                  .add(new InvalidConfigurationInfo(
                      parentInfo,
                      InvalidConfigurationInfo.Severity.ERROR,
                      MessageFormat
                      .format(
                          Messages
                          .getString("StackStarterExtensionValidator.StackStartParameter.Runtime.default.notSetDataTyp"),
                          _stackStartParameter
                              .getNameOfParameter(),
                              _stackName,
                              parameterNameAsDefaultValue),
                              nodeResolver.resolveNode(_stackStartParameter, ATTR_DATA_TYPE),
                              ATTR_DATA_TYPE,
                              true));
                }
                else if (!this.getListOfDataType("ALL_VALID_DATATYPES", mapOfDataTypeList).contains(
                    dataTypeParameter.toLowerCase()))
                {
                  checkDataTypeBecauseDefault = false;
                  invalidConfigurationInfos
                  .add(new InvalidConfigurationInfo(
                      parentInfo,
                      InvalidConfigurationInfo.Severity.ERROR,
                      MessageFormat
                      .format(
                          Messages
                          .getString("StackStarterExtensionValidator.StackStartParameter.Runtime.default.invalidDataTyp"),
                          _stackStartParameter
                              .getNameOfParameter(),
                              _stackName,
                              dataTypeParameter,
                              parameterNameAsDefaultValue,
                              this.getListOfDataType("ALL_VALID_DATATYPES", mapOfDataTypeList)),
                              nodeResolver.resolveNode(_stackStartParameter, ATTR_DATA_TYPE)));
                }
                else
                {
                  checkDataTypeBecauseDefault = true;
                }
              }
              this.addRequestedParameter( parameterNameAsDefaultValue, _eventType);
            }

          }
          else if (typeOfParameterDefaultValue.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_CONST_PARAMETER))
          {
            // For a constant default, the literal value is collected in the constant list; a null
            // value here also points the error at the data-type attribute.
            parameterNameAsDefaultValue = defaultValue;
            if (parameterNameAsDefaultValue == null)
            {
              invalidConfigurationInfos
              .add(new InvalidConfigurationInfo(
                  parentInfo,
                  InvalidConfigurationInfo.Severity.ERROR,
                  MessageFormat
                  .format(
                      Messages
                      .getString("StackStarterExtensionValidator.StackStartParameter.Constant.default.notSetValueOfConstantParameter"),
                      _stackStartParameter
                          .getNameOfParameter(),
                          _stackName),
                          nodeResolver.resolveNode(_stackStartParameter, ATTR_DATA_TYPE)));
            }
            else
            {
              if (!listOfDefinedConstParameterNames.contains(parameterNameAsDefaultValue))
              {
                listOfDefinedConstParameterNames.add(parameterNameAsDefaultValue);
              }
            }
            checkDataTypeBecauseDefault = false;
          }

        }
      }
    }

    // Formatting rules apply only when formatting was requested and at least one path above found
    // a valid data type.
    if (boolFormatValue)
    {
      if (checkDataType || checkDataTypeBecauseDefault)
      {
        // Builds language_country codes in upper case and keeps only those longer than three
        // characters. For example, German in Germany gives "de_DE" (5 characters), kept as
        // "DE_DE", while a locale with no country gives "de_" (3 characters) and is dropped.
        Locale[] supportedLocales = Locale.getAvailableLocales();
        List<String> listOfLocaleStrings = new ArrayList<String>();
        // "en_GB" (Great Britan), "en_US" (Amerika), "de_DE", de_CH, de_AT
        for (int i = 0; i < supportedLocales.length; i++)
        {
          String loopStringLocale = supportedLocales[i].getLanguage() + "_" + supportedLocales[i].getCountry();
          if (loopStringLocale.length() > 3)
          {
            listOfLocaleStrings.add(loopStringLocale.toUpperCase());
          }
        }

        // Configured locales are compared in upper case, so "de_de" and "DE_DE" are both accepted
        // when German in Germany is available.
        value = _stackStartParameter.getLocaleInput();
        if (value != null && !value.equals(""))
        {
          if (!listOfLocaleStrings.contains(value.toUpperCase()))
          {
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                    .getString("StackStarterExtensionValidator.StackStartParameter.Formatting.errorNotSupportedLocaleInput"),
                    value,
                    _stackStartParameter.getNameOfParameter(),
                    _stackName,
                    listOfLocaleStrings),
                    nodeResolver.resolveNode( _stackStartParameter, ATTR_LOCALE_INPUT)));
          }
        }

        value = _stackStartParameter.getLocaleOutput();
        if (value != null && !value.equals(""))
        {
          if (!listOfLocaleStrings.contains(value.toUpperCase()))
          {
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                    .getString("StackStarterExtensionValidator.StackStartParameter.Formatting.errorNotSupportedLocaleOutput"),
                    value,
                    _stackStartParameter.getNameOfParameter(),
                    _stackName,
                    listOfLocaleStrings),
                    nodeResolver.resolveNode( _stackStartParameter, ATTR_LOCALE_OUTPUT)));
          }
        }

        // Only types in ALL_DATATYPES_4_FORMATTING get format-string checks; any other valid type
        // produces the warning in the final else branch.
        if (this.getListOfDataType("ALL_DATATYPES_4_FORMATTING", mapOfDataTypeList).contains(
            dataTypeParameter.toLowerCase()))
        {
          formatStringInput = _stackStartParameter.getDataFormatInput();
          formatStringOutput = _stackStartParameter.getDataFormatOutput();

          // Date formats are checked for input and output against separate fixed lists, using
          // exact, case-sensitive matching.
          if (this.getListOfDataType("DATATYPES_4_FORMATTING_DATE", mapOfDataTypeList).contains(
              dataTypeParameter.toLowerCase()))
          {

            if (formatStringInput != null && !formatStringInput.equals(""))
            {
              if (!this.getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_IN", mapOfDataTypeList).contains(
                  formatStringInput))
              {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                        .getString("StackStarterExtensionValidator.StackStartParameter.Formatting.date.errorInvalidFormatStringInput"),
                        formatStringInput,
                        _stackStartParameter.getNameOfParameter(),
                        _stackName,
                        this.getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_IN", mapOfDataTypeList)),
                        nodeResolver.resolveNode( _stackStartParameter, ATTR_DATA_FORMAT_INPUT)));
              }
            }
            if (formatStringOutput != null && !formatStringOutput.equals(""))
            {
              if (!this.getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_OUT", mapOfDataTypeList).contains(
                  formatStringOutput))
              {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                        .getString("StackStarterExtensionValidator.StackStartParameter.Formatting.date.errorInvalidFormatStringOutput"),
                        formatStringOutput,
                        _stackStartParameter.getNameOfParameter(),
                        _stackName,
                        this.getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_OUT", mapOfDataTypeList)),
                        nodeResolver.resolveNode( _stackStartParameter, ATTR_DATA_FORMAT_OUTPUT)));
              }
            }
          }
          else if (this.getListOfDataType("DATATYPES_4_FORMATTING_STRING", mapOfDataTypeList).contains(
              dataTypeParameter.toLowerCase()))
          {

            if (formatStringOutput != null && !formatStringOutput.equals(""))
            {
              if (!this.getListOfDataType("VALID_FORMAT_STRINGS_4_STRING_IN_OUT", mapOfDataTypeList).contains(
                  formatStringOutput))
              {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                        .getString("StackStarterExtensionValidator.StackStartParameter.Formatting.string.errorInvalidFormatStringOutput"),
                        formatStringOutput,
                        _stackStartParameter.getNameOfParameter(),
                        _stackName,
                        this.getListOfDataType("VALID_FORMAT_STRINGS_4_STRING_IN_OUT", mapOfDataTypeList)),
                        nodeResolver.resolveNode( _stackStartParameter, ATTR_DATA_FORMAT_OUTPUT)));
              }
            }

          }
          else if (this.getListOfDataType("DATATYPES_4_FORMATTING_BOOLEAN",
              mapOfDataTypeList).contains(dataTypeParameter.toLowerCase()))
          {

            // A boolean input format is compared in lower case; the result is kept for the
            // default-value check at the end of this method.
            if (formatStringInput != null && !formatStringInput.equals(""))
            {
              if (!this.getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_IN", mapOfDataTypeList).contains(
                  formatStringInput.toLowerCase()))
              {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                        .getString("StackStarterExtensionValidator.StackStartParameter.Formatting.boolean.errorInvalidFormatStringInput"),
                        formatStringInput,
                        _stackStartParameter.getNameOfParameter(),
                        _stackName,
                        this.getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_IN", mapOfDataTypeList)),
                        nodeResolver.resolveNode( _stackStartParameter, ATTR_DATA_FORMAT_INPUT)));
                validBooleanFormatStringInput = false;
              }
              else
              {
                validBooleanFormatStringInput = true;
              }
            }

            // The boolean output format is compared exactly as written, unlike the input format
            // above.
            if (formatStringOutput != null && !formatStringOutput.equals(""))
            {
              if (!this.getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_OUT", mapOfDataTypeList).contains(
                  formatStringOutput))
              {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                        .getString("StackStarterExtensionValidator.StackStartParameter.Formatting.boolean.errorInvalidFormatStringOutput"),
                        formatStringOutput,
                        _stackStartParameter.getNameOfParameter(),
                        _stackName,
                        this.getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_OUT", mapOfDataTypeList)),
                        nodeResolver.resolveNode( _stackStartParameter, ATTR_DATA_FORMAT_OUTPUT)));
              }
            }

          }
          else if (this.getListOfDataType("DATATYPES_4_FORMATTING_INTEGER",
              mapOfDataTypeList).contains(dataTypeParameter.toLowerCase()))
          {

            // Integer input formats are compared in lower case and output formats exactly as
            // written.
            if (formatStringInput != null && !formatStringInput.equals(""))
            {
              if (!this.getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_IN", mapOfDataTypeList).contains(
                  formatStringInput.toLowerCase()))
              {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                        .getString("StackStarterExtensionValidator.StackStartParameter.Formatting.integer.errorInvalidFormatStringInput"),
                        formatStringInput,
                        _stackStartParameter.getNameOfParameter(),
                        _stackName,
                        this.getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_IN", mapOfDataTypeList)),
                        nodeResolver.resolveNode( _stackStartParameter, ATTR_DATA_FORMAT_INPUT)));
              }
            }

            if (formatStringOutput != null && !formatStringOutput.equals(""))
            {
              if (!this.getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_OUT", mapOfDataTypeList).contains(
                  formatStringOutput))
              {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                        .getString("StackStarterExtensionValidator.StackStartParameter.Formatting.integer.errorInvalidFormatStringOutput"),
                        formatStringOutput,
                        _stackStartParameter.getNameOfParameter(),
                        _stackName,
                        this.getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_OUT", mapOfDataTypeList)),
                        nodeResolver.resolveNode( _stackStartParameter, ATTR_DATA_FORMAT_OUTPUT)));
              }
            }
          }
          else if (this.getListOfDataType("DATATYPES_4_FORMATTING_FLOAT",
              mapOfDataTypeList).contains(dataTypeParameter.toLowerCase()))
          {

            // For float types only the output format is checked.
            if (formatStringOutput != null && !formatStringOutput.equals(""))
            {
              if (!this.getListOfDataType("VALID_FORMAT_STRINGS_4_FLOAT_OUT", mapOfDataTypeList).contains(
                  formatStringOutput))
              {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                        .getString("StackStarterExtensionValidator.StackStartParameter.Formatting.float.errorInvalidFormatStringOutput"),
                        formatStringOutput,
                        _stackStartParameter.getNameOfParameter(),
                        _stackName,
                        this.getListOfDataType("VALID_FORMAT_STRINGS_4_FLOAT_OUT", mapOfDataTypeList)),
                        nodeResolver.resolveNode( _stackStartParameter, ATTR_DATA_FORMAT_OUTPUT)));
              }
            }

          }
          else if (this.getListOfDataType("DATATYPES_4_FORMATTING_CURRENCY", mapOfDataTypeList).contains(
              dataTypeParameter.toLowerCase()))
          {
            // A currency type is accepted as valid but is reported as a warning because its
            // formatting is not supported.
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                InvalidConfigurationInfo.Severity.WARNING, MessageFormat.format(Messages
                    .getString("StackStarterExtensionValidator.StackStartParameter.Formatting.currency.notSupportedDataTypeCurrency"),
                    dataTypeParameter,
                    _stackStartParameter.getNameOfParameter(),
                    _stackName),
                    nodeResolver.resolveNode( _stackStartParameter, ATTR_DATA_TYPE)));
          }

        }
        else
        {
          // A valid but unformattable type with formatting turned on is only a warning, so it does
          // not make configure fail.
          this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.WARNING,
              MessageFormat.format(Messages
                  .getString("StackStarterExtensionValidator.StackStartParameter.Formatting.notFormatableDataType"),
                  dataTypeParameter,
                  _stackStartParameter.getNameOfParameter(),
                  _stackName,
                  this.getListOfDataType("ALL_DATATYPES_4_FORMATTING", mapOfDataTypeList)),
                  nodeResolver.resolveNode(_stackStartParameter, ATTR_DATA_TYPE)));           
          
        }
      }
    }

    // With a default value and an accepted boolean input format, the default must equal one of the
    // two words around the first "/". For example, format "yes/no" gives "yes" and "no", so
    // default "maybe" is reported; the comparison uses equals and is case-sensitive.
    if (useDefaultAndDefaultValueNotNull && validBooleanFormatStringInput)
    {
      int helpIntIn = formatStringInput.indexOf("/");
      String helpStrTrueIn = formatStringInput.substring(0, helpIntIn);
      String helptStrFalseIn = formatStringInput.substring((helpIntIn + 1));
      if (!defaultValue.equals(helpStrTrueIn) && !defaultValue.equals(helptStrFalseIn))
      {
        this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
            InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                .getString("StackStarterExtensionValidator.StackStartParameter.Formatting.boolean.defaultValueNotSuitableToFormatInputString"),
                defaultValue,
                _stackStartParameter.getNameOfParameter(),
                _stackName,
                formatStringInput,
                helpStrTrueIn,
                helptStrFalseIn),
                nodeResolver.resolveNode( _stackStartParameter, ATTR_DEFAULT_VALUE)));
      }
    }

  }

  
  /**
   * Lazily creates the list for an event and adds the name only if it is not there yet; a null
   * event is a valid HashMap key and gets its own list.
   */
  private void addRequestedParameter( String parameterName, StackEvent eventType)
  {
    List<String> parameterNames = this.listOfRequestedParameterNamesFromExtensionContext.get( eventType);
    if( parameterNames == null)
    {
      parameterNames = new ArrayList<>();
      this.listOfRequestedParameterNamesFromExtensionContext.put( eventType, parameterNames);
    }
    if ( parameterNames.contains( parameterName) == false)
    {
      parameterNames.add( parameterName);
    }
  }
  
  /**
   * No external resources are resolved, so the resolver is ignored.
   */
  @Override
	public void setURIResolver(URIResolver resolver) 
  {
	// not needed
  }

  @Override
	public List<String> getGroupNames()
  {
	  // This extension defines no groups of its own.
	  return null;
  }

/**
 * Both group-name getters delegate to the unmarshalled configuration and need a successful
 * unmarshal first.
 */
@Override
public Collection<String> getGroupNamesForGroupStartEvents() {
	return this.stackStarterConfiguration.getGroupNamesForGroupStartEvents();
}

@Override
public Collection<String> getGroupNamesForGroupEndEvents() {
	return this.stackStarterConfiguration.getGroupNamesForGroupEndEvents();
}

/**
 * No M/OMS, collect-file or stack-run parameters are updated, for any event type.
 */
@Override
public List<String> getMomsParametersToUpdate(int eventType) 
{
	return null;
}

@Override
public List<String> getCollectFileParametersToUpdate(int eventType) 
{
	return null;
}

@Override
public List<String> getStackRunParametersToUpdate(int eventType) 
{
	return null;
}

/**
 * The name argument is ignored.
 */
@Override
public final void setName(String name) {
	// This methods are final
}

/**
 * The stored name is combined with group event types 7 and 8 in
 * getParameterNamesOfRequestedParameters to rebuild the map key.
 */
@Override
public void setGroupName(String name) {
	this.groupName = name;
}


}
