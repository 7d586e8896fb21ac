package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.docstore.content.AbstractContentData;
import de.dorrevia.mtext.docstore.content.BinaryContentData;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.datamapping.MetaDataModel;
import de.dorrevia.mtext.resource.DocumentName;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manages embedded objects like images and data providers.
 */
public class EmbeddedObjects implements Cloneable {
	/**
	 * Keys always carry a leading slash, because every setEntry path normalizes the name. addAll
	 * copies keys that were already normalized.
	 */
	private final Map<String, AbstractContentData> mEntries = new HashMap<String, AbstractContentData>();

	/**
	 * Created lazily and null until first needed. Keys ignore case, so two providers whose names
	 * differ only in case share one slot.
	 */
	private Map<CaseInsensitiveString, DataProvider> mDataProviders;

	private Object mTonicRoot;

	/**
	 * Loads the embedded resources from a content.
	 */
	public void loadFromContent(Content content, IResourceProvider resourceProvider) throws IOException {
		// Plain entries are stored before any data provider is deserialized. Entries under
		// "/dataProviders/" never become plain entries.
		try {
			if (content != null) {
				Iterator<String> names = content.getEntryNames();
				String name;
				while (names.hasNext()) {
					name = names.next();
					if (!name.startsWith("/dataProviders/")) {
						setEntry(name, content.getEntryContent(name));
					}
				}
				// A second, fresh iterator is needed because the first loop has exhausted its own.
				names = content.getEntryNames();
				while (names.hasNext()) {
					name = names.next();
					if (name.startsWith("/dataProviders/")) {
						addDataProvider(DataProviderSerializationFactoryManager.deserialize(content
								.getEntryContent(name), resourceProvider));
					}
				}
			}
		} catch (Content.ContentCompressionException e) {
			throw e.unwind();
		}
	}

	/**
	 * Normalizes an entry name which always need to start with a slash character.
	 */
	private String normalizeEntryName(String name) {
		if (!name.startsWith("/")) {
			return "/" + name;
		} else {
			return name;
		}
	}

	/**
	 * Saves the embedded objects to a content.
	 */
	public void saveToContent(Content content) throws IOException {
		try {
			for (Map.Entry<String, AbstractContentData> e : mEntries.entrySet()) {
				content.setEntry(e.getKey(), e.getValue());
			}

			if (mDataProviders != null) {
				Iterator<DataProvider> providers = mDataProviders.values().iterator();
				while (providers.hasNext()) {
					DataProvider provider = providers.next();
					// Transient providers are never written, so they are absent after a save and
					// reload.
					if (!(provider instanceof TransientDataProvider)) {
						AbstractContentData outputData = content.createEmptyData();
						DataProviderSerializationFactoryManager.serialize(provider, outputData);
						content.setEntry("/dataProviders/" + provider.getName(), outputData);
					}
				}
			}
		} catch (Content.ContentCompressionException e) {
			throw e.unwind();
		}
	}

	/**
	 * Returns the data providers map to add/remove providers.
	 */
	protected Map<CaseInsensitiveString, DataProvider> getDataProvidersMap() {
		// Even the read-only getters create an empty map here, which is why isEmpty must treat
		// both null and empty as "no providers".
		if (mDataProviders == null) {
			mDataProviders = new HashMap<CaseInsensitiveString, DataProvider>();
		}
		return mDataProviders;
	}

	/**
	 * Helper class to allow searching for data providers using case insensitive names.
	 */
	private static class CaseInsensitiveString {
		private final String mValue;

		/**
		 * Creates a new instance from the original string value
		 */
		public CaseInsensitiveString(String value) {
			mValue = value;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Hashes the case-folded characters so that names equal under equalsIgnoreCase, such as
			// "Customer" and "CUSTOMER", land in the same bucket.
			result = prime * result + ((mValue == null) ? 0 : foldedHash(mValue));
			return result;
		}

		private static int foldedHash(String value) {
			int hash = 0;
			for (int i = 0; i < value.length(); i = value.offsetByCodePoints(i, 1)) {
				hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(value.codePointAt(i)));
			}
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final CaseInsensitiveString other = (CaseInsensitiveString) obj;
			if (mValue == null) {
				if (other.mValue != null)
					return false;
			} else if (!mValue.equalsIgnoreCase(other.mValue))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return mValue.toString();
		}
	}

	/**
	 * Adds a data provider.
	 */
	public void addDataProvider(DataProvider provider) {
		String name = provider.getName();
		// A name that matches an existing one ignoring case replaces that provider. HashMap keeps
		// the old key object, so getDataProviderNames still reports the first spelling.
		getDataProvidersMap().put(new CaseInsensitiveString(name), provider);
	}

	/**
	 * Returns an iterable for the data providers which can be used with a for each loop.
	 */
	public Iterable<DataProvider> getDataProvidersIterable() {
		// Live view of the map values: removing through its iterator removes the provider.
		return getDataProvidersMap().values();
	}

	/**
	 * Returns an unmodifiable iterator for the data providers.
	 */
	public Iterator<DataProvider> getDataProviders() {
		// Removing through this iterator throws UnsupportedOperationException.
		return Collections.unmodifiableCollection(getDataProvidersMap().values()).iterator();
	}

	/**
	 * Returns a named data provider.
	 */
	public DataProvider getDataProvider(String name) {
		return getDataProvidersMap().get(new CaseInsensitiveString(name));
	}

	/**
	 * Returns the data provider names.
	 */
	public Iterator<String> getDataProviderNames() {
		// Itr.remove delegates to an unmodifiable iterator, so it throws
		// UnsupportedOperationException.
		return new Itr(Collections.unmodifiableCollection(getDataProvidersMap().keySet()).iterator());
	}

	/**
	 * Returns all embedded objects entry names.
	 */
	public Iterator<String> getEntryNames() {
		return mEntries.keySet().iterator();
	}

	/**
	 * Returns a named object.
	 */
	public AbstractContentData getEntry(String entryName) {
		AbstractContentData entry = mEntries.get(normalizeEntryName(entryName));
		return entry;
	}

	/**
	 * Returns the stream of a named object.
	 */
	public InputStream getEntryStream(String entryName) {
		AbstractContentData entry = mEntries.get(normalizeEntryName(entryName));
		return entry == null ? null : entry.toStream();
	}

	/**
	 * Sets an entry.
	 */
	public void setEntry(String entryName, AbstractContentData content) {
		mEntries.put(normalizeEntryName(entryName), content);
	}

	/**
	 * Sets an entry.
	 */
	public void setEntry(String entryName, byte[] data) {
		mEntries.put(normalizeEntryName(entryName), new BinaryContentData(data));
	}

	/**
	 * Sets an entry.
	 */
	public void setEntry(String entryName, InputStream data) throws IOException {
		mEntries.put(normalizeEntryName(entryName), new BinaryContentData(data));
	}

	/**
	 * Removes an entry.
	 */
	public boolean removeEntry(String entryName) {
		if (mEntries.remove(normalizeEntryName(entryName)) != null) {
			return true;
		} else
			return false;
	}

	/**
	 * Returns true if there are no embedded objects.
	 */
	public boolean isEmpty() {
		if (mEntries.isEmpty() && (mDataProviders == null || mDataProviders.isEmpty())) {
			return true;
		} else
			return false;
	}

	/**
	 * Returns true if an embedded object exists.
	 */
	public boolean hasEntry(String name) {
		// A null name returns false here instead of reaching normalizeEntryName.
		return name != null && mEntries.containsKey(normalizeEntryName(name));
	}

	/**
	 * Adds all objects of other embedded objects instance to this one.
	 */
	public void addAll(EmbeddedObjects other) {
		// The same content data objects are shared with other, not copied. Names present in both
		// take other's data.
		mEntries.putAll(other.mEntries);

		if (other.mDataProviders != null) {
			Map<CaseInsensitiveString, DataProvider> dataProvidersMap = getDataProvidersMap();

			Map<CaseInsensitiveString, DataProvider> map = other.mDataProviders;
			for (Map.Entry<CaseInsensitiveString, DataProvider> entry : map.entrySet()) {
				CaseInsensitiveString key = entry.getKey();
				DataProvider value = entry.getValue();
				// Only providers bound to a MetaDataModel node are copied. All other providers are
				// shared with other.
				if (value instanceof DataModelNodeInstance
						&& ((DataModelNodeInstance) value).getNode() instanceof MetaDataModel) {
					value = ((DataModelNodeInstance) value).copy();
				}
				dataProvidersMap.put(key, value);
			}
		}
		// Overwritten even when other's root is null.
		mTonicRoot = other.mTonicRoot;
	}

	/**
	 * Clears all embedded objects.
	 */
	public void clear() {
		mEntries.clear();
		mDataProviders = null;
		mTonicRoot = null;
	}

	@Override
	public Object clone() {
		// Built via addAll rather than super.clone, so the clone shares entry data and
		// non-metadata providers with this instance.
		EmbeddedObjects result = new EmbeddedObjects();
		result.addAll(this);
		return result;
	}

	/**
	 * Finds metadata nodes with the given key and index inside the data providers.
	 */
	public List<DataModelNodeInstance> findMetadataNodes(String key, int index) {
		List<DataModelNodeInstance> result = new ArrayList<DataModelNodeInstance>();
		for (Iterator<DataProvider> it = getDataProviders(); it.hasNext();) {
			DataProvider next = it.next();
			if (next instanceof DataModelNodeInstance) {
				((DataModelNodeInstance) next).findMetadataNode(key, index, result);
			}
		}
		return result;
	}

	/**
	 * Converts a file name to an embedded object name.
	 */
	public static String toEntryName(String name) {
		return toEntryName(DocumentName.fromPath(name));
	}

	/**
	 * Converts a document name to an embedded object name.
	 */
	public static String toEntryName(DocumentName name) {
		// Example: folder "\img\logos\" with name "a.png" gives "/img/logos/a.png". An empty
		// folder gives "a.png", which getEntry later normalizes to "/a.png".
		String folderName = name.getFolderName().getEmbeddedRelativePath().getName();
		folderName = folderName.replace('\\', '/');
		StringBuilder result = new StringBuilder();

		if (folderName.length() > 0) {
			int folderNameStart;
			for (folderNameStart = 0; folderNameStart < folderName.length()
					&& folderName.charAt(folderNameStart) == '/'; folderNameStart++) {
			}
			int folderNameEnd;
			for (folderNameEnd = folderName.length(); folderNameEnd > 0
					&& folderName.charAt(folderNameEnd - 1) == '/'; folderNameEnd--) {
			}

			// A folder made only of slashes leaves start at the length and end at 0, so nothing is
			// appended.
			if (folderNameStart < folderNameEnd) {
				result.append('/');
				result.append(folderName.substring(folderNameStart, folderNameEnd));
				result.append('/');
			}
		}

		result.append(name.getName());
		return result.toString();
	}

	/**
	 * Returns the tonic root object.
	 */
	public Object getTonicRoot() {
		return mTonicRoot;
	}

	/**
	 * Sets the tonic root object.
	 */
	public void setTonicRoot(Object tonicRoot) {
		mTonicRoot = tonicRoot;
	}

	private static class Itr implements Iterator<String> {
		private final Iterator<CaseInsensitiveString> mOriginal;

		public Itr(Iterator<CaseInsensitiveString> original) {
			mOriginal = original;
		}

		@Override
		public boolean hasNext() {
			return mOriginal.hasNext();
		}

		@Override
		public String next() {
			return mOriginal.next().mValue;
		}

		@Override
		public void remove() {
			mOriginal.remove();
		}
	}
}
