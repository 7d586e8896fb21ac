package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

import java.io.IOException;

/**
 * Table made of a sequence of items. The item count must be set through setCount() before loading,
 * since doLoad reads exactly that many items.
 */
public abstract class OpenTypeTableArray<ItemType extends LoadableObject>
    extends OpenTypeTable
{
    /**
     * The array of the items of this table
     */
    protected LoadableObject[] mTableItems = new LoadableObject[0];
    
    public OpenTypeTableArray(String tag)
    {
        super(tag);
    }

    /**
     * This method sets the count of the table elements
     * 
     * @param count
     *      The count of the table elements
     *      
     * @return
     *      This instance after the count has been set 
     */
    public OpenTypeTableArray setCount(int count)
    {
        // If the number hasn't changed
        if (this.mTableItems.length == count)
            return this;
        
        // Recreate the array with the new size
        LoadableObject[] entries = new LoadableObject[count];
        // count must be at least getCount(). All existing items are copied, so a smaller count
        // throws IndexOutOfBoundsException and a negative one throws NegativeArraySizeException.
        // Existing items keep their index, and new slots get fresh items from createNewItem().
        System.arraycopy(this.mTableItems, 0, entries, 0, this.mTableItems.length);
        
        // Create a new entries for all entries that haven's been set 
        for (int idxEntry = this.mTableItems.length; idxEntry < count; idxEntry++)
            entries[idxEntry] = createNewItem();
        
        // Set the new array of this object
        this.mTableItems = entries;
        
        // Invalidate the size of this table because the number of elements changed
        invalidateSize();

        return this;
    }
    
    /**
     * This method returns the number of items in this table
     * 
     * @return
     *      The number of items in this table
     */
    public int getCount()
    {
        return this.mTableItems.length;
    }
    
    /**
     * This method adds an item to the table
     * 
     * @param data
     *      The item data that should be added to this table
     *      
     * @return
     *      This instance after the data has been added
     */
    @SuppressWarnings("unchecked") 
    public OpenTypeTableArray add(ItemType data)
    {
        int idxLast = this.mTableItems.length;
        // Growing first fills the new slot with createNewItem(), which data then replaces; data is
        // stored as given.
        setCount(idxLast + 1);
        this.mTableItems[idxLast] = data;
        
        return this;
    }
    
    /**
     * This method returns the item at a specific index
     * 
     * @return
     *      The indexed item
     */
    @SuppressWarnings("unchecked") 
    public ItemType get(int idx)
    {
        // The cast is unchecked, so an item of another type fails only at the caller with
        // ClassCastException.
        return (ItemType)this.mTableItems[idx];
    }
    
    /**
     * This method creates a new item table element
     * 
     * @return
     *      The new created element of the table
     */
    protected abstract LoadableObject createNewItem();
    
    /**
     * Reads getCount() items and replaces every slot; with a count of 0 nothing is read. Entries
     * of differing size invalidate the size, so doGetSize() sums the loaded entries.
     */
    protected LoadableObject doLoad(TTFFileReader in) throws IOException
    {
        // Load all items
        for (int ii = 0, iiMax = this.mTableItems.length; ii < iiMax; ii++)
            this.mTableItems[ii] = createNewItem().load(in);
            
        // Check whether all entries have the same sizes
        if (false == uniformEntrySize())
            invalidateSize();
        
        return this;
    }

    protected void doSave(TTFFileWriter out) throws IOException
    {
        for (LoadableObject entry : this.mTableItems)
            entry.save(out);
    }
    
    /**
     * This method returns the size of this element
     * 
     * @return
     *      The size of this element
     */
    protected int doGetSize()
    {
        // Check whether all entries have the same size
        if (uniformEntrySize())
            return createNewItem().getSize() * this.mTableItems.length;
        
        // Sums the actual entries. With uniform sizes, the branch above uses one fresh item's size
        // times the count instead, e.g. 4 bytes × 10 items = 40.
        int size = 0;
        for (LoadableObject entry : this.mTableItems)
            size += entry.getSize();
        
        return size;
    }

    /**
     * This method checks whether the table entries have the same size
     * 
     * @return
     *      true, if the table entries have the same size, otherwise false
     */
    protected boolean uniformEntrySize()
    {
        // Subclasses return true only when every item has the size of a fresh createNewItem(),
        // because the size shortcut in doGetSize() relies on it.
        return false;
    }
}
