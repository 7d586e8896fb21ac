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
 * Embedded Objects beinhalten bei Dokumenten eingebundene Resourcen (bspw. ein gebundenes
 * Dokument).
 */
public class EmbeddedObjects implements Cloneable {

    /**
     * Keys always begin with "/" when added through setEntry or loadFromContent, because these
     * normalize the name. Lookup here is case-sensitive, unlike the data providers.
     */
    private final Map<String, AbstractContentData> mEntries;
    /**
     * Created lazily and reset to null by clear(). Keys ignore case, so "Foo" and "foo" address
     * the same provider.
     */
    private Map<CaseInsensitiveString, DataProvider> mDataProviders;
    private Object mTonicRoot;

    public EmbeddedObjects() {
        mEntries = new HashMap<String, AbstractContentData>();
    }

    /**
     * Lasen der Informationen über die Eigenschaften eines Embedded Objects-Dokumentes.
     * 
     * @param content Content Information.
     * @param resourceProvider Resource Provider, über welchen Dokumente geladen werden können.
     * @throws IOException
     */
    public void loadFromContent(Content content, IResourceProvider resourceProvider)
            throws IOException {
        // Plain entries are stored in a first pass and data providers are deserialized in a
        // second. Names under "/dataProviders/" never become plain entries.
        try {
            if (content != null) {
                Iterator<String> names = content.getEntryNames();
                while (names.hasNext()) {
                    String name = names.next();
                    if (!name.startsWith("/dataProviders/")) {
                        setEntry(name, content.getEntryContent(name));
                    }
                }
                names = content.getEntryNames();
                while (names.hasNext()) {
                    String name = names.next();
                    if (name.startsWith("/dataProviders/")) {
                        // A provider whose name differs only in case from an earlier one replaces
                        // it.
                        addDataProvider(DataProviderSerializationFactoryManager.deserialize(
                                content.getEntryContent(name), resourceProvider));
                    }
                }
            }
        }
        catch (Content.ContentCompressionException e) {
            // unwind() gives the exception that is actually thrown to the caller.
            throw e.unwind();
        }
    }

    /**
     * Makes "a.txt" and "/a.txt" address the same entry. A null name fails here.
     */
    private String normalizeEntryName(String name) {
        if (!name.startsWith("/")) {
            name = "/" + name;
        }
        return name;
    }

    /**
     * Speichert die Eigenschaften eines Dokumentes mit Embedded Objects.
     * 
     * @param content Content Information.
     * @throws IOException
     */
    public void saveToContent(Content content) throws IOException {
        try {
            // Plain entries are written first. A plain entry named "/dataProviders/<name>" is then
            // overwritten by the provider of that name.
            for (Map.Entry<String, AbstractContentData> e : mEntries.entrySet()) {
                content.setEntry(e.getKey(), e.getValue());
            }
            if (mDataProviders != null) {
                Iterator<DataProvider> providers = mDataProviders.values().iterator();
                while (providers.hasNext()) {
                    DataProvider provider = providers.next();
                    // Transient providers are not written, so they are missing after a save and
                    // reload.
                    if (!(provider instanceof TransientDataProvider)) {
                        AbstractContentData outputData = content.createEmptyData();
                        DataProviderSerializationFactoryManager.serialize(provider, outputData);
                        content.setEntry("/dataProviders/" + provider.getName(), outputData);
                    }
                }
            }
        }
        catch (Content.ContentCompressionException e) {
            throw e.unwind();
        }
    }

    /**
     * Creates the map on first access, even from read-only getters. isEmpty() still treats an
     * empty map as no providers.
     */
    protected Map<CaseInsensitiveString, DataProvider> getDataProvidersMap() {
        if (mDataProviders == null) {
            mDataProviders = new HashMap<CaseInsensitiveString, DataProvider>();
        }
        return mDataProviders;
    }

    /**
     * Map key that compares names without regard to case. hashCode case-folds each character the
     * way equalsIgnoreCase does, so it matches equalsIgnoreCase for equal keys.
     */
    private static class CaseInsensitiveString {

        private final String mValue;

        public CaseInsensitiveString(String value) {
            mValue = value;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Example: "Abc" and "ABC" both hash to 31 + "abc".hashCode().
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
            CaseInsensitiveString other = (CaseInsensitiveString) obj;
            if (mValue == null) {
                if (other.mValue != null)
                    return false;
            }
            else if (!mValue.equalsIgnoreCase(other.mValue))
                return false;
            return true;
        }

        @Override
        public String toString() {
            return mValue.toString();
        }

    }

    /**
     * Hinzufügen eines neuen Datenproviders.
     * 
     * @param provider Provider.
     */
    public void addDataProvider(DataProvider provider) {
        // HashMap keeps the existing key object when a key is equal. getDataProviderNames()
        // therefore keeps the casing of the first name added, while the provider is the latest
        // one.
        String name = provider.getName();
        getDataProvidersMap().put(new CaseInsensitiveString(name), provider);
    }

    /**
     * Rückgebe des Iterables aller Datenprovider.
     * 
     * @return Iterable aller Datenprovider.
     */
    public Iterable<DataProvider> getDataProvidersIterable() {
        // Live view of the map. Changes to the map show through it, and removal through it changes
        // the map.
        return getDataProvidersMap().values();
    }

    /**
     * Rückgabe des Iterators über die Datenprovider.
     * 
     * @return Iterator über die Datenprovider.
     */
    public Iterator<DataProvider> getDataProviders() {
        // Read-only: calling remove() on this iterator throws UnsupportedOperationException.
        return Collections.unmodifiableCollection(getDataProvidersMap().values()).iterator();
    }

    /**
     * Rückgabe eines Datenproviders.
     * 
     * @param name Name des Datenproviders.
     * @return Datenprovider bzw. <code>null</code>.
     */
    public DataProvider getDataProvider(String name) {
        return getDataProvidersMap().get(new CaseInsensitiveString(name));
    }

    /**
     * Hands out the plain String inside each key. remove() is delegated, so it is only as
     * permitted as the wrapped iterator.
     */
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

    /**
     * Rückgabe der Liste der Namen der hinterlegten Datenprovider.
     * 
     * @return Liste der Namen der hinterlegten Datenprovider.
     */
    public Iterator<String> getDataProviderNames() {
        // The wrapped key set is unmodifiable, so remove() on the returned iterator throws.
        return new Itr(Collections.unmodifiableCollection(getDataProvidersMap().keySet())
                .iterator());
    }

    /**
     * Rückgabe der Liste der Namen der vorhanden Entries.
     * 
     * @return Liste der Namen der vorhanden Entries.
     */
    public Iterator<String> getEntryNames() {
        // Live key iterator. Names carry the leading "/", and remove() deletes the entry.
        return mEntries.keySet().iterator();
    }

    /**
     * Rückgabe des Inhaltes eines Entries.
     * 
     * @param entryName Name des Entries.
     * @return Inhalt des Entries oder <code>null</code>, wenn ein solches Entry nicht existiert.
     */
    public AbstractContentData getEntry(String entryName) {
        AbstractContentData entry = mEntries.get(normalizeEntryName(entryName));
        return entry;
    }

    /**
     * Rückgabe des InputStreams eines Entries.
     * 
     * @param entryName Name des Entries.
     * @return InputStream bzw. <code>null</code>, wenn ein solches Entry nicht existiert.
     */
    public InputStream getEntryStream(String entryName) {
        AbstractContentData entry = mEntries.get(normalizeEntryName(entryName));
        return entry == null ? null : entry.toStream();
    }

    /**
     * Setzen eines Entries.
     * 
     * @param entryName Name des Entries.
     * @param content Inhalt des Entries.
     */
    public void setEntry(String entryName, AbstractContentData content) {
        mEntries.put(normalizeEntryName(entryName), content);
    }

    /**
     * Setzen eines Entries.
     * 
     * @param entryName Name des Entries.
     * @param data Inhalt des Entries.
     */
    public void setEntry(String entryName, byte[] data) {
        mEntries.put(normalizeEntryName(entryName), new BinaryContentData(data));
    }

    /**
     * Setzen eines Entries.
     * 
     * @param entryName Name des Entries.
     * @param data Inhalt des Entries.
     * @throws IOException
     */
    public void setEntry(String entryName, InputStream data) throws IOException {
        mEntries.put(normalizeEntryName(entryName), new BinaryContentData(data));
    }

    /**
     * Löschen eines Entries.
     * 
     * @param entryName Name des Enries.
     * @return <code>true</code>, wenn ein Entry gelöscht wurde.
     */
    public boolean removeEntry(String entryName) {
        // An entry stored with null content also gives false.
        return mEntries.remove(normalizeEntryName(entryName)) != null;
    }

    /**
     * Prüfung, ob weder ein Embedded Entry noch ein Datenprovider existiert.
     * 
     * @return <code>true</code>, wenn weder ein Embedded Entry noch ein Datenprovider existiert.
     */
    public boolean isEmpty() {
        // The tonic root is not taken into account.
        return mEntries.isEmpty() && (mDataProviders == null || mDataProviders.isEmpty());
    }

    /**
     * Prüft, ob ein Entry existiert.
     * 
     * @param name Name des Entry.
     * @return <code>true</code>, wenn das Entry existiert.
     */
    public boolean hasEntry(String name) {
        // A null name yields false instead of failing in normalizeEntryName.
        return name != null && mEntries.containsKey(normalizeEntryName(name));
    }

    /**
     * Fügiert sämtliche Informationen eines andere EmbeddedObjects hinzu. Bereits existierende
     * Entries gleichen Namens werden dabei überschrieben.
     * 
     * @param other Anderes EmbeddedObjects.
     */
    public void addAll(EmbeddedObjects other) {
        // Content objects are shared with the other instance, not copied.
        mEntries.putAll(other.mEntries);
        if (other.mDataProviders != null) {
            Map<CaseInsensitiveString, DataProvider> dataProvidersMap = getDataProvidersMap();
            Map<CaseInsensitiveString, DataProvider> map = other.mDataProviders;
            for(Map.Entry<CaseInsensitiveString, DataProvider> entry : map.entrySet()) {
                CaseInsensitiveString key = entry.getKey();
                DataProvider value = entry.getValue();
                // Only providers that are node instances of a MetaDataModel are copied. All other
                // providers are shared between both instances.
                if (value instanceof DataModelNodeInstance && 
                        ((DataModelNodeInstance)value).getNode() instanceof MetaDataModel) {
                    value = ((DataModelNodeInstance)value).copy();
                }
                dataProvidersMap.put(key, value);
            }
        }
        // Overwritten even when the other root is null.
        mTonicRoot = other.mTonicRoot;
    }

    /**
     * Löschen sämtlicher Informationen.
     */
    public void clear() {
        mEntries.clear();
        // Set to null rather than cleared. Views handed out earlier still refer to the old map.
        mDataProviders = null;
        mTonicRoot = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() {
        // Built through addAll, not super.clone(). The result is always a plain EmbeddedObjects,
        // with entries shared and only metadata-model providers copied.
        EmbeddedObjects result = new EmbeddedObjects();
        result.addAll(this);
        return result;
    }

    /**
     * Suchen der Metadaten-Knoten zu einem Schlüssel und Index in allen Datenprovidern.
     *
     * @param key Schlüssel.
     * @param index Index.
     * @return Liste der gefundenen Knoten.
     */
    public List<DataModelNodeInstance> findMetadataNodes(String key, int index) {
        List<DataModelNodeInstance> result = new ArrayList<DataModelNodeInstance>();
        // Results follow HashMap iteration order, which is not defined.
        Iterator<DataProvider> it = getDataProviders();
        while(it.hasNext()) {
            DataProvider next = it.next();
            if (next instanceof DataModelNodeInstance) {
                ((DataModelNodeInstance)next).findMetadataNode(key, index, result);
            }
        }
        return result;
    }

    public static String toEntryName(String name) {
        return toEntryName(DocumentName.fromPath(name));
    }

    /**
     * Example: embedded-relative folder "\a\b\" with name "x.txt" gives "/a/b/x.txt". An empty
     * folder gives just "x.txt", which getEntry later prefixes with "/".
     */
    public static String toEntryName(DocumentName name) {
        String folderName = name.getFolderName().getEmbeddedRelativePath().getName();

        folderName = folderName.replace('\\', '/');

        StringBuilder result = new StringBuilder();
        if (folderName.length() > 0) {
            // führende und abschließende Schrägstriche überspringen
            int folderNameStart;
            for (folderNameStart = 0; folderNameStart < folderName.length() &&
                               folderName.charAt(folderNameStart) == '/'; folderNameStart++)
                ;
            int folderNameEnd;
            for (folderNameEnd = folderName.length(); folderNameEnd > 0 &&
                    folderName.charAt(folderNameEnd - 1) == '/'; folderNameEnd--)
                ;
            // A folder made only of slashes leaves start at the length and end at 0, so no folder
            // part is added.
            if (folderNameStart < folderNameEnd) {
                result.append('/');
                result.append(folderName.substring(folderNameStart, folderNameEnd));
                result.append('/');
            }
        }
        result.append(name.getName());
        return result.toString();
    }

    public Object getTonicRoot() {
        return mTonicRoot;
    }

    public void setTonicRoot(Object tonicRoot) {
        mTonicRoot = tonicRoot;
    }

}
