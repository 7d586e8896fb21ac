/*
 * Keeps an insertion-ordered map of keys to values together with a set of keys marked dirty, and
 * streams only the map through a StreamParser. setElement records changes and can mark keys dirty,
 * mergeDirtyValues copies entries from another instance, and clearDirtySet drops the marks.
 */
package de.dorrevia.mtext.clientserver.userprops;

import de.dorrevia.mtext.clientserver.StreamParseable;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class KeyBasedProperty implements StreamParseable
{
    Map<Object, Object> mElements;
    HashSet             mDirtyElements;
    
    public  KeyBasedProperty() {
        mElements       = new LinkedHashMap<Object, Object>();
        mDirtyElements  = new HashSet();
    }
    
    public Map<Object, Object> getElements() {
        return mElements;
    }

    public HashSet getDirtyElements() {
        return mDirtyElements;
    }

    /**
     * Replaces the whole map with the parsed one; the dirty set is left as it was.
     */
    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        mElements = (Map<Object, Object>)parser.readHashMapData(new LinkedHashMap());
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        parser.writeMixedHashMapData(mElements);
    }
    
    public int getStreamParseableId() {
        return 31;
    }
    
    
    /**
     * Copies every entry of the other instance, or with onlyDirty just those whose keys it marks
     * dirty, overwriting equal keys here; copied keys are not marked dirty here and a null
     * argument does nothing.
     */
    public void mergeDirtyValues(KeyBasedProperty keyBasedProperty, boolean onlyDirty) {
        if(keyBasedProperty != null) {
            for (Map.Entry<Object, Object> entry : keyBasedProperty.mElements.entrySet()) {
                if (!onlyDirty || keyBasedProperty.mDirtyElements.contains(entry.getKey())) {
                    mElements.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public boolean isEmpty() {
        return mElements.isEmpty();
    }
    
    
    /**
     * Stores the value and returns true only when it differs from the stored one, e.g. setting "a"
     * on an absent key gives true and repeating it gives false; an absent key or a stored null
     * always counts as a change.
     */
    public boolean setElement(Object key, Object elementValue, boolean addToDirty) {
        Object elem = mElements.get(key);

        if (elem == null || !elem.equals(elementValue)) {
            mElements.put(key, elementValue);
            if (addToDirty) {
                mDirtyElements.add(key);
            }
            return true;
        }
        return false;
    }
    
    
    public void clearDirtySet() {
        mDirtyElements.clear();
    }
    
    public boolean isElemDirty(Object element) {
        if(mDirtyElements != null) {
            if(mDirtyElements.contains(element)) return true;
        }
        return false;
    }

    /**
     * Reorders entries by their values compared as Strings, so every value must be a String, e.g.
     * {1:"b",2:"a"} becomes {2:"a",1:"b"}; the sort is stable, and the map is cleared and refilled
     * so its insertion order follows it.
     */
    public void sortElements() {
        if(mElements != null) {
            List<Map.Entry<Object, Object>> list = new LinkedList<Map.Entry<Object, Object>>(mElements.entrySet());
            Collections.sort( list, new Comparator<Map.Entry<Object, Object>>()
            {
                public int compare( Map.Entry<Object, Object> o1, Map.Entry<Object, Object> o2 )
                {
                    return ((String)o1.getValue()).compareTo(((String)o2.getValue()));
                }
            } );
            mElements.clear();
            for( Map.Entry<Object, Object> entry : list )
            {
                mElements.put( entry.getKey(), entry.getValue() );
            }
        }
    }

    public void updateReferences(Object oldKey, Object newKey) {
        if(mElements.containsKey(oldKey)) {
            mElements.put(newKey, mElements.get(oldKey));
            mElements.remove(oldKey);
        }
        if(mDirtyElements.contains(oldKey)) {
            mDirtyElements.remove(oldKey);
            mDirtyElements.add(newKey);
        }
    }
}
