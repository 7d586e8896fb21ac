/*
 * Keeps each key's value in the underlying Hashtable either as a single String or as a List of
 * Strings, and readers treat a single value as a one-element list. Most accessors upper-case the
 * key through normalizeKey first, so "a" and "A" share one entry. size, toString, equals and clone
 * work on values rather than raw entries. convertListValuesToString and convertStringValuesToList
 * turn lists into '%'-prefixed comma strings and back, so the content can pass through a plain
 * Properties round trip, escaping a real leading '%' with '_'.
 */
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
 * Properties that support multiple values for the same key.
 */
public class MultiProperties
    extends Properties
{
    protected static char ARRAY_PLACEHOLDER = '%';
    protected static char ESCAPE_CHAR = '_';
    /**
     * Holds "_%", the prefix of a string value whose leading '%' was escaped.
     */
    protected static String RESERVED_SEQ = new String(new char[]{ESCAPE_CHAR, ARRAY_PLACEHOLDER});

    public String normalizeKey(String key)
    {
        // toUpperCase uses the default locale, so the stored key can depend on it.
        return key.toUpperCase();
    }

    public Object setProperty(String key, String value)
    {
        return setProperty(key, value, true, true);
    }

    public Object setProperty(String key, String value, boolean replace)
    {
        return setProperty(key, value, replace, true);
    }

    /**
     * With replace set, any value, including a whole list, is overwritten by the single string.
     * Otherwise the value is appended: a missing key stores the plain string and returns null; a
     * single value becomes a two-element list and is returned; a list gets the value appended, and
     * its former last element is returned. For example, add("a","x") then add("a","y") stores [x,
     * y] under "A" and returns "x".
     */
    public Object setProperty(String key, String value, boolean replace, boolean normalizeKey)
    {
        if (normalizeKey)
            key = normalizeKey(key);

        if (replace)
            return super.put(key, value);

        Object previous = super.get(key);
        if (previous == null)
        {
            super.put(key, value);
            return null;
        }

        if (previous instanceof List)
        {
            @SuppressWarnings("unchecked")
            List<String> list = (List<String>) previous;

            Object result = list.isEmpty() ? null : list.get(list.size() - 1);
            ((Collection<String>) previous).add(value);
            return result;
        }

        List<String> newList = new ArrayList<>();
        newList.add(previous.toString());
        newList.add(value);
        super.put(key, newList);
        return previous;
    }


    public void addAll(Properties other)
    {
        if (other != null)
        {
            for (Map.Entry e : other.entrySet())
            {
                Object key = e.getKey();
                Object value = e.getValue();

                // List values are copied, so this object never shares a list with other; keys here
                // are stored as given, without normalizeKey.
                if (value instanceof List)
                {
                    List list = (List) value;

                    List copy = new ArrayList();
                    copy.addAll(list);
                    super.put(key, copy);
                }
                else
                {
                    // Keys are kept as given, matching the list branch above.
                    if (value != null)
                        setProperty(key.toString(), value.toString(), true, false);
                    else
                        remove(key);
                }
            }
        }
    }

    public Object setProperty(String key, String[] value)
    {
        key = normalizeKey(key);

        // An empty array removes the key and returns the old value. A null element throws a
        // NullPointerException whose message is its index.
        if (value.length == 0)
            return remove(key);

        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < value.length; i++)
        {
            if (value[i] == null)
                throw new NullPointerException(Integer.toString(i));

            list.add(value[i]);
        }
        return super.put(key, list);
    }


    /**
     * Unlike the array form, an exhausted iterator stores an empty list instead of removing the
     * key.
     */
    public Object setProperty(String key, Iterator<String> value)
    {
        key = normalizeKey(key);
        ArrayList<String> list = new ArrayList<>();
        while (value.hasNext())
        {
            String next = value.next();
            if (next == null)
                throw new NullPointerException();
            list.add(next);
        }
        return super.put(key, list);
    }

    @SuppressWarnings("unchecked")
    private Object setNullValue(String key, int index)
    {
        key = normalizeKey(key);

        Object previous = super.get(key);
        if (previous instanceof List)
        {
            List list = (List) previous;
            if (list.size() <= index)
                return "";

            Object result = list.set(index, "");

            // Walks back from the end towards index and stops at the first non-empty element, so
            // only a trailing run of empties is removed.
            for (int i = list.size() - 1; i >= index; i--)
            {
                String value = saveGetListValue(list, i);
                if (value.length() > 0)
                    break;
                list.remove(i);
            }

            return result;
        }

        return previous == null ? "" : previous;
    }

    private String saveGetListValue(List list, int i)
    {
        final Object val = list.get(i);
        return val == null ? "" : val.toString();
    }


    /**
     * The list is padded with "" up to index. A single "x" set at index 2 to "z" becomes [x, "",
     * z] and returns "", the padding that was replaced. A null value blanks the element instead.
     */
    public Object setProperty(String key, int index, String value)
    {
        if (index < 0)
            throw new IndexOutOfBoundsException("MultiProperties#setProperty called with index less than zero");

        if (value == null)
            return setNullValue(key, index);

        key = normalizeKey(key);

        Object previous = super.get(key);
        List list;
        if (previous instanceof List)
            list = (List) previous;
        else
        {
            list = new ArrayList();
            if (previous != null)
                list.add(previous.toString());
            super.put(key, list);
        }

        while (list.size() <= index)
            list.add("");

        return list.set(index, value);
    }


    public void add(String key, String value)
    {
        setProperty(key, value, false);
    }


    public void resetProperty(String key)
    {
        key = normalizeKey(key);

        super.remove(key);
    }


    public void resetProperty(String key, boolean normalizeKey)
    {
        if (normalizeKey)
            key = normalizeKey(key);

        super.remove(key);
    }


    public String getProperty(String key)
    {
        key = normalizeKey(key);

        Object value = super.get(key);
        if (value instanceof List)
        {
            List list = (List) value;

            // A list yields its first element, so getProperty returns the earliest value added.
            return list.isEmpty() ? null : list.get(0).toString();
        }

        return value == null ? null : value.toString();
    }


    public String getPropertyValue(String key, int index)
    {
        if (index < 0)
            throw new IndexOutOfBoundsException("Invalid index. Key '" + key + "' index " + index);

        key = normalizeKey(key);

        Object value = super.get(key);
        if (value instanceof List)
        {
            List list = (List) value;

            if (index >= list.size())
                throw new IndexOutOfBoundsException("Value does not exist. Key '" + key + "' index " + index + " found " +
                    list.size());
            return saveGetListValue(list, index);
        }
        else if (value != null)
        {
            // A single value counts as index 0, so any higher index is out of range.
            if (index > 0)
                throw new IndexOutOfBoundsException("Value does not exist. Key '" + key + "' index " + index + " found 1");
            return value.toString();
        }

        throw new IndexOutOfBoundsException("Value does not exist. Key '" + key + "' index " + index + " found 0");
    }


    public Iterator<String> getPropertyValues(String key, boolean normalizeKey)
    {
        if (normalizeKey)
            key = normalizeKey(key);

        Object value = super.get(key);
        if (value instanceof List)
        {
            @SuppressWarnings("unchecked")
            List<String> list = (List<String>) value;
            // Hands out the stored list's own iterator, not one over a copy.
            return list.iterator();
        }
        else if (value != null)
        {
            String string = value.toString();
            return Collections.singletonList(string).iterator();
        }
        else
            return Collections.EMPTY_LIST.iterator();
    }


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
            return 0;
        else if (value instanceof List)
            return ((List) value).size();
        else
            return 1;
    }


    public String toString()
    {
        StringBuffer result = new StringBuffer();

        // Writes one "KEY=value" line per value, ending each with CRLF, with keys exactly as
        // stored.
        for (Iterator it = keySet().iterator(); it.hasNext(); )
        {
            String key = (String) it.next();
            for (Iterator<String> values = getPropertyValues(key, false); values.hasNext(); )
            {
                result.append(key);
                result.append("=");
                result.append(values.next());
                result.append("\r\n");
            }
        }

        return result.toString();
    }


    /**
     * Counts values, not keys: A=[x, y] and B=z give 3.
     */
    public int size()
    {
        int result = 0;
        for (Iterator keys = keySet().iterator(); keys.hasNext(); )
            result += getPropertyValueCount((String) keys.next(), false);

        return result;
    }


    public boolean equals(Properties other)
    {
        return equals(other, false);
    }


    /**
     * Two passes are needed: the first compares every entry of this object, the second finds keys
     * that exist only in other. With emptyEqualsMissing, a missing key equals an empty value
     * because both compare as null after removeEmpty.
     */
    public boolean equals(Properties other, boolean emptyEqualsMissing)
    {
        if (other == null)
            return false;

        for (Map.Entry e : entrySet())
        {
            final String key = (String) e.getKey();
            final Object value = e.getValue();
            final Object otherValue = other.get(key);

            if (!compareValue(value, otherValue, emptyEqualsMissing))
                return false;
        }

        for (Map.Entry e : other.entrySet())
        {
            final String key = (String) e.getKey();
            if (!this.containsKey(key))
            {
                if (emptyEqualsMissing)
                {
                    if (!compareValue(null, e.getValue(), emptyEqualsMissing))
                        return false;
                }
                else
                    return false;
            }
        }

        return true;
    }


    /**
     * Maps "" to null. A list loses its empty elements and is then collapsed: none left gives null
     * and one left gives that element. So [a, "", b] becomes [a, b] and ["", x] becomes "x",
     * letting a single "x" equal ["x"].
     */
    private Object removeEmpty(Object value)
    {
        if (value instanceof String)
        {
            if (((String) value).length() == 0)
                value = null;
        }
        if (value instanceof List)
        {
            List result = null;
            List original = (List) value;

            int cnt = original.size();
            for (int i = 0; i < cnt; i++)
            {
                String next = (String) original.get(i);
                if (next.length() == 0)
                {
                    // The copy is made only at the first empty element, taking the elements before
                    // it; without empties the original list is used.
                    if (result == null)
                    {
                        result = new ArrayList();
                        for (int j = 0; j < i; j++)
                            result.add(original.get(j));
                    }
                }
                else
                {
                    if (result != null)
                        result.add(next);
                }
            }

            if (result != null)
            {
                if (result.isEmpty())
                    return null;
                if (result.size() == 1)
                    return result.get(0);
                return result;
            }

            if (original.isEmpty())
                return null;
            if (original.size() == 1)
                return original.get(0);
        }
        return value;
    }


    private boolean compareValue(Object value, Object otherValue, boolean emptyEqualsMissing)
    {
        if (emptyEqualsMissing)
        {
            value = removeEmpty(value);
            otherValue = removeEmpty(otherValue);
        }

        if (value == null)
            return otherValue == null;
        if (otherValue == null)
            return false;

        // Without emptyEqualsMissing no collapsing happens, so "x" and ["x"] compare unequal.
        return value.equals(otherValue);
    }


    /**
     * Override of Hashtable.clone().
     * Creates a deep copy of List values.
     */
    public synchronized Object clone()
    {
        // Hashtable.clone is shallow. All List values are replaced by new ArrayList copies, so the
        // clone shares no list with this object.
        MultiProperties result = (MultiProperties) super.clone();

        for (Object key : keySet())
        {
            Object value = super.get(key);
            if (value instanceof List)
                result.put(key, new ArrayList((List) value));
        }
        return result;
    }


    /**
     * Normal clone which makes a deep copy of List values.
     * Entries that are empty are removed unless includeEmptyValues is set.
     */
    public synchronized MultiProperties clone(boolean includeEmptyValues)
    {
        // Drops "" values, null or "" list elements, and lists left empty. Values that are neither
        // String nor List are not copied.
        if (includeEmptyValues)
            return (MultiProperties) clone();

        // Starts from an empty instance, so only non-empty String values and non-empty filtered
        // lists are carried over.
        MultiProperties result = new MultiProperties();

        for (Object key : keySet())
        {
            Object value = super.get(key);

            if (value instanceof String)
            {
                if (!((String) value).isEmpty())
                    result.put(key, value);
            }
            else if (value instanceof List)
            {
                ArrayList clone = new ArrayList();
                List original = (List) value;

                for (Object o : original)
                {
                    if (o != null && !o.toString().isEmpty())
                        clone.add(o);
                }
                if (!clone.isEmpty())
                    result.put(key, clone);
            }
        }
        return result;
    }


    /* (non-Javadoc)
     * @see java.util.Properties#propertyNames()
     */
    public synchronized java.util.Enumeration<String> propertyNames()
    {
        // Collects only this table's own keys, so unlike Properties.propertyNames no keys from
        // defaults are included.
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
     * For converting the map to {@link Properties} convert multivalue array properties to strings.
     */
    public void convertListValuesToString()
    {
        // put on a key that is already present only replaces the value, so updating entries during
        // this iteration does not break it.
        for (Map.Entry<?, ?> e : entrySet())
        {
            Object val = e.getValue();
            Object key = e.getKey();
            if (val instanceof String)
            {
                String str = (String) val;
                // Escapes a value that already starts with '%', e.g. "%x" becomes "_%x", so it is
                // not read back as a list.
                if (!StringUtilities.isEmpty(str) && str.charAt(0) == ARRAY_PLACEHOLDER)
                    put(key, ESCAPE_CHAR + str);
            }
            else if (val instanceof List<?>)
            {
                StringBuilder builder = new StringBuilder();
                builder.append(ARRAY_PLACEHOLDER);

                // Every element is followed by a comma: [a, b] becomes "%a,b,".
                for (Object el : (List<?>) val)
                    builder.append(el).append(',');

                put(key, builder.toString());
            }
        }
    }


    /**
     * For converting map representation produced by {@link Properties#load(java.io.Reader)} of special multivalue array
     * properties to its original value.
     */
    public void convertStringValuesToList()
    {
        for (Map.Entry<?, ?> e : entrySet())
        {
            Object key = e.getKey();
            Object val = e.getValue();

            if (val instanceof String)
            {
                String str = (String) val;
                // Undoes the escape by dropping the '_', e.g. "_%x" becomes "%x".
                if (!StringUtilities.isEmpty(str) && str.startsWith(RESERVED_SEQ))
                    put(key, str.substring(1));
                else if (!StringUtilities.isEmpty(str) && str.charAt(0) == ARRAY_PLACEHOLDER)
                {
                    str = str.substring(1);
                    // split drops trailing empty strings, so "%a,b," gives [a, b]; a lone "%"
                    // gives a one-element list holding "".
                    String[] a = str.split(",");
                    put(key, new ArrayList<String>(Arrays.asList(a)));
                }
            }
        }
    }

}
