/*
 * Holds the top-level "$" data provider of a document and manages its named sub providers.
 * Registering a LocalDataProvider under a name that is already taken bundles the entries into a
 * CompoundDataProvider, which keeps them sorted by document position. Any other provider replaces
 * the previous entry outright. getSubProvider with a position and parent then resolves such a
 * compound to the local provider that applies there. removeLocalProviders drops local entries in
 * bulk, and copyGlobalProviders hands a fresh root with the same user provider to copyGlobals.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.CommandList;
import de.dorrevia.mtext.editor.model.FieldPosition;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class RootDataProvider extends ComplexDataProvider
{
	private final DocumentUserInformationProvider mUserProvider;

	public RootDataProvider(DocumentUserInformationProvider userProvider)
	{
		super("$", false);
		mUserProvider = userProvider;
		// Runs after mUserProvider is assigned because every factory registered there receives the
		// user provider.
		registerSubProviderFactories();
	}

	/**
	 * Returns a new <code>RootDataProvider</code> with a copy of the global providers of this provider.
	 * 
	 * @return A new copy of this data provider.
	 */
	RootDataProvider copyGlobalProviders()
	{
		RootDataProvider result = new RootDataProvider(mUserProvider);
		// The new root already has its factories from its constructor; copyGlobals then fills it
		// from this root.
		copyGlobals(result);
		return result;
	}

	/**
	 * Handles three cases for the entry stored under the name. A compound loses only the given
	 * provider and is dropped once it is empty. A wrapper is dropped when it wraps the given
	 * provider. Otherwise the given provider itself is removed.
	 */
	public void removeSubProvider(String name, DataProvider provider)
	{
		DataProvider added = intGetSubProvider(name);
		if (added != null)
		{
			if (added instanceof CompoundDataProvider)
			{
				CompoundDataProvider compound = (CompoundDataProvider)added;
				compound.remove(provider);
				if (compound.count() == 0)
				{
					remove(compound);
				}
			}
			else if (added instanceof IWrappedDataProvider)
			{
				DataProvider p = ((IWrappedDataProvider)added).getProvider();
				if (p != null && p.equals(provider))
				{
					remove(added);
				}
				else
				{
					remove(provider);
				}
			}
			else
			{
				remove(provider);
			}
		}
	}

	public void removeAll(String name)
	{
		DataProvider added = intGetSubProvider(name);
		if (added != null)
		{
			remove(added);
		}
	}

	/**
	 * Removes the local providers from this data provider.
	 */
	void removeLocalProviders()
	{
		// Walks from the last index down so that removing an entry does not shift the indices
		// still to be visited.
		for (int index = count() - 1; index >= 0; index--)
		{
			DataProvider next = get(index);
			if (next instanceof CompoundDataProvider)
			{
				CompoundDataProvider compound = (CompoundDataProvider)next;
				compound.removeLocalProviders();
				// A compound emptied by dropping its local entries is removed as well, while one
				// still holding other entries stays.
				if (next.count() == 0)
				{
					remove(next);
				}
			}
			else if (next instanceof LocalDataProvider)
			{
				remove(next);
			}
		}
	}

	protected void registerSubProviderFactories()
	{
		registerFactory(new CurrentUserDataProviderFactory(mUserProvider));
		registerFactory(new UsersDataProvider.Factory(mUserProvider));
		registerFactory(new RolesDataProvider.Factory(mUserProvider));
	}

	public String getValue()
	{
		return "";
	}

	@Override
	public void addSubProvider(String name, DataProvider provider)
	{
		// For example, local A under "X" is stored directly. Then local B replaces A with a
		// compound holding A and B. A later non-local C replaces that compound.
		name = normalize(name);
		DataProvider previous = intGetSubProvider(name);
		if (provider instanceof LocalDataProvider)
		{
			if (previous != null)
			{
				if (previous instanceof CompoundDataProvider)
				{
					((CompoundDataProvider)previous).add(provider);
				}
				else
				{
					// The single previous provider is taken out first so the name maps only to the
					// new compound that holds both entries.
					remove(previous);
					CompoundDataProvider compound = new CompoundDataProvider(name);
					compound.add(previous);
					compound.add(provider);
					super.addSubProvider(name, compound);
				}
			}
			else
			{
				super.addSubProvider(name, provider);
			}
		}
		else
		{
			if (previous != null)
			{
				// Non-local providers never merge; the previous entry, compound or not, is
				// discarded.
				remove(previous);
			}
			super.addSubProvider(name, provider);
		}
	}

	public DataProvider getSubProvider(int documentPosition, AbstractDocumentPart parent, String name)
	{
		DataProvider result = getSubProvider(name);
		// A compound stands for several position-bound providers, so it is narrowed to the one
		// valid at documentPosition instead of being returned itself.
		if (result instanceof CompoundDataProvider)
		{
			return ((CompoundDataProvider)result).getProvider(documentPosition, parent);
		}
		return result;
	}

	public static class CompoundDataProvider extends SimpleDataProvider implements DataProvider
	{
		/**
		 * Orders null first, then providers that are not LocalDataProvider, then local providers
		 * by getPosition(). A TreeSet treats a result of 0 as a duplicate, so each set keeps at
		 * most one non-local provider and one local provider per position.
		 */
		private static final Comparator COMPARATOR = new Comparator()
			{
				public int compare(Object o1, Object o2)
				{
					DataProvider d1 = (DataProvider)o1;
					DataProvider d2 = (DataProvider)o2;
					if (d1 != null && d2 != null)
					{
						LocalDataProvider ld1 = (d1 instanceof LocalDataProvider) ? (LocalDataProvider)d1 : null;
						LocalDataProvider ld2 = (d2 instanceof LocalDataProvider) ? (LocalDataProvider)d2 : null;
						if (ld1 != null && ld2 != null)
						{
							return ld1.getPosition().compareTo(ld2.getPosition());
						}
						else
						{
							return (ld1 == null && ld2 == null) ? 0 : (ld1 == null) ? -1 : 1;
						}
					}
					else
					{
						return (d1 == null && d2 == null) ? 0 : (d1 == null) ? -1 : 1;
					}
				}
			};

		/**
		 * Holds every entry except header/footer local providers that arrive once editor format is
		 * on.
		 */
		private final SortedSet<DataProvider> mProviders = new TreeSet<DataProvider>(COMPARATOR);

		/**
		 * Header/footer local providers, filled only while mEditorFormat is true.
		 */
		private final SortedSet<DataProvider> mHeaderProviders = new TreeSet<DataProvider>(COMPARATOR);

		/**
		 * Lazily built union of both sets for editor format; null means it must be rebuilt.
		 */
		private SortedSet<DataProvider> mAllProviders;

		/**
		 * Becomes true once any added local provider reports editor format and is never cleared.
		 * Entries added before that stay in mProviders even if they come from a header or footer.
		 */
		private boolean mEditorFormat;

		CompoundDataProvider(String name)
		{
			super(name);
		}

		public void remove(DataProvider provider)
		{
			// Looks in the same set that add would have chosen for this provider, so the removal
			// hits the right set.
			if (mEditorFormat && provider instanceof LocalDataProvider && ((LocalDataProvider)provider).isFromHeaderOrFooter())
			{
				mHeaderProviders.remove(provider);
			}
			else
			{
				mProviders.remove(provider);
			}
			// Any change invalidates the merged set so the next iteration or lookup rebuilds it.
			resetAllProviders();
		}

		private void resetAllProviders()
		{
			mAllProviders = null;
		}

		public String getValue()
		{
			return "";
		}

		public Iterator<DataProvider> iterator()
		{
			if (mEditorFormat)
			{
				initializeAllProviders();
				return mAllProviders.iterator();
			}
			else
			{
				return mProviders.iterator();
			}
		}

		private void initializeAllProviders()
		{
			if (mAllProviders == null)
			{
				mAllProviders = new TreeSet<DataProvider>(COMPARATOR);
				mAllProviders.addAll(mHeaderProviders);
				mAllProviders.addAll(mProviders);
			}
		}

		void add(DataProvider provider)
		{
			if (provider != null)
			{
				boolean fromHeader = false;
				if (provider instanceof LocalDataProvider)
				{
					LocalDataProvider ldp = (LocalDataProvider)provider;
					mEditorFormat |= ldp.isEditorFormat();
					fromHeader = ldp.isFromHeaderOrFooter();
				}
				if (mEditorFormat && fromHeader)
				{
					mHeaderProviders.add(provider);
				}
				else
				{
					mProviders.add(provider);
				}
				resetAllProviders();
			}
		}

		void removeLocalProviders()
		{
			for (Iterator it = mProviders.iterator(); it.hasNext();)
			{
				Object p = it.next();
				if (p instanceof LocalDataProvider)
				{
					it.remove();
				}
			}
			for (Iterator it = mHeaderProviders.iterator(); it.hasNext();)
			{
				Object p = it.next();
				if (p instanceof LocalDataProvider)
				{
					it.remove();
				}
			}
			resetAllProviders();
		}

		public int count()
		{
			// Sums both sets, which need not match the merged size if a header and a body entry
			// compare equal.
			return mProviders.size() + mHeaderProviders.size();
		}

		public DataProvider get(int index) throws IndexOutOfBoundsException
		{
			// Counts along the same iterator the lookups use, so in editor format index 2 is the
			// third provider of the merged, position-ordered set.
			for (Iterator<DataProvider> it = iterator(); it.hasNext();)
			{
				DataProvider next = it.next();
				if (index == 0)
				{
					return next;
				}
				index--;
			}
			throw new IndexOutOfBoundsException();
		}

		public DataProvider get(String name, int index) throws IndexOutOfBoundsException
		{
			// Compares the upper-cased name exactly with getName(), and index selects among the
			// matches in iteration order.
			name = name.toUpperCase();
			for (Iterator<DataProvider> it = iterator(); it.hasNext();)
			{
				DataProvider next = it.next();
				if (name.equals(next.getName()))
				{
					if (index == 0)
					{
						return next;
					}
					index--;
				}
			}
			throw new IndexOutOfBoundsException();
		}

		/**
		 * One search field per compound, reconfigured by setSearch at the start of every
		 * getProvider call.
		 */
		private final CommandList.SearchField SEARCH_FIELD = new CommandList.SearchField();

		public DataProvider getProvider(int documentPosition, AbstractDocumentPart parent)
		{
			SEARCH_FIELD.setSearch(documentPosition, true, parent);
			SortedSet<DataProvider> result;
			if (mEditorFormat)
			{
				initializeAllProviders();
				// headSet holds only entries strictly below the probe, so last() is the nearest
				// local provider before the searched position. If no local entry precedes it,
				// last() is the non-local entry, if any; with neither, the method returns null.
				result = mAllProviders.headSet(new SearchKey(SEARCH_FIELD));
			}
			else
			{
				result = mProviders.headSet(new SearchKey(SEARCH_FIELD));
			}
			if (!result.isEmpty())
			{
				return result.last();
			}
			return null;
		}

		/**
		 * Probe element for headSet. Being a LocalDataProvider, it sorts after every non-local
		 * entry and by the FieldPosition of the search field among the local ones.
		 */
		private static class SearchKey extends SimpleDataProvider implements LocalDataProvider
		{
			private final CommandList.SearchField mField;

			SearchKey(CommandList.SearchField field)
			{
				super(null);
				mField = field;
			}

			public String getValue()
			{
				return "";
			}

			public Position getPosition()
			{
				return new FieldPosition(mField);
			}

			public boolean isFromHeaderOrFooter()
			{
				return false;
			}

			public boolean isEditorFormat()
			{
				return false;
			}
		}
	}

	/**
	 * Removes the current user data provider.
	 */
	public void removeCurrentUserProvider()
	{
		// Looks up the entry stored under the name "CurrentUser" and removes it if present.
		DataProvider subProvider = getSubProvider("CurrentUser");
		if (subProvider != null)
		{
			remove(subProvider);
		}
	}
}
