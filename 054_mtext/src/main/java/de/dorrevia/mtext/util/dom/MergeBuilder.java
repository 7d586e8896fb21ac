/*
 * Merges two DOM documents into an output document, with the second ("extend") document taking
 * precedence. buildMergeDocument checks that the roots correspond and copies the extend document's
 * top-level nodes into the target. mergeChildElements then walks the child elements recursively,
 * and a rule from the IMergeRuleManager decides which base and extend children correspond and
 * whether their children merge. Each node created in the output is recorded against its source
 * node in a map that is cleared at the start of each build and exposed read-only.
 */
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

public class MergeBuilder
    {
    private final IMergeRuleManager mRuleManager;

    /**
     * Maps each node created in the output to the source node it was copied from;
     * buildMergeDocument clears it, so it holds one build only.
     */
    private final Map<Node, Node> mMergedNodeMap = new HashMap<Node, Node>();

    public MergeBuilder(IMergeRuleManager ruleManager)
        {
        mRuleManager = ruleManager;
        }

    public IMergeRuleManager getRuleManager()
        {
        return mRuleManager;
        }

    public Document buildMergeDocument(Document sourceDocumentBase, Document sourceDocumentExtend,
            Document outputDocument)
        {
        // Without a given output, a shallow clone of the base document (cloneNode(false)) serves
        // as the target.
        if(outputDocument == null)
            outputDocument = (Document) sourceDocumentBase.cloneNode(false);

        mMergedNodeMap.clear();

        mergeDocuments(sourceDocumentBase, sourceDocumentExtend, outputDocument);

        return outputDocument;
        }

    private void mergeDocuments(Document sourceDocumentBase, Document sourceDocumentExtend,
            Document targetDocument)
        {
        Element documentBaseElement = sourceDocumentBase.getDocumentElement();
        Element documentExtendElement = sourceDocumentExtend.getDocumentElement();

        IMergeRuleManager ruleManager = getRuleManager();
        // The rule chosen for the base root decides the comparison; under the default rule the
        // root node names must be equal, otherwise IllegalArgumentException is thrown before
        // anything is copied.
        IMergeRule rule = ruleManager.getRule(documentBaseElement);
        boolean equalsElements = rule.equalsElements(documentBaseElement, documentExtendElement);
        if(!equalsElements)
            throw new IllegalArgumentException("Root elements of the merged documents must equal.");

        // Top-level nodes come from the extend document, not the base; the target's document
        // element looked up afterwards receives the merged children.
        for(Node child = sourceDocumentExtend.getFirstChild(); child != null; child = child
            .getNextSibling())
            {
            copyNode(child, targetDocument);
            }
        Element targetDocumentElement = targetDocument.getDocumentElement();

        mergeChildElements(documentBaseElement, documentExtendElement, targetDocumentElement);
        }

    private void mergeChildElements(Element sourceElementBase, Element sourceElementExtend,
            Element targetElement)
        {
        IMergeRuleManager ruleManager = getRuleManager();
        Element[] baseChildElements = DOMUtils.resolveChildElements(sourceElementBase);
        Element[] extendChildElements = DOMUtils.resolveChildElements(sourceElementExtend);

        // Extend children are wrapped so List.indexOf compares them through merge rules; a matched
        // entry is removed, so each extend child pairs with at most one base child and the first
        // match in document order wins.
        List<RuleElement> extendChildElementList = createRuleElementList(extendChildElements);

        for(int i = 0; i < baseChildElements.length; i++)
            {
            Element baseChildElement = baseChildElements[i];
            IMergeRule rule = ruleManager.getRule(baseChildElement);
            RuleElement baseRuleElement = new RuleElement(baseChildElement);
            boolean noMergeChildren = rule.isNoMergeChildren();
            // ArrayList.indexOf calls equals on its argument, so the base child's rule decides the
            // match.
            int indexOf = extendChildElementList.indexOf(baseRuleElement);
            if(indexOf >= 0)
                {
                RuleElement extendRuleElement = extendChildElementList.remove(indexOf);
                Element extendChildElement = extendRuleElement.getElement();

                // The new element is copied from the extend child; base attributes are then added
                // only for names it lacks, so extend values win on conflicts.
                Element newTargetChildElement = copyElement(extendChildElement, targetElement);
                appendAttributes(baseChildElement, newTargetChildElement);

                // With a no-merge rule the extend child's children replace the base child's
                // content entirely.
                if(noMergeChildren)
                    copyAllChildren(extendChildElement, newTargetChildElement);
                else
                    {
                    boolean hasChild = hasChild(extendChildElement);
                    Node valueNode = DOMUtils.getValueNode(extendChildElement);
                    // Recurse when the extend child has element children or an absent or blank
                    // value; otherwise only its non-blank value node is copied and the base
                    // child's content is dropped.
                    if(hasChild || valueNode == null || valueNode.getNodeValue().trim().length() <= 0)
                        {
                        mergeChildElements(baseChildElement, extendChildElement, newTargetChildElement);
                        }
                    else
                        {
                        copyNode(valueNode, newTargetChildElement);
                        }
                    }
                }
            else
                {
                // Base children without a counterpart are copied with all their content.
                Element newTargetChildElement = copyElement(baseChildElement, targetElement);
                copyAllChildren(baseChildElement, newTargetChildElement);
                }
            }
        // Extend children left unmatched are appended after all base-derived children. Example:
        // base children b, c and extend children c, d yield b (from base), c (merged), d (from
        // extend).
        for(RuleElement ruleElement : extendChildElementList)
            {
            Element extendChildElement = ruleElement.getElement();
            Element newTargetChildElement = copyElement(extendChildElement, targetElement);
            copyAllChildren(extendChildElement, newTargetChildElement);
            }

        // Non-element nodes ending the base element, such as trailing text or comments, are copied
        // from the node DOMUtils returns through the last child.
        Node lastChildNode = sourceElementBase.getLastChild();
        if(lastChildNode != null && lastChildNode.getNodeType() != Node.ELEMENT_NODE)
            {
            Node node = DOMUtils.getFirstPreviousNoElementNodeAfterPreviousElement(lastChildNode);
            for(Node childNode = node; childNode != null; childNode = childNode.getNextSibling())
                copyNode(childNode, targetElement);
            }
        }

    private List<RuleElement> createRuleElementList(Element[] elements)
        {
        List<RuleElement> result = new ArrayList<RuleElement>(elements.length);
        for(Element element : elements)
            {
            result.add(new RuleElement(element));
            }
        return result;
        }

    /**
     * Copies only the attributes whose qualified names are absent on targetElement, so existing
     * target values are never overwritten.
     */
    private void appendAttributes(Element sourceElement, Element targetElement)
        {
        NamedNodeMap attributes = sourceElement.getAttributes();
        NamedNodeMap targetattributes = targetElement.getAttributes();
        int lengthi = attributes.getLength();
        for(int i = 0; i < lengthi; i++)
            {
            Attr sourceAttr = (Attr) attributes.item(i);
            String sourceAttrName = sourceAttr.getNodeName();
            Node targetAttr = targetattributes.getNamedItem(sourceAttrName);
            if(targetAttr == null)
                copyNode(sourceAttr, targetElement);
            }
        }

    /**
     * Wraps an element so list lookups use merge-rule equality; equals consults the rule for this
     * wrapper's own element, so the result depends on which side is asked.
     */
    private class RuleElement
        {
        private final Element mElement;

        public RuleElement(Element element)
            {
            mElement = element;
            }

        @Override
        public boolean equals(Object obj)
            {
            if(!(obj instanceof RuleElement))
                return false;
            RuleElement ruleElement = (RuleElement) obj;
            Element thisElement = mElement;
            Element ruleElementElement = ruleElement.mElement;

            IMergeRuleManager ruleManager = getRuleManager();
            IMergeRule rule = ruleManager.getRule(thisElement);
            return rule.equalsElements(thisElement, ruleElementElement);
            }

        @Override
        public int hashCode()
            {
            // A constant hash stays consistent with the rule-based equals, whatever a rule
            // compares.
            return 1;
            }

        public Element getElement()
            {
            return mElement;
            }

        @Override
        public String toString()
            {
            return mElement.toString();
            }
        }

    /**
     * Each copy helper records its result against the source node in mMergedNodeMap.
     */
    private Node copyNode(Node sourceNode, Node rootDestination)
        {
        Node result = DOMUtils.copyNodeManual(sourceNode, rootDestination, true);
        mMergedNodeMap.put(result, sourceNode);
        return result;
        }

    private void copyAllChildren(Element sourceRootElement, Element targetRootElement)
        {
        Element result = DOMUtils.copyChildrenManual(sourceRootElement, targetRootElement);
        mMergedNodeMap.put(result, sourceRootElement);
        }

    private Element copyElement(Element sourceElement, Element targetParentElement)
        {
        Element result = DOMUtils.copyElement(sourceElement, targetParentElement);
        mMergedNodeMap.put(result, sourceElement);
        return result;
        }

    /**
     * A read-only view of the live map, so a later build changes what it shows.
     */
    public Map<Node, Node> getMergedNodeMap()
        {
        return Collections.unmodifiableMap(mMergedNodeMap);
        }

    private boolean hasChild(Element element)
        {
        // Only element children count; text, comments and other node types are ignored.
        for(Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
            {
            if(child instanceof Element)
                {
                return true;
                }
            }
        return false;
        }
    }
