/*
 * Binds one schema-declared XML attribute or element to an editor value, and reads, writes,
 * removes and supplies defaults for its text. Providers form a tree: each registers with its
 * parent when constructed, and a provider without a DOM node creates it on first write through the
 * parent's getOrCreateNode. Writes go through setValue, which runs doChangeValue inside one
 * compound change of the editor provider and then notifies listeners. Binding or unbinding a node
 * sends listeners a separate setNode event. Defaults come, in order, from inherited nodes,
 * declared default nodes, nodes under the parent's defaults, and finally the declaration itself.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.tools.util.CollectionUtils;
import de.dorrevia.tools.util.DOMUtilsUI;
import de.dorrevia.tools.util.ObjectUtils;
import de.dorrevia.tools.util.StringUtils;
import de.dorrevia.tools.util.eclipse.ContentModelUtils;
import de.dorrevia.tools.xml.config.ui.editors.IXMLMultiPageEditorProvider;
import de.dorrevia.tools.xml.config.ui.editors.XMLEditorUtils;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.IValueChangeListener;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;
import de.dorrevia.tools.xml.model.IElementDeclaration;
import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.INodeGuiInfo;
import de.dorrevia.tools.xml.model.INodeTypeDefinition;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;
import de.dorrevia.tools.xml.model.NodeDeclarationImpl;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQueryUtil;

import java.beans.PropertyChangeEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.wst.sse.core.internal.provisional.INodeNotifier;
import org.eclipse.wst.sse.ui.internal.contentoutline.IJFaceNodeAdapter;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class NodeValueProvider implements INodeValueProvider {
	private ITreeNodeDeclaration mTreeNodeDeclaration;
	
	/**
	 * Base declaration taken from the tree declaration; it supplies name, type, GUI properties and
	 * defaults for every lookup below.
	 */
	private INodeDeclaration mNodeDeclaration;
	
	/**
	 * Currently bound DOM node; null while the node does not exist in the document.
	 */
	private Node mNode;
	
	/**
	 * Nodes bound through setNode; cleared when the provider is unbound.
	 */
	private List<Node> mNodeList = new ArrayList<>();
	
	/**
	 * Null for a root provider; getNode, getOrCreateNode and resetNode expect it to be set.
	 */
	private NodeValueProvider mParentValueProvider;
	
	private ListenerList mValueChangeListenerList = new ListenerList();
	
	/**
	 * Filled by the children's constructors, so disposeNode and clone can reach the whole subtree.
	 */
	private List<NodeValueProvider> mChildren = new ArrayList<NodeValueProvider>();
	
	private IXMLMultiPageEditorProvider mXMLEditorProvider;
	
	/**
	 * True only while disposeNode runs; it makes isDisposed report true, so setNode(null) sends
	 * null instead of a default value.
	 */
	private boolean mDisposeProcessing;

	/**
	 * Registers with the parent before anything else, so the new provider is part of the subtree
	 * that disposeNode and clone walk. For a notifier node the IJFaceNodeAdapter is requested and
	 * the result discarded, as setNode does for each later node.
	 */
	public NodeValueProvider(Node aNode, NodeValueProvider aParentValueProvider, ITreeNodeDeclaration aTreeNodeDeclaration) {
		mNode = aNode;
		mParentValueProvider = aParentValueProvider;
		
		mTreeNodeDeclaration = aTreeNodeDeclaration;
		mNodeDeclaration = aTreeNodeDeclaration.getBaseNodeDeclaration();
		
		if (aParentValueProvider != null) {
			aParentValueProvider.addChild(this);
		}
		
		if (mNode instanceof INodeNotifier) {
			INodeNotifier notifier = (INodeNotifier) mNode;
			notifier.getAdapterFor(IJFaceNodeAdapter.class);
		}
	}

	protected void addChild(NodeValueProvider aNodeValueProvider) {
		mChildren.add(aNodeValueProvider);
	}

	@Override
	public void addValueChangeListener(IValueChangeListener listener) {
		mValueChangeListenerList.add(listener);
	}
	
	@Override
	public void removeValueChangeListener(IValueChangeListener listener) {
		mValueChangeListenerList.remove(listener);
	}

	@Override
	public String getStringValue(boolean returnNullAsEmptyString) {
		String value = getValue();
		if (returnNullAsEmptyString && value == null) {
			return "";
		}
		return value;
	}

	@Override
	public String getValue() {
		if(mNode == null) {
			return null;
		}
		String result;
		boolean hasValue = getNodeDeclaration().hasValue();
		if(hasValue) {
			result = DOMUtils.getNodeValue(mNode);
		}
		else {
			result = null;
		}
		
		return result;
	}
	
	@Override
	public final boolean setValue(String newValue) {
		String currentValue = getValue();
		// Does nothing when a missing value would be set to null or "", or when ObjectUtils.equals
		// finds the values equal. Example: current null and new "" returns false and creates no
		// node.
		if(currentValue == null && StringUtilities.isEmpty(newValue) || ObjectUtils.equals(currentValue, newValue, true)) {
			return false;
		}
		
		boolean valueChanged;
		
		// Node creation, parent creation and the value write all happen inside one compound
		// change.
		IXMLMultiPageEditorProvider editorProvider = getXMLEditorProvider();
		if (editorProvider != null) {
			editorProvider.beginCompoundChange();
		}
		// The finally block ensures endCompoundChange always pairs with beginCompoundChange, even
		// if doChangeValue throws.
		try {
			valueChanged = doChangeValue(currentValue, newValue); 
			if (valueChanged) {
				fireChangeValue(currentValue, newValue);
			}
		}
		finally {
			if (editorProvider != null) {
				editorProvider.endCompoundChange();
			}
		}
		
		return valueChanged;
	}
	
	protected boolean doChangeValue(String oldValue, String aNewValue) {
		boolean result = false;
		
		Node node = getNode(); 
		boolean propertyRemoveWhenEmpty = getNodeDeclaration().getGuiInfo().getPropertyBoolean("removeWhenEmpty");
		
		// Null always removes the node, while "" removes it only when the GUI property
		// removeWhenEmpty is set. Example: "" with removeWhenEmpty false takes the else branch and
		// writes an empty value.
		boolean hasRemove = aNewValue == null || StringUtilities.isEmpty(aNewValue) && propertyRemoveWhenEmpty;
		
		if (hasRemove) {
			if (node != null) {
				short nodeType = node.getNodeType();
				switch(nodeType) {
					case Node.ATTRIBUTE_NODE : {
						// resetNode removes the attribute and fires its own change event.
						resetNode();
						result = true;
						break;
					}
					case Node.ELEMENT_NODE : {
						INodeGuiInfo guiInfo = XMLSchemaQueryUtil.getGUIInfo(node);
						if (guiInfo !=  null) {
							boolean showInTree = guiInfo.isShowInTree();
							// An element shown in the tree is kept and only loses its value node,
							// and the result stays false. An element not shown in the tree is
							// removed entirely. An element without GUI info is left alone.
							if (showInTree) {
								Node valueNode = DOMUtils.getValueNode(node);
								if(valueNode != null) {
									DOMUtils.removeNode(valueNode);
								}
							}
							else {
								resetNode();
								result = true;
							}
						}
						break;
					}
					
				}
			}
		}
		else {
			// Creates any missing nodes up the provider chain before writing.
			Node targetNode = getOrCreateNode();
			
			String nodeValue = DOMUtils.getNodeValue(targetNode);
			String correctedValue = correctLineSeparators(targetNode, aNewValue);
			ContentModelUtils.setNodeValue(targetNode, correctedValue);

			// Also reports a change when the node was just created (node != targetNode), even if
			// the written text equals what the new node already held.
			result = !ObjectUtils.equals(nodeValue, correctedValue, true) || node != targetNode;
		}
		
		return result;
	}
	
	private String correctLineSeparators(Node node2, String value) {
		// Returns the value unchanged when it holds no line separator or the DOM reports none.
		// Otherwise every separator is replaced by the document's own separator; replaceAll resets
		// the matcher, so the earlier find does not skip the first match.
		Matcher matcher = StringUtilities.LINE_SEPARATOR_PATERN.matcher(value);
		if (!matcher.find()) {
			return value;
		}
		String lineSeparatorDOM = DOMUtils.getLineSeparatorDOM(node2);
		
		String result = value;
		if (lineSeparatorDOM != null) {
			result = matcher.replaceAll(lineSeparatorDOM);
		}
		return result;
	}

	@Override
	public Node getNode() {
		// Only attributes are revalidated. The attribute is looked up again by declaration name on
		// the parent's element, so an attribute that was detached or replaced is rebound. setNode
		// then fires a setNode event, with the default value if the attribute is gone.
		if (mNode instanceof Attr) {
			Attr attr = (Attr) mNode;

			// Look the attribute up again if it no longer belongs to the parent element.
			Element ownerElement = attr.getOwnerElement();
			Element parentElement = (Element) getParent().getNode();
			
			if (ownerElement == null || ownerElement != parentElement) {
				String nodeName = getNodeName();
				Attr attributeNode = parentElement.getAttributeNode(nodeName);

				setNode(attributeNode);
			}
		}
		return mNode;
	}
	
	/**
	 * A non-null node is recorded and listeners receive its current value. Null clears the node
	 * list, and listeners receive the default value, or null while disposed or detached from the
	 * document.
	 */
	public void setNode(Node aNode) {
		mNode = aNode;
		if(aNode != null) {
			mNodeList.add(aNode);
			String value = getValue();
			fireSetNode(value);
			
			if (mNode instanceof INodeNotifier) {
				INodeNotifier notifier = (INodeNotifier) mNode;
				notifier.getAdapterFor(IJFaceNodeAdapter.class);
			}
		}
		else {
			mNodeList.clear();
			
			if(!isDisposed()) {
				String value = getDefaultValue();
				fireSetNode(value);
			}
			else {
				fireSetNode(null);
			}
		}
	}

	@Override
	public NodeValueProvider getParent() {
		return mParentValueProvider;
	}

	@Override
	public INodeDeclaration getNodeDeclaration() {
		return mNodeDeclaration;
	}
	
	protected Node getOrCreateNode() {
		// Works upward recursively. Example: for an attribute under a missing element under an
		// existing root, the element is created first and then the attribute. Requires a parent
		// whose declaration is an IElementDeclaration whenever the node is missing.
		Node node = getNode();
		if(node == null) {
			Node parentNode = mParentValueProvider.getOrCreateNode();
			
			Element parentElement = (Element) parentNode;
			INodeDeclaration parentDeclaration = mParentValueProvider.getNodeDeclaration();
			
			node = XMLSchemaQueryUtil.createNewNode(parentElement, (IElementDeclaration) parentDeclaration, mNodeDeclaration);
			this.setNode(node);
			
			XMLEditorUtils.fixExtensions(parentNode);
		}
		return node;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<NodeValueProvider> getChildren() {
		return mChildren;
	}

	@Override
	public void disposeNode() {		
		mDisposeProcessing = true;
		try{
			setNode(null);
			for (NodeValueProvider nodeValueProvider : mChildren) {
				nodeValueProvider.disposeNode();
			}
		}
		finally {
			mDisposeProcessing = false;	
		}
	}

	@Override
	public void dispose() {
		disposeNode();
		mValueChangeListenerList.clear();
	}

	protected void fireChangeValue(String oldValue, String newValue) {
		// The event's new value becomes the default value when the node was removed or is missing.
		// Example: resetNode fires (old, null), and listeners receive getDefaultValue().
		String eventNewValue = newValue;
		Node node = getNode();
		if (newValue == null || node == null) {
			eventNewValue = getDefaultValue();
		}
		String nodeName = getNodeName();
		PropertyChangeEvent event = new PropertyChangeEvent(this, nodeName, oldValue, eventNewValue);
		
		// Iterates over the array returned by getListeners rather than over the list itself.
		Object[] listeners = mValueChangeListenerList.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			IValueChangeListener valueChangeListener = (IValueChangeListener) listeners[i];
			
			valueChangeListener.valueChange(event);
		}
	}
	
	protected void fireSetNode(String newValue) {
		
		// Carries neither a property name nor an old value, only the value now shown.
		PropertyChangeEvent event = new PropertyChangeEvent(this, null, null, newValue);
		
		Object[] listeners = mValueChangeListenerList.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			IValueChangeListener valueChangeListener = (IValueChangeListener) listeners[i];
			
			valueChangeListener.setNode(event);
		}
	}

	@Override
	public String getNodeName() {
		return getNodeDeclaration().getName();
	}
	
	public ITreeNodeDeclaration getTreeNodeDeclaration() {
		return mTreeNodeDeclaration;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so the clone shares declarations, listener list,
		// node list and editor provider with the original. The node is cleared and children are
		// cloned recursively and re-parented to the clone. The top clone keeps the original parent
		// but is not added to that parent's children.
		NodeValueProvider clone = (NodeValueProvider)super.clone();
		clone.mNode = null;
		
		clone.mChildren = new ArrayList<NodeValueProvider>(mChildren.size());
		for (NodeValueProvider child : mChildren) {
			NodeValueProvider childClone = (NodeValueProvider) child.clone();
			childClone.mParentValueProvider = clone;
			
			clone.mChildren.add(childClone);
		}
		
		return clone;
	}

	@Override
	public NameValuePair[] resolveXPathEntryNamesAndValues(String xpathExpression) {
		Document document = getDocument();
		// Evaluated against the whole document, using the displayName and name attribute
		// expressions for each entry.
		NameValuePair[] resolveXPathEntryNamesAndValues = DOMUtilsUI.resolveXPathEntryNamesAndValues(document, xpathExpression, "@displayName", "@name");
		return resolveXPathEntryNamesAndValues;
	}
	
	protected Document getDocument() {
		// Walks up the providers until one has a node; null when none has.
		Node node = getNode();
		if (node != null) {
			Document ownerDocument = node.getOwnerDocument();
			return ownerDocument;
		}
		NodeValueProvider parent = getParent();
		if (parent != null) {
			Document doc = parent.getDocument();
			return doc;
		}
		
		return null;
	}

	@Override
	public String getDefaultValue() {
		// Resolution order: inherited or declared default nodes of this provider, then a matching
		// node under the parent's default nodes, then the declaration's default computed against
		// the parent's first default node, then the declaration's GUI default for the context node
		// alone, and last its plain default value.
		INodeDeclaration nodeDeclaration = getNodeDeclaration();
		
		boolean hasValue = nodeDeclaration.hasValue();
		if (!hasValue) {
			return null;
		}
		
		List<Node> defaultNodes = getDefaultNodes(false);
		if (!CollectionUtils.isEmpty(defaultNodes)) {
			String nodeValue = DOMUtils.getNodeValue(defaultNodes.get(0));
			return nodeValue;
		}
		
		List<Node> defaultParentNodes = getDefaultParentNodes();
		if (!CollectionUtils.isEmpty(defaultParentNodes)) {
			Node defaultNode = defaultParentNodes.get(0);
			String nodeValue = DOMUtils.getNodeValue(defaultNode);
			return nodeValue;
		}

		Node contextNode = getContextNode();
		
		
		
		NodeValueProvider parent = getParent();
		if (parent != null) { 
			List<Node> parentDefaultNodes = parent.getDefaultNodes(true);
			if (parentDefaultNodes != null) {
				Node defaultParentNode = parentDefaultNodes.get(0);
				// The cast requires the declaration to be a NodeDeclarationImpl.
				String parentDefaultValue = ((NodeDeclarationImpl)mNodeDeclaration).getDefaultValue(contextNode, defaultParentNode);
				return parentDefaultValue;
			}
		}
		
		String guiDefaultValue = ((NodeDeclarationImpl)mNodeDeclaration).getDefaultValue(contextNode, null);
		if(guiDefaultValue != null) {
			return guiDefaultValue;
		}
		
		String defaultValue = nodeDeclaration.getDefaultValue();
		if (defaultValue != null) {
			return defaultValue;
		}
		
		
		return null;
	}
	
	private Node getInheritDefaultNode() {
		// Collects this provider and each ancestor without a node, then the DOM elements upward
		// from the first ancestor that has one. It stops at the first element whose GUI info has a
		// non-empty inherit-xpath. The collected path, minus that element, becomes a relative
		// XPath used to find the inherited node.
		NodeValueProvider current = this;
		Node inheritNode = null;
		Node node = null;
		
		List pathObjectList = new ArrayList();
		pathObjectList.add(current);

		NodeValueProvider parent = current.getParent();
		for(; parent != null; parent = parent.getParent()) {
			Node parentNode = parent.getNode(); 
			if (parentNode != null) {
				node = parentNode;
				break;
			}
			pathObjectList.add(parent);
			current = parent;
		}
			
		
		// The instanceof test ends the walk at the Document or at null, in which case no inherit
		// node is found and null is returned.
		for (; node != null && node instanceof Element; node = node.getParentNode()) {
			pathObjectList.add(node);
			INodeGuiInfo guiInfo = XMLSchemaQueryUtil.getGUIInfo(node);
			if (guiInfo != null) {
				String inheritXPath = guiInfo.getProperty("inherit-xpath");
				if (!StringUtilities.isEmpty(inheritXPath)) {
					inheritNode = node;
					break;
				}
			}
		}

		if (inheritNode != null) {
			INodeDeclaration parentNodeDeclaration = XMLSchemaQueryUtil.getNodeDeclaration(inheritNode);
			INodeGuiInfo parentGuiInfo = parentNodeDeclaration.getGuiInfo();
			
			String xpathInheritParentName = parentGuiInfo.getProperty("inherit-parent-name-xpath");
			String xpathInherit = parentGuiInfo.getProperty("inherit-xpath");
			
			StringBuffer nodeRelativeXPath = new StringBuffer();
			nodeRelativeXPath.append('.');
			for(int i = pathObjectList.size()-2; i >= 0; i--) {
				Object object = pathObjectList.get(i);
				if (object instanceof NodeValueProvider) {
					NodeValueProvider nodeValueProvider = (NodeValueProvider) object;
					INodeDeclaration nodeDeclaration = nodeValueProvider.getNodeDeclaration();
					String xPathItem = createXPathItem(nodeDeclaration, null);
					nodeRelativeXPath.append(xPathItem);
				}
				else if (object instanceof Node) {
					node = (Node) object;
					INodeDeclaration nodeDeclaration = XMLSchemaQueryUtil.getNodeDeclaration(node);
					String xPathItem = createXPathItem(nodeDeclaration, node);
					nodeRelativeXPath.append(xPathItem);
				}
			}
			
			String nodeRelativeXPathString = nodeRelativeXPath.toString();
			NodeDeclarationImpl nodeDeclarationImpl = (NodeDeclarationImpl) mNodeDeclaration;
			Node result = nodeDeclarationImpl.getInheritedNode((Element) inheritNode, xpathInheritParentName, xpathInherit, nodeRelativeXPathString);
			return result;
		}
			
		return null;
	}
	
	private static String createXPathItem(INodeDeclaration nodeDeclaration, Node contextNode) {
		int type = nodeDeclaration.getType();
		String result;

		if (Node.ELEMENT_NODE == type) {
			String nameItem = nodeDeclaration.getName();
			String inheritNodeCondition = nodeDeclaration.getGuiInfo().getProperty("inherit-node-condition");
			String condition = "local-name()='" + nameItem + "'";
			if (inheritNodeCondition != null) {
				String resolvedCondition = resolveInheritXPathNodeCondition(inheritNodeCondition, contextNode);
				condition += " and " + resolvedCondition;  
			}
			result = "/*[" + condition + "]";
		}
		else if (Node.ATTRIBUTE_NODE == type) {
			result = "/@" + nodeDeclaration.getName();
		}
		else {
			result = null;
		}
		return result;
	}
	
	private static String resolveInheritXPathNodeCondition(
			String inheritNodeCondition, Node contextNode) {
		List<String> tokenizeStrings = StringUtilities.tokenizeStrings(inheritNodeCondition, ";");
		String condition = tokenizeStrings.get(0);
		
		int size = tokenizeStrings.size();
		if (size > 1 && contextNode != null) {
			String[] xpathResults = new String[size-1];
			for(int i = 1; i < size; i++) {
				String xpathExpression = tokenizeStrings.get(i);
				String string = DOMUtils.evaluateXPathAsString(xpathExpression, contextNode);
				xpathResults[i-1] = string;
			}
			// Single quotes are doubled because MessageFormat treats them as quoting. Example:
			// "@type='{0}';../@kind" with ../@kind = "x" becomes "@type=''{0}''" and formats to
			// "@type='x'".
			String escapedCondition = condition.replace("'", "''");
			String format = MessageFormat.format(escapedCondition, (Object[])xpathResults);
			return format;
			
		}
		return condition;
	}

	private Node getContextNode() {
		// Falls back from the own node to the parent's node, then to the document; the result can
		// still be null.
		Node contextNode = getNode();
		if (contextNode != null) {
			return contextNode;
		}
		
		NodeValueProvider parent = getParent();
		contextNode  = (parent != null) ? parent.getNode() : null;
		if (contextNode != null) {
			return contextNode;
		}
		
		contextNode = getDocument();
		
		return contextNode;
	}
	
	protected List<Node> getDefaultNodes(boolean ignoreInheritNodes) {
		// Parents call this with true, so inheritance is only resolved for the provider itself.
		// The declaration's result may be null, which callers test for.
		if(!ignoreInheritNodes) {
			Node inheritDefaultNode = getInheritDefaultNode();
			if (inheritDefaultNode != null) {
				return Arrays.asList(inheritDefaultNode);
			}
		}
		
		// DOM context node
		Node contextNode = getContextNode();
		
		INodeDeclaration nodeDeclaration = getNodeDeclaration();
		List<Node> defaultNode = nodeDeclaration.getDefaultNodes(contextNode);
		
		return defaultNode;
	}
	
	@Override
	public Node getDefaultNode() {
		List<Node> defaultNodes = getDefaultNodes(false);
		if (!CollectionUtils.isEmpty(defaultNodes)) {
			return defaultNodes.get(0);
		}
		return null;
	}
	
	protected List<Node> getDefaultParentNodes() {
		// Uses the parent's own default nodes, or recursively its default parent nodes, and
		// evaluates this declaration's step relative to each one. Example: parent defaults [D1,
		// D2] and attribute a evaluate "./@a" at D1 and at D2. Returns null, not an empty list,
		// when there is no parent or nothing matches.
		INodeDeclaration nodeDeclaration = getNodeDeclaration();
		
		NodeValueProvider parent = getParent();
		
		List<Node> result = null;
		if (parent != null) {
			List<Node> defaultParentNodes = parent.getDefaultNodes(true);
			if (defaultParentNodes == null) {
				defaultParentNodes = parent.getDefaultParentNodes();
			}
			
			if (defaultParentNodes != null) {
				for (Node node : defaultParentNodes) {
					String xPathItem = "." + createXPathItem(nodeDeclaration, node);
					Node evaluateXPathAsNode = DOMUtils.evaluateXPathAsNode(xPathItem, node);
					if (evaluateXPathAsNode != null) {
						if (result == null) {
							result = new ArrayList<Node>();
						}
						result.add(evaluateXPathAsNode);
					}
				}
				
				return result;
			}
		}
		
		return result;
	}
	
	@Override
	public Node getDefaultParentNode() {
		List<Node> defaultParentNodes = getDefaultParentNodes();
		if (!(CollectionUtils.isEmpty(defaultParentNodes))) {
			return defaultParentNodes.get(0);
		}
		
		return null;
	}
	
	@Override
	public boolean isValid(String newValue) {
		INodeDeclaration nodeDeclaration = getNodeDeclaration();
		
		// Use NodeValueProvider only if a true value is expected.
		boolean hasValue = nodeDeclaration.hasValue();
		if(!hasValue) {
			return false;
		}
		
		INodeTypeDefinition typeDefinition = getNodeDeclaration().getTypeDefinition();
		if(typeDefinition == null) {
			return false;
		}
		if(!isValidRequired(newValue)) {
			return false;
		}
		// Empty input skips the type check, so "" is valid for a value that is not required.
		boolean result = StringUtilities.isEmpty(newValue) || 	typeDefinition.isValid(newValue);
		return result;
	}
	
	private boolean isValidRequired(String value) {
		boolean result = true;
		
		NodeValueProvider parent = getParent();
		Node parentNode;
		if(parent != null) {
			parentNode = getParent().getNode();
		}
		else {
			parentNode = null;
		}
		INodeDeclaration nodeDeclaration = getNodeDeclaration();
		// A missing required value counts as an error only when the parent node exists. Example: a
		// required attribute of an element not yet created passes with "".
		boolean required = nodeDeclaration.isRequired();
		
		boolean empty = StringUtilities.isEmpty(value);
		
		
		if(required && empty && parentNode != null) {
			// normaler Pflichtwert
			result = false;
		}
		
		return result;
	}

	@Override
	public String getValidValueTooltip() {
		// Joins the required-value message and the type's tooltip on separate lines; an empty
		// string means no problem was found.
		StringBuffer sbResult = new StringBuffer();
		String value = getValue();
		
		if(!isValidRequired(value)) {
			sbResult.append(XMLEditorMessages.REQUIRED_VALUE);
		}
		
		INodeDeclaration nodeDeclaration = getNodeDeclaration();
		INodeTypeDefinition typeDefinition = nodeDeclaration.getTypeDefinition();
		if(typeDefinition != null) {
			boolean typeDefinitionValid = typeDefinition.isValid(value);
			if (!typeDefinitionValid) {
				String validValueTooltip = typeDefinition.getValidValueTooltip();
				if (!StringUtilities.isEmptyWithIgnoreWhiteSpace(validValueTooltip)) {
					StringUtils.appendNewLineText(sbResult, validValueTooltip);						
				}
			}
		}
		
		String result = sbResult.toString();
		return result;
	}

	@Override
	public boolean resetNode() {
		String value = getValue();
        Node node = getNode();
		
		// The field is cleared directly rather than through setNode, so no setNode event is sent.
		// Only the change event below goes out, and it carries the default value.
		DOMUtils.removeNode(node);
		mNode = null;
		
		mNodeList.remove(node); 
		// Requires a parent; this may remove the parent in turn, cascading upward.
		getParent().resetNodeIfIsEmpty();
		
		fireChangeValue(value , null);
		
		return true;
	}
	
	protected void resetNodeIfIsEmpty() {
		// An attribute parent is always removed. An element is removed only when it is not shown
		// in the tree and has no attributes and no child elements. Elements shown in the tree, or
		// whose flag is unknown (null), are kept.
		Node node = getNode();
		short nodeType = node.getNodeType();
		switch(nodeType) {
			case Node.ATTRIBUTE_NODE : {
				resetNode();
				break;
			}
			case Node.ELEMENT_NODE : {
				Element element = (Element) node;
				Boolean showInTree = XMLSchemaQueryUtil.isShowInTree(element);
				if(Boolean.FALSE.equals(showInTree)) {
					NamedNodeMap attributes = element.getAttributes();
					if(attributes.getLength() > 0) {
						break;
					}
					Element[] childElements = DOMUtils.getChildElements(element);
					if(childElements.length > 0) {
						break;
					}
					resetNode();
					
				}
				break;
			}
		}
		
	}

	@Override
	public IXMLMultiPageEditorProvider getXMLEditorProvider() {
		return mXMLEditorProvider;
	}

	@Override
	public void setXMLEditorProvider(IXMLMultiPageEditorProvider xmlEditorProvider) {
		mXMLEditorProvider = xmlEditorProvider;
	}

	@Override
	public String[] resolveXPathNodeValues(String xpathExpression, boolean extractSelfNode, boolean relativeXPath) {
		Document document = getDocument();
		Node providerNode = getNode(); 

		Node xpathNode = null;
		// Context choice: the own node when relativeXPath is set and the node exists, otherwise
		// the parent's node, otherwise the document. An empty array is returned when none exists.
		if (relativeXPath && providerNode != null) {
			xpathNode = providerNode;
		}
		if (xpathNode == null && getParent() != null) {
			xpathNode = getParent().getNode();
		}
		if (xpathNode == null) { 
			xpathNode = document;
		}
		if (xpathNode == null) {
			return new String[0];
		}
		
		Node[] nodes = DOMUtils.evaluateXPathAsNodes(xpathExpression, xpathNode);
		
		List<Node> nodeList = new ArrayList<Node>(nodes.length);
		nodeList.addAll(Arrays.asList(nodes));
		
		// With extractSelfNode, the provider's own node is dropped from the matches, so a list of
		// other entries' values leaves out this one.
		if (extractSelfNode && providerNode != null) {
			nodeList.remove(providerNode);
		}
		
		String[] result = DOMUtils.getNodeValues(nodeList);
		return result;
	}

	@Override
	public boolean equalNode(Node aNode) {
		Node node = getNode();
		if(node != null && node.equals(aNode)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isValueNotExist() {
		// getNode may first rebind an attribute, so this reflects the attribute's current presence
		// on the parent element.
		Node node = getNode();
		if(node == null) {
			return true;
		}
		return false;
	}
		
	@Override
	public String getCalculatedValue() {
		String result;
		boolean hasValue = getNodeDeclaration().hasValue();
		if(hasValue) {
			result = getValue();
			if(result == null) {
				result = getDefaultValue();
			}
		}
		else {
			result = null;
		}
		return result;
	}

	@Override
	public String toString() {
		return (mNodeDeclaration != null ? mNodeDeclaration.getName() : "") + "; " + (getNode() != null ? "node is set" : "node = null");   
	}

	protected boolean isDisposed() {
		// True while disposeNode runs or when the bound node, or the nearest ancestor's node, no
		// longer reaches its owner document.
		if(!mDisposeProcessing && isNodeValid()) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Tests whether the node has a valid relation to the document.
	 */
	protected boolean isNodeValid() {
		Node node = getNode();
		NodeValueProvider parent = getParent();
		
		// Without a node the check is delegated to the parent; a root provider without a node
		// counts as valid.
		if(node == null) {
			if(parent != null) {
				return parent.isNodeValid();
			}
			else {
				return true;
			}
		}
		
		Document ownerDocument = node.getOwnerDocument();
		Node parentNode = node.getParentNode();
		for(;parentNode != null; parentNode = parentNode.getParentNode()) {
			if(parentNode.equals(ownerDocument)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Informs listeners that a user value modification begins (e.g. before the user types a character). 
	 */
	@Override
	public void startUserModifyValue() {
		fireStartModifyValue();
	}
	
	/**
	 * Informs listeners that a user value modification ends (e.g. after the user typed a character). 
	 */
	@Override
	public void finishUserModifyValue() {
		fireFinishModifyValue();
	}
	
	
	protected void fireStartModifyValue() {
		// The event carries only the node name; both values are null.
		String nodeName = getNodeName();
		PropertyChangeEvent event = new PropertyChangeEvent(this, nodeName, null, null);
		
		Object[] listeners = mValueChangeListenerList.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			IValueChangeListener valueChangeListener = (IValueChangeListener) listeners[i];
			
			valueChangeListener.startModifyValue(event);
		}
	}
	
	protected void fireFinishModifyValue() {
		// Same event shape as fireStartModifyValue, delivered to finishModifyValue.
		String nodeName = getNodeName();
		PropertyChangeEvent event = new PropertyChangeEvent(this, nodeName, null, null);
		
		Object[] listeners = mValueChangeListenerList.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			IValueChangeListener valueChangeListener = (IValueChangeListener) listeners[i];
			
			valueChangeListener.finishModifyValue(event);
		}
	}
	
	
}
