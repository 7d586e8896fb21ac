package de.dorrevia.editor.xml.mtext.nodeeditor;

import de.dorrevia.mtext.config.DestinationConfigurationParser;
import de.dorrevia.mtext.format.config.FormatterConfigurationParser;
import de.dorrevia.mtext.util.SpecialCharacters;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeValueProvider;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Special value provider for the escape options.
 */
public class CharacterEscapeOptionsValueProvider extends NodeValueProvider  {
	public CharacterEscapeOptionsValueProvider(Node aNode, NodeValueProvider aParentValueProvider, ITreeNodeDeclaration aTreeNodeDeclaration) {
		super(aNode, aParentValueProvider, aTreeNodeDeclaration);
	}
	
	public String getValue() {
		Element element = getElement();
		// The mask is computed by the parser from the element. A node that is not an element is
		// passed as null.
		int escapeOptions = FormatterConfigurationParser.readEscapeOptionsWithData(element);		
		return Integer.toString(escapeOptions);
	}
	
	@Override
	protected boolean doChangeValue(String oldValue, String aNewValue) {
		// The node's own value is cleared. The options are stored as boolean attributes below
		// instead.
		super.doChangeValue(oldValue, "");
		// aNewValue must be a decimal integer, otherwise NumberFormatException is thrown.
		int escapeOptions = Integer.parseInt(aNewValue);
		// An attribute is written for every item in RETAIN_ITEMS, so unset options are written as
		// "false" rather than removed.
		for (int escapeOption : SpecialCharacters.RETAIN_ITEMS) {
			boolean retain = SpecialCharacters.getRetain(escapeOptions, escapeOption);
			setOptionItem(escapeOption, retain);
		}
				
		return true;
	}
	
	private void setOptionItem(int escapeOption, boolean optionSet) {
		// Only the first mapping for the option is written. An option without a mapping writes
		// nothing.
		for (DestinationConfigurationParser.EscapeOptionMapping mapping : DestinationConfigurationParser.ESCAPE_OPTIONS_MAPPING) {
			if (mapping.getEscapeOption() == escapeOption) {
				setAttrValue(mapping.getAttrName(), Boolean.valueOf(optionSet));
				break;
			}			
		}
	}
			
	private Element getElement() {
		Node node = getNode();
		return node instanceof Element ? (Element) node : null;
	}

	/**
	 * Sets value of the attribute with the given <code>attrName</code>.<br>
	 * If <code>attrValue</code> is {@link StringUtilities#isEmpty(String) empty} then corresponding
	 * attribute is removed, if exists. Otherwise attribute value is set to the given 
	 * <code>attrValue</code>. The element is created if it does not exist.
	 * @param attrName name of the attribute to be updated.
	 * @param attrValue value of the attribute to set. If it is empty then attribute is removed.
	 */
	private void setAttrValue(String attrName, String attrValue) {
		Element element = getElement();
		if (element == null) {
			// The node is created on demand when the first attribute is written.
			element = (Element) getOrCreateNode();
		}
		if (!StringUtilities.isEmpty(attrValue)) {
			element.setAttribute(attrName, attrValue);
		} else {
			element.removeAttribute(attrName);
		}
	}
	
	/**
	 * Sets the new attribute value like {@link #setAttrValue(String, String)}, but
	 * maps boolean <code>TRUE</code> to <code>"true"</code> and boolean <code>FALSE</code>
	 * to <code>"false"</code>.
	 * @param attrName name of the attribute to be updated.
	 * @param boolValue new boolean value of the attribute. If it is <code>NULL</code> then
	 *   the attribute will be removed.
	 */
	private void setAttrValue(String attrName, Boolean boolValue) {
		String attrValue = boolValue != null ? Boolean.TRUE.equals(boolValue) ? "true" : "false" : null;
		setAttrValue(attrName, attrValue);
	}
}
