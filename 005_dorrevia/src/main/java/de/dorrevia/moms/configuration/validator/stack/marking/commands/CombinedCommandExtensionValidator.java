/*
 * Combines any number of command extension validators into one. validateConfiguration runs each
 * child in the order it was added and puts each child's configuration object into a single
 * CombinedCommandExtensionConfiguration, which getConfigurationObject returns. The setters for
 * command, parent extension elements and common stack configurations are forwarded to every child.
 * Most list-returning requirement getters concatenate the children's lists, while the remaining
 * members answer with fixed values or do nothing. Only children present when a forwarding setter
 * or validation runs take part in it, so children must be added first.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.stack.marking.commands.CombinedCommandExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.marking.CommandExtensionValidator;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Element;

/**
 *         <p>
 *         A CommandExtensionValidator that combines several child validators.
 *         
 *         <p>
 *         The configuration objects of the child validators are collected into one single
 *         CombinedCommandExtensionConfiguration.
 *
 */
public class CombinedCommandExtensionValidator implements CommandExtensionValidator {
	/**
	 * Child validators in insertion order; this order decides both the order of validation and the
	 * order of entries in merged lists.
	 */
	private List<CommandExtensionValidator> commandExtensionValidators;
	/**
	 * Created once in the constructor and never replaced, so every validation run puts the
	 * children's objects into this same instance.
	 */
	private CombinedCommandExtensionConfiguration combinedCommandExtensionConfiguration;
	/**
	 * Holds the findings list of the latest validateConfiguration call; configure reads it to
	 * decide whether to throw.
	 */
	private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
	
	public CombinedCommandExtensionValidator() {
		commandExtensionValidators = new ArrayList<CommandExtensionValidator>();
		combinedCommandExtensionConfiguration = new CombinedCommandExtensionConfiguration();
	}
	
	@Override
	public void validateConfiguration(
			Element extensionElement,
			NodeResolver nodeResolver,
			ExtensionConfiguration extensionConfiguration,
			ParameterValidator parameterValidator,
			PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			Stack stack, Configuration configuration) {
		
		// Stored before the children run so that configure can inspect the same list after
		// validation returns.
		this.invalidConfigurationInfos = invalidConfigurationInfos;

		for(CommandExtensionValidator commandExtensionValidator : commandExtensionValidators){
			commandExtensionValidator.validateConfiguration(extensionElement, nodeResolver,extensionConfiguration,
					parameterValidator, printingParameterValidator,
					invalidConfigurationInfos, stack, configuration);
			// The child's configuration object is fetched only after its validation, so it carries
			// what that validation set up.
			combinedCommandExtensionConfiguration.putConfigurationObject(commandExtensionValidator.getConfigurationObject());
		}
	}

	/**
	 * Validates without a document context: a fresh NodeResolver, null extension and printing
	 * configurations and a new empty findings list, which validateConfiguration stores in the
	 * field checked right after. If InvalidConfigurationInfo finds an error in that list, a
	 * ConfigurationException is thrown whose message combines the stack and extension name with
	 * the error texts.
	 */
	public void configure(Element extensionElement,
			ParameterValidator parameterValidator, Stack stack,
			String extensionClassName) throws ConfigurationException {
		validateConfiguration(extensionElement, new NodeResolver(), null,
				parameterValidator, null, new ArrayList<InvalidConfigurationInfo>(),
				stack, null);
		if(InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos)){
			throw new ConfigurationException(
					MessageFormat.format(
							Messages.getString("GroupingExtensionValidator.throwConfigurationException"),//$NON-NLS-1$
							AbstractCommandExtensionValidator.getStackAndExtensionName(extensionClassName, stack)
									, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
		}
	}

	@Override
	public Serializable getConfigurationObject() {
		return combinedCommandExtensionConfiguration;
	}

	/**
	 * Children added after the forwarding setters have run do not receive those earlier settings.
	 */
	public void addCommandExtensionValidator(CommandExtensionValidator commandExtensionValidator) {
		commandExtensionValidators.add(commandExtensionValidator);
	}

	/******************************************************/
	/******************************************************/
	/***      Methods delegating to child validators    ***/
	/******************************************************/
	/******************************************************/

	@Override
	public List<String> getDocumentParametersToSelect() {
		// Each child's list is appended in child order with null results skipped and duplicates
		// kept: children returning ["a"], null and ["a","b"] give ["a","a","b"], and with no
		// children the result is an empty list, never null.
		List<String> resultList = new ArrayList<String>();
		for(CommandExtensionValidator commandExtensionValidator : commandExtensionValidators){
			List<String> singleResultList = commandExtensionValidator.getDocumentParametersToSelect();
			if(singleResultList != null){
				resultList.addAll(singleResultList);
			}
		}
		return resultList;
	}

	@Override
	public List<String> getGroupChangeCausingSortParameterNames() {
		// Same merging as getDocumentParametersToSelect: child order, nulls skipped, duplicates
		// kept, never null.
		List<String> resultList = new ArrayList<String>();
		for(CommandExtensionValidator commandExtensionValidator : commandExtensionValidators){
			List<String> singleResultList = commandExtensionValidator.getGroupChangeCausingSortParameterNames();
			if(singleResultList != null){
				resultList.addAll(singleResultList);
			}
		}
		return resultList;
	}

	@Override
	public List<String> getKeyNamesOfRequestedUserData() {
		List<String> resultList = new ArrayList<String>();
		for(CommandExtensionValidator commandExtensionValidator : commandExtensionValidators){
			List<String> singleResultList = commandExtensionValidator.getKeyNamesOfRequestedUserData();
			if(singleResultList != null){
				resultList.addAll(singleResultList);
			}
		}
		return resultList;
	}

	@Override
	public List<String> getKeyNamesOfStoredUserData() {
		List<String> resultList = new ArrayList<String>();
		for(CommandExtensionValidator commandExtensionValidator : commandExtensionValidators){
			List<String> singleResultList = commandExtensionValidator.getKeyNamesOfStoredUserData();
			if(singleResultList != null){
				resultList.addAll(singleResultList);
			}
		}
		return resultList;
	}

	@Override
	public List<String> getParameterNamesOfRequestedParameters() {
		List<String> resultList = new ArrayList<String>();
		for(CommandExtensionValidator commandExtensionValidator : commandExtensionValidators){
			List<String> singleResultList = commandExtensionValidator.getParameterNamesOfRequestedParameters();
			if(singleResultList != null){
				resultList.addAll(singleResultList);
			}
		}
		return resultList;
	}

	@Override
	public List<String> getParametersNamesOfStoredParameters() {
		List<String> resultList = new ArrayList<String>();
		for(CommandExtensionValidator commandExtensionValidator : commandExtensionValidators){
			List<String> singleResultList = commandExtensionValidator.getParametersNamesOfStoredParameters();
			if(singleResultList != null){
				resultList.addAll(singleResultList);
			}
		}
		return resultList;
	}

	@Override
	public List<String> getResourceNamesOfPersistentStoredResources() {
		List<String> resultList = new ArrayList<String>();
		for(CommandExtensionValidator commandExtensionValidator : commandExtensionValidators){
			List<String> singleResultList = commandExtensionValidator.getResourceNamesOfPersistentStoredResources();
			if(singleResultList != null){
				resultList.addAll(singleResultList);
			}
		}
		return resultList;
	}

	@Override
	public List<String> getResourceNamesOfRequestedResources() {
		List<String> resultList = new ArrayList<String>();
		for(CommandExtensionValidator commandExtensionValidator : commandExtensionValidators){
			List<String> singleResultList = commandExtensionValidator.getResourceNamesOfRequestedResources();
			if(singleResultList != null){
				resultList.addAll(singleResultList);
			}
		}
		return resultList;
	}

	@Override
	public List<String> getResourceNamesOfTransientPutResources() {
		List<String> resultList = new ArrayList<String>();
		for(CommandExtensionValidator commandExtensionValidator : commandExtensionValidators){
			List<String> singleResultList = commandExtensionValidator.getResourceNamesOfTransientPutResources();
			if(singleResultList != null){
				resultList.addAll(singleResultList);
			}
		}
		return resultList;
	}

	@Override
	public void setCommandConfiguration(Command command,
			Command.PageDirection pageDirection, String parentInfo) {
		// Every child gets the same command, page direction and parent info; the combined
		// validator keeps none of them itself.
		for(CommandExtensionValidator commandExtensionValidator : commandExtensionValidators){
			commandExtensionValidator.setCommandConfiguration(command, pageDirection, parentInfo);
		}
	}

	@Override
	public void setParentExtensionConfigurations(
			List<Element> parentExtensionElements) {
		for(CommandExtensionValidator commandExtensionValidator : commandExtensionValidators){
			commandExtensionValidator.setParentExtensionConfigurations(parentExtensionElements);
		}
	}

	/******************************************************/
	/******************************************************/
	/***              Methods returning null            ***/
	/******************************************************/
	/******************************************************/
	public List<String> getKeyNamesOfRequestedUserData(int resourceEvent) {
		// The per-event variants are not forwarded to the children and always return null, unlike
		// the overloads without a resourceEvent that merge the children's lists.
		return null;
	}

	public List<String> getKeyNamesOfStoredUserData(int resourceEvent) {
		return null;
	}

	public List<String> getParameterNamesOfRequestedParameters(int resourceEvent) {
		return null;
	}

	public List<String> getParametersNamesOfStoredParameters(int resourceEvent) {
		return null;
	}

	public List<String> getResourceNamesOfPersistentStoredResources(int resourceEvent) {
		return null;
	}

	public List<String> getResourceNamesOfRequestedResources(int resourceEvent) {
		return null;
	}

	public List<String> getResourceNamesOfTransientPutResources(
			int resourceEvent) {
		return null;
	}

	@Override
	public void setCommonStackExtensionConfigurations(
			List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations) {
		for(CommandExtensionValidator commandExtensionValidator : commandExtensionValidators){
			commandExtensionValidator.setCommonStackExtensionConfigurations(commonStackExtensionConfigurations);
		}
	}

	/**
	 * Fixed answers that do not consult the children: parallel execution is allowed and no new
	 * pass is requested.
	 */
	public boolean canRunParallel() {
		return true;
	}

	public boolean executeInNewPass() {
		return false;
	}

	public boolean executeNextExtensionInNewPass() {
		return false;
	}

	/**
	 * Events, group names and MOMS parameters to update are answered with null without asking the
	 * children; unlike the other list getters, getMomsParametersToUpdate is not merged.
	 */
	public int[] getEventsToCall() {
		return null;
	}

	@Override
	public List<String> getGroupNames() {
		return null;
	}

	@Override
	public List<String> getMomsParametersToUpdate() {
		return null;
	}

	public Collection<String> getGroupNamesForGroupEndEvents() {
		return null;
	}

	public Collection<String> getGroupNamesForGroupStartEvents() {
		return null;
	}
	
	/**
	 * do nothing
	 */
	public void setGroupName(String groupName) {
	}

	/**
	 * do nothing
	 */
	public final void setName(String extensionName) {}


	/**
	 * The URI resolver is neither kept nor passed on to the children.
	 */
	@Override
	public void setURIResolver(URIResolver uriResolver) {
	}

	/**
	 * Per-event update lists are always null here and are not collected from the children.
	 */
	public List<String> getCollectFileParametersToUpdate(int resourceEvent) {
		return null;
	}

	public List<String> getMomsParametersToUpdate(int resourceEvent) {
		return null;
	}

	public List<String> getStackRunParametersToUpdate(int resourceEvent) {
		return null;
	}
}
