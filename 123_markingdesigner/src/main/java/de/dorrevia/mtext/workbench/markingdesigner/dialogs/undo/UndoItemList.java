/*
 * Collects undo items in the order they were recorded and replays them newest first.
 */
package de.dorrevia.mtext.workbench.markingdesigner.dialogs.undo;

import java.util.ArrayList;
import java.util.List;

/**
 * Liste mit Undo-Items.
 */
public class UndoItemList {

    // Members
    // -------------------------------------------------------------------------------------------------------------------
    private List<IUndoItem> mList;

    
    // Konstruktor
    // -------------------------------------------------------------------------------------------------------------------
    public UndoItemList()
    {
        super();
        mList = new ArrayList<IUndoItem>();
    }

    // Klassenmethoden
    // -------------------------------------------------------------------------------------------------------------------

    public void undo()
    {
        // Running backwards undoes later changes before earlier ones they may depend on, e.g.
        // items A, B, C are undone as C, B, A.
        for(int i=mList.size()-1; i>=0; i--) {
            mList.get(i).undo();
        }
        // Clearing afterwards means a second undo call does nothing until new items are added.
        mList.clear();
    }
    
    /**
     * Fügt ein IUndoItem hinzu; null wird ignoriert.
     * @param undoItem Das IUndoItem objekt
     */
    public void add(IUndoItem undoItem)
    {
        if(undoItem != null) {
           mList.add(undoItem);
        }
    }
    
    public void remove(IUndoItem undoItem)
    {
        if(undoItem != null) {
           // Removes the first entry equal to the argument; an item not in the list is ignored.
           mList.remove(undoItem);
        }
    }
    
    public void removeLast()
    {
        if(mList.size() > 0) {
           mList.remove(mList.size()-1);
        }
    }
}
