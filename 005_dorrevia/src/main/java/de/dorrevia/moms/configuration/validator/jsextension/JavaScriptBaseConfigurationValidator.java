/*
 * Builds a JavaScriptBaseConfiguration from the attributes of an XML element and, when a URI
 * resolver is given, loads the script and decodes it into text. validate creates a fresh
 * configuration on each call and reads every attribute through a resolver supplied by the caller.
 * It records problems in the caller's collection, and getJavaScriptBaseConfiguration returns the
 * result afterwards. The static helper works the other way, writing a configuration back out as
 * attributes on a Castor AnyNode.
 */
package de.dorrevia.moms.configuration.validator.jsextension;

import de.dorrevia.moms.configuration.extension.api.ValidatorCache;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.jsextension.JavaScriptBaseConfiguration;
import de.dorrevia.moms.configuration.extension.jsextension.JavaScriptEngineSelection;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo.Severity;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Collection;

import javax.xml.transform.URIResolver;

import org.exolab.castor.types.AnyNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class JavaScriptBaseConfigurationValidator {

	/**
	 * Lets the caller decide how an attribute value is read from the element;
	 * JavaScriptExtensionValidator implements it by delegating to DynamicValueValidator.
	 */
	public interface XmlAttriubteValueResolver {
		public String resovleAttributeValue(Element element, String attributeName);
	}
	
	private static final String XML_ATTR_NAME_SCRIPT_URL = "scriptUrl";
	private static final String XML_ATTR_CHARSET = "charSet";
	private static final String XML_ATTR_PROVIDE_MOMS_CLIENT = "provideMomsClient";
	private static final String XML_ATTR_PROVIDEMDOCLIENT = "provideMdoClient";
	private static final String XML_ATTR_JAVASCRIPT_ENGINE = "javascriptEngine";

	/**
	 * Replaced at the start of every validate call, so the getter returns only the last call's
	 * result, which is partly filled when validate stopped early.
	 */
	private JavaScriptBaseConfiguration javaScriptBaseConfiguration;
		
	public void validate(Element element, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, String parentInfo, URIResolver uriResolver, ValidatorCache validatorCache, XmlAttriubteValueResolver attriubteValueResolver) {
		javaScriptBaseConfiguration = new JavaScriptBaseConfiguration();
		
		// With no element, an empty configuration is left behind and the error is anchored at the
		// extension configuration node instead of an attribute.
		if(element == null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, "ExtensionConfiguration element not available.", nodeResolver.resolveNode(extensionConfiguration)));
			return;
		}
		
		String attributeValue = attriubteValueResolver.resovleAttributeValue(element, XML_ATTR_NAME_SCRIPT_URL);
		// The script URL is required; when it is missing, validation stops before any other
		// attribute is read, so charset, client flags and engine keep their defaults.
		if(attributeValue == null || attributeValue.isEmpty()) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("JavaScriptExtensionValidator.scriptUrlNotSet"), nodeResolver.resolveElement(element, XML_ATTR_NAME_SCRIPT_URL), XML_ATTR_NAME_SCRIPT_URL, true)); //$NON-NLS-1$
			return;
		}
		javaScriptBaseConfiguration.setScriptUrl(attributeValue);
		
		attributeValue = attriubteValueResolver.resovleAttributeValue(element, XML_ATTR_CHARSET);
		// An empty charset is treated as absent, so decoding later falls back to the platform
		// default charset.
		if(attributeValue != null && ! attributeValue.isEmpty()) {
			javaScriptBaseConfiguration.setCharSet(attributeValue);
		}
		
		attributeValue = attriubteValueResolver.resovleAttributeValue(element, XML_ATTR_PROVIDE_MOMS_CLIENT);
		// Boolean.parseBoolean yields true only for "true" in any case, so "yes" or "" set the
		// flag to false instead of leaving it unset.
		if(attributeValue != null) {
			javaScriptBaseConfiguration.setProvideMomsClient(Boolean.parseBoolean(attributeValue));
		}

		attributeValue = attriubteValueResolver.resovleAttributeValue(element, XML_ATTR_PROVIDEMDOCLIENT);
		if(attributeValue != null) {
			javaScriptBaseConfiguration.setProvideMdoClient(Boolean.parseBoolean(attributeValue));
		}

		// Enum valueOf needs the exact constant name, so a name in the wrong case fails, records
		// an error and leaves the engine unset; an absent attribute selects FROM_INI.
		attributeValue = attriubteValueResolver.resovleAttributeValue(element, XML_ATTR_JAVASCRIPT_ENGINE);
		if(attributeValue != null) {
			try {
				javaScriptBaseConfiguration.setEngineSelection(JavaScriptEngineSelection.valueOf(attributeValue));
			} catch(RuntimeException rex) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("JavaScriptExtensionValidator.javascriptEngineWrong"), nodeResolver.resolveElement(element, XML_ATTR_JAVASCRIPT_ENGINE)));
			}
		} else {
			javaScriptBaseConfiguration.setEngineSelection(JavaScriptEngineSelection.FROM_INI);
		}

		// Loading is skipped when no URI resolver is supplied, so the configuration then holds the
		// URL but no script text.
		if(uriResolver != null && javaScriptBaseConfiguration.getScriptUrl() != null) {
			loadJavaScript(element, nodeResolver, extensionConfiguration, invalidConfigurationInfos, parentInfo, uriResolver, validatorCache);
		}
	}
	
	/**
	 * Two catch levels decide where an error points. A failure to decode with the charset is
	 * reported at the charSet attribute. Any other failure while loading is reported at scriptUrl,
	 * using the exception's simple class name when its message is null.
	 */
	private void loadJavaScript(Element element, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, String parentInfo, URIResolver uriResolver, ValidatorCache validatorCache) {
		try {
			byte[] bytes = AbstractExtensionConfigurationValidator.loadFileFromUrlOrValidatorCache(javaScriptBaseConfiguration.getScriptUrl(), uriResolver, validatorCache);
			try {
				getJavaScriptAsString(bytes);
			} catch (UnsupportedEncodingException e) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("FileExtensionValidator.invalidCharset"), e.getMessage()), nodeResolver.resolveElement(element, XML_ATTR_CHARSET))); //$NON-NLS-1$
			}
		} catch (Exception e) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("JavaScriptExtensionValidator.loadJavaScriptFileError"), e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()), nodeResolver.resolveElement(element, XML_ATTR_NAME_SCRIPT_URL))); //$NON-NLS-1$
		}
	}
	
	
	/**
	 * Decodes the loaded bytes with the configured charset, or the platform default when none is
	 * set, and stores the text in the configuration; an unknown charset name throws
	 * UnsupportedEncodingException.
	 */
	private void getJavaScriptAsString(byte[] javaScript) throws UnsupportedEncodingException {
		String _javaScript;
		if(javaScriptBaseConfiguration.getCharSet() == null) {
			_javaScript = new String(javaScript);
		} else {
			_javaScript = new String(javaScript, javaScriptBaseConfiguration.getCharSet());
		}
		javaScriptBaseConfiguration.setJavaScript(_javaScript);
	}
	
	public JavaScriptBaseConfiguration getJavaScriptBaseConfiguration() {
		return javaScriptBaseConfiguration;
	}

	
	/**
	 * Throws NullPointerException with a message when either argument is null. scriptUrl and both
	 * client flags are always written, the flags as "true" or "false", while charSet is written
	 * only when it is set. It returns the same node it was given.
	 */
	public static AnyNode addJavaScriptBaseConfigurationAttributesToNode(AnyNode node, JavaScriptBaseConfiguration javaScriptBaseConfiguration) {
		if(node == null) {
			throw new NullPointerException("No node object provided. Unable to add JavaScriptBaseConfiguration attributes."); //$NON-NLS-1$
		}
		if(javaScriptBaseConfiguration == null) {
			throw new NullPointerException("No JavaScriptBaseConfiguration object provided. Unable to read configuration attributes."); //$NON-NLS-1$
		}
		node.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, XML_ATTR_NAME_SCRIPT_URL, null, null, javaScriptBaseConfiguration.getScriptUrl()));
		if(javaScriptBaseConfiguration.getCharSet() != null) {
			node.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, XML_ATTR_CHARSET, null, null, javaScriptBaseConfiguration.getCharSet()));
		}
		node.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, XML_ATTR_PROVIDE_MOMS_CLIENT, null, null, String.valueOf(javaScriptBaseConfiguration.isProvideMomsClient())));
		node.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, XML_ATTR_PROVIDEMDOCLIENT, null, null, String.valueOf(javaScriptBaseConfiguration.isProvideMdoClient())));
		return node;
	}
}
