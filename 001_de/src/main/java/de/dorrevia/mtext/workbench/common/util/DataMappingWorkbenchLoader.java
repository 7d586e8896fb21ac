/*
 * Reads and writes data mapping models for workspace files. Loading opens the file's content and
 * passes it, with the workbench resource provider, to the inherited loader. Saving builds a
 * "Mapping" DOM tree from the model, skipping referenced rules and parameters, and serializes it
 * to the caller's stream. Its children are DataModel, an optional SourceRoot, Rules, Params and
 * Namespaces.
 */
package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.DataMappingLoader;
import de.dorrevia.mtext.format.datamapping.DataMappingModel;
import de.dorrevia.mtext.format.datamapping.DataMappingParameter;
import de.dorrevia.mtext.format.datamapping.DataMappingRule;
import de.dorrevia.mtext.format.datamapping.DataMappingRules;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.eclipse.core.resources.IFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DataMappingWorkbenchLoader extends DataMappingLoader {

	/**
	 * The constructor is private, so the class is used only through its static methods.
	 */
	private DataMappingWorkbenchLoader(IResourceProvider provider) {
		super(provider);
	}

	/**
	 * Loads a DataMappingModel from the specified mapping file.
	 * @param mappingFile the data mapping file
	 * @return the loaded DataMappingModel
	 * @throws IOException if the mapping file could not be loaded
	 * @throws SAXException if the mapping file contains invalid XML content
	 * @throws ProviderException if loading a referenced resource failed
	 */
	public static DataMappingModel loadDataMappingModel(IFile mappingFile)
		throws IOException, SAXException, ProviderException
	{
		// Try-with-resources closes the content stream once the inherited loader has read it, even
		// when loading throws.
		try (InputStream mappingIn = WorkspaceResourceUtils.getContent(mappingFile)) {
			IResourceProvider provider = CommonPlugin.getWorkbenchResourceProvider();
			DataMappingModel model = DataMappingLoader.loadDataMappingModel(mappingIn, provider);
			return model;
		}
	}

	/**
	 * Saves the DataMappingModel to an output stream.
	 * @param mappingModel the DataMappingModel to save
	 * @param out the output stream
	 * @return true after the model has been written
	 */
	public static boolean saveDataMappingModel(DataMappingModel mappingModel, OutputStream out) {
		Document mappingDoc = DOMUtils.createNewDocument();
		Element mappingEl = DOMUtils.createElement(mappingDoc, "Mapping");

		// alwaysAddRootElement
		boolean alwaysAddRootElement = mappingModel.isAlwaysAddJsonRootElement();
		// The attribute is always written, as "true" or "false".
		mappingEl.setAttribute("alwaysAddRootElement", Boolean.toString(alwaysAddRootElement));

		// DataModel
		String dataModelFilename = mappingModel.getDataModelFilename();
		// A null filename or root path becomes an empty string, so the DataModel element and its
		// root-path attribute are always present.
		if (dataModelFilename == null) {
			dataModelFilename = "";
		}
		Element dataModelEl = writeElement(mappingEl, "DataModel", dataModelFilename);
		String dataModelRootPath = mappingModel.getDataModelPath();
		if (dataModelRootPath == null) {
			dataModelRootPath = "";
		}
		dataModelEl.setAttribute("root-path", dataModelRootPath);

		// SourceRoot
		String sourceRootXPath = mappingModel.getSourceRootXPath();
		// SourceRoot is written only when the model has a non-empty source root XPath.
		if (!StringUtilities.isEmpty(sourceRootXPath)) {
			Element sourceRootEl = writeElement(mappingEl, "SourceRoot", null);
			sourceRootEl.setAttribute("xpath", sourceRootXPath);
		}

		// Rules
		Element rulesEl = DOMUtils.createElement(mappingEl, "Rules");
		DataMappingRules rules = mappingModel.getRules();
		DataMappingRule[] rulesList = rules.toArray();
		for (int i = 0; i < rulesList.length; i++) {
			DataMappingRule rule = rulesList[i];
			// Referenced rules are left out, so only the model's own rules are written, in array
			// order.
			if (rule.isReferencedRule()) {
				continue;
			}
			writeRule(rulesEl, rule);
		}

		// Params
		Element paramsEl = DOMUtils.createElement(mappingEl, "Params");
		// Only parameter names are written, each as the text of a Param element. Parameters
		// flagged as referenced are skipped.
		for (String curParamName : mappingModel.getParamNames()) {
			DataMappingParameter param = mappingModel.getParam(curParamName);
			if (param.isReferencedRule()) {
				continue;
			}
			Element paramEl = DOMUtils.createElement(paramsEl, "Param");
			paramEl.setTextContent(curParamName);
		}

		// Namespaces
		Element namespacesEl = DOMUtils.createElement(mappingEl, "Namespaces");
		Map<String, String> namespaces = mappingModel.getNamespaces();
		for (Map.Entry<String, String> entry: namespaces.entrySet()) {
			Element namespaceEl = DOMUtils.createElement(namespacesEl, "Namespace");
			namespaceEl.setAttribute("prefix", entry.getKey());
			namespaceEl.setTextContent(entry.getValue());
		}

		// Serialization failures are rethrown unchecked, so this method never returns false.
		try {
			DOMUtils.serializeDocument(mappingDoc, out, null);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		return true;
	}

	private static Element writeElement(Element parent, String elementName, String elementValue) {
		Element ruleEl = DOMUtils.createElement(parent, elementName, elementValue);
		return ruleEl;
	}

	/**
	 * Writes one Rule element. The name, xpath and copySubtree attributes are always set,
	 * preserveSpaces only when true, and submappingRef only when it has non-whitespace text. One
	 * Sort child is added per usable sort.
	 */
	private static void writeRule(Element rulesEl, DataMappingRule rule) {
		Element ruleEl = DOMUtils.createElement(rulesEl, "Rule");
		String rulePath = rule.getNodePath();
		String ruleXPath = rule.getXPath();
		String submappingRef = rule.getSubmappingRef();
		DataMappingRule.SortCollection sorts = rule.getSortCollection();
		ruleEl.setAttribute("name", rulePath);
		ruleEl.setAttribute("xpath", ruleXPath);
		ruleEl.setAttribute("copySubtree", rule.isCopySubtree() ? "true" : "false");
		boolean preserveSpaces = rule.isPreserveSpaces();
		if (preserveSpaces) {
			ruleEl.setAttribute("preserveSpaces", "true");
		}
		if (!StringUtilities.isEmptyWithIgnoreWhiteSpace(submappingRef)) {
			ruleEl.setAttribute("submappingRef", submappingRef);
		}
		// With no sort collection, or an empty one, the rule keeps its attributes only.
		if ((sorts == null) || (sorts.size() <= 0))
			return;

		int sortCount = sorts.size();
		for (int i = 0; i < sortCount; i++)
		{
			DataMappingRule.Sort sort = sorts.get(i);

			String sortSelect = sort.getSelect();
			// Sorts with a blank select are skipped. For example, three sorts where one select is
			// " " give two Sort elements.
			if (StringUtilities.isEmptyWithIgnoreWhiteSpace(sortSelect)) {
				continue;
			}

			Element sortEl = DOMUtils.createElement(ruleEl, "Sort");
			String sortOrderValue = sort.isOrderAscending() ? "ascending" : "descending";
			DataMappingRule.DataType dataType = sort.getDataType();
			DataMappingRule.CaseOrder caseOrder = sort.getCaseOrder();

			sortEl.setAttribute("select", sortSelect);
			sortEl.setAttribute("order", sortOrderValue);
			// data-type and case-order are omitted at their defaults TEXT and DEFAULT. A
			// descending text sort with default case order therefore gets only select and
			// order="descending".
			if (dataType != DataMappingRule.DataType.TEXT) {
				sortEl.setAttribute("data-type", dataType.getXmlText());
			}
			if (caseOrder != DataMappingRule.CaseOrder.DEFAULT) {
				sortEl.setAttribute("case-order", caseOrder.getXmlText());
			}
		}
	}

}
