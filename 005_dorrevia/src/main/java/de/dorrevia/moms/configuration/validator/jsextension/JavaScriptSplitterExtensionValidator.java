/*
 * Validates a JavaScript splitter extension and answers questions about the events and parameters
 * it declares. configure is the standalone entry: it names the extension after its class and
 * validates with no extension configuration. It throws ConfigurationException if any error was
 * found. validateConfiguration creates a fresh splitter configuration and runs the inherited
 * validation with the splitter event factory, requiring an events element. The query methods turn
 * int event types into splitter events and read from the configuration built by the last
 * validation, so they need a validation first.
 */
package de.dorrevia.moms.configuration.validator.jsextension;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.SplitterEventExtension;
import de.dorrevia.moms.configuration.extension.api.SplitterExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.dynval.Parameter;
import de.dorrevia.moms.configuration.extension.api.event.SplitterEvent;
import de.dorrevia.moms.configuration.extension.jsextension.JavaScriptSplitterExtensionConfiguration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.util.TwosidedMap;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

public class JavaScriptSplitterExtensionValidator extends JavaScriptExtensionValidator implements SplitterExtensionConfigurationValidator {
	/**
	 * Prefix that identifies this extension in every recorded message; configure sets it from the
	 * class name, and validateConfiguration replaces it with the configuration name when one is
	 * given.
	 */
	private String parentInfo;
	
    private JavaScriptSplitterExtensionConfiguration javaScriptSplitterExtensionConfiguration;
    
	/**
	 * Collects messages into a local list, so only the thrown exception shows problems, and only
	 * those of ERROR severity cause the throw.
	 */
	public void configure(Element element, ParameterValidator parameterValidator,String extensionClassName) throws ConfigurationException {
		parentInfo = "SplitterExtension " + ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName);
        Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<InvalidConfigurationInfo>();
        validateConfiguration(element, new NodeResolver(), null, parameterValidator, invalidConfigurationInfos);		
        if(InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos)) {
            throw new ConfigurationException(MessageFormat.format("Invalid configuration of extension {0}: {1}.", parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
        }		
	}

	@Override
	public void validateConfiguration(Element element, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator, Collection<InvalidConfigurationInfo> invalidConfigurationInfos) {
		// On the configure path the configuration is null, so the class-based name set there is
		// kept.
		if(extensionConfiguration != null) {
			parentInfo = "SplitterExtension " + extensionConfiguration.getName();
		}
        // The same new object goes into both fields because the superclass casts
        // eventExtensionConfiguration during validate, and the query methods read the typed field.
        super.eventExtensionConfiguration = javaScriptSplitterExtensionConfiguration = new JavaScriptSplitterExtensionConfiguration();
        
		// The flag true makes an events element mandatory for splitter extensions.
		super.validate(element, nodeResolver, extensionConfiguration, parameterValidator, invalidConfigurationInfos, SplitterEvent.getEventFactory(), true);
	}

	@Override
	public List<String> getKeyNamesOfRequestedUserData(int eventType) {
		List<Parameter> parameters = javaScriptSplitterExtensionConfiguration.getParametersToRead(SplitterEvent.getEvent(eventType));
		return javaScriptSplitterExtensionConfiguration.getParameterNames(parameters);
	}

	@Override
	public List<String> getKeyNamesOfStoredUserData(int eventType) {
		List<Parameter> parameters = javaScriptSplitterExtensionConfiguration.getParametersToWrite(SplitterEvent.getEvent(eventType));
		return javaScriptSplitterExtensionConfiguration.getParameterNames(parameters);
	}

	@Override
	public List<String> getResourceNamesOfPersistentStoredResources(int eventType) {
		return super.getResourceNamesOfPersistentStoredResources(SplitterEvent.getEvent(eventType));
	}

	@Override
	public List<String> getResourceNamesOfTransientPutResources(int eventType) {
		return super.getResourceNamesOfTransientPutResources(SplitterEvent.getEvent(eventType));
	}

	@Override
	public List<String> getResourceNamesOfRequestedResources(int eventType) {
		return super.getResourceNamesOfRequestedResources(SplitterEvent.getEvent(eventType));
	}
	
	@Override
	protected String getParentInfo() {
		return parentInfo;
	}

	/**
	 * The events come from the configuration built by the last validation.
	 */
	@Override
	public int[] getEventsToCall() {
		return javaScriptSplitterExtensionConfiguration.getIntEventsToCall();
	}

	@Override
	protected TwosidedMap<Integer, String> getPossibleEventTypes() {
		return SplitterEventExtension.types;
	}

	@Override
	protected boolean isRuntimeParameterReadOnly(String parameterName) {
		return false;
	}

	@Override
	protected Class<?> getRuntimeParameterDataType(String parameterName) {
		return null;
	}

	@Override
	public List<String> getMomsParametersToUpdate(int eventType) {
		return super.getMomsParametersToUpdate(SplitterEvent.getEvent(eventType));
	}
}
