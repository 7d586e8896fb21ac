/*
 * Keeps three sets of model items (protected element types, hidden element types and hidden
 * document parts) and notifies the registered listeners after every add or remove. Each Hashtable
 * stores an item as both key and value, so it acts as a set and a membership test is a key lookup.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.Hashtable;

public class VisibilityFilter {
    
    public static interface FilterChangeListener {
        void filterSettingsChanged(VisibilityFilter changedFilter);
    }
    
    /**
     * Hashtable rejects null keys, so passing null to the type methods throws
     * NullPointerException, while the part methods return early on null.
     */
    private final Hashtable mProtected = new Hashtable();
    private final Hashtable mHidden = new Hashtable();
    private final Hashtable mHiddenParts = new Hashtable();
    private final ArrayList mChangeListeners = new ArrayList();
    
    /**
     * Listeners are called in registration order, with the list copied once before the loop.
     */
    private void fireFilterSettingsChanged() {
        // Copying the list first lets a listener add or remove listeners during its callback
        // without disturbing this loop.
        Object[] listeners = mChangeListeners.toArray();
        int cnt = listeners.length;
        for (int i=0; i < cnt; i++) {
            FilterChangeListener filter = (FilterChangeListener) listeners[i];
            filter.filterSettingsChanged(this);
        }
    }
    
    public void addProtected(ElementType type) {
        mProtected.put(type, type);
        // This fires even when the type was already present, and the remove methods likewise fire
        // when nothing was removed.
        fireFilterSettingsChanged();
    }

    public void removeProtected(ElementType type) {
        mProtected.remove(type);
        fireFilterSettingsChanged();
    }

    boolean isProtected(ElementType type) {
        return mProtected.containsKey(type);
    }

    public void addHidden(ElementType type) {
        mHidden.put(type, type);
        fireFilterSettingsChanged();
    }

    public void removeHidden(ElementType type) {
        mHidden.remove(type);
        fireFilterSettingsChanged();
    }

    public boolean isHidden(ElementType type) {
        return mHidden.containsKey(type);
    }
    
    public void addChangeListener(FilterChangeListener l) {
        mChangeListeners.add(l);
    }
    
    public void removeChangeListener(FilterChangeListener l) {
        mChangeListeners.remove(l);
    }
	
	public void addHiddenPart(AbstractDocumentPart p) {
		if (p == null) return;
		mHiddenParts.put(p, p);
		fireFilterSettingsChanged();
	}

	public void removeHiddenPart(AbstractDocumentPart p) {
		if (p == null) return;
		mHiddenParts.remove(p);
		fireFilterSettingsChanged();
	}
	
	public boolean isHiddenPart(AbstractDocumentPart p) {
		return p != null && mHiddenParts.containsKey(p);
	}

}
