package de.dorrevia.mtext.datasplitting;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loads and saves an XML data splitting model.
 *
 */
public class DataSplittingLoader {

    private static final String ELEMENT_DATA_SPLITTING = "splitting";
    private static final String ELEMENT_DOCUMENT_BOUNDARY_RULE = "document-boundary-rule";
    private static final String ELEMENT_HEADER_RULES = "header-rules";
    private static final String ELEMENT_HEADER_RULE = "header-rule";

    /**
     * Resolves to "/splitting/document-boundary-rule". The other paths are built the same way from
     * the element constants, so renaming a constant changes both the format that is read and the
     * one that is written. The names must not contain quotes or braces, which MessageFormat treats
     * as syntax.
     */
    private static final String XPATH_DOCUMENT_BOUNDARY_RULE =
            MessageFormat.format("/{0}/{1}", ELEMENT_DATA_SPLITTING, ELEMENT_DOCUMENT_BOUNDARY_RULE);
    private static final String XPATH_HEADER_RULE_LIST =
            MessageFormat.format("/{0}/{1}/{2}", ELEMENT_DATA_SPLITTING,
                    ELEMENT_HEADER_RULES,
                    ELEMENT_HEADER_RULE);

    private static final String ELEMENT_NAMESPACES = "Namespaces";
    private static final String ELEMENT_NAMESPACE = "Namespace";
    private static final String ATTRIBUTE_NAMEPSACE_PREFIX = "prefix";
    private static final String XPATH_SPLITTING_NAMESPACE =
            MessageFormat.format("/{0}/{1}/{2}", ELEMENT_DATA_SPLITTING,
                    ELEMENT_NAMESPACES,
                    ELEMENT_NAMESPACE);

    private static final String ELEMENT_FILTERS = "Filters";
    private static final String ELEMENT_FILTER = "Filter";
    private static final String XPATH_SPLITTING_FILTER =
            MessageFormat.format("/{0}/{1}/{2}", ELEMENT_DATA_SPLITTING,
                    ELEMENT_FILTERS,
                    ELEMENT_FILTER);

    private static final String ELEMENT_GROUP_CONDITION = "GroupCondition";
    private static final String XPATH_SPLITTING_GROUP_CONDITION =
            MessageFormat.format("/{0}/{1}", ELEMENT_DATA_SPLITTING, ELEMENT_GROUP_CONDITION);

    /**
     * Loads a data splitting model from the given input stream. After reading, the loader closes the input stream.
     *
     * @param is The input stream
     *
     * @return The data splitting model
     *
     * @throws IOException  If reading fails
     * @throws SAXException If parsing fails
     */
    public static DataSplittingModel loadDataSplittingModel(final InputStream is) throws IOException, SAXException {
        // The stream is closed only after parsing succeeds. If loadDocument throws, the stream
        // stays open and the caller must close it. A failing close is ignored because the document
        // is already in memory.
        Document doc = DOMUtils.loadDocument(is);
        try {
            is.close();
        } catch (IOException ignore) {
        }
        return loadDataSplittingModel(doc);
    }

    /**
     * Loads a data splitting model from the given reader. After reading, the loader closes the reader.
     *
     * @param in The reader
     *
     * @return The data splitting model
     *
     * @throws IOException  If reading fails
     * @throws SAXException If parsing fails
     */
    public static DataSplittingModel loadDataSplittingModel(final Reader in) throws IOException, SAXException {
        Document doc = DOMUtils.loadDocument(in);
        try {
            in.close();
        } catch (IOException ignore) {
        }
        return loadDataSplittingModel(doc);
    }

    /**
     * Loads a data splitting model from the given  XML input source.
     *
     * @param in The input source
     *
     * @return The data splitting model
     *
     * @throws IOException  If reading fails
     * @throws SAXException If parsing fails
     */
    public static DataSplittingModel loadDataSplittingModel(final InputSource in) throws IOException, SAXException {
        // Unlike the stream and reader overloads, this one leaves the input source's stream or
        // reader open.
        Document doc = DOMUtils.loadDocument(in);
        return loadDataSplittingModel(doc);
    }

    /**
     * Loads a data splitting model from the given XML document.
     *
     * @param doc The document
     *
     * @return The data splitting model
     */
    public static DataSplittingModel loadDataSplittingModel(final Document doc) {
        String documentBoundaryRule = DOMUtils.evaluateXPathAsString(XPATH_DOCUMENT_BOUNDARY_RULE, doc);
        // Header rule texts are taken in document order, and the model keeps that order.
        String[] ruleNodes = DOMUtils.evaluateXPathAsStringsNodesValues(XPATH_HEADER_RULE_LIST, doc);

        DataSplittingModel result = new DataSplittingModel();
        result.setDocumentBoundaryRule(documentBoundaryRule);

        // header rules
        for (int i = 0; i < ruleNodes.length; i++) {
            String rule = ruleNodes[i];
            // Every value becomes a rule, even an empty one. Blank rules are dropped only when
            // saving.
            result.getHeaderRules().add(new DataSplittingXPathRule(rule));
        }

        // namespaces
        Node[] namespaceNodes = DOMUtils.evaluateXPathAsNodes(XPATH_SPLITTING_NAMESPACE, doc);
        for (Node item : namespaceNodes) {
            // The cast holds because the path selects elements. A missing prefix attribute yields
            // an empty string. If a prefix appears twice, the later URI wins.
            String prefix = ((Element) item).getAttribute(ATTRIBUTE_NAMEPSACE_PREFIX);
            String uri = item.getTextContent();
            result.setNamespace(prefix, uri);
        }

        // filters
        Node[] filtersNodes = DOMUtils.evaluateXPathAsNodes(XPATH_SPLITTING_FILTER, doc);
        for (Node item : filtersNodes) {
            String filter = DOMUtils.getNodeValue(item);
            result.addFilter(filter);
        }

        // group condition
        Node groupConditionNode = DOMUtils.evaluateXPathAsNode(XPATH_SPLITTING_GROUP_CONDITION, doc);
        // The group condition is optional. When the element is absent, the model's value stays
        // null.
        if (groupConditionNode != null) {
            String groupCondition = DOMUtils.getNodeValue(groupConditionNode);
            result.setGroupCondition(groupCondition);
        }

        return result;
    }

    /**
     * Saves the given model to the given output stream using the xml data splitting format.
     *
     * @param model        The model
     * @param outputStream The output stream
     */
    public static boolean saveDataSplittingModel(final DataSplittingModel model, final OutputStream outputStream) {
        // Elements are written in the order the loader's paths expect: boundary rule, header
        // rules, namespaces, filters, group condition.
        Document document = DOMUtils.createNewDocument(true);
        Element rootElement = DOMUtils.createElement(document, ELEMENT_DATA_SPLITTING);
        String documentBoundaryRule = model.getDocumentBoundaryRule();
        // A null boundary rule is written as an empty element, so that element always exists in
        // the output.
        if (null == documentBoundaryRule) {
            documentBoundaryRule = "";
        }
        DOMUtils.createElement(rootElement, ELEMENT_DOCUMENT_BOUNDARY_RULE, documentBoundaryRule.trim(), false);

        Element headerRulesElement = DOMUtils.createElement(rootElement, ELEMENT_HEADER_RULES);
        List<DataSplittingXPathRule> rules = model.getHeaderRules();
        int ruleCount = rules.size();
        for (int i = 0; i < ruleCount; i++) {
            DataSplittingXPathRule rule = rules.get(i);
            // Null and whitespace-only rules are skipped and the rest are trimmed. Loading the
            // saved output can therefore return fewer rules than the model held.
            if (null != rule) {
                String xPath = rule.getXPath();
                if (!StringUtilities.isEmptyWithIgnoreWhiteSpace(xPath)) {
                    DOMUtils.createElement(headerRulesElement, ELEMENT_HEADER_RULE, xPath.trim());
                }
            }
        }
        // The Namespaces and Filters containers are written even when empty. GroupCondition is
        // written only when it is not blank.
        Element namespacesElement = DOMUtils.createElement(rootElement, ELEMENT_NAMESPACES);
        String[][] namespacesArray = model.getNamespacesArray();
        int namespaceCount = namespacesArray.length;
        for (int i = 0; i < namespaceCount; i++) {
            String prefix = namespacesArray[i][0];
            String uri = namespacesArray[i][1];
            Element namespaceElement = DOMUtils.createElement(namespacesElement, ELEMENT_NAMESPACE);
            namespaceElement.setAttribute(ATTRIBUTE_NAMEPSACE_PREFIX, prefix);
            namespaceElement.setTextContent(uri);
        }
        Element filtersElement = DOMUtils.createElement(rootElement, ELEMENT_FILTERS);
        List<DataSplittingXPathRule> filters = model.getFilters();
        int filterCount = filters.size();
        for (int i = 0; i < filterCount; i++) {
            DataSplittingXPathRule rule = filters.get(i);
            if (null != rule) {
                String xPath = rule.getXPath();
                if (!StringUtilities.isEmptyWithIgnoreWhiteSpace(xPath)) {
                    DOMUtils.createElement(filtersElement, ELEMENT_FILTER, xPath.trim());
                }
            }
        }

        String groupCondition = model.getGroupCondition();
        if (!StringUtilities.isEmptyWithIgnoreWhiteSpace(groupCondition)) {
            DOMUtils.createElement(rootElement, ELEMENT_GROUP_CONDITION, groupCondition.trim());
        }

        // Serialization failures are rethrown unchecked, so the method either throws or returns
        // true. This method does not close the output stream itself.
        try {
            DOMUtils.serializeDocument(document, outputStream, null);
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return true;
    }
}
