package de.dorrevia.moms.configuration.validator.stack.marking;

import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;

import java.io.Serializable;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Validator for configuration of command extensions.
 */
public interface CommandExtensionValidator extends StackExtensionConfigurationValidator {
   /**
    * The elements are the command configurations of parent stacks.
    * AbstractCommandExtensionValidator stores the list as given. When an attribute is missing on
    * the command's own element, it searches these elements in list order and takes the first
    * match, so the order sets precedence among parents. Null is accepted and turns the parent
    * lookup off. The list is kept by reference, so later changes to it are seen by the lookup.
    */
   public void setParentExtensionConfigurations(List<Element> commandExtensionConfigurations);
   
   /**
    * Set the configurations which will be used to run the command.
    * 
    * @param commandConfiguration command configuration area.
    * @param pageDirection page direction of current page document.
    * @param errorLocationInfo error location info to include into error messages.
    */
   public void setCommandConfiguration(Command commandConfiguration, Command.PageDirection pageDirection,
                                       String errorLocationInfo);


   /**
    * Get the configuration object which contain this extension.
    */
   public Serializable getConfigurationObject();

   /**
    * Get the names of resources which this extension want to be stored into
    * the persistent store.
    * 
    * @return list of resource names or null if no resource should be stored.
    */
   public List<String> getResourceNamesOfPersistentStoredResources();

   /**
    * Get the names of transient resources which this extension want to be put into processing bag.
    * 
    * @return list of resource names or null if no resource should be put.
    */
   public List<String> getResourceNamesOfTransientPutResources();

   /**
    * Get the names of resources which this extension reads.
    *
    * @return list of resource names or null if no resources are requested.
    */
   public List<String> getResourceNamesOfRequestedResources();

   /**
    * Get names of variables which must be stored as parameters.
    * 
    * @return list of request parameter names or null if no parameters should be stored.
    */
   public List<String> getParametersNamesOfStoredParameters();

   /**
    * Get the name of request parameters which will be used by the extension.
    * 
    * @return list of request parameter names or null if no parameters should be requested.
    */
   public List<String> getParameterNamesOfRequestedParameters();

   /**
    * Get the names of data which must be stored in the user data map. 
    * 
    * @return list of data map key names or null if no data should be stored.
    */
   public List<String> getKeyNamesOfStoredUserData();

   /**
    * Get the names of data which are requested from the user data map.
    *
    * @return list of data map key names or null if no data is requested.
    */
   public List<String> getKeyNamesOfRequestedUserData();

   /**
    * Get the names of parameters which will be given to document rendering to select partial nodes
    * of document.
    *
    * @return list of parameter names or null.
    */
   @Override
   public List<String> getDocumentParametersToSelect();

   /**
    * Get the names of parameters which might cause a resort of rows if their values are changed. 
    * 
    * @return list of parameter names or null.
    */
   @Override
   public List<String> getGroupChangeCausingSortParameterNames();

   /**
    * Get the names of parameters which are changed by this extension.
    *
    * @return list of parameter names or null.
    */
   public List<String> getMomsParametersToUpdate();
}
