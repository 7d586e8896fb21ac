package de.dorrevia.mtext.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This subclass of {@link Properties} makes it possible to store multiple values for a property.<br/>
 * <br/>
 * Keys are normalized via {@link #normalizeKey(String)} before they are stored.<br/>
 * A {@code getProperty("test")} returns the first value that has been stored for the key.<br/>
 * <br/>
 * A {@code setProperty(String, String)} overwrites all possibly existing values, whereas
 * {@code add(String, String)} adds an additional value.<br/>
 * <br/>
 * MultiProperties provides additional methods for retrieving all values, for adding an additional value and
 * for getting the number of values for a key.<br/>
 * <br/>
 * Multiple values for a key can also be set at once by calling setProperty with an array of Strings, e.g.
 * {@code setProperty("test", new String[]{"foo", "baz"})}. Before storing, such list values need to be converted
 * to string values via {@link #convertListValuesToString()}, which results in a single property like this:<br/>
 * <br/>
 * <code>TEST=%foo,baz,</code><br/>
 * <br/>
 * After loading, such values can be converted back to lists via {@link #convertStringValuesToList()}.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class MultiProperties extends Properties
{
    /*
     * Characters used for array data representation in MultiProperties.
     */
    protected static char ARRAY_PLACEHOLDER = '%';
    // ESCAPE_CHAR followed by ARRAY_PLACEHOLDER forms RESERVED_SEQ. It marks a plain string that
    // started with the placeholder, so that string is not read back as a list.
    protected static char ESCAPE_CHAR = '_';
    protected static String RESERVED_SEQ = new String(new char[]{ESCAPE_CHAR, ARRAY_PLACEHOLDER});

    /**
     * Normalizes a key. By default the keys are normalized to upper-case characters.
     * Subclasses may overwrite this method and use a different normalization strategy.
     *
     * @param key key, not null
     * @return normalized key, not null
     */
    public String normalizeKey(String key)
    {
        return key.toUpperCase();
    }

    /**
     * @param key key, not null
     * @param value value associated with the key, not null
     * @return the old value associated with that key, or null if there is no
     *          such property
     */
    public Object setProperty(String key, String value)
    {
        return setProperty(key, value, true, true);
    }

    public Object setProperty(String key, String value, boolean replace)
    {
        return setProperty(key, value, replace, true);
    }

    /**
     * @param key key, not null
     * @param value value of the property, not null
     * @param replace if true, a previously existing value is replaced, otherwise the new value is added
     * @param normalizeKey whether to normalize the passed key
     * @return if replace is set, the old value associated with that key, or null if there is no such property, otherwise the last previously stored value or null if there is no such property
     */
    public Object setProperty(String key, String value, boolean replace, boolean normalizeKey)
    {
        // With replace set, the value is stored directly and any existing list is discarded.
        if (normalizeKey)
        {
            key = normalizeKey(key);
        }
        if (replace)
        {
            return super.put(key, value);
        }

        // Append mode. A single value becomes a two-element list, later calls append to that list,
        // and the return value is the previously last value.
        Object previous = super.get(key);
        if (previous == null)
        {
            super.put(key, value);
            return null;
        }
        else if (previous instanceof List)
        {
            List<String> list = (List<String>) previous;
            // A list can be empty, for example after setProperty with an empty iterator. In that
            // case null is returned and the value becomes the only element.
            Object result = list.isEmpty() ? null : list.get(list.size() - 1);
            ((Collection) previous).add(value);
            return result;
        }

        List<String> newList = new ArrayList<>();
        // The stored value may be a non-String put through the Hashtable methods, so it is
        // converted with toString.
        newList.add(previous.toString());
        newList.add(value);
        super.put(key, newList);

        return previous;
    }
    /**
     * Add the mappings from the given properties file to this one's. Mappings are overwritten in case of conflicts.
     *
     * @param other {@link Properties} to take mappings from. If null, nothing is added.
     */
    public void addAll(final Properties other)
    {
        if (other != null)
        {
            // Keys are taken as stored in the other object and are not normalized. List values are
            // copied, so later appends on either side do not affect the other.
            for (Map.Entry e : other.entrySet())
            {
                Object key = e.getKey();
                Object value = e.getValue();
                if (value instanceof List)
                {
                    List list = (List) value;
                    List copy = new ArrayList();
                    copy.addAll(list);
                    super.put(key, copy);
                }
                else
                {
                    if (value != null)
                    {
                        setProperty(key.toString(), value.toString(), true, false);
                    }
                    else
                    {
                        this.remove(key);
                    }
                }
            }
        }
    }

    /**
     * @param key key, not null
     * @param value values associated with the key, not null
     * @return the old value associated with that key, or null if there is no
     *          such property
     */
    public Object setProperty(String key, String[] value)
    {
        key = normalizeKey(key);
        // An empty array removes the key rather than storing an empty list.
        if (value.length == 0)
        {
            return remove(key);
        }
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < value.length; i++)
        {
            if (value[i] == null)
            {
                // The message carries the offending index. Nothing is stored, because the list is
                // complete only after every element has been checked.
                throw new NullPointerException(Integer.toString(i));
            }
            list.add(value[i]);
        }
        return super.put(key, list);
    }

    public Object setProperty(String key, Iterator<String> value)
    {
        key = normalizeKey(key);
        // Unlike the array form, an empty iterator stores an empty list. getProperty then returns
        // null and the value count is 0.
        ArrayList<String> list = new ArrayList<>();
        while (value.hasNext())
        {
            String next = value.next();
            if (next == null)
            {
                throw new NullPointerException();
            }
            list.add(next);
        }
        return super.put(key, list);
    }

    /**
     * Stores a null value as an empty string.<br/>
     * If the old value is a List, the null at the position will be stored as an empty string,<br/>
     * however trailing empty values of the list, starting at the end down to the position, are removed.
     *
     * @param key key, not null
     * @param index index of the list for for which a null value shall be set
     * @return old value associated with given key
     */
    private Object setNullValue(String key, int index)
    {
        key = normalizeKey(key);
        Object previous = super.get(key);
        if(previous instanceof List)
        {
            List list = (List) previous;
            // An index past the end changes nothing and returns "".
            if(list.size() <= index)
            {
                return "";
            }
            Object result =  list.set(index, "");
            // Removes trailing empty entries, but only down to the index. For example,
            // ["a","b",""] cleared at 1 becomes ["a"], while ["a","b","c"] cleared at 1 becomes
            // ["a","","c"].
            for(int i = list.size() - 1; i >= index; i--)
            {
                String value = saveGetListValue(list, i);
                if(value.length() > 0)
                {
                    break;
                }
                list.remove(i);
            }
            return result;
        }
        // A non-list value stays stored and is returned as is.
        return (previous == null) ? "" : previous;
    }

    /**
     * Retrieve indexed value from list, if value is null, an empty string will be returned
     * @param list which contains the value for key at index
     * @param i index of the value to return
     * @return value of list at index position as string, or empty sting, if value is null
     */
    private String saveGetListValue(final List list, final int i)
    {
        Object val = list.get(i);
        return val == null ? "" : val.toString();
    }

    /**
     * @param key key, not null
     * @param index index of element
     * @param value value associated with the key, null clears the value at the index
     * @return the old value at a given index, or null if there is no
     *          such property
     */
    public Object setProperty(String key, int index, String value)
    {
        if (index < 0)
        {
            throw new IndexOutOfBoundsException("MultiProperties#setProperty called with index less than zero");
        }
        if (value == null)
        {
            return setNullValue(key, index);
        }
        key = normalizeKey(key);
        Object previous = super.get(key);
        List list;
        if (previous instanceof List)
        {
            list = (List) previous;
        }
        else
        {
            list = new ArrayList<>();
            // An existing single value becomes element 0.
            if (previous != null)
            {
                list.add(previous.toString());
            }

            super.put(key, list);
        }
        // Gaps are padded with "". For example, index 3 on ["a"] gives ["a","","","v"], and the
        // old value returned is "".
        while (list.size() <= index)
        {
            list.add("");
        }
        return list.set(index, value);
    }

    /**
     * Adds an additional value to a possible previously existing one.
     *
     * @param key key, not null
     * @param value additional value associated with the key, not null
     */
    public void add(String key, String value)
    {
        setProperty(key, value, false);
    }

    /**
     * Removes a property completely.
     *
     * @param key key, not null
     */
    public void resetProperty(String key)
    {
        key = normalizeKey(key);
        super.remove(key);
    }

    public void resetProperty(String key, boolean normalizeKey)
    {
        if (normalizeKey)
        {
            key = normalizeKey(key);
        }
        super.remove(key);
    }

    /**
     * @param key key, not null
     * @return the first value associated with that key, or null if there is no such property
     */
    public String getProperty(String key)
    {
        key = normalizeKey(key);
        Object value = super.get(key);
        if (value instanceof List)
        {
            List list = (List) value;
            // An empty list reads as missing.
            return list.isEmpty() ? null : list.get(0).toString();
        }
        return (value == null) ? null : value.toString();
    }

    /**
     * Gets the value at given index.<br />
     * <br />
     * If there is no such index, an {@link IndexOutOfBoundsException} is thrown,<br/>
     * even if no values for the given key exist.
     *
     * @param key key of the property to retrieve, not null
     * @param index index of the value
     * @return the value at index position
     */
    public String getPropertyValue(String key, int index)
    {
        if (index < 0)
        {
            throw new IndexOutOfBoundsException("Invalid index. Key '" + key + "' index " + index);
        }
        key = normalizeKey(key);
        Object value = super.get(key);
        if (value instanceof List)
        {
            List list = (List) value;
            if (index >= list.size())
            {
                throw new IndexOutOfBoundsException("Value does not exist. Key '" + key + "' index " + index + " found " + list.size());
            }
            // Null elements read as "".
            return saveGetListValue(list, index);
        }
        else if (value != null)
        {
            if (index > 0)
            {
                throw new IndexOutOfBoundsException("Value does not exist. Key '" + key + "' index " + index + " found 1");
            }
            return value.toString();
        }
        throw new IndexOutOfBoundsException("Value does not exist. Key '" + key + "' index " + index + " found 0");
    }

    /**
     * Gets all values associated with key.<br />
     * <br />
     * If there is no such key, an Iterator with no value is returned. This method
     * will never return null.
     *
     * @param key key of the property to retrieve, not null
     * @param normalizeKey if true, the key will be normalized before further processing
     * @return iterator with all values. If no value, the iterator has no value but is valid
     */
    public Iterator<String> getPropertyValues(String key, boolean normalizeKey)
    {
        if (normalizeKey)
            key = normalizeKey(key);
        Object value = super.get(key);
        if (value instanceof List)
        {
            // Iterates the stored list itself, not a copy.
            return ((List) value).iterator();
        }
        else if (value != null)
        {
            String string = value.toString();
            return Collections.singletonList(string).iterator();
        }
        return Collections.EMPTY_LIST.iterator();

    }

    /**
     * Gets all values associated with key.<br />
     * <br />
     * If there is no such key, an Iterator with no value is returned. This method
     * will never return null.
     *
     * @param key key of the property to retrieve, not null
     * @return iterator with all values. If no value, the iterator has no value but is valid
     */
    public Iterator<String> getPropertyValues(String key)
    {
        return getPropertyValues(key, true);
    }

    public int getPropertyValueCount(String key)
    {
        return getPropertyValueCount(key, true);
    }

    public int getPropertyValueCount(String key, boolean normalizeKey)
    {
        if (normalizeKey)
            key = normalizeKey(key);
        Object value = super.get(key);
        if (value == null)
        {
            return 0;
        }
        else if (value instanceof List)
        {
            return ((List) value).size();
        }
        else
        {
            return 1;
        }
    }

    /**
     * Creates a representation in properties file format. For property keys that have multiple properties each value is put into a separate line according to:
     * <br><pre>
     * {@code
     *  key1=value1
     *  key1=value2
     *  key2=value1
     *  key2=value2
     *  //...
     * }
     * </pre>
     * @return a string representation of this object.
     */
    public String toString()
    {
        // Keys are written as stored, and nothing is escaped in the properties-file sense. Each
        // value of a multi-valued key gets its own line, ended by CRLF.
        StringBuffer result = new StringBuffer();
        Iterator it = keySet().iterator();
        while (it.hasNext())
        {
            String key = (String) it.next();
            Iterator<String> values = getPropertyValues(key, false);
            while (values.hasNext())
            {
                result.append(key).append("=").append(values.next()).append("\r\n");
            }
        }
        return result.toString();
    }

    /**
     * Returns the number of values in this Properties, counting each value of a multi-valued key.
     *
     * @return the number of values in this Properties.
     */
    public int size()
    {
        // Counts values, not keys. An empty list counts 0, and a list of three counts 3.
        int result = 0;
        Iterator keys = keySet().iterator();
        while (keys.hasNext())
        {
            result += getPropertyValueCount((String) keys.next(), false);
        }
        return result;
    }

    /**
     * Compares this {@link MultiProperties} object with passed Properties object.
     *
     * @param other Other properties to compare with.
     * @return true if each key is contained in other map and has same value.
     */
    public boolean equals(Properties other)
    {
        return equals(other, false);
    }

    /**
     * Compares this {@link MultiProperties} object with passed Properties object.
     *
     *
     * @param other Other properties to compare with.
     * @param emptyEqualsMissing if true, then an empty String ("") is considered to be the same
     *                           as a missing Element
     * @return true if each key is contained in other map and has same value.
     */
    public boolean equals(Properties other, boolean emptyEqualsMissing)
    {
        if (other == null)
        {
            return false;
        }
        for (Iterator iterator = entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry e = (Map.Entry) iterator.next();
            String key = (String) e.getKey();
            Object value = e.getValue();
            // Keys are looked up as stored, so both objects must use the same key normalization.
            Object otherValue = other.get(key);
            if (!compareValue(value, otherValue, emptyEqualsMissing))
            {
                return false;
            }
        }
        // Keys present in both objects were already compared in the first loop. Only keys missing
        // here matter.
        for (Iterator iterator = other.entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry e = (Map.Entry) iterator.next();
            String key = (String) e.getKey();
            if (!containsKey(key))
            {
                if (!emptyEqualsMissing)
                {
                    return false;
                }
                // The key is missing here, so the other value is compared with null.
                if (!compareValue(null, e.getValue(), emptyEqualsMissing))
                {
                    return false;
                }
            }
        }
        return true;
    }

    // Used only when empty strings count as missing. For example, "" becomes null, ["a","","b"]
    // becomes ["a","b"], and ["","a"] becomes "a". List elements must be Strings.
    private Object removeEmpty(Object value)
    {
        if (value instanceof String && ((String) value).length() == 0)
        {
            value = null;
        }
        else if (value instanceof List)
        {
            List result = null;
            List original = ((List) value);
            int cnt = original.size();
            for (int i = 0; i < cnt; i++)
            {
                String next = (String) original.get(i);
                if (next.length() == 0)
                {
                    if (result == null)
                    {
                        result = new ArrayList();
                        for (int j = 0; j < i; j++)
                        {
                            result.add(original.get(j));
                        }
                    }
                }
                else
                {
                    if (result != null)
                    {
                        result.add(next);
                    }
                }
            }
            if (result != null)
            {
                if (result.size() == 1)
                {
                    value = result.get(0);
                }
                else
                {
                    value = result;
                }
            }
            else if (original.size() == 1)
            {
                value = original.get(0);
            }
            // else value is original
        }
        return value;
    }

    private boolean compareValue
    (
        Object value, 
        Object otherValue, 
        boolean emptyEqualsMissing
    )
    {
        if (emptyEqualsMissing)
        {
            value = removeEmpty(value);
            otherValue = removeEmpty(otherValue);
        }

        if (value == null)
        {
            if (otherValue == null)
            {
                return true;
            }
            return false;
        }
        else if (otherValue == null)
        {
            // Is not even set, so return false because it is already set (since value is not null)
            return false;
        }
        // Lists compare element by element, so an ArrayList equals any other List with the same
        // content.
        return value.equals(otherValue);
    }

    /**
     * Creates a deep clone, that is, multiple properties per key are cloned.
     *
     * @return Clone of this object
     * @see Object#clone()
     */
    public synchronized Object clone()
    {
        // Hashtable.clone copies only the table. All List values are copied again into a new
        // ArrayList, so the clone shares no list with this object.
        MultiProperties result = (MultiProperties) super.clone();
        for (Object key : this.keySet())
        {
            Object value = super.get(key);
            if (value instanceof List)
            {
                result.put(key, new ArrayList((List) value));
            }
        }
        return result;
    }

    /**
     * Makes a deep clone of this object but enable to choose whether empty values should also be included in the result.
     *
     * @param includeEmptyValues whether to include empty values.
     * @return a clone of this object with copied list values.
     */
    public synchronized MultiProperties clone(boolean includeEmptyValues)
    {
        if (includeEmptyValues)
        {
            return (MultiProperties) clone();
        }

        // The result is a plain MultiProperties even when this object is a subclass. Empty strings
        // and null or empty list elements are left out, and a list left empty drops its key.
        MultiProperties result = new MultiProperties();
        for (Object key : this.keySet())
        {
            Object value = super.get(key);
            if (value instanceof String)
            {
                if (!(((String) value).isEmpty()))
                {
                    result.put(key, value);
                }
            }
            else if (value instanceof List)
            {
                ArrayList clone = new ArrayList();
                List original = (List) value;
                for (Object o : original)
                {
                    if (o != null && !(o.toString().isEmpty()))
                    {
                        clone.add(o);
                    }
                }
                if (!clone.isEmpty())
                {
                    result.put(key, clone);
                }
            }
        }
        return result;
    }

    public synchronized java.util.Enumeration<String> propertyNames()
    {
        // Returns keys from a snapshot table, so later changes do not affect the enumeration.
        // Unlike Properties.propertyNames, keys of the defaults table are not included. Every key
        // must be a String.
        Hashtable<String, Object> h = new Hashtable<>();
        java.util.Enumeration e = keys();
        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            h.put(key, get(key));
        }
        return h.keys();
    }

    /**
     * Convenience method to convert all list values to normal string values
     *
     */
    public void convertListValuesToString()
    {
        // Replacing the value of an existing key is not a structural change, so put inside this
        // loop does not upset the iteration.
        for (Map.Entry e : entrySet())
        {
            Object val = e.getValue();
            Object key = e.getKey();
            if (val instanceof String)
            {
                String str = (String)val;
                // A plain string starting with the placeholder gets the escape prefix, so "%x" is
                // stored as "_%x" and is not read back as a list.
                if (! StringUtilities.isEmpty(str) && str.charAt(0) == ARRAY_PLACEHOLDER)
                {
                    put(key, ESCAPE_CHAR + str);
                }
            }
            else if (val instanceof List)
            {
                StringBuilder joined = new StringBuilder();
                joined.append(ARRAY_PLACEHOLDER);
                for (Object el : (List)val)
                {
                    // Every element is followed by a comma; for example, ["foo","baz"] becomes
                    // "%foo,baz,". Elements must not contain a comma to survive the round trip.
                    joined.append(el).append(',');
                }
                put(key, joined.toString());
            }
        }
    }

    /**
     * Convenience method to convert the previous joined array-String values back to lists
     *
     */
    public void convertStringValuesToList()
    {
        for (Map.Entry e : entrySet())
        {
            Object key = e.getKey();
            Object val = e.getValue();
            if (val instanceof String)
            {
                String str = (String)val;
                // Only the exact prefix "_%" is unescaped, turning "_%x" back into "%x". Other
                // strings starting with "_" stay as they are.
                if (! StringUtilities.isEmpty(str) && str.startsWith(RESERVED_SEQ))
                {
                    put(key, str.substring(1));
                    continue;
                }
                if (! StringUtilities.isEmpty(str) && str.charAt(0) == ARRAY_PLACEHOLDER)
                {
                    str = str.substring(1);
                    // String.split drops trailing empty strings, so the final comma adds no
                    // element. For example, "foo,baz," gives [foo, baz]. Trailing empty elements
                    // of the original list are dropped the same way.
                    String[] parts = str.split(",");
                    // Arrays.asList is fixed-size, so appending to this key through add throws
                    // UnsupportedOperationException until the value is replaced.
                    put(key, Arrays.asList(parts));
                }
            }
        }
    }
}
