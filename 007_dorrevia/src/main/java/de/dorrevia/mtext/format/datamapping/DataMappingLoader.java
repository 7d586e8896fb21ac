/*
 * Builds a DataMappingModel from a mapping XML document. It reads the data model name and path,
 * the source root XPath and the alwaysAddRootElement flag through XPath, then turns each
 * Mapping/Rules/Rule element into a rule with a sort collection, and collects parameter names and
 * namespace prefixes. Stream and Source inputs are parsed into a DOM first and then pass through
 * load(Document). After the main document is read, loadAllSubmappings resolves every rule's
 * submappingRef. It fetches each referenced mapping through the resource provider, caches it in
 * the model under the reference string, and has the rule insert the referenced rules.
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

/**
 * An instance holds only the resource provider. Each static entry point creates a fresh loader,
 * and the model keeps a back-reference to it through new DataMappingModel(this), so the model can
 * load submappings later through the same provider.
 */
public class DataMappingLoader {

	public static final String								ELEMENT_DATA_MAPPING								= "Mapping";
	public static final String								ATTRIBUTE_ALWAYS_ADD_ROOT_JSON_ELEMENT				= "alwaysAddRootElement";
	/**
	 * Relative to the document node, so it resolves to the root Mapping element's attribute just
	 * as an absolute path would.
	 */
	public static final String								XPATH_ALWAYS_ADD_ROOT_JSON_ELEMENT					= "Mapping/@alwaysAddRootElement";

	public static final String								ELEMENT_DATA_MODEL									= "DataModel";
	public static final String								ATTRIBUTE_ROOT_PATH									= "root-path";

	/**
	 * Evaluated as a string, this yields the text content of the DataModel element, which is used
	 * as the data model filename.
	 */
	public static final String								XPATH_DATA_MODEL									= "/Mapping/DataModel";
	public static final String								XPATH_DATA_MODEL_PATH								= "Mapping/DataModel/@root-path";

	public static final String								ELEMENT_RULES										= "Rules";
	public static final String								ELEMENT_RULE										= "Rule";
	public static final String								ATTRIBUTE_RULE_NAME									= "name";
	public static final String								ATTRIBUTE_RULE_XPATH								= "xpath";
	public static final String								ATTRIBUTE_RULE_COPY_SUBTREE							= "copySubtree";
	public static final String								ATTRIBUTE_RULE_PRESERVE_SPACES						= "preserveSpaces";
	public static final String								ATTRIBUTE_RULE_SUBMAPPING_REF						= "submappingRef";
	public static final String								ATTRIBUTE_RULE_SORT_XPATH							= "sortXPath";
	public static final String								ATTRIBUTE_RULE_SORT_ORDER							= "sortOrder";

	public static final String								ELEMENT_SORT										= "Sort";
	public static final String								ATTRIBUTE_SORT_SELECT								= "select";
	public static final String								ATTRIBUTE_SORT_ORDER								= "order";
	public static final String								ATTRIBUTE_SORT_DATA_TYPE							= "data-type";
	public static final String								ATTRIBUTE_SORT_CASE_ORDER							= "case-order";

	/**
	 * Resolves to "Mapping/Rules/Rule".
	 */
	public static final String								XPATH_RULE_LIST										= MessageFormat.format("{0}/{1}/{2}", ELEMENT_DATA_MAPPING, ELEMENT_RULES, ELEMENT_RULE);

	public static final String								ELEMENT_SOURCE_ROOT									= "SourceRoot";
	public static final String								XPATH_SOURCE_ROOT_XPATH								= "/Mapping/SourceRoot/@xpath";

	public static final String								ELEMENT_PARAMS										= "Params";
	public static final String								ELEMENT_PARAM										= "Param";
	/**
	 * Selects text nodes, so each node value becomes one parameter name.
	 */
	public static final String								MAPPING_PARAMS_XPATH								= MessageFormat.format("/{0}/{1}/{2}/text()", ELEMENT_DATA_MAPPING, ELEMENT_PARAMS, ELEMENT_PARAM);

	public static final String								ELEMENT_NAMESPACES									= "Namespaces";
	public static final String								ELEMENT_NAMESPACE									= "Namespace";
	public static final String								ATTRIBUTE_NAMEPSACE_PREFIX							= "prefix";
	public static final String								MAPPING_NAMESPACES_XPATH							= MessageFormat.format("/{0}/{1}/{2}", ELEMENT_DATA_MAPPING, ELEMENT_NAMESPACES, ELEMENT_NAMESPACE);

	public static final String								VALUE_ASCENDING										= "ascending";
	public static final String								VALUE_DESCENDING									= "descending";

	// the resource provider used to load the referenced submappings
	private IResourceProvider								mResourceProvider;

	protected DataMappingLoader(IResourceProvider resourceProvider) {
		mResourceProvider = resourceProvider;
	}

	public static DataMappingModel loadDataMappingModel(Document doc, IResourceProvider resourceProvider) throws ProviderException, IOException {
		DataMappingLoader loader = new DataMappingLoader(resourceProvider);
		DataMappingModel result = loader.load(doc);
		return result;
	}

	/**
	 * The stream is owned by the loader from here on and is closed after parsing.
	 */
	public static DataMappingModel loadDataMappingModel(InputStream is, IResourceProvider resourceProvider) throws IOException, SAXException, ProviderException {
		DataMappingLoader loader = new DataMappingLoader(resourceProvider);
		DataMappingModel result = loader.load(is);
		return result;
	}

	private DataMappingModel load(InputStream is) throws IOException, SAXException, ProviderException {
		Document doc;
		try {
			doc = DOMUtils.loadDocument(is);
		} finally {
			// The stream is closed whether or not parsing succeeds. Close failures are ignored.
			try {
				is.close();
			} catch (IOException ex) {
			}
		}
		return load(doc);
	}

	public DataMappingModel load(Document doc) throws ProviderException, IOException {
		String dataModelFilename = DOMUtils.evaluateXPathAsString(XPATH_DATA_MODEL, doc);
		String dataModelPath = DOMUtils.evaluateXPathAsString(XPATH_DATA_MODEL_PATH, doc);
		String sourceRootXPath = DOMUtils.evaluateXPathAsString(XPATH_SOURCE_ROOT_XPATH, doc);

		boolean alwaysAddRootElement = isAlwaysAddRootElement(doc);

		Node[] ruleNodes = DOMUtils.evaluateXPathAsNodes(XPATH_RULE_LIST, doc);

		DataMappingModel result = new DataMappingModel(this);
		// The filename must be set before the path, because setting a different filename resets
		// the data model path to null.
		result.setDataModelFilename(dataModelFilename);
		result.setDataModelPath(dataModelPath);
		// setSourceRootXPath ignores null and unchanged values, so the model's previous value is
		// kept in those cases.
		result.setSourceRootXPath(sourceRootXPath);
		// Overrides the model's default of true; the value is false unless the XPath evaluates to
		// Boolean.TRUE.
		result.setAlwaysAddJsonRootElement(alwaysAddRootElement);

		int size = ruleNodes.length;
		for (int i = 0; i < size; i++) {
			Element ruleElement = (Element) ruleNodes[i];
			// DOM getAttribute returns an empty string for a missing attribute, so name, xpath and
			// submappingRef are never null here.
			String name = ruleElement.getAttribute(ATTRIBUTE_RULE_NAME);
			String xpath = ruleElement.getAttribute(ATTRIBUTE_RULE_XPATH);
			boolean copySubtree = DOMUtils.getAttributeBooleanValue(ruleElement, ATTRIBUTE_RULE_COPY_SUBTREE, false);
			boolean preserveSpaces = DOMUtils.getAttributeBooleanValue(ruleElement, ATTRIBUTE_RULE_PRESERVE_SPACES, false);
			String submappingRef = ruleElement.getAttribute(ATTRIBUTE_RULE_SUBMAPPING_REF);
			SortCollection sortCollection = null;

			// check if we have <Sort> elements forming the <SortCollection>
			List<Element> sortNodes = DOMUtils.getChildElements(ruleElement, ELEMENT_SORT);
			if (sortNodes != null && !sortNodes.isEmpty()) {
				sortCollection = new SortCollection();
				int sizej = sortNodes.size();
				for (int j = 0; j < sizej; j++) {
					Element sortElement = sortNodes.get(j);
					String sortSelect = sortElement.getAttribute(ATTRIBUTE_SORT_SELECT);
					// A Sort element with a blank select is dropped. If every Sort element is
					// blank, the collection is still non-null and empty, so the rule's sortXPath
					// attributes below are not used.
					if (StringUtilities.isEmptyWithIgnoreWhiteSpace(sortSelect)) {
						continue;
					}
					String sortOrderText = sortElement.getAttribute(ATTRIBUTE_SORT_ORDER);
					String sortDataTypeText = sortElement.getAttribute(ATTRIBUTE_SORT_DATA_TYPE);
					String sortCaseOrderText = sortElement.getAttribute(ATTRIBUTE_SORT_CASE_ORDER);
					// Any value other than "descending", ignoring case, sorts ascending. For
					// example, "DESCENDING" gives false, while "down" or a missing attribute gives
					// true.
					boolean sortOrderAscending = !VALUE_DESCENDING.equalsIgnoreCase(sortOrderText);
					// TEXT and CaseOrder.DEFAULT are passed as fallbacks for the attribute text.
					DataType sortDataType = DataType.valueOfXmlText(sortDataTypeText, DataType.TEXT);
					CaseOrder sortCaseOrder = CaseOrder.valueOfXmlText(sortCaseOrderText, CaseOrder.DEFAULT);
					Sort sort = new Sort(sortSelect, sortOrderAscending, sortCaseOrder, sortDataType);
					sortCollection.add(sort);
				}
			}

			// without <Sort> elements, fall back to the sort attributes of the rule element
			if (sortCollection == null) {
				String sortXPath = ruleElement.getAttribute(ATTRIBUTE_RULE_SORT_XPATH);
				String sortOrderText = ruleElement.getAttribute(ATTRIBUTE_RULE_SORT_ORDER);
				if (!StringUtilities.isEmptyWithIgnoreWhiteSpace(sortXPath)) {
					boolean sortOrderAscending = !VALUE_DESCENDING.equalsIgnoreCase(sortOrderText);
					sortCollection = SortCollection.emptySortCollection();
					// The attribute form carries no case order or data type, so both are passed as
					// null, unlike the element form, which passes defaults.
					Sort sort = new Sort(sortXPath, sortOrderAscending, null, null);
					sortCollection.add(sort);
				}
			}

			// initialize the empty sort collection if none could be loaded
			if (sortCollection == null) {
				// Every rule therefore receives a non-null sort collection.
				sortCollection = SortCollection.emptySortCollection();
			}

			result.getRules().putRule(name, xpath, copySubtree, preserveSpaces, submappingRef, sortCollection);
		}

		Node[] paramNodes = DOMUtils.evaluateXPathAsNodes(MAPPING_PARAMS_XPATH, doc);
		for (Node item : paramNodes) {
			String name = item.getNodeValue();
			// A null owner makes isReferencedRule false, marking the parameter as belonging to
			// this mapping. addParam ignores a name that is already present.
			DataMappingParameter parameter = new DataMappingParameter(name, null);
			result.addParam(parameter);
		}

		// load the namespaces
		Node[] namespaceNodes = DOMUtils.evaluateXPathAsNodes(MAPPING_NAMESPACES_XPATH, doc);
		for (Node item : namespaceNodes) {
			// A missing prefix attribute gives an empty-string key. A repeated prefix overwrites
			// the earlier URI in the map.
			String prefix = ((Element) item).getAttribute(ATTRIBUTE_NAMEPSACE_PREFIX);
			String namespace = item.getTextContent();
			result.getNamespaces().put(prefix, namespace);
		}

		// load all submappings
		loadAllSubmappings(result);

		return result;
	}

	/**
	 * Load all rules of all submappings and insert them as submapping-rules into the main mapping rules.
	 * 
	 * @throws ProviderException
	 * @throws IOException
	 * @param model
	 */
	private void loadAllSubmappings(DataMappingModel model) throws ProviderException, IOException {
		Set<DataMappingRule> finishedRules = new HashSet<DataMappingRule>();	// the rules of all submappings which already have been loaded
		Set<DataMappingRule> preparedRules = new HashSet<DataMappingRule>();	// the rules of all new submappings which has to be loaded

		// On the first pass preparedRules is empty, so only the scan below runs. Each later pass
		// loads the rules that the previous scan found.
		do {
			// load all prepared rules and remove them from the prepared rules
			for (Iterator<DataMappingRule> iterator = preparedRules.iterator(); iterator.hasNext();) {
				DataMappingRule rule = iterator.next();
				// An exception from loading aborts the whole resolution and propagates to the
				// caller of load.
				loadSubmapping(rule);
				finishedRules.add(rule);
				iterator.remove();
			}

			// find all rules with a submapping reference which are not in finishedRules yet
			// and add them to the preparedRules
			for (DataMappingRule rule : model.getRules().rules()) {
				String submappingRef = rule.getSubmappingRef();
				// Rules with a null or empty reference are skipped, and a rule already in
				// finishedRules is not loaded again. The loop ends once a scan adds nothing.
				if (!StringUtilities.isEmpty(submappingRef) && !finishedRules.contains(rule)) {
					preparedRules.add(rule);
				}
			}
		} while (!preparedRules.isEmpty());
	}

	/**
	 * Package-private because DataMappingModel.loadSubmapping delegates here as well.
	 */
	void loadSubmapping(DataMappingRule rule) throws ProviderException, IOException {
		String submappingRef = rule.getSubmappingRef();
		// Only null returns early. Empty references are filtered out by loadAllSubmappings
		// instead.
		if (submappingRef == null) {
			return;
		}

		DataMappingModel model = rule.getModel();

		// Referenced models are cached per reference string in the rule's model, so several rules
		// pointing at the same submapping cause only one fetch and parse.
		boolean containsReferencedModel = model.containsReferencedModel(submappingRef);
		if (!containsReferencedModel) {
			DocumentName documentSubmapingRef = DocumentName.fromPath(submappingRef);
			IResource resource = mResourceProvider.loadResource(null, documentSubmapingRef, ResourceType.DATA_MAPPING);
			Source source = resource.getSource();
			// The referenced document passes through load(Document), so its own submappings are
			// resolved before it is stored.
			DataMappingModel referencedModel = load(source);
			model.addReferencedModel(submappingRef, referencedModel);
		}

		// Runs for cached models too, so every referencing rule receives the referenced rules.
		rule.insertReferencedModelRules(submappingRef);
	}

	private DataMappingModel load(Source source) throws IOException, ProviderException {
		Document doc = null;

		// A DOMSource that already wraps a Document is reused without reparsing. A DOMSource
		// around any other node, or any other Source type, is parsed.
		if (source instanceof DOMSource) {
			Node node = ((DOMSource) source).getNode();
			if (node != null && node instanceof Document) {
				doc = (Document) node;
			}
		}

		if (doc == null) {
			try {
				doc = DOMUtils.loadDocument(source);
			} catch (SAXException ex) {
				// Wrapped so that parse errors surface as ProviderException, matching the
				// exceptions declared along the submapping path.
				throw new ProviderException(ex);
			}
		}

		DataMappingModel mappingModel = load(doc);

		return mappingModel;
	}

	public static boolean isAlwaysAddRootElement(Document doc) {
		Boolean alwaysAddRootElement = DOMUtils.evaluateXPathAsBoolean(XPATH_ALWAYS_ADD_ROOT_JSON_ELEMENT, doc);
		// Boolean.TRUE.equals treats a null result the same as false.
		return Boolean.TRUE.equals(alwaysAddRootElement);
	}
}
