/*
 * Validates the interpreter stack extension's XML element and turns its two optional boolean
 * attributes into an InterpreterExtensionConfiguration held in a field. configure is the
 * standalone entry point: it builds the stack/extension label, runs validateConfiguration into a
 * fresh list and throws a ConfigurationException if that list holds an error.
 * validateConfiguration stores the caller's collection and a new configuration object. Every
 * getter that delegates to that object therefore has to run after it. The resource getters answer
 * only for event 2: they name the interpreted document this extension puts and the original
 * document and MCJ resource it requests.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.InterpreterExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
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

import javax.xml.transform.URIResolver;

import org.w3c.dom.Element;

public class InterpreterExtensionValidator implements StackExtensionConfigurationValidator
{
  private static String ATTR_PERSIST_INTERPRETED_DOC= "persistInterpretedDocument";
  private static String ATTR_TAKE_MCJ_FROM_CURRENT_STACKRUN_ONLY= "takeMCJFromCurrentStackRunOnly";
  /**
   * Set by validateConfiguration to the caller's collection; configure reads it afterwards to
   * decide whether to throw, so errors land in the very object the caller passed in.
   */
  private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
  /**
   * Label used in every error message; configure sets it from the class name, and
   * validateConfiguration replaces it only when an ExtensionConfiguration is passed, so the
   * configure path keeps its own label.
   */
  private String parentInfo;
  /**
   * Rebuilt on each validateConfiguration call; canRunParallel, executeInNewPass and the other
   * delegating getters read it, so they must be called after validation.
   */
  private InterpreterExtensionConfiguration interpreterExtensionConfiguration;
  
  public void configure(Element extensionRoot, ParameterValidator parameterValidator, Stack stack, String classname) throws ConfigurationException
  {
    this.parentInfo= MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), ExtensionConfiguration.getExtensionSimpleClassName(classname), stack.getName());
    // Passes null for the extension configuration, which keeps the label computed above, and
    // collects errors in a new list that validateConfiguration stores in the field.
    validateConfiguration(extensionRoot, new NodeResolver(), null, parameterValidator, null, new ArrayList<>(), stack, null);
    
    // Only entries of error severity lead to the exception, which lists them under the
    // stack/extension label.
    if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos))
    {
      throw new ConfigurationException(MessageFormat.format(Messages.getString("InterpreterExtensionValidator.throwConfigurationException"), parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
    }
  }
  /**
   * Validate the contents of the extension configuration element so that
   * no configuration errors will occur on usage. Add
   * InvalidConfigurationInfo objects to List when needed.
   * @param invalidConfigurationInfos The List to add InvalidConfigurationInfo objects to
   */
  @Override
  public void validateConfiguration(Element element, NodeResolver nodeResolver,
      ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
      PrintingParameterValidator printingParameterValidator, Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
      Stack stack, Configuration configuration)
  {
    // Kept so configure can inspect the same collection after this method returns.
    this.invalidConfigurationInfos= invalidConfigurationInfos;
    if (extensionConfiguration!=null)
    {
      this.parentInfo= MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), extensionConfiguration.getName(), stack.getName());
    }
    // A fresh object per call, so values from an earlier validation never carry over; attributes
    // left out keep its defaults.
    interpreterExtensionConfiguration= new InterpreterExtensionConfiguration();
    
    // Without an element nothing is parsed; the single error is located through the extension
    // configuration, which is null when called from configure.
    if (element==null)
    {
      invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, Messages.getString("noConfigurationElementPassed"), nodeResolver.resolveNode(extensionConfiguration, null)));
      return;
    }
    
    // DOM getAttribute yields an empty string for an absent attribute, so both the null and the
    // empty check mean "not set" and leave the default untouched.
    String attributeValue= element.getAttribute(ATTR_PERSIST_INTERPRETED_DOC);
    if (attributeValue!=null && !attributeValue.equals(""))
    {
      // Accepts true or false in any case: "TRUE" passes and parseBoolean turns it into true,
      // while "yes" adds an error and the setter is skipped.
      if (!(attributeValue.equalsIgnoreCase("true") || attributeValue.equalsIgnoreCase("false")))
      {
        invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, Messages.getString("InterpreterExtensionValidator.invalidPersistInterpretedDocumentAttribute"),
            nodeResolver.resolveElement(element, ATTR_PERSIST_INTERPRETED_DOC)));
      }
      else
      {
        interpreterExtensionConfiguration.setPersistInterpretedDocument(Boolean.parseBoolean(attributeValue));
      }
    }
    
    // Same rules for the second flag, which decides below which MCJ resource is requested.
    attributeValue= element.getAttribute(ATTR_TAKE_MCJ_FROM_CURRENT_STACKRUN_ONLY);
    if (attributeValue!=null && !attributeValue.equals(""))
    {
      if (!(attributeValue.equalsIgnoreCase("true") || attributeValue.equalsIgnoreCase("false")))
      {
        invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, Messages.getString("InterpreterExtensionValidator.invalidTakeMCJFromCurrentStackRunAttribute"),
            nodeResolver.resolveElement(element, ATTR_TAKE_MCJ_FROM_CURRENT_STACKRUN_ONLY)));
      }
      else
      {
        interpreterExtensionConfiguration.setTakeMcjFromCurrentStackRunOnly(Boolean.parseBoolean(attributeValue));
      }
    }    
  }
  
  /**
   * Returns the object built by the last validateConfiguration call.
   */
  public Serializable getConfigurationObject()
  {
    return interpreterExtensionConfiguration;
  }
  /**
   * The name, group names, common configurations and URI resolver are not used by this extension,
   * so these setters ignore their input.
   */
  @Override
  public final void setName(String name)
  {
  }
  @Override
  public void setCommonStackExtensionConfigurations(List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations)
  {
  }
  /**
   * Parallelism and pass placement come straight from the configuration object built during
   * validation.
   */
  @Override
  public boolean canRunParallel()
  {
    return interpreterExtensionConfiguration.canRunParallel();
  }
  @Override
  public void setGroupName(String groupName)
  {
  }
  @Override
  public boolean executeInNewPass()
  {
    return interpreterExtensionConfiguration.executeInNewPass();
  }
  @Override
  public boolean executeNextExtensionInNewPass()
  {
    return interpreterExtensionConfiguration.executeNextExtensionInNewPass();
  }
  @Override
  public int[] getEventsToCall()
  {
    return interpreterExtensionConfiguration.getEventsToCall();
  }
  @Override
  public void setURIResolver(URIResolver resolver)
  {
  }
  /**
   * None of the group, parameter or user-data lists apply to this extension; each of these getters
   * returns null whatever the event.
   */
  @Override
  public List<String> getGroupNames()
  {
    return null;
  }
  @Override
  public Collection<String> getGroupNamesForGroupEndEvents()
  {
    return null;
  }
  @Override
  public Collection<String> getGroupNamesForGroupStartEvents()
  {
    return null;
  }
  @Override
  public List<String> getMomsParametersToUpdate(int event)
  {
    return null;
  }
  @Override
  public List<String> getCollectFileParametersToUpdate(int event)
  {
    return null;
  }
  @Override
  public List<String> getStackRunParametersToUpdate(int event)
  {
    return null;
  }
  @Override
  public List<String> getDocumentParametersToSelect()
  {
    return null;
  }
  @Override
  public List<String> getGroupChangeCausingSortParameterNames()
  {
    return null;
  }
  @Override
  public List<String> getKeyNamesOfRequestedUserData(int event)
  {
    return null;
  }
  @Override
  public List<String> getKeyNamesOfStoredUserData(int event)
  {
    return null;
  }
  @Override
  public List<String> getParameterNamesOfRequestedParameters(int event)
  {
    return null;
  }
  @Override
  public List<String> getParametersNamesOfStoredParameters(int event)
  {
    return null;
  }
  /**
   * Only event 2 declares resources; the interpreted document is stored persistently only when
   * persistInterpretedDocument was set to true, otherwise null is returned.
   */
  @Override
  public List<String> getResourceNamesOfPersistentStoredResources(int event)
  {
    if (event!=2)
    {
      return null;
    }
    return interpreterExtensionConfiguration.isPersistInterpretedDocument() ? Arrays.asList(new String[] { "STACK_INTERPRETED_DOC" }) : null;
  }
  /**
   * For event 2 the interpreted document is always put as a transient resource, whether or not it
   * is also persisted.
   */
  @Override
  public List<String> getResourceNamesOfTransientPutResources(int event)
  {
    if (event!=2)
    {
      return null;
    }
    return Arrays.asList(new String[] { "STACK_INTERPRETED_DOC" }); 
  }
  /**
   * For event 2 returns a new list of the original document plus one MCJ resource: with
   * takeMCJFromCurrentStackRunOnly true it is [ORIG_DOC, STACK_MCJ], otherwise [ORIG_DOC,
   * PREV_OR_CURR_STACK_MCJ].
   */
  @Override
  public List<String> getResourceNamesOfRequestedResources(int event)
  {
    if (event!=2)
    {
      return null;
    }
    List<String> resourceNames= new ArrayList<>(); 
    resourceNames.add("ORIG_DOC");
    if (interpreterExtensionConfiguration.isTakeMcjFromCurrentStackRunOnly())
    {
      resourceNames.add("STACK_MCJ");
    }
    else
    {
      resourceNames.add("PREV_OR_CURR_STACK_MCJ");
    }
    return resourceNames;
  }
}
