package de.dorrevia.moms.configuration.extension.api;

import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;

import java.util.Collection;
import java.util.List;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Element;

/** 
 * Interface to set AND/OR configuration validation.
 */
public interface SplitterExtensionConfigurationValidator extends SplitterEventExtension, ExtensionConfigurationValidator {

	/**
	 * Returns nothing. Problems found are reported through the invalidConfigDetails collection.
	 * The list getters below answer per event type, and
	 * AbstractSplitterExtensionConfigurationValidator returns null for an event type with no
	 * registered names.
	 */
	public void validateConfiguration( Element dataExchangeElement, NodeResolver nodeResolver, ExtensionConfiguration splitterExtensionConfiguration, ParameterValidator parameterValidator, Collection<InvalidConfigurationInfo> invalidConfigDetails );

	/** Resources which will be persisted after {@link ExtensionExecutionEvent#EXIT_EOS_SPLITTER} event. */
	public List<String> getResourceNamesOfPersistentStoredResources( int eventType );
	
	/** Resource names which are requestable using {@link ExecutionContext#requestResource(String, ResourceType)} or {@link ExecutionContext#requestData(String)} */
	public List<String> getResourceNamesOfRequestedResources( int eventType );

	/** Key names which will be part of the targetFilterStack on {@link ExtensionExecutionEvent#ENTER_STACK} or {@link ExtensionExecutionEvent#ENTER_STACK_MCJ_FILTER_STACK}. */
	public List<String> getKeyNamesOfStoredUserData( int eventType );

	/** Key names which are requestable using {@link ExecutionContext#requestData(String)}.*/
	public List<String> getKeyNamesOfRequestedUserData( int eventType );
	
	/**
	 * Redeclares the ExtensionConfigurationValidator method with the same contract, so the
	 * schema's "xref:" urls can be resolved.
	 */
	@Override
	public void setURIResolver( URIResolver uriResolver );
	
	/** Resources which will be put during the event handling (and removed after that) */
	public List<String> getResourceNamesOfTransientPutResources( int eventType );

	/** MOMS parameters to reload with values from DB after current event */
	public List<String> getMomsParametersToUpdate( int eventType );
}
