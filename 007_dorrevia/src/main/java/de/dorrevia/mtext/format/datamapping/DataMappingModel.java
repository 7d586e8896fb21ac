package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.DataMappingRule.SortCollection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A loaded mapping: data model reference, rules, parameters, namespace prefixes and the models of
 * referenced submappings, keyed by reference name.
 */
public class DataMappingModel {
	private DataMappingLoader				mLoader;

	private String							mDataModelFilename;			// the document name of the data model
	private String							mDataModelPath;				// the internal document path of the data model
	private String							mSourceRootXPath;
	private Map<String, DataMappingParameter>	mParamMap;
	private DataMappingRules				mRules;
	private final Map<String, String>		mNamespaces;
	private Map<String, DataMappingModel>	mReferencedModelMap;		// models of submappings

	private boolean							mAlwaysAddJsonRootElement;

	public DataMappingModel(DataMappingLoader loader) {
		mLoader = loader;
		mParamMap = new HashMap<String, DataMappingParameter>();
		mRules = new DataMappingRules(this);
		mNamespaces = new HashMap<String, String>();
		mReferencedModelMap = new HashMap<String, DataMappingModel>();
		mAlwaysAddJsonRootElement = true;	// by default the root element is added
	}

	public String getDataModelFilename() {
		return mDataModelFilename;
	}

	public DataMappingRules getRules() {
		return mRules;
	}

	public void setDataModelFilename(String dataModelFilename) {
		// The data model path is tied to the filename. A different filename clears it, while
		// setting the same filename keeps it.
		if (mDataModelFilename == null || !mDataModelFilename.equals(dataModelFilename)) {
			mDataModelFilename = dataModelFilename;
			mDataModelPath = null;
		}
	}

	public List<String> getParamNames() {
		// A copy in HashMap order, so the order is unspecified.
		return new ArrayList<String>(mParamMap.keySet());
	}

	public boolean containsParam(String name) {
		return mParamMap.containsKey(name);
	}

	public DataMappingParameter getParam(String name) {
		return mParamMap.get(name);
	}

	public boolean addParam(DataMappingParameter param) {
		String name = param.getName();
		// The first parameter registered under a name is kept. Later ones are rejected.
		if (containsParam(name)) {
			return false;
		}

		mParamMap.put(name, param);

		return true;
	}

	public boolean removeParam(String name) {
		if (!containsParam(name)) {
			return false;
		}

		DataMappingParameter param = getParam(name);
		// Parameters owned by a submapping cannot be removed here. _removeParam bypasses this
		// rule.
		if (param.isReferencedRule()) {
			return false;
		}

		DataMappingParameter parameter = mParamMap.remove(name);
		return parameter != null;
	}

	// internal unconditional removing of a parameter!
	boolean _removeParam(String name) {
		DataMappingParameter parameter = mParamMap.remove(name);
		return parameter != null;
	}

	public Map<String, String> getNamespaces() {
		return mNamespaces;
	}

	public String getDataModelPath() {
		return mDataModelPath;
	}

	public void setDataModelPath(String dataModelPath) {
		mDataModelPath = dataModelPath;
	}

	public String getSourceRootXPath() {
		return mSourceRootXPath;
	}

	public boolean setSourceRootXPath(String sourceRootXPath) {
		// Null is ignored. It returns true only when the value actually changes.
		if (sourceRootXPath != null && !sourceRootXPath.equals(mSourceRootXPath)) {
			mSourceRootXPath = sourceRootXPath;
			return true;
		}

		return false;
	}

	void addReferencedModel(String name, DataMappingModel referencedModel) {
		mReferencedModelMap.put(name, referencedModel);
	}

	boolean containsReferencedModel(String name) {
		return mReferencedModelMap.containsKey(name);
	}

	public DataMappingModel getReferencedModel(String name) {
		return mReferencedModelMap.get(name);
	}

	/**
	 * All referenced model rules are inserted into this data mapping model.
	 * 
	 * @param parentRule The mapping rule being in the parent model and which contains a link to
	 *            the submapping model.
	 * @param name The name where this model is found in the referenced model map of this model.
	 */
	public void importReferencedModelRules(DataMappingRule parentRule, String name) {
		DataMappingModel referencedModel = getReferencedModel(name);
		DataMappingRules rules = referencedModel.getRules();
		DataMappingRule[] currentRules = rules.toArray();
		for (DataMappingRule refRule : currentRules) {
			String parentPath = parentRule.getNodePath();
			String refNodePath = refRule.getNodePath();
			// The submodel's root rule is skipped because the parent rule already sits at that
			// position.
			if (isRootDataModelNodePath(refNodePath)) {
				// don't insert the root-rule with the path NO SUBNODE
			} else {
				String nodePath = mergeNodePath(parentPath, refNodePath);
				String xpath = refRule.getXPath();
				// For example, "/a/b" becomes "a/b".
				if (xpath.startsWith("/")) {
					// the xpath of a rule always starts relatively to its parent-node and not absolutely from the root-node
					xpath = xpath.substring(1);
				}
				boolean copySubtree = refRule.isCopySubtree();
				boolean preserveSpaces = refRule.isPreserveSpaces();
				String submappingRef = refRule.getSubmappingRef();
				SortCollection sortCollection = refRule.getSortCollection();
				getRules().putRule(nodePath, xpath, copySubtree, preserveSpaces, submappingRef, sortCollection, name, parentRule, refRule);
			}
		}

		List<String> paramNames = referencedModel.getParamNames();
		for (String paramName : paramNames) {
			// A parameter already present here keeps its existing owner.
			if (containsParam(paramName)) {
				continue;
			}
			DataMappingParameter param = referencedModel.getParam(paramName);
			DataMappingParameter newParam;
			if (param.isReferencedRule()) {
				// A parameter that a deeper submapping already owns keeps that owner instead of
				// being reassigned to this reference.
				newParam = new DataMappingParameter(paramName, param.getMappingOwner());
			} else {
				// parameters of the referenced model itself are owned by that submapping
				newParam = new DataMappingParameter(paramName, name);
			}
			addParam(newParam);
		}
	}

	/**
	 * It creates the new node-path of a referenced rule if it should be inserted in this rule-collection.
	 * >NO SUBNODE< becomes '[parentNodePath]'; >SUBNODE< becomes '[parentNodePath]/SUBNODE';
	 * >SUBNODE/ITEM< becomes '[parentNodePath]/SUBNODE/ITEM';
	 */
	private String mergeNodePath(String parentPath, String refPath) {
		String concatPath = refPath;
		// remove the absolute root path and make it relative again...
		if (concatPath.startsWith("/")) {
			concatPath = concatPath.substring(1);
		}

		// in case of an absolute path we only use the path excluding the root node
		int indexOf = concatPath.indexOf('/');
		if (indexOf > 0) {
			concatPath = concatPath.substring(indexOf);
		} else {
			concatPath = "";
		}
		String result = parentPath + concatPath;
		return result;
	}

	void loadSubmapping(DataMappingRule rule) throws ProviderException, IOException {
		// Lets rules trigger submapping loading through their model without holding the loader.
		mLoader.loadSubmapping(rule);
	}

	private boolean isRootDataModelNodePath(String dataModelNodePath) {
		// "/Root" is a root path. "/Root/A" and "Root" are not.
		return dataModelNodePath.startsWith("/") && !dataModelNodePath.substring(1).contains("/");
	}

	public boolean isAlwaysAddJsonRootElement() {
		return mAlwaysAddJsonRootElement;
	}

	public void setAlwaysAddJsonRootElement(boolean alwaysAddJsonRootElement) {
		mAlwaysAddJsonRootElement = alwaysAddJsonRootElement;
	}

	public String getNamespaceURI(String namespacePrefix) {
		return getNamespaces().get(namespacePrefix);
	}

}
