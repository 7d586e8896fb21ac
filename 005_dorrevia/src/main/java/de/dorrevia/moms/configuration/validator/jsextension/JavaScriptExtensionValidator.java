/*
 * Abstract base for event-driven JavaScript extension validators. validate runs the JavaScript
 * base attribute validation, stores its result in the extension configuration and then runs the
 * inherited event validation. A subclass must assign a JavaScriptExtensionConfiguration to the
 * inherited eventExtensionConfiguration before validate runs, because the first step casts it. The
 * class also supplies the attribute lookup the base validator uses and adds the JavaScript
 * attributes when a configuration is turned back into an AnyNode.
 */
package de.dorrevia.moms.configuration.validator.jsextension;

import de.dorrevia.moms.configuration.extension.api.ExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.event.AbstractResourceAtEventExtensionValidator;
import de.dorrevia.moms.configuration.extension.api.event.Event;
import de.dorrevia.moms.configuration.extension.jsextension.JavaScriptBaseConfiguration;
import de.dorrevia.moms.configuration.extension.jsextension.JavaScriptExtensionConfiguration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;

import java.io.UnsupportedEncodingException;
import java.util.Collection;

import org.exolab.castor.types.AnyNode;
import org.w3c.dom.Element;

public abstract class JavaScriptExtensionValidator extends AbstractResourceAtEventExtensionValidator implements JavaScriptBaseConfigurationValidator.XmlAttriubteValueResolver, ExtensionConfigurationValidator {

	/**
	 * Holds the configuration cast in validate; getJavaScriptAsString and the getter depend on
	 * validate having run first.
	 */
	private JavaScriptExtensionConfiguration javaScriptExtensionConfiguration;
	
	@Override
	protected void validate(Element element, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Event.EventFactory eventFactory, boolean eventsElementMustExist) {
        // Throws ClassCastException if the subclass left a different configuration type in
        // eventExtensionConfiguration.
        javaScriptExtensionConfiguration = (JavaScriptExtensionConfiguration) eventExtensionConfiguration;
        
        JavaScriptBaseConfigurationValidator javaScriptBaseConfigurationValidator = new JavaScriptBaseConfigurationValidator();
        // Passes itself as the attribute resolver, together with the inherited uriResolver and
        // validatorCache, so script loading uses the same sources as the rest of the extension
        // validation.
        javaScriptBaseConfigurationValidator.validate(element, nodeResolver, extensionConfiguration, invalidConfigurationInfos, getParentInfo(), uriResolver, validatorCache, this);
        // Stored even when base validation recorded errors, so the extension configuration may
        // hold a partly filled base configuration.
        javaScriptExtensionConfiguration.setJavaScriptBaseConfiguration(javaScriptBaseConfigurationValidator.getJavaScriptBaseConfiguration());

		// The inherited event validation runs whether or not the base validation failed, so its
		// errors are added to the same collection.
		super.validate(element, nodeResolver, extensionConfiguration, parameterValidator, invalidConfigurationInfos, eventFactory, eventsElementMustExist);
		if(element == null) {
			return;
		}

	}
	
    /**
     * Starts from the superclass's event node and then adds the script URL, charset and client
     * flag attributes from the base configuration.
     */
    protected AnyNode createJavaScriptExtensionConfigurationAnyNode(JavaScriptExtensionConfiguration javaScriptExtensionConfiguration) {
        AnyNode node = super.createEventExtensionConfigurationAnyNode(javaScriptExtensionConfiguration);
        
        JavaScriptBaseConfigurationValidator.addJavaScriptBaseConfigurationAttributesToNode(node, javaScriptExtensionConfiguration.getJavaScriptBaseConfiguration());
        
        return node;
    }

    /**
     * Decodes with the charset of the base configuration stored during validate, or the platform
     * default when it is null, and overwrites that configuration's script text.
     */
    public void getJavaScriptAsString(byte[] javaScript) throws UnsupportedEncodingException {
    	JavaScriptBaseConfiguration base = javaScriptExtensionConfiguration.getJavaScriptBaseConfiguration();
    	String _javaScript;
		if(base.getCharSet() == null) {
			_javaScript = new String(javaScript);
		} else {
			_javaScript = new String(javaScript, base.getCharSet());
		}
		base.setJavaScript(_javaScript);
    }

	public JavaScriptExtensionConfiguration getJavaScriptExtensionConfiguration() {
		return javaScriptExtensionConfiguration;
	}

	@Override
	public String resovleAttributeValue(Element element, String attributeName) {
		return DynamicValueValidator.getElementAttribute(element, attributeName);
	}
}
