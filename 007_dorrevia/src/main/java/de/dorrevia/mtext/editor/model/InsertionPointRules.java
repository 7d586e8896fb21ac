/*
 * Holds the parsed rules of one insertion point: whether text and models may be inserted, a
 * description that may be localized, an explicit model list and an optional query filter.
 * InsertionPointRulesData carries the values read from the rules file and is held by reference,
 * while InsertionPointRules adds the rules' document name, the resource type to query and a lazily
 * built set of full names that the filter matched. contains checks normalized names against the
 * explicit list first and the filter results second, so filter matches only count after loadFilter
 * has run. reloadFilterList drops those results, and the next loadFilter queries again.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.i18n.LocalizedStringResolver;
import de.dorrevia.mtext.docstore.model.AndListFilter;
import de.dorrevia.mtext.docstore.model.CombinedListFilter;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.PropertySimpleListFilter;
import de.dorrevia.mtext.docstore.model.UserRolesFilterType;
import de.dorrevia.mtext.docstore.model.UserRolesListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class InsertionPointRules
{
	/**
	 * DEFAULT applies when the rules file gives no showModelSearchTree value; the handler maps the
	 * attribute by exact constant name.
	 */
	public static enum ShowModelSearchTree
	{
		DEFAULT, TRUE, FALSE
	};
	
	/**
	 * Class for storing dynamic infos of the insertion point.
	 */
	public static class InsertionPointRulesData
	{
		private InternationalLabel mIntlDescription;
		
		private Locale mLocale;
		
		private String mDescription;
		
		private boolean mTextInsertionAllowed;
		
		private boolean mModelInsertionAllowed;
		
		private ShowModelSearchTree mShowModelSearchTree = ShowModelSearchTree.DEFAULT;
		
		/**
		 * Entries are stored normalized, so every lookup in this set must normalize its key the
		 * same way.
		 */
		private final HashSet<String> mModelList = new HashSet<String>();
		
		private ListFilter mFilter;
		
		/**
		 * The rules handler adds every query atom value that starts with "$"; the live set is
		 * returned to callers.
		 */
		private Set<String> mUsedProviders = new HashSet<String>();
		
		/**
		 * Stays true until a filter is set; from then on it is whatever checkCacheable says about
		 * the latest filter.
		 */
		private boolean mCacheable = true;
		
		public Set<String> getUsedProviders()
		{
			return mUsedProviders;
		}
		
		void addModel(String modelName)
		{
			// Normalized on entry, so "/folder/a.mtxm" is stored as "folder\a".
			mModelList.add(normalize(modelName));
		}
		
		String getDescription()
		{
			return mDescription;
		}
		
		void setDescription(String description)
		{
			// The description must not be null. One starting with "%" becomes an international
			// label whose default value is shown until localize resolves a locale-specific text.
			if (description.startsWith("%"))
			{
				mIntlDescription = new InternationalLabel(description);
				mDescription = mIntlDescription.getDefaultValue();
			}
			else
			{
				mIntlDescription = null;
				mDescription = description;
			}
		}
		
		void localize(DocumentName insertionPointName, IResourceProvider provider, Locale locale)
		{
			// Only re-resolves when there is an international label and the locale differs from
			// the last one used, so repeated calls with the same locale do no lookup.
			if (mIntlDescription != null && (mLocale == null || !mLocale.equals(locale)))
			{
				mLocale = locale;
				mDescription = getLocalizedValue(
					mIntlDescription, insertionPointName, provider, locale);
			}
		}
		
		private String getLocalizedValue(InternationalLabel label,
			DocumentName insertionPointName, IResourceProvider provider, Locale locale)
		{
			// Without a resource key, or when the bundle read for the insertion point's full name
			// resolves to null, the label's default value is used.
			if (label.getResourceKey() != null)
			{
				LocalizedStringResolver resolver = LocalizedStringResolver.readResourceBundle(
					provider, insertionPointName.getFullName(), locale);
				final String value = resolver.resolve(mIntlDescription);
				if (value != null)
					return value;
			}
			
			return label.getDefaultValue();
		}
		
		public boolean isTextInsertionAllowed()
		{
			return mTextInsertionAllowed;
		}
		
		void setTextInsertionAllowed(boolean textInsertionAllowed)
		{
			this.mTextInsertionAllowed = textInsertionAllowed;
		}
		
		public boolean isModelInsertionAllowed()
		{
			return mModelInsertionAllowed;
		}
		
		void setModelInsertionAllowed(boolean modelInsertionAllowed)
		{
			this.mModelInsertionAllowed = modelInsertionAllowed;
		}
		
		ShowModelSearchTree getShowModelSearchTree()
		{
			return mShowModelSearchTree;
		}
		
		void setShowModelSearchTree(ShowModelSearchTree showModelSearchTree)
		{
			this.mShowModelSearchTree = showModelSearchTree;
		}
		
		ListFilter getFilter()
		{
			return mFilter;
		}
		
		void setFilter(ListFilter filter)
		{
			mFilter = filter;
			
			// Cacheability is recomputed on every set; the handler sets the root filter once while
			// it is empty and again when the query ends.
			mCacheable = checkCacheable(filter);
		}
		
		public boolean isCacheable()
		{
			return mCacheable;
		}
		
		/**
		 * Sub filters that are not simple property atoms are checked recursively, and any of them
		 * can make the rules non-cacheable. Virtual tree filters are judged by their custom
		 * filter; any other filter counts as cacheable.
		 */
		private boolean checkCacheable(ListFilter filter)
		{
			if (filter instanceof CombinedListFilter)
			{
				CombinedListFilter cf = (CombinedListFilter) filter;
				// Example: an AND of atoms name=a and name=b* is not cacheable, because the second
				// atom's value contains '*'.
				for (int i = 0; i < cf.size(); i++)
				{
					final ListFilter sub = cf.get(i);
					if (!(sub instanceof PropertySimpleListFilter))
					{
						if (!checkCacheable(sub))
							return false;
						continue;
					}
					final PropertySimpleListFilter pf = (PropertySimpleListFilter) sub;
					String value = pf.getValue();
					// A '*' or '$' anywhere in the value makes the rules not cacheable.
					if ((value.indexOf('*') >= 0 || value.indexOf('$') >= 0))
						return false;
				}
			}
			else if (filter instanceof VirtualTreeListFilter)
			{
				return checkCacheable(((VirtualTreeListFilter) filter).getCustomFilter());
			}
			return true;
		}
		
		@Override
		public String toString()
		{
			return "Insertion Point: " + mDescription + "\r\nInsert text " + mTextInsertionAllowed
				+ "\r\nInsert models " + mModelInsertionAllowed;
		}
	}
	
	/**
	 * Returns the live set of normalized names, not a copy.
	 */
	public Set<String> getModelList()
	{
		return mData.mModelList;
	}
	
	private final DocumentName mName;
	
	/**
	 * Rules built without a resource type query models.
	 */
	public InsertionPointRules(DocumentName name, InsertionPointRulesData data)
	{
		this(name, data, ResourceType.MODEL);
	}
	
	public InsertionPointRules(DocumentName name, InsertionPointRulesData data,
		ResourceType resourceType)
	{
		mName = name;
		mData = data;
		mResourceType = resourceType;
	}
	
	private final InsertionPointRulesData mData;
	
	public String getDescription()
	{
		return mData.getDescription();
	}
	
	public void localize(IResourceProvider provider, Locale locale)
	{
		mData.localize(mName, provider, locale);
	}
	
	public boolean isTextInsertionAllowed()
	{
		return mData.isTextInsertionAllowed();
	}
	
	public boolean isModelInsertionAllowed()
	{
		return mData.isModelInsertionAllowed();
	}
	
	public ShowModelSearchTree getShowModelSearchTree()
	{
		return mData.getShowModelSearchTree();
	}
	
	public boolean isModelFilteringSet()
	{
		// True even for a filter that is present but empty; loadFilter then runs no query and the
		// filter set stays empty.
		return mData.mModelList.size() > 0 || mData.mFilter != null;
	}
	
	/**
	 * Clears the cached filter list from the dynamic results.
	 */
	void reloadFilterList()
	{
		// The next loadFilter rebuilds the set with a fresh query.
		mFilterList = null;
	}
	
	public InsertionPointRulesData getData()
	{
		return mData;
	}
	
	private final ResourceType mResourceType;
	
	/**
	 * Null until loadFilter runs and again after reloadFilterList; while null, contains can match
	 * only the explicit model list.
	 */
	private HashSet<String> mFilterList;
	
	public boolean contains(String modelName, String projectRelativePath, String fullPath)
	{
		// The model name and the project-relative path are checked against the explicit list; only
		// the full path is checked against the filter results.
		modelName = normalize(modelName);
		if (mData.mModelList.contains(modelName))
			return true;
		if (mData.mModelList.contains(normalize(projectRelativePath)))
			return true;
		
		if (mFilterList != null)
			return mFilterList.contains(normalize(fullPath));
		else
			return false;
	}
	
	ListFilter getFilter()
	{
		return mData.getFilter();
	}
	
	/**
	 * Turns '/' into '\', replaces a leading "\\" with "\library\", drops a single leading '\'
	 * unless the name starts with "\library", and cuts a trailing ".mtxm". Example: "//x.mtxm"
	 * becomes "\\x.mtxm", then "\library\x.mtxm", then "\library\x".
	 */
	private static String normalize(String modelName)
	{
		modelName = modelName.replace('/', '\\');
		if (modelName.startsWith("\\"))
		{
			if (modelName.startsWith("\\\\"))
			{
				modelName = "\\library\\" + modelName.substring(2);
			}
			else if (!modelName.startsWith("\\library"))
			{
				modelName = modelName.substring(1);
			}
		}
		
		if (modelName.endsWith(".mtxm"))
		{
			return modelName.substring(0, modelName.length()
				- ".mtxm".length());
		}
		else
			return modelName;
	}
	
	public void loadFilter(FolderName project, IResourceProvider provider, String[] userRoles,
		Locale language, IInsertionPointValueResolver resolver) throws ProviderException
	{
		// The set is created before the query, so if executeQuery throws it stays empty and no new
		// query runs until reloadFilterList.
		if (mFilterList == null)
		{
			mFilterList = new HashSet<String>();
			
			ListFilter filter = mData.getFilter();
			if (filter != null && !filter.isEmpty())
			{
				// Parameters are resolved before the user roles restriction is ANDed on; the query
				// then runs against the project in the given language for mResourceType.
				resolver.replaceParameters(filter);
				
				UserRolesListFilter rolesFilter = new UserRolesListFilter(UserRolesFilterType.MODEL,
					userRoles);
				
				filter = appendFilter(filter, rolesFilter);
				
				List<ResourceInfo> list = provider
					.executeQuery(project, language, mResourceType, filter);
				
				for (int i = 0; i < list.size(); i++)
				{
					ResourceInfo resourceInfo = list.get(i);
					// Stored normalized so that contains' normalize(fullPath) lookup can match.
					mFilterList.add(normalize(resourceInfo.getFullName().getFullName()));
				}
			}
		}
	}
	
	/**
	 * Connects additional roles filter to the list filter using an AND type relation.
	 * 
	 * @param original The base list filter.
	 * @param additional The roles filter.
	 * @return The combined filter.
	 */
	private ListFilter appendFilter(ListFilter original, ListFilter additional)
	{
		// An existing AND gets the roles filter through cloneAndAdd instead of being nested one
		// level deeper; any other filter is wrapped in a new two-part AND.
		if (original instanceof AndListFilter)
		{
			return ((AndListFilter) original).cloneAndAdd(additional);
		}
		else
			return new AndListFilter(new ListFilter[] { original, additional });
	}
	
	public boolean isCacheable()
	{
		return mData.isCacheable();
	}
	
	@Override
	public String toString()
	{
		return mData.toString();
	}
}
