package de.dorrevia.mtext.util.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Merges a base and an extending DOM document using the rules from IMergeRuleManager, and records
 * for each created node the source node it came from. One builder runs one merge at a time,
 * because the node map is instance state.
 */
public class MergeBuilder {
	private final IMergeRuleManager mRuleManager;
	
	private final Map<Node, Node> mMergedNodeMap = new HashMap<Node, Node>(); // maps merged to origin node (given as input)

	public MergeBuilder(final IMergeRuleManager ruleManager) {
		mRuleManager = ruleManager;
	}
	
	public IMergeRuleManager getRuleManager() {
		return mRuleManager;
	}

	/**
	 * Merge two DOM documents (trees) and return a new DOM document with the merged content. The merged elements
	 * are resolved by using the configured merge rules.<br>
	 * A merged element is copied from the extending document; attributes that exist only in the base element
	 * are appended to it.
	 * 
	 * @param sourceDocumentBase source DOM document (tree) - the root elements of both DOM documents must be the same
	 * @param sourceDocumentExtend source DOM document (tree) containing additional content
	 * @param outputDocument output document; if null, a shallow clone of the base document is used
	 * @return the output document with the merged content
	 */
	public Document buildMergeDocument(final Document sourceDocumentBase, final Document sourceDocumentExtend, 
			Document outputDocument) {
		if (outputDocument == null) {
			// Build the output document from the base document (keep attributes of the document (node), which
			// are e.g. document encoding, DTD, version).
			// False = do not copy body nodes of document
			outputDocument = (Document)sourceDocumentBase.cloneNode(false);
		}
		// The map is cleared on each call, so it describes only the latest merge. Maps returned
		// earlier by getMergedNodeMap are views and see this too.
		mMergedNodeMap.clear();
		
		// Do merge
		mergeDocuments(sourceDocumentBase, sourceDocumentExtend, outputDocument);
			
		return outputDocument;
	}

	/**
	 * Merge two DOM documents
	 * @param sourceDocumentBase source DOM document (tree) - the root elements of both DOM documents must be the same
	 * @param sourceDocumentExtend source DOM document (tree) containing additional content
	 * @param targetDocument merged document to be returned
	 */
	private void mergeDocuments(final Document sourceDocumentBase, final Document sourceDocumentExtend, 
			Document targetDocument) {
		final Element documentBaseElement = sourceDocumentBase.getDocumentElement();
		final Element documentExtendElement = sourceDocumentExtend.getDocumentElement();

		final IMergeRuleManager ruleManager = getRuleManager();
		// The base root's rule decides whether the roots match. A mismatch throws before anything
		// is written to the output document.
		final IMergeRule rule = ruleManager.getRule(documentBaseElement);
		final boolean equalsElements = rule.equalsElements(documentBaseElement, documentExtendElement);
		// check for rootelement equality
		if (!equalsElements) {
			throw new IllegalArgumentException("Root elements of the merged documents must equal.");
		}

		/*
		 *  Copy all child nodes of the extend document to the target document.
		 */
		for (Node child = sourceDocumentExtend.getFirstChild(); 
				child != null;
				child = child.getNextSibling()) {
			// This copy must come first. A shallow-cloned output has no document element until the
			// extend document's top-level nodes are copied, and getDocumentElement below would
			// otherwise return null.
			copyNode(child, targetDocument);
		}

		// merge all child elements of root elements; (leave out nodes, which are not below the root element)
		final Element targetDocumentElement = targetDocument.getDocumentElement();
		mergeChildElements(documentBaseElement, documentExtendElement, targetDocumentElement);
	}
	
	/**
	 * Merge all child elements of the two given elements; append the merge result to targetElement.
	 * @param sourceElementBase source element (containing base information)
	 * @param sourceElementExtend source element (containing additional information)
	 * @param targetElement target element (merged content will be appended)
	 */
	private void mergeChildElements(Element sourceElementBase, Element sourceElementExtend, Element targetElement) {
		final IMergeRuleManager ruleManager = getRuleManager();

		final Element[] baseChildElements = DOMUtils.resolveChildElements(sourceElementBase);
		final Element[] extendChildElements = DOMUtils.resolveChildElements(sourceElementExtend);
				
		// Create list from the merge extension elements (we will remove the elements from this list when
		// used for merge so that it can be skipped for final documents merge).
		final List<RuleElement> extendChildElementList = createRuleElementList(extendChildElements); // don't
			// created sorted list, because some child element instances might be identical (the sorted list 
			// method cannot handle idential items)
		for (int i = 0; i < baseChildElements.length; i++) {
			final Element baseChildElement = baseChildElements[i];
			
			final IMergeRule rule = ruleManager.getRule(baseChildElement);
			
			/*
			 * Check if a child element with the same name is available in the extend document (looking for
			 * an equal element using the specified merge rule).
			 */
			final RuleElement baseRuleElement = new RuleElement(baseChildElement);
			final boolean noMergeChildren = rule.isNoMergeChildren();
			// ArrayList.indexOf calls equals on the argument, so the base element's rule decides
			// the match. The first match is taken and then removed, so each extend element merges
			// with at most one base element.
			final int indexOf = extendChildElementList.indexOf(baseRuleElement);
			if (indexOf >= 0) {
				// merge required
				final RuleElement extendRuleElement = extendChildElementList.remove(indexOf);
				final Element extendChildElement = extendRuleElement.getElement();

				// element already exists - copy
				final Element newTargetChildElement = copyElement(extendChildElement, targetElement);
				// Extend attributes win. Base attributes are added only where the target lacks
				// that name.
				appendAttributes(baseChildElement, newTargetChildElement);

				if (noMergeChildren) {
					// With noMergeChildren, the extend children replace the base children
					// entirely.
					copyAllChildren(extendChildElement, newTargetChildElement);
				}
				else  {
					final boolean hasChild = hasChild(extendChildElement);
					final Node valueNode = DOMUtils.getValueNode(extendChildElement);
					// An extend element holding only non-blank text keeps that text instead of
					// being merged. Otherwise the children are merged recursively.
					if (!hasChild && 
							valueNode != null && 
							valueNode.getNodeValue().trim().length() > 0) {
						copyNode(valueNode, newTargetChildElement);
					}
					else {
						// merge recursively
						mergeChildElements(baseChildElement, extendChildElement, newTargetChildElement);
					}
				}
			}
			else {
				// use existing element - copy
				final Element newTargetChildElement = copyElement(baseChildElement, targetElement);
				// A base element without a match is copied with all its children.
				copyAllChildren(baseChildElement, newTargetChildElement);
			}
		}
		// Add all remaining child elements of the extension documents; this cannot be done using
		// importNode() as the content of the target node might have been modified by adding content or
		// attributes.
		for (RuleElement ruleElement : extendChildElementList) {
			final Element extendChildElement = ruleElement.getElement();
			final Element newTargetChildElement = copyElement(extendChildElement, targetElement);
			copyAllChildren(extendChildElement, newTargetChildElement);
		}

		/*
		 * Copy the trailing non-element nodes (e.g. text, CDATA) of the base element into the target element
		 */
		final Node lastChildNode = sourceElementBase.getLastChild();
		// Only the non-element nodes after the base's last element child are copied. Such text
		// from the extend side is not carried over here.
		if (lastChildNode != null && lastChildNode.getNodeType() != Node.ELEMENT_NODE) {
			final Node node = DOMUtils.getFirstPreviousNoElementNodeAfterPreviousElement(lastChildNode);
			for (Node childNode = node; childNode != null; childNode = childNode.getNextSibling()) {
				copyNode(childNode, targetElement);
			}
		}
	}

	/**
	 * Create list of RuleElement objects.
	 * @param elements array of elements
	 * @return created list
	 */
	private List<RuleElement> createRuleElementList(final Element[] elements) {
		final List<RuleElement> result = new ArrayList<RuleElement>(elements.length);
		for (Element element : elements) {
			result.add(new RuleElement(element));
		}

		return result;
	}

	/**
	 * Append the attributes of 'sourceElement' that do not exist in 'targetElement'
	 * @param sourceElement source element
	 * @param targetElement target element
	 */
	private void appendAttributes(final Element sourceElement, final Element targetElement) {
		final NamedNodeMap attributes = sourceElement.getAttributes();
		final NamedNodeMap targetAttributes = targetElement.getAttributes();
		final int attributeCount = attributes.getLength();
		for (int i = 0; i < attributeCount; i++) {
			final Attr sourceAttr = (Attr)attributes.item(i);
			final String sourceAttrName = sourceAttr.getNodeName();
			final Node targetAttr = targetAttributes.getNamedItem(sourceAttrName);
			if (targetAttr == null) {
				// attribute not found - copy	
				// NOTE: a copy is created here, so the attribute of the source tree stays untouched
				copyNode(sourceAttr, targetElement);
			}
		}
	}

	/**
	 * An element, which is only equal over the rule assigned to it. Thus, the 'equals()' method does not 
	 * compare the elements itself, but the rule assigned (this is meaningful in combination with indexOf()).
	 */
	private class RuleElement {
		private final Element mElement;

		public RuleElement(Element element) {
			mElement = element;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof RuleElement)) {
				return false;
			}
			final RuleElement ruleElement = (RuleElement)obj;
			final Element thisElement = mElement;
			final Element ruleElementElement = ruleElement.mElement;
			final IMergeRuleManager ruleManager = getRuleManager();
			// The rule comes from this element, so a.equals(b) and b.equals(a) can differ when the
			// two elements have different rules.
			final IMergeRule rule = ruleManager.getRule(thisElement);
			return rule.equalsElements(thisElement, ruleElementElement);
		}

		@Override
		public int hashCode() {
			// constant, because equality is decided by the merge rule
			return 1;
		}

		public Element getElement() {
			return mElement;
		}

		@Override
		public String toString() {
			return mElement.toString();
		}
	}

	/**
	 * Copy 'sourceNode' to 'rootDestination' 
	 * @param sourceNode source node to be copied
	 * @param rootDestination destination root element
	 * @return the newly created node
	 */
	private Node copyNode(final Node sourceNode, final Node rootDestination) {
		final Node result = DOMUtils.copyNodeManual(sourceNode, rootDestination, true);
		// Every created node is mapped back to its source for getMergedNodeMap.
		mMergedNodeMap.put(result, sourceNode);
		return result;
	}
	/**
	 * Copy all children of 'sourceRootElement' to 'targetRootElement' 
	 * @param sourceRootElement source root element
	 * @param targetRootElement target root element below all child elements from 'sourceRootElement' are appended
	 */
	private void copyAllChildren(Element sourceRootElement, Element targetRootElement) {
		final Element result = DOMUtils.copyChildrenManual(sourceRootElement, targetRootElement);
		mMergedNodeMap.put(result, sourceRootElement);
	}
	
	/**
	 * Copy element from source to target parent element
	 * @param sourceElement source element
	 * @param targetParentElement target parent element below the new element is appended
	 * @return the newly created element
	 */
	private Element copyElement(Element sourceElement, Element targetParentElement) {
		final Element result = DOMUtils.copyElement(sourceElement, targetParentElement);
		mMergedNodeMap.put(result, sourceElement);
		return result;
	}

	/**
	 * Return map that holds mapping (key: merged node, value = source node from input)
	 * @return map that holds mapping (key: merged node, value = source node from input)
	 */
	public Map<Node, Node> getMergedNodeMap() {
		// This is a read-only view that changes with the next build.
		return Collections.unmodifiableMap(mMergedNodeMap);
	}
	
	/**
	 * Return true, if an child element exists
	 * @param element element to be checked for existing child element
	 * @return true, if an child element exists
	 */
	private boolean hasChild(Element element) {
		for (Node child = element.getFirstChild();
				child != null; 
				child = child.getNextSibling()) {
			// Only elements count; text and comment nodes do not.
			if (child instanceof Element) {
				return true;
			}
		}
		return false;
	}
}
