package de.dorrevia.moms.configuration.validator.sqlextension;

import de.dorrevia.moms.configuration.DateParser;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.dynval.ParameterType;
import de.dorrevia.moms.configuration.extension.sqlextension.SqlExtensionConfiguration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.util.TwosidedMap;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.StackRuntimeParameterNames;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base class for the validation of the configuration of extensions which are based on the sql-extension.
 *
 * @see de.dorrevia.moms.configuration.extension.sqlextension.SqlExtensionConfiguration
 */
public abstract class SqlExtensionValidator {

  /**
   * Xml attribute name for attribute "sql".
   */
  private static final String XML_ATTR_SQL = "sql";

  /**
   * Xml attribute name for attribute "datasource-name".
   */
  private static final String XML_ATTR_DATASOURCE_NAME = "datasource-name";

  /**
   * Xml attribute name for attribute "event".
   */
  private static final String XML_ATTR_EVENT = "event";

  /**
   * Reference to the sql-extension configuration that is to be constructed by this inheritor.
   */
  protected SqlExtensionConfiguration sqlExtensionConfiguration;

  /**
   * Delivers the name of the extension. Is used to build messages for the list of errors in the
   * {@link InvalidConfigurationInfo}s.
   *
   * @return Text for the extension name.
   */
  protected abstract String getParentInfo();

  /**
   * Delivers all event types that are possible for this extension and be referred by name from xml document.
   *
   * @return All event types for this extension.
   */
  protected abstract TwosidedMap<Integer, String> getPossibleEventTypes();

  /**
   * This method is called by the Validator when a runtime parameter is requested. If the name of the parameter
   * is one of the predefined parameter names, the type of this parameter is looked for.
   *
   * @param parameterName Name of the (runtime) parameter to validate.
   * @return Type of the parameter.
   */
  protected abstract Class<?> getPredefinedRuntimeParameterType(String parameterName);

  /**
   * Validates the sql-extension configuration from xml file.
   *
   * @param element                   Reference to the element that contains the configuration data.
   * @param nodeResolver              Reference to the node resolver to use for linking a message to its xml-position.
   * @param extensionConfiguration    Reference to the configuration of the current extension to be edited.
   * @param parameterValidator        Reference to the parameter validator to use for looking up requested M/OMS-parameter.
   * @param invalidConfigurationInfos Output collection for error messages of invalid configuration parts.
   */
  protected void validate(
      Element element,
      NodeResolver nodeResolver,
      ExtensionConfiguration extensionConfiguration,
      ParameterValidator parameterValidator,
      Collection<InvalidConfigurationInfo> invalidConfigurationInfos) {
    // Subclasses must assign the configuration before calling this method. Every setter and
    // parameter list below writes into it, so it cannot be null.
    if (sqlExtensionConfiguration == null) {
      throw new IllegalStateException("SqlExtensionConfiguration was not created by inheritor.");
    }
    // A missing element yields exactly one error and nothing else is read. The configuration keeps
    // whatever values it was created with.
    if (element == null) {
      invalidConfigurationInfos.add(
          new InvalidConfigurationInfo(
              getParentInfo(),
              InvalidConfigurationInfo.Severity.ERROR,
              Messages.getString("noConfigurationElementPassed"),
              nodeResolver.resolveNode(extensionConfiguration, null)));
      return;
    }
    // Getting the event type to be called by this extension
    String str = DynamicValueValidator.getElementAttribute(element, XML_ATTR_EVENT);
    // A missing event attribute is reported, but validation goes on so that all remaining errors
    // are collected in the same run.
    if (str != null) {
      // Parse and set the event type to call if specified
      try {
        // The event is resolved before any parameter is handled because the parameter bookkeeping
        // below is keyed by getEventToCall(). If the name lookup throws IllegalArgumentException,
        // only an error is recorded and the previously held event value stays in place. Parameters
        // are then keyed under that value.
        sqlExtensionConfiguration.setEventToCall(this.getPossibleEventTypes().getT(str));
      } catch (IllegalArgumentException e) {
        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
            getParentInfo(),
            InvalidConfigurationInfo.Severity.ERROR,
            MessageFormat.format(Messages.getString("ParameterSetterValidator.invalidEvent"), str),
            nodeResolver.resolveElement(element, XML_ATTR_EVENT, element)));
      }
    } else {
      invalidConfigurationInfos.add(
          new InvalidConfigurationInfo(
              getParentInfo(),
              InvalidConfigurationInfo.Severity.ERROR,
              MessageFormat.format(Messages.getString("SqlExtensionValidator.eventTypNotSet"), str),
              nodeResolver.resolveElement(element, XML_ATTR_EVENT, element), XML_ATTR_EVENT, true));
    }

    // Getting the sql to be executed on the database.
    str = DynamicValueValidator.getElementAttribute(element, XML_ATTR_SQL);
    // Validation does not stop after errors. Each missing attribute adds its own entry, and the
    // setters are called only for values that are present.
    if (str == null) {
      invalidConfigurationInfos.add(
          new InvalidConfigurationInfo(
              getParentInfo(),
              InvalidConfigurationInfo.Severity.ERROR,
              Messages.getString("SqlExtensionValidator.sqlNotSet"),
              nodeResolver.resolveElement(element, XML_ATTR_SQL, element), XML_ATTR_SQL, true));
    } else {
      sqlExtensionConfiguration.setSql(str);
    }

    // Get bind parameters for this sql
    NodeList parameters = element.getElementsByTagName("BindParameter");
    Element parameterElement;
    // getElementsByTagName returns matching descendants at any depth in document order, not only
    // direct children. The bind parameter list therefore follows the order of the BindParameter
    // elements in the document.
    for (int i = 0; i < parameters.getLength(); i++) {
      // The cast cannot fail because a tag-name NodeList contains only Element nodes.
      parameterElement = (Element) parameters.item(i);
      validateBindParameter(
          element, parameterElement, nodeResolver, parameterValidator, invalidConfigurationInfos,
          parameterValidator.getDateParser());
    }

    // Get result parameters for this sql
    parameters = element.getElementsByTagName("ResultParameter");
    // Result parameters are handled after all bind parameters. Each kind is appended to its own
    // list in document order.
    for (int i = 0; i < parameters.getLength(); i++) {
      parameterElement = (Element) parameters.item(i);
      validateResultParameter(
          element, parameterElement, nodeResolver, parameterValidator, invalidConfigurationInfos,
          parameterValidator.getDateParser());
    }

    // Getting the name of the dataSource used by this extension
    str = DynamicValueValidator.getElementAttribute(element, XML_ATTR_DATASOURCE_NAME);
    // The datasource name is read last and, like the sql, is set only when present.
    if (str == null) {
      invalidConfigurationInfos.add(
          new InvalidConfigurationInfo(
              getParentInfo(),
              InvalidConfigurationInfo.Severity.ERROR,
              Messages.getString("SqlExtensionValidator.dataSourceNameNotSet"),
              nodeResolver.resolveElement(element, XML_ATTR_DATASOURCE_NAME, element),
              XML_ATTR_DATASOURCE_NAME, true));
    } else {
      sqlExtensionConfiguration.setDataSourceName(str);
    }
  }

  /**
   * Validates result parameter configuration parts and sets the required properties at the result parameter of
   * the sql-extension configuration.
   *
   * @param elementWithNodeId         Reference to the element containing node id (i.e. line number) of whole object.
   * @param element                   Reference to the element that contains configuration of a single result parameter.
   * @param nodeResolver              Reference to the node resolver to use for linking a message to its xml-position.
   * @param parameterValidator        Reference to the parameter validator to use for looking up requested M/OMS-parameter.
   * @param invalidConfigurationInfos Output collection for error messages of invalid configuration parts.
   * @param dateParser                Parser for date values.
   */
  private void validateResultParameter(
      Element elementWithNodeId,
      Element element,
      NodeResolver nodeResolver,
      ParameterValidator parameterValidator,
      Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
      DateParser dateParser) {
    String str;// Get and set parameter name
    str = DynamicValueValidator.getElementAttribute(element, "parameter-name");
    // A missing name is reported, but the type is still checked below so both errors can appear
    // for the same element.
    if (str == null) {
      invalidConfigurationInfos.add(
          new InvalidConfigurationInfo(
              getParentInfo(),
              InvalidConfigurationInfo.Severity.ERROR,
              Messages.getString("ParameterSetterValidator.parameterNameNotSet"),
              nodeResolver.resolveElement(element, "parameter-name", elementWithNodeId),
              "parameter-name", true));
    }
    String parameterName = str;

    // Get and set parameter type (M/OMS- or Runtime-Parameter)
    ParameterType parameterType = null;
    str = DynamicValueValidator.getElementAttribute(element, "parameter-type");
    if (str == null) {
      invalidConfigurationInfos.add(
          new InvalidConfigurationInfo(
              getParentInfo(),
              InvalidConfigurationInfo.Severity.ERROR,
              Messages.getString("ParameterSetterValidator.parameterTypeNotSet"),
              nodeResolver.resolveElement(element, "parameter-type", elementWithNodeId),
              "parameter-type", true));
    } else if (str.equals("M/OMS-Parameter")) {
      parameterType = ParameterType.OMS;
    } else if (str.equals("Runtime-Parameter")) {
      parameterType = ParameterType.RUNTIME;
    } else {
      invalidConfigurationInfos.add(
          new InvalidConfigurationInfo(
              getParentInfo(),
              InvalidConfigurationInfo.Severity.ERROR,
              Messages.getString("ParameterSetterValidator.illegalParameterType"),
              nodeResolver.resolveElement(element, "parameter-type", elementWithNodeId)));
    }

    // A parameter is processed further only when both name and type are known. Otherwise only the
    // errors above remain.
    if (parameterName != null && parameterType != null) {
      // Get and set runtime parameter data type
      Class<?> javaClass = null;
      if (parameterType.equals(ParameterType.OMS)) {
        // Add moms parameter to map of moms parameter to update
        this.addMomsParameterToUpdate(parameterName, sqlExtensionConfiguration.getEventToCall());

        // Get M/OMS-parameter with name parameterName from parameterValidator
        Parameter momsParameter = parameterValidator.getParameter(parameterName);
        if (momsParameter == null) {
          // There is no M/OMS-parameter with name parameterName
          invalidConfigurationInfos.add(
              new InvalidConfigurationInfo(
                  getParentInfo(),
                  InvalidConfigurationInfo.Severity.ERROR,
                  MessageFormat.format(
                      Messages.getString("ParameterSetterValidator.momsParameterNameNotExists"), parameterName),
                  nodeResolver.resolveElement(element, "parameter-name", elementWithNodeId)));
        } else {
          // Check if this moms parameter is editable
          if (momsParameter.getSystem() && !momsParameter.isEditable()) {
            invalidConfigurationInfos.add(
                new InvalidConfigurationInfo(
                    getParentInfo(),
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                        Messages.getString("ParameterSetterValidator.momsParameterNotEditable"), parameterName),
                    nodeResolver.resolveElement(element, "parameter-name", elementWithNodeId)));
          }
          javaClass = momsParameter.getJavaType();
        }
      } else {
        // Writing to a predefined stack or extension runtime parameter is an error. Its type still
        // comes from the predefined map, and it is not recorded as stored.
        if (StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_NAMES.contains(parameterName)) {
          // This is one of the runtime parameter names predefined by or for the ExecutionController or the
          // ExtensionController.
          invalidConfigurationInfos.add(
              new InvalidConfigurationInfo(
                  getParentInfo(),
                  InvalidConfigurationInfo.Severity.ERROR,
                  MessageFormat.format(
                      Messages.getString("ParameterSetterValidator.runtimeParameterNotEditable"), parameterName),
                  nodeResolver.resolveElement(element, "parameter-name", elementWithNodeId)));
          // Determine the data type of the parameter by looking it up in a map with predefined runtime parameters.
          javaClass = StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.get(parameterName);
        } else {
          // Add parameter name to map of stored parameter names
          this.addStoredParameterName(parameterName, sqlExtensionConfiguration.getEventToCall());
          str = DynamicValueValidator.getElementAttribute(element, "runtime-parameter-data-type");
          if (str == null) {
            invalidConfigurationInfos.add(
                new InvalidConfigurationInfo(
                    getParentInfo(),
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                        Messages.getString("ParameterSetterValidator.runtimeParameterTypeNotSet"), parameterName),
                    nodeResolver.resolveElement(element, "runtime-parameter-data-type", elementWithNodeId),
                    "runtime-parameter-data-type", true));
          } else {
            // A null type means the attribute value is not a known type name.
            javaClass = Parameter.getJavaType(str);
            if (javaClass == null) {
              invalidConfigurationInfos.add(
                  new InvalidConfigurationInfo(
                      getParentInfo(),
                      InvalidConfigurationInfo.Severity.ERROR,
                      MessageFormat.format(
                          Messages.getString("ParameterSetterValidator.invalidRuntimeParameterType"), parameterName),
                      nodeResolver.resolveElement(element, "runtime-parameter-data-type", elementWithNodeId)));
            }
          }
        }
      }

      // Only parameters with a resolved type are added. Entries that failed earlier validation may
      // still be added when their type was found.
      if (javaClass != null) {
        sqlExtensionConfiguration.getResultParameters().add(
            new de.dorrevia.moms.configuration.extension.api.dynval.Parameter(parameterName, parameterType, javaClass));
      }
    }
  }

  /**
   * Validates bind parameter configuration parts and sets the required properties at the bind parameter of
   * the sql-extension configuration.
   *
   * @param elementWithNodeId         Reference to the element containing node id (i.e. line number) of whole object.
   * @param element                   Reference to the element that contains configuration of a single bind parameter.
   * @param nodeResolver              Reference to the node resolver to use for linking a message to its xml-position.
   * @param parameterValidator        Reference to the parameter validator to use for looking up requested M/OMS-parameter.
   * @param invalidConfigurationInfos Output collection for error messages of invalid configuration parts.
   * @param dateParser                Parser for date values.
   */
  private void validateBindParameter(
      Element elementWithNodeId,
      Element element,
      NodeResolver nodeResolver,
      ParameterValidator parameterValidator,
      Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
      DateParser dateParser) {
    String str;// Get and set parameter name
    str = DynamicValueValidator.getElementAttribute(element, "parameter-name");
    if (str == null) {
      invalidConfigurationInfos.add(
          new InvalidConfigurationInfo(
              getParentInfo(),
              InvalidConfigurationInfo.Severity.ERROR,
              Messages.getString("ParameterSetterValidator.parameterNameNotSet"),
              nodeResolver.resolveElement(element, "parameter-name", elementWithNodeId),
              "parameter-name", true));
    }
    String parameterName = str;

    // Get and set parameter type (M/OMS- or Runtime-Parameter)
    ParameterType parameterType = null;
    str = DynamicValueValidator.getElementAttribute(element, "parameter-type");
    if (str == null) {
      invalidConfigurationInfos.add(
          new InvalidConfigurationInfo(
              getParentInfo(),
              InvalidConfigurationInfo.Severity.ERROR,
              Messages.getString("ParameterSetterValidator.parameterTypeNotSet"),
              nodeResolver.resolveElement(element, "parameter-type", elementWithNodeId),
              "parameter-type", true));
    } else if (str.equals("M/OMS-Parameter")) {
      parameterType = ParameterType.OMS;
    } else if (str.equals("Runtime-Parameter")) {
      parameterType = ParameterType.RUNTIME;
    } else {
      invalidConfigurationInfos.add(
          new InvalidConfigurationInfo(
              getParentInfo(),
              InvalidConfigurationInfo.Severity.ERROR,
              Messages.getString("ParameterSetterValidator.illegalParameterType"),
              nodeResolver.resolveElement(element, "parameter-type", elementWithNodeId)));
    }

    // Both name and type must be known before the bind parameter is resolved further.
    if (parameterName != null && parameterType != null) {
      // Get and set runtime parameter data type
      Class<?> javaClass = null;
      if (parameterType.equals(ParameterType.OMS)) {
        // Get M/OMS-parameter with name parameterName from parameterValidator
        Parameter momsParameter = parameterValidator.getParameter(parameterName);
        if (momsParameter == null) {
          // There is no M/OMS-parameter with name parameterName
          invalidConfigurationInfos.add(
              new InvalidConfigurationInfo(
                  getParentInfo(),
                  InvalidConfigurationInfo.Severity.ERROR,
                  MessageFormat.format(
                      Messages.getString("ParameterSetterValidator.momsParameterNameNotExists"), parameterName),
                  nodeResolver.resolveElement(element, "parameter-name", elementWithNodeId)));
        } else {
          // Unlike result parameters, the name is recorded only after the M/OMS parameter has been
          // found.
          this.sqlExtensionConfiguration.getMomsParameterNames().add(parameterName);
          javaClass = momsParameter.getJavaType();
        }
      } else {
        // Add requested runtime parameter name together with the current event type
        this.addRequestedParameterName(parameterName, sqlExtensionConfiguration.getEventToCall());

        // A type predefined by the subclass takes precedence. The runtime-parameter-data-type
        // attribute is read only when the subclass returns null.
        javaClass = getPredefinedRuntimeParameterType(parameterName);

        if (javaClass == null) {
          // Determine type from attribute value
          str = DynamicValueValidator.getElementAttribute(element, "runtime-parameter-data-type");
          if (str == null) {
            invalidConfigurationInfos.add(
                new InvalidConfigurationInfo(
                    getParentInfo(),
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                        Messages.getString("ParameterSetterValidator.runtimeParameterTypeNotSet"), parameterName),
                    nodeResolver.resolveElement(element, "runtime-parameter-data-type", elementWithNodeId),
                    "runtime-parameter-data-type", true));
          } else {
            javaClass = Parameter.getJavaType(str);
            if (javaClass == null) {
              invalidConfigurationInfos.add(
                  new InvalidConfigurationInfo(
                      getParentInfo(),
                      InvalidConfigurationInfo.Severity.ERROR,
                      MessageFormat.format(
                          Messages.getString("ParameterSetterValidator.invalidRuntimeParameterType"), parameterName),
                      nodeResolver.resolveElement(element, "runtime-parameter-data-type", elementWithNodeId)));
            }
          }
        }
      }

      // Bind parameters without a resolved type are left out of the bind list.
      if (javaClass != null) {
        sqlExtensionConfiguration.getBindParameters().add(
            new de.dorrevia.moms.configuration.extension.api.dynval.Parameter(parameterName, parameterType, javaClass));
      }
    }
  }

  /**
   * Map with list of requested parameter names. Key is event type, value is a list of requested parameter names.
   */
  protected Map<Integer, List<String>> requestedParameterNames = new HashMap<Integer, List<String>>();

  /**
   * Map with list of stored parameter names. Key is event type, value is a list of stored parameter names.
   */
  protected Map<Integer, List<String>> storedParameterNames = new HashMap<Integer, List<String>>();

  /**
   * Map with list of moms parameter name to update. Key is the event type, value is a list of parameter
   * names.
   */
  private Map<Integer, List<String>> momsParameterToUpdate = new HashMap<Integer, List<String>>();

  /**
   * Adds a new requested parameter name to the list of requested parameter for the passed event
   * type.
   *
   * @param parameterName Name of the parameter to request.
   * @param eventType     Event type for which the parameter is requested.
   */
  protected void addRequestedParameterName(String parameterName, int eventType) {
    // Lists are created on first use per event type. Names are appended without a duplicate check,
    // so repeated names and repeated validation runs add further entries.
    List<String> requestedParameterNameList = this.requestedParameterNames.get(eventType);
    if (requestedParameterNameList == null) {
      this.requestedParameterNames.put(eventType, requestedParameterNameList = new ArrayList<String>());
    }
    requestedParameterNameList.add(parameterName);
  }

  /**
   * Adds a new stored parameter name to the list of stored parameter for the passed event
   * type.
   *
   * @param parameterName Name of the parameter to store.
   * @param eventType     Event type for which the parameter is store to.
   */
  protected void addStoredParameterName(String parameterName, int eventType) {
    // Same lazy per-event list as for requested names. Duplicates are kept.
    List<String> storedParameterNameList = this.storedParameterNames.get(eventType);
    if (storedParameterNameList == null) {
      this.storedParameterNames.put(eventType, storedParameterNameList = new ArrayList<String>());
    }
    storedParameterNameList.add(parameterName);
  }

  /**
   * Adds a new m/oms parameter name to the list of parameter to update for the passed event
   * type.
   *
   * @param parameterName Name of the m/oms parameter to update.
   * @param eventType     Event type for which the parameter is update.
   */
  protected void addMomsParameterToUpdate(String parameterName, int eventType) {
    // Same lazy per-event list. These maps are never cleared by this class, so they accumulate
    // across validation runs on the same instance.
    List<String> momsParameterList = this.momsParameterToUpdate.get(eventType);
    if (momsParameterList == null) {
      this.momsParameterToUpdate.put(eventType, momsParameterList = new ArrayList<String>());
    }
    momsParameterList.add(parameterName);
  }

  /**
   * Dummy implementation.
   */
  public void setURIResolver(URIResolver resolver) {

  }

  /**
   * Returns the event configured for this extension.
   */
  public int[] getEventsToCall() {
    // Always exactly one event. This needs a configuration created by a prior validation,
    // otherwise dereferencing it throws NullPointerException.
    return new int[]{this.sqlExtensionConfiguration.getEventToCall()};
  }

  /**
   * Returns the names of the M/OMS parameters to update for the passed event type.
   */
  public List<String> getMomsParametersToUpdate(int eventType) {
    // Returns null when no M/OMS parameter was recorded for the event. Otherwise it returns the
    // stored list itself.
    return this.momsParameterToUpdate.get(new Integer(eventType));
  }
}
