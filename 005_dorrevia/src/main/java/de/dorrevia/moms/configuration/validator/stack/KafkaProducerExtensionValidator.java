/*
 * Validates the Kafka producer stack extension element and builds a
 * KafkaProducerExtensionConfiguration from it: event and optional group, Kafka server, message,
 * key and topic sources, two flags, headers and extra producer properties. validateConfiguration
 * reports into the caller's collection. configure collects into its own list and throws a
 * ConfigurationException on any error. Both go through generateConfigurationAndValidate, which
 * first replaces the configuration field with a new object. ValidateHelper carries label, error
 * collection and node resolver, so each check and the DynamicTypedParameter callback report errors
 * the same way. The event and group getters read the field built there.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.StackEventExtension;
import de.dorrevia.moms.configuration.extension.stack.DynamicTypedParameter;
import de.dorrevia.moms.configuration.extension.stack.kafkaproducer.KafkaProducerExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.KafkaServer;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class KafkaProducerExtensionValidator extends AbstractStackExtensionConfigurationValidator
{
  // Class elements
  private static final String XML_ELEMENT_HEADER_ITEM= "Header";
  /**
   * Both element names are matched with getElementsByTagName, so these elements are found at any
   * depth below the extension element, not only as direct children.
   */
  private static final String XML_ELEMENT_PRODUCER_CONFIG_PROPERTY= "KafkaProducerConfigProperty";

  // Class local Strings ...
  private static final String XML_ATTR_KAFKA_SERVER= "kafkaServer";
  private static final String XML_ATTR_HEADER_NAME= "headerName";
  private static final String XML_ATTR_PRODUCER_PROPERTY_NAME= "name";
  private static final String XML_ATTR_PRODUCER_PROPERTY_VALUE= "value";
  /**
   * Descriptors for the dynamically typed attributes; the name also becomes the per-attribute
   * error-key prefix in ValidateHelper, and the boolean is handed to
   * DynamicTypedParameter.validateParameter.
   */
  private static final DynamicTypedParameter.ParameterDesc XML_ATTR_MESSAGE_SOURCE= new DynamicTypedParameter.ParameterDesc("messageSource", true);
  private static final DynamicTypedParameter.ParameterDesc XML_ATTR_MESSAGE_KEY_SOURCE= new DynamicTypedParameter.ParameterDesc("messageKeySource", false);
  private static final DynamicTypedParameter.ParameterDesc XML_ATTR_TOPIC_NAME_SOURCE= new DynamicTypedParameter.ParameterDesc("topicNameSource", true);
  private static final DynamicTypedParameter.ParameterDesc XML_ATTR_HEADER_SOURCE= new DynamicTypedParameter.ParameterDesc("headerValueSource", true);
  private static final String XML_ATTR_WAIT_FOR_SEND= "waitForSend";
  private static final String XML_ATTR_CACHE_PRODUCER= "cacheProducer";
  private static final String XML_ATTR_HEADER_VALUE_ENCODING= "headerValueEncoding";
  private static final String XML_ATTR_GROUP_NAME= "groupName";
  /**
   * Replaced on every generateConfigurationAndValidate call and read by all getters, so
   * getEventsToCall in particular must run after validation.
   */
  private KafkaProducerExtensionConfiguration kafkaProducerExtensionConfiguration;

  /**
   * Bundles the error label, target collection and node resolver so each check needs one argument;
   * every error it adds has severity ERROR and points at the offending attribute.
   */
  private static final class ValidateHelper
  {
    String parentInfo;
    Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
    NodeResolver nodeResolver;

    public ValidateHelper(String _parentInfo, Collection<InvalidConfigurationInfo> _invalidConfigurationInfos, NodeResolver _nodeResolver)
    {
      this.parentInfo= _parentInfo;
      this.invalidConfigurationInfos= _invalidConfigurationInfos;
      this.nodeResolver= _nodeResolver;
    }

    /**
     * Resolves the message by prefixing "KafkaProducerExtension.", e.g. "kafkaServer.missing"
     * becomes "KafkaProducerExtension.kafkaServer.missing"; only when arguments are given is the
     * text run through MessageFormat, otherwise it is used verbatim.
     */
    public void addAttributeError(Element parent, String attribute, String messageKey, String... messageArguments)
    {
      if (messageArguments.length==0)
      {
        // No message argument
        invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, Messages.getString("KafkaProducerExtension." + messageKey), nodeResolver.resolveElement(parent, attribute), attribute, true));
      }
      else
      {
        // With message argument
        invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages.getString("KafkaProducerExtension." + messageKey), messageArguments), nodeResolver.resolveElement(parent, attribute), attribute, true));
      }

    }

    /**
     * Matches the error callback of DynamicTypedParameter.validateParameter; NO_OMS uses one
     * shared key, while any other type is keyed per attribute, e.g. attribute messageSource gives
     * "messageSource." plus the type's string form before the common prefix is added.
     */
    public void addAttributeError(Element parent, String attribute, DynamicTypedParameter.AttributeErrorType messageKey, String... messageArguments)
    {
      if (messageKey.equals(DynamicTypedParameter.AttributeErrorType.NO_OMS))
      {
        addAttributeError(parent, attribute, messageKey.toString(), messageArguments);
      }
      else
      {
        addAttributeError(parent, attribute, attribute + "." + messageKey.toString(), messageArguments);
      }
    }
  }

  /**
   * Validate the contents of the KafkaProducerExtension element. Structured data (such as the list of Headers)
   * is directly stored in this call, just the attribute getters will return the type parameter objects.
   *
   * @param extensionRoot The configuration file as XML Element.
   * @param nodeResolver The node resolver to use to get node and document line information from XML element
   * @param extensionConfiguration The parent extension configuration (may be null)
   * @param parameterValidator The parameter validator to verify available parameters during configuration 
   * @param printingParameterValidator Parameter validator used in several listener tasks during configuration time
   * @param invalidConfigurationInfos The List to add InvalidConfigurationInfo objects to
   * @param stack The stack to which this extension belongs (for resolving group names)
   * @param config The configuration used to look up the Kafka servers
   */
  public void validateConfiguration(Element extensionRoot, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration,
    ParameterValidator parameterValidator, PrintingParameterValidator printingParameterValidator, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration config)
  {

    // Stays null when no ExtensionConfiguration is passed, so errors from that call carry no
    // stack/extension label.
    String parentInfo= null;

    if (extensionConfiguration != null)
    {
      parentInfo= MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionConfiguration.getName(), stack.getName());
    }

    generateConfigurationAndValidate(extensionRoot, parentInfo, stack, parameterValidator, config, new ValidateHelper(parentInfo, invalidConfigurationInfos, nodeResolver));
  }

  public void configure(Element element, Stack stack, ParameterValidator parameterValidator,  Configuration configuration, String classname) throws ConfigurationException
  {
    final String extensionName= ExtensionConfiguration.getExtensionSimpleClassName(classname);
    final String parentInfo= MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionName, stack.getName());
    // A private list lets this method decide by itself whether to throw; the errors are reported
    // only through the exception message.
    final Collection<InvalidConfigurationInfo> invalidConfigurationInfos= new ArrayList<>();

    generateConfigurationAndValidate(element, parentInfo, stack, parameterValidator, configuration, new ValidateHelper(parentInfo, invalidConfigurationInfos, new NodeResolver()));

    // Only entries of error severity cause the exception, which lists them after the
    // stack/extension label.
    if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos))
    {
      throw new ConfigurationException(MessageFormat.format("Invalid configuration of Kafka-Producer-Extension {0}: {1}.", parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
    }
  }

  /**
   * Parses the event attribute and, for group events, the group name; a missing or unknown event
   * returns before setEvent, leaving the configuration's default event, and skips the group check.
   */
  private void validateEvent(final Element extensionRoot, final ValidateHelper invalidConfigurationInfo, final Stack stack)
  {
    final String eventString= DynamicValueValidator.getElementAttribute(extensionRoot, "event");
    Integer event= null;

    if (eventString != null)
    {
      try
      {
        // An unknown name that makes getT throw IllegalArgumentException is reported as an invalid
        // event instead of propagating.
        event= StackEventExtension.types.getT(eventString);
      }
      catch (IllegalArgumentException e)
      {
        invalidConfigurationInfo.invalidConfigurationInfos.add(new InvalidConfigurationInfo(invalidConfigurationInfo.parentInfo, InvalidConfigurationInfo.Severity.ERROR,
          MessageFormat.format(Messages.getString("ParameterSetterValidator.invalidEvent"), eventString), invalidConfigurationInfo.nodeResolver.resolveElement(extensionRoot, "event", extensionRoot)));
      }
    }

    if (event == null)
    {
      return;
    }

    kafkaProducerExtensionConfiguration.setEvent(event);

    // group start (7) and group end (8) events need a group name
    if (event.intValue() == 7 || event.intValue() == 8)
    {
      final String groupName= DynamicValueValidator.getElementAttribute(extensionRoot, XML_ATTR_GROUP_NAME);

      if (groupName == null)
      {
        invalidConfigurationInfo.invalidConfigurationInfos.add(new InvalidConfigurationInfo(invalidConfigurationInfo.parentInfo, InvalidConfigurationInfo.Severity.ERROR, Messages
            .getString("ParameterSetterValidator.groupNameNotSet"), invalidConfigurationInfo.nodeResolver.resolveElement(extensionRoot, XML_ATTR_GROUP_NAME, extensionRoot), XML_ATTR_GROUP_NAME, true));
      }
      else
      {
        // The group must be declared in the stack; a missing name and an unknown name produce
        // different messages, and in neither case is a group name stored.
        if (stack.getGroupByName(groupName) == null)
        {
          invalidConfigurationInfo.invalidConfigurationInfos.add(new InvalidConfigurationInfo(invalidConfigurationInfo.parentInfo, InvalidConfigurationInfo.Severity.ERROR,
            MessageFormat.format(Messages.getString("StackValidator.groupChangeNotExists"), groupName, stack.getName()), invalidConfigurationInfo.nodeResolver.resolveElement(extensionRoot, XML_ATTR_GROUP_NAME,
              extensionRoot)));
        }
        else // Only set group if it exists in the stack
        {
          kafkaProducerExtensionConfiguration.setGroupName(groupName);
        }
      }
    }
  }

  /**
   * The configuration object is replaced first and each later step fills it and reports its own
   * errors; an error added in one step does not stop the following ones, so a single run lists all
   * problems found.
   */
  private void generateConfigurationAndValidate(final Element element, final String extensionName, final Stack stack,
    final ParameterValidator parameterValidator, Configuration config, final ValidateHelper invalidConfigurationInfo)
  {
    // Create the KafkaProducerExtensionConfiguration object by XML parsing
    kafkaProducerExtensionConfiguration= new KafkaProducerExtensionConfiguration();

    // Get event type
    validateEvent(element, invalidConfigurationInfo, stack);

    // Get kafkaServer
    validateKafkaServer(element, config, invalidConfigurationInfo);
    
    // Get messageSource
    kafkaProducerExtensionConfiguration.setMessageSource(DynamicTypedParameter.validateParameter(element, XML_ATTR_MESSAGE_SOURCE, parameterValidator, invalidConfigurationInfo::addAttributeError));

    // Get messageKeySource
    kafkaProducerExtensionConfiguration.setMessageKeySource(DynamicTypedParameter.validateParameter(element, XML_ATTR_MESSAGE_KEY_SOURCE, parameterValidator, invalidConfigurationInfo::addAttributeError));

    // Get topicNameSource
    kafkaProducerExtensionConfiguration.setTopicSource(DynamicTypedParameter.validateParameter(element, XML_ATTR_TOPIC_NAME_SOURCE, parameterValidator, invalidConfigurationInfo::addAttributeError));

    // Get waitForSend
    final String waitForSend= DynamicValueValidator.getElementAttribute(element, XML_ATTR_WAIT_FOR_SEND);
    // waitForSend defaults to true when absent; a present value is true only if it equals "true"
    // ignoring case, so "yes" or "1" silently give false without an error.
    kafkaProducerExtensionConfiguration.setWaitForSend(waitForSend != null ? Boolean.valueOf(waitForSend).booleanValue() : true);

    // Get cacheProducer
    final String cacheProducer= DynamicValueValidator.getElementAttribute(element, XML_ATTR_CACHE_PRODUCER);
    // cacheProducer defaults to false and is parsed the same way, so only a case-insensitive
    // "true" enables caching.
    kafkaProducerExtensionConfiguration.setCacheProducer(cacheProducer != null ? Boolean.valueOf(cacheProducer).booleanValue() : false);

    //Get the header parameters
    validateHeaderParameters(element, parameterValidator, invalidConfigurationInfo);

    // Get customized producer config properties
    validateProducerConfig(element,invalidConfigurationInfo);
  }

  /**
   * Validates the producer configs and stores them in the configuration internal map.
   *
   * @param parentElement parent element
   * @param invalidConfigurationInfo validation add error helper
   */
  private void validateProducerConfig(final Element parentElement, final ValidateHelper invalidConfigurationInfo)
  {
    // Each property element contributes one name/value pair to the configuration's producer
    // properties, in document order.
    final NodeList headerNodeList= parentElement.getElementsByTagName(XML_ELEMENT_PRODUCER_CONFIG_PROPERTY);

    for (int i= 0; i < headerNodeList.getLength(); i++)
    {
      final Element element= (Element) headerNodeList.item(i);
      final String propertyName= DynamicValueValidator.getElementAttribute(element, XML_ATTR_PRODUCER_PROPERTY_NAME);
      // A missing or empty name is reported and that entry skipped.
      if (propertyName == null || propertyName.isEmpty())
      {
        invalidConfigurationInfo.addAttributeError(element,XML_ATTR_PRODUCER_PROPERTY_NAME,"producerConfig.name.missing");
        continue;
      }
      // Checked against names already added, so the first entry wins: with two entries named
      // retries, the second is reported and ignored.
      if (kafkaProducerExtensionConfiguration.getProducerProperties().containsKey(propertyName))
      {
        invalidConfigurationInfo.addAttributeError(element,XML_ATTR_PRODUCER_PROPERTY_NAME,"producerConfig.name.exists");
        continue;
      }
      // The value is stored as read, null when the attribute is absent; it is not checked here.
      final String propertyValue= DynamicValueValidator.getElementAttribute(element, XML_ATTR_PRODUCER_PROPERTY_VALUE);
      kafkaProducerExtensionConfiguration.addProducerProperty(propertyName,propertyValue);
    }
  }

  /**
   * Validates the header parameters and stores them in the configuration internal map. Headers without a name will be skipped.
   *
   * @param parentElement parent element
   * @param invalidConfigurationInfo validation add error helper
   */
  private void validateHeaderParameters(final Element parentElement, final ParameterValidator parameterValidator,
    final ValidateHelper invalidConfigurationInfo)
  {//Get the header parameters
    // Each Header element yields at most one header, keyed by its headerName.
    final NodeList headerNodeList= parentElement.getElementsByTagName(XML_ELEMENT_HEADER_ITEM);
    for (int i= 0; i < headerNodeList.getLength(); i++)
    {
      final Element element= (Element) headerNodeList.item(i);
      final String headerName= DynamicValueValidator.getElementAttribute(element, XML_ATTR_HEADER_NAME);
      final String valueEncodingAttribute= DynamicValueValidator.getElementAttribute(element, XML_ATTR_HEADER_VALUE_ENCODING);
      Charset valueEncoding= null;
      // No encoding attribute means UTF-8; a malformed or unsupported charset name adds an error
      // carrying that name and leaves the encoding null.
      if (valueEncodingAttribute != null)
      {
        try
        {
          valueEncoding= Charset.forName(valueEncodingAttribute);
        }
        catch (IllegalCharsetNameException | UnsupportedCharsetException e)
        {
          invalidConfigurationInfo.addAttributeError(element,XML_ATTR_HEADER_VALUE_ENCODING, "headerEncoding.invalid",valueEncodingAttribute);
        }
      }
      else
      {
        valueEncoding= StandardCharsets.UTF_8;
      }

      final Charset valueEncodingFinal= valueEncoding;

      // The value source is validated before the name check, so its errors are reported even for
      // an unnamed header.
      final DynamicTypedParameter parameter= DynamicTypedParameter.validateParameter(element, XML_ATTR_HEADER_SOURCE, parameterValidator,invalidConfigurationInfo::addAttributeError);

      // Unnamed headers are reported and not stored; named ones are added with their parsed source
      // and encoding.
      if (headerName == null || headerName.isEmpty())
      {
        invalidConfigurationInfo.addAttributeError(element,XML_ATTR_HEADER_NAME,"headerName.missing");
      }
      else
      {
        kafkaProducerExtensionConfiguration.addHeader(headerName, parameter, valueEncodingFinal);
      }
    }
  }

  private void validateKafkaServer(final Element element, final Configuration configuration,
    final ValidateHelper invalidConfigurationInfo)
  {
    // Get kafkaServer
    final String kafkaServer= DynamicValueValidator.getElementAttribute(element, XML_ATTR_KAFKA_SERVER);
    // A missing attribute is reported and the server stays unset.
    if (kafkaServer == null)
    {
      invalidConfigurationInfo.addAttributeError(element, XML_ATTR_KAFKA_SERVER,"kafkaServer.missing");
      return;
    }
    // The id must equal, case-sensitively, the id of one of the configuration's Kafka servers;
    // otherwise the error message names the unknown id.
    if (configuration.getKafkaServers().stream().map(KafkaServer::getServerId).anyMatch(kafkaServer::equals))
    {
      kafkaProducerExtensionConfiguration.setKafkaServer(kafkaServer);
    }
    else
    {
      invalidConfigurationInfo.addAttributeError(element, XML_ATTR_KAFKA_SERVER,"kafkaServer.notFound", kafkaServer);
    }
  }

  /**
   * The extension is called for exactly one event, the one parsed from the event attribute.
   */
  @Override
  public int[] getEventsToCall()
  {
    return new int[] {kafkaProducerExtensionConfiguration.getEvent()};
  }

  /**
   * Returns a one-element list with the configured group name only for event 8, otherwise an empty
   * list; the null check lets it be called before validation.
   */
  public Collection<String> getGroupNamesForGroupEndEvents()
  {
    // only on the group end event (8) we have a group needed
    return kafkaProducerExtensionConfiguration != null && kafkaProducerExtensionConfiguration.getEvent() == 8 ? Arrays.asList(new String[] { kafkaProducerExtensionConfiguration.getGroupName() }) : Arrays.asList(new String[] {});
  }

  /**
   * Counterpart for group start: the group name only for event 7, otherwise an empty list.
   */
  public Collection<String> getGroupNamesForGroupStartEvents()
  {
    // only on the group start event (7) we have a group needed
    return kafkaProducerExtensionConfiguration != null && kafkaProducerExtensionConfiguration.getEvent() == 7 ? Arrays.asList(new String[] { kafkaProducerExtensionConfiguration.getGroupName() }) : Arrays.asList(new String[] {});
  }

  /**
   * Gives the configuration built by the last validation, or null before any has run.
   */
  public KafkaProducerExtensionConfiguration getKafkaProducerExtensionConfiguration()
  {
    return kafkaProducerExtensionConfiguration;
  }
}
