package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.ResourceMetadata;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.util.MultiProperties;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * ResourceMetadata backed by MultiProperties. Keys are dot-separated paths of node names. Keys
 * written through this object are tracked in normalized form.
 */
public class ResourceMetadataImpl implements ResourceMetadata
{
    private final MultiProperties mProperties;

    // Iterator that get the keys from A MultiProperties obect
    private static class It implements Iterator<String>
    {
        private final Enumeration<String> mKeys;


        public It(Enumeration<?> keys)
        {
            // Unchecked cast: a key that is not a String only fails once it is read through
            // next().
            mKeys = (Enumeration<String>)keys;
        }

        @Override
        public boolean hasNext()
        {
            return mKeys.hasMoreElements();
        }

        @Override
        public String next()
        {
            return mKeys.nextElement();
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    // The set of keys which have been modified since the object has been
    // created.
    private final transient HashSet<String> mModifiedKeys = new HashSet<String>();

    /**
     * Create a ResourceMetadata object from a metadata tree.
     *
     * @param metadataRoot Reads the settings from the specified metadata
     */
    public ResourceMetadataImpl(MetadataNodeInstance metadataRoot, boolean includeEmpty)
    {
        mProperties = new MultiProperties();

        // The root prefix is empty, so the root name becomes the first path segment, e.g. root
        // "Metadata" with child "author" gives key "Metadata.author".
        readMetadata("", metadataRoot, mProperties, includeEmpty);
    }

    /**
     * Create a ResourceMetadata object holding a copy of the given properties.
     */
    public ResourceMetadataImpl(MultiProperties properties)
    {
        // Works on a clone, so the caller's MultiProperties object itself is never stored here.
        mProperties = (MultiProperties)properties.clone();
    }

    /**
     * Recursively reads the metadata values from the node instance and adds
     * it into the {@link MultiProperties} object.
     *
     * @param parentName    The prefix of the parent nodes.
     * @param node          The node to read
     * @param metadata      The {@link MultiProperties} object to add the metadata
     *                      to.
     */
    public static void readMetadata(String parentName, MetadataNodeInstance node, MultiProperties metadata,
                                    boolean includeEmpty)
    {
        String value = node.getValue();
        String propertyKey = parentName + node.getName();

        // write the node's value if it is not empty. If include empty is set
        // to true only write values that have no child and are empty.
        if (value != null && (value.length() > 0 || (includeEmpty && node.count() == 0)))
        {
            metadata.add(propertyKey, value);
        }

        // read child values
        for (int i=0; i<node.count(); i++)
        {
            DataProvider child = node.get(i);
            // Children that are not MetadataNodeInstance are skipped together with their whole
            // subtree.
            if (child instanceof MetadataNodeInstance)
            {
                readMetadata(propertyKey+".", (MetadataNodeInstance)child, metadata, includeEmpty);
            }
        }
    }

    /**
     * This implementation simply returns an iterator that iterarates over the
     * keys of the stored MultiProperties object.
     *
     * @see de.dorrevia.mtext.api.ResourceMetadata#getKeyNames()
     */
    @Override
    public Iterator<String> getKeyNames()
    {
        return new It(mProperties.propertyNames());
    }

    /**
     * This implementation simply calls the MultiProperties.getPropertyValues()
     * method.
     *
     * @see de.dorrevia.mtext.api.ResourceMetadata#getValues(String)
     */
    @Override
    public Iterator<String> getValues(String key)
    {
        if (key == null)
        {
            // Null keys are rejected up front so the exception names the called method. Every
            // accessor below does the same.
            throw new NullPointerException("getValues() on ResourceMetadata called with a null key.");
        }

        return mProperties.getPropertyValues(key);
    }

    /**
     * This implementation simply calls the MultiProperties.getPropertyValueCount()
     * method.
     *
     * @see de.dorrevia.mtext.api.ResourceMetadata#getValueCount(String)
     */
    @Override
    public int getValueCount(String key)
    {
        if (key == null)
        {
            throw new NullPointerException("getValueCount() on ResourceMetadata called with a null key.");
        }

        return mProperties.getPropertyValueCount(key);
    }

    /**
     * This implementation simply calls the MultiProperties.getPropertyValue()
     * method.
     *
     * @see de.dorrevia.mtext.api.ResourceMetadata#getValue(int, String)
     */
    @Override
    public String getValue(int index, String key)
    {
        if (key == null)
        {
            throw new NullPointerException("getValue() on ResourceMetadata called with a null key.");
        }

        return mProperties.getPropertyValue(key, index);
    }

    /**
     * This implementation simply calls the MultiProperties.getProperty()
     * method.
     *
     * @see de.dorrevia.mtext.api.ResourceMetadata#getSingleValue(String)
     */
    @Override
    public String getSingleValue(String key)
    {
        if (key == null)
        {
            throw new NullPointerException("getSingleValue() on ResourceMetadata called with a null key.");
        }

        return mProperties.getProperty(key);
    }

    /**
     * This implementation simply calls the
     * {@link MultiProperties#setProperty(String, String, boolean)} method.
     *
     * @see de.dorrevia.mtext.api.ResourceMetadata#setValue(String, String)
     */
    @Override
    public void setValue(String key, String value)
    {
        if (key == null)
        {
            throw new NullPointerException("setValue() on ResourceMetadata called with a null key.");
        }

        // if the value is null, remove the property
        if (value == null)
        {
            // A null value removes the key through an empty array, which still records the key as
            // modified.
            setValues(key, new String[0]);
        }
        else
        {
            mProperties.setProperty(key, value, true);
            // Keys are recorded normalized so different spellings of the same property count once.
            mModifiedKeys.add(mProperties.normalizeKey(key));
        }
    }

    /**
     * This implementation simply calls the
     * {@link MultiProperties#setProperty(String, String[])} method.
     *
     * @see de.dorrevia.mtext.api.ResourceMetadata#setValues(String, String[])
     */
    @Override
    public void setValues(String key, String[] values)
    {
        if (key == null)
        {
            throw new NullPointerException("setValues() on ResourceMetadata called with a null key.");
        }

        if (values == null)
        {
            throw new NullPointerException("setValues() on ResourceMetadata called with a null values parameter.");
        }

        // The array path is taken as an all-or-nothing replace; the key is only recorded after
        // setProperty succeeds.
        try
        {
            mProperties.setProperty(key, values);
            mModifiedKeys.add(mProperties.normalizeKey(key));
        }
        catch (NullPointerException e)
        {
            // The message of the NullPointerException from MultiProperties is used as the position
            // of the null entry.
            String msg = e.getMessage();
            throw new NullPointerException(
                    MessageFormat.format("setValues() on ResourceMetadata called with a null"+
                            "value at position {0} of the values array.", msg));
        }
    }

    /**
     * This implementation simply calls the
     * {@link MultiProperties#setProperty(String, Iterator)} method.
     *
     * @see de.dorrevia.mtext.api.ResourceMetadata#setValues(String, Iterator)
     */
    @Override
    public void setValues(String key, Iterator<String> values)
    {
        if (key == null)
        {
            throw new NullPointerException("setValue() on ResourceMetadata called with a null key.");
        }

        if (values == null)
        {
            throw new NullPointerException("setValues() on ResourceMetadata called with a null values parameter.");
        }

        try
        {
            mProperties.setProperty(key, values);
            mModifiedKeys.add(mProperties.normalizeKey(key));
        }
        catch (NullPointerException e)
        {
            throw new NullPointerException(
                    "setValues() on ResourceMetadata called with a null entry in " +
                            "the values iterator.");
        }
    }

    @Override
    public String toString()
    {
        return mProperties.toString();
    }

    /**
     * Removes the key from the ResourceMetadata object.
     *
     * @param key   The name of the key to remove.
     */
    @Override
    public void remove(String key)
    {
        // Removal counts as a modification of the key.
        setValues(key, new String[0]);
    }

    /**
     * Returns the keys that have been modified since this object has been
     * created.
     *
     * @return  A Set object containing the modified keys. The keys are stored
     *          in their normalized form.
     */
    public Set<String> getModifiedKeys()
    {
        // Returns the live set, not a copy, so changes by the caller change this object's record.
        return mModifiedKeys;
    }

    @Override
    public int hashCode()
    {
        // Equality and hash use only the properties. Two objects with equal content but different
        // modified keys are equal.
        return mProperties.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof ResourceMetadataImpl)
        {
            return mProperties.equals(((ResourceMetadataImpl)obj).mProperties);
        }
        else
        {
            return false;
        }
    }
}
