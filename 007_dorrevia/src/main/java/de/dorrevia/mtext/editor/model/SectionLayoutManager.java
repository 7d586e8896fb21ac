/*
 * Registry of section layouts, looked up by name without regard to case. It uses two parallel
 * lists in which the same index links a name to its layout. Registering a known name again updates
 * the stored layout instead of replacing it.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.Iterator;

public class SectionLayoutManager {
    private ArrayList<String> mLayoutDefinitionNames = new ArrayList<String>();
    private ArrayList<SectionLayout> mLayoutDefinitionValues = new ArrayList<SectionLayout>();

    public SectionLayoutManager() {

    }

    private int indexOf(String name) {
        for (int i = 0; i < mLayoutDefinitionNames.size(); i++) {
            if (mLayoutDefinitionNames.get(i).equalsIgnoreCase(name))
                return i;
        }
        return -1;
    }

    public SectionLayout putLayout(String name, SectionLayout layout) {
        // Returns the layout that is actually stored. For a known name this is the existing object
        // after updateFrom, so callers must use the returned object; the stored name keeps its
        // first spelling.
        int indexOf = indexOf(name);
        if (indexOf >= 0) {
            mLayoutDefinitionValues.get(indexOf).updateFrom(layout);
            return mLayoutDefinitionValues.get(indexOf);
        } else {
            mLayoutDefinitionNames.add(name);
            mLayoutDefinitionValues.add(layout);
            return layout;
        }
    }

    public SectionLayout getLayout(String name) {
        int indexOf = indexOf(name);
        return indexOf >= 0 ? mLayoutDefinitionValues.get(indexOf) : null;
    }

    Iterator<SectionLayout> getLayouts() {
        return mLayoutDefinitionValues.iterator();
    }
}
