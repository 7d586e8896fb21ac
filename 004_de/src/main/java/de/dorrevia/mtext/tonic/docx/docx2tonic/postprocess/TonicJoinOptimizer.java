package de.dorrevia.mtext.tonic.docx.docx2tonic.postprocess;

import de.dorrevia.mtext.tonic.docx.utils.NodeSnapshotKey;
import de.dorrevia.mtext.tonic.docx.utils.TonicNamespaceContext;
import de.dorrevia.mtext.tonic.migration.utils.XMLUtils;
import de.dorrevia.mtext.tonic.migration.utils.XPathHelper;

import java.util.List;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Optimize the Tonic document by joining adjacent elements that share a common style.
 */
public final class TonicJoinOptimizer
{
	private final Document mTonicDocument;
	private final String mXPathExpression;
	/**
	 * Constructor.
	 * @param tonicDocument the Tonic document
	 * @param xPathExpression the XPath expression selecting the candidate elements
	 */
	public TonicJoinOptimizer(Document tonicDocument, String xPathExpression) {
		this.mTonicDocument = tonicDocument;
		this.mXPathExpression = xPathExpression;
	}
	/**
	 * Run the optimization.
	 */
	public void run() {
		// get candidate elements
		List<Element> candidates = new XPathHelper(mTonicDocument, TonicNamespaceContext.INSTANCE).evaluateListOfElements(mXPathExpression);
		// Candidates are collected once, in advance. After a join, the next candidate's previous
		// sibling is the surviving element. So A, B, C with equal styles all end up in A.
		for (Element element : candidates) {
			// see if this element can be joined with previous element
			tryConcatenateWithPrevious(element);
		}
	}
	/**
	 * Try to concatenate this element with the previous element.
	 * @param thisElement the element to concatenate
	 */
	private void tryConcatenateWithPrevious(Element thisElement) {
		// Any text node in between, including whitespace, counts as the previous sibling and
		// prevents a join.
		Node previousSibling = thisElement.getPreviousSibling();
		if (!(previousSibling instanceof Element)) {
			// nothing to be joined with
			return;
		}
		Element previousElement = (Element) previousSibling;
		if (!(Objects.equals(previousElement.getTagName(), thisElement.getTagName()))) {
			// nothing to be joined with
			return;
		}
		// now check for similar styles...
		NodeSnapshotKey previousStyleKey = new NodeSnapshotKey(new XPathHelper(previousElement, TonicNamespaceContext.INSTANCE).evaluateElement("Style"));
		NodeSnapshotKey thisStyleKey = new NodeSnapshotKey(new XPathHelper(thisElement, TonicNamespaceContext.INSTANCE).evaluateElement("Style"));
		// Elements join only when their Style elements give equal snapshot keys.
		if (!(Objects.equals(previousStyleKey, thisStyleKey))) {
			// nothing to be joined with
			return;
		}
		// concatenate the elements
		concatenateElements(previousElement, thisElement);
	}
	/**
	 * Concatenates two elements by appending the children of the second element to the contents of the first element.
	 * The style of the second element is dropped together with the second element.
	 * @param result the element that keeps the preceding children
	 * @param elementToJoin the element to join
	 */
	private void concatenateElements(Element result, Element elementToJoin) {
		List<Node> childrenToJoin = XMLUtils.getChildNodes(elementToJoin);
		for (Node childToJoin : childrenToJoin) {
			// Only Style element children stay behind. They are discarded with elementToJoin.
			if (childToJoin instanceof Element && Objects.equals(((Element)childToJoin).getTagName(), "Style")) {
				// skip style
				continue;
			}
			childToJoin.getParentNode().removeChild(childToJoin);
			result.appendChild(childToJoin);
		}
		// The element to join is removed only after all of its other children have moved to
		// result.
		elementToJoin.getParentNode().removeChild(elementToJoin);
	}
}
