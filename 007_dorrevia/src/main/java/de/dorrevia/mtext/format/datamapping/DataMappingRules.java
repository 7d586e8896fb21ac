/*
 * Keeps a model's rules keyed by node path, so each path holds at most one rule and every rule is
 * built against the same model. Putting a rule with an empty xpath deletes the rule for that path.
 * toArray gives a sorted snapshot, while rules() exposes the live values view that
 * DataMappingRule.changeSubmappingRef removes from. replaceNodePathDataModel renames the leading
 * path segment by removing each affected rule and inserting a rebuilt one under the new key.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.util.StringUtilities;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class DataMappingRules
{
	private DataMappingModel mModel;

	private Map<String, DataMappingRule> mRules;

	public DataMappingRules(DataMappingModel model)
	{
		mModel = model;
		mRules = new HashMap<String, DataMappingRule>();
	}

	/**
	 * An empty path returns null without a map lookup.
	 */
	public DataMappingRule findRule(String nodeFullPath)
	{
		if (StringUtilities.isEmpty(nodeFullPath))
			return null;
		DataMappingRule answer = mRules.get(nodeFullPath);
		return answer;
	}

	/**
	 * Replaces any existing rule for the path; an empty xpath removes the rule instead and returns
	 * null.
	 */
	public DataMappingRule putRule(String nodePath, String xPath,
			boolean copySubtree, boolean preserverSpaces, String submappingRef,
			DataMappingRule.SortCollection sortCollection)
	{
		if (StringUtilities.isEmpty(xPath))
		{
			removeRule(nodePath);
			return null;
		}
		DataMappingRule rule = new DataMappingRule(mModel, nodePath, xPath,
				copySubtree, preserverSpaces, submappingRef, sortCollection);
		mRules.put(nodePath, rule);
		return rule;
	}

	public DataMappingRule putRule(String nodePath, String xPath,
			boolean copySubtree, boolean preserverSpaces, String submappingRef,
			DataMappingRule.SortCollection sortCollection, String mappingOwner,
			DataMappingRule submappingRefParentRule,
			DataMappingRule submappingRefRule)
	{
		if (StringUtilities.isEmpty(xPath))
		{
			removeRule(nodePath);
			return null;
		}
		DataMappingRule rule = new DataMappingRule(mModel, nodePath, xPath,
				copySubtree, preserverSpaces, submappingRef, sortCollection,
				mappingOwner, submappingRefParentRule, submappingRefRule);
		mRules.put(nodePath, rule);
		return rule;
	}

	public void removeRule(String nodePath)
	{
		mRules.remove(nodePath);
	}

	public DataMappingRule[] toArray()
	{
		DataMappingRule[] answer = mRules.values().toArray(new DataMappingRule[0]);
		// Sorts case-insensitively by node path, so "/a" comes before "/B".
		Arrays.sort(answer, new Comparator<DataMappingRule>() {

			public int compare(DataMappingRule rule1, DataMappingRule rule2)
			{
				String nodePath1 = rule1.getNodePath();
				String nodePath2 = rule2.getNodePath();
				return nodePath1.compareToIgnoreCase(nodePath2);
			}
		});
		return answer;
	}

	public void clear()
	{
		mRules.clear();
	}

	public boolean isEmpty()
	{
		return mRules.isEmpty();
	}

	public Collection<DataMappingRule> rules()
	{
		return mRules.values();
	}

	DataMappingModel getModel()
	{
		return mModel;
	}

	/**
	 * Rebuilds the rule from its getters, so the new rule gets the effective copy-subtree and
	 * preserve-spaces values, which are false while a submapping is set.
	 */
	private void putRule(String nodePath, DataMappingRule rule)
	{
		putRule(nodePath, rule.getXPath(), rule.isCopySubtree(),
				rule.isPreserveSpaces(), rule.getSubmappingRef(),
				rule.getSortCollection(), rule.getMappingOwner(),
				rule.getSubmappingRefParentRule(), rule.getSubmappingRefRule());
	}

	/**
	 * With old "m" and new "n", "/m/x" becomes "/n/x" and "/m" becomes "/n", while "/mm/x" is
	 * untouched because the prefix must be "/m/". The loop walks the toArray snapshot, so removing
	 * and inserting map entries inside it is allowed.
	 */
	public void replaceNodePathDataModel(String oldPathDataModelName,
			String newPathDataModelName)
	{
		DataMappingRule[] dataMappingRules = toArray();
		int size = dataMappingRules.length;
		for (int i = 0; i < size; i++)
		{
			DataMappingRule rule = dataMappingRules[i];
			String nodePath = rule.getNodePath();
			String searchText = "/" + oldPathDataModelName;
			String startWith = searchText + "/";
			if (nodePath.startsWith(startWith))
			{
				String newNodePath = "/" + newPathDataModelName + "/"
						+ nodePath.substring(startWith.length());
				DataMappingRule removedRule = mRules.remove(nodePath);
				if (removedRule != null)
				{
					putRule(newNodePath, removedRule);
				}
			}
			else if (nodePath.equals(searchText))
			{
				String newNodePath = "/" + newPathDataModelName;
				DataMappingRule removedRule = mRules.remove(nodePath);
				if (removedRule != null)
				{
					putRule(newNodePath, removedRule);
				}
			}
		}
	}
}
