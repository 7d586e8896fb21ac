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
 * Reads and writes the data splitting XML. Load paths and save element names must stay in step for
 * a saved model to load again.
 */
public class DataSplittingLoader {
	// XML elements and path expressions for the data splitting model
    private static final String ELEMENT_DATA_SPLITTING = "splitting";
    // elements containing the splitting rules
    private static final String ELEMENT_DOCUMENT_BOUNDARY_RULE = "document-boundary-rule";
    private static final String ELEMENT_HEADER_RULES = "header-rules";
    private static final String ELEMENT_HEADER_RULE = "header-rule";        
    /**
     * Paths are absolute from the root "splitting", for example
     * "/splitting/header-rules/header-rule". A document with another root loads as an empty model.
     */
    private static final String XPATH_DOCUMENT_BOUNDARY_RULE = MessageFormat.format("/{0}/{1}", ELEMENT_DATA_SPLITTING, ELEMENT_DOCUMENT_BOUNDARY_RULE);
    private static final String XPATH_HEADER_RULE_LIST = MessageFormat.format("/{0}/{1}/{2}", ELEMENT_DATA_SPLITTING, ELEMENT_HEADER_RULES, ELEMENT_HEADER_RULE);
    
    private static final String ELEMENT_NAMESPACES = "Namespaces";
    private static final String ELEMENT_NAMESPACE = "Namespace";
    private static final String ATTRIBUTE_NAMEPSACE_PREFIX = "prefix";    
    private static final String XPATH_SPLITTING_NAMESPACE = MessageFormat.format("/{0}/{1}/{2}", ELEMENT_DATA_SPLITTING, ELEMENT_NAMESPACES, ELEMENT_NAMESPACE);
    
    private static final String ELEMENT_FILTERS = "Filters";
    private static final String ELEMENT_FILTER = "Filter";
    private static final String XPATH_SPLITTING_FILTER = MessageFormat.format("/{0}/{1}/{2}", ELEMENT_DATA_SPLITTING, ELEMENT_FILTERS, ELEMENT_FILTER);
        
    private static final String ELEMENT_GROUP_CONDITION = "GroupCondition";
    private static final String XPATH_SPLITTING_GROUP_CONDITION = MessageFormat.format("/{0}/{1}", ELEMENT_DATA_SPLITTING, ELEMENT_GROUP_CONDITION);
    
	/**
     * Loads a splitting info model from an input stream.
     * @param is InputStream with the xml for the model
     * @return DataSplittingModel
     * @throws IOException if a low-level error occurs
     * @throws SAXException if an XML parsing error occurs
     */
    public static DataSplittingModel loadDataSplittingModel(InputStream is) throws IOException, SAXException {
        // The stream is closed here although the caller passed it in. It stays open if parsing
        // throws. A failed close is ignored because the document is already parsed.
        Document doc = DOMUtils.loadDocument(is);
        try {
            is.close();
        } catch (IOException ex) {
            // ignore exception
        }
        return loadDataSplittingModel(doc);
    }

    /**
     * Loads a splitting info model from a reader.
     * @param in Reader with the xml for the model
     * @return DataSplittingModel
     * @throws IOException if a low-level error occurs
     * @throws SAXException if an XML parsing error occurs
     */
    public static DataSplittingModel loadDataSplittingModel(Reader in) throws IOException, SAXException {
        // Same closing rule as for the stream variant.
        Document doc = DOMUtils.loadDocument(in);
        try {
            in.close();
        } catch (IOException ex) {
            // ignore exception
        }
        return loadDataSplittingModel(doc);
    }
    
    /**
     * Loads a splitting info model from an input source.
     * @param  in InputSource with the xml for the model
     * @return DataSplittingModel
     * @throws IOException if a low-level error occurs
     * @throws SAXException if an XML parsing error occurs
     */
    public static DataSplittingModel loadDataSplittingModel(InputSource in) throws IOException, SAXException {
        // The InputSource's streams are not closed here.
        Document doc = DOMUtils.loadDocument(in);
        return loadDataSplittingModel(doc);
    }

    /**
     * Loads a splitting info model from an DOM XML document. 
     * @param doc DOM document
     * @return DataSplittingModel
     */
    public static DataSplittingModel loadDataSplittingModel(Document doc) {
    	// read the rules from the document
        String documentBoundaryRule = DOMUtils.evaluateXPathAsString(XPATH_DOCUMENT_BOUNDARY_RULE, doc);
    	String ruleNodes[] = DOMUtils.evaluateXPathAsStringsNodesValues(XPATH_HEADER_RULE_LIST, doc);
    	DataSplittingModel result = new DataSplittingModel();
    	// set document boundary rule
    	result.setDocumentBoundaryRule(documentBoundaryRule);
    	// set header rules
    	for (int i = 0; i < ruleNodes.length; i++) {
    	    String rule = ruleNodes[i];
    	    // Each header rule keeps its document order.
    	    result.getHeaderRules().add(new DataSplittingXPathRule(rule));
    	}
    	
    	Node [] namespaceNodes = DOMUtils.evaluateXPathAsNodes(XPATH_SPLITTING_NAMESPACE, doc);
    	for (Node item : namespaceNodes) {
    		// DOM returns "" for a missing prefix attribute, so such a namespace is registered
    		// with an empty prefix.
    		String prefix = ((Element)item).getAttribute(ATTRIBUTE_NAMEPSACE_PREFIX);
    		String uri = item.getTextContent();
    		result.setNamespace(prefix, uri);
    	}    	
    	
    	Node [] filtersNodes = DOMUtils.evaluateXPathAsNodes(XPATH_SPLITTING_FILTER, doc);
    	for (Node item : filtersNodes) {
    		String filter = DOMUtils.getNodeValue(item);
    		result.addFilter(filter);    		
    	}
    	
    	// GroupCondition is optional. When it is absent, the model keeps its default.
    	Node groupConditionNode = DOMUtils.evaluateXPathAsNode(XPATH_SPLITTING_GROUP_CONDITION, doc);
    	if (groupConditionNode != null) {
    		String groupCondition = DOMUtils.getNodeValue(groupConditionNode);
    		result.setGroupCondition(groupCondition);
    	}
    	
        return result;
    }
    
    /**
     * Writes a DataSplittingModel to it's XML representation
     * @param model the data splitting model to save
     * @param outputStream the ouput stream to write the XML stream to
     * @return true if save was successful
     */
    public static boolean saveDataSplittingModel(DataSplittingModel model, OutputStream outputStream) {
    	Document document = DOMUtils.createNewDocument(true);
    	Element rootElement = DOMUtils.createElement(document, ELEMENT_DATA_SPLITTING);

    	String documentBoundaryRule = model.getDocumentBoundaryRule();
    	// A null boundary rule is written as an empty element, so loading still finds the element.
    	if (documentBoundaryRule == null) {
    		documentBoundaryRule = "";
    	}
		DOMUtils.createElement(rootElement, ELEMENT_DOCUMENT_BOUNDARY_RULE, documentBoundaryRule.trim(), false);
		// store the header rules now
		Element headerRulesElement = DOMUtils.createElement(rootElement, ELEMENT_HEADER_RULES);
		List<DataSplittingXPathRule> rules = model.getHeaderRules();
		int ruleCount = rules.size();
		// Null rules and blank XPaths are skipped and the rest are trimmed, so a save and load
		// round trip drops them.
		for (int i = 0; i < ruleCount; i++) {
			DataSplittingXPathRule rule = rules.get(i);
			if (rule != null) {
				String xPath = rule.getXPath();
				if (!StringUtilities.isEmptyWithIgnoreWhiteSpace(xPath)) {
					DOMUtils.createElement(headerRulesElement, ELEMENT_HEADER_RULE, xPath.trim());
				}
			}
		}
		
		// The Namespaces element is written even when there are no namespaces.
		Element namespacesElement = DOMUtils.createElement(rootElement, ELEMENT_NAMESPACES);
		String namespacesArray[][] = model.getNamespacesArray();
		int namespaceCount = namespacesArray.length;
		for (int i = 0; i < namespaceCount; i++) {
		    String prefix = namespacesArray[i][0];
		    String uri = namespacesArray[i][1];
		    Element namespaceElement = DOMUtils.createElement(namespacesElement, ELEMENT_NAMESPACE);
		    namespaceElement.setAttribute(ATTRIBUTE_NAMEPSACE_PREFIX, prefix);
		    namespaceElement.setTextContent(uri);
		}		
		// store filters now
		Element filtersElement = DOMUtils.createElement(rootElement, ELEMENT_FILTERS);
		List<DataSplittingXPathRule> filters = model.getFilters();
		int filterCount = filters.size();
		for (int i = 0; i < filterCount; i++) {
			DataSplittingXPathRule rule = filters.get(i);
			if (rule != null) {
				String xPath = rule.getXPath();
				if (!StringUtilities.isEmptyWithIgnoreWhiteSpace(xPath)) {
					DOMUtils.createElement(filtersElement, ELEMENT_FILTER, xPath.trim());
				}
			}
		}
		
		String groupCondition = model.getGroupCondition();
		// A blank group condition is not written, so loading leaves it unset.
		if (!StringUtilities.isEmptyWithIgnoreWhiteSpace(groupCondition)) {
    		DOMUtils.createElement(rootElement, ELEMENT_GROUP_CONDITION, groupCondition.trim());
		}		
		// Serialisation errors are rethrown unchecked, so this never returns false.
		try {
			DOMUtils.serializeDocument(document, outputStream, null);
			return true;
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }    
}
