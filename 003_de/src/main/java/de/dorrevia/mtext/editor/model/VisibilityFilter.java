package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.Hashtable;

/** Contains the currently valid visibility (i.e. protected and hidden)
 * settings for a loaded document.
 */
public class VisibilityFilter
{
// ATTRIBUTES

    /** All element types that should be handled as protected elements. */
    private final Hashtable mProtected = new Hashtable();

    /** All element types that should be handled as hidden elements. */
    private final Hashtable mHidden = new Hashtable();
    
    /**
     * Used as a set of parts: key and value are the same object.
     */
    private final Hashtable mHiddenParts = new Hashtable();
    
    private final ArrayList mChangeListeners = new ArrayList();


    public VisibilityFilter()
    {
    }


    private void fireFilterSettingsChanged()
    {
        // The list is copied once, so listeners added during notification are not called in this
        // round.
        Object[] listeners = mChangeListeners.toArray();
        int cnt = listeners.length;
        for (int i=0; i < cnt; i++) {
            FilterChangeListener filter = (FilterChangeListener)listeners[i];
            filter.filterSettingsChanged(this);
        }
    }
    
    
    /** Adds an element type to the types that should be handled as protected.
     * @param type An element type
     */
    public void addProtected(ElementType type)
    {
        // Used as a set. Listeners are notified even if the type was already present. Hashtable
        // rejects a null type with NullPointerException before any notification.
        mProtected.put(type, type);
        fireFilterSettingsChanged();
    }

    /** Removes an element type from the types that should be handled as
     * protected.
     * @param type An element type
     */
    public void removeProtected(ElementType type)
    {
        mProtected.remove(type);
        fireFilterSettingsChanged();
    }

    boolean isProtected(ElementType type)
    {
        return mProtected.containsKey(type);
    }

    /** Adds an element type to the types that should be handled as hidden.
     * @param type An element type
     */
    public void addHidden(ElementType type)
    {
        mHidden.put(type, type);
        fireFilterSettingsChanged();
    }

    /** Removes an element type from the types that should be handled as
     * hidden.
     * @param type An element type
     */
    public void removeHidden(ElementType type)
    {
        mHidden.remove(type);
        fireFilterSettingsChanged();
    }

    public boolean isHidden(ElementType type)
    {
        return mHidden.containsKey(type);
    }
    
    
    public void addChangeListener(FilterChangeListener l) 
    {
        mChangeListeners.add(l);
    }
    
    public void removeChangeListener(FilterChangeListener l)
    {
        mChangeListeners.remove(l);
    }

    public void addHiddenPart(AbstractDocumentPart part)
    {
        // A null part is ignored and no change event is fired.
        if (part != null) {
            mHiddenParts.put(part, part);
            fireFilterSettingsChanged();
        }
    }
    
    public void removeHiddenPart(AbstractDocumentPart part)
    {
        if (part != null) {
            mHiddenParts.remove(part);        
            fireFilterSettingsChanged();
        }
    }
    
    public boolean isHiddenPart(AbstractDocumentPart part)
    {
        if (part == null || !mHiddenParts.containsKey(part)) return false;
        return true;
    }
    
    public static interface FilterChangeListener 
    {
        void filterSettingsChanged(VisibilityFilter filter);
    }

}
