/*
 * Groups HTML elements under string keys, keeping every element added per key in insertion order,
 * duplicates included.
 */
package de.dorrevia.mtext.fop.render.html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Maps a reference to one ore more {@link HTMLElement}s.
 * 
 */
public class NoteReferenceMap {
    
    private Map<String, List<HTMLElement>> mMap;
    
    public NoteReferenceMap() {
        mMap = new HashMap<String, List<HTMLElement>>();
    }
    
    public void addNoteReference(String key, HTMLElement element) {
        List<HTMLElement> values = mMap.get(key);
        // The list for a key is created on its first add.
        if (values == null) {
            values = new ArrayList<HTMLElement>();
            mMap.put(key, values);
        }
        values.add(element);
    }
    
    public Iterator<HTMLElement> getNoteReferences(String key) {
        List<HTMLElement> values = mMap.get(key);
        // Returns null rather than an empty iterator for an unknown key, so callers must check.
        return values == null ? null : values.iterator();
    }
    
    public void clear() {
        mMap.clear();
    }

}
