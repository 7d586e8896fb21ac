package de.dorrevia.mtext.docstore.model;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * The class holds information about a print out of a document together with additional key-value pairs.
 */
public class PrintoutInfo
{
    /**
     * Only mUser and mSequence can change after construction. mUser takes no part in equals,
     * hashCode or toString.
     */
    private final long mDocumentId;
    private final String mDestination;
    private final String mUserGuid;
    private Principal mUser;
    private final Date mTimestamp;
    private final ArrayList<KeyValue> mValues = new ArrayList<KeyValue>();
    private long mSequence;

    /**
     * Creates a new print out info for the specified document.
     */
    public PrintoutInfo(long documentId, String destination, String userGuid, Date timestamp)
    {
        // A sequence of -1 means none has been assigned yet.
        this(documentId, destination, userGuid, timestamp, -1);
    }

    /**
     * Creates a new print out info for the specified document.
     */
    public PrintoutInfo(long documentId, String destination, String userGuid, Date timestamp, long sequence)
    {
        mDocumentId = documentId;
        mSequence = sequence;
        mDestination = destination;
        mUserGuid = userGuid;
        mTimestamp = timestamp;
    }

    /**
     * Returns the document id of the document in print out message.
     * @return the document id
     */
    public long getDocumentId()
    {
        return mDocumentId;
    }

    /**
     * Returns the sequence number of the print out.
     */
    public long getSequence()
    {
        return mSequence;
    }

    /**
     * Set the sequence number of the print out.
     */
    public void setSequence(long sequence)
    {
        mSequence = sequence;
    }

    /**
     * Returns the destination information of the print out.
     * @return the destination
     */
    public String getDestination()
    {
        return mDestination;
    }

    /**
     * Returns the guid of the user generating the print out.
     * @return the user guid
     */
    public String getUserGuid()
    {
        return mUserGuid;
    }

    /**
     * Returns the principal of the user generating the print out
     */
    public Principal getUser()
    {
        return mUser;
    }

    /**
     * Sets the principal of the user generating the print out
     */
    public void setUser(Principal user)
    {
        mUser = user;
    }

    /**
     * Returns the time stamp of the print out.
     * @return the time stamp
     */
    public Date getTimestamp()
    {
        return mTimestamp;
    }

    /**
     * Adds a key value pair to the information of this print out.
     */
    public void add(KeyValue value)
    {
        mValues.add(value);
    }

    /**
     * Adds the key-value pairs delivered by the specified iterator to the information of this print out. Only non-null values that are no
     * collections are considered. Values will automatically be truncated to max. 255 characters.
     */
    public void addKeyValues(Iterator<Map.Entry<String, Object>> values)
    {
        while (values.hasNext())
        {
            Map.Entry<String, Object> next = values.next();
            Object value = next.getValue();
            // Collections are skipped rather than flattened; every other value is stored through
            // toString(). Keys are neither checked nor truncated, and duplicate keys are all kept.
            if (value != null && !(value instanceof Collection<?>))
            {
                String valueString = value.toString();
                // Example: a 300-character value keeps its first 255 characters, while a value of
                // exactly 255 characters is kept whole.
                if (valueString.length() > 255)
                    valueString = valueString.substring(0, 255);
                add(new KeyValue(next.getKey(), valueString));
            }
        }
    }

    /**
     * Returns the number of additional information
     * @return the number of items
     */
    public int count()
    {
        return mValues.size();
    }

    /**
     * Returns the key value pair at the specified position
     * @return the key value pair
     */
    public KeyValue get(int index)
    {
        // Throws IndexOutOfBoundsException for an index outside 0 to count()-1.
        return mValues.get(index);
    }

    /**
     * Returns the key value pair with the specified key
     */
    public KeyValue get(String key)
    {
        // Linear search that returns the first pair whose key matches, so with duplicate keys the
        // later ones are never found. A null key throws NullPointerException once any pair exists.
        for (KeyValue k : getKeys())
            if (key.equals(k.getKey()))
                return k;
        return null;
    }

    /**
     * Returns all key value pairs of the print out.
     * @return the key value pairs
     */
    public Iterable<KeyValue> getKeys()
    {
        // Returns the internal list itself, not a copy.
        return mValues;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (mDestination == null ? 0 : mDestination.hashCode());
        // Folds the 64-bit value into an int the same way Long.hashCode does.
        result = prime * result + (int) (mDocumentId ^ (mDocumentId >>> 32));
        result = prime * result + (int) (mSequence ^ (mSequence >>> 32));
        result = prime * result + (mTimestamp == null ? 0 : mTimestamp.hashCode());
        result = prime * result + (mUserGuid == null ? 0 : mUserGuid.hashCode());
        result = prime * result + (mValues == null ? 0 : mValues.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Key-value pairs must match in the same order. mUser is not compared.
        PrintoutInfo other = (PrintoutInfo)obj;
        if (mDestination == null)
        {
            if (other.mDestination != null)
                return false;
        }
        else if (!mDestination.equals(other.mDestination))
            return false;
        if (mDocumentId != other.mDocumentId)
            return false;
        if (mSequence != other.mSequence)
            return false;
        if (mTimestamp == null)
        {
            if (other.mTimestamp != null)
                return false;
        }
        else if (!mTimestamp.equals(other.mTimestamp))
            return false;
        if (mUserGuid == null)
        {
            if (other.mUserGuid != null)
                return false;
        }
        else if (!mUserGuid.equals(other.mUserGuid))
            return false;
        if (mValues == null)
        {
            if (other.mValues != null)
                return false;
        }
        else if (!mValues.equals(other.mValues))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        // Format example: Printout(5,tray1,u1,<date>[k=v,n=m]). Sequence and user are not shown,
        // and no comma precedes the list.
        StringBuilder result = new StringBuilder();
        result.append("Printout(");
        result.append(mDocumentId);
        result.append(",");
        result.append(mDestination);
        result.append(",");
        result.append(mUserGuid);
        result.append(",");
        result.append(mTimestamp);
        result.append("[");
        boolean first = true;
        for (KeyValue v : mValues)
        {
            if (!first)
                result.append(",");
            result.append(v.getKey());
            result.append("=");
            result.append(v.getValue());
            first = false;
        }
        result.append("])");

        return result.toString();
    }

    /**
     * Immutable pair. A null key or value is allowed, and equals and hashCode handle it.
     */
    public static class KeyValue
    {
        private final String mKey;
        private final String mValue;

        public KeyValue(String key, String value)
        {
            mKey = key;
            mValue = value;
        }

        public String getKey()
        {
            return mKey;
        }

        public String getValue()
        {
            return mValue;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + (mKey == null ? 0 : mKey.hashCode());
            result = prime * result + (mValue == null ? 0 : mValue.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            KeyValue other = (KeyValue)obj;
            if (mKey == null)
            {
                if (other.mKey != null)
                    return false;
            }
            else if (!mKey.equals(other.mKey))
                return false;
            if (mValue == null)
            {
                if (other.mValue != null)
                    return false;
            }
            else if (!mValue.equals(other.mValue))
                return false;
            return true;
        }
    }
}
