package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.ExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.ValidatorCache;
import de.dorrevia.moms.configuration.extension.stack.marking.CommandConfiguration;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.marking.CommandExtensionValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Abstract base class of a command extension validator which provides empty implementations
 * of command validator methods.
 */
public abstract class AbstractCommandExtensionValidator implements CommandExtensionValidator,
                                                                   ExtensionConfigurationValidator
{
   /** Command configurations of parent stacks. */
   private List<Element> parentCommandConfigurationElements;
   
   /** Command configuration to be processed by a subclass. */
   protected CommandConfiguration commandConfiguration;

   /** To resolve nodes of this extension. */
   protected NodeResolver nodeResolver;

   /** Parameter validator. */
   protected ParameterValidator parameterValidator;

   /** To add found errors to. */
   protected Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
   /**
    * Stays null until setURIResolver is called.
    */
   protected URIResolver uriResolver;

   /**
    * Stays null until setValidatorCache is called.
    */
   protected ValidatorCache validatorCache;

   @Override
   public void setValidatorCache(ValidatorCache validatorCache) {
      this.validatorCache = validatorCache;
   }

   /** {@inheritDoc} */
   @Override
   public void validateConfiguration(Element extensionElement, NodeResolver nodeResolver,
                                     ExtensionConfiguration extensionConfiguration,
                                     ParameterValidator parameterValidator,
                                     PrintingParameterValidator printingParameterValidator,
                                     Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
                                     Stack stack, Configuration moreXmlConfiguration)
   {
      // configure reads these fields afterwards. A subclass that overrides this method must call
      // super, otherwise the check in configure sees null or a list left from an earlier call.
      this.invalidConfigurationInfos = invalidConfigurationInfos;
      this.nodeResolver = nodeResolver;
      this.parameterValidator = parameterValidator;
   }

   /**
    * Validate the given configuration and throw an exception if errors were found.
    */
   public void configure(Element extensionElement, ParameterValidator parameterValidator, Stack stack, String extensionClassName) 
         throws ConfigurationException
   {
      // Each call passes a fresh NodeResolver and an empty error list, so errors from an earlier
      // run are not carried over. The extension configuration, the printing parameter validator
      // and the additional configuration are passed as null, so subclasses must accept these nulls
      // on this path.
      validateConfiguration(extensionElement, new NodeResolver(), null, parameterValidator, null,
                            new ArrayList<InvalidConfigurationInfo>(), stack, null);
      // Reads the field rather than the list created above. It refers to that list only because
      // validateConfiguration stored it.
      if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos) == true) {
         // Any error found stops configuration, and the errors from
         // InvalidConfigurationInfo.getErrors become part of the message.
         throw new ConfigurationException(MessageFormat.format("Invlaid configuration of extension {0}: {1}.",
                                            getStackAndExtensionName(extensionClassName, stack),
                                            InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
      }
      else {
         return;
      }
   }
   
   /** {@inheritDoc} */
   @Override
   public void setCommandConfiguration(final Command commandConfiguration,
                                       final Command.PageDirection pageDirection,
                                       final String errorLocationInfo)
   {
      // Each call builds a new wrapper that replaces the previous command configuration, so the
      // last call wins.
      this.commandConfiguration = new CommandConfiguration(commandConfiguration,
                                                           pageDirection,
                                                           errorLocationInfo);
   }
   
   /**
    * Gives for example "Extension X of stack S" for a stack named S, where X is what
    * getExtensionSimpleClassName returns for className. The stack must not be null.
    */
   public static String getStackAndExtensionName(final String className,
                                                 final Stack stackConfiguration)
   {
      return MessageFormat.format("Extension {0} of stack {1}",
                                  ExtensionConfiguration.getExtensionSimpleClassName(className),
                                  stackConfiguration.getName());
   }

   /** {@inheritDoc} */
   @Override
   public void setParentExtensionConfigurations(List<Element> parentStackExtensionConfigurationElements) {
      // The list is kept by reference, not copied. Null means attributes are looked up only on the
      // command's own element.
      this.parentCommandConfigurationElements = parentStackExtensionConfigurationElements;
      
   }
   
   /**
    * Get the command configurations which are contributed by parent stacks.
    * 
    * @return list of configurations of parent stacks or null if none were set.
    */
   protected final List<Element> getParentExtensionConfigurations() {
      return parentCommandConfigurationElements;
   }
   
   /**
    * Find a specific attribute in a given element or (if not found there) in configurations
    * of parent stacks.
    * 
    * @param node node to find attribute in.
    * @param attributeName name of attribute.
    * @return the attribute's value or null if attribute is not specified.
    */
   protected String findAttributeInElementOrParentElements(final Element node,
                                                           final String attributeName)
   {
      Node attributeNode = null;
       
      // The element's own attribute wins. getAttributeNode returns a node for an attribute that is
      // present but empty, so an empty value here still stops the parent search.
      attributeNode = node.getAttributeNode(attributeName);
      int index = 0;
      // Parents are searched in list order, and the first element that defines the attribute ends
      // the loop. A null list skips the loop entirely.
      while (parentCommandConfigurationElements != null
             && attributeNode == null
             && index < parentCommandConfigurationElements.size())
      {
         attributeNode = parentCommandConfigurationElements.get(index).getAttributeNode(attributeName);
         index++;
      }
      
      if (attributeNode == null) {
         return null;
      }
      else {
         // May be an empty string; only an absent attribute gives null.
         return attributeNode.getNodeValue();
      }
   }

   /**
    * {@inheritDoc}
    * 
    * This default implementation returns true.
    */
   @Override
   public boolean canRunParallel() {
      return true;
   }

   /** {@inheritDoc} */
   @Override
   public List<String> getResourceNamesOfPersistentStoredResources() {
      // As in the other default getters below, null rather than an empty list means nothing is
      // declared, so callers must test for null.
      return null;
   }

   /** {@inheritDoc} */
   @Override
   public List<String> getResourceNamesOfTransientPutResources() {
      return null;
   }

   /** {@inheritDoc} */
   @Override
   public List<String> getResourceNamesOfRequestedResources() {
      return null;
   }

   /** {@inheritDoc} */
   @Override
   public void setCommonStackExtensionConfigurations(List<CommonStackExtensionConfiguration> commonConfigurations) {
   }

   /**
    * {@inheritDoc}
    * 
    * Default implementation returns null. Override this method if your extension has to be called
    * at specific events.
    */
   @Override
   public int[] getEventsToCall() {
      return null;
   }

   /** {@inheritDoc} */
   @Override
   public List<String> getParameterNamesOfRequestedParameters() {
      return null;
   }

   /** {@inheritDoc} */
   @Override
   public List<String> getParametersNamesOfStoredParameters() {
      return null;
   }

   /** {@inheritDoc} */
   @Override
   public List<String> getKeyNamesOfRequestedUserData() {
      return null;
   }

   /** {@inheritDoc} */
   @Override
   public List<String> getKeyNamesOfStoredUserData() {
      return null;
   }

   /** {@inheritDoc} */
   @Override
   public List<String> getDocumentParametersToSelect() {
      return null;
   }

   /** {@inheritDoc} */
   @Override
   public List<String> getGroupChangeCausingSortParameterNames() {
      return null;
   }

   /**
    * The per-event variants also return null for every event value.
    */
   @Override
   public List<String> getKeyNamesOfRequestedUserData(int event) {
      return null;
   }

   @Override
   public List<String> getKeyNamesOfStoredUserData(int event) {
      return null;
   }

   @Override
   public List<String> getParameterNamesOfRequestedParameters(int event) {
      return null;
   }

   @Override
   public List<String> getParametersNamesOfStoredParameters(int event) {
      return null;
   }

   @Override
   public List<String> getMomsParametersToUpdate(int event) {
      return null;
   }

   /** {@inheritDoc} */
   @Override
   public List<String> getMomsParametersToUpdate() {
      return null;
   }

   @Override
   public List<String> getResourceNamesOfPersistentStoredResources(int event) {
      return null;
   }

   @Override
   public List<String> getResourceNamesOfRequestedResources(int event) {
      return null;
   }

   @Override
   public List<String> getResourceNamesOfTransientPutResources(int event) {
      return null;
   }

   /**
    * Default implementation returns false. Subclasses should override that method if the extension
    * should be executed in a new pass.
    */
   @Override
   public boolean executeInNewPass() {
      return false;
   }

   /**
    * Default implementation returns false. Subclasses should override that method if they want the next extension
    * to be executed in a new pass.
    */
   @Override
   public boolean executeNextExtensionInNewPass() {
      return false;
   }

   /**
    * Helper method to resolve a node. First the given element will be used; if it does not exist,
    * the node will be taken from the extension's configuration object. If that object
    * does not exist, then the node will be taken from the stack.
    *
    * @param element the element to use if existing.
    * @param extensionConfiguration the extension configuration object, used as fallback if element
    *            does not exist.
    * @param baseConfiguration the stack, used as fallback if no extension configuration is given.
    */
   protected Node resolveNode(final Element element, final ExtensionConfiguration extensionConfiguration, final Stack baseConfiguration)
   {
      // nodeResolver is only assigned in validateConfiguration, so calling this before it throws a
      // NullPointerException.
      if (element == null) {
         if (extensionConfiguration != null) {
            return nodeResolver.resolveNode(extensionConfiguration, null);
         }
         else {
            return nodeResolver.resolveNode(baseConfiguration, null);
         }
      }
      else {
         return nodeResolver.resolveElement(element, null);
      }
   }

   @Override
   public void setURIResolver(final URIResolver resolver) {
      this.uriResolver = resolver;
   }

   /**
    * Final and empty: the name is discarded, and subclasses cannot change that.
    */
   @Override
   public final void setName(String name) {

   }

   /**
    * The group name is discarded, consistent with getGroupNames returning null.
    */
   @Override
   public void setGroupName(String groupName) {

   }

   @Override
   public List<String> getGroupNames() {
      return null;
   }

   @Override
   public List<String> getCollectFileParametersToUpdate(int event) {
      return null;
   }

   @Override
   public List<String> getStackRunParametersToUpdate(int event) {
      return null;
   }

   @Override
   public Collection<String> getGroupNamesForGroupStartEvents() {
      return null;
   }

   @Override
   public Collection<String> getGroupNamesForGroupEndEvents() {
      return null;
   }
}
