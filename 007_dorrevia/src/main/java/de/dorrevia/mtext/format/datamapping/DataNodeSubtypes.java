package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNode.DataModelNodeDataType;
import de.dorrevia.mtext.resource.DocumentName;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Data node subtypes are used to configure formatting and validation information that represents
 * data model node values. A data model node uses a data node subtype in order to determine the
 * information that is needed to display and validate the node's value.
 * 
 * This class collects all data node subtypes of a project.
 */
public class DataNodeSubtypes
{
	/**
	 * This is null until a load finds the document or a subtype is added. Null means no subtypes
	 * are available.
	 */
	private List<DataNodeSubtype> mSubtypes;
	private DataNodeSubtypesLoader mLoader;
	private boolean mCloneList;
	private IResourceProvider mResourceProvider;
	private DocumentName mSubtypesDocumentName;
	
	public DataNodeSubtypes(IResourceProvider aResourceProvider)
	{
		this(aResourceProvider, false);
	}
	
	/**
	 * Constructor.
	 * @param aResourceProvider the resource provider that is used to load the subtypes
	 * @param aCloneList determines whether the loaded subtypes are cloned instead of using the cached list directly; if true, the clone can be modified
	 */
	public DataNodeSubtypes(IResourceProvider aResourceProvider, boolean aCloneList)
	{
		this(aResourceProvider, aCloneList, null, true);
	}

	/**
	 * Constructor.
	 * @param aResourceProvider the resource provider that is used to load the subtypes
	 * @param aCloneList determines whether the loaded subtypes are cloned instead of using the cached list directly; if true, the clone can be modified
	 * @param aSubtypesDocName a configuration document which contains the subtypes; if null, the default configuration document name is used
	 * @param aImmediateLoad determines whether the configuration document should be loaded immediately
	 */
	public DataNodeSubtypes(IResourceProvider aResourceProvider, boolean aCloneList, DocumentName aSubtypesDocName, boolean aImmediateLoad)
	{
		mCloneList = aCloneList;
		mResourceProvider = aResourceProvider;
		mSubtypesDocumentName = aSubtypesDocName;
		if (aImmediateLoad)
		{
			// When aImmediateLoad is false, the list stays null until refresh() is called.
			refresh();
		}
	}
	
	/**
	 * Loads the subtypes using the resource provider that was specified in the constructor, if the data node subtypes XML document is available.
	 * This method should be called to update the internal list of subtypes, e.g. if the XML document has been updated.
	 */
	public void refresh()
	{
		// Without a provider, refresh keeps the current state; UnavailableSubtypes relies on this.
		if (mResourceProvider != null)
		{
			DataNodeSubtypesLoader loader = new DataNodeSubtypesLoader(mResourceProvider, mSubtypesDocumentName);
			List<DataNodeSubtype> subTypes = loader.load();
			// Without cloning, mSubtypes is the same list stored as the resource's user data, so
			// edits change that cache directly. With cloning, the cache changes only on sync().
			if (mCloneList && (subTypes != null))
			{
				mSubtypes = new ArrayList<>();
				cloneSubtypes(subTypes, mSubtypes);
			}
			else
			{
				mSubtypes = subTypes;
			}
			// The loader is kept so sync() can write back to the resource loaded here.
			mLoader = loader;
		}
	}
	
	private void cloneSubtypes(final List<DataNodeSubtype> aSrcSubtypes, final List<DataNodeSubtype> aDstSubtypes)
	{
		aSrcSubtypes.forEach((s) -> aDstSubtypes.add(s.cloneSubtype()));
	}
	
	/**
	 * Finds a data node subtype by its name.
	 * @param aSubtypeName the name of the subtype to be found; may be null
	 * @return the subtype found; null if there is none
	 */
	public DataNodeSubtype findSubtypeByName(String aSubtypeName)
	{
		if ((mSubtypes != null) && (aSubtypeName != null))
		{
			// The match is case-sensitive, and with duplicate names the first one in the list
			// wins.
			final Optional<DataNodeSubtype> result = mSubtypes.stream().filter((s) -> aSubtypeName.equals(s.getName())).findFirst();
			return result.isPresent() ? result.get() : null;
		}
		return null;
	}
	
	/**
	 * Checks if the given subtype name is used.
	 * @param aSubtypeName the name of the subtype to be found
	 * @return true if the subtype name is used, otherwise false
	 */
	public boolean isSubtypeUsed(String aSubtypeName)
	{
		return (findSubtypeByName(aSubtypeName) != null);
	}
	
	/**
	 * Returns all subtypes which match a certain data type.
	 * @param aDataType the data type to match
	 * @return a list with all matching subtypes; null if the data type is null or no subtypes are loaded
	 */
	public List<DataNodeSubtype> findSubtypesByType(DataModelNodeDataType aDataType)
	{
		if ((aDataType != null) && (mSubtypes != null))
		{
			final List<DataNodeSubtype> result = new ArrayList<>();
			// A new list is built on each call. No matches give an empty list, unlike the null
			// returned when nothing is loaded.
			mSubtypes.forEach((s) -> { if (s.getDataType().equals(aDataType)) result.add(s); });
			return result;
		}
		return null;
	}
	
	/**
	 * Retrieves the list of data node subtypes.
	 * @return the list of subtypes; null if no subtypes are available
	 */
	public List<DataNodeSubtype> getSubtypes()
	{
		return mSubtypes;
	}
	
	/**
	 * Adds a new subtype.
	 * This method should be accompanied by a {@link #sync()} method as soon as the list of data node subtypes should be persisted.
	 * @param aSubtypeName the name of the subtype to be added
	 */
	public void addNewSubtype(String aSubtypeName)
	{
		if (mSubtypes == null)
		{
			// Adding works even when nothing was loaded, and afterwards areSubtypesAvailable
			// returns true.
			mSubtypes = new ArrayList<>();
		}
		mSubtypes.add(new DataNodeSubtype(aSubtypeName));
	}

	/**
	 * Adds a new subtype.
	 * This method should be accompanied by a {@link #sync()} method as soon as the list of data node subtypes should be persisted.
	 * @param aSubtype the subtype to be added to the list
	 * @param aPos the position in the list that is now used by <code>aSubtype</code>
	 */
	public void addNewSubtype(DataNodeSubtype aSubtype, int aPos)
	{
		if (mSubtypes == null)
		{
			mSubtypes = new ArrayList<>();
		}
		// aPos must lie between 0 and size(), or add throws IndexOutOfBoundsException.
		mSubtypes.add(aPos, aSubtype);
	}
	
	/**
	 * Deletes a subtype.
	 * This method should be accompanied by a {@link #sync()} method as soon as the list of data node subtypes should be persisted.
	 * @param aSubtypeName the name of the subtype to be deleted
	 */
	public void deleteSubtype(String aSubtypeName)
	{
		DataNodeSubtype subType = findSubtypeByName(aSubtypeName);
		if (subType != null)
		{
			// Only the first subtype with this name is removed; duplicates stay in the list.
			mSubtypes.remove(subType);
		}
	}

	/**
	 * Renames a given data node subtype.
	 * This method should be accompanied by a {@link #sync()} method as soon as the list should be persisted.
	 * @param aSubtypeToBeRenamed the subtype to be renamed
	 * @param aNewSubtypeName the name to be used
	 */
	public void renameSubtype(String aSubtypeToBeRenamed, String aNewSubtypeName)
	{
		DataNodeSubtype subType = findSubtypeByName(aSubtypeToBeRenamed);
		if (subType != null)
		{
			// The new name is not checked for uniqueness. If it clashes, lookups return whichever
			// subtype comes first.
			subType.setName(aNewSubtypeName);
		}
	}
	
	public int getIndexOfSubtype(String aSubtypeName)
	{
		DataNodeSubtype subType = findSubtypeByName(aSubtypeName);
		// Returns -1 when the name is not found, including when no list is loaded.
		return subType == null ? -1 : mSubtypes.indexOf(subType);
	}
	
	/**
	 * Determines whether any data node subtypes are available.
	 * If they are not available, the loader returned null.
	 * @return true, if a list of data node subtypes is present
	 */
	public boolean areSubtypesAvailable()
	{
		return (mSubtypes != null);
	}
	
	/**
	 * Synchronizes the internal data node subtypes list with the cache of the loader.
	 */
	public void sync()
	{
		if (mLoader != null)
		{
			// This does nothing unless refresh() ran with a provider. The loader stores a shallow
			// copy, so later list edits need another sync.
			mLoader.setCache(mSubtypes);
		}
	}
	
	/**
	 * An instance of this class cannot offer any data node subtypes.
	 */
	public static class UnavailableSubtypes extends DataNodeSubtypes
	{
		public UnavailableSubtypes()
		{
			// With a null provider, refresh does nothing, so the list stays null.
			super(null);
		}
	
		@Override
		public boolean areSubtypesAvailable()
		{
			// This stays false even after addNewSubtype fills the list.
			return false;
		}
	}
}
