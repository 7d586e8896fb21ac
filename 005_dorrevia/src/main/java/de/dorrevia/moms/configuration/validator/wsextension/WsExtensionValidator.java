/*
 * Reads a web-service extension element from an XML configuration and copies its settings into a
 * WsExtensionConfiguration that a subclass supplies. For each missing or invalid setting it adds
 * an error entry to the caller's collection and keeps going instead of stopping. validate reads
 * the event, operation, SOAP and HTTP settings in turn. It then hands every RequestParameter,
 * ResultParameter and CustomHeader element to its own checker, and finally reads the URL and the
 * first Proxy element. The checkers work out each parameter's data type and append WsParameter or
 * WsHeaderParameter objects to the configuration. They also record parameter and resource names in
 * per-event maps, keyed by the event id set at that moment, which subclasses read back through the
 * protected getters.
 */
package de.dorrevia.moms.configuration.validator.wsextension;

import de.dorrevia.moms.configuration.DateParser;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.wsextension.WsExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.wsextension.WsHeaderParameter;
import de.dorrevia.moms.configuration.extension.wsextension.WsHeaderParameter.HeaderParameterType;
import de.dorrevia.moms.configuration.extension.wsextension.WsParameter;
import de.dorrevia.moms.configuration.extension.wsextension.WsParameter.ParameterType;
import de.dorrevia.moms.configuration.model.BaseParameter;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.util.TwosidedMap;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo.Severity;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.StackRuntimeParameterNames;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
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
 * Subclasses provide three things: the configuration object through setWsExtensionConfiguration,
 * the source label for messages, and the event name table. This class adds to the per-event name
 * maps on every validate call and never clears them.
 */
public abstract class WsExtensionValidator {

  /**
   * Attribute names read from the extension element, its parameter children and its Proxy child.
   * XML_ATTR_PARAMETER_TYPE_RESOURCE is an exception: it is a value of the parameter-type
   * attribute, not an attribute name.
   */
  private static final String XML_ATTR_OPERATION = "operation-name";
  private static final String XML_ATTR_OPERATION_NS = "operation-namespace";
  private static final String XML_ATTR_SOAP_ACTION = "soap-action";
  private static final String XML_ATTR_HTTP_CHUNK_LEN = "http-chunk-len";
  private static final String XML_ATTR_WEBSERVICE_URL = "url";
  private static final String XML_ATTR_WEBSERVICE_URL_IS_RTP = "urlFromRuntimeParameter";
  private static final String XML_ATTR_EVENT = "event";
  private static final String XML_ATTR_NAME_PARAMETER_DATA_TYPE = "runtime-parameter-data-type";
  private static final String XML_ATTR_NAME_PARAMETER_NAME = "parameter-name";
  private static final String XML_ATTR_NAME_PARAMETER_TYPE = "parameter-type";
  private static final String XML_ATTR_PARAMETER_TYPE_RESOURCE = "Resource";
  private static final String XML_ATTR_NAME_WS_PARAMETER_NAME = "ws-parameter-name";
  private static final String XML_ATTR_NAME_WS_PARAMETER_NAMESPACE = "ws-parameter-namespace";
  private static final String XML_ATTR_NAME_WS_PARAMETER_DATA_TYPE = "ws-parameter-data-type";
  private static final String XML_ATTR_NAME_WS_PROXY_ADDRESS = "address";
  private static final String XML_ATTR_NAME_WS_PROXY_PORT = "port";
  /**
   * Every setter call in validate writes into this object. It stays null until a subclass calls
   * setWsExtensionConfiguration, and validate throws while it is still null.
   */
  private WsExtensionConfiguration wsExtensionConfiguration = null;

  /**
   * Each map below groups names by event id. A list is created the first time a name is added for
   * that id. The same name can appear more than once, because adds never check for duplicates.
   * This map holds runtime parameter names read by request parameters, by RUNTIME custom headers
   * and by a URL taken from a runtime parameter.
   */
  private final Map<Integer, List<String>> requestedParameterNames = new HashMap<Integer, List<String>>();
  /**
   * Runtime parameter names that result parameters write, excluding the stack and extension names.
   * These maps are protected, so subclasses can read them directly as well as through the getters.
   */
  protected final Map<Integer, List<String>> storedParameterNames = new HashMap<Integer, List<String>>();
  /**
   * Resource names from result parameters whose store-resource-persistent attribute is not "true",
   * including the case where the attribute is missing.
   */
  protected final Map<Integer, List<String>> transientPutResourceNames = new HashMap<Integer, List<String>>();
  /**
   * Resource names from result parameters whose store-resource-persistent attribute parses as
   * true.
   */
  protected final Map<Integer, List<String>> persistentStoredResourceNames = new HashMap<Integer, List<String>>();
  /**
   * Resource names that request parameters of type Resource read.
   */
  private final Map<Integer, List<String>> requestedResourceNames = new HashMap<Integer, List<String>>();
  /**
   * M/OMS parameter names that result parameters write. A name is recorded before it is looked up,
   * so it appears here even when the lookup then reports that the parameter does not exist.
   */
  private final Map<Integer, List<String>> momsParameterToUpdate = new HashMap<Integer, List<String>>();

  public final void setName(String name) {
    // the name is not used by this validator
  }

  public void setURIResolver(URIResolver resolver) {
    // the resolver is not used by this validator
  }

  /**
   * Label used as the source of every InvalidConfigurationInfo this class adds.
   */
  protected abstract String getParentInfo();
  
  /**
   * Table between event ids and event names. validate calls getT to turn the event attribute into
   * the id that keys all per-event maps.
   */
  protected abstract TwosidedMap<Integer, String> getPossibleEventTypes();

  /**
   * Validates the configuration referred by the given elementWithNodeId element. This inserts the extension-specific
   * settings/values into the extension configuration class (wsExtensionConfiguration).
   *
   * @param elementWithNodeId             Extension configuration XML element.
   * @param nodeResolver                  A class to translate the element into a NodeId.
   * @param extensionConfiguration        The extension configuration, used to resolve the node if no element is
   *                                      passed.
   * @param invalidConfigurationInfos     Error/warning sink.
   */
  protected void validate(Element elementWithNodeId, NodeResolver nodeResolver,
      ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
      Collection<InvalidConfigurationInfo> invalidConfigurationInfos) {
    // Fails fast because every later step writes into this object.
    if (wsExtensionConfiguration == null) {
      throw new IllegalStateException("WsExtensionConfiguration was not created by inheritor."); //$NON-NLS-1$
    }
    // With no element, one error is reported against the node that nodeResolver finds for
    // extensionConfiguration, and nothing else is checked.
    if (elementWithNodeId == null) {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
          Messages.getString("noConfigurationElementPassed"),
          nodeResolver.resolveNode(extensionConfiguration, null)));
      return;
    }

    // check the event type
    String event = DynamicValueValidator.getElementAttribute(elementWithNodeId, XML_ATTR_EVENT);
    // The event is read first because the parameter checkers and the runtime-URL step key their
    // recorded names by getEventToCall(). Moving this step later would file those names under
    // whatever event id the configuration held before.
    if (event != null) {
      try {
        this.wsExtensionConfiguration.setEventToCall(getPossibleEventTypes().getT(event));
      }
      catch (IllegalArgumentException iae) {
        // An unknown event name makes getT throw IllegalArgumentException. Here it becomes an
        // error, setEventToCall is skipped, and the configuration keeps its earlier event id.
        invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR, MessageFormat.format(
            Messages.getString("WsExtensionValidator.invalidEvent"), event), nodeResolver.resolveElement(  //$NON-NLS-1$
            elementWithNodeId, XML_ATTR_EVENT, elementWithNodeId)));
      }
    }
    else {
      // A missing event attribute is reported as an error, but the rest of the element is still
      // checked.
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR, MessageFormat.format(
          Messages.getString("EventExtensionValidator.eventTypeNotSet"), event), nodeResolver.resolveElement(  //$NON-NLS-1$
          elementWithNodeId, XML_ATTR_EVENT, elementWithNodeId)));
    }

    // check the operation name
    String attr = DynamicValueValidator.getElementAttribute(elementWithNodeId, XML_ATTR_OPERATION);
    // A missing operation name is reported. The optional attributes below are read regardless.
    if (attr == null) {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
          Messages.getString("WsExtensionValidator.operationNotSet"),  //$NON-NLS-1$
          nodeResolver.resolveElement(elementWithNodeId, XML_ATTR_OPERATION, elementWithNodeId)));
    }
    else {
      this.wsExtensionConfiguration.setOperation(attr);
    }

    // check the operation namespace
    attr = DynamicValueValidator.getElementAttribute(elementWithNodeId, XML_ATTR_OPERATION_NS);
    // The namespace and the SOAP action are optional. When either is absent its setter is skipped,
    // and the configuration keeps the value it already had.
    if (attr != null) {
      this.wsExtensionConfiguration.setOperationNamespace(attr);
    }

    // check the SOAP action
    attr = DynamicValueValidator.getElementAttribute(elementWithNodeId, XML_ATTR_SOAP_ACTION);
    if (attr != null) {
      this.wsExtensionConfiguration.setSoapAction(attr);
    }

    // check the HTTP chunk length
    attr = DynamicValueValidator.getElementAttribute(elementWithNodeId, XML_ATTR_HTTP_CHUNK_LEN);
    // Only whole numbers of zero or more are stored. For example, "4096" sets a length of 4096,
    // while "-1" and "abc" are dropped silently with no error.
    if (attr != null) {
      try {
        int value = Integer.parseInt(attr);
        if (value >= 0) {
          this.wsExtensionConfiguration.setHttpChunkLength(value);
        }
      }
      catch (NumberFormatException nfe) {
        // do not store the value
      }
    }

    // getElementsByTagName matches all descendants in document order, not only direct children, so
    // a RequestParameter nested at any depth is included. Request parameters are handled before
    // result parameters and headers, and all of them after the event.
    NodeList l = elementWithNodeId.getElementsByTagName("RequestParameter");
    for (int i = 0; i < l.getLength(); i++) {
      validateRequestParameter(elementWithNodeId, (Element) l.item(i), nodeResolver, parameterValidator,
          invalidConfigurationInfos, parameterValidator.getDateParser());
    }
    
    // Result parameters go to validateResponseParameter. It fills the response list, the
    // stored-name maps and the M/OMS update map.
    l = elementWithNodeId.getElementsByTagName("ResultParameter");
    for (int i = 0; i < l.getLength(); i++) {
      validateResponseParameter(elementWithNodeId, (Element) l.item(i), nodeResolver, parameterValidator,
          invalidConfigurationInfos, parameterValidator.getDateParser());
    }

    // Custom headers are checked last among the child elements. Each valid one becomes one
    // WsHeaderParameter.
    l = elementWithNodeId.getElementsByTagName("CustomHeader");
    for (int i = 0; i < l.getLength(); i++) {
      validateHeaderParameter(elementWithNodeId, (Element) l.item(i), nodeResolver, parameterValidator,
          invalidConfigurationInfos);
    }

    // check the url
    attr = DynamicValueValidator.getElementAttribute(elementWithNodeId, XML_ATTR_WEBSERVICE_URL);
    // A missing url attribute is an error. The setter is then skipped, so the configuration keeps
    // its earlier URL.
    if (attr == null) {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
          Messages.getString("WsExtensionValidator.urlNotSet"),  //$NON-NLS-1$
          nodeResolver.resolveElement(elementWithNodeId, XML_ATTR_WEBSERVICE_URL, elementWithNodeId)));
    }
    else {
      this.wsExtensionConfiguration.setWebServiceUrl(attr);
    }

    // check if the url is set from a runtime parameter
    attr = DynamicValueValidator.getElementAttribute(elementWithNodeId, XML_ATTR_WEBSERVICE_URL_IS_RTP);
    // Boolean.parseBoolean is true only for "true" in any letter case, so "yes", "1" or a missing
    // attribute leave the flag off. When the flag is true, the url attribute holds a runtime
    // parameter name rather than an address. The name is read back from the configuration, so this
    // step must come after the URL step.
    if (attr != null) {
      boolean isRuntimeParameter = Boolean.parseBoolean(attr);
      if (isRuntimeParameter) {
        addRequestedParameterName(this.wsExtensionConfiguration.getWebServiceUrl(),
            this.wsExtensionConfiguration.getEventToCall());
        this.wsExtensionConfiguration.setUrlContainsNameOfRuntimeParameter(true);
      }
    }

    // Only the first Proxy element is used. A missing, non-numeric or out-of-range port means no
    // proxy is set and no error is reported.
    l = elementWithNodeId.getElementsByTagName("Proxy");
    if (l.getLength() > 0) {
      Element e = (Element) l.item(0);
      // A missing address gives a null host name, which makes InetSocketAddress throw
      // IllegalArgumentException. The same catch absorbs it, so no proxy is set.
      String proxyAddress = DynamicValueValidator.getElementAttribute(e, XML_ATTR_NAME_WS_PROXY_ADDRESS);
      attr = DynamicValueValidator.getElementAttribute(e, XML_ATTR_NAME_WS_PROXY_PORT);
      if (attr != null) {
        try {
          int port = Integer.parseInt(attr);

          // InetSocketAddress rejects ports outside 0 to 65535 with an IllegalArgumentException.
          // That exception is caught below, together with the NumberFormatException.
          SocketAddress addr = new InetSocketAddress(proxyAddress, port);
          // The proxy is always of HTTP type.
          Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);

          this.wsExtensionConfiguration.setProxy(proxy);
        }
        catch (IllegalArgumentException iae) {
          // do not set a proxy
        }
      }
    }
  }
  
  /**
   * Both the name and the type are checked before either is used, so an element missing both gets
   * two errors. The data type is then worked out per parameter kind. The WsParameter is added to
   * the response list only if a data type was found.
   */
  private void validateResponseParameter(Element elementWithNodeId, Element parameterElement, NodeResolver nodeResolver,
      ParameterValidator parameterValidator, Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
      DateParser dateParser) {
    String parameterName = DynamicValueValidator.getElementAttribute(parameterElement, XML_ATTR_NAME_PARAMETER_NAME);
    if (parameterName == null) {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
          Messages.getString("ParameterSetterValidator.parameterNameNotSet"),  //$NON-NLS-1$
          nodeResolver.resolveElement(parameterElement, XML_ATTR_NAME_PARAMETER_NAME, elementWithNodeId)));
    }

    // The type must match exactly and is case-sensitive: "M/OMS-Parameter" maps to OMS,
    // "Runtime-Parameter" to RUNTIME and "Resource" to RESOURCE. A value such as "resource" gets
    // the illegal-type error and leaves parameterType null.
    ParameterType parameterType = null;
    String parTypeStr = DynamicValueValidator.getElementAttribute(parameterElement, XML_ATTR_NAME_PARAMETER_TYPE);
    if (parTypeStr == null) {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
          Messages.getString("ParameterSetterValidator.parameterTypeNotSet"),  //$NON-NLS-1$
          nodeResolver.resolveElement(parameterElement, XML_ATTR_NAME_PARAMETER_TYPE, elementWithNodeId)));
    }
    else if (parTypeStr.equals("M/OMS-Parameter")) {
      parameterType = ParameterType.OMS;
    }
    else if (parTypeStr.equals("Runtime-Parameter")) {
      parameterType = ParameterType.RUNTIME;
    }
    else if (parTypeStr.equals(XML_ATTR_PARAMETER_TYPE_RESOURCE)){
      parameterType = ParameterType.RESOURCE;
    }
    else {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
          Messages.getString("ParameterSetterValidator.illegalParameterType"),  //$NON-NLS-1$
          nodeResolver.resolveElement(parameterElement, XML_ATTR_NAME_PARAMETER_TYPE, elementWithNodeId)));
    }

    // Nothing is recorded and no WsParameter is built unless both the name and the type were
    // valid.
    if (parameterName != null && parameterType != null) {
      String dataType = null;
      boolean storeResourcePersistent = false;
      if (parameterType == ParameterType.OMS) {
        // Recorded for the current event id before the lookup below. getMomsParametersToUpdate
        // therefore lists the name whatever the lookup result.
        addMomsParameterToUpdate(parameterName, this.wsExtensionConfiguration.getEventToCall());
        Parameter parameter = parameterValidator.getParameter(parameterName);
        if (parameter == null) {
          invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
              MessageFormat.format(Messages.getString("ParameterSetterValidator.momsParameterNameNotExists"),  //$NON-NLS-1$
              parameterName), nodeResolver.resolveElement(parameterElement, XML_ATTR_NAME_PARAMETER_NAME, elementWithNodeId)));
        }
        else {
          // A system parameter that is not editable cannot be a write target, so an error is
          // added. dataType is still taken from the parameter, so the WsParameter is still added
          // to the response list.
          if (parameter.getSystem() && ! parameter.isEditable()) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
                MessageFormat.format(Messages.getString("ParameterSetterValidator.momsParameterNotEditable"),  //$NON-NLS-1$
                parameterName), nodeResolver.resolveElement(parameterElement, XML_ATTR_NAME_PARAMETER_NAME, elementWithNodeId)));
          }
          dataType = parameter.getType();
        }
      }
      else if (parameterType == ParameterType.RUNTIME) {
        // Stack and extension runtime parameter names get a not-editable error. Their data type
        // comes from the stack type table rather than from the element, and they are not added to
        // storedParameterNames.
        if (StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_NAMES.contains(parameterName)) {
          // Runtime parameters of the M/OMS default stack and extension parameter are not editable
          invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
              MessageFormat.format(Messages.getString("ParameterSetterValidator.runtimeParameterNotEditable"), //$NON-NLS-1$
              parameterName), nodeResolver.resolveElement(parameterElement, XML_ATTR_NAME_PARAMETER_NAME, elementWithNodeId)));
          dataType = BaseParameter.getType(StackRuntimeParameterNames.STACK_AND_EXTENSION_RUNTIME_PARAMETER_TYPES.get(parameterName));
        }
        else {
          // The name is recorded as stored before the data type is checked. A missing or unknown
          // runtime-parameter-data-type still leaves the name in the map.
          addStoredParameterName(parameterName, this.wsExtensionConfiguration.getEventToCall());
          String runtimeDataType = DynamicValueValidator.getElementAttribute(parameterElement, XML_ATTR_NAME_PARAMETER_DATA_TYPE);
          if (runtimeDataType == null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
                MessageFormat.format(Messages.getString("ParameterSetterValidator.runtimeParameterTypeNotSet"),  //$NON-NLS-1$
                parameterName), nodeResolver.resolveElement(parameterElement, XML_ATTR_NAME_PARAMETER_DATA_TYPE, elementWithNodeId), XML_ATTR_NAME_PARAMETER_DATA_TYPE, true));
          }
          else {
            // getJavaType returns null for a type name it does not know. An error is then added,
            // dataType stays null, and the parameter is left out of the response list.
            Class<?> dataTypeClass = Parameter.getJavaType(runtimeDataType);
            if (dataTypeClass == null) {
              invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
                  MessageFormat.format(Messages.getString("ParameterSetterValidator.invalidRuntimeParameterType"),  //$NON-NLS-1$
                  parameterName), nodeResolver.resolveElement(parameterElement, XML_ATTR_NAME_PARAMETER_DATA_TYPE, elementWithNodeId)));
            }
            else {
              dataType = BaseParameter.getType(dataTypeClass);
            }
          }
        }
      } else {
        // Resources always carry the Binary data type. store-resource-persistent decides which of
        // the two resource maps gets the name.
        dataType = "Binary";
        String storePersistent = DynamicValueValidator.getElementAttribute(parameterElement, "store-resource-persistent");
        storeResourcePersistent = Boolean.parseBoolean(storePersistent);
        if(storeResourcePersistent) {
          addPersistentStoredResourceName(parameterName, this.wsExtensionConfiguration.getEventToCall());        
        }
        else {
          addTransientPutResourceName(parameterName, this.wsExtensionConfiguration.getEventToCall());
        }
      }

      // The web-service attributes are checked even when dataType is null, so missing
      // ws-parameter-name or ws-parameter-data-type errors are still reported.
      WsParameter wsParameter = validateWebserviceAttributes(elementWithNodeId, parameterElement, 
          nodeResolver, invalidConfigurationInfos, dataType, parameterName, parameterType, storeResourcePersistent);
      if (dataType != null) {
        this.wsExtensionConfiguration.getResponseParameters().add(wsParameter);
      }
    }
  }
  
  /**
   * Works like validateResponseParameter but for values sent to the service. A found M/OMS
   * parameter is added to the configuration's M/OMS name list without an editable check. Runtime
   * names go to requestedParameterNames, resources to requestedResourceNames, and
   * storeResourcePersistent is always false.
   */
  private void validateRequestParameter(Element elementWithNodeId, Element parameterElement, NodeResolver nodeResolver,
      ParameterValidator parameterValidator, Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
      DateParser dateParser) {
    String parameterName = DynamicValueValidator.getElementAttribute(parameterElement, XML_ATTR_NAME_PARAMETER_NAME);
    if (parameterName == null) {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
          Messages.getString("ParameterSetterValidator.parameterNameNotSet"),  //$NON-NLS-1$
          nodeResolver.resolveElement(parameterElement, XML_ATTR_NAME_PARAMETER_NAME, elementWithNodeId)));
    }

    ParameterType parameterType = null;
    String parTypeStr = DynamicValueValidator.getElementAttribute(parameterElement, XML_ATTR_NAME_PARAMETER_TYPE);
    if (parTypeStr == null) {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
          Messages.getString("ParameterSetterValidator.parameterTypeNotSet"),  //$NON-NLS-1$
          nodeResolver.resolveElement(parameterElement, XML_ATTR_NAME_PARAMETER_TYPE, elementWithNodeId)));
    }
    else if (parTypeStr.equals("M/OMS-Parameter")) {
      parameterType = ParameterType.OMS;
    }
    else if (parTypeStr.equals("Runtime-Parameter")) {
      parameterType = ParameterType.RUNTIME;
    }
    else if (parTypeStr.equals(XML_ATTR_PARAMETER_TYPE_RESOURCE)){
      parameterType = ParameterType.RESOURCE;
    }
    else {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
          Messages.getString("ParameterSetterValidator.illegalParameterType"),  //$NON-NLS-1$
          nodeResolver.resolveElement(parameterElement, XML_ATTR_NAME_PARAMETER_TYPE, elementWithNodeId)));
    }

    if (parameterName != null && parameterType != null) {
      String dataType = null;
      if (parameterType == ParameterType.OMS) {
        Parameter parameter = parameterValidator.getParameter(parameterName);
        if (parameter == null) {
          invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
              MessageFormat.format(Messages.getString("ParameterSetterValidator.momsParameterNameNotExists"),  //$NON-NLS-1$
              parameterName), nodeResolver.resolveElement(parameterElement, XML_ATTR_NAME_PARAMETER_NAME, elementWithNodeId)));
        }
        else {
          // Only parameters that exist are added to the configuration's M/OMS name list, and only
          // together with their data type.
          this.wsExtensionConfiguration.getMomsParameterNames().add(parameterName);
          dataType = parameter.getType();
        }
      }
      else if (parameterType == ParameterType.RUNTIME) {
        // The name is recorded as requested for the current event before its data type is checked.
        // The stack-name restriction used for result parameters does not apply here.
        addRequestedParameterName(parameterName, this.wsExtensionConfiguration.getEventToCall());
       
        String runtimeDataType = DynamicValueValidator.getElementAttribute(parameterElement, XML_ATTR_NAME_PARAMETER_DATA_TYPE);
        if (runtimeDataType == null) {
          invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
              MessageFormat.format(Messages.getString("ParameterSetterValidator.runtimeParameterTypeNotSet"),  //$NON-NLS-1$
              parameterName), nodeResolver.resolveElement(parameterElement, XML_ATTR_NAME_PARAMETER_DATA_TYPE, elementWithNodeId), XML_ATTR_NAME_PARAMETER_DATA_TYPE, true));
        }
        else {
          Class<?> dataTypeClass = Parameter.getJavaType(runtimeDataType);
          if (dataTypeClass == null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
                MessageFormat.format(Messages.getString("ParameterSetterValidator.invalidRuntimeParameterType"),  //$NON-NLS-1$
                parameterName), nodeResolver.resolveElement(parameterElement, XML_ATTR_NAME_PARAMETER_DATA_TYPE, elementWithNodeId)));
          }
          else {
            dataType = BaseParameter.getType(dataTypeClass);
          }
        }
      } else {
        // Request resources are Binary and go to requestedResourceNames, not to the transient or
        // persistent maps.
        dataType = "Binary";
        addRequestedResourceName(parameterName, this.wsExtensionConfiguration.getEventToCall());
      }

      // false is passed for storeResourcePersistent because a request parameter reads a resource
      // rather than storing one.
      WsParameter wsParameter = validateWebserviceAttributes(elementWithNodeId, parameterElement, 
          nodeResolver, invalidConfigurationInfos, dataType, parameterName, parameterType, false);
      if (dataType != null) {
        this.wsExtensionConfiguration.getRequestParameters().add(wsParameter);
      }
    }
  }

  /**
   * A header needs a name and a parameter name or constant value. paramType chooses how that value
   * is interpreted. Missing values get errors, and a WsHeaderParameter is added only when all
   * three are valid.
   */
  private void validateHeaderParameter(Element elementWithNodeId, Element parameterElement, NodeResolver nodeResolver,
      ParameterValidator parameterValidator, Collection<InvalidConfigurationInfo> invalidConfigurationInfos) {

    String headerName = DynamicValueValidator.getElementAttribute(parameterElement, "name");
    if (headerName == null) {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
          Messages.getString("WsExtensionValidator.headerNameNotSet"),
          nodeResolver.resolveElement(parameterElement, "name", elementWithNodeId)));
    }

    String parameterNameOrValue = DynamicValueValidator.getElementAttribute(parameterElement, "paramNameOrValue");
    if (parameterNameOrValue == null) {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
          Messages.getString("ParameterSetterValidator.parameterNameNotSet"),
          nodeResolver.resolveElement(parameterElement, "paramNameOrValue", elementWithNodeId)));
    }

    // A missing or empty paramType defaults to OMS. For example, a header with only name and
    // paramNameOrValue is treated as an M/OMS parameter reference.
    HeaderParameterType parameterType = HeaderParameterType.OMS;
    String parTypeStr = DynamicValueValidator.getElementAttribute(parameterElement, "paramType");
    // paramType is compared with the enum constants' toString() text. Any other value sets the
    // type to null, which blocks the header from being added.
    if (parTypeStr != null && !parTypeStr.isEmpty()) {
      if (parTypeStr.equals(HeaderParameterType.OMS.toString())) {
        parameterType = HeaderParameterType.OMS;
      }
      else if (parTypeStr.equals(HeaderParameterType.RUNTIME.toString())) {
        parameterType = HeaderParameterType.RUNTIME;
      }
      else if (parTypeStr.equals(HeaderParameterType.CONSTANT.toString())) {
        parameterType = HeaderParameterType.CONSTANT;
      }
      else {
        parameterType = null;
        invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
            Messages.getString("ParameterSetterValidator.illegalParameterType"),
            nodeResolver.resolveElement(parameterElement, "paramType", elementWithNodeId)));
      }
    }

    if (headerName != null && parameterNameOrValue != null && parameterType != null) {
      // For OMS the value must name an existing parameter. If the lookup fails an error is added,
      // but the header itself is still added below.
      if (parameterType == HeaderParameterType.OMS) {
        Parameter parameter = parameterValidator.getParameter(parameterNameOrValue);
        if (parameter == null) {
          invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
              MessageFormat.format(Messages.getString("ParameterSetterValidator.momsParameterNameNotExists"), //$NON-NLS-1$
              parameterNameOrValue), nodeResolver.resolveElement(parameterElement, "paramNameOrValue", elementWithNodeId)));
        }
        else {
          this.wsExtensionConfiguration.getMomsParameterNames().add(parameterNameOrValue);
        }
      }
      else if (parameterType == HeaderParameterType.RUNTIME) {
        // A RUNTIME header reads the named runtime parameter, so the name is recorded as
        // requested. CONSTANT values need no lookup and are stored as they are.
        addRequestedParameterName(parameterNameOrValue, this.wsExtensionConfiguration.getEventToCall());
      }

      // A missing ignoreWhenMissing attribute parses as false.
      boolean ignoreWhenMissing = Boolean.parseBoolean(DynamicValueValidator.getElementAttribute(parameterElement, "ignoreWhenMissing"));

      WsHeaderParameter wsHeaderParameter = new WsHeaderParameter(headerName, parameterType, parameterNameOrValue, ignoreWhenMissing);
      this.wsExtensionConfiguration.getHeaderParameters().add(wsHeaderParameter);
    }
  }

  /**
   * Always returns a WsParameter, even when ws-parameter-name or ws-parameter-data-type is
   * missing. In that case the field is null and an error has been added. The namespace is optional
   * and can be null without an error.
   */
  private WsParameter validateWebserviceAttributes(Element elementWithNodeId, Element parameterElement, 
      NodeResolver nodeResolver, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, String dataType, String parameterName,
      ParameterType parameterType, boolean storeResourcePersistent) {
    String wsParameterName = DynamicValueValidator.getElementAttribute(parameterElement, XML_ATTR_NAME_WS_PARAMETER_NAME);
    if (wsParameterName == null) {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
          Messages.getString("WsExtensionValidator.argNameNotSet"),  //$NON-NLS-1$
          nodeResolver.resolveElement(parameterElement, XML_ATTR_NAME_WS_PARAMETER_NAME, elementWithNodeId)));
    }

    String wsParameterNamespace = DynamicValueValidator.getElementAttribute(parameterElement, XML_ATTR_NAME_WS_PARAMETER_NAMESPACE);
    String wsParameterDataType = DynamicValueValidator.getElementAttribute(parameterElement, XML_ATTR_NAME_WS_PARAMETER_DATA_TYPE);
    if (wsParameterDataType == null) {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(), Severity.ERROR,
          Messages.getString("WsExtensionValidator.argDataTypeNotSet"),  //$NON-NLS-1$
          nodeResolver.resolveElement(parameterElement, XML_ATTR_NAME_WS_PARAMETER_DATA_TYPE, elementWithNodeId)));
    }

    return new WsParameter(parameterName, parameterType, dataType, storeResourcePersistent, wsParameterName, 
        wsParameterNamespace, wsParameterDataType);
  }

  /**
   * Returns null when nothing was recorded for that event id. Otherwise it returns the live list,
   * so later adds are visible to the caller.
   */
  protected List<String> getRequestedParameterNames(Integer key) {
    return this.requestedParameterNames.get(key);
  }
  
  protected List<String> getStoredParameterNames(Integer key) {
    return this.storedParameterNames.get(key);
  }
  
  protected List<String> getTransientPutResourceNames(Integer key) {
    return this.transientPutResourceNames.get(key);
  }
  
  protected List<String> getPersistentStoredResourceNames(Integer key) {
    return this.persistentStoredResourceNames.get(key);
  }

  protected List<String> getRequestedResourceNames(Integer key) {
    return this.requestedResourceNames.get(key);
  }

  /**
   * The int event id is boxed into an Integer key, the same key the getters look up with. The
   * other add helpers below follow the same create-on-first-use pattern, each on its own map.
   */
  protected void addRequestedParameterName(String parameterName, int eventType) {
    List<String> parameterNames = this.requestedParameterNames.get(eventType);
    if (parameterNames == null) {
      parameterNames = new ArrayList<String>();
      this.requestedParameterNames.put(eventType, parameterNames);
    }
    parameterNames.add(parameterName);
  }
  
  protected void addStoredParameterName(String parameterName, int eventType) {
    List<String> parameterNames = this.storedParameterNames.get(eventType);
    if (parameterNames == null) {
      parameterNames = new ArrayList<String>();
      this.storedParameterNames.put(eventType, parameterNames);
    }
    parameterNames.add(parameterName);
  }
  
  protected void addTransientPutResourceName(String parameterName, int eventType) {
    List<String> parameterNames = this.transientPutResourceNames.get(eventType);
    if (parameterNames == null) {
      parameterNames = new ArrayList<String>();
      this.transientPutResourceNames.put(eventType, parameterNames);
    }
    parameterNames.add(parameterName);
  }
  
  protected void addPersistentStoredResourceName(String parameterName, int eventType) {
    List<String> parameterNames = this.persistentStoredResourceNames.get(eventType);
    if (parameterNames == null) {
      parameterNames = new ArrayList<String>();
      this.persistentStoredResourceNames.put(eventType, parameterNames);
    }
    parameterNames.add(parameterName);
  }

  protected void addRequestedResourceName(String parameterName, int eventType) {
    List<String> parameterNames = this.requestedResourceNames.get(eventType);
    if (parameterNames == null) {
      parameterNames = new ArrayList<String>();
      this.requestedResourceNames.put(eventType, parameterNames);
    }
    parameterNames.add(parameterName);
  }

  protected void addMomsParameterToUpdate(String parameterName, int eventType) {
    List<String> parameterNames = this.momsParameterToUpdate.get(eventType);
    if (parameterNames == null) {
      parameterNames = new ArrayList<String>();
      this.momsParameterToUpdate.put(eventType, parameterNames);
    }
    parameterNames.add(parameterName);
  }  

  /**
   * Must be called by the subclass before validate, and validate then fills this object in place.
   */
  protected void setWsExtensionConfiguration(WsExtensionConfiguration wsExtensionConfiguration) {
    this.wsExtensionConfiguration = wsExtensionConfiguration;
  }

  protected WsExtensionConfiguration getWsExtensionConfiguration() {
    return wsExtensionConfiguration;
  }

  /**
   * A single-element array, because this configuration holds exactly one event id.
   */
  public int[] getEventsToCall() {
    return new int[] { this.wsExtensionConfiguration.getEventToCall() };
  }
  
  /**
   * Returns null when no result parameter of M/OMS type was recorded for that event.
   */
  public List<String> getMomsParametersToUpdate(int eventType) {
    return this.momsParameterToUpdate.get(eventType);
  }
}
