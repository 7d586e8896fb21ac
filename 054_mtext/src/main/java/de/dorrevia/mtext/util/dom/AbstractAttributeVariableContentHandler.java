package de.dorrevia.mtext.util.dom;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Checks whether an attribute value is considered to be a variable. If
 * it is considered to be a variable, the method getVariableValue is called
 * to get the value.
 *
 */
public abstract class AbstractAttributeVariableContentHandler extends DefaultContentHandlerDecorator {
	/**
	 * Get the value for the given variable. If the result is <tt>null</tt>,
	 * it is ignored.
	 *
	 * @param variableName Name of the variable.
	 * @param defaultValue Default value given in the configuration.
	 * @return The value the variable is to be changed to or null if the source
	 *         value is to be left unmodified.
	 */
	protected abstract String getVariableValue(String variableName, String defaultValue);

	/**
	 * Default constructor.
	 */
	public AbstractAttributeVariableContentHandler() {
		super();
	}

	/**
	 * Constructor.
	 *
	 * @param contentHandler The content handler to check.
	 */
	public AbstractAttributeVariableContentHandler(ContentHandler contentHandler) {
		super(contentHandler);
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// SAX Attributes has no setters, so a mutable copy is made before values are replaced. The
		// passed-in object stays untouched.
		AttributesImpl attributesImpl = new AttributesImpl(atts);
		int size = attributesImpl.getLength();
		for (int i = 0; i < size; i++) {
			String value = attributesImpl.getValue(i);
			String variableValue = checkAndResultVariableValue(value);
			// A null result keeps the original attribute value.
			if (variableValue != null) {
				attributesImpl.setValue(i, variableValue);
			}
		}
		super.startElement(uri, localName, qName, attributesImpl);
	}

	/**
	 * Check whether the given value represents a variable and
	 * return its value.
	 *
	 * @param value Element value to check.
	 * @return Variable value or <tt>null</tt> if it is no variable.
	 */
	protected String checkAndResultVariableValue(String value) {
		String variableValue = null;
		// Only values that IniVariableUtils recognises are resolved. The subclass receives the
		// parsed name and default, not the raw value.
		if (IniVariableUtils.isIniParamValue(value)) {
			IniVariableUtils.VariableDef variableDef = IniVariableUtils.convertIniToValue(value);
			variableValue = getVariableValue(variableDef.variableName, variableDef.defaultValue);
		}
		return variableValue;
	}
}
