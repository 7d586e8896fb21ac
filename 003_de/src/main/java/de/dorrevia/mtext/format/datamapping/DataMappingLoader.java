/*
 * Reads a data mapping XML document into a DataMappingModel. load collects the data model file
 * name and root path, the source root XPath and the JSON root flag. It then reads each Rule with
 * its copy, space, submapping and sort settings, followed by parameter names and namespace
 * prefixes. After that, each rule naming a submapping has the referenced mapping fetched through
 * the resource provider and run through the same load. The rule then takes over that model's
 * rules. The static entry points create a fresh loader for every call.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.DataMappingRule.CaseOrder;
import de.dorrevia.mtext.format.datamapping.DataMappingRule.DataType;
import de.dorrevia.mtext.format.datamapping.DataMappingRule.Sort;
import de.dorrevia.mtext.format.datamapping.DataMappingRule.SortCollection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DataMappingLoader
{
    public static final String ELEMENT_DATA_MAPPING = "Mapping";
    
    public static final String ATTRIBUTE_ALWAYS_ADD_ROOT_JSON_ELEMENT = "alwaysAddRootElement";

    public static final String XPATH_ALWAYS_ADD_ROOT_JSON_ELEMENT = ELEMENT_DATA_MAPPING + "/@" + ATTRIBUTE_ALWAYS_ADD_ROOT_JSON_ELEMENT;

    public static final String ELEMENT_DATA_MODEL = "DataModel";

    public static final String ATTRIBUTE_ROOT_PATH = "root-path";
    
    public static final String XPATH_DATA_MODEL = "/" + ELEMENT_DATA_MAPPING + "/" + ELEMENT_DATA_MODEL;
    
    public static final String XPATH_DATA_MODEL_PATH = ELEMENT_DATA_MAPPING + "/" + ELEMENT_DATA_MODEL + "/@" + ATTRIBUTE_ROOT_PATH;
    
	public static final String ELEMENT_RULES = "Rules";
	
	public static final String ELEMENT_RULE = "Rule";
	
	public static final String ATTRIBUTE_RULE_NAME = "name";
	
	public static final String ATTRIBUTE_RULE_XPATH = "xpath";
	
	public static final String ATTRIBUTE_RULE_COPY_SUBTREE = "copySubtree";

	public static final String ATTRIBUTE_RULE_PRESERVE_SPACES = "preserveSpaces";

	public static final String ATTRIBUTE_RULE_SUBMAPPING_REF = "submappingRef";
	
	public static final String ATTRIBUTE_RULE_SORT_XPATH = "sortXPath";

	public static final String ATTRIBUTE_RULE_SORT_ORDER = "sortOrder";
	
	public static final String ELEMENT_SORT = "Sort";
	
	public static final String ATTRIBUTE_SORT_SELECT = "select";
	
	public static final String ATTRIBUTE_SORT_ORDER = "order";
	
	public static final String ATTRIBUTE_SORT_DATA_TYPE = "data-type";
	
	public static final String ATTRIBUTE_SORT_CASE_ORDER = "case-order";

	/**
	 * MessageFormat only joins the names here, giving Mapping/Rules/Rule.
	 */
	public static final String XPATH_RULE_LIST = MessageFormat.format("{0}/{1}/{2}", ELEMENT_DATA_MAPPING, ELEMENT_RULES, ELEMENT_RULE);

	public static final String ELEMENT_SOURCE_ROOT = "SourceRoot";
	
	public static final String XPATH_SOURCE_ROOT_XPATH = "/" + ELEMENT_DATA_MAPPING + "/" + ELEMENT_SOURCE_ROOT + "/@xpath";
	
	public static final String ELEMENT_PARAMS = "Params";
	
	public static final String ELEMENT_PARAM = "Param";
	
	/**
	 * Selects the text nodes inside each Param, so each node value is a parameter name.
	 */
	public static final String MAPPING_PARAMS_XPATH = MessageFormat.format("/{0}/{1}/{2}/text()", ELEMENT_DATA_MAPPING, ELEMENT_PARAMS, ELEMENT_PARAM);
	
	public static final String ELEMENT_NAMESPACES = "Namespaces";
	
	public static final String ELEMENT_NAMESPACE = "Namespace";
	
	public static final String ATTRIBUTE_NAMEPSACE_PREFIX = "prefix";

	public static final String MAPPING_NAMESPACES_XPATH = MessageFormat.format("/{0}/{1}/{2}", ELEMENT_DATA_MAPPING, ELEMENT_NAMESPACES, ELEMENT_NAMESPACE);

	public static final String VALUE_ASCENDING = "ascending";
	
    public static final String VALUE_DESCENDING = "descending";
    
	private IResourceProvider mResourceProvider;
	
	/**
	 * Holds the provider used to fetch submapping documents for the whole of one load, including
	 * nested ones.
	 */
	protected DataMappingLoader(IResourceProvider resourceProvider)
	{
		mResourceProvider = resourceProvider;
	}
	
	public static DataMappingModel loadDataMappingModel(Document doc, IResourceProvider resourceProvider) throws ProviderException, IOException
	{
		DataMappingLoader loader = new DataMappingLoader(resourceProvider);
		DataMappingModel result = loader.load(doc);
		return result;
	}
	
	public static DataMappingModel loadDataMappingModel(InputStream is, IResourceProvider resourceProvider) throws IOException, SAXException, ProviderException
	{
		DataMappingLoader loader = new DataMappingLoader(resourceProvider);
		DataMappingModel result = loader.load(is);
		return result;
	}
	
	private DataMappingModel load(InputStream is) throws IOException, SAXException, ProviderException
	{
		// The stream is closed after parsing, whether or not parsing succeeds. A failure to close
		// is ignored.
		Document doc;
		try
		{
			doc = DOMUtils.loadDocument(is);
		}
		finally
		{
			try
			{
				is.close();
			}
			catch(IOException ex)
			{
			}
		}
			
		return load(doc);
	}
	
	public DataMappingModel load(Document doc) throws ProviderException, IOException
	{
		// The text of the DataModel element becomes the data model file name, and its root-path
		// attribute becomes the path.
		String dataModelFilename = DOMUtils.evaluateXPathAsString(XPATH_DATA_MODEL, doc);
		String dataModelPath = DOMUtils.evaluateXPathAsString(XPATH_DATA_MODEL_PATH, doc);

		String sourceRootXPath = DOMUtils.evaluateXPathAsString(XPATH_SOURCE_ROOT_XPATH, doc);
		
		boolean alwaysAddRootElement = isAlwaysAddRootElement(doc);
		
		Node[] ruleNodes = DOMUtils.evaluateXPathAsNodes(XPATH_RULE_LIST, doc);

		DataMappingModel result = new DataMappingModel(this);
		result.setDataModelFilename(dataModelFilename);
		result.setDataModelPath(dataModelPath);
		result.setSourceRootXPath(sourceRootXPath);
		result.setAlwaysAddJsonRootElement(alwaysAddRootElement);

		for(int i = 0; i < ruleNodes.length; ++i)
		{
			// The cast holds because the rule XPath selects only Rule elements.
			Element ruleElement = (Element)ruleNodes[i];
			
			// DOM getAttribute gives an empty string, not null, for an absent attribute, so name,
			// xpath and submappingRef are empty rather than null when missing.
			String name = ruleElement.getAttribute(ATTRIBUTE_RULE_NAME);
			String xpath = ruleElement.getAttribute(ATTRIBUTE_RULE_XPATH);
			boolean copySubtree = DOMUtils.getAttributeBooleanValue(ruleElement, ATTRIBUTE_RULE_COPY_SUBTREE, false);
			boolean preserveSpaces = DOMUtils.getAttributeBooleanValue(ruleElement, ATTRIBUTE_RULE_PRESERVE_SPACES, false);
			String submappingRef = ruleElement.getAttribute(ATTRIBUTE_RULE_SUBMAPPING_REF);
			SortCollection sortCollection = null;
            // New-style sorting: each Sort child element becomes one sort key, in child order.
            List<Element> sortNodes = DOMUtils.getChildElements(ruleElement, ELEMENT_SORT);
            if (sortNodes != null && !sortNodes.isEmpty())
            {
                sortCollection = new SortCollection();
                for(int j = 0, sortCount = sortNodes.size(); j < sortCount; ++j)
                {
                    Element sortElement = sortNodes.get(j);
                    String sortSelect = sortElement.getAttribute(ATTRIBUTE_SORT_SELECT);
                    // A Sort with a blank select is skipped. If every Sort is blank, the
                    // collection still exists but is empty, so the old-style attributes below are
                    // not consulted.
                    if (StringUtilities.isEmptyWithIgnoreWhiteSpace(sortSelect))
                        continue;
                    
                    String sortOrderText = sortElement.getAttribute(ATTRIBUTE_SORT_ORDER);
                    String sortDataTypeText = sortElement.getAttribute(ATTRIBUTE_SORT_DATA_TYPE);
                    String sortCaseOrderText = sortElement.getAttribute(ATTRIBUTE_SORT_CASE_ORDER);

                    // Any text other than descending, case ignored, means ascending, and that
                    // includes a missing attribute. Example: order="DESCENDING" gives false, while
                    // order="desc" gives true.
                    boolean sortOrderAscending = !VALUE_DESCENDING.equalsIgnoreCase(sortOrderText);
                    // TEXT and DEFAULT are passed to valueOfXmlText as the fallbacks for these two
                    // attributes.
                    DataType sortDataType = DataType.valueOfXmlText(sortDataTypeText, DataType.TEXT);
                    CaseOrder sortCaseOrder = CaseOrder.valueOfXmlText(sortCaseOrderText, CaseOrder.DEFAULT);

                    Sort sort = new Sort(sortSelect, sortOrderAscending, sortCaseOrder, sortDataType);
                    sortCollection.add(sort);
                }
            }
            
            // Fall back to old style sort definitions
            if (sortCollection == null)
            {
    			// Old style: sortXPath and sortOrder on the Rule itself define a single key, with
    			// null case order and data type.
    			String sortXPath = ruleElement.getAttribute(ATTRIBUTE_RULE_SORT_XPATH);
    			String sortOrderText = ruleElement.getAttribute(ATTRIBUTE_RULE_SORT_ORDER);
    			if (!StringUtilities.isEmptyWithIgnoreWhiteSpace(sortXPath))
    			{
        			boolean sortOrderAscending = !VALUE_DESCENDING.equalsIgnoreCase(sortOrderText);

        			sortCollection = SortCollection.emptySortCollection();
        			Sort sort = new Sort(sortXPath, sortOrderAscending, null, null);
                    sortCollection.add(sort);
    			}
            }
            
            // Ensures every rule is stored with a non-null sort collection, which may be empty.
            if (sortCollection == null)
                sortCollection = SortCollection.emptySortCollection();

            result.getRules().putRule(name, xpath, copySubtree, preserveSpaces, submappingRef, sortCollection);
		}
		
		Node[] paramNodes = DOMUtils.evaluateXPathAsNodes(MAPPING_PARAMS_XPATH, doc);
		
        for(Node item : paramNodes)
        {
            String name = item.getNodeValue();
            
            DataMappingParameter parameter = new DataMappingParameter(name, null);
            result.addParam(parameter);
        }

        Node[] namespaceNodes = DOMUtils.evaluateXPathAsNodes(MAPPING_NAMESPACES_XPATH, doc);
        for(Node item : namespaceNodes)
        {
            // The prefix attribute maps to the element's text content as the namespace; an absent
            // prefix attribute gives an empty-string key.
            String prefix = ((Element)item).getAttribute(ATTRIBUTE_NAMEPSACE_PREFIX);
            String namespace = item.getTextContent();
    
            result.getNamespaces().put(prefix, namespace);
        }
        
		// ---------------------------------------------------------------
        // Load all sub mappings that are referenced by a rule.
        // ---------------------------------------------------------------
        loadAllSubmappings(result);
		    
		return result;
	}
	
    /**
     * Repeats until a pass prepares nothing. Each pass first loads the rules prepared in the
     * previous pass, then rescans all of the model's rules for a non-empty submapping reference
     * that is not yet finished. The first pass has nothing prepared and only collects. Rescanning
     * after every load also picks up rules that appear in the list only after a load.
     * finishedRules keeps a rule from being loaded twice, which depends on DataMappingRule
     * equality and hashing.
     */
    private void loadAllSubmappings(DataMappingModel model) throws ProviderException, IOException
    {
        Set<DataMappingRule> finishedRules = new HashSet<DataMappingRule>();
        Set<DataMappingRule> preparedRules = new HashSet<DataMappingRule>();
        
        
        do
        {
            // Move prepared rules to finished rules and load their 
            // referenced models.
            
            for(Iterator<DataMappingRule> iterator = preparedRules.iterator(); iterator.hasNext(); )
            {
                DataMappingRule rule = iterator.next();
                loadSubmapping(rule);
                finishedRules.add(rule);
                // Removing through the iterator avoids a ConcurrentModificationException and
                // leaves the set empty, so the loop condition sees only rules found by this pass's
                // scan.
                iterator.remove();
            }
            
            // Find new rules that can be processed.
            
            for(DataMappingRule rule : model.getRules().rules())
            {
                String submappingRef = rule.getSubmappingRef();
                
                if (!StringUtilities.isEmpty(submappingRef) && !finishedRules.contains(rule))
                    preparedRules.add(rule);
            }
        }
        while(!preparedRules.isEmpty());
    }

	/**
	 * A null reference returns at once, while empty references are filtered out earlier by
	 * loadAllSubmappings. A reference already held by the rule's model is not fetched again;
	 * either way, the rule then inserts the rules of the model stored under that reference.
	 */
	void loadSubmapping(DataMappingRule rule) throws ProviderException, IOException
	{
		String submappingRef = rule.getSubmappingRef();
		if (submappingRef == null)
			return;
		
		DataMappingModel model = rule.getModel();
		
		boolean containsReferencedModel = model.containsReferencedModel(submappingRef);
		if (!containsReferencedModel)
		{
			DocumentName documentSubmapingRef = DocumentName.fromPath(submappingRef);
			// The document is requested as a DATA_MAPPING resource, with null as the first
			// argument.
			IResource resource = mResourceProvider.loadResource(null, documentSubmapingRef, ResourceType.DATA_MAPPING);
			Source source = resource.getSource();
			// The referenced document goes through the full load, including its own submappings,
			// before it is registered under submappingRef.
			DataMappingModel referencedModel = load(source);
			model.addReferencedModel(submappingRef, referencedModel);
		}
		
		rule.insertReferencedModelRules(submappingRef);
	}
	
	private DataMappingModel load(Source source) throws IOException, ProviderException
	{
		// Use the DOM document directly if the source already holds one.
		Document doc = null;
		if (source instanceof DOMSource)
		{
			Node node = ((DOMSource)source).getNode();
			if (node != null && node instanceof Document)
				doc = (Document)node;
		}
            
		if (doc == null)
		{
	        try
	        {
	            // Any other source is parsed here. A SAX parse error is rethrown wrapped in
	            // ProviderException because this method declares only IOException and
	            // ProviderException.
	            doc = DOMUtils.loadDocument(source);
	        }
	        catch (SAXException e)
	        {
	            ProviderException exception = new ProviderException(e);
	            throw exception;
	        }
		}
        
        DataMappingModel mappingModel = load(doc);
        return mappingModel;
    }

    public static boolean isAlwaysAddRootElement(Document doc)
    {
        // The XPath is relative to the document node.
        Boolean alwaysAddRootElement = DOMUtils.evaluateXPathAsBoolean(XPATH_ALWAYS_ADD_ROOT_JSON_ELEMENT, doc);
        // Boolean.TRUE.equals turns a null result into false instead of throwing.
        return Boolean.TRUE.equals(alwaysAddRootElement);
    }
}
