/*
 * Describes one mapping rule: a node path in the target model bound to an XPath in the source,
 * with flags for copying a subtree and preserving spaces, an optional submapping reference, and an
 * ordered list of sort keys. The nested Sort and SortCollection types hold those sort keys, and
 * the enums translate between XML attribute text and values and supply localized labels through
 * Messages. A rule whose mapping owner is non-empty counts as a referenced rule, and its setters
 * throw UnsupportedOperationException. changeSubmappingRef edits the owning model's rule set and
 * then asks the model to load the new submapping, so the rule and its model have to stay in step.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.util.StringUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DataMappingRule
{
	private final DataMappingModel mModel;

	private String mNodePath;
	private String mXPath;
	private boolean mCopySubtree;
	private boolean mPreserveSpaces;
	private String mSubmappingRef;
	/**
	 * A non-empty owner is what isReferencedRule tests, and it makes the xpath, flag and
	 * submapping setters throw.
	 */
	private String mMappingOwner;
	private DataMappingRule mSubmappingRefParentRule;
	private DataMappingRule mSubmappingRefRule;
	private SortCollection mSortCollection;

	public static class Sort
	{
		private String mSelect;
		private boolean mOrderAscending;
		private DataType mDataType;
		private CaseOrder mCaseOrder;

		/**
		 * Copies all four fields into a new Sort so the copy can be edited on its own; the
		 * argument order matches the (select, ascending, caseOrder, dataType) signature.
		 */
		public Sort(Sort s)
		{
			this(s.mSelect, s.mOrderAscending, s.mCaseOrder, s.mDataType);
		}

		public Sort()
		{
			// Defaults are an empty select, ascending order, upper-first case order and text
			// comparison.
			this("", true, CaseOrder.UPPER_FIRST, DataType.TEXT);
		}

		public Sort(String select, boolean orderAscending,
				CaseOrder caseOrder, DataType dataType)
		{
			mSelect = select;
			mOrderAscending = orderAscending;
			mDataType = dataType;
			mCaseOrder = caseOrder;
		}

		public String getSelect()
		{
			return mSelect;
		}

		public void setSelect(String select)
		{
			mSelect = select;
		}

		public boolean isOrderAscending()
		{
			return mOrderAscending;
		}

		public SortOrder getOrder()
		{
			return mOrderAscending ? SortOrder.ASCENDING : SortOrder.DESCENDING;
		}

		public void setOrderAscending(boolean orderAscending)
		{
			mOrderAscending = orderAscending;
		}

		public String toString()
		{
			// Renders the select followed by the localized order name in parentheses, which
			// SortCollection.toString joins for display.
			return mSelect + " (" + getOrder().getLocalizedName() + ")";
		}

		public DataType getDataType()
		{
			return mDataType;
		}

		public void setCaseOrder(CaseOrder caseOrder)
		{
			mCaseOrder = caseOrder;
		}

		public CaseOrder getCaseOrder()
		{
			return mCaseOrder;
		}

		public void setDataType(DataType dataType)
		{
			mDataType = dataType;
		}
	}

	public enum SortOrder
	{
		ASCENDING, DESCENDING;

		public String getLocalizedName()
		{
			String str = toString();
			return Messages.getString("DataMappingRule.SortOrder." + str);
		}

	}

	public enum DataType
	{
		TEXT("text"), NUMBER("number");

		private String mXmlText;

		DataType(String xmlText)
		{
			mXmlText = xmlText;
		}

		public String getXmlText()
		{
			return mXmlText;
		}

		/**
		 * Matches the exact, case-sensitive XML text, so "number" gives NUMBER while "Number", an
		 * unknown value or null gives defaultValue.
		 */
		public static DataType valueOfXmlText(String xmlText,
				DataType defaultValue)
		{
			if (xmlText == null)
			{
				return defaultValue;
			}
			for (DataType value : DataType.values())
			{
				if (xmlText.equals(value.getXmlText()))
				{
					return value;
				}
			}
			return defaultValue;
		}

		public String getLocalizedName()
		{
			String str = toString();
			return Messages.getString("DataMappingRule.SortDataType." + str);
		}
	}

	public enum CaseOrder
	{
		DEFAULT(""), UPPER_FIRST("upper-first"), LOWER_FIRST("lower-first");

		private String mXmlText;

		CaseOrder(String xmlText)
		{
			mXmlText = xmlText;
		}

		public String getXmlText()
		{
			return mXmlText;
		}

		/**
		 * Works like DataType.valueOfXmlText: an exact match on the XML text, otherwise
		 * defaultValue, including for null.
		 */
		public static CaseOrder valueOfXmlText(String xmlText,
				CaseOrder defaultValue)
		{
			if (xmlText == null)
			{
				return defaultValue;
			}
			for (CaseOrder value : CaseOrder.values())
			{
				if (xmlText.equals(value.getXmlText()))
				{
					return value;
				}
			}
			return defaultValue;
		}

		public String getLocalizedName()
		{
			String str = toString();
			return Messages.getString("DataMappingRule.SortCaseOrder." + str);
		}
	}

	public static class SortCollection
	{
		private List<Sort> mSortList = new ArrayList<Sort>();

		/**
		 * Returns a new instance on each call, so callers never share one mutable empty
		 * collection.
		 */
		public static SortCollection emptySortCollection()
		{
			return new SortCollection();
		}

		public SortCollection()
		{
		}

		/**
		 * Makes a deep copy by duplicating each Sort, so edits to the copy leave the source
		 * unchanged; a null argument yields an empty collection.
		 */
		public SortCollection(SortCollection sortCollection)
		{
			if (sortCollection != null)
			{
				int size = sortCollection.mSortList.size();
				for (int i = 0; i < size; i++)
				{
					Sort sort = sortCollection.mSortList.get(i);
					mSortList.add(new Sort(sort));
				}
			}
		}

		public boolean isEmpty()
		{
			return mSortList.isEmpty();
		}

		public int size()
		{
			return mSortList.size();
		}

		public Sort get(int index)
		{
			return mSortList.get(index);
		}

		/**
		 * Sort does not override equals, so this finds the same instance, not an equal-looking
		 * one.
		 */
		public int indexOf(Sort sort)
		{
			return mSortList.indexOf(sort);
		}

		public boolean isFirst(Sort sort)
		{
			return indexOf(sort) == 0;
		}

		/**
		 * With an empty list indexOf gives -1 and size() - 1 is also -1, so this then returns true
		 * for any sort.
		 */
		public boolean isLast(Sort sort)
		{
			return indexOf(sort) == size() - 1;
		}

		/**
		 * Swaps with the previous entry; for example index 2 swaps with 1, while a sort that is
		 * absent (-1) or already first (0) leaves the order unchanged.
		 */
		public void movePrev(Sort sort)
		{
			int index = mSortList.indexOf(sort);
			if (index > 0)
			{
				Collections.swap(mSortList, index, index - 1);
			}
		}

		public void moveNext(Sort sort)
		{
			int index = mSortList.indexOf(sort);
			// Excluding -1 and the last index keeps index + 1 inside the list.
			if (index != -1 && index < mSortList.size() - 1)
			{
				Collections.swap(mSortList, index, index + 1);
			}
		}

		public void add(Sort sort)
		{
			if (sort != null)
			{
				mSortList.add(sort);
			}
		}

		public void remove(Sort sort)
		{
			if (sort != null)
			{
				mSortList.remove(sort);
			}
		}

		public void remove(int index)
		{
			mSortList.remove(index);
		}

		public Sort[] toArray()
		{
			return mSortList.toArray(new Sort[mSortList.size()]);
		}

		/**
		 * Joins the entries with "; ", giving "" for an empty list so no separator is left
		 * dangling.
		 */
		public String toString()
		{
			if (mSortList.isEmpty())
			{
				return "";
			}
			StringBuffer result = new StringBuffer();
			int size = mSortList.size();
			for (int i = 0; i < size; i++)
			{
				Sort sort = mSortList.get(i);
				if (i > 0)
				{
					result.append("; ");
				}
				result.append(sort.toString());
			}
			return result.toString();
		}
	}

	public DataMappingRule(DataMappingModel model, String nodePath,
			String xPath, boolean copySubtree, boolean preserveSpaces,
			String submappingRef, SortCollection sortCollection,
			String mappingOwner, DataMappingRule submappingRefParentRule,
			DataMappingRule submappingRefRule)
	{
		mModel = model;
		mNodePath = nodePath;
		mXPath = xPath;
		mCopySubtree = copySubtree;
		mPreserveSpaces = preserveSpaces;
		mSubmappingRef = submappingRef;
		// A null argument is replaced at construction, so getSortCollection returns a collection
		// unless setSortCollection later stores null.
		mSortCollection = sortCollection != null ? sortCollection
				: SortCollection.emptySortCollection();
		mMappingOwner = mappingOwner;
		mSubmappingRefParentRule = submappingRefParentRule;
		mSubmappingRefRule = submappingRefRule;
	}

	public DataMappingRule(DataMappingModel model, String nodePath,
			String xPath, boolean copySubtree, boolean preserveSpaces,
			String submappingRef, SortCollection sortCollection)
	{
		this(model, nodePath, xPath, copySubtree, preserveSpaces, submappingRef,
				sortCollection, null, null, null);
	}

	public String getXPath()
	{
		return mXPath;
	}

	public void setXPath(String path)
	{
		if (isReferencedRule())
		{
			throw new UnsupportedOperationException();
		}
		mXPath = path;
	}

	public String getNodePath()
	{
		return mNodePath;
	}

	/**
	 * Referenced rules are ones brought in from a submapping, as marked by a non-empty mapping
	 * owner.
	 */
	public boolean isReferencedRule()
	{
		boolean answer = !StringUtilities.isEmpty(mMappingOwner);
		return answer;
	}

	public String toString()
	{
		StringBuilder result = new StringBuilder();
		result.append("DataMappingRule(");
		result.append("node='");
		result.append(mNodePath);
		result.append("', xpath='");
		result.append(mXPath);
		result.append("'");
		result.append(", copySubtree=" + mCopySubtree);
		result.append(", preserveSpaces=" + mPreserveSpaces);
		result.append(", submappingRef=" + mSubmappingRef);
		result.append(", mappingOwner=" + mMappingOwner);
		result.append(", submappingRefParentRule=" + mSubmappingRefParentRule);
		result.append(")");
		return result.toString();
	}

	/**
	 * The stored flag is kept, but while a submapping reference is set it is reported as false;
	 * DataMappingRules copies rules through this getter, so the effective value is what gets
	 * carried over.
	 */
	public boolean isCopySubtree()
	{
		// note that it's not possible to set copy subtree and a submapping at the same time
		if (!StringUtilities.isEmpty(mSubmappingRef))
		{
			return false;
		}
		return mCopySubtree;
	}

	public void setCopySubtree(boolean b)
	{
		if (isReferencedRule())
		{
			throw new UnsupportedOperationException();
		}
		mCopySubtree = b;
	}

	public boolean isPreserveSpaces()
	{
		// note that it's not possible to set preservespaces and a submapping at the same time
		if (!StringUtilities.isEmpty(mSubmappingRef))
		{
			return false;
		}
		return mPreserveSpaces;
	}

	public void setPreserveSpaces(boolean b)
	{
		if (isReferencedRule())
		{
			throw new UnsupportedOperationException();
		}
		mPreserveSpaces = b;
	}

	public String getSubmappingRef()
	{
		return mSubmappingRef;
	}

	public void setSubmappingRef(String submappingRef)
	{
		if (isReferencedRule())
		{
			throw new UnsupportedOperationException();
		}
		mSubmappingRef = submappingRef;
	}

	public String getMappingOwner()
	{
		return mMappingOwner;
	}

	/**
	 * Only non-referenced rules with an absolute xpath get the source root prefixed; for example
	 * root "/doc" and xpath "/a/" become "/doc/a/", and then the trailing slash is dropped to give
	 * "/doc/a". A relative xpath such as "a/b" is left as is, and a lone "/" is kept because of
	 * the length check.
	 */
	public String getNormalizedXPath()
	{
		String xpath = getXPath();
		String answer = xpath;

		if (!isReferencedRule())
		{
			// if we have an absolute path add the root element name
			String root = mModel.getSourceRootXPath();
			if (!StringUtilities.isEmpty(root) && xpath != null && xpath.startsWith("/"))
			{
				answer = root + xpath;
			}
		}

		// remove tailing "/" if it's not the start one
		if (answer != null && answer.length() > 1
				&& answer.charAt(answer.length() - 1) == '/')
		{
			answer = answer.substring(0, answer.length() - 1);
		}

		return answer;
	}

	public void insertReferencedModelRules(String prefix)
	{
		mModel.importReferencedModelRules(this, prefix);
	}

	public DataMappingRule getSubmappingRefParentRule()
	{
		return mSubmappingRefParentRule;
	}

	public DataMappingModel getModel()
	{
		return mModel;
	}

	/**
	 * Clears the referenced rules that sit below this node, sets the new reference and then loads
	 * the submapping; the load has to come last so the model reads the new reference.
	 */
	public void changeSubmappingRef(String newSubmappingRef)
	{
		// remove all rules of submappings
		// add all rules of new submapping
		String nodePath = getNodePath();
		// The trailing slash limits the match to descendants, so "/a/b/" matches "/a/b/c" but not
		// the sibling "/a/bc".
		String nodePathRoot = nodePath + "/";
		DataMappingModel model = getModel();
		// rules() returns the map's live values view, so it.remove() deletes the entry from the
		// model's rule map itself.
		Iterator<DataMappingRule> it = model.getRules().rules().iterator();
		while (it.hasNext())
		{
			DataMappingRule rule = it.next();
			String ruleNodepath = rule.getNodePath();
			if (rule.isReferencedRule() && ruleNodepath.startsWith(nodePathRoot))
			{
				if (!rule.equals(this))
				{
					it.remove();
				}
			}
		}

		setSubmappingRef(newSubmappingRef);
		try
		{
			model.loadSubmapping(this);
		} catch (ProviderException e)
		{
			throw new RuntimeException(e);
		} catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public SortCollection getSortCollection()
	{
		return mSortCollection;
	}

	/**
	 * Stores the given collection as is, with no copy and no null replacement.
	 */
	public void setSortCollection(SortCollection sortCollection)
	{
		mSortCollection = sortCollection;
	}

	public DataMappingRule getSubmappingRefRule()
	{
		return mSubmappingRefRule;
	}
}
