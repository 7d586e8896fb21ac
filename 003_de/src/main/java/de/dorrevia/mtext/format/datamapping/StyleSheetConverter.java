/*
 * Turns a data mapping model into an XSLT 1.0 stylesheet written through an XmlBuilder. convert
 * loads and validates the mapping's data model, collects the nodes that carry a rule together with
 * their ancestors, writes the stylesheet header and root template, walks the model with the inner
 * Visitor and then writes the footer. For each kept node the visitor writes a call-template into
 * its parent's fragment and a named template into a fragment of its own, and writeFooter appends
 * those fragments after the root template. During the walk the converter's fields hold a chain of
 * RuleContext objects, a stack of open for-each contexts and a stack of open submapping
 * references, so one instance runs one conversion at a time.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.misc.XmlBuilder;
import de.dorrevia.mtext.util.misc.XmlFragmentBuilder;
import de.dorrevia.mtext.util.misc.XmlPrintWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;

/**
 * @private
 */
public class StyleSheetConverter
{
    /**
     * Namespace URIs that writeHeader leaves out when it declares the mapping's namespaces on the
     * stylesheet element.
     */
    private static final List<String> SYSTEM_NAMESPACES = List.of(
        "http://www.w3.org/XML/1998/namespace", "http://www.w3.org/2001/XMLSchema");

    private final IResourceProvider mResourceProvider;

    /**
     * Set for the length of a convert call and reset to null in its finally block;
     * getNodesWithRule and writeHeader read it.
     */
    private DataMappingModel mMapping;
    private XmlBuilder mResult;
    /**
     * Context of the innermost node whose template is open; null before the first node and again
     * once the root node has ended.
     */
    private RuleContext mContext;
    /**
     * Contexts of the nodes whose for-each is open; the top is the base that relative XPaths are
     * computed from.
     */
    private final Stack<RuleContext> mMultiples = new Stack<>();
    /**
     * Named-template fragments in the order their nodes were started, appended by writeFooter
     * after the root template is closed.
     */
    private final List<XmlFragmentBuilder> mFragments = new ArrayList<>();
    /**
     * Contexts of the open submapping reference nodes; while it is not empty, every template takes
     * and passes a context parameter.
     */
    private final Stack<RuleContext> mSubmappingReferences = new Stack<>();

    public StyleSheetConverter(IResourceProvider resourceProvider) {
        mResourceProvider = resourceProvider;
    }

    /**
     * Writes into an in-memory StringWriter with a starting capacity of 256 characters; the caller
     * reads the stylesheet through the returned builder.
     */
    public XmlBuilder convert(DataMappingModel mapping) throws ProviderException, IOException {
        StringWriter writer = new StringWriter(256);
        return convert(mapping, new XmlPrintWriter(writer));
    }

    public XmlBuilder convert(DataMappingModel mapping, XmlBuilder result)
        throws ProviderException, IOException {
        // get data model
        DataModelLoader loader = new DataModelLoader(mResourceProvider);
        String dataModelFilename = mapping.getDataModelFilename();

        // A filename made only of whitespace counts as undefined and stops the conversion before
        // any output is written.
        if (StringUtilities.isEmptyWithIgnoreWhiteSpace(dataModelFilename)) {
            String message =
                Messages.getString("StyleSheetConverter.DATA_MODEL_OF_MAPPING_ISNT_DEFINED");
            throw new ProviderException(message, message);
        }

        DataModel model = loader.loadDataModel(null, dataModelFilename);

        try {
            model.checkValidity();
        }
        catch (DataModelProviderException e) {
            String message = e.getLocalizedMessage();
            throw new ProviderException(message, message, e);
        }

        // Must be set before getNodesWithRule, which reads the rules from it.
        mMapping = mapping;
        Map<DataModelNode, DataMappingRule> nodesWithRule = getNodesWithRule(model);

        try {
            // walk thru the data model and create the xml
            mResult = result;
            // Fragments left from an earlier conversion are dropped here, because the finally
            // block below does not clear them.
            mFragments.clear();
            writeHeader();

            // The visitor writes call-templates into the open root template and fills the
            // fragments that writeFooter appends next.
            model.acceptVisit(new Visitor(nodesWithRule));

            writeFooter();

            return mResult;
        }
        finally {
            // Reset even on failure, so the visitor of a later run does not start from a stale
            // parent context or stale stacks.
            mMapping = null;
            mContext = null;
            mMultiples.clear();
            mSubmappingReferences.clear();
        }
    }

    private Map<DataModelNode, DataMappingRule> getNodesWithRule(DataModelNode root) {
        Map<DataModelNode, DataMappingRule> result = new HashMap<>();
        getNodesWithRule(root, result);

        return result;
    }


    /**
     * Walks the whole model depth first; every node with a rule is added, and every ancestor of
     * such a node is added as well, with its own rule or null, so that the visitor can reach each
     * rule node through templates of its ancestors.
     */
    private void getNodesWithRule(
        DataModelNode node, Map<DataModelNode, DataMappingRule> set) {
        DataMappingRules rules = mMapping.getRules();

        String path = node.getPath();
        DataMappingRule rule = rules.findRule(path);

        if (rule != null) {
            set.put(node, rule);

            DataModelNode parent = node.getParentNode();

            // add the parent nodes of a node with a rule to the set as well
            while (parent != null) {
                // did we already processed the parent node?
                if (set.containsKey(parent)) {
                    // Once an ancestor is already in the map, its own ancestors were added with
                    // it, so the climb can stop.
                    break;
                }

                String parentPath = parent.getPath();
                DataMappingRule parentRule = rules.findRule(parentPath);

                // The rule may be null here; the node is still kept, because ignoreNode tests the
                // key and not the value.
                set.put(parent, parentRule);

                parent = parent.getParentNode();
            }
        }

        for (DataModelNode child : node.getChildren()) {
            getNodesWithRule(child, set);
        }
    }


    private void writeParams() {
        for (String param : mMapping.getParamNames()) {
            mResult.startTag("param");
            mResult.attribute("name", param);
            mResult.closeTag("param");
        }
    }

    /**
     * Opens the stylesheet element with the XSLT namespace as main namespace, declares the
     * mapping's namespaces, writes one param per mapping parameter and opens the template matching
     * the document root; writeFooter closes both elements.
     */
    private void writeHeader() {
        mResult.setMainNamespace("http://www.w3.org/1999/XSL/Transform", "xsl");

        mResult.startTag("stylesheet");
        mResult.attribute("version", "1.0");

        Map<String, String> namespaces = mMapping.getNamespaces();

        for (Map.Entry<String, String> namespace : namespaces.entrySet()) {
            String key = namespace.getKey();
            String value = namespace.getValue();

            if (!isSystemNamespace(value)) {
                mResult.attribute("xmlns:" + key, value);
            }
        }

        // write params
        writeParams();

        mResult.startTag("template");
        mResult.attribute("match", "/");
    }

    private void writeFooter() {
        mResult.closeTag("template");

        for (XmlFragmentBuilder fragment : mFragments) {
            mResult.appendFragment(fragment);
        }

        mResult.closeTag("stylesheet");
    }

    private XmlFragmentBuilder createFragment() {
        XmlFragmentBuilder result = mResult.createFragment();
        mFragments.add(result);

        return result;
    }

    /**
     * Emits output for the data model during a depth-first walk; startVisit opens the node's
     * template and element, and endVisit closes them in reverse order and restores the parent
     * context.
     */
    private class Visitor implements IDataModelVisitor {

        private Map<DataModelNode, DataMappingRule> mNodesWithRule;

        public Visitor(Map<DataModelNode, DataMappingRule> nodesWithRule) {
            mNodesWithRule = nodesWithRule;
        }

        @Override
        public boolean startVisit(DataModelNode node) {
            // Computed nodes and nodes outside the collected map get no template and leave every
            // stack unchanged.
            if (ignoreNode(node)) {
                return false;
            }

            String path = node.getPath();

            DataMappingRule rule = mNodesWithRule.get(node);

            XmlFragmentBuilder parentFragment;

            // The root node's call-template goes straight into the open root template; every
            // deeper node calls from its parent's named template.
            if (mContext == null) {
                parentFragment = mResult;
            }
            else {
                parentFragment = mContext.getFragment();
            }

            XmlFragmentBuilder fragment = createFragment();

            // The new context links to the previous one, which becomes this node's parent for
            // XPath computation and is restored in endVisit.
            mContext = new RuleContext(mContext, rule, fragment);

            if (mContext.isSubmappingReference()) {
                mSubmappingReferences.push(mContext);
            }

            // Example: the path "/order/line item" gives the template name "order-line_item"; the
            // leading slash is dropped, slashes become hyphens and spaces become underscores.
            String templateName = path.substring(1).replace('/', '-').replaceAll(" ", "_");
            //
            // call template
            //
            parentFragment.startTag("call-template");
            parentFragment.attribute("name", templateName);

            boolean inSubmappingReference = !mSubmappingReferences.isEmpty();

            if (inSubmappingReference) {
                parentFragment.startTag("with-param");
                parentFragment.attribute("name", "context");

                // under submapping reference nodes, we use the context of our
                // parent
                String select;

                // A submapping reference passes its own XPath, computed relative to the parent's
                // context, as the new context; nodes below it pass on the context they received.
                select = mContext.isSubmappingReference() ? getCurrentRelativeXPath(
                    false) : "$context";

                parentFragment.attribute("select", select);
                parentFragment.closeTag("with-param");
            }

            parentFragment.closeTag("call-template");

            //
            // template decl
            //
            fragment.startTag("template");
            fragment.attribute("name", templateName);

            if (inSubmappingReference) {
                DataMappingModel referencedSubmapping =
                    mSubmappingReferences.peek().getReferencedSubmapping();
                Map<String, String> namespaces;

                // add the namespaces of the referenced mapping to the target
                // document (except the namespaces the target document already
                // contains)
                if (referencedSubmapping != null) {
                    namespaces = referencedSubmapping.getNamespaces();

                    // Only namespaces whose URI differs from the main mapping's binding of the
                    // same prefix are declared on the template.
                    for (Map.Entry<String, String> namespace : namespaces.entrySet()) {
                        // don't add namespaces already included into the target
                        // document
                        if (!namespace.getValue().equals(
                            mMapping.getNamespaces().get(namespace.getKey()))) {
                            fragment.attribute("xmlns:" + namespace.getKey(), namespace.getValue());
                        }
                    }
                }

                fragment.startTag("param");
                fragment.attribute("name", "context");
                fragment.closeTag("param");
            }

            // Computed before this context is pushed as a multiple, so it is relative to the
            // enclosing for-each and serves as the for-each select.
            String xpath = getCurrentRelativeXPath(true);

            //
            // multiple handling
            //
            if (!StringUtilities.isEmpty(xpath)) {
                if (node.isMultiple()) {
                    fragment.startTag("for-each");
                    fragment.attribute("select", xpath);

                    // From now on XPaths of this node and of its children are relative to the
                    // for-each; endVisit pops it again.
                    mMultiples.push(mContext);

                    if (rule != null) {
                        // are there some sort rules defined?
                        DataMappingRule.SortCollection sortCollection = rule.getSortCollection();
                        int sizei = sortCollection.size();

                        for (int i = 0; i < sizei; i++) {
                            DataMappingRule.Sort sort = sortCollection.get(i);

                            String sortSelect = sort.getSelect();

                            // Sort entries with a blank select are skipped; data-type is written
                            // only for numbers and case-order only for upper-first or lower-first,
                            // so XSLT defaults apply otherwise.
                            if (!StringUtilities.isEmptyWithIgnoreWhiteSpace(sortSelect)) {
                                boolean sortOrderAscending = sort.isOrderAscending();
                                DataMappingRule.DataType dataType = sort.getDataType();
                                DataMappingRule.CaseOrder caseOrder = sort.getCaseOrder();

                                fragment.startTag("sort");
                                fragment.attribute("select", sortSelect);
                                fragment.attribute(
                                    "order", sortOrderAscending ? "ascending" : "descending");
                                switch (dataType) {
                                    case NUMBER:
                                        fragment.attribute("data-type", "number");
                                        break;
                                    default:
                                }
                                switch (caseOrder) {
                                    case UPPER_FIRST:
                                        fragment.attribute("case-order", "upper-first");
                                        break;
                                    case LOWER_FIRST:
                                        fragment.attribute("case-order", "lower-first");
                                        break;
                                    default:
                                }

                                fragment.closeTag();
                            }
                        }
                    }
                }
            }

            // Computed again because for a multiple node the context is now on top of mMultiples,
            // so this returns "." and the element reads the current for-each item.
            xpath = getCurrentRelativeXPath(true);

            //
            // element decl
            //
            fragment.startTag("element");

            // xslt doesn't allow to set element names containing white space
            String elementName = node.getName().replaceAll(" ", "_");
            fragment.attribute("name", elementName);

            // Nodes that were kept only as ancestors have no rule and never preserve spaces.
            boolean preserveSpaces = (rule == null ? false : rule.isPreserveSpaces());

            boolean result = true;

            // An empty or null XPath, such as for a node without a rule, yields an element with no
            // content of its own.
            if (!StringUtilities.isEmpty(xpath)) {
                // we need to handle white spaces somehow ...
                // if the element selects a node?
                // and it isnt a function?
                if (selectsNode(xpath)) {
                    // Only for XPaths that end in a node step: preserve forces
                    // xml:space="preserve" on the output element, otherwise the source node's own
                    // xml:space attribute, if any, is copied.
                    if (preserveSpaces) {
                        fragment.startTag("attribute");
                        fragment.attribute("name", "xml:space");
                        fragment.text("preserve");
                        fragment.closeTag();
                    }
                    else {
                        fragment.startTag("copy-of");
                        fragment.attribute("select", xpath + "/@xml:space");
                        fragment.closeTag();
                    }
                }

                // The whole source subtree, its attributes and its direct text are copied, and
                // false is returned since the children's content is already in the output.
                if (mContext.isCopySubtree() && node.getChildLength() > 0) {
                    fragment.startTag("copy-of");
                    fragment.attribute("select", xpath + "/*" + "|" + xpath + "/@*");
                    fragment.closeTag();

                    fragment.startTag("value-of");
                    fragment.attribute("select", xpath + "/text()");
                    fragment.closeTag();

                    result = false;
                }
                else {
                    //
                    // value of
                    //
                    fragment.startTag("value-of");

                    // value-of on an element returns the text of all its descendants, so a node
                    // with child nodes reads only its own direct text.
                    if (node.getChildLength() > 0) {
                        xpath += "/text()";
                    }

                    fragment.attribute("select", xpath);
                    fragment.closeTag();
                }
            }

            return result;
        }

        private boolean containsAny(String s, char... c) {
            for (int i = 0; i < c.length; i++) {
                if (s.indexOf(c[i]) != -1) {
                    return true;
                }
            }

            return false;
        }

        private boolean selectsNode(String xpath) {
            int lastPartStart = xpath.lastIndexOf("/") + 1;
            String lastPart = xpath.substring(lastPartStart);

            // the last part contains such a char
            // -> no node could be selected
            if (containsAny(lastPart, '@', '(', ')')) {
                return false;
            }

            return true;
        }

        /**
         * The current multiple, or null outside every for-each, is where the relative path stops;
         * false makes a submapping reference node use its own XPath instead of $context.
         */
        private String getCurrentRelativeXPath(boolean underCurrentSubmappingRef) {
            RuleContext currentMultiple = null;

            if (!mMultiples.isEmpty()) {
                currentMultiple = mMultiples.peek();
            }

            return mContext.getRelativeXPath(currentMultiple, underCurrentSubmappingRef);
        }

        @Override
        public void endVisit(DataModelNode node) {
            // Applies the same test as startVisit so that only nodes that pushed a context pop
            // one.
            if (ignoreNode(node)) {
                return;
            }

            XmlFragmentBuilder fragment = mContext.getFragment();
            fragment.closeTag("element");

            // For a multiple node its context is still on top of mMultiples, so this yields "."
            // and the for-each opened in startVisit is closed and popped.
            String xpath = getCurrentRelativeXPath(true);

            if (!StringUtilities.isEmpty(xpath)) {
                if (node.isMultiple()) {
                    fragment.closeTag("for-each");
                    mMultiples.pop();
                }
            }

            fragment.closeTag("template");

            if (mContext.isSubmappingReference()) {
                mSubmappingReferences.pop();
            }

            mContext = mContext.getParent();
        }

        private boolean ignoreNode(DataModelNode node) {
            if (node.isComputed()) {
                return true;
            }

            if (!mNodesWithRule.containsKey(node)) {
                return true;
            }

            return false;
        }
    }

    /**
     * One node of the visit chain: its rule, which may be null, the fragment holding its named
     * template and the context of the nearest kept ancestor.
     */
    private static class RuleContext
    {
        private final RuleContext mParent;
        private final DataMappingRule mRule;
        private final XmlFragmentBuilder mFragment;

        RuleContext(RuleContext parent, DataMappingRule rule, XmlFragmentBuilder fragment) {
            mParent = parent;
            mRule = rule;
            mFragment = fragment;
        }

        public String getXPath() {
            if (mRule != null) {
                return mRule.getNormalizedXPath();
            }

            return null;
        }

        public boolean isCopySubtree() {
            if (mRule != null) {
                return mRule.isCopySubtree();
            }

            return false;
        }

        /**
         * Walks up from this context to fromParent and collects each XPath, stopping early at an
         * absolute XPath or a submapping reference, which stands for $context; contexts with a
         * null XPath are skipped, and the collected parts are joined from the top down with
         * slashes.
         */
        public String getRelativeXPath(RuleContext fromParent, boolean underThisSubmappingRef) {
            if (fromParent == this) {
                return ".";
            }

            // A context without an XPath of its own has no relative path, even when its ancestors
            // have one.
            if (getXPath() == null) {
                return null;
            }

            RuleContext node;

            List<String> paths = new ArrayList<>();

            node = this;

            while (node != null && node != fromParent) {
                // The node itself counts as a submapping reference only when
                // underThisSubmappingRef is true; its ancestors always do.
                boolean submappingReference =
                    node.isSubmappingReference() && (node != this || underThisSubmappingRef);

                String xpath = (submappingReference ? "$context" : node.getXPath());

                if (xpath != null) {
                    paths.add(xpath);

                    // Example: contexts "/doc", "items" and "name" with no multiple collect
                    // "name", "items" and "/doc", stopping at the absolute path, and join them to
                    // "/doc/items/name"; with "items" as fromParent the result is just "name".
                    if (xpath.startsWith("/") || submappingReference) {
                        break;
                    }
                }

                node = node.getParent();
            }

            StringBuilder result = new StringBuilder();

            ListIterator<String> listIterator = paths.listIterator(paths.size());

            while (listIterator.hasPrevious()) {
                String segment = listIterator.previous();
                result.append(segment);

                if (listIterator.hasPrevious()) {
                    result.append('/');
                }
            }

            return result.toString();
        }

        public RuleContext getParent() {
            return mParent;
        }

        public XmlFragmentBuilder getFragment() {
            return mFragment;
        }

        /**
         * Looks the referenced model up through the rule's own model by the submapping reference;
         * null when this is not a reference or the lookup finds nothing.
         */
        public DataMappingModel getReferencedSubmapping() {
            if (isSubmappingReference()) {
                DataMappingModel referencedModel =
                    mRule.getModel().getReferencedModel(mRule.getSubmappingRef());

                if (referencedModel != null) {
                    return referencedModel;
                }
            }

            return null;
        }


        /**
         * True only for a rule whose submapping reference is neither null nor empty.
         */
        public boolean isSubmappingReference() {
            if (mRule != null && mRule.getSubmappingRef() != null
                && !mRule.getSubmappingRef().isEmpty()) {
                return true;
            }

            return false;
        }
    }


    /**
     * Determines whether the given <code>namespace</code> is a system namespace.
     *
     * @param namespace the namespace to test
     *
     * @return <code>true</code> if the given namespace is a system namespace
     */
    public static boolean isSystemNamespace(String namespace) {
        // Null and empty namespaces are never system namespaces.
        if (!StringUtilities.isEmpty(namespace)) {
            if (SYSTEM_NAMESPACES.contains(namespace)) {
                return true;
            }
        }

        return false;
    }
}
