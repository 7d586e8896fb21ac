/*
 * Splits a streamed XML document into separate parts through SAX events and hands each part to a
 * SplittingCallback as a DOM-backed XMLDataSource. While parsing, it keeps a slash path for every
 * open element, built from the model's namespace prefixes. Elements on header rule paths are
 * copied into a shared header DOM. Each element whose path equals the document boundary rule is
 * copied into a deep clone of that header DOM, with its ancestors recreated. When a boundary
 * element closes, the XPath filters decide whether the part is kept, and the optional group
 * condition decides whether it is emitted alone, merged into a buffer with neighbours of equal
 * value, or flushes that buffer. startDocument must run before element events, and endDocument
 * emits any pending buffer.
 */
package de.dorrevia.mtext.datasplitting;

import de.dorrevia.mtext.api.databinding.SplittingCallback;
import de.dorrevia.mtext.api.databinding.XMLDataSource;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.util.dom.SaxToDomHandler;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class SplittingHandler extends DefaultHandler {

    /**
     * Collected across the whole parse; each part starts as a deep copy, so a part holds only
     * header content seen before its boundary element began.
     */
    private Document mHeaderDocument;
    /**
     * Clone of the header DOM that receives the current boundary element; null outside a boundary.
     */
    private Document mCurrentDocumentBoundaryDocument;

    /**
     * Path of the innermost open element, e.g. "/root/o:order"; becomes "" once the root element
     * closes.
     */
    private String mActualPath;

    /**
     * Pushed in intoElement and popped in outElement together with mPathStack; createDOMPath walks
     * it from the root to rebuild ancestors.
     */
    private Stack<ElementInfo> mElementStack;
    private Stack<String> mPathStack;

    /**
     * While true, every element event goes to the header DOM handler; mCurrentHeaderRule holds the
     * path whose end tag clears it.
     */
    private boolean mInsideHeaderRule;
    private String mCurrentHeaderRule;
    private boolean mInsideDocumentRule;

    private SplittingCallback mCallback;

    private DataSplittingModel mSplittingModel;

    private Set<String> mHeaderRulesPaths;
    /**
     * Per-parse copy of mHeaderRulesPaths; matched paths are removed, so each header rule starts a
     * capture at most once per parse.
     */
    private Set<String> mHeaderRulesPathsProcess;

    private String mDocumentBoundaryRule;

    private SaxToDomHandler mDocumentDomHandler;

    private DefaultHandler mHeaderDomHandler;

    /**
     * Every prefix of every header rule path, the full path included; elements on these paths
     * reach the header DOM even outside a header rule, so captured header elements keep their
     * ancestors.
     */
    private HashSet mHeaderRulesParentPaths;

    /**
     * Set after whitespace-only text is passed on, and cleared by each element event forwarded to
     * a DOM handler.
     */
    private boolean mLastCharactersWithWhiteChars = false;

    /**
     * Group value shared by the parts merged into mBuffer; null while no buffer is pending.
     */
    private String mBufferMergeId;

    private String mNextBufferMergeId;

    /**
     * Pending merged part; mBufferMergeParent is the node in it under which later merged boundary
     * elements are appended.
     */
    private Document mBuffer;

    private Node mBufferMergeParent;

    /**
     * One compiled expression per model filter, in the same order.
     */
    private XPathExpression[] mFiltersXPathExpressions;

    private XPathExpression mGroupConditionXPathExpression;

    /**
     * Creates a handler for the given splitting configuration.
     * 
     * @param model    data structure containing data splitting configuration
     * @param callback callback for providing splitting parts
     */
    @SuppressFBWarnings(value = "SECXPI")
    public SplittingHandler(DataSplittingModel model, SplittingCallback callback) {
        this.mCallback = callback;
        this.mSplittingModel = model;

        List<DataSplittingXPathRule> headerRules = model.getHeaderRules();
        this.mHeaderRulesPaths = new HashSet<String>(headerRules.size());
        this.mHeaderRulesParentPaths = new HashSet<String>(headerRules.size() * 4);
        for (DataSplittingXPathRule rule : headerRules) {
            this.mHeaderRulesPaths.add(rule.getXPath());
            generateAllParentHeaderRulePaths(rule, this.mHeaderRulesParentPaths);
        }

        // Compiling here means an invalid filter or group condition fails at construction with a
        // RuntimeException, not in the middle of a parse.
        XPath xPath = DOMUtils.getXPath();
        List<DataSplittingXPathRule> filters = model.getFilters();
        this.mFiltersXPathExpressions = new XPathExpression[filters.size()];
        for (int i = 0, size = filters.size(); i < size; i++) {
            String filter = filters.get(i).getXPath();
            try {
                this.mFiltersXPathExpressions[i] = xPath.compile(filter);
            } catch (XPathExpressionException e) {
                throw new RuntimeException(e);
            }
        }

        String groupCondition = model.getGroupCondition();
        if (!StringUtilities.isEmpty(groupCondition)) {
            try {
                this.mGroupConditionXPathExpression = xPath.compile(groupCondition);
            } catch (XPathExpressionException e) {
                throw new RuntimeException(e);
            }
        }

        this.mDocumentBoundaryRule = model.getDocumentBoundaryRule();
    }

    @Override
    public void startDocument() throws SAXException {
        this.mHeaderDocument = DOMUtils.createNewDocument(false);
        this.mElementStack = new Stack<ElementInfo>();
        this.mPathStack = new Stack<String>();
        // A fresh copy, so removals during this parse leave the configured rule set untouched.
        this.mHeaderRulesPathsProcess = new HashSet<String>(this.mHeaderRulesPaths);
        this.mHeaderDomHandler = new SaxToDomHandler(this.mHeaderDocument);
        this.mHeaderDomHandler.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        // Without this flush, the last merged group would never reach the callback.
        flushBuffer();
    }

    /**
     * Emits the pending merged group, if any, and clears the buffer and its merge id.
     */
    private void flushBuffer() {
        if (this.mBuffer != null) {
            this.mCallback.runWithDataSource(new XMLDataSource(new DOMSource(mBuffer)));
            this.mBuffer = null;
            this.mBufferMergeId = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        // The path is updated first so the checks below compare against this element's own path.
        intoElement(uri, localName, qName, attributes);

        // Rules are only checked outside any capture, so no boundary starts inside a header
        // element and boundaries never nest.
        if (!this.mInsideHeaderRule && !this.mInsideDocumentRule) {
            if (isCurrentPathInHeaderRules()) {
                this.mInsideHeaderRule = true;
                this.mCurrentHeaderRule = this.mActualPath;
                // Removed so a later element with the same path does not start a second header
                // capture.
                this.mHeaderRulesPathsProcess.remove(this.mActualPath);
            } else {
                if (!this.mInsideDocumentRule) {
                    if (this.mDocumentBoundaryRule.equals(this.mActualPath)) {
                        this.mInsideDocumentRule = true;
                        // A deep copy lets every part carry the header content without parts
                        // changing each other or the header DOM.
                        this.mCurrentDocumentBoundaryDocument = (Document) mHeaderDocument.cloneNode(true);

                        // Recreates the boundary element's ancestors under the clone; the DOM
                        // handler then builds the boundary element beneath the returned node.
                        Node node = createDOMPath(this.mCurrentDocumentBoundaryDocument);
                        this.mDocumentDomHandler = new SaxToDomHandler(node);
                        this.mDocumentDomHandler.startDocument();
                    }
                }
            }
        }

        boolean currentPathInHeaderRules = isCurrentPathParentSomeHeaderRules();

        // One event can reach both DOM handlers, as both checks are independent.
        if ((this.mInsideHeaderRule) || (currentPathInHeaderRules)) {
            this.mLastCharactersWithWhiteChars = false;
            this.mHeaderDomHandler.startElement(uri, localName, qName, attributes);
        }
        if (this.mInsideDocumentRule) {
            this.mLastCharactersWithWhiteChars = false;
            this.mDocumentDomHandler.startElement(uri, localName, qName, attributes);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Evaluated before outElement, so mActualPath is still this element's own path.
        boolean currentPathInHeaderRules = isCurrentPathParentSomeHeaderRules();

        if ((this.mInsideHeaderRule) || (currentPathInHeaderRules)) {
            this.mLastCharactersWithWhiteChars = false;
            this.mHeaderDomHandler.endElement(uri, localName, qName);
        }

        Node currentNode = null;

        if (this.mInsideDocumentRule) {
            this.mLastCharactersWithWhiteChars = false;
            // Captured before the end tag is passed on and used as the context node for filters,
            // the group condition and merging; the node reported after endElement becomes the
            // merge parent.
            currentNode = this.mDocumentDomHandler.getCurrentNode();
            this.mDocumentDomHandler.endElement(uri, localName, qName);
        }

        // Only the end tag whose path equals the open header rule ends the capture; nested
        // elements leave it open.
        if ((this.mInsideHeaderRule) && (this.mCurrentHeaderRule.equals(this.mActualPath))) {
            this.mInsideHeaderRule = false;
            this.mCurrentHeaderRule = null;
            this.mHeaderDomHandler.endDocument();
        } else if (this.mInsideDocumentRule && this.mDocumentBoundaryRule.equals(this.mActualPath)) {
            this.mInsideDocumentRule = false;
            Node parentNode = this.mDocumentDomHandler.getCurrentNode();
            this.mDocumentDomHandler.endDocument();
            Node node = currentNode;

            SPLIT_PROCESS_TYPE splitType = SPLIT_PROCESS_TYPE.SPLIT_BUFFER;

            boolean filterValid = true;
            // Every filter must yield true; the first false result stops the loop and the part is
            // ignored without touching the buffer.
            for (int i = 0, length = this.mFiltersXPathExpressions.length; i < length; i++) {
                XPathExpression xPathExpression = this.mFiltersXPathExpressions[i];
                Boolean filterValidValue;
                try {
                    filterValidValue = (Boolean) xPathExpression.evaluate(node, XPathConstants.BOOLEAN);
                } catch (XPathExpressionException e) {
                    throw new SAXException(e);
                }
                if (!Boolean.TRUE.equals(filterValidValue)) {
                    filterValid = false;
                    break;
                }
            }

            if (!filterValid) {
                splitType = SPLIT_PROCESS_TYPE.IGNORE;
            } else if (mGroupConditionXPathExpression != null) {

                String splitValue;
                try {
                    splitValue = (String) mGroupConditionXPathExpression.evaluate(node, XPathConstants.STRING);
                } catch (XPathExpressionException e) {
                    throw new SAXException(e);
                }
                // An empty group value flushes any pending buffer, but the current part itself is
                // not emitted.
                if ((splitValue == null) || "".equals(splitValue)) {
                    splitType = SPLIT_PROCESS_TYPE.SPLIT_BUFFER;
                } else {
                    // This marker value emits the current part on its own after flushing the
                    // buffer.
                    if ("__SPLIT__".equals(splitValue)) {
                        splitType = SPLIT_PROCESS_TYPE.SPLIT;
                    } else {
                        // Example with values A, A, B: first A sets the merge id and starts the
                        // buffer; second A is merged into it; B flushes the A group and starts a
                        // new buffer with id B, emitted by a later flush or endDocument.
                        if (this.mBufferMergeId == null) {
                            this.mBufferMergeId = splitValue;
                            splitType = SPLIT_PROCESS_TYPE.MERGE;
                        } else {
                            if (this.mBufferMergeId.equals(splitValue)) {
                                splitType = SPLIT_PROCESS_TYPE.MERGE;
                            } else {
                                // Kept here because flushBuffer in the switch clears
                                // mBufferMergeId before the new id can be set.
                                this.mNextBufferMergeId = splitValue;
                                splitType = SPLIT_PROCESS_TYPE.SPLIT_BUFFER_NEW_BUFFER;
                            }
                        }
                    }
                }
            } else {
                // Without a group condition, every part passing the filters is emitted at once.
                splitType = SPLIT_PROCESS_TYPE.SPLIT;
            }

            switch (splitType) {
                case SPLIT:
                    // Flushing first keeps emitted parts in document order.
                    flushBuffer();
                    this.mCallback.runWithDataSource(new XMLDataSource(new DOMSource(this.mCurrentDocumentBoundaryDocument)));
                    break;
                case MERGE:
                    if (this.mBuffer == null) {
                        this.mBuffer = this.mCurrentDocumentBoundaryDocument;
                        this.mBufferMergeParent = parentNode;
                    } else {
                        // Later merged parts contribute only their boundary element, moved into
                        // the buffer's document; their own header copy is discarded.
                        Node adoptNode = this.mBufferMergeParent.getOwnerDocument().adoptNode(currentNode);
                        this.mBufferMergeParent.appendChild(adoptNode);
                    }
                    break;
                case SPLIT_BUFFER:
                    flushBuffer();
                    break;
                case SPLIT_BUFFER_NEW_BUFFER:
                    flushBuffer();
                    this.mBuffer = this.mCurrentDocumentBoundaryDocument;
                    this.mBufferMergeParent = parentNode;
                    this.mBufferMergeId = this.mNextBufferMergeId;
                    break;
                default:
                    // ignore
                    break;
            }

            // Cleared so the next boundary element starts from a new clone and handler.
            this.mDocumentDomHandler = null;
            this.mCurrentDocumentBoundaryDocument = null;
        }
        // Done last so every check above sees this element's path rather than its parent's.
        outElement(uri, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        boolean currentPathInHeaderRules = isCurrentPathParentSomeHeaderRules();

        // Text goes to the same handlers that would receive element events at this path.
        if ((this.mInsideHeaderRule) || (currentPathInHeaderRules)) {
            handleCharacters(this.mHeaderDomHandler, ch, start, length);
        }
        if (this.mInsideDocumentRule) {
            handleCharacters(this.mDocumentDomHandler, ch, start, length);
        }
    }

    /**
     * Returns true for a zero-length range.
     */
    private boolean isCharactersWhitespaces(char[] ch, int start, int length) {
        int end = start + length;
        for (int i = start; i < end; i++) {
            char c = ch[i];
            if (!Character.isWhitespace(c)) {
                return false;
            }
        }
        return true;
    }

    private void handleCharacters(DefaultHandler handler, char[] ch, int start, int length) throws SAXException {

        boolean charactersWhitespaces = isCharactersWhitespaces(ch, start, length);

        // Example: two consecutive "\n  " chunks pass only the first; non-whitespace text always
        // passes. The flag is not cleared by non-whitespace text, only by element events.
        if (!this.mLastCharactersWithWhiteChars || !charactersWhitespaces) {
            // if characters are whitespaces, pass them only, if the last characters were not whitespaces
            // to prevent multiple characters calls for new lines
            handler.characters(ch, start, length);
        }

        if (!this.mLastCharactersWithWhiteChars && charactersWhitespaces) {
            this.mLastCharactersWithWhiteChars = true;
        }

    }

    private void intoElement(String uri, String localName, String qName, Attributes attributes) {
        ElementInfo elementInfo = new ElementInfo(uri, localName, qName, attributes);
        this.mElementStack.push(elementInfo);

        // The document's prefix is replaced by the model's prefix for the namespace URI, so paths
        // match rules regardless of the prefix the input uses.
        String nodeLocalName = getLocalName(qName);
        String namespacePrefix = this.mSplittingModel.getNamespacePrefix(uri);
        // Example: qName "x:item" whose URI maps to "o" under path "/root" gives "/root/o:item";
        // with no prefix mapped it gives "/root/item".
        String translatedNodeName = (StringUtilities.isEmpty(namespacePrefix) ? "" : namespacePrefix + ':') + nodeLocalName;

        String prevPath = "";
        if (!this.mPathStack.isEmpty()) {
            prevPath = this.mPathStack.peek();
        }

        String newPath = prevPath + "/" + translatedNodeName;
        this.mPathStack.push(newPath);

        this.mActualPath = newPath;
    }

    private void outElement(String uri, String qName) {
        // This value is replaced right below by the parent's path, or "" at the root.
        this.mActualPath = this.mPathStack.pop();
        this.mElementStack.pop();
        if (!this.mPathStack.isEmpty()) {
            this.mActualPath = mPathStack.peek();
        } else {
            this.mActualPath = "";
        }
    }

    /**
     * Create a DOM path according to the current inserted elements.
     * 
     * @param baseElement base element to start path from
     * @return the last element of the path<br>
     */
    private Node createDOMPath(Node baseElement) {
        Document document;
        if (baseElement instanceof Document) {
            document = (Document) baseElement;
        } else {
            document = baseElement.getOwnerDocument();
        }
        Node parentNode = document;

        boolean autoCreate = false;
        // Each element is handled one step late, so the innermost stacked element, the boundary
        // element itself, is never created here. Example: stack root, orders, order with only root
        // in the header clone reuses root, creates orders and returns it.
        Enumeration<ElementInfo> elements = this.mElementStack.elements();
        ElementInfo elementInfo = null;
        while (elements.hasMoreElements()) {
            ElementInfo nextElementInfo = elements.nextElement();

            if (elementInfo != null) {
                String elementName = elementInfo.mQName;
                // Once one level is missing from the clone, no deeper level can exist, so the rest
                // are created without looking up children.
                if (autoCreate) {
                    Element newElement = DOMUtils.createElement(parentNode, elementName);
                    copyAttributes(elementInfo.mAttributes, newElement);
                    parentNode = newElement;
                } else {
                    // Ancestors already present from the header clone are reused by qualified name
                    // instead of duplicated.
                    Element childElement = DOMUtils.getChildElement(parentNode, elementName);
                    if (childElement != null) {
                        parentNode = childElement;
                    } else {
                        autoCreate = true;
                        String namespaceURI = elementInfo.mUri;
                        Element newElement = document.createElementNS(namespaceURI, elementName);
                        copyAttributes(elementInfo.mAttributes, newElement);
                        parentNode.appendChild(newElement);
                        parentNode = newElement;
                    }
                }
            }
            elementInfo = nextElementInfo;
        }
        return parentNode;
    }

    /**
     * Copy list of ElementInfo.Attribute objects to element.
     */
    private void copyAttributes(List<ElementInfo.Attribute> attributes, Element targetElement) {
        if ((attributes == null) || (targetElement == null)) {
            return;
        }

        for (ElementInfo.Attribute attribute : attributes) {
            // Attributes are set by local name without a namespace.
            targetElement.setAttribute(attribute.localName, attribute.value);
        }
    }

    /**
     * Get local name out of qname. The qname is a string in the format ns-prefix:name, the returned localName is name.
     * 
     * @param qName the qname to get the local name
     * @return the local name
     */
    private String getLocalName(String qName) {
        // Splits at the first colon: "ns:item" gives "item", and "item" is returned unchanged.
        int pos = qName.indexOf(':');
        if (pos >= 0) {
            return qName.substring(pos + 1);
        }
        return qName;
    }

    /**
     * Checks if current path is in a header rule
     * 
     * @return true if current path is in header rules, otherwise false
     */
    private boolean isCurrentPathInHeaderRules() {
        // Paths are compared as exact strings, so a rule only matches the path form built in
        // intoElement.
        return this.mHeaderRulesPathsProcess.contains(this.mActualPath);
    }

    /**
     * Checks if current path is in parent path of some header rule
     * 
     * @return true if current path is in some header rule parent path, otherwise false
     */
    private boolean isCurrentPathParentSomeHeaderRules() {
        return this.mHeaderRulesParentPaths.contains(this.mActualPath);
    }

    /**
     * Get all parent paths (except root path) of header rule, add them to set parentPathSet
     * 
     * @param headerRule    header rule
     * @param parentPathSet set to add paths of
     */
    private void generateAllParentHeaderRulePaths(DataSplittingXPathRule headerRule, Set<String> parentPathSet) {
        // Example: "/root/head/info" adds "/root", "/root/head" and "/root/head/info".
        // StringTokenizer skips empty tokens, so a doubled slash adds no empty step.
        String xPath = headerRule.getXPath();

        if (xPath.startsWith("/")) {
            xPath = xPath.substring(1);
        }

        String parentPath = "";
        StringTokenizer st = new StringTokenizer(xPath, "/");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            String newPath = parentPath + "/" + token;
            parentPathSet.add(newPath);
            parentPath = newPath;
        }

    }

    /**
     * Outcome chosen for a closed boundary element; the switch in endElement maps each to its
     * buffer and callback actions.
     */
    enum SPLIT_PROCESS_TYPE {
        SPLIT,
        MERGE,
        SPLIT_BUFFER,
        SPLIT_BUFFER_NEW_BUFFER,
        IGNORE;
    }
}
