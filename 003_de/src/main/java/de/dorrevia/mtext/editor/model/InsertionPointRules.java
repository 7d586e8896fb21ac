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

/**
 * <p>Regeln für Einfügepunkte, also ob an einer bestimmten Einfüge-Stelle
 * das Einfügen von Text bzw. Vorlagen möglich ist.</p>
 * 
 * <p>Eigenschaften sind:</p>
 * <ul>
 * <li>Liste von Vorlagen, die eingefügt werden dürfen</li>
 * <li>Filter, welche Vorlagen eingefügt werden dürfen</li>
 * <li>Flags, ob Textinhalt, ob Modelle überhaupt erlaubt sind</li>
 * </ul>
 */
public class InsertionPointRules
	{
	//--------------------------------------------------------------------------
	// Enumerations
	//--------------------------------------------------------------------------
	/**
	 * <p>Regelt, ob bei der Auswahl von Vorlagen die Suchfunktion angezeigt werden soll.</p>
	 */
	public enum ShowModelSearchTree
		{
		/**
		 * <p>Der Standard.</p>
		 */
		DEFAULT,
		/**
		 * <p>Die Suchfunktion wird angezeigt, egal wie viele Vorlagen vorhanden sind.</p> 
		 */
		TRUE,
		/**
		 * <p>Die Suchfunktion wird nicht angezeigt.</p>
		 */
		FALSE;
		};

	/**
	 * <p>Speichert alle Daten zu den Regeln für einfügbare Elemente.</p>
	 */
	public static class InsertionPointRulesData
		{
		private String mDescription;
		private InternationalLabel mIntlDescription;
		private Locale mLocale;
		private boolean mTextInsertionAllowed;
		private boolean mModelInsertionAllowed;
		private InsertionPointRules.ShowModelSearchTree mShowModelSearchTree = 
				ShowModelSearchTree.DEFAULT;
		/**
		 * Entries are stored normalized, so every lookup must normalize its argument first.
		 */
		private final HashSet<String> mModelList = new HashSet<String>();
		private ListFilter mFilter;
		/**
		 * Stays true until setFilter recomputes it.
		 */
		private boolean mCacheable = true;
		
		/**
		 * The live set is returned, and callers may change it.
		 */
		private Set<String> mUsedProviders = new HashSet<>();
		
		public Set<String> getUsedProviders()
			{
			return mUsedProviders;
			}

		void addModel(String name)
			{
			mModelList.add(normalize(name));
			}
		
		String getDescription()
			{
			return mDescription;
			}

		void setDescription(String description)
			{
			// A text starting with "%" is an international label. Its default value is used until
			// localize resolves it. The description must not be null.
			if (description.startsWith("%"))
				{
				mIntlDescription = new InternationalLabel(description);
				/* Erst mal den Standard Wert */
				mDescription = mIntlDescription.getDefaultValue();
				}
			else
				{
				mIntlDescription = null;
				mDescription = description;
				}
			}
		
		void localize(DocumentName insertionPointName, IResourceProvider provider,
				Locale locale)
			{
			// Plain descriptions are never localized. The last locale is remembered, so repeated
			// calls with the same locale do nothing.
			if (mIntlDescription == null)
				return;
			if (mLocale != null && mLocale.equals(locale))
				return;
			
			mLocale = locale;
			mDescription = getLocalizedValue(mIntlDescription, insertionPointName, provider, locale);
			}

		private String getLocalizedValue(InternationalLabel label, DocumentName insertionPointName,
				IResourceProvider provider, Locale locale)
			{
			if (label.getResourceKey() != null)
				{
				LocalizedStringResolver stringResolver = LocalizedStringResolver.readResourceBundle(
					provider, insertionPointName.getFullName(), locale);
				String resolved = stringResolver.resolve(mIntlDescription);
				if (resolved != null)
					{
					return resolved;
					}
				}
			// Falls back to the default when the label has no resource key or the bundle does not
			// resolve it.
			return label.getDefaultValue();
			}

		/**
		 * <p>Gibt zurück, ob an dieser Stelle Text ein-/umgefügt werden darf.</p>
		 * 
		 * @return true bei erlaubt, false bei nicht erlaubt
		 */
		public boolean isTextInsertionAllowed()
			{
			return mTextInsertionAllowed;
			}
		
		/**
		 * <p>Gibt an, ob das Einfügen von Text erlaubt ist.</p>
		 */
		void setTextInsertionAllowed(boolean textInsertionAllowed)
			{
			this.mTextInsertionAllowed = textInsertionAllowed;
			}
		
		/**
		 * <p>Gibt zurück, ob das Einfügen von Modellen erlaubt ist.</p>
		 * 
		 * @return true wenn erlaubt, false wenn nicht erlaubt.
		 */
		public boolean isModelInsertionAllowed()
			{
			return mModelInsertionAllowed;
			}
		
		/**
		 * <p>Gibt an, ob das Einfügen von Modellen erlaubt ist.</p>
		 */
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
		
		/**
		 * <p>Gibt den in der Insertion Point Rules Datei definierten Filter zurück.</p>
		 * 
		 * @return der Filter bzw. <code>null</code> wenn keiner angegeben.
		 */
		ListFilter getFilter()
			{
			return mFilter;
			}

		/**
		 * <p>Setzt den Filter und bestimmt dabei neu, ob das Objekt cachable ist.</p>
		 */
		void setFilter(ListFilter filter)
			{
			this.mFilter = filter;
			this.mCacheable = checkCacheable(filter);
			}
		
		/**
		 * <p>Gibt an, ob dieses Objekt cachable ist. Das gilt nur, wenn im Filter
		 * keine globalen Variablen und Zustandsparameter verwendet werden.</p>
		 * 
		 * @return <code>true</code> bei cachable, <code>false</code> bei nicht cachable.
		 */
		public boolean isCacheable()
			{
			return mCacheable;
			}

		/**
		 * A simple property filter whose value has '*' or '$' at any index makes the rules
		 * non-cacheable. Virtual tree filters are judged by their custom filter. Any
		 * other filter type counts as cacheable.
		 */
		private boolean checkCacheable(ListFilter filter)
			{
			if (filter instanceof CombinedListFilter)
				{
				CombinedListFilter cf = (CombinedListFilter)filter;
				for (int i = 0; i < cf.size(); i++)
					{
					ListFilter dynFilter = cf.get(i);
					if (dynFilter instanceof PropertySimpleListFilter)
						{
						PropertySimpleListFilter pf = (PropertySimpleListFilter)dynFilter;
						String value = pf.getValue();
						if (value.indexOf('*') >= 0 || value.indexOf('$') >= 0)
							return false;
						}
					else if (!checkCacheable(dynFilter))
						return false;
					}
				return true;
				}
			if (filter instanceof VirtualTreeListFilter)
				{
				VirtualTreeListFilter vf = (VirtualTreeListFilter)filter;
				return checkCacheable(vf.getCustomFilter());
				}
			
			return true;
			}
			
		@Override
		public String toString()
			{
			return "Insertion Point: " + mDescription + "\r\n"
					+ "Insert text " + mTextInsertionAllowed + "\r\n"
					+ "Insert models " + mModelInsertionAllowed;
			}
		}
	
	//--------------------------------------------------------------------------
	// Member Fields
	//--------------------------------------------------------------------------
	private final DocumentName mName;
	private final InsertionPointRulesData mData;
	private final ResourceType mResourceType;
	/**
	 * Null means the filter results have not been loaded. loadFilter fills the set once, and
	 * reloadFilterList resets it so the next loadFilter queries again.
	 */
	private HashSet<String> mFilterList;
	
	//--------------------------------------------------------------------------
	// Construction
	//--------------------------------------------------------------------------
	public InsertionPointRules(DocumentName name,
			InsertionPointRulesData data)
		{
		this(name, data, ResourceType.MODEL);
		}

	public InsertionPointRules(DocumentName name,
			InsertionPointRulesData data, ResourceType resourceType)
		{
		mName = name;
		mData = data;
		mResourceType = resourceType;
		}

	//--------------------------------------------------------------------------
	// Methods
	//--------------------------------------------------------------------------
	public String getDescription()
		{
		return mData.getDescription();
		}
	
	/**
	 * <p>Lädt die sprachabhängige Beschreibung.</p>
	 */
	public void localize(IResourceProvider resourceProvider,
			Locale locale)
		{
		mData.localize(mName, resourceProvider, locale);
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
		// True when there is at least one explicit model or any filter.
		return !(mData.mModelList.size() <= 0 && mData.mFilter == null);
		}
	
	void reloadFilterList()
		{
		this.mFilterList = null;
		}
	
	public InsertionPointRulesData getData()
		{
		return mData;
		}
	
	public boolean contains(String name, String shortName, String fullPath)
		{
		// Checks the explicit list by name, then by short name, and only then the query results by
		// full path. Before loadFilter has run, only the explicit list counts.
		name = normalize(name);
		if (mData.mModelList.contains(name))
			return true;
		
		if (mData.mModelList.contains(normalize(shortName)))
			return true;
		
		if (mFilterList != null)
			{
			return mFilterList.contains(normalize(fullPath));
			}
		
		return false;
		}
	
	ListFilter getFilter()
		{
		return mData.getFilter();
		}
	
	private static String normalize(String name)
		{
		// Examples: "/a/b.mtxm" becomes "a\b", "//x/y" becomes "\library\x\y", and
		// "\library\z.mtxm" becomes "\library\z".
		name = name.replace('/', '\\');
		if (name.startsWith("\\"))
			{
			if (name.startsWith("\\\\"))
				name = "\\library\\" + name.substring(2);
			else if (!name.startsWith("\\library"))
				name = name.substring(1);
			}
		if (name.endsWith(".mtxm"))
			name = name.substring(0, name.length() - ".mtxm".length());
		return name;
		}

	private ListFilter appendFilter(ListFilter filter, ListFilter filter2)
		{
		if (filter instanceof AndListFilter)
			return ((AndListFilter)filter).cloneAndAdd(filter2);
		else
			return new AndListFilter(new ListFilter[] { filter, filter2 });
		}

	public void loadFilter(FolderName libraryName, IResourceProvider provider,
			String[] userRoles, Locale locale, IInsertionPointValueResolver valueResolver)
				throws ProviderException
		{
		if (mFilterList != null)
			return;
		
		// The set is created before the query. A missing or empty filter therefore counts as
		// loaded and matches nothing. If executeQuery throws, the empty set stays, and loading is
		// not retried until reloadFilterList.
		mFilterList = new HashSet<String>();
		ListFilter filter = mData.getFilter();
		if (filter == null || filter.isEmpty())
			return;
		
		// This runs on the rules' own filter, before the roles filter is appended.
		valueResolver.replaceParameters(filter);
		
		// Rollen Zugriffsfilter an bestehenden Filter anhängen
		UserRolesListFilter rolesFilter = new UserRolesListFilter(
				UserRolesFilterType.MODEL, userRoles);
		filter = appendFilter(filter, rolesFilter);
		
		List<ResourceInfo> list = provider.executeQuery(libraryName, locale,
				mResourceType, filter);
		for (int i = 0; i < list.size(); ++i)
			{
			ResourceInfo resourceInfo = list.get(i);
			// Stored normalized so that contains(…, fullPath) can match it.
			mFilterList.add(normalize(resourceInfo.getFullName().getFullName()));
			}
		}

	/**
	 * <p>Gibt an, ob dieses Objekt überhaut dauerhaft gecached werden kann. 
	 * Das kann es nur, wenn keine globalen Variablen und Zustandsparameter 
	 * darin enthalten sind.</p>
	 * 
	 * @return <code>true</code> bei cachable, <code>false</code> bei nicht cachable.
	 */
	public boolean isCacheable()
		{
		return mData.isCacheable();
		}
	
	@Override
	public String toString()
		{
		return mData.toString();
		}

	public Set<String> getModelList()
		{
		// Returns the live set, not a copy.
		return mData.mModelList;
		}
	}
