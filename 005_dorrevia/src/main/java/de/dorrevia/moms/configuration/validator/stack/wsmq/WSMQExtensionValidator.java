/*
 * Validates a DOM element that must carry the attributes JndiWmqJmsRaDsName, QueueName and
 * FragmentSizeInBytes, keeps each usable value in a field and records every problem as an
 * ERROR-severity InvalidConfigurationInfo. configure builds its own info collection, runs
 * validateConfiguration on it and throws ConfigurationException if any error was collected.
 * validateConfiguration can also be called directly with a caller's collection. The getters return
 * what the last validation stored, or null for values that were never valid. The validator is
 * called for event type 5 only and requests the parameter "currentCollectFileEntity" for it.
 */
package de.dorrevia.moms.configuration.validator.stack.wsmq;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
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
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class WSMQExtensionValidator extends AbstractStackExtensionConfigurationValidator implements Serializable
{
  private static final long serialVersionUID = 6471442216531704919L;
  private String jndiName = null;
  private String queueName = null;
  private Integer fragmentSize = null;
  private String parentInfo;

  public void configure(Element element, ParameterValidator parameterValidator, Stack stack, String extensionClassName) throws ConfigurationException
  {
    this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName), stack.getName());
    Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<InvalidConfigurationInfo>();
    // The nulls are acceptable here: validateConfiguration reads extensionConfiguration only after
    // a null check, and it never touches the printing validator or the configuration.
    validateConfiguration(element, new NodeResolver(), null, parameterValidator, null, invalidConfigurationInfos, stack, null);

    // Every info this class creates has ERROR severity, so any recorded problem makes configure
    // throw.
    if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos))
    {
      throw new ConfigurationException(MessageFormat.format("Invalid configuration of extension {0}: {1}.", parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
    }
  }

  public void validateConfiguration(Element element, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator, PrintingParameterValidator printingParameterValidator,
      Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration configuration)
  {

    if (extensionConfiguration != null)
    {
      this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionConfiguration.getName(), stack.getName());
    }

    // A missing element yields one error with no attribute name, and the attribute checks are
    // skipped.
    if (null == element)
    {
      registerInvalidConfiguration("Configuration is missing.", element, nodeResolver, invalidConfigurationInfos, null, false);
      return;
    }

    // Each attribute is checked on its own, so one pass reports every missing or empty attribute,
    // not just the first one.
    String value = checkAttribute(element, "JndiWmqJmsRaDsName", nodeResolver, invalidConfigurationInfos);
    if (null != value)
    {
      this.jndiName = value;
    }

    value = checkAttribute(element, "QueueName", nodeResolver, invalidConfigurationInfos);
    if (null != value)
    {
      this.queueName = value;
    }

    value = checkAttribute(element, "FragmentSizeInBytes", nodeResolver, invalidConfigurationInfos);
    if (null != value)
    {
      try
      {
        // Integer.valueOf accepts a sign. For example, "4096" is kept, while "-4" parses and is
        // then rejected below. Values like "4k" or "3000000000" throw NumberFormatException, and
        // the field is not assigned.
        this.fragmentSize = Integer.valueOf(value);
        // Zero or a negative value is reported with attributeExists true (the attribute is present
        // but wrong) and resets the field to null.
        if (0 >= this.fragmentSize.longValue())
        {
          registerInvalidConfiguration("Attribute 'FragmentSizeInBytes' is not > 0.", element, nodeResolver, invalidConfigurationInfos, "FragmentSizeInBytes", true);
          this.fragmentSize = null;
        }
      }
      catch (NumberFormatException ex)
      {
        registerInvalidConfiguration("Attribute 'FragmentSizeInBytes' is not numeric.: '" + value + "'", element, nodeResolver, invalidConfigurationInfos, "FragmentSizeInBytes", true);
      }
    }
  }

  public boolean canRunParallel()
  {
    return false;
  }

  public boolean executeInNewPass()
  {
    return false;
  }

  @Override
  public int[] getEventsToCall()
  {
    // The 5 here must match the event type tested in getParameterNamesOfRequestedParameters, or
    // the requested parameter list would not apply to the called event.
    return new int[]
    { 5 };
  }

  @Override
  public List<String> getParameterNamesOfRequestedParameters(int eventType)
  {
    if (eventType == 5)
    {
      return Arrays.asList("currentCollectFileEntity");
    }
    else
    {
      return super.getParameterNamesOfRequestedParameters(eventType);
    }
  }

  public String getJndiName()
  {
    return jndiName;
  }

  public String getQueueName()
  {
    return queueName;
  }

  public Integer getFragmentSize()
  {
    return fragmentSize;
  }

  /**
   * Returns the trimmed value, or null after registering an error. An absent attribute is reported
   * as missing (attributeExists false). A whitespace-only value such as "  " trims to "" and is
   * reported as empty (attributeExists true).
   */
  private String checkAttribute(Element element, String name, NodeResolver nodeResolver, Collection<InvalidConfigurationInfo> invalidConfigurationInfos)
  {
    String result = null;
    NamedNodeMap attributes = element.getAttributes();
    Node node = attributes.getNamedItem(name);
    if (null == node)
    {
      registerInvalidConfiguration("Attribute '" + name + "' is missing.", element, nodeResolver, invalidConfigurationInfos, name, false);
    }
    else
    {
      String value = node.getNodeValue();
      if (null != value)
      {
        value = value.trim();
      }

      if ((null == value) || (0 == value.length()))
      {
        registerInvalidConfiguration("Attribute '" + name + "' is empty.", element, nodeResolver, invalidConfigurationInfos, name, true);
      }
      else
      {
        result = value;
      }
    }
    return result;
  }

  private void registerInvalidConfiguration(String message, Element element, NodeResolver nodeResolver, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, String attributeName, boolean attributeExists)
  {
    InvalidConfigurationInfo invalidConfigurationInfo;

    // The six-argument form is used only for a named attribute that is absent. Empty or invalid
    // values and the missing-element case use the four-argument form. Both forms resolve the node
    // with the element as target and context.
    if ((null != attributeName) && !attributeExists)
    {
      invalidConfigurationInfo = new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, message, nodeResolver.resolveElement(element, attributeName, element), attributeName, true);
    }
    else
    {
      invalidConfigurationInfo = new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, message, nodeResolver.resolveElement(element, attributeName, element));
    }
    invalidConfigurationInfos.add(invalidConfigurationInfo);
  }
}
