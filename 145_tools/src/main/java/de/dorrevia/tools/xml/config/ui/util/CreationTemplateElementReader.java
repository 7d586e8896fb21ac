/*
 * Reads a creation-template definition from an element: its name, label, parent and selection
 * XPaths, image, tooltip, counter-node XPath, enable XPath and flags. It also keeps the first
 * child whose local name contains 'template'. copyTemplateTo deep-clones that child and numbers a
 * counter placeholder so the value is unused in the destination. It then copies the clone's
 * children into the destination and, when asked, resolves label expressions in the copied
 * attributes. A static counter shared by all instances supplies the numbers.
 */
package de.dorrevia.tools.xml.config.ui.util;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.tools.util.CollectionUtils;
import de.dorrevia.tools.util.ElementValuesReader;
import de.dorrevia.tools.util.IElementValuesReaderFactory;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;
import de.dorrevia.tools.xml.text.ITextResolver;
import de.dorrevia.tools.xml.text.TextResolverManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class CreationTemplateElementReader extends ElementValuesReader {
	// the values of the template node
	public static final String SELF_OBJECT = "self_object";
	public static final String NAME = "name";
	public static final String LABEL = "label";
	public static final String PARENT_XPATH = "parentXPath";
	public static final String SELECTION_XPATH = "selectionXPath";
	public static final String IMAGE = "image";
	public static final String TOOLTIP = "tooltip";
	public static final String TEMPLATE = "template";

	/**
	 * Matches any child element whose local name contains 'template', e.g. 'template' or
	 * 'creationTemplate', regardless of namespace prefix.
	 */
	private static final String TEMPLATE_XPATH = "./*[contains(local-name(),'template')]";
	/**
	 * Only a lookup name in mXPathValueMap; the value itself comes from the attribute
	 * 'counterNodeXPathInTemplate'.
	 */
	private static final String COUNTER_NODE_XPATH_IN_TEMPLATE = "counterNode";
	public static final String ENABLE_XPATH = "enableXPath";
	public static final String CREATE_WHEN_MISSING_PARENT = "createWhenMissingParent";
	public static final String RESOLVE_TEMPLATE_NODE_VALUES = "resolve";
	public static final String KEY = NAME;

	public static class CreationToolbarElementReaderFactory implements IElementValuesReaderFactory<CreationTemplateElementReader> {
		/**
		 * The shared factory is built with a null TextResolverManager, so every reader it creates
		 * receives null as its resolver.
		 */
		private static final CreationToolbarElementReaderFactory instance = new CreationToolbarElementReaderFactory(null);
		private TextResolverManager mTextResolverManager;

		public CreationToolbarElementReaderFactory(TextResolverManager textResolverManager) {
			mTextResolverManager = textResolverManager;
		}

		public static CreationToolbarElementReaderFactory getInstance() {
			return instance;
		}

		@Override
		public CreationTemplateElementReader getElementValuesReader(Element element) {
			return new CreationTemplateElementReader(element, mTextResolverManager);
		}
	}

	/**
	 * Shared by every reader in the process and only ever incremented, so a number handed out once
	 * is never offered again, even if the value it produced was discarded.
	 */
	private static int mCounter = 0;
	private Element mTemplateElement;
	
	private static Map<String, String> mXPathValueMap = CollectionUtils.fillMap(new HashMap<String, String>(), 
			new NameValuePair(NAME, "@name"),
			new NameValuePair(LABEL, "@label"),
			new NameValuePair(PARENT_XPATH, "@parentXPath"),
			new NameValuePair(SELECTION_XPATH, "@selectionXPath"),
			new NameValuePair(IMAGE, "@image"),
			new NameValuePair(TOOLTIP, "./*[local-name()='tooltip']/text()"),
			new NameValuePair(COUNTER_NODE_XPATH_IN_TEMPLATE, "@counterNodeXPathInTemplate"),
			new NameValuePair(ENABLE_XPATH, "@enableXPath"),
			new NameValuePair(CREATE_WHEN_MISSING_PARENT, "@createWhenMissingParent"),
			new NameValuePair(RESOLVE_TEMPLATE_NODE_VALUES, "@resolve")
	);

	/**
	 * @param element: the element containing the 'template' child element
	 */
	public CreationTemplateElementReader(Element element, TextResolverManager textResolverManager) {
		super(element, textResolverManager);
		// If no matching child exists this stays null, and copyTemplateTo fails when it clones it.
		mTemplateElement = (Element)DOMUtils.findNodeByXPath(element, TEMPLATE_XPATH);
	}

	@Override
	protected Map<String, String> getXPathValueMap() {
		return mXPathValueMap;
	}

	@Override
	public String getKeyValueName() {
		return KEY;
	}
	
	/**
	 * Copies the template node to the destination Element and resolves the counter in case the
	 * counter node is set.
	 */
	public Element copyTemplateTo(Element destinationElement) {
		// The stored template is cloned deeply, so each call leaves the definition itself
		// unchanged.
		Element newTemplateNode = (Element) mTemplateElement.cloneNode(true);

		String counterNodeXPathInTemplate = getSubNodeValue(COUNTER_NODE_XPATH_IN_TEMPLATE);
		if (!StringUtilities.isEmptyWithIgnoreWhiteSpace(counterNodeXPathInTemplate)) {
			// a counter node xpath is set
			Node[] currentCounterNodes = DOMUtils.evaluateXPathAsNodes(counterNodeXPathInTemplate, destinationElement);
			// get the already used node values
			List<String> usedCounterValues = new ArrayList<String>(currentCounterNodes.length);
			for(int i = 0; i < currentCounterNodes.length; i++) {
				Node node = currentCounterNodes[i];
				String nodeValue = DOMUtils.getNodeValue(node);
				usedCounterValues.add(nodeValue);
			}
			if (!StringUtilities.isEmpty(counterNodeXPathInTemplate)) {
				// determine the new counter node in the template node and create a new counter value if necessary
				Node findNodeByXPath = DOMUtils.findNodeByXPath(newTemplateNode, counterNodeXPathInTemplate);
				if (findNodeByXPath != null) {
					// get the value of the counter node
					String nodeValue = DOMUtils.getNodeValue(findNodeByXPath);
					String newNodeValue = null;
					// repeat until the nodeValue is really unique (or contains no placeholder)
					do {
						// create a new counter value from the counter node value  
						String counterText = "" + getNextCounter();
						// specifies the placeholder to replace by the counter in the code node of a template
						newNodeValue = nodeValue.replace("${counter}", counterText);
					} while(usedCounterValues.contains(newNodeValue) && !newNodeValue.equals(nodeValue));
					DOMUtils.setNodeValue(findNodeByXPath, newNodeValue);
				}
			}
		}

		// A trailing text node, typically the closing indentation, is taken off so that the copied
		// children are placed before it. It is appended again at the end.
		Node lastChild = destinationElement.getLastChild();
		if (lastChild instanceof Text) {
			destinationElement.removeChild(lastChild);
		} else {
			lastChild = null;
		}
		Element result = DOMUtils.copyChildrenManual(newTemplateNode, destinationElement);
		
		// Resolution runs only when the 'resolve' attribute reads "true" in any letter case.
		if (Boolean.TRUE.toString().equalsIgnoreCase(getSubNodeValue(RESOLVE_TEMPLATE_NODE_VALUES))) {
			resolveTemplateValues(result, mTextResolverManager);
		}
		
		if (lastChild != null) {
			destinationElement.appendChild(lastChild);
		}
		
		return result;
	}
	
	/**
	 * Synchronized so that concurrent copies never receive the same number.
	 */
	private static synchronized int getNextCounter() {
		return ++mCounter;
	}
	
	/**
	 * Walks the element tree depth first; each attribute value is replaced by its resolved form,
	 * and only Element children are visited.
	 */
	private void resolveTemplateValues(Element element, TextResolverManager textResolverManager) {
		// convert nodeValue
		String value = element.getNodeValue();
		if (value != null && ! value.isEmpty()) {
			element.setNodeValue(resolveString(value));
		}
		// convert attribute map values
		NamedNodeMap attrsMap = element.getAttributes();
		for(int i = 0; i < attrsMap.getLength(); i++) {
			Attr attr = (Attr)attrsMap.item(i);
			attr.setValue(resolveString(attr.getValue()));
		}
		// get the recursive values of the children 
		NodeList children = element.getChildNodes();
		for(int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				resolveTemplateValues((Element)child, textResolverManager);
			}
		}
	}
	
	private String resolveString(String string) {
		ITextResolver parseLabelExpression = mTextResolverManager.parseLabelExpression(string);
		// The expression is resolved with no context arguments, so only context-free expressions
		// can yield a value here.
		return parseLabelExpression.resolveText(null, null);
	}
	
}
